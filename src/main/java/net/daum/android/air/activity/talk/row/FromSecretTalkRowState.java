/*
 * Renders an incoming secret message. The normal bubble is hidden, and a secret layout shows
 * either a not-yet-viewed prompt with a sticker icon or a disappeared notice. The viewed state
 * comes from converting the message during bind. A touch-down looks the secret message up again by
 * sequence number in the secret message manager; if it is found, any sticker animation popup is
 * hidden before the talk UI is asked to show the message. A long press uses the shared long-click
 * action.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirSecretMessageManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirReceivedSecretMessage;

class FromSecretTalkRowState extends FromTalkRowState {
    
    public FromSecretTalkRowState(TalkActivity activity) {
        super(activity);
    }
    
    @Override
    public void bind(TalkRow row, AirMessage msg, boolean isDeleteMode) {
        super.bind(row, msg, isDeleteMode);

        TalkRowUIHolder uiHolder = row.getUIHolder();
        
        // fromAirMessage may return null, and setFromSecretTalk handles null the same way as an
        // already viewed message.
        AirReceivedSecretMessage rSecretMessage = AirReceivedSecretMessage.fromAirMessage(msg);
        setFromSecretTalk(uiHolder, rSecretMessage);
    }
    
    private void setFromSecretTalk(TalkRowUIHolder uiHolder, AirReceivedSecretMessage rSecretMessage) {
        
        uiHolder.mFromBubbleField.setVisibility(View.GONE);
        uiHolder.mFromSecretLayout.setVisibility(View.VISIBLE);
        uiHolder.mFromSecretImageView.setVisibility(View.VISIBLE);

        // Only a message that exists and has not been viewed gets the icon and the not-viewed
        // prompt. A null or viewed message shows the disappear text, and the icon made visible
        // just above is cleared and hidden again.
        if (rSecretMessage != null && !rSecretMessage.hasBeenViewed()) {
            uiHolder.mFromSecretTextView.setText(R.string.secret_message_received_text_not_viewed);
            uiHolder.mFromSecretImageView.setText(R.string.secret_message_icon_text);
            uiHolder.mFromSecretImageView.setBackgroundResource(R.drawable.secret_img_sticker);
        } else {
            uiHolder.mFromSecretTextView.setText(R.string.secret_message_received_text_disappear);
            uiHolder.mFromSecretImageView.setText(null);
            uiHolder.mFromSecretImageView.setVisibility(View.GONE);
        }
        uiHolder.mFromSecretTextView.setVisibility(View.VISIBLE);
    }
    
    @Override
    public boolean performSecretMessageTouchDownAction(AirMessage msg) {
        // Stays false when no secret message is stored for this sequence number. Otherwise it
        // returns whatever showSecretMessage reports.
        boolean ret = false;
        AirReceivedSecretMessage secretMessage = 
            AirSecretMessageManager.getInstance().getReceivedSecretMessage(msg.getSeq());

        if (secretMessage != null) {
            AirStickerManager.getInstance().hideAnimationPopup();
            ret = mTalkActivity.getUI().showSecretMessage(secretMessage);
        }
        
        return ret;
    }

    @Override
    public void performBubbleLongClickAction(AirMessage msg) {
        showLongClickAction(msg);
    }

}
