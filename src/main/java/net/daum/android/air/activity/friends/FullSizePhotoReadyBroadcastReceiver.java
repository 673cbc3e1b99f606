/*
 * Waits for a broadcast announcing a full-size profile photo, and when its URI extra matches the
 * URI stored by setAdditionalInfo, loads the photo at the stored local path into the gallery view
 * or the plain image view. One of the setAdditionalInfo overloads must run before the broadcast,
 * since onReceive reads only those fields. The progress view and gallery panel spinner are hidden
 * on every broadcast with the matching action, whether or not the URI matched.
 */
package net.daum.android.air.activity.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.Display;
import android.view.View;
import android.widget.ImageView;

import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryIndividualPanel;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.WasMediaManager;

public class FullSizePhotoReadyBroadcastReceiver extends BroadcastReceiver {
  private static final String FILTER = "mypeople";
  private static final boolean TR_LOG = false;

  /**
   * Each overload fills a different subset of these fields, and a later call overwrites the path
   * and URI but keeps views set by another overload.
   */
  private String mPhotoLocalPath;
  private String mPhotoUri;
  private ImageView mImageView;
  private View mPhotoProgress;
  private Display mDisplay;
  
  private GalleryImageView mGalleryView;  // 갤러리 뷰용
  private ImageGalleryIndividualPanel mImagePanel;
  
  /**
   * The context is not kept; only the display is stored, to be passed to the photo loader.
   */
  public FullSizePhotoReadyBroadcastReceiver(Context context, Display display) {
    mDisplay = display;
  }
  
  /**
   * 프로파일 하단의 이미지용(동일 프로필에 한해, 동일 이미지 View에 대해서만 업데이트)
   * @param photoLocalPath
   * @param photoUri
   * @param imageView
   * @param photoProgress
   */
  public void setAdditionalInfo(String photoLocalPath, String photoUri, ImageView imageView, View photoProgress) {
    mPhotoLocalPath = photoLocalPath;
    mPhotoUri = photoUri;
    mImageView = imageView;
    mPhotoProgress = photoProgress;
  }

  /**
   * 이미지 갤러리(스와이프)용(동일 프로필에 한해, 동일 이미지 View에 대해서만 업데이트)
   * @param photoLocalPath
   * @param photoUri
   * @param galleryView
   * @param panel
   */
  public void setAdditionalInfo(String photoLocalPath, String photoUri, GalleryImageView galleryView, ImageGalleryIndividualPanel panel) {
    mPhotoLocalPath = photoLocalPath;
    mPhotoUri = photoUri;
    mGalleryView = galleryView;
    mImagePanel = panel;
  }

  /**
   * 갤러리 이미지뷰용(동일 프로필에 한해, 동일 이미지 View에 대해서만 업데이트)
   * @param photoLocalPath
   * @param photoUri
   * @param galleryView
   */
  public void setAdditionalInfo(String photoLocalPath, String photoUri, GalleryImageView galleryView) {
	mPhotoLocalPath = photoLocalPath;
	mPhotoUri = photoUri;
	mGalleryView = galleryView;
  }

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      if (intent.getAction().equals("net.daum.air.PROFILE_FULLSIZE_PHOTO_READY")) {
        String photoUri = intent.getStringExtra("FULLSIZE_PHOTO_URI");
        if (ValidationUtils.isSame(mPhotoUri, photoUri) == true) {
          // When both views are set, the gallery view takes precedence, and nothing loads if the
          // local path is empty.
          if(mGalleryView != null && ValidationUtils.isEmpty(mPhotoLocalPath) == false){
          	WasMediaManager.getInstance().loadAndSetFullSizeProfilePhoto(mDisplay, mPhotoLocalPath, mGalleryView);
          }
          else if (mImageView != null && ValidationUtils.isEmpty(mPhotoLocalPath) == false) {
            WasMediaManager.getInstance().loadAndSetFullSizeProfilePhoto(mDisplay, mPhotoLocalPath, mImageView);
          }
        }
        // Runs outside the URI check, so a photo-ready broadcast for another URI also hides the
        // progress indicators.
        if (mPhotoProgress != null) {
          mPhotoProgress.setVisibility(View.GONE);
        }
        if( mImagePanel != null){
        	mImagePanel.hideProgressBar();
        }
      }
    }
  }

}
