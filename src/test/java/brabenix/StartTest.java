/*
 * Robolectric tests of the main activity's start. One writes values into BlogSettings and checks
 * that the started activity shows two tabs, fills its title and body fields from those values and
 * takes its window title from the short blog description. The other denies the three permissions
 * the activity asks for and checks that the process is killed once the dialog that follows is
 * answered.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.pm.PackageManager;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import app.settings.BlogSettings;
import brabenix.mobileblog.R;

public class StartTest extends AppTestBase {

    @Test
    public void startsWithBothTabsAndTheStoredForm() throws Exception {
        BlogSettings.setTitleText("Stored title");
        BlogSettings.setBodyText("Stored body");
        BlogSettings.setBlogShortDesc("myblog.example");
        // The values are stored before freshSettings runs, and the assertions below expect them to
        // reach the started activity.
        freshSettings();
        mobileblogActivity a = start();
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("BLOG", tabs.getTabAt(0).getText().toString());
        assertEquals("PHOTOS", tabs.getTabAt(1).getText().toString());
        assertEquals("Stored title", text(a, R.id.titleText));
        assertEquals("Stored body", text(a, R.id.bodyText));
        assertEquals("myblog.example", a.getTitle().toString());
    }

    @Test
    public void refusedPermissionsEndTheApp() {
        // setup() drives the activity through its start, so its permission request is already
        // recorded on the shadow when the next line reads it.
        mobileblogActivity a = Robolectric.buildActivity(mobileblogActivity.class).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(a).getLastRequestedPermission();
        assertEquals(3, asked.requestedPermissions.length);
        // The denial goes back under the activity's own request code and permission list, one
        // PERMISSION_DENIED for each of the three.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] { PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED });
        // The refusal has to bring up a dialog with exactly this text, and the app ends only after
        // its neutral button is pressed.
        answer("We cannot run without these permissions, so we must now end.", DialogInterface.BUTTON_NEUTRAL);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }
}
