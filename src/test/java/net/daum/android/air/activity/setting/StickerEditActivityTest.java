/*
 * Checks that sticker packs can be reordered by dragging: packs are seeded through the sticker
 * DAO, a long-press drag is played on StickerEditListView with raw touch events, and pausing the
 * activity stores the order, which is then read back from the DAO. The touch, long-click and pause
 * steps must come in that order for the drag to start, move and be stored.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.domain.AirStickerPack;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StickerEditActivityTest {

    /**
     * Both seeded packs get the same orders value, so the stored order between them is decided by
     * selectAllStickerPack, which lists the newer one first.
     */
    private static void addPack(String name, int orders) {
        AirStickerPack pack = new AirStickerPack();
        pack.setPack(name);
        pack.setTitle(name);
        pack.setOrders(orders);
        pack.setLocale("all");
        pack.setType(AirStickerPack.TYPE.NORMAL);
        AirStickerDao.getInstance().insertOrUpdate(pack);
    }

    private static void touch(View v, int action, float y) {
        // A touch event at x 10 and the given y, timed now; a y one pixel below a child's top
        // lands inside that row.
        v.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, y, 0));
    }

    /** A newly added pack comes first; dragging the lower pack above it saves the new order when the screen pauses. */
    @Test
    public void dragReordersPacks() throws Exception {
        addPack("older", 0);
        addPack("newer", 0);
        assertEquals("newer", AirStickerDao.getInstance().selectAllStickerPack().get(0).getPack());
        ActivityController<StickerEditActivity> c = Robolectric.buildActivity(StickerEditActivity.class).setup();
        StickerEditListView list = (StickerEditListView) c.get().findViewById(R.id.sticker_edit_list);
        // Draining the looper lets layout run so the list's children have positions.
        shadowOf(Looper.getMainLooper()).idle();
        // Pack rows are taken at children 2 and 1, the same position passed to the long-click
        // listener.
        View second = list.getChildAt(2);
        View first = list.getChildAt(1);
        // The DOWN event comes first so the list has the starting point when the drag begins.
        touch(list, MotionEvent.ACTION_DOWN, second.getTop() + 1);
        // Calls the listener directly instead of waiting for a long-press timeout.
        list.getOnItemLongClickListener().onItemLongClick(list, second, 2, 2);
        touch(list, MotionEvent.ACTION_MOVE, first.getTop() + 1);
        touch(list, MotionEvent.ACTION_UP, first.getTop() + 1);
        // The new order reaches the DAO only when the screen pauses.
        c.pause();

        ArrayList<AirStickerPack> packs = AirStickerDao.getInstance().selectAllStickerPack();
        assertEquals("older", packs.get(0).getPack());
        assertEquals("newer", packs.get(1).getPack());
    }
}
