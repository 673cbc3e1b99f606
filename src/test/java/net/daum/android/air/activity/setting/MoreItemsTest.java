/*
 * Drives MoreItemsActivity and the help row of MainSettingsActivity, and follows each click to the
 * intent it starts. Some tests then build WebViewActivity from that intent to check the URL it
 * loads. The @Before method registers an account, skipping the sign-up when AirAuthManager reports
 * that no registration is needed. Items are found by view tag. Family apps are declared as
 * installed by registering activities and filters with the package manager shadow. The gift box
 * wait polls the application's started activities rather than the activity's.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirReleaseManager;
import net.daum.android.air.network.NetworkC;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.daum.android.air.server.WasServer;

/** The More tab's web pages and family apps and the help page of Settings. */
@RunWith(RobolectricTestRunner.class)
public class MoreItemsTest {
    private final AirPreferenceManager prefs = AirPreferenceManager.getInstance();

    @Before
    public void registered() throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        // Returns at once when no registration is needed, so sign-up only runs when the app still
        // needs it.
        if (!auth.needRegistration()) return;
        prefs.setCountryCode("+82");
        // The locale manager's country function code is updated along with the preference; the
        // family app link below expects country=%2B82.
        AirLocaleManager.getInstance().updateCountryFunctionCode("+82");
        auth.requestAuthNumber("+82", "01036000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01036000001"), "Alice", null, null);
        assertTrue(auth.login());
    }

    private static MoreItemsActivity more() {
        return Robolectric.buildActivity(MoreItemsActivity.class).setup().get();
    }

    private static void click(MoreItemsActivity a, int item) {
        // Menu items carry their integer id as an Integer tag, so the lookup on the decor view
        // must pass an Integer, not a String.
        a.getWindow().getDecorView().findViewWithTag(Integer.valueOf(item)).performClick();
    }

    /** Runs the web screen for the intent; the page it loads (nothing is fetched here). */
    private static String page(WebViewActivity web) {
        // Reads the last URL recorded by the shadow WebView, so the web screen must already be
        // built from the intent.
        return shadowOf((WebView) web.findViewById(R.id.register_webview)).getLastLoadedUrl();
    }

    @Test
    public void noticeOpensTheBoardAndClearsTheBadge() {
        // A known date lets the test check that the URL carries it as lastUpdated and that opening
        // the board replaces it.
        prefs.setAnnouncementDate("20240101000000");
        prefs.setNewAnnouncementUpdated(true);
        MoreItemsActivity a = more();
        // The new badge is looked up inside the notice item's tagged view.
        assertEquals(android.view.View.VISIBLE, a.getWindow().getDecorView().findViewWithTag(Integer.valueOf(MoreItemsMenuLayout.ITEM_ID_NOTICE))
                .findViewById(R.id.isNew).getVisibility());
        click(a, MoreItemsMenuLayout.ITEM_ID_NOTICE);
        Intent notice = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), notice.getComponent().getClassName());
        assertEquals(a.getString(R.string.settings_menu_notice), notice.getStringExtra("webview_title"));
        assertEquals(WebViewActivity.Type.Announcement, notice.getIntExtra("webview_type", -1));
        String url = notice.getStringExtra("webview_url");
        assertTrue(url, url.startsWith(NetworkC.Url_Pnokeyo.WEBVIEW_CONNECTION_ASSIST + "?dType=NOTICE&"));
        // The stored date goes into the URL before it is replaced after the click.
        assertTrue(url, url.endsWith("&lastUpdated=20240101000000"));
        assertFalse(prefs.getNewAnnouncementUpdated());
        assertFalse("20240101000000".equals(prefs.getAnnouncementDate()));

        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, notice).setup().get();
        // The web screen appends view and, last, countryCode=82 without the plus sign to the URL
        // from the intent.
        assertTrue(page(web), page(web).startsWith(url + "&view="));
        assertTrue(page(web), page(web).endsWith("&countryCode=82"));
        web.findViewById(R.id.close_btn).performClick();
        assertTrue(web.isFinishing());
    }

    @Test
    public void helpRowOpensTheFaqPage() {
        MainSettingsActivity a = Robolectric.buildActivity(MainSettingsActivity.class).setup().get();
        ((ListView) a.findViewById(R.id.settingsList)).performItemClick(null, 6, 6);
        Intent help = shadowOf(a).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), help.getComponent().getClassName());
        assertTrue(help.getStringExtra("webview_url").startsWith(NetworkC.Url_Pnokeyo.WEBVIEW_CONNECTION_ASSIST + "?dType=FAQ&"));
        WebViewActivity web = Robolectric.buildActivity(WebViewActivity.class, help).setup().get();
        assertEquals(a.getString(R.string.settings_menu_help), ((TextView) web.findViewById(R.id.caption_field)).getText().toString());
    }

    @Test
    public void giftBoxOpensWithTheUsersGiftToken() throws Exception {
        MoreItemsActivity a = more();
        click(a, MoreItemsMenuLayout.ITEM_ID_GIFT_BOX);
        Intent box = null;
        // Up to 1500 rounds of 20 ms, about 30 seconds. The started intent is looked for on the
        // application rather than on the activity.
        for (int i = 0; i < 1500 && box == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            box = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            Thread.sleep(20);
        }
        assertNotNull(box);
        assertEquals(WebViewActivity.class.getName(), box.getComponent().getClassName());
        assertEquals(AirReleaseManager.getGiftBoxUrl(), box.getStringExtra("webview_url"));
        assertEquals(WebViewActivity.Type.GiftBox, box.getIntExtra("webview_type", -1));
        String token = box.getStringExtra("webview_cookie");
        // The cookie extra carries the user token for the box.
        assertTrue(token, token.startsWith("userToken="));

        // the token is kept: the box opens again at once
        click(a, MoreItemsMenuLayout.ITEM_ID_GIFT_BOX);
        // No wait here: the second click starts the box right away with the same token, so the
        // token was kept from the first time.
        assertEquals(token, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getStringExtra("webview_cookie"));
    }

    /** An app of this device that shows links with this scheme. */
    private static void installed(String pkg, String scheme) throws Exception {
        // The component is named after the package, so each call declares a distinct activity.
        ComponentName c = new ComponentName(pkg, pkg + ".Open");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        // Adds the activity and a VIEW filter for the scheme, so intent resolution finds a handler
        // for links with that scheme.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(c, filter);
    }

    @Test
    public void familyAppOpensWhenInstalledElseItsDownloadPage() throws Exception {
        // With checkActivities on, starting an intent that no activity resolves throws, so the
        // links below must resolve to the registered handlers.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        // A handler for http lets the download page link open.
        installed("org.example.browser", "http");
        MoreItemsActivity a = more();
        click(a, MoreItemsMenuLayout.FAMILY_ITEM_SOLMAIL);
        Intent down = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, down.getAction());
        // With no handler for the app's scheme, the click opens the download page with lang and
        // the URL-encoded country code.
        assertEquals(NetworkC.Url_Pnokeyo.WEBVIEW_CONNECTION_ASSIST + "?dType=SOLMAIL_DOWN&lang="
                + AirLocaleManager.getInstance().getCurrentLocale() + "&country=%2B82", down.getDataString());

        // Once a handler for the app's scheme exists, the same click opens the app instead.
        installed("org.example.mail", "solmail");
        click(a, MoreItemsMenuLayout.FAMILY_ITEM_SOLMAIL);
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.parse(MoreItemsMenuLayout.SOLMAIL_APP_SCHEME), open.getData());
        assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }
}
