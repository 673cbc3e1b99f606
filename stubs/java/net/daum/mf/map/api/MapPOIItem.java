// Stand-in for the map SDK's MapPOIItem: a marker's settings, held for the plain MapView (nothing is drawn).
package net.daum.mf.map.api;

/**
 * This stub has setters only, whereas the SDK's MapPOIItem also has getters such as getItemName
 * and getMapPoint.
 */
public class MapPOIItem {

    public enum MarkerType {
        BluePin, CustomImage
    }

    public enum ShowAnimationType {
        NoAnimation, SpringFromGround
    }

    public static class ImageOffset {
        public final int offsetX;
        public final int offsetY;

        public ImageOffset(int offsetX, int offsetY) {
            this.offsetX = offsetX;
            this.offsetY = offsetY;
        }
    }

    private String mItemName;
    private MapPoint mMapPoint;
    private boolean mDraggable;
    private MarkerType mMarkerType = MarkerType.BluePin;
    private ImageOffset mCustomImageAnchorPointOffset;
    private int mCustomImageResourceId;
    private ShowAnimationType mShowAnimationType = ShowAnimationType.NoAnimation;
    private boolean mShowCalloutBalloonOnTouch = true;

    public void setItemName(String itemName) {
        mItemName = itemName;
    }

    public void setMapPoint(MapPoint mapPoint) {
        mMapPoint = mapPoint;
    }

    public void setDraggable(boolean draggable) {
        mDraggable = draggable;
    }

    public void setMarkerType(MarkerType markerType) {
        mMarkerType = markerType;
    }

    public void setCustomImageAnchorPointOffset(ImageOffset offset) {
        mCustomImageAnchorPointOffset = offset;
    }

    public void setCustomImageResourceId(int resourceId) {
        mCustomImageResourceId = resourceId;
    }

    public void setShowAnimationType(ShowAnimationType showAnimationType) {
        mShowAnimationType = showAnimationType;
    }

    public void setShowCalloutBalloonOnTouch(boolean show) {
        mShowCalloutBalloonOnTouch = show;
    }
}
