/*
 * Keeps the TalkRoomAdapter's busy-scroll flag in step with the user's gestures, so the adapter
 * can tell when the list is being dragged or flung. The view registers itself as its own scroll
 * and touch listener. A touch down, or the start of a touch scroll or fling, sets the flag. A
 * touch up, a cancel or a return to idle clears it, and reaching idle also refreshes the data set.
 */
package net.daum.android.air.activity.talkroom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

public final class DeleteTalkRoomListView extends ListView implements AdapterView.OnItemClickListener,
                                                            AbsListView.OnScrollListener, View.OnTouchListener {

    /** The m context. */
    private Context mContext;

    /** The m adapter. */
    private TalkRoomAdapter mAdapter;

    public DeleteTalkRoomListView(Context context, AttributeSet set) {
        super(context, set);
        mContext = context;
        initialize(mContext);
    }

    /**
     * Initialize.
     * 
     * @param context the context
     */
    private void initialize(Context context) {
        // Both listeners are this view itself, so replacing either one from outside stops the busy
        // flag from being updated by that path.
        setOnScrollListener(this);
        setOnTouchListener(this); 
    }

    /*
     * (non-Javadoc)
     * 
     * @see
     * android.widget.AdapterView.OnItemClickListener#onItemClick(android.widget
     * .AdapterView, android.view.View, int, long)
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {

    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View.OnTouchListener#onTouch(android.view.View,
     * android.view.MotionEvent)
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The adapter is read again on every event so a later setAdapter is picked up; getAdapter
        // must return a TalkRoomAdapter or this cast throws.
        mAdapter = (TalkRoomAdapter)getAdapter();
        if (mAdapter != null) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mAdapter.setBusyScroll(true);
                    break;

                // Only DOWN, UP and CANCEL change the flag; MOVE and other actions leave it
                // unchanged.
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    mAdapter.setBusyScroll(false);
                    break;

                default:
                    break;
            }
        }
        // Returning false leaves the event unconsumed, so the ListView still scrolls and handles
        // clicks itself.
        return false;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mAdapter = (TalkRoomAdapter)getAdapter();
        if (mAdapter != null) {
            switch (scrollState) {
                case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                    mAdapter.setBusyScroll(true);
                    break;

                case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                    mAdapter.setBusyScroll(false);
                    // Refreshing after the flag is cleared makes the adapter rebind the visible
                    // rows with the flag off.
                    mAdapter.notifyDataSetChanged();
                    break;

                default:
                    break;
            }
        }
    }

}
