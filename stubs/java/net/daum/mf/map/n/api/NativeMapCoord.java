// Stand-in for the map SDK's NativeMapCoord: the coordinate handed to the native map layer (absent here), as plain values.
package net.daum.mf.map.n.api;

import net.daum.android.map.coord.MapCoord;

public class NativeMapCoord {

    public final double x;
    public final double y;

    public NativeMapCoord(MapCoord coord) {
        MapCoord wcong = coord.toWcong();
        x = wcong.getX();
        y = wcong.getY();
    }
}
