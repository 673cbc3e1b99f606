/*
 * Base FragmentActivity for tracked screens. It remembers where the latest touch gesture began and
 * gives each created instance a page id from the creation time in milliseconds. It reports resume,
 * stop and finishing destroy to the TiaraManager singleton, which uses them to follow foreground
 * and background state.
 */
package net.daum.mf.tiara;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;

public class TiaraFragmentBaseActivity extends FragmentActivity {

	private final static String		LOG_TAG				= TiaraFragmentBaseActivity.class.getSimpleName();

	protected boolean				isMainActivity		= false;
	protected int					clickRawPosX		= -1;
	protected int					clickRawPosY		= -1;

	/**
	 * TA 페이지 유일 id
	 */
	protected long					pageUniqueId;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only ACTION_DOWN updates the coordinates, so they hold the start point of the latest
		// gesture, or -1 before any touch.
		if (ev.getAction() == MotionEvent.ACTION_DOWN) {
			clickRawPosX = (int) ev.getRawX();
			clickRawPosY = (int) ev.getRawY();
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * 클릭 좌표 x 값
	 * 
	 * @return
	 */
	public int getClickRawPosX() {
		return clickRawPosX;
	}

	/**
	 * 클릭 좌표 y 값
	 * 
	 * @return
	 */
	public int getClickRawPosY() {
		return clickRawPosY;
	}

	public long getPageUniqueId() {
		return pageUniqueId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageUniqueId = System.currentTimeMillis();
	}


	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A destroy caused by a configuration change is not finishing, so only a real exit of a
		// screen with isMainActivity set marks the app as background.
		if (this.isFinishing()) {
			TiaraManager.getInstance().onTiaraDestroy(getApplicationContext(), isMainActivity);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		TiaraManager.getInstance().onTiaraResume(getApplicationContext(), getIntent());
	}

	@Override
	protected void onStop() {
		super.onStop();
		TiaraManager.getInstance().onTiaraStop(getApplicationContext());
	}
}
