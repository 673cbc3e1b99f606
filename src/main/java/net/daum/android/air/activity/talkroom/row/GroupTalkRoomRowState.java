/*
 * Binds a group-talk topic to a row: its name, member count, photo, last message, mute sign and
 * notice icon. When the topic has no group key, the row shows a placeholder label and default
 * thumbnail. A background task then fetches the members and topic info from the server. That task
 * saves a group key (a fallback key if the server gives none) and replaces the stored group
 * notice. Afterward it broadcasts so the talk list reloads and rebinds with the new key.
 */
package net.daum.android.air.activity.talkroom.row;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.util.Pair;

import net.daum.android.air.R;
import net.daum.android.air.activity.talkroom.TalkRoomAdapter;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirGroupNoticeDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class GroupTalkRoomRowState extends TalkRoomRowState {
    private static final String TAG = GroupTalkRoomRowState.class.getSimpleName();
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;

    private Context mContext;

    private AirProfileImageLoader mContactImageLoader;

    private String mOwnerPkKey;

    public GroupTalkRoomRowState(Context context) {
        mContext = context;

        mOwnerPkKey = AirPreferenceManager.getInstance().getPkKey();
        mContactImageLoader = AirProfileImageLoader.getInstance();
    }

    @Override
    public void bindRow(TalkRoomRow row, AirTopic topic) {
        String targetName = null;
        // -1 marks a count that is not shown and a name that must not be cached.
        int targetNameCount = -1;// member count exception
        TalkRoomRowUIHolder uiHolder = row.getUIHolder();
        uiHolder.initializeGroupTalkPanel(topic.isLeaved());
        if (ValidationUtils.isEmpty(topic.getGpkKey())) {
            // Fetch group members when the gpkKey is empty
            new GetGroupMembersTask(row.getAdapter(), topic).execute();

            targetName = mContext.getString(R.string.label_group_talk);
            targetNameCount = -1;// member count exception

            uiHolder.mPhotoField.setImageDrawable(null);
            uiHolder.mPhotoFieldBG.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(
                    R.drawable.theme_friendtab_default_group_thumbnail_icon));

        }
        else {
            targetName = topic.getTitleOrDefault(topic.getGpkKey());
            targetNameCount = ValidationUtils.getMemberCountInGroupTalk(topic.getGpkKey());

            // A copy carrying only the gid, photo key and thumbnail path is handed to the image
            // loader instead of the live topic.
            AirTopic topicForTag = new AirTopic();
            topicForTag.setGid(topic.getGid());
            topicForTag.setPhotoKey(topic.getPhotoKey());
            topicForTag.setThumbnailLocalPath(topic.getThumbnailLocalPath());
            mContactImageLoader.setPhotoField(uiHolder.mPhotoField, uiHolder.mPhotoFieldBG, topicForTag, AirProfileImageLoader.FLAG_GROUP_TOPIC);
        }

        uiHolder.setGroupTalkNameField(targetName);
        uiHolder.setMemberCountField(targetNameCount);
        uiHolder.setNewOrLastMessageField(topic);
        uiHolder.showGroupPushMuteSign(topic.getGid());

        // group notice icon.
        if (topic.hasNewGroupNotice()) {
            uiHolder.showGroupNoticeIcon();
        }
        else {
            uiHolder.hideGroupNoticeIcon();
        }

        // The keyless branch always sets -1, so its placeholder label is never cached as the topic
        // name.
        if (targetNameCount != -1) {
            topic.setCachedName(targetName);
        }

    }

    @Override
    public void performPhotoClickAction(String targetNumber) {
    }

    private class GetGroupMembersTask extends AsyncTask<Void, Void, Boolean> {
        private AirTopic mTopic;
        private AirTopic mReceivedTopicInfo;

        public GetGroupMembersTask(TalkRoomAdapter adapter, AirTopic topic) {
            this.mTopic = topic;
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean bIsSuccess = false;
            // Only fetches for a topic that has a gid but still lacks a group key; otherwise the
            // task reports failure.
            if (!ValidationUtils.isEmpty(mTopic.getGid()) && ValidationUtils.isEmpty(mTopic.getGpkKey())) {
                try {
                    Pair<AirTopic, AirGroupNotice> pair = MessageDao.getGroupMembersAndTopicInfo(AirPreferenceManager
                            .getInstance().getCookie(), mTopic.getGid());

                    if (pair == null) {
                        bIsSuccess = false;
                    }
                    else {
                        mReceivedTopicInfo = pair.first;
                        if (mReceivedTopicInfo == null || ValidationUtils.isEmpty(mReceivedTopicInfo.getGpkKey())) {
                            String gpkKey;

                            // Fallback key: a gid with '+' separators becomes comma-separated,
                            // e.g. "a+b" gives "a,b". Any other gid yields "G" followed by the
                            // owner's pk key.
                            if (ValidationUtils.isContains(mTopic.getGid(), "+")) {
                                gpkKey = mTopic.getGid().replace("+", ",");
                            }
                            else {
                                gpkKey = "G" + mOwnerPkKey;
                            }

                            // No usable response, so a fallback topic info is built.
                            mReceivedTopicInfo = new AirTopic();
                            mReceivedTopicInfo.setGPkKey(gpkKey);
                            mReceivedTopicInfo.setTitle(mTopic.getTitle());
                            mReceivedTopicInfo.setPhotoKey(mTopic.getPhotoKey());
                        }

                        // replace the stored group notice.
                        if (pair.second != null) {
                            AirGroupNoticeDao groupNoticeDao = AirGroupNoticeDao.getInstance();
                            // Delete and insert run in one transaction, so the gid's old notice is
                            // swapped for the new one as a unit.
                            SQLiteDatabase transactionDB = groupNoticeDao.beginTransaction();
                            groupNoticeDao.deleteByGid(mTopic.getGid());
                            groupNoticeDao.insert(pair.second);
                            groupNoticeDao.endTransaction(transactionDB);
                        }

                        bIsSuccess = true;
                    }
                }
                catch (AirHttpException e) {
                    bIsSuccess = false;
                }
            }
            else {
                bIsSuccess = false;
            }

            return bIsSuccess;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (result) {
                // Runs on the UI thread. The topic is re-read from storage, so the update happens
                // only if no key was saved in the meantime.
                AirTopic targetTopic = AirTopicDao.getInstance().selectByGid(mTopic.getGid());
                // Update only when the stored topic still has no group key.
                if (targetTopic != null && ValidationUtils.isEmpty(targetTopic.getGpkKey())) {
                    mTopic.setGPkKey(mReceivedTopicInfo.getGpkKey());
                    mTopic.setTitle(mReceivedTopicInfo.getTitle());
                    mTopic.setPhotoKey(mReceivedTopicInfo.getPhotoKey());
                    // An empty photo key also clears the cached thumbnail path, so a stale local
                    // image is not shown.
                    if (ValidationUtils.isEmpty(mTopic.getPhotoKey())) {
                        mTopic.setThumbnailLocalPath(null);
                    }
                    AirTopicDao.getInstance().update(mTopic);

                    // noti talk list view to reload. (for gpkKey changed)
                    Intent intent = new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW");
                    mContext.sendBroadcast(intent);
                }
            }
        }
    }

}
