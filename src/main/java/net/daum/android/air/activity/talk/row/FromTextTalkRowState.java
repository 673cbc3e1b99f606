/*
 * Renders an incoming text message after the shared incoming binding. Content that is a single
 * emoticon is drawn on its own, with the bubble background made fully transparent. Any other
 * content gets its emoticons converted and links added, and the links are clickable unless delete
 * mode is on. A long press uses the shared long-click action.
 */
package net.daum.android.air.activity.talk.row;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.view.View;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;

class FromTextTalkRowState extends FromTalkRowState {

    public FromTextTalkRowState(TalkActivity activity) {
        super(activity);
    }
    
    @Override
    public void bind(TalkRow row, AirMessage msg, boolean isDeleteMode) {
        super.bind(row, msg, isDeleteMode);
        
        setFromTextTalk(row.getUIHolder(), msg, isDeleteMode, false);

    }

    @Override
    public void performBubbleLongClickAction(AirMessage msg) {
        showLongClickAction(msg);
    }

    /**
     * Tries a single-emoticon match first; only when that returns null is the content treated as
     * text with links and a movement method.
     */
    private void setFromTextTalk(TalkRowUIHolder uiHolder, AirMessage msg, boolean isDeleteMode, boolean isHighlight) {
        
        String content = msg.getContent();
        
        uiHolder.mFromTextContentField.setVisibility(View.VISIBLE);
        
        AirEmoticonManager emoticonManager = AirEmoticonManager.getInstance();
        Spannable emoticonText = emoticonManager.getSingleEmoticon(content);
        
        if (emoticonText != null) {
            // Content is a single emoticon: hide the bubble background
            if (uiHolder.mFromBubbleField.getBackground() != null) uiHolder.mFromBubbleField.getBackground().setAlpha(0);
            uiHolder.mFromTextContentField.setText(emoticonText);
        } else {
            // Text with emoticons
            if (isHighlight == false) {
                uiHolder.mFromTextContentField.setText(emoticonManager.getTextWithEmoticon(content, false));
            } else {
                // The highlighted variant passes the group notification exception string from
                // preferences to the emoticon manager.
                uiHolder.mFromTextContentField.setText(emoticonManager.getTextWithEmoticonWithHighlight(content, false, AirPreferenceManager.getInstance().getGroupNotiExceptionString()));
            }
            
            addLinkfy(uiHolder.mFromTextContentField, msg);
            
            // Clearing the movement method in delete mode stops taps from following links while
            // rows are selected; LinkMovementMethod restores clickable links otherwise.
            if (isDeleteMode) {
                uiHolder.mFromTextContentField.setMovementMethod(null);
                uiHolder.mFromTextContentField.clearFocus();
            } else {
                uiHolder.mFromTextContentField.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }
    }
    
}
