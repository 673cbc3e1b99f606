package net.daum.android.air.voip20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import net.daum.android.air.R;
import net.daum.android.air.activity.call_v2.VoipPopup3gAlarmActivity;
import net.daum.android.air.activity.call_v2.VoipReceiveCallActivity;
import net.daum.android.air.activity.call_v2.VoipVoiceCallActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirPreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Free calls as the profile card starts them (requestCall(pkKey, null, 2)). The native VoIP engine is
 * absent here, so a call that gets past the checks ends with the app's own library-failure message.
 */
@RunWith(RobolectricTestRunner.class)
public class AirVoipCallManagerTest {

    private static Intent nextStarted(Class<?> expected) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    @Test
    public void callOverMobileDataAsksFirstThenFailsWithoutTheEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AirPreferenceManager.getInstance().setVoipUserKey(null);
        AirVoipCallManager.requestCall("PU_friend", null, 2);
        assertEquals(app.getString(R.string.voip20_message_check_user_key_null),
                nextStarted(MessagePopup.class).getStringExtra("message_popup_message"));

        AirPreferenceManager.getInstance().setVoipUserKey("voip-key");
        shadowOf(Looper.getMainLooper()).idle();
        AirVoipCallManager.requestCall("PU_friend", null, 2);
        Intent alarm = nextStarted(VoipPopup3gAlarmActivity.class);
        assertEquals(app.getString(R.string.voip20_message_3g_notification), alarm.getStringExtra("message_popup_message"));

        VoipPopup3gAlarmActivity popup = Robolectric.buildActivity(VoipPopup3gAlarmActivity.class, alarm).setup().get();
        popup.findViewById(R.id.messagePopup_leftButton).performClick();
        nextStarted(VoipVoiceCallActivity.class);
        Intent failure = null;
        for (int i = 0; i < 600 && failure == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            failure = shadowOf(app).getNextStartedActivity();
        }
        assertEquals(app.getString(R.string.voip20_message_fail_library_load_fail), failure.getStringExtra("message_popup_message"));
    }

    @Test
    public void denyTappedJustAfterTheCallerCancelledLeavesTheLineFree() throws Exception {
        // an incoming call rings and its screen is open; the engine is absent, so the state is set as the engine's offer would
        AirVoipCallManager.initCallStateValues();
        AirVoipCallManager.setCurrentCallState(AirVoipCallManager.CALL_STATE_RING);
        VoipReceiveCallActivity ring = Robolectric.buildActivity(VoipReceiveCallActivity.class).setup().get();
        // the caller cancels: the remote hangup has run (state WAIT, hangup done) before the user's tap lands
        AirVoipCallManager.setCurrentCallState(AirVoipCallManager.CALL_STATE_WAIT);
        AirVoipCallManager.setCurrentCallHangupState(true);
        ring.findViewById(R.id.voice_call_deny_btn).performClick();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertFalse(AirVoipCallManager.getIsCallProcessing());

        // the next call is not refused as busy
        Application app = RuntimeEnvironment.getApplication();
        while (shadowOf(app).getNextStartedActivity() != null) { }
        AirPreferenceManager.getInstance().setVoipUserKey("voip-key");
        AirVoipCallManager.requestCall("PU_friend", null, 2);
        nextStarted(VoipPopup3gAlarmActivity.class);
    }
}
