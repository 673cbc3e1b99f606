package net.daum.android.air.myball;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.IBinder;

/**
 * Keeps the floating ball (MyBallController) on screen while the app is in the background. Each
 * start shows the notification the intent carries; the badge follows the message badge count.
 */
public class MyBallService extends Service {
	private MyBallController mController;

	private final BroadcastReceiver mBadgeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mController.updateMessageBadge();
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mController = new MyBallController(this);
		registerReceiver(mBadgeReceiver, new IntentFilter("net.daum.air.SYNC_MESSAGE_BADGE_COUNT"));
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mController.showMyBall(intent);
		return START_NOT_STICKY;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		mController.onConfigurationChanged();
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(mBadgeReceiver);
		mController.onDestroy();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
