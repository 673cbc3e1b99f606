/*
 * Draws a wrapped drawable moved by an animation: each draw asks the animation for its
 * transformation at the current animation time and applies that matrix to the canvas first. Alpha,
 * colour filter and opacity come from the wrapped drawable.
 */
package net.daum.android.air.animation;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.drawable.Drawable;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Draws another drawable moved by an animation at the current animation time.
 */
class AnimateDrawable extends Drawable {
	private final Drawable mProxy;
	private final Animation mAnimation;
	/**
	 * Reused on every draw, so no object is allocated per frame.
	 */
	private final Transformation mTransformation = new Transformation();

	AnimateDrawable(Drawable target, Animation animation) {
		mProxy = target;
		mAnimation = animation;
	}

	@Override
	public void draw(Canvas canvas) {
		if (mProxy == null) {
			return;
		}
		int saveCount = canvas.save();
		if (mAnimation != null) {
			// Resets the matrix to identity, so this frame does not build on the last one.
			mTransformation.clear();
			mAnimation.getTransformation(AnimationUtils.currentAnimationTimeMillis(), mTransformation);
			canvas.concat(mTransformation.getMatrix());
		}
		mProxy.draw(canvas);
		// Removes the animation matrix so the caller's later drawing is not moved.
		canvas.restoreToCount(saveCount);
	}

	@Override
	public void setAlpha(int alpha) {
		if (mProxy != null) {
			mProxy.setAlpha(alpha);
		}
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		if (mProxy != null) {
			mProxy.setColorFilter(cf);
		}
	}

	@Override
	public int getOpacity() {
		return mProxy != null ? mProxy.getOpacity() : android.graphics.PixelFormat.TRANSPARENT;
	}
}
