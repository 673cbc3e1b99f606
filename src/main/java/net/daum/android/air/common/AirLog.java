package net.daum.android.air.common;

import android.util.Log;

public class AirLog {
	/**
	 * Debug log line under tag, prefixed with the filter word so one filter shows the app's lines.
	 */
	public static void printFilterLog(String filter, String tag, String message) {
		Log.d(tag, "[" + filter + "] " + message);
	}
}
