/*
 * Runs a blog-posting screen: a title, a body and six photo slots are kept in step with
 * BlogSettings, sent through BlogPoster, and the latest posting can be recalled by deleting it
 * through BlogApi. Each launcher registered in the constructor forwards its result through a thin
 * handler to dispatchActivityResult. That method routes by request code to form restoration,
 * gallery or camera photo loading, or text-file import. Every dialog goes through MessageTask,
 * which rebuilds the one shared messageDialog; its callType picks the buttons and the action run
 * on confirmation. photoViews and photoPaths share slot indexes 0–5, and photoPaths must be
 * assigned before any photo result arrives.
 */
package brabenix;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import app.blog.BlogApi;
import app.blog.BlogPoster;
import app.settings.BlogSettings;
import location.LocationHelper;
import imaging.ImageUtils;
import browser.IntentExtras;
import geo.LatLon;
import geo.OsGridRef;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import brabenix.globalRoutines.FileAndDirBrowser;
import brabenix.mobileblog.R;

/**
 * Holds the shared form, photo, location and dialog logic. The layout must provide titleText,
 * bodyText and infoBox, and photoViews must be filled before the photo methods use them.
 */
public class BaseActivity extends AppCompatActivity {
    /**
     * Thumbnail views indexed like photoPaths. Slots 0–4 show the album drawable when empty; slot
     * 5 is the camera slot and shows the camera drawable.
     */
    protected ImageView[] photoViews = new ImageView[6];
    /**
     * The one dialog shared by every MessageTask. Each new task dismisses it before building a
     * replacement, which is how a wait dialog from showProgress gives way to the next message.
     */
    AlertDialog messageDialog = null;
    LocationHelper locationHelper = new LocationHelper();

    /**
     * Latest fix delivered to gpsListener; null until one arrives. It is passed to BlogPoster with
     * each post and used by ImageUtils.tagLocation for camera photos.
     */
    private Location lastLocation = null;

    /**
     * Set by postBlog and cleared in its catch block or by a status of type 101. While set,
     * postButtonHandler refuses to start another post and onPrepareOptionsMenu disables every menu
     * item.
     */
    boolean postInProgress = false;
    /**
     * Set when a recall starts and cleared on the UI thread once the background delete attempt has
     * reported. It blocks posting and the menu the same way postInProgress does.
     */
    boolean recallInProgress = false;

    /**
     * refreshPhotoViews skips reloading any view whose tag equals this value.
     */
    String loadedTag = "loaded";
    /**
     * Starting values only; before each load they are replaced by 90% of the target view's
     * measured size. For example, a view measured at 200x150 gives a 180x135 thumbnail request.
     */
    int thumbWidth = 60;
    int thumbHeight = 60;

    /**
     * Six file paths aligned with photoViews; null or "" marks a free slot. The array is null
     * until restoreFormFromSettings, clearPostForm or the back-press handler assigns it.
     */
    String photoPaths[];

    private final int permissionRequestCode = 125;
    /**
     * These four codes only tag which preference screen returned; dispatchActivityResult treats
     * all four the same and restores the form.
     */
    private final int connectionResultCode = 1001;
    private final int photoPrefResultCode = 1002;
    private final int templateResultCode = 1003;
    private final int gpsResultCode = 1004;
    /**
     * The slot codes 201–205 and the camera code 206 are consecutive, so subtracting
     * photoSlot0RequestCode gives the slot index. For example, 203 − 201 = 2 and 206 − 201 = 5.
     */
    private final int photoSlot0RequestCode = 201;
    private final int photoSlot1RequestCode = 202;
    private final int photoSlot2RequestCode = 203;
    private final int photoSlot3RequestCode = 204;
    private final int photoSlot4RequestCode = 205;
    private final int cameraRequestCode = 206;

    /**
     * callType values for MessageTask. CALL_WAIT gets no buttons, CALL_INFO gets an OK button that
     * only closes, and the others choose the action run by the positive button.
     */
    int CALL_INFO = 0;
    int CALL_CONNECTION_SETUP = 1;
    int CALL_TEMPLATE_SETUP = 2;
    int CALL_POST = 3;
    int CALL_NEGATIVE = 4;
    int CALL_RECALL = 5;
    int CALL_CLEAR = 6;
    int CALL_WAIT = 7;
    String cameraImagePath = "";

    /**
     * Shared static formatters. updateGpsText resets both time zones on every call before
     * formatting, and only utcTimeFormat feeds the displayed text.
     */
    public static final SimpleDateFormat localTimeFormat = new SimpleDateFormat( "HH:mm:ss", Locale.UK );
    public static final SimpleDateFormat utcTimeFormat = new SimpleDateFormat( "HH:mm:ss", Locale.UK );

    /**
     * One launcher per kind of result, so each callback already knows which request it answers
     * without a request code in the Intent.
     */
    ActivityResultLauncher<Intent> connectionLauncher;
    ActivityResultLauncher<Intent> photoPrefLauncher;
    ActivityResultLauncher<Intent> templateLauncher;
    ActivityResultLauncher<Intent> gpsLauncher;
    ActivityResultLauncher<Intent> photoSlot0Launcher;
    ActivityResultLauncher<Intent> photoSlot1Launcher;
    ActivityResultLauncher<Intent> photoSlot2Launcher;
    ActivityResultLauncher<Intent> photoSlot3Launcher;
    ActivityResultLauncher<Intent> photoSlot4Launcher;
    ActivityResultLauncher<Intent> cameraLauncher;
    ActivityResultLauncher<Intent> fileImportLauncher;

    /** Registers the activity result launchers */
    public BaseActivity() {
        connectionLauncher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onConnectionResult( result ) );
        photoPrefLauncher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onPhotoPrefResult( result ) );
        templateLauncher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onTemplateResult( result ) );
        gpsLauncher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onGpsResult( result ) );
        photoSlot0Launcher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onPhotoSlot0Result( result ) );
        photoSlot1Launcher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onPhotoSlot1Result( result ) );
        photoSlot2Launcher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onPhotoSlot2Result( result ) );
        photoSlot3Launcher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onPhotoSlot3Result( result ) );
        photoSlot4Launcher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onPhotoSlot4Result( result ) );
        cameraLauncher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onCameraResult( result ) );
        fileImportLauncher =
                registerForActivityResult( new ActivityResultContracts.StartActivityForResult(),
                        result -> onFileImportResult( result ) );
    }

    /**
     * Loosens the thread policy, then checks storage, fine-location and camera permissions. If any
     * is missing, it requests all missing ones and returns without starting location; otherwise
     * ensureLocation runs straight away.
     */
    public void onCreate( final Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // permitAll switches off every StrictMode thread check, so disk and network calls on the
        // main thread are not flagged.
        StrictMode.ThreadPolicy policy =
                new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy( policy );

        List<String> permissionsList = new ArrayList<>();

        int hasStoragePermission =
                checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE );
        if( hasStoragePermission != PackageManager.PERMISSION_GRANTED )
            permissionsList.add( Manifest.permission.READ_EXTERNAL_STORAGE );

        int hasLocationPermission =
                checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION );
        if( hasLocationPermission != PackageManager.PERMISSION_GRANTED )
            permissionsList.add( Manifest.permission.ACCESS_FINE_LOCATION );

        int hasCameraPermission = checkSelfPermission( Manifest.permission.CAMERA );
        if( hasCameraPermission != PackageManager.PERMISSION_GRANTED )
            permissionsList.add( Manifest.permission.CAMERA );

        // An empty list means all three permissions are already held.
        if( permissionsList.size() > 0 ) {
            requestPermissions( permissionsList.toArray( new String[0] ),
                    permissionRequestCode );
            return;
        }
        ensureLocation();
    }

    /**
     * Rechecks all three permissions with checkSelfPermission instead of reading grantResults. If
     * any one is still missing, the app cannot continue and the exit dialog is shown.
     */
    @Override
    public void onRequestPermissionsResult( int requestCode,
                                            String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );

        if( requestCode == permissionRequestCode ) {
            int hasStoragePermission =
                    checkSelfPermission( Manifest.permission.READ_EXTERNAL_STORAGE );
            int hasLocationPermission =
                    checkSelfPermission( Manifest.permission.ACCESS_FINE_LOCATION );
            int hasCameraPermission =
                    checkSelfPermission( Manifest.permission.CAMERA );

            if( ( hasStoragePermission != PackageManager.PERMISSION_GRANTED ) ||
                    ( hasLocationPermission != PackageManager.PERMISSION_GRANTED ) ||
                    ( hasCameraPermission != PackageManager.PERMISSION_GRANTED ) )
                showPermissionDeniedDialog();
        }
    }

    /** Show permission denied dialog and end the app */
    protected void showPermissionDeniedDialog() {
        // The dialog is not cancelable, so its Exit button is the only way out.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
        alertDialog.setTitle( R.string.app_name );
        alertDialog.setMessage( "We cannot run without these permissions, so " +
                "we must now end." );
        alertDialog.setCancelable( false );
        alertDialog.setNeutralButton( "Exit",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Kills the whole process instead of finishing the activity, so nothing in
                        // onDestroy runs.
                        android.os.Process.killProcess( android.os.Process.myPid() );
                    }
                });
        final AlertDialog dlg = alertDialog.create();
        dlg.show();
    }

    /**
     * Stops location updates and saves the title, body and photo paths so restoreFormFromSettings
     * can bring them back on the next start.
     */
    public void onDestroy() {
        locationHelper.stop();
        saveFormToSettings( getWindow().getDecorView().findViewById( android.R.id.content ) );
        super.onDestroy();
    }

    /**
     * Asks for confirmation before leaving. Yes resets photoPaths to six empty strings before
     * saving, so the stored photo list is cleared while the title and body are kept.
     */
    public void onBackPressed() {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder( this );
        alertDialog.setTitle( R.string.app_name );
        alertDialog.setMessage( "Do you really want to exit?" );
        alertDialog.setCancelable( false );
        alertDialog.setPositiveButton( "Yes",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        // Clear the photo path array
                        photoPaths = new String[] { "", "", "", "", "", "" };

                        // Stop GPS
                        locationHelper.stop();

                        // Save the current form
                        saveFormToSettings( getWindow().
                                getDecorView().findViewById( android.R.id.content ) );

                        // Release the dialogue
                        dialog.cancel();

                        // Exit the app
                        finish();
                    }
                });
        alertDialog.setNegativeButton( "No",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        dialog.cancel();
                    }
                });
        alertDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu( Menu menu ) {
        // Inflate the menu; this adds items to the action bar if it is present
        getMenuInflater().inflate( R.menu.menu, menu );
        return true;
    }

    /**
     * Every menu item is disabled while a post or a recall is running and re-enabled once both
     * flags are false. The enabled state is recomputed each time the menu is prepared.
     */
    @Override
    public boolean onPrepareOptionsMenu( Menu menu ) {
        boolean status = true;
        if( postInProgress || recallInProgress )
            status = false;
        for( int i = 0; i < menu.size(); i++ ) {
            MenuItem item = menu.getItem( i );
            item.setEnabled( status );
        }
        return super.onPrepareOptionsMenu( menu );
    }

    @Override
    public boolean onOptionsItemSelected( MenuItem item ) {
        return handleMenuSelection( item.getItemId() );
    }

    /**
     * Saves the form first, so the screens and dialogs opened here see the current text, and
     * clears the info box. Preference screens stop location updates before opening; their results
     * come back through dispatchActivityResult, which restores the form. Unknown ids do nothing,
     * and the method always returns true.
     */
    public boolean handleMenuSelection( int itemId ) {
        saveFormToSettings( getWindow().getDecorView().findViewById( android.R.id.content ) );
        showStatus( "", 2 );
        if( itemId == R.id.connectionPreferences ) {
            locationHelper.stop();
            openConnectionPreferences();
        } else if( itemId == R.id.photoPreferences ) {
            locationHelper.stop();
            openPhotoPreferences();
        } else if( itemId == R.id.htmlPreferences ) {
            locationHelper.stop();
            openTemplatePreferences();
        } else if( itemId == R.id.gpsPreferences ) {
            locationHelper.stop();
            openGpsPreferences();
        } else if( itemId == R.id.gpsRedo ) {
            ensureLocation();
        } else if( itemId == R.id.gpsStop ) {
            locationHelper.stop();
        } else if( itemId == R.id.clear ) {
            showConfirmDialog( "Do you wish to clear the current posting?",
                    CALL_CLEAR );
        } else if( itemId == R.id.fileImport ) {
            // Opens the file browser at the configured input directory, or at "/" when none is
            // set. Only .txt files are offered, and the chosen path comes back through
            // fileImportLauncher as request code 2.
            Intent intent = new Intent( this, FileAndDirBrowser.class );
            if( BlogSettings.getInputFileDirectory().length() > 0 )
                intent.putExtra( IntentExtras.ROOT_PATH,
                        BlogSettings.getInputFileDirectory() );
            else
                intent.putExtra( IntentExtras.ROOT_PATH, "/" );
            intent.putExtra( IntentExtras.WRITABLE_ONLY, false );
            intent.putExtra( IntentExtras.BUTTON_LABEL, "Select txt file" );
            String extList[] = { ".txt" };
            intent.putExtra( IntentExtras.EXTENSION_FILTER, extList );
            intent.putExtra( IntentExtras.ALLOW_SELECT, true );
            intent.putExtra( IntentExtras.SHOW_OTHER_FILES, false );
            intent.putExtra( IntentExtras.SHOW_FILES, true );
            fileImportLauncher.launch( intent );
        } else if( itemId == R.id.remove ) {
            // Asks for confirmation only when a latest posting id is stored. The stored title,
            // when present, is quoted in the prompt.
            String lastBlog = BlogSettings.getLatestBlogId();
            if( lastBlog.length() == 0 )
                showInfoDialog( "There isn't a blog posting to recall" );
            else {
                String lastBlogTitle = BlogSettings.getLatestBlogTitle();
                String recallMess = "Do you wish to recall your last blog posting?";
                if( lastBlogTitle.length() > 0 )
                    recallMess = "Do you wish to recall '" + lastBlogTitle + "' ?";
                showConfirmDialog( recallMess, CALL_RECALL );
            }
        } else if( itemId == R.id.about )
            showAboutDialog( "1.8.0 16th March 2022", "OK" );

        return true;
    }

    public void openConnectionPreferences() {
        Intent intent = new Intent( this, connectionManagerActivity.class );
        connectionLauncher.launch( intent );
    }

    public void openPhotoPreferences() {
        Intent intent = new Intent( this, photoPreferencesActivity.class );
        photoPrefLauncher.launch( intent );
    }

    public void openTemplatePreferences() {
        Intent intent = new Intent( this, templateManagerActivity.class );
        templateLauncher.launch( intent );
    }

    public void openGpsPreferences() {
        Intent intent = new Intent( this, gpsPreferencesActivity.class );
        gpsLauncher.launch( intent );
    }

    /**
     * Refuses to start while a post or a recall is running. Otherwise it asks for confirmation;
     * the CALL_POST Yes button saves the form and calls validateAndPost.
     */
    public void postButtonHandler( View view ) {
        if( postInProgress ) {
            showInfoDialog( "You can't post to the blog until the previous posting has completed" );
            return;
        }
        if( recallInProgress ) {
            showInfoDialog( "You can't post to the blog until a posting is being recalled" );
            return;
        }
        showConfirmDialog( "Do you really want to make the blog posting?", CALL_POST );
    }

    /**
     * Checks the API link, then the template id, then the title, then the body, and stops at the
     * first one that is empty. The first two failures use callTypes whose OK button opens the
     * matching setup screen.
     */
    public void validateAndPost() {
        if( BlogSettings.getApiLink().length() == 0 ) {
            showLabeledConfirmDialog( "You can't post to the blog if the connection " +
                    "hasn't been set up", CALL_CONNECTION_SETUP, "OK" );
            return;
        }
        if( BlogSettings.getTemplateId().length() == 0 ) {
            showLabeledConfirmDialog( "You can't post to the blog if the template " +
                    "hasn't been set up", CALL_TEMPLATE_SETUP, "OK" );
            return;
        }
        TextView titleText = findViewById( R.id.titleText );
        if( titleText.getText().toString().length() == 0 ) {
            showInfoDialog( "You can't post to the blog if title text hasn't been entered" );
            return;
        }
        TextView bodyText = findViewById( R.id.bodyText );
        if( bodyText.getText().toString().length() == 0 ) {
            showInfoDialog( "You can't post to the blog if body text hasn't been entered" );
            return;
        }
        postBlog();
    }

    /**
     * Sets postInProgress and shows the wait dialog, then hands the text, template, photo paths,
     * size and quality settings and lastLocation to BlogPoster.submitPost. Progress and completion
     * come back through postListener; keyWords is always sent empty.
     */
    private void postBlog() {
        try {
            postInProgress = true;
            showProgress( "Please wait while the blog is being posted." );

            String keyWords = "";
            TextView titleText = findViewById( R.id.titleText );
            TextView bodyText = findViewById( R.id.bodyText );

            BlogPoster blogPoster = new BlogPoster();
            blogPoster.submitPost( BlogSettings.getApiLink(),
                    BlogSettings.getUsername(), BlogSettings.getPassword(),
                    BlogSettings.getApiType(),
                    titleText.getText().toString(),
                    BlogSettings.getTemplateHTML(),
                    bodyText.getText().toString(),
                    keyWords,
                    photoPaths,
                    BlogSettings.getMaxPhotoPixel(),
                    BlogSettings.getPhotoQuality(),
                    BlogSettings.getMaxDisplayPixel(),
                    lastLocation,
                    postListener,
                    BlogSettings.getBlogId() );
        } catch( Exception ee ) {
            // The failure text goes to the info box and to a dialog; that dialog replaces the wait
            // dialog shown above.
            TextView infoBox = findViewById( R.id.infoBox );
            infoBox.setText( ee.getMessage() );
            // No post is running, so the wait dialog gives way and posting is open again
            postInProgress = false;
            showInfoDialog( ee.getMessage() );
        }
    }

    /**
     * Positions 0–4 launch the system image picker through the launcher for that slot, and
     * position 5 starts the camera. Any other position does nothing.
     */
    public void pickPhoto( int position ) {
        //  Choose existing photo from gallery
        Intent photoPickerIntent = new Intent( "android.intent.action.PICK" );
        photoPickerIntent.setType( "image/*" );

        if( position == 0 )
            photoSlot0Launcher.launch( photoPickerIntent );
        else if( position == 1 )
            photoSlot1Launcher.launch( photoPickerIntent );
        else if( position == 2 )
            photoSlot2Launcher.launch( photoPickerIntent );
        else if( position == 3 )
            photoSlot3Launcher.launch( photoPickerIntent );
        else if( position == 4 )
            photoSlot4Launcher.launch( photoPickerIntent );
        else if( position == 5 ) {
            // Starts a location request, or reuses a cached fix, so a position may be ready to tag
            // the photo when the camera returns.
            ensureLocation();
            Intent cameraIntent = new Intent(
                    MediaStore.ACTION_IMAGE_CAPTURE );
            // The file lives under the public Pictures directory in a mobileblog folder, named
            // from the current time in milliseconds. For example, 123456789 gives
            // IMG_123456789.jpg.
            File sdTargetDirectory = new File(
                    Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES ).
                            getAbsolutePath() + "/mobileblog" );
            sdTargetDirectory.mkdirs();
            Date dt = new Date();
            long dTime = dt.getTime();
            cameraImagePath = sdTargetDirectory + "/IMG_" + dTime + ".jpg";
            File file = new File( cameraImagePath );
            // FileProvider.getUriForFile throws unless a provider is registered under this
            // authority (package name plus ".provider") with paths that cover the file.
            Uri imageUri = FileProvider.getUriForFile( getApplicationContext(),
                    getApplicationContext().getPackageName() + ".provider", file );
            // EXTRA_OUTPUT makes the camera write the full image to that URI. handleCameraResult
            // therefore checks whether the file exists instead of reading the returned Intent.
            cameraIntent.putExtra( MediaStore.EXTRA_OUTPUT, imageUri );
            cameraLauncher.launch( cameraIntent );
        }
    }

    /**
     * Handles status types 99, 101 and 1 and ignores all others. On type 99 the message is the new
     * posting id; the id, title, body and current photoPaths are stored as the latest posting so
     * recall can restore them. clearPostForm then assigns a new array instead of emptying the old
     * one.
     */
    BlogPoster.StatusListener postListener = new BlogPoster.StatusListener() {
        @Override
        public void onStatus( BlogPoster.StatusMessage bpm ) {
            if( bpm.messageType == 99 ) {
                // Posting completed
                TextView titleText = findViewById( R.id.titleText );
                TextView bodyText = findViewById( R.id.bodyText );

                // Save info about last posting to prefs
                BlogSettings.setLatestBlogId( bpm.message );
                BlogSettings.setLatestBlogTitle( titleText.getText().toString() );
                BlogSettings.setLatestBlogBody( bodyText.getText().toString() );
                BlogSettings.setLatestBlogPhotos( photoPaths );

                clearPostForm();
            } else if( bpm.messageType == 101 ) {
                // Posting ended with a message to show
                postInProgress = false;
                showInfoDialog( bpm.message );
            } else if( bpm.messageType == 1 )
                // Progress text
                showStatus( bpm.message, 2 );
        }
    };

    /**
     * A null location only updates the status. A real fix is cached and shown at once.
     */
    LocationHelper.LocationCallback gpsListener = new LocationHelper.LocationCallback() {
        @Override
        public void onLocation( Location location ) {
            if( location == null )
                showStatus( "Location is not yet available", 2 );
            else {
                lastLocation = location;
                updateGpsText();
            }
        }
    };

    /**
     * Only target 2 shows anything, in the info box; every other target is ignored.
     */
    public void showStatus( final String value, final int target ) {
        switch( target ) {
            case 2:
                showInfo( value );
                break;
            default:
                break;
        }
    }

    /**
     * Posts to the UI thread, so background status callbacks can call it. The update is skipped
     * when the layout has no infoBox.
     */
    public void showInfo( final String value ) {
        runOnUiThread( new Runnable() {
            @Override
            public void run() {
                TextView infoBox = findViewById( R.id.infoBox );
                if( infoBox != null ) {
                    infoBox.setText( value );
                }
            }
        } );
    }

    /**
     * Builds a line such as "12:34:56 (gps 5.00) Lat = 51.50000 Lng = -0.12000 OsGrid TQ 30000
     * 80000", with the time in UTC and five decimal places. Accuracy is left out for the "network"
     * provider. Any exception leaves gpsText empty, which clears the info box.
     */
    private void updateGpsText() {
        String gpsText = "";
        try {
            if( lastLocation != null ) {
                localTimeFormat.setTimeZone( TimeZone.getDefault() );
                utcTimeFormat.setTimeZone( TimeZone.getTimeZone( "GMT" ) );
                String latestTime = utcTimeFormat.format(
                        new Date( lastLocation.getTime() ) );
                String lat = String.format( Locale.UK, "%1.5f",
                        lastLocation.getLatitude() );
                String lon = String.format( Locale.UK, "%1.5f",
                        lastLocation.getLongitude() );
                LatLon latLon = new LatLon( lastLocation.getLatitude(),
                        lastLocation.getLongitude() );
                latLon.convertDatum();
                OsGridRef osGridRef = latLon.toOsGridRef();
                String osGrid = osGridRef.toGridString();
                String grid = "";
                // The grid string is cut into 2 letters and two 5-digit groups, so it must be at
                // least 12 characters. For example, "TQ3000080000" becomes "OsGrid TQ 30000
                // 80000".
                if( osGrid != null && osGrid.length() != 0 )
                    grid = "OsGrid " + osGrid.substring( 0, 2 ) + " " +
                            osGrid.substring( 2, 7 ) + " " +
                            osGrid.substring( 7, 12 );
                String provider = lastLocation.getProvider();
                String accuracy = " " + String.format( Locale.UK, "%3.2f",
                        lastLocation.getAccuracy() );
                if( provider.equals( "network" ) )
                    accuracy = "";
                gpsText = latestTime + " (" + provider + accuracy +
                        ") Lat = " + lat + " Lng = " + lon + " " + grid;
            } else
                gpsText = "Location not found";
        } catch( Exception ee ) {
        }
        showStatus( gpsText, 2 );
    }

    /**
     * Every dialog helper goes through MessageTask, so the dialog is built in onPostExecute on the
     * UI thread and replaces any dialog already showing.
     */
    public void showInfoDialog( final String value ) {
        MessageTask task = new MessageTask( CALL_INFO, "OK", "No" );
        String[] params = {value};
        task.execute( params );
    }

    /**
     * Same as showInfoDialog, but the single button uses the caller's label.
     */
    public void showAboutDialog( final String value, final String yesLabel ) {
        MessageTask task = new MessageTask( CALL_INFO, yesLabel, "No" );
        String[] params = {value};
        task.execute( params );
    }

    /**
     * Shows Yes and No buttons; the callType decides what Yes does.
     */
    public void showConfirmDialog( final String value, final int callType ) {
        MessageTask task = new MessageTask( callType, "Yes", "No" );
        String[] params = {value};
        task.execute( params );
    }

    /**
     * Lets the caller relabel the positive button, for example "OK" for the setup prompts sent
     * from validateAndPost.
     */
    public void showLabeledConfirmDialog( final String value, final int callType,
                                          final String yesLabel ) {
        MessageTask task = new MessageTask( callType, yesLabel, "No" );
        String[] params = {value};
        task.execute( params );
    }

    /**
     * CALL_WAIT gives a dialog with no buttons. It stays until the next MessageTask dismisses it,
     * as the dialog after a post or recall does.
     */
    public void showProgress( final String value ) {
        MessageTask task = new MessageTask( CALL_WAIT, null, null );
        String[] params = {value};
        task.execute( params );
    }

    /**
     * doInBackground passes the text through unchanged, and onPostExecute builds the dialog.
     * callType is held in a WeakReference and read back each time a button is pressed.
     */
    class MessageTask extends AsyncTask<String, Void, String> {
        private final WeakReference callTypeRef;
        private final String yesLabel;
        private final String noLabel;

        public MessageTask( int callType, String yesLabel, String noLabel ) {
            callTypeRef = new WeakReference<Integer>( callType );
            this.yesLabel = yesLabel;
            this.noLabel = noLabel;
        }

        // When the background step has finished, show the dialog
        @Override
        protected void onPostExecute( String text ) {
            // Dismisses any showing messageDialog first, so at most one of these dialogs is shown
            // at a time.
            int callType = (int) callTypeRef.get();
            if( messageDialog != null && messageDialog.isShowing() )
                messageDialog.dismiss();
            messageDialog = new AlertDialog.Builder( BaseActivity.this ).create();
            messageDialog.setTitle( getResources().getString( R.string.app_name ) );
            messageDialog.setMessage( text );

            // Every type except CALL_WAIT gets a positive button. For CALL_INFO and CALL_NEGATIVE
            // it only closes the dialog.
            if( callType != CALL_WAIT )
                messageDialog.setButton( DialogInterface.BUTTON_POSITIVE, yesLabel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                dialog.cancel();
                                int callType = (int) callTypeRef.get();
                                if( callType == CALL_CONNECTION_SETUP )
                                    openConnectionPreferences();
                                else if (callType == CALL_TEMPLATE_SETUP)
                                    openTemplatePreferences();
                                else if( callType == CALL_POST ) {
                                    // On this occasion we're concerned about
                                    // data in the screen, so capture the current
                                    // values
                                    saveFormToSettings( getWindow().
                                            getDecorView().findViewById( android.R.id.content ) );
                                    // Validate and post
                                    validateAndPost();
                                } else if( callType == CALL_RECALL ) {
                                    recallLastPosting();
                                } else if( callType == CALL_CLEAR ) {
                                    clearPostForm();
                                }
                            }
                        } );

            // Only these four types get a No button. For CALL_POST, No still saves the form before
            // closing.
            if( callType == CALL_POST || callType == CALL_NEGATIVE ||
                    callType == CALL_RECALL || callType == CALL_CLEAR )
                messageDialog.setButton( DialogInterface.BUTTON_NEGATIVE, noLabel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog, int which ) {
                                int callType = (int) callTypeRef.get();
                                if (callType == CALL_POST)
                                    // On this occasion we're concerned about data
                                    // in the screen, so capture the current values
                                    // before cancelling the dialog
                                    saveFormToSettings( getWindow().
                                            getDecorView().findViewById( android.R.id.content ) );
                                dialog.cancel();
                            }
                        } );

            messageDialog.show();
        }

        // When the method starts running in background
        @Override
        protected String doInBackground( String... params ) {
            // The text is returned unchanged, so onPostExecute receives exactly the string passed
            // to execute.
            return params[0];
        }
    }

    /**
     * These handlers map each launcher to a fixed request code and feed it to one dispatcher,
     * keeping the older onActivityResult style of routing.
     */
    private void onConnectionResult( ActivityResult result ) {
        dispatchActivityResult( connectionResultCode, result.getResultCode(), result.getData() );
    }

    private void onPhotoPrefResult( ActivityResult result ) {
        dispatchActivityResult( photoPrefResultCode, result.getResultCode(), result.getData() );
    }

    private void onTemplateResult( ActivityResult result ) {
        dispatchActivityResult( templateResultCode, result.getResultCode(), result.getData() );
    }

    private void onGpsResult( ActivityResult result ) {
        dispatchActivityResult( gpsResultCode, result.getResultCode(), result.getData() );
    }

    private void onPhotoSlot0Result( ActivityResult result ) {
        dispatchActivityResult( photoSlot0RequestCode, result.getResultCode(), result.getData() );
    }

    private void onPhotoSlot1Result( ActivityResult result ) {
        dispatchActivityResult( photoSlot1RequestCode, result.getResultCode(), result.getData() );
    }

    private void onPhotoSlot2Result( ActivityResult result ) {
        dispatchActivityResult( photoSlot2RequestCode, result.getResultCode(), result.getData() );
    }

    private void onPhotoSlot3Result( ActivityResult result ) {
        dispatchActivityResult( photoSlot3RequestCode, result.getResultCode(), result.getData() );
    }

    private void onPhotoSlot4Result( ActivityResult result ) {
        dispatchActivityResult( photoSlot4RequestCode, result.getResultCode(), result.getData() );
    }

    private void onCameraResult( ActivityResult result ) {
        dispatchActivityResult( cameraRequestCode, result.getResultCode(), result.getData() );
    }

    private void onFileImportResult( ActivityResult result ) {
        // The literal 2 is the request code that dispatchActivityResult matches for file import.
        dispatchActivityResult( 2, result.getResultCode(), result.getData() );
    }

    /**
     * Calls super.onActivityResult and then routes by request code. The four preference codes
     * restore the form whatever resultCode is returned. Gallery codes go to handleGalleryResult,
     * and the camera code goes to handleCameraResult. Code 2 is handled only when the Intent
     * carries SELECTED_FILE_PATH.
     */
    void dispatchActivityResult( int requestCode, int resultCode, @Nullable Intent data ) {
        super.onActivityResult(requestCode, resultCode, data);
        if ( ( requestCode == connectionResultCode ) ||
                ( requestCode == photoPrefResultCode ) ||
                    ( requestCode == templateResultCode ) ||
                        ( requestCode == gpsResultCode ) )
            // Restore the current form after any preference changes
            restoreFormFromSettings( getWindow().getDecorView().findViewById( android.R.id.content ) );
        else if( requestCode == photoSlot0RequestCode || requestCode == photoSlot1RequestCode ||
                requestCode == photoSlot2RequestCode || requestCode == photoSlot3RequestCode ||
                requestCode == photoSlot4RequestCode) {
            // Load image thumbnail
            handleGalleryResult( requestCode, data );
        } else if( requestCode == cameraRequestCode ) {
            handleCameraResult( requestCode );
        } else if( requestCode == 2 && data != null && data.hasExtra( IntentExtras.SELECTED_FILE_PATH ) ) {
            // Records the file name, clears the body and loads the file into it. A read failure is
            // swallowed and leaves the body empty with its hint set. The form is saved either way.
            String fName = data.getStringExtra( IntentExtras.SELECTED_FILE_PATH );

            if( fName != null && fName.length() > 0 ) {
                BlogSettings.setInputFileName( fName );
                TextView bodyText = findViewById( R.id.bodyText );

                if( bodyText != null ) {
                    bodyText.setText( "" );
                    try {
                        String sentText = readTextFile( fName );
                        bodyText.setText( sentText );
                    } catch( Exception ee ) {

                    }
                    if( bodyText.length() == 0 )
                        bodyText.setHint( "Text to be used for the blog posting" );
                    saveFormToSettings( getWindow().
                            getDecorView().findViewById( android.R.id.content ) );
                }
            }
        }
    }

    /**
     * The finally block closes the stream even when reading throws; the IOException still reaches
     * the caller.
     */
    public static String readTextFile( String filePath )
            throws IOException {
        File fl = new File( filePath );
        FileInputStream fin = new FileInputStream( fl );
        try {
            return readStream( fin );
        } finally {
            fin.close();
        }
    }

    /**
     * Reads line by line and appends "\n" after each line. Line endings therefore become "\n" and
     * the text always ends with one; for example, "a\r\nb" becomes "a\nb\n". An empty stream gives
     * "". Bytes are decoded with the platform default charset.
     */
    public static String readStream( InputStream is )
            throws IOException {
        BufferedReader reader = new BufferedReader( new InputStreamReader( is ) );
        StringBuilder sb = new StringBuilder();
        String line = null;
        while( ( line = reader.readLine() ) != null ) {
            sb.append( line );
            sb.append( "\n" );
        }
        reader.close();
        return sb.toString();
    }

    /**
     * Success is judged only by whether the camera wrote the file. If it did, the location is
     * tagged and the photo goes to slot 5, since 206 − 201 = 5. If not, slot 5 is reset to the
     * camera icon.
     */
    private void handleCameraResult( int requestCode ) {
        File file = new File( cameraImagePath );
        if( file.exists() ) {
            ImageUtils.tagLocation( cameraImagePath, lastLocation );
            loadPhotoIntoSlot( requestCode, cameraImagePath );
        } else {
            // The photo mustn't have been taken OK
            photoPaths[5] = "";
            photoViews[5].setImageDrawable( null );
            photoViews[5].setImageResource( R.drawable.camera );
            photoViews[5].setTag( null );
        }
    }

    /**
     * With a null Intent the slot for this code is reset to the album icon; for example, code 203
     * resets slot 2.
     */
    private void handleGalleryResult( int requestCode, @Nullable Intent data ) {
        if( data != null ) {
            // The DATA column supplies a file path for the picked URI. Each row returned is loaded
            // with the same request code; with no rows, or no such column, nothing is loaded.
            Cursor cursor = getContentResolver().query( data.getData(), null, null, null, null );
            for( boolean readMore = cursor.moveToFirst(); readMore; readMore = cursor.moveToNext() ) {
                int idx = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                if( idx != -1 )
                    loadPhotoIntoSlot( requestCode, cursor.getString( idx ) );
            }
            cursor.close();
        } else {
            // The photo wasn't selected OK
            int fileItem = requestCode - photoSlot0RequestCode;
            photoPaths[fileItem] = "";
            photoViews[fileItem].setImageDrawable( null );
            photoViews[fileItem].setImageResource( R.drawable.album );
            photoViews[fileItem].setTag( null );
        }
    }

    /**
     * Code 206 always uses slot 5. For 201–205, a slot that already holds a path is replaced;
     * otherwise the photo goes to the first null or empty slot among 0–4, and the search never
     * reaches slot 5. For example, with paths {"a","","b","","",""}, picking for slot 2 replaces
     * "b", while picking for slot 3 fills slot 1.
     */
    private void loadPhotoIntoSlot( int requestCode, String fileSrc ) {
        int nextFile = -1, i;
        int photoNumber = requestCode - photoSlot0RequestCode;
        if( photoNumber == 5 )
            // If we have taken a photo with the camera, this goes into the last slot
            nextFile = 5;
        else {
            if( photoPaths[photoNumber] != null &&
                    photoPaths[photoNumber].length() != 0 )
                // If this slot has already been used,
                // then assume that the picture is replacing this one
                nextFile = photoNumber;

            if( nextFile == -1 ) {
                // Place the new photo in the first available slot
                for( i = 0; i < photoPaths.length - 1; i++ ) {
                    if( photoPaths[i] == null ) {
                        nextFile = i;
                        break;
                    } else if( photoPaths[i].length() == 0 ) {
                        nextFile = i;
                        break;
                    }
                }
            }
        }

        // The paths are saved straight away, so the slot order survives even if the bitmap load
        // never finishes.
        if( nextFile != -1 ) {
            // Save the photo path to prefs with correct ordering of the files
            photoPaths[nextFile] = fileSrc;
            BlogSettings.setPhotoFiles( photoPaths );

            // Display the photo in the correct slot
            ImageView slot = photoViews[nextFile];
            // getMeasuredWidth and getMeasuredHeight return 0 for a view that has not been laid
            // out yet, which would give a 0x0 request.
            thumbWidth = (int) ( slot.getMeasuredWidth() * 0.9 );
            thumbHeight = (int) ( slot.getMeasuredHeight() * 0.9 );

            // Show 'wait' icon immediately
            slot.setImageResource( R.drawable.wait );

            // Fire off async task to load the bitmap
            BitmapLoadTask task = new BitmapLoadTask( slot );
            String[] params = {fileSrc, String.valueOf( thumbWidth ),
                    String.valueOf( thumbHeight )};
            task.execute( params );
        }
    }

    /** Async task for loading the thumbnail bitmap */
    static class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {
        private final WeakReference imageViewRef;

        public BitmapLoadTask( ImageView imageView ) {
            imageViewRef = new WeakReference<ImageView>( imageView );
        }

        @Override
        protected void onPostExecute( Bitmap bitmap ) {
            if( bitmap != null ) {
                final ImageView imageView = (ImageView) imageViewRef.get();
                if( imageView != null )
                    imageView.setImageBitmap( bitmap );
            }
        }

        @Override
        protected Bitmap doInBackground( String... params ) {
            String fileName = params[0];
            // Execute only accepts Strings here, so the size arrives as text and is parsed back to
            // int.
            int newWidth = Integer.parseInt( params[1] );
            int newHeight = Integer.parseInt( params[2] );
            return ImageUtils.decodeThumbnail( fileName,
                    newWidth, newHeight );
        }
    }

    /**
     * Rechecks that a latest posting id exists. It then copies the latest title, body and photos
     * into the current form and settings and refreshes the thumbnails. The delete runs on a new
     * thread with connection values read beforehand on the UI thread. Any exception counts as not
     * removed, and the outcome is reported on the UI thread.
     */
    private void recallLastPosting() {
        final String lastBlog = BlogSettings.getLatestBlogId();
        if( lastBlog.length() == 0 )
            showInfoDialog( "There isn't a blog posting to recall" );
        else {
            recallInProgress = true;
            showProgress( "Please wait while the blog posting is recalled." );

            // Retrieve info about last posting from prefs
            BlogSettings.setTitleText( BlogSettings.getLatestBlogTitle() );
            BlogSettings.setBodyText( BlogSettings.getLatestBlogBody() );
            BlogSettings.setPhotoFiles( BlogSettings.getLatestBlogPhotos() );
            TextView titleText = findViewById( R.id.titleText );
            titleText.setText( BlogSettings.getTitleText() );
            TextView bodyText = findViewById( R.id.bodyText );
            bodyText.setText( BlogSettings.getBodyText() );

            // Show the photo thumbnails
            photoPaths = BlogSettings.getPhotoFiles();
            refreshPhotoViews();

            // Try to recall the previous posting by removing it from the blog, away from the UI
            // thread
            final String apiLink = BlogSettings.getApiLink();
            final String username = BlogSettings.getUsername();
            final String password = BlogSettings.getPassword();
            new Thread( new Runnable() {
                @Override
                public void run() {
                    boolean hasRemoved = false;
                    try {
                        BlogApi.deletePost( apiLink, lastBlog, username, password, true );
                        hasRemoved = true;
                    } catch( Exception ee ) {
                    }

                    final boolean removed = hasRemoved;
                    runOnUiThread( new Runnable() {
                        @Override
                        public void run() {
                            // Report the outcome of the recall
                            if( removed )
                                showInfoDialog( "Your last blog posting has been recalled " +
                                        "and removed from the blog site" );
                            else
                                showInfoDialog( "Your last blog posting was not able to be recalled" );

                            recallInProgress = false;
                        }
                    } );
                }
            } ).start();
        }
    }

    /**
     * The loop stops one short of the end because slot 5 is the camera slot and is reset to the
     * camera icon separately. photoPaths gets a fresh array of six empty strings before the form
     * is saved.
     */
    private void clearPostForm() {
        // Clear the contents of the title and body text views
        TextView titleText = findViewById( R.id.titleText );
        if( titleText != null ) {
            titleText.setText( "" );
            titleText.setHint( "Title of the blog posting" );
        }
        TextView bodyText = findViewById( R.id.bodyText );
        if( bodyText != null ) {
            bodyText.setText( "" );
            bodyText.setHint( "Text to be used for the blog posting" );
        }

        // Remove the photo thumbnails
        for( int i = 0; i < photoViews.length - 1; i++ )
            if( photoViews[i] != null ) {
                photoViews[i].setImageDrawable( null );
                photoViews[i].setImageResource( R.drawable.album );
                photoViews[i].setTag( null );
            }

        if( photoViews[5] != null ) {
            photoViews[5].setImageResource( R.drawable.camera );
            photoViews[5].setTag( null );
        }

        // Tidy up the photo array
        photoPaths = new String[] { "", "", "", "", "", "" };

        // Save the current form to prefs
        saveFormToSettings( getWindow().getDecorView().
                findViewById( android.R.id.content ) );
    }

    /**
     * For each non-null view it makes the view visible. A null path shows the album icon. A path
     * to a missing file is emptied and its tag set to "". An existing file is reloaded unless the
     * view's tag equals loadedTag. An empty path leaves the view as it is. photoPaths must have at
     * least as many entries as photoViews.
     */
    protected void refreshPhotoViews() {
        for( int i = 0; i < photoViews.length; i++ ) {
            if( photoViews[i] != null ) {
                photoViews[i].setVisibility( View.VISIBLE );
                if( photoPaths[i] == null ) {
                    photoViews[i].setImageDrawable( null );
                    photoViews[i].setImageResource( R.drawable.album );
                    photoViews[i].setTag( null );
                } else if( photoPaths[i].length() > 0 ) {
                    File f = new File( photoPaths[i] );
                    if( !f.exists() ) {
                        photoPaths[i] = "";
                        photoViews[i].setTag( "" );
                    } else {
                        // Load the image thumbnail
                        String tagVal = (String) photoViews[i].getTag();
                        if( tagVal == null || !tagVal.equals( loadedTag ) ) {
                            thumbWidth = (int) ( photoViews[i].getMeasuredWidth() * 0.9 );
                            thumbHeight = (int) ( photoViews[i].getMeasuredHeight() * 0.9 );

                            // Show 'wait' icon immediately
                            photoViews[i].setImageResource( R.drawable.wait );

                            // Fire off async task to load the bitmap
                            BitmapLoadTask task = new BitmapLoadTask( photoViews[i] );
                            String[] params = {photoPaths[i], String.valueOf( thumbWidth ),
                                    String.valueOf( thumbHeight )};
                            task.execute( params );
                        }
                    }
                }
            }
        }
    }

    /**
     * Shows the channel description as the title when one is stored, and puts the stored title and
     * body back into their views, with hints when empty. Only photoPaths is reloaded for photos;
     * the thumbnails change only when refreshPhotoViews runs.
     */
    protected void restoreFormFromSettings( View v ) {
        // Show the blogging channel description in the title bar
        String blogShortDesc = BlogSettings.getBlogShortDesc();
        if( blogShortDesc.length() != 0 )
            setTitle( blogShortDesc );

        // Display title text
        TextView titleText = v.findViewById( R.id.titleText );
        if( titleText != null ) {
            titleText.setText( "" );
            titleText.append( BlogSettings.getTitleText() );
            if( titleText.getText().length() == 0 )
                titleText.setHint( "Title of the blog posting" );
        }

        // Display body text
        TextView bodyText = v.findViewById( R.id.bodyText );
        if( bodyText != null ) {
            bodyText.setText( "" );
            bodyText.append( BlogSettings.getBodyText() );
            if( bodyText.getText().length() == 0 )
                bodyText.setHint( "Text to be used for the blog posting" );
        }

        // Load the paths of the photos
        photoPaths = BlogSettings.getPhotoFiles();
    }

    /**
     * Views are looked up under v, and any that are missing are skipped. photoPaths is always
     * written back, even when it is null.
     */
    void saveFormToSettings( View v ) {
        // Save the title and body text
        TextView titleText = v.findViewById( R.id.titleText );
        if( titleText != null )
            BlogSettings.setTitleText( titleText.getText().toString() );
        TextView bodyText = v.findViewById( R.id.bodyText );
        if( bodyText != null )
            BlogSettings.setBodyText( bodyText.getText().toString() );

        // Save the paths to the photo files
        BlogSettings.setPhotoFiles( photoPaths );
    }

    /**
     * Does nothing unless the settings ask for GPS. With a cached fix it only redisplays that fix
     * and makes no new request, so the gpsRedo menu item then shows the same position again.
     */
    protected void ensureLocation() {
        if( BlogSettings.isNeedGPS() ) {
            if( lastLocation != null )
                updateGpsText();
            else {
                showStatus( "Trying to get GPS location",
                        2 );
                locationHelper.requestLocation( this,
                        gpsListener, false );
            }
        }
    }
}
