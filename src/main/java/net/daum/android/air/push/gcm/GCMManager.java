/*
 * Registers and unregisters with GCM by sending the platform's C2DM registration intents, and
 * clears the stored registration ID. register and unregister only start the registration service;
 * the resulting ID or error arrives later as a REGISTRATION intent that GCMService handles.
 * clearToken can first upload an empty token to the server, then moves the current ID into the
 * previous-ID slot and empties the current one. One instance, built from the application context,
 * is created when the class loads.
 */
package net.daum.android.air.push.gcm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.network.was.api.UserDao;

public class GCMManager {
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = GCMManager.class.getSimpleName();

    private Context mContext;
    /**
     * Created eagerly when the class loads, so AirApplication must already be set up by the first
     * use of this class.
     */
    private static final GCMManager mSingleton = createInstance();
    private static GCMManager createInstance() {
        return new GCMManager(AirApplication.getInstance().getApplicationContext());
    }
    public static GCMManager getInstance() {
        return mSingleton;
    }

    public GCMManager(Context context) {
        mContext = context;
    }

    public boolean register() {
        boolean ret = false;
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        // The PendingIntent in the "app" extra identifies this package to the registration
        // service.
        registrationIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
        registrationIntent.putExtra("sender", "YOUR_GCM_SENDER_ID");
        if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            // From API 12 on, this flag lets the intent reach the registration service's package
            // even when that package is stopped.
            registrationIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        try {
            // startService returns null when no service matches, and any thrown exception is
            // swallowed; both give false.
            if (mContext.startService(registrationIntent) != null) {
                ret = true;
            }
        } catch (Exception e) {
            // ignore
        }

        return ret;
    }

    public void unregister() {
        Intent unregIntent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
        unregIntent.putExtra("app", PendingIntent.getBroadcast(mContext, 0, new Intent(), 0));
        if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            unregIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        mContext.startService(unregIntent);
    }

    public void clearToken(boolean clearServerToken, String message) {
        GCMService.sendLog("clearToken::  clearServerToken(" + clearServerToken + ") " + message);

        if(clearServerToken) {
            // The upload uses the stored session cookie and an empty token, and its result is not
            // checked.
            UserDao.uploadToken(AirPreferenceManager.getInstance().getCookie(), "", "gcm", null);
        }

        // The old ID is kept as the previous one, so a re-registration that returns the same ID is
        // restored once it is uploaded again.
        AirPreferenceManager.getInstance().setPrevGCMRegistrationID(AirPreferenceManager.getInstance().getGCMRegistrationID());
        AirPreferenceManager.getInstance().setGCMRegistrationID(null);

    }
}
