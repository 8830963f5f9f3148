/*
 * Edits the GPS settings: an accuracy chosen from a fixed resource list, a use-GPS flag and a URL
 * setting. loadSettings fills the widgets on creation. Save writes all three values and closes,
 * while Cancel, Back and Up close without writing. Every exit returns result code 1004.
 */
package brabenix;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;

import app.settings.BlogSettings;

import java.util.Locale;

import brabenix.mobileblog.R;

public class gpsPreferencesActivity extends AppCompatActivity {

    Spinner accuracySpinner;
    CheckBox useGpsCheck;
    EditText googleUrlField;
    private ArrayAdapter<CharSequence> accuracyAdapter;

    @Override
    public void onCreate(final Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gps);
        accuracySpinner = findViewById(R.id.gpsAccuracy);
        accuracyAdapter = ArrayAdapter.createFromResource(this,
                R.array.gpsAccuracy_array, android.R.layout.simple_spinner_item);
        accuracyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accuracySpinner.setAdapter(accuracyAdapter);
        useGpsCheck = findViewById(R.id.useGps);
        googleUrlField = findViewById(R.id.googleUrl);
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

    public void cancelButtonClick(View v)
    {
        closeScreen();
    }

    public void saveButtonClick(View v)
    {
        saveSettings();
        closeScreen();
    }

    public void closeScreen()
    {
        Intent returnIntent = new Intent();
        this.setResult(1004, returnIntent);
        this.finish();
    }

    private void loadSettings() {
        // The stored float is formatted with one decimal and a point separator and matched against
        // the spinner texts; 5.0 becomes "5.0". An entry written any other way never matches, and
        // the spinner then stays on its first entry.
        String gpsAccuracy = String.format(Locale.UK, "%2.1f", BlogSettings.getGpsAccuracy());
        for (int i=0; i<accuracyAdapter.getCount(); i++) {
            if (gpsAccuracy.equals(accuracyAdapter.getItem(i).toString())) {
                accuracySpinner.setSelection(i);
                break;
            }
        }
        useGpsCheck.setChecked(BlogSettings.isUseGPS());
        googleUrlField.setText("");
        googleUrlField.append(BlogSettings.getGoogleUrl());
    }

    private void saveSettings() {
        // The chosen entry's text is parsed back to a float, so every accuracy entry must be
        // numeric or parseFloat throws NumberFormatException.
        String gpsAccuracy = accuracyAdapter.getItem(accuracySpinner.getSelectedItemPosition()).toString();
        BlogSettings.setGpsAccuracy(Float.parseFloat(gpsAccuracy));
        BlogSettings.setUseGPS(useGpsCheck.isChecked());
        BlogSettings.setGoogleUrl(googleUrlField.getText().toString());
    }
}
