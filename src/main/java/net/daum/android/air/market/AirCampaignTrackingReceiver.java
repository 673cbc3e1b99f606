/*
 * Handles the install-referrer broadcast. It stores the referrer in preferences, may start
 * TracerLauncher install tracking, and then posts the referrer to the server through
 * sendMarketReferrerLog. That method can also be called on its own with another type and key. It
 * reads the referrer back from preferences on a background task, so onReceive saves it first for
 * the install log to carry it. Failures while sending are swallowed and leave only a preference
 * flag set.
 */
package net.daum.android.air.market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.igaworks.AdPOPcornTracerSDK.interfaces.TracerLauncher;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.mf.common.task.AsyncTask;
import net.daum.mf.tiara.TiaraManager;

public class AirCampaignTrackingReceiver extends BroadcastReceiver {

    private static final String TAG = AirCampaignTrackingReceiver.class.getSimpleName();
    
    private static final boolean TR_LOG = false;

    private static final String FILTER = "mypeople";

    public static final String ACTION_REFERRER = "com.android.vending.INSTALL_REFERRER";

    public static final String PARAM_REFERRER = "referrer";

    public static final String CAMPAIGN_RECEIVER = "com.google.analytics.tracking.android.CampaignTrackingReceiver";
    
    private static final String WAS_LOG_PARAM_PKKEY = "pkKey";

    public static final String WAS_LOG_TYPE_INSTALL = "ins";

    public static final String WAS_LOG_TYPE_REGIST = "reg";

    public static final String WAS_LOG_SUBJECT = "referrer";

    private static final String WAS_LOG_PARAM_TYPE = "type";

    private static final String WAS_LOG_PARAM_DEVICEID = "deviceid";

    private static final String WAS_LOG_PARAM_IMEI = "imei";

    private static final String WAS_LOG_PARAM_REFERRER = "referrer";

    private static final String WAS_LOG_PARAM_UPDATE = "update";

    public static final String WAS_LOG_TYPE_UPDATE_TRUE = "Y";

    public static final String WAS_LOG_TYPE_UPDATE_FALSE = "N";
    
    public static final String SMARTBANNER_REFERRER = "smartBanner";

    public void onReceive(Context context, Intent intent) {

        // The referrer extra is checked before the action, so a broadcast without a referrer is
        // ignored whatever its action.
        String actionReferrer = intent.getStringExtra(PARAM_REFERRER);
        
        if (!ValidationUtils.isEmpty(actionReferrer)) {
            
            if(ValidationUtils.isSame(intent.getAction(), ACTION_REFERRER)){
               
                // NOTE 유입경로 상세 수집
                AirPreferenceManager.getInstance().setMarketReferrer(actionReferrer);
                
                // NOTE AdPOPcornTrace 로그 수집 유무
                if(AirPreferenceManager.getInstance().getAdPopcornTraceLog() && 
                        ValidationUtils.isContains(AirPreferenceManager.getInstance().getMarketReferrer(), SMARTBANNER_REFERRER) &&
                        ValidationUtils.isSame(AirLaunchManager.getInstance().getOldVersion(), "0.0.0")){
                    // Tracking starts only when the option is on, the stored referrer contains
                    // "smartBanner" and the old version reads "0.0.0". The same "0.0.0" test below
                    // is what sends update=N. A preference flag is set before the tracker calls.
                    AirPreferenceManager.getInstance().setFlagValue(2097152, true);
                    TracerLauncher.init(AirApplication.getInstance().getApplicationContext());
                    TracerLauncher.activity("cpi", AirApplication.getInstance().getApplicationContext());
                }
                
                // NOTE 서버 로그 전송
                sendMarketReferrerLog(WAS_LOG_TYPE_INSTALL, null);
                
            }

        }

    }
    
    /**
     * Builds and sends the log on an AsyncTask, so the blocking request stays off the calling
     * thread. The method returns at once and gives the caller no result. type becomes the "type"
     * parameter, and pkKey is added only when it is non-empty.
     */
    public static void sendMarketReferrerLog(final String type, final String pkKey){
        
        new AsyncTask<Void, Void, Void>() {

            @Override
            protected Void doInBackground(Void... params) {
                try {

                    String marketReferrer = AirPreferenceManager.getInstance().getMarketReferrer();

                    // With no stored referrer nothing is sent, so a call made before any referrer
                    // broadcast does nothing.
                    if (!ValidationUtils.isEmpty(marketReferrer)) {
                        TelephonyManager tManager = null;
                        
                        String imei = null;
                        
                        String mDevicePhoneNumber = null;

                        // The telephony reads have their own try. If the service is missing or a
                        // read throws, imei and the line number stay null and the request still
                        // proceeds with them.
                        try {
                            tManager = (TelephonyManager)AirApplication.getInstance().getSystemService(Context.TELEPHONY_SERVICE);
                            imei = tManager.getDeviceId();
                            mDevicePhoneNumber = tManager.getLine1Number();
                            
                        } catch (Exception e) {
                        }

                        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.REFERRER_LOG,
                                "POST");

                        httpClient.setParameter(WAS_LOG_PARAM_TYPE, type);

                        httpClient.setParameter(WAS_LOG_PARAM_DEVICEID, TiaraManager.getInstance().getDeviceId(AirApplication.getInstance().getApplicationContext()));

                        httpClient.setParameter(WAS_LOG_PARAM_IMEI, imei);

                        httpClient.setParameter(WAS_LOG_PARAM_REFERRER, marketReferrer);
                        
                        httpClient.setParameter("pn", AirPreferenceManager.getInstance().getPn());
                        
                        httpClient.setParameter("devicePn", mDevicePhoneNumber);

                        // The update parameter is "N" when the old version is "0.0.0" and "Y" for
                        // any other value, including null.
                        if (ValidationUtils.isSame(AirLaunchManager.getInstance().getOldVersion(),
                                "0.0.0")) {
                            httpClient.setParameter(WAS_LOG_PARAM_UPDATE, WAS_LOG_TYPE_UPDATE_FALSE);
                        } else {
                            httpClient.setParameter(WAS_LOG_PARAM_UPDATE, WAS_LOG_TYPE_UPDATE_TRUE);
                        }
                        
                        if(!ValidationUtils.isEmpty(pkKey)){
                            httpClient.setParameter(WAS_LOG_PARAM_PKKEY, pkKey);
                        }
                        
                        // The request runs synchronously on this background thread. Any exception
                        // from building or sending it lands in the outer catch.
                        httpClient.request();

                    }
                } catch (Exception e) {

                    // A failure only sets this preference flag; nothing here retries the log.
                    AirPreferenceManager.getInstance().setFlagValue(1048576, true);

                }
                
                return null;
            }

        }.execute();
        
    }
}
