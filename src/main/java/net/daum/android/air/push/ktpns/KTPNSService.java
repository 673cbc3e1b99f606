/*
 * Receives KTPNS client intents on a worker thread and turns them into token storage,
 * re-registration or push handling. runIntentInService is the entry point: it acquires a shared
 * partial wake lock and forwards the intent to this service. onHandleIntent releases that lock
 * after dispatching, so the device stays awake across the hand-off. A registration result uploads
 * the token, and an unregistration triggers a new register call. Pushes are routed to VoIP or
 * command handling after Daum On is started.
 */
package net.daum.android.air.push.ktpns;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.command.CommandServiceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.voip20.AirVoipCallManager;

/**
 * Handles events from the KTPNS client. A partial wake lock is held while
 * each intent is processed.
 */
public class KTPNSService extends IntentService {
	private static final String LOG_TAG = KTPNSService.class.getSimpleName();
	private static final String LOG_FILTER = "mypeople";
	
	private static final boolean TR_LOG = false;
    private static final int LOG_TYPE = 6;
    
    private final static String WAKELOCK_KEY = "KPNS_LIB";
    /**
     * Shared by all intents and created lazily on the first call; being static, it outlives single
     * service instances.
     */
    private static PowerManager.WakeLock mWakeLock;

    static void runIntentInService(Context context, Intent intent) {
		if(mWakeLock == null) {
			mWakeLock = ((PowerManager)context.getSystemService(Context.POWER_SERVICE))
					.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKELOCK_KEY);
		}
		// Acquired before startService so the device cannot sleep between the hand-off and
		// onHandleIntent, whose finally block releases it.
		mWakeLock.acquire();
  	  	 
		intent.setClass(context, KTPNSService.class);
  	  	context.startService(intent);
	}

	public KTPNSService() {
		super("AirKPNS");
	}

	@Override
	public final void onHandleIntent(Intent intent) {
        try
        {
        	// An early return still runs the finally block, so the lock taken for this intent is
        	// released.
        	if (intent == null || intent.getAction() == null) return;
    		
        	if ( "com.ktpns.pa.receive.REGISTRATION".equals(intent.getAction()) ) {
        		handleRegistration(intent);
        	} else if ( "com.ktpns.pa.receive.UNREGISTERED".equals(intent.getAction()) ) {
        		handleUnRegistered();
        	} else if ( "com.ktpns.pa.receive.SERVICE_STATUS".equals(intent.getAction()) ) {
        		handleServiceStatus(intent);
        	} else if ( "com.ktpns.pa.receive.MESSAGE".equals(intent.getAction()) ) {
        		// msg 처리 
        		handleMessage(intent);
        	} else if( intent.getAction().equals(Intent.ACTION_PACKAGE_REMOVED) ) {
        		// Any package removal arrives here, but the tokens are cleared only if the KTPNS
        		// client itself no longer resolves.
        		if (!KTPNSManager.getInstance().isKTPNSClientInstalled()) {
        			KTPNSManager.getInstance().clearToken(true, true);
        		}
        	}
        }
        finally {
            if(mWakeLock != null && mWakeLock.isHeld()) {
                mWakeLock.release();
            }            
        }
	}

	private void handleRegistration(Intent intent) {
		// TODO 재시도 로직 관련
    	Bundle extras = intent.getExtras();
    	if ( extras != null ) {
	      	int	result = intent.getIntExtra("result", 0);
	      	String	regId = intent.getStringExtra("regId");	// if result success
	      	
		    String	detail = intent.getStringExtra("detail");	// if result error
			
			// A result of 0 counts as failure and clears the tokens, and a missing extra also
			// defaults to 0. Otherwise a non-empty regId is uploaded.
			if (result == 0) { //error
				KTPNSManager.getInstance().clearToken(true, true);
			} else if (ValidationUtils.isEmpty(regId) == false ) {
				
				boolean uploaded = UserDao.uploadToken(AirPreferenceManager.getInstance().getCookie(), regId, "ktpns", null);
				
				// The token is stored locally only after the server accepts it, and the cleared
				// flag is reset so that a later clearToken uploads the empty token again.
				if (uploaded) {
					AirPreferenceManager.getInstance().setKTPNSToken(regId);
					AirPreferenceManager.getInstance().setKTPNSServerTokenCleared(false);
				}
			}
    	}
	}

	private void handleUnRegistered() {
		// Being unregistered by the client leads straight to a new registration attempt.
		KTPNSManager.getInstance().register();
	}

	private void handleServiceStatus(Intent intent) {
		// TODO 재시도 로직 관련 request에 rquest_id를 추가하여 넘기는 것이 좋겠음. 
		Bundle extras = intent.getExtras();
    	if ( extras != null ) {
		    String	detail = intent.getStringExtra("detail");
		    int status = intent.getIntExtra("status", 0);
		    
		    // TODO handle status of KTPNS service
	    }
	}

	private void handleMessage(Intent intent) {
		// wake up Daum On before handling the push
		AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_HANDLE_PUSH");
		
		Bundle extras = intent.getExtras();
    	if ( extras != null ) {
		    String	msgId = intent.getStringExtra("id");
		    String	message = intent.getStringExtra("message");
		    
		    if (ValidationUtils.isEmpty(message) == false) {
			    // The VoIP check comes first, so a message containing "vCh" never reaches the
			    // command service.
			    if (ValidationUtils.isContains(message, "vCh")) {
					AirVoipCallManager.requestReceiveCallGCM(message);
				} else if (ValidationUtils.isContains(message, "\"h\":\"y\"")) {
					// A message that matches neither marker is dropped without any action.
					CommandServiceManager.getInstance().processCommandServiceGCM(message);
				}
			    
			    // TODO process group ack push message
		    }
	    }
	}
}
