/*
 * Renders outgoing plain text. A message that is a single emoticon is shown alone, with the bubble
 * background made transparent. Any other text is shown with inline emoticons and linkified, and
 * link taps are disabled in delete mode.
 */
package net.daum.android.air.activity.talk.row;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.domain.AirMessage;

class ToTextTalkRowState extends ToTalkRowState {

	public ToTextTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow talkRow, AirMessage airMessage, boolean isDeleteMode) {
		super.bind(talkRow,airMessage, isDeleteMode);
		setToTextTalk(talkRow.getUIHolder(),airMessage.getContent(), isDeleteMode);
	}

	@Override
	public void performBubbleLongClickAction(final AirMessage airMessage) {
		showLongClickAction(airMessage);
	}

	private void setToTextTalk(TalkRowUIHolder uiholder, String content, boolean isDeleteMode) {
		uiholder.mToTextContentField.setVisibility(View.VISIBLE);

		// set content text
		AirEmoticonManager emoticonManager = AirEmoticonManager.getInstance();

		// A non-null result selects the single-emoticon display; null means the text is rendered
		// normally with inline emoticons.
		Spannable airEmoticon = emoticonManager.getSingleEmoticon(content);
		if( airEmoticon != null){

			// for theme bubble transparent
			if( uiholder.mToBubbleField.getBackground() != null ){
				// Alpha 0 hides the bubble's background drawable; a bubble with no background is
				// skipped.
				uiholder.mToBubbleField.getBackground().setAlpha(0);
			}

			uiholder.mToTextContentField.setText(airEmoticon);
		}else{
			// show full emoticon
			uiholder.mToTextContentField.setText(emoticonManager.getTextWithEmoticon(content, false));
			addLinkfy(uiholder.mToTextContentField);

			/*****
			 * In delete mode links are disabled and focus is cleared.
			 */
			if(isDeleteMode) {
				uiholder.mToTextContentField.setMovementMethod(null);
				uiholder.mToTextContentField.clearFocus();
			} else {
				// The link movement method is set again on every normal bind because delete mode
				// may have cleared it on this same field.
				uiholder.mToTextContentField.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
	}
}
