/*
 * Shows toast messages built from a custom inflated layout, either near the bottom or as a
 * vertical variant on the right. When building the custom toast throws, it falls back to a plain
 * Toast.makeText toast. Every custom entry point funnels into the private showToastMessageCustom,
 * which records its result as the last toast so that hideLastToastMessage can cancel it. The get
 * variants build the toast without showing it, and the thread variants post the call to the main
 * handler. showTopToastMessage bypasses both the custom layout and the last-toast tracking.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.VerticalTextView;
import net.daum.android.air.application.AirApplication;

public class AirToastManager {

	private static final String TAG = AirToastManager.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";
	/**
	 * Overwritten by every custom toast call, with null when both the custom and the fallback
	 * toast fail.
	 */
	private static Toast mLastToastMessage = null;
	
	// from toast setgravity
	private static final int GRAVITY = Gravity.BOTTOM;
	private static final int POSITION_X = 0;
	/**
	 * Pixel offset above the bottom edge for horizontal toasts.
	 */
	private static final int POSITION_Y = 70;
	
	private static final int GRAVITY_VERTICAL = Gravity.RIGHT;
	/**
	 * Pixel offset from the right edge for vertical toasts.
	 */
	private static final int POSITION_X_VERTICAL = 70;
	private static final int POSITION_Y_VERTICAL = 0;

	public static final int LENGTH_SHORT = Toast.LENGTH_SHORT;  // 0
	public static final int LENGTH_LONG = Toast.LENGTH_LONG;  // 1
	
	/**
	 * Cancels and forgets the recorded toast; any error is ignored.
	 */
	public static void hideLastToastMessage() {
		try {
			if (mLastToastMessage != null) {
				mLastToastMessage.cancel();
				mLastToastMessage = null;
			}
		} catch (Exception ignore) {
			// when an error occur, ignore
		}
	}
	
	/**
	 * main handler thread에서 토스트 메세지 보여주는 용도
	 * @param src
	 * @param duration
	 */
	public static void showThreadToastMessageCustom(int src, final int duration) {
		// The resource string is resolved on the calling thread, before the call is posted.
		Context context = AirApplication.getInstance();
		String msg = context.getResources().getString(src);
		AirToastManager.showThreadToastMessageCustom(msg, duration);
	}
	
	public static void showThreadToastMessageCustom(final String message, final int duration) {
		try {
			// Posting lets callers on any thread show a toast; errors from posting are swallowed.
			AirApplication.getInstance().getMainHandler().post(new Runnable() {
				
				@Override
				public void run() {
					AirToastManager.showToastMessageCustom(message, duration, false, true);
				}
			});
		} catch (Exception e) {
			;
		}
	}
	
	/**
	 * Builds the toast without showing it, but it still becomes the last toast that
	 * hideLastToastMessage cancels.
	 */
	public static Toast getToastMessageCustom(int src, int duration) {
	    Context context = AirApplication.getInstance();
        String msg = context.getResources().getString(src);
        return AirToastManager.showToastMessageCustom(msg, duration, false, false);
    }
    
    public static Toast getToastMessageCustom(String message, int duration) {
        return AirToastManager.showToastMessageCustom(message, duration, false, false);
    }
    
	public static void showToastMessageCustom(int src, int duration) {
		Context context = AirApplication.getInstance();
		String msg = context.getResources().getString(src);
		showToastMessageCustom(msg, duration, false, true);
	}
	
	public static void showToastMessageCustom(int src, int duration, boolean isVertical) {
		Context context = AirApplication.getInstance();
		String msg = context.getResources().getString(src);
		showToastMessageCustom(msg, duration, isVertical, true);
	}
	
	public static void showToastMessageCustom(String message, int duration) {
		showToastMessageCustom(message, duration, false, true);
	}
	
	private static Toast showToastMessageCustom(String message, int duration, boolean isVertical, boolean isShow) {
		Toast toast = null;
		try {
		    int gravity;
		    int offsetX;
		    int offsetY;
		    View layout;
		    LayoutInflater inflater = (LayoutInflater) AirApplication.getInstance().getSystemService( Context.LAYOUT_INFLATER_SERVICE);
		    // The vertical variant uses the landscape layout with a VerticalTextView, while the
		    // horizontal variant uses a plain TextView.
		    if (isVertical) {
		        gravity = GRAVITY_VERTICAL;
                offsetX = POSITION_X_VERTICAL;
                offsetY = POSITION_Y_VERTICAL;
                layout = inflater.inflate(R.layout.toast_message_land, null);
                VerticalTextView tv = (VerticalTextView) layout.findViewById(R.id.toast_message_text);
                tv.setText(message);
		    } else {
		        gravity = GRAVITY;
	            offsetX = POSITION_X;
	            offsetY = POSITION_Y;
	            layout = inflater.inflate(R.layout.toast_message, null);
	            TextView tv = (TextView) layout.findViewById(R.id.toast_message_text);
	            tv.setText(message);
		    }
		    
			toast = new Toast(AirApplication.getInstance().getApplicationContext());
			toast.setView(layout);
			toast.setDuration(duration);
			toast.setGravity(gravity, offsetX, offsetY);
			if (isShow) toast.show();
		} catch (Exception e) {
            // The fallback always uses the bottom position, so a vertical request that fails is
            // shown horizontally.
            toast = showToastMessageNormal(message, duration, isShow);
        }
		
		mLastToastMessage = toast;
		return toast;
	}
	
	public static void showTopToastMessage(int message, int duration) {
	    Context context = null;
	    try {
	        context = AirApplication.getInstance().getApplicationContext();
	        Toast toast = Toast.makeText(context, message, duration);
	        // Top offset comes from the custom_toast_top_offset dimension resource, in pixels.
	        toast.setGravity(Gravity.TOP, 0, context.getResources().getDimensionPixelSize(R.dimen.custom_toast_top_offset));
	        toast.show();
	    } catch (Exception e) {
	    }
    }
    
	private static Toast showToastMessageNormal(String message, int duration, boolean isShow) {
		Toast toast = null;
            try{
                toast = Toast.makeText(AirApplication.getInstance().getApplicationContext(), message, duration);
                toast.setGravity(GRAVITY, POSITION_X, POSITION_Y);
                if (isShow) toast.show();
            } catch (Exception e) {
	    }
		return toast;
	}
}
