/*
 * Wraps the android.hardware.Camera API behind CameraClient, turning framework callbacks into the
 * interface's listener types and reporting failures as CameraException. Callers run initialize
 * first, which reads the camera and autofocus features from the PackageManager. open then acquires
 * the device and binds the preview surface, and most later methods do nothing while no camera is
 * held. State shared across calls is the Camera handle, the preview-enabled flag, and the preview
 * size cached by setCameraParameters; startPreview, stopPreview, release and the JPEG callback
 * keep that flag in step. Orientation, exposure and flash calls go through reflection, so a
 * framework method that is missing surfaces as a caught exception.
 */
package net.daum.android.air.qrcode;

import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Camera Client Implementation Class
 */
public class CameraClientImpl implements CameraClient {

    private static final String  FILTER          = "mypeople";

    private static final boolean TR_LOG          = false;
    private static final String  TAG             = CameraClientImpl.class.getSimpleName();

    // members
    private Context              context         = null;


    /**
     * Null until open succeeds and again after release; every camera-dependent method checks it
     * first.
     */
    private Camera               camera          = null;
    /**
     * Set once by initialize; open does nothing while it is false, so no camera can be acquired
     * before initialize runs.
     */
    private boolean              isInitialized   = false;
    /**
     * Local record of whether preview is running. startPreview and stopPreview use it to skip
     * repeated calls, and autofocus, one-shot preview and takePicture all require it to be true.
     */
    private boolean              isPreviewEnabled = false;


    /**
     * Both feature flags are read once in initialize. Without the camera feature, open leaves
     * camera null; without autofocus, requestAutoFocus does nothing.
     */
    private boolean              hasFeatureCamera           = false;
    private boolean              hasFeatureCameraAutoFocus  = false;

    /**
     * Listeners are kept in fields and read by the framework wrappers only when a callback fires,
     * so a later request replaces the listener that a pending callback will reach.
     */
    private AutoFocusListener    autoFocusListner     = null;
    private PreviewListener      previewListener      = null;
    private ShutterListener      shutterListener      = null;
    private PictureListener      rawImageListener     = null;
    private PictureListener      jpegListener         = null;
    private PictureListener      postViewListener     = null;

    /**
     * Preview size actually chosen by setCameraParameters; both stay 0 until that method succeeds
     * with a camera open.
     */
    private int                 cameraWidth         = 0;
    private int                 cameraHeight        = 0;

    public CameraClientImpl() {}

    @Override
    public void initialize(Context context) {
        // Only the first call takes effect; later calls keep the first context and feature flags
        // even if a different context is passed.
        if (!isInitialized) {
            this.context = context.getApplicationContext();
            this.hasFeatureCamera          = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            this.hasFeatureCameraAutoFocus = this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_AUTOFOCUS);
            this.isInitialized             = true;
        }
    }

    @Override
    public void open(SurfaceHolder holder) throws CameraException {
        // An uninitialized client, or a device without a camera, falls through silently and leaves
        // camera null, so the other methods become no-ops.
        if (isInitialized) {
            if (holder == null) {
                throw new CameraException("No surface holder is given. Can't use the camera without the holder.");
            }
            if (hasFeatureCamera) {
                try {
                    // If Camera.open returns null, no exception is raised and camera stays null.
                    this.camera = Camera.open();
                    if (camera != null) {
                        camera.setPreviewDisplay(holder);
                    }
                } catch (IOException e) {
                    // Camera.open declares no IOException, so this comes from setPreviewDisplay.
                    // camera is already assigned at that point, so release must still be called to
                    // free the device.
                    throw new CameraException (
                            "Error occurred while setting preview display", e);
                } catch (Exception e) {
                    // Any other exception, including a RuntimeException from Camera.open, is
                    // reported as an open failure.
                    throw new CameraException("Fail to open the camera", e);
                }
            }
        }
    }

    @Override
    public void release() throws CameraException {
        if (camera != null) {
            try {
                camera.release();
                // Clearing the handle makes later calls no-ops until open runs again, and the
                // preview flag is reset because a released camera is no longer previewing.
                camera = null;
                isPreviewEnabled = false;
            } catch (Exception e) {
                throw new CameraException("Fail to release the camera", e);
            }
        }
    }

    @Override
    public void startPreview() throws CameraException {
        // Skips the call when preview is already on, so repeated startPreview calls reach the
        // framework only once.
        if (isInitialized && camera != null && !isPreviewEnabled) {
            try {
                camera.startPreview();
                isPreviewEnabled = true;
            } catch (Exception e) {
                // On failure the flag stays false, so a later call can try again.
                isPreviewEnabled = false;
                throw new CameraException("Fail to start the camera preview", e);
            }
        }
    }

    @Override
    public void stopPreview() throws CameraException {
        if (camera != null && isPreviewEnabled) {
            try {
                camera.stopPreview();
                isPreviewEnabled = false;
            } catch (Exception e) {
                // On failure the flag stays true and the preview is treated as still running.
                isPreviewEnabled = true;
                throw new CameraException("Fail to stop the camera preview", e);
            }
        }
    }

    @Override
    public boolean isPreviewEnabled() {
        return isPreviewEnabled;
    }

    @Override
    public void setCameraParameters(CameraParameter param) throws CameraException {
        if (camera != null) {
            // Portrait mode rotates the preview display by 90 degrees through a reflective
            // setDisplayOrientation call. Any reflection or invocation failure throws before the
            // parameters are read.
            if (param.getOrientation() == CameraClient.MODE_PORTRAIT) {
                try {
                    Class[] arguments = new Class[1];
                    arguments[0] = int.class;

                    Class<Camera> tempClass = (Class<Camera>) Class.forName("android.hardware.Camera");

                    Method tempMethod = tempClass.getMethod("setDisplayOrientation", arguments);

                    Object[] argument = new Object[1];
                    argument[0] = 90;
                    tempMethod.invoke(camera, argument);

                } catch (Exception e) {
                    throw new CameraException("Error occurred while setting the camera parameters in portrait mode", e);
                }
            }

            // Everything below is set on this one Parameters copy and applied by the single
            // setParameters call at the end. A throw in any later step therefore leaves preview
            // size, focus, white balance and exposure unchanged.
            Camera.Parameters parameters = camera.getParameters();

            try {
                List<Camera.Size> supportedPrevSizeList = parameters.getSupportedPreviewSizes();
                boolean isDetectedScreenSize = false;

                // When forced, the exact-match search is skipped and the closest-area rule below
                // always picks the size.
                boolean findCustomPreview = param.getForceFindPreviewCloseToDefaultResolution();

                if (!findCustomPreview) {
                    for (int i = 0; i < supportedPrevSizeList.size(); i++) {
                        int tempWidth = supportedPrevSizeList.get(i).width;
                        int tempHeight = supportedPrevSizeList.get(i).height;
                        // When both dimensions match a supported size exactly, the requested size
                        // is used as it is.
                        if (param.getWidth() == tempWidth && param.getHeight() == tempHeight) {
                            isDetectedScreenSize = true;
                            break;
                        }
                    }
                }

                if (!isDetectedScreenSize) {
                    // pick the supported size whose area is closest to the default resolution
                    int sizeGap = 99980001;
                    int index = 0;
                    for (int i = 0; i < supportedPrevSizeList.size(); i++) {
                        int tempWidth = supportedPrevSizeList.get(i).width;
                        int tempHeight = supportedPrevSizeList.get(i).height;

                        // Example: with a default resolution of 307200 and sizes 640x480 and
                        // 1280x720, the gaps are 0 and 614400, so 640x480 is picked. Because the
                        // test is <=, a tie goes to the later entry in the list.
                        int tempGap = param.getDefaultCameraResolution() - (tempWidth * tempHeight);
                        if (Math.abs(tempGap) <= sizeGap) {
                            sizeGap = Math.abs(tempGap);
                            index = i;
                        }
                    }
                    // An empty supported list leaves index 0 out of range; the resulting exception
                    // is wrapped in CameraException by the catch below.
                    parameters.setPreviewSize(
                            supportedPrevSizeList.get(index).width,
                            supportedPrevSizeList.get(index).height);

                } else {
                    parameters.setPreviewSize(param.getWidth(), param.getHeight());
                }

                // Reading the size back from parameters records what was set, whichever branch
                // chose it.
                Camera.Size previewSize = parameters.getPreviewSize();
                this.cameraWidth = previewSize.width;
                this.cameraHeight = previewSize.height;

            } catch (Exception e) {
                throw new CameraException("Error occurred while setting the camera parameters", e);
            }

            // Focus mode and white balance are overridden only when the caller supplied them.
            if (param.getFocusMode() != null) {
                parameters.setFocusMode(param.getFocusMode());
            }
            if (param.getWhiteBalance() != null) {
                parameters.setWhiteBalance(param.getWhiteBalance());
            }
            // When both limits are 0, exposure compensation is treated as unsupported and no value
            // is set. Each getter fetches fresh parameters from the camera.
            if (getMinExposure() != 0 || getMaxExposure() != 0) {
                try {
                    Class[] parameterTypes = new Class[1];
                    parameterTypes[0] = int.class;
                    Method setExposureCompensation = parameters.getClass().getMethod("setExposureCompensation", parameterTypes);

                    setExposureCompensation.invoke(parameters, param.getExposure());
                } catch (Exception e) {
                    throw new CameraException("Fail to set the exposure compensation value to the camera parameter", e);
                }
            }
            // Nothing set above reaches the camera until this call.
            camera.setParameters(parameters);
        }
    }

    @Override
    public void requestAutoFocus(final AutoFocusListener callback) throws CameraException {
        // Without autofocus support or an open camera, the request is dropped and the callback is
        // never invoked.
        if (hasFeatureCameraAutoFocus && camera != null) {
            this.autoFocusListner = callback;
            // The listener is stored even when preview is off, but no focus request is made then,
            // so the callback only fires if preview is running.
            if (isPreviewEnabled) {
                Camera.AutoFocusCallback autoFocusCallback = new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        // Reads the field rather than the captured parameter, so it reaches
                        // whichever listener the latest request stored.
                        autoFocusListner.onAutoFocus(success);
                    }
                };

                try {
                    camera.autoFocus(autoFocusCallback);
                } catch (Exception e) {
                    throw new CameraException("Fail to request autofocus", e);
                }
            }
        }
    }

    @Override
    public void requestOneShotPreviewFrame(final PreviewListener callback) throws CameraException {
        if (camera != null) {
            this.previewListener = callback;
            // As with autofocus, a one-shot frame is only requested while preview is running;
            // otherwise the listener is stored but this request never calls it.
            if (isPreviewEnabled) {
                Camera.PreviewCallback previewCallback = new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera camera) {
                        previewListener.onPreviewFrame(data);
                    }
                };

                try {
                    // The framework delivers a single frame to this callback and then drops it, so
                    // each frame needs a new request.
                    camera.setOneShotPreviewCallback(previewCallback);
                } catch (Exception e) {
                    throw new CameraException("Fail to set one shot preview", e);
                }
            }
        }
    }

    @Override
    public int getCameraPreviewWidth() {
        return this.cameraWidth;
    }

    @Override
    public int getCameraPreviewHeight() {
        return this.cameraHeight;
    }

    @Override
    public void takePicture(ShutterListener shutter, final PictureListener raw, final PictureListener postview, final PictureListener jpeg) {
        // A capture only starts with an open camera, a running preview and a non-null JPEG
        // listener. Otherwise the call is ignored without error and no listener is stored.
        if (camera != null && isPreviewEnabled && jpeg != null) {
            this.shutterListener  = shutter;
            this.rawImageListener = raw;
            this.postViewListener = postview;
            this.jpegListener     = jpeg;

            // Null framework callbacks are passed for the listeners the caller left null, so those
            // stages go unreported.
            Camera.ShutterCallback androidShutter  = null;
            Camera.PictureCallback androidRawImage = null;
            Camera.PictureCallback androidPostView = null;
            Camera.PictureCallback androidJpegImage = null;

            // wrap shutter listener for the camera api
            if (shutterListener != null) {
                androidShutter = new Camera.ShutterCallback() {
                    @Override
                    public void onShutter() {
                        shutterListener.onShutter();
                    }
                };
            }

            // wrap raw listener for the camera api
            if (rawImageListener != null) {
                androidRawImage = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        rawImageListener.onPictureTaken(data);
                    }
                };
            }

            // wrap postview listener for the camera api
            if (postViewListener != null) {
                androidPostView = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        postViewListener.onPictureTaken(data);
                    }
                };
            }

            // wrap jpeg listener for the camera api
            if (jpegListener != null) {
                androidJpegImage = new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        // Cleared before the listener runs because the framework stops preview
                        // after a capture. startPreview must be called again before another
                        // capture, focus or frame request.
                        isPreviewEnabled = false;
                        jpegListener.onPictureTaken(data);
                    }
                };
            }

            // call base implementation of takePicture
            camera.takePicture(androidShutter, androidRawImage, androidPostView, androidJpegImage);
        }
    }

    @Override
    public int getMinExposure() {
        // Returns 0 when no camera is open or the reflective lookup or call fails, so 0 also means
        // unsupported to setCameraParameters.
        int minCom = 0;
        if (this.camera != null && isInitialized) {
            Camera.Parameters cameraParams = camera.getParameters();
            try {
                minCom = 0;

                Method getMinExposureCompensation = cameraParams.getClass()
                        .getMethod("getMinExposureCompensation", (Class[]) null);
                Integer minComInteger = (Integer) getMinExposureCompensation
                        .invoke(cameraParams, (Object[]) null);
                if (minComInteger != null) {
                    minCom = minComInteger;
                }
            } catch (Exception e) {
                // not supported, keep 0
            }
        }
        return minCom;
    }

    @Override
    public int getMaxExposure() {
        // Mirrors getMinExposure: 0 without a camera, or when the getter is missing or fails.
        int maxCom = 0;
        if (this.camera != null && isInitialized) {
            Camera.Parameters cameraParams = camera.getParameters();
            try {
                maxCom = 0;

                Method getMaxExposureCompensation = cameraParams.getClass()
                        .getMethod("getMaxExposureCompensation", (Class[]) null);
                Integer maxComInteger = (Integer) getMaxExposureCompensation
                        .invoke(cameraParams, (Object[]) null);

                if (maxComInteger != null) {
                    maxCom = maxComInteger;
                }
            } catch (Exception e) {
                // not supported, keep 0
            }
        }
        return maxCom;
    }
    // flash
    @Override
    public boolean isFlashModeSupported() {
        // No list at all, or a list with a single mode, counts as unsupported because there is
        // nothing to switch between; without a camera the answer is also false.
        boolean supported = true;
        if (this.camera != null && isInitialized) {
            List<String> modes = camera.getParameters().getSupportedFlashModes();
            if (modes == null || modes.size() == 1) {
                supported = false;
            }
        } else {
            supported = false;
        }
        return supported;
    }

    @Override
    public List<String> getSupportedFlashModes() {
        // Null when no camera is open; otherwise the framework's list as it is returned.
        List<String> list = null;
        if (this.camera != null && isInitialized) {
            Camera.Parameters cameraParams = camera.getParameters();
            if (cameraParams != null) {
                list = cameraParams.getSupportedFlashModes();
            }
        }
        return list;
    }

    @Override
    public void setFlashMode(String flashMode) throws CameraException {
        // Unlike setCameraParameters, this applies the change to the camera at once. Without a
        // camera it does nothing and throws nothing.
        if (this.camera != null && isInitialized) {
            Camera.Parameters cameraParams = camera.getParameters();
            try {
                Class[] parameterTypes = new Class[1];
                parameterTypes[0] = String.class;
                Method setFlashMode = cameraParams.getClass().getMethod("setFlashMode", parameterTypes);
                setFlashMode.invoke(cameraParams, flashMode);
                camera.setParameters(cameraParams);
            } catch (Exception e) {
                throw new CameraException("Fail to set flash mode", e);
            }
        }
    }

    @Override
    public String  getFlashMode() throws CameraException {
        // Stays null when no camera is open, so callers get null rather than an exception in that
        // case.
        String  previousFlashMode = null;

        if (this.camera != null && isInitialized) {
            Camera.Parameters cameraParams = camera.getParameters();

            try {
                Method getFlashMode = cameraParams.getClass().getMethod("getFlashMode", (Class[]) null);
                previousFlashMode = (String) getFlashMode.invoke(cameraParams, (Object[]) null);
            } catch (Exception e) {
                throw new CameraException("Fail to get flash mode", e);
            }
        }
        return previousFlashMode;
    }
}
