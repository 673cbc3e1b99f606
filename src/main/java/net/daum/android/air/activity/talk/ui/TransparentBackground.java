/*
 * Shows the back camera's live preview as the talk screen's background while switched on. The
 * preview starts only once transparentOn has been called and the surface exists, so whichever of
 * the two happens last opens the camera. Turning it off or losing the surface closes the camera.
 * The wallpaper in the given background layout is hidden only after the preview starts and is
 * shown again whenever the camera is released.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;

/**
 * See-through chat background: the back camera's preview shown behind the messages in place of
 * the wallpaper while on (the talk screen turns it on in onResume and off in onPause).
 */
public class TransparentBackground extends SurfaceView implements SurfaceHolder.Callback {
	private final ListBackgroundFrameLayout mBackgroundLayout;
	private Camera mCamera;
	private boolean mOn;
	private boolean mSurfaceReady;

	@SuppressWarnings("deprecation")
	public TransparentBackground(Context context, ListBackgroundFrameLayout backgroundLayout) {
		super(context);
		mBackgroundLayout = backgroundLayout;
		getHolder().addCallback(this);
		getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public void transparentOn() {
		mOn = true;
		startPreview();
	}

	public void transparentOff() {
		mOn = false;
		stopPreview();
	}

	private void startPreview() {
		// The mCamera check keeps a repeated call from opening a second camera.
		if (!mOn || !mSurfaceReady || mCamera != null) {
			return;
		}
		try {
			mCamera = Camera.open();
			// Camera.open() returns null on a device without a back-facing camera.
			if (mCamera == null) {
				return;
			}
			boolean portrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
			mCamera.setDisplayOrientation(portrait ? 90 : 0);
			mCamera.setPreviewDisplay(getHolder());
			mCamera.startPreview();
			mBackgroundLayout.setBackgroundVisible(false);
		} catch (Exception e) {
			// camera busy or missing: keep the wallpaper
			stopPreview();
		}
	}

	private void stopPreview() {
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} finally {
				// Released in finally, so the camera is freed even if stopping the preview throws.
				mCamera.release();
				mCamera = null;
			}
		}
		// Runs even when no camera was open, so every off or failure path brings the wallpaper
		// back.
		mBackgroundLayout.setBackgroundVisible(true);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceReady = true;
		startPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// mOn is left set, so a new surface restarts the preview by itself.
		mSurfaceReady = false;
		stopPreview();
	}
}
