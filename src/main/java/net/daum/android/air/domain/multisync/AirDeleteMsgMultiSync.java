/*
 * Turns a DEL_MSG multi-sync command from JSON into an object and applies it to the local
 * database. valueOf reads the outer seq and, from the inner data, delMsgSeq, type and lastMsgSeq.
 * execute then chooses a deletion by type: one message by seq, one group's messages up to
 * lastMsgSeq, or all messages up to lastMsgSeq. The group and full deletions also remove topics
 * left with no messages and broadcast the finish-talk action. The returned set tells the caller
 * which refresh types apply.
 */
package net.daum.android.air.domain.multisync;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.json.JSONException;
import org.json.JSONObject;

public final class AirDeleteMsgMultiSync extends AirMultiSync {

    private static final String TAG = AirDeleteMsgMultiSync.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private static final String FILTER = "mypeople";

    // 그룹 삭제 시 gid, 메시지 삭제 시 메시지 seq
    private String mDataDelMsgSeq;

    // 데이터의 타입 : 그룹과 메시지의 삭제 구분을 위해 필요
    private String mDataType;

    // 이 seq 이하의 메시지만 삭제한다.
    private long mLastMsgSeq;

    // DATA TYPE
    public static final String DATA_TYPE_GROUP = "GROUP"; // 그룹 메시지와 관련 데이터 삭제
    public static final String DATA_TYPE_MSG = "MSG"; // 메시지 하나 삭제
    public static final String DATA_TYPE_ALL = "ALL"; // 대화내용 전체 삭제

    private AirDeleteMsgMultiSync() {

    }

    /**
     * The data field holds JSON text, not a nested object, so it is read as a string and parsed a
     * second time. Malformed text makes the JSONObject constructor throw JSONException to the
     * caller.
     */
    public static AirDeleteMsgMultiSync valueOf(JSONObject jsonObject) throws JSONException {
        AirDeleteMsgMultiSync msg = new AirDeleteMsgMultiSync();
        msg.setCommandType("DEL_MSG");
        msg.setSeq(jsonObject.getLong("seq"));

        JSONObject innerJSONObject = new JSONObject(JsonUtil.getString(jsonObject, "data"));
        msg.setDataDelMsgSeq(JsonUtil.getString(innerJSONObject, "delMsgSeq"));
        msg.setDataType(JsonUtil.getString(innerJSONObject, "type"));
        // lastMsgSeq가 없거나 숫자가 아니면 0
        try {
            msg.setLastMsgSeq(Long.valueOf(JsonUtil.getString(innerJSONObject, "lastMsgSeq")));
        } catch (Exception e) {
            msg.setLastMsgSeq(0);
        }
        return msg;
    }

    public String getDataDelMsgSeq() {
        return mDataDelMsgSeq;
    }

    public void setDataDelMsgSeq(String delMsgSeq) {
        mDataDelMsgSeq = delMsgSeq;
    }

    public String getDataType() {
        return mDataType;
    }

    public void setDataType(String type) {
        mDataType = type;
    }

    public long getLastMsgSeq() {
        return mLastMsgSeq;
    }

    public void setLastMsgSeq(long lastMsgSeq) {
        mLastMsgSeq = lastMsgSeq;
    }

    @Override
    public EnumSet<RefreshType> execute(Context context) {
        final String datatype = getDataType();
        if (ValidationUtils.isEmpty(datatype)) {
            return RefreshType.NoRefreshTypeSet;
        } else if (datatype.equals(DATA_TYPE_ALL)) {
            return deleteAll(context);
        } else if (datatype.equals(DATA_TYPE_GROUP)) {
            return deleteGroup(context);
        } else if (datatype.equals(DATA_TYPE_MSG)) {
            return deleteMsg(context);
        } else {
            // 알 수 없는 타입
            return RefreshType.NoRefreshTypeSet;
        }
    }

    // =========> DATA_TYPE_MSG :: 메시지 하나 삭제
    private EnumSet<RefreshType> deleteMsg(Context context) {
        // A non-numeric delMsgSeq makes Long.valueOf throw, and the empty catch swallows that
        // along with any DAO failure. The method therefore returns BothRefreshTypeSet even when
        // nothing was deleted.
        AirMessageDao mMessageDao = AirMessageDao.getInstance();

        String seqByString = "";
        try {
            seqByString = getDataDelMsgSeq();

            if (!ValidationUtils.isEmpty(seqByString)) {
                mMessageDao.deleteBySeq(null, Long.valueOf(seqByString));
            }
        } catch (Exception e) {
        }
        return RefreshType.BothRefreshTypeSet;
    }


    // ====================================> DATA_TYPE_GROUP :: 그룹 삭제
    private EnumSet<RefreshType> deleteGroup(Context context) {
        AirMessageDao mMessageDao = AirMessageDao.getInstance();
        AirTopicDao mTopicDao = AirTopicDao.getInstance();

        String gid = getDataDelMsgSeq();
        if (ValidationUtils.isEmpty(gid)) {
            return RefreshType.NoRefreshTypeSet;
        }

        // An old-form one-to-one id is replaced with the matching user's pk key when one is found,
        // so the activity check, message deletion and topic deletion below all use that key. If no
        // user or key is found, the original id is kept.
        if (ValidationUtils.isOldFormOneToOneId(gid)) {
            AirUserDao airUserDao = AirUserDao.getInstance();
            AirUser user = airUserDao.selectByPn(gid);
            if (user != null && !ValidationUtils.isEmpty(user.getPkKey())) {
                gid = user.getPkKey();
            }
        }

        // 1. Topic Activity 있으면 종료
        if (AirApplication.getInstance().isAliveGroupId(gid)) {
            // 채팅방 화면 종료.
            Intent intent = new Intent();
            intent.setAction("net.daum.air.FINISH_TALK_ACTIVITY");
            // Carries the gid so the broadcast names one group. deleteAll sends the same action
            // with no GID extra.
            intent.putExtra("GID", gid);
            context.sendBroadcast(intent);
        }

        // 2. gid에 해당하는 메시지 삭제
        mMessageDao.deleteByGidAndLessSeq(gid, getLastMsgSeq());
        // Messages newer than lastMsgSeq survive the delete, so the recount decides whether the
        // topic goes. For example, with lastMsgSeq 100 and messages 90 and 120, one message
        // remains and the topic is kept.
        int afterCount = mMessageDao.selectByGid(gid).size();
        // 3. 남은 메시지가 없으면 topic 삭제
        if (afterCount == 0) {
            mTopicDao.delete(gid);
        }

        return RefreshType.BothRefreshTypeSet;
    }

    // ====================================> DATA_TYPE_ALL : 전체 삭제
    private EnumSet<RefreshType> deleteAll(Context context) {
        AirMessageDao mMessageDao = AirMessageDao.getInstance();
        AirTopicDao mTopicDao = AirTopicDao.getInstance();

        mMessageDao.deleteAllMessagesLessSeq(getLastMsgSeq());
        // 1. 남은 메시지가 없는 topic 삭제
        List<AirMessage> remainedMessages = mMessageDao.selectAll();
        List<String> remainedGids = new ArrayList<String>();
        for (AirMessage remained : remainedMessages) {
            if (remained == null) {
                continue;
            }
            if (!remainedGids.contains(remained.getGid())) {
                remainedGids.add(remained.getGid());
            }
        }
        ArrayList<AirTopic> allTopics = mTopicDao.selectAll();
        for (AirTopic topic : allTopics) {
            if (!remainedGids.contains(topic.getGid())) {
                mTopicDao.delete(topic.getGid());
            }
        }
        // 2. 채팅방 화면 종료.
        Intent intent = new Intent();
        // Sent every time after a full delete and with no gid. The group case sends it only when
        // that group's screen is alive.
        intent.setAction("net.daum.air.FINISH_TALK_ACTIVITY");
        context.sendBroadcast(intent);

        return RefreshType.BothRefreshTypeSet;
    }

}
