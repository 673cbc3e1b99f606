/*
 * Sends one secret image chosen from the gallery. doAction opens the folder picker under request
 * 4353. On result 202 the chosen list and the display time are read back, then sent as a secret
 * media list of type 36 before the host activity finishes. An empty selection shows a toast and
 * reopens the picker, and any other result finishes the activity.
 */
package net.daum.android.air.activity.talk.media;

import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreFolderPickerActivity;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirSecretMessage;

public final class PickSecretImageSendMediaState extends SendMediaState {

    public PickSecretImageSendMediaState(SendMediaActivity activity, String gid) {
        super(activity, gid);
    }

    private ArrayList<AirMedia> mediaFileList = null;
    private int mSecretShowTime = AirSecretMessage.TIME_DEFAULT_SEC;
    
    @Override
    public void doAction() {
        pickImage();
    }

    @Override
    public void processResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 4353:
            if(resultCode == 202){
                mediaFileList = data.getParcelableArrayListExtra("MEDIA_FILE_LIST");
                // Falls back to the default display time when the picker returns none, and this
                // value is read before the list is checked, so a retry starts with the last value
                // read.
                mSecretShowTime = data.getIntExtra("SECRET_SHOW_TIME", AirSecretMessage.TIME_DEFAULT_SEC);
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
        // Same picker as for normal images but limited to one item, with an extra trailing flag
        // set.
        MediaStoreFolderPickerActivity.invokeActivity(getActivity(), 0, 1, 4353, true, true);
    }
 
    private void sendImages(){
        // The display time goes with the media list so the receiver's view of the image is
        // time-limited as the sender chose.
        this.sendSecretMediaList(getGid(), 36, mediaFileList, mSecretShowTime);
        getActivity().finish();
    }
}
