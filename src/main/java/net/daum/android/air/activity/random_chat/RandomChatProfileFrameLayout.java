/*
 * Drives a swipeable profile card: dragging moves the card sideways and turns the profile image as
 * if it were rolling. On release the card is either sent off toward the like or dislike side or
 * slid back to the center. Each touch event goes to a GestureDetector first, whose listener tracks
 * the drag and flags a fling; the ACTION_UP or ACTION_CANCEL handling then picks the outcome from
 * the card's position. Animations are chains of delayed posts on the application's main handler,
 * each moving the left margin by a fixed step, and a final post snaps the card back to its origin.
 * A RandomChatMainUIHandler must be set before touch input arrives, because every gesture path
 * calls it.
 */
package net.daum.android.air.activity.random_chat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.CircleFrameImageView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;

public class RandomChatProfileFrameLayout extends FrameLayout implements View.OnTouchListener {
    private static final float MAX_DEGREE = 360;
    /**
     * Number of steps a full send-off is split into; mViewMoveInterval is mMoveDistance divided by
     * it.
     */
    private static final int VIEW_MOVING_COUNT = 20;
    /**
     * Delay in milliseconds between steps after a fling, half the normal step delay, so flung
     * cards leave faster.
     */
    private static final int VIEW_FLING_MOVIING_INTERVAL_TIME = 10;
    private static final int VIEW_MOVIING_INTERVAL_TIME = 20;
    /**
     * Raw screen X where the current gesture went down; drag offsets are measured from it.
     */
    private int mTouchX;
    private ImageView mResultIcon;
    private float mDegree = 0;
    /**
     * True while the latest drag offset points right or is zero, which selects the like side.
     */
    private boolean mIsLike = false;
    private int mScreenCenterX;
    /**
     * Circumference of the card's circle in pixels; setDegree divides by it.
     */
    private float mElement;
    private CircleFrameImageView mProfileView;
    private Handler mHandler;
    private RandomChatMainUIHandler mUIHandler;
    private int mViewMoveInterval;
    private GestureDetector mGestureScanner;
    /**
     * Set by onFling and cleared when the following ACTION_UP or ACTION_CANCEL is handled.
     */
    private boolean mFling;
    private int mViewSize;
    private int mMoveDistance;
    private String mPhotoKey;

    public RandomChatProfileFrameLayout(Context context) {
        this(context, null);
    }

    public RandomChatProfileFrameLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RandomChatProfileFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnTouchListener(this);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // On SDK 14 and above the width comes from Display.getSize; older devices read
        // Display.getWidth.
        if (14 <= AirDeviceManager.getInstance().getSDKVersion()) {
            Point point = new Point();
            wm.getDefaultDisplay().getSize(point);
            mScreenCenterX = point.x / 2;
        } else {
            mScreenCenterX = wm.getDefaultDisplay().getWidth() / 2;
        }

        mHandler = AirApplication.getInstance().getMainHandler();
        mGestureScanner = new GestureDetector(context, new RandmoChatProfileGestureListener());

        Resources resources = context.getResources();
        mViewSize = Math.round(resources.getDimension(R.dimen.random_chat_profile_frame_size));
        // Margin that carries the card from the center just past the screen edge: half the space
        // beside it plus its full width. With a 720 px screen and a 200 px card, (720 - 200) / 2 +
        // 200 = 460, and 460 / 20 gives a step of 23 px.
        mMoveDistance = (mScreenCenterX * 2 - mViewSize) / 2 + mViewSize;
        mViewMoveInterval = mMoveDistance / VIEW_MOVING_COUNT;

        mElement = mViewSize * (float) Math.PI; //원의 둘레 구하기
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Fed first so that onFling has already set mFling before the release is handled below.
        mGestureScanner.onTouchEvent(event);

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                int x = (int) event.getRawX();
                if (!mFling) {
                    int[] position = new int[2];
                    getLocationOnScreen(position);
                    // Horizontal center of the card on screen, compared against the like and
                    // dislike thresholds.
                    int centerX = position[0] + (mViewSize / 2);
                    if (mIsLike) {
                        // A like needs the card center beyond three quarters of the screen width;
                        // with a screen center of 360 that means past 540, while a dislike needs
                        // it left of 180.
                        if (centerX > mScreenCenterX + (mScreenCenterX / 2)) {
                            selectedAction(x, mIsLike);
                        } else {
                            resetPositionAction();
                        }
                    } else {
                        if (centerX < mScreenCenterX / 2) {
                            selectedAction(x, mIsLike);
                        } else {
                            resetPositionAction();
                        }
                    }
                } else {
                    mFling = false;
                    // A fling always completes the action toward the side of the last drag,
                    // wherever the card is, using the faster step delay.
                    selectedAction(x, mIsLike, VIEW_FLING_MOVIING_INTERVAL_TIME);
                }
                // Hides the result icon and resets the buttons once the finger is lifted.
                updateUI(false, false);
                break;
            }
            default:
                break;
        }
        // Returning true keeps this view receiving the rest of the gesture.
        return true;
    }

    private void updateUI(boolean visivility, boolean isLike) {
        // Looked up on first use and cached.
        if (null == mResultIcon) {
            mResultIcon = (ImageView) findViewById(R.id.random_img_result);
        }

        mUIHandler.updateButtonUI(visivility, isLike);
        mResultIcon.setVisibility(visivility ? View.VISIBLE : View.GONE);

        // The icon image is set even when hidden, so it already matches the side on the next show.
        if (isLike) {
            mResultIcon.setImageResource(R.drawable.random_btn_thumb_like_pressed);
        } else {
            mResultIcon.setImageResource(R.drawable.random_btn_thumb_dislike_pressed);
        }
    }

    public void setUIHandler(RandomChatMainUIHandler handler) {
        mUIHandler = handler;
    }

    private class RandmoChatProfileGestureListener implements GestureDetector.OnGestureListener {

        public RandmoChatProfileGestureListener() {
        }

        @Override
        public boolean onDown(MotionEvent event) {
            mTouchX = (int) event.getRawX();
            // Passes true to the UI handler's requestDisallowInterceptTouchEvent at the start of
            // each touch.
            mUIHandler.requestDisallowInterceptTouchEvent(true);
            return true;
        }

        @Override
        public void onShowPress(MotionEvent event) {
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event) {
            mUIHandler.onSingleTapUp();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // Positive when the finger has moved left of where it went down; zero or negative
            // counts as a like.
            int currentX = (int) (mTouchX - e2.getRawX());
            mIsLike = currentX <= 0 ? true : false;
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
            // The margin follows the finger, so the card's displacement equals the drag offset.
            params.leftMargin = -currentX;
            setDegree(currentX);
            updateUI(true, mIsLike);
            setLayoutParams(params);

            if (null == mProfileView) {
                mProfileView = (CircleFrameImageView) findViewById(R.id.profile_image);
            }
            // The image turns by 360 minus the rolled angle; with a 200 px card the circumference
            // is about 628 px, so a 157 px drag to the left gives mDegree of about 90 and an image
            // angle of about 270.
            mProfileView.setDegree(MAX_DEGREE - mDegree);
            mProfileView.invalidate();
            invalidate();

            return true;
        }

        @Override
        public void onLongPress(MotionEvent e) {
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float v, float v2) {
            mFling = true;
            // Only records the fling and returns false; the send-off itself starts when onTouch
            // handles the release.
            return false;
        }

    }

    private void resetPositionAction() {
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // Ten equal steps back toward the center. Integer division leaves a remainder: a 125 px
        // margin moves 12 px per step down to 5 px, and the final post snaps it to 0.
        final int interval = Math.abs(params.leftMargin / 10);
        int i = 0;

        // Input stays off for the 200 ms of steps and is turned back on by the final post.
        mUIHandler.setEnableUI(false);
        for (; i < 10; i++) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Moves opposite to the drag side: a like drag has a positive margin, so
                    // passing false subtracts.
                    RandomChatProfileFrameLayout.this.moveView(interval, !mIsLike);
                }
            }, i * VIEW_MOVIING_INTERVAL_TIME);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveOriginPosition();
                mUIHandler.setEnableUI(true);
            }
        }, i * VIEW_MOVIING_INTERVAL_TIME);
    }

    public void selectedAction(int currentX, final boolean isLike) {
        selectedAction(currentX, isLike, VIEW_MOVIING_INTERVAL_TIME);
    }

    public void selectedAction(int currentX, final boolean isLike, int intervalTime) {
        int i = 0;
        // Counted from the card's current displacement. With a distance of 510, steps of 25 and a
        // margin of 310, this gives |200 / 25| = 8 steps.
        final int moved = Math.abs(((FrameLayout.LayoutParams) getLayoutParams()).leftMargin);
        // Steps are counted over the remaining distance, so a card already dragged partway takes
        // fewer steps.
        final int count = Math.abs((mMoveDistance - moved) / mViewMoveInterval);
        mUIHandler.setEnableUI(false);

        for (; i < count; i++) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    RandomChatProfileFrameLayout.this.moveView(mViewMoveInterval, isLike);
                }
            }, intervalTime * i);
        }

        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                moveOriginPosition();
                // Runs after the last step, once the card is back at its origin, and tells the UI
                // handler which side was chosen.
                mUIHandler.changeOrderFrameLayout(isLike);
            }
        }, intervalTime * i);

        // Posted one step after the start, so the button state is reset early in the animation.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                mUIHandler.updateButtonUI(false, false);
            }
        }, intervalTime);
    }

    private void moveOriginPosition() {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        params.leftMargin = 0;
        setLayoutParams(params);

        mProfileView.setDegree(0);
        mProfileView.invalidate();
        mDegree = 0;
        invalidate();
    }

    private void moveView(int amountMoved, boolean isLike) {
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) getLayoutParams();
        // A like step adds to the margin and moves the card right; a dislike step subtracts and
        // moves it left.
        params.leftMargin = isLike ? (params.leftMargin + amountMoved) : (params.leftMargin - amountMoved);
        setLayoutParams(params);

        if (null == mProfileView) {
            mProfileView = (CircleFrameImageView) findViewById(R.id.profile_image);
        }

        // Uses the negated margin, the same sign setDegree gets from a drag, so the image keeps
        // turning the way it did under the finger.
        setDegree(-params.leftMargin);
        mProfileView.setDegree(MAX_DEGREE - mDegree);
        mProfileView.invalidate();
        invalidate();
    }

    private void setDegree(int moveX) {
        // Converts a horizontal distance into the angle a circle of this circumference turns when
        // rolled that far: distance times 360 over the circumference.
        mDegree = ((float) (moveX) * MAX_DEGREE / mElement);
    }

    public String getPhotoKey() {
        return mPhotoKey;
    }

    /**
     * Only stored here and returned by getPhotoKey.
     */
    public void setPhotoKey(String photoKey) {
        this.mPhotoKey = photoKey;
    }
}
