/*
 * Drives the settings screens from the main activity's menu and checks what each stores in
 * BlogSettings. It covers the template list and its editor, the photo and GPS screens with save
 * and cancel, and the clear, about and exit actions. Each screen is opened by a menu click, caught
 * with next and closed with finishTo, so the main activity is in front again before its state is
 * checked.
 */
package brabenix;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;

import app.settings.BlogSettings;
import brabenix.mobileblog.R;

/** Templates, the photo and GPS screens, and the menu's clear, about and exit. */
public class SettingsTest extends AppTestBase {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Collects the list's row labels in adapter order.
     */
    static List<String> items(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            names.add(list.getItemAtPosition(i).toString());
        }
        return names;
    }

    /**
     * Reads allowPhoto straight from the preferences file, giving false when the key is absent.
     */
    static boolean allowPhoto(Context c) {
        return c.getSharedPreferences("brabenix.mobileblog_preferences", 0).getBoolean("allowPhoto", false);
    }

    /**
     * Selects the item whose label equals the value; with no match the selection stays as it was,
     * and with duplicates the last match wins.
     */
    static void choose(Spinner spinner, String value) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(value)) {
                spinner.setSelection(i);
            }
        }
    }

    /**
     * Gives the label of the selected spinner item, the same text that choose matches against.
     */
    static String chosen(android.app.Activity a, int id) {
        return ((Spinner) a.findViewById(id)).getSelectedItem().toString();
    }

    static boolean checked(android.app.Activity a, int id) {
        return ((CheckBox) a.findViewById(id)).isChecked();
    }

    @Test
    public void templatesAreSeededSelectedEditedAddedAndDeleted() {
        mobileblogActivity a = start();
        shadowOf(a).clickMenuItem(R.id.htmlPreferences);
        templateManagerActivity manager = next(a, templateManagerActivity.class);
        ListView list = manager.findViewById(R.id.templateList);
        assertEquals(List.of("Simple Text Template", "Simple Text & Photo Template", "Tabular Template",
                "Improved Template", "Wordpress Template"), items(list));
        // The seeded selection is the fifth row, at index 4.
        assertEquals(4, list.getCheckedItemPosition());

        // another row is selected, and its placeholders set the flags
        shadowOf(list).performItemClick(1);
        assertEquals("02", BlogSettings.getTemplateId());
        assertFalse(BlogSettings.isNeedGPS());
        assertTrue(allowPhoto(a));
        // Row 2's template needs GPS while rows 0 and 1 do not, so the flag follows the selected
        // template each time.
        shadowOf(list).performItemClick(2);
        assertTrue(BlogSettings.isNeedGPS());
        shadowOf(list).performItemClick(0);
        assertFalse(BlogSettings.isNeedGPS());
        assertFalse(allowPhoto(a));

        // the selected row opens its editor
        shadowOf(list).performItemClick(0);
        templateActivity editor = next(manager, templateActivity.class);
        assertEquals("Simple Text Template", text(editor, R.id.templateTitle));
        assertEquals("$content", text(editor, R.id.templateHTML));
        // Back closes the editor, and finishTo brings the manager to the front again.
        editor.onBackPressed();
        finishTo(editor, manager);

        // Add edits a new template, saved as the sixth
        click(manager, "Add");
        editor = next(manager, templateActivity.class);
        assertEquals("", text(editor, R.id.templateTitle));
        type(editor, R.id.templateTitle, "Mine");
        type(editor, R.id.templateHTML, "<b>$content</b>");
        click(editor, "Save");
        finishTo(editor, manager);
        // Saving from Add appends the new template at the end, at position 5.
        assertEquals(6, list.getCount());
        assertEquals("Mine", items(list).get(5));

        // deleting the second shifts the rest down
        shadowOf(list).performItemClick(1);
        shadowOf(list).performItemClick(1);
        editor = next(manager, templateActivity.class);
        click(editor, "Delete");
        // The delete takes effect only once the confirmation is accepted.
        answer("Do you really want to delete this template?", BUTTON_POSITIVE);
        finishTo(editor, manager);
        assertEquals(List.of("Simple Text Template", "Tabular Template", "Improved Template",
                "Wordpress Template", "Mine"), items(list));
        // The selected template was the one deleted; afterwards the stored id reads 01.
        assertEquals("01", BlogSettings.getTemplateId());
    }

    @Test
    public void photoScreenSavesOrCancels() throws Exception {
        mobileblogActivity a = start();
        shadowOf(a).clickMenuItem(R.id.photoPreferences);
        photoPreferencesActivity screen = next(a, photoPreferencesActivity.class);
        assertEquals("40", chosen(screen, R.id.photoQuality));
        assertEquals("1024", text(screen, R.id.maxPhotoPixel));
        assertEquals("300", text(screen, R.id.maxDisplayPixel));
        assertTrue(checked(screen, R.id.cachePhotos));
        assertTrue(text(screen, R.id.cameraDir).endsWith("/Pictures/mobileblog"));
        // Every field is changed before Save, so each stored value can be told apart from its
        // default.
        choose(screen.findViewById(R.id.photoQuality), "100");
        type(screen, R.id.maxPhotoPixel, "800");
        type(screen, R.id.maxDisplayPixel, "200");
        ((CheckBox) screen.findViewById(R.id.cachePhotos)).setChecked(false);
        click(screen, "Save");
        finishTo(screen, a);

        // The change shows straight after Save, before any reload.
        assertFalse(BlogSettings.isCachePhotos());
        // stored: they outlast a restart
        freshSettings();
        assertFalse(BlogSettings.isCachePhotos());
        assertEquals(100, BlogSettings.getPhotoQuality());
        assertEquals(800, BlogSettings.getMaxPhotoPixel());
        assertEquals(200, BlogSettings.getMaxDisplayPixel());

        shadowOf(a).clickMenuItem(R.id.photoPreferences);
        screen = next(a, photoPreferencesActivity.class);
        assertEquals("100", chosen(screen, R.id.photoQuality));
        // an empty size is not saved, and neither is the rest
        choose(screen.findViewById(R.id.photoQuality), "40");
        type(screen, R.id.maxPhotoPixel, "");
        click(screen, "Save");
        assertFalse(screen.isFinishing());
        assertEquals(100, BlogSettings.getPhotoQuality());
        type(screen, R.id.maxPhotoPixel, "640");
        // Cancel drops even a size that is now valid, so the maximum stays at the saved 800.
        click(screen, "Cancel");
        finishTo(screen, a);
        assertEquals(800, BlogSettings.getMaxPhotoPixel());
    }

    @Test
    public void gpsScreenSavesOrCancels() {
        mobileblogActivity a = start();
        shadowOf(a).clickMenuItem(R.id.gpsPreferences);
        gpsPreferencesActivity screen = next(a, gpsPreferencesActivity.class);
        // The defaults are a 20 m accuracy shown as a float string, GPS switched off, and a map
        // URL with $lat and $lon placeholders.
        assertEquals("20.0", chosen(screen, R.id.gpsAccuracy));
        assertFalse(checked(screen, R.id.useGps));
        assertEquals("http://maps.google.com/?ie=UTF8&q=$lat,$lon&ll=$lat,$lon&t=k&z=16", text(screen, R.id.googleUrl));
        choose(screen.findViewById(R.id.gpsAccuracy), "5.0");
        ((CheckBox) screen.findViewById(R.id.useGps)).setChecked(true);
        type(screen, R.id.googleUrl, "https://maps.example/?q=$lat,$lon");
        click(screen, "Save");
        finishTo(screen, a);
        // The spinner text 5.0 is stored as the float 5 and compared with no tolerance.
        assertEquals(5.0f, BlogSettings.getGpsAccuracy(), 0);
        assertTrue(BlogSettings.isUseGPS());
        assertEquals("https://maps.example/?q=$lat,$lon", BlogSettings.getGoogleUrl());

        shadowOf(a).clickMenuItem(R.id.gpsPreferences);
        screen = next(a, gpsPreferencesActivity.class);
        assertEquals("5.0", chosen(screen, R.id.gpsAccuracy));
        // Cancel discards the 50.0 choice, leaving 5.0 stored.
        choose(screen.findViewById(R.id.gpsAccuracy), "50.0");
        click(screen, "Cancel");
        finishTo(screen, a);
        assertEquals(5.0f, BlogSettings.getGpsAccuracy(), 0);
    }

    /** Starts with a title and a photo in the form. */
    mobileblogActivity startWithTitleAndPhoto(String title) throws Exception {
        // There are six slots: the first holds a 40 by 40 photo and the rest are empty strings,
        // and both callers later check that slot 0 is emptied.
        BlogSettings.setPhotoFiles(new String[] { photo(folder.getRoot(), "p.jpg", 40, 40), "", "", "", "", "" });
        mobileblogActivity a = start();
        type(a, R.id.titleText, title);
        return a;
    }

    @Test
    public void clearAndAboutFromTheMenu() throws Exception {
        mobileblogActivity a = startWithTitleAndPhoto("Title");
        type(a, R.id.bodyText, "Body");

        shadowOf(a).clickMenuItem(R.id.about);
        // The about dialog is polled for before its text is read.
        waitFor(() -> dialog() != null);
        assertEquals("1.8.0 16th March 2022", message(dialog()));
        assertEquals("OK", dialog().getButton(BUTTON_POSITIVE).getText().toString());
        dialog().getButton(BUTTON_POSITIVE).performClick();

        shadowOf(a).clickMenuItem(R.id.clear);
        // Declining keeps the form; only the positive answer empties the title, the body, the
        // stored text and the first photo slot.
        answer("Do you wish to clear the current posting?", BUTTON_NEGATIVE);
        assertEquals("Title", text(a, R.id.titleText));
        shadowOf(a).clickMenuItem(R.id.clear);
        answer("Do you wish to clear the current posting?", BUTTON_POSITIVE);
        assertEquals("", text(a, R.id.titleText));
        assertEquals("", text(a, R.id.bodyText));
        assertEquals("", BlogSettings.getTitleText());
        assertEquals("", BlogSettings.getBodyText());
        assertEquals("", BlogSettings.getPhotoFiles()[0]);
    }

    @Test
    public void exitAsksThenKeepsTheTextWithoutPhotos() throws Exception {
        mobileblogActivity a = startWithTitleAndPhoto("Unfinished");
        a.onBackPressed();
        answer("Do you really want to exit?", BUTTON_NEGATIVE);
        assertFalse(a.isFinishing());
        a.onBackPressed();
        // Confirming the exit finishes the activity and keeps the title in storage, while the
        // photo slot is cleared.
        answer("Do you really want to exit?", BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
        assertEquals("Unfinished", BlogSettings.getTitleText());
        assertEquals("", BlogSettings.getPhotoFiles()[0]);
    }
}
