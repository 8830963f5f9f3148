/*
 * Throws an uncaught exception on a background thread and follows it through the crash reporting
 * library. The report must be stored as a file and shown in the library's dialog with the app's
 * title and texts. The dialog's positive button must then start a multi-file send intent whose
 * attachment holds the exception. The package manager is first given a mail activity to resolve
 * that intent, and a temporary security manager stops the library from ending the JVM.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.acra.dialog.CrashReportDialog;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.InputStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

import brabenix.mobileblog.R;

/** An uncaught crash is stored by ACRA, shown in its dialog and sent by e-mail. */
public class CrashReportTest extends AppTestBase {

    /**
     * Walks the view tree depth first and gathers the text of every TextView, nested ones
     * included, so the dialog strings are found wherever the layout puts them.
     */
    static void collect(View v, List<String> texts) {
        if (v instanceof TextView) {
            texts.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), texts);
            }
        }
    }

    @Test
    public void crashIsStoredShownAndMailed() throws Exception {
        mobileblogActivity a = start();
        // the phone has an e-mail app
        ComponentName mail = new ComponentName("mail.app", "mail.app.Compose");
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.addActivityIfNotPresent(mail);
        // Both a mailto SENDTO filter and an rfc822 SEND_MULTIPLE filter are declared, so either
        // kind of mail intent resolves to this component.
        IntentFilter sendTo = new IntentFilter(Intent.ACTION_SENDTO);
        sendTo.addDataScheme("mailto");
        sendTo.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(mail, sendTo);
        IntentFilter attach = new IntentFilter(Intent.ACTION_SEND_MULTIPLE, "message/rfc822");
        attach.addCategory(Intent.CATEGORY_DEFAULT);
        pm.addIntentFilterForActivity(mail, attach);

        // ACRA ends the process after a crash: keep the test's JVM
        SecurityManager before = System.getSecurityManager();
        // Allowing every permission lets the finally block put the old manager back. checkExit
        // throws ThreadDeath, so an exit call ends only the thread that made it.
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkPermission(Permission p) { }
            @Override public void checkExit(int status) { throw new ThreadDeath(); }
        });
        try {
            Thread crashing = new Thread(() -> { throw new IllegalStateException("boom"); });
            crashing.start();
            // The uncaught handler runs on the crashing thread, so join returns only after the
            // report has been stored.
            crashing.join();
        } finally {
            System.setSecurityManager(before);
        }
        // A single file in the unapproved directory means the report was stored but not yet sent.
        File[] stored = a.getDir("ACRA-unapproved", 0).listFiles();
        assertEquals(1, stored.length);

        Intent shown = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(CrashReportDialog.class.getName(), shown.getComponent().getClassName());
        Robolectric.buildActivity(CrashReportDialog.class, shown).setup();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.app_name), shadowOf(dialog).getTitle().toString());
        List<String> texts = new ArrayList<>();
        collect(dialog.getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains(a.getString(R.string.crash_dialog_text)));
        assertTrue(texts.toString(), texts.contains(a.getString(R.string.crash_dialog_comment)));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The send is not started at once, so the test polls until an activity start is queued.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("crashreports@mobileblog.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        ArrayList<Uri> files = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Reading the attachment through the content resolver confirms that the exception's class
        // and message reached the report text.
        assertEquals("ACRA-report.txt", files.get(0).getLastPathSegment());
        try (InputStream in = a.getContentResolver().openInputStream(files.get(0))) {
            String report = new String(in.readAllBytes());
            assertTrue(report, report.contains("IllegalStateException: boom"));
        }
    }
}
