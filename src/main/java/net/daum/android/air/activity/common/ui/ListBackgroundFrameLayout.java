/*
 * Frame placed in front of a list's background that holds a single full-size, center-cropped
 * ImageView. Drawables passed to setBackgroundDrawable go to that image view, never to the frame
 * itself. A global layout listener watches the frame's height and, whenever it changes, stretches
 * the image from the frame's top on screen down to the bottom of the display.
 */
package net.daum.android.air.activity.common.ui;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.util.AttributeSet;
import android.view.Display;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * 
 *	ListView 배경화면 앞에 위치할 Layout
 *
 */
public final class ListBackgroundFrameLayout extends FrameLayout {
	private ImageView mImageView;
	/**
	 * Reused for every getGlobalVisibleRect call so layout passes allocate no new Rect.
	 */
	private Rect mOutRect = new Rect();
	/**
	 * Its height marks the bottom edge the image is stretched to.
	 */
	private Display mDisplay;

	public ListBackgroundFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		mDisplay = windowManager.getDefaultDisplay();
		initialize(context);
	}

	private void initialize(Context context) {

		mImageView = new ImageView(context);
		mImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
		mImageView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		addView(mImageView);

		getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					// Starting at 0 makes the first laid-out non-zero height trigger a resize.
					private int oldHeight = 0;

					public void onGlobalLayout() {
						int height = ListBackgroundFrameLayout.this.getHeight();
						if (oldHeight != height) {
							oldHeight = height;
							// height 변경됨: 이미지 높이를 화면 하단까지 늘림
							ListBackgroundFrameLayout.this
									.getGlobalVisibleRect(mOutRect);

							// Example: a 1280 px display with the frame's visible top at 200 px
							// gives an image height of 1280 - 200 = 1080 px.
							mImageView.getLayoutParams().height = mDisplay
									.getHeight()
									- mOutRect.top;
							// Editing the layout params in place does not re-measure the view, so
							// a new layout must be requested.
							mImageView.requestLayout();
						}
					}
				});
	}

	@Override
	public void setBackgroundDrawable(Drawable d) {

		// A null drawable is ignored and leaves the current image in place; hiding goes through
		// setBackgroundVisible instead.
		if (d != null) {
			// A nine-patch is set as the image view's background so it stretches to the view's
			// bounds; other drawables become image content and are center-cropped. Clearing the
			// other slot ensures only one of them is drawn.
			if (d instanceof NinePatchDrawable) {
				// spec . 균일하게 영역을 ㅊ라지함.
				mImageView.setImageDrawable(null);
				mImageView.setBackgroundDrawable(d);

			} else {
				// Default drawable
				mImageView.setBackgroundDrawable(null);
				mImageView.setImageDrawable(d);
			}

		}
	}

	/**
	 * set background visible
	 * 
	 * @param visible
	 */
	public void setBackgroundVisible(boolean visible) {

		// GONE also removes the image from layout, not just from drawing.
		mImageView.setVisibility(visible ? View.VISIBLE : View.GONE);

	}
}
