/*
 * Renders an incoming sticker message. bind parses the attach metadata JSON for the sticker key,
 * text, animation and ptime, then takes one of three paths. A sticker the sticker manager already
 * knows is drawn and may play a queued animation. An unknown key becomes a new sticker marked as
 * downloading and is handed to the download manager. With no key at all, the message content is
 * shown as plain text. The drawn sticker is stored as the image view's tag, which the click
 * handler reads back to replay its animation.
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

class FromStickerTalkRowState extends FromTalkRowState {

    /**
     * Holds the activity passed to the constructor and serves as the context for the sticker
     * animation calls.
     */
    TalkActivity mActivity;

    public FromStickerTalkRowState(TalkActivity activity) {
        super(activity);
        mActivity = activity;
    }

    @Override
    public void bind(TalkRow row, AirMessage msg, boolean isDeleteMode) {
        super.bind(row, msg, isDeleteMode);

        TalkRowUIHolder uiHolder = row.getUIHolder();
        AirSticker fromSticker = null;
        String stickerKey = null;
        String stickerText = null;
        String stickerAnimation = null;
        String stickerPtime = null;

        // If the metadata fails to parse, every value stays null and the row falls through to the
        // plain-text branch.
        try {
            JSONObject contentObj = new JSONObject(msg.getAttachMetadata());
            if (contentObj != null) {
                stickerKey = JsonUtil.getString(contentObj, "image");
                stickerText = JsonUtil.getString(contentObj, "content");
                fromSticker = AirStickerManager.getInstance().getSticker(stickerKey);
                stickerAnimation = JsonUtil.getString(contentObj, "animation");
                stickerPtime = JsonUtil.getString(contentObj, "ptime");
            }
        } catch (JSONException e) {
        }

        if (fromSticker != null) {
            setFromStickerTalk(uiHolder, fromSticker);
            showAnimation(msg, uiHolder, fromSticker);
        } else if (stickerKey != null) {
            // Unknown sticker: register it and download it
            AirSticker sticker = new AirSticker();
            sticker.setImage(stickerKey);
            sticker.setContent(stickerText);

            // The animation is copied only when it is non-empty; otherwise the new sticker keeps
            // its own default.
            if (!ValidationUtils.isEmpty(stickerAnimation)) {
                sticker.setAnimation(stickerAnimation);
            }
            
            sticker.setPtime(stickerPtime);
            // Because the sticker is flagged as downloading, setFromStickerTalk skips the drawable
            // and shows the download panel. The sticker is also flagged for a database insert.
            sticker.setDownloading(true);
            sticker.setType(5);
            sticker.setNeedDBInsert(true);
            AirStickerDownloadManager.getInstance().downloadSingleSticker(sticker);
            setFromStickerTalk(uiHolder, sticker);
        } else {
            setFromTextTalk(uiHolder, msg.getContent());
        }
    }

    /**
     * Plays the animation once for a message queued in the activity's delayed sticker table under
     * its gid. It runs only when the queued entry is the same message and the image view is
     * attached to a window (non-null window token). The entry is removed just before playing, so
     * later binds of the row do not replay it. While the view is unattached, the entry stays
     * queued for a later bind.
     */
    private void showAnimation(AirMessage msg, TalkRowUIHolder uiHolder, AirSticker sticker) {
        View vv = uiHolder.mFromStickerImageView;
        AirMessage delayedMsg = TalkActivity.getDelayedStickerTable().get(msg.getGid());
        if (ValidationUtils.isSame(msg, delayedMsg)) {
            AirSticker stickerToAnimation = sticker;
            if (vv.getWindowToken() != null) {
                TalkActivity.getDelayedStickerTable().remove(msg.getGid());
                AirStickerManager.getInstance().showAnimation(vv, stickerToAnimation, mActivity);
            }
        }
    }

    /**
     * Replays the animation of the sticker stored in the view's tag. setFromStickerTalk sets this
     * tag when the sticker is drawn and clears it to null when the download panel is shown
     * instead.
     */
    @Override
    public void performStickerClickAction(TalkRowUIHolder uiHolder, AirMessage msg) {
        View vv = uiHolder.mFromStickerImageView;
        AirStickerManager.getInstance().showAnimation(vv, (AirSticker) vv.getTag(), mActivity);
    }

    @Override
    public void performBubbleLongClickAction(AirMessage msg) {
        showLongClickAction(msg);
    }

    /**
     * Shows the image only when the sticker is not downloading and yields a drawable. Otherwise it
     * hides the image, clears the tag, runs the download enable check and shows the download
     * panel. A null sticker leaves the row as it was.
     */
    private void setFromStickerTalk(TalkRowUIHolder uiHolder, AirSticker sticker) {
        boolean isShowSticker = false;

        if (sticker != null) {
            uiHolder.mFromBubbleField.setVisibility(View.GONE);

            if (!sticker.isDownloading()) {
                Drawable drawable = sticker.getDrawable(mTalkActivity);
                if (drawable != null) {
                    uiHolder.mFromStickerLayout.setVisibility(View.VISIBLE);
                    uiHolder.mFromStickerImageView.setVisibility(View.VISIBLE);
                    uiHolder.mFromStickerImageView.setImageDrawable(drawable);
                    uiHolder.mFromStickerImageView.setTag(sticker);

                    // The play marker appears only for stickers that report an animation to play.
                    if (sticker.isPlayAnimation()) {
                        uiHolder.mFromStickerPlayImageView2.setVisibility(View.VISIBLE);
                    } else {
                        uiHolder.mFromStickerPlayImageView2.setVisibility(View.GONE);
                    }

                    isShowSticker = true;
                }
            }

            if (!isShowSticker) {
                performStickerDownloadEnableCheck();

                uiHolder.mFromStickerLayout.setVisibility(View.GONE);
                uiHolder.mFromStickerImageView.setVisibility(View.GONE);
                uiHolder.mFromStickerImageView.setTag(null);

                uiHolder.setFromStickerDownloadPanel();
            }
        }
    }

    /**
     * Used when the metadata has no sticker key: it shows the bubble, the button panel and the raw
     * message content.
     */
    private void setFromTextTalk(TalkRowUIHolder uiHolder, String msg) {
        uiHolder.mFromBubbleField.setVisibility(View.VISIBLE);
        uiHolder.mFromButtonPannel.setVisibility(View.VISIBLE);
        uiHolder.mFromTextContentField.setVisibility(View.VISIBLE);
        uiHolder.mFromTextContentField.setText(msg);
    }

}
