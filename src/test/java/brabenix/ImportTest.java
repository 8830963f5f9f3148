/*
 * Exercises the import menu end to end. It builds a folder in a temporary directory, walks the
 * browser down to it from the root by tapping bracketed folder rows, and picks a text file whose
 * content becomes the post body while the title is kept. It also checks the browser's listing,
 * that a folder blocked by a denied storage permission leaves the position unchanged, and that the
 * next import reopens in the last folder.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.os.Process;
import android.widget.ListView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.settings.BlogSettings;
import browser.IntentExtras;
import brabenix.globalRoutines.FileAndDirBrowser;
import brabenix.mobileblog.R;

/** Menu fileImport: a .txt file chosen in FileAndDirBrowser becomes the body. */
public class ImportTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Reads the row labels in adapter order; folders appear as names in square brackets, which the
     * taps and listing checks below rely on.
     */
    static List<String> entries(FileAndDirBrowser browser) {
        ListView list = browser.findViewById(R.id.ListViewDirs);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i).toString());
        }
        return names;
    }

    /**
     * The label must match a row exactly, brackets included for folders; idle lets the browser
     * apply the click before the next step.
     */
    static void tap(FileAndDirBrowser browser, String name) {
        ListView list = browser.findViewById(R.id.ListViewDirs);
        shadowOf(list).performItemClick(entries(browser).indexOf(name));
        idle();
    }

    @Test
    public void chosenTextFileBecomesTheBodyAndItsFolderIsRemembered() throws Exception {
        File dir = folder.newFolder("notes");
        Files.writeString(new File(dir, "walk.txt").toPath(), "Along the cliffs\r\nto the bay");
        Files.writeString(new File(dir, "Alpha.TXT").toPath(), "other");
        Files.writeString(new File(dir, "photo.jpg").toPath(), "not text");
        new File(dir, "zed").mkdir();
        mobileblogActivity a = start();
        type(a, R.id.titleText, "Kept title");

        shadowOf(a).clickMenuItem(R.id.fileImport);
        FileAndDirBrowser browser = next(a, FileAndDirBrowser.class);
        // nothing imported yet: the file system's root
        assertEquals("/", browser.getIntent().getStringExtra(IntentExtras.ROOT_PATH));
        // The temporary folder's absolute path, minus its leading slash, is split into components
        // so each level is entered in turn from the root.
        for (String step : folder.getRoot().getPath().substring(1).split("/")) {
            tap(browser, "[" + step + "]");
        }
        tap(browser, "[notes]");
        // The parent row comes first, then folders, then the files with a .txt extension in either
        // case; the .jpg is not listed.
        assertEquals(List.of("[..]", "[zed]", "Alpha.TXT", "walk.txt"), entries(browser));
        // a folder the app may not open leaves the browser where it was: up goes above notes
        AppOpsManager ops = browser.getSystemService(AppOpsManager.class);
        shadowOf(ops).setMode("android:manage_external_storage", Process.myUid(), browser.getPackageName(), AppOpsManager.MODE_ERRORED);
        tap(browser, "[zed]");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        shadowOf(ops).setMode("android:manage_external_storage", Process.myUid(), browser.getPackageName(), AppOpsManager.MODE_ALLOWED);
        tap(browser, "[..]");
        assertTrue(text(browser, R.id.textPath).endsWith(folder.getRoot().getName()));
        tap(browser, "[notes]");
        tap(browser, "walk.txt");
        finishTo(browser, a);
        // The file's CRLF comes back as a plain newline, and a newline is added after the last
        // line.
        assertEquals("Along the cliffs\nto the bay\n", text(a, R.id.bodyText));
        assertEquals("Along the cliffs\nto the bay\n", BlogSettings.getBodyText());
        assertEquals("Kept title", BlogSettings.getTitleText());

        // the next import opens in that folder; its return item changes nothing
        shadowOf(a).clickMenuItem(R.id.fileImport);
        browser = next(a, FileAndDirBrowser.class);
        assertEquals("notes", text(browser, R.id.textPath));
        // The reopened browser starts at notes itself, so its listing has no parent row.
        assertEquals(List.of("[zed]", "Alpha.TXT", "walk.txt"), entries(browser));
        shadowOf(browser).clickMenuItem(R.id.menu_return);
        finishTo(browser, a);
        assertEquals("Along the cliffs\nto the bay\n", text(a, R.id.bodyText));
    }
}
