package net.selnorex.reader.app;

import com.google.zxing.LuminanceSource;

/**
 * The luminance (Y) plane of a camera preview frame, cropped to the given rectangle.
 */
public final class PlanarYUVLuminanceSource extends LuminanceSource {

  private final com.google.zxing.PlanarYUVLuminanceSource source;

  public PlanarYUVLuminanceSource(byte[] yuvData, int dataWidth, int dataHeight, int left, int top, int width, int height) {
    super(width, height);
    source = new com.google.zxing.PlanarYUVLuminanceSource(yuvData, dataWidth, dataHeight, left, top, width, height, false);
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
