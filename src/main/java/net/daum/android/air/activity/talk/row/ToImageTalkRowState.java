/*
 * Renders an outgoing image message on the media row. It shows a slim progress bar while the media
 * is uploading or downloading, then either the thumbnail with round clipping or an album icon.
 */
package net.daum.android.air.activity.talk.row;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class ToImageTalkRowState extends ToMediaTalkRowState {

	public ToImageTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow row, AirMessage message, boolean deleteMode) {
		super.bind(row, message, deleteMode);

		TalkRowUIHolder holder = row.getUIHolder();

		// The result is null when no transfer is in progress for this message.
		ProgressBar progress = getProgressBarIfNeeded(message);
		if (progress != null) {
			holder.showToProgressBar(progress);
		}

		Drawable d = null;
		// When the message needs an image transform, the thumbnail is not fetched and the
		// placeholder icon is shown instead.
		if (!message.needImageTransform()) {
			d = getThumbnail(message);
		}
		holder.mToMediaContentField.setVisibility(View.VISIBLE);
		if (d == null) {
			holder.mToMediaContentField
					.setImageResource(R.drawable.talk_ico_file_album);
		} else {
			// Round clipping is turned on only for a real thumbnail, never for the placeholder.
			holder.mToMediaContentField.applyRoundClipping(true);
			holder.mToMediaContentField.setImageDrawable(d);
		}
	}

	@Override
	public void performMediaIconClickAction(TalkRowUIHolder holder,
			AirMessage message) {
		showImage(holder, message);
	}
}
