package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Sticker image that dims while pressed; resetAlpha() shows it fully opaque again.
 */
public class StickerImageView extends ImageView {
	private static final int PRESSED_ALPHA = 153;

	public StickerImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void drawableStateChanged() {
		super.drawableStateChanged();
		setAlpha(isPressed() ? PRESSED_ALPHA : 255);
	}

	public void resetAlpha() {
		setAlpha(255);
	}
}
