/*
 * Builds a User-Agent string from the OS release, the default locale, a caller-supplied name and
 * the app version, and caches it in a static field.
 */
package net.daum.mf.common.net;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import java.util.Locale;

import net.daum.mf.misc.AppVersion;

public final class HttpProtocolUtils {

	private static String userAgent = null;
	
	private HttpProtocolUtils() {
	}
	
	public static String getUserAgent(Context context, String userAgentName) {
		// Only the first call's arguments count: later calls return the cached string even if
		// userAgentName or the locale has changed.
		if (TextUtils.isEmpty(userAgent)) {
			userAgent = String.format("DaumMobileApp (Linux; U; Android %s; %s-%s) %s/%s", 
					Build.VERSION.RELEASE,
	                Locale.getDefault().getLanguage(),
	                Locale.getDefault().getCountry(),
	                userAgentName,
	                AppVersion.getVersion(context));
		}
		
		return userAgent;
	}
	
}
