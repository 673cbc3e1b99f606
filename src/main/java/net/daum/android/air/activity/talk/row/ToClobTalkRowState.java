/*
 * Extends the text row with an extra button labelled from the bot_friend_list_all string. Clicking
 * it opens ClobViewActivity for the whole message.
 */
package net.daum.android.air.activity.talk.row;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.ClobViewActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class ToClobTalkRowState extends ToTextTalkRowState {

	public ToClobTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow row, AirMessage message, boolean deleteMode) {
		super.bind(row, message, deleteMode);

		// The extra button is set up only outside delete mode.
		if (!deleteMode) {
			TalkRowUIHolder holder = row.getUIHolder();
			holder.initializeToAdditionalInfoLayout();
			holder.mToAdditionalInfoButton.setText(R.string.bot_friend_list_all);
		}
	}

	@Override
	public void performAdditionalButtonClickAction(AirMessage message) {
		// The whole message is handed over, and the opened activity decides what to show from it.
		ClobViewActivity.invokeActivity(getTalkActivity(), message);
	}
}
