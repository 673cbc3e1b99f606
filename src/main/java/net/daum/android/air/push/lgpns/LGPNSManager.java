/*
 * Asks an external push agent app to register this app for push, and clears the resulting token
 * both locally and on the server. The register method broadcasts a request whose data URI carries
 * URL-encoded parameters, and the token comes back later through LGPNSService. The clearToken
 * method sends an empty token to the server only while a preference flag says no clear has
 * succeeded, and LGPNSService resets that flag for each new token.
 */
package net.daum.android.air.push.lgpns;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.UserDao;

public class LGPNSManager {
	private static final String TAG = LGPNSManager.class.getSimpleName();
	private static final boolean TR_LOG	= false;
	private static final String FILTER = "mypeople";
	
	private Context mContext;
	
	/**
	 * The single instance is built when the class loads, and it holds the application context
	 * rather than an activity.
	 */
	private static final LGPNSManager mSingleton = createInstance();
	private static LGPNSManager createInstance() {
		return new LGPNSManager(AirApplication.getInstance().getApplicationContext());
	}
	public static LGPNSManager getInstance() {
		return mSingleton;
	}

	public LGPNSManager(Context context) {
		mContext = context;
	}
	
	/**
	 * Any exception from the package lookup, including the not-found case, counts as not
	 * installed.
	 */
	public boolean isLGPNSClientInstalled() {
		boolean installed = false;
		try {
			mContext.getPackageManager().getPackageInfo("com.lguplus.pushagent", 0);
			installed = true;
		} catch(Exception e) {
			installed = false;
		}
		
		return installed;
	}

	/**
	 * Returns true once the broadcast is sent, not when registration succeeds; it returns false if
	 * the agent is missing or building the URI throws.
	 */
	public boolean register() {
		boolean requested = false;
		if (isLGPNSClientInstalled()) {
			try {
				StringBuilder uri = new StringBuilder("lguplus://pushagent_uri?");
				// for LG push service
				uri.append("pname=").append(URLEncoder.encode("net.daum.android.air", "UTF-8"));
				uri.append("&hname=").append(URLEncoder.encode("push-gateway.example", "UTF-8"));
				uri.append("&serviceid=").append(URLEncoder.encode("YOUR_SERVICE_ID", "UTF-8"));
				uri.append("&servicename=").append(URLEncoder.encode("YOUR_SERVICE_NAME", "UTF-8"));
				// client app name
				uri.append("&pushappid=").append(URLEncoder.encode("YOUR_PUSH_APP_ID", "UTF-8"));
				uri.append("&appid=").append(URLEncoder.encode("YOUR_APP_ID", "UTF-8"));
				
				Intent intent = new Intent("com.lguplus.pushagent.APP_REGISTRATION", Uri.parse(uri.toString()));
				// From API 12 on, broadcasts skip stopped apps by default, so this flag lets a
				// stopped agent still receive the request.
				if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
					intent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
				}
				mContext.sendBroadcast(intent);
				
				requested = true;
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		
		return requested;
	}
	
	public void clearToken(boolean clearServerToken, boolean forceStartDaumOnService) {
		AirPreferenceManager prefManager = AirPreferenceManager.getInstance();
		
		// clear LGPNS token on Server (using UserDao)
		if(clearServerToken){
			// Skips the server call once a clear has succeeded; if the upload fails, the flag
			// stays false and a later call tries again.
			if (!prefManager.getLGPNSServerTokenCleared()) {
				if (UserDao.uploadToken(prefManager.getCookie(), "", "lgpns", null)) {
					prefManager.setLGPNSServerTokenCleared(true);
				}
			}
		}
		
		// clear LGPNS token on local - just remove, not clean flag
		if (!ValidationUtils.isEmpty(prefManager.getLGPNSToken())) {
			prefManager.setLGPNSToken(null);
		}
	}
	
}
