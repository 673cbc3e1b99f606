package net.daum.android.air.activity.multimedia.imagegallery.imageview;

import android.os.Handler;
import android.os.SystemClock;

/**
 * Drives a ZoomState from gestures: pinch zoom about a point, pan with resistance past the image
 * edges, and fling that slows down and springs back inside the edges. Distances are fractions of
 * the view size, velocities fractions per second.
 */
public class DynamicZoomControl {
	private static final float MIN_ZOOM = 1f;
	private static final float MAX_ZOOM = 8f;
	private static final float OVERPAN_RESISTANCE = .4f;
	// over-pan (view fraction) past which a drag moves the gallery instead
	private static final float OVERPAN_GAP = .1f;
	private static final float FRICTION = 4f;
	private static final float SPRING = 12f;
	private static final float REST_VELOCITY = .01f;

	private final ZoomState mState = new ZoomState();
	private GalleryImageView.AspectQuotient mAspectQuotient;
	private float mVelocityX;
	private float mVelocityY;
	private long mLastFlingTime;
	private final Handler mHandler = new Handler();
	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			fling();
		}
	};

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(GalleryImageView.AspectQuotient aspectQuotient) {
		mAspectQuotient = aspectQuotient;
	}

	private float aspectQuotient() {
		return mAspectQuotient == null ? 1f : mAspectQuotient.get();
	}

	private float zoomX() {
		return mState.getZoomX(aspectQuotient());
	}

	private float zoomY() {
		return mState.getZoomY(aspectQuotient());
	}

	// how far the pan may leave the centre at a zoom
	private static float maxPanDelta(float zoom) {
		return Math.max(0f, .5f * ((zoom - 1f) / zoom));
	}

	private float panMinX() {
		return .5f - maxPanDelta(zoomX());
	}

	private float panMaxX() {
		return .5f + maxPanDelta(zoomX());
	}

	private float panMinY() {
		return .5f - maxPanDelta(zoomY());
	}

	private float panMaxY() {
		return .5f + maxPanDelta(zoomY());
	}

	public boolean isOverPannedInNegative() {
		return mState.getPanX() <= panMinX();
	}

	public boolean isOverPannedInPositive() {
		return mState.getPanX() >= panMaxX();
	}

	public boolean isOverPannedInNegativeWithGap() {
		return (panMinX() - mState.getPanX()) * zoomX() > OVERPAN_GAP;
	}

	public boolean isOverPannedInPositiveWithGap() {
		return (mState.getPanX() - panMaxX()) * zoomX() > OVERPAN_GAP;
	}

	/**
	 * Multiplies the zoom by f, keeping the image point under (x, y) in place.
	 */
	public void zoom(float f, float x, float y) {
		final float prevZoomX = zoomX();
		final float prevZoomY = zoomY();
		mState.setZoom(Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, mState.getZoom() * f)));
		final float newZoomX = zoomX();
		final float newZoomY = zoomY();
		float panX = mState.getPanX() + (x - .5f) * (1f / prevZoomX - 1f / newZoomX);
		float panY = mState.getPanY() + (y - .5f) * (1f / prevZoomY - 1f / newZoomY);
		mState.setPanX(Math.max(panMinX(), Math.min(panMaxX(), panX)));
		mState.setPanY(Math.max(panMinY(), Math.min(panMaxY(), panY)));
		mState.notifyObservers();
	}

	public void pan(float dx, float dy) {
		dx /= zoomX();
		dy /= zoomY();
		final float panX = mState.getPanX();
		final float panY = mState.getPanY();
		if (panX > panMaxX() && dx > 0 || panX < panMinX() && dx < 0) {
			dx *= OVERPAN_RESISTANCE;
		}
		if (panY > panMaxY() && dy > 0 || panY < panMinY() && dy < 0) {
			dy *= OVERPAN_RESISTANCE;
		}
		mState.setPanX(panX + dx);
		mState.setPanY(panY + dy);
		mState.notifyObservers();
	}

	public void startFling(float vx, float vy) {
		mVelocityX = vx / zoomX();
		mVelocityY = vy / zoomY();
		mLastFlingTime = SystemClock.uptimeMillis();
		mHandler.removeCallbacks(mFlingRunnable);
		mHandler.post(mFlingRunnable);
	}

	public void stopFling() {
		mHandler.removeCallbacks(mFlingRunnable);
		mVelocityX = 0f;
		mVelocityY = 0f;
	}

	private void fling() {
		final long now = SystemClock.uptimeMillis();
		final float dt = Math.min(.05f, (now - mLastFlingTime) / 1000f);
		mLastFlingTime = now;
		float[] x = { mState.getPanX(), mVelocityX };
		float[] y = { mState.getPanY(), mVelocityY };
		boolean moving = step(x, panMinX(), panMaxX(), dt);
		moving |= step(y, panMinY(), panMaxY(), dt);
		mState.setPanX(x[0]);
		mState.setPanY(y[0]);
		mVelocityX = x[1];
		mVelocityY = y[1];
		mState.notifyObservers();
		if (moving) {
			mHandler.postDelayed(mFlingRunnable, 16);
		}
	}

	/**
	 * One time step of {pan, velocity} on one axis; true while still moving.
	 */
	private static boolean step(float[] panVelocity, float min, float max, float dt) {
		float pan = panVelocity[0] + panVelocity[1] * dt;
		float velocity = panVelocity[1] * Math.max(0f, 1f - FRICTION * dt);
		final float target = Math.max(min, Math.min(max, pan));
		if (target != pan) {
			// past an edge: brake hard and spring back
			velocity *= Math.max(0f, 1f - SPRING * dt);
			pan += (target - pan) * Math.min(1f, SPRING * dt);
			if (Math.abs(target - pan) < .001f && Math.abs(velocity) < REST_VELOCITY) {
				pan = target;
				velocity = 0f;
			}
		}
		panVelocity[0] = pan;
		panVelocity[1] = velocity;
		return pan != target || Math.abs(velocity) > REST_VELOCITY;
	}
}
