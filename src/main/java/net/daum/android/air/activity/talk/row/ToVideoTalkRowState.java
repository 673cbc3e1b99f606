/*
 * Binds an outgoing video message row on top of the shared outgoing-media binding. It adds a
 * progress bar when the message needs one, a video file icon and an optional sub-caption, and
 * tapping the media icon plays the video.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

/**
 * 채팅 대화에서 보내는 비디오 메시지 row 상태 입니다.
 *
 */
class ToVideoTalkRowState extends ToMediaTalkRowState {
	public ToVideoTalkRowState(final TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(final TalkRow talkRow, final AirMessage message, final boolean isDeleteMode) {
		super.bind(talkRow, message, isDeleteMode);
		final TalkRowUIHolder uiHolder = talkRow.getUIHolder();
		// The progress bar is attached only when getProgressBarIfNeeded returns one; a null result
		// leaves the row without progress.
		final ProgressBar progressBar = getProgressBarIfNeeded(message);
		if (progressBar != null) {
			uiHolder.showToProgressBar(progressBar);
		}
		uiHolder.mToMediaContentField.setVisibility(View.VISIBLE);
		uiHolder.mToMediaContentField.setImageResource(R.drawable.talk_ico_file_video);
		// The sub-content field is made visible only when this text is not empty.
		if (!ValidationUtils.isEmpty(message.getPcOnlyContentWithDeviceRunnable())) {
			uiHolder.mToMediaSubContentField.setVisibility(View.VISIBLE);
			uiHolder.mToMediaSubContentField.setText(message.getPcOnlyContentWithDeviceRunnable());
		}
	}

	@Override
	public void performMediaIconClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
		playVideo(uiHolder, message);
	}
}
