/*
 * Tests the conversion from latitude and longitude to grid references and the status line as GPS
 * or network fixes arrive. It also checks the map link, coordinates and grid reference that fill a
 * posted template. Every fix comes from one helper and is fed in through Robolectric's location
 * manager shadow.
 */
package brabenix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowLocationManager;

import app.settings.BlogSettings;
import brabenix.mobileblog.R;
import geo.LatLon;
import geo.OsGridRef;

/** The location on the status line and in posts, and the grid reference behind both. */
public class LocationTest extends AppTestBase {

    /**
     * Each fix has the same place and time; callers vary the provider and accuracy, and one test
     * moves the time forward.
     */
    static Location fix(String provider, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(51.500729);   // Westminster
        l.setLongitude(-0.124625);
        l.setAccuracy(accuracy);
        l.setTime(1700000000000L);  // 22:13:20 UTC
        return l;
    }

    ShadowLocationManager locations(mobileblogActivity a) {
        return shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE));
    }

    @Test
    public void gridReferenceMatchesThePublishedOne() {
        // Ordnance Survey's worked example: OSGB36 52°39'27.2531"N 1°43'4.5177"E is
        // E 651409.903 N 313177.270, TG 51409 13177
        LatLon osgb = new LatLon(52 + 39 / 60.0 + 27.2531 / 3600, 1 + 43 / 60.0 + 4.5177 / 3600);
        OsGridRef ref = osgb.toOsGridRef();
        assertEquals(651409.903, ref.easting, 0.01);
        assertEquals(313177.270, ref.northing, 0.01);
        assertEquals("TG5140913177", ref.toGridString());
        // the same point as a phone reports it (WGS84) lands within a few metres after the datum shift
        LatLon wgs = new LatLon(52 + 39 / 60.0 + 28.723 / 3600, 1 + 42 / 60.0 + 57.787 / 3600);
        // convertDatum shifts the point in place before the grid conversion; the 5 m tolerance
        // allows for the gap left by the shift.
        wgs.convertDatum();
        ref = wgs.toOsGridRef();
        assertEquals(651409.903, ref.easting, 5);
        assertEquals(313177.270, ref.northing, 5);
        // letters cover the whole grid; outside it there is no reference
        assertEquals("HP", new OsGridRef(450000, 1210000).toGridString().substring(0, 2));
        assertEquals("SV", new OsGridRef(50000, 10000).toGridString().substring(0, 2));
        assertNull(new OsGridRef(-1, 10000).toGridString());
    }

    @Test
    public void gpsFixShowsOnTheStatusLineUntilStopped() {
        BlogSettings.setNeedGPS(true);
        BlogSettings.setUseGPS(true);
        mobileblogActivity a = start();
        shadowOf(a).clickMenuItem(R.id.gpsRedo);
        assertEquals("Trying to get GPS location", status(a));
        assertEquals(1, locations(a).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());

        // worse than the 20 m setting
        locations(a).simulateLocation(fix("gps", 50));
        // The 50 m fix is turned down, so the status still says no location is available.
        assertEquals("Location is not yet available", status(a));

        Location good = fix("gps", 4.5f);
        // Both clocks move 5 s on, so the status time reads 22:13:25, and the accuracy 4.5 is
        // printed as 4.50.
        good.setTime(good.getTime() + 5000);
        good.setElapsedRealtimeNanos(good.getElapsedRealtimeNanos() + 5_000_000_000L);
        locations(a).simulateLocation(good);
        // The grid digits are matched loosely; only the TQ square is pinned down.
        assertTrue(status(a), status(a).matches(
                "22:13:25 \\(gps 4\\.50\\) Lat = 51\\.50073 Lng = -0\\.12463 OsGrid TQ \\d{5} \\d{5}"));

        shadowOf(a).clickMenuItem(R.id.gpsStop);
        // Stopping leaves no listener on any provider.
        assertTrue(locations(a).getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void networkProviderIsAskedWhenGpsIsOff() {
        BlogSettings.setNeedGPS(true);
        mobileblogActivity a = start();
        // GPS is needed but not switched on for use, so only the network provider gets a listener.
        assertEquals(1, locations(a).getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER).size());
        assertTrue(locations(a).getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty());
        // a network fix shows no accuracy
        locations(a).simulateLocation(fix("network", 10));
        assertTrue(status(a), status(a).startsWith("22:13:20 (network) Lat = 51.50073"));
    }

    @Test
    public void postCarriesMapLinkCoordinatesAndGridReference() throws Exception {
        useServer(startServer(), PASSWORD);
        useTemplate("$content|$gps|$location|$osgrid");
        BlogSettings.setNeedGPS(true);
        mobileblogActivity a = start();
        locations(a).simulateLocation(fix("network", 10));
        idle();
        assertEquals("The blog posting has been made.", post(a, "Here", "Body"));
        // The template joins four placeholders with pipes, so the posted text splits into content,
        // map link, coordinates and grid reference.
        String[] parts = server.posts.values().iterator().next()[1].split("\\|");
        // This is the default URL pattern with $lat and $lon replaced by the fix rounded to five
        // decimals.
        assertEquals("<a target=\"_blank\" href=\"http://maps.google.com/?ie=UTF8&q=51.50073,-0.12463"
                + "&ll=51.50073,-0.12463&t=k&z=16\" >Link to where we are on Google Maps</a>", parts[1]);
        assertTrue(parts[2], parts[2].matches("Lat = 51\\.50073 Long = -0\\.12463 OsGrid TQ \\d{5} \\d{5}"));
        assertTrue(parts[3], parts[3].matches("OsGrid TQ \\d{5} \\d{5}"));
    }
}
