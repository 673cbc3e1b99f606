/*
 * Checks how chat text becomes links and what happens when they are used. registerUsers sets up
 * Bob and this device's user once per class. A test either has Bob send a message or types into
 * the chat. The intents the chat starts are then fed to wrapper, which runs
 * LinkifyWrappingActivity on them, so the test can see where that activity forwards each link.
 */
package net.daum.android.air.activity.talk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.register.DaumIdLoginActivity;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MessageDao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.application.TestAccounts;

/** Links in a friend's message and the web search from the message panel. */
@RunWith(RobolectricTestRunner.class)
public class MessageLinksTest {
    private static String bobKey, bobCookie, myKey;

    @Before
    public void registerUsers() throws Exception {
        // Registration happens once per class; later runs of this method return here.
        if (myKey != null) return;
        String bobPn = "+8201037000002";
        HashMap<String, String> bob = TestAccounts.signUp(bobPn, "Bob");
        bobKey = bob.get("pkKey");
        bobCookie = AuthDao.login(bobPn, bob.get("pin"), null, null, null).get("Cookie");
        AirPreferenceManager.getInstance().setCountryCode("+82");
        // Sets the country-dependent functions for +82 as well as the country code.
        AirLocaleManager.getInstance().updateCountryFunctionCode("+82");
        AirAuthManager auth = AirAuthManager.getInstance();
        auth.requestAuthNumber("+82", "01037000001", null, auth.getDeviceId(), false, false);
        auth.registMyPeople(WasServer.shared().authCode("01037000001"), "Alice", null, null);
        assertTrue(auth.login());
        myKey = AirPreferenceManager.getInstance().getPkKey();
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // About 30 s: 600 rounds, each advancing the looper clock by 50 ms and sleeping 50 ms for
        // background threads.
        for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(done.getAsBoolean());
    }

    private static TalkActivity openChat() {
        Intent intent = new Intent();
        TalkActivity.setIntent(intent, AirApplication.getInstance(), bobKey, bobKey, true, null);
        return Robolectric.buildActivity(TalkActivity.class, intent).setup().get();
    }

    /** Runs LinkifyWrappingActivity for a link the chat started, as the system resolves it. */
    private static LinkifyWrappingActivity wrapper(Intent link) {
        // setClass points the link intent at LinkifyWrappingActivity while keeping its
        // custom-scheme data, as resolving that scheme would.
        return Robolectric.buildActivity(LinkifyWrappingActivity.class, link.setClass(AirApplication.getInstance(), LinkifyWrappingActivity.class)).setup().get();
    }

    @Test
    public void linksInAMessageOpenTheBrowserOrTheNumberMenu() throws Exception {
        // One web address and one phone number, so the row should carry exactly two URLSpans.
        MessageDao.sendMsg(bobCookie, myKey + ":1", "look at http://www.example.org/a or call 02-555-1234", null, null, null, null, false);
        WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTaskForDaumOn();
        TalkActivity chat = openChat();
        TalkAdapter adapter = chat.getUI().getAdapter();
        // String.valueOf guards against a null content, which would otherwise throw in startsWith.
        await(() -> adapter.getCount() > 0 && adapter.getTalkContents().stream().anyMatch(m -> String.valueOf(m.getContent()).startsWith("look at")));
        TextView text = adapter.getView(adapter.getCount() - 1, null, chat.getUI().getListView()).findViewById(R.id.fromTextContentField);
        URLSpan[] links = ((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class);
        assertEquals(2, links.length);

        links[0].onClick(text);
        Intent web = shadowOf(chat).getNextStartedActivity();
        assertEquals("myplnk://browse?http://www.example.org/a", web.getDataString());
        LinkifyWrappingActivity w = wrapper(web);
        Intent browser = shadowOf(w).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://www.example.org/a", browser.getDataString());
        assertTrue(w.isFinishing());

        // The second span, the number, goes through the wrapper to a CustomContextMenu titled with
        // the digits alone: 02-555-1234 becomes 025551234.
        links[1].onClick(text);
        LinkifyWrappingActivity p = wrapper(shadowOf(chat).getNextStartedActivity());
        Intent menu = shadowOf(p).getNextStartedActivityForResult().intent;
        assertEquals(CustomContextMenu.class.getName(), menu.getComponent().getClassName());
        assertEquals("025551234", menu.getStringExtra("context_menu_title"));
    }

    @Test
    public void searchButtonSearchesTheTypedWords() {
        // Enabled before the chat opens, since the test relies on the search button acting.
        AirPreferenceManager.getInstance().setMobileWebSearchEnable(true);
        TalkActivity chat = openChat();
        EditText box = chat.findViewById(R.id.messageEditBox);
        box.setText("hello world");
        chat.findViewById(R.id.searchButton).performClick();
        Intent search = shadowOf(chat).getNextStartedActivity();
        assertEquals(LinkifyWrappingActivity.class.getName(), search.getComponent().getClassName());
        // The typed words reach the query URL-encoded, so hello world becomes q=hello+world. The
        // URL is the assertion's message, so a failure shows the address.
        assertTrue(search.getStringExtra("webview_url"), search.getStringExtra("webview_url").endsWith("/search?q=hello+world"));
        assertEquals(chat.getString(R.string.title_daum), search.getStringExtra("webview_title"));
        // Searching empties the edit box.
        assertEquals("", box.getText().toString());

        // the search page needs the portal login, which this user has not made: the login page opens
        LinkifyWrappingActivity w = wrapper(search);
        // The wrapper starts the login screen for a result and finishes itself.
        assertEquals(DaumIdLoginActivity.class.getName(), shadowOf(w).getNextStartedActivityForResult().intent.getComponent().getClassName());
        assertTrue(w.isFinishing());
    }

    @Test
    public void anEmailLinkInAMessageOpensMailToTheAddress() {
        // the link a chat message makes of an address (AirCustomSchemeManager.addLinkfy)
        LinkifyWrappingActivity w = wrapper(new Intent(Intent.ACTION_VIEW, Uri.parse("myplnk://email?bob@example.org")));
        assertEquals("mailto:bob@example.org", shadowOf(w).getNextStartedActivity().getDataString());
    }
}
