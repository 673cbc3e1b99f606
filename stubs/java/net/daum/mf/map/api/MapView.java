// Stand-in for the map SDK's MapView: no map renderer here, so a plain FrameLayout that holds the map type and POI items it is given and gives its centre to MapController; a long press reports the centre.
package net.daum.mf.map.api;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.daum.android.map.MapController;
import net.daum.android.map.coord.MapCoord;

public class MapView extends FrameLayout {

    public enum MapType {
        Standard, Satellite
    }

    public interface MapViewEventListener {
        public void onMapViewInitialized(MapView mapView);

        public void onMapViewCenterPointMoved(MapView mapView, MapPoint mapCenterPoint);

        public void onMapViewZoomLevelChanged(MapView mapView, int zoomLevel);

        public void onMapViewSingleTapped(MapView mapView, MapPoint mapPoint);

        public void onMapViewDoubleTapped(MapView mapView, MapPoint mapPoint);

        public void onMapViewLongPressed(MapView mapView, MapPoint mapPoint);
    }

    public interface POIItemEventListener {
        public void onPOIItemSelected(MapView mapView, MapPOIItem poiItem);

        public void onCalloutBalloonOfPOIItemTouched(MapView mapView, MapPOIItem poiItem);

        public void onDraggablePOIItemMoved(MapView mapView, MapPOIItem poiItem, MapPoint newMapPoint);
    }

    private final List<MapPOIItem> mPOIItems = new CopyOnWriteArrayList<MapPOIItem>();
    private MapType mMapType = MapType.Standard;
    private MapViewEventListener mMapViewEventListener;
    private POIItemEventListener mPOIItemEventListener;

    public MapView(Context context) {
        super(context);
        setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mMapViewEventListener != null) {
                    MapCoord center = MapController.getInstance().getCurrentPointingCoord();
                    mMapViewEventListener.onMapViewLongPressed(MapView.this, MapPoint.mapPointWithWCONGCoord(center.getX(), center.getY()));
                }
                return true;
            }
        });
    }

    // No tiles are ever loaded, so there is no cache to keep.
    public static void setMapTilePersistentCacheEnabled(boolean enable) {
    }

    public void setMapType(MapType mapType) {
        mMapType = mapType;
    }

    public void setMapViewEventListener(MapViewEventListener listener) {
        mMapViewEventListener = listener;
        if (listener != null) {
            listener.onMapViewInitialized(this);
        }
    }

    public void setPOIItemEventListener(POIItemEventListener listener) {
        mPOIItemEventListener = listener;
    }

    /** May be called from any thread; the new centre is what MapController reports as the pointing coordinate. */
    public void setMapCenterPoint(MapPoint mapPoint, boolean animated) {
        MapController.getInstance().setCurrentPointingCoord(mapPoint.getMapPointWCONGCoord());
    }

    public void addPOIItem(MapPOIItem poiItem) {
        mPOIItems.add(poiItem);
    }

    public void removePOIItem(MapPOIItem poiItem) {
        mPOIItems.remove(poiItem);
    }

    public void removeAllPOIItems() {
        mPOIItems.clear();
    }
}
