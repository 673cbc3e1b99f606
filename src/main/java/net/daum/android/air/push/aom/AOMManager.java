/*
 * Drives the AOM push client by starting its service with action intents: registering or
 * unregistering this app, asking about service availability, service status and this app's push
 * status, acknowledging messages, and reading the client's version. Every request is an Intent
 * carrying the package name and, where needed, the AOM application ID. On SDK 12 and later the
 * stopped-packages flag is set so the intent can reach a client that has not been launched. Apart
 * from sendAck and getVersion, each request first checks that some service resolves the REGISTER
 * action and does nothing otherwise. clearToken ties this to the stored preferences: it removes
 * the token from the server once and from local storage, keeping the old value as the previous
 * token.
 */
package net.daum.android.air.push.aom;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.push.PushC;

public class AOMManager {
	private static final String TAG = AOMManager.class.getSimpleName();

	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

    /**
     * Built at class load with the application context from AirApplication, so AirApplication must
     * already be initialised when AOMManager is first used.
     */
    private static final AOMManager mSingleton = createInstance();
    private Context mContext = null;
    private AirPreferenceManager mPreferenceManager = null;

    private static AOMManager createInstance() {
        return new AOMManager(AirApplication.getInstance().getApplicationContext());
    }

    public static AOMManager getInstance() {
        return mSingleton;
    }

    public AOMManager(Context context) {
        mContext = context;
        mPreferenceManager = AirPreferenceManager.getInstance();
    }

    /**
     * Returns true only when startService found a matching service and returned a non-null
     * ComponentName; whether the client then registered is not known here. It also returns false
     * when no client is installed.
     */
    public boolean register() {
        boolean result = false;
        if (isAOMClientInstalled()) {
            Intent intent = new Intent(PushC.AOM.ACTION_SEND_REGISTER);
            intent.putExtra("appId", PushC.AOM.APPLICATION_ID);
            intent.putExtra("package", "net.daum.android.air");
            // setFlags replaces any flags already on the intent. None were set here, so the intent
            // carries exactly FLAG_INCLUDE_STOPPED_PACKAGES.
            if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
                intent.setFlags(PushC.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            ComponentName cname = mContext.startService(intent);
            if (cname != null) {
                result = true;
            }
        }
        return result;
    }

    public boolean unregister() {
        boolean result = false;
        if (isAOMClientInstalled()) {
            Intent intent = new Intent(PushC.AOM.ACTION_SEND_UNREGISTER);
            intent.putExtra("appId", PushC.AOM.APPLICATION_ID);
            intent.putExtra("package", "net.daum.android.air");
            if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
                intent.setFlags(PushC.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            ComponentName cname = mContext.startService(intent);
            if (cname != null) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Presence of the client is judged by whether any service answers the REGISTER action. All the
     * guarded request methods therefore depend on that one action being resolvable.
     */
    public boolean isAOMClientInstalled() {
        Intent intent = new Intent(PushC.AOM.ACTION_SEND_REGISTER);
        return AirActivityManager.getInstance().isIntentServiceAvailable(intent);
    }

    // AOM Push Service 의 가용성 확인
    public void checkServiceAvailability() {
        if (isAOMClientInstalled()) {
            Intent intent = new Intent(PushC.AOM.ACTION_SEND_CHECK_SERVICE_AVAILABILITY);
            intent.putExtra("package", "net.daum.android.air");
            if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
                intent.setFlags(PushC.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            // If the client is installed but cannot be started (a null result or any exception),
            // the AOM token is treated as unusable. It is cleared on the server and locally, and
            // the DaumOn service is forced to start.
            try {
                ComponentName cname = mContext.startService(intent);
                if (cname == null) {
                    clearToken(true, true, "checkServiceAvailability");
                }
            } catch (Exception e) {
                clearToken(true, true, "checkServiceAvailability");
            }
        }
    }

    // AOM 서비스 동작 상태 확인
    public void checkStatusOfService() {
        if (isAOMClientInstalled()) {
            Intent intent = new Intent(PushC.AOM.ACTION_SEND_CHECK_STATUS_OF_SERVICE);
            intent.putExtra("package", "net.daum.android.air");
            if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
                intent.setFlags(PushC.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            mContext.startService(intent);
        }
    }

    // AOM Push 단말사용 여부확인
    public void checkStatusOfMyPush() {
        if (isAOMClientInstalled()) {
            Intent intent = new Intent(PushC.AOM.ACTION_SEND_CHECK_STATUS_OF_MY_PUSH);
            intent.putExtra("appId", PushC.AOM.APPLICATION_ID);
            intent.putExtra("package", "net.daum.android.air");
            if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
                intent.setFlags(PushC.FLAG_INCLUDE_STOPPED_PACKAGES);
            }

            mContext.startService(intent);
        }
    }

    /**
     * Unlike the other requests, this makes no installation check, and its action string is
     * written inline rather than taken from PushC. The transaction ID is passed through unchanged.
     */
    public void sendAck(int transactionId) {
        Intent intent = new Intent("com.skt.aom.intent.send.ACK");
        intent.putExtra("appId", PushC.AOM.APPLICATION_ID);
        intent.putExtra("transactionId", transactionId);
        if (AirDeviceManager.getInstance().getSDKVersion() >= 12) {
            intent.setFlags(PushC.FLAG_INCLUDE_STOPPED_PACKAGES);
        }
        mContext.startService(intent);
    }

    /**
     * The server-side clear is skipped once AOMServerTokenCleared is true, and that flag is set
     * only when uploadToken reports success, so a failed upload is retried on the next call with
     * clearServerToken true. For example, if the first call's upload fails, the flag stays false.
     * If the second call succeeds, the flag becomes true, and later calls skip the server while it
     * stays true.
     */
    public void clearToken(boolean clearServerToken, boolean forceStartDaumOnService, String tag) {
        AOMService.sendLog("clearToken::  "+ "clearServerToken("+ clearServerToken +") forceStartDaumOnService("+ forceStartDaumOnService +") "+tag+"");

        if (clearServerToken && !mPreferenceManager.getAOMServerTokenCleared()) {
            String cookie = mPreferenceManager.getCookie();
            // Clear Server Push Token
            if(UserDao.uploadToken(cookie, "", "aom", null)) {
                mPreferenceManager.setAOMServerTokenCleared(true);
            }
        }

        // Clear Local AOM Push Token
        if (!ValidationUtils.isEmpty(mPreferenceManager.getAOMToken())) {

            // The current token is copied to the previous-token slot before being nulled, so it
            // stays readable after the clear. DaumOn is forced to start only when a local token
            // existed, so a repeated clearToken with no token left starts nothing.
            mPreferenceManager.setPrevAOMToken(mPreferenceManager.getAOMToken());
            mPreferenceManager.setAOMToken(null);
            AOMService.sendLog("clearToken::  "+ "prevAOMToken("+mPreferenceManager.getPrevAOMToken()+") AOMToken("+mPreferenceManager.getAOMToken()+") "+tag+"");

            if (forceStartDaumOnService) {
                // Start the DaumOn service if it is not running yet
                AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
            }
        }
    }

    /**
     * Reports the versionName of the package that owns the first service resolving the REGISTER
     * action. Returns null when no service resolves or when the package lookup throws.
     */
    public String getVersion() {
        String version = null;
        Intent intent = new Intent("com.skt.aom.intent.send.REGISTER");
        PackageManager mgr = mContext.getPackageManager();
        List<ResolveInfo> svcs = mgr.queryIntentServices(intent, 0);
        if (svcs != null && svcs.size() > 0) {
            try {
                PackageInfo pInfo = mgr.getPackageInfo(svcs.get(0).serviceInfo.packageName, 0);
                version = pInfo.versionName;
            } catch (Exception e) {
            }
        }

        return version;
    }
}
