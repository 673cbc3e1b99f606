/*
 * Robolectric tests of the chat's sticker, emoticon and charcon pickers and of keyword sticker
 * suggestions. Each test opens TalkActivity on Bob's chat, picks or types something, and waits for
 * the local store to hold the matching row with a positive server seq. Sign-up runs once: bobKey
 * is static and also serves as the done flag that @Before checks. Panel grid cells are built with
 * getView and tapped only once they have a click listener, which they gain after their image
 * loads. The emoticon tests also build the chat list's rows to check that an emoticon code shows
 * as an image span.
 */
package net.daum.android.air.activity.talk.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.function.Predicate;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirCharcon;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.repository.dao.AirMessageDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** The chat's sticker and emoticon tabs, filled from the bundled packs. */
@RunWith(RobolectricTestRunner.class)
public class TalkAttachPanelsTest {
    private static String bobKey;

    @Before
    public void signUp() throws Exception {
        // Comes before the guard so that every test, not only the first, runs with mounted
        // storage.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        if (bobKey != null) return;
        String bobPn = "+8201032000002";
        bobKey = TestAccounts.signUp(bobPn, "Bob").get("pkKey");
        AirPreferenceManager.getInstance().setCountryCode("+82");
        // Both the preferences and the locale manager get "+82" before the code request uses it.
        AirLocaleManager.getInstance().updateCountryFunctionCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01032000001", null, auth.getDeviceId(), false, false);
        String code = WasServer.shared().authCode("01032000001");
        auth.registMyPeople(code, "Alice", null, null);
        WasManager.getInstance().setEnablePendingMessage();
        assertTrue(auth.login());
    }

    private static ActivityController<TalkActivity> openChat() {
        Intent intent = new Intent();
        TalkActivity.setIntent(intent, AirApplication.getInstance(), bobKey, bobKey, true, null);
        ActivityController<TalkActivity> c = Robolectric.buildActivity(TalkActivity.class, intent).setup();
        // Robolectric leaves the window hidden; the message box suggests only in a shown window
        c.get().getWindow().getDecorView().getViewRootImpl().dispatchAppVisibility(true);
        // Runs the work the setup and the visibility change posted, so the screen is settled when
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return c;
    }

    /** Opens the chat with Bob and its sticker/emoticon popup on the given tab button. */
    private static TalkActivity openTab(int tabButton) {
        ActivityController<TalkActivity> c = openChat();
        TalkActivity a = c.get();
        // The content button opens the popup; only then does the tab button exist to be clicked.
        a.findViewById(R.id.contentButton).performClick();
        a.findViewById(tabButton).performClick();
        c.windowFocusChanged(true);
        return a;
    }

    /** Cell of a panel grid; it takes taps once its image is read from the assets. */
    private static View loadedCell(GridView grid, int position) throws Exception {
        // A null convertView makes the adapter build a new cell, which is not attached to the
        // grid.
        View cell = grid.getAdapter().getView(position, null, grid);
        // The click listener is set once the asset image has loaded, so tapping earlier would do
        // nothing.
        await(cell::hasOnClickListeners);
        return cell;
    }

    /** The sent row of the chat with Bob that matches, once the server took it. */
    private static AirMessage sent(Predicate<AirMessage> which) {
        // Walks every row of Bob's chat; a positive seq marks a row the server accepted.
        for (AirMessage m : AirMessageDao.getInstance().selectByGid(bobKey)) {
            if (which.test(m) && m.getSeq() > 0) return m;
        }
        // Null makes the caller's await poll again.
        return null;
    }

    /** The bundled sticker packs are in the sticker tab from the first start; a sticker from one goes out. */
    @Test
    public void sendsABundledSticker() throws Exception {
        TalkActivity a = openTab(R.id.stickerButton);
        View panel = a.findViewById(R.id.tabSticker);
        ViewGroup packs = (ViewGroup) panel.findViewById(R.id.theme_list_layout);
        // recent stickers, the two bundled packs, edit, download
        assertEquals(5, packs.getChildCount());
        assertEquals("ariel", packs.getChildAt(1).getTag());
        assertEquals("abbie", packs.getChildAt(2).getTag());
        // Opens the second bundled pack, whose grid holds two stickers.
        packs.getChildAt(2).performClick();
        GridView grid = (GridView) panel.findViewById(R.id.item_list_view);
        assertEquals(2, grid.getAdapter().getCount());
        loadedCell(grid, 0).performClick();
        // The quotes make the match the whole image name inside the metadata, not a longer name
        // containing it.
        await(() -> sent(m -> m.getAttachMetadata() != null && m.getAttachMetadata().contains("\"abbie_yes.png\"")) != null);
    }

    /** Typing a bundled sticker's keyword suggests it; a tap sends it. */
    @Test
    public void suggestsAStickerByKeyword() throws Exception {
        TalkActivity a = openChat().get();
        // Set after the chat opens but before typing, so the text watcher sees it enabled.
        AirPreferenceManager.getInstance().setSuggestStickerEnable(true);
        ((EditText) a.findViewById(R.id.messageEditBox)).getText().append("hello");
        // A one-slot array lets the lambda keep the found view, since captured locals must be
        // effectively final.
        GridView[] panel = new GridView[1];
        await(() -> (panel[0] = (GridView) a.findViewById(R.id.suggest_panel)) != null
                && panel[0].getVisibility() == View.VISIBLE && panel[0].getAdapter().getCount() == 1);
        assertEquals("ariel_hi.png", ((AirSticker) panel[0].getAdapter().getItem(0)).getImage());
        loadedCell(panel[0], 0).performClick();
        await(() -> sent(m -> m.getAttachMetadata() != null && m.getAttachMetadata().contains("\"ariel_hi.png\"")) != null);
    }

    /** The emoticon tab lists the bundled packs and the charcons; the picked ones go out in one message, the emoticon shown as an image. */
    @Test
    public void sendsAnEmoticonAndACharcon() throws Exception {
        TalkActivity a = openTab(R.id.emoticonCharconButton);
        View panel = a.findViewById(R.id.tabCon);
        ViewGroup packs = (ViewGroup) panel.findViewById(R.id.theme_list_layout);
        // the two packs, then the charcon tab
        assertEquals(3, packs.getChildCount());
        GridView emoticons = (GridView) panel.findViewById(R.id.emoticon_item_list_view);
        // Before a pack is chosen the emoticon grid holds three items; picking the first pack
        // leaves its two.
        assertEquals(3, emoticons.getAdapter().getCount());
        packs.getChildAt(1).performClick();
        assertEquals(2, emoticons.getAdapter().getCount());
        // Tapping an emoticon cell writes its code into the message box instead of sending.
        loadedCell(emoticons, 0).performClick();

        // The third child is the charcon tab, which swaps the emoticon grid for the charcon grid.
        packs.getChildAt(2).performClick();
        GridView charcons = (GridView) panel.findViewById(R.id.charcon_item_list_view);
        assertEquals(View.VISIBLE, charcons.getVisibility());
        // the bundled charcons in their order, then "add" and "manage"
        assertEquals(6, charcons.getAdapter().getCount());
        assertEquals("(^_^)", ((AirCharcon) charcons.getAdapter().getItem(0)).getContent());
        // The tapped charcon is appended after the emoticon code already in the box.
        charcons.getAdapter().getView(0, null, charcons).performClick();

        EditText box = (EditText) a.findViewById(R.id.messageEditBox);
        // "/love/" from the emoticon followed by "(^_^)" from the charcon, in tap order.
        assertEquals("/love/(^_^)", box.getText().toString());
        a.findViewById(R.id.sendButton).performClick();
        await(() -> sent(m -> "/love/(^_^)".equals(m.getContent())) != null);

        ListView list = a.getUI().getListView();
        // Builds each row of the chat list and looks for the sent text; it holds once that row has
        // exactly one ImageSpan, the emoticon, with the charcon left as text.
        await(() -> {
            Adapter adapter = list.getAdapter();
            for (int i = 0; i < adapter.getCount(); i++) {
                TextView text = (TextView) adapter.getView(i, null, list).findViewById(R.id.toTextContentField);
                // Rows whose text is not yet Spanned are passed over, so the wait goes on until
                // the images are applied.
                if (text != null && text.getText() instanceof Spanned && "/love/(^_^)".equals(text.getText().toString())) {
                    Spanned s = (Spanned) text.getText();
                    return s.getSpans(0, s.length(), ImageSpan.class).length == 1;
                }
            }
            return false;
        });
    }

    /** An emoticon typed right after two slashes ("//" then "/love/") is still shown as an image. */
    @Test
    public void showsAnEmoticonAfterTwoSlashes() throws Exception {
        TalkActivity a = openChat().get();
        ((EditText) a.findViewById(R.id.messageEditBox)).setText("see ///love/");
        a.findViewById(R.id.sendButton).performClick();
        await(() -> sent(m -> "see ///love/".equals(m.getContent())) != null);

        ListView list = a.getUI().getListView();
        await(() -> {
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                TextView text = (TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.toTextContentField);
                // The first row with this text decides: false when it has no single ImageSpan,
                // which makes await try again.
                if (text != null && "see ///love/".equals(text.getText().toString())) {
                    return text.getText() instanceof Spanned
                            && ((Spanned) text.getText()).getSpans(0, text.length(), ImageSpan.class).length == 1;
                }
            }
            return false;
        });
    }
}
