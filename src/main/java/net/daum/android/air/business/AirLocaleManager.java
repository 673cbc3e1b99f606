/*
 * Provides one shared instance that answers locale and country questions from the device's default
 * Locale and the stored preferences. The section tables for portrait and landscape are picked by
 * whether the language code is "ko". The domestic/overseas function code is cached in preferences
 * and rebuilt from the country code when it is empty. The class also sends the language setting to
 * the server only when it differs from the last one sent, and builds a connection-assist URL from
 * URL-encoded query parameters.
 */
package net.daum.android.air.business;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.was.api.UserDao;

public class AirLocaleManager {

    private static final boolean TR_LOG = false;
    private final static String TAG = AirLocaleManager.class.getSimpleName();

    public static final String INDONESIA_COUNTRY_CODE = "+62"; 
    public static final String KOREA_COUNTRY_CODE = "+82";

	private final static String COUNTRY_FUNCTION_CODE_DOMESTIC = "domestic";
	private final static String COUNTRY_FUNCTION_CODE_OVERSEAS = "overseas";
	private static final String FILTER = "mypeople";

	/**
	 * These fields hold no lasting state: each getter overwrites its field with the table for the
	 * current language and returns it.
	 */
	private String[] mSectionsPortrait;
	private String[] mSectionsLandscape;
	private String[] mSectionScopePortrait;
	private String[] mSectionScopeLandscape;
	private final String[] SECTIONS_PORTRAIT_KO = { "@", "ㄱ", "ㄴ", "ㄷ", "ㄹ", "ㅁ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅋ", "ㅌ", "ㅍ", "ㅎ", "A", "F", "J", "O", "S", "Z", "#" };
	private final String[] SECTIONS_LANDSCAPE_KO = { "@", "ㄱ", "ㄴ", "ㄹ", "ㅂ", "ㅅ", "ㅇ", "ㅈ", "ㅊ", "ㅎ", "A", "#" };
	private final String[] SCOPE_PORTRAIT_KO = { "ABCDE", "FGHI", "JKLMN", "OPQR", "STUVWXY" };
	private final String[] SCOPE_LANDSCAPE_KO = { "ㄴㄷ", "ㄹㅁ", "ㅊㅋㅌㅍ", "ABCDEFGHIJKLMNOPQRSTUVWXYZ" };
	private final String[] SECTIONS_PORTRAIT_EN = { "@", "A", "B", "C", "D", "E", "F", "G", "H", "I","J", "K", "L", "M", "N", "O", "R", "S", "T", "U", "V", "Z", "#" };
	private final String[] SECTIONS_LANDSCAPE_EN = { "@", "A", "B", "G", "M", "O", "P", "T", "U", "Z", "#" };
	private final String[] SCOPE_PORTRAIT_EN = {"OPQ", "VWXY"};
	private final String[] SCOPE_LANDSCAPE_EN = {"BCDEF", "GHIJKL", "MN", "OPQRS", "UVWXY"};

	private AirPreferenceManager mPreference;
	/**
	 * Created eagerly when the class loads, so AirPreferenceManager.getInstance() must already
	 * work at that moment.
	 */
	private static AirLocaleManager mSingleton = createInstance();

	private static AirLocaleManager createInstance() {
		return new AirLocaleManager();
	}

	public static AirLocaleManager getInstance() {
		return mSingleton;
	}

	private AirLocaleManager() {
		mPreference = AirPreferenceManager.getInstance();
	}

	public static boolean isIndonesia() {
		return INDONESIA_COUNTRY_CODE.equals(AirPreferenceManager.getInstance().getCountryCode());
	}

	public static boolean isKorea() {
		return KOREA_COUNTRY_CODE.equals(AirPreferenceManager.getInstance().getCountryCode());
	}
	
	public static boolean isNotKorea() {
		return !isKorea();
	}

	public String[] getSectionsPortrait() {
		// Only the language part is compared, so ko_KR and plain ko both select the Korean tables,
		// and every other language gets the English ones.
		if (this.getCurrentLocale().equals("ko")) {
			mSectionsPortrait = SECTIONS_PORTRAIT_KO;
		} else {
			mSectionsPortrait = SECTIONS_PORTRAIT_EN;
		}

		return mSectionsPortrait;
	}

	public String[] getSectionsLandscape() {
		if (this.getCurrentLocale().equals("ko")) {
			mSectionsLandscape = SECTIONS_LANDSCAPE_KO;
		} else {
			mSectionsLandscape = SECTIONS_LANDSCAPE_EN;
		}
		return mSectionsLandscape;
	}

	public String[] getSectionScopePortrait() {
		if (this.getCurrentLocale().equals("ko")) {
			mSectionScopePortrait = SCOPE_PORTRAIT_KO;
		} else {
			mSectionScopePortrait = SCOPE_PORTRAIT_EN;
		}
		return mSectionScopePortrait;
	}

	public String[] getSectionScopeLandscape() {
		if (this.getCurrentLocale().equals("ko")) {
			mSectionScopeLandscape = SCOPE_LANDSCAPE_KO;
		} else {
			mSectionScopeLandscape = SCOPE_LANDSCAPE_EN;
		}
		return mSectionScopeLandscape;
	}


    /**
     * Stores and returns "domestic" for true and "overseas" for false.
     */
    private String setDomesticFunctionEnable(boolean enable) {
		String code = COUNTRY_FUNCTION_CODE_DOMESTIC;
		if (!enable) {
			code = COUNTRY_FUNCTION_CODE_OVERSEAS;
		}
		mPreference.setCountryFunctionCode(code);
		return code;
	}

	public String updateCountryFunctionCode(String countryCode) {
		// Only an exact "+82" gives domestic; null, "+62" or any other code gives overseas.
		return setDomesticFunctionEnable(KOREA_COUNTRY_CODE.equals(countryCode));
	}

	public boolean isDomesticFunctionEnabled() {
		String code = mPreference.getCountryFunctionCode();
		// Lazy setup: when no code is stored yet, one is derived from the stored country code and
		// saved, so later calls skip this branch.
		if (ValidationUtils.isEmpty(code)) {
			String countryCode = mPreference.getCountryCode();
			code = updateCountryFunctionCode(countryCode);
		}
		// Any stored value other than "overseas" counts as domestic, including unexpected strings.
		return !COUNTRY_FUNCTION_CODE_OVERSEAS.equals(code);
	}

	public String getCurrentLocale() {
		return Locale.getDefault().getLanguage();
	}
	
    public String getCurrentLocaleForWas() {
        Locale defaultLocale = Locale.getDefault();
        String systemLocale = defaultLocale.getLanguage();
        // Locale.equals also compares the variant, so only exact zh_CN gives "zh-Hans" and only
        // zh_TW gives "zh-Hant"; other Chinese locales such as zh_HK stay "zh".
        if (defaultLocale.equals(Locale.CHINA))
            systemLocale = defaultLocale.getLanguage() + "-Hans";
        else if ( defaultLocale.equals(Locale.TAIWAN) )
            systemLocale = defaultLocale.getLanguage() + "-Hant";
        return systemLocale;
    }

	public String getCurrentLocaleSub() {
		// For example, en_US gives "-rUS"; a locale with no country gives just "-r".
		return "-r" + Locale.getDefault().getCountry();
	}

	public String getCountryCode() {
		return mPreference.getCountryCode();
	}

	public void updateLanguageServerSettingsIfNeeded() {
		String currentLocale = getCurrentLocale();
		String lastSendedLanguage = mPreference.getLastSendedLanguageCode();
		
		// The last-sent code is stored only when saveSetting returns 0, so a failed save is
		// retried on the next call.
		if (!ValidationUtils.isEmpty(currentLocale) && !currentLocale.equals(lastSendedLanguage)) {
				int resultCode = UserDao.saveSetting(mPreference.getCookie(), "lang", currentLocale);
				if (resultCode == 0)
					mPreference.setLastSendedLanguageCode(currentLocale);
		}
	}

	public int getDefaultGroupNameFormatPostfixLen() {
		// Gives 4 when domestic functions are enabled and 6 otherwise.
		return isDomesticFunctionEnabled() ? 4 : 6;
	}

	public String getConnectionAssistUrl(String dType, String additionalParam, String defaultUrl, String oldVerParam) {
		final String pkgName = AirPreferenceManager.getInstance().getAppVersion();
		String finalUrl = null;
		String param = "?";
		try {
			// Parameter order is dType, ver, lang, an optional country, optional oldVer and
			// output, then the raw extra string. For example, dType "x", version "1.0" and lang
			// "en" give "?dType=x&ver=1.0a&lang=en". A null dType or version makes URLEncoder
			// throw, which is caught below and falls back to defaultUrl.
			param += makeParam("dType", dType);
			param += "&" + makeParam("ver", pkgName + "a");
			param += "&" + makeParam("lang", AirLocaleManager.getInstance().getCurrentLocale());
			if (!ValidationUtils.isEmpty(AirLocaleManager.getInstance().getCountryCode()))
			    param += "&" + makeParam("country", AirLocaleManager.getInstance().getCountryCode());
			if (!ValidationUtils.isEmpty(oldVerParam)) {
				// 결과 데이터를 json포맷으로 return 받음. 
				param += "&" + makeParam("oldVer", oldVerParam);
				param += "&" + makeParam("output", "json");
			}
			
			if (!ValidationUtils.isEmpty(additionalParam)) {
				// additionalParam is appended without encoding. One "&" is added unless the string
				// already starts with it.
				if (!additionalParam.startsWith("&")) {
					param += "&";
				}
				param += additionalParam; // urlencoded param
			}
			finalUrl = NetworkC.Url_Pnokeyo.WEBVIEW_CONNECTION_ASSIST + param;
		} catch (Exception e) {
			finalUrl = defaultUrl;
		}
		return finalUrl;
	}

	public static String makeParam(final String key, final String value) throws UnsupportedEncodingException {
		// Encodes form-style in UTF-8, so a space becomes "+" and non-ASCII characters become
		// percent-escaped bytes.
		return key + "=" + URLEncoder.encode(value, "UTF-8");
	}
}
