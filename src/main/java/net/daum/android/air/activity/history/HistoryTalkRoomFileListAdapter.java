/*
 * Adapts a list of messages to a list of file rows, creating a row only when no recycled view is
 * supplied and rebinding it for every position.
 */
package net.daum.android.air.activity.history;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

import net.daum.android.air.domain.AirMessage;

public class HistoryTalkRoomFileListAdapter extends BaseAdapter {
    private HistoryTalkRoomActivity mParentActivity;
    private ArrayList<AirMessage> mDataSet;

    public HistoryTalkRoomFileListAdapter(HistoryTalkRoomActivity context, ArrayList<AirMessage> dataSet) {
        mParentActivity = context;
        mDataSet = dataSet;
    }

    @Override
    public int getCount() {
        int count = 0;

        // A null data set reports zero items, but getItem and getView index the list directly
        // without this check.
        if (mDataSet != null) {
            count = mDataSet.size();
        }

        return count;
    }

    @Override
    public AirMessage getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are just positions, so they do not stay with an item when the data changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The recycled view is cast without a check, so every view the list hands back must be a
        // row this adapter created.
        HistoryTalkRoomFileListRow row = (HistoryTalkRoomFileListRow) convertView;

        if (row == null) {
            row = new HistoryTalkRoomFileListRow(mParentActivity);
        }

        row.bind(mDataSet.get(position));

        return row;
    }
}
