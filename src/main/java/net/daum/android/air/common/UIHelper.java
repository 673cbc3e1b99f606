/*
 * Small display helpers: a shared light-grey stroked rectangle with 1-pixel padding that callers
 * copy for use as a border, plus conversions between dip and pixel sizes based on the device's
 * display metrics.
 */
package net.daum.android.air.common;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;

public class UIHelper {
    /**
     * A single template drawable; each caller of getBorder gets its own instance built from it.
     */
    private static ShapeDrawable border = null;

    static 
    {
        border = new ShapeDrawable(new RectShape());
        border.getPaint().setColor(Color.rgb(0xC5 , 0xC5, 0xC5));
        border.getPaint().setStyle(Paint.Style.STROKE);
        border.setPadding(1, 1, 1, 1);
    }

    public static Drawable getBorder() {
        return border.getConstantState().newDrawable();
    }

    public static int convertDipToPixel(Context context, float dipValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        // The cast truncates: 10.5 dip at density 1.5 gives 15.75, which is returned as 15.
        return (int) (dipValue * scale);
    }
    
    public static float convertPixelToDip(Context context, int pixelValue)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (pixelValue / scale);
    }
    
    public static int computePixelSizeByDeviceDensity(Context activity, int hdipSize) 
    {
        int inDensity = 240;
        int targetDensity = activity.getResources().getDisplayMetrics().densityDpi;

        // Scales a size given for a 240 dpi screen to the device's densityDpi, e.g. 30 at 160 dpi
        // gives 30 * 160 / 240 = 20; multiplying before dividing keeps integer precision, and any
        // remainder is dropped.
        return hdipSize * targetDensity / inDensity;
    }
}
