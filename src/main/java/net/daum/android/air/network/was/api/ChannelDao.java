package net.daum.android.air.network.was.api;

import android.util.Pair;

import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC.Url_Pnokeyo;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

/**
 * Channel APIs: recommending a channel in a chat, and the play URL of a channel video clip.
 */
public class ChannelDao {

    /**
     * Sends the channel recommendation to receiver (a gid, or the members' key when the room has
     * no gid yet). Returns the gid and gpkKey of the group room it went to; both may be null.
     */
    public static Pair<String, String> recommendChannel(String cookie, String receiver, String channelId, boolean isGroup)
            throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.RECOMMEND_CHANNEL, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("topic", receiver);
        httpClient.setParameter("channelid", channelId);
        if (isGroup) {
            httpClient.setParameter("group", "Y");
        }

        String response = httpClient.request();
        return new Pair<String, String>(JsonUtil.optString(response, "gid", null),
                JsonUtil.optString(response, "gpkKey", null));
    }

    public static String requestVideoURL(String cookie, String vidClipId) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.VIDEOURL_CHANNEL, "POST");
        httpClient.setCookie(cookie);
        httpClient.setParameter("id", vidClipId);

        String response = httpClient.request();
        return JsonUtil.optString(response, "url", null);
    }
}
