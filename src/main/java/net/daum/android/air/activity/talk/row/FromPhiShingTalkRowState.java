/*
 * Renders an incoming message flagged as phishing. After the shared incoming-row binding, it
 * switches the row to the phishing layout and shows the content with emoticons converted and links
 * added. Delete mode decides whether the report button panel, the warning notice and clickable
 * links appear. The phishing click action opens a link-wrapping screen for the message's attach
 * URL, titled as a phishing report.
 */
package net.daum.android.air.activity.talk.row;

import android.text.method.LinkMovementMethod;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

class FromPhiShingTalkRowState extends FromTalkRowState {
    
    public FromPhiShingTalkRowState(TalkActivity activity) {
        super(activity);
    }
    
    @Override
    public void bind(TalkRow row, AirMessage msg, boolean isDeleteMode) {
        super.bind(row, msg, isDeleteMode);
        
        TalkRowUIHolder uiHolder = row.getUIHolder();
        
        // The phishing layout is set up only after super.bind has prepared the common incoming
        // panel.
        uiHolder.initializeFromPhishingLayout();        
        
        uiHolder.mFromPhishingContentField.setText(
                AirEmoticonManager.getInstance().getTextWithEmoticon(msg.getContent(), false));
        
        uiHolder.mFromPhishingContentField.setVisibility(View.VISIBLE);
        
        addLinkfy(uiHolder.mFromPhishingContentField, msg);
        
        // In delete mode the movement method is cleared, so tapping linkified text does nothing
        // while rows are being selected. Outside delete mode, LinkMovementMethod makes the spans
        // added by addLinkfy clickable.
        if (isDeleteMode) {
            uiHolder.mFromPhishingButtonLayout.setVisibility(View.GONE);
            uiHolder.mFromPhishingContentField.setMovementMethod(null);
            uiHolder.mFromPhishingContentField.clearFocus();
        } else {
            uiHolder.mFromPhishingButtonLayout.setVisibility(View.VISIBLE);
            uiHolder.mSystemNotiText.setVisibility(View.VISIBLE);
            uiHolder.mSystemNotiText.setText(R.string.message_phishing2);
            uiHolder.mFromPhishingContentField.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void performPhiShingClickAction(AirMessage msg) {
        String url = msg.getAttachUrl();
        // No screen opens when the message has an empty attach URL.
        if (!ValidationUtils.isEmpty(url)) {
            LinkifyWrappingActivity.invokeActivity(
                    mTalkActivity,
                    mTalkActivity.getString(R.string.title_phishing_report),
                    url);
        }
    }

}
