/*
 * Covers what MainActivity does for a signed-up user. Each test starts it through main, which
 * signs a user up when the app still needs registration, empties queued starts and reports
 * MainActivity as the top task. A forced version leads to the store page after the update popup.
 * The server-error broadcast opens a notice popup only once, while the network-error broadcast
 * shows a toast. Shared text, profile links, contact rows and home shortcuts open the picker, the
 * profile, the chat and the message tab. nextIntent chains start only this app's screens. The
 * Contacts provider answers the contact-row queries, and an @After hook drains background work
 * between tests.
 */
package net.daum.android.air.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcelable;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.random_chat.AirRandomChatUser;
import net.daum.android.air.activity.random_chat.RandomChatActivity;
import net.daum.android.air.activity.random_chat.RandomChatManager;
import net.daum.android.air.activity.random_chat.RandomChatMatchResultPopup;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirShortCutManager;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirUserDao;
import net.daum.android.air.server.WasServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** MainActivity's jobs for a registered user: update check, server notices, shares and links, contacts, chat shortcuts. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The application context, used for broadcasts, resources and package lookups throughout.
     */
    private static final Context APP = RuntimeEnvironment.getApplication();

    /** Starts MainActivity with the intent, signing a user up first through the app's own manager. */
    private static MainActivity main(Intent intent) throws Exception {
        AirAuthManager auth = AirAuthManager.getInstance();
        // Signs up only when the app still needs registration, so later calls in one test reuse
        // the same account.
        if (auth.needRegistration()) {
            AirPreferenceManager.getInstance().setCountryCode("+82");
            auth.requestAuthNumber("+82", "01077770000", null, auth.getDeviceId(), false, false);
            String key = WasServer.shared().authCode("01077770000");
            auth.registMyPeople(key, "Alice", null, null);
            auth.login();
        }
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = main.getComponentName();
        // Reports this MainActivity as the top activity of the only running task, for app code
        // that asks ActivityManager which screen is on top.
        shadowOf((ActivityManager) APP.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        return main;
    }

    /** The intent as the system resolves it to this app's component. */
    private static Intent resolved(Intent intent) {
        // setPackage keeps resolution inside this app; the resolved activity name then becomes the
        // explicit class, matching what the system would deliver.
        ResolveInfo info = APP.getPackageManager().resolveActivity(intent.setPackage(APP.getPackageName()), 0);
        return intent.setClassName(APP, info.activityInfo.name);
    }

    /**
     * Polls up to 600 rounds for a start with the wanted request code, discarding starts with
     * other codes. It sleeps 50 ms only when nothing was queued, idles the main looper every
     * round, and fails after the last round.
     */
    private static ShadowActivity.IntentForResult awaitForResult(MainActivity main, int requestCode) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
            if (started != null && started.requestCode == requestCode) return started;
            if (started == null) Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        throw new AssertionError("nothing started for " + requestCode);
    }

    /** Lets work a test started in the background (e.g. the recommend-count refresh) end within that test's app. */
    @After
    public void letBackgroundWorkEnd() throws InterruptedException {
        // Forty rounds of idling with 50 ms sleeps, about two seconds, let work posted back to the
        // main thread finish before the next test.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void forcedNewVersionSendsTheUserToTheMarket() throws Exception {
        // A client version above the installed one makes the update forced; the finally block
        // resets it so later tests see no forced update.
        WasServer.shared().clientVersion = "99.0.0";
        try {
            MainActivity main = main(new Intent());
            // The update popup is started for request code 61; awaitForResult skips any other
            // start that comes first.
            ShadowActivity.IntentForResult started = awaitForResult(main, 61);
            MessagePopup popup = Robolectric.buildActivity(MessagePopup.class, started.intent).setup().get();
            popup.findViewById(R.id.messagePopup_updateButton).performClick();
            shadowOf(main).receiveResult(started.intent, shadowOf(popup).getResultCode(), shadowOf(popup).getResultIntent());
            // Pressing update must open the app's store page and finish MainActivity.
            assertEquals("market://details?id=net.daum.android.air", shadowOf(main).getNextStartedActivity().getDataString());
            assertTrue(main.isFinishing());
        } finally {
            WasServer.shared().clientVersion = null;
        }
    }

    @Test
    public void serverNoticeShowsOnceAndWeakNetworkToasts() throws Exception {
        MainActivity main = main(new Intent());
        // With servernotialertonce true, a second identical broadcast must open nothing.
        Intent notice = new Intent("net.daum.air.SERVER_ERROR_NOTI").putExtra("servernotititle", "Maintenance")
                .putExtra("servernoticontents", "Back at six").putExtra("servernotialertonce", true);
        while (shadowOf(main).getNextStartedActivity() != null) ;
        APP.sendBroadcast(notice);
        // Receivers run on the main looper, so it is idled before reading what was started.
        shadowOf(Looper.getMainLooper()).idle();
        Intent popup = shadowOf(main).getNextStartedActivity();
        assertEquals(MessagePopup.class.getName(), popup.getComponent().getClassName());
        assertEquals("Back at six", popup.getStringExtra("message_popup_message"));
        APP.sendBroadcast(notice);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());

        APP.sendBroadcast(new Intent("net.daum.air.NETWORK_ERROR_NOTI"));
        shadowOf(Looper.getMainLooper()).idle();
        // The toast uses its own layout, so the text is read from its R.id.toast_message_text
        // child.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message_text);
        assertEquals(APP.getString(R.string.network_state_weak_message), toast.getText().toString());
    }

    @Test
    public void sharedTextAndAppLinksOpenTheirScreens() throws Exception {
        Intent share = resolved(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        MainActivity main = main(share);
        // MainActivity may start other screens before the picker, so the loop skips them until
        // PickRecipientsActivity appears or the queue runs out.
        Intent picker = shadowOf(main).getNextStartedActivity();
        while (picker != null && !PickRecipientsActivity.class.getName().equals(picker.getComponent().getClassName()))
            picker = shadowOf(main).getNextStartedActivity();
        assertNotNull(picker);
        assertEquals("look at this", picker.getStringExtra(Intent.EXTRA_TEXT));

        // A profile link with a pkKey query must open the profile dialog as the first started
        // screen.
        main = main(resolved(new Intent(Intent.ACTION_VIEW, Uri.parse("myp://goto/profile?pkKey=PU_bob"))));
        Intent profile = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoDialog.class.getName(), profile.getComponent().getClassName());
    }

    /** The Contacts app's data rows: row 1 is a synced friend, row 2 someone unknown. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * Answers any query with one row in column data1: a known friend's pk key for row 1 and an
         * unknown key for every other row.
         */
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(new String[] { "data1" });
            c.addRow(new Object[] { "1".equals(uri.getLastPathSegment()) ? "PU_bob" : "PU_nobody" });
            return c;
        }
        /**
         * Reports for every URI the profile MIME type that the test's view intents carry.
         */
        @Override public String getType(Uri uri) { return "vnd.android.cursor.item/net.daum.android.air.mypeople_profile"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void contactRowOpensTheFriendsChat() throws Exception {
        // Registers the provider under the authority the contact URIs below use, so their queries
        // reach it.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        AirUser bob = new AirUser();
        bob.setPkKey("PU_bob");
        bob.setName("Bob");
        // The friend is stored locally first, so row 1's key matches a known user.
        AirUserDao.getInstance().insertOrUpdate(bob, false);
        String type = "vnd.android.cursor.item/net.daum.android.air.mypeople_profile";
        MainActivity main = main(resolved(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.contacts/data/1"), type)));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("PU_bob", chat.getStringExtra("GID"));
        // Opening the chat also switches MainActivity to tab index 1.
        assertEquals(1, main.getTabHost().getCurrentTab());

        main = main(resolved(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://com.android.contacts/data/2"), type)));
        // Row 2's key matches no stored user, so nothing starts and a toast reports the contact as
        // unknown.
        assertNull(shadowOf(main).getNextStartedActivity());
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(R.id.toast_message_text);
        assertEquals(APP.getString(R.string.contact_user_unknown), toast.getText().toString());
    }

    @Test
    public void homeShortcutOpensItsChat() throws Exception {
        main(new Intent());
        // Clears earlier broadcasts so the install broadcast found below is the one the shortcut
        // manager just sent.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        AirShortCutManager.getInstance().insertShortCutToHome("Bob", "PU_bob", "PU_bob");
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(i -> "com.android.launcher.action.INSTALL_SHORTCUT".equals(i.getAction())).findFirst().get();
        // The install broadcast carries an icon as well as its target.
        assertNotNull(install.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON));

        // The shortcut's own target intent, resolved to this app, is what a tap on the icon would
        // start.
        MainActivity main = main(resolved(install.<Intent>getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT)));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(TalkActivity.class.getName(), chat.getComponent().getClassName());
        // This path hands the chat its key under GPKKEY, where the contact path used GID.
        assertEquals("PU_bob", chat.getStringExtra("GPKKEY"));
        assertEquals(1, main.getTabHost().getCurrentTab());
    }

    /**
     * Drains the application's queue of started activities into class names, with null for an
     * intent without a component, so each call sees only starts since the previous one.
     */
    private static List<String> startedClasses() {
        List<String> started = new ArrayList<>();
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            started.add(i.getComponent() == null ? null : i.getComponent().getClassName());
        return started;
    }

    @Test
    public void nextIntentOpensOnlyThisAppsScreens() throws Exception {
        // the random-chat notification's chain: main screen -> random chat -> match popup
        Intent popup = new Intent(APP, RandomChatMatchResultPopup.class);
        Intent chat = new Intent(APP, RandomChatActivity.class).putExtra("nextIntent", popup);
        // The outer nextIntent names the random chat screen, whose own nextIntent names the match
        // popup.
        main(new Intent(APP, MainActivity.class).putExtra("nextIntent", chat));
        assertTrue(startedClasses().contains(RandomChatActivity.class.getName()));
        AirRandomChatUser me = new AirRandomChatUser();
        me.setPkKey(AirPreferenceManager.getInstance().getPkKey());
        // Gives the random chat manager a profile for the current user before the chat screen
        // starts; the call must succeed.
        assertTrue(RandomChatManager.getInstance().setMyProfile(me));
        // Building RandomChatActivity with the same intent lets it follow the inner nextIntent to
        // the popup.
        Robolectric.buildActivity(RandomChatActivity.class, chat).setup();
        assertTrue(startedClasses().contains(RandomChatMatchResultPopup.class.getName()));

        // another app's screen, or no screen at all, is not started
        main(new Intent(APP, MainActivity.class).putExtra("nextIntent", new Intent().setClassName("com.example.viewer", "com.example.viewer.ViewActivity")));
        assertFalse(startedClasses().contains("com.example.viewer.ViewActivity"));
        // A null nextIntent must be handled without throwing; the check is that main returns.
        main(new Intent(APP, MainActivity.class).putExtra("nextIntent", (Parcelable) null));
    }
}
