/*
 * Renders an incoming video file message on top of the shared media row binding. It shows a
 * progress bar when one is needed and a video file icon, and tapping the media icon plays the
 * video through playVideo.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

class FromVideoTalkRowState extends FromMediaTalkRowState {
    
    public FromVideoTalkRowState(TalkActivity activity) {
        super(activity);
    }
    
    @Override
    public void bind(TalkRow row, AirMessage msg, boolean isDeleteMode) {
        super.bind(row, msg, isDeleteMode);
        
        TalkRowUIHolder uiHolder = row.getUIHolder();
        
        ProgressBar progressBar = getProgressBarIfNeeded(msg);
        if (progressBar != null) {
            uiHolder.showFromProgressBar(progressBar);
        }

        uiHolder.mFromMediaContentField.setVisibility(View.VISIBLE);
        uiHolder.mFromMediaContentField.setImageResource(R.drawable.talk_ico_file_video);        
        // The subtext is shown only when getPcOnlyContentWithDeviceRunnable returns non-empty
        // text; otherwise that field is left unchanged here.
        if (!ValidationUtils.isEmpty(msg.getPcOnlyContentWithDeviceRunnable())) {
            uiHolder.mFromMediaSubContentField.setVisibility(View.VISIBLE);            
            uiHolder.mFromMediaSubContentField.setText(msg.getPcOnlyContentWithDeviceRunnable());
        }
    }
    
    // 비디오 재생
    @Override
    public void performMediaIconClickAction(TalkRowUIHolder uiHolder, AirMessage msg) {
        playVideo(uiHolder, msg);
    }

}
