// Stand-in for the map SDK's MapPoint: a point on the map, kept in WCONGNAMUL.
package net.daum.mf.map.api;

import net.daum.android.map.coord.MapCoord;

public class MapPoint {

    private final MapCoord mWcong;

    private MapPoint(MapCoord wcong) {
        mWcong = wcong;
    }

    public static MapPoint mapPointWithWCONGCoord(double x, double y) {
        return new MapPoint(new MapCoord(x, y, MapCoord.TYPE_WCONGNAMUL));
    }

    public MapCoord getMapPointWCONGCoord() {
        return mWcong;
    }
}
