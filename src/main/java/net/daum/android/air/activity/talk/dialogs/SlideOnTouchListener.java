/*
 * Turns raw touch events on one view into swipe, press, release and click callbacks on a Viewable
 * observer. On a press it records the screen start point. A horizontal move of at least 80
 * density-independent pixels calls prev or next once and cancels the click, while a vertical drift
 * of half that distance only cancels the click. A release then reports onReleased and, unless
 * cancelled, onClicked. A static helper also hands out slide animations loaded once and kept
 * behind soft references shared by every instance.
 */
package net.daum.android.air.activity.talk.dialogs;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.ref.SoftReference;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;

public class SlideOnTouchListener implements View.OnTouchListener {

    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";
    private static final String TAG = SlideOnTouchListener.class.getSimpleName();

    // distance for prev() or next()
    // If user moves their Finger to above distance, then do prev() or next()
    private static final int TOUCH_RANGE_H = 80;

    /**
     * Class-wide caches: one loaded Animation per slide direction, shared by all callers and
     * reloaded whenever the reference is unset or has been cleared by the garbage collector.
     */
    private static SoftReference<Animation> sSlideInRightAnim;
    private static SoftReference<Animation> sSlideOutLeftAnim;
    private static SoftReference<Animation> sSlideInLeftAnim;
    private static SoftReference<Animation> sSlideOutRightAnim;

    private boolean mPressed = false;
    private int mGestureStartX = -1;
    private int mGestureStartY = -1;
    /**
     * Kept out of reset() on purpose, so a swipe that resets the gesture still suppresses the
     * click on the following UP.
     */
    private boolean mClickCanceled = false;
    /**
     * Swipe threshold in pixels, fixed at construction from the application's screen density.
     */
    private final float mDistanceForSlide;

    public interface Viewable {
        public void prev(View v);

        public void next(View v);

        public void onPressed(View v);

        public void onReleased(View v);

        public void onClicked(View v);
    }

    private Viewable mObserver;

    /**
     * For a density of 2.0 the swipe threshold is 80 × 2.0 = 160 px, and the vertical click-cancel
     * threshold is 80 px.
     */
    public SlideOnTouchListener(Viewable observer) {
        this.mObserver = observer;
        DisplayMetrics metrics = AirApplication.getInstance().getResources().getDisplayMetrics();
        mDistanceForSlide = TOUCH_RANGE_H * metrics.density;
    }

    /**
     * The -1 values mark that no gesture is in progress, and clearing mPressed stops MOVE events
     * from being evaluated until the next DOWN.
     */
    private void reset() {
        mPressed = false;
        mGestureStartX = -1;
        mGestureStartY = -1;
    }

    private void setStartPosition(MotionEvent event) {
        mGestureStartX = (int) event.getRawX();
        mGestureStartY = (int) event.getRawY();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean bHandled = false;
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            reset();
            setStartPosition(event);
            mClickCanceled = false;
            mPressed = true;
            // Returning true on DOWN claims the gesture so later MOVE and UP events reach this
            // listener; that happens only for a non-clickable group whose first child fits within
            // its height minus padding, while a taller child leaves the DOWN unclaimed.
            if (v instanceof ViewGroup) {
                View child = ((ViewGroup) v).getChildAt(0);
                if (child != null) {
                    if (!v.isClickable()) {
                        int childHeight = child.getHeight();
                        int viewGroupHeight = v.getHeight();
                        if (viewGroupHeight < (v.getPaddingTop() + childHeight + v.getPaddingBottom())) {
                            bHandled = false;
                        } else {
                            bHandled = true;
                        }
                    }
                }
            }
            mObserver.onPressed(v);
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
            // UP, CANCEL and OUTSIDE all release; UP and OUTSIDE count as a click unless a swipe or
            // vertical drag cancelled it.
            reset();
            mObserver.onReleased(v);
            if (!mClickCanceled && event.getAction() != MotionEvent.ACTION_CANCEL) {
                mObserver.onClicked(v);
            }
            break;
        case MotionEvent.ACTION_MOVE:
            // Because a completed swipe calls reset(), each press can fire at most one prev or
            // next, however far the finger keeps moving.
            if (true == mPressed) {
                if (Math.abs(mGestureStartX - event.getRawX()) >= mDistanceForSlide) {
                    // A finger moving right (end x greater than start x) maps to prev, and moving
                    // left maps to next.
                    if (mGestureStartX < event.getRawX()) {
                        mObserver.prev(v);
                    } else {
                        mObserver.next(v);
                    }
                    reset();
                    mClickCanceled = true;
                    bHandled = true;
                } else {
                    // A vertical drift of half the swipe distance, for example 80 px at density
                    // 2.0, only cancels the click; no swipe callback is made and the gesture keeps
                    // tracking horizontally.
                    if (Math.abs(mGestureStartY - event.getRawY()) >= mDistanceForSlide / 2) {
                        mClickCanceled = true;
                    }
                }
            }
            break;
        }
        return bHandled;
    }

    /**
     * Returns the cached Animation for one of the four slide resources and loads it with
     * AnimationUtils on first use or after the cache was cleared.
     */
    public static Animation getAnimation(Context context, int id) {
        SoftReference<Animation> animRef = null;
        switch (id) {
        case R.anim.slide_in_right:
            if (sSlideInRightAnim == null || (sSlideInRightAnim != null && sSlideInRightAnim.get() == null)) {
                sSlideInRightAnim = new SoftReference<Animation>(AnimationUtils.loadAnimation(context,
                        R.anim.slide_in_right));
            }
            animRef = sSlideInRightAnim;
            break;
        case R.anim.slide_out_left:
            if (sSlideOutLeftAnim == null || (sSlideOutLeftAnim != null && sSlideOutLeftAnim.get() == null)) {
                sSlideOutLeftAnim = new SoftReference<Animation>(AnimationUtils.loadAnimation(context,
                        R.anim.slide_out_left));
            }
            animRef = sSlideOutLeftAnim;
            break;
        case R.anim.slide_out_right:
            if (sSlideOutRightAnim == null || (sSlideOutRightAnim != null && sSlideOutRightAnim.get() == null)) {
                sSlideOutRightAnim = new SoftReference<Animation>(AnimationUtils.loadAnimation(context,
                        R.anim.slide_out_right));
            }
            animRef = sSlideOutRightAnim;
            break;
        case R.anim.slide_in_left:
        // Any id that matches none of the other cases falls through to the slide-in-left
        // animation.
        default:
            if (sSlideInLeftAnim == null || (sSlideInLeftAnim != null && sSlideInLeftAnim.get() == null)) {
                sSlideInLeftAnim = new SoftReference<Animation>(AnimationUtils.loadAnimation(context,
                        R.anim.slide_in_left));
            }
            animRef = sSlideInLeftAnim;
            break;
        }
        // The same Animation instance goes to every caller asking for that id.
        return animRef.get();
    }
}
