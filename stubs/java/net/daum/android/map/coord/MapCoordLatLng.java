// Stand-in for the map SDK's MapCoordLatLng: a WGS84 latitude/longitude, converted to WCONGNAMUL by MapCoord's computation.
package net.daum.android.map.coord;

public class MapCoordLatLng {

    private final double latitude;
    private final double longitude;

    public MapCoordLatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public MapCoord toWcong() {
        return MapCoord.fromWgs(latitude, longitude).toWcong();
    }
}
