package net.daum.android.air.activity.view;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

/**
 * ScrollView that leaves touches starting on one inner child (setChildId) to that child, so a
 * scrollable field inside it can scroll itself.
 */
public class OuterScrollView extends ScrollView {
	private int mChildId = View.NO_ID;
	private final Rect mRect = new Rect();

	public OuterScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setChildId(int childId) {
		mChildId = childId;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View child = mChildId == View.NO_ID ? null : findViewById(mChildId);
		if (child != null && child.isShown()) {
			child.getGlobalVisibleRect(mRect);
			if (mRect.contains((int) ev.getRawX(), (int) ev.getRawY())) {
				return false;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}
}
