/*
 * Reorders rows by dragging a snapshot of one. A long press on a body row copies it into a bitmap
 * and calls drag; each move that brings the finger over another body row calls changed(from, to);
 * lifting or cancelling calls drop with the last position. dispatchTouchEvent records the finger's
 * y for every event first, and both the long-press handler and the drag code read it from there.
 * While a snapshot exists, onTouchEvent takes every event and dispatchDraw paints the snapshot
 * over the rows.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

/**
 * ListView whose rows are reordered by long-pressing one and dragging it. Positions given to the
 * DragDropListener are list positions, header rows included.
 */
public class StickerEditListView extends ListView {

	public interface DragDropListener {
		void drag(int position);

		void changed(int from, int to);

		void drop(int position);
	}

	private DragDropListener mDragDropListener;
	private Bitmap mDragBitmap;
	private final Paint mDragPaint = new Paint();
	private int mDragPosition = INVALID_POSITION;
	private int mDragOffsetY;
	private int mTouchY;

	public StickerEditListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 192 of 255, so the floating row is drawn about three quarters opaque.
		mDragPaint.setAlpha(192);
		setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// With no listener, or on a header or footer row, the long press is left
				// unhandled; returning true below marks it handled.
				if (mDragDropListener == null || position < getHeaderViewsCount() || position >= getCount() - getFooterViewsCount()) {
					return false;
				}
				startDrag(view, position);
				return true;
			}
		});
	}

	public void setDragDropListener(DragDropListener listener) {
		mDragDropListener = listener;
	}

	private void startDrag(View row, int position) {
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		row.draw(new Canvas(mDragBitmap));
		// Keeps the finger's grip on the row: a touch at y=250 on a row whose top is 200 gives 50,
		// so with the finger at 400 the snapshot is drawn from 350.
		mDragOffsetY = mTouchY - row.getTop();
		mDragPosition = position;
		mDragDropListener.drag(position);
		invalidate();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		mTouchY = (int) ev.getY();
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			// pointToPosition gives INVALID_POSITION (-1) off the rows, which the lower bound
			// below rejects.
			int position = pointToPosition(getWidth() / 2, mTouchY);
			if (position >= getHeaderViewsCount() && position < getCount() - getFooterViewsCount() && position != mDragPosition) {
				// Reported at each crossing, and mDragPosition then follows the finger, so a long
				// drag reaches the listener as a chain of from/to steps.
				mDragDropListener.changed(mDragPosition, position);
				mDragPosition = position;
			}
			// scroll while the row is held near the top or bottom edge
			int edge = getHeight() / 6;
			// With a view height of 600 the edge band is 100 px, and each move event inside it
			// scrolls 25 px; a finger held still does not scroll.
			if (mTouchY < edge) {
				smoothScrollBy(-edge / 4, 0);
			} else if (mTouchY > getHeight() - edge) {
				smoothScrollBy(edge / 4, 0);
			}
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing the bitmap ends drag mode, so later events go back to normal ListView
			// handling.
			mDragBitmap.recycle();
			mDragBitmap = null;
			mDragDropListener.drop(mDragPosition);
			mDragPosition = INVALID_POSITION;
			invalidate();
			break;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			// Drawn after the children so the snapshot floats above them.
			canvas.drawBitmap(mDragBitmap, 0, mTouchY - mDragOffsetY, mDragPaint);
		}
	}
}
