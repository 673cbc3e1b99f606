/*
 * TabActivity base for tracked screens, matching the other Tiara base activities. It keeps the raw
 * screen point where the latest touch gesture started and a page id set from the clock in
 * milliseconds when the instance is created. Resume, stop and finishing destroy are forwarded to
 * TiaraManager, which uses them to decide when to send LIVE and EXIT logs.
 */
package net.daum.mf.tiara;

import android.app.TabActivity;
import android.os.Bundle;
import android.view.MotionEvent;

public class TiaraTabBaseActivity extends TabActivity {

    private final static String     LOG_TAG          = "TiaraTabActivity";

    protected boolean               isMainActivity   = false;
    protected int                   clickRawPosX     = -1;
    protected int                   clickRawPosY     = -1;

    /**
     * TA 페이지 유일 id
     */
    protected long pageUniqueId;

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only ACTION_DOWN is stored, so the point is where the current or last gesture began, or
        // -1 before any touch.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            clickRawPosX = (int) ev.getRawX();
            clickRawPosY = (int) ev.getRawY();
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * 클릭 좌표 x 값 
     * @return
     */
    public int getClickRawPosX() {
        return clickRawPosX;
    }

    /**
     * 클릭 좌표 y 값 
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
        // Two instances created in the same millisecond get the same page id.
        pageUniqueId = System.currentTimeMillis();
    }
    
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Skips destroys caused by configuration changes; isMainActivity must be set by a subclass
        // for its exit to mark the app as background.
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
