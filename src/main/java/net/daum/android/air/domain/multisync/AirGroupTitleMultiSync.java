/*
 * Applies a group-chat rename command. valueOf builds it from a sync JSON object whose "data"
 * member is itself a JSON string carrying the group id, new title and image key. execute then
 * writes those two values onto the stored topic for that group, and reports a refresh only when
 * something actually changed.
 */
package net.daum.android.air.domain.multisync;

import android.content.Context;

import java.util.EnumSet;

import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 그룹 대화방 이름 바꿈
 * 
 */
public class AirGroupTitleMultiSync extends AirMultiSync {

    private String mGid;
    private String mTitle;
    private String mPhotoKey;

    private AirGroupTitleMultiSync() {

    }

    /**
     * Reads "seq" from the outer object, then parses the "data" string as a second JSON object; a
     * JSONException from either step propagates to the caller.
     */
    public static AirGroupTitleMultiSync valueOf(JSONObject jsonObject) throws JSONException {
        AirGroupTitleMultiSync sync = new AirGroupTitleMultiSync();
        sync.setCommandType(COMMAND_TYPE_GRP_TITLE);
        sync.setSeq(jsonObject.getLong("seq"));
        JSONObject innerJSONObject = new JSONObject(JsonUtil.getString(jsonObject, "data"));
        sync.setGid(JsonUtil.getString(innerJSONObject, "gid"));
        sync.setTitle(JsonUtil.getString(innerJSONObject, "title"));
        sync.setPhotoKey(JsonUtil.getString(innerJSONObject, "image"));
        return sync;
    }

    public String getGid() {
        return mGid;
    }

    public void setGid(String gid) {
        this.mGid = gid;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        this.mTitle = title;
    }

    public String getPhotoKey() {
        return mPhotoKey;
    }

    public void setPhotoKey(String photoKey) {
        this.mPhotoKey = photoKey;
    }

    /**
     * Both fields are overwritten when either differs. For example, a stored title "A" with key K
     * and a command carrying "B" and K updates the row and returns the Talk-and-Topic set. The
     * same command run again finds no difference and returns the empty set, as does a gid with no
     * topic.
     */
    @Override
    public EnumSet<RefreshType> execute(Context context) {
        AirTopicDao dao = AirTopicDao.getInstance();
        AirTopic topic = dao.selectByGid(getGid());
        if (topic != null) {
            if (ValidationUtils.isSame(topic.getPhotoKey(), getPhotoKey()) == false
                || ValidationUtils.isSame(topic.getTitle(), getTitle()) == false) {
                topic.setTitle(getTitle());
                topic.setPhotoKey(getPhotoKey());
                dao.update(topic);
                return RefreshType.BothRefreshTypeSet;
            }
        }
        return RefreshType.NoRefreshTypeSet;
    }

}
