/*
 * Shared base for outgoing media rows. It finds the slim progress bar for a transfer in progress,
 * decides whether forwarding is allowed, and routes forward, cancel and long-click actions to
 * inherited media helpers.
 */
package net.daum.android.air.activity.talk.row;

import android.widget.ProgressBar;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

class ToMediaTalkRowState extends ToTalkRowState {

	public ToMediaTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	protected ProgressBar getProgressBarIfNeeded(AirMessage message) {
		// Empty attach metadata together with a running upload for the upload key means the file
		// is still being sent, so the upload's progress bar is returned first.
		if (ValidationUtils.isEmpty(message.getAttachMetadata())
				&& mSharedMember.wasManager.isUploading(message
						.getMediaUploadKey())) { // 미디어 전송중.
			return mSharedMember.wasManager.getSlimProgressBar(message
					.getMediaUploadKey());
		}
		// A download progress bar is returned only when the message has no local URI yet and its
		// download key is active. Otherwise the method returns null.
		if (ValidationUtils.isEmpty(message.getAttachLocalUri())) {
			if (mSharedMember.wasManager.isDownloading(message
					.getMediaDownloadKey())) { // 서버서 로컬로 받는중.
				return mSharedMember.wasManager
						.getSlimProgressBar(message.getMediaDownloadKey());
			}
		}
		return null;
	}

	protected boolean isForwardEnable(AirMessage message) {
		// Forwarding needs media protection to be off and a positive sequence number; for example,
		// seq 0 returns false.
		return !mTalkActivity.getState().isMediaProtectionNeeded()
				&& message.getSeq() > 0;
	}

	@Override
	public void performForwardButtonClickAction(AirMessage message) {
		forwardMedia(message);
	}

	@Override
	public void performMediaCancelTransmittingClickAction(
			TalkRowUIHolder holder, AirMessage message) {
		// The cancel goes to the upload if one is running for the upload key. Any other case is
		// handled as a download cancel.
		if (mSharedMember.wasManager.isUploading(message.getMediaUploadKey())) { // 미디어 전송중.
			cancelMediaUpload(holder, message);
		} else {
			cancelMediaDownload(holder, message);
		}
	}

	@Override
	public void performBubbleLongClickAction(AirMessage message) {
		showLongClickAction(message);
	}
}
