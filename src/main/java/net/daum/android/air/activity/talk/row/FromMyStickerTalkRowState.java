/*
 * Renders an incoming sticker message: it builds a sticker from the message and, when the sticker
 * has an image, draws it in place of the text bubble; otherwise it shows the raw content as text.
 * If the sticker needs a database insert or has no drawable yet, a single-sticker download starts.
 * Otherwise the animation plays during bind only for the message recorded in the activity's
 * delayed-sticker table under its gid. A tap replays the animation with the sticker that
 * setFromStickerTalk stored in the image view's tag.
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

class FromMyStickerTalkRowState extends FromTalkRowState {

    public FromMyStickerTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message, boolean isDeleteMode) {
        super.bind(row, message, isDeleteMode);
        final TalkRowUIHolder uiHolder = row.getUIHolder();

        AirMySticker sticker = AirMySticker.fromAirMessage(message);
        if (sticker != null && sticker.getImage() != null) {
            setFromStickerTalk(uiHolder, sticker);
            // A download is requested when the sticker is not in the database yet or has no
            // drawable; only a sticker that is fully available can animate right away.
            if (sticker.isNeedDBInsert() || sticker.getDrawable(mTalkActivity) == null) {
                AirStickerDownloadManager.getInstance().downloadSingleSticker(sticker);
            } else {
                // The delayed-sticker table is keyed by gid, and the animation runs only when the
                // stored message for that gid matches this message according to isSame.
                AirMessage checkMessage = TalkActivity.getDelayedStickerTable().get(message.getGid());
                if (ValidationUtils.isSame(message, checkMessage)) {
                    AirMyStickerManager.getInstance().showAnimation(mTalkActivity,
                            uiHolder.mFromStickerImageView,
                            uiHolder.mFromStickerPlayImageView,
                            sticker);
                }
            }
        } else {
            setFromTextTalk(uiHolder, message.getContent());
        }
    }

    private void setFromStickerTalk(TalkRowUIHolder uiHolder, AirMySticker sticker) {
        if (sticker != null) {
            uiHolder.mFromBubbleField.setVisibility(View.GONE);

            // enableSticker stays false when the sticker is downloading or has no drawable, and
            // the row then switches to the download panel.
            boolean enableSticker = false;
            if (!sticker.isDownloading()) {
                final Drawable drawable = sticker.getDrawable(mTalkActivity);
                if (drawable != null) {
                    uiHolder.mFromStickerLayout.setVisibility(View.VISIBLE);
                    uiHolder.mFromStickerImageView.setVisibility(View.VISIBLE);
                    uiHolder.mFromStickerImageView.setBackgroundDrawable(drawable);
                    // The tag carries the sticker to performStickerClickAction, and it is reset to
                    // null whenever the sticker can't be shown.
                    uiHolder.mFromStickerImageView.setTag(sticker);

                    // The play overlay appears only for umzzal stickers.
                    if (sticker.isUmzzal()) {
                        uiHolder.mFromStickerPlayImageView.setVisibility(View.VISIBLE);
                    } else {
                        uiHolder.mFromStickerPlayImageView.setVisibility(View.GONE);
                    }
                    enableSticker = true;
                }
            }

            // The download panel takes the sticker's place: the sticker layout and image are
            // hidden and the tag is cleared.
            if (!enableSticker) {
                performStickerDownloadEnableCheck();
                uiHolder.mFromStickerLayout.setVisibility(View.GONE);
                uiHolder.mFromStickerImageView.setVisibility(View.GONE);
                uiHolder.mFromStickerImageView.setTag(null);
                uiHolder.setFromStickerDownloadPanel();
            }
        }
    }

    /**
     * Fallback when the message yields no sticker image: the bubble, button panel and plain
     * content are shown.
     */
    private void setFromTextTalk(TalkRowUIHolder uiHolder, String content) {
        uiHolder.mFromBubbleField.setVisibility(View.VISIBLE);
        uiHolder.mFromButtonPannel.setVisibility(View.VISIBLE);
        uiHolder.mFromTextContentField.setVisibility(View.VISIBLE);
        uiHolder.mFromTextContentField.setText(content);
    }

    @Override
    public void performStickerClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
        // The tap is counted in action stats before the animation plays.
        ActionStatManager.getInstance().increaseActionCnt(30004);
        AirMyStickerManager.getInstance().showAnimation(mTalkActivity,
                uiHolder.mFromStickerImageView,
                uiHolder.mFromStickerPlayImageView,
                (AirMySticker) uiHolder.mFromStickerImageView.getTag());
    }

    @Override
    public void performBubbleLongClickAction(AirMessage message) {
        showLongClickAction(message);
    }

}
