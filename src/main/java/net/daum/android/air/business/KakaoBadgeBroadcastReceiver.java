/*
 * Reacts to any broadcast it receives by sending a badge-count broadcast for the home screen,
 * carrying the stored message badge count plus the package and class name of this app's launch
 * activity, which it reads from the package manager.
 */
package net.daum.android.air.business;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class KakaoBadgeBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ComponentName cn = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName()).getComponent();
        Intent badgeIntent = new Intent("com.kakao.home.action.KAKAO_HOME_BADGE");
        badgeIntent.putExtra("BadgeCount", AirPreferenceManager.getInstance().getMessageBadgeCount());
        badgeIntent.putExtra("PackageName", cn.getPackageName());
        badgeIntent.putExtra("ClassName", cn.getClassName());
        context.sendBroadcast(badgeIntent);
    }

}
