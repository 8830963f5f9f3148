package brabenix;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import app.settings.BlogSettings;
import blogserver.BlogServer;
import brabenix.mobileblog.R;

/** Starts the app as its launcher does, with a fresh settings cache, and drives it as a user. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTestBase {
    static final String USER = "writer";
    static final String PASSWORD = "secret";

    /** The blog server stand-in, when a test started one. */
    BlogServer server;

    /** Starts the blog server stand-in on a free port; it stops after the test. */
    BlogServer startServer() throws IOException {
        server = new BlogServer(0, USER, PASSWORD);
        return server;
    }

    /** Keeps the blog server busy for a while, as a slow connection would. */
    void holdServer(long millis) throws InterruptedException {
        CountDownLatch held = new CountDownLatch(1);
        new Thread(() -> {
            synchronized (server) {
                held.countDown();
                try {
                    Thread.sleep(millis);
                } catch (InterruptedException e) {
                    // let the server go
                }
            }
        }).start();
        held.await();
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Before
    public void freshSettings() throws Exception {
        // BlogSettings caches in static fields, which outlive one test's application.
        for (Field f : BlogSettings.class.getDeclaredFields()) {
            int mod = f.getModifiers();
            if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                f.setAccessible(true);
                Class<?> t = f.getType();
                f.set(null, t == int.class ? (Object) (-9999) : t == Float.class ? (Object) (-9999F) : null);
            }
        }
    }

    void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA);
    }

    /** The intent the launcher starts the app with: the manifest's MAIN / LAUNCHER activity. */
    static Intent launcher() {
        return RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The app as the launcher starts it, with every permission granted. */
    mobileblogActivity start() {
        grantPermissions();
        Intent launch = launcher();
        assertTrue(launch.getComponent().getClassName().equals(mobileblogActivity.class.getName()));
        mobileblogActivity a = Robolectric.buildActivity(mobileblogActivity.class, launch).setup().get();
        idle();
        return a;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as background work finishes. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static AlertDialog dialog() {
        idle();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String message(AlertDialog d) {
        return ((TextView) d.findViewById(android.R.id.message)).getText().toString();
    }

    /** Waits for a dialog showing the text, then presses its button. */
    static void answer(String text, int button) {
        waitFor(() -> dialog() != null && dialog().isShowing() && message(dialog()).contains(text));
        dialog().getButton(button).performClick();
        idle();
    }

    /** Presses the button showing this text, as a tap would. */
    static void click(Activity a, String label) {
        Button b = find(a.getWindow().getDecorView(), label);
        assertTrue("no button " + label, b != null && b.performClick());
        idle();
    }

    private static Button find(View v, String label) {
        if (v instanceof Button && ((Button) v).getText().toString().equalsIgnoreCase(label)) {
            return (Button) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Button b = find(((ViewGroup) v).getChildAt(i), label);
                if (b != null) {
                    return b;
                }
            }
        }
        return null;
    }

    static void type(Activity a, int id, String value) {
        ((TextView) a.findViewById(id)).setText(value);
    }

    /** Points the current connection at the server, as a saved connection would. */
    static void useServer(BlogServer server, String password) {
        BlogSettings.setBlogUrl(server.url());
        BlogSettings.setUsername(USER);
        BlogSettings.setPassword(password);
        BlogSettings.setApiType("WordPress");
        BlogSettings.setApiLink(server.url() + "/xmlrpc.php");
        BlogSettings.setBlogId("1");
    }

    static void useTemplate(String html) {
        BlogSettings.setTemplateId("01");
        BlogSettings.setTemplateTitle("Test template");
        BlogSettings.setTemplateHTML(html);
    }

    /** A JPEG photo of the given size, one solid colour. */
    static String photo(File dir, String name, int width, int height) throws Exception {
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.rgb(200, 60, 40));
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            b.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getAbsolutePath();
    }

    /** Types title and body, posts them, and gives the outcome. */
    static String post(mobileblogActivity a, String title, String body) {
        type(a, R.id.titleText, title);
        type(a, R.id.bodyText, body);
        return post(a);
    }

    /** Posts the form as a user: Post, then Yes, and waits for the outcome. */
    static String post(mobileblogActivity a) {
        click(a, "Post");
        answer("Do you really want to make the blog posting?", DialogInterface.BUTTON_POSITIVE);
        // the outcome replaces the confirmation and any "Please wait" dialog
        waitFor(() -> !a.postInProgress && dialog().isShowing() && !message(dialog()).startsWith("Please wait"));
        return message(dialog());
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static String status(Activity a) {
        idle();
        return text(a, R.id.infoBox);
    }

    /** Starts the activity the app launched, as the system would, and returns it. */
    static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent i = shadowOf(from).getNextStartedActivity();
        assertTrue(i.getComponent().getClassName(), i.getComponent().getClassName().equals(type.getName()));
        T a = Robolectric.buildActivity(type, i).setup().get();
        idle();
        return a;
    }

    /** Hands the finished activity's result back to the one that started it. */
    static void finishTo(Activity done, Activity caller) {
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
        idle();
    }
}
