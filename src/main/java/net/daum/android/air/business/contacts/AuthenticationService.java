/*
 * Hosts the Authenticator as a bound Android service, creating it in onCreate and returning its
 * binder from onBind. When the service is destroyed while the user is still registered, it checks
 * whether the system account has gone. If it has, the service records why, drops the
 * ungrouped-visible setting and marks every user's contact photo for update. Any failure in that
 * cleanup is ignored.
 */
package net.daum.android.air.business.contacts;

import android.accounts.AccountManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.repository.dao.AirUserDao;

public class AuthenticationService extends Service {
	private static final boolean TR_LOG = false;
	private static final String TAG = "AirContactLog";
	private static final String FILTER = "mypeople";

	private Authenticator mAuthenticator;

	@Override
	public void onCreate() {
		mAuthenticator = new Authenticator(this);
	}

	@Override
	public void onDestroy() {
		if (!AirAuthManager.getInstance().needRegistration()) {
			AccountManager manager = AccountManager.get(AirApplication.getInstance().getApplicationContext());

			if (manager != null) {
				try {
					//시스템 등록된 연락처 계정이 없는 경우에만
					if (!AirContactAccountManager.getInstance().isSystemAccountActivated()) {
						// flag 설정
						if (AirContactAccountManager.getInstance().getAccountProcessFlag() == AirContactAccountManager.ACCOUNT_REMOVED_BY_UNREGIST_FAILED) {
							// A flag left as unregister-failed means the removal came from
							// unregistration and has now taken effect; any other value is put down
							// to the user.
							AirContactAccountManager.getInstance().setAccountProcessFlagRemovedByUnregist();
						} else {
							AirContactAccountManager.getInstance().setAccountProcessFlagRemovedByUser();
						}

						//visible ungrouped 삭제
						mAuthenticator.removeUngroupedVisible();
						
						//photo찾아가기 처리
						AirUserDao.getInstance().updateNeedContactPhotoUpdateAll();
					}
					
				} catch (Exception e) {
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mAuthenticator.getIBinder();
	}
}
