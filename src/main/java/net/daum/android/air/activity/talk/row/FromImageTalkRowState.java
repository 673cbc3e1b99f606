/*
 * Binds an incoming image message: it shows a slim progress bar while the image is still
 * downloading, then the thumbnail with round clipping, or an album icon when no thumbnail exists.
 * Tapping the icon opens the image.
 */
package net.daum.android.air.activity.talk.row;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class FromImageTalkRowState extends FromMediaTalkRowState {

    public FromImageTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message, boolean isDeleteMode) {
        super.bind(row, message, isDeleteMode);
        final TalkRowUIHolder uiHolder = row.getUIHolder();
        // getProgressBarIfNeeded returns a bar only while the message has no local file and its
        // download is in progress; otherwise it returns null and no bar is attached.
        ProgressBar pb = getProgressBarIfNeeded(message);
        if (pb != null) {
            uiHolder.showFromProgressBar(pb);
        }
        uiHolder.mFromMediaContentField.setVisibility(View.VISIBLE);
        final Drawable thumbnail = getThumbnail(message);
        if (thumbnail == null) {
            uiHolder.mFromMediaContentField.setImageResource(R.drawable.talk_ico_file_album);
        } else {
            // Round clipping is applied only to a real thumbnail, never to the placeholder icon.
            uiHolder.mFromMediaContentField.applyRoundClipping(true);
            uiHolder.mFromMediaContentField.setImageDrawable(thumbnail);
        }
    }

    @Override
    public void performMediaIconClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
        showImage(uiHolder, message);
    }

}
