package brabenix;

import static org.junit.Assert.assertEquals;

import com.google.android.material.tabs.TabLayout;

import org.junit.Test;

import app.settings.BlogSettings;
import brabenix.mobileblog.R;

public class StartTest extends AppTestBase {

    @Test
    public void startsWithBothTabsAndTheStoredForm() {
        BlogSettings.setTitleText("Stored title");
        BlogSettings.setBodyText("Stored body");
        freshSettingsCache();
        mobileblogActivity a = start();
        TabLayout tabs = a.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("BLOG", tabs.getTabAt(0).getText().toString());
        assertEquals("PHOTOS", tabs.getTabAt(1).getText().toString());
        assertEquals("Stored title", text(a, R.id.titleText));
        assertEquals("Stored body", text(a, R.id.bodyText));
    }

    private void freshSettingsCache() {
        try {
            freshSettings();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
