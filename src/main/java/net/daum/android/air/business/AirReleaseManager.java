/*
 * Holds the build-mode constants and the fixed server and page addresses the app uses.
 * getWasServer lets a developer preference swap a custom server in for the addresses passed
 * through it.
 */
package net.daum.android.air.business;

import net.daum.android.air.network.NetworkC;
import net.daum.android.air.voip20.AirVoipDevelopmentSetting;

public class AirReleaseManager {

    public static boolean FLAG_ENABLE_TEST_PERIOD_CHECK = false;

    /**
     * Inside RELEASE, MODE refers to the field RELEASE (2), so only the release flag is true;
     * launch debug stays false while TIARA_DEBUG is false.
     */
    public static final boolean FLAG_IS_ALPHA_VERSION = RELEASE.MODE == RELEASE.ALPHA;
    public static final boolean FLAG_IS_BETA_VERSION = RELEASE.MODE == RELEASE.BETA;
    public static final boolean FLAG_IS_RELEASE_VERSION = RELEASE.MODE == RELEASE.RELEASE;
    public static final boolean FLAG_IS_LAUNCH_DEBUG = FLAG_IS_ALPHA_VERSION || FLAG_IS_BETA_VERSION || RELEASE.TIARA_DEBUG;

    public static final String APP_BUILD_NUMBER = "5A191";

    public static final String VOIP_TEST_VALIDATE = "20130205";
    /**
     * 7 × 86,400,000 ms = 604,800,000 ms, which is seven days.
     */
    public static final long VOIP_TEST_VALIDATE_GAP = 7 * (1000 * 60 * 60 * 24);

    public interface RELEASE {
        int ALPHA = 0;
        int BETA = 1;
        int RELEASE = 2;
        int MODE = RELEASE;
        String TARGET_APP_STORE = "am";

        boolean TIARA_DEBUG = false;
    }

    /**
     * Always returns true, whatever the date.
     */
    public static boolean isInhouseValidatedDate() {
        return true;
    }

    public static String getAir21Base() {
        return "api.portal.example";
    }

    public static String getWebBase() {
        return "http://messenger.portal.example";
    }

    public static String getAirPnokeyoServer() {
        return getWasServer(NetworkC.Url.AIR_SERVER_AIR21_PNOKEYO);
    }

    public static String getAirDownloadServer() {
        return getWasServer("https://download.api.portal.example/air21/pnokeyo/");
    }

    public static String getUploadFarmUrl() {
        // "upload" is appended even when a custom server replaces the address.
        return getWasServer("https://upload.media-farm.example/") + "upload";
    }

    /**
     * The custom WAS server chosen in the developer settings (values above 1000 pick a custom
     * domain, a full base address such as http://127.0.0.1:8080/air21/pnokeyo/), else address.
     */
    public static String getWasServer(String address) {
        // For example, a preference value of DIV_ID_CUSTOM + 1 gives index 0, which selects the
        // first custom domain. Any value at or below DIV_ID_CUSTOM gives a negative index and
        // returns address without reading the list, and an index past the end of the list also
        // falls back to address.
        int index = AirPreferenceManager.getInstance().getWasServer() - AirVoipDevelopmentSetting.DIV_ID_CUSTOM - 1;
        String[] custom = index < 0 ? new String[0] : AirVoipDevelopmentSetting.getInstance().getWasServerCustomDomainList();
        return index >= 0 && index < custom.length ? custom[index] : address;
    }

    public static String getDabageStartUrl() {
        return "https://login.portal.example/sso/Allow.html";
    }

    public static String getGameHomeUrl() {
        return "http://game.portal.example/mobile/main/HotGame.html";
    }

    public static String getSendGiftUrl() {
        return "https://gift.example";
    }

    public static String getGiftBoxUrl() {
        return "https://gift.example";
    }

}
