package net.daum.android.air.qrcode;

/**
 * Preview settings handed to CameraClient.setCameraParameters: the wanted preview size and screen
 * orientation. With setDefaultCameraResolution(true) the supported preview size whose area is
 * closest to the default resolution is taken instead of an exact size match. Focus mode and white
 * balance stay the camera's own (null), exposure compensation neutral (0).
 */
public class CameraParameter {
	// 640x480
	private static final int DEFAULT_CAMERA_RESOLUTION = 307200;

	private int mWidth;
	private int mHeight;
	private int mOrientation = CameraClient.MODE_PORTRAIT;
	private boolean mDefaultCameraResolution = false;

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int width) {
		mWidth = width;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int height) {
		mHeight = height;
	}

	public int getOrientation() {
		return mOrientation;
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
	}

	public void setDefaultCameraResolution(boolean useDefault) {
		mDefaultCameraResolution = useDefault;
	}

	public boolean getForceFindPreviewCloseToDefaultResolution() {
		return mDefaultCameraResolution;
	}

	/**
	 * Preview area (width x height) the closest supported size is sought for.
	 */
	public int getDefaultCameraResolution() {
		return DEFAULT_CAMERA_RESOLUTION;
	}

	public String getFocusMode() {
		return null;
	}

	public String getWhiteBalance() {
		return null;
	}

	public int getExposure() {
		return 0;
	}
}
