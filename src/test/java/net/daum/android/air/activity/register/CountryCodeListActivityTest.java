/*
 * Tests how PhoneActivity chooses and shows a country calling code. The code comes either from the
 * network country of the shadowed TelephonyManager or from a pick in CountryCodeListActivity. The
 * pick travels back as an activity result through receiveResult. The screen then shows the code
 * and its country name, stores it in AirPreferenceManager, and puts it in the popup that asks to
 * confirm the number. phoneScreen sets the network ISO before it builds the screen, because the
 * code is chosen during setup.
 */
package net.daum.android.air.activity.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.widget.ListView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirCountryCode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/** The country calling codes the phone screen offers, from the bundled country list. */
@RunWith(RobolectricTestRunner.class)
public class CountryCodeListActivityTest {

    /** The phone screen on a network of the given country. */
    private static PhoneActivity phoneScreen(String iso) {
        TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE);
        // Must run before buildActivity, because setup reads the network country.
        shadowOf(tm).setNetworkCountryIso(iso);
        return Robolectric.buildActivity(PhoneActivity.class).setup().get();
    }

    private static String text(Activity a, int id) {
        // Assumes the view with this id is a TextView and returns its shown text.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void pickedCountryCodeIsShownAndUsed() throws Exception {
        PhoneActivity phone = phoneScreen("kr");
        assertEquals("+82", text(phone, R.id.countryCode));
        phone.findViewById(R.id.countryCodeButton).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(phone).getNextStartedActivityForResult();
        assertEquals(CountryCodeListActivity.class.getName(), pick.intent.getComponent().getClassName());

        CountryCodeListActivity list = Robolectric.buildActivity(CountryCodeListActivity.class, pick.intent).setup().get();
        ListView rows = (ListView) list.findViewById(R.id.countryCodeList);
        // The adapter is set after the list loads, so the test polls for it.
        await(() -> rows.getAdapter() != null);
        // the nine listed countries, each also among the major ones on top, Korea first
        assertEquals(18, rows.getAdapter().getCount());
        assertEquals("+82", ((AirCountryCode) rows.getAdapter().getItem(0)).getCountryCodeNumber());
        // a search by number finds each country once
        ((ClearableEditText) list.findViewById(R.id.searchEdit)).setText("62");
        // The search for "62" leaves a single row, even though Indonesia is listed in both parts
        // of the list.
        assertEquals(1, rows.getAdapter().getCount());
        // Clicks position 0 with no view, which picks the single remaining row.
        rows.performItemClick(null, 0, 0);
        assertTrue(list.isFinishing());
        Intent picked = shadowOf(list).getResultIntent();
        assertEquals("+62", picked.getStringExtra("countryCodeNumber"));

        // Hands the pick back to the phone screen as its result for the request it started.
        shadowOf(phone).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        assertEquals("+62", text(phone, R.id.countryCode));
        assertEquals("Indonesia", text(phone, R.id.countryCodeName));
        assertEquals("+62", AirPreferenceManager.getInstance().getCountryCode());
        // With a code other than +82, the domestic functions are switched off.
        assertFalse(AirLocaleManager.getInstance().isDomesticFunctionEnabled());

        // abroad the terms start accepted; Next asks to confirm the number with its code, then asks for the SMS code sent to it
        ((ClearableEditText) phone.findViewById(R.id.phoneEdit)).setText("81200000001");
        phone.findViewById(R.id.nextButton).performClick();
        ShadowActivity.IntentForResult confirm = shadowOf(phone).getNextStartedActivityForResult();
        // 130 is the request code of the number-confirmation popup.
        assertEquals(130, confirm.requestCode);
        // The typed number 81200000001 is shown after its code, so the message contains "(+62) 8".
        assertTrue(confirm.intent.getStringExtra("message_popup_message").contains("(+62) 8"));
        shadowOf(phone).receiveResult(confirm.intent, Activity.RESULT_OK, null);
        // The code request runs in the background after the confirmation, so the test polls for
        // AuthNumberActivity's start.
        await(() -> shadowOf(phone).peekNextStartedActivityForResult() != null);
        assertEquals(AuthNumberActivity.class.getName(),
                shadowOf(phone).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void networkCountryPicksItsCodeAndAnUnlistedOneFallsBackToKorea() {
        // The network ISO "jp" selects +81, which is both shown and stored.
        assertEquals("+81", text(phoneScreen("jp"), R.id.countryCode));
        assertEquals("+81", AirPreferenceManager.getInstance().getCountryCode());
        PhoneActivity elsewhere = phoneScreen("fr");
        // "fr" is not in the list, so both the display and the preference fall back to +82.
        assertEquals("+82", text(elsewhere, R.id.countryCode));
        assertEquals("+82", AirPreferenceManager.getInstance().getCountryCode());
    }
}
