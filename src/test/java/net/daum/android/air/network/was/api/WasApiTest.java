package net.daum.android.air.network.was.api;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.util.Pair;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.domain.Message;
import net.daum.android.air.domain.User;
import net.daum.android.air.exception.AirHttpException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;

/** The app's own WAS calls against the replacement server in stubs/server. */
@RunWith(RobolectricTestRunner.class)
public class WasApiTest {
    private static int users;

    /** Signs up and logs in a new user: {pkKey, cookie, local phone number}. */
    private static String[] signUp(String name) throws Exception {
        String local = "010" + (20000000 + ++users);
        String pn = "+82" + local;
        AuthDao.requestAuth(pn, null, null, false, false);
        String key = WasServer.shared().authCode(pn);
        HashMap<String, String> user = AuthDao.registMyPeople(pn, key, name, null, null);
        String cookie = AuthDao.login(pn, user.get("pin"), null, null, null).get("Cookie");
        return new String[] { user.get("pkKey"), cookie, local };
    }

    @Test
    public void registersAndLogsIn() throws Exception {
        String pn = "+8201099990000";
        HashMap<String, String> auth = AuthDao.requestAuth(pn, null, null, false, false);
        HashMap<String, String> user = AuthDao.registMyPeople(pn, WasServer.shared().authCode(pn), "Alice", null, null);
        assertTrue(user.get("pkKey").startsWith("PU_"));

        HashMap<String, String> session = AuthDao.login(pn, user.get("pin"), null, null, null);
        assertEquals(session.get("Cookie"), AirPreferenceManager.getInstance().getCookie());
        assertTrue(session.get("cid").endsWith(session.get("Cookie").replaceAll("AIRSID=|; ", "")));
        assertEquals("Alice", UserDao.getMyProfile(session.get("Cookie")).getName());
    }

    @Test
    public void refusesAWrongAuthKeyAndAWrongPin() throws Exception {
        String pn = "+8201099990001";
        AuthDao.requestAuth(pn, null, null, false, false);
        try {
            AuthDao.registMyPeople(pn, "wrong", "Mallory", null, null);
            fail();
        } catch (AirHttpException e) {
            assertEquals("401", e.getErrorCode());
        }
        try {
            AuthDao.login("+82" + signUp("Bob")[2], "wrong", null, null, null);
            fail();
        } catch (AirHttpException e) {
            assertEquals("401", e.getErrorCode());
        }
    }

    @Test
    public void friendListComesFromTheAddressBook() throws Exception {
        String[] alice = signUp("Alice");
        String[] bob = signUp("Bob");
        HashMap<String, Object> sync = UserDao.getBuddyStatus(alice[1], bob[2] + ":Bobby,0212345678:Nobody", null,
                false, false, false, null);
        @SuppressWarnings("unchecked")
        ArrayList<AirUser> friends = (ArrayList<AirUser>) sync.get("status");
        assertEquals(1, friends.size());
        assertEquals(bob[0], friends.get(0).getPkKey());
        assertEquals("Bob", friends.get(0).getName());
    }

    @Test
    public void addsAFriendFoundById() throws Exception {
        String[] alice = signUp("Alice");
        String[] bob = signUp("Bob");
        AuthDao.registDaum("+82" + bob[2], "bob" + users, "secret", "Bob");
        assertEquals(0, AuthDao.mappingDaumId("bob" + users, "secret").first.intValue());

        String userInfo = UserDao.findUserById(alice[1], "bob" + users);
        AirUser added = UserDao.addMyPeopleBuddyByKey(alice[1], null, new org.json.JSONObject(userInfo).getString("inviteKey"));
        assertEquals(bob[0], added.getPkKey());
        @SuppressWarnings("unchecked")
        ArrayList<AirUser> friends = (ArrayList<AirUser>) UserDao.getBuddyStatus(alice[1], null, null, false, true, false, null).get("status");
        assertEquals(bob[0], friends.get(0).getPkKey());
        try {
            UserDao.findUserById(alice[1], "nobody");
            fail();
        } catch (AirHttpException e) {
            assertEquals("930", e.getErrorCode());
        }
    }

    @Test
    public void sentMessageIsFetchedByThePeer() throws Exception {
        String[] alice = signUp("Alice");
        String[] bob = signUp("Bob");
        Pair<List<User>, String> sent = MessageDao.sendMsg(alice[1], bob[0] + ":7", "hello", null, null, null, null, false);
        assertEquals(Long.valueOf(7), sent.first.get(0).getCseq());

        List<Message> inbox = MessageDao.getMessagesBySeq(bob[1], 0L, 0L, null, false, 0, 0).getMessageList();
        assertEquals(1, inbox.size());
        assertEquals(alice[0], inbox.get(0).getTopic());
        assertEquals("hello", inbox.get(0).getContent());
        assertEquals(sent.first.get(0).getSeq(), inbox.get(0).getSeq());
        assertTrue(MessageDao.getMessagesBySeq(bob[1], inbox.get(0).getSeq() + 1, 0L, null, false, 0, 0).getMessageList().isEmpty());
    }

    @Test
    public void groupMessageReachesMembersUntilTheyLeave() throws Exception {
        String[] alice = signUp("Alice");
        String[] bob = signUp("Bob");
        String[] carol = signUp("Carol");
        String[] keys = { alice[0], bob[0], carol[0] };
        Arrays.sort(keys);
        String gid = MessageDao.getGroupId(alice[1], "G" + String.join(",", keys));
        assertTrue(gid.startsWith("GID"));

        MessageDao.sendMsg(alice[1], gid + ":1", "hi all", null, null, null, null, false);
        assertEquals(gid, MessageDao.getMessagesBySeq(carol[1], 0L, 0L, null, false, 0, 0).getMessageList().get(0).getTopic());
        MessageDao.exitGroup(carol[1], gid);
        try {
            MessageDao.sendMsg(carol[1], gid + ":2", "bye", null, null, null, null, false);
            fail();
        } catch (AirHttpException e) {
            assertEquals("901", e.getErrorCode());
        }
        assertFalse(MessageDao.getGroupMembersAndTopicInfo(bob[1], gid).first.getGpkKey().contains(carol[0]));
    }

    @Test
    public void uploadedMediaIsDownloadedByThePeer() throws Exception {
        String[] alice = signUp("Alice");
        String[] bob = signUp("Bob");
        byte[] photo = new byte[3000];
        new java.util.Random(1).nextBytes(photo);
        File file = File.createTempFile("photo", ".jpg");
        Files.write(file.toPath(), photo);

        String key = MediaDao.uploadToMypeopleFarm(alice[1], "photo.jpg", "N", "image/jpeg", file.getPath(), null, null);
        assertTrue(key.startsWith("myp_moi:"));
        MessageDao.sendMsg(alice[1], bob[0] + ":1", "", key, "img", "photo.jpg", null, false);

        String attach = MessageDao.getMessagesBySeq(bob[1], 0L, 0L, null, false, 0, 0).getMessageList().get(0).getAttach();
        File copy = File.createTempFile("copy", ".jpg");
        assertTrue(MediaDao.download(bob[1], copy.getPath(), attach, "img", null));
        assertArrayEquals(photo, Files.readAllBytes(copy.toPath()));
        assertArrayEquals(photo, MediaDao.downloadThumbNail(bob[1], attach, "120", "120"));
    }

    @Test
    public void profileChangesAreSeenByOthers() throws Exception {
        String[] alice = signUp("Alice");
        String[] bob = signUp("Bob");
        File file = File.createTempFile("face", ".png");
        Files.write(file.toPath(), new byte[] { 1, 2, 3 });
        String key = MediaDao.uploadToMypeopleFarm(alice[1], "face.png", "Y", "image/png", file.getPath(), null, null);

        assertEquals(1, UserDao.setMyProfile(alice[1], "Alice B.", key, null, null));
        assertTrue(UserDao.setMyStatus(alice[1], "busy"));
        AirUser seen = UserDao.getProfile(bob[1], alice[0]).get(0);
        assertEquals("Alice B.", seen.getName());
        assertEquals("busy", seen.getStatus());
        assertEquals(key, seen.getPhotoUri());
    }
}
