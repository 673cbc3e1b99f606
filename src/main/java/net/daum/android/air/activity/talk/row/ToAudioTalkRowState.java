/*
 * Renders a sent voice message as a voice icon and plays it on tap. A transfer progress bar is
 * attached when getProgressBarIfNeeded returns one.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class ToAudioTalkRowState extends ToMediaTalkRowState {

    public ToAudioTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message,boolean isDelMode) {
        super.bind(row, message, isDelMode);
        
        TalkRowUIHolder uiHolder = row.getUIHolder();
        
        // A null return means no progress bar is shown for this message.
        ProgressBar progressBar = getProgressBarIfNeeded(message);
        if ( progressBar != null ) {
            uiHolder.showToProgressBar(progressBar);
        }
        
        // The voice icon is set on every bind, because a reused row may have held a different
        // media icon.
        uiHolder.mToMediaContentField.setVisibility(View.VISIBLE);
        uiHolder.mToMediaContentField.setImageResource(R.drawable.talk_ico_file_voice);
    }

    @Override
    public void performMediaIconClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
        // Plays the local file, or clears the local URI and starts a download when no file exists.
        playAudio(uiHolder, message);
    }
}
