package net.daum.mf.tiara;

import android.app.Activity;
import android.os.Bundle;
import android.view.MotionEvent;

/**
 * Activity variant of the Tiara base activity. Keep its lifecycle calls in step with the other
 * base activities.
 */
public class TiaraBaseActivity extends Activity {

	private final static String   LOG_TAG       = TiaraBaseActivity.class.getSimpleName();

	protected boolean             isMainActivity = false;
	protected int                 clickRawPosX   = -1;
	protected int                 clickRawPosY   = -1;

	/**
	 * TA 페이지 유일 id
	 */
	protected long                pageUniqueId;

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Raw screen coordinates are taken on touch-down only, before dispatch, so click handlers
		// run by this touch read its position.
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
		// Creation time in milliseconds, so a recreated activity gets a new page id.
		pageUniqueId = System.currentTimeMillis();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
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
