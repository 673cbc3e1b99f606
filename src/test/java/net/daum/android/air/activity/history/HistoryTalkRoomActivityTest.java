/*
 * Checks the history screens against messages written straight into the local message table
 * through store. The first test fills one room with a type-1, a type-6 and a text message, adds a
 * type-1 message in another room, and opens the room's history screen for that room's GID. It
 * expects one entry in the image grid and one in the file list. The second test stores a
 * 100-day-old and a one-minute-old message, picks the optimization row in the history list,
 * confirms the popup with RESULT_OK and waits until only the old message is gone.
 */
package net.daum.android.air.activity.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static net.daum.android.air.application.TestWaits.await;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.text.format.DateUtils;
import android.widget.GridView;
import android.widget.ListView;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.setting.SettingsItem;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.repository.dao.AirMessageDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

/** One room's photos and files; freeing space by deleting old messages. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTalkRoomActivityTest {

    /**
     * Writes one received message with the given attach type into the message DAO, its sender set
     * to the room's GID. Its send time is in whole seconds: with ageSeconds 60 it is the current
     * epoch second minus 60, stored as a decimal string.
     */
    private static void store(String gid, long seq, int attachType, long ageSeconds) {
        AirMessage m = new AirMessage();
        m.setGid(gid);
        m.setSeq(seq);
        m.setPseq(AirMessage.PSEQ_INVALID);
        m.setSenderPkKey(gid);
        m.setSendFlag(AirMessage.SEND_FLAG_RECEIVED);
        m.setAttachType(attachType);
        m.setAttachMetadata("myp_moi:" + seq);
        m.setContent("");
        m.setSendAt(String.valueOf(System.currentTimeMillis() / 1000 - ageSeconds));
        AirMessageDao.getInstance().safeInsertBySeq(m);
    }

    @Test
    public void roomHistoryListsItsPicturesAndFiles() throws Exception {
        AirPreferenceManager.getInstance().setPkKey("PU_me");
        // Seq 21 should be the grid's only picture and seq 22 the list's only file; seq 23 and seq
        // 24 must be left out of both.
        store("PU_friend", 21, 1, 60);
        store("PU_friend", 22, 6, 120);
        store("PU_friend", 23, 0, 180); // text: neither
        store("PU_other", 24, 1, 60); // another room

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryTalkRoomActivity.class).putExtra("GID", "PU_friend");
        // setup() takes the activity through create, start and resume, with the GID extra naming
        // the room to show.
        HistoryTalkRoomActivity history = Robolectric.buildActivity(HistoryTalkRoomActivity.class, intent).setup().get();
        GridView pictures = history.findViewById(R.id.historyImageGrid);
        ListView files = history.findViewById(R.id.historyFileList);
        // The grid's adapter is in place only once loading is done, so the test waits for it
        // before counting.
        await(() -> pictures.getAdapter() != null);
        assertEquals(1, pictures.getAdapter().getCount());
        assertEquals(1, files.getAdapter().getCount());
        // The file list's single item must be the type-6 message, seq 22.
        assertEquals(22L, ((AirMessage) files.getAdapter().getItem(0)).getSeq().longValue());
    }

    @Test
    public void optimizationDeletesMessagesOlderThanNinetyDays() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Seq 31 is 100 days old: DAY_IN_MILLIS / 1000 is 86,400 seconds, so 100 days gives
        // 8,640,000 seconds, past the ninety-day limit; seq 32 is one minute old.
        store("PU_third", 31, 0, 100 * DateUtils.DAY_IN_MILLIS / 1000);
        store("PU_third", 32, 0, 60);

        HistoryActivity history = Robolectric.buildActivity(HistoryActivity.class).setup().get();
        ListView list = history.findViewById(R.id.historyListView);
        String title = history.getString(R.string.settings_menu_message_optimization);
        // Walks the history list from position 0 until it reaches the SettingsItem whose title is
        // the optimization string.
        int at = 0;
        while (!(list.getAdapter().getItem(at) instanceof SettingsItem && title.equals(((SettingsItem) list.getAdapter().getItem(at)).getTitle()))) at++;
        shadowOf(list).performItemClick(at);
        // Clicking the row first asks for confirmation: a MessagePopup is started for a result
        // before anything is deleted.
        ShadowActivity.IntentForResult ask = shadowOf(history).getNextStartedActivityForResult();
        assertEquals(MessagePopup.class.getName(), ask.intent.getComponent().getClassName());
        // RESULT_OK plays the user confirming; the deletion completes later, hence the wait until
        // seq 31 is gone.
        shadowOf(history).receiveResult(ask.intent, Activity.RESULT_OK, null);
        await(() -> AirMessageDao.getInstance().selectBySeq("PU_third", 31) == null);
        // The recent message must survive the optimization.
        assertNotNull(AirMessageDao.getInstance().selectBySeq("PU_third", 32));
        assertNull(AirMessageDao.getInstance().selectBySeq("PU_third", 31));
    }
}
