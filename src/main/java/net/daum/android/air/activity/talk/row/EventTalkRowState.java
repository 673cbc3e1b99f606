/*
 * Binds and handles event messages in the talk screen. An event row shows text with links, an
 * optional image and an optional action button, all driven by JSON attach metadata on the message.
 * parseAttachData turns that metadata into an EventMessage each time bind or a click handler needs
 * it, and a null result means parsing failed, so bind shows neither image nor button. Tapping the
 * image opens a gallery of all image keys. Tapping the button does one of three things depending
 * on the event type: it opens a web view, posts to an API in the background and shows the reply in
 * a popup, or passes the URL to the custom scheme handler.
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

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.channel.media.ChannelImageGalleryActivity;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.WasMediaManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventTalkRowState extends FromTalkRowState {

    public EventTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message, final boolean deleteMode) {
        // The parent bind runs first; this method then fills only the event-specific views.
        super.bind(row, message, deleteMode);

        final TalkRowUIHolder uiHolder = row.getUIHolder();

        uiHolder.initializeEventLayout();
        uiHolder.mEventContentField.setText(message.getContent());
        addLinkfy(uiHolder.mEventContentField);

        // In delete mode the links are made inert by removing the movement method, and the
        // metadata is not parsed, so this method shows no image or button.
        if (deleteMode) {
            uiHolder.mEventContentField.setMovementMethod(null);
            uiHolder.mEventContentField.clearFocus();
        } else {
            uiHolder.mEventContentField.setMovementMethod(LinkMovementMethod.getInstance());
            String attachData = message.getAttachMetadata();
            EventMessage eventMessage = parseAttachData(attachData);

            // Only the first image key is shown in the row; the gallery opened by
            // performChannelImageClickAction gets the whole list.
            String imageKey = null;
            if ((eventMessage != null) && (eventMessage.getImageKeyList() != null) && (eventMessage.getImageKeyList().size() > 0)) {
                imageKey = eventMessage.getImageKeyList().get(0);
            }

            if (!ValidationUtils.isEmpty(imageKey)) {
                uiHolder.mEventImageField.setVisibility(View.VISIBLE);

                final ImageView photoField = uiHolder.mEventImageField;
                // The tag records which image this view should show; the callback below compares
                // against it before applying a late download.
                photoField.setTag(FileUtils.getMediaKeyFromUrl(imageKey));
                // A non-null bitmap is shown at once; on null a placeholder is shown and the
                // listener is relied on to set the drawable later.
                Bitmap bm = WasMediaManager.getInstance().getImageThumbnail(imageKey, true,
                        (new AirImageDownloadManager.ImageLoadedListener() {
                                    @Override
                                    public void imageLoaded(String photoUri, String filePath, Drawable drawable) {
                                        Object tag = photoField.getTag();
                                        // Skips the drawable when the tag no longer matches the
                                        // loaded URI, as happens when the row has been rebound to
                                        // another message.
                                        if(tag instanceof String && ValidationUtils.isSame((String)tag, photoUri)){
                                            photoField.setImageDrawable(drawable);
                                        }
                                    }
                                }));

                if (bm != null) {
                    uiHolder.mEventImageField.setImageDrawable(new BitmapDrawable(mTalkActivity.getResources(), bm));
                } else {
                    uiHolder.mEventImageField.setImageResource(R.drawable.img_file_photo_v3);
                }
            }

            // The button appears only with a non-empty label, the same condition the click handler
            // checks. This method only ever makes the image and button visible, never hides them.
            if ((eventMessage != null) && !ValidationUtils.isEmpty(eventMessage.getEventBtnLabel())) {
                uiHolder.mEventLinkButton.setVisibility(View.VISIBLE);
                uiHolder.mEventLinkButton.setText(eventMessage.getEventBtnLabel());
            }
        }
    }

    /**
     * Parsed form of the attach metadata. The constructor creates the image key list, so it is
     * never null, while the string fields stay null until set.
     */
    private static class EventMessage {
        /**
         * Values compared against the metadata's type field to choose the button action.
         */
        public static final String ACTION_TYPE_WEB = "webview";
        public static final String ACTION_TYPE_API = "api";
        public static final String ACTION_TYPE_APP = "app";

        private ArrayList<String> mImageKeyList = null;
        private String mEventBtnLabel = null;
        private String mEventType = null;
        private String mEventTargetUrl = null;
        private String mEventTargetDomain = null;
        private String mEventActionAuth = null;

        public EventMessage() {
            mImageKeyList = new ArrayList<String>();
        }

        public ArrayList<String> getImageKeyList() {
            return mImageKeyList;
        }
        public void addImageKeyList(String imageKey) {
            mImageKeyList.add(imageKey);
        }

        public String getEventBtnLabel() {
            return mEventBtnLabel;
        }
        public void setEventBtnLabel(String eventBtnLabel) {
            this.mEventBtnLabel = eventBtnLabel;
        }

        public String getEventType() {
            return mEventType;
        }
        public void setEventType(String eventType) {
            this.mEventType = eventType;
        }

        public String getEventTargetUrl() {
            return mEventTargetUrl;
        }
        public void setEventTargetUrl(String eventTargetUrl) {
            this.mEventTargetUrl = eventTargetUrl;
        }

        public String getEventTargetDomain() {
            return mEventTargetDomain;
        }
        public void setEventTargetDomain(String eventTargetDomain) {
            this.mEventTargetDomain = eventTargetDomain;
        }

        public String getEventActionAuth() {
            return mEventActionAuth;
        }
        public void setEventActionAuth(String eventActionAuth) {
            this.mEventActionAuth = eventActionAuth;
        }
    }

    @Override
    public void performChannelImageClickAction(AirMessage message) {
        String attachData = message.getAttachMetadata();
        EventMessage eventMessage = parseAttachData(attachData);

        // Opens the gallery at index 0 with all image keys; nothing happens when parsing fails or
        // there are no images.
        if ((eventMessage != null) && (eventMessage.getImageKeyList().size() > 0)) {
            ChannelImageGalleryActivity.invokeActivity(mTalkActivity, eventMessage.getImageKeyList(), null, 0);
        }
    }

    @Override
    public void performChannelEventButtonClickAction(AirMessage message) {
        String attachData = message.getAttachMetadata();
        final EventMessage eventMessage = parseAttachData(attachData);

        // An action needs a parsed message with a non-empty label, the same condition under which
        // bind shows the button.
        if ((eventMessage != null) && !ValidationUtils.isEmpty(eventMessage.getEventBtnLabel())) {
            if (ValidationUtils.isSame(eventMessage.getEventType(), EventMessage.ACTION_TYPE_WEB)) {
            	// An auth value of Y goes through invokeActivityWithNativeBrowserCheck with the
            	// target domain; any other value, including the empty default, uses the plain web
            	// view call.
            	if (ValidationUtils.isSame(eventMessage.getEventActionAuth(), "Y")) {
            	    LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(mTalkActivity
                                                    , eventMessage.getEventBtnLabel()
                                                    , eventMessage.getEventTargetUrl()
                                                    , eventMessage.getEventTargetDomain()
                                                    , 11, 0);
            	} else {
		            LinkifyWrappingActivity.invokeActivity(mTalkActivity, eventMessage.getEventBtnLabel(),
                                                           eventMessage.getEventTargetUrl(), 0);
            	}
            } else if (ValidationUtils.isSame(eventMessage.getEventType(), EventMessage.ACTION_TYPE_API)
                    && !ValidationUtils.isEmpty(eventMessage.getEventTargetUrl())
                    ) {
                // API actions also need a non-empty URL; the request runs off the UI thread.
                performApiTypeButtonClick(eventMessage);
            }

            // This check stands apart from the web/api chain above and runs whenever the type is
            // app and the URL is non-empty.
            if (ValidationUtils.isSame(eventMessage.getEventType(), EventMessage.ACTION_TYPE_APP)
                    && !ValidationUtils.isEmpty(eventMessage.getEventTargetUrl())
                    ) {
				AirCustomSchemeManager.processCustomSchemeInApplication(mTalkActivity, Uri.parse(eventMessage.getEventTargetUrl()));
            }
        }
    }

    private void performApiTypeButtonClick(final EventMessage eventMessage) {
        new AsyncTask<Void, Void, Pair<String,String>>() {
            @Override
            protected void onPreExecute() {
                // The busy indicator shows before the request and is cleared in onPostExecute.
                mTalkActivity.beginBusy(R.string.talk_event_button_background_call_progress);
            }

            @Override
            protected Pair<String, String> doInBackground(Void... params) {
                String respTitle = null;
                String respContent = null;
                try {
                    // POSTs to the event URL with the stored session cookie, then reads title and
                    // content from the result object of the reply.
                    AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(eventMessage.getEventTargetUrl(), "POST");
                    httpClient.setCookie(mSharedMember.preferenceManager.getCookie());
                    JSONObject recvJsonObject = JsonUtil.getJSONObject( httpClient.request(), "result");
                    if (recvJsonObject != null) {
                        respTitle = JsonUtil.optString(recvJsonObject, "title", null);
                        respContent = JsonUtil.optString(recvJsonObject, "content", null);
                    }
                } catch (AirHttpException e) {
                    // Errors the server already handled leave both strings null, so no popup
                    // follows; other HTTP errors, and JSON errors below, show a generic network
                    // error.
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
            protected void onPostExecute(Pair<String,String> result) {
                // If the activity is finishing nothing is done, not even endBusy.
                if (!mTalkActivity.isFinishing()) {
                    mTalkActivity.endBusy();

                    // A popup appears only when content is non-empty; for example, a reply with a
                    // title but no content shows nothing.
                    if (!ValidationUtils.isEmpty(result.second)) {
                        Intent intent = new Intent(mTalkActivity, MessagePopup.class);
                        intent.putExtra("message_popup_title", result.first);
                        intent.putExtra("message_popup_message", result.second);
                        intent.putExtra("message_popup_buttontype", 0);
                        mTalkActivity.startActivity(intent);
                    }
                }

            }
        }.execute();
    }

    @Override
    public void performBubbleLongClickAction(AirMessage message) {
        // A long press shows the inherited long-click actions with nothing event-specific added.
        showLongClickAction(message);
    }

    /**
     * Parses on every call, so bind and each click handler read the metadata independently.
     */
    private EventMessage parseAttachData(String attachData) {
        try {
            String eventBtnLabel = JsonUtil.getString(attachData, "label");
            String eventType = JsonUtil.getString(attachData, "type");
            String eventTargetUrl = JsonUtil.getString(attachData, "url");
            // Domain and auth use optString with an empty default. Any JSONException while reading
            // makes the method return null, which every caller checks.
            String eventTargetDomain = JsonUtil.optString(attachData, "domain", "");
            String eventActionAuth = JsonUtil.optString(attachData, "auth", "");

            EventMessage eventMessage = new EventMessage();
            eventMessage.setEventBtnLabel(eventBtnLabel);
            eventMessage.setEventType(eventType);
            eventMessage.setEventTargetUrl(eventTargetUrl);
            eventMessage.setEventTargetDomain(eventTargetDomain);
            eventMessage.setEventActionAuth(eventActionAuth);

            // The img array is optional, and empty entries are skipped; an array of two keys with
            // one empty yields a one-item list.
            JSONArray jsonArray = JsonUtil.optJSONArray(attachData, "img");
            if (jsonArray != null) {
                for (int index = 0; index < jsonArray.length(); index++) {
                    String imageUrl = jsonArray.getString(index);
                    if (!ValidationUtils.isEmpty(imageUrl)) {
                        eventMessage.addImageKeyList(imageUrl);
                    }
                }
            }
            return eventMessage;
        } catch (JSONException e) {
        }
        return null;
    }
}
