/*
 * Tests the my-sticker screens. MyStickerRegistActivity is opened the way another app would open
 * it, with a zip of PNGs and an info.json, either to register a pack (type r) or to send it as a
 * present (type p). MyStickerDownloadListActivity and MyStickerInfoActivity handle a present
 * received from another account, and MyStickerEditActivity deletes a pack. Bob's key and cookie
 * and my key are static and filled once by the @Before method, so every test shares one pair of
 * accounts. The png and zip helpers write under external storage, and localPack finds a pack by
 * name through AirMyStickerManager.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirMyStickerDownloadInfo;
import net.daum.android.air.domain.AirMyStickerPack;
import net.daum.android.air.domain.Message;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMyStickerDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** My stickers: packs made by the external sticker-maker app, presents between friends. */
@RunWith(RobolectricTestRunner.class)
public class MyStickerRegistActivityTest {
    /**
     * Static so they persist across test instances; myKey being non-null marks that sign-up is
     * done.
     */
    private static String bobKey, bobCookie, myKey;

    @Before
    public void registerUsers() throws Exception {
        // Set on every test, before the early return, because the helpers write under external
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Sign-up runs once per class, and later tests reuse the keys.
        if (myKey != null) return;
        HashMap<String, String> bob = TestAccounts.signUp("+8201032000002", "Bob");
        bobKey = bob.get("pkKey");
        bobCookie = AuthDao.login("+8201032000002", bob.get("pin"), null, null, null).get("Cookie");
        AirAuthManager auth = AirAuthManager.getInstance();
        // The device account registers through AirAuthManager, while Bob exists only on the server
        // with a cookie.
        auth.requestAuthNumber(null, "+8201032000001", null, null, false, false);
        auth.registMyPeople(WasServer.shared().authCode("+8201032000001"), "Alice", null, null);
        assertTrue(auth.login());
        myKey = AirPreferenceManager.getInstance().getPkKey();
    }

    private static File png(String name) throws Exception {
        BufferedImage img = new BufferedImage(40, 40, BufferedImage.TYPE_INT_RGB);
        // One pixel set from the name's hash makes each image's bytes differ by name.
        img.setRGB(1, 1, name.hashCode());
        File f = new File(Environment.getExternalStorageDirectory(), name);
        ImageIO.write(img, "png", f);
        return f;
    }

    /** A zip as the sticker-maker app shares it: info.json naming the pack and its images. */
    private static String zip(String pack, String... images) throws Exception {
        // The representative index defaults to 0.
        return zip(pack, 0, images);
    }

    private static String zip(String pack, int rep, String... images) throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), pack + ".zip");
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            StringBuilder stickers = new StringBuilder();
            for (String image : images) {
                // Builds the comma-separated sticker entries while writing each image into the zip
                // under its own name.
                stickers.append(stickers.length() > 0 ? "," : "").append("{\"name\":\"").append(image).append("\",\"frame_count\":1}");
                z.putNextEntry(new ZipEntry(image));
                z.write(java.nio.file.Files.readAllBytes(png(image).toPath()));
            }
            z.putNextEntry(new ZipEntry("info.json"));
            // info.json is written last and names the pack, the representative index and each
            // sticker with one frame.
            z.write(("{\"generator\":{\"scheme\":\"r\"},\"data\":{\"pack_name\":\"" + pack + "\",\"rep_sticker_idx\":" + rep + ",\"stickers\":["
                    + stickers + "]}}").getBytes("UTF-8"));
        }
        return f.getPath();
    }

    /** Opens the register screen as the sticker-maker app does: from another app, which the system lets in only if exported. */
    private static MyStickerRegistActivity openShared(String zip, String type) throws Exception {
        Intent intent = new Intent().setClassName("net.daum.android.air", MyStickerRegistActivity.class.getName()).putExtra("FILE_PATH", zip)
                .putExtra("FILE_TYPE", type).putExtra("GPKKEY", bobKey);
        // Resolving the explicit intent and asserting exported checks that other apps are allowed
        // to start the screen.
        assertTrue(AirApplication.getInstance().getPackageManager().resolveActivity(intent, 0).activityInfo.exported);
        MyStickerRegistActivity a = Robolectric.buildActivity(MyStickerRegistActivity.class, intent).setup().get();
        // The screen is taken as ready once its button panel turns visible.
        await(() -> a.findViewById(R.id.buttonCommandPannel).getVisibility() == View.VISIBLE);
        return a;
    }

    private static AirMyStickerPack localPack(String name) {
        try {
            ArrayList<AirMyStickerPack> all = AirMyStickerManager.getInstance().getAllMyStickerPack();
            // Returns null when there are no packs or no name matches. A thrown exception becomes
            // AssertionError, so the lambdas passed to await can call this method.
            if (all != null) for (AirMyStickerPack p : all) if (name.equals(p.getPackName())) return p;
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Registers a pack of two stickers through the register screen. */
    private static AirMyStickerPack register(String name) throws Exception {
        MyStickerRegistActivity a = openShared(zip(name, name + "1.png", name + "2.png"), "r");
        // The name field starts with the pack name from info.json.
        assertEquals(name, ((ClearableEditText) a.findViewById(R.id.editText)).getText().toString());
        a.findViewById(R.id.okButton).performClick();
        // Waits until the pack is stored locally, then idles so the completion view is shown.
        await(() -> localPack(name) != null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.findViewById(R.id.complete_lauout).getVisibility());
        return localPack(name);
    }

    /** A pack shared by the sticker-maker app is uploaded, registered on the server and kept with its images. */
    @Test
    public void registersAPackFromTheStickerMaker() throws Exception {
        AirMyStickerPack pack = register("Cats");
        assertEquals(2, pack.getStickerList().size());
        for (AirMySticker s : pack.getStickerList()) assertTrue(new File(s.getThumbPath()).length() > 0);

        // The pack is fetched back from the server by its id and must match the local sticker
        // list.
        AirMyStickerPack onServer = AirMyStickerManager.getMystickerDownloadPack(pack.getPackId());
        assertEquals("Cats", onServer.getPackName());
        assertEquals(pack.getStickerList(), onServer.getStickerList());
    }

    /** A pack whose info.json names a representative past its stickers opens with the first one. */
    @Test
    public void opensAPackWithARepresentativePastItsStickers() throws Exception {
        // rep 2 is past the last index, 1, yet the screen must still open and fill in the name.
        MyStickerRegistActivity a = openShared(zip("Bees", 2, "Bees1.png", "Bees2.png"), "r");
        assertEquals("Bees", ((ClearableEditText) a.findViewById(R.id.editText)).getText().toString());
    }

    /** Stickers from the maker app sent as a present arrive in the friend's chat as a present message. */
    @Test
    public void presentsStickersToAFriend() throws Exception {
        MyStickerRegistActivity a = openShared(zip("Owls", "Owls1.png", "Owls2.png"), "p");
        ((ClearableEditText) a.findViewById(R.id.present_text)).setText("for you");
        a.findViewById(R.id.okButton).performClick();
        await(a::isFinishing);

        Message present = null;
        for (Message m : MessageDao.getMessagesBySeq(bobCookie, 0L, 0L, null, false, 0, 0).getMessageList()) {
            // The last present message in the list wins, since other tests in the class also send
            // presents to Bob.
            if ("myg".equals(m.getAttachType())) present = m;
        }
        assertNotNull(present);
        assertEquals(myKey, present.getTopic());
        // The attachment JSON must carry the typed text and a count of 2 stickers.
        assertTrue(present.getAttach(), present.getAttach().contains("\"presentMsg\":\"for you\"") && present.getAttach().contains("\"count\":2"));
    }

    /** An emoji pasted into the present text when 3 to 5 of its 800 bytes are left is dropped whole, not cut in half. */
    @Test
    public void presentTextDropsAnEmojiThatDoesNotFit() throws Exception {
        MyStickerRegistActivity a = openShared(zip("Moths", "Moths1.png", "Moths2.png"), "p");
        StringBuilder text = new StringBuilder();
        // 797 one-byte characters leave 3 of the 800 bytes. The emoji is a surrogate pair that
        // takes 4 bytes in UTF-8, so it does not fit and is dropped whole.
        for (int i = 0; i < 797; i++) text.append('a');
        String fits = text.toString();
        ClearableEditText present = (ClearableEditText) a.findViewById(R.id.present_text);
        present.setText(fits + "\uD83D\uDE00");
        assertEquals(fits, present.getText().toString());
        a.findViewById(R.id.okButton).performClick();
        await(a::isFinishing);

        Message sent = null;
        for (Message m : MessageDao.getMessagesBySeq(bobCookie, 0L, 0L, null, false, 0, 0).getMessageList()) {
            // Matched by attach type and the run of a's, so presents with other text are skipped.
            if ("myg".equals(m.getAttachType()) && m.getAttach().contains("aaaa")) sent = m;
        }
        assertNotNull(sent);
        assertTrue(sent.getAttach(), sent.getAttach().contains("\"presentMsg\":\"" + fits + "\""));
    }

    /** A friend's present shows in the received list, opens with its images and is added to my stickers; the list's button opens the maker app. */
    @Test
    public void downloadsAReceivedPresent() throws Exception {
        // Bob's phone presents two stickers he uploaded, with the same code and his session
        ArrayList<AirMySticker> stickers = new ArrayList<AirMySticker>();
        for (String name : new String[] { "Dogs1.png", "Dogs2.png" }) {
            AirMySticker s = new AirMySticker();
            // Each image is uploaded with Bob's cookie, and the returned value becomes the
            // sticker's image.
            s.setImage(MediaDao.uploadToMypeopleFarm(bobCookie, name, "Y", "application/octet-stream", png(name).getPath(), null, null));
            s.setCount(1);
            s.setType(2);
            s.setDownloadable(1);
            stickers.add(s);
        }
        // Bob's cookie is stored for the present call and the original cookie is restored right
        // after it.
        String mine = AirPreferenceManager.getInstance().getCookie();
        AirPreferenceManager.getInstance().setCookie(bobCookie);
        AirMyStickerManager.presentMysticker("Dogs", stickers.get(0).getImage(), myKey, "woof", stickers);
        AirPreferenceManager.getInstance().setCookie(mine);

        MyStickerDownloadListActivity list = Robolectric.buildActivity(MyStickerDownloadListActivity.class).setup().get();
        list.findViewById(R.id.gotoMystickerButton).performClick();
        assertEquals("mysticker://open", shadowOf(list).getNextStartedActivityForResult().intent.getDataString());
        GridView grid = (GridView) list.findViewById(R.id.item_list_view);
        // Exactly one received present is expected in the list.
        await(() -> grid.getAdapter().getCount() == 1);
        AirMyStickerDownloadInfo item = (AirMyStickerDownloadInfo) grid.getAdapter().getItem(0);
        assertEquals("Bob", item.getRegUser());
        // The present is not yet among my stickers.
        assertEquals(false, item.isExist());
        // Clicking the inflated cell starts the info screen for a result, and the loop waits for
        // it.
        grid.getAdapter().getView(0, null, grid).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult open = null;
        for (int i = 0; i < 600 && (open = shadowOf(list).getNextStartedActivityForResult()) == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(MyStickerInfoActivity.class.getName(), open.intent.getComponent().getClassName());

        MyStickerInfoActivity info = Robolectric.buildActivity(MyStickerInfoActivity.class, open.intent).setup().get();
        // The title shows once the pack's info has loaded.
        await(() -> "Dogs".equals(((TextView) info.findViewById(R.id.title_text)).getText().toString()));
        info.findViewById(R.id.download_btn).performClick();
        await(info::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(info).getResultCode());
        AirMyStickerPack pack = localPack("Dogs");
        // The downloaded stickers must equal the ones presented.
        assertEquals(stickers, pack.getStickerList());
        for (AirMySticker s : pack.getStickerList()) assertTrue(new File(s.getThumbPath()).length() > 0);
    }

    /** Deleting a pack on the edit screen, once confirmed, removes it from my stickers. */
    @Test
    public void deletesAPack() throws Exception {
        AirMyStickerPack pack = register("Birds");
        MyStickerEditActivity edit = Robolectric.buildActivity(MyStickerEditActivity.class).setup().get();
        ListView list = (ListView) edit.findViewById(R.id.sticker_edit_list);
        // The search starts at row 1, skipping row 0, and walks down until the row with the new
        // pack's id.
        int at = 1;
        while (!pack.getPackId().equals(((AirMyStickerPack) list.getAdapter().getItem(at)).getPackId())) at++;
        list.getAdapter().getView(at, null, list).findViewById(R.id.delete_button).performClick();
        // Delete opens a confirmation for a result, and answering RESULT_OK carries out the
        // delete.
        Intent confirm = shadowOf(edit).getNextStartedActivityForResult().intent;
        shadowOf(edit).receiveResult(confirm, Activity.RESULT_OK, new Intent());
        await(() -> localPack("Birds") == null);
        // Neither the manager's list nor the DAO lookup by id may still hold the pack.
        assertNull(AirMyStickerDao.getInstance().selectMyStickerPackByPackId(pack.getPackId()));
    }
}
