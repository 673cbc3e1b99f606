/*
 * Adds a button to an incoming text row, outside delete mode, that opens ClobViewActivity for the
 * whole message. The button label comes from the string resource set in bind.
 */
package net.daum.android.air.activity.talk.row;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.ClobViewActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class FromClobTalkRowState extends FromTextTalkRowState {

    public FromClobTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow talkRow, AirMessage currentTalk, boolean bDeleteInProgress) {
        super.bind(talkRow, currentTalk, bDeleteInProgress);
        // In delete mode no button is set up, leaving only the text row from the base class.
        if (!bDeleteInProgress) {
            TalkRowUIHolder viewHolder = talkRow.getUIHolder();
            viewHolder.initializeFromAdditionalInfoLayout();
            viewHolder.mFromAdditionalInfoButton.setText(R.string.bot_friend_list_all);
        }
    }
    
    @Override
    public void performAdditionalButtonClickAction(AirMessage currentTalk) {
        ClobViewActivity.invokeActivity(getTalkActivity(), currentTalk);
    }
}
