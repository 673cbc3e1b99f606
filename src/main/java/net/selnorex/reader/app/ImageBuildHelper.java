package net.selnorex.reader.app;

import android.graphics.Bitmap;
import android.graphics.Rect;

public class ImageBuildHelper {

    /**
     * Builds a PlanarYUVLuminanceSource for the given crop rectangle,
     * rotating the frame first when the UI is in portrait orientation.
     * 
     * @param data
     *            A preview frame.
     * @param width
     *            The width of the image.
     * @param height
     *            The height of the image.
     * @param mRect
     *            The crop rectangle.
     * @param uiOrientation
     *            DecodeHelper.PORTRAIT or DecodeHelper.LANDSCAPE.
     * @return A PlanarYUVLuminanceSource instance, or null for any other orientation.
     */
    public static PlanarYUVLuminanceSource buildLuminanceSource(byte[] data,
            int width, int height, Rect mRect, int uiOrientation) {
        // Stays null for any orientation other than PORTRAIT or LANDSCAPE.
        PlanarYUVLuminanceSource source = null;

        // The rotated frame swaps width and height, so the crop rectangle's axes are swapped too:
        // top becomes x and left becomes y.
        if (uiOrientation == DecodeHelper.PORTRAIT) {
            int x = mRect.top;
            int y = mRect.left;
            int cropWidth = mRect.height();
            int cropHeight = mRect.width();

            source = new PlanarYUVLuminanceSource(rotate(width, height, data),
                    height, width, x, y, cropWidth, cropHeight);
        } else if (uiOrientation == DecodeHelper.LANDSCAPE) {
            int x = mRect.left;
            int y = mRect.top;
            int cropWidth = mRect.width();
            int cropHeight = mRect.height();
            source = new PlanarYUVLuminanceSource(data, width, height, x, y,
                    cropWidth, cropHeight);
        }
        return source;
    }

    /**
     * Rotates the luminance plane 90° clockwise, so pixel (x, y) moves to row x, column
     * height-1-y. With width 4 and height 2, pixel (0,0) lands at index 1. Only the first
     * width*height bytes are read.
     */
    private static byte[] rotate(int width, int height, byte[] data) {
        byte[] rotatedData = new byte[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++)
                rotatedData[x * height + height - y - 1] = data[x + y * width];
        }
        return rotatedData;
    }

    public static RGBLuminanceSource buildRGBLuminanceSource(Bitmap bitmapSource,
            Rect mRect) {        
        return new RGBLuminanceSource(bitmapSource, mRect.left, mRect.top, mRect.width(), mRect.height());
    }
}
