/*
 * Registers a minimal contacts provider and switches contact sync on from the settings list. It
 * then checks that stopping the screen writes the options: the system account is activated and the
 * item flag is stored.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ContactSyncSettingActivityTest {

    /** The device's contacts provider, as far as the sync setting uses it (it stores the group-visibility row). */
    public static class Contacts extends android.content.ContentProvider {
        public boolean onCreate() { return true; }
        public android.database.Cursor query(android.net.Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(android.net.Uri u) { return null; }
        public android.net.Uri insert(android.net.Uri u, android.content.ContentValues v) { return u; }
        public int delete(android.net.Uri u, String s, String[] a) { return 0; }
        public int update(android.net.Uri u, android.content.ContentValues v, String s, String[] a) { return 0; }
    }

    /** Contact sync: turning it on with photos creates the account and stores the item flag when the screen stops. */
    @Test
    public void syncOnCreatesTheAccount() throws Exception {
        // Registered under the "com.android.contacts" authority so that the screen's resolver
        // calls reach this provider.
        Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        AirPreferenceManager.getInstance().setName("Me");
        ActivityController<ContactSyncSettingActivity> c = Robolectric.buildActivity(ContactSyncSettingActivity.class).setup();
        ListView list = (ListView) c.get().findViewById(R.id.settingsList);
        // The two clicks at positions 0 and 1 set the result to RESULT_OK at once. The expected
        // flag below is 1 | 2, which is 3.
        list.performItemClick(null, 0, 0);
        list.performItemClick(null, 1, 1);
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(c.get()).getResultCode());
        // Stopping the screen starts the options writing. The loop waits up to 600 × 50 ms, about
        // 30 seconds, for that thread to end, then idles the main looper for work it posted.
        c.pause().stop();
        for (int i = 0; i < 600 && ContactSyncSettingActivity.isWritingOptionsThreadAlive(); i++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(AirContactAccountManager.getInstance().isSystemAccountActivated());
        assertEquals(1 | 2, AirPreferenceManager.getInstance().getContactSyncItemListFlag());
    }
}
