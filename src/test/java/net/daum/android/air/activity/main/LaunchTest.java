/*
 * launch plays a home-screen start. It resolves the launcher intent to this app, clears queued
 * starts and runs SplashActivity until it starts its successor. It then checks that the splash is
 * finishing, no migration is still running, and the hand-over went to MainActivity with the
 * launcher category, before building that MainActivity. The test launches twice. With no account,
 * MainActivity must open PhoneActivity for request code 52 and hide the tab host. After a user
 * signs up and logs in, no dialog or result-start may appear, and the four tabs must carry their
 * screens and titles with the friend tab selected.
 */
package net.daum.android.air.activity.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import java.time.Duration;

import net.daum.android.air.R;
import net.daum.android.air.activity.addfriend.AddFriendsActivity;
import net.daum.android.air.activity.friends.MyPeopleListActivity;
import net.daum.android.air.activity.register.PhoneActivity;
import net.daum.android.air.activity.setting.MoreItemsActivity;
import net.daum.android.air.activity.talkroom.TalkRoomActivity;
import net.daum.android.air.activity.task.DatabaseMigrationTask;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import net.daum.android.air.server.WasServer;

/** The launcher intent starts SplashActivity, which migrates the databases and hands over to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    /** Resolves the launcher intent as a home screen does, runs the splash until it hands over, starts MainActivity. */
    static MainActivity launch() throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        // The resolved activity name is written back into the intent, so the splash receives the
        // component a launcher would send.
        intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) ;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = null;
        // Up to 600 rounds, each sleeping 20 ms of real time and advancing the looper clock 100
        // ms, giving the migration time to end.
        for (int i = 0; i < 600 && next == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            next = shadowOf(splash).getNextStartedActivity();
        }
        assertNotNull("the splash never handed over", next);
        while (shadowOf(splash).getNextStartedActivityForResult() != null) ;
        assertTrue(splash.isFinishing());
        // The migration flag must already be false when the hand-over happens.
        assertFalse(DatabaseMigrationTask.mIsOnMigration.get());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(next.hasCategory(Intent.CATEGORY_LAUNCHER));
        // MainActivity is built from the splash's own intent, so the category and extras it
        // carried reach it.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void launcherOpensRegistrationThenTheFourTabs() throws Exception {
        AirPreferenceManager prefs = AirPreferenceManager.getInstance();
        MainActivity main = launch();
        // Even the first launch, with no account, marks the message-sync migration complete.
        assertTrue(prefs.getMessageSyncMigrationComplete());
        ShadowActivity.IntentForResult reg = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(PhoneActivity.class.getName(), reg.intent.getComponent().getClassName());
        assertEquals(52, reg.requestCode);
        assertEquals(View.GONE, main.getTabHost().getVisibility());

        AirAuthManager auth = AirAuthManager.getInstance();
        prefs.setCountryCode("+82");
        auth.requestAuthNumber("+82", "01055550000", null, auth.getDeviceId(), false, false);
        String key = WasServer.shared().authCode("01055550000");
        auth.registMyPeople(key, "Alice", null, null);
        assertTrue(auth.login());

        // The second launch goes through the same splash path, now with a registered and logged-in
        // user.
        main = launch();
        // a plain relaunch of the installed version migrates nothing (no progress dialog, no database reset)
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        assertEquals(View.VISIBLE, main.getTabHost().getVisibility());
        // The tags, screens and title arrays below share positions, so index i describes one tab.
        ShadowTabHost tabs = Shadow.extract(main.getTabHost());
        String[] tags = { "TAG_FRIEND", "TAG_MESSAGE", "TAG_ADDFRIEND", "TAG_SETTING" };
        Class<?>[] screens = { MyPeopleListActivity.class, TalkRoomActivity.class, AddFriendsActivity.class, MoreItemsActivity.class };
        int[] titles = { R.string.tab_friend, R.string.tab_message, R.string.tab_addfriend, R.string.tab_more };
        for (int i = 0; i < 4; i++) {
            ShadowTabHost.ShadowTabSpec spec = Shadow.extract(tabs.getSpecByTag(tags[i]));
            assertEquals(screens[i].getName(), spec.getContentAsIntent().getComponent().getClassName());
            // Each title is read from the R.id.main_tab_title view inside the tab's indicator
            // view.
            assertEquals(main.getString(titles[i]), ((TextView) spec.getIndicatorAsView().findViewById(R.id.main_tab_title)).getText().toString());
        }
        assertEquals("TAG_FRIEND", main.getTabHost().getCurrentTabTag());
    }
}
