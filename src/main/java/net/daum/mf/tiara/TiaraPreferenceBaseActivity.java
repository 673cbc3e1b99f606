/*
 * PreferenceActivity variant of the Tiara tracking base. It records the raw screen coordinates at
 * the start of each touch gesture and stamps a page id with the creation time in milliseconds. It
 * passes resume, stop and finishing destroy to the TiaraManager singleton, which keeps the app's
 * foreground and background state.
 */
package net.daum.mf.tiara;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MotionEvent;

public class TiaraPreferenceBaseActivity  extends PreferenceActivity{

	private final static String   LOG_TAG       = TiaraPreferenceBaseActivity.class.getSimpleName();

	protected boolean             isMainActivity = false;
	protected int                 clickRawPosX   = -1;
	protected int                 clickRawPosY   = -1;

	/**
	 * TA 페이지 유일 id
	 */
	protected long                pageUniqueId;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Only the down event of a gesture is recorded; the -1 defaults remain until the screen is
		// first touched.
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
		// A configuration change does not finish the activity, so only a real exit of a screen
		// marked isMainActivity reports the app as background.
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
