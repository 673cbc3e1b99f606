/*
 * Parses a GRP_NOTICE multi-sync command into an AirGroupNotice and stores it as its group's only
 * notice, removing older ones by gid first. If the notice is not the user's own and its group is
 * not active, execute marks the topic as having a new notice, updating or creating the topic, and
 * posts a notification. Whether that notification is muted depends on the VoIP call state and an
 * auto-reply time check. Only that path returns BothRefreshTypeSet; every other path returns
 * NoRefreshTypeSet.
 */
package net.daum.android.air.domain.multisync;

import android.content.Context;

import java.util.EnumSet;

import net.daum.android.air.activity.setting.laboratory.AirAutoReplyManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirGroupNoticeDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.voip20.AirVoipCallManager;

import org.json.JSONException;
import org.json.JSONObject;

public final class AirGroupNoticeMultiSync extends AirMultiSync {

    private AirGroupNotice mGroupNotice;

    private AirGroupNoticeMultiSync() {

    }

    public static AirGroupNoticeMultiSync valueOf(JSONObject jsonObject) throws JSONException {
        AirGroupNoticeMultiSync multiSync = new AirGroupNoticeMultiSync();
        multiSync.setCommandType("GRP_NOTICE");
        multiSync.setSeq(jsonObject.getLong("seq"));

        multiSync.setGroupNotice(MessageDao.parseGroupNoticeJSONObject(new JSONObject(JsonUtil
            .getString(jsonObject, "data"))));
        return multiSync;
    }


    public void setGroupNotice(AirGroupNotice groupNotice) {
        mGroupNotice = groupNotice;
    }


    /**
     * Returns the notice set by valueOf or setGroupNotice and builds nothing new.
     */
    public AirGroupNotice generateGroupNotice() {
        return mGroupNotice;
    }

    @Override
    public EnumSet<RefreshType> execute(Context context) {
        AirGroupNoticeDao mGroupNoticeDao = AirGroupNoticeDao.getInstance();
        AirTopicDao mTopicDao = AirTopicDao.getInstance();

        AirGroupNotice groupNotice = generateGroupNotice();
        if (groupNotice != null) {
            mGroupNoticeDao.deleteByGid(groupNotice.getGid());
            mGroupNoticeDao.insert(groupNotice);
            // 내가 방을 보고 있는 경우는 따로 표시하기 위해서 처리하지 않고,
            // 그외의 경우에는 방금 왔다고 처리해준다.
            if (!groupNotice.isMyNotice() && !AirApplication.getInstance().isActiveGroupId(groupNotice.getGid())) {
                AirTopic topicForUpdate = mTopicDao.selectByGid(groupNotice.getGid());
                if (topicForUpdate != null) {
                    topicForUpdate.setHasNewGroupNotice(true);
                    // The topic takes the notice's registration time and formatted text as its
                    // last chat, so its list entry shows the notice.
                    topicForUpdate.setLastChatAt(groupNotice.getRegAt());
                    topicForUpdate.setLastChatMessage(groupNotice.getFormatedText(context));
                    mTopicDao.update(topicForUpdate);
                } else {
                    // When no topic exists for the gid, a new one is built from the notice and
                    // inserted with the new-notice flag set.
                    AirTopic newTopic = new AirTopic(groupNotice);
                    newTopic.setHasNewGroupNotice(true);
                    mTopicDao.insert(newTopic);
                }
                // 통보 여부
                boolean isNotiOff = AirVoipCallManager.getIsVoipConnectedWithUIVisible();
                if (!isNotiOff && AirPreferenceManager.getInstance().getFlagValue(128)) {
                    isNotiOff = AirAutoReplyManager.getInstance().isNotiDisableTime();
                }
                // setNotification is called in both cases, with isNotiOff passed along, rather
                // than being skipped.
                AirNotificationManager.getInstance().setNotification(groupNotice, isNotiOff);
                return RefreshType.BothRefreshTypeSet;
            }
        }
        return RefreshType.NoRefreshTypeSet;
    }
}
