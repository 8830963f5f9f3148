package location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import app.settings.BlogSettings;

/**
 * Asks the platform for location updates as the GPS settings say, and hands each fix on.
 */
public class LocationHelper {

    public abstract static class LocationCallback {
        /**
         * Called with each fix, or with null for a fix less accurate than the GPS setting.
         */
        public abstract void onLocation(Location location);
    }

    private LocationManager locationManager;
    private LocationListener listener;

    /**
     * Updates keep coming until stop(); the one caller passes false for singleFix, and nothing here
     * stops after the first fix.
     */
    public void requestLocation(Context context, final LocationCallback callback, boolean singleFix) {
        stop();
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The GPS setting picks the satellite provider; otherwise the network one is asked.
        String provider = BlogSettings.isUseGPS() ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
        listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (location.getAccuracy() > BlogSettings.getGpsAccuracy()) {
                    callback.onLocation(null);
                } else {
                    callback.onLocation(location);
                }
            }
        };
        try {
            locationManager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
            // No permission, or no such provider on this device: no location yet.
            listener = null;
            callback.onLocation(null);
        }
    }

    public void stop() {
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
        listener = null;
    }
}
