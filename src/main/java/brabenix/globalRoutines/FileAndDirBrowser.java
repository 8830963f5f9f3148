/*
 * Activity that lets the user walk the filesystem from a starting directory and hand back either
 * the directory being shown, via the select button, or a tapped file. onCreate reads its options
 * from intent extras and picks a start path, falling back from the current path to the root path
 * and then to "/". listDirectory rebuilds the shared entries and entryLabels lists and binds them
 * to the list view. Item clicks move currentPath, keeping previousPath so a denied move can be
 * undone, and then refresh the select button and path text, which both read currentPath. When a
 * directory cannot be listed, the storage drives from StorageHelper are shown instead.
 */
package brabenix.globalRoutines;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import browser.IntentExtras;
import common.TextStyler;
import brabenix.mobileblog.R;

// Class to browse files and/or directories (with write permission)
public class FileAndDirBrowser extends AppCompatActivity {

    /**
     * One row of the list. compareTo puts directories before files and otherwise orders by
     * lower-cased name, so "Apple.txt" sorts before "banana.txt", and "[..]" sorts ahead of
     * "[docs]" because '.' is below 'd'.
     */
    public static class FileListEntry implements Comparable<FileAndDirBrowser.FileListEntry> {
        public final String name;
        public final boolean isDirectory;
        public final String path;
        /**
         * Set from the isInternal argument; only the internal-storage drive row sets it true.
         */
        public final boolean isPrimary;
        public final boolean isDrive;
        /**
         * False for files shown only for information under showOtherFiles; their labels are gray
         * and taps on them are ignored.
         */
        public final boolean isSelectable;
        public FileListEntry(String name, String path, boolean isDir, boolean isDrive, boolean isInternal, boolean isSelectable) {
            this.name = name;
            this.isDirectory = isDir;
            this.path = path;
            this.isPrimary = isInternal;
            this.isDrive = isDrive;
            this.isSelectable = isSelectable;
        }

        @Override
        public int compareTo(FileAndDirBrowser.FileListEntry o) {
            if (this.isDirectory != o.isDirectory) {
                return this.isDirectory?-1:1;
            }
            return this.name.toLowerCase().compareTo(o.name.toLowerCase());
        }
    }

    private boolean allowSelect;
    private boolean writableOnly;
    private String buttonLabel;
    private String rootPath;
    /**
     * Name suffixes matched without regard to case by FileNameFilter; null or empty means every
     * non-hidden file is listed.
     */
    private String [] extensionFilter;
    private boolean showFiles;
    /**
     * Has effect only when showFiles is set and extensionFilter is non-empty.
     */
    private boolean showOtherFiles;

    /**
     * Directories reached by tapping always end with '/', which the going-up calculation in the
     * click handler relies on.
     */
    private String currentPath;

    private final ArrayList<FileListEntry> entries = new ArrayList<>();
    private final ArrayList<SpannableString> entryLabels = new ArrayList<>();
    private String previousPath = null;
    /**
     * Parent of rootPath plus '/', stripped from the displayed path: a root of
     * "/storage/emulated/0/Blog" gives "/storage/emulated/0/", so "/storage/emulated/0/Blog/img/"
     * displays as "Blog/img".
     */
    private String displayPrefix = "";
    private TextView pathView;
    private ListView fileList;
    private Button selectButton;

    /**
     * Filled once in onCreate and reused whenever a path cannot be listed.
     */
    ArrayList<StorageHelper.DiskDrive> storageDrives  = new ArrayList<>();
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dir_selector);

        // get layout items
        pathView = findViewById(R.id.textPath);

        // get any extras
        if ( getIntent().getExtras() != null ) {
            if ( getIntent().hasExtra( IntentExtras.ROOT_PATH ) ) {
                rootPath = getIntent().getExtras().getString( IntentExtras.ROOT_PATH );
                if (rootPath != null) {
                    // An empty root path leaves displayPrefix as "", so updatePathText shows full
                    // paths.
                    if (rootPath.length() > 0) {
                        File f = new File(rootPath);
                        displayPrefix = f.getParent() + "/";
                    }
                }
            }

            if ( getIntent().hasExtra( IntentExtras.CURRENT_PATH ) ) {
                currentPath = getIntent().getExtras().getString( IntentExtras.CURRENT_PATH );
            }

            if ( getIntent().hasExtra( IntentExtras.WRITABLE_ONLY ) ) {
                writableOnly = getIntent().getExtras().getBoolean( IntentExtras.WRITABLE_ONLY );
            }

            if ( getIntent().hasExtra ( IntentExtras.TITLE ) ) {
                this.setTitle( getIntent().getExtras().getString( IntentExtras.TITLE ) );
            }

            if ( getIntent().hasExtra( IntentExtras.BUTTON_LABEL ) ) {
                buttonLabel = getIntent().getExtras().getString( IntentExtras.BUTTON_LABEL );
            }

            if ( getIntent().hasExtra( IntentExtras.EXTENSION_FILTER ) ) {
                extensionFilter = getIntent().getStringArrayExtra( IntentExtras.EXTENSION_FILTER );
            }

            if ( getIntent().hasExtra( IntentExtras.SHOW_OTHER_FILES ) ) {
                showOtherFiles = getIntent().getBooleanExtra( IntentExtras.SHOW_OTHER_FILES, false );
            }

            if ( getIntent().hasExtra( IntentExtras.ALLOW_SELECT ) ) {
                allowSelect = getIntent().getBooleanExtra( IntentExtras.ALLOW_SELECT, false );
            }

            if ( getIntent().hasExtra( IntentExtras.SHOW_FILES ) ) {
                showFiles = getIntent().getBooleanExtra( IntentExtras.SHOW_FILES, false );
            }
        }

        storageDrives = StorageHelper.getStorageDrives();

        // Assume current path a directory
        File currentPathDir = new File(currentPath == null ? "" : currentPath);
        // A missing or non-existent current path falls back to the root path, and if that does not
        // exist either, to the filesystem root.
        if ( !currentPathDir.exists() )
        {
            currentPath = rootPath;
            currentPathDir = new File(currentPath);
            // double check can actually find it
            if (!currentPathDir.exists() ) { currentPath = "/"; }
        }

        // constrain path if need to
        if ( writableOnly && !StorageHelper.canWriteTo( currentPathDir)) {
            // With writableOnly set, a start directory that fails canWriteTo is replaced by "/".
            currentPath = "/";
        }

        updatePathText();

        // selectButton must be found before updateSelectButton runs, because that method
        // dereferences it.
        selectButton = findViewById(R.id.buttonSelect);
        updateSelectButton();

        // fileList is assigned inside listDirectory, so the listener can only be attached after
        // the first listing; later listings only replace the adapter, so this one listener stays
        // in place.
        if ( listDirectory( currentPath ) ) {

            // add/update an onclick listener for the files list
            fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int i, long l) {
                    // Position i indexes entries directly because entryLabels is built from
                    // entries in the same sorted order.
                    FileAndDirBrowser.FileListEntry ent = entries.get(i);
                    if (ent.isDirectory) {
                        // Kept so a denied move can be undone. Going up searches for '/' from
                        // length-2, skipping the trailing slash: "/a/b/img/" finds the slash
                        // before "img" and becomes "/a/b/".
                        previousPath = currentPath;

                        // if trying to go to parent directory
                        if ( ent.name.equals("[..]") ) {
                            // going up
                            currentPath = currentPath.substring( 0,currentPath.lastIndexOf( '/' , currentPath.length()-2) )+"/";
                        }
                        else {
                            // Directory paths are built as parent plus name, and drive paths are
                            // absolute paths, so neither ends with '/' and one is added.
                            currentPath = ent.path;
                            // need / to show it is directory
                            if ( currentPath.charAt( currentPath.length()-1 ) != '/' ) {
                                currentPath = currentPath + "/";
                            }
                        }

                        // show file all access permission dialog for Android R+ if required
                        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            // Going up is never checked; any other directory reported
                            // ACCESS_DENIED shows the settings dialog and stops here, where it was.
                            if ( !ent.name.equals("[..]") ) {
                                if (StorageHelper.getAccessLevel(new File(ent.path)) == StorageHelper.ACCESS_DENIED) {
                                    StorageHelper.showAllFilesPermissionDialog(FileAndDirBrowser.this);
                                    // Restoring the path before returning keeps the select button
                                    // and path text in step with the list, which has not been
                                    // changed.
                                    currentPath = previousPath;
                                    return;
                                }
                            }
                        }

                        // Runs against the new path before it is listed, so the button reflects
                        // the directory about to be shown.
                        updateSelectButton();

                        if (listDirectory(currentPath)) {
                            updatePathText();
                        }
                        else { currentPath = previousPath; }
                    } else {
                        if ( ent.isSelectable ) {
                            // return the selected file to parent and exit
                            Intent resultIntent = new Intent();
                            // Uses result code 1 rather than RESULT_OK, so callers must test for
                            // 1; the select button returns SELECTED_DIRECTORY_PATH with the same
                            // code.
                            resultIntent.putExtra( IntentExtras.SELECTED_FILE_PATH, ent.path);
                            setResult(1, resultIntent);
                            finish();
                        }
                    }
                }});
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.simple_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // handle cancel button click
        if( item.getItemId() == R.id.menu_return) { onBackPressed(); }

        return super.onOptionsItemSelected(item);
    }

    // Load and show directory
    private boolean listDirectory( String path ) {

        // try to get the directories within the current path
        File [] files = new File(path).listFiles();

        // only needed if we show other files
        File [] allFiles = new File(path).listFiles();

        // clear previous entries
        entries.clear();

        // if path cannot be listed then show the storage drives
        if ( files == null ) {
            // The path is not a listable directory: each drive becomes a directory row, the
            // primary one labelled "Internal storage" and the others by their root folder name.
            for (StorageHelper.DiskDrive drive : storageDrives) {
                // valid names are Internal or the SD card label
                if (drive.isPrimary) {
                    entries.add(new FileListEntry("Internal storage", drive.root.getAbsolutePath(), true, true, true, true));
                } else {
                    entries.add(new FileListEntry(drive.root.getName(), drive.root.getAbsolutePath(), true, true, false, true));
                }
            }
        }
        else {
            // add parent option - only if not at root
            if (path.compareTo("/") != 0 && !path.equals(rootPath) && !path.equals(rootPath + "/")) {
                // Omitted at "/" and at rootPath with or without a trailing slash; the row carries
                // the current path, and the click handler works out the parent itself.
                entries.add(new FileListEntry("[..]", path, true, false, false, true));
            }

            // add directories
            for (File f : files) {
                // Hidden directories are never listed.
                if (f.isDirectory() && !f.isHidden()) {
                    String fName = f.getName();

                    // Joins the parent path and name with exactly one slash: "/sdcard" plus "DCIM"
                    // gives "/sdcard/DCIM".
                    String fullPath = path;
                    if (!fullPath.endsWith("/")) {
                        fullPath += "/";
                    }
                    fullPath = fullPath + fName;

                    // The brackets mark directories in the label, and the click handler recognises
                    // the parent row by its exact name "[..]".
                    entries.add( new FileListEntry( "[" + fName + "]", fullPath, true, false, false, true) );
                }
            }

            // also add files if required
            if ( showFiles ) {

                // get only those files that match extension
                if (extensionFilter != null && extensionFilter.length > 0) {
                    // FileNameFilter with ignoreDirs true keeps only non-hidden entries whose
                    // upper-cased name ends with an upper-cased suffix, so "PHOTO.JPG" matches
                    // ".jpg".
                    files = new File(path).listFiles(new FileNameFilter(extensionFilter, true));
                } else {
                    // all files
                    files = new File(path).listFiles();
                }

                if ( files != null ) {
                    if ( files.length > 0 ) {
                        for ( int i = 0; i < files.length; i++ ) {
                            File file = files[i];
                            // The unfiltered listing also returns directories, which were already
                            // added above, so they are skipped here.
                            if ( !file.isDirectory() && !file.isHidden() ) {

                                // full path
                                String fullPath = path;
                                if ( !fullPath.endsWith("/") ) { fullPath += "/"; }
                                fullPath = fullPath + file.getName();

                                // add file so it can be selected
                                entries.add( new FileListEntry( file.getName(), fullPath, false, false, false, true ) );
                            }
                        }
                    }
                }

                // now add other files if required that weren't previously shown
                if ( showOtherFiles ) {
                    // Uses allFiles, taken before filtering. Without a filter every non-hidden
                    // file is already selectable, so nothing extra is added.
                    if (extensionFilter != null && extensionFilter.length > 0 && allFiles != null && allFiles.length > 0) {
                        for ( int i = 0; i < allFiles.length; i++ ) {
                            File file = allFiles[i];
                            if ( !file.isDirectory() && !file.isHidden() ) {

                                // skip if already shown
                                boolean alreadyShow = false;
                                // Each check scans the whole entries list by name, so cost grows
                                // with the number of files times the number of entries.
                                for ( FileAndDirBrowser.FileListEntry ent: entries ) {
                                    if ( file.getName().equals( ent.name ) ) {
                                        alreadyShow = true;
                                        break;
                                    }
                                }
                                if ( !alreadyShow ) {
                                    // full path
                                    String fullPath = path;
                                    if ( !fullPath.endsWith("/") ) { fullPath += "/"; }
                                    fullPath = fullPath + file.getName();

                                    // add file so will be visible but not clickable to select
                                    entries.add( new FileListEntry( file.getName(), fullPath, false, false, false, false ) );
                                }
                            }
                        }
                    }
                }
            }
        }

        // sort the entries
        Collections.sort( entries );

        // Looked up on every call; this assignment is what gives onCreate a non-null fileList for
        // attaching the listener.
        fileList = findViewById( R.id.ListViewDirs);
        // Cleared and refilled in the same order as the sorted entries so list positions match
        // entry indices.
        entryLabels.clear();

        for ( FileAndDirBrowser.FileListEntry ent: entries ) {
            entryLabels.add( buildLabel( ent.name, ent.isSelectable ) );
        }

        final ArrayAdapter<SpannableString> arrayAdapter = new ArrayAdapter<SpannableString>( this, android.R.layout.simple_list_item_1, entryLabels );
        fileList.setAdapter(arrayAdapter);

        // Every path through the method, including the drive fallback, returns true.
        return true;
    }

    private SpannableString buildLabel( String name, boolean selectable ) {
        if ( selectable ) {
            // Selectable rows are black and informational ones gray.
            return TextStyler.styleText( name, 0, Color.BLACK );
        }
        return TextStyler.styleText( name, 0, Color.GRAY );
    }

    // Show selection button depending on whether to allow and if we have required permission
    private void updateSelectButton() {
        File currentPathDir = new File(currentPath);
        boolean canWriteTo = StorageHelper.canWriteTo(currentPathDir);

        // Three states: disabled with empty text when selection is off, disabled with the
        // read-only text when writableOnly is set and the directory is not writable, otherwise
        // enabled.
        if ( !allowSelect ) {
            // don't show the select button
            selectButton.setEnabled( false );
            selectButton.setText( "" );
        }
        else if (!canWriteTo && writableOnly ) {
            // show as disabled select button as we can't write
            selectButton.setEnabled( false );
            selectButton.setText( R.string.directoryReadONly );
        }
        else {
            // show active select button
            selectButton.setEnabled( true );
            if ( buttonLabel != null ) {
                selectButton.setText(buttonLabel);
            }
            else {
                selectButton.setText(R.string.select_directory);
            }
            // A new listener replaces the old one on each call. It reads currentPath when clicked,
            // so it returns the directory being shown at that moment.
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // return the selected directory to parent and exit
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra( IntentExtras.SELECTED_DIRECTORY_PATH, currentPath );
                    setResult(1, resultIntent);
                    finish();
                }
            });
        }
    }

    private void updatePathText() {
        String txt = currentPath;

        // remove trailing / for display
        if ( txt.length() > 0 ) { if ( txt.endsWith("/") ) { txt = txt.substring(0, txt.length() - 1); } }

        // remove root path so can fit on text
        if ( displayPrefix != null ) {
            // The prefix is removed only when the path starts with it; paths outside the root,
            // such as drive roots, are shown in full.
            if (displayPrefix.length() > 0 && txt.startsWith(displayPrefix)) {
                txt = txt.substring(displayPrefix.length());
            }
        }

        pathView.setText( txt );
    }
}
