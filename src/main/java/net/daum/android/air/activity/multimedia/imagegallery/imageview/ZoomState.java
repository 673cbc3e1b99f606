package net.daum.android.air.activity.multimedia.imagegallery.imageview;

import java.util.Observable;

/**
 * Zoom and pan of a gallery image. Pan is the point of the image (0..1 on each axis) at the
 * centre of the view; zoom 1 fits the image in the view. Observers hear of changes on
 * notifyObservers().
 */
public class ZoomState extends Observable {
	private float mZoom = 1f;
	private float mPanX = .5f;
	private float mPanY = .5f;

	public float getZoom() {
		return mZoom;
	}

	public float getPanX() {
		return mPanX;
	}

	public float getPanY() {
		return mPanY;
	}

	/**
	 * Zoom along x relative to the view width; aspectQuotient is the image's aspect ratio over
	 * the view's.
	 */
	public float getZoomX(float aspectQuotient) {
		return Math.min(mZoom, mZoom * aspectQuotient);
	}

	public float getZoomY(float aspectQuotient) {
		return Math.min(mZoom, mZoom / aspectQuotient);
	}

	public void setZoom(float zoom) {
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}
}
