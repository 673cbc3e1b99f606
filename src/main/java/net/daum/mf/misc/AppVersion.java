package net.daum.mf.misc;

import android.content.Context;
import android.content.pm.PackageManager;

public final class AppVersion {

	private AppVersion() {}

	/**
	 * The version name of the package the context belongs to, or "" when it cannot be read.
	 */
	public static String getVersion(Context context) {
		try {
			String versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
			return versionName == null ? "" : versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}
}
