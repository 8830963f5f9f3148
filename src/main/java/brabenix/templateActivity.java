package brabenix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.BlogSettings;
import brabenix.mobileblog.R;

// Template activity is simply edit template
public class templateActivity extends AppCompatActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template);

        // Fields are bound before loadTemplate fills them.
        titleInput = findViewById(R.id.templateTitle);
        htmlInput = findViewById(R.id.templateHTML);
        // Edit the template the manager names: the tapped row's, or a new one from Add.
        BlogSettings.setTemplateId(getIntent().getStringExtra("templateId"));
        loadTemplate();
    }

    private EditText titleInput;
    private EditText htmlInput;

    // allow phone back button to act as cancel
    @Override
    public void onBackPressed(){
        finishWithResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle home button
        if(item.getItemId() == android.R.id.home) {
            finishWithResult();
        }

        return super.onOptionsItemSelected(item);
    }

    // Save template
    public void saveButtonClick(View v)
    {
        // Save runs before finishing so the manager's reload sees the new title and HTML.
        saveTemplate();
        finishWithResult();
    }

    // Delete template
    public void deleteButtonClick(View v)
    {
        // first warn the user
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        alertDialog.setTitle("Delete Templates");
        alertDialog.setMessage("Do you really want to delete this template?");
        // Not cancelable, so the user must answer Yes or No.
        alertDialog.setCancelable(false);
        alertDialog.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // deleteTemplate already finishes the activity, so cancel only dismisses the
                // dialog.
                deleteTemplate();
                dialog.cancel();
            }
        });
        alertDialog.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }

    // Actually do deletion
    public void deleteTemplate()
    {
        BlogSettings.shiftTemplates();
        finishWithResult();
    }

    // Call parent to finish and send result
    public void finishWithResult()
    {
        // return with result code 1003
        Intent resultIntent = new Intent();
        // Every exit path (back, home, save and delete) ends here, so the caller always gets a
        // result and reloads its list.
        setResult(1003, resultIntent);
        finish();
    }

    // Load template settings
    private void loadTemplate()
    {
        // Cleared first so the append leaves only the stored title in the field.
        titleInput.setText("");
        titleInput.append(BlogSettings.getTemplateTitle());
        htmlInput.setText(BlogSettings.getTemplateHTML());
    }

    // Save template
    private void saveTemplate()
    {
        // Values are written to whichever template id BlogSettings currently holds.
        BlogSettings.setTemplateTitle(titleInput.getText().toString());
        BlogSettings.setTemplateHTML(htmlInput.getText().toString());
    }
}
