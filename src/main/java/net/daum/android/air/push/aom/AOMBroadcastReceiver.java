package net.daum.android.air.push.aom;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the AOM push client's broadcasts and the package added/removed events and hands them
 * to AOMService.
 */
public class AOMBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        AOMService.runIntentInService(context, intent);
    }
}
