/*
 * Renders outgoing sticker messages from their attachment-metadata JSON. bind reads the image key,
 * content, animation name and play time, then looks the sticker up in AirStickerManager and shows
 * it. If the key is present but the sticker is not stored, bind builds a placeholder flagged as
 * downloading and needing a DB insert, queues its download and shows the download panel. Rows
 * without a key fall back to text. A one-time animation plays for the message registered in the
 * activity's delayed-sticker table, and taps replay it from the sticker kept as the image view's
 * tag.
 */
package net.daum.android.air.activity.talk.row;

import android.graphics.drawable.Drawable;
import android.view.View;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSticker;

import org.json.JSONException;
import org.json.JSONObject;

class ToStickerTalkRowState extends ToTalkRowState {
	/**
	 * Second reference to the same activity, passed to the sticker manager's animation calls.
	 */
	TalkActivity mActivity;

	public ToStickerTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
		mActivity = talkActivity;
	}

	@Override
	public void bind(TalkRow talkRow, AirMessage airMessage, boolean isDeleteMode) {
		super.bind(talkRow, airMessage, isDeleteMode);
		
		TalkRowUIHolder uiholder = talkRow.getUIHolder();
		
		AirSticker airSticker = null;
		String stickerKey = null;
		String stickerContent = null;
		String stickerAnimationName = null;
		String stickerPlayTime = null;
		
		try {
			// If the metadata fails to parse, the exception is ignored and every value not yet
			// read stays null; a failure before the key is read leads to the text fallback.
			JSONObject attachMetaDataJSON = new JSONObject(airMessage.getAttachMetadata());
			if(attachMetaDataJSON != null) {
				stickerKey = JsonUtil.getString(attachMetaDataJSON, "image");
				stickerContent = JsonUtil.getString(attachMetaDataJSON, "content");
				// Returns null when no sticker with this key is stored locally, which selects the
				// placeholder branch below.
				airSticker = AirStickerManager.getInstance().getSticker(stickerKey);
				stickerAnimationName = JsonUtil.getString(attachMetaDataJSON, "animation");
				stickerPlayTime = JsonUtil.getString(attachMetaDataJSON, "ptime");
			}
		} catch (JSONException e) {}

		if(airSticker != null) {
			setToStickerTalk(uiholder, airSticker);
			showAnimation(airMessage,uiholder,airSticker);
		} else if(stickerKey != null) { //sticker not exist...
			// The placeholder is built from the metadata alone. Its downloading flag makes
			// setToStickerTalk skip the drawable and show the download panel. The animation name
			// is copied only when it is non-empty, so an empty name keeps the new object's
			// default.
			AirSticker downloadingAirSticker = new AirSticker();
			downloadingAirSticker.setImage(stickerKey);
			downloadingAirSticker.setContent(stickerContent);
			if (!ValidationUtils.isEmpty(stickerAnimationName)) {
				downloadingAirSticker.setAnimation(stickerAnimationName);
			}
			downloadingAirSticker.setPtime(stickerPlayTime);
			downloadingAirSticker.setDownloading(true);
			downloadingAirSticker.setType(5);
			downloadingAirSticker.setNeedDBInsert(true);

			// The download is queued before the placeholder is shown.
			AirStickerDownloadManager.getInstance().downloadSingleSticker(downloadingAirSticker);
			setToStickerTalk(uiholder, downloadingAirSticker);
		} else {
			setToTextTalk(uiholder, airMessage.getContent());
		}
	}
	
	/**
	 * Plays only when this message equals the table entry for its chat id and the image view is
	 * attached to a window (non-null window token). The entry is removed just before playing, so
	 * the animation runs once. If the view is not yet attached, the entry stays for a later bind.
	 */
	private void showAnimation(final AirMessage airMessage, TalkRowUIHolder holder,AirSticker airSticker) {
		final View mToStickerImageView = holder.mToStickerImageView;
			AirMessage delayedMessage = TalkActivity.getDelayedStickerTable().get(airMessage.getGid());
			if(ValidationUtils.isSame(airMessage, delayedMessage)) {
				final AirSticker stickerToAnimation = airSticker;
				if(mToStickerImageView.getWindowToken() != null) {
					TalkActivity.getDelayedStickerTable().remove(airMessage.getGid());
					AirStickerManager.getInstance().showAnimation(mToStickerImageView, stickerToAnimation, mActivity);
				}
			}
	}	

	@Override
	public void performStickerClickAction(final TalkRowUIHolder uiholder, final AirMessage airMessage) {
		View mToStickerImageView = uiholder.mToStickerImageView;
		// The tag is null when the last bind did not find the sticker's drawable on the device.
		AirStickerManager.getInstance().showAnimation(	mToStickerImageView, 
														(AirSticker)mToStickerImageView.getTag(), 
														mActivity);
	}

	@Override
	public void performBubbleLongClickAction(final AirMessage airMessage) {
		showLongClickAction(airMessage);
	}

	/**
	 * Same display rule as for stickers on the device: the drawable is set as the image content,
	 * and the second play overlay appears only when isPlayAnimation() is true.
	 */
	private void setToStickerTalk(TalkRowUIHolder uiholder, AirSticker	airSticker) {
		if(airSticker != null) {
			uiholder.mToBubbleField.setVisibility(View.GONE);
			boolean isOnDevice = false;
			if(!airSticker.isDownloading()) {
				Drawable	drawable	=	airSticker.getDrawable(mTalkActivity);
				if(drawable != null) {
					isOnDevice = true;
					uiholder.mToStickerLayout.setVisibility(View.VISIBLE);
					uiholder.mToStickerImageView.setVisibility(View.VISIBLE);
					uiholder.mToStickerImageView.setImageDrawable(drawable);
					uiholder.mToStickerImageView.setTag(airSticker);
					
					if(airSticker.isPlayAnimation()) {
						uiholder.mToStickerPlayImageView2.setVisibility(View.VISIBLE);
					} else {
						uiholder.mToStickerPlayImageView2.setVisibility(View.GONE);
					}
				}
			}
			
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
