/*
 * Talk room list adapter that adds deletion checkboxes. It keeps the ticked rows in a map keyed by
 * list position. getView uses the map to set the checkbox on every row it binds, including
 * recycled rows. toggle and checkAllItems change the map, and toggle also updates the activity's
 * check-all box.
 */
package net.daum.android.air.activity.talkroom;

import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

import net.daum.android.air.activity.talkroom.row.TalkRoomRow;

public final class DeleteTalkRoomAdapter extends TalkRoomAdapter {

    /**
     * A key's presence means that position is ticked. Every stored value is true.
     */
    private Map<Integer, Boolean> mCheckedObjects;
    private DeleteTalkRoomActivity mParentActivity;

    public DeleteTalkRoomAdapter(DeleteTalkRoomActivity activity) {
        super(activity);
        mParentActivity = activity;
        mCheckedObjects = new HashMap<Integer, Boolean>();
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        TalkRoomRow row = (TalkRoomRow)convertView;
        // A recycled row is reused and rebound. A new row is built only when there is none to
        // reuse.
        if (row == null) {
            row = new TalkRoomRow(mParentActivity.getApplicationContext(), this, true, false);
        }

        row.bindRow(getItem(position));

        // The checkbox is set on every bind, so a reused row never keeps the tick of the position
        // it showed before.
        if (mCheckedObjects.containsKey(position)) {
            row.setDeleteCheckBox(mCheckedObjects.get(position));
        } else {
            row.setDeleteCheckBox(false);
        }
        return row;
    }

    public void toggle(int position, View view) {

        TalkRoomRow row = (TalkRoomRow)view;

        if (mCheckedObjects.containsKey(position)) {
            row.setDeleteCheckBox(false);
            mCheckedObjects.remove(position);
        } else {
            row.setDeleteCheckBox(true);
            mCheckedObjects.put(position, true);
        }

        // For example, with 3 rooms, ticking the third one gives 3 == 3 and the check-all box
        // turns on; unticking any room turns it off again.
        if(mAllTalkRooms.size() == mCheckedObjects.size()){
            mParentActivity.setCheckAllButtonCheck(true);
        }else{
            mParentActivity.setCheckAllButtonCheck(false);
        }
    }

    public Map<Integer, Boolean> getCheckedAllItems() {
        return mCheckedObjects;
    }

    public int getCheckedAllItemsCount() {
        return mCheckedObjects.size();
    }

    public void checkAllItems(boolean toggle) {

        if (toggle) {
            int count = mAllTalkRooms.size();
            for (int i = 0 ; i < count ; i ++) {
                // Positions 0 to count-1 are marked, and notifyDataSetInvalidated then redraws the
                // visible rows with the new state.
                mCheckedObjects.put(i, true);
            }
        } else {
            mCheckedObjects.clear();
        }
        notifyDataSetInvalidated();
    }
}
