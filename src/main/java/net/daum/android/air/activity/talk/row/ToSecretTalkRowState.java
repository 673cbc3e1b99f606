/*
 * Renders an outgoing secret message in a dedicated secret panel instead of the text bubble, with
 * an upload progress bar while secret media is still uploading. The panel label stays empty for
 * local or pending messages and for secret media without a photo key, and shows the "sent" string
 * otherwise. A cancel tap aborts the upload only while the upload manager still reports it in
 * progress.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSecretMessage;

class ToSecretTalkRowState extends ToTalkRowState {

	public ToSecretTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow talkRow, AirMessage airMessage, boolean isDeleteMode) {
		super.bind(talkRow, airMessage, isDeleteMode);
		
		TalkRowUIHolder uiholder = talkRow.getUIHolder();

		ProgressBar bar = getProgressBarIfNeeded(airMessage);
		if(bar != null) {
			uiholder.showToProgressBar(bar);
		}

		if(airMessage.getSeq() == -1 || airMessage.getSeq() == -12345) { // local or pending message
			uiholder.mToSecretTextView.setText(null);
		} else if(AirSecretMessage.isSecretMedia(airMessage) && ValidationUtils.isEmpty(AirSecretMessage.getSecretPhotoKey(airMessage))) {
			uiholder.mToSecretTextView.setText(null);
		} else {
			uiholder.mToSecretTextView.setText(R.string.secret_message_sent);
		}
		
		uiholder.mToBubbleField.setVisibility(View.GONE);
		uiholder.mToSecretLayout.setVisibility(View.VISIBLE);
		uiholder.mToSecretImageView.setVisibility(View.VISIBLE);
		uiholder.mToSecretTextView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Returns the manager's slim progress bar only for secret media whose upload key is currently
	 * uploading; otherwise it returns null, which bind treats as nothing to show.
	 */
	protected ProgressBar getProgressBarIfNeeded(AirMessage airMessage) {
		if(AirSecretMessage.isSecretMedia(airMessage) && mSharedMember.wasManager.isUploading(airMessage.getMediaUploadKey())) {
			return  mSharedMember.wasManager.getSlimProgressBar(airMessage.getMediaUploadKey());
		}

		return null;
	}

	@Override
	public void performMediaCancelTransmittingClickAction(final TalkRowUIHolder uiholder, final AirMessage airMessage) {
		// The upload state is checked again at tap time, so a tap after the upload has finished
		// does nothing.
		if(mSharedMember.wasManager.isUploading(airMessage.getMediaUploadKey())) {
			cancelMediaUpload(uiholder, airMessage);
		}
	}
	
	@Override
	public void performBubbleLongClickAction(final AirMessage airMessage) {
		showLongClickAction(airMessage);
	}
}
