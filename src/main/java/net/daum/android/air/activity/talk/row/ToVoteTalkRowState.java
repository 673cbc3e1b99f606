/*
 * Binds an outgoing vote row by running the shared outgoing binding, setting up the vote layout,
 * showing the vote title and revealing the vote button outside delete mode. The vote link button
 * starts a token task, and a long press opens the shared long-click actions.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.GenerateVoteAuthTokenTask;
import net.daum.android.air.domain.AirMessage;

/**
 * 채팅 대화에서 보내는 보팅 row 상태 입니다.
 *
 */
public class ToVoteTalkRowState extends ToTalkRowState {
	public ToVoteTalkRowState(final TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(final TalkRow talkRow, final AirMessage message, final boolean isDeleteMode) {
		super.bind(talkRow, message, isDeleteMode);
		final TalkRowUIHolder uiHolder = talkRow.getUIHolder();
		uiHolder.initializeToVoteLayout();
		uiHolder.mToVoteContentField.setText(message.getVoteTitle());
		// In delete mode the button layout keeps whatever visibility initializeToVoteLayout gave
		// it.
		if (!isDeleteMode) {
			uiHolder.mToVoteBtnLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void performVoteLinkButtonClickAction(AirMessage message) {
		// Passes the gid of the activity's current state together with the message's vote link
		// URL.
		new GenerateVoteAuthTokenTask(mTalkActivity, mTalkActivity.getState().getGid(), message.getVoteLinkButtonUrl())
				.execute();
	}

	@Override
	public void performBubbleLongClickAction(AirMessage message) {
		showLongClickAction(message);
	}
}
