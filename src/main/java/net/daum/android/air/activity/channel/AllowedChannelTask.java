/*
 * Asks the server with a POST, sending the stored cookie and the channel id, whether the channel
 * is allowed. Then it reacts on the UI thread. If it is allowed, it opens the given URL in
 * LinkifyWrappingActivity under the channel home title; if not, TalkActivity shows a network or
 * regional error dialog.
 */
package net.daum.android.air.activity.channel;

import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

import org.json.JSONException;
import org.json.JSONObject;

public class AllowedChannelTask extends AsyncTask<Void, Void, Integer> {

    private static final boolean TR_LOG = false;

    private static final int RESULT_SUCCESS = 0;
    private static final int RESULT_NETWORK_ERROR = 1;
    private static final int RESULT_OVERSEA_ERROR = 6;

    private TalkActivity mActivity;
    private String mChannelId;
    private String mUrl;

    public AllowedChannelTask(TalkActivity activity, String url, String channelId) {
        mActivity = activity;
        mUrl = url;
        mChannelId = channelId;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Starts as the regional error, so a false isAllowed and a JSON parse failure both end as
        // the "unavailable in this area" message. Only an HTTP exception gives the network error.
        int result = RESULT_OVERSEA_ERROR;

        try {
            AirHttpClientManager manager = AirHttpClientManager.getInstance();
            AirHttpClient httpClient = manager.getHttpClient(NetworkC.Url_Pnokeyo.CHECK_ALLOWED_CHANNEL, "POST");

            AirPreferenceManager preferenceMgr = AirPreferenceManager.getInstance();
            httpClient.setCookie(preferenceMgr.getCookie());
            httpClient.setParameter("channelid", mChannelId);

            String responseToJson = httpClient.request();
            boolean isAllowed = JsonUtil.getBoolean(responseToJson, "isAllowed");
            if (isAllowed) {
                result = RESULT_SUCCESS;
            }
        } catch (AirHttpException e) {
            result = RESULT_NETWORK_ERROR;
        } catch (JSONException e) {
            result = RESULT_OVERSEA_ERROR;
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // The case labels 0, 1 and 6 match RESULT_SUCCESS, RESULT_NETWORK_ERROR and
        // RESULT_OVERSEA_ERROR.
        switch (result) {
            case 0:
                String serviceTitle = mActivity.getString(R.string.channel_title_home);
                LinkifyWrappingActivity.invokeActivity(mActivity, serviceTitle, mUrl, 3);
                break;
            case 1: // Network Error
                mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
                break;
            case 6: // oversea Error
                mActivity.showMessage(R.string.error_title_noti, R.string.alert_unavailable_service_in_this_area);
                break;
        }

        super.onPostExecute(result);
    }
}
