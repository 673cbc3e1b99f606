// Stand-in for the map SDK's MapEngineManager: there is no GL renderer here, so no buffer swap is ever held back.
package net.daum.android.map;

public class MapEngineManager {

    private static final MapEngineManager sInstance = new MapEngineManager();

    public static MapEngineManager getInstance() {
        return sInstance;
    }

    public boolean getStopGlSwap() {
        return false;
    }
}
