/*
 * Renders an incoming contact-card file message on top of the shared media row binding. It shows a
 * progress bar when one is needed, a contact file icon, and the message content as subtext.
 * Tapping the media icon saves the card through saveVcard.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;
import android.widget.ProgressBar;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class FromVcardTalkRowState extends FromMediaTalkRowState {
    
    public FromVcardTalkRowState(TalkActivity activity) {
        super(activity);
    }
    
    @Override
    public void bind(TalkRow row, AirMessage msg, boolean isDeleteMode) {
        super.bind(row, msg, isDeleteMode);
        
        TalkRowUIHolder uiHolder = row.getUIHolder();
        
        // A null result means no progress bar is needed, so none is shown.
        ProgressBar progressBar = getProgressBarIfNeeded(msg);
        if (progressBar != null) {
            uiHolder.showFromProgressBar(progressBar);
        }
        
        uiHolder.mFromMediaContentField.setVisibility(View.VISIBLE);
        uiHolder.mFromMediaContentField.setImageResource(R.drawable.talk_ico_file_contact);
        
        uiHolder.mFromMediaSubContentField.setVisibility(View.VISIBLE);
        
        uiHolder.mFromMediaSubContentField.setText(msg.getContent());
    }
    
    @Override
    public void performMediaIconClickAction(TalkRowUIHolder uiHolder, AirMessage msg) {
        saveVcard(uiHolder, msg);
    }

}
