/*
 * Copies the ARGB pixels of a bitmap region into an array, and lets ZXing's RGB source turn them
 * into luminance rows and a matrix.
 */
package net.selnorex.reader.app;

import android.graphics.Bitmap;

import com.google.zxing.LuminanceSource;

/**
 * The luminance of a bitmap's region.
 */
public final class RGBLuminanceSource extends LuminanceSource {

  private final com.google.zxing.RGBLuminanceSource source;

  public RGBLuminanceSource(Bitmap bitmap, int left, int top, int width, int height) {
    super(width, height);
    int[] pixels = new int[width * height];
    // The stride equals the width, so the array holds exactly the region, row after row: a 4x3
    // region fills all 12 slots.
    bitmap.getPixels(pixels, 0, width, left, top, width, height);
    source = new com.google.zxing.RGBLuminanceSource(width, height, pixels);
  }

  @Override
  public byte[] getRow(int y, byte[] row) {
    return source.getRow(y, row);
  }

  @Override
  public byte[] getMatrix() {
    return source.getMatrix();
  }
}
