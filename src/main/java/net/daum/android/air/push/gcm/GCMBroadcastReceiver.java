package net.daum.android.air.push.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the GCM registration results and messages and hands them to GCMService.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GCMService.runIntentInService(context, intent);
    }
}
