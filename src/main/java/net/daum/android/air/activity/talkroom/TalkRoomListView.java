/*
 * A list of talk rooms that watches vertical finger drags to show or hide the main tab widget.
 * `onTouch` keeps a baseline raw Y in `mMainTabShowBaseY` during moves. A drag of more than 20
 * pixels downward shows the tabs, and more than 120 pixels upward hides them. The baseline is
 * reset after each toggle and when the finger lifts. The adapter is looked up lazily, because it
 * may not be set when the view is constructed.
 */
package net.daum.android.air.activity.talkroom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import net.daum.android.air.application.AirApplication;

public final class TalkRoomListView extends ListView implements AbsListView.OnScrollListener, View.OnTouchListener {
    private TalkRoomAdapter mAdapter = null;
    /**
     * Raw screen Y where the current drag is measured from; -1 means no baseline yet.
     */
    private float mMainTabShowBaseY = -1;

    public TalkRoomListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {

        // Normally null here, since a layout-inflated list gets its adapter later, so the touch
        // and scroll callbacks retry this lookup.
        mAdapter = (TalkRoomAdapter) getAdapter();

        setOnScrollListener(this);
        setOnTouchListener(this);
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}

    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (mAdapter == null) {

            mAdapter = (TalkRoomAdapter) getAdapter();

            if (mAdapter == null) {
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (mAdapter == null) {
            mAdapter = (TalkRoomAdapter) getAdapter();
        }

        switch (event.getAction()) {
        case MotionEvent.ACTION_UP: {
            mMainTabShowBaseY = -1;
            break;
        }
        case MotionEvent.ACTION_MOVE: {
            // Moves that report a raw Y of 0 are ignored and never become a baseline.
            if (event.getRawY() != 0) {
                if (mMainTabShowBaseY == -1)
                    mMainTabShowBaseY = event.getRawY();
                else {
                    // Example: baseline 300, finger at 325 gives 25, above 20, so the tabs show
                    // and 325 becomes the new baseline. A finger at 170 gives -130, below -120, so
                    // the tabs hide.
                    float diffY = event.getRawY() - mMainTabShowBaseY;
                    if (diffY > 20) {
                        // showTabWidget
                        AirApplication.getInstance().showTabWidget(true);
                        mMainTabShowBaseY = event.getRawY();
                    }
                    else if (diffY < -120) {
                        // hideTabWidget
                        AirApplication.getInstance().showTabWidget(false);
                        mMainTabShowBaseY = event.getRawY();
                    }
                }
            }
            break;
        }
        }

        // Returning false leaves the event unconsumed, so the list still scrolls normally.
        return false;
    }

}
