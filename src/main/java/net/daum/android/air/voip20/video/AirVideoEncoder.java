/*
 * Turns camera preview frames into JPEG bytes and decodes compressed image bytes back into
 * bitmaps. initialize creates a single instance, which is reached through the static setters and
 * getInstance. setSourceResolution and setTargetResolution each end by recomputing whether frames
 * must be shrunk. encodeImage converts a YUV420SP frame to pixels and builds an RGB_565 bitmap. It
 * then optionally resizes, rotates and mirrors the bitmap, where each step recycles the bitmap it
 * was given, and writes a JPEG at the chosen quality. AirVideoPreview writes the static
 * mConvertOption and mRotateDegree, and every encoded frame reads them.
 */
package net.daum.android.air.voip20.video;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.io.ByteArrayOutputStream;

import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.voip20.AirVoipVideoManager;
import net.daum.android.air.voip20.mVoIPJNIWrapper;

public class AirVideoEncoder
{
    private static final String TAG = AirVideoEncoder.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private static final String FILTER = "TEST";

    public static final int CONVERT_IMAGE_ROTATE = 1;
    public static final int CONVERT_IMAGE_MIRROR = 2;

    /**
     * Guards the static setters and size getters; while false they return false or 0 and change
     * nothing.
     */
    private static boolean bInitialized = false;
    /**
     * Minimum excess, in pixels, of source over target in either dimension before frames are
     * resized.
     */
    private static final int STRETCH_GAP = 80;

    /**
     * Bit flags CONVERT_IMAGE_ROTATE and CONVERT_IMAGE_MIRROR. encodeImage tests each bit
     * separately, so both can apply to one frame, with rotation done first.
     */
    public static int mConvertOption = 0;
    /**
     * Degrees passed to rotateBitmap when the rotate bit is set.
     */
    public static int mRotateDegree = 0;

    private static AirVideoEncoder instance = null;

    private int sourceWidth;
    private int sourceHeight;

    private int targetWidth;
    private int targetHeight;
    /**
     * JPEG quality for Bitmap.compress. It is 40 after initialize. setTargetResolution then sets
     * 40 when both peers are on Wi-Fi and 70 otherwise.
     */
    private int targetCompress;

    /**
     * Written only by setStretchEnalbe; encodeImage resizes to the target size only while this is
     * true.
     */
    private boolean bStretch;
    /**
     * Reused pixel buffer of sourceWidth * sourceHeight ints, reallocated when the source size
     * changes.
     */
    private int[] mARGB8888 = null;

    /**
     * Affine matrix that negates x, flipping an image left to right.
     */
    private float[] m_MirrorY = {
        -1, 0, 0,
        0, 1, 0,
        0, 0, 1
    };

    private Matrix  m_matrixMirrorY = new Matrix();

    public AirVideoEncoder()
    {
        m_matrixMirrorY.setValues(m_MirrorY);
    }

    /**
     * Only the first call after start or after unInitialize creates the instance; later calls keep
     * the existing one and its settings. AirVideoPreview reads getInstance in its constructor, so
     * this must run before that view is built.
     */
    public static void initialize(Context context)
    {
        if (!bInitialized)
        {
            instance = new AirVideoEncoder();
            instance.targetCompress = 40;
            bInitialized = true;
        }
    }

    public static void unInitialize()
    {
        if (bInitialized)
        {
            instance = null;
            bInitialized = false;
        }
    }

    /**
     * Returns null before initialize or after unInitialize.
     */
    public static AirVideoEncoder getInstance()
    {
        return instance;
    }

    /**
     * Expects data to be a YUV420SP frame of sourceWidth by sourceHeight. The resize, rotate and
     * mirror helpers may hand back a new bitmap and recycle the one they received, so only the
     * latest reference is used. A null at any step skips the rest and leaves compOS untouched.
     */
    public void encodeImage(byte[] data, ByteArrayOutputStream compOS)
    {
        if (mARGB8888 == null)
        {
            mARGB8888 = new int[sourceWidth * sourceHeight];
        }

        AirVideoColorConvert.decodeYUV420SP(mARGB8888, data, sourceWidth, sourceHeight);

        Bitmap bitmap = PhotoUtils.createBitmap(mARGB8888, sourceWidth, sourceHeight, Bitmap.Config.RGB_565);
        if (bitmap != null && bStretch)
            bitmap = resizeBitmap(bitmap, targetWidth, targetHeight);
        if (bitmap != null && (mConvertOption & CONVERT_IMAGE_ROTATE) == CONVERT_IMAGE_ROTATE)
            bitmap = rotateBitmap(bitmap, mRotateDegree);
        if (bitmap != null && (mConvertOption & CONVERT_IMAGE_MIRROR) == CONVERT_IMAGE_MIRROR)
            bitmap = mirrorBitmap(bitmap);

        if (bitmap != null)
        {
            // Clears earlier output so compOS holds only this frame's JPEG.
            compOS.reset();
            bitmap.compress(Bitmap.CompressFormat.JPEG, targetCompress, compOS);
            PhotoUtils.recycleBitmap(bitmap);
        }
    }
    /**
     * Decodes len bytes of compressed image data. With bRotate the result is turned 90 degrees
     * counter-clockwise, and the unrotated bitmap is recycled.
     */
    public Bitmap decodeImage(byte[] data, int len, boolean bRotate)
    {
        Bitmap bitmap = PhotoUtils.decodeByteArray(data, 0, len, null);
        if (bRotate == true && bitmap != null)
        {
            bitmap = rotateBitmap(bitmap, -90);
        }
        return bitmap;
    }


    /**
     * Reallocates the pixel buffer only when the size changes or none exists yet. It then
     * recomputes the stretch flag against the current target.
     */
    public static boolean setSourceResolution(int width, int height)
    {
        if (!bInitialized) return false;

        if (instance.mARGB8888 == null || instance.sourceWidth != width || instance.sourceHeight != height)
        {
            instance.sourceWidth = width;
            instance.sourceHeight = height;

            instance.mARGB8888 = new int[instance.sourceWidth * instance.sourceHeight];
        }

        setStretchEnalbe();
        return true;
    }

    public static int getSourceWidth()
    {
        if (!bInitialized) return 0;
        return instance.sourceWidth;
    }

    public static int getSourceHeight()
    {
        if (!bInitialized) return 0;
        return instance.sourceHeight;
    }

    /**
     * Picks the encoded frame size and JPEG quality from both peers' network types. When both are
     * on Wi-Fi it uses 240x320 at the 320 step or 144x176 otherwise; in any other case it uses
     * 72x96 at quality 70. bRotate swaps width and height so the target matches the camera frame's
     * orientation, because frames are resized before any rotation. For example, Wi-Fi, the 320
     * step and bRotate give 320x240.
     */
    public static boolean setTargetResolution(boolean bRotate)
    {
        if (!bInitialized) return false;

        int width;
        int height;

        if (mVoIPJNIWrapper.JNIgetMyNetworkType() == mVoIPJNIWrapper.CALL_NETWORK_WIFI &&
            mVoIPJNIWrapper.JNIgetPeerNetworkType() == mVoIPJNIWrapper.CALL_NETWORK_WIFI)
        {
            if (AirVoipVideoManager.getPreviewResolutionStep() == AirVoipVideoManager.VIDEO_IMG_SIZE_320)
            {
                if (bRotate)
                {
                    width = AirVideoPreview.RES_HIGH_HEIGHT;
                    height = AirVideoPreview.RES_HIGH_WIDTH;
                }
                else
                {
                    width = AirVideoPreview.RES_HIGH_WIDTH;
                    height = AirVideoPreview.RES_HIGH_HEIGHT;
                }
                instance.targetCompress = 40;
            }
            else
            {
                if (bRotate)
                {
                    width = AirVideoPreview.RES_LOW_HEIGHT;
                    height = AirVideoPreview.RES_LOW_WIDTH;
                }
                else
                {
                    width = AirVideoPreview.RES_LOW_WIDTH;
                    height = AirVideoPreview.RES_LOW_HEIGHT;
                }
                instance.targetCompress = 40;
            }
        }
        else
        {
            if (bRotate)
            {
                width = AirVideoPreview.RES_3G_HEIGHT;
                height = AirVideoPreview.RES_3G_WIDTH;
            }
            else
            {
                width = AirVideoPreview.RES_3G_WIDTH;
                height = AirVideoPreview.RES_3G_HEIGHT;
            }
            instance.targetCompress = 70;
        }

        instance.targetWidth = width;
        instance.targetHeight = height;

        setStretchEnalbe();
        return true;
    }

    public static void setStretchEnalbe()
    {
        if (!bInitialized) return;

        instance.bStretch = false;
        // Stretch only when the source is larger than the target by at least STRETCH_GAP
        if (instance.sourceWidth > instance.targetWidth || instance.sourceHeight > instance.targetHeight)
        {
            // For example, a 176x144 source with a 144x176 target differs by 32 in width, so no
            // stretch. A 320x240 source with a 96x72 target differs by 224, so it stretches.
            if (instance.sourceWidth - instance.targetWidth >= STRETCH_GAP || instance.sourceHeight - instance.targetHeight >= STRETCH_GAP)
            {
                instance.bStretch = true;
            }
        }
    }

    /**
     * Returns a new bitmap rotated by deg degrees and recycles bmOrg, so callers must drop the
     * original. For 90 or 270 degrees the width and height trade places.
     */
    public Bitmap rotateBitmap(Bitmap bmOrg, int deg)
    {
        int width = bmOrg.getWidth();
        int height = bmOrg.getHeight();

// create a matrix object
        Matrix matrix = new Matrix();
// rotate the Bitmap
        matrix.postRotate(deg);
        Bitmap bmRotate = PhotoUtils.createBitmap(bmOrg, 0, 0, width, height, matrix, false);
        PhotoUtils.recycleBitmap(bmOrg);

        return bmRotate;
    }

    /**
     * Only shrinks: a bitmap that already fits within desiredWidth by desiredHeight is returned as
     * is and not recycled. Otherwise the smaller of the two ratios scales both axes to keep the
     * aspect ratio. For example, 176x144 into 96x72 gives ratios 0.545 and 0.5, so 0.5 is used and
     * the result is 88x72.
     */
    public Bitmap resizeBitmap(Bitmap bmOrg, int desiredWidth, int desiredHeight)
    {
        int width = bmOrg.getWidth();
        int height = bmOrg.getHeight();

        Matrix matrix = new Matrix();
        Bitmap bmResize;
        if (width <= desiredWidth && height <= desiredHeight)
        {
            bmResize = bmOrg;
        }
        else
        {
            float scaleWidth   = ((float)desiredWidth)  / width;
            float scaleHeight  = ((float)desiredHeight) / height;
            float scaleRate    = scaleWidth >= scaleHeight ? scaleHeight : scaleWidth;
            matrix.postScale(scaleRate, scaleRate);

            bmResize = PhotoUtils.createBitmap(bmOrg, 0, 0, width, height, matrix, false);
            PhotoUtils.recycleBitmap(bmOrg);
        }
        return bmResize;
    }

    /**
     * Applies the left-right flip matrix into a fresh bitmap and recycles bmOrg.
     */
    public Bitmap mirrorBitmap(Bitmap bmOrg)
    {
        int width = bmOrg.getWidth();
        int height = bmOrg.getHeight();

        Matrix matrix = new Matrix();
        matrix.postConcat(m_matrixMirrorY);

        Bitmap bmMirror = PhotoUtils.createBitmap(bmOrg, 0, 0, width, height, matrix, false);
        PhotoUtils.recycleBitmap(bmOrg);

        return bmMirror;
    }
}
