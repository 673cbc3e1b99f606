package net.daum.android.air.common;

/**
 * Base64 text without line breaks, over the platform codec.
 */
public class Base64 {
	public static String encodeBytes(byte[] source) {
		return android.util.Base64.encodeToString(source, android.util.Base64.NO_WRAP);
	}

	/**
	 * Callers pass 0 (no options), which is the same as encodeBytes(source).
	 */
	public static String encodeBytes(byte[] source, int options) {
		return encodeBytes(source);
	}

	public static byte[] decode(String s) {
		return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
	}
}
