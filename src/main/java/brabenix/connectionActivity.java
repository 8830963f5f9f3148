/*
 * Edits one blog connection's URL, user name and password, tests it and stores it in BlogSettings.
 * The Check button starts an asynchronous BlogLoader, whose callback reports the outcome in a
 * dialog and on the progress line. Save runs blog type detection and the blog lookup on a plain
 * thread, then writes the settings and closes on the UI thread. Delete asks for confirmation
 * through an AlertTask of typeDelete before removing the connection. Back, Up, a successful save
 * and a confirmed delete all end in finishOk.
 */
package brabenix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.blog.BlogApi;
import app.blog.BlogLoader;
import app.settings.BlogSettings;

import java.lang.ref.WeakReference;
import java.util.Locale;

import brabenix.mobileblog.R;

public class connectionActivity extends AppCompatActivity {

    /**
     * These call types decide how AlertTask builds its dialog. Only typeDelete adds a No button
     * and makes the positive button delete the connection. typeOk and typeStore both give a single
     * button that only dismisses.
     */
    int typeOk = 0;
    int typeStore = 1;
    int typeDelete = 2;

    private EditText blogUrlField;
    private EditText userNameField;
    private EditText passwordField;
    CheckBox showPasswordsCheck;
    private TextView progressText;

    private String blogKey;
    /**
     * blogName and blogDesc are loaded from settings in loadFields, replaced by a successful check
     * or save, and written back by saveFields.
     */
    private String blogName;
    private String blogDesc;

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection);
        blogUrlField = findViewById(R.id.blogUrlValue);
        userNameField = findViewById(R.id.userNameValue);
        passwordField = findViewById(R.id.passwordValue);
        showPasswordsCheck = findViewById(R.id.showPasswords);
        // Hide the API link
        TextView apiView = findViewById(R.id.apiLink);
        apiView.setVisibility(View.GONE);
        progressText = findViewById(R.id.progressMess);
        // Must follow the findViewById calls above, because it writes into those fields and into
        // progressText.
        loadFields();
    }

    /**
     * Back closes through finishOk, so the caller gets result code 1001 rather than a cancelled
     * result.
     */
    @Override
    public void onBackPressed()
    {
        finishOk();
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button also finishes with 1001; the super call still runs afterwards.
        if(item.getItemId() == android.R.id.home){
            finishOk();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A null transformation method shows the password as plain text; PasswordTransformationMethod
     * masks it again.
     */
    public void showPasswordsClick(View v) {
        if (showPasswordsCheck.isChecked()) {
            passwordField.setTransformationMethod(null);
        } else {
            passwordField.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    public void checkButtonClick(View v)
    {
        // Test the connection parameters and put message on the progress line
        connector.blogUrl = blogUrlField.getText().toString();
        connector.userName = userNameField.getText().toString();
        connector.password = passwordField.getText().toString();
        // The loader reads the three connector fields set just above; its result arrives later in
        // connectListener.
        connector.start(this, connectListener);
        // The progress line shows the attempt at once; connectListener overwrites it with the
        // outcome.
        showProgress("Trying to connect to the blog server", progressText);
    }

    // The loader which checks if the connection works
    private final BlogLoader connector = new BlogLoader();
    /**
     * Holds the last successful check result, and is reset to null after a failed one.
     */
    private BlogApi.Blog connection = null;

    /**
     * A non-null errorMessage means failure, and its text goes to both the dialog and the progress
     * line. On success the progress line reads "description - 'name'", and blogName and blogDesc
     * change in memory only. Nothing is written to BlogSettings here.
     */
    public BlogLoader.LoadCallback connectListener = new BlogLoader.LoadCallback() {
        @Override
        public void onBlogLoaded(BlogApi.Blog result) {
            if (result.errorMessage != null) {
                connection = null;
                showOkDialog(result.errorMessage, typeOk, "OK");
                showProgress(result.errorMessage, progressText);
            }
            else {
                connection = result;
                showOkDialog("You are connected to '" + connection.blogName + "'", typeOk, "OK");
                showProgress(connection.shortDescription + " - '" + connection.blogName + "'", progressText);
                blogName = result.blogName;
                blogDesc = result.shortDescription;
            }
        }
    };

    /**
     * The field texts are copied into finals on the UI thread, because the worker thread below
     * must not touch the views.
     */
    public void saveButtonClick(View v)
    {
        final String blogUrl = blogUrlField.getText().toString();
        final String userName = userNameField.getText().toString();
        final String password = passwordField.getText().toString();
        // Check connect parameters are OK using synchronous calls, away from the UI thread
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BlogApi.BlogType blogType;
                final BlogApi.Blog blog;
                try {
                    blogType = BlogApi.detectBlogType(blogUrl);
                    // The API type is lowercased with a fixed locale before comparing, so a value
                    // such as "WordPress" matches "wordpress" whatever the device language is.
                    if (!blogType.apiType.toLowerCase(Locale.UK).equals("metaweblog") &&
                        !blogType.apiType.toLowerCase(Locale.UK).equals("blogger") &&
                        !blogType.apiType.toLowerCase(Locale.UK).equals("wordpress"))
                    {
                        // The title names the detected type so the user sees what was found.
                        // Returning here leaves the screen open and every setting untouched.
                        showDialog("You can't store the parameters as this is not a MetaWeblog, Blogger or WordPress blog.",
                                typeStore, "OK", "", "Store Parameters " + blogType.apiType);
                        return;
                    }
                    // Get blog information
                    blog = BlogApi.getBlogs(blogType.apiLink, userName, password,
                            blogType.apiType, blogType.blogId);
                }
                // A malformed url fails with a runtime exception, and is as incorrect
                catch (Exception ex) {
                    // Any exception from detection or lookup ends here, including a null apiType.
                    // Nothing is stored and the screen stays open.
                    showDialog("You can't store the parameters as they are incorrect",
                            typeStore, "OK", "", "Store Parameters ");
                    return;
                }

                // Writing the settings and finishing are posted back to the UI thread, because
                // saveFields reads the EditText views.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        blogKey = blogType.apiLink;
                        blogName = blog.blogName;
                        blogDesc = blog.shortDescription;
                        // Save blog type information - no settings for user name or password
                        BlogSettings.setApiType(blogType.apiType);
                        BlogSettings.setBlogId(blogType.blogId);
                        BlogSettings.setApiLink(blogType.apiLink);

                        // Save the connection settings
                        saveFields();
                        // Default success action is to close
                        finishOk();
                    }
                });
            }
        }).start();
    }

    /**
     * Nothing is deleted here; deletion happens only when the user taps Yes, through AlertTask's
     * positive button listener.
     */
    public void deleteButtonClick(View v) {
        showDialog("Do you really want to delete this connection?", typeDelete, "Yes", "No", "Delete Connections");
    }

    public void deleteAndClose() {
        // The removal itself is left to BlogSettings.shiftConnections. The screen then closes so
        // that the manager reloads its list.
        BlogSettings.shiftConnections();
        // Close screen
        finishOk();
    }

    /**
     * connectionManagerActivity reloads its list on any result from this screen, so the code 1001
     * is not what triggers the reload.
     */
    public void finishOk() {
        Intent returnIntent = new Intent();
        this.setResult(1001, returnIntent);
        this.finish();
    }

    private void loadFields() {
        blogUrlField.setText("");
        blogUrlField.append(BlogSettings.getBlogUrl());
        // If there is no blog URL then preset it with an example
        if (blogUrlField.getText().toString().length() == 0) {
            blogUrlField.append("https://myblog.example/blog_xxxxx_2099");
        }
        userNameField.setText(BlogSettings.getUsername());
        passwordField.setText(BlogSettings.getPassword());
        blogName = BlogSettings.getBlogName();
        blogDesc = BlogSettings.getBlogShortDesc();
        // Shows the stored values as "description - 'name'". For example, a description "Notes"
        // and a name "Travel" give "Notes - 'Travel'".
        progressText.setText(blogDesc + " - '" + blogName + "'");
    }

    /**
     * Writes the fields as typed to whichever connection BlogSettings has selected;
     * connectionManagerActivity sets that selection before opening this screen.
     */
    private void saveFields() {
        BlogSettings.setBlogUrl(blogUrlField.getText().toString());
        BlogSettings.setUsername(userNameField.getText().toString());
        BlogSettings.setPassword(passwordField.getText().toString());
        BlogSettings.setBlogName(blogName);
        BlogSettings.setBlogShortDesc(blogDesc);
    }

    /**
     * doInBackground only passes the message through; the text is set in onPostExecute, on the UI
     * thread.
     */
    public void showProgress(String message, TextView progressText)
    {
        TextUpdateTask progressTask = new TextUpdateTask(progressText);
        // Value that is passed in to the doInBackground method
        String[] params = { message };
        progressTask.execute(params);
    }

    /**
     * The "No" label has an effect only for typeDelete. The empty title becomes "Connections" in
     * onPostExecute.
     */
    public void showOkDialog(String message, int callType, String buttonText)
    {
        AlertTask alertTask = new AlertTask(callType, buttonText, "No", "");
        // Value that is passed in to the doInBackground method
        String[] params = { message };
        alertTask.execute(params);
    }

    public void showDialog(String message, int callType, String okButton, String noButton, String title)
    {
        AlertTask alertTask = new AlertTask(callType, okButton, noButton, title);
        // Value that is passed in to the doInBackground method
        String[] params = { message };
        alertTask.execute(params);
    }

    // Task to display the alert
    class AlertTask extends AsyncTask<String, Void /*progress type*/, String /*result type*/> {

        /**
         * The call type is read back twice: once when the dialog is built and again when its
         * positive button is tapped.
         */
        private final WeakReference callTypeRef;
        private final String yesLabel;
        private final String noLabel;
        private final String title;

        public AlertTask(int callType, String yesLabel, String noLabel, String title) {
            callTypeRef = new WeakReference<Integer>(callType);
            this.yesLabel = yesLabel;
            this.noLabel = noLabel;
            this.title = title;
        }

        @Override
        protected String doInBackground(String... params) {
            // Nothing to do in doInBackground, the message was passed in
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            int callType = (int) callTypeRef.get();
            String dialogTitle = title;
            // showOkDialog always passes an empty title, so every check result appears under
            // "Connections".
            if (dialogTitle.length() == 0)
                dialogTitle = "Connections";
            // Popup with a message
            AlertDialog alertDialog = new AlertDialog.Builder(connectionActivity.this).create();
            alertDialog.setTitle(dialogTitle);
            alertDialog.setMessage(result);
            // For typeDelete, the positive button deletes the connection and closes the screen
            // before the dialog is cancelled. For the other types it only dismisses.
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, yesLabel,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            int callType = (int) callTypeRef.get();
                            if (callType == typeDelete)
                                deleteAndClose();
                            dialog.cancel();
                        }
                    });
            // Only delete confirmations get a negative button, so OK and Store dialogs show a
            // single button.
            if (callType == typeDelete) {
                alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, noLabel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        });
            }
            alertDialog.show();
        }

    }

    // Task to display the message
    static class TextUpdateTask extends AsyncTask<String, Void /*progress type*/, String /*result type*/> {

        /**
         * The class is static and holds the view weakly, so a pending task does not keep the
         * TextView alive.
         */
        private final WeakReference viewRef;

        public TextUpdateTask(TextView textView) {
            viewRef = new WeakReference<TextView>(textView);
        }

        @Override
        protected String doInBackground(String... params) {
            // Nothing to do in doInBackground, the message was passed in
            return params[0];
        }

        @Override
        protected void onPostExecute(String result) {
            // A null message, or a view already collected, leaves the text unchanged.
            if (viewRef != null && result != null) {
                TextView textView = (TextView) viewRef.get();
                if (textView != null)
                    textView.setText(result);
            }
        }

    }

}
