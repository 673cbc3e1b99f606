/*
 * Renders an outgoing call-log message row. After the shared row binding, it shows the message
 * text and then either a redial button or a call-log sign, depending on whether the call log
 * records a failure. It also replaces the read/unread indicator with the send time.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.voip20.AirVoipFlowManager;

class ToCallTalkRowState extends ToTalkRowState {

	public ToCallTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow row, AirMessage message, boolean deleteMode) {
		super.bind(row, message, deleteMode);

		TalkRowUIHolder holder = row.getUIHolder();

		holder.mToTextContentField.setVisibility(View.VISIBLE);
		holder.mToTextContentField.setText(message.getContent());

		// Only one of the two indicators is made visible here, and neither is hidden explicitly,
		// so the other one keeps whatever visibility it already had.
		if (AirVoipFlowManager.isCallLogWithFail(message)) {
			holder.mToRedialButton.setVisibility(View.VISIBLE);
		} else {
			holder.mToCallLogSign.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected void showReadOrUnreadText(TalkRowUIHolder holder,
			AirMessage message) {
		// Call rows show the send time where other rows show a read count. The unread counter is
		// set INVISIBLE rather than GONE, so it still takes up its layout space.
		holder.mToTalkAtField.setVisibility(View.VISIBLE);
		holder.mToTalkAtField.setText(DateTimeUtils.convertToTime(message
				.getSendAt()));
		holder.mToTalkUnreadCntField.setVisibility(View.INVISIBLE);
	}

	@Override
	public void performRedialButtonClickAction(AirMessage message) {
		// A redial click is passed to the inherited redial routine with the same message.
		redial(message);
	}
}
