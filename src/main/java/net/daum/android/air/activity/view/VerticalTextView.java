/*
 * Draws a string rotated a quarter turn counter-clockwise so it reads upward, wrapping it into
 * several lines when it is longer than the available height. onMeasure first splits the text into
 * lines that fit the height spec. It then stores the block's unrotated size in text_bounds, and
 * the view's width and height are taken from that size swapped. onDraw reuses those same bounds
 * and line list to centre and rotate the canvas, so it depends on a measure pass having run first.
 * Density-dependent x_diff and y_diff add fixed slack on both axes.
 */
package net.daum.android.air.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.common.ValidationUtils;

public class VerticalTextView extends View {
	private String mText;
	private ArrayList<String> mTextDrawable;
	private TextPaint mTextPaint;
	private Rect mTempRect;
	/**
	 * Extra pixels added to the measured width (x_diff) and height (y_diff); y_diff is also taken
	 * off the height available for each line.
	 */
	private int x_diff;
	private int y_diff;

	/**
	 * Unrotated size of the wrapped block: width is the widest line, height is the summed line
	 * advances.
	 */
	private Rect text_bounds = new Rect();

	/**
	 * Used as a raw pixel size, because it goes straight to the paint's setTextSize.
	 */
	static final int DEFAULT_TEXT_SIZE = 15;
	static final int FONT_X_DIFF_LDPI = 8;
	static final int FONT_Y_DIFF_LDPI = 4;
	static final int FONT_X_DIFF_HDPI = FONT_X_DIFF_LDPI * 2;
	static final int FONT_Y_DIFF_HDPI = FONT_Y_DIFF_LDPI * 2;

	public VerticalTextView(Context context) {
		super(context);
		initialize();
	}

	public VerticalTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize();

		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.VerticalTextView);

		CharSequence t = a.getString(R.styleable.VerticalTextView_android_text);
		if (t != null)
			setText(t.toString());
		setTextColor(a.getColor(R.styleable.VerticalTextView_android_textColor,
				0xFF000000));
		// Read as a pixel offset; a missing or zero size keeps the 15 px default.
		int textSize = a.getDimensionPixelOffset(
				R.styleable.VerticalTextView_android_textSize, 0);
		if (textSize > 0)
			setTextSize(textSize);

		a.recycle();
	}

	private final void initialize() {
		int densityDpi = AirDeviceManager.getInstance().getDensityDpi();

		// Any density above low doubles the slack to 16 and 8 px; low density keeps 8 and 4.
		if (densityDpi > DisplayMetrics.DENSITY_LOW) {
			x_diff = FONT_X_DIFF_HDPI;
			y_diff = FONT_Y_DIFF_HDPI;
		} else {
			x_diff = FONT_X_DIFF_LDPI;
			y_diff = FONT_Y_DIFF_LDPI;
		}

		mTextDrawable = new ArrayList<String>();
		mTextPaint = new TextPaint();
		mTextPaint.setAntiAlias(true);
		mTextPaint.setTextSize(DEFAULT_TEXT_SIZE);
		mTextPaint.setColor(0xFF000000);
		// Centre alignment makes each drawText x the middle of its line.
		mTextPaint.setTextAlign(Paint.Align.CENTER);
		mTempRect = new Rect();
	}

	public void setText(String text) {
		mText = text;
		// Relayout is needed because wrapping and measured size depend on the text; a colour
		// change below only needs a redraw.
		requestLayout();
		invalidate();
	}

	public void setTextSize(int size) {
		mTextPaint.setTextSize(size);
		requestLayout();
		invalidate();
	}

	public void setTextColor(int color) {
		mTextPaint.setColor(color);
		invalidate();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Lines run along the view's vertical axis, so wrapping is driven by the height spec.
		calculateTextLayout(heightMeasureSpec);

		if (mTextDrawable.size() > 0) {
			mTempRect.setEmpty();
			text_bounds.setEmpty();
			for (String line : mTextDrawable) {
				mTextPaint.getTextBounds(line, 0, line.length(), mTempRect);

				// Only left and right are taken from the wider line; top and bottom keep the
				// running stack height.
				if (mTempRect.width() > text_bounds.width())
					text_bounds.set(mTempRect.left, text_bounds.top,
							mTempRect.right, text_bounds.bottom);

				// Each line adds 1.1 times the font spacing, truncated to int by the compound
				// assignment, e.g. spacing 20 gives 22 per line and 44 for two lines.
				text_bounds.bottom += mTextPaint.getFontSpacing()
						+ mTextPaint.getFontSpacing() / 10;
			}
		} else {
			// With no text the bounds collapse to empty, so the view sizes to padding plus the
			// slack values.
			mTextPaint.getTextBounds("", 0, 0, text_bounds);
		}

		setMeasuredDimension(measureWidth(widthMeasureSpec),
				measureHeight(heightMeasureSpec));
	}

	private void calculateTextLayout(int measureSpec) {
		// Line capacity is the spec size minus y_diff, e.g. a height of 108 px with y_diff 8
		// leaves 100 px per line.
		int size = MeasureSpec.getSize(measureSpec) - y_diff;

		Rect temp = new Rect();

		mTextDrawable.clear();

		String drawText = "";
		String oldDrawText = "";
		if (!ValidationUtils.isEmpty(mText)) {
			int length = mText.length();
			// Greedy split, one character at a time: with capacity 100, if "ab" measures 90 and
			// "abc" 110, then "ab" is stored and "c" starts the next line.
			for (int i = 0; i < length; i++) {
				drawText += mText.substring(i, i + 1);
				mTextPaint.getTextBounds(drawText, 0, drawText.length(), temp);
				if (temp.width() > size) {
					mTextDrawable.add(oldDrawText);
					drawText = mText.substring(i, i + 1);
				}
				oldDrawText = drawText;
			}
			// Stores the final line that was still being built when the loop ended.
			if (!ValidationUtils.isEmpty(oldDrawText))
				mTextDrawable.add(oldDrawText);
		}
	}

	private int measureWidth(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The rotated block's thickness across the view comes from the stacked line height,
			// not from the text width.
			result = text_bounds.height() + getPaddingLeft() + getPaddingRight()
					+ x_diff;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	private int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			result = specSize;
		} else {
			// The view's height comes from the longest line's width because the text runs
			// vertically.
			result = text_bounds.width() + getPaddingTop()
					+ getPaddingBottom() + y_diff;
			if (specMode == MeasureSpec.AT_MOST) {
				result = Math.min(result, specSize);
			}
		}
		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		canvas.save();
		// Moves the origin to the middle of the view before rotating; the x offset uses the block
		// height and the y offset uses the block width, because the block is turned sideways.
		float text_horizontally_centered_origin_x = (y_diff + text_bounds
				.height()) / 2f;
		float text_horizontally_centered_origin_y = (x_diff + text_bounds
				.width()) / 2f;
		canvas.translate(text_horizontally_centered_origin_x,
				text_horizontally_centered_origin_y);
		canvas.rotate(-90);
		// With several lines the block is shifted back by half its extra height so that it stays
		// centred on the origin.
		if (mTextDrawable.size() > 1)
			canvas.translate(
					0,
					-((text_bounds.height() - mTextPaint.getFontSpacing()) / 2f));

		float x = y_diff / 2f + getPaddingBottom();
		float y = x_diff / 2f + getPaddingLeft();
		for (String line : mTextDrawable) {
			canvas.drawText(line, x, y, mTextPaint);
			// Advances by the same 1.1 × font spacing step that onMeasure added for each line,
			// keeping the drawing consistent with the measured size.
			y += mTextPaint.getFontSpacing() + mTextPaint.getFontSpacing() / 10;
		}
		canvas.restore();
	}
}
