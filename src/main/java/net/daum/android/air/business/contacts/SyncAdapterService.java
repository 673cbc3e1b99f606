package net.daum.android.air.business.contacts;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Hosts the contacts SyncAdapter for the system sync manager (filter android.content.SyncAdapter).
 */
public class SyncAdapterService extends Service {
	private static final Object sLock = new Object();
	private static SyncAdapter sSyncAdapter;

	@Override
	public void onCreate() {
		synchronized (sLock) {
			if (sSyncAdapter == null) {
				sSyncAdapter = new SyncAdapter(getApplicationContext(), true);
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return sSyncAdapter.getSyncAdapterBinder();
	}
}
