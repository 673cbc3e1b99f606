/*
 * Parses a GRP_MEMBER multi-sync command and applies the new member list to a local topic. valueOf
 * takes the gid from data.topic and builds a sorted member key by putting G in front of
 * data.gPkKey and passing the result to SortUtil. execute rejects the command unless the gid
 * starts with GID and the key starts with G. It then updates the stored topic's member key if that
 * topic exists, and broadcasts the gid and key whether or not it does.
 */
package net.daum.android.air.domain.multisync;

import android.content.Context;
import android.content.Intent;

import java.util.EnumSet;

import net.daum.android.air.activity.task.WasGetTopicInfoTask;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.json.JSONException;
import org.json.JSONObject;

public class AirGroupMemberMultiSync extends AirMultiSync {

    private static final String TAG = AirDeleteMsgMultiSync.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";

    // 그룹아이디
    private String mGid;
    // member 리스트
    private String mGpkKey;
    // 멀티 싱크 인입된 시퀀스
    private long mSeq;

    private AirGroupMemberMultiSync() {

    }

    public static AirMultiSync valueOf(JSONObject jsonObject) throws JSONException {
        AirGroupMemberMultiSync syncData = new AirGroupMemberMultiSync();
        syncData.setCommandType("GRP_MEMBER");
        syncData.setSeq(jsonObject.getLong("seq"));

        JSONObject innerJSONObject = new JSONObject(JsonUtil.getString(jsonObject, "data"));
        // 1. gid
        syncData.setGid(JsonUtil.getString(innerJSONObject, "topic"));

        // 2. member 리스트
        String unsortedPkKeyList = JsonUtil.getString(innerJSONObject, "gPkKey");

        // Stays null when gPkKey is empty. execute then stops at its G-prefix check and touches
        // neither the topic nor the broadcast.
        String sortedPkKeyList = null;
        if (!ValidationUtils.isEmpty(unsortedPkKeyList)) {
            sortedPkKeyList = SortUtil.GpkKeySort("G" + unsortedPkKeyList);
        }
        syncData.setGpkKey(sortedPkKeyList);

        return syncData;
    }


    public void setGid(String gid) {
        mGid = gid;
    }

    public String getGid() {
        return mGid;
    }

    @Override
    public void setSeq(long seq) {
        mSeq = seq;
    }

    @Override
    public long getSeq() {
        return mSeq;
    }

    public void setGpkKey(String gpkKey) {
        mGpkKey = gpkKey;
    }

    public String getGpkKey() {
        return mGpkKey;
    }

    @Override
    public EnumSet<RefreshType> execute(Context context) {
        AirTopicDao mTopicDao = AirTopicDao.getInstance();

        /**
         * 1. gid 가 유효한지 검사 2. gpkKey 가 유효한지 검사
         */
        EnumSet<RefreshType> result = RefreshType.NoRefreshTypeSet;
        if (ValidationUtils.isEmpty(getGid()) || !getGid().startsWith("GID")) {
            return result;
        }

        if (ValidationUtils.isEmpty(getGpkKey()) || !getGpkKey().startsWith("G")) {
            return result;
        }

        // 3. topic이 있다면 멤버리스트 업데이트
        AirTopic topicForUpdate = mTopicDao.selectByGid(getGid());
        if (topicForUpdate != null) {
            // The previous key is read before setGPkKey overwrites it. An empty previous key,
            // together with no thumbnail path and no photo key, marks a room seen for the first
            // time and starts WasGetTopicInfoTask.
            String prevGpkKey = topicForUpdate.getGpkKey();

            topicForUpdate.setGPkKey(getGpkKey());

            if (ValidationUtils.isEmpty(topicForUpdate.getThumbnailLocalPath()) //
                && ValidationUtils.isEmpty(topicForUpdate.getPhotoKey())//
                && ValidationUtils.isEmpty(prevGpkKey)) {
                // 새로 생긴 방이면 thumbnail 정보 갱신
                new WasGetTopicInfoTask(topicForUpdate.getGid()).execute();
            }

            mTopicDao.update(topicForUpdate);

            // topic의 대표사진, 대표사진이 없을 경우 기본이미지 , 이름 refresh 필요.
            result = RefreshType.TopicRefreshTypeSet;
        }
        // 4. 방화면 새로고침
        Intent intent = new Intent();
        // Sent even when no local topic exists. In that case the result stays NoRefreshTypeSet.
        intent.setAction("net.daum.air.UPDATE_GROUP_MEMBER");
        intent.putExtra("GID", getGid());
        intent.putExtra("GPKKEY", getGpkKey());
        context.sendBroadcast(intent);
        return result;
    }

}
