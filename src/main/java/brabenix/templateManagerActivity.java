/*
 * Activity that lists the blog templates stored in BlogSettings, lets the user choose the active
 * one, and opens templateActivity to edit or add one. Templates are read by setting BlogSettings'
 * current template id, which is shared global state, and then calling its getters, so each scan
 * saves the current id and sets it back afterwards. Ids are two-digit strings from "01", and a
 * scan stops at the first id with an empty title. Tapping a row that is not active makes it
 * active; tapping the active row opens the editor. The editor's return comes back through
 * editorLauncher and reloads the list.
 */
package brabenix;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.Locale;

import app.settings.BlogSettings;
import brabenix.mobileblog.R;

// Template manager is simply list of templates
public class templateManagerActivity extends AppCompatActivity  implements AdapterView.OnItemClickListener
{
    /**
     * Passed to handleResult by onEditorResult and matched there; finishWithResult sends the same
     * number to this activity's caller.
     */
    final private int resultRequestCode = 1003;
    ActivityResultLauncher<Intent> editorLauncher;

    public templateManagerActivity(){
        // Registered in the constructor, which is before the activity starts, as
        // registerForActivityResult requires.
        editorLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                this::onEditorResult);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.template_manager);
        templateList = findViewById(R.id.templateList);
        templateList.setOnItemClickListener(this);
        // Both the adapter and the arrays read by onItemClick are set up here.
        loadTemplates();
    }

    private ListView templateList;
    private String[] templateNames;
    /**
     * Parallel to templateNames: the same index refers to the same list row.
     */
    private String[] templateIds;

    // allow phone back button to act as cancel
    @Override
    public void onBackPressed(){
        finishWithResult();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle home button
        if ( item.getItemId() == android.R.id.home ) { finishWithResult(); }
        return super.onOptionsItemSelected(item);
    }

    // Call parent to finish and send result
    public void finishWithResult()
    {
        // set as 1003 to show it is from template manager
        Intent resultIntent = new Intent();
        setResult(1003, resultIntent);
        finish();
    }

    private void onEditorResult(ActivityResult result) {
        // Supplies the fixed request code, so handleResult reloads the list whenever the editor
        // returns, whatever its result.
        handleResult(resultRequestCode, result.getResultCode(), result.getData() );
    }

    // Handle user return
    void handleResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == resultRequestCode) { loadTemplates(); } // reload templates for any action
    }

    public void addBlogHandler( View v ) {
        // Titles are read from "01" upward until the first gap, so the count plus one is the next
        // id: five templates give "06".
        int newTemplateId = templateNames.length + 1;

        Intent i = new Intent(this, templateActivity.class);
        Bundle extras = new Bundle();
        extras.putString( "templateId", String.format(Locale.UK,"%02d", newTemplateId ) );
        i.putExtras( extras );

        editorLauncher.launch(i);
    }

    private void loadTemplates() {
        ArrayList<String> templateHeadings = new ArrayList<String>();
        ArrayList<String> templateNums = new ArrayList<String>();

        // Runs before the scan so template "01" has a title and the list is not empty.
        ensureDefaultTemplates();

        // store currently selected template
        int defaultIndex = 0;
        // Saved because the loop below overwrites the current id on each pass.
        String currentId = BlogSettings.getTemplateId();

        // get existing templates
        for (int i = 1; i < 99; i++ ) {

            // set template options
            BlogSettings.setTemplateId( String.format(Locale.UK,"%02d",i) );

            // stop if no more
            String templateTitle = BlogSettings.getTemplateTitle();
            // The first empty title ends the scan; ids run from 01 to 98 at most.
            if (templateTitle.length() == 0) {  break; }

            // Save the item id
            String thisId = String.format(Locale.UK,"%02d",i);
            if ( thisId.equals(currentId) )
            {
                // List positions start at 0 and ids at 1. If the current id is not found, the
                // first row stays checked.
                defaultIndex = i - 1;
            }

            // add to list - details are previously fetched
            templateNums.add( thisId );
            templateHeadings.add(templateTitle);
        }

        // add the list
        templateNames = new String[templateHeadings.size()];
        templateHeadings.toArray(templateNames);
        templateIds = new String[templateNums.size()];
        templateNums.toArray(templateIds);

        // display array
        ArrayAdapter<String> adapter ;
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, templateNames );
        templateList.setAdapter(adapter);

        // make single selection and highlight
        templateList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        templateList.setItemChecked(defaultIndex,true);

        // restore the current template id
        BlogSettings.setTemplateId(currentId);
    }

    /**
     * Runs when template "01" has no title. It writes five default templates, 01 to 05, then
     * leaves 05 as the current id with the GPS and photo flags on, matching the $photo and $gps in
     * its HTML. Otherwise it only restores the saved id.
     */
    public void ensureDefaultTemplates()
    {
        String currentId = BlogSettings.getTemplateId();
        BlogSettings.setTemplateId("01");
        String templateTitle = BlogSettings.getTemplateTitle();
        if (templateTitle.length() == 0) {

            String template = "$content";
            BlogSettings.setTemplateTitle("Simple Text Template");
            BlogSettings.setTemplateHTML(template);

            BlogSettings.setTemplateId("02");
            template = "$content$photo";
            BlogSettings.setTemplateTitle("Simple Text & Photo Template");
            BlogSettings.setTemplateHTML(template);

            BlogSettings.setTemplateId("03");
            template = "<table>\n<tr valign=\"top\">\n<td>$photo</td><td>$content</td>\n</tr>\n<tr>\n<td colspan=\"2\">$location</td>\n</tr>\n<tr>\n<td colspan=\"2\">$gps</td>\n</tr>\n</table>";
            BlogSettings.setTemplateTitle("Tabular Template");
            BlogSettings.setTemplateHTML(template);

            BlogSettings.setTemplateId("04");
            template = "<table style='width:100%'><tr><td>\n$photo\n$content\n<br/><br/><br/>\n$gps\n</td></tr></table>";
            BlogSettings.setTemplateTitle("Improved Template");
            BlogSettings.setTemplateHTML(template);

            BlogSettings.setTemplateId("05");
            template = "$photo$content$gps";
            BlogSettings.setTemplateTitle("Wordpress Template");
            BlogSettings.setTemplateHTML(template);

            BlogSettings.setTemplateId("05");
            BlogSettings.setNeedGPS(true);
            BlogSettings.setAllowPhoto(true);
        }
        else {
            // restore id
            BlogSettings.setTemplateId(currentId);
        }
    }

    /**
     * Selecting a different row sets it as the current id and derives the flags from its HTML.
     * Tapping the active row instead falls through to the editor launch at the end.
     */
    @Override
    public void onItemClick (AdapterView<?> parent, View view, int position, long id)
    {
        // Check if item selected has changed
        String currentVal = BlogSettings.getTemplateId();

        // If changed automatically make it the new selection
        if ( !templateIds[position].equals(currentVal) )
        {
            // single selection and set first
            templateList.setItemChecked(position,true);
            BlogSettings.setTemplateId(templateIds[position]);

            // set needs gps
            String templateHTML = BlogSettings.getTemplateHTML();
            boolean needsGPS = false;
            // The match ignores case. Template 03's HTML contains $photo, $location and $gps, so
            // choosing it sets both needGPS and allowPhoto.
            if ( templateHTML.toLowerCase(Locale.UK).contains("$gps") ) { needsGPS = true; }
            if ( templateHTML.toLowerCase(Locale.UK).contains("$location") ) { needsGPS = true; }
            if ( templateHTML.toLowerCase(Locale.UK).contains("$osgrid") ) { needsGPS = true; }
            BlogSettings.setNeedGPS(needsGPS);

            // photo
            boolean allowPhoto = false;
            if ( templateHTML.toLowerCase(Locale.UK).contains("$photo") ) { allowPhoto = true; }
            BlogSettings.setAllowPhoto(allowPhoto);

            // Returning here means a first tap only selects the row; a second tap on the same row
            // opens the editor.
            return;
        }

        Intent i = new Intent(this, templateActivity.class);
        Bundle extras = new Bundle();
        // templateActivity makes this id the current one before loading, so the editor works on
        // the tapped template.
        extras.putString( "templateId", templateIds[position] );
        i.putExtras( extras );

        editorLauncher.launch(i);
    }
}
