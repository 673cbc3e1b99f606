/*
 * Renders an incoming app link message and handles its two actions. bind shows the linkified text,
 * an underlined accept-setting link only when an accept url exists, and a button panel that is
 * hidden while a delete is in progress. Tapping the button first tries to open the app through its
 * scheme. If that fails, it opens a download page in a web view, or otherwise the store page for
 * the package. Tapping the accept link opens the accept url in a web view.
 */
package net.daum.android.air.activity.talk.row;

import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

public class FromAppLinkTalkRowState extends FromTalkRowState {

    public FromAppLinkTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }
    
    @Override
    public void bind(TalkRow talkRow, AirMessage currentTalk, boolean bDeleteInProgress) {
        super.bind(talkRow, currentTalk, bDeleteInProgress);

        TalkRowUIHolder viewHolder = talkRow.getUIHolder();
        
        setFromAppLinkTalk(viewHolder, currentTalk, bDeleteInProgress);
    }
    
    /**
     * The panel must be initialized before its fields are set. Link detection runs after the text
     * is set so that it works on the final text.
     */
    private void setFromAppLinkTalk(TalkRowUIHolder viewHolder, AirMessage currentTalk, boolean bDeleteInProgress) {
        viewHolder.initializeFromAppLinkPanel();
        viewHolder.mFromAppLinkTextContentField.setText(AirEmoticonManager.getInstance().getTextWithEmoticon(currentTalk.getContent(), false));
        viewHolder.mFromAppLinkTextContentField.setVisibility(View.VISIBLE);
        // This is the same non-empty check that gates
        // performAppLinkAcceptSettingButtonClickAction, so the link is shown only when tapping it
        // will do something.
        if (!ValidationUtils.isEmpty(currentTalk.getAppLinkAcceptUrl())) {
            // The label is wrapped in <u> and passed through Html.fromHtml so that it renders
            // underlined like a link.
            viewHolder.mFromAppLinkAcceptSettingTextField.setText(Html.fromHtml("<u>" + mTalkActivity.getString(R.string.app_link_accept_button) + "</u>"));
            viewHolder.mFromAppLinkAcceptSettingTextField.setVisibility(View.VISIBLE);
        } else {
            viewHolder.mFromAppLinkAcceptSettingTextField.setVisibility(View.GONE);
        }
        addLinkfy(viewHolder.mFromAppLinkTextContentField, currentTalk);
        // In delete mode the buttons are hidden and link tapping is turned off, so a tap cannot
        // launch anything while rows are being chosen.
        if (bDeleteInProgress) {
            viewHolder.mFromAppLinkButtonPanel.setVisibility(View.GONE);
            viewHolder.mFromAppLinkTextContentField.setMovementMethod(null);
            viewHolder.mFromAppLinkTextContentField.clearFocus();
        } else {
            viewHolder.mFromAppLinkButtonPanel.setVisibility(View.VISIBLE);
            viewHolder.mFromAppLinkTextContentField.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    /**
     * With a non-empty scheme that some activity can handle, only the app is launched. Otherwise a
     * non-empty download url wins over the package name. When none of the three values applies, or
     * the store intent cannot be resolved, the tap does nothing.
     */
    @Override
    public void performAppLinkButtonClickAction(AirMessage currentTalk) {
        boolean bSchemEnable = false;
        // 1. 앱 실행
        if (!ValidationUtils.isEmpty(currentTalk.getAppLinkScheme())) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(currentTalk.getAppLinkScheme()));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Checking for a handling activity first avoids startActivity throwing
            // ActivityNotFoundException when no app handles the scheme; bSchemEnable stays false
            // so the fallbacks run.
            if (AirActivityManager.getInstance().isIntentActivityAvailable(intent)) {
                mTalkActivity.startActivity(intent);
                bSchemEnable = true;
            }
        }
        // 2. Webview 로 다운링크 띄워줌
        // 3. AppMarket으로 이동
        if (!bSchemEnable) {
            if (!ValidationUtils.isEmpty(currentTalk.getAppLinkDownloadUrl())) {
                WebViewActivity.invokeActivity(mTalkActivity, mTalkActivity.getString(R.string.app_link_title_download), currentTalk.getAppLinkDownloadUrl(), null, 0, 0L, true);
            } else if (!ValidationUtils.isEmpty(currentTalk.getAppLinkPackage())) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("market://details?id=" + currentTalk.getAppLinkPackage()));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                if (AirActivityManager.getInstance().isIntentActivityAvailable(intent)) {
                    mTalkActivity.startActivity(intent);
                }
            }
        }
    }

    @Override
    public void performAppLinkAcceptSettingButtonClickAction(AirMessage currentTalk) {
        if (!ValidationUtils.isEmpty(currentTalk.getAppLinkAcceptUrl())) {
            WebViewActivity.invokeActivity(mTalkActivity, mTalkActivity.getString(R.string.app_link_accept_button), currentTalk.getAppLinkAcceptUrl(), null, 0, 0L, true);
        }
    }

}
