package geo;

import java.util.Locale;

/**
 * A National Grid position in metres east and north of the grid's false origin.
 */
public class OsGridRef {
    public final double easting;
    public final double northing;

    public OsGridRef(double easting, double northing) {
        this.easting = easting;
        this.northing = northing;
    }

    /**
     * The two letters of the 100 km square and 5 + 5 digits in metres, e.g. "TG5140913177"; null
     * outside the grid.
     */
    public String toGridString() {
        if (easting < 0 || northing < 0 || easting >= 700000 || northing >= 1300000) {
            return null;
        }
        int e100k = (int) (easting / 100000), n100k = (int) (northing / 100000);
        // Letters run A to Z without I over 500 km squares, then 100 km squares within each.
        int l1 = (19 - n100k) - (19 - n100k) % 5 + (e100k + 10) / 5;
        int l2 = (19 - n100k) * 5 % 25 + e100k % 5;
        if (l1 > 7) l1++;
        if (l2 > 7) l2++;
        return String.format(Locale.UK, "%c%c%05d%05d", (char) ('A' + l1), (char) ('A' + l2),
                (int) (easting % 100000), (int) (northing % 100000));
    }
}
