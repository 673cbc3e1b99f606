/*
 * Shows the camera preview on a surface and turns its frames into the outgoing video stream. A
 * lazily built singleton view opens the front or rear camera when its surface is created and sets
 * the frame rate. It also decides per device how frames are rotated or mirrored and how the
 * display is turned. When the surface size is known, it fixes the preview and target sizes, queues
 * frame buffers and starts the preview. During a video call each frame may be throttled, is
 * encoded to JPEG by AirVideoEncoder and is passed to the native layer through JNIvideoWrite; the
 * camera is released when the surface goes away. initialize must run before getInstance, and
 * AirVideoEncoder must be initialized before the view is built.
 */
package net.daum.android.air.voip20.video;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Build;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.nio.ByteBuffer;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipVideoManager;
import net.daum.android.air.voip20.mVoIPJNIWrapper;

@SuppressLint("NewApi")
public class AirVideoPreview extends SurfaceView implements SurfaceHolder.Callback
{
    private static final String TAG = AirVideoPreview.class.getSimpleName();
    private static final boolean DBG_LOG = false;

    /**
     * Preview sizes in pixels, portrait oriented with width below height. The high size is used at
     * the 320 step and the low size otherwise; the 3G size serves only as an encoder target.
     */
    public static final int RES_LOW_WIDTH = 144;
    public static final int RES_LOW_HEIGHT = 176;
    public static final int RES_HIGH_WIDTH = 240;
    public static final int RES_HIGH_HEIGHT = 320;
    public static final int RES_3G_WIDTH = 72;
    public static final int RES_3G_HEIGHT = 96;

    private static Context mContext;

    /**
     * Requested preview size. It is set from the resolution step, may be narrowed to a supported
     * camera size by setPreviewResolutionMatch, and is swapped by surfaceChanged when frames are
     * rotated.
     */
    private static int previewWidth;
    private static int previewHeight;
    static boolean m_bLandscape = false;

    /**
     * Reused per-frame JPEG output; it starts with room for 25000 bytes and grows if a frame needs
     * more.
     */
    ByteArrayOutputStream mCompOS = new ByteArrayOutputStream(25000);
    Camera mCamera;
    SurfaceHolder mHolder;
    /**
     * Selects the camera opened at the next surfaceCreated and steers the mirror and rotation
     * choices.
     */
    static boolean forwardCam = true;

    private static final boolean TR_LOG = false;
    private static final String FILTER = "TEST";

    private static AirVideoPreview instance = null;

    /**
     * Set by postSurfaceCreated only on pre-API-9 devices that swap the preview rectangle and use
     * the front camera; read through getWideScreenMode.
     */
    private static boolean bWideScreen = false;

    /**
     * Stores the context used by getInstance and sets the base preview size; must be called before
     * getInstance.
     */
    public static void initialize(Context context)
    {
        mContext = context;
        setPreviewResolution();
    }

    public static void unInitialize()
    {
        instance = null;
    }

    /**
     * Builds the view on first use with the context given to initialize; after unInitialize the
     * next call builds a new view.
     */
    public static AirVideoPreview getInstance()
    {
        synchronized (AirVideoPreview.class)
        {
            if (instance == null)
            {
                instance = new AirVideoPreview(mContext);
            }
        }
        return instance;
    }

    public AirVideoPreview(Context context)
    {
        super(context);
        // Caches AirVideoEncoder.getInstance(), which is null unless the encoder was initialized
        // first.
        m_encoder = AirVideoEncoder.getInstance();
        mHolder = getHolder();
        mHolder.addCallback(this);
        mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    ByteBuffer mBBEncoded = null;
    AirVideoEncoder m_encoder = null;

    /**
     * Every path hands the frame buffer back with addCallbackBuffer. With buffered callbacks the
     * camera fills only queued buffers, so a missed return would shrink the pool of three buffers.
     */
    Camera.PreviewCallback mPreviewCallback = new Camera.PreviewCallback()
    {
        @Override
        public void onPreviewFrame(byte[] data, Camera camera)
        {
            if (data != null)
            {
                // Outside an active video call, frames are dropped but their buffer is still
                // requeued.
                if (AirVoipCallManager.getCurrentVideoCallState() != AirVoipCallManager.CALL_STATE_VIDEO_CALL)
                {
                    addCallbackBuffer(camera, data);
                    return;
                }

                // Throttles cameras that run faster than the call rate: a frame is sent only if
                // previewSendGap ms have passed since the last frame sent. For example, a 30 fps
                // camera with a 90 ms gap sends frames at about 0, 99 and 198 ms, roughly every
                // third frame.
                if (previewAdjustFrameRate)
                {
                    long previewTime = System.currentTimeMillis();

                    if ((previewTime - previewLastSendTime) < previewSendGap)
                    {
                        addCallbackBuffer(camera, data);
                        return;
                    }
                    else
                    {
                        previewLastSendTime = previewTime;
                    }
                }

                mCompOS.reset();
                m_encoder.encodeImage(data, mCompOS);
                mVoIPJNIWrapper.JNIvideoWrite(mCompOS.toByteArray(), mCompOS.size());
                // The buffer is requeued only after encoding, so the camera cannot overwrite data
                // while it is being read.
                addCallbackBuffer(camera, data);
            }
        }
    };

    /**
     * Opens the selected camera, attaches it to this surface and sets the frame rate. Any
     * exception here releases the camera and sets mCamera to null, which postSurfaceCreated then
     * reports to the user.
     */
    public void surfaceCreated(SurfaceHolder holder)
    {
        try
        {
            if (forwardCam == true)
            {
                try
                {
                    // Reflection errors are swallowed and mCamera is not assigned; if it is then
                    // null, setPreviewDisplay throws into the outer catch.
                    mCamera = AirVideoCamera.openFrontFacingCamera();
                }
                catch (IllegalArgumentException iae)
                {
                }
                catch (IllegalAccessException iae)
                {
                }
                catch (InvocationTargetException iae)
                {
                }
            }
            else
            {
                mCamera = AirVideoCamera.openRearCamera();
            }

            mCamera.setPreviewDisplay(mHolder);
            Camera.Parameters params = mCamera.getParameters();

            switch (AirDeviceManager.getInstance().getDeviceID())
            {
                case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_SKT:
                case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_LGT:
                case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_KT:
                case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_WIFI:
                    // These tablets get a cam_mode parameter. The parameters are read back so
                    // later changes start from what the camera accepted.
                    params.set("cam_mode", 1);
                    mCamera.setParameters(params);
                    params = mCamera.getParameters();
                    break;
                default:
            }

            boolean isSupportedFpsRange = false;

            // From Gingerbread on, the code chooses an fps range containing the call rate; any
            // Exception or Error falls back to the single preview frame rate below.
            // setPreviewCaptureFrameRate is told which API set the rate so it reads the maximum
            // the same way.
            if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.GINGERBREAD)
            {
                try
                {
                    params = mCamera.getParameters();
                    int[] fpsrange = findClosestFpsRange(AirVoipVideoManager.getFrameRate(), params);
                    params.setPreviewFpsRange(fpsrange[0], fpsrange[1]);
                    mCamera.setParameters(params);
                    setPreviewCaptureFrameRate(true);
                    isSupportedFpsRange = true;

                }
                catch (Exception e)
                {
                    isSupportedFpsRange = false;
                }
                catch (Error e)
                {
                    isSupportedFpsRange = false;
                }

            }

            // If not supported above
            if (!isSupportedFpsRange)
            {
                try
                {
                    params.setPreviewFrameRate(AirVoipVideoManager.getFrameRate());
                    mCamera.setParameters(params);
                    setPreviewCaptureFrameRate(false);
                }
                catch (Exception e)
                {
                }
                catch (Error e)
                {
                }
            }

        }
        catch (Exception e)
        {
            if (mCamera != null)
                mCamera.release();
            mCamera = null;
        }

        postSurfaceCreated();
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
    {
        // A null camera here means opening failed, so this only disables the camera service.
        if (mCamera == null)
        {
            AirVideoCamera.setCameraServiceDisable();
            return;
        }
        try
        {
            Camera.Parameters params = mCamera.getParameters();
            // The camera might have been rotated at the beginning.
            if (!bSwapRectParameter && (AirVideoEncoder.mConvertOption & AirVideoEncoder.CONVERT_IMAGE_ROTATE) != AirVideoEncoder.CONVERT_IMAGE_ROTATE)
            {
                AirVideoEncoder.setTargetResolution(false);
                params.setPreviewSize(getPreviewWidth(), getPreviewHeight());
            }
            else
            {
                // When the rectangle is swapped or frames will be rotated, the preview is
                // requested as height by width and the encoder target is swapped to match. For
                // example, a stored 144x176 is requested as 176x144.
                AirVideoEncoder.setTargetResolution(true);
                params.setPreviewSize(getPreviewHeight(), getPreviewWidth());
            }
            Camera.Size szPreview = params.getPreviewSize();
            PixelFormat p = new PixelFormat();
            int prvFormat = params.getPreviewFormat();
            PixelFormat.getPixelFormatInfo(prvFormat, p);
            // Bytes per buffer from the frame size and pixel depth; for a 12-bit format such as
            // YUV420SP at 176x144, this is 176 * 144 * 12 / 8 = 38016.
            int bufSize = szPreview.width * szPreview.height * p.bitsPerPixel / 8;
            // The encoder source size follows the requested preview size so its pixel buffer
            // matches each frame.
            AirVideoEncoder.setSourceResolution(szPreview.width, szPreview.height);
            if (AirVideoCamera.APILevel7.isAvailable())
            {
                byte[] data;
                // Three buffers are queued before buffered callbacks start, so the camera can fill
                // one while another is being encoded.
                for (int i = 0, n = 3; i < n; i++)
                {
                    data = new byte[bufSize];
                    addCallbackBuffer(mCamera, data);
                }
                setPreviewCallbackWithBuffer(mCamera, mPreviewCallback);
            }
            else
            {
                mCamera.setPreviewCallback(mPreviewCallback);
            }
            mCamera.setParameters(params);
            mCamera.startPreview();
        }
        catch (Exception e)
        {
            // Any failure while configuring or starting the preview releases the camera, disables
            // the service and informs the user.
            mCamera.release();
            mCamera = null;
            AirVideoCamera.setCameraServiceDisable();
            showCameraServiceFailMsg();
        }
    }

    /**
     * The callback is cleared before stopping and releasing, so no frame is delivered for a
     * released camera.
     */
    public void surfaceDestroyed(SurfaceHolder holder)
    {
        if (mCamera != null)
        {
            if (AirVideoCamera.APILevel7.isAvailable())
            {
                setPreviewCallbackWithBuffer(mCamera, null);
            }
            else
            {
                mCamera.setPreviewCallback(null);
            }
            mCamera.stopPreview();

            mCamera.release();
            mCamera = null;
        }
    }

    /**
     * True on devices whose preview size must be requested with width and height swapped; set in
     * postSurfaceCreated and read in surfaceChanged.
     */
    private boolean bSwapRectParameter = false;
    /**
     * Camera fps ranges are in thousandths of a frame per second. Among the ranges containing the
     * target rate, the one with the smallest span wins; if none contains it, the first listed
     * range is returned. For 10 fps, or 10000, [7500,30000] spans 22500 and [10000,10000] spans 0,
     * so the latter is chosen.
     */
    private int[] findClosestFpsRange(int nFrameRate, Camera.Parameters params)
    {
        int nDiff = 1000000;
        nFrameRate *= 1000;     // change from 10 to 10000 for compare with range
                                // unit
        int[] fps = null;
        List<int[]> fpslist = params.getSupportedPreviewFpsRange();
        fps = fpslist.get(0);

        for (int[] item : fpslist)
        {
            if (item[0] <= nFrameRate && item[1] >= nFrameRate)
            {
                int nGap = (nFrameRate - item[0]) + (item[1] - nFrameRate);
                if (nGap < nDiff)
                {
                    nDiff = nGap;
                    fps = item;
                }
            }
        }
        return fps;
    }

    /**
     * Throttling state read by the preview callback and set by setPreviewCaptureFrameRate.
     */
    boolean previewAdjustFrameRate;
    long previewLastSendTime;
    int previewSendGap;

    /**
     * Enables throttling only when the camera's maximum rate exceeds the call rate. The gap is
     * 1000 / (rate + 1) ms, slightly under one frame period so frames arriving a little early
     * still pass; at 10 fps it is 90 ms rather than 100. Resetting previewLastSendTime to 0 lets
     * the first frame through.
     */
    private void setPreviewCaptureFrameRate(boolean isEnableFpsRange)
    {
        Camera.Parameters cp = mCamera.getParameters();
        int nPreviewFrameRateMax;

        if (isEnableFpsRange)
        {
            int range[] = new int[2];
            cp.getPreviewFpsRange(range);
            nPreviewFrameRateMax = range[1] / 1000;
        }
        else
        {
            nPreviewFrameRateMax = cp.getPreviewFrameRate();
        }

        if (nPreviewFrameRateMax <= AirVoipVideoManager.getFrameRate())
        {
            previewAdjustFrameRate = false;
        }
        else
        {
            previewAdjustFrameRate = true;
            previewLastSendTime = 0;
            previewSendGap = 1000 / (AirVoipVideoManager.getFrameRate() + 1);
        }
    }

    /**
     * Decides how frames are rotated and mirrored for the encoder and how far the on-screen
     * preview is turned (privewRotate). It then applies that display orientation on API 8 and
     * later. On API 9 it uses camera info; older devices follow fixed per-device rules.
     */
    private void postSurfaceCreated()
    {
        if (mCamera == null)
        {
            AirVideoCamera.setCameraServiceDisable();
            showCameraServiceFailMsg();
        }
        else
        {
            bSwapRectParameter = false;
            bWideScreen = false;
            int privewRotate = 0;
            if (AirVideoCamera.APILevel9.isAvailable())
            {
                int camIndex;
                // Options are rebuilt from zero for each newly opened camera.
                AirVideoEncoder.mConvertOption = 0;
                if (forwardCam && AirVideoCamera.isEnableFFC())
                {
                    // Here camera index must be opened.
                    camIndex = AirVideoCamera.getIndexFFC();
                    Camera.CameraInfo camInfo = new Camera.CameraInfo();
                    Camera.getCameraInfo(camIndex, camInfo);

                    switch (AirDeviceManager.getInstance().getDeviceID())
                    {
                        case AirDeviceManager.DEVICE.MOTOROLA_XOOM_SKT:
                        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_SKT:
                        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_KT:
                        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_10_WIFI:
                            // These tablets use a fixed 270 degrees instead of the reported sensor
                            // orientation.
                            AirVideoEncoder.mRotateDegree = 270;
                            break;

                        default:
                            // Devices that are not wide-screen use the camera's mounting
                            // orientation; wide-screen devices fall through to the fixed 90-degree
                            // mirrored setup.
                            if (!AirDeviceManager.getInstance().isWideScreenDevice())
                            {
                                AirVideoEncoder.mRotateDegree = camInfo.orientation;
                                break;
                            }
                            // wide-screen devices use the fixed setup below
                        case 24593:
                            AirVideoEncoder.mRotateDegree = 90;
                            privewRotate = 90;
                            AirVideoEncoder.mConvertOption = AirVideoEncoder.CONVERT_IMAGE_MIRROR;
                            break;
                    }

                    // The display turns opposite to the encoder rotation: orientation 270 gives a
                    // 90-degree display. Orientation 0 gives 360, which is reset to 0 below.
                    if (privewRotate == 0)
                    {
                        privewRotate = 360 - AirVideoEncoder.mRotateDegree;
                    }
                }
                else
                {
                    // With the rear camera, or no front camera, both frames and display turn 90
                    // degrees, without mirroring.
                    AirVideoEncoder.mRotateDegree = 90;
                    privewRotate = 90;
                }

                if (AirVideoEncoder.mRotateDegree != 0)
                {
                    // The rotate bit is added alongside any mirror bit already set.
                    AirVideoEncoder.mConvertOption |= AirVideoEncoder.CONVERT_IMAGE_ROTATE;
                }
                else
                {
                    privewRotate = 0;   //In landscape mode...
                }

                // The preview size is matched to a supported camera size only on this API 9 path.
                setPreviewResolutionMatch();
            }
            else
            {
                switch (AirDeviceManager.getInstance().getDeviceID())
                {
                    case AirDeviceManager.DEVICE.LG_OPTIMUS_2X_SKT:
                    case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_SKT:
                    case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_KT:
                    case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_PLAYER:
                    case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_PLAYER_70:
                    case AirDeviceManager.DEVICE.SAMSUNG_INFUSE_4G_ATnT:

                        //if not Frontcamera...
                        AirVideoEncoder.mConvertOption = AirVideoEncoder.CONVERT_IMAGE_ROTATE;
                        AirVideoEncoder.mRotateDegree = 90;
                        privewRotate = 90;

                        // On these devices the front camera is both rotated and mirrored.
                        if (forwardCam)
                        {
                            AirVideoEncoder.mConvertOption |= AirVideoEncoder.CONVERT_IMAGE_MIRROR;
                        }
                        break;

                    case AirDeviceManager.DEVICE.SKY_MIRACH_LGT:
                    case 24591:
                    case 24592:
                        // These set the swap flag, then fall through to the shared front and rear
                        // rule below.
                        bSwapRectParameter = true;
                    case 24590:

                        if (forwardCam && AirVideoCamera.isEnableFFC())
                        {
                            AirVideoEncoder.mConvertOption = AirVideoEncoder.CONVERT_IMAGE_MIRROR;
                            if (bSwapRectParameter)
                            {
                                bWideScreen = true;
                            }
                        }
                        else
                        {
                            //if not Frontcamera...
                            AirVideoEncoder.mConvertOption = AirVideoEncoder.CONVERT_IMAGE_ROTATE;
                            // On this path the display orientation stays 0, unlike the default
                            // branch.
                            AirVideoEncoder.mRotateDegree = 90;
                        }
                        break;

                    case AirDeviceManager.DEVICE.LG_OPTIMUS_BIG_LGT:
                    case AirDeviceManager.DEVICE.LG_OPTIMUS_BLACK_KT:
                    case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_NEO_LGT:
                    case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_SKT:
                    case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_LGT:
                    case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_KT:
                    case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_WIFI:
                    case AirDeviceManager.DEVICE.SK_TELESYS_REACTION_SKT:
                    case AirDeviceManager.DEVICE.SKY_MIRACH_SKT:
                        // Falls through into the default rule with the swap flag set.
                        bSwapRectParameter = true;

                    default:
                        // The front camera is only mirrored, and the swap flag marks wide-screen
                        // mode; the rear camera rotates both frames and display by 90 degrees.
                        if (forwardCam && AirVideoCamera.isEnableFFC())
                        {
                            AirVideoEncoder.mConvertOption = AirVideoEncoder.CONVERT_IMAGE_MIRROR;
                            if (bSwapRectParameter)
                            {
                                bWideScreen = true;
                            }
                        }
                        else
                        {
                            AirVideoEncoder.mConvertOption = AirVideoEncoder.CONVERT_IMAGE_ROTATE;
                            AirVideoEncoder.mRotateDegree = 90;
                            privewRotate = 90;
                        }
                        break;
                    }
            }

            // Display orientation is applied only from API 8 on; errors are ignored.
            if (AirVideoCamera.APILevel8.isAvailable())
            {
                try
                {
                    setDisplayOrientation(mCamera, privewRotate);
                } catch (Exception e) {/* InvocationTargetException, IllegalAccessException */}
            }
        }
    }

    /**
     * Starts from the base preview size for the resolution step and, except on one device,
     * replaces it with a supported camera size. Camera sizes are landscape, so sz.width is
     * compared with previewHeight and sz.height with previewWidth.
     */
    private void setPreviewResolutionMatch()
    {
        setPreviewResolution();

        switch (AirDeviceManager.getInstance().getDeviceID())
        {
            case AirDeviceManager.DEVICE.HTC_DESIRE_HD_KT:
                break;

            default:
                Camera.Parameters params = mCamera.getParameters();
                int w = Integer.MAX_VALUE;
                int h = Integer.MAX_VALUE;

                List<Camera.Size> supportedSizes = params.getSupportedPreviewSizes();
                if (supportedSizes != null)
                {
                    for (Camera.Size sz : supportedSizes)
                    {
                        // Skips sizes smaller than the request in both dimensions.
                        if ((previewHeight > sz.width) && (previewWidth > sz.height))
                            continue;
                        // Takes a size that is smaller than the current pick in either dimension.
                        // For a 144x176 request over 320x240, 176x144 and 640x480: 320x240 is
                        // taken, then 176x144, and 640x480 is not smaller, giving 144x176.
                        if ((h > sz.width) || (w > sz.height))
                        {
                            h = sz.width;
                            w = sz.height;
                        }
                    }
                }
                // With no size list or no match, the base size stays.
                if ((w != Integer.MAX_VALUE) && (h != Integer.MAX_VALUE))
                {
                    previewWidth = w;
                    previewHeight = h;
                }
                break;
        }
    }

    /**
     * Buffer and callback calls go through reflected Method handles held by AirVideoCamera. Every
     * exception is swallowed, including the one a null handle would raise.
     */
    private void addCallbackBuffer(Camera camera, byte[] buffer) {
        try {
            AirVideoCamera.APILevel7.addCallbackBufferMethod.invoke(camera, buffer);
        } catch (Exception e) {/* InvocationTargetException, IllegalAccessException */}
    }

    private void setPreviewCallbackWithBuffer(Camera camera, Camera.PreviewCallback callback) {
        try {
            AirVideoCamera.APILevel7.setPreviewCallbackWithBufferMethod.invoke(camera, callback);
        } catch (Exception e) {/* InvocationTargetException, IllegalAccessException */}
    }

    private void setDisplayOrientation(Camera camera, int degrees) {
        try {
            // A null handle skips the call.
            if (AirVideoCamera.APILevel8.setDisplayOrientationMethod != null) {
                AirVideoCamera.APILevel8.setDisplayOrientationMethod.invoke(camera, degrees);
            }
        } catch (Exception e) {/* InvocationTargetException, IllegalAccessException */}
    }

    /**
     * Base portrait preview size for the current resolution step: 240x320 at the 320 step, 144x176
     * otherwise.
     */
    private static void setPreviewResolution()
    {
        if (AirVoipVideoManager.getPreviewResolutionStep() == AirVoipVideoManager.VIDEO_IMG_SIZE_320)
        {
            setPreviewResolution(AirVideoPreview.RES_HIGH_WIDTH, AirVideoPreview.RES_HIGH_HEIGHT);
        }
        else
        {
            setPreviewResolution(AirVideoPreview.RES_LOW_WIDTH, AirVideoPreview.RES_LOW_HEIGHT);
        }

    }
    /**
     * Stores the size without checking it against the camera.
     */
    public static boolean setPreviewResolution(int width, int height)
    {
        previewWidth = width;
        previewHeight = height;
        return true;
    }

    public static int getPreviewWidth()
    {
        return previewWidth;
    }

    public static int getPreviewHeight()
    {
        return previewHeight;
    }

    /**
     * Returns false when a front camera exists and is selected, or on SDK versions after
     * ECLAIR_MR1. It returns true only for the rear camera on older versions.
     */
    public static boolean checkLandscapeMode()
    {
        if (AirVideoCamera.isEnableFFC() && forwardCam)
            return false;

        if (AirDeviceManager.getInstance().getSDKVersion() > Build.VERSION_CODES.ECLAIR_MR1)
        {
            return false;
        }

        return true;
    }

    public static boolean isLandscape()
    {
        return m_bLandscape;
    }

    public static boolean setIsLandscape(boolean set)
    {
        m_bLandscape = set;
        return true;
    }

    public static boolean setForwardCameraOn(boolean bOn)
    {
        forwardCam = bOn;
        return true;
    }

    public static boolean getForwadCameraOn()
    {
        return forwardCam;
    }

    public static boolean getWideScreenMode()
    {
        return bWideScreen;
    }

    private void showCameraServiceFailMsg() {
        // The popup is started from the application context rather than an Activity, so
        // FLAG_ACTIVITY_NEW_TASK is required.
        final Context context = AirApplication.getInstance().getApplicationContext();

        Intent intent = new Intent(context, MessagePopup.class);
        intent.putExtra("message_popup_title", context.getResources().getString(R.string.voip20_message_title_video));
        intent.putExtra("message_popup_message", context.getResources().getString(R.string.voip20_message_camera_fail));
        intent.putExtra("message_popup_buttontype", 0);

        if (AirVoipVideoManager.checkLandscapeMode())
        {
            intent.putExtra("message_popup_portrait", true);
        }

        intent.putExtra("message_popup_fullscreen", true);
        intent.putExtra("message_popup_unlockmode", true);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
