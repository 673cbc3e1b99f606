/*
 * Holds a parsed event-button description: label, action type, target url, optional domain and
 * auth values, and a list of image urls. parseAttachData is the way shown to fill one. It returns
 * null when "label", "type" or "url" is missing or when the image array cannot be read. The
 * ACTION_TYPE constants name values that "type" may take; nothing in this class checks "type"
 * against them.
 */
package net.daum.android.air.activity.talk.row;

import java.util.ArrayList;

import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;

import org.json.JSONArray;
import org.json.JSONException;

public class EventMessage  {
    /**
     * Expected values of the "type" field, compared by callers with getEventType.
     */
    public static final String ACTION_TYPE_APP = "app";
    public static final String ACTION_TYPE_API = "api";
    public static final String ACTION_TYPE_WEB = "webview";

    private ArrayList<String> mImageKeyList = null;
    private String mEventBtnLabel = null;

    private String mEventType = null;
    private String mEventTargetUrl = null;
    private String mEventTargetDomain = null;
    private String mEventActionAuth = null;

    /**
     * The image list is created here so that it is never null, even when the metadata has no "img"
     * array.
     */
    public EventMessage() {
        mImageKeyList = new ArrayList<String>();
    }

    /**
     * A missing "domain" or "auth" becomes "" rather than null, and an absent "img" array leaves
     * the list empty. For example, metadata with only label "Go", type "webview" and a url yields
     * a message with those three values, "" for domain and auth, and no images. Any JSONException,
     * including one raised inside the image loop, discards the whole message.
     */
    public static EventMessage parseAttachData(String attachData) {
        EventMessage retMessage = null;
        try {
            final String label = JsonUtil.getString(attachData, "label");
            final String type = JsonUtil.getString(attachData, "type");
            final String url = JsonUtil.getString(attachData, "url");
            final String domain = JsonUtil.optString(attachData, "domain", "");
            final String auth = JsonUtil.optString(attachData, "auth", "");

            retMessage = new EventMessage();
            retMessage.setEventBtnLabel(label);
            retMessage.setEventType(type);
            retMessage.setEventTargetUrl(url);
            retMessage.setEventTargetDomain(domain);
            retMessage.setEventActionAuth(auth);

            final JSONArray jAry = JsonUtil.optJSONArray(attachData, "img");
            if (jAry != null) {
                for (int i = 0; i < jAry.length(); i++) {
                    String imgUrl = jAry.getString(i);
                    // Empty image entries are skipped, so every stored url is non-empty.
                    if (!ValidationUtils.isEmpty(imgUrl)) {
                        retMessage.addImageKeyList(imgUrl);
                    }
                }
            }
        } catch (JSONException e) {
            retMessage = null;
        }
        return retMessage;
    }

    public ArrayList<String> getImageKeyList() {
        return this.mImageKeyList;
    }

    public void addImageKeyList(String mediaKey) {
        this.mImageKeyList.add(mediaKey);
    }

    public String getEventBtnLabel() {
        return this.mEventBtnLabel;
    }

    public void setEventBtnLabel(String eventBtnLabel) {
        this.mEventBtnLabel = eventBtnLabel;
    }

    public String getEventType() {
        return this.mEventType;
    }

    public void setEventType(String mEventActionType) {
        this.mEventType = mEventActionType;
    }

    public String getEventTargetUrl() {
        return this.mEventTargetUrl;
    }

    public void setEventTargetUrl(String eventBtnTarget) {
        this.mEventTargetUrl = eventBtnTarget;
    }
    
    public String getEventTargetDomain() {
        return this.mEventTargetDomain;
    }

    public void setEventTargetDomain(String eventTargetDomain) {
        this.mEventTargetDomain = eventTargetDomain;
    }
    
    public String getEventActionAuth() {
        return this.mEventActionAuth;
    }

    public void setEventActionAuth(String eventActionAuth) {
        this.mEventActionAuth = eventActionAuth;
    }
}
