package net.daum.android.air.activity.multimedia.imagegallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.util.FloatMath;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import net.daum.android.air.R;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.DynamicZoomControl;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.ZoomState;
import net.daum.android.air.common.ValidationUtils;

public abstract class BaseImageGallery extends FrameLayout {
	/**
	 * Swipe thresholds in pixels, and pixels per second for velocity; used only by onFling.
	 */
	private static final int SWIPE_MIN_DISTANCE = 120;
	private static final int SWIPE_MAX_OFF_PATH = 250;
	private static final int SWIPE_THRESHOLD_VELOCITY = 400;	
	
	private final int mScaledTouchSlop;
	private final int mScaledMaximumFlingVelocity;
	
	protected Context mContext;
	protected BaseImageGalleryAdapter mAdapter;

	private FlingGalleryView[] mViews;
	private FlingGalleryAnimation mAnimation;
	private GestureDetector mGestureDetector;
	private Interpolator mDecelerateInterpolater;

	private int mViewPaddingWidth = 0;
	/**
	 * The duration also caps drag speed in onScroll.
	 */
	private int mAnimationDuration = 250;
	private float mSnapBorderRatio = 0.5f; 	// allow swipe over 50% of the image to move to next image
	private boolean mIsGalleryCircular = true;	// true -- scroll through first and last gallery images.

	//***** Internal variables to maintain state between views and calls. *****
	private int mGalleryWidth = 0;			// width of actual gallery
	private boolean mIsTouched = false;	// true if the user is touching the screen
	private boolean mIsDragging = false;	// true if the user is dragging the view, false if the user flung the view.
	private float mCurrentOffset = 0;		// used to calculate the offset during drag events.
	private long mScrollTimestamp = 0;		// timestamp to determine scroll speed during onScroll()
	private int mFlingDirection = 0;		// -1 is right, +1 is left
	private int mCurrentPosition = 0;		// current position of adapter
	private int mCurrentViewNumber = 0;		// current view being displayed [0..2]
	
	private enum Mode {UNDEFINED, PAN, PINCHZOOM};
	private Mode mMode = Mode.UNDEFINED;
	private PointF mMidPoint = new PointF();
	private float oldDist = 1f;
	private long panAfterPinchTimeout = 0;

	private boolean mZoomNow = false, mZoomOutNow = false, mZoomStarted = false;
	
	private boolean isScrolling = false;

	private float mDownX, mDownY;
	private float mX,mY;
	
	private VelocityTracker mVelocityTracker;

	public BaseImageGallery(Context context) {
		super(context);
		mContext = context;
		mViews = new FlingGalleryView[3];
		mViews[0] = new FlingGalleryView(0, this);
		mViews[1] = new FlingGalleryView(1, this);
		mViews[2] = new FlingGalleryView(2, this);
		mAnimation = new FlingGalleryAnimation();
		mGestureDetector = new GestureDetector(new FlingGestureDetector());
		mDecelerateInterpolater = AnimationUtils.loadInterpolator( mContext, android.R.anim.accelerate_decelerate_interpolator );
		final ViewConfiguration configuration = ViewConfiguration.get(context);
        mScaledTouchSlop = configuration.getScaledTouchSlop();
        mScaledMaximumFlingVelocity = configuration.getScaledMaximumFlingVelocity();
	}
	
	/**
	 * Set padding width between items, default is 0 pixels.
	 * @param width
	 */
	public void setPaddingWidth(int width) {
		this.mViewPaddingWidth = width;
	}

	
	/**
	 * Set animation duration, default is 250ms.
	 * @param milleseconds
	 */
	public void setAnimationDuration(int milleseconds) {
		this.mAnimationDuration = milleseconds;
	}

	
	/**
	 * Set how far the user must swipe in order to snap to the neighbouring image. Default is .50
	 * @param ratio
	 */
	public void setSnapBorderRatio(float ratio) {
		this.mSnapBorderRatio = ratio;
	}
	

	/**
	 * @return the number of items in the gallery
	 */
	public int getGalleryCount() {
		return mAdapter == null ? 0 : mAdapter.getCount();
	}
	

	/**
	 * Set adapter.
	 * @param adapter
	 */
	
	public void setAdapter(BaseImageGalleryAdapter adapter) {
		setAdapter(adapter, 0);
	}


	/**
	 * Set adapter.
	 * @param adapter
	 * @param initialPosition What gallery position to show.
	 */
	public void setAdapter(BaseImageGalleryAdapter adapter, int initialPosition) {
		this.mAdapter = adapter;
		this.initializePosition(initialPosition);
	}
		
	
	/**
	 * @return the gallery's position number that is visible
	 */

	public int getCurrentPosition() {
		return mCurrentPosition;
	}
	
	public int getFirstPosition() {
		return 0;
	}

	/**
	 * @return the index of the view in the gallery that is visible
	 */
	public int getCurrentViewNumber() {
		return mCurrentViewNumber;
	}

	/**
	 * @return the last position of the adapter, 0 if the gallery is empty
	 */

	public int getLastPosition() {
		return getGalleryCount() == 0 ? 0 : getGalleryCount()-1;
	}

	
	/**
	 * Get the previous position number.
	 * @param relativePosition
	 * @return position of one previous to the relative number
	 */

	protected int getPrevPosition(int relativePosition) {
		// Below the first position without wrapping, this returns -1, which recycleView treats as
		// out of range and fills from getInvalidView. A single item never wraps, so position 0
		// gives -1.
		int prevPos = relativePosition-1;		
		if ( prevPos < getFirstPosition() ) {
			prevPos = getFirstPosition()-1;
			if ( mIsGalleryCircular && getGalleryCount() > 1 ) {
				// 1 item is a view (non-scrollable gallery).
				prevPos = getLastPosition(); // scroll back to last
			} 
		}
		return prevPos;
	}


	/**
	 * Get the next position number.
	 * @param relativePosition
	 * @return position of one next to the relative number
	 */
	protected int getNextPosition(int relativePosition) {
		// Past the end without wrapping, this returns the item count, an out-of-range position. An
		// empty gallery gives 1, since getLastPosition is 0 there.
		int nextPos = relativePosition+1;		
		if ( nextPos > getLastPosition() ) {
			nextPos = getLastPosition()+1;
			if ( mIsGalleryCircular && getGalleryCount() > 1) {
				// 1 item is a view (non-scrollable gallery).
				nextPos = getFirstPosition(); // scroll back to first
			}		
		}
		return nextPos;
	}

	/**
	 * Get the previous view number.
	 * @param relativeViewNumber the view number for which you want to know the previous view of
	 * @return view number
	 */

	protected int getPrevViewNumber(int relativeViewNumber) {
		// Views form a ring. All three are used only with more than two items; otherwise just
		// views 0 and 1 are used, and the single other view serves as both previous and next.
		if (getGalleryCount() > 2) {
			return (relativeViewNumber == 0) ? 2 : relativeViewNumber-1;
		}
		return (relativeViewNumber == 0) ? 1 : relativeViewNumber-1;
	}

	/**
	 * Get the next view number.
	 * @param relativeViewNumber the view number for which you want to know the next view of
	 * @return view number
	 */

	protected int getNextViewNumber(int relativeViewNumber) {
		// Same ring as getPrevViewNumber: 0→1→2→0 with three views, 0→1→0 with two.
		if (getGalleryCount() > 2) {
			return (relativeViewNumber == 2) ? 0 : relativeViewNumber+1;
		} else {
			return (relativeViewNumber == 1) ? 0 : relativeViewNumber+1;
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Width is refreshed on every layout, but views are repositioned only when bounds change.
		mGalleryWidth = right - left;
		if ( changed ) {
			mViews[0].setOffset(0,0,mCurrentViewNumber);
			mViews[1].setOffset(0,0,mCurrentViewNumber);
			if (getGalleryCount() > 2) {
				mViews[2].setOffset(0,0,mCurrentViewNumber);
			}
		}
	}

	/**
	 * Set the gallery item that the gallery will display, usually set to 0 for the first item.
	 * Refresh the views so that the user can see the images load.
	 * @param position specifies the starting position of the gallery.
	 */
	protected void initializePosition(int position) {
		// View 0 shows the item, view 1 the next one, and view 2 (only with more than two items)
		// the previous one, matching the ring order. With two or fewer items view 1 serves both
		// neighbours.
		mCurrentPosition = position;
		mCurrentViewNumber = 0;
		mViews[0].recycleView(mCurrentPosition);
		mViews[1].recycleView(getNextPosition(mCurrentPosition));
		if (getGalleryCount() > 2) {
			mViews[2].recycleView(getPrevPosition(mCurrentPosition));
		}
		mViews[0].setOffset(0,0,mCurrentViewNumber);
		mViews[1].setOffset(0,0,mCurrentViewNumber);
		if (getGalleryCount() > 2) {
			mViews[2].setOffset(0,0,mCurrentViewNumber);
		}
	}
	
	
	/**
	 * Get the offset for a view, given a specific view number.
	 * @param viewNumber
	 * @param relativeViewNumber
	 * @return the offset for the view (e.g. -320, 0, or 320) if gallery width is 320 and no additional padding exists.
	 */
	private int getViewOffset(int viewNumber, int relativeViewNumber) {
		// The previous view sits one page plus padding to the left, the next one to the right, and
		// the current one at 0. With width 320 and padding 8 the scrollTo values are 328, -328 and
		// 0; a positive scroll shifts content left.
		int offset = mGalleryWidth+mViewPaddingWidth;
		if (viewNumber == getPrevViewNumber(relativeViewNumber)) {
			// left view
		} else if (viewNumber == getNextViewNumber(relativeViewNumber)) {
			// right view
			offset *= -1;
		} else {
			// center view
			offset = 0;
		}
		return offset;
	}
	
	private void movePrevious() {
		// Perform the flip
		mFlingDirection = 1;
		processGesture();
	}
	
	private void moveNext() {
		mFlingDirection = -1;
		processGesture();
	}
	
	/**
	 * Perform a gesture to move to specified position.
	 * @param position
	 */
	public void moveTo(int position) {
		// Out-of-range positions are ignored. The jump is immediate, without animation.
		if ( position > getLastPosition() ) return;
		if ( position < 0 ) return;
		processMove(position - mCurrentPosition);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		switch ( keyCode ) {
			case KeyEvent.KEYCODE_DPAD_LEFT:	// view the previous image
				movePrevious();
				return true;
			case KeyEvent.KEYCODE_DPAD_RIGHT:	// view the next image
				moveNext();
				return true;
			default:
				return super.onKeyDown(keyCode, msg);
		}
	}
	
	/**
	 * Show the previous gallery item.
	 */
	public void onPreviousButton() {
		movePrevious();
	}
	
	/**
	 * Show the next gallery item.
	 */
	public void onNextButton() {
		moveNext();
	}
	
	/**
	 * Allow other views (external) to recycle/refresh the view
	 * @param relativeViewNumber
	 * @param relativePosition
	 */
	public void recycleView(int relativeViewNumber, int relativePosition) {
		mViews[relativeViewNumber].recycleView(relativePosition);
	}
	
	protected void hideProgress(int relativeViewNumber) {
		mViews[relativeViewNumber].hideProgress();
	}
	
	/**
	 * Pass any events not handled by children up to the gallery
	 * @param ev
	 * @return true
	 */
	public boolean onGalleryTouchEvent(MotionEvent ev) {
		final int action = ev.getAction() & MotionEvent.ACTION_MASK;
		final float x = ev.getX();
		final float y = ev.getY();
		
		// onDoubleTap only sets this flag during an earlier event. The next event is consumed
		// whole to zoom in three times at its coordinates, without feeding the velocity tracker.
		if ( mZoomNow ) {
			zoomControlExpend(x, y);
			return true;
		}
		
		// Likewise, the event after the following double tap resets the zoom and is consumed.
		if ( mZoomOutNow ) {
			zoomControlReset();
			return true;
		}
		
		if ( mVelocityTracker == null ) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(ev);
        
		switch ( action ) {
			case MotionEvent.ACTION_DOWN:
				isScrolling = false;
				mViews[mCurrentViewNumber].getZoomControl().stopFling();
				mDownX = x;
				mDownY = y;
				mX = x;
				mY = y;
				processGalleryTouchEvent(ev);
				return true;				
				
			case MotionEvent.ACTION_UP:
				if ( mMode == Mode.PAN ) {
					long now = System.currentTimeMillis();
					// No fling within 100 ms of a pinch ending, so lifting the last finger of a
					// pinch doesn't throw the image.
					if ( panAfterPinchTimeout < now ) {
						// Velocity is in pixels per second, capped at the system maximum. It is
						// then divided by the view size because the zoom control works in
						// fractions of the image, and negated as for pan.
						mVelocityTracker.computeCurrentVelocity(1000, mScaledMaximumFlingVelocity);
						final GalleryImageView imageView = mViews[mCurrentViewNumber].getImageView();
						if ( imageView != null ) {
							mViews[mCurrentViewNumber].getZoomControl().startFling(
									-mVelocityTracker.getXVelocity() / imageView.getWidth(), 
									-mVelocityTracker.getYVelocity() / imageView.getHeight());
						}
					}
				} else if ( mMode != Mode.PINCHZOOM ) {
					mViews[mCurrentViewNumber].getZoomControl().startFling(0,0);
				}
				processGalleryTouchEvent(ev);
				// The tracker is released on every up and obtained again on the next event.
				mVelocityTracker.recycle();
                mVelocityTracker = null;
				if ( ev.getPointerCount() > 1 && mMode == Mode.PINCHZOOM ) {
					panAfterPinchTimeout = System.currentTimeMillis() + 100;	// after a pinch, wait 0.1s before allowing a pan
				}
                mMode = Mode.UNDEFINED;
                break;				
				
			case MotionEvent.ACTION_MOVE:
				// Movement since the last event as a fraction of the image size, e.g. 48 px on a
				// 480 px wide image gives 0.1.
				float dx = (x - mX) / mViews[mCurrentViewNumber].getImageView().getWidth();
				float dy = (y - mY) / mViews[mCurrentViewNumber].getImageView().getHeight();
				if ( mMode == Mode.PAN ) {
					// At zoom 1, a drag toward an edge the image is already panned past goes to
					// the gallery swipe; any other drag pans the image.
					if ( mViews[mCurrentViewNumber].getZoomControl().getZoomState().getZoom() == 1.0f ){
						if(dx > 0 && mViews[mCurrentViewNumber].getZoomControl().isOverPannedInNegative()
								|| dx < 0 && mViews[mCurrentViewNumber].getZoomControl().isOverPannedInPositive()) {
							processGalleryTouchEvent(ev);
						} else {
							mViews[mCurrentViewNumber].getZoomControl().pan(-dx, -dy);
						}
					} else if(isScrolling) {
						if(mViews[mCurrentViewNumber].getZoomControl().isOverPannedInNegative()) {
							if(mViews[mCurrentViewNumber].getCurrentOffset()-dx < 0)
								processGalleryTouchEvent(ev);
							else {
								mViews[0].setOffset(0,0,mCurrentViewNumber);
								mViews[1].setOffset(0,0,mCurrentViewNumber);
								if(getGalleryCount() > 2) {
									mViews[2].setOffset(0,0,mCurrentViewNumber);
								}
								isScrolling = false;
							}
						} else {
							if(mViews[mCurrentViewNumber].getCurrentOffset()+dx > 0)
								processGalleryTouchEvent(ev);
							else {
								mViews[0].setOffset(0,0,mCurrentViewNumber);
								mViews[1].setOffset(0,0,mCurrentViewNumber);
								if(getGalleryCount() > 2) {
									mViews[2].setOffset(0,0,mCurrentViewNumber);
								}
								isScrolling = false;
							}
						}
					} else {
				        // The WithGap checks decide when a zoomed image pulled past its edge
				        // starts dragging the strip instead of panning.
				        if(dx > 0 && mViews[mCurrentViewNumber].getZoomControl().isOverPannedInNegativeWithGap()
				        		|| dx < 0 && mViews[mCurrentViewNumber].getZoomControl().isOverPannedInPositiveWithGap()) {
				        	isScrolling = true;
				        	processGalleryTouchEvent(ev);
				        } else
				        	mViews[mCurrentViewNumber].getZoomControl().pan(-dx, -dy);
					}
			    } else if ( mMode == Mode.PINCHZOOM ) {
			        final float newDist =  spacing(ev);
			        // A spacing of 10 px or less is ignored, since dividing by a near-zero
			        // distance gives jumpy scales. The scale is relative to the last spacing, so
			        // zoom() gets step factors. The midpoint stays where the pinch began.
			        if (newDist > 10f) {
			            final float scale = newDist / oldDist;
			            final float xx = mMidPoint.x / mViews[mCurrentViewNumber].getImageView().getWidth();
			            final float yy = mMidPoint.y / mViews[mCurrentViewNumber].getImageView().getHeight();
			            mViews[mCurrentViewNumber].getZoomControl().zoom(scale, xx, yy);
			            oldDist = newDist;
			        }
			    } else {
			        // No mode chosen yet. At zoom 1 every move drives the gallery swipe. When
			        // zoomed, moves go to the swipe detector until the finger is at least the
			        // touch slop from the down point, then panning takes over.
			        float dxx = mDownX - x;
			        float dyy = mDownY - y;
			        float dist = FloatMath.sqrt((dxx * dxx) + (dyy * dyy));
			        if(mViews[mCurrentViewNumber].getZoomControl().getZoomState().getZoom() == 1.0f)
			        	processGalleryTouchEvent(ev);
			        else if (dist >= mScaledTouchSlop) {
			        	mMode = Mode.PAN;
			        } else
			        	processGalleryTouchEvent(ev);
				}
				mX = x;
				mY = y;
				return true;
				
			case MotionEvent.ACTION_POINTER_DOWN:
				int count = ev.getPointerCount();
			    if (count > 1) {
			        oldDist = spacing(ev);
			        // Pinch starts only if the fingers are more than 10 px apart, which keeps the
			        // first scale ratio sane.
			        if (oldDist > 10f) {
			            midPoint(mMidPoint, ev);
			            mMode = Mode.PINCHZOOM;
			            return true;
			        }
			    }
			    return true;
			    
			case MotionEvent.ACTION_POINTER_UP:
				if ( ev.getPointerCount() > 1 && mMode == Mode.PINCHZOOM ) {
					panAfterPinchTimeout = System.currentTimeMillis() + 100;	// after a pinch, wait 0.1s before allowing a pan
				}
				mMode = Mode.UNDEFINED;
			    break;
			    
			default:
				// Any other action, such as cancel, also releases the tracker and clears the mode.
				mVelocityTracker.recycle();
                mVelocityTracker = null;
                mMode = Mode.UNDEFINED;
                processGalleryTouchEvent(ev);
                return true;
		}
		return true;
	}
	
	// Determine the space between the first two fingers
	private float spacing(MotionEvent event) {
		 float x = event.getX(0) - event.getX(1);
	     float y = event.getY(0) - event.getY(1);
	     return FloatMath.sqrt(x * x + y * y);
	}
	
	// Calculate the mid point of the first two fingers
	private void midPoint(PointF point, MotionEvent event) {
	    float x = event.getX(0) + event.getX(1);
	    float y = event.getY(0) + event.getY(1);
	    point.set(x / 2, y / 2);
	}
	
	public void zoomControlExpend(float x, float y) {
	    mViews[mCurrentViewNumber].getZoomControl().zoom(3.0f, x / mViews[mCurrentViewNumber].getImageView().getWidth(), y / mViews[mCurrentViewNumber].getImageView().getHeight());
	    mZoomNow = false;
	}
	
	public void zoomControlReset() {
	    resetZoomState();
	    mViews[mCurrentViewNumber].getZoomControl().zoom(0.0f, 0.0f, 0.0f);
	    mZoomOutNow = false;
	    mZoomStarted = false;
	}
	
	public void resetZoomState() {
		mViews[mCurrentViewNumber].getZoomControl().getZoomState().setPanX(0.5f);
		mViews[mCurrentViewNumber].getZoomControl().getZoomState().setPanY(0.5f);
		mViews[mCurrentViewNumber].getZoomControl().getZoomState().setZoom(1f);
		mViews[mCurrentViewNumber].getZoomControl().getZoomState().notifyObservers();
	}
	
	/**
	 * Process a touch event and determine what type of gesture of motion occurred
	 */
	private void processGalleryTouchEvent(MotionEvent ev) {
		mGestureDetector.onTouchEvent(ev);
		
		/******* detect action_up to re-establish state for each view and trigger animation
		 * if gesture indicates another view is now gaining focus.
		 ***********************************************************************/
		if ( ev.getAction() == MotionEvent.ACTION_UP) {			
			if ( mViews[mCurrentViewNumber].getZoomControl().getZoomState().getZoom() == 1f || isScrolling ) { // only snap when not zoomed in or when scrolling past the image edge
				// These flags are cleared by processGesture and processMove, so one up event snaps
				// at most once.
				if ( mIsTouched || mIsDragging ) {
					processScrollSnap();
					processGesture();
				}
			}
		}

	}

	

	
	/**
	 * Move the gallery directly by the given number of positions, reloading the surrounding views.
	 * @param offset
	 */

	private void processMove(int offset) {
		mIsTouched    = false;
		mIsDragging   = false;
		zoomControlReset();
		
		mCurrentPosition += offset;
		
		// With two or fewer items the previous view is also the next one, so only it is reloaded.
		mViews[mCurrentViewNumber].recycleView(mCurrentPosition);
		int viewNum = getPrevViewNumber(mCurrentViewNumber);
		int position = getPrevPosition(mCurrentPosition);
		mViews[viewNum].recycleView(position);		
		if (getGalleryCount() > 2) {
			viewNum = getNextViewNumber(mCurrentViewNumber);
			position = getNextPosition(mCurrentPosition);
			mViews[viewNum].recycleView(position);
		}
		// Sent whenever the displayed item or its state changes, so listeners can refresh.
		Intent intent = new Intent();
		intent.setAction("net.daum.air.REFRESH_IMAGE_GALLERY");
		mContext.sendBroadcast(intent);
		
		mViews[mCurrentViewNumber].requestFocus(); // force request to focus so that long-press works
		mFlingDirection = 0;	// reset	
	}
	
	
	/**
	 * Modify the gallery when a gesture or motion occurs. The internal state of each view is modified
	 * to show another image and recycles the view if needed.
	 */
	private void processGesture() {

		/********************************************************************
		 * Determine the new position and view to show based on the gesture.
		 * For example, if the user roll to the right (swipe to left), the user should
		 * see the next gallery item, until it reaches the last one.
		 */
		int viewNum   = mCurrentViewNumber;
		int reloadNum = 0;
		int viewPos   = 0;
		mIsTouched    = false;
		mIsDragging   = false;
		// +1 moves to the previous item and -1 to the next. 0 keeps the position and only animates
		// back to center. At the ends a move is allowed only when the gallery wraps and has more
		// than one item.
		if ( mFlingDirection > 0 && 
				(mCurrentPosition > getFirstPosition() || (mIsGalleryCircular && getGalleryCount() > 1))) {
			viewNum = getPrevViewNumber(mCurrentViewNumber);
			mCurrentPosition = getPrevPosition(mCurrentPosition);
			// viewPos is the item two steps from the old position. reloadNum is the view that held
			// the old opposite neighbour, which becomes the new far neighbour after the ring
			// rotates.
			viewPos = getPrevPosition(mCurrentPosition);
			reloadNum = getNextViewNumber(mCurrentViewNumber);
		}
		if ( mFlingDirection < 0 &&
				(mCurrentPosition < getLastPosition() || (mIsGalleryCircular && getGalleryCount() > 1))) {
			viewNum = getNextViewNumber(mCurrentViewNumber);
			mCurrentPosition = getNextPosition(mCurrentPosition);
			viewPos = getNextPosition(mCurrentPosition);
			reloadNum = getPrevViewNumber(mCurrentViewNumber);
		}
		
		
		/***********************************
		 * If position and view is different, this means the user has "moved" to a different view,
		 * so we want to move that gallery item to the correct position. If a new image needs to be viewed,
		 * recycleView gallery item.
		 */
		if ( viewNum != mCurrentViewNumber ) {
			// Zoom is reset before mCurrentViewNumber changes, because zoomControlReset acts on
			// the view being left.
			zoomControlReset();
			mCurrentViewNumber = viewNum; 
			// With three or fewer items every view already holds the item it needs after the ring
			// rotates, so only larger galleries reload a view.
			if (getGalleryCount() > 3) {
				mViews[reloadNum].recycleView(viewPos);	// only worry about the last view
			}
			Intent intent = new Intent();
			intent.setAction("net.daum.air.REFRESH_IMAGE_GALLERY");
			mContext.sendBroadcast(intent);
		}
		
		
		/******************
		 * Ensure the current view is on top and will receive the focus first.
		 */
		mViews[mCurrentViewNumber].requestFocus(); // force request to focus so that long-press works

		/*****************************
		 * Prepare the animation that moves the gallery to the new view OR
		 * moves it back to the old view (if not all the way to the next view slightly too much)
		 */
		mAnimation.prepareAnimation(mCurrentViewNumber, mFlingDirection);
		this.startAnimation(mAnimation);

		mFlingDirection = 0;	// reset
	}

	
	/**
	 * Snap to the neighbouring image, if the view is swiped far enough (see setSnapBorderRatio).
	 */
	private void processScrollSnap() {
		// The required drag is width times (1 - ratio): width 480 with ratio 0.5 needs 240 px, and
		// with ratio 0.75 only 120 px. A positive scroll offset means the strip was dragged left,
		// toward the next image.
		float rollEdgeWidth = mGalleryWidth * mSnapBorderRatio;
		int rollOffset = mGalleryWidth - (int)rollEdgeWidth;

		int currentOffset = mViews[mCurrentViewNumber].getCurrentOffset();

		if ( currentOffset <= rollOffset * -1 ) {	// snap to previous image
			mFlingDirection = 1;	// move previous
		}
		if ( currentOffset >= rollOffset ) {	// snap to next image
			mFlingDirection = -1;	// move next
		}
	}
	
	
	protected ImageGalleryIndividualPanel getView(int position, View convertView, ViewGroup parent) {
		return (ImageGalleryIndividualPanel) (mAdapter != null ? mAdapter.getView(position, convertView, parent) : null);
	}
	
	protected ImageGalleryIndividualPanel getInvalidView(int position, View convertView, ViewGroup parent) {
		return (ImageGalleryIndividualPanel) (mAdapter != null ? mAdapter.getInvalidView(position, convertView, parent) : null);
	}
	
	protected abstract String getMediaKey(int viewPosition);
	
	/**
	 * Checks the current item, then the previous, then the next. Only a match on the current one
	 * sends the refresh broadcast. A failed load marks the item unsupported; a successful
	 * neighbour load marks it unchecked.
	 */
	public void hideProgressInCurrentViewIfNeeded(String mediaKey, boolean succeed) {
		if (!ValidationUtils.isEmpty(mediaKey)) {
			int position = getCurrentPosition();
			int viewNumber = getCurrentViewNumber();
			String key = getMediaKey(position);
			if (ValidationUtils.isSame(mediaKey, key)) {
				hideProgress(viewNumber);
				
				if (!succeed) mAdapter.setUnsupportedImage(key, true);
				
				Intent intent = new Intent();
				intent.setAction("net.daum.air.REFRESH_IMAGE_GALLERY");
				mContext.sendBroadcast(intent);
			} else {
				position = getPrevPosition(getCurrentPosition());
				viewNumber = getPrevViewNumber(getCurrentViewNumber());
				key = getMediaKey(position);
				if (ValidationUtils.isSame(mediaKey, key)) {
					hideProgress(viewNumber);
					
					if (!succeed) mAdapter.setUnsupportedImage(key, true);
					else mAdapter.setUncheckedImage(key, true);
				} else {
					position = getNextPosition(getCurrentPosition());
					viewNumber = getNextViewNumber(getCurrentViewNumber());
					key = getMediaKey(position);
					if (ValidationUtils.isSame(mediaKey, key)) {
						hideProgress(viewNumber);
						
						if (!succeed) mAdapter.setUnsupportedImage(key, true);
						else mAdapter.setUncheckedImage(key, true);
					}
				}
			}
		}
	}
	
	/**
	 * Same lookup order as hideProgressInCurrentViewIfNeeded: current, previous, next. The first
	 * matching key gets its view reloaded.
	 */
	public void refreshCurrentViewIfNeeded(String mediaKey) {
		if (!ValidationUtils.isEmpty(mediaKey)) {
			int position = getCurrentPosition();
			int viewNumber = getCurrentViewNumber();
			String key = getMediaKey(position);
			if (ValidationUtils.isSame(mediaKey, key)) {
				recycleView(viewNumber, position);
			} else {
				position = getPrevPosition(getCurrentPosition());
				viewNumber = getPrevViewNumber(getCurrentViewNumber());
				key = getMediaKey(position);
				if (ValidationUtils.isSame(mediaKey, key)) {
					recycleView(viewNumber, position);
				} else {
					position = getNextPosition(getCurrentPosition());
					viewNumber = getNextViewNumber(getCurrentViewNumber());
					key = getMediaKey(position);
					if (ValidationUtils.isSame(mediaKey, key)) {
						recycleView(viewNumber, position);
					}
				}
			}
		}		
	}
	
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Container for individual items in the gallery.
	 */
	private class FlingGalleryView {
		private LinearLayout mInternalLayout = null;
		private ImageGalleryIndividualPanel mExternalView = null;
		private int mViewNumber;	// e.g. 0,1,2
		private FrameLayout mParentLayout;

		public FlingGalleryView(int viewNumber, FrameLayout parent) {
			mViewNumber = viewNumber;
			mParentLayout = parent;
			mInternalLayout = new LinearLayout(mContext);
			mInternalLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			mParentLayout.addView(mInternalLayout);
		}
		
		public void hideProgress() {
			if (mExternalView != null)
				mExternalView.hideProgressBar();
		}
		
		public void recycleView(int newPosition) {
			if ( mExternalView != null ) {
				mInternalLayout.removeView(mExternalView);
			}
			// The previous panel is passed as convertView for reuse. If the adapter returns null
			// the previous panel is kept and re-added. Zoom is then reset to centred and unzoomed
			// for the new item.
			ImageGalleryIndividualPanel view = null;
			if (newPosition >= getFirstPosition() && newPosition <= getLastPosition()) {
				view = getView(newPosition, mExternalView, mInternalLayout);
			} else {
				view = getInvalidView(newPosition, mExternalView, mInternalLayout);
			}
			if ( view != null) {
				mExternalView = view;
			}
			final GalleryImageView imageView = ((GalleryImageView)mExternalView.findViewById(R.id.imageView));
			if ( imageView != null ) {
				final ZoomState state = imageView.getZoomState();
				if ( state != null ) {
					state.setPanX(0.5f);
					state.setPanY(0.5f);
					state.setZoom(1f);
					state.notifyObservers();
				}
			}
			if (mExternalView != null) {
				mInternalLayout.addView(mExternalView, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
			}
		}
		
		public void setOffset(int x, int y, int relativeViewNumber) {
			int offset = getViewOffset(this.mViewNumber, relativeViewNumber);
			mInternalLayout.scrollTo(offset+x, y);		
		}
		
		public void setOffsetWithViewOffset(int x, int y, int offset) {
			mInternalLayout.scrollTo(offset+x, y);
		}
		
		/**
		 * @return the current scrolled x offset of the internal layout
		 */
		public int getCurrentOffset() {
			return mInternalLayout.getScrollX();
		}
		
		
		public void requestFocus() {
			mInternalLayout.requestFocus();
		}
		
		public GalleryImageView getImageView() {
			return ((GalleryImageView)mExternalView.findViewById(R.id.imageView)); 
		}
		
		public DynamicZoomControl getZoomControl() {
			return mExternalView != null ? mExternalView.getZoomControl() : null;
		}
	}
	
	
	///////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 * Animate the gallery after the user gesture/motion, so that the views
	 * appear to drop into place.
	 */
	private class FlingGalleryAnimation extends Animation {
		private boolean mIsAnimationInProgres = false;
		private int mRelativeViewNumber = 0;
		private int mInitialOffset = 0;
		private int mTargetOffset = 0;		
		private int mTargetDistance = 0;

		public FlingGalleryAnimation() {
		}		

		public void prepareAnimation(int relativeViewNuber, int direction) {
			// When a new animation targets another view while the last one is still running in the
			// same direction, all views first jump to the last target. The new animation then
			// starts from a settled strip.
			if ( this.mRelativeViewNumber != relativeViewNuber ) {
				if ( mIsAnimationInProgres ) {
					int prevDirection ;
					if ( mTargetDistance < 0 ) prevDirection = 1; else prevDirection = -1;
					if ( prevDirection == direction ) {					
						if (getGalleryCount() > 2) {
							mViews[0].setOffset(mTargetOffset,0,mRelativeViewNumber);
							mViews[1].setOffset(mTargetOffset,0,mRelativeViewNumber);
							mViews[2].setOffset(mTargetOffset,0,mRelativeViewNumber);
						} else {
							mViews[0].setOffset(mTargetOffset,0,mRelativeViewNumber);
							mViews[1].setOffset(mTargetOffset,0,mRelativeViewNumber);
						}						
					}
				}
				mRelativeViewNumber = relativeViewNuber;
			}

			this.mInitialOffset = BaseImageGallery.this.mViews[mRelativeViewNumber].getCurrentOffset();
			// A view is always center relative to itself, so the target offset is 0 and the
			// distance is minus the current scroll.
			this.mTargetOffset = getViewOffset(mRelativeViewNumber,mRelativeViewNumber);
			this.mTargetDistance = mTargetOffset - mInitialOffset;
			this.setDuration(mAnimationDuration);
			this.setInterpolator(mDecelerateInterpolater);
			this.mIsAnimationInProgres = true;
		}

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Clamp so an interpolator overshoot cannot push the strip past its target.
			if ( interpolatedTime > 1.0f ) interpolatedTime = 1.0f;
			int newOffset = mInitialOffset + (int)( mTargetDistance * interpolatedTime );

			if (getGalleryCount() > 2) {
				for ( int i = 0; i < 3; i++ ) {
					// do not touch the next view when moving right, nor the prev view when moving left
					if ( mTargetDistance > 0 && i != getNextViewNumber(mRelativeViewNumber)
							|| mTargetDistance < 0 && i != getPrevViewNumber(mRelativeViewNumber) ) {
						BaseImageGallery.this.mViews[i].setOffset(newOffset, 0, mRelativeViewNumber);
					}
				}
			} else {
				// With two or fewer items only the current view follows the ring offsets. The
				// other view is placed on the side the strip is moving toward.
				if (BaseImageGallery.this.mCurrentViewNumber == 0) {
					BaseImageGallery.this.mViews[0].setOffset(newOffset,0,BaseImageGallery.this.mCurrentViewNumber);
					if(mTargetDistance < 0)
						BaseImageGallery.this.mViews[1].setOffsetWithViewOffset(newOffset,0,(mGalleryWidth+mViewPaddingWidth)*-1);
					else
						BaseImageGallery.this.mViews[1].setOffsetWithViewOffset(newOffset,0,mGalleryWidth+mViewPaddingWidth);
				} else {
					BaseImageGallery.this.mViews[1].setOffset(newOffset,0,BaseImageGallery.this.mCurrentViewNumber);
					if(mTargetDistance < 0)
						BaseImageGallery.this.mViews[0].setOffsetWithViewOffset(newOffset,0,(mGalleryWidth+mViewPaddingWidth)*-1);
					else
						BaseImageGallery.this.mViews[0].setOffsetWithViewOffset(newOffset,0,mGalleryWidth+mViewPaddingWidth);
				}
			}
		}

		@Override
		public boolean getTransformation(long currentTime, Transformation outTransformation) {
			boolean more = false;
			// When the animation ends the views are pinned at the exact target, because
			// interpolated steps round to whole pixels. Returning false while the user touches or
			// drags stops the animation so the drag takes over.
			if (!super.getTransformation(currentTime,outTransformation)) {
				mViews[0].setOffset(mTargetOffset,0,mRelativeViewNumber);
				mViews[1].setOffset(mTargetOffset,0,mRelativeViewNumber);
				if (getGalleryCount() > 2) {
					mViews[2].setOffset(mTargetOffset,0,mRelativeViewNumber);
				}
				mIsAnimationInProgres = false;
			} else {
				if ( !mIsTouched && !mIsDragging ) {
					more = true;
				}
			}
			return more;
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////////////////////

	/**
	 *  Allow the user to scroll the gallery view. Internally tells the child LinearLayout
	 *  containers of each view to scroll.
	 */
	private class FlingGestureDetector extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			mIsTouched = true;
			mFlingDirection = 0;
			return true;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			if(mViews[mCurrentViewNumber].getZoomControl().getZoomState().getZoom() == 1f || isScrolling) {
				if ( e1 != null && e2 != null ) {
					if ( e2.getAction() == MotionEvent.ACTION_MOVE ) {
						if ( !mIsDragging ) {
							mIsTouched = true;
							mIsDragging = true;
							mFlingDirection = 0;
							mScrollTimestamp = System.currentTimeMillis();
							mCurrentOffset = mViews[mCurrentViewNumber].getCurrentOffset();
						}

						// Drag speed is capped at one gallery width per animation duration. Width
						// 480 and 250 ms give 1920 px/s, so 100 ms into a drag the strip can be at
						// most 192 px from where the drag started. The delta is measured from the
						// down event, not from the previous move.
						float maxSpeed = mGalleryWidth / ( mAnimationDuration / 1000f );	// pixels per second
						long now = System.currentTimeMillis();
						long time = now - mScrollTimestamp;
						float maxScrollDelta = maxSpeed * (time/1000f);
						float scrollDelta = e1.getX() - e2.getX();
						if ( scrollDelta < maxScrollDelta * -1 ) scrollDelta = maxScrollDelta * -1;
						if ( scrollDelta > maxScrollDelta ) scrollDelta = maxScrollDelta;
						int currDistance = Math.round(mCurrentOffset + scrollDelta);
						// Clamp to one page either way so a neighbour never scrolls past center.
						if ( currDistance >= mGalleryWidth) currDistance = mGalleryWidth;
						if ( currDistance <= mGalleryWidth * -1 ) currDistance = mGalleryWidth * -1;
						if (getGalleryCount() > 2) {
							mViews[0].setOffset(currDistance,0,mCurrentViewNumber);
							mViews[1].setOffset(currDistance,0,mCurrentViewNumber);
							mViews[2].setOffset(currDistance,0,mCurrentViewNumber);
						} else {if (mCurrentViewNumber == 0) {
							mViews[0].setOffset(currDistance,0,mCurrentViewNumber);
							if(scrollDelta >= 0) 
								mViews[1].setOffsetWithViewOffset(currDistance, 0, (mGalleryWidth+mViewPaddingWidth)*-1);
							else
								mViews[1].setOffsetWithViewOffset(currDistance, 0, mGalleryWidth+mViewPaddingWidth);
						} else {
							mViews[1].setOffset(currDistance,0,mCurrentViewNumber);
							if(scrollDelta >= 0)
								mViews[0].setOffsetWithViewOffset(currDistance, 0, (mGalleryWidth+mViewPaddingWidth)*-1);
							else
								mViews[0].setOffsetWithViewOffset(currDistance, 0, mGalleryWidth+mViewPaddingWidth);
						}}
					}
				}
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			if(mViews[mCurrentViewNumber].getZoomControl().getZoomState().getZoom() == 1f || isScrolling) {
		        if(e1 != null && e2 != null) {
		        	// A swipe needs at most 250 px vertical drift, more than 120 px horizontal
		        	// travel and more than 400 px/s. Left-to-right goes to the previous item.
		        	if( Math.abs(e1.getY() - e2.getY()) <= SWIPE_MAX_OFF_PATH) {
		            	if(e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		            		movePrevious();
		            	}
		    
		            	if(e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
		            		moveNext();
		            	}
		        	}
		    	} 
			}
	        return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
			// A long press animates the strip back to center without changing position.
			mFlingDirection = 0;
			processGesture();
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			mFlingDirection = 0;
			return false;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent e) {
		    // Double taps alternate between zooming in and resetting zoom. The work happens on the
		    // next touch event.
		    if (mZoomStarted) {
		        mZoomOutNow = true;
		        mZoomStarted = false;
		    } else {
		        mZoomNow = true;
		        mZoomStarted = true;
		    }
		    return true;
		}
	}
	
	
}
