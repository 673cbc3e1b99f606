/*
 * Holds the talk history, keeps it pinned to the bottom when resized, and slides it up when a new
 * row arrives. mListHeightForSlideAnimation takes the list height from onSizeChanged while
 * unlocked. While locked, an orientation change resets it to 0, and layoutChildren measures it
 * again once unlocked. A caller sets the background view and calls setTalkSlideAnimation(true),
 * and the next layoutChildren then starts a 200 ms translate whose offsets come from the
 * background height and the last row. When it ends, the layout height returns to MATCH_PARENT and
 * the list jumps to the end.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListView;

import net.daum.android.air.application.AirApplication;

public final class TalkHistoryListView extends ListView {
    private static final String LOG_TAG = TalkHistoryListView.class.getSimpleName();
    private static final int LOG_TYPE = 6;
    private static final String LOG_FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    /**
     * One-shot request that is cleared by the first layoutChildren that acts on it.
     */
    private boolean mTalkSlideAnimation = false;
    private int mListHeightForSlideAnimation = 0;
    /**
     * While true, the recorded height is neither taken from onSizeChanged nor measured again in
     * layoutChildren.
     */
    private boolean mLockListHeightForSlideAnimation = false;
    private FrameLayout mHistoryListBackground;

    public TalkHistoryListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initialize(context);
    }

    private void initialize(Context context) {
        setDividerHeight(0);
    }

    public boolean inLastPosition() {
        return isVisiblePosition(getCount() - 1);
    }

    private boolean isVisiblePosition(int position) {
        // Any position counts as visible whenever the layout height is not MATCH_PARENT, as during
        // a slide.
        return (position >= getFirstVisiblePosition() && position <= getLastVisiblePosition()) || getLayoutParams().height != LayoutParams.MATCH_PARENT;
    }

    /**
     * True only when the last row is visible and its global bottom edge matches the list's. An
     * empty list or a hidden last row gives false.
     */
    public boolean isLastItemInBottom() {
        int childCount = getChildCount();
        if (inLastPosition() && childCount > 0) {
            View lastChildView = getChildAt(childCount - 1);
            if (lastChildView != null) {
                Rect listRect = new Rect();
                getGlobalVisibleRect(listRect);

                Rect childRect = new Rect();
                lastChildView.getGlobalVisibleRect(childRect);

                return listRect.bottom == childRect.bottom;
            }
        }
        return false;
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        // Setting the selection to getCount(), one past the last index, keeps the last row in view
        // after a resize.
        if (inLastPosition()) {
            setSelection(getCount());
        }

        boolean isLandscape = false;
        int rotation = AirApplication.getInstance().getWindowRotation();

        if( rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270 ) {
            isLandscape = true ; 
        }

        if (! mLockListHeightForSlideAnimation) {
            // 아직 값을 결정해야 할 때(ex. 최초 실행)
            mListHeightForSlideAnimation = height;
        }
        else {
            // While locked, a rotation zeroes the height. It stays 0 until the lock is released,
            // and the next layoutChildren then measures it again.
            if( mIsLandScape != isLandscape) {
                // Landscape/Portrait가 변경되면 다시 구해야 한다.
                mListHeightForSlideAnimation = 0;
            }
        }

        mIsLandScape = isLandscape;
    }

    @Override
    public boolean isInTouchMode() {
        return true; 
    }

    public void setLockListHeightForSlideAnimation( boolean flag) {
        mLockListHeightForSlideAnimation = flag;
    }

    public int getListHeightForSlideAnimation() {
        return mListHeightForSlideAnimation;
    }

    public void setTalkSlideAnimation( boolean talkSlideAnimationState ) {
        mTalkSlideAnimation = talkSlideAnimationState;
    }

    public void setHistoryListBackground( FrameLayout historyListBackground ) {
        mHistoryListBackground = historyListBackground;
    }

    /**
     * Orientation seen at the previous onSizeChanged, used to detect rotations.
     */
    private boolean mIsLandScape = false;

    /**
     * Returns true only if it stopped an animation that was still running.
     */
    public boolean cancelTalkSlideAnimation() {
        Animation animation = getAnimation();

        if (animation != null && ! animation.hasEnded()) {
            clearAnimation();
            return true;
        }
        return false;
    }

    public boolean isTalkSlideAnimationWorking() {
        Animation animation = getAnimation();
        return animation != null && ! animation.hasEnded();
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        // onSizeChanged()가 아직 호출되지 않았다면 측정된 높이를 사용
        if (mListHeightForSlideAnimation == 0 && ! mLockListHeightForSlideAnimation) {
            // Uses the measured height when onSizeChanged has not recorded one.
            mListHeightForSlideAnimation = getMeasuredHeight();
        }

        if (mTalkSlideAnimation) {
            mTalkSlideAnimation = false;

            int listBottomMarginForAnimation = 0;

            // Null when the list has no children, in which case the margin stays 0.
            final View lastView = getChildAt(getChildCount() - 1);
            if (lastView != null) {
                listBottomMarginForAnimation = lastView.getMeasuredHeight();
            }

            int backgroundHeight = mHistoryListBackground.getMeasuredHeight();

            // Example: with a background of 1000 px, a list of 900 px and a last row of 100 px,
            // the cut is 800, the slide starts at 200 and ends at 100, so the list moves up by one
            // row height.
            int cutHeight = getMeasuredHeight() - listBottomMarginForAnimation;
            int fromYDeltaForAnim = backgroundHeight - cutHeight;
            int ToYDeltaForAnim = fromYDeltaForAnim - listBottomMarginForAnimation;

            TalkTranslateAnimation anim = getTranslateAnimation(fromYDeltaForAnim, ToYDeltaForAnim);
            startAnimation(anim);
        }
    }

    public TalkTranslateAnimation getTranslateAnimation( float fromYDelta, float toYDelta ) {
        TalkTranslateAnimation anim = new TalkTranslateAnimation( 0, 0, fromYDelta, toYDelta);
        anim.setDuration(200);
        anim.setFillAfter(false);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation paramAnimation) { }

            @Override
            public void onAnimationRepeat(Animation paramAnimation) { }

            @Override
            public void onAnimationEnd(Animation paramAnimation) {
                // Restores full height, which also ends the any-position-visible rule in
                // isVisiblePosition, and scrolls to the last row.
                getLayoutParams().height = LayoutParams.MATCH_PARENT;
                setSelection(getCount());
            }
        });

        return anim;
    }

    // 애니메이션 중지를 위한 조건이 달린 애니메이션
    private class TalkTranslateAnimation extends TranslateAnimation {
        public TalkTranslateAnimation( float fromXDelta, float toXDelta, float fromYDelta, float toYDelta) {
            super( fromXDelta, toXDelta, fromYDelta, toYDelta);
        }

        @Override
        protected void applyTransformation( float interpolatedTime, Transformation t) {
            // Once the animation has ended or been cleared, no transformation is applied, so a
            // cancelled slide leaves no offset behind.
            if( TalkHistoryListView.this.isTalkSlideAnimationWorking()) {
                super.applyTransformation( interpolatedTime, t);
            }
        }
    }
}
