/*
 * Decodes one image file downsampled to fit the display, rotates it, optionally crops it, and
 * gives the result to a GalleryImageView as an AsyncTask. doInBackground returns a code that
 * onPostExecute acts on: 0 success, 4 canceled, 6 out of memory, 7 decode failure or other error.
 * A request counts as canceled when the view's tag no longer equals this task's file path, which
 * is checked before work, mid-work and at delivery. An optional busy popup opens in onPreExecute
 * and closes in onPostExecute.
 */
package net.daum.android.air.activity.multimedia.mediastore.preview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.util.FloatMath;
import android.view.Display;
import android.widget.Toast;

import java.lang.ref.WeakReference;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;

/**
 * <p>
 * 이미지 화질 낮춤, 회전, 크롭 등을 적용한 최종 이미지를 생성합니다. <br/>
 * </p>
 * */
public final class RenderImageTask extends AsyncTask<Void, Void, Integer> {
    private static final boolean TR_LOG = false;
    
    /**
     * Weak so the task does not keep the view alive; a collected view means no cancellation check
     * and no delivery.
     */
    private WeakReference<GalleryImageView> mContentView;
    private BaseActivity mActivity;
    private String mImageFilePath;
    private Bitmap mProcessedBitmap;
    private boolean mLoadingPopup;
    /**
     * -1 means read the rotation from the file's orientation data; any other value is used as
     * given.
     */
    private int mRotate;
    /**
     * Must not be null; a zero width or height means no crop.
     */
    private Rect mCropRange;
    
    private boolean mIsCanceled;
    
    public RenderImageTask(BaseActivity activity, GalleryImageView imageView, String imageFilePath, boolean loadingPopup, int rotate,
            Rect cropRange) {
        
        mActivity = activity;
        mContentView = new WeakReference<GalleryImageView>(imageView);
        mImageFilePath = imageFilePath;
        mLoadingPopup = loadingPopup;
        mRotate = rotate;
        mCropRange = cropRange;
    }
    
    @Override
    protected void onPreExecute() {
        // 팝업을 띄워야 한다면 팝업을 띄운다.
        if (mLoadingPopup == true) {
            mActivity.beginBusy(R.string.loading_photo);
        }
    }
    
    @Override
    protected Integer doInBackground(Void... params) {
        int result = 0;
        
        mIsCanceled = isCanceledNow();
        if (mIsCanceled == true) {
            // Returning 4 leaves mIsCanceled true, so onPostExecute shows nothing.
            return 4;
        }
        
        try {
            // 샘플 크기 계산에 필요한 화면 크기를 구한다.
            Display dp = mActivity.getWindowManager().getDefaultDisplay();
            int DISPLAY_MAX_WIDTH = dp.getWidth();
            int DISPLAY_MAX_HEIGHT = dp.getHeight();
            
            // 현재 이미지의 크기를 파악한다.
            BitmapFactory.Options opt = new BitmapFactory.Options();
            // Only reads the image size; no pixels are decoded in this pass.
            opt.inJustDecodeBounds = true;
            
            PhotoUtils.decodeFile(mImageFilePath, opt);
            // Example: a 4000x3000 image on a 720x1280 display gives widthScale=ceil(3000/1280)=3
            // and heightScale=ceil(4000/720)=6, so inSampleSize becomes 6, the larger of the two.
            int widthScale = (int) FloatMath.ceil((float) opt.outHeight / (float) DISPLAY_MAX_HEIGHT);
            int heightScale = (int) FloatMath.ceil((float) opt.outWidth / (float) DISPLAY_MAX_WIDTH);
            // The full-size width is kept because the crop step needs the ratio between the
            // original and the decoded bitmap.
            int beforeSampleSizeWidth = opt.outWidth;
            
            // width, height는 그대로 둔 상태에서 한번에 비트맵을 로딩하기 위해 로딩 시 inSampleSize 설정을 한다.
            if (widthScale > 1 || heightScale > 1) {
                if (widthScale > heightScale) {
                    opt.inSampleSize = widthScale;
                } else {
                    opt.inSampleSize = heightScale;
                }
            }
            
            // 작업이 취소되었는지 확인한다.
            mIsCanceled = isCanceledNow();
            if (mIsCanceled == true) {
                return 4;
            }
            
            // 샘플링된 이미지를 디코딩한다.
            opt.inJustDecodeBounds = false;
            // RGB_565 uses two bytes per pixel, half the memory of the default ARGB_8888.
            opt.inPreferredConfig = Bitmap.Config.RGB_565;
            
            Bitmap temp = BitmapFactory.decodeFile(mImageFilePath, opt);
            if (temp == null) {
                result = 7;
                return result;
            }
            
            // 회전 값이 -1이면 이미지 파일의 회전 정보를 사용한다.
            int rotate = (mRotate == -1) ? PhotoUtils.getMediaOrientation(
                    mActivity, mImageFilePath) : mRotate;
                    result = 0;
                    
                    mProcessedBitmap = PhotoUtils.rotate(temp, rotate);
                    
                    // 지정한 영역이 있다면 지정한 영역을 적용한다.
                    if (!(mCropRange.width() == 0 || mCropRange.height() == 0)) {
                        // The original width is divided by the decoded side that came from it:
                        // after a 90 or 270 rotation that side is the height. Example: 4000 wide
                        // decoded to 1000 gives 4.
                        int shrinkRate = 0;
                        if (rotate == 90 || rotate == 270) {
                            shrinkRate = beforeSampleSizeWidth / mProcessedBitmap.getHeight();
                        } else {
                            shrinkRate = beforeSampleSizeWidth / mProcessedBitmap.getWidth();
                        }
                        mProcessedBitmap = PhotoUtils.cropBitmap(mProcessedBitmap, mCropRange, shrinkRate);
                    }
        } catch (OutOfMemoryError e) {
            result = 6;
        } catch (Exception e) {
            result = 7;
        } catch (Error e) {
            result = 7;
        }
        
        return result;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
        
        if (mLoadingPopup == true) {
            mActivity.endBusy();
        }
        
        // Cancellation is checked again here because the view may have been given another file
        // while the task ran.
        if (mIsCanceled == false && isCanceledNow() == false) {
            if (result == 0) {
                if (mContentView != null) {
                    GalleryImageView ImageView = mContentView.get();
                    if (ImageView != null) {
                        ImageView.setImage(mProcessedBitmap);
                    }
                }
            } else if (result == 7) {
                if (mLoadingPopup == true) {
                    AirToastManager.showToastMessageCustom(R.string.error_message_file_does_not_exist,
                            Toast.LENGTH_LONG);
                }
            } else {
                AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory,
                        Toast.LENGTH_LONG);
            }
        }
        
    }
    
    /**
     * Returns true only when the view is still alive, both its tag and the file path are
     * non-empty, and they differ; the tag must be a String.
     */
    private boolean isCanceledNow() {
        boolean result = false;
        
        if (mContentView != null) {
            GalleryImageView ImageView = mContentView.get();
            if (ImageView != null) {
                String tag = (String) ImageView.getTag();
                if (ValidationUtils.isEmpty(tag) == false
                        && ValidationUtils.isEmpty(mImageFilePath) == false) {
                    
                    if (tag.equals(mImageFilePath) == false) {
                        result = true;
                    } else {
                        result = false;
                    }
                }
            }
        }
        
        return result;
    }
}
