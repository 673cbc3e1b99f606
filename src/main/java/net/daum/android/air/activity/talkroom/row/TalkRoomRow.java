/*
 * A talk-room list row that inflates its layout into itself and wraps the child views in a UI
 * holder. The holder is configured for the delete and select modes. On each bind, it picks the
 * shared group or one-to-one state from the topic kind and hands itself and the topic to that
 * state to fill the fields.
 */
package net.daum.android.air.activity.talkroom.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import net.daum.android.air.R;
import net.daum.android.air.activity.talkroom.TalkRoomAdapter;
import net.daum.android.air.domain.AirTopic;

public final class TalkRoomRow extends LinearLayout {
    private TalkRoomAdapter mAdapter;

    private TalkRoomRowUIHolder mUIHolder;
    private TalkRoomRowState mState;

    public TalkRoomRow(Context context, TalkRoomAdapter adapter) {
        // Both delete mode and select mode are off.
        this(context, adapter, false, false);
    }

    public TalkRoomRow(Context context, TalkRoomAdapter adapter, boolean deleteMode, boolean selectMode) {
        super(context);

        this.mAdapter = adapter;

        inflate(context);
        // The holder is created after inflation so that the row's inflated children already exist
        // when the holder receives the row.
        initialize(deleteMode, selectMode);
    }

    private void inflate(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.talkroom_row, this);
    }

    private void initialize(boolean deleteMode, boolean selectMode) {
        mUIHolder = new TalkRoomRowUIHolder(this, deleteMode, selectMode);
    }

    public TalkRoomAdapter getAdapter() {
        return mAdapter;
    }

    public TalkRoomRowUIHolder getUIHolder() {
        return mUIHolder;
    }

    /**
     * The state is picked again on every bind, so one row can show group and one-to-one topics in
     * turn.
     */
    public void bindRow(AirTopic topic) {
        if (topic.isGroupTalk()) {
            mState = TalkRoomRowStateManager.getGroupTalkRoomState(getContext());
        }
        else {
            mState = TalkRoomRowStateManager.getSingleTalkRoomState(getContext());

        }
        mState.bindRow(this, topic);
    }

    public void setDeleteCheckBox(boolean checked) {
        mUIHolder.setDeleteCheckBox(checked);
    }

    public void setSelectRadioButton(boolean checked) {
        mUIHolder.setSelectRadioButton(checked);
    }

}
