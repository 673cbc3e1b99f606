/*
 * Sends one video chosen from the gallery. doAction opens the folder picker under request 4101,
 * and the first returned item's file path becomes the video to send. Result 201 first opens a
 * confirm-mode player under request 4102, while result 202 sends at once. The player's result then
 * sends (100), closes (101), or reopens the picker (anything else).
 */
package net.daum.android.air.activity.talk.media;

import android.content.Intent;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.multimedia.VideoPlayerActivity;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreFolderPickerActivity;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;

public final class PickVideoSendMediaState extends SendMediaState {

    private String mVideoFilePath;
    private String mVideoContent;

    public PickVideoSendMediaState(SendMediaActivity activity, String gid) {
        super(activity, gid);
    }

    @Override
    public void doAction() {
        pickVideo();
    }

    @Override
    public void processResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 4101:
            // Result 201 goes through the confirm player before sending, unlike 202 below.
            if (resultCode == 201) {
                ArrayList<AirMedia> list = data.getParcelableArrayListExtra("MEDIA_FILE_LIST");

                if (list == null || list.size() <= 0) {
                    AirToastManager.showToastMessageCustom(R.string.error_toast_cannot_send_video, Toast.LENGTH_SHORT);
                    pickVideo();
                    return;
                } else {
                    // Only the first item of the returned list is used, and a blank path counts as
                    // an unsupported media type and ends the flow.
                    mVideoFilePath = list.get(0).getFilepath();
                    mVideoContent = "";
                    if (ValidationUtils.isEmpty(mVideoFilePath)) {
                        AirToastManager.showToastMessageCustom(R.string.error_toast_unsupported_media_type, Toast.LENGTH_SHORT);
                        getActivity().finish();
                        return;
                    }

                    showVideos();
                }
            } else if (resultCode == 202) {
                // Result 202 runs the same checks as 201 but sends right away with no confirm
                // step.
                ArrayList<AirMedia> list = data.getParcelableArrayListExtra("MEDIA_FILE_LIST");

                if (list == null || list.size() <= 0) {
                    AirToastManager.showToastMessageCustom(R.string.error_toast_cannot_send_video, Toast.LENGTH_SHORT);
                    pickVideo();
                    return;
                } else {
                    mVideoFilePath = list.get(0).getFilepath();
                    mVideoContent = "";
                    if (ValidationUtils.isEmpty(mVideoFilePath)) {
                        AirToastManager.showToastMessageCustom(R.string.error_toast_unsupported_media_type, Toast.LENGTH_SHORT);
                        getActivity().finish();
                        return;
                    }

                    sendVideos();
                }
            } else {
                getActivity().finish();
            }
            break;
        case 4102:
            if (resultCode == 100) {
                sendVideos();
            } else if (resultCode == 101) {
                getActivity().finish();
            } else {
                // Declining in the player goes back to the gallery picker, not to a recorder.
                pickVideo();
            }
            break;
        }
    }

    private void pickVideo() {
        MediaStoreFolderPickerActivity.invokeActivity(getActivity(), 1, 1, 4101, true);
    }

    private void sendVideos() {
        sendMedia(getGid(), 2, mVideoFilePath, mVideoContent);
        getActivity().finish();
    }

    private void showVideos() {
        VideoPlayerActivity.invokeActivityByConfirmMode(getActivity(), 4102, mVideoFilePath, mVideoContent);
    }
}
