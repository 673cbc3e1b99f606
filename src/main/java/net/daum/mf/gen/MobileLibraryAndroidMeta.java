/*
 * Supplies the library's version string through one static getter.
 */
package net.daum.mf.gen;

public class MobileLibraryAndroidMeta {
	protected MobileLibraryAndroidMeta() { }

	public static String getVersion() {
		return "1.2.10-SNAPSHOT";
	}
}
