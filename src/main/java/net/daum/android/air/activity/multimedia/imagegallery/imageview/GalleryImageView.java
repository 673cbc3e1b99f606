/*
 * The view listens to one ZoomState and redraws whenever it notifies. It keeps the image-to-view
 * aspect quotient current on each new image and each layout, and a zoom control reads it to split
 * zoom between the axes. Each draw picks the part of the bitmap visible at the current pan and
 * zoom and scales it to the view, clipping at the image edges.
 */
package net.daum.android.air.activity.multimedia.imagegallery.imageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Full-screen gallery image drawn at the zoom and pan of its ZoomState. A View, not an ImageView:
 * callers keep separate ImageView and GalleryImageView overloads.
 */
public class GalleryImageView extends View implements Observer {

	/**
	 * The image's aspect ratio divided by the view's; 1 until both are known.
	 */
	public static class AspectQuotient {
		/**
		 * Written only by updateAspectQuotient; readers hold this object, so they see each new
		 * value without being told.
		 */
		private float mQuotient = 1f;

		public float get() {
			return mQuotient;
		}
	}

	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Rect mRectSrc = new Rect();
	private final Rect mRectDst = new Rect();
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private Bitmap mBitmap;
	private ZoomState mState;

	public GalleryImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		updateAspectQuotient();
		invalidate();
	}

	public void setZoomState(ZoomState state) {
		// The old state is detached first so its changes no longer redraw this view; the new state
		// must be non-null.
		if (mState != null) {
			mState.deleteObserver(this);
		}
		mState = state;
		mState.addObserver(this);
		invalidate();
	}

	public ZoomState getZoomState() {
		return mState;
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// A size change alters the quotient, so it is recomputed once layout has set the size.
		updateAspectQuotient();
	}

	private void updateAspectQuotient() {
		// Example: a 1000×500 bitmap (2.0) in a 500×1000 view (0.5) gives 4.0; until both sizes
		// exist the old value stays.
		if (mBitmap != null && getWidth() > 0 && getHeight() > 0) {
			mAspectQuotient.mQuotient = ((float) mBitmap.getWidth() / mBitmap.getHeight()) / ((float) getWidth() / getHeight());
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (mBitmap == null || mBitmap.isRecycled() || mState == null || getWidth() == 0 || getHeight() == 0) {
			return;
		}
		final float aspectQuotient = mAspectQuotient.get();
		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		final int bitmapWidth = mBitmap.getWidth();
		final int bitmapHeight = mBitmap.getHeight();
		final float panX = mState.getPanX();
		final float panY = mState.getPanY();
		// view pixels per image pixel
		final float zoomX = mState.getZoomX(aspectQuotient) * viewWidth / bitmapWidth;
		final float zoomY = mState.getZoomY(aspectQuotient) * viewHeight / bitmapHeight;

		// Example: a view 1000 wide, a bitmap 2000 wide, zoomX 1 and panX .5 give source left 1000
		// - 500 = 500 and right 1500, the middle half.
		mRectSrc.left = (int) (panX * bitmapWidth - viewWidth / (zoomX * 2));
		mRectSrc.top = (int) (panY * bitmapHeight - viewHeight / (zoomY * 2));
		mRectSrc.right = (int) (mRectSrc.left + viewWidth / zoomX);
		mRectSrc.bottom = (int) (mRectSrc.top + viewHeight / zoomY);
		mRectDst.set(0, 0, viewWidth, viewHeight);

		// keep the source inside the image, shrinking the destination to match
		if (mRectSrc.left < 0) {
			// Example: a source left of -100 at zoomX 0.5 moves the destination left to 50 view
			// pixels.
			mRectDst.left += -mRectSrc.left * zoomX;
			mRectSrc.left = 0;
		}
		if (mRectSrc.right > bitmapWidth) {
			mRectDst.right -= (mRectSrc.right - bitmapWidth) * zoomX;
			mRectSrc.right = bitmapWidth;
		}
		if (mRectSrc.top < 0) {
			mRectDst.top += -mRectSrc.top * zoomY;
			mRectSrc.top = 0;
		}
		if (mRectSrc.bottom > bitmapHeight) {
			mRectDst.bottom -= (mRectSrc.bottom - bitmapHeight) * zoomY;
			mRectSrc.bottom = bitmapHeight;
		}
		canvas.drawBitmap(mBitmap, mRectSrc, mRectDst, mPaint);
	}
}
