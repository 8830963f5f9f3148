package brabenix.globalRoutines;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;

import brabenix.BaseApplication;
import brabenix.mobileblog.R;

public class StorageHelper {

    // Storage related classes

    public static int ACCESS_NONE = 0;
    public static int ACCESS_READ = 1;
    public static int ACCESS_WRITE = 2;
    public static int ACCESS_DENIED = -1;

    public static class DiskDrive
    {
        public final File root;
        public final boolean isPrimary;
        public DiskDrive( File rootPath, boolean internal )
        {
            root = rootPath;
            isPrimary = internal;
        }
    }

    static ArrayList<StorageHelper.DiskDrive> drives = new ArrayList<>();

    public static ArrayList<StorageHelper.DiskDrive> getStorageDrives( ) {
        // make sure our list empty
        ArrayList<StorageHelper.DiskDrive> disks = new ArrayList<>();

        // One app directory per storage volume; an entry is null for a volume that is not
        // available.
        File [] storages = ContextCompat.getExternalFilesDirs( BaseApplication.getContext(), null );

        for (File storage : storages) {
            if ( storage != null ) {
                // Keeps the part before "Android", e.g. "/storage/emulated/0/Android/data/..."
                // gives "/storage/emulated/0/", whose name "0" marks it primary.
                String[] fileBits = storage.getAbsolutePath().split("Android");
                File f = new File(fileBits[0]);
                boolean internal = false;
                // Only a root named "0" counts as primary.
                if ( f.getName().equals("0") ) { internal = true; }

                StorageHelper.DiskDrive dv = new StorageHelper.DiskDrive(f, internal);
                disks.add(dv);
            }
        }

        // return list of storage devices
        return disks;
    }

    // Check if given file can be written
    static public boolean canWriteTo( File f ) {
        boolean can = true;
        // an empty path cannot be written
        if (f.getPath().length() == 0) { can = false; }
        // for Android R+ need All File permission active
        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For API level 30 and above
            can = Environment.isExternalStorageManager( f );
        }
        else {
            can = f.canWrite();
        }
        return can;
    }

    // Check if given file can be read
    static public boolean canReadFrom( File f ) {
        boolean can = true;
        // an empty path cannot be read
        if (f.getPath().length() == 0) { can = false; }
        // for Android R need All File permission active
        else if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // For API level 30 and above
            can = Environment.isExternalStorageManager( f );
        }
        else {
            can = f.canRead();
        }
        return can;
    }

    // Show all files permission for Android R required
    public static void showAllFilesPermissionDialog(final Context context)
    {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);
        alertDialog.setTitle(R.string.app_name);
        alertDialog.setMessage(R.string.all_files_access);
        // The only way out is OK, which opens the settings page.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                String packageName = context.getPackageName();
                intent.setAction(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                // The "package:" URI opens the all-files access page for this app.
                intent.setData(Uri.parse("package:" + packageName));
                context.startActivity(intent);
            }
        });
        AlertDialog dlg = alertDialog.create();
        dlg.show();
    }

    // return access level of path
    public static int getAccessLevel( File checkDir )
    {
        // Write is tested first, so a writable path reports ACCESS_WRITE rather than ACCESS_READ.
        if ( canWriteTo( checkDir ) ) { return ACCESS_WRITE; }
        if ( canReadFrom(checkDir) ) { return ACCESS_READ; }
        // Below Android R a path that is neither readable nor writable gives ACCESS_NONE, never
        // ACCESS_DENIED.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (!Environment.isExternalStorageManager(checkDir) ) { return ACCESS_DENIED; }
        }
        return ACCESS_NONE;
    }
}
