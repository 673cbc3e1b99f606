/*
 * Drives ShareLocationActivity the way a chat screen would. startToSend opens it for sending, and
 * each test gives it a position, either a simulated network location or a SearchLocationActivity
 * result. pressOkUntilSent then presses OK until the activity finishes with a result message, and
 * latLon parses that message's map URL back to coordinates. The third test opens the screen for a
 * received message and follows the callout balloon to PlaceInfoViewActivity. Background work is
 * awaited by idling the main looper and sleeping 50 ms, for up to 600 rounds.
 */
package net.daum.android.air.activity.map;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.SearchEditText;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Location sharing over the map stand-in and the map API of the replacement server, whose places are
 * Seoul City Hall at CONGNAMUL (197987, 451590) and Gwanghwamun Gate at (197892, 452630): the
 * CONGNAMUL points that PROJ gives for WGS84 (37.566535, 126.9779692) and (37.5759, 126.9769).
 */
@RunWith(RobolectricTestRunner.class)
public class ShareLocationActivityTest {
    /**
     * These coordinates are both fed in as the device location and checked back in the sent
     * message.
     */
    private static final double CITY_HALL_LAT = 37.566535, CITY_HALL_LON = 126.9779692;

    /**
     * Consent is stored before the activity is built, because setup() runs its whole start-up at
     * once; the intent comes from the plain host activity's for-result queue, so the screen
     * receives exactly what invokeActivityToSendMyLocationFromTalkActivity put on it.
     */
    private static ActivityController<ShareLocationActivity> startToSend() {
        AirPreferenceManager.getInstance().setAgreeUsingLocationInfo(true);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        ShareLocationActivity.invokeActivityToSendMyLocationFromTalkActivity(chat, "PU_friend", 7);
        Intent intent = shadowOf(chat).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(ShareLocationActivity.class, intent).setup();
    }

    /** Presses OK until the screen has a location to hand back, at most a few seconds. */
    private static AirMessage pressOkUntilSent(ShareLocationActivity activity) throws InterruptedException {
        // Each round idles the main looper so background replies are delivered, then presses OK
        // again; presses made before the screen is ready are simply repeated until it finishes or
        // 600 rounds pass.
        for (int i = 0; i < 600 && !activity.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            activity.findViewById(R.id.okButton).performClick();
            Thread.sleep(50);
        }
        ShadowActivity shadow = shadowOf(activity);
        // If the loop ran out without the activity finishing, no OK result was set and this
        // assertion fails.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        return shadow.getResultIntent().getParcelableExtra("MESSAGE");
    }

    private static double[] latLon(AirMessage message) {
        // The coordinates come from the text after the first p= in the map URL, split on commas; a
        // URL ending in p=37.566535,126.9779692 yields the two strings parsed below, and anything
        // past the second value is ignored.
        String[] p = message.getMapAddressUrl().split("p=")[1].split(",");
        return new double[] { Double.parseDouble(p[0]), Double.parseDouble(p[1]) };
    }

    @Test
    public void sendsTheAddressOfMyCurrentLocation() throws Exception {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // The network provider is enabled so the activity's listener on it receives the simulated
        // location.
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        ShareLocationActivity activity = startToSend().get();
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(CITY_HALL_LAT);
        fix.setLongitude(CITY_HALL_LON);
        shadowOf(lm).simulateLocation(fix);
        // Idling delivers the simulated location to listeners and runs the work it posts.
        shadowOf(Looper.getMainLooper()).idle();

        // a long press looks up the address of the point the map now shows
        ((FrameLayout) activity.findViewById(R.id.mapViewArea)).getChildAt(0).performLongClick();
        AirMessage sent = pressOkUntilSent(activity);

        assertEquals("110 Sejong-daero, Jung-gu, Seoul", sent.getMapAddressContent().trim());
        // A tolerance of 1e-7 degrees, about a centimetre, means the sent position must match the
        // simulated one almost exactly.
        assertEquals(CITY_HALL_LAT, latLon(sent)[0], 1e-7);
        assertEquals(CITY_HALL_LON, latLon(sent)[1], 1e-7);
        // The gid is the friend id that startToSend passed when opening the screen.
        assertEquals("PU_friend", sent.getGid());
    }

    @Test
    public void sendsAPlaceFoundBySearch() throws Exception {
        ActivityController<ShareLocationActivity> controller = startToSend();
        ShareLocationActivity activity = controller.get();
        // Tapping the search field starts SearchLocationActivity for a result; the request is kept
        // because its intent both builds that screen and matches its answer later.
        activity.findViewById(R.id.searchEdit).performClick();
        ShadowActivity.IntentForResult toSearch = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SearchLocationActivity.class.getName(), toSearch.intent.getComponent().getClassName());

        SearchLocationActivity search = Robolectric.buildActivity(SearchLocationActivity.class, toSearch.intent).setup().get();
        TextView edit = ((SearchEditText) search.findViewById(R.id.searchEdit)).getEditText();
        edit.setText("gwanghwamun");
        // The search key action starts the search as the keyboard would; the loop below waits for
        // the search screen to finish after it picks a place.
        edit.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        for (int i = 0; i < 600 && !search.isFinishing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        Intent found = shadowOf(search).getResultIntent();
        assertEquals("Gwanghwamun Gate", ((PlaceInfo) found.getParcelableExtra("PLACE_INFO")).getName());

        // receiveResult hands the search screen's own result intent back to the sender under the
        // original request, as the framework does when an activity returns.
        shadowOf(activity).receiveResult(toSearch.intent, Activity.RESULT_OK, found);
        AirMessage sent = pressOkUntilSent(activity);
        assertEquals("Gwanghwamun Gate", sent.getMapAddressContent().trim());
        // CONGNAMUL whole metres read back as WGS84 lie within about a metre of the place
        assertEquals(37.5759, latLon(sent)[0], 2e-5);
        assertEquals(126.9769, latLon(sent)[1], 2e-5);
    }

    @Test
    public void showsAReceivedLocationWithItsPlaceInfo() throws Exception {
        // An outgoing location message is built and then opened as a received one; the screen is
        // built from the intent the host started.
        AirPreferenceManager.getInstance().setAgreeUsingLocationInfo(true);
        AirMessage received = AirMessage.buildLocationMessageForSend("PU_friend", "PU_friend", "Seoul City Hall",
                CITY_HALL_LAT, CITY_HALL_LON, 1);
        Activity chat = Robolectric.buildActivity(Activity.class).setup().get();
        ShareLocationActivity.invokeActivityToShowReceivedLocation(chat, received);
        ShareLocationActivity activity = Robolectric.buildActivity(ShareLocationActivity.class,
                shadowOf(chat).getNextStartedActivity()).setup().get();

        // the road view check and the place search run in the background; the button shows road view is there
        for (int i = 0; i < 600 && activity.findViewById(R.id.roadViewButton).getVisibility() != android.view.View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // Both arguments are null, so the place info the touch launches comes from the activity's
        // own state.
        activity.onCalloutBalloonOfPOIItemTouched(null, null);
        shadowOf(Looper.getMainLooper()).idle();
        Intent info = shadowOf(activity).getNextStartedActivity();
        // only the search result at the same CONGNAMUL metre carries the place's category
        assertEquals("Public:Government office", ((PlaceInfo) info.getParcelableExtra("PLACE_INFO")).getCategory());

        PlaceInfoViewActivity view = Robolectric.buildActivity(PlaceInfoViewActivity.class, info).setup().get();
        // The view shows the category with its colon replaced, so "Public:Government office" is
        // displayed as "Public > Government office".
        assertEquals("Public > Government office", ((TextView) view.findViewById(R.id.categoryField)).getText().toString());
    }
}
