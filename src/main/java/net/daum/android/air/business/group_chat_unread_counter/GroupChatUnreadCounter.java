package net.daum.android.air.business.group_chat_unread_counter;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.push.daumon.DaumOnMessageProcessor;
import net.daum.android.air.repository.dao.AirTopicDao;

/**
 * Counts, for a group chat message, the members whose read ack is below the message's pseq (or
 * seq, for one's own).
 */
public class GroupChatUnreadCounter {
    private static final GroupChatUnreadCounter sInstance = new GroupChatUnreadCounter();

    private final Set<String> mEventBotList = Collections.synchronizedSet(new HashSet<String>());

    public static GroupChatUnreadCounter getInstance() {
        return sInstance;
    }

    /**
     * A ":#SYSTEM MSG GRP_ACK {...}" line goes the processor's way (GroupAckCacheItem, DB, screen).
     */
    public static void processGroupAckMessageFromDaumOn(String rawMessage) {
        DaumOnMessageProcessor.getInstance().exec(rawMessage);
    }

    /**
     * Set from the server setting use_grp_read (AuthDao).
     */
    public boolean getGroupChatUnreadCountDisabled(String gid) {
        return AirPreferenceManager.getInstance().getFlagValue(C.PreferenceFlag.PREFERENCE_FLAG_GROUP_CHAT_UNREAD_CNT_DISABLED);
    }

    public void addEventBotList(String pkKey) {
        mEventBotList.add(pkKey);
    }

    public int getUnreadCnt(String gid, String[] members, String senderPkKey, Long pseq, Long seq) {
        // Own sent messages carry no pseq (PSEQ_FOR_SENT_MESSAGE): their seq places them.
        Long at = pseq != null && pseq.longValue() > 0 ? pseq : seq;
        if (gid == null || members == null || at == null || at.longValue() <= 0) {
            return 0;
        }
        GroupAckCacheItem item = GroupAckCacheItem.getInstance(gid);
        if (item == null) {
            AirTopic topic = AirTopicDao.getInstance().selectByGid(gid);
            item = GroupAckCacheItem.load(gid, topic != null ? topic.getGroupAckJson() : null);
        }
        int count = 0;
        for (String member : members) {
            // The sender has read its message. Event bots never ack: they stay counted, also as
            // sender, since the screen subtracts them as the room's default read count.
            if (member.equals(senderPkKey) && !mEventBotList.contains(member)) {
                continue;
            }
            if (item.getAckSeq(member) < at.longValue()) {
                count++;
            }
        }
        return count;
    }
}
