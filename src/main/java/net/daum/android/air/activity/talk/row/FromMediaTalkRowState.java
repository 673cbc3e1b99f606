/*
 * Base class for incoming media rows such as image, gift, map and PC file. It provides the
 * download progress bar lookup and routes forward, cancel-download and long-click actions to
 * inherited helpers, while subclasses supply bind and the icon tap.
 */
package net.daum.android.air.activity.talk.row;

import android.widget.ProgressBar;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

abstract class FromMediaTalkRowState extends FromTalkRowState {

    public FromMediaTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    protected ProgressBar getProgressBarIfNeeded(AirMessage message) {
        // A bar is returned only when the message has no local attachment URI and the download
        // manager reports its media download key as in progress; in every other case the result is
        // null.
        if (ValidationUtils.isEmpty(message.getAttachLocalUri())) {
            if (mSharedMember.wasManager.isDownloading(message.getMediaDownloadKey())) {
                return mSharedMember.wasManager.getSlimProgressBar(message.getMediaDownloadKey());
            }
        }
        return null;
    }

    /**
     * Forwarding is allowed unless the current talk state requires media protection.
     */
    protected boolean isForwardEnable() {
        return !mTalkActivity.getState().isMediaProtectionNeeded();
    }

    @Override
    public void performForwardButtonClickAction(AirMessage message) {
        forwardMedia(message);
    }

    @Override
    public void performMediaCancelTransmittingClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
        cancelMediaDownload(uiHolder, message);
    }

    @Override
    public void performBubbleLongClickAction(AirMessage message) {
        showLongClickAction(message);
    }

}
