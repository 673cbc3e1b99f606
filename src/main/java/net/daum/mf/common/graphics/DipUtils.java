/*
 * Converts pixel sizes designed for a fixed density bucket into pixels for the current screen,
 * using the display scale cached by init. init must run before any conversion. Only the first init
 * call reads the display metrics, and later calls are ignored.
 */
package net.daum.mf.common.graphics;

import android.content.Context;

public final class DipUtils {

	public static final float HIGH_DENSITY = 1.5f;
	public static final float LOW_DENSITY = 0.75f;
	public static final float MEDIUM_DENSITY = 1.0f;
	public static final float XHIGH_DENSITY = 2.0f;

	public static float scale = 0.0f;
	public static int density;

	private static boolean initialized = false;

	private static double _convertDpiToPixel(double dpi) throws RuntimeException{
		// A scale of zero means init has not run, so the conversion fails rather than returning 0.
		if (DipUtils.scale == 0.0f) {
			throw new RuntimeException("DipUtils.init(Context) must be called at least 1");
		}
		return (DipUtils.scale * dpi);
	}
	

	public static int fromHighDensityPixel(int px) throws RuntimeException{
		// Divides by the source density to get dp, multiplies by the scale, then adds 0.5 and
		// truncates. For example, 30 px at a scale of 2.0 gives 20 dp, then 40.0, then 40.
		return (int)(_convertDpiToPixel(px / 1.5f) + 0.5);
	}

	public static int fromLowDensityPixel(int px) throws RuntimeException{
		return (int)(_convertDpiToPixel(px / 0.75f) + 0.5);
	}

	public static int fromMediumDensityPixel(int px) throws RuntimeException{
		return (int)(_convertDpiToPixel(px / 1.0f) + 0.5);
	}

	public static int fromXHighDensityPixel(int px) throws RuntimeException{
		return (int)(_convertDpiToPixel(px / 2.0f) + 0.5);
	}
	
	public static void init(Context context) {
		if (initialized == false) {
			scale = context.getResources().getDisplayMetrics().density;
			density = context.getResources().getDisplayMetrics().densityDpi;
			initialized = true;
		}
	}

}
