/*
 * Each method opens a POST client for one map endpoint, sets its parameters, runs the request and
 * reads fields of the JSON reply. HTTP failures surface as AirHttpException. searchQuery turns
 * each object of the "place" array into a PlaceInfo and skips entries that are not objects. Both
 * list methods return an empty list rather than null when the reply lacks its array.
 */
package net.daum.android.air.network.was.api;

import java.util.ArrayList;

import net.daum.android.air.activity.map.PlaceInfo;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC.Url_Pnokeyo;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Map APIs: place search and suggestions, address of a point, road view availability. Points are
 * WCONG coordinates; PlaceInfo holds CONG coordinates.
 */
public class MapDao {

    /**
     * Places matching query, nearest first around (x, y) unless both are 0.
     */
    public static ArrayList<PlaceInfo> searchQuery(String query, double x, double y) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.MAP_SEARCH, "POST");
        httpClient.setParameter("q", query);
        // (0, 0) means no position. Both coordinates are sent as soon as either is nonzero, so x 0
        // with y 5 still sends both.
        if (x != 0 || y != 0) {
            httpClient.setParameter("x", x);
            httpClient.setParameter("y", y);
        }

        ArrayList<PlaceInfo> result = new ArrayList<PlaceInfo>();
        JSONArray places = JsonUtil.optJSONArray(httpClient.request(), "place");
        // A missing "place" array means the loop never runs and the result stays empty.
        for (int i = 0; places != null && i < places.length(); i++) {
            JSONObject item = places.optJSONObject(i);
            if (item == null) {
                continue;
            }
            PlaceInfo place = new PlaceInfo();
            place.setName(item.optString("name", ""));
            place.setImageUrl(item.optString("imageUrl", null));
            // category is a ':'-separated path; its depth is the number of levels
            String category = item.optString("category", "");
            place.setCategory(category);
            // "food:cafe:dessert" has depth 3. An empty category is given depth 0, where splitting
            // the empty string would have counted 1.
            place.setCategoryDepth(ValidationUtils.isEmpty(category) ? 0 : category.split(":").length);
            place.setHomepageUrl(item.optString("homepage", null));
            place.setAddress(item.optString("address", ""));
            place.setPhoneNumber(item.optString("phone", null));
            place.setRate((float) item.optDouble("rate", 0));
            // The coordinates are read as longs, so a fractional value is truncated and a missing
            // field gives 0.
            place.setX(item.optLong("x"));
            place.setY(item.optLong("y"));
            result.add(place);
        }
        return result;
    }

    public static ArrayList<String> suggestQuery(String query) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.MAP_SUGGEST, "POST");
        httpClient.setParameter("q", query);
        ArrayList<String> items = JsonUtil.getStringArray(httpClient.request(), "items");
        // Keeps the null-free contract: a reply without items becomes an empty list.
        return items == null ? new ArrayList<String>() : items;
    }

    public static String getAddressQuery(double x, double y) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.MAP_GET_ADDRESS, "POST");
        httpClient.setParameter("x", x);
        httpClient.setParameter("y", y);
        return JsonUtil.optString(httpClient.request(), "address", null);
    }

    public static boolean isRoadviewAvailable(double x, double y) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.MAP_ROADVIEW_AVAILABILITY_CHEK, "POST");
        httpClient.setParameter("x", x);
        httpClient.setParameter("y", y);
        // false is the fallback passed for a reply without the field.
        return JsonUtil.optBoolean(httpClient.request(), "available", false);
    }
}
