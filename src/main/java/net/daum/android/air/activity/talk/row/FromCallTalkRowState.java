/*
 * Renders an incoming call log entry: the log text is shown with the button panel. A failed call
 * gets a redial button, which calls redial when tapped; any other call gets the call-log sign
 * instead.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.voip20.AirVoipFlowManager;

class FromCallTalkRowState extends FromTalkRowState {

    public FromCallTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow talkRow, AirMessage currentTalk, boolean bDeleteInProgress) {
        super.bind(talkRow, currentTalk, bDeleteInProgress);

        TalkRowUIHolder viewHolder = talkRow.getUIHolder();

        viewHolder.mFromButtonPannel.setVisibility(View.VISIBLE);
        viewHolder.mFromTextContentField.setVisibility(View.VISIBLE);
        viewHolder.mFromTextContentField.setText(currentTalk.getContent());
        // Exactly one of the two views is made visible here, chosen by whether the call log
        // records a failure.
        if (AirVoipFlowManager.isCallLogWithFail(currentTalk)) {
            viewHolder.mFromRedialButton.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mFromCallLogSign.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void performRedialButtonClickAction(AirMessage currentTalk) {
        redial(currentTalk);
    }
}
