/*
 * Gives every chat row type its shared base behavior. Rows call bind to reset their panel and call
 * the perform hooks when the user taps or long-presses. The hooks do nothing unless a subclass
 * overrides them, and the protected helpers hold the common media, map, call and link handling
 * that subclasses reuse. Every helper works through the TalkActivity and the TalkSharedMember that
 * initilize stores. That shared member supplies wasManager for transfers and userManager for buddy
 * lookups, so initilize must run before any other method.
 */
package net.daum.android.air.activity.talk.row;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.map.ShareLocationActivity;
import net.daum.android.air.activity.multimedia.AudioPlayerDialog;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkSharedMember;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ClientLogSender;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.voip20.AirVoipCallManager;

public abstract class TalkRowState {
    /**
     * Item ids for the bot context menu. Each id sits at the same index as its title in the string
     * array that performFromProfilePhotoClickAction builds.
     */
    public interface BotHelperAction{
        public static final int SHOW_PROFILE = 0;
        public static final int SHOW_BOT_HELP = 1;
        public static final int EXIT_BOT = 2;
    }
    
    
    /**
     * Taken from mTalkActivity in initilize. The download, cancel and redial helpers read its
     * wasManager and userManager.
     */
    protected TalkSharedMember mSharedMember;
    protected TalkActivity mTalkActivity;
    
    public TalkRowState(TalkActivity talkActivity) {
        // Delegates to the public initilize, so a caller can run initilize again later to point
        // the state at another TalkActivity and refresh the shared member from it.
        this.initilize(talkActivity);
    }
    
    public void initilize(TalkActivity talkActivity) {
        mTalkActivity = talkActivity;
        mSharedMember = mTalkActivity.getSharedMember();
    }
    
    public TalkActivity getTalkActivity() {
        return mTalkActivity;
    }

    
    /**
     * Subclasses call this through super.bind before filling their own views, so every row starts
     * from a reset panel.
     */
    public void bind(TalkRow row, AirMessage message,boolean isDelMode) {
        TalkRowUIHolder uiHolder = row.getUIHolder();
        uiHolder.initializePanel();
    }
    
    /**
     * A bot buddy who belongs to the current talk gets a bot context menu, and everyone else gets
     * the normal user info dialog.
     */
    public void performFromProfilePhotoClickAction(AirMessage message) {
        String gpkKey = message.getSenderPkKey();
        AirUser airUser = AirUserManager.getInstance().getMyPeople(gpkKey);
        // All three must hold: the sender is a known buddy, that buddy is a bot event buddy, and
        // the talk's gpk key contains the sender's key. If any one fails, control falls to
        // UserInfoDialog.
        if (airUser != null && airUser.isBotEventBuddy() && 
                ValidationUtils.isContains(mTalkActivity.getState().getGpkKey(), gpkKey)) {
            Intent intent = new Intent();
            intent.setClass(mTalkActivity, CustomContextMenu.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("context_menu_title", airUser.getName());
            intent.putExtra("MESSAGE", message);
            // Group talks get a third EXIT_BOT item. The ids and titles arrays must stay the same
            // length and in the same order, because the menu pairs them by index.
            if (mTalkActivity.getState().isGroupTalk()) {
                intent.putExtra("context_menu_item_id", new int[]{
                        BotHelperAction.SHOW_PROFILE,
                        BotHelperAction.SHOW_BOT_HELP,
                        BotHelperAction.EXIT_BOT
                });
                intent.putExtra("context_menu_item_title", new String[]{
                        mTalkActivity.getResources().getString(R.string.show_profile),
                        mTalkActivity.getResources().getString(R.string.show_bot_help),
                        mTalkActivity.getResources().getString(R.string.exit_bot) 
                });
            } else {
                intent.putExtra("context_menu_item_id", new int[]{
                        BotHelperAction.SHOW_PROFILE,
                        BotHelperAction.SHOW_BOT_HELP
                });
                intent.putExtra("context_menu_item_title", new String[]{
                        mTalkActivity.getResources().getString(R.string.show_profile),
                        mTalkActivity.getResources().getString(R.string.show_bot_help)
                });         
            }
            // The choice made in the menu comes back to TalkActivity as an activity result under
            // request code 410, together with the MESSAGE extra.
            mTalkActivity.startActivityForResult(intent, 410);
        } else {
            UserInfoDialog.invokeActivity(mTalkActivity,
                    message.getSenderPkKey(), mTalkActivity.getState().isGroupTalk());
        }
    }
    /**
     * The base retry button reuses the text message long-click actions instead of resending on its
     * own.
     */
    public void performRetryButtonClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
        mTalkActivity.getActionProcessor().showLongClickActionsOnTextMessage(message);
    }
    /**
     * The hooks from here down are empty defaults, so a row type that does not override one simply
     * ignores that interaction.
     */
    public void performMediaIconClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
    }
    public void performStickerClickAction(TalkRowUIHolder uiHolder, AirMessage message ) {
    }
    public void performForwardButtonClickAction(AirMessage message) {
    }
    public void performWidgetReplyButtonClickAction(AirMessage message) {
    }
    public void performRedialButtonClickAction(AirMessage message) {
    }
    public void performBubbleLongClickAction(AirMessage message) {
    }
    public void performAdditionalButtonClickAction(AirMessage message) {
    }
    public void performPhiShingClickAction(AirMessage message) {
    }
    public void performInviteAcceptButtonClickAction(AirMessage message) {
    }
    public void performInviteIgnoreButtonClickAction(AirMessage message) {
    }
    public void performMediaCancelTransmittingClickAction(TalkRowUIHolder uiHolder, AirMessage message) {    
    }
    public void performAppLinkButtonClickAction(AirMessage message) {    
    }
    public void performAppLinkAcceptSettingButtonClickAction(AirMessage message) {    
    }
    public void performChannelImageClickAction(AirMessage message) {    
    }
    public void performChannelEventButtonClickAction(AirMessage message) {    
    }
    public void performChannelExtImageClickAction(AirMessage message) {
    }
    
    public void performChannelExtVideoClickAction(AirMessage message) {
    }
    
    public void performChannelExtEventButtonClickAction(AirMessage message) {
    }
    
    public void performChannelExtPlayVideo(AirMessage message) {
    }
    
    public void performVoteLinkButtonClickAction(AirMessage message) {    
    }
    
    public void performMyStickerPresentOpenClickAction(AirMessage message) {    
    }
    
    /**
     * Returning false by default tells the caller that the touch-down was not handled as a secret
     * message.
     */
    public boolean performSecretMessageTouchDownAction(AirMessage message) {
        return false;
    }

    /**
     * Returns null when WasMediaManager has no cached bitmap for the message, so callers must
     * handle a missing thumbnail.
     */
    protected Drawable getThumbnail(AirMessage message) {
        Bitmap thumbnail = WasMediaManager.getInstance().getThumbnail(message);
        Drawable imgDrawable = null;
        if(thumbnail != null) {
            imgDrawable = new BitmapDrawable(mTalkActivity.getResources(), thumbnail);
        }
        return imgDrawable;
    }
    
    protected Drawable getThumbnail(String imgFileKey) {
        Bitmap thumbnail = WasMediaManager.getInstance().getThumbnail(imgFileKey);

        Drawable imgDrawable = null;
        if(thumbnail != null) {
            imgDrawable = new BitmapDrawable(mTalkActivity.getResources(), thumbnail);
        }
        return imgDrawable;
    }
    
    //------------------------- Download 
    protected void downloadMedia(TalkRowUIHolder uiHolder, AirMessage message) {
        // The checks run in order: media already deleted on the server, then SD card availability,
        // then a duplicate download. Each failure shows its own message and stops.
        if(message.isServerMediaDeletedMessage()) {
            mTalkActivity.showMessage(R.string.error_title_agree, R.string.error_message_old_use_cloud_info);
            return;
        }
        if(!ValidationUtils.canUseSdcard()) {
            AirToastManager.showToastMessageCustom(
                    R.string.error_message_sdcard_is_not_mounted, Toast.LENGTH_SHORT);
            return;
        }
        
        // A download already running under the same media download key is not started again and
        // gets no second progress bar.
        if (!mSharedMember.wasManager.isDownloading(message.getMediaDownloadKey())) {
            mSharedMember.wasManager.downloadMedia(message, false);
            // Received messages show the progress bar on the sender-side (from) panel, and sent
            // messages show it on the own-side (to) panel. Both use the slim bar that wasManager
            // keeps for that key.
            if (!message.isSentMessage()) {
                uiHolder.showFromProgressBar(
                        mSharedMember.wasManager.getSlimProgressBar(message.getMediaDownloadKey()));
            } else {
                uiHolder.showToProgressBar(
                        mSharedMember.wasManager.getSlimProgressBar(message.getMediaDownloadKey()));
            }
        }
    }
    
    // ------------------------- Forwarding 
    protected void forwardMedia(AirMessage message) {
        if(message.isServerMediaDeletedMessage()) {
            mTalkActivity.showMessage(R.string.error_title_agree, R.string.error_message_old_message_forward);
            return;
        }
        PickRecipientsActivity.invokeActivityToForwardMedia(mTalkActivity, message, 11);
    }
    
    // ------------------------- Cancel Transmitting
    protected void cancelMediaUpload(TalkRowUIHolder uiHolder, AirMessage message) {
        // The boolean returned by cancelMediaTransmitting decides the next step. The progress bar
        // is hidden in every case, but the message is deleted asynchronously only when that result
        // is false.
        boolean isDownloading = mSharedMember.wasManager.cancelMediaTransmitting(message.getMediaUploadKey());
        uiHolder.hideToProgressBar(message);
        if(isDownloading == false) {
            mTalkActivity.getActionProcessor().asyncDeleteMessage(message);
        }
        
    }

    /**
     * Cancels by the download key, not the upload key, and hides both progress bars because the
     * row may show either side.
     */
    protected void cancelMediaDownload(TalkRowUIHolder uiHolder, AirMessage message) {
        mSharedMember.wasManager.cancelMediaTransmitting(message.getMediaDownloadKey());
        uiHolder.hideFromProgressBar();
        uiHolder.hideToProgressBar(message);
    }
    
    protected void showImage(TalkRowUIHolder uiHolder, AirMessage message) {
        if(!ValidationUtils.canUseSdcard()) {
            AirToastManager.showToastMessageCustom(
                    R.string.error_message_sdcard_is_not_mounted, Toast.LENGTH_SHORT);
            return;
        }        
        // Reports a server-deleted image only when there is attach metadata and no local copy. An
        // image that still exists locally opens even if the server copy is gone.
        if (message != null
                && !ValidationUtils.isEmpty(message.getAttachMetadata())
                && !message.isExistLocalFile()
                && message.isServerMediaDeletedMessage()) {
            mTalkActivity.showMessage(R.string.error_title_agree, R.string.error_message_old_use_cloud_info);
            return;
        }
        // Attach type 27 opens the single-image gallery. Every other type, and a null message,
        // goes to the multi-view gallery.
        if (message != null
                && (message.getAttachType().intValue() == 27)) {
            ImageGalleryActivity.invokeActivity(mTalkActivity, message);
        } else {
            ImageGalleryActivity.invokeActivityMultiView(mTalkActivity, message);
        }
    }

    protected void playAudio(TalkRowUIHolder uiHolder, AirMessage message) {
        // When no local file exists, the stored local URI is cleared before the download starts,
        // and the user has to tap again after the download to play.
        if (message.isExistLocalFile()) {
            AudioPlayerDialog.invokeActivity(mTalkActivity, message);
        } else {
            message.setAttachLocalUri(null);
            downloadMedia(uiHolder, message);
        }
    }

    protected void playVideo(TalkRowUIHolder uiHolder, AirMessage message) {
        mTalkActivity.getActionProcessor().performSelectPcFileAppLaunch(message);
    }
    

    protected void showMap(AirMessage message) {
        // The error appears only when the server media is deleted and there is also no map address
        // URL to fall back on.
        if (message.isServerMediaDeletedMessage() && ValidationUtils.isEmpty(message.getMapAddressUrl())) {
            mTalkActivity.showMessage(R.string.error_title_agree, R.string.error_message_old_use_cloud_info);
            return;
        } 
        
        ShareLocationActivity.invokeActivityToShowReceivedLocation(mTalkActivity, message);
    }

    protected void showPcFileOnDevice(TalkRowUIHolder uiHolder, AirMessage message) {
        mTalkActivity.getActionProcessor().performSelectPcFileAppLaunch(message);
    }
    
    protected void showPcContentGuide() {
        WebViewActivity.invokeActivityForPCGUIDE(mTalkActivity, R.string.message_popup_title_guide);
    }
    
    /**
     * Places the call only when all conditions hold: the sender is not blocked, is a known buddy,
     * has user type 0, and is not withdrawn, special or PC-only. Otherwise the tap does nothing
     * and shows no message.
     */
    protected void redial(AirMessage message) {
        AirUser airUser = mSharedMember.userManager.getMyPeople(message.getGid());
        if (!mSharedMember.userManager.isBlockUser(message.getGid()) && 
                airUser != null && 
                airUser.getUserType() == 0 && 
                airUser.isWithdrawedUser() == false &&
                airUser.isSpecialBuddy() == false &&
                airUser.isPcOnly() == false) {
            AirVoipCallManager.requestCall(message.getGid(), null, 2);
        } 
    }

    protected void showLongClickAction(AirMessage message) {
        mTalkActivity.getActionProcessor().showLongClickActionsOnTextMessage(message);
    }
    public void performStickerDownloadEnableCheck(){
        mTalkActivity.checkStickerDownloadEnable();
    }
    /**
     * Like playAudio, a missing local file triggers a download, and the vcard is saved only on a
     * later tap.
     */
    protected void saveVcard(TalkRowUIHolder uiHolder, AirMessage message) {
        if(message.isExistLocalFile()) {
            mTalkActivity.getActionProcessor().saveVcard(message);
        } else {
            downloadMedia(uiHolder, message);
        }
    }
    
    public void addLinkfy(TextView textView) {
        AirCustomSchemeManager.addLinkfy(textView);
    }
    /**
     * Linkifies as the one-argument overload does. For special talks it then swaps the first URL
     * span for one that also sends a MESSAGE_LINK client log.
     */
    public void addLinkfy(TextView textView, final AirMessage message) {
        AirCustomSchemeManager.addLinkfy(textView);
        if(message != null && ValidationUtils.isSpecialTalk(message.getGid())){
            CharSequence cs = textView.getText() ;
            // The swap happens only if linkifying left a SpannableString in the view. Any other
            // text type keeps its plain links.
            if(cs != null && cs instanceof SpannableString){
                SpannableString spanText = (SpannableString)cs ;
                // Only spans[0] is replaced. Any further links in the same text open without
                // logging.
                URLSpan[] spans = spanText.getSpans(0, spanText.length(), URLSpan.class);
                if(spans != null && spans.length > 0){
                    int start  = spanText.getSpanStart(spans[0]);
                    int end    = spanText.getSpanEnd(spans[0]);
                    // The new span reuses the old span's start, end and flags, so the link keeps
                    // its exact range and span behavior.
                    int flags  = spanText.getSpanFlags(spans[0]);
                    final String url = spans[0].getURL();
                    
                    // Replaces the first link with one that also reports the click
                    URLSpan span = new URLSpan(url){
                        @Override
                        public void onClick(View widget) {
                            // super.onClick opens the URL first, and the click is logged
                            // afterwards on a separate sender thread.
                            super.onClick(widget);
                            HashMap<String, String> params = new HashMap<String, String>();
                            params.put("fromPn", message.getSenderPkKey());
                            if(url != null && url.startsWith("myplnk")){
                                params.put("link", url.substring(url.indexOf("?")+1));
                            }else{
                                params.put("link", url);
                            }
                            ClientLogSender.getClientLogSender("MESSAGE_LINK", params, false).start();
                        }
                    };
                    // The old span is removed before the new one is set, so the range never holds
                    // two URL spans that would both react to a click.
                    spanText.removeSpan(spans[0]);
                    spanText.setSpan(span, start, end, flags);
                }
            }
        }
    }
}
