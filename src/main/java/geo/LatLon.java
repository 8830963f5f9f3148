/*
 * Converts a point from WGS84 to OSGB36 and projects it onto the National Grid. convertDatum()
 * goes through earth-centred x, y, z coordinates: toCartesian on the WGS84 ellipsoid, a
 * seven-parameter Helmert shift, then fromCartesian on Airy 1830, which overwrites the stored
 * latitude and longitude. toOsGridRef() reads those fields as OSGB36, so a phone fix needs
 * convertDatum() first, called once, because each call shifts the point again.
 */
package geo;

/**
 * A point in degrees: WGS84 as a phone reports it, or OSGB36 after convertDatum().
 */
public class LatLon {
    // WGS84 and Airy 1830 ellipsoids: semi-major and semi-minor axes in metres
    static final double WGS84_A = 6378137.0, WGS84_B = 6356752.314245;
    static final double AIRY_A = 6377563.396, AIRY_B = 6356256.909;

    /**
     * Mutable: convertDatum() replaces both fields in place.
     */
    private double latitude;
    private double longitude;

    public LatLon(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Moves the point from the WGS84 datum to OSGB36 by the Ordnance Survey's Helmert transform.
     */
    public void convertDatum() {
        // No ellipsoid height is used, so the point is taken to lie on the ellipsoid surface.
        double[] xyz = toCartesian(WGS84_A, WGS84_B);
        double tx = -446.448, ty = 125.157, tz = -542.060;   // metres
        double s = 20.4894e-6;                               // scale, from ppm
        // One arc-second in radians; the three rotations below are given in arc-seconds.
        double sec = Math.toRadians(1 / 3600.0);
        double rx = -0.1502 * sec, ry = -0.2470 * sec, rz = -0.8421 * sec;
        double x = xyz[0], y = xyz[1], z = xyz[2];
        // Small-angle rotation matrix plus scale and translation, applied to the WGS84 x, y, z.
        double x2 = tx + (1 + s) * x - rz * y + ry * z;
        double y2 = ty + rz * x + (1 + s) * y - rx * z;
        double z2 = tz - ry * x + rx * y + (1 + s) * z;
        fromCartesian(x2, y2, z2, AIRY_A, AIRY_B);
    }

    /**
     * Projects an OSGB36 point onto the National Grid (transverse Mercator on Airy 1830).
     */
    public OsGridRef toOsGridRef() {
        // f0 is the central meridian scale factor; the true origin is 49°N 2°W and the false
        // origin shifts it by n0 and e0 metres.
        double a = AIRY_A, b = AIRY_B, f0 = 0.9996012717;
        double lat0 = Math.toRadians(49), lon0 = Math.toRadians(-2);
        double n0 = -100000, e0 = 400000;
        double e2 = 1 - (b * b) / (a * a), n = (a - b) / (a + b);
        double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude);
        double sin = Math.sin(lat), cos = Math.cos(lat), tan2 = Math.tan(lat) * Math.tan(lat);
        double nu = a * f0 / Math.sqrt(1 - e2 * sin * sin);
        double rho = a * f0 * (1 - e2) / Math.pow(1 - e2 * sin * sin, 1.5);
        double eta2 = nu / rho - 1;
        double dLat = lat - lat0, sLat = lat + lat0;
        double m = b * f0 * ((1 + n + 1.25 * n * n + 1.25 * n * n * n) * dLat
                - (3 * n + 3 * n * n + 2.625 * n * n * n) * Math.sin(dLat) * Math.cos(sLat)
                + (1.875 * n * n + 1.875 * n * n * n) * Math.sin(2 * dLat) * Math.cos(2 * sLat)
                - (35.0 / 24) * n * n * n * Math.sin(3 * dLat) * Math.cos(3 * sLat));
        // At the true origin dLat is 0, so m is 0 and i is -100000; with dLon 0 there too, the
        // grid ref comes out as easting 400000, northing -100000.
        double i = m + n0;
        double ii = nu / 2 * sin * cos;
        double iii = nu / 24 * sin * Math.pow(cos, 3) * (5 - tan2 + 9 * eta2);
        double iiia = nu / 720 * sin * Math.pow(cos, 5) * (61 - 58 * tan2 + tan2 * tan2);
        double iv = nu * cos;
        double v = nu / 6 * Math.pow(cos, 3) * (nu / rho - tan2);
        double vi = nu / 120 * Math.pow(cos, 5) * (5 - 18 * tan2 + tan2 * tan2 + 14 * eta2 - 58 * tan2 * eta2);
        double dLon = lon - lon0;
        // Series in powers of dLon; on the central meridian (longitude -2) every term but the
        // first vanishes.
        double northing = i + ii * Math.pow(dLon, 2) + iii * Math.pow(dLon, 4) + iiia * Math.pow(dLon, 6);
        double easting = e0 + iv * dLon + v * Math.pow(dLon, 3) + vi * Math.pow(dLon, 5);
        return new OsGridRef(easting, northing);
    }

    private double[] toCartesian(double a, double b) {
        double lat = Math.toRadians(latitude), lon = Math.toRadians(longitude);
        double e2 = 1 - (b * b) / (a * a);
        double nu = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        // Height is taken as zero, so nu * (1 - e2) gives z.
        return new double[] { nu * Math.cos(lat) * Math.cos(lon), nu * Math.cos(lat) * Math.sin(lon),
                nu * (1 - e2) * Math.sin(lat) };
    }

    private void fromCartesian(double x, double y, double z, double a, double b) {
        double e2 = 1 - (b * b) / (a * a);
        double p = Math.sqrt(x * x + y * y);
        // First guess ignores the nu term; the loop then refines latitude a fixed ten times, with
        // no early exit.
        double lat = Math.atan2(z, p * (1 - e2));
        // converges to well under a millimetre in a few rounds
        for (int round = 0; round < 10; round++) {
            double nu = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
            lat = Math.atan2(z + e2 * nu * Math.sin(lat), p);
        }
        latitude = Math.toDegrees(lat);
        // Longitude needs no iteration: it depends only on x and y.
        longitude = Math.toDegrees(Math.atan2(y, x));
    }
}
