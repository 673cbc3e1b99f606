/*
 * Binds an incoming gift message: after the media base bind, it shows the gift layout with the
 * message thumbnail, or an album icon when there is none, and puts the text content above it when
 * that text is non-empty. Tapping the media icon opens the image the same way an image row does.
 */
package net.daum.android.air.activity.talk.row;

import android.graphics.drawable.Drawable;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

class FromGiftTalkRowState extends FromMediaTalkRowState {

    public FromGiftTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message, boolean isDeleteMode) {
        super.bind(row, message, isDeleteMode);
        final TalkRowUIHolder uiHolder = row.getUIHolder();
        uiHolder.initializeFromGiftContentLayout();

        final Drawable thumbnail = getThumbnail(message);
        final String content = message.getContent();

        uiHolder.mFromGiftContentLayout.setVisibility(View.VISIBLE);
        // getThumbnail returns null when no thumbnail is available, and the album icon takes its
        // place.
        if (thumbnail == null) {
            uiHolder.mFromGiftContentField.setImageResource(R.drawable.talk_ico_file_album);
        } else {
            uiHolder.mFromGiftContentField.setImageDrawable(thumbnail);
        }

        // An empty content leaves the top content field exactly as earlier setup left it.
        if (!ValidationUtils.isEmpty(content)) {
            uiHolder.mFromMediaTopContentField.setVisibility(View.VISIBLE);
            uiHolder.mFromMediaTopContentField.setText(content);
        }
    }

    @Override
    public void performMediaIconClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
        showImage(uiHolder, message);
    }

}
