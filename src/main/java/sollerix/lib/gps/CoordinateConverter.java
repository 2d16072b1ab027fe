/*
 * Turns WGS84 latitude and longitude in degrees into planar easting and northing on a GR87
 * transverse Mercator style grid. wgs84ToGr87 rejects points outside a fixed box and then hands
 * the point to convertDatum. convertDatum goes to Earth-centred cartesian coordinates on the WGS84
 * ellipsoid, applies the difference of the two shift vectors, and iterates back to angles on the
 * GR87 ellipsoid. toGaussKruger then projects those angles with series expansions and checks the
 * result against a second range. Each call builds its own Ellipsoid, Angles and Point3D objects,
 * so calls share no state.
 */
package sollerix.lib.gps;

public class CoordinateConverter
{

    private enum Datum
    {
        GR87, WGS84
    }

    private class Angles
    {
        double latitude;
        double longitude;
    }

    public class Point3D
    {
        public double x;
        public double y;
        public double z;
    }

    /**
     * Parameters for one datum, filled only by loadEllipsoid, which also derives both
     * eccentricities; a freshly built instance is all zeros and gives meaningless results until it
     * is loaded.
     */
    class Ellipsoid
    {
        double semiMajorAxis;
        double flattening;
        double eccentricitySquared;
        double secondEccentricitySquared;
        double falseEasting;
        double originLongitude;
        double scaleFactor;
        double shiftX;
        double shiftY;
        double shiftZ;
    }
    
    private static double arcsin(double x)
    {
        return Math.asin(x);
    }

    /**
     * Meridian arc length from the equator to the latitude (in radians), in the units of the axis,
     * as a series in powers of the squared eccentricity held in f; at latitude 0 every sine term
     * vanishes and the result is 0.
     */
    private double meridianArc(double latitude, Ellipsoid ell)
    {
        double f = ell.eccentricitySquared;
        double fsqr = f * f;
        double fcube = fsqr * f;
        double ffour = fcube * f;

        double a1 = (3.0 / 4.0) * f + 1 + (45.0 / 64.0) * fsqr + (175.0 / 256.0) * fcube + (11025.0 / 16384.0) * ffour;
        double a2 = (3.0 / 8.0) * f + (15.0 / 32.0) * fsqr + (525.0 / 1024.0) * fcube + (2205.0 / 4096.0) * ffour;
        double a3 = (15.0 / 256.0) * fsqr + (105.0 / 1024.0) * fcube + 0.25 * ffour;
        double a4 = 0.0113932291666667 * fcube + (105.0 / 4096.0) * ffour;
        double a5 = 0.00240855150477123 * ffour;

        double smas = ell.semiMajorAxis;
        double smaf = 1.0 - f;

        double meridianArc = smas * smaf * (a1 * latitude - a2 * Math.sin(2.0 * latitude) + a3 * Math.sin(4.0 * latitude) - a4 * Math.sin(6.0 * latitude) + a5 * Math.sin(8.0 * latitude));
        return meridianArc;
    }

    private Angles convertDatum(double latitude, double longitude, Datum first, Datum second)
    {
        Point3D point1 = new Point3D();
        Angles xyz = new Angles();

        Ellipsoid ell1 = new Ellipsoid();
        Ellipsoid ell2 = new Ellipsoid();
        loadEllipsoid(ell1, first);
        loadEllipsoid(ell2, second);

        // shift the cartesian point from the first datum to the second
        geodeticToCartesian(latitude, longitude, point1, ell1);
        // Adds the source shift and subtracts the target shift; from WGS84 (zero shift) to GR87, x
        // grows by 199.72, y drops by 74.03 and z drops by 246.02.
        point1.x = point1.x + ell1.shiftX - ell2.shiftX;
        point1.y = point1.y + ell1.shiftY - ell2.shiftY;
        point1.z = point1.z + ell1.shiftZ - ell2.shiftZ;
        xyzToGeodetic(point1.x, point1.y, point1.z, xyz, ell2);

        return xyz;
    }

    /**
     * Spherical first guess: latitude is arcsin(z/a), clamped to plus or minus half pi once |z|
     * reaches a. Longitude is atan(Y/X), or plus or minus half pi when |X| is within 0.001, and
     * for negative X it becomes PI minus that value.
     */
    private void xyzToAngles(double X, double Y, double z, Angles angl, double a)
    {
        if (Math.abs(z) < a) angl.latitude = arcsin(z / a);
        else if (z > 0.0000) angl.latitude = Math.PI / 2;
        else angl.latitude = -Math.PI / 2;

        if (Math.abs(X) > 0.001) angl.longitude = Math.atan(Y / X);
        else
        {
            if (Y > 0.00000) angl.longitude = Math.PI / 2;
            else angl.longitude = -Math.PI / 2;
        }

        if (X < 0.0) angl.longitude = Math.PI - angl.longitude;
    }

    private void xyzToGeodetic(double x, double y, double z, Angles angl, Ellipsoid ellpsd)
    {
        long cnter;
        double estsm1;
        double estsm2;
        double estlat;
        double trnspos;
        double denomin;
        double a = ellpsd.semiMajorAxis;

        // Only the longitude from this call survives, because the latitude is replaced by the
        // estimate a few lines below.
        xyzToAngles(x, y, z, angl, a);
        cnter = 0L;
        estsm1 = a;

        // Starting latitude from tan(lat) = z(1 + e'^2) / p, where p is the distance from the
        // polar axis.
        trnspos = z * (1.0 + ellpsd.secondEccentricitySquared);
        denomin = Math.sqrt(x * x + y * y);
        estlat = Math.atan(trnspos / denomin);
        angl.latitude = estlat;
        // refine the latitude until the radius of curvature settles (at most 100 steps)
        while (true)
        {
            cnter++;
            estsm2 = radiusOfCurvature(Math.sin(angl.latitude), ellpsd);

            trnspos = z + ellpsd.eccentricitySquared * estsm2 * Math.sin(angl.latitude);
            denomin = Math.sqrt(x * x + y * y);
            estlat = Math.atan(trnspos / denomin);
            angl.latitude = estlat;

            // Stops once the radius of curvature changes by at most 0.00005 between passes, or
            // after 100 passes; because the test is negated, a NaN difference also ends the loop.
            if (!(Math.abs(estsm2 - estsm1) > 0.00005) || cnter >= 100L) return;
            estsm1 = estsm2;
        }
    }

    /**
     * Places the point on the ellipsoid surface at zero height: (N cos lat cos lon, N cos lat sin
     * lon, N(1 - e^2) sin lat).
     */
    private void geodeticToCartesian(double latitude, double longitude, Point3D xyz, Ellipsoid ellpsd)
    {
        xyz.x = radiusOfCurvature(Math.sin(latitude), ellpsd) * Math.cos(latitude) * Math.cos(longitude);
        xyz.y = radiusOfCurvature(Math.sin(latitude), ellpsd) * Math.cos(latitude) * Math.sin(longitude);
        xyz.z = radiusOfCurvature(Math.sin(latitude), ellpsd) * (1.0 - ellpsd.eccentricitySquared) * Math.sin(latitude);
    }

    /**
     * Both datums share the semi-major axis and the projection constants and differ only in
     * flattening and shift; the eccentricities are derived last, so they always match the
     * flattening just set.
     */
    private void loadEllipsoid(Ellipsoid ellpsd, Datum datm)
    {
        if (datm == Datum.GR87)
        {
            ellpsd.semiMajorAxis = 6378137.0;
            ellpsd.flattening = 0.003352810681182319;
            ellpsd.shiftX = -199.720;
            ellpsd.shiftY = 74.030;
            ellpsd.shiftZ = 246.020;
        }
        else
        {
            ellpsd.semiMajorAxis = 6378137.0;
            ellpsd.flattening = 0.0033528106647474805;
            ellpsd.shiftX = 0.0;
            ellpsd.shiftY = 0.0;
            ellpsd.shiftZ = 0.0;
        }

        ellpsd.eccentricitySquared = 1.0 - (1.0 - ellpsd.flattening) * (1.0 - ellpsd.flattening);
        ellpsd.falseEasting = 500000.0;
        ellpsd.originLongitude = 0.418879020478639;
        ellpsd.scaleFactor = 0.9996;
        ellpsd.secondEccentricitySquared = ellpsd.eccentricitySquared / (1.0 - ellpsd.eccentricitySquared);
    }

    /**
     * Prime-vertical radius a / sqrt(1 - e^2 sin^2 lat); callers pass the sine, and at the equator
     * (sine 0) it equals the semi-major axis.
     */
    private double radiusOfCurvature(double sineLatitude, Ellipsoid ellpsd)
    {
        return ellpsd.semiMajorAxis / Math.sqrt(1.0 - ellpsd.eccentricitySquared * sineLatitude * sineLatitude);
    }

    // Projects GR87 geodetic coordinates (degrees) to grid easting (x) and northing (y);
    // returns null outside the accepted grid range.
    private Point3D toGaussKruger(double latitude, double longitude)
    {
        Point3D xy = new Point3D();
        Ellipsoid ellpsd = new Ellipsoid();
        double Radian = 0.017453292519943295;

        double phdgr;
        double lmbd0;
        double lmbda;
        double et_sqr;
        double n;
        double m;
        double t;

        latitude = (latitude * Radian);
        longitude = (longitude * Radian);

        loadEllipsoid(ellpsd, Datum.GR87);

        xy.x = 0.0;
        xy.y = 0.0;
        lmbd0 = ellpsd.originLongitude;
        // Longitude offset from the grid origin, later multiplied by cos(lat) so the series terms
        // below are powers of one scaled value.
        lmbda = longitude - lmbd0;
        t = Math.tan(latitude);
        et_sqr = ellpsd.eccentricitySquared * Math.cos(latitude) * Math.cos(latitude) / (1.0 - ellpsd.eccentricitySquared);
        lmbda = lmbda * Math.cos(latitude);
        n = radiusOfCurvature(Math.sin(latitude), ellpsd);
        m = meridianArc(latitude, ellpsd);
        // Easting series in the scaled offset, times the scale factor and N, plus the false
        // easting so points west of the origin stay positive.
        xy.x = (((5.0 - 18.0 * t * t + t * t * t * t + 14 * et_sqr - 58.0 * t * t * et_sqr) * lmbda * lmbda / 120.0 + (1.0 - t * t + et_sqr) / 6.0) * lmbda * lmbda + 1) * lmbda * ellpsd.scaleFactor * n + ellpsd.falseEasting;

        phdgr = n * t;
        xy.y = ellpsd.scaleFactor * (m + phdgr / 2.0 * lmbda * lmbda + phdgr / 24.0 * (5.0 - t * t + 9.0 * et_sqr + 4 * et_sqr * et_sqr) * lmbda * lmbda * lmbda * lmbda + phdgr / 720.0 * (61.0 - 58.0 * t * t) * lmbda * lmbda * lmbda * lmbda * lmbda * lmbda);

        if ((xy.x < 0.0) || (xy.x > 1100000.0) || (xy.y < 3800000.0) || (xy.y > 4700000.0)) return null;

        return xy;
    }

    // Converts WGS84 degrees to GR87 grid coordinates; null outside the covered area.
    public Point3D wgs84ToGr87(double latitude, double longitude)
    {
        if ((latitude < 34.0) || (latitude > 43.0) || (longitude < 18.0) || (longitude > 30.0)) return null;
        double deg = 0.017453292519943295;
        Angles gr = convertDatum(latitude * deg, longitude * deg, Datum.WGS84, Datum.GR87);

        // convertDatum works in radians, so its result is turned back into the degrees that
        // toGaussKruger expects.
        return toGaussKruger(gr.latitude / deg, gr.longitude / deg);
    }
}
