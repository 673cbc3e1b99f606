/*
 * Drives the send flow for a newly taken photo: launch the camera, show the shot in a preview
 * gallery, then send or retake it. doAction picks a fresh file path, saves it in preferences and
 * starts the camera with that path as output. processResult first restores the path from
 * preferences if the field is empty, then handles the camera result (request 4097) and the preview
 * result (request 4099). Cancelling or abandoning at either step deletes the temporary file and
 * finishes the host activity, while sending keeps the file and clears the saved path.
 */
package net.daum.android.air.activity.talk.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.multimedia.mediastore.preview.SendPreviewImageGalleryActivity;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;

public class CaptureImageSendMediaState extends SendMediaState {

    public CaptureImageSendMediaState(SendMediaActivity activity, String gid) {
        super(activity, gid);
        // Field initializers run after super() and before this statement, so the empty list set
        // here is what the state starts with.
        mediaFileList = new ArrayList<AirMedia>();
    }

    private static final boolean TR_LOG = false;
    
    private String mImageFilePath = null;
    private ArrayList<AirMedia> mediaFileList = null;
    
    @Override
    public void doAction() {
        captureImage();
    }

    @Override
    public void processResult(int requestCode, int resultCode, Intent data) {
        
        // Restoring first lets both result branches work after the host activity was recreated and
        // this object's fields were lost while the camera or preview was in front.
        restoreCaptureImageInfo();
        
        switch (requestCode) {
        
            case 4097:
                if(resultCode == Activity.RESULT_OK){
                    
                    
                    // on such devices the taken photo is located through the returned data
                    if(AirDeviceManager.getInstance().isAbnormalPhotoTakingDevice()){
                        String filePath = FileUtils.convertImageContentUriToFilePath(getActivity().getApplicationContext(), data.getData());
                        if(filePath != null)
                        {
                            mImageFilePath = filePath;
                        }
                    }
                    
                    // Each capture replaces the list with exactly one item, so the preview always
                    // shows only the latest photo.
                    mediaFileList.clear();
                    mediaFileList.add(new AirMedia(mImageFilePath));
                    
                    showImage();
                    
                } else {
                    // A camera cancel deletes the photo file, which may be partly written, and
                    // clears the saved path before closing.
                    deleteCaptureTemporaryFile();
                    getActivity().finish();
                }
                break;
            case 4099:
                // Result 100 sends the list returned by the preview, 101 discards the photo and
                // closes, and any other result reopens the camera.
                if(resultCode == 100)
                {
                    mediaFileList = data.getParcelableArrayListExtra("MEDIA_FILE_LIST");
                    sendImage();
                }
                else if(resultCode == 101)
                {
                    deleteCaptureTemporaryFile();
                    getActivity().finish();
                }
                else 
                {
                    // A retake reuses the same file path, so the new photo is written over the
                    // previous one.
                    recaptureImage();
                }
                break;
        }
    }

    private void captureImage() {
        // The path is saved before the camera starts so that restoreCaptureImageInfo can recover
        // it in processResult.
        mImageFilePath = FileUtils.generateImageFilePath();
        saveCaptureImageInfo(mImageFilePath);
        recaptureImage();
    }

    private void recaptureImage() {
        try {
            Intent imageCaptureIntent = new Intent("android.media.action.IMAGE_CAPTURE");
            File imageFile = new File(mImageFilePath);
            imageCaptureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
            
            getActivity().startActivityForResult(imageCaptureIntent, 4097);
            
            AirLaunchManager.getInstance().setIgnoreKey(getActivity().getIntent());
        } catch (ActivityNotFoundException e) {
            // With no camera app to handle the intent, the saved path is cleaned up, a toast is
            // shown and the host activity finishes.
            deleteCaptureTemporaryFile();
            AirToastManager.showToastMessageCustom(R.string.error_toast_not_exist_take_photo, Toast.LENGTH_SHORT);
            getActivity().finish();
        }
    }
    
    private void showImage(){
        SendPreviewImageGalleryActivity.invokeActivity(getActivity(), 4099, mediaFileList);
    }
    
    private void sendImage(){
        // The saved path is cleared but the file is kept, because it is the image being sent.
        clearCaptureImageInfo();
        
        this.sendMediaList(getGid(), 1, mediaFileList);
        getActivity().finish();
    }
    
    private void saveCaptureImageInfo(String imagePath) {
        AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
        preferenceManager.setLastAttachFileUri(imagePath);
    }
    
    private void restoreCaptureImageInfo() {
        // The stored path is only used when the field is empty, so a path already set on this
        // object, including one taken from the returned data, is not overwritten.
        if (ValidationUtils.isEmpty(mImageFilePath)) {
            AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
            String lastCaptureImagePath = preferenceManager.getLastAttachFileUri();
            
            if (!ValidationUtils.isEmpty(lastCaptureImagePath)) {
                mImageFilePath = lastCaptureImagePath;
            }
        }
    }
    
    private void clearCaptureImageInfo() {
        saveCaptureImageInfo("");
    }
    
    private void deleteCaptureTemporaryFile() {
        if (mImageFilePath != null) {
            FileUtils.deleteFile(mImageFilePath);
        }
        clearCaptureImageInfo();
    }
}
