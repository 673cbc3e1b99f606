/*
 * Renders an outgoing sticker present message. After the shared binding it initializes the present
 * panel, parses the JSON attachment metadata into an AirMyStickerDownloadInfo, and shows its
 * present message and count. The parsed object is rebuilt on each bind and not kept.
 */
package net.daum.android.air.activity.talk.row;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirMyStickerDownloadInfo;

import org.json.JSONException;
import org.json.JSONObject;

class ToMyStickerPresentTalkRowState extends ToTalkRowState {

	public ToMyStickerPresentTalkRowState(TalkActivity talkActivity) {
		super(talkActivity);
	}

	@Override
	public void bind(TalkRow row, AirMessage message, boolean deleteMode) {
		super.bind(row, message, deleteMode);

		TalkRowUIHolder holder = row.getUIHolder();

		holder.initializeToMyStickerPresentPanel();
		AirMyStickerDownloadInfo mystickerPresentMessage = parseAttachData(
				message.getAttachMetadata(), null);

		// When parsing yields null, the message and count fields are not written here.
		if (mystickerPresentMessage != null) {
			holder.mToMyStickerPresentMessage.setText(mystickerPresentMessage
					.getPresentMsg());
			// The count is shown as decimal text, so a missing count key appears as 0.
			holder.mToMyStickerPresentCount.setText(String
					.valueOf(mystickerPresentMessage.getCount()));
		}
	}

	private AirMyStickerDownloadInfo parseAttachData(String attach,
			String attachLocalUri) {
		AirMyStickerDownloadInfo mystickerPresentMessage = null;
		// A malformed JSON string is caught by the empty catch and yields null, which leaves bind
		// to skip filling the panel.
		try {
			JSONObject obj = new JSONObject(attach);
			if (obj != null) {
				// Each field is read with an opt lookup and a default (null for the strings, 0 for
				// count), so once the JSON parses, missing keys do not throw.
				mystickerPresentMessage = new AirMyStickerDownloadInfo();
				mystickerPresentMessage.setTemplate(JsonUtil.optString(obj,
						"template", null));
				mystickerPresentMessage.setImage(JsonUtil.optString(obj,
						"image", null));
				mystickerPresentMessage.setPack(JsonUtil.optString(obj,
						"pack", null));
				mystickerPresentMessage.setCount(JsonUtil.optInt(obj,
						"count", 0));
				mystickerPresentMessage.setPresentMsg(JsonUtil.optString(obj,
						"presentMsg", null));
				mystickerPresentMessage.setContent(JsonUtil.optString(obj,
						"content", null));
			}
		} catch (JSONException e) {
		}
		return mystickerPresentMessage;
	}

}
