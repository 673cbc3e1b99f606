package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.push.daumon.DaumOnMessageProcessor;
import net.daum.android.air.repository.sqlite.AirTalkSqliteHelper;

import org.json.JSONArray;

/**
 * Reads and writes table_air_topic (chat rooms) through AirTalkSqliteHelper. Rows are keyed by
 * gid. last_read_seq is written only by updateLastReadSeq.
 */
final public class AirTopicDao {
    private static final String TABLE = "table_air_topic";

    public static final String [] ALL_COLUMNS =
    {
        "gid",
        "gpn",
        "gpk_key",
        "unread_counts",
        "last_chat_at",
        "last_chat_seq",
        "last_chat_message",
        "leaved",
        "theme_name",
        "theme_wallpaper_path",
        "right_side_pkkeys",
        "title",
        "thumbnail_uri",
        "thumbnail_local_path",
        "property_flag",
        "last_read_seq",
        "grp_ack_json",
    };

    private static final AirTopicDao mSingleton = new AirTopicDao();

    /** gid -> last acknowledged seq (pseq for groups); kept in memory only */
    private static final HashMap<String, Long> mLastAckSeqCache = new HashMap<String, Long>();

    public static AirTopicDao getInstance() {
        return mSingleton;
    }

    private AirTopicDao() {
    }

    public SQLiteDatabase beginTransaction() {
        return AirTalkSqliteHelper.mInstance.beginTransaction();
    }

    public void endTransaction(SQLiteDatabase db) {
        AirTalkSqliteHelper.mInstance.endTransaction(db);
    }

    public void insert(AirTopic topic) {
        if (topic == null || ValidationUtils.isEmpty(topic.getGid())) {
            return;
        }
        ContentValues values = buildContentValues(topic);
        values.put("last_read_seq", topic.getLastReadSeq());
        AirTalkSqliteHelper.mInstance.getWritableDatabase().insert(TABLE, null, values);
    }

    public void update(AirTopic topic) {
        if (topic == null || ValidationUtils.isEmpty(topic.getGid())) {
            return;
        }
        AirTalkSqliteHelper.mInstance.getWritableDatabase().update(TABLE, buildContentValues(topic),
                "gid=?", new String[] { topic.getGid() });
    }

    /**
     * The table's delete trigger also removes the room's group notices.
     */
    public void delete(String gid) {
        if (ValidationUtils.isEmpty(gid)) {
            return;
        }
        synchronized (mLastAckSeqCache) {
            mLastAckSeqCache.remove(gid);
        }
        AirTalkSqliteHelper.mInstance.getWritableDatabase().delete(TABLE, "gid=?", new String[] { gid });
    }

    public void deleteAllTopics() {
        synchronized (mLastAckSeqCache) {
            mLastAckSeqCache.clear();
        }
        AirTalkSqliteHelper.mInstance.getWritableDatabase().delete(TABLE, null, null);
    }

    public AirTopic selectByGid(String gid) {
        if (ValidationUtils.isEmpty(gid)) {
            return null;
        }
        ArrayList<AirTopic> list = select("gid=?", new String[] { gid }, null);
        return list.isEmpty() ? null : list.get(0);
    }

    public ArrayList<AirTopic> selectAll() {
        return selectAll(false);
    }

    /**
     * Sorted by SortUtil.AirTopicDefaultCompare. With messageSendableOnly, rooms already left are
     * skipped.
     */
    public ArrayList<AirTopic> selectAll(boolean messageSendableOnly) {
        ArrayList<AirTopic> list = select(messageSendableOnly ? "IFNULL(leaved,0)=0" : null, null, null);
        Collections.sort(list, new SortUtil.AirTopicDefaultCompare());
        return list;
    }

    /**
     * The most recently active room, not left, with exactly these members.
     */
    public AirTopic getLatestChatTopicWithGpkKey(String gpkKey) {
        if (ValidationUtils.isEmpty(gpkKey)) {
            return null;
        }
        ArrayList<AirTopic> list = select("gpk_key=? AND IFNULL(leaved,0)=0", new String[] { gpkKey }, "last_chat_at desc");
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Creates the room on its first message (taking title and photo from cachedTopic, the room
     * info fetched before it existed), then records the message as the room's latest if it is
     * not older, counts it as unread if asked, and follows member changes of group system
     * messages.
     */
    public void updateWithLatestMessage(AirMessage message, boolean needNewMessageCount, AirTopic cachedTopic) {
        if (message == null || ValidationUtils.isEmpty(message.getGid())) {
            return;
        }
        // Read and write in one transaction (null when the caller already holds one).
        SQLiteDatabase db = beginTransaction();
        try {
            updateWithLatestMessageInTransaction(message, needNewMessageCount, cachedTopic);
        } finally {
            endTransaction(db);
        }
    }

    private void updateWithLatestMessageInTransaction(AirMessage message, boolean needNewMessageCount, AirTopic cachedTopic) {
        String gid = message.getGid();
        AirTopic topic = selectByGid(gid);
        boolean isNew = (topic == null);
        if (isNew) {
            if (cachedTopic != null) {
                topic = AirTopic.createEmptyTopic(gid, cachedTopic.getGpkKey(), cachedTopic.getTitle(),
                        cachedTopic.getThumbnailLocalPath(), cachedTopic.getPhotoKey(), null);
            } else {
                topic = AirTopic.createEmptyTopic(gid, null, null, null, null, null);
            }
            if (!ValidationUtils.isGroupTalk(gid)) {
                topic.setGPkKey(gid);
            }
        }

        setLatestMessage(topic, message);
        if (needNewMessageCount) {
            topic.setUnreadCount(topic.getUnreadCount() + 1);
        }

        if (message.isGroupMessage() && message.isSystemMessage()) {
            String gpkKey = message.getCurrentGpkKey();
            if (!ValidationUtils.isEmpty(gpkKey)) {
                topic.setGPkKey(gpkKey);
            }
            String myPkKey = AirPreferenceManager.getInstance().getPkKey();
            if (message.isInviteSystemMessage() && ValidationUtils.isContains(message.getRawJoinPkKeyList(), myPkKey)) {
                topic.setLeaved(false);
            } else if (message.isExitSystemMessage() && ValidationUtils.isContains(message.getRawExitedPkKeyList(), myPkKey)) {
                topic.setLeaved(true);
            }
        }

        if (isNew) {
            insert(topic);
        } else {
            update(topic);
        }
    }

    /**
     * Rebuilds a room from its last recovered message. A room that does not exist yet is filled
     * into the given topic and inserted, with nothing unread.
     */
    public void updateWithLastestMessageForRecovery(AirMessage message, AirTopic topic) {
        if (message == null || ValidationUtils.isEmpty(message.getGid())) {
            return;
        }
        String gid = message.getGid();
        AirTopic stored = selectByGid(gid);
        if (stored != null) {
            setLatestMessage(stored, message);
            update(stored);
        } else {
            topic.setGid(gid);
            topic.setGPkKey(ValidationUtils.isGroupTalk(gid) ? null : gid);
            topic.setUnreadCount(0);
            topic.setLeaved(false);
            topic.setLastChatAt(message.getSendAt());
            topic.setLastChatSeq(message.getSeq());
            topic.setLastChatMessage(message.getContentForTopic());
            insert(topic);
        }
    }

    private static void setLatestMessage(AirTopic topic, AirMessage message) {
        String sendAt = message.getSendAt();
        String lastChatAt = topic.getLastChatAt();
        // send times are whole seconds: within one, the higher seq is the later message
        Long seq = message.getSeq(), lastChatSeq = topic.getLastChatSeq();
        if (lastChatAt == null || (sendAt != null && (sendAt.compareTo(lastChatAt) > 0 || sendAt.equals(lastChatAt)
                && (seq == null || lastChatSeq == null || seq >= lastChatSeq)))) {
            topic.setLastChatAt(sendAt);
            topic.setLastChatSeq(message.getSeq());
            topic.setLastChatMessage(message.getContentForTopic());
        }
    }

    /**
     * 0 when no ack is known for the room.
     */
    public static long getLastAckSeq(String gid) {
        synchronized (mLastAckSeqCache) {
            Long seq = mLastAckSeqCache.get(gid);
            return seq == null ? 0 : seq;
        }
    }

    public static void updateLastAckSeq(String gid, long seq) {
        if (ValidationUtils.isEmpty(gid)) {
            return;
        }
        synchronized (mLastAckSeqCache) {
            Long old = mLastAckSeqCache.get(gid);
            if (old == null || old < seq) {
                mLastAckSeqCache.put(gid, seq);
            }
        }
    }

    public static long getLastReadSeq(String gid) {
        AirTopic topic = mSingleton.selectByGid(gid);
        return topic == null ? 0 : topic.getLastReadSeq();
    }

    /**
     * Only raises the stored value.
     */
    public static void updateLastReadSeq(String gid, long seq) {
        if (ValidationUtils.isEmpty(gid)) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("last_read_seq", seq);
        AirTalkSqliteHelper.mInstance.getWritableDatabase().update(TABLE, values,
                "gid=? AND last_read_seq<?", new String[] { gid, String.valueOf(seq) });
    }

    /**
     * Recounts the room's unread messages as those received after lastReadSeq (pseq in groups).
     * Returns true when the count went down and was stored.
     */
    public static boolean topicUnreadCountRefresh(String gid, long lastReadSeq) {
        AirTopic topic = mSingleton.selectByGid(gid);
        if (topic == null) {
            return false;
        }
        AirMessageDao messageDao = AirMessageDao.getInstance();
        int count = ValidationUtils.isGroupTalk(gid) ? messageDao.getReceiveCountGroup(gid, lastReadSeq)
                : messageDao.getReceiveCount(gid, lastReadSeq);
        if (count >= topic.getUnreadCount()) {
            return false;
        }
        topic.setUnreadCount(count);
        mSingleton.update(topic);
        return true;
    }

    /**
     * Applies the read seqs of the launch sync reply ("readSeq": ["gid:seq", ...], as from
     * getLastReadSeq.daum) like acks, so rooms read elsewhere lose their unread marks.
     */
    public static void processReadSeq(String response) {
        JSONArray readSeqs = JsonUtil.optJSONArray(response, "readSeq");
        if (readSeqs == null) {
            return;
        }
        for (int i = 0; i < readSeqs.length(); i++) {
            String[] gidAndSeq = readSeqs.optString(i).split(":");
            if (gidAndSeq.length < 2) {
                continue;
            }
            try {
                DaumOnMessageProcessor.execPseudoDaumOnAck(gidAndSeq[0], Long.parseLong(gidAndSeq[1]));
            } catch (NumberFormatException e) {
            }
        }
    }

    private ArrayList<AirTopic> select(String selection, String[] selectionArgs, String orderBy) {
        ArrayList<AirTopic> list = new ArrayList<AirTopic>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getReadableDatabase();
            cursor = db.query(TABLE, ALL_COLUMNS, selection, selectionArgs, null, null, orderBy);
            while (cursor.moveToNext()) {
                list.add(getAirTopicFromCursor(cursor));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }

    /**
     * Every column but last_read_seq, nulls included, so update rewrites the whole row.
     */
    public static ContentValues buildContentValues(AirTopic topic) {
        ContentValues values = new ContentValues();
        values.put("gid", topic.getGid());
        values.put("gpn", topic.getGpn());
        values.put("gpk_key", topic.getGpkKey());
        values.put("unread_counts", topic.getUnreadCount());
        values.put("last_chat_at", topic.getLastChatAt());
        values.put("last_chat_seq", topic.getLastChatSeq());
        values.put("last_chat_message", topic.getLastChatMessage());
        values.put("leaved", topic.isLeaved() ? 1 : 0);
        values.put("theme_name", topic.getThemeName());
        values.put("theme_wallpaper_path", topic.getThemeWallpaperPath());
        values.put("right_side_pkkeys", topic.getRightSidePkKeys());
        values.put("title", topic.getTitle());
        values.put("thumbnail_uri", topic.getPhotoKey());
        values.put("thumbnail_local_path", topic.getThumbnailLocalPath());
        values.put("property_flag", topic.getPropertyFlag());
        values.put("grp_ack_json", topic.getGroupAckJson());
        return values;
    }

    /**
     * Indexes follow ALL_COLUMNS.
     */
    public static AirTopic getAirTopicFromCursor(Cursor c) {
        AirTopic topic = new AirTopic();
        topic.setGid(c.getString(0));
        topic.setGpn(c.getString(1));
        topic.setGPkKey(c.getString(2));
        topic.setUnreadCount(c.getInt(3));
        topic.setLastChatAt(c.getString(4));
        topic.setLastChatSeq(c.isNull(5) ? null : c.getLong(5));
        topic.setLastChatMessage(c.getString(6));
        topic.setLeaved(c.getInt(7) == 1);
        topic.setThemeName(c.getString(8));
        topic.setThemeWallpaperPath(c.getString(9));
        topic.setRightSidePkKeys(c.getString(10));
        topic.setTitle(c.getString(11));
        topic.setPhotoKey(c.getString(12));
        topic.setThumbnailLocalPath(c.getString(13));
        topic.setPropertyFlag(c.getInt(14));
        topic.setLastReadSeq(c.getLong(15));
        topic.setGroupAckJson(c.getString(16));
        return topic;
    }
}
