/*
 * Sends images chosen from the device gallery. It reuses the capture-image state only as a base
 * type: both of its entry points are replaced, so no camera step runs. doAction opens the folder
 * picker under request 4098. On result 202 the returned list is sent as media type 1 and the host
 * activity finishes; an empty list shows a toast and reopens the picker, and any other result just
 * finishes.
 */
package net.daum.android.air.activity.talk.media;

import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreFolderPickerActivity;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.domain.AirMedia;

public final class PickImageSendMediaState extends CaptureImageSendMediaState {

    public PickImageSendMediaState(SendMediaActivity activity, String gid) {
        super(activity, gid);
    }

    /**
     * A separate field from the private list in CaptureImageSendMediaState, which this subclass
     * cannot reach.
     */
    private ArrayList<AirMedia> mediaFileList = null;
    
    @Override
    public void doAction() {
        pickImage();
    }

    @Override
    public void processResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 4098:
            if(resultCode == 202){
                mediaFileList = data.getParcelableArrayListExtra("MEDIA_FILE_LIST");
                // A missing or empty selection counts as a failed pick, so the user is sent back
                // to the picker and does not exit.
                if (mediaFileList != null && mediaFileList.size() > 0)
                {
                    sendImages();
                } else
                {
                    AirToastManager.showToastMessageCustom(R.string.error_toast_cannot_send_picture, Toast.LENGTH_SHORT);
                    pickImage();
                }
            } else {
                getActivity().finish();
            }
            break;
        }
    }

    private void pickImage() {
        MediaStoreFolderPickerActivity.invokeActivity(getActivity(), 0, 10, 4098, true);
    }
 
    private void sendImages(){
        
        this.sendMediaList(getGid(), 1, mediaFileList);
        getActivity().finish();
    }
}
