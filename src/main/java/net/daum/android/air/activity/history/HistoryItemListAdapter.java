/*
 * Backs the history list with AirMessage rows and, while delete mode is on, tracks which positions
 * are checked. The checked map exists only in delete mode: setDeleteMode creates it fresh or drops
 * it, and getView, toggle and checkAllItems read it. Selections are keyed by list position, not by
 * message. Toggling reports back to the parent activity whether every row is now checked.
 */
package net.daum.android.air.activity.history;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.daum.android.air.domain.AirMessage;

public class HistoryItemListAdapter extends BaseAdapter {
    private ArrayList<AirMessage> mDataSet;
    /**
     * Maps each checked position to true; unchecked rows are removed rather than stored as false,
     * so the map's size is the checked count.
     */
    private Map<Integer, Boolean> mCheckedObjects;
    private HistoryItemListActivity mParentActivity;
    private boolean mDeleteMode = false;
    
    public HistoryItemListAdapter(HistoryItemListActivity parent) {
        mParentActivity = parent;
        mDataSet = new ArrayList<AirMessage>();
    }

    public void changeDataSet(ArrayList<AirMessage> messages) {
        // The given list is stored as is; a null list yields a count of 0.
        mDataSet = messages;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mDataSet != null ? mDataSet.size() : 0;
    }

    @Override
    public AirMessage getItem(int position) {
        return mDataSet.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when one is given. The row is reset to the current mode and
        // rebound, so it shows only the state of its new position.
        HistoryItemListRow row = (HistoryItemListRow) convertView;
        if (row == null) {
            row = new HistoryItemListRow(mParentActivity);
        }

        row.setDeleteMode(isDeleteMode());
        row.bind(mDataSet.get(position), mParentActivity.getCategory());
        if(isDeleteMode()) {
            if(mCheckedObjects.containsKey(position)) {
                row.setDeleteCheckBox(mCheckedObjects.get(position));
            } else {
                row.setDeleteCheckBox(false);
            }
        }
        return row;
    }

    /**
     * Flips one position and updates the row directly, with no data set notification. Example:
     * with 3 messages and positions 0 and 1 checked, toggling 2 makes both sizes 3 and turns the
     * select-all control on.
     */
    public void toggle(int position, View v) {
        HistoryItemListRow row = (HistoryItemListRow) v;
        if (mCheckedObjects.containsKey(position)) {
            row.setDeleteCheckBox(false);
            mCheckedObjects.remove(position);
        } else {
            row.setDeleteCheckBox(true);
            mCheckedObjects.put(position, true);
        }

        if (mDataSet.size() == mCheckedObjects.size()) {
            mParentActivity.setCheckAllButtonCheck(true);
        } else {
            mParentActivity.setCheckAllButtonCheck(false);
        }
    }

    public Map<Integer, Boolean> getCheckedAllItems() {
        return mCheckedObjects;
    }
    
    public int getCheckedAllItemsCount() {
        return mCheckedObjects.size();
    }

    /**
     * Checking all puts every position from 0 to size-1; unchecking clears the map. The
     * invalidation makes the list redraw so the rows pick up their new states.
     */
    public void checkAllItems(boolean isChecked) {
        if (isChecked) {
            int count = mDataSet.size();
            for (int i = 0; i < count; i++) {
                mCheckedObjects.put(i, true);
            }
        } else {
            mCheckedObjects.clear();
        }
        notifyDataSetInvalidated();
    }

    public void setDeleteMode(boolean mode) {
        mDeleteMode = mode;
       
        if(mDeleteMode) {
            // Entering delete mode always starts with an empty selection, and leaving it discards
            // the selection.
            mCheckedObjects = new HashMap<Integer, Boolean>();
        } else {
            mCheckedObjects = null;
        }
        
        notifyDataSetChanged();
    }
    
    public boolean isDeleteMode() {
        return mDeleteMode;
    }
}
