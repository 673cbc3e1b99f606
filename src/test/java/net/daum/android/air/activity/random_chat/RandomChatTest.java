/*
 * Exercises random chat with two or three accounts. registerUsers signs up Bob on the server and
 * registers and logs in Alice, keeping both keys and cookies in static fields. asBob swaps the
 * stored cookie to Bob's for one call and then back to Alice's. The tests cover the join flow that
 * ends at the Facebook link screen, the error popup when the server refuses a search, and a like
 * in each direction producing a match that removal ends. They also check that a folder and file
 * picker fed by the Images provider keeps its photos across recreation.
 */
package net.daum.android.air.activity.random_chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.widget.GridView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Callable;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.FacebookLinkActivity;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.network.was.api.AuthDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Random chat against the replacement server; joining needs a Facebook sign-in, which never succeeds here. */
@RunWith(RobolectricTestRunner.class)
public class RandomChatTest {
    /**
     * JUnit builds a new test instance for each test, so these are static to carry one sign-up
     * over to later tests.
     */
    private static String bobKey, bobCookie, myKey, myCookie;

    @Before
    public void registerUsers() throws Exception {
        // Returns early once Alice's key is known, so the sign-ups are not repeated for later
        // tests.
        if (myKey != null) return;
        String bobPn = "+8201035000002";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        bobKey = bob.get("pkKey");
        bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        // The country code is stored apart from the local number, and the server's auth code is
        // then looked up by that local number alone.
        AirPreferenceManager.getInstance().setCountryCode("+82");
        auth.requestAuthNumber("+82", "01035000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01035000001"), "Alice", null, null);
        assertTrue(auth.login());
        myKey = AirPreferenceManager.getInstance().getPkKey();
        myCookie = AirPreferenceManager.getInstance().getCookie();
    }

    private static AirRandomChatUser profile(String pkKey, boolean male, String intro) {
        AirRandomChatUser u = new AirRandomChatUser();
        u.setPkKey(pkKey);
        u.setIsMale(male);
        u.setIntroduction(intro);
        return u;
    }

    /** Bob's phone: the same calls with his session. */
    private static <T> T asBob(Callable<T> call) throws Exception {
        // The finally block restores Alice's cookie even when the call throws, so later calls
        // never keep running as Bob.
        AirPreferenceManager.getInstance().setCookie(bobCookie);
        try {
            return call.call();
        } finally {
            AirPreferenceManager.getInstance().setCookie(myCookie);
        }
    }

    @Test
    public void joiningAsksForAFacebookLinkThatNeverSignsIn() throws Exception {
        ActivityController<RandomChatGuideActivity> guide = Robolectric.buildActivity(RandomChatGuideActivity.class).setup();
        guide.get().findViewById(R.id.startButton).performClick();
        // The start button must open the link screen for a result with request code 1002.
        ShadowActivity.IntentForResult link = shadowOf(guide.get()).getNextStartedActivityForResult();
        assertEquals(FacebookLinkActivity.class.getName(), link.intent.getComponent().getClassName());
        assertEquals(1002, link.requestCode);
        // Clearing the queue means the later getNextStartedActivity check sees only what happens
        // after the cancelled result.
        shadowOf(guide.get()).clearNextStartedActivities();

        // the link screen tries to sign in at once; the sign-in fails and the screen never reports a link
        ActivityController<FacebookLinkActivity> fb = Robolectric.buildActivity(FacebookLinkActivity.class, link.intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        // After its start-up work runs, the link screen's result code must be anything other than
        // 2.
        assertNotEquals(2, shadowOf(fb.get()).getResultCode());
        shadowOf(guide.get()).receiveResult(link.intent, Activity.RESULT_CANCELED, null);
        // A cancelled link leaves the guide screen without starting anything further.
        assertNull(shadowOf(guide.get()).getNextStartedActivity());
        // nor does the server let anyone in without a Facebook token
        assertNotEquals(RandomChatManager.RANCHAT_CODE_SUCCESS, RandomChatManager.getInstance().startRandomChatService(true));
        assertFalse(RandomChatManager.getInstance().isActiveRandomChatService());
    }

    @Test
    public void aFailedSearchShowsTheNetworkError() throws Exception {
        // Carol is not in random chat, so the server refuses her the friend list
        HashMap<String, String> carol = TestAccounts.signUp("+8201035000003", "Carol");
        // The session switch to Carol is undone in finally so that the other tests keep Alice's
        // session.
        AirPreferenceManager.getInstance().setCookie(AuthDao.login("+8201035000003", carol.get("pin"), null, null, null).get("Cookie"));
        try {
            RandomChatActivity screen = Robolectric.buildActivity(RandomChatActivity.class).setup().get();
            // The popup is started for a result only after the failed request returns, so its
            // arrival is awaited before it is taken off the queue.
            await(() -> shadowOf(screen).peekNextStartedActivityForResult() != null);
            ShadowActivity.IntentForResult popup = shadowOf(screen).getNextStartedActivityForResult();
            assertEquals(1511, popup.requestCode);
            assertEquals(screen.getString(R.string.error_message_network), popup.intent.getStringExtra("message_popup_message"));
        } finally {
            AirPreferenceManager.getInstance().setCookie(myCookie);
        }
    }

    @Test
    public void mutualLikesMakeAMatchUntilRemoved() throws Exception {
        RandomChatManager manager = RandomChatManager.getInstance();
        // Alice's profile is saved and read back to check that the manager keeps it.
        assertTrue(manager.setMyProfile(profile(myKey, false, "hello")));
        assertEquals("hello", manager.getMyProfile().getIntroduction());
        assertTrue(asBob(() -> RandomChatDao.getInstance().setRandomChatProfile(profile(bobKey, true, "hi there"))));

        // Alice is shown Bob and likes him; no match until he likes her back
        List<AirRandomChatUser> nearby = RandomChatDao.getInstance().getFriendList(37.56, 126.97);
        assertEquals(1, nearby.size());
        assertEquals("hi there", nearby.get(0).getIntroduction());
        AirRandomChatUser[] matched = new AirRandomChatUser[1];
        // The callback writes any matched user into the array, which the lambda can change; the
        // 500 ms sleep and idle give the background request time to reply and post to the main
        // thread.
        manager.choiceFriend(bobKey, true, user -> matched[0] = user);
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(matched[0]);
        // Once Alice has liked him, Bob no longer appears in her nearby list.
        assertTrue(RandomChatDao.getInstance().getFriendList(37.56, 126.97).isEmpty());
        String answer = asBob(() -> RandomChatDao.getInstance().choiceFriend(myKey, true));
        // Bob's like back is the one that answers with a friend profile, and that profile is
        // Alice's.
        assertEquals(myKey, JsonUtil.optJSONObject(answer, "friendProfile").getString("pkKey"));

        // Alice's match list brings Bob, whose chat tab opens
        manager.refreshMatchingList();
        // refreshMatchingList fills the list in the background, so its size is awaited.
        await(() -> manager.getMatchingList().size() == 1);
        assertEquals(bobKey, manager.getMatchingList().get(0).getPkKey());
        // openRandomChat returns 0 while the two are matched; after the removal below, the same
        // call must return something else.
        assertEquals(0, RandomChatDao.getInstance().openRandomChat(bobKey));

        // A copy is passed so the argument is not affected when the manager's own list is emptied.
        assertTrue(manager.removeMatchUsers(new ArrayList<>(manager.getMatchingList())));
        assertTrue(manager.getMatchingList().isEmpty());
        assertTrue(RandomChatDao.getInstance().getMatchList().isEmpty());
        assertNotEquals(0, RandomChatDao.getInstance().openRandomChat(bobKey));
    }

    /** The phone's gallery: two photos in one folder. */
    public static class Images extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            // Every query returns the same two rows whatever its arguments; both share the folder
            // name Camera, so the folder picker shows one entry holding two files.
            MatrixCursor c = new MatrixCursor(new String[] { "bucket_display_name", "_id", "_data" });
            c.addRow(new Object[] { "Camera", "1", "/sdcard/DCIM/Camera/a.jpg" });
            c.addRow(new Object[] { "Camera", "2", "/sdcard/DCIM/Camera/b.jpg" });
            return c;
        }
        @Override public String getType(Uri uri) { return null; }
        /**
         * Writes change nothing: insert returns no URI and delete and update report zero rows.
         */
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void thePhotoPickerKeepsItsPhotosWhenRotated() throws Exception {
        // The provider is registered under the authority media, the one MediaStore URIs use, so
        // the pickers read these rows.
        Robolectric.setupContentProvider(Images.class, "media");
        RandomChatFolderPickerActivity folders = Robolectric.buildActivity(RandomChatFolderPickerActivity.class).setup().get();
        ListView list = folders.findViewById(R.id.folderPickerListView);
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        // Clicking position 0 opens the file picker for that folder for a result.
        list.performItemClick(null, 0, 0);
        Intent pick = shadowOf(folders).getNextStartedActivityForResult().intent;

        ActivityController<RandomChatFilePickerActivity> files = Robolectric.buildActivity(RandomChatFilePickerActivity.class, pick).setup();
        // recreate tears the activity down as a configuration change would and builds a new
        // instance from its saved state; that instance must still be open and still list both
        // photos.
        files.recreate();
        assertFalse(files.get().isFinishing());
        assertEquals(2, ((GridView) files.get().findViewById(R.id.fileGrid)).getAdapter().getCount());
    }
}
