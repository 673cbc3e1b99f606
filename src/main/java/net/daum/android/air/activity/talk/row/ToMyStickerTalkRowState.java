/*
 * Renders an outgoing "my sticker" message row on top of the shared outgoing-row binding. bind
 * turns the message into an AirMySticker. If that sticker has an image, bind shows it or a
 * download panel and may queue a download; otherwise it falls back to the message text in a
 * bubble. A tap replays the animation using the AirMySticker that setToStickerTalk stored as the
 * image view's tag, so click handling depends on an earlier bind having found the drawable.
 */
package net.daum.android.air.activity.talk.row;

import android.graphics.drawable.Drawable;
import android.view.View;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirMySticker;

class ToMyStickerTalkRowState extends ToTalkRowState {

	public ToMyStickerTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow talkRow, AirMessage airMessage, boolean isDeleteMode) {
		// The shared outgoing binding runs first, resetting the panel, profile and time, so the
		// visibility set below is not overwritten.
		super.bind(talkRow, airMessage, isDeleteMode);
		TalkRowUIHolder uiholder = talkRow.getUIHolder();
		AirMySticker airMySticker = AirMySticker.fromAirMessage(airMessage);
		if(airMySticker != null && airMySticker.getImage() != null) {		

			// A sticker that still needs a DB record, or whose drawable is not yet on the device,
			// is handed to the download manager before the views are set up; setToStickerTalk then
			// shows the download panel for it.
			if(airMySticker.isNeedDBInsert() || airMySticker.getDrawable(mTalkActivity) == null) {
				AirStickerDownloadManager.getInstance().downloadSingleSticker(airMySticker);
			}

			setToStickerTalk(uiholder, airMySticker);
			
			/***
			 * show animation sticker
			 */
			if(!airMySticker.isNeedDBInsert() && airMySticker.getDrawable(mTalkActivity) != null) {
				AirMessage delayedMessage = TalkActivity.getDelayedStickerTable().get(airMessage.getGid());			
				if(ValidationUtils.isSame(airMessage, delayedMessage)) {
	            	AirMyStickerManager.getInstance().showAnimation(mTalkActivity, uiholder.mToStickerImageView, uiholder.mToStickerPlayImageView, airMySticker);
	            }
			} else {
				AirStickerDownloadManager.getInstance().downloadSingleSticker(airMySticker);
			}
		} else {
			// A message with no sticker or no sticker image is shown as an ordinary text bubble.
			setToTextTalk(uiholder, airMessage.getContent());
		}
	}

	@Override
	public void performStickerClickAction(final TalkRowUIHolder uiholder, final AirMessage airMessage) {
		// Counts the tap in the action statistics before replaying the animation.
		ActionStatManager.getInstance().increaseActionCnt(30004);

		// The sticker comes from the image view's tag, which is null when the last bind found no
		// drawable on the device.
		AirMyStickerManager.getInstance().showAnimation(mTalkActivity, uiholder.mToStickerImageView, uiholder.mToStickerPlayImageView, (AirMySticker) uiholder.mToStickerImageView.getTag());
	}
	
	@Override
	public void performBubbleLongClickAction(final AirMessage airMessage) {
		showLongClickAction(airMessage);
	}
	
	/**
	 * Hides the text bubble, then shows the sticker image only when the sticker is not downloading
	 * and its drawable loads; in every other case it shows the download panel. A null sticker
	 * leaves the views as they were.
	 */
	private void setToStickerTalk(TalkRowUIHolder uiholder, AirMySticker airSticker) {
		if(airSticker != null) {
			uiholder.mToBubbleField.setVisibility(View.GONE);
			
			boolean isOnDevice = false;
			if(!airSticker.isDownloading()) {
				Drawable drawable = airSticker.getDrawable(mTalkActivity);
				if(drawable != null) {
					isOnDevice = true;
					uiholder.mToStickerLayout.setVisibility(View.VISIBLE);
					uiholder.mToStickerImageView.setVisibility(View.VISIBLE);
					uiholder.mToStickerImageView.setBackgroundDrawable(drawable);
					uiholder.mToStickerImageView.setTag(airSticker);
					
					/***
					 * animation sticker
					 */
					if(airSticker.isUmzzal()) {
						uiholder.mToStickerPlayImageView.setVisibility(View.VISIBLE);
					} else {
						uiholder.mToStickerPlayImageView.setVisibility(View.GONE);
					}
				}
			}

			// Clearing the tag here means a later sticker tap on this row passes null to the
			// animation call.
			if(!isOnDevice) {
				performStickerDownloadEnableCheck();
				uiholder.mToStickerLayout.setVisibility(View.GONE);
				uiholder.mToStickerImageView.setVisibility(View.GONE);
				uiholder.mToStickerImageView.setTag(null);
				uiholder.setToStickerDownloadPanel();
			}
		}
	}
	
	/**
	 * Text fallback: makes the bubble and its text field visible and fills in the raw message
	 * content.
	 */
	private void setToTextTalk(TalkRowUIHolder uiholder, String content) {
		uiholder.mToBubbleField.setVisibility(View.VISIBLE);
		uiholder.mToTextContentField.setVisibility(View.VISIBLE);
		uiholder.mToTextContentField.setText(content);
	}
}
