/*
 * Renders a sent app-link message and handles its button. Its text is shown with emoticons and
 * links, and the button is hidden in delete mode. A tap first tries the message's app scheme, then
 * the download page in a web view, and last the market page for the app's package.
 */
package net.daum.android.air.activity.talk.row;

import android.content.Intent;
import android.net.Uri;
import android.text.method.LinkMovementMethod;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

public class ToAppLinkTalkRowState extends ToTalkRowState {

    public ToAppLinkTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message, boolean isDelMode) {
        // super.bind resets the panels before this row's app-link panel is initialized and filled.
        super.bind(row, message, isDelMode);
        TalkRowUIHolder uiHolder = row.getUIHolder();
        setToAppLinkTalk(uiHolder, message, isDelMode);
    }
    
    private void setToAppLinkTalk(TalkRowUIHolder uiHolder, AirMessage message, boolean isDelMode) {
        uiHolder.initializeToAppLinkPanel();
        
        uiHolder.mToAppLinkTextContentField.setText(AirEmoticonManager
                .getInstance().getTextWithEmoticon(message.getContent(), false));
        uiHolder.mToAppLinkTextContentField.setVisibility(View.VISIBLE);
        // Links are added before the movement method is chosen below, so delete mode can still
        // turn link taps off.
        addLinkfy(uiHolder.mToAppLinkTextContentField);

        // In delete mode the button panel is hidden, and removing the movement method stops link
        // taps, so the row can be selected for deletion instead.
        if (isDelMode) {
            uiHolder.mToAppLinkButtonPanel.setVisibility(View.GONE);
            uiHolder.mToAppLinkTextContentField.setMovementMethod(null);
            uiHolder.mToAppLinkTextContentField.clearFocus();
        } else {
            uiHolder.mToAppLinkButtonPanel.setVisibility(View.VISIBLE);
            uiHolder.mToAppLinkTextContentField.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void performAppLinkButtonClickAction(AirMessage message) {
        // Stays false when the scheme is empty or no activity can handle it, and in both cases the
        // fallbacks below run.
        boolean bSchemEnable = false; 
        if(!ValidationUtils.isEmpty(message.getAppLinkScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(message.getAppLinkScheme()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            
            if(AirActivityManager.getInstance().isIntentActivityAvailable(intent)) {
                mTalkActivity.startActivity(intent);
                bSchemEnable = true;
            }
        } 
        // Fall back to the download page or the market when the scheme can't be opened
        if(!bSchemEnable) {
            if(!ValidationUtils.isEmpty(message.getAppLinkDownloadUrl())) {
                WebViewActivity.invokeActivity(mTalkActivity,  
                        mTalkActivity.getString(R.string.app_link_title_download),
                        message.getAppLinkDownloadUrl(),
                        null, 0, 0L, true); 
            } else if(!ValidationUtils.isEmpty(message.getAppLinkPackage())) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id="+message.getAppLinkPackage()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                
                if(AirActivityManager.getInstance().isIntentActivityAvailable(intent)) {
                    mTalkActivity.startActivity(intent);
                }
            }
        }
    }

}
