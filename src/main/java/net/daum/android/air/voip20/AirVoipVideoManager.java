/*
 * Holds the process-wide state for VoIP video. This covers whether video calling is allowed on
 * this device, the capture frame rate and resolution step, the camera and landscape flags the call
 * UI sets, and a queue of decoded incoming frames. initialize must run first; until then, and
 * after unInitialize, state getters return false, 0 or the NULL disable type, setters return false
 * and change nothing, and the frame methods do nothing or return null. Frames enter through
 * requestImageReceive and leave oldest first through getReceivedImage, while
 * clearReceivedImageArray and deleteDelayedImageArray trim the queue under the same lock.
 */
package net.daum.android.air.voip20;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;

import java.util.ArrayList;

import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.voip20.video.AirVideoCamera;
import net.daum.android.air.voip20.video.AirVideoEncoder;
import net.daum.android.air.voip20.video.AirVideoPreview;

public class AirVoipVideoManager {
    private static final boolean TR_LOG = false;
    private static final boolean DBG_LOG = false;
    private static final String FILTER = "TEST";
    private static final String FILTER_FLOW = "FLOW";
    private static final String TAG = AirVoipVideoManager.class
            .getSimpleName();

    /**
     * Resolution steps returned by getPreviewResolutionStep.
     */
    public static final int VIDEO_IMG_SIZE_DEFAULT = 0;
    public static final int VIDEO_IMG_SIZE_320 = 1;

    /**
     * Reasons reported by getVideoCallDisableType; NULL means no reason, which is also what is
     * returned before initialize.
     */
    public static final int VIDEO_CALL_DISABLE_TYPE_NULL = 0;
    public static final int VIDEO_CALL_DISABLE_TYPE_VERSION = 1;
    public static final int VIDEO_CALL_DISABLE_TYPE_DEVICE = 2;

    /**
     * Set last in initialize, after the instance, the frame queue and the three video helpers
     * exist.
     */
    private static boolean bInitialized = false;
    private static AirVoipVideoManager instance = null;

    private int videoCallDisableType = VIDEO_CALL_DISABLE_TYPE_NULL;
    private boolean videoCallEnabled = false;
    private int framerate;

    private boolean videoUILandscapeMode = false; // default : portrait mode
    private boolean videoUICameraOn = false;
    private boolean videoUICameraFront = true; // default : front camera
    private boolean videoUIImageOn = false; // default : OFF

    /**
     * A second call while already initialized is ignored. The instance computes its enable flag
     * and frame rate before the encoder, camera and preview helpers receive the context.
     */
    public static void initialize(Context context)
    {
        if (bInitialized == false) {
            instance = new AirVoipVideoManager();
            instance.setVideoCallEnabled();
            instance.setFrameRate();
            bmImage = new ArrayList<Bitmap>();
            AirVideoEncoder.initialize(context);
            AirVideoCamera.initialize(context);
            AirVideoPreview.initialize(context);
            bInitialized = true;
        }
    }

    /**
     * Drops only the instance and the flag; the static frame queue and the helper classes are left
     * as they are, and the next initialize replaces the queue with a new empty list.
     */
    public static void unInitialize()
    {
        if (bInitialized == true) {
            instance = null;
            bInitialized = false;
        }
    }

    /**
     * Video is disabled with the VERSION reason on SDK levels up to ECLAIR_MR1. Otherwise it is
     * enabled unless the device ID matches the single listed case, which gets the DEVICE reason.
     * For example, SDK 7 gives disabled/VERSION, and SDK 8 on an unlisted device gives
     * enabled/NULL.
     */
    private void setVideoCallEnabled()
    {
        if (AirDeviceManager.getInstance().getSDKVersion() <= Build.VERSION_CODES.ECLAIR_MR1) {
            videoCallEnabled = false;
            videoCallDisableType = VIDEO_CALL_DISABLE_TYPE_VERSION;
        }
        else {
            videoCallEnabled = true;
            switch (AirDeviceManager.getInstance().getDeviceID()) {
            case AirDeviceManager.DEVICE.SONY_ERICSSON_XPERIA_X10_SKT:
                videoCallEnabled = false;
                videoCallDisableType = VIDEO_CALL_DISABLE_TYPE_DEVICE;
                break;
            default:
                break;
            }
        }
    }

    public static boolean getVideoCallEnabed()
    {
        if (bInitialized == false) {
            return false;
        }
        return instance.videoCallEnabled;
    }

    public static int getVideoCallDisableType()
    {
        if (bInitialized == false) {
            return VIDEO_CALL_DISABLE_TYPE_NULL;
        }
        return instance.videoCallDisableType;
    }

    /**
     * Fixed at 5; getFrameRate reports 0 instead until initialize has run.
     */
    private void setFrameRate()
    {
        framerate = 5;
    }

    /**
     * Works without initialize because it reads only the device manager. Listed device IDs always
     * get the 320 step. Any other device gets it only when the screen is at least 720 wide, so a
     * width of 720 yields VIDEO_IMG_SIZE_320 and 480 yields VIDEO_IMG_SIZE_DEFAULT.
     */
    public static int getPreviewResolutionStep()
    {
        int result = VIDEO_IMG_SIZE_DEFAULT;
        switch (AirDeviceManager.getInstance().getDeviceID()) {
        case AirDeviceManager.DEVICE.LG_OPTIMUS_2X_SKT:
        case AirDeviceManager.DEVICE.LG_OPTIMUS_3D_SKT:
        case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_SKT:
        case AirDeviceManager.DEVICE.MOTOROLA_ATRIX_KT:
        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_SKT:
        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_KT:
        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_LGT:
        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_LTE_SKT:
        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_SKT:
        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_LGT:
        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_KT:
        case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_TAB_WIFI:
        case AirDeviceManager.DEVICE.SAMSUNG_NEXUS_S_KT:
        case 24584:
        case 24585:
        case 24586:
            result = VIDEO_IMG_SIZE_320;
            break;
        default:
            if (AirDeviceManager.getInstance().getScreenWidth() >= 720) {
                result = VIDEO_IMG_SIZE_320;
            }
            break;
        }
        return result;
    }

    public static int getFrameRate()
    {
        if (bInitialized == false) {
            return 0;
        }
        return instance.framerate;
    }

    public static boolean setIsLandscapeMode(boolean landscape)
    {
        if (bInitialized == false) {
            return false;
        }
        instance.videoUILandscapeMode = landscape;
        return true;
    }

    public static boolean getIsLandscapeMode()
    {
        if (bInitialized == false) {
            return false;
        }
        return instance.videoUILandscapeMode;
    }

    /**
     * Resets the four UI flags to their defaults at the start of a camera session. The camera flag
     * is cleared directly, so unlike setIsCameraOn no video on/off request reaches the call
     * manager.
     */
    public static boolean startCameraControl()
    {
        if (bInitialized == false) {
            return false;
        }
        instance.videoUILandscapeMode = false;
        instance.videoUICameraOn = false;
        instance.videoUICameraFront = true;
        instance.videoUIImageOn = false;
        return true;
    }

    public static boolean setIsCameraOn(boolean bOn)
    {
        if (bInitialized == false) {
            return false;
        }
        // Only a real change is forwarded, so repeating the current value sends no second request.
        if (instance.videoUICameraOn != bOn) {
            instance.videoUICameraOn = bOn;
            AirVoipCallManager.requestVideoOnOff(bOn);
        }
        return true;
    }

    public static boolean getIsCameraOn()
    {
        if (bInitialized == false) {
            return false;
        }
        return instance.videoUICameraOn;
    }

    public static boolean setIsCameraFront(boolean bFront)
    {
        if (bInitialized == false) {
            return false;
        }
        instance.videoUICameraFront = bFront;
        return true;
    }

    public static boolean getIsCameraFront()
    {
        if (bInitialized == false) {
            return false;
        }
        return instance.videoUICameraFront;
    }

    public static boolean setIsImageOn(boolean bOn)
    {
        if (bInitialized == false) {
            return false;
        }
        instance.videoUIImageOn = bOn;
        return true;
    }

    public static boolean getIsImageOn()
    {
        if (bInitialized == false) {
            return false;
        }
        return instance.videoUIImageOn;
    }

    /**
     * Every access to bmImage in this class happens while holding this lock.
     */
    private static final Object imageArrayLockObject = new Object();
    public static ArrayList<Bitmap> bmImage;

    public static void requestImageReceive(byte[] imagedata, int length)
    {
        if (bInitialized == false) {
            return;
        }
        // only decode frames while the video call is in progress
        if (AirVoipCallManager.getCurrentVideoCallState() != AirVoipCallManager.CALL_STATE_VIDEO_CALL) {
            return;
        }
        // Decoding happens before taking the lock, so the lock is held only for the append. The
        // decoder's orientation comes from the flag set through setIsLandscapeMode.
        final Bitmap bm = AirVideoEncoder.getInstance().decodeImage(
                imagedata, length, getIsLandscapeMode());
        if (bm != null) {
            synchronized (imageArrayLockObject) {
                bmImage.add(bm);
            }
            // The UI broadcast goes out after the lock is released, and only when a frame was
            // actually added.
            AirVoipFlowManager.reqeustUIBroadcastVideoReceive();
        }
    }

    /**
     * Recycles every queued bitmap while emptying the queue. Bitmaps already handed out by
     * getReceivedImage are not touched.
     */
    public static void clearReceivedImageArray()
    {
        if (bInitialized == false) {
            return;
        }
        synchronized (imageArrayLockObject) {
            while (bmImage.size() > 0) {
                PhotoUtils.recycleBitmap(bmImage.get(0));
                bmImage.remove(0);
            }
        }
    }

    /**
     * Removes and returns the oldest frame, or null when the queue is empty or the manager is not
     * initialized. The bitmap is not recycled here, so the caller takes ownership of it.
     */
    public static Bitmap getReceivedImage()
    {
        Bitmap result = null;
        if (bInitialized == false) {
            return result;
        }
        synchronized (imageArrayLockObject) {
            if (bmImage.size() > 0) {
                result = bmImage.get(0);
                bmImage.remove(0);
            }
        }
        return result;
    }

    // drops the oldest frames so that at most 5 stay queued
    public static void deleteDelayedImageArray()
    {
        if (bInitialized == false) {
            return;
        }
        synchronized (imageArrayLockObject) {
            // With 8 frames queued, the loop recycles and removes the 3 oldest, leaving the 5
            // newest.
            while (bmImage.size() > 5) {
                PhotoUtils.recycleBitmap(bmImage.get(0));
                bmImage.remove(0);
            }
        }
    }

    /**
     * Reads no instance state, so it works before initialize. When AirVideoCamera reports its API
     * 9 path the answer is always portrait. Otherwise the listed device IDs are landscape, and any
     * other device defers to AirVideoPreview.checkLandscapeMode.
     */
    public static boolean checkLandscapeMode()
    {
        if (AirVideoCamera.isEnableAPI9() == true) {
            return false;
        } else {
            switch (AirDeviceManager.getInstance().getDeviceID()) {
            case AirDeviceManager.DEVICE.SKY_MIRACH_LGT:
            case 24590:
            case 24591:
            case 24592:
                return true;
            default:
                if (AirVideoPreview.checkLandscapeMode()) {
                    return true;
                }
                break;
            }
        }
        return false;
    }
}
