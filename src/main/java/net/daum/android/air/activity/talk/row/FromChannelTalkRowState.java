/*
 * Adds a channel-home button to an incoming text row, except during delete mode. Tapping it
 * derives a channel id from the message's channel home url and runs an AllowedChannelTask with
 * that url and id.
 */
package net.daum.android.air.activity.talk.row;

import net.daum.android.air.R;
import net.daum.android.air.activity.channel.AllowedChannelTask;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

class FromChannelTalkRowState extends FromTextTalkRowState {

    public FromChannelTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow talkRow, AirMessage currentTalk, boolean bDeleteInProgress) {
        super.bind(talkRow, currentTalk, bDeleteInProgress);
        
        // The button is set up only outside delete mode, so rows being chosen for deletion show
        // the plain text row.
        if (!bDeleteInProgress) {
            TalkRowUIHolder viewHolder = talkRow.getUIHolder();
            viewHolder.initializeFromAdditionalInfoLayout();
            viewHolder.mFromAdditionalInfoButton.setText(R.string.message_btn_channel_home);
        }
    }

    @Override
    public void performAdditionalButtonClickAction(AirMessage currentTalk) {
        String channelHomeUrl = currentTalk.getChannelHomeUrl();
        // Nothing happens when the message has no channel home url, since there would be no id to
        // derive.
        if (!ValidationUtils.isEmpty(channelHomeUrl)) {
            String userId = ValidationUtils.getChannelIdFromUrl(channelHomeUrl);
            new AllowedChannelTask(mTalkActivity, channelHomeUrl, userId).execute();
        }
    }
}
