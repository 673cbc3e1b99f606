package net.daum.android.air;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.activity.friends.FacebookPublishActivity;
import net.daum.android.air.activity.random_chat.AirRandomChatDao;
import net.daum.android.air.activity.random_chat.AirRandomChatUser;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Every layout, and every ViewStub layout in place, inflates with the classes it names. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {
    private final FragmentActivity activity = themedActivity();

    private static FragmentActivity themedActivity() {
        ActivityController<FragmentActivity> c = Robolectric.buildActivity(FragmentActivity.class);
        c.get().setTheme(R.style.Theme_CustomTheme);
        return c.setup().get();
    }

    private void inflate(int layout) {
        // the selection boxes work only inside the screen that owns them
        Class<? extends Activity> host = layout == R.layout.pick_recipients_main ? PickRecipientsActivity.class
                : layout == R.layout.facebook_publish ? FacebookPublishActivity.class : null;
        Activity context = activity;
        if (host != null) {
            context = Robolectric.buildActivity(host).get();
            context.setTheme(R.style.Theme_CustomTheme);
        }
        // attached to a parent so <merge> layouts inflate too
        FrameLayout parent = new FrameLayout(context);
        LayoutInflater.from(context).inflate(layout, parent, true);
        inflateStubs(parent);
    }

    /** Inflates every ViewStub, so the layouts they name are checked in place. */
    private static void inflateStubs(View v) {
        if (v instanceof ViewStub) {
            // stubs whose layout the code sets are left alone
            if (((ViewStub) v).getLayoutResource() != 0)
                inflateStubs(((ViewStub) v).inflate());
        } else if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                inflateStubs(g.getChildAt(i));
            }
        }
    }

    @Test
    public void everyLayoutInflates() throws Exception {
        // What the random chat screen finds in a working app: the user's random chat profile.
        AirPreferenceManager.getInstance().setPkKey("PU_me");
        AirRandomChatUser me = new AirRandomChatUser();
        me.setPkKey("PU_me");
        AirRandomChatDao.getInstance().insertOrUpdateRandomChatUser(me);

        List<String> failed = new ArrayList<String>();
        Field[] layouts = R.layout.class.getFields();
        for (Field f : layouts) {
            try {
                inflate(f.getInt(null));
            } catch (RuntimeException e) {
                Throwable cause = e;
                while (cause.getCause() != null) {
                    cause = cause.getCause();
                }
                failed.add(f.getName() + ": " + cause);
            }
        }
        assertTrue(layouts.length > 200);
        assertTrue(String.join("\n", failed), failed.isEmpty());
    }
}
