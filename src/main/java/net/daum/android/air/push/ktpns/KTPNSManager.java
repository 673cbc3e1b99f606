/*
 * Drives the KTPNS push client app through service intents. Registration, status checks and client
 * start are sent only when a service answering the registration action is installed, and token
 * cleanup keeps the server and local copies in step. A single instance is built from the
 * application context when the class loads. Registration results come later as intents handled by
 * KTPNSService, not as return values here.
 */
package net.daum.android.air.push.ktpns;

import android.content.Context;
import android.content.Intent;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.UserDao;

public class KTPNSManager {
	private static final String TAG = KTPNSManager.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	private static final String FILTER = "mypeople";
	
    /**
     * Created during class initialisation, so AirApplication must already be set up before
     * getInstance is first called.
     */
    private static final KTPNSManager mSingleton = createInstance();

	private Context mContext;
	
	private static KTPNSManager createInstance() {
		return new KTPNSManager(AirApplication.getInstance().getApplicationContext());
	}

	public static KTPNSManager getInstance() {
		return mSingleton;
	}
	
    public KTPNSManager(Context context) {
    	mContext = context;
    }
    
    /**
     * The client counts as installed when some service resolves the REGISTER action; register,
     * checkServiceStatus and clientStart all check this first.
     */
    public boolean isKTPNSClientInstalled() {
    	
    	Intent intent = new Intent("com.ktpns.pa.send.REGISTER");
    	return AirActivityManager.getInstance().isIntentServiceAvailable(intent);
    }

	public boolean register() {
		boolean successfullyStarted = false;
		
		if (isKTPNSClientInstalled()) {
			
        	Intent intent = new Intent("com.ktpns.pa.send.REGISTER");
        	intent.putExtra("cpId", "YOUR_KTPNS_CP_ID");
        	intent.putExtra("package", "net.daum.android.air");
        	
			// FLAG_INCLUDE_STOPPED_PACKAGES exists from API 12 and lets the intent reach the
			// client even while it is stopped; setFlags replaces any flags set earlier.
			if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
				// for honeycomb and later
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			
			// True only means a service was found and started; the registration id arrives later
			// in a REGISTRATION intent.
			if (mContext.startService(intent) != null) {
				successfullyStarted = true;
			}

		} else {
			// TODO show KTPNS download dialog
		}
		
		return successfullyStarted;
	}
	
	public void checkServiceStatus() {
		if (isKTPNSClientInstalled()) {
			
        	Intent intent = new Intent("com.ktpns.pa.send.SERVICE_STATUS");
        	intent.putExtra("package", "net.daum.android.air");
        	
			if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
				// for honeycomb and later
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}
			
			// TODO start result check routine handleServiceStatus()
			if (mContext.startService(intent) == null) {
				// If the status request reaches no service, the push channel is treated as gone:
				// the tokens are cleared and Daum On is started.
				clearToken(true, true);
			}
		} else {
			// TODO show KTPNS download dialog
		}
		
	}

	public void clientStart() {
		if (isKTPNSClientInstalled()) {

			Intent intent = new Intent("com.ktpns.pa.send.CLIENT_START");

			if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
				// for honeycomb and later
				intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			}

			// TODO start result check routine handleServiceStatus()
			if (mContext.startService(intent) == null) {
			}
		} else {
			// TODO show KTPNS download dialog
		}
	}

	public void clearToken(boolean clearServerToken, boolean forceStartDaumOnService) {
		AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
		
		// The server copy is cleared at most once. The flag is set only after an upload of an
		// empty token succeeds, so a failed upload is tried again on the next call.
		if (clearServerToken && !preferenceManager.getKTPNSServerTokenCleared()) {
			
			boolean result = UserDao.uploadToken(preferenceManager.getCookie(), "", "ktpns", null);
			
			if (result) {
				preferenceManager.setKTPNSServerTokenCleared(true);
			}
		}
		
		// Daum On is started only when a local token existed and was removed, so repeated calls do
		// not start it again.
		if (ValidationUtils.isEmpty(preferenceManager.getKTPNSToken()) == false) {
			preferenceManager.setKTPNSToken(null);
			
			if (forceStartDaumOnService) {
				AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
			}
		}
	}
}
