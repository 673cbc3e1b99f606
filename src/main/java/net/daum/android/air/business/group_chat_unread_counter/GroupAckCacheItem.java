package net.daum.android.air.business.group_chat_unread_counter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.daum.android.air.common.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read acks of one group chat: the last pseq each member has read. Items are made when the chat's
 * rows are counted (GroupChatUnreadCounter); acks for a gid without an item are not kept.
 */
public class GroupAckCacheItem {
    private static final Map<String, GroupAckCacheItem> sItems = new ConcurrentHashMap<String, GroupAckCacheItem>();

    private final String mGid;
    private final HashMap<String, Long> mGrpAckMap = new HashMap<String, Long>();
    private boolean mDBUpdated;
    private long mLastDBUpdatedTime;
    private boolean mScreenRefreshed;
    private long mLastScreenRefreshedTime;

    private GroupAckCacheItem(String gid) {
        mGid = gid;
    }

    public static GroupAckCacheItem getInstance(String gid) {
        return gid == null ? null : sItems.get(gid);
    }

    /**
     * Makes the gid's item from the ack JSON stored with its topic, unless one exists.
     */
    static GroupAckCacheItem load(String gid, String grpAckJson) {
        GroupAckCacheItem item = new GroupAckCacheItem(gid);
        if (!ValidationUtils.isEmpty(grpAckJson)) {
            try {
                item.updatePseqMap(new JSONObject(grpAckJson));
            } catch (JSONException e) {
                // start empty
            }
        }
        GroupAckCacheItem old = sItems.putIfAbsent(gid, item);
        return old != null ? old : item;
    }

    public String getGid() {
        return mGid;
    }

    /**
     * Takes the newer seq of each member. True when any member's seq went up.
     */
    public synchronized boolean updatePseqMap(JSONObject acks) {
        boolean updated = false;
        Iterator<?> keys = acks.keys();
        while (keys.hasNext()) {
            String pkKey = (String) keys.next();
            long seq = acks.optLong(pkKey, 0);
            Long old = mGrpAckMap.get(pkKey);
            if (old == null || old.longValue() < seq) {
                mGrpAckMap.put(pkKey, Long.valueOf(seq));
                updated = true;
            }
        }
        return updated;
    }

    public synchronized Map<String, Long> getGrpAckMap() {
        return new HashMap<String, Long>(mGrpAckMap);
    }

    public synchronized String getGrpAckJsonString() {
        return new JSONObject(mGrpAckMap).toString();
    }

    synchronized long getAckSeq(String pkKey) {
        Long seq = mGrpAckMap.get(pkKey);
        return seq == null ? 0 : seq.longValue();
    }

    public void setDBUpdated(boolean dbUpdated) {
        mDBUpdated = dbUpdated;
    }

    public void setLastDBUpdatedTime(long time) {
        mLastDBUpdatedTime = time;
    }

    public void setScreenRefreshed(boolean screenRefreshed) {
        mScreenRefreshed = screenRefreshed;
    }

    public void setLastScreenRefreshedTime(long time) {
        mLastScreenRefreshedTime = time;
    }
}
