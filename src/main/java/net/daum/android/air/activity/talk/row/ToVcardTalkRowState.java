/*
 * Renders an outgoing contact card as a media row with the contact icon and the message content as
 * subtext, adding an upload progress bar when one is returned. Tapping the icon saves the card
 * through saveVcard.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class ToVcardTalkRowState extends ToMediaTalkRowState {

	public ToVcardTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow talkRow, AirMessage airMessage, boolean isDeleteMode) {
		super.bind(talkRow, airMessage, isDeleteMode);
		
		TalkRowUIHolder uiholder = talkRow.getUIHolder();

		// A null bar means nothing to show, so the progress area keeps whatever the base bind set.
		ProgressBar bar = getProgressBarIfNeeded(airMessage);
		if(bar != null) {
			uiholder.showToProgressBar(bar);
		}

		uiholder.mToMediaContentField.setVisibility(View.VISIBLE);
		uiholder.mToMediaContentField.setImageResource(R.drawable.talk_ico_file_contact);
		uiholder.mToMediaSubContentField.setVisibility(View.VISIBLE);
		uiholder.mToMediaSubContentField.setText(airMessage.getContent());
	}
	
	@Override
	public void performMediaIconClickAction(final TalkRowUIHolder uiholder, final AirMessage airMessage) {
		saveVcard(uiholder, airMessage);
	}
}
