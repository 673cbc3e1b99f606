/*
 * Sends a POST to the SEND_EXT_VRS_MESSAGE endpoint asking the user identified by toPkKey to start
 * a VoIP call. It passes the caller's session cookie and the calling server's IP and port taken
 * from AirVoipCallManager.
 */
package net.daum.android.air.voip20;

import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

public class VoipMessageDao {
    private static final boolean TR_LOG = false;
    private static final String FILTER_FLOW = "FLOW";
    private static final String TAG = VoipMessageDao.class.getSimpleName();

    public static String sendInviteMessage(String toPkKey, String cookie) {
        String result = null;
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(NetworkC.Url_Pnokeyo.SEND_EXT_VRS_MESSAGE, "POST");
            httpClient.setCookie(cookie);
            httpClient.setParameter("vrsServerIp",
                    AirVoipCallManager.getCallingServerIp());
            httpClient.setParameter("vrsServerPort",
                    AirVoipCallManager.getCallingServerPort());
            httpClient.setParameter("vrsStatus",
                    "voipStart");
            httpClient.setParameter("toPkKey",
                    toPkKey);
            // Returns the raw response body; an AirHttpException is swallowed, so null means the
            // request failed.
            result = httpClient.request();
        } catch (AirHttpException e) {
        }
        return result;
    }
}
