package net.daum.android.air.common;

/**
 * Marks the time of the last start(); callers restart it before each profiled step.
 */
public class AirStopWatch {
	private long mStartTime;

	public void start() {
		mStartTime = System.currentTimeMillis();
	}
}
