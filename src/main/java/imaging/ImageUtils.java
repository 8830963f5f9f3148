package imaging;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.media.ExifInterface;

import java.io.IOException;
import java.util.Locale;

public class ImageUtils {

    /**
     * A thumbnail that fits the box, or null when the box is empty or the file can't be decoded.
     */
    public static Bitmap decodeThumbnail(String path, int width, int height) {
        if (width <= 0 || height <= 0) {
            return null;
        }
        return decodeScaledBitmap(path, width, height);
    }

    /**
     * The photo scaled down, aspect kept, so that neither side exceeds its maximum; a smaller photo
     * comes back at its own size. Null when the file can't be decoded.
     */
    public static Bitmap decodeScaledBitmap(String path, int maxWidth, int maxHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        // Decode at the largest power-of-two reduction that still covers the box, then scale exactly.
        int sample = 1;
        while (options.outWidth / (sample * 2) >= maxWidth && options.outHeight / (sample * 2) >= maxHeight) {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return null;
        }
        float scale = Math.min(1f, Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight()));
        if (scale == 1f) {
            return bitmap;
        }
        int width = Math.max(1, Math.round(bitmap.getWidth() * scale));
        int height = Math.max(1, Math.round(bitmap.getHeight() * scale));
        return Bitmap.createScaledBitmap(bitmap, width, height, true);
    }

    /**
     * Writes the location into the JPEG's EXIF GPS tags; nothing happens for a null location.
     */
    public static void tagLocation(String path, Location location) {
        if (location == null) {
            return;
        }
        try {
            ExifInterface exif = new ExifInterface(path);
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, toRational(location.getLatitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, toRational(location.getLongitude()));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() < 0 ? "W" : "E");
            exif.saveAttributes();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Degrees as EXIF's "d/1,m/1,s/1000", e.g. 51.5 gives "51/1,30/1,0/1000".
     */
    private static String toRational(double degrees) {
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        int m = (int) ((degrees - d) * 60);
        long s = Math.round(((degrees - d) * 60 - m) * 60000);
        return String.format(Locale.UK, "%d/1,%d/1,%d/1000", d, m, s);
    }
}
