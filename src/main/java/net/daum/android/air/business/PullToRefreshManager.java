/*
 * Wraps a ListView in a layout with a collapsible header that grows as the user drags down from
 * the list's top. If the drag goes past a density-scaled threshold before release, a refresh
 * callback runs. createPulltoRefreshView builds a gesture listener that puts the header above the
 * list (or above a given parent of it) in a RelativeLayout and installs a touch listener on the
 * list. Touches go to the caller's listener first, then to a GestureDetector whose onScroll sizes
 * the header and flips the arrow, while the touch listener arms the pull and decides on release.
 * The refresh runs on a new thread, and header changes from worker threads are posted through the
 * supplied Handler.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.common.DateTimeUtils;

/**
 * Only static members; callers get the wrapped view from createPulltoRefreshView and supply a
 * PullToRefreshListener for texts and callbacks.
 */
public class PullToRefreshManager
{
    private static final String TAG = PullToRefreshManager.class.getSimpleName();
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;

    private static final int PULL_MESSAGE_VIEW_HEIGHT_DIP = 50;
    /**
     * Pull distance in pixels that turns the arrow up, and the most height the header keeps while
     * refreshing. It is set from display density on every create call, so the latest call applies
     * to all wrapped lists; for example, 50 dip at density 2.0 gives 100 px.
     */
    private static float mPullMessageViewHeightInPixel;

    /**
     * Uses the list itself as the view placed under the header.
     */
    public static View createPulltoRefreshView(Context context, Handler handler, ListView targetListView, PullToRefreshListener listener)
    {
        return createPulltoRefreshView(context, handler, targetListView, null, listener);
    }

    /**
     * Returns the new RelativeLayout that the caller shows in place of the list.
     * targetListParentView is added as a child of that layout, so it must not already have a
     * parent or addView throws.
     */
    public static View createPulltoRefreshView(Context context, Handler handler, ListView targetListView, View targetListParentView, PullToRefreshListener listener)
    {
        final float scale = context.getResources().getDisplayMetrics().density;
        mPullMessageViewHeightInPixel = (PULL_MESSAGE_VIEW_HEIGHT_DIP * scale);

        PullToRefreshGestureListener flingGestureListener = new PullToRefreshGestureListener(context, handler, targetListView, targetListParentView, listener);
        View fligableBaseView = flingGestureListener.getBaseView();
        return fligableBaseView;
    }

    /**
     * Height 0 keeps the header hidden until a drag sets a height; aligning it to the parent's top
     * keeps it above the list, which is laid out below it.
     */
    private static PullMessageView createNewPullMessageView(Context context, String message)
    {
        PullMessageView flingMessageView = new PullMessageView(context);
        flingMessageView.setText(message);
        flingMessageView.setGravity(Gravity.TOP);
        RelativeLayout.LayoutParams layoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, 0);
        layoutParam.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        flingMessageView.setLayoutParams( layoutParam );
        return flingMessageView;
    }

    /**
     * Header with message text, an optional last-update date and an arrow that flips with the pull
     * state and spins during a refresh.
     */
    private static class PullMessageView extends LinearLayout
    {
        private TextView mTextView;
        private TextView mLastUpdatedDateView;
        private ImageView mArrowImageView;
        /**
         * True once the arrow has turned up, meaning a release starts a refresh; the touch
         * listener and onScroll read it directly.
         */
        private boolean mUp;

        public PullMessageView(Context context)
        {
            super(context);

            AirCustomThemeManager customThemeManager = AirCustomThemeManager.getInstance();
            LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layoutInflater.inflate(R.layout.pull_to_refresh, this);
            this.setBackgroundColor(customThemeManager.getThemeColor(R.color.theme_friendtab_update_color));
            mArrowImageView = (ImageView) customThemeManager.findViewByIdWithBackground(this, R.id.pullToRefresh_arrow, R.drawable.theme_friendtab_update_icon);
            mTextView = customThemeManager.findViewByIdWithTextColor(this, R.id.pullToRefresh_message, R.color.theme_friendtab_update_font_color);
            mLastUpdatedDateView = customThemeManager.findViewByIdWithTextColor(this, R.id.pullToRefresh_lastUpdateDate, R.color.theme_friendtab_update_font_color);
        }

        public void setText(String message)
        {
            mTextView.setText(message, TextView.BufferType.NORMAL);
        }

        /**
         * Takes milliseconds and passes whole seconds to DateTimeUtils, so 1234567 becomes "1234".
         * A value of 0 means no known update and hides the date line.
         */
        public void updateLastRefreshTime(long lastUpdatedTime)
        {
            if (lastUpdatedTime == 0)
            {
                mLastUpdatedDateView.setVisibility(View.GONE);
                return;
            }

            mLastUpdatedDateView.setVisibility(View.VISIBLE);
            String lastUpdatedTimeString = DateTimeUtils.convertToTimeWithYear(String.valueOf(lastUpdatedTime/1000L));
            mLastUpdatedDateView.setText(getResources().getString(R.string.pull_down_update_date, lastUpdatedTimeString));
        }

        public void rotateArrowImage(boolean up)
        {
            // Animates only on a change of direction, so repeated calls during a drag don't
            // restart the turn; fillAfter holds the end angle after the 200 ms turn.
            if (mUp != up)
            {
                float rotateStartValue = (up ? 0 : 180) , rotateEndValue = (up ? 180 : 0);
                RotateAnimation rotateAnimation = new RotateAnimation(rotateStartValue, rotateEndValue, mArrowImageView.getWidth()/2, mArrowImageView.getHeight()/2);
                rotateAnimation.setDuration(200);
                rotateAnimation.setFillAfter(true);
                mArrowImageView.startAnimation(rotateAnimation);

                mUp = up;
            }
        }
        
        public void changeImageToDoing()
        {
            // Cleared to match the rotation about to be replaced, so the next pull starts with the
            // arrow counted as down.
            mUp = false;
            mArrowImageView.clearAnimation();
            // Going from 180 to 2700 degrees is seven full turns per 3 s, repeating until
            // clearAnimation. Starting at 180 continues from the up-pointing arrow.
            final RotateAnimation rotateAnimation = new RotateAnimation(180, 2700, mArrowImageView.getWidth()/2, mArrowImageView.getHeight()/2);
            rotateAnimation.setDuration(3000);
            rotateAnimation.setRepeatCount(Animation.INFINITE);
            mArrowImageView.startAnimation(rotateAnimation);
        }

        public void changeImageToArrow()
        {
            // clearAnimation also drops the held rotation, so the arrow shows its drawn
            // orientation and mUp must be false to match.
            mUp = false;
            mArrowImageView.clearAnimation();
        }
    }

    /**
     * Builds the layout, holds the pull state for one wrapped list and turns its touches into
     * header size, arrow state and refresh calls.
     */
    private static class PullToRefreshGestureListener implements GestureDetector.OnGestureListener
    {
        private Context mContext;

        private RelativeLayout mMainRelativeLayout;

        private ListView mTargetListView;
        private View mTargetListParentView;
        private PullMessageView mUpperMessageView;

        /**
         * Raw screen Y the pull distance is measured from. It is re-recorded on every DOWN or MOVE
         * until the pull is armed, so the distance counts from where the list reached its top.
         */
        private float mTouchDownedAbsolutePointY;

        /**
         * Set when a touch finds the list at its top; cleared on every release and on any upward
         * move.
         */
        private boolean mCanPullToRefresh;
        /**
         * True from a release past the threshold until the refresh callback returns; while set,
         * the touch listener skips all pull handling.
         */
        private boolean mRefreshing;
        /**
         * Volatile because shrink worker threads read it to stop when a new drag starts.
         */
        private volatile boolean mPullToRefreshDraging;

        private Handler mHandler;
        private PullToRefreshListener mUpperPullToRefreshListener;

        public PullToRefreshGestureListener(Context context, Handler handler, ListView targetListView, View targetListParentView, PullToRefreshListener upperPullToRefreshListener)
        {
            mContext = context;

            mTargetListView = targetListView;
            // Falls back to the list itself when no parent view is given.
            mTargetListParentView = targetListView;
            if (targetListParentView != null) mTargetListParentView = targetListParentView;

            // Starts with the executing text; the pull text replaces it when a pull is armed.
            mUpperMessageView = createNewPullMessageView(context, upperPullToRefreshListener.getExcecutingMessage());
            // A fixed id lets the BELOW rule in init refer to the header.
            mUpperMessageView.setId(49796);

            mHandler = handler;
            mUpperPullToRefreshListener = upperPullToRefreshListener;

            init();
        }

        private void init()
        {
            mMainRelativeLayout = new RelativeLayout(mContext);
            RelativeLayout.LayoutParams baseLayoutParam = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
            baseLayoutParam.addRule(RelativeLayout.BELOW, mUpperMessageView.getId());

            mMainRelativeLayout.addView(mUpperMessageView);
            // Laid out below the header, so growing the header pushes the list down.
            mMainRelativeLayout.addView(mTargetListParentView, baseLayoutParam);

            final GestureDetector gestureDetector = new GestureDetector(mContext, this); 
            mTargetListView.setOnTouchListener(new View.OnTouchListener()
            {
                @Override 
                public boolean onTouch(View v, MotionEvent event)
                {
                    boolean refreshing = false;
                    
                    // When the caller's listener returns true, the event is left to the list and
                    // no pull handling happens.
                    if (!mUpperPullToRefreshListener.onTouch(v, event))
                    {
                        // Feeds onScroll, which resizes the header; the detector's result is not
                        // used.
                        gestureDetector.onTouchEvent(event);
                        if (!mRefreshing)
                        {
                            // Pulling may start only while the list is scrolled to its very top
                            if ((event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) && !mCanPullToRefresh)
                            {
                                mTouchDownedAbsolutePointY = event.getRawY();
                                
                                if (mTargetListView.getFirstVisiblePosition() == 0)
                                {
                                    View topChild = mTargetListView.getChildAt(0);
                                    if (topChild != null)
                                    {
                                        Rect drawingRect = new Rect();
                                        Point drwingPoint = new Point();
                                        mTargetListView.getChildVisibleRect(topChild, drawingRect, drwingPoint);
                                        // A y offset of 0 means the first row is flush with the
                                        // list's top edge rather than scrolled part way.
                                        if (drwingPoint.y == 0)
                                        {
                                            mPullToRefreshDraging = false;
                                            mCanPullToRefresh = true;
                                            mUpperMessageView.setText(mUpperPullToRefreshListener.getPullToUpdateMessage());
                                            mUpperMessageView.updateLastRefreshTime(mUpperPullToRefreshListener.getUpdateTime());
                                        }
                                    }
                                }
                            }
                            else if (event.getAction() == MotionEvent.ACTION_UP)
                            {
                                // Lets shrink threads run, since they stop while this flag is set.
                                mPullToRefreshDraging = false;
                                // Whether a refresh starts depends on the finger distance that
                                // turned the arrow up, not on the displayed height. While the
                                // refresh runs, the view shrinks to at most the threshold height.
                                if (mUpperMessageView.mUp)
                                {
                                    // Set before the worker starts, so touches during the refresh
                                    // cannot arm a new pull.
                                    mRefreshing = true;
                                    mUpperMessageView.changeImageToDoing();
                                    mUpperMessageView.setText(mUpperPullToRefreshListener.getExcecutingMessage());
                                    
                                    startToBeThinAnimation(mUpperMessageView, (int)mPullMessageViewHeightInPixel);
                                    
                                    // The refresh callback runs off the handler's thread, so a
                                    // slow refresh does not block touch handling. The restore is
                                    // posted back because views may only change on the thread that
                                    // owns them.
                                    new Thread()
                                    {
                                        public void run()
                                        {
                                            mUpperPullToRefreshListener.onPullToRefresh();
                                            
                                            mHandler.post(new Runnable(){
                                                public void run()
                                                {
                                                    startToBeThinAnimation(mUpperMessageView, 0);
                                                    mUpperMessageView.changeImageToArrow();
                                                    // Cleared only after the collapse is started, so no
                                                    // new pull is armed while the refresh is still
                                                    // running.
                                                    mRefreshing = false;
                                                }
                                            });
                                        }
                                    }.start();
                                }
                                else if (mUpperMessageView.getLayoutParams().height > 0)
                                {
                                    // A release short of the threshold collapses the header fully.
                                    startToBeThinAnimation(mUpperMessageView, 0);
                                    mUpperMessageView.rotateArrowImage(false);
                                }
                                
                                // Disarmed on every release, so the next touch must find the list
                                // at its top again.
                                mCanPullToRefresh = false;
                                
                                mUpperPullToRefreshListener.onDragEnd();
                            }
                            // Consumes the event while the header has any height, which keeps the
                            // list from scrolling or taking clicks meanwhile. The height is read
                            // before any queued shrink step runs.
                            refreshing = (mUpperMessageView.getLayoutParams().height > 0);
                        } 
                    }
                    
                    return refreshing;
                } 

            }); 
        }
        
        /**
         * Shrinks the height on a worker thread by halving steps with a 50 ms pause, then 1 px
         * steps with no pause. The height is set and layout is requested through mHandler, and the
         * shrink stops once the user drags again. For example, going from 150
         * to 75 gives 113, 95, 86, 82, 80, and then 79 down to 75.
         */
        private void startToBeThinAnimation(final View view, final int toScaledHeight)
        {
            // Read on the calling thread; the worker only computes the steps.
            final int fromHeight = view.getLayoutParams().height;
            new Thread()
            {
                public void run()
                {
                    int height = fromHeight;
                    int gap = (height - toScaledHeight) / 2;
                    while(height > toScaledHeight && !mPullToRefreshDraging)
                    {
                        if (gap > 1)
                        {
                            height = height - gap;
                            gap = gap / 2;
                            // An interrupt only shortens the pause.
                            try {sleep(50);} catch (Exception e){};
                        }
                        else
                        {
                            gap = 1;
                            height = height - 1;
                        }
                        if (height < 0) height = 0;
                        // Copied to a final local so the posted Runnable can capture this step's
                        // value.
                        final int nextHeight = height;
                        mHandler.post(new Runnable()
                        {
                            public void run()
                            {
                                // Only shrinks, and yields to a new drag.
                                if (!mPullToRefreshDraging && nextHeight < view.getLayoutParams().height)
                                {
                                    view.getLayoutParams().height = nextHeight;
                                    view.requestLayout();
                                }
                            }
                        });
                    }
                }
            }.start();
        }

        /**
         * The layout holding header and list; createPulltoRefreshView returns it.
         */
        public View getBaseView()
        {
            return mMainRelativeLayout;
        }

        @Override
        public boolean onDown(MotionEvent e)
        {
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
        {
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e)
        {
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
        {
            // Only an armed pull resizes the header.
            if (mCanPullToRefresh)
            {
                int currentAbsoluteY = (int)e2.getRawY();
                // Positive when the finger has moved down since the recorded start.
                int distancePullY = currentAbsoluteY - (int)mTouchDownedAbsolutePointY;
                if (distancePullY > 0)
                {
                    // onDragStart fires once per drag; setting the flag also halts any shrink
                    // still running.
                    if (!mPullToRefreshDraging)
                    {
                        mUpperPullToRefreshListener.onDragStart();
                        mPullToRefreshDraging = true;
                    }
                    
                    // Damped height of the message view for the pulled distance
                    int h1 = distancePullY / 3;
                    int h2 = 0;
                    // Worked example: a distance of 90 gives h1 30, 90/10 is 9, and ln 9 times 10
                    // truncates to 21, for a height of 51. A distance of 15 gives 15/10 as 1 in
                    // integer math, ln 1 is 0, so the height is 5.
                    if (distancePullY > 10) h2 = (int)(Math.log(distancePullY/10) * 10);
                    
                    int pulledHeight = h1 + h2;
                    // Keeps at least 1 px: a distance of 2 gives 0 and becomes 1, so the release
                    // branch still sees a visible header.
                    if (pulledHeight <= 0) pulledHeight = 1;
                    
                    mUpperMessageView.getLayoutParams().height = pulledHeight;
                    mUpperMessageView.requestLayout();
                    
                    // Compares finger distance, not header height. At density 1, a 50 px pull
                    // flips the arrow while the header is only 32 px tall (50/3 is 16, and ln 5
                    // times 10 is 16).
                    if (distancePullY >= mPullMessageViewHeightInPixel && !mUpperMessageView.mUp)
                    {
                        mUpperMessageView.rotateArrowImage(true);
                        mUpperMessageView.setText(mUpperPullToRefreshListener.getReleaseToUpdateMessage());
                    }
                    else if (distancePullY < mPullMessageViewHeightInPixel && mUpperMessageView.mUp)
                    {
                        mUpperMessageView.rotateArrowImage(false);
                        mUpperMessageView.setText(mUpperPullToRefreshListener.getPullToUpdateMessage());
                    }
                    // The touch listener ignores this result, as it does the return below.
                    return false;
                }
                else if (distancePullY < 0)
                {
                    // An upward move disarms the pull; the next DOWN or MOVE re-checks the top and
                    // records a new start. A distance of 0 changes nothing.
                    mCanPullToRefresh = false;
                }
            }
            return true;
        }

        @Override
        public void onShowPress(MotionEvent e)
        {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e)
        {
            return false;
        }
    }

    /**
     * Texts and callbacks the caller supplies for one wrapped list.
     */
    public interface PullToRefreshListener
    {
        public String getExcecutingMessage();
        public String getReleaseToUpdateMessage();
        public String getPullToUpdateMessage();
        public String getEndMessage();
        /**
         * Last update time in milliseconds; 0 hides the date line.
         */
        public long   getUpdateTime();

        /**
         * Returning true takes the event away from all pull handling.
         */
        public boolean onTouch(View v, MotionEvent event);
        /**
         * Called on a new worker thread; the header collapses only after it returns.
         */
        public void onPullToRefresh();
        /**
         * Called at the first downward move of an armed pull.
         */
        public void onDragStart();
        /**
         * Called on every release handled while no refresh is running, including releases with no
         * drag.
         */
        public void onDragEnd();
    }
}
