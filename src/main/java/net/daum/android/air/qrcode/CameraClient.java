package net.daum.android.air.qrcode;

import android.content.Context;
import android.view.SurfaceHolder;

import java.util.List;

/**
 * Camera Client Interface
 */
public interface CameraClient {

	/**
	 * Portrait Mode
	 */
	public static final int MODE_PORTRAIT  = 1;

	/**
	 * Landscape Mode
	 */
	public static final int MODE_LANDSCAPE = 2;

    /**
	 * Initialize the camera
	 * @param context is a application context
	 */
	public void initialize(Context context);

	/**
	 * Open the camera and accquire a camera device, then set the preview display
	 * @param holder is a surface holder for the preview display
     * @throws CameraException exception of camera open fail
	 */
	public void open(SurfaceHolder holder) throws CameraException;

	/**
	 * Release the camera device
     * @throws CameraException exception of camera release fail
	 */
	public void release() throws CameraException;

	/**
	 * Start the camera preview
     * @throws CameraException exception of camera start preview fail
	 */
	public void startPreview() throws CameraException;

	/**
	 * Stop the camera preview
     * @throws CameraException  exception of camera stop preview fail
	 */
	public void stopPreview() throws CameraException;

	/**
	 * @return whether or not the camera preview is enabled
	 */
	public boolean isPreviewEnabled();

	/**
	 * @param param camera parameter
     * @throws CameraException  exception of camera setting params fail
	 */
	public void setCameraParameters(CameraParameter param) throws CameraException;

	/**
	 *
     * @param callback AutoFocusListener
     * @throws CameraException exception of camera auto focus fail
	 */
	public void requestAutoFocus(AutoFocusListener callback) throws CameraException;

	/**
	 *
     * @param callback PreviewListener
     * @throws CameraException exception of camera preview fail
	 */
	public void requestOneShotPreviewFrame(PreviewListener callback) throws CameraException;

	/**
	 *
	 * @return camera preview screen width
	 */
	public int getCameraPreviewWidth();

	/**
	 *
	 * @return camera preview screen height
	 */
	public int getCameraPreviewHeight();

	/**
	 *
	 * @param shutter ShutterListener
	 * @param raw RawImageListener
	 * @param postview PostViewListener
	 * @param jpeg JpegImageListener
	 */
	public void takePicture(ShutterListener shutter, PictureListener raw, PictureListener postview, PictureListener jpeg);

	/**
	 * AutoFocus callback
	 */
	public interface AutoFocusListener {
		/**
		 * Called when the camera auto focus completes
		 * @param success if true, auto focus succeeded, else auto focus failed
		 */
		public void onAutoFocus(boolean success);
	}

	/**
	 * Preview callback
	 */
	public interface PreviewListener {
		/**
		 * Called as preview frames are available.
		 * @param data is the byte array of preview frames encoded
		 */
		public void onPreviewFrame(byte[] data);
	}

	/**
	 * Shutter Callback
	 */
	public interface ShutterListener {
		/**
		 * Called when the picture is captured. CameraClientImpl passes the shutter listener
		 * through only when it is non-null.
		 */
		public void onShutter();
	}

	/**
	 * PictureListener
	 */
	public interface PictureListener {
		/**
		 * Used for the raw, postview and JPEG images. Only the JPEG listener is required by
		 * CameraClientImpl. The data may be null when the camera does not produce that image type.
		 */
		public void onPictureTaken(byte[] data);
	}

	/**
     * Flash support 여부
     * @return return boolean value
     */
    public boolean isFlashModeSupported();

	/**
     * @return the min value of setExposureCompensation possible
     */
    public int     getMinExposure();

	/**
     * @return the max value of setExposureCompensation possible
     */
    public int     getMaxExposure();

	/**
     * @return the supported flash modes
     */
	public List<String> getSupportedFlashModes();

	/**
     * @return the current set flash mode
     * @throws CameraException exception while getting flash mode of camera
     */
    public String  getFlashMode() throws CameraException;

	/**
     * Set the flash mode of the camera
     * @param flashMode string
     * @throws CameraException  camera exception
	 */
	public void setFlashMode(String flashMode) throws CameraException;
}
