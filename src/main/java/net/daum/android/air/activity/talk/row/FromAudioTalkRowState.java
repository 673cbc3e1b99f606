/*
 * Renders an incoming audio message as a voice-file icon on top of the shared media row. It shows
 * a progress bar when the base class supplies one for this message, and tapping the icon plays the
 * audio.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class FromAudioTalkRowState extends FromMediaTalkRowState {
    public FromAudioTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow talkRow, AirMessage currentTalk, boolean isInDeleteMode) {
        super.bind(talkRow, currentTalk, isInDeleteMode);
        TalkRowUIHolder viewHolder = talkRow.getUIHolder();

        // A null result means no progress bar is needed for this message, so none is shown.
        final ProgressBar progressBar = getProgressBarIfNeeded(currentTalk);
        if (progressBar != null) {
            viewHolder.showFromProgressBar(progressBar);
        }

        viewHolder.mFromMediaContentField.setVisibility(View.VISIBLE);
        viewHolder.mFromMediaContentField.setImageResource(R.drawable.talk_ico_file_voice);
    }


    @Override
    public void performMediaIconClickAction(TalkRowUIHolder viewHolder, AirMessage currentTalk) {
        playAudio(viewHolder, currentTalk);
    }
}
