/*
 * Holds an in-memory list of topics read from AirTopicDao and binds each one to a reusable
 * TalkRoomRow. requery replaces the whole list. set, insert, remove and updateWithLatestMessage
 * patch single entries found by gid, and each notifies the list view. getBadgeCount sums the
 * unread counts across the held topics.
 */
package net.daum.android.air.activity.talkroom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.daum.android.air.activity.talkroom.row.TalkRoomRow;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.repository.dao.AirFailedMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class TalkRoomAdapter extends BaseAdapter {

    protected Context mContext;
    protected AirFailedMessageDao mFailedMessageDao;
    protected ArrayList<AirTopic> mAllTalkRooms;

    protected AirTopicDao mTopicDao;
    /**
     * Stays false in the shown code, so requery passes false to selectAll.
     */
    protected boolean mSelectMessageSendableTopic;
    // set by the list view while a finger is down or the list scrolls
    protected boolean mBusyScroll;

    public TalkRoomAdapter(Context context) {
        mContext = context;
        mTopicDao = AirTopicDao.getInstance();
        mFailedMessageDao = AirFailedMessageDao.getInstance();
        mAllTalkRooms = new ArrayList<AirTopic>();

        // 쿼리 조건 분기 처리 (메시지 전송 가능한 톡방만 검색할지 여부)
        mSelectMessageSendableTopic = false;
    }

    @Override
    public int getCount() {
        int result = 0;
        if (mAllTalkRooms != null) {
            result = mAllTalkRooms.size();
        }

        return result;
    }

    @Override
    public AirTopic getItem(int position) {
        AirTopic result = null;

        // Out-of-range positions, including -1 from getPositionByGid, give null; remove and
        // updateWithLatestMessage depend on this.
        if (position >= 0 && position < mAllTalkRooms.size()) {
            result = mAllTalkRooms.get(position);
        }

        return result;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuse assumes every recycled view is a TalkRoomRow.
        TalkRoomRow row = (TalkRoomRow) convertView;
        if (row == null) {
            // 최초 표시되는 화면인경우 화면을 생성해 준다.
            row = new TalkRoomRow(mContext, this);
        }

        // 각 항목의 Detail 정보를 표시해 준다.
        row.bindRow(getItem(position));

        return row;
    }

    public void set(int position, AirTopic item) {
        mAllTalkRooms.set(position, item);
        notifyDataSetChanged();
    }

    public void insert(AirTopic item) {
        // New topics go to the head of the list.
        mAllTalkRooms.add(0, item);
        notifyDataSetChanged();
    }

    public void remove(AirTopic item) {
        AirTopic topic = getItem(getPositionByGid(item.getGid()));

        if (topic != null) {
            mAllTalkRooms.remove(topic);
            notifyDataSetChanged();
        }
    }

    /**
     * Linear scan returning the first match, or -1 when no topic has this gid.
     */
    private int getPositionByGid(String gid) {
        int result = -1;
        int size = mAllTalkRooms.size();

        for (int i = 0; i < size; i++) {
            if (mAllTalkRooms.get(i).getGid().equals(gid)) {
                result = i;
                break;
            }
        }

        return result;
    }

    public void requery() {
        mAllTalkRooms.clear();
        mAllTalkRooms.addAll(mTopicDao.selectAll(mSelectMessageSendableTopic));

        notifyDataSetChanged();
    }

    public void setBusyScroll(boolean busyScroll) {
        mBusyScroll = busyScroll;
    }

    public int getBadgeCount() {
        int badgeCount = 0;

        if (mAllTalkRooms != null && mAllTalkRooms.size() > 0) {
            for (AirTopic talkRoom : mAllTalkRooms) {
                // Adds each topic's unread count; an empty list gives 0.
                badgeCount += talkRoom.getUnreadCount().intValue();
            }
        }

        return badgeCount;
    }

    /**
     * Re-reads the topic from the database. A topic already listed is replaced at its current
     * position without moving, while an unlisted one is inserted at the top. If the database has
     * no row, nothing changes.
     */
    public void updateWithLatestMessage(AirMessage message) {
        AirTopic topic = mTopicDao.selectByGid(message.getGid());

        if (topic != null) {
            int position = getPositionByGid(message.getGid());
            AirTopic currentTopic = getItem(position);

            if (currentTopic == null) {
                insert(topic);
            } else {
                set(position, topic);
            }
        }
    }
}
