/*
 * Tells the user's region by comparing the stored country code with fixed dialing prefixes.
 */
package net.daum.android.air.business.global;

import net.daum.android.air.business.AirPreferenceManager;

public class LocalizeManager {

	public static final String INDONESIA_COUNTRY_CODE = "+62";
	public static final String KOREA_COUNTRY_CODE = "+82";
	
	public static boolean isIndonesia() {
		return INDONESIA_COUNTRY_CODE.equals(AirPreferenceManager.getInstance().getCountryCode());
	}
	
	public static boolean isKorea() {
		return KOREA_COUNTRY_CODE.equals(AirPreferenceManager.getInstance().getCountryCode());
	}
	
	/**
	 * Also true when no country code is stored, or for any code other than +82.
	 */
	public static boolean isNotKorea() {
		return !isKorea();
	}
}
