/*
 * Drives the profile card shown for a friend through its phone actions under Robolectric: a normal
 * call, a free call, a home-screen shortcut and a save to the phone's contacts. setUp creates the
 * friend's account on the shared test server. It also registers and logs in this device's user,
 * adds the friend and syncs the friend list. It keeps the friend's key in a static field so later
 * tests reuse it. Each test builds a card for that key, clicks a view or menu item, and checks the
 * screens, broadcasts or contact inserts the card produces, polling with await for asynchronous
 * work.
 */
package net.daum.android.air.activity.friends;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.RawContacts;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipColorRingManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** The profile card's phone-side jobs (contacts, home shortcut, call, free call) for a friend. */
@RunWith(RobolectricTestRunner.class)
public class ProfileCardPhoneTest {
    /**
     * The friend's number in international form. The call test expects the dialled URI to end with
     * its digits after the leading 0 of the national part, and the contacts test expects it
     * verbatim in a phone row.
     */
    private static final String BOB_PN = "+8201050000002";
    /**
     * Set by the first setUp; once it is non-null, later setUp calls return at once, so every test
     * in the class shares one friend account.
     */
    private static String bobKey;
    /**
     * Each contact insert seen by Contacts, as {uri, values}. It is static so the provider
     * instance and the test read the same list, and the contacts test needs it empty until the
     * user confirms.
     */
    private static final List<Object[]> INSERTS = new ArrayList<>();

    /** The phone's contacts: empty, and keeps what the app writes as {uri, values}. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Returns a cursor with no rows, so the card finds no existing contact; with a null
            // projection the cursor still needs one column.
            return new MatrixCursor(p == null ? new String[] { "_id" } : p);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) {
            INSERTS.add(new Object[] { uri, v });
            // The returned id is the running insert count, so the first insert gets id 1, the
            // second 2, and so on.
            return Uri.withAppendedPath(uri, String.valueOf(INSERTS.size()));
        }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Once per class: Bob signs up; this device's user registers and adds him. */
    @Before
    public void setUp() throws Exception {
        if (bobKey != null) return;
        HashMap<String, String> bob = TestAccounts.signUp(BOB_PN, "Bob");
        bobKey = bob.get("pkKey");
        AirPreferenceManager.getInstance().setCountryCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        // Requesting an auth number makes the test server issue a code for this phone, which
        // authCode reads back to finish registration.
        auth.requestAuthNumber("+82", "01050000001", null, auth.getDeviceId(), false, false);
        String code = WasServer.shared().authCode("01050000001");
        auth.registMyPeople(code, "Alice", null, null);
        assertTrue(auth.login());
        // Adds the friend by key on the server, then refreshes the local friend table so the card
        // can load him by that key.
        UserDao.addMyPeopleBuddyByKey(AirPreferenceManager.getInstance().getCookie(), bobKey, null);
        AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
    }

    private static UserInfoDialog card() {
        // setup() takes the activity through create, start and resume, so its views are ready to
        // click.
        return Robolectric.buildActivity(UserInfoDialog.class, new Intent().putExtra("pkKey", bobKey)).setup().get();
    }

    /** The screen the card started next for a result, checked to be of this class. */
    private static Intent startedForResult(Activity a, Class<?> screen) {
        Intent i = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(screen.getName(), i.getComponent().getClassName());
        // Also pops the plain started-activity queue, where a start for result is recorded too, so
        // a later getNextStartedActivity does not return this same screen.
        shadowOf(a).getNextStartedActivity();
        return i;
    }

    @Test
    public void callsTheFriendAfterConfirmingOrAtOnceWhenTheConfirmationIsOff() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        UserInfoDialog card = card();
        card.findViewById(R.id.button2Layout).performClick();
        Intent menu = startedForResult(card, net.daum.android.air.activity.common.CustomContextMenu.class);
        // These are the three item ids the card's menu must offer; 58 is the one chosen next.
        assertArrayEquals(new int[] { 54, 55, 58 }, menu.getIntArrayExtra("context_menu_item_id"));
        shadowOf(card).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("context_menu_selected_id", 58));
        Intent confirm = startedForResult(card, net.daum.android.air.activity.common.MessagePopup.class);
        // Nothing is dialled yet: the call waits for the confirmation popup's result.
        assertNull(shadowOf(card).getNextStartedActivity());
        // "don't ask again" places the call and turns the confirmation off
        shadowOf(card).receiveResult(confirm, 8, new Intent());
        Intent call = shadowOf(card).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        String tel = call.getData().toString();
        // Only the scheme and the trailing digits are fixed, so any prefix the card puts before
        // 1050000002 is accepted.
        assertTrue(tel, tel.startsWith("tel:") && tel.endsWith("1050000002"));
        // The preference change may land after the result is handled, so it is polled.
        await(() -> !AirPreferenceManager.getInstance().getShowsAlertWindowFor3GCall());

        // With the confirmation now off, tapping the number dials straight away, to the same URI
        // as before.
        card.findViewById(R.id.user_pn).performClick();
        assertEquals(tel, shadowOf(card).getNextStartedActivity().getData().toString());
    }

    /** The login brings this user's call data (this server, his key, the ring-back tone); the call then gets to the engine, absent here. */
    @Test
    public void freeCallGetsItsServerDataAndEndsAtTheMissingEngine() throws Exception {
        assertTrue(AirAuthManager.getInstance().login());
        assertEquals("127.0.0.1", AirVoipCallManager.getCallerServerIp());
        // The ring-back file is written in the background, so the test waits until it has bytes.
        await(() -> new File(AirVoipColorRingManager.getFilePath()).length() > 0);
        AirPreferenceManager.getInstance().setCall3GAlarm(false); // the user turned off the mobile-data warning
        UserInfoDialog card = card();
        card.findViewById(R.id.button2Layout).performClick();
        Intent menu = startedForResult(card, net.daum.android.air.activity.common.CustomContextMenu.class);
        shadowOf(card).receiveResult(menu, Activity.RESULT_OK, new Intent().putExtra("context_menu_selected_id", 54));
        // A one-element array, because the lambda can only read effectively final locals but must
        // store the popup it finds.
        Intent[] popup = new Intent[1];
        await(() -> {
            // Each poll drains every started screen and keeps the first that carries a popup
            // message; screens without one are discarded.
            for (Intent i; popup[0] == null && (i = shadowOf(card).getNextStartedActivity()) != null; ) {
                if (i.hasExtra("message_popup_message")) popup[0] = i;
            }
            return popup[0] != null;
        });
        assertEquals(card.getString(R.string.voip20_message_fail_library_load_fail), popup[0].getStringExtra("message_popup_message"));
    }

    @Test
    public void homeShortcutCarriesTheChosenLabelAndOpensTheChat() throws Exception {
        UserInfoDialog card = card();
        // Menu id 57 opens the label editor, prefilled with the friend's name.
        shadowOf(card).clickMenuItem(57);
        Intent edit = startedForResult(card, net.daum.android.air.activity.common.InputBoxEditPopup.class);
        assertEquals("Bob", edit.getStringExtra("EDIT_TEXT_DEFAULT"));
        // Clearing earlier broadcasts makes the search below find the one sent in response to this
        // result.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        // The result copies the editor's own intent and overwrites its text extra, which is where
        // the card reads the chosen label.
        shadowOf(card).receiveResult(edit, Activity.RESULT_OK, new Intent(edit).putExtra("EDIT_TEXT_DEFAULT", "Bobby"));

        // get() throws if no install-shortcut broadcast was sent, which fails the test.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        assertEquals("Bobby", install.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        Intent open = install.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        // Both the gid and gpn extras carry the friend's key, and the intent must resolve to the
        // main screen.
        assertEquals(bobKey, open.getStringExtra("gid"));
        assertEquals(bobKey, open.getStringExtra("gpn"));
        assertEquals(MainActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(open, 0).activityInfo.name);
    }

    @Test
    public void savesTheFriendToThePhonesContactsOnceSyncIsOn() throws Exception {
        // Registers Contacts under the contacts authority so the card's reads and writes reach it
        // rather than the platform's provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        UserInfoDialog card = card();
        shadowOf(card).clickMenuItem(80);
        // With no sync account yet, menu 80 only shows a popup saying contact sync is off.
        Intent off = shadowOf(card).getNextStartedActivityForResult().intent;
        assertEquals(card.getString(R.string.contact_sync_popup_body_sync_contact_not_on), off.getStringExtra("message_popup_message"));

        // Adding an account of the app's type lets the second try go on to the save prompt.
        shadowOf(AccountManager.get(card)).addAccount(new Account("Alice", "net.daum.mypeople"));
        shadowOf(card).clickMenuItem(80);
        // The prompt is started after background work, so the test polls for it.
        await(() -> shadowOf(card).peekNextStartedActivityForResult() != null);
        Intent ask = startedForResult(card, net.daum.android.air.activity.common.MessagePopup.class);
        assertEquals(card.getString(R.string.settings_contact_sync_insert_new), ask.getStringExtra("message_popup_message"));
        assertTrue(INSERTS.isEmpty());
        shadowOf(card).receiveResult(ask, Activity.RESULT_OK, ask);
        // The raw contact and at least one data row must arrive; they are written in the
        // background.
        await(() -> INSERTS.size() >= 2);

        // The first insert is the raw contact, tied to the app's account type and carrying the
        // friend's key as its source id.
        ContentValues raw = (ContentValues) INSERTS.get(0)[1];
        assertEquals(RawContacts.CONTENT_URI.getPath(), ((Uri) INSERTS.get(0)[0]).getPath());
        assertEquals("net.daum.mypeople", raw.getAsString(RawContacts.ACCOUNT_TYPE));
        assertEquals(bobKey, raw.getAsString(RawContacts.SOURCE_ID));
        List<String> data = new ArrayList<>();
        // Each insert becomes "data1|given name". GIVEN_NAME is the generic data2 column, so on a
        // phone row it holds the phone type, and 2 is Phone.TYPE_MOBILE. The name row has no
        // data1, which gives "null|Bob".
        for (Object[] insert : INSERTS) data.add(String.valueOf(((ContentValues) insert[1]).get("data1"))
                + "|" + ((ContentValues) insert[1]).get(StructuredName.GIVEN_NAME));
        assertTrue(data.toString(), data.contains("null|Bob") && data.contains(BOB_PN + "|2"));
        // One more row must have data1 starting with the friend's key.
        assertTrue(data.toString(), data.stream().anyMatch(d -> d.startsWith(bobKey + "|")));
    }
}
