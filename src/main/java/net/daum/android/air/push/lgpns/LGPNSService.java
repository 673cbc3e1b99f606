/*
 * Handles intents from the push agent on a worker thread: registration results, registration
 * errors, incoming messages and package removals. The runIntentInService method takes a shared
 * partial wake lock before starting the service, and onHandleIntent releases it in a finally
 * block, so the device stays awake while each intent is handled. A new token is stored only after
 * the server accepts it, while errors or removal of the agent clear the token through
 * LGPNSManager.
 */
package net.daum.android.air.push.lgpns;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.PowerManager;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.command.CommandServiceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.voip20.AirVoipCallManager;

public class LGPNSService extends IntentService {
	private static final String LOG_TAG = LGPNSService.class.getSimpleName();
	private static final boolean TR_LOG	= false;
	private static final String LOG_FILTER = "mypeople";
	private static final int LOG_TYPE	= 6;
	
	private static final String WAKELOCK_KEY = "LGPNS_LIB";
	/**
	 * The lock is static so that the lock taken in runIntentInService is the same one released in
	 * onHandleIntent; it is created on first use.
	 */
	private static PowerManager.WakeLock mWakeLock;
	
	public LGPNSService() {
		super("AirLGPNS");
	}
	
	static void runIntentInService(Context context, Intent intent) {
		if (mWakeLock == null) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		}
		mWakeLock.acquire();
		intent.setClass(context, LGPNSService.class);
		context.startService(intent);
	}
	
	@Override
	public final void onHandleIntent(Intent intent) {
		try { 
			if (intent == null || intent.getAction() == null) {
				return;
			}
			if ("com.lguplus.pushagent.RECEIVED_APP_REG_ID".equals(intent.getAction())) {
				handleRegistration(Uri.parse(intent.getDataString()));
			} else if ("com.lguplus.pushagent.RECEIVED_REG_PARAM_ERROR".equals(intent.getAction())) {
				handleRegistrationError(Uri.parse(intent.getDataString()));
			} else if ("com.lguplus.pushagent.RECEIVED_REG_RESULT_ERROR".equals(intent.getAction())) {
				handleRegistrationError(Uri.parse(intent.getDataString()));
			} else if("com.lguplus.pushagent.RECEIVED_APP_MSG".equals(intent.getAction())) {
				handleMessage(intent);
			} else if(intent.getAction().equals("android.intent.action.PACKAGE_REMOVED")) {
				// This action can name any package, so the agent's presence is checked again
				// before the token is cleared.
				if (!LGPNSManager.getInstance().isLGPNSClientInstalled()) {
					LGPNSManager.getInstance().clearToken(true, true);
				}
			}
		} finally {
			if (mWakeLock != null && mWakeLock.isHeld()) {
				mWakeLock.release();
			}
		}
	}
	
	/**
	 * The token comes from the regid query parameter of the intent's data URI; an empty or missing
	 * value is ignored.
	 */
	private void handleRegistration(Uri revUri) {
		String token = revUri.getQueryParameter("regid");

		if (!ValidationUtils.isEmpty(token)) {
			final String cookie = AirPreferenceManager.getInstance().getCookie(); 
			// The token is saved only after the upload succeeds, and the cleared flag is reset so
			// that a later clearToken sends the clear again.
			if (UserDao.uploadToken(cookie, token, "lgpns", null)) {
				AirPreferenceManager.getInstance().setLGPNSToken(token);
				
				// ok - setting flag with changed token
				AirPreferenceManager.getInstance().setLGPNSServerTokenCleared(false);
			}
		}
	}
	
	private void handleRegistrationError(Uri revUri) {
		revUri.getQueryParameter("errorcode");

		// Any registration error clears the token both locally and on the server.
		LGPNSManager.getInstance().clearToken(true, true);
	}

	/**
	 * Handles a received push message
	 * @param intent contain message
	 */
	public void handleMessage(Intent intent) {
		// The service is started for every message, whether or not its payload can be decoded.
		AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_HANDLE_PUSH");
		
		String recvMsg = null;
		if(intent.getExtras() != null) {
			byte[] msg = intent.getByteArrayExtra("message");
			if(msg != null) {
				try {
					// The bytes are decoded as KSC5601; if decoding fails, recvMsg stays null and
					// the message is dropped.
					recvMsg = new String(msg,"KSC5601");
				} catch(Exception e) {
				}
			}
		}
		
		// A payload containing vCh goes to the VoIP handler; otherwise one containing "h":"y" goes
		// to the command service, and any other payload is ignored.
		if (!ValidationUtils.isEmpty(recvMsg)) {

			// voip process
			if (ValidationUtils.isContains(recvMsg, "vCh")) {
				AirVoipCallManager.requestReceiveCallGCM(recvMsg);
			}
			
			// command service 
			else if (ValidationUtils.isContains(recvMsg, "\"h\":\"y\"")) {
				CommandServiceManager.getInstance().processCommandServiceGCM(recvMsg);
			}
		}
	}
}
