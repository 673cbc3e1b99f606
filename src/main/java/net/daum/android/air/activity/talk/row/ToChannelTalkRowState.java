/*
 * Extends the plain text row for channel messages. Outside delete mode it adds a button labelled
 * for the channel home. Clicking that button starts an AllowedChannelTask with the channel home
 * URL carried in the message and the channel ID taken from that URL.
 */
package net.daum.android.air.activity.talk.row;

import net.daum.android.air.R;
import net.daum.android.air.activity.channel.AllowedChannelTask;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

class ToChannelTalkRowState extends ToTextTalkRowState {

	public ToChannelTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow row, AirMessage message, boolean deleteMode) {
		super.bind(row, message, deleteMode);

		// In delete mode the extra button layout is not initialized, so it gets no label here.
		if (!deleteMode) {
			TalkRowUIHolder holder = row.getUIHolder();
			holder.initializeToAdditionalInfoLayout();
			holder.mToAdditionalInfoButton.setText(R.string.message_btn_channel_home);
		}
	}

	@Override
	public void performAdditionalButtonClickAction(AirMessage message) {
		String url = message.getChannelHomeUrl();
		// If the home URL is empty or missing, the click does nothing.
		if (!ValidationUtils.isEmpty(url)) {
			String channelId = ValidationUtils.getChannelIdFromUrl(url);
			new AllowedChannelTask(mTalkActivity, url, channelId).execute();
		}
	}
}
