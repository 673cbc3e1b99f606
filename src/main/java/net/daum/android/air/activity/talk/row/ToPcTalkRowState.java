/*
 * Renders an outgoing PC-file message as a media row. After the media-row base binding, it
 * overlays an upload progress bar when one is returned. It then picks a file icon from the
 * message's PC file category and shows the message's PC-only content beside it. Tapping the icon
 * opens the file on the device through showPcFileOnDevice.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class ToPcTalkRowState extends ToMediaTalkRowState {

	public ToPcTalkRowState(TalkActivity talkActivity) {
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

		String content;
		int drawableId;
		
		// Each listed category picks its own icon (file, voice or video), and any other value
		// falls back to the file icon; the text comes from the same call in every branch.
		switch(airMessage.getPcFileCategory()) {
		case 33554432:
			content = airMessage.getPcOnlyContentWithDeviceRunnable();
			drawableId = R.drawable.talk_ico_file_file;
			break;
		case 67108864:
			content = airMessage.getPcOnlyContentWithDeviceRunnable();
			drawableId = R.drawable.talk_ico_file_voice;
			break;
		case 134217728:
			content = airMessage.getPcOnlyContentWithDeviceRunnable();
			drawableId = R.drawable.talk_ico_file_video;
			break;
		default:
			content = airMessage.getPcOnlyContentWithDeviceRunnable();
			drawableId = R.drawable.talk_ico_file_file;
			break;
		}
		
		uiholder.mToMediaContentField.setVisibility(View.VISIBLE);
		uiholder.mToMediaSubContentField.setVisibility(View.VISIBLE);
		
		uiholder.mToMediaContentField.setImageResource(drawableId);
		uiholder.mToMediaSubContentField.setText(content);
	}

	@Override
	public void performMediaIconClickAction(final TalkRowUIHolder uiholder, final AirMessage airMessage) {
		showPcFileOnDevice(uiholder, airMessage);
	}
}
