/*
 * Renders an outgoing event message. It shows emoticon-decorated, linkified content text and,
 * outside delete mode, a first-image thumbnail and an action button, both taken from JSON
 * attachment metadata parsed by EventMessage. The metadata is parsed again on each click, so
 * binding and click handling share no cached state. Button clicks dispatch on the event type:
 * webview opens an in-app browser, api posts to the target URL on a background task and shows the
 * returned title and content in a popup, and app hands the URL to the custom scheme handler.
 * Special talks also send a MESSAGE_BUTTON stat log.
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

public class ToEventTalkRowState extends ToTalkRowState {

	public ToEventTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow row, AirMessage message, boolean deleteMode) {
		super.bind(row, message, deleteMode);

		TalkRowUIHolder holder = row.getUIHolder();

		// The event layout is prepared before any of its fields are written.
		holder.initializeEventLayout();

		// Set event content (top content)
		holder.mEventContentField.setText(AirEmoticonManager.getInstance()
				.getTextWithEmoticon(message.getContent(), false));
		// Add link to content
		addLinkfy(holder.mEventContentField, message);

		if (deleteMode) {
			// ChannelEventTalkRow Box를 터치시 전체 클릭 현상을 방지한다.
			holder.mEventContentField.setMovementMethod(null);
			holder.mEventContentField.clearFocus();
		} else {
			// Outside delete mode, LinkMovementMethod makes the links added by addLinkfy respond
			// to touch.
			holder.mEventContentField
					.setMovementMethod(LinkMovementMethod.getInstance());

			// Set event image
			String imageKey = null;
			String attachData = message.getAttachMetadata();
			// parseAttachData may return null, and the image key list may be null or empty. Only
			// the first key is used for the thumbnail.
			EventMessage eventMessage = EventMessage.parseAttachData(attachData);
			if (eventMessage != null && eventMessage.getImageKeyList() != null
					&& eventMessage.getImageKeyList().size() > 0) {
				imageKey = eventMessage.getImageKeyList().get(0);
			}
			if (!ValidationUtils.isEmpty(imageKey)) {
				holder.mEventImageField.setVisibility(View.VISIBLE);

				// The tag holds the media key derived from the image URL. A late load callback
				// sets the drawable only while the tag still equals the loaded key, so a view
				// rebound to another message in the meantime is left alone.
				holder.mEventImageField.setTag(FileUtils
						.getMediaKeyFromUrl(imageKey));
				final ImageView photoField = holder.mEventImageField;
				Bitmap bm = WasMediaManager
						.getInstance()
						.getImageThumbnail(
								imageKey,
								true,
								new AirImageDownloadManager.ImageLoadedListener() {
									@Override
									public void imageLoaded(String key,
											String path, Drawable drawable) {
										Object tag = photoField.getTag();
										if (tag instanceof String) {
											if (ValidationUtils.isSame(
													(String) tag, key)) {
												photoField
														.setImageDrawable(drawable);
											}
										}
									}
								});
				// A non-null bitmap means the thumbnail was available right away. Otherwise a
				// placeholder photo icon is shown, and the listener may replace it later.
				if (bm != null) {
					holder.mEventImageField.setImageDrawable(new BitmapDrawable(
							mTalkActivity.getResources(), bm));
				} else {
					holder.mEventImageField
							.setImageResource(R.drawable.img_file_photo_v3);
				}
			}

			// Set event button
			if (eventMessage != null
					&& !ValidationUtils.isEmpty(eventMessage.getEventBtnLabel())) {
				// The button appears only when a label exists, and
				// performChannelEventButtonClickAction applies the same label check before acting.
				holder.mEventLinkButton.setVisibility(View.VISIBLE);

				holder.mEventLinkButton.setText(eventMessage.getEventBtnLabel());
			}
		}
	}

	@Override
	public void performChannelImageClickAction(AirMessage message) {
		EventMessage eventMessage = EventMessage.parseAttachData(message.getAttachMetadata());
		if (eventMessage != null && eventMessage.getImageKeyList().size() > 0) {
			// Opens the gallery over the whole key list, starting at index 0.
			ChannelImageGalleryActivity.invokeActivity(mTalkActivity,eventMessage.getImageKeyList(), null, 0);
		}
	}

	@Override
	public void performChannelEventButtonClickAction(AirMessage message) {
		EventMessage eventMessage = EventMessage.parseAttachData(message.getAttachMetadata());
		if (eventMessage != null) {
			if (!ValidationUtils.isEmpty(eventMessage.getEventBtnLabel())) {
				// A webview event whose auth flag is Y goes through the native browser check along
				// with its target domain. Other webview events open the target URL directly with
				// the label as title.
				if (ValidationUtils.isSame(eventMessage.getEventType(),"webview")) {
					if (ValidationUtils.isSame(eventMessage.getEventActionAuth(),"Y")) {
						LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(
							mTalkActivity,eventMessage.getEventBtnLabel(), eventMessage.getEventTargetUrl(),
							eventMessage.getEventTargetDomain(),11,0);
					} else {
						LinkifyWrappingActivity.invokeActivity(mTalkActivity,eventMessage.getEventBtnLabel(),eventMessage.getEventTargetUrl(), 0);
					}
				} else if (ValidationUtils.isSame(eventMessage.getEventType(),"api")&& !ValidationUtils.isEmpty(eventMessage.getEventTargetUrl())) {
	    				performApiTypeButtonClick(eventMessage);
				}

				// This is a separate if rather than part of the chain above. Because the event
				// types are distinct strings, at most one of the webview, api or app branches
				// acts.
				if (ValidationUtils.isSame(eventMessage.getEventType(), "app")&& !ValidationUtils.isEmpty(eventMessage.getEventTargetUrl())) {
					AirCustomSchemeManager.processCustomSchemeInApplication(mTalkActivity, Uri.parse(eventMessage.getEventTargetUrl()));
				}

				// For special talks, the button press is logged with the sender key and the target
				// URL. This happens for any event type once a label exists.
				if (ValidationUtils.isSpecialTalk(message.getGid())) {
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("fromPn", message.getSenderPkKey());
					params.put("button", eventMessage.getEventTargetUrl());
					//Send ActionStat Log
					ClientLogSender.getClientLogSender("MESSAGE_BUTTON",params,false).start();
				}
			}

		}
	}

	@Override
	public void performBubbleLongClickAction(AirMessage message) {
		showLongClickAction(message);
	}

	/**
	 * Posts to the event target URL with the stored cookie and shows the result's title and
	 * content in a MessagePopup. The busy indicator starts before the request runs and is ended
	 * afterwards only if the activity is still alive.
	 */
	private void performApiTypeButtonClick(final EventMessage eventMessage) {
		new AsyncTask<Void, Void, Pair<String, String>>() {

			protected void onPreExecute() {
				mTalkActivity.beginBusy(R.string.talk_event_button_background_call_progress);
			};

			@Override
			protected Pair<String, String> doInBackground(Void... params) {
				String title = null;
				String content = null;
				try {
					AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(
							eventMessage.getEventTargetUrl(),"POST");
					httpClient.setCookie(mSharedMember.preferenceManager.getCookie());

					// The response is expected to hold a result object. If it is missing, title
					// and content both stay null and no popup appears.
					JSONObject data = JsonUtil.getJSONObject(httpClient.request(),"result");
					if (data != null) {
						title = JsonUtil.optString(data, "title", null);
						content = JsonUtil.optString(data, "content", null);
					}
				} catch (AirHttpException ex) {
					// Errors the server side already handled leave title and content null, so no
					// popup is shown. Other HTTP failures and JSON errors get the generic network
					// error texts.
					if (!ex.isServerHandledWasErrorCode()) {
						title = mTalkActivity.getString(R.string.error_title_network);
						content = mTalkActivity.getString(R.string.error_message_network);
					}
				} catch (JSONException ex) {
					title = mTalkActivity.getString(R.string.error_title_network);
					content = mTalkActivity.getString(R.string.error_message_network);
				}

				return new Pair<String, String>(title, content);
			};

			protected void onPostExecute(Pair<String, String> result) {
				// If the activity is finishing, nothing is touched, endBusy included.
				if (!mTalkActivity.isFinishing()) {
					mTalkActivity.endBusy();
					// The popup opens only when the content is non-empty; a title alone is not
					// enough.
					if (!ValidationUtils.isEmpty(result.second)) {
						Intent intent = new Intent(mTalkActivity, MessagePopup.class);
						intent.putExtra("message_popup_title", result.first);
						intent.putExtra("message_popup_message", result.second);
						intent.putExtra("message_popup_buttontype",0);
						mTalkActivity.startActivity(intent);
					}
				}
			};
		}.execute();
	}
}
