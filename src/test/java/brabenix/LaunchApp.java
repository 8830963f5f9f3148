/*
 * Loads the activity class named by the launcher intent, runs it through setup and visible, and
 * draws its decor view into an ARGB bitmap saved as a PNG.
 */
package brabenix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.FileOutputStream;

/**
 * Starts the app under Robolectric as the launcher would (README: the start command) and writes a
 * picture of its window to target/main-screen.png.
 */
public class LaunchApp extends AppTestBase {

    @Test
    public void launch() throws Exception {
        grantPermissions();
        Intent intent = launcher();
        // The class comes from the intent, so the test follows whichever activity the launcher
        // intent names.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, intent).setup().visible().get();
        waitFor(() -> true);
        View root = activity.getWindow().getDecorView();
        // createBitmap rejects a zero width or height, so this relies on visible() having laid the
        // window out.
        Bitmap picture = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/main-screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Started " + launcher.getName() + "; wrote target/main-screen.png");
    }
}
