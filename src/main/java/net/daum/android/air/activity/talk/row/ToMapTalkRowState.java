/*
 * Renders an outgoing location message on the media row. It shows a place icon and the map address
 * text with links added. Tapping the icon opens the map for the message.
 */
package net.daum.android.air.activity.talk.row;

import android.text.method.LinkMovementMethod;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class ToMapTalkRowState extends ToMediaTalkRowState {

	public ToMapTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow row, AirMessage message, boolean deleteMode) {
		super.bind(row, message, deleteMode);

		TalkRowUIHolder holder = row.getUIHolder();

		holder.mToMediaContentField.setVisibility(View.VISIBLE);
		holder.mToMediaContentField
				.setImageResource(R.drawable.talk_ico_file_place);

		holder.mToMediaSubContentField.setVisibility(View.VISIBLE);
		holder.mToMediaSubContentField.setText(message.getMapAddressContent());
		// addLinkfy marks links in the address, but they only respond to touch once
		// LinkMovementMethod is set below.
		addLinkfy(holder.mToMediaSubContentField);

		if (deleteMode) {
			// MapTalkRow Box를 터치시 전체 클릭 현상을 방지한다.
			holder.mToMediaSubContentField.setMovementMethod(null);
			holder.mToMediaSubContentField.clearFocus();
		} else {
			// Outside delete mode, the address links become tappable.
			holder.mToMediaSubContentField
					.setMovementMethod(LinkMovementMethod.getInstance());
		}
	}

	@Override
	public void performMediaIconClickAction(TalkRowUIHolder holder,
			AirMessage message) {
		// The icon tap is passed to the inherited showMap.
		showMap(message);
	}
}
