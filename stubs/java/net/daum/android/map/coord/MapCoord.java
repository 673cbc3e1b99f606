// Stand-in for the map SDK's MapCoord: a planar point in CONGNAMUL (Bessel Transverse Mercator, origin 38N 127°00'10.405"E, false x/y 200000/500000) or WCONGNAMUL (CONGNAMUL x 2.5), converted to and from WGS84 by computation.
package net.daum.android.map.coord;

public class MapCoord {

    public static final int TYPE_CONGNAMUL = 1;
    public static final int TYPE_WCONGNAMUL = 2;

    // Bessel 1841 ellipsoid, its WGS84 shift (metres), and the WGS84 ellipsoid
    private static final double BESSEL_A = 6377397.155, BESSEL_F = 1 / 299.1528128;
    private static final double WGS84_A = 6378137.0, WGS84_F = 1 / 298.257223563;
    private static final double DX = -146.43, DY = 507.89, DZ = 681.46;
    private static final double LAT0 = Math.toRadians(38), LON0 = Math.toRadians(127 + 10.405 / 3600);
    private static final double WCONG_SCALE = 2.5;

    private final double x;
    private final double y;
    private final int type;

    public MapCoord(double x, double y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public MapCoord toWcong() {
        if (type == TYPE_WCONGNAMUL) {
            return this;
        }
        return new MapCoord(x * WCONG_SCALE, y * WCONG_SCALE, TYPE_WCONGNAMUL);
    }

    public MapCoord toCong() {
        if (type == TYPE_CONGNAMUL) {
            return this;
        }
        return new MapCoord(x / WCONG_SCALE, y / WCONG_SCALE, TYPE_CONGNAMUL);
    }

    public MapCoordLatLng toWgs() {
        MapCoord cong = toCong();
        double[] bessel = inverseTm(cong.x - 200000, cong.y - 500000);
        double[] xyz = toGeocentric(bessel[0], bessel[1], BESSEL_A, BESSEL_F);
        double[] wgs = toGeodetic(xyz[0] + DX, xyz[1] + DY, xyz[2] + DZ, WGS84_A, WGS84_F);
        return new MapCoordLatLng(Math.toDegrees(wgs[0]), Math.toDegrees(wgs[1]));
    }

    static MapCoord fromWgs(double latitude, double longitude) {
        double[] xyz = toGeocentric(Math.toRadians(latitude), Math.toRadians(longitude), WGS84_A, WGS84_F);
        double[] bessel = toGeodetic(xyz[0] - DX, xyz[1] - DY, xyz[2] - DZ, BESSEL_A, BESSEL_F);
        double[] en = forwardTm(bessel[0], bessel[1]);
        return new MapCoord(200000 + en[0], 500000 + en[1], TYPE_CONGNAMUL);
    }

    private static double[] toGeocentric(double lat, double lon, double a, double f) {
        double e2 = f * (2 - f);
        double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        return new double[] { n * Math.cos(lat) * Math.cos(lon), n * Math.cos(lat) * Math.sin(lon), n * (1 - e2) * Math.sin(lat) };
    }

    private static double[] toGeodetic(double x, double y, double z, double a, double f) {
        double e2 = f * (2 - f);
        double p = Math.hypot(x, y);
        double lat = Math.atan2(z, p * (1 - e2));
        for (int i = 0; i < 10; i++) {
            double n = a / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
            double h = p / Math.cos(lat) - n;
            lat = Math.atan2(z, p * (1 - e2 * n / (n + h)));
        }
        return new double[] { lat, Math.atan2(y, x) };
    }

    // Meridian arc length from the equator on the Bessel ellipsoid
    private static double arc(double lat) {
        double e2 = BESSEL_F * (2 - BESSEL_F), e4 = e2 * e2, e6 = e4 * e2;
        return BESSEL_A * ((1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256) * lat
                - (3 * e2 / 8 + 3 * e4 / 32 + 45 * e6 / 1024) * Math.sin(2 * lat)
                + (15 * e4 / 256 + 45 * e6 / 1024) * Math.sin(4 * lat)
                - (35 * e6 / 3072) * Math.sin(6 * lat));
    }

    // Transverse Mercator (scale 1) on Bessel: lat/lon in radians to easting/northing from the origin
    private static double[] forwardTm(double lat, double lon) {
        double e2 = BESSEL_F * (2 - BESSEL_F), ep2 = e2 / (1 - e2);
        double n = BESSEL_A / Math.sqrt(1 - e2 * Math.sin(lat) * Math.sin(lat));
        double t = Math.tan(lat) * Math.tan(lat);
        double c = ep2 * Math.cos(lat) * Math.cos(lat);
        double a = (lon - LON0) * Math.cos(lat);
        double east = n * (a + (1 - t + c) * Math.pow(a, 3) / 6 + (5 - 18 * t + t * t + 72 * c - 58 * ep2) * Math.pow(a, 5) / 120);
        double north = arc(lat) - arc(LAT0) + n * Math.tan(lat) * (a * a / 2 + (5 - t + 9 * c + 4 * c * c) * Math.pow(a, 4) / 24
                + (61 - 58 * t + t * t + 600 * c - 330 * ep2) * Math.pow(a, 6) / 720);
        return new double[] { east, north };
    }

    private static double[] inverseTm(double east, double north) {
        double e2 = BESSEL_F * (2 - BESSEL_F), e4 = e2 * e2, e6 = e4 * e2, ep2 = e2 / (1 - e2);
        double mu = (arc(LAT0) + north) / (BESSEL_A * (1 - e2 / 4 - 3 * e4 / 64 - 5 * e6 / 256));
        double e1 = (1 - Math.sqrt(1 - e2)) / (1 + Math.sqrt(1 - e2));
        double lat1 = mu + (3 * e1 / 2 - 27 * Math.pow(e1, 3) / 32) * Math.sin(2 * mu)
                + (21 * e1 * e1 / 16 - 55 * Math.pow(e1, 4) / 32) * Math.sin(4 * mu)
                + (151 * Math.pow(e1, 3) / 96) * Math.sin(6 * mu)
                + (1097 * Math.pow(e1, 4) / 512) * Math.sin(8 * mu);
        double sin2 = Math.sin(lat1) * Math.sin(lat1);
        double c = ep2 * Math.cos(lat1) * Math.cos(lat1);
        double t = Math.tan(lat1) * Math.tan(lat1);
        double n = BESSEL_A / Math.sqrt(1 - e2 * sin2);
        double r = BESSEL_A * (1 - e2) / Math.pow(1 - e2 * sin2, 1.5);
        double d = east / n;
        double lat = lat1 - (n * Math.tan(lat1) / r) * (d * d / 2 - (5 + 3 * t + 10 * c - 4 * c * c - 9 * ep2) * Math.pow(d, 4) / 24
                + (61 + 90 * t + 298 * c + 45 * t * t - 252 * ep2 - 3 * c * c) * Math.pow(d, 6) / 720);
        double lon = LON0 + (d - (1 + 2 * t + c) * Math.pow(d, 3) / 6
                + (5 - 2 * c + 28 * t - 3 * c * c + 8 * ep2 + 24 * t * t) * Math.pow(d, 5) / 120) / Math.cos(lat1);
        return new double[] { lat, lon };
    }
}
