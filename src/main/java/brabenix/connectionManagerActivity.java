/*
 * Lists the stored blog connections and lets the user select or edit one. Connections live in
 * numbered slots "01", "02" and so on. They are read by switching BlogSettings' current connection
 * id and scanning until a slot has no URL. That current id is therefore shared state: reloadBlogs
 * changes it while scanning and sets it back at the end. Tapping another row selects it, tapping
 * the selected row opens connectionActivity to edit it, and Add opens the editor on the next free
 * slot.
 */
package brabenix;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;

import app.settings.BlogSettings;

import java.util.ArrayList;
import java.util.Locale;

import brabenix.mobileblog.R;

public class connectionManagerActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private ListView blogList;

    private String[] blogIds;
    private String[] blogDescs;
    /**
     * This code only tags results passed to handleActivityResult; the launcher itself uses no
     * request codes.
     */
    private final int editRequestCode = 1001;

    /**
     * Registered as a field initialiser, which puts registration before the activity starts, as
     * registerForActivityResult requires.
     */
    ActivityResultLauncher<Intent> editLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> onEditResult(result));

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.connection_manager);

        blogList = findViewById(R.id.blogList);
        blogList.setOnItemClickListener(this);

        // true makes an empty list open the editor at once for a first connection.
        reloadBlogs(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home){
            closeScreen();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed()
    {
        closeScreen();
    }

    public void closeScreen()
    {
        Intent returnIntent = new Intent();
        this.setResult(1, returnIntent);
        this.finish();
    }

    private void onEditResult(ActivityResult result) {
        // Every return from the editor is forwarded with editRequestCode, so the list reloads
        // whatever result code came back.
        this.handleActivityResult(editRequestCode, result.getResultCode(), result.getData());
    }

    void handleActivityResult(int requestCode, int resultcode, Intent intent) {
        super.onActivityResult(requestCode, resultcode, intent);
        if (requestCode == editRequestCode) {
            // false keeps an empty list after editing, for example once the last connection is
            // deleted, from reopening the editor.
            reloadBlogs(false);
        }
    }

    public void addBlogHandler(View view) {
        addBlog();
    }

    public void addBlog()
    {
        // Select another blog
        int newConnId = blogDescs.length+1;
        // The next slot is the count plus one; with three connections it is "04". Selecting it
        // before the launch makes connectionActivity read and write that slot.
        BlogSettings.setConnectionId(String.format(Locale.UK, "%02d", newConnId));
        Intent i = new Intent(this, connectionActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("connectionId", String.format(Locale.UK, "%02d", newConnId));
        i.putExtras(bundle);
        editLauncher.launch(i);
    }

    private void reloadBlogs(boolean always)
    {
        ArrayList<String> ids = new ArrayList<String>();
        ArrayList<String> descs = new ArrayList<String>();
        String currentId = BlogSettings.getConnectionId();
        int selectedRow = 0;
        int i = 1;
        // Slots 01 to 98 are probed in order, and the first slot with an empty URL ends the list.
        // Connections are therefore found only while their slot numbers run without a gap.
        while (i < 99)
        {
            BlogSettings.setConnectionId(String.format(Locale.UK, "%02d", i));
            String url = BlogSettings.getBlogUrl();
            String desc = BlogSettings.getBlogShortDesc();
            if (url.length() == 0) {
                break;
            }
            String id = String.format(Locale.UK, "%02d", i);
            // If the current id is not among the listed slots, selectedRow stays 0 and the first
            // row is chosen.
            if (id.equals(currentId)) {
                selectedRow = i - 1;
            }
            ids.add(id);
            descs.add(desc);
            // Next blog
            i++;
        }
        // Copy descriptions into list for display, and identifiers for selection
        String[] arr = new String[descs.size()];
        descs.toArray(arr);
        blogDescs = arr;
        arr = new String[ids.size()];
        ids.toArray(arr);
        blogIds = arr;
        // Set up list for display
        blogList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_checked, blogDescs));
        blogList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        blogList.setItemChecked(selectedRow, true);
        // The scan leaves the last probed slot selected, so the chosen row is written back as
        // selectedRow plus one; row 2 gives "03". With no connections this writes "01".
        BlogSettings.setConnectionId(String.format(Locale.UK, "%02d", selectedRow+1));

        if (ids.size() == 0 && always) {
            addBlog();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // Rows map to slots by position plus one (row 0 is "01"), which matches the order the scan
        // built them in.
        String thisId = String.format(Locale.UK, "%02d", (position + 1));
        String currentId = BlogSettings.getConnectionId();
        if (!thisId.equals(currentId)) {
            // Select another blog
            blogList.setItemChecked(position, true);
            BlogSettings.setConnectionId(blogIds[position]);
            BlogSettings.setBlogName(blogDescs[position]);
        }
        else {
            // Edit a blog
            Intent i = new Intent(this, connectionActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString("connectionId", blogIds[position]);
            i.putExtras(bundle);
            // BlogSettings already points at this slot, so the editor works on the tapped
            // connection.
            editLauncher.launch(i);
        }
    }

}
