/*
 * Tells whether the screen is in full-screen mode by adding a thin overlay window and checking
 * where its visible display frame begins. The constructor adds the view to the WindowManager. Each
 * changed layout re-reads the frame into the shared mRect and reports to the listener, and
 * isFullScreenMode() reads the last stored value. destory removes the overlay with the
 * WindowManager it is given.
 */
package net.daum.android.air.myball;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;

public class FullScreenDetector{

    private FullScreenDetectorView mView;
    
    private OnFullScreenListener mFullScreenListener;
    private Rect mRect;
    
    public interface OnFullScreenListener {
        void onFullScreenChanged(boolean fullScreen);
    }
    
    public FullScreenDetector(Context context, WindowManager windowManager, OnFullScreenListener listener) {
        mView = new FullScreenDetectorView(context);
        // Width 1 and height MATCH_PARENT (-1) give a one-pixel strip the full height of the
        // screen. Flag 8 is FLAG_NOT_FOCUSABLE and format -2 is TRANSLUCENT.
        WindowManager.LayoutParams localLayoutParam = new WindowManager.LayoutParams(1, -1, WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY, 8, -2);
        localLayoutParam.gravity = Gravity.LEFT;
        mFullScreenListener = listener;
        mRect = new Rect();
        try {
            // If adding the window throws, the error is swallowed, the listener is never called
            // and mRect keeps its initial top of 0.
            windowManager.addView(mView, localLayoutParam);
        } catch (Throwable localThrowable) {
            return;
        }
    }
    
    public void destory(WindowManager windowManager) {
        try {
            windowManager.removeView(mView);
        } catch (Throwable localThrowable) {

        }          
    }
    
    public boolean isFullScreenMode() {
        boolean bool = false;
        // A top of 0 means nothing, such as a status bar, sits above the window's visible frame.
        if (mRect.top == 0) {
            bool = true;
        }
        return bool;
    }
    
    private class FullScreenDetectorView extends FrameLayout {

        public FullScreenDetectorView(Context context) {
            super(context);
        }
        
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            super.onLayout(changed, l, t, r, b);
            if (changed) {
                // Only a changed layout re-reads the frame, so the listener hears about a change
                // once per layout change rather than on every pass.
                mView.getWindowVisibleDisplayFrame(mRect);
                mFullScreenListener.onFullScreenChanged(mRect.top == 0);
            }

        }
    }
}
