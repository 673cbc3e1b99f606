/*
 * Renders an outgoing gift message on top of the media row. It shows the message's thumbnail in
 * the gift layout, falling back to an album icon, and shows the message text above it when
 * present. Tapping the icon opens the image viewer.
 */
package net.daum.android.air.activity.talk.row;

import android.graphics.drawable.Drawable;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

class ToGiftTalkRowState extends ToMediaTalkRowState {

	public ToGiftTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow row, AirMessage message, boolean deleteMode) {
		super.bind(row, message, deleteMode);

		TalkRowUIHolder holder = row.getUIHolder();
		// The gift content layout is initialized before its fields are used.
		holder.initializeToGiftContentLayout();

		Drawable d = getThumbnail(message);

		String content = message.getContent();

		holder.mToGiftContentLayout.setVisibility(View.VISIBLE);
		if (d == null) {
			holder.mToGiftContentField
					.setImageResource(R.drawable.talk_ico_file_album);
		} else {
			holder.mToGiftContentField.setImageDrawable(d);
		}

		// When the content is empty, the top text field's visibility is not changed here.
		if (!ValidationUtils.isEmpty(content)) {
			holder.mToMediaTopContentField.setVisibility(View.VISIBLE);
			holder.mToMediaTopContentField.setText(content);
		}
	}

	@Override
	public void performMediaIconClickAction(TalkRowUIHolder holder,
			AirMessage message) {
		// Uses the inherited showImage, as the image row does.
		showImage(holder, message);
	}

}
