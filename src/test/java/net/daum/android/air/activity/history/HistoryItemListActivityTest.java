/*
 * Fills the local message table with attachment messages and checks the picture history screen
 * built on it. It covers the per-category counts, the tabs that split the list by direction, the
 * gallery opened from a row, and how deleting a picture rewrites the chat's summary. store builds
 * each row with a chosen age, and shownAfterLoading waits for the list's asynchronous load.
 */
package net.daum.android.air.activity.history;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.text.format.DateUtils;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.activity.history.categories.ImageHistoryCategory;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Media history over the message table, and the picture gallery it opens. */
@RunWith(RobolectricTestRunner.class)
public class HistoryItemListActivityTest {

    private static void store(long seq, int attachType, boolean mine, long ageSeconds) {
        // Rows default to the friend's chat.
        store("PU_friend", seq, attachType, mine, ageSeconds);
    }

    private static void store(String gid, long seq, int attachType, boolean mine, long ageSeconds) {
        AirMessage m = new AirMessage();
        m.setGid(gid);
        m.setSeq(seq);
        m.setPseq(AirMessage.PSEQ_INVALID);
        // mine sets both the sender key and the send flag, so a row is consistently either sent or
        // received.
        m.setSenderPkKey(mine ? "PU_me" : "PU_friend");
        m.setSendFlag(mine ? AirMessage.SEND_FLAG_SENT : AirMessage.SEND_FLAG_RECEIVED);
        m.setAttachType(attachType);
        m.setAttachMetadata("myp_moi:" + seq);
        m.setContent("");
        // sendAt is the current time in seconds minus ageSeconds, so a larger age means an older
        // message.
        m.setSendAt(String.valueOf(System.currentTimeMillis() / 1000 - ageSeconds));
        AirMessageDao.getInstance().safeInsertBySeq(m);
    }

    private static int shownAfterLoading(ListView list) throws InterruptedException {
        // Polls up to 600 × 50 ms, about 30 s, idling the main looper until any row shows; returns
        // 0 if none ever does.
        for (int i = 0; i < 600 && list.getAdapter().getCount() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        return list.getAdapter().getCount();
    }

    @Test
    public void listsPicturesByDirectionAndOpensThemInTheGallery() throws Exception {
        // The own key must match the sender key that store uses for mine rows.
        AirPreferenceManager.getInstance().setPkKey("PU_me");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store(11, 1, false, 60);
        store(12, 1001, false, 120);
        store(13, 1, true, 180);
        store(14, 5, true, 240); // a location: not a picture
        // DateUtils.YEAR_IN_MILLIS / 1000 is 31,536,000 seconds, so this picture is about a year
        // old.
        store(15, 1, false, DateUtils.YEAR_IN_MILLIS / 1000); // gone from the server and never saved here

        ArrayList<HistoryCategory> categories = HistoryManager.getInstance().getHistoryCategories();
        HistoryManager.getInstance().getItemCount(categories);
        // Four is every stored row except seq 14, the only one of type 5; the category at index 3
        // counts one.
        assertEquals(4, categories.get(1).getItemCount());
        assertEquals(1, categories.get(3).getItemCount());

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HistoryItemListActivity.invokeActivity(host, new ImageHistoryCategory());
        HistoryItemListActivity history = Robolectric.buildActivity(HistoryItemListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.historyItemListView);
        assertEquals(4, shownAfterLoading(list));
        history.findViewById(R.id.middleTabButton).performClick();
        // The middle tab leaves 3 rows and the right tab 1, matching the three received rows (11,
        // 12, 15) and the one sent row (13).
        assertEquals(3, list.getAdapter().getCount());
        history.findViewById(R.id.rightTabButton).performClick();
        assertEquals(1, list.getAdapter().getCount());

        history.findViewById(R.id.leftTabButton).performClick();
        // Back on the left tab with all four rows showing, the second row is opened.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(history).getNextStartedActivity();
        assertEquals(ImageGalleryActivity.class.getName(), open.getComponent().getClassName());
        ImageGalleryActivity gallery = Robolectric.buildActivity(ImageGalleryActivity.class, open).setup().get();
        TextView navi = gallery.findViewById(R.id.naviText);
        // The gallery sets its "n / m" text after loading, so the test polls for the slash.
        for (int i = 0; i < 600 && !navi.getText().toString().contains("/"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // the old picture that is neither here nor on the server is left out
        assertEquals("2 / 3", navi.getText().toString());
    }

    @Test
    public void deletingTheLastPictureMovesTheChatSummaryToTheMessageBefore() throws Exception {
        AirPreferenceManager.getInstance().setPkKey("PU_me");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        store("PU_other", 21, 5, false, 120); // a location, with no text
        store("PU_other", 22, 1, false, 60);
        AirTopic topic = AirTopic.createEmptyTopic("PU_other", "PU_other", null, null, null, null);
        // The chat's summary points at seq 22 with one unread message, the state the deletion must
        // rewrite.
        topic.setLastChatSeq(22L);
        topic.setUnreadCount(1);
        AirTopicDao.getInstance().insert(topic);

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        HistoryItemListActivity.invokeActivity(host, new ImageHistoryCategory());
        HistoryItemListActivity history = Robolectric.buildActivity(HistoryItemListActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        ListView list = history.findViewById(R.id.historyItemListView);
        // The list may hold rows left by other tests, so the picture's position is found by its
        // seq.
        int shown = shownAfterLoading(list), picture = 0;
        while (((AirMessage) list.getAdapter().getItem(picture)).getSeq() != 22L) picture++;
        // long-press, then "delete" in the context menu
        list.getOnItemLongClickListener().onItemLongClick(list, null, picture, 0);
        Intent menu = shadowOf(history).getNextStartedActivityForResult().intent;
        // Menu id 42 goes back with LIST_POSITION, which tells the screen the row the chosen item
        // applies to.
        shadowOf(history).receiveResult(menu, Activity.RESULT_OK,
                new Intent().putExtra("context_menu_selected_id", 42).putExtra("LIST_POSITION", picture));
        // Waits until exactly one row is gone.
        for (int i = 0; i < 600 && list.getAdapter().getCount() != shown - 1; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // the chat list's summary now names the location before, and the unread one is gone
        AirTopic after = AirTopicDao.getInstance().selectByGid("PU_other");
        // Runs before the asserts, so seq 21 is removed even when they fail.
        AirMessageDao.getInstance().deleteBySeq("PU_other", 21L); // the message table outlives the test
        assertEquals(21L, after.getLastChatSeq().longValue());
        assertEquals(0, after.getUnreadCount().intValue());
    }
}
