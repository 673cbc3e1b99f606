/*
 * Loads and deletes history messages through the message and topic DAOs, and keeps chat topic
 * summaries in step with deletions. A single instance holds the application context and the DAO
 * singletons. It is created when the class loads, so AirApplication must already have an instance
 * by then. Call history and media history use separate DAO queries. Deletion runs inside one DAO
 * transaction and then tells the topic list to reload by broadcast.
 */
package net.daum.android.air.activity.history;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.activity.history.categories.AudioHistoryCategory;
import net.daum.android.air.activity.history.categories.CallHistoryCategory;
import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.activity.history.categories.ImageHistoryCategory;
import net.daum.android.air.activity.history.categories.LocationHistoryCategory;
import net.daum.android.air.activity.history.categories.VideoHistoryCategory;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public final class HistoryManager {
    private static final HistoryManager mSingleton = HistoryManager.createInstance();

    private static HistoryManager createInstance() {
        return new HistoryManager(AirApplication.getInstance().getApplicationContext());
    }

    public static HistoryManager getInstance() {
        return mSingleton;
    }

    private Context mContext;
    private AirMessageDao mMessageDao;
    private AirTopicDao mTopicDao;

    private HistoryManager(Context context) {
        mContext = context;
        mMessageDao = AirMessageDao.getInstance();
        mTopicDao = AirTopicDao.getInstance();
    }

    /**
     * Returns new category objects on every call, always in the order audio, image, video,
     * location, call.
     */
    public ArrayList<HistoryCategory> getHistoryCategories() {
        ArrayList<HistoryCategory> models = new ArrayList<HistoryCategory>();

        models.add(new AudioHistoryCategory());
        models.add(new ImageHistoryCategory());
        models.add(new VideoHistoryCategory());
        models.add(new LocationHistoryCategory());
        models.add(new CallHistoryCategory());

        return models;
    }

    /**
     * Returns nothing; the DAO receives the category list, so any counts reach the caller only
     * through those objects.
     */
    public void getItemCount(List<HistoryCategory> models) {
        mMessageDao.getMediaMessageCount(models);
    }

    /**
     * Returns null for a null category and a new list otherwise; call categories pass null for the
     * sent list, and media categories pass null for both the sent and received lists.
     */
    public ArrayList<AirMessage> getItemList(HistoryCategory category) {
        ArrayList<AirMessage> messages = null;

        if (category != null) {
            messages = new ArrayList<AirMessage>();

            if (category.getType() == HistoryCategory.Type.Call) {
                mMessageDao.getCallMessages(category, messages, null);
            } else {
                mMessageDao.getMediaMessages(category, messages, null, null);
            }
        }

        return messages;
    }

    /**
     * Fills lists the caller supplies instead of returning one; for call categories receiveList is
     * never handed to the DAO, and a null category leaves all three lists untouched.
     */
    public void getItemList(HistoryCategory category, ArrayList<AirMessage> allList, ArrayList<AirMessage> sendList, ArrayList<AirMessage> receiveList) {
        if (category != null) {
            if (category.getType() == HistoryCategory.Type.Call) {
                mMessageDao.getCallMessages(category, allList, sendList);
            } else {
                mMessageDao.getMediaMessages(category, allList, sendList, receiveList);
            }
        }

    }

    /**
     * Wraps a single message in a list so single and bulk deletes share the same topic
     * bookkeeping.
     */
    public void deleteItem(AirMessage message) {
        ArrayList<AirMessage> messages = new ArrayList<AirMessage>();
        messages.add(message);
        deleteItems(messages);
    }

    public void deleteItems(ArrayList<AirMessage> messages) {
        boolean needUpdateTopicListView = false;

        // Every delete and topic update in the loop runs between beginTransaction and
        // endTransaction on the DAO.
        SQLiteDatabase transactionDB = mMessageDao.beginTransaction();

        for (AirMessage message : messages) {
            mMessageDao.deleteBySeq(message.getGid(), message.getSeq());

            AirTopic topic = mTopicDao.selectByGid(message.getGid());

            if (topic != null) {
                // The remaining count is read after the delete, so zero means the removed message
                // was the topic's only one.
                int msgCnt = mMessageDao.getCount(message.getGid());

                // An emptied topic is reset: unread count zero, last message time and text
                // cleared, and the last sequence set to a fixed value.
                if (msgCnt == 0) {
                    topic.setUnreadCount(0);
                    topic.setLastChatSeq(-123456L);
                    topic.setLastChatAt(null);
                    topic.setLastChatMessage(null);

                    mTopicDao.update(topic);
                    needUpdateTopicListView = true;
                } else {
                    // 	delete 대상이 last chat message 인 경우
                    if (topic.getLastChatSeq().longValue() == message.getSeq().longValue() && topic.getUnreadCount() > 0) {
                        // The unread count drops by one only when something is unread, so it
                        // cannot go below zero here.
                        topic.setUnreadCount(topic.getUnreadCount() - 1);
                    }

                    // If the DAO finds no message despite a non-zero count, the topic, including
                    // any unread decrement, is not written back.
                    AirMessage msg = mMessageDao.getLastMessage(message.getGid());

                    // The topic moves to the newest remaining message.
                    if (msg != null) {
                        topic.setLastChatSeq(msg.getSeq());
                        topic.setLastChatAt(msg.getSendAt());
                        topic.setLastChatMessage(msg.getContent());

                        mTopicDao.update(topic);
                        needUpdateTopicListView = true;
                    }
                }
            }

        }

        mMessageDao.endTransaction(transactionDB);

        // The reload broadcast is sent at most once per call, after the transaction has ended, and
        // only if some topic was updated.
        if (needUpdateTopicListView) {
            Intent intent = new Intent();
            intent.setAction("net.daum.air.RELOAD_TOPIC_LISTVIEW");
            mContext.sendBroadcast(intent);
        }

    }
}
