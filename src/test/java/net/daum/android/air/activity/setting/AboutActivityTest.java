/*
 * Checks that the about screen's update button follows the stored new version: "4.3.0" leaves it
 * disabled, while "4.4.0" enables it. A click then starts an ACTION_VIEW intent for the market
 * details page of net.daum.android.air.
 */
package net.daum.android.air.activity.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    /** A newer version enables the update button, which opens the market page; the same version does not. */
    @Test
    public void updateButtonFollowsTheNewVersion() {
        AirPreferenceManager.getInstance().setNewVersion("4.3.0");
        AboutActivity same = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertFalse(same.findViewById(R.id.about_minor_update).isEnabled());

        // A new screen is built after each version change, as the button state is checked right
        // after setup.
        AirPreferenceManager.getInstance().setNewVersion("4.4.0");
        AboutActivity a = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertTrue(a.findViewById(R.id.about_minor_update).isEnabled());
        a.findViewById(R.id.about_minor_update).performClick();
        Intent market = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=net.daum.android.air", market.getDataString());
    }
}
