/*
 * Renders an incoming sticker-present message. The attachment JSON is parsed into a download info
 * object whose present message and count fill the panel, and tapping open passes a newly parsed
 * copy to the sticker info screen. The sender's name comes from the user manager and is stored as
 * the registering user; it is null when the sender isn't found there. The open button is hidden in
 * delete mode.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.activity.setting.MyStickerInfoActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirMyStickerDownloadInfo;
import net.daum.android.air.domain.AirUser;

import org.json.JSONException;
import org.json.JSONObject;

class FromMyStickerPresentTalkRowState extends FromTalkRowState {

    public FromMyStickerPresentTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message, boolean isDeleteMode) {
        super.bind(row, message, isDeleteMode);
        final TalkRowUIHolder uiHolder = row.getUIHolder();
        uiHolder.initializeFromMyStickerPresentPanel();

        AirUser user = mSharedMember.userManager.getMyPeople(message.getSenderPkKey());
        final AirMyStickerDownloadInfo presentMessage = parseAttachData(message.getAttachMetadata(), user!=null?user.getName():null);

        // When parsing fails, the panel keeps what initializeFromMyStickerPresentPanel set up, and
        // the button visibility is not touched.
        if (presentMessage != null) {
            uiHolder.mFromMyStickerPresentMessage.setText(presentMessage.getPresentMsg());
            uiHolder.mFromMyStickerPresentCount.setText(String.valueOf(presentMessage.getCount()));

            if (isDeleteMode) {
                uiHolder.mFromMyStickerPresentButton.setVisibility(View.GONE);
            } else {
                uiHolder.mFromMyStickerPresentButton.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void performMyStickerPresentOpenClickAction(AirMessage message) {
        AirUser user = mSharedMember.userManager.getMyPeople(message.getSenderPkKey());
        // The data is parsed again rather than reused from bind; the result is null when the
        // metadata is not valid JSON.
        AirMyStickerDownloadInfo airMyStickerDownloadInfo = parseAttachData(message.getAttachMetadata(), user!=null?user.getName():null);
        MyStickerInfoActivity.invokeActivityByAirMyStickerPresent(mTalkActivity, airMyStickerDownloadInfo);
    }

    /**
     * Missing keys fall back to null for strings and 0 for count and frameCount. A JSONException
     * from the constructor leaves the result null, which both callers receive.
     */
    private AirMyStickerDownloadInfo parseAttachData(String attach, String sender) {
        AirMyStickerDownloadInfo mystickerPresentMessage = null;
        JSONObject obj;
        try {
            obj = new JSONObject(attach);
            if (obj != null) {
                mystickerPresentMessage = new AirMyStickerDownloadInfo();
                mystickerPresentMessage.setTemplate(JsonUtil.optString(obj, "template", null));
                mystickerPresentMessage.setImage(JsonUtil.optString(obj, "image", null));
                mystickerPresentMessage.setPack(JsonUtil.optString(obj, "pack", null));
                mystickerPresentMessage.setCount(JsonUtil.optInt(obj, "count", 0));
                mystickerPresentMessage.setPresentMsg(JsonUtil.optString(obj, "presentMsg", null));
                mystickerPresentMessage.setContent(JsonUtil.optString(obj, "content", null));
                mystickerPresentMessage.setFrameCount(JsonUtil.optInt(obj, "frameCount", 0));
                mystickerPresentMessage.setDownload(JsonUtil.optString(obj, "download", null));
                // The sender name is not read from the JSON; it comes from the caller's user
                // lookup.
                mystickerPresentMessage.setRegUser(sender);
            }
        } catch (JSONException e) {
        }
        return mystickerPresentMessage;
    }

}
