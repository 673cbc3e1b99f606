// Stand-in for the map SDK's MapController: no map engine here; it keeps the point the map view is centred on (default: Seoul City Hall).
package net.daum.android.map;

import net.daum.android.map.coord.MapCoord;
import net.daum.android.map.coord.MapCoordLatLng;

public class MapController {

    private static final MapController sInstance = new MapController();

    private volatile MapCoord mCurrentPointingCoord = new MapCoordLatLng(37.5665, 126.978).toWcong();

    public static MapController getInstance() {
        return sInstance;
    }

    /** The point the map shows at its centre, in WCONGNAMUL. */
    public MapCoord getCurrentPointingCoord() {
        return mCurrentPointingCoord;
    }

    public void setCurrentPointingCoord(MapCoord coord) {
        mCurrentPointingCoord = coord;
    }

    // No map tiles are loaded, so there is nothing to clear.
    public void clearTiles() {
    }
}
