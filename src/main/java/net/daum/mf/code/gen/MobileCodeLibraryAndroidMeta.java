/*
 * Supplies the fixed version string that the library logs at initialization.
 */
package net.daum.mf.code.gen;

public class MobileCodeLibraryAndroidMeta {
	public static String getVersion() {
		return "1.0.1-SNAPSHOT";
	}
}
