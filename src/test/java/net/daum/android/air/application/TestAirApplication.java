package net.daum.android.air.application;

import android.content.Context;
import android.preference.PreferenceManager;

import java.io.IOException;

import net.daum.android.air.R;
import net.daum.android.air.server.WasServer;
import net.daum.android.air.voip20.AirVoipDevelopmentSetting;

/**
 * The app as tests and the start command run it: before it starts, its WAS-server developer setting
 * picks the replacement server (stubs/server) as the first custom server, as a developer would.
 */
public class TestAirApplication extends AirApplication {
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        String url;
        try {
            url = WasServer.shared().getUrl();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        PreferenceManager.getDefaultSharedPreferences(base).edit()
                .putInt(base.getString(R.string.preference_key_was_server), AirVoipDevelopmentSetting.DIV_ID_CUSTOM + 1)
                .putString(base.getString(R.string.preference_key_was_server_custom_type), "{\"CUSTOM_ITEM\":[\"local\"]}")
                .putString(base.getString(R.string.preference_key_was_server_custom_domain), "{\"CUSTOM_ITEM\":[\"" + url + "\"]}")
                .commit();
    }
}
