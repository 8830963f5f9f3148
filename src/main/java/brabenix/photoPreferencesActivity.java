/*
 * Edits the photo settings: a quality chosen from a fixed list, a maximum photo pixel size, a
 * maximum display pixel size and a caching flag. It also shows the camera directory as read-only
 * text. Save parses both pixel fields before writing anything and keeps the screen open if either
 * is not a whole number. Cancel, Back and Up close without saving, and every close returns result
 * code 1002.
 */
package brabenix;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.BlogSettings;

import java.io.File;

import brabenix.mobileblog.R;

public class photoPreferencesActivity extends AppCompatActivity implements DialogInterface.OnClickListener {

    Spinner qualitySpinner;
    EditText maxPhotoField;
    EditText maxDisplayField;
    CheckBox cachePhotosCheck;
    EditText cameraDirField;
    private ArrayAdapter<CharSequence> qualityAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.photos);
        maxPhotoField = findViewById(R.id.maxPhotoPixel);
        maxDisplayField = findViewById(R.id.maxDisplayPixel);
        cameraDirField = findViewById(R.id.cameraDir);
        // The directory is display only: the field cannot be edited, and saveSettings never stores
        // it.
        cameraDirField.setEnabled(false);
        cameraDirField.setClickable(false);
        qualitySpinner = findViewById(R.id.photoQuality);
        qualityAdapter = ArrayAdapter.createFromResource(this,
                R.array.photoQuality_array, android.R.layout.simple_spinner_item);
        qualityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        qualitySpinner.setAdapter(qualityAdapter);
        cachePhotosCheck = findViewById(R.id.cachePhotos);
        loadSettings();
    }

    @Override
    public void onBackPressed()
    {
        closeScreen();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            closeScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    // Required by DialogInterface.OnClickListener
    @Override
    public void onClick(DialogInterface dialog, int which) {
    }

    public void cancelButtonClick(View v)
    {
        closeScreen();
    }

    public void saveButtonClick(View v)
    {
        try {
            // If parsing fails, saveSettings throws before its first setter, so no setting
            // changes.
            saveSettings();
        } catch (NumberFormatException e) {
            // nothing is stored and the screen stays open for a whole number
            Toast.makeText(this, "The photo pixel sizes must be whole numbers", Toast.LENGTH_LONG).show();
            return;
        }
        closeScreen();
    }

    public void closeScreen()
    {
        Intent returnIntent = new Intent();
        // The result code is 1002 whether or not anything was saved.
        this.setResult(1002, returnIntent);
        this.finish();
    }

    private void loadSettings() {
        // The stored integer is matched as text against the spinner entries; 80 matches "80". With
        // no match the spinner stays on its first entry.
        String photoQuality = String.valueOf(BlogSettings.getPhotoQuality());
        for (int i=0; i<qualityAdapter.getCount(); i++) {
            if (photoQuality.equals(qualityAdapter.getItem(i).toString())) {
                qualitySpinner.setSelection(i);
                break;
            }
        }
        maxPhotoField.setText(String.valueOf(BlogSettings.getMaxPhotoPixel()));
        maxDisplayField.setText(String.valueOf(BlogSettings.getMaxDisplayPixel()));
        // The path is the public Pictures directory plus "/mobileblog". It is computed on each
        // load, not read from settings.
        File appPhotoDirectory = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES).getAbsolutePath() + "/mobileblog");
        cameraDirField.setText(appPhotoDirectory.getAbsolutePath());
        cachePhotosCheck.setChecked(BlogSettings.isCachePhotos());
    }

    private void saveSettings() {
        String photoQuality = qualityAdapter.getItem(qualitySpinner.getSelectedItemPosition()).toString();
        // Both pixel fields must hold integers. parseInt throws NumberFormatException on empty or
        // non-numeric text, before any setting is written.
        int maxPhotoPixel = Integer.parseInt(maxPhotoField.getText().toString());
        // parseInt accepts zero and negative numbers and stores them as they are. A value beyond
        // the int range, such as "3000000000", throws and shows the toast.
        int maxDisplayPixel = Integer.parseInt(maxDisplayField.getText().toString());
        // The quality text is parsed while the argument is evaluated, before setPhotoQuality runs,
        // so a non-numeric entry also leaves every setting unwritten.
        BlogSettings.setPhotoQuality(Integer.parseInt(photoQuality));
        BlogSettings.setMaxPhotoPixel(maxPhotoPixel);
        BlogSettings.setMaxDisplayPixel(maxDisplayPixel);
        BlogSettings.setCachePhotos(cachePhotosCheck.isChecked());
    }
}
