/*
 * Makes the notification popup's backgrounds translucent and schedules an automatic timeout.
 * Acquiring the wake lock queues message 0 on mCloseNotiPopupHandler 5000 ms later. Any
 * touch-down, key press, click or press removes that pending message before the parent handles the
 * event.
 */
package net.daum.android.air.activity.common;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import net.daum.android.air.R;

public class TransparentNotificationFullScreenPopup extends NotificationFullScreenPopup {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}
	
	@Override
	protected void initView() {
		super.initView();
		
		Drawable bg = findViewById(R.id.popup_background).getBackground();
		if ( bg != null ) {
			// Alpha values run from 0 to 255, so 230 leaves the popup background about 90% opaque
			// and 200 leaves the title bar about 78% opaque.
			bg.setAlpha(230);
		}
		
		bg = findViewById(R.id.title_layout).getBackground();
		if ( bg != null ) {
			bg.setAlpha(200);
		}
	}
	
	/**
	 * Left empty so the parent's background drawable is not applied and the layout's own
	 * translucent backgrounds stay visible.
	 */
	@Override
	protected void initBackgroundDrawable() {
	}
	
	@Override
	protected void acquireWakeLock() {
		super.acquireWakeLock();
		// Removing first keeps at most one pending message, so a repeated wake-lock acquire
		// restarts the full 5000 ms countdown.
		mCloseNotiPopupHandler.removeMessages(0);
    	mCloseNotiPopupHandler.sendEmptyMessageDelayed(0, 5000);
	}
	
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if ( event.getAction() == MotionEvent.ACTION_DOWN ) {
			mCloseNotiPopupHandler.removeMessages(0);
		}
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		mCloseNotiPopupHandler.removeMessages(0);
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		mCloseNotiPopupHandler.removeMessages(0);
		super.onClick(v);
	}
	
	@Override
	public void onPressed(View v) {
		mCloseNotiPopupHandler.removeMessages(0);
		super.onPressed(v);
	}
	
}
