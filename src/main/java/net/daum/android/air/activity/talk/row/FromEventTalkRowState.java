/*
 * Renders an incoming event message row and handles taps on it. The row shows the message text
 * with emoticons and links, an optional first image and an optional action button, all driven by
 * metadata parsed from the message's attachment data. bind fills the row holder after the
 * superclass bind, and each click handler parses the same attachment data again instead of keeping
 * state from bind. A button tap opens a web page, fires a background POST whose reply is shown in
 * a popup, or dispatches an in-app scheme; for special talks it also sends a client log.
 */
package net.daum.android.air.activity.talk.row;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.method.LinkMovementMethod;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.channel.media.ChannelImageGalleryActivity;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.actionstat.ClientLogSender;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.WasMediaManager;

import org.json.JSONException;
import org.json.JSONObject;

public class FromEventTalkRowState extends FromTalkRowState {

    public FromEventTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message, boolean isDeleteMode) {
        // The superclass bind runs first, so the shared row setup is in place before the event
        // layout is initialized and filled.
        super.bind(row, message, isDeleteMode);
        final TalkRowUIHolder uiHolder = row.getUIHolder();
        uiHolder.initializeEventLayout();

        uiHolder.mEventContentField.setText(AirEmoticonManager.getInstance().getTextWithEmoticon(message.getContent(), false));
        addLinkfy(uiHolder.mEventContentField, message);
        // Links are added first; in delete mode the movement method is removed and focus is
        // cleared so links don't respond to taps, while normal mode makes them clickable through
        // LinkMovementMethod.
        if (isDeleteMode) {
            uiHolder.mEventContentField.setMovementMethod(null);
            uiHolder.mEventContentField.clearFocus();
        } else {
            uiHolder.mEventContentField.setMovementMethod(LinkMovementMethod.getInstance());
            String attachData = message.getAttachMetadata();
            // parseAttachData can return null, and every later use checks for it; with null
            // metadata, nothing below changes the image or the button.
            EventMessage eventMessage =  EventMessage.parseAttachData(attachData);

            // show the first image
            String photoKey = null;
            // Only the first key of the image list is displayed, while the image click action
            // passes the whole list to the gallery.
            if(eventMessage != null && eventMessage.getImageKeyList() != null && eventMessage.getImageKeyList().size() > 0){
                photoKey = eventMessage.getImageKeyList().get(0);
            }
            if (!ValidationUtils.isEmpty(photoKey)) {
                uiHolder.mEventImageField.setVisibility(View.VISIBLE);
                final ImageView photoField = uiHolder.mEventImageField;
                // The tag holds the media key taken from the URL. If the view is rebound to
                // another image before a late load finishes, the tag no longer matches photoUri
                // and the late drawable is dropped.
                photoField.setTag(FileUtils.getMediaKeyFromUrl(photoKey));

                Bitmap bm = WasMediaManager.getInstance().getImageThumbnail(photoKey, true, new AirImageDownloadManager.ImageLoadedListener() {

                    @Override
                    public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
                        Object tag = photoField.getTag();
                        if (tag instanceof String && ValidationUtils.isSame((String) tag, photoUri)) {
                            photoField.setImageDrawable(imageDrawable);
                        }
                    }
                });
                // A non-null bitmap returned at once is shown immediately; otherwise a placeholder
                // is shown, and the listener, when called, replaces it if the tag still matches.
                if (bm != null) {
                    uiHolder.mEventImageField.setImageDrawable(new BitmapDrawable(mTalkActivity.getResources(), bm));
                } else {
                    uiHolder.mEventImageField.setImageResource(R.drawable.img_file_photo_v3);
                }

            }


            // set button text
            if (eventMessage != null && !ValidationUtils.isEmpty(eventMessage.getEventBtnLabel())) {
                uiHolder.mEventLinkButton.setVisibility(View.VISIBLE);
                uiHolder.mEventLinkButton.setText(eventMessage.getEventBtnLabel());
            }
        }
    }

    @Override
    public void performChannelImageClickAction(AirMessage message){
        // Opens the gallery with every image key of the event, starting at index 0.
        EventMessage eventMessage = EventMessage.parseAttachData(message.getAttachMetadata());
        if(eventMessage != null && eventMessage.getImageKeyList().size() > 0){
            ChannelImageGalleryActivity.invokeActivity(mTalkActivity, eventMessage.getImageKeyList(), null, 0);
        }
    }

    @Override
    public void performChannelEventButtonClickAction(AirMessage message) {
        EventMessage eventMessage =  EventMessage.parseAttachData(message.getAttachMetadata());
        // This is the same condition bind uses to show the button, so unlabelled events do nothing
        // on tap.
        if (eventMessage != null && !ValidationUtils.isEmpty(eventMessage.getEventBtnLabel())) {
            // For type "webview", an auth flag of "Y" routes through the native-browser-check
            // variant, which also passes the target domain; any other flag opens the label and URL
            // directly.
            if(ValidationUtils.isSame(eventMessage.getEventType(), "webview")){
                if(ValidationUtils.isSame(eventMessage.getEventActionAuth(), "Y")){
                    LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(mTalkActivity,
                                                                                eventMessage.getEventBtnLabel(),
                                                                                eventMessage.getEventTargetUrl(),
                                                                                eventMessage.getEventTargetDomain(),
                                                                                11,
                                                                                0);
                }else{
                    LinkifyWrappingActivity.invokeActivity(mTalkActivity, eventMessage.getEventBtnLabel(), eventMessage.getEventTargetUrl(), 0);
                }
            }else if(ValidationUtils.isSame(eventMessage.getEventType(), "api") && !ValidationUtils.isEmpty(eventMessage.getEventTargetUrl())){
                performApiTypeButtonClick(eventMessage);
            }

            // This test sits outside the else-if chain, but the event type can equal only one of
            // these strings, so at most one action runs.
            if(ValidationUtils.isSame(eventMessage.getEventType(), "app") && !ValidationUtils.isEmpty(eventMessage.getEventTargetUrl())){
                AirCustomSchemeManager.processCustomSchemeInApplication(mTalkActivity, Uri.parse(eventMessage.getEventTargetUrl()));
            }

            // For special talks the tap is logged with the sender key and the target URL,
            // whichever branch ran above, including types that matched no branch.
            if (ValidationUtils.isSpecialTalk(message.getGid())) {
                HashMap<String, String> params = new HashMap<String, String>();
                params.put("fromPn", message.getSenderPkKey());
                params.put("button", eventMessage.getEventTargetUrl());
                ClientLogSender.getClientLogSender("MESSAGE_BUTTON", params, false).start();
            }
        }
    }

    @Override
    public void performBubbleLongClickAction(AirMessage message) {
        showLongClickAction(message);
    }


    /**
     * POSTs to the event target URL with the stored cookie, reads "title" and "content" from the
     * response's "result" object, and shows them in a MessagePopup. The busy indicator starts in
     * onPreExecute and ends in onPostExecute.
     */
    private void performApiTypeButtonClick(final EventMessage eventMessage){
        AsyncTask<Void, Void, Pair<String, String>> task = new AsyncTask<Void, Void, Pair<String, String>>() {
            @Override
            protected void onPreExecute() {
                mTalkActivity.beginBusy(R.string.talk_event_button_background_call_progress);
            }

            @Override
            protected Pair<String, String> doInBackground(Void... voids) {
                // Both values stay null when the response has no "result" object, so no popup is
                // shown.
                String respTitle = null;
                String respContent = null;
                try {
                    AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(eventMessage.getEventTargetUrl(), "POST");
                    httpClient.setCookie(mSharedMember.preferenceManager.getCookie());
                    String resp = httpClient.request();
                    JSONObject root = JsonUtil.getJSONObject(resp, "result");
                    if(root != null){
                        respTitle = JsonUtil.optString(root, "title", null);
                        respContent = JsonUtil.optString(root, "content", null);
                    }
                } catch (AirHttpException e) {
                    // An error that isServerHandledWasErrorCode reports as already handled leaves
                    // both values null, so the popup is skipped. Other HTTP errors, and JSON
                    // errors below, produce the generic network title and message.
                    if (!e.isServerHandledWasErrorCode()) {
                        respTitle = mTalkActivity.getString(R.string.error_title_network);
                        respContent = mTalkActivity.getString(R.string.error_message_network);
                    }
                } catch (JSONException e) {
                    respTitle = mTalkActivity.getString(R.string.error_title_network);
                    respContent = mTalkActivity.getString(R.string.error_message_network);
                }

                return new Pair<String, String>(respTitle, respContent);
            }

            @Override
            protected void onPostExecute(Pair<String, String> pair) {
                // If the activity is finishing, neither endBusy nor the popup runs. The popup
                // needs non-empty content; a title alone does not open it.
                if(!mTalkActivity.isFinishing()){
                    mTalkActivity.endBusy();
                    if(!ValidationUtils.isEmpty(pair.second)){
                        Intent intent = new Intent(mTalkActivity, MessagePopup.class);
                        intent.putExtra("message_popup_title", pair.first);
                        intent.putExtra("message_popup_message", pair.second);
                        intent.putExtra("message_popup_buttontype", 0);
                        mTalkActivity.startActivity(intent);
                    }
                }
            }
        };
        task.execute();
    }
}
