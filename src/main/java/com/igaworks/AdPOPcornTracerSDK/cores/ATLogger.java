/*
 * Toast output depends on one static flag shared by all callers. The instance Logging methods
 * always write to the platform log, adding the first stack frame's text when a trace is given.
 */
package com.igaworks.AdPOPcornTracerSDK.cores;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

/**
 * Tracer log. Toast logging is off until EnableToastLog.
 */
public class ATLogger {

	private static boolean toastLog = false;

	public static void EnableToastLog() {
		toastLog = true;
	}

	public static void DisableToastLog() {
		toastLog = false;
	}

	public static void ToastLog(String message, Context context) {
		if (toastLog && context != null) {
			Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Levels outside Log.VERBOSE..Log.ASSERT are logged as errors.
	 */
	public void Logging(String tag, String message, int level) {
		// Example: level 0, below Log.VERBOSE, is logged at Log.ERROR; String.valueOf turns a null
		// message into "null".
		if (level < Log.VERBOSE || level > Log.ASSERT) {
			level = Log.ERROR;
		}
		Log.println(level, tag, String.valueOf(message));
	}

	public void Logging(String tag, StackTraceElement[] trace, String message, int level) {
		String where = trace != null && trace.length > 0 ? trace[0].toString() + " " : "";
		Logging(tag, where + message, level);
	}
}
