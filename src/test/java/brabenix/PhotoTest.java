package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.GridView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import app.settings.BlogSettings;
import brabenix.mobileblog.R;

/** The PHOTOS tab: gallery and camera tiles, thumbnails, and photo uploads. */
public class PhotoTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Stands in for the gallery's media provider: content://gallery/<path> resolves to that file. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
            if (new File(uri.getPath()).exists()) {
                c.addRow(new Object[] { uri.getPath() });
            }
            return c;
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    mobileblogActivity a;
    GridView grid;

    @Before
    public void openPhotosTab() {
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        BlogSettings.setNeedGPS(true);
        a = start();
        ((ViewPager) a.findViewById(R.id.viewpager)).setCurrentItem(1);
        idle();
        grid = a.findViewById(R.id.myGrid);
    }

    /** Taps a tile and answers the gallery's pick with this file, or with nothing when null. */
    Intent pick(int tile, String path) {
        shadowOf(grid).performItemClick(tile);
        Intent sent = shadowOf(a).getNextStartedActivity();
        shadowOf(a).receiveResult(sent, path == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK,
                path == null ? null : new Intent().setData(Uri.parse("content://gallery" + path)));
        // not idled: the wait icon shows until the thumbnail's load is handed back
        return sent;
    }

    /** The colour in the middle of what the tile shows: the icons and the test photos differ. */
    int centre(int slot) {
        Bitmap shown = ((BitmapDrawable) a.photoViews[slot].getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    static final int WAIT = Color.rgb(255, 160, 0), ALBUM = Color.rgb(33, 150, 243);

    /** Waits for the tile to show a decoded thumbnail, and gives its bitmap. */
    Bitmap thumbnail(int slot) {
        waitFor(() -> Color.red(centre(slot)) > 180 && Color.green(centre(slot)) < 100);
        return ((BitmapDrawable) a.photoViews[slot].getDrawable()).getBitmap();
    }

    @Test
    public void galleryPicksFillTheFirstFreeSlotOrReplaceAUsedOne() throws Exception {
        assertEquals(6, grid.getCount());
        String red = photo(folder.getRoot(), "red.jpg", 400, 300);
        Intent sent = pick(0, red);
        assertEquals("android.intent.action.PICK", sent.getAction());
        assertEquals("image/*", sent.getType());
        assertEquals(WAIT, centre(0));
        Bitmap thumb = thumbnail(0);
        assertTrue(thumb.getWidth() <= a.photoViews[0].getMeasuredWidth() * 0.9 && thumb.getWidth() > 0);
        assertEquals(red, BlogSettings.getPhotoFiles()[0]);

        // an empty tile fills the first free slot, not itself
        String second = photo(folder.getRoot(), "second.jpg", 300, 300);
        pick(3, second);
        thumbnail(1);
        assertEquals(second, a.photoPaths[1]);
        assertEquals("", a.photoPaths[3]);

        // a used tile is replaced in place
        String third = photo(folder.getRoot(), "third.jpg", 300, 300);
        pick(0, third);
        thumbnail(0);
        assertEquals(third, a.photoPaths[0]);
        assertEquals(second, a.photoPaths[1]);

        // a cancelled pick leaves that tile empty with the album icon
        pick(2, null);
        assertEquals(ALBUM, centre(2));
        assertEquals("", a.photoPaths[2]);

        // a photo the gallery no longer has loads nothing
        pick(2, folder.getRoot() + "/gone.jpg");
        idle();
        assertEquals(ALBUM, centre(2));
        assertEquals("", a.photoPaths[2]);
    }

    @Test
    public void tilesComeBackWhenThePhotosViewIsMadeAgain() throws Exception {
        String red = photo(folder.getRoot(), "red.jpg", 400, 300);
        pick(0, red);
        thumbnail(0);
        // the pager drops the tab's view and makes it anew, as it does for far pages
        FragmentManager fragments = a.getSupportFragmentManager();
        Fragment photos = fragments.findFragmentByTag("android:switcher:" + R.id.viewpager + ":1");
        GridView old = grid;
        fragments.beginTransaction().detach(photos).commitNow();
        fragments.beginTransaction().attach(photos).commitNow();
        idle();
        grid = a.findViewById(R.id.myGrid);
        // each tile sits in the new grid alone
        assertEquals(0, old.getChildCount());
        assertEquals(grid, a.photoViews[0].getParent());
        thumbnail(0);
    }

    @Test
    public void cameraPhotoGoesToSlotFiveTaggedWithTheLocation() throws Exception {
        LocationManager lm = (LocationManager) a.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).simulateLocation(LocationTest.fix("network", 10));
        idle();
        // as on a device, public Pictures lies in external storage
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        shadowOf(grid).performItemClick(5);
        Intent sent = shadowOf(a).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.getAction());
        Uri out = sent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("brabenix.mobileblog.provider", out.getAuthority());
        assertTrue(out.getPath(), out.getPath().matches("/mobileblog/IMG_\\d+\\.jpg"));

        // the camera app writes through the provider's URI
        String shot = photo(folder.getRoot(), "shot.jpg", 320, 240);
        try (OutputStream to = a.getContentResolver().openOutputStream(out)) {
            to.write(Files.readAllBytes(Paths.get(shot)));
        }
        shadowOf(a).receiveResult(sent, Activity.RESULT_OK, null);
        idle();
        thumbnail(5);
        String saved = a.photoPaths[5];
        assertTrue(saved, saved.endsWith(out.getLastPathSegment()) && saved.contains("/Pictures/mobileblog/"));
        float[] latLong = new float[2];
        assertTrue(new ExifInterface(saved).getLatLong(latLong));
        assertEquals(51.500729, latLong[0], 0.0001);
        assertEquals(-0.124625, latLong[1], 0.0001);
    }

    @Test
    public void uploadedPhotoIsScaledToTheMaximum() throws Exception {
        useServer(startServer(), PASSWORD);
        useTemplate("$content$photo");
        BlogSettings.setMaxPhotoPixel(100);
        pick(0, photo(folder.getRoot(), "wide.jpg", 400, 200));
        assertEquals("The blog posting has been made.", post(a, "Wide", "Body"));
        byte[] sent = server.media.values().iterator().next();
        Bitmap uploaded = BitmapFactory.decodeByteArray(sent, 0, sent.length);
        assertEquals(100, uploaded.getWidth());
        assertEquals(50, uploaded.getHeight());
    }
}
