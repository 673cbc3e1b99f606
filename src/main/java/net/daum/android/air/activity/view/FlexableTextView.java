/*
 * Shrinks the text size one pixel at a time until the text fits the measured width. It starts from
 * the size captured at the first resize and never goes below the set minimum. Sizing runs before
 * the parent measures, and only when the width differs from the one recorded at the last resize.
 */
package net.daum.android.air.activity.view;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;

public class FlexableTextView extends CustomFontTextView {
	private float mOriginTextSize = -1;
	private float mMinimumTextSize = 0;
	private int mLastWidth = 0;

	public FlexableTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		updateFontSize(width);
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	public void setMinimumTextSize(float minimumTextSize) {
		this.mMinimumTextSize = minimumTextSize;
	}

	private void updateFontSize(int width) {

		if (mLastWidth == width) {
			return;
		}

		float oldSize = getTextSize();

		if (mOriginTextSize == -1) {
			mOriginTextSize = oldSize;
		}

		float size = mOriginTextSize;
		String text = getText().toString();
		Paint p = new Paint(getPaint());
		p.setTextSize(size);

		// Example: text 300 pixels wide at 40 pixels in a 200-pixel width shrinks until it fits,
		// but it stops early once one more step would pass the minimum.
		while (p.measureText(text) > width && mMinimumTextSize <= size - 1) {
			size = size - 1;
			p.setTextSize(size);
		}

		if (oldSize != size) {
			mLastWidth = width;
			setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		}

	}

}
