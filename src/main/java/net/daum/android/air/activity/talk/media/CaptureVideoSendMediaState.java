/*
 * Drives the send flow for a newly recorded video. It uses the system recorder on SDK 8 and above
 * and the app's own recorder otherwise or when no system recorder exists. Both recorders report
 * under request 4100. A system recording is sent at once, while an in-app recording first goes to
 * a confirm-mode player (request 4102), where the user can send, discard or record again.
 */
package net.daum.android.air.activity.talk.media;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.provider.MediaStore;

import net.daum.android.air.activity.multimedia.VideoPlayerActivity;
import net.daum.android.air.activity.multimedia.VideoRecorderActivity;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.common.FileUtils;

public final class CaptureVideoSendMediaState extends SendMediaState {

    /**
     * Also switched to false at runtime when the system recorder cannot be started, so the result
     * branch below follows the recorder that was actually launched.
     */
    private boolean mUsingDefaultRecorder = AirDeviceManager.getInstance().getSDKVersion() >= 8 ? true : false;
    private String mVideoFilePath;
    private String mVideoContent;

    public CaptureVideoSendMediaState(SendMediaActivity activity, String gid) {
        super(activity, gid);
    }

    @Override
    public void doAction() {
        captureVideo();
    }

    @Override
    public void processResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

        case 4100:
            if (resultCode == Activity.RESULT_OK) {
                // The system recorder is given no output path, so the path comes from the returned
                // content URI when it can be converted; otherwise the generated path from
                // captureVideo is kept.
                if (mUsingDefaultRecorder) {
                    if (data != null && data.getData() != null) {
                        String convertedPath = FileUtils.convertImageContentUriToFilePath(getActivity(), data.getData());
                        if (convertedPath != null) {
                            mVideoFilePath = convertedPath;
                        }
                    }

                    // System recordings skip the preview and are sent as soon as the recorder
                    // returns OK.
                    sendVideo();
                } else {
                    // The in-app recorder writes to mVideoFilePath, so only the empty content
                    // needs setting before the confirm player opens.
                    mVideoContent = "";
                    showVideo();
                }
            } else {
                getActivity().finish();
            }
            break;
        case 4102:

            if (resultCode == 100) {
                sendVideo();
            } else if (resultCode == 101) {
                getActivity().finish();
            } else {
                // Any result other than 100 or 101 from the player records again to the same path.
                recaptureVideo();
            }
            break;

        }
    }

    private void captureVideo() {
        mVideoFilePath = FileUtils.generateVideoFilePath();
        recaptureVideo();
    }

    private void recaptureVideo() {
        if (mUsingDefaultRecorder) {
            Intent videoCaptureIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
            // Limits for the system recorder: 300 seconds, high quality (1), and a maximum size in
            // bytes of 208666624, which is 199 × 1024 × 1024.
            videoCaptureIntent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 300);
            videoCaptureIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            videoCaptureIntent.putExtra(MediaStore.EXTRA_SIZE_LIMIT, 208666624L);
            try {
                getActivity().startActivityForResult(videoCaptureIntent, 4100);
                return;
            } catch (ActivityNotFoundException e) {
                // Once the system recorder is found missing, the flag stays false, so later
                // retakes go straight to the in-app recorder.
                mUsingDefaultRecorder = false;
            }
        }

        // If the default recorder is not used or not available, use our recorder
        Intent videoRecorderIntent = new Intent(getActivity(), VideoRecorderActivity.class);
        // The in-app recorder is told which path to write to.
        videoRecorderIntent.putExtra("FILE_PATH", mVideoFilePath);
        getActivity().startActivityForResult(videoRecorderIntent, 4100);
        return;

    }

    private void showVideo() {
        VideoPlayerActivity.invokeActivityByConfirmMode(getActivity(), 4102, mVideoFilePath, mVideoContent);
    }

    private void sendVideo() {
        sendMedia(getGid(), 2, mVideoFilePath, mVideoContent);
        getActivity().finish();
    }
}
