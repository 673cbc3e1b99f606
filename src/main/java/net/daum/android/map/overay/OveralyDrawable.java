/*
 * Holds one overlay image as an Android resource id plus an optional anchor point, and turns the
 * id into a "res:" path string.
 */
package net.daum.android.map.overay;

import android.graphics.PointF;

public class OveralyDrawable {
    private int imageResouceId;
    private PointF anchor;


    public void setImageResource(int res) {
    	imageResouceId = res;
    }

    public int getImageResource() {
    	return imageResouceId;
    }

    public String getDrawablePath() {
        // Formats the id in decimal, so resource id 42 yields "res:42".
        return String.format("res:%d", imageResouceId);
    }

    public void setDrawableAnchor(PointF anchor) {
        this.anchor = anchor;
    }

    public PointF getDrawableAnchor() {
        return anchor;
    }

    /**
     * Reuses the existing PointF when there is one, so a PointF passed to the other setter is
     * changed in place.
     */
    public void setDrawableAnchor(float x, float y) {
        if(anchor == null)
            anchor = new PointF(x, y);
        else
            anchor.set(x, y);
    }

    public float getAnchorX() {
        // An unset anchor reads as 0 on both axes.
        return (anchor == null) ? 0.0f : anchor.x;
    }
    public float getAnchorY() {
        return (anchor == null) ? 0.0f : anchor.y;
    }
}
