/*
 * Wraps each random chat server call in a singleton. Each method builds a POST AirHttpClient for
 * one Url_Pnokeyo endpoint, adds the stored cookie and its parameters, sends the request, and
 * turns the reply or failure into a return value. Errors are caught and never rethrown; callers
 * see null, false or an int code instead. The friend list, the match list and the single-profile
 * call all parse users through getUserInfoFromJsonString. getMatchList keeps a hash in
 * AirHashableDataDao under "ranChatMatchList" and sends it back on the next call.
 */
package net.daum.android.air.activity.random_chat;

import com.facebook.Session;

import java.util.ArrayList;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC.Url_Pnokeyo;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirHashableDataDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RandomChatDao {

    private static final String TAG = RandomChatDao.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private static final RandomChatDao mSingleton;
    private static final String FILTER = "mypeople";

    static {
        // The instance is built once, eagerly, when the class is loaded, so getInstance never
        // returns null.
        mSingleton = createInstance();
    }

    private static RandomChatDao createInstance() {
        return new RandomChatDao();
    }

    public static RandomChatDao getInstance() {
        return mSingleton;
    }

    // 파니 매칭 요청 HTTP
    public String startRandomChat(boolean isChangeMyPeopleProfile) {
        String result = null;

        // Only this method and setActiveRandomChat need an active Session. Without one no request
        // is made and null is returned.
        Session session = Session.getActiveSession();
        if (session != null) {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.START_RANDOM_CHAT_FRIEND, "POST");

            String cookie = AirPreferenceManager.getInstance().getCookie();
            httpClient.setCookie(cookie);
            httpClient.setParameter("accessToken", session.getAccessToken());

            String changeProfile = isChangeMyPeopleProfile ? "Y" : "N";
            httpClient.setParameter("changeProfile", changeProfile);

            try {
                // Any exception here, not just AirHttpException, is swallowed and leaves the
                // result null.
                result = httpClient.request();
            } catch (Exception e) {

            }
        }

        return result;
    }

    // 마이 피플에서 파니 활성/비활성 세팅 HTTP
    public boolean setActiveRandomChat(boolean isActiveRandomChat) {
        boolean isResult = false;

        Session session = Session.getActiveSession();
        if (session != null) {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.SET_ACTIVE_RANDOM_CHAT, "POST");
            String cookie = AirPreferenceManager.getInstance().getCookie();
            httpClient.setCookie(cookie);

            // The active flag goes as "Y" or "N". The result is true only when the request returns
            // without an AirHttpException, and false when there is no session.
            httpClient.setParameter("active", isActiveRandomChat ? "Y" : "N");

            try {
                httpClient.request();
                isResult = true;
            } catch (AirHttpException e) {
            }
        }
        return isResult;
    }

    // 사용자가 파니 상대방의 호감도를 평가하기 위해 L, H 둘 중 하나를 눌렀을 때 HTTP
    public String choiceFriend(String targetPkkey, boolean choice) {
        String result = null;
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.CHOICE_RANDOM_CHAT_FRIEND, "POST");

        String cookie = AirPreferenceManager.getInstance().getCookie();
        httpClient.setParameter("pkkey", targetPkkey);
        // A true choice sends "L" and a false one "H". The raw reply, or null on HTTP failure,
        // goes back to the caller.
        httpClient.setParameter("judge", choice ? "L" : "H");
        httpClient.setCookie(cookie);

        try {
            result = httpClient.request();
        } catch (AirHttpException e) {
        }

        return result;
    }

    // 위치를 보내고 랜덤으로 친구들을 받아오는 HTTP
    public ArrayList<AirRandomChatUser> getFriendList(double lat, double lng) {
        String serverResponse;

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_RANDOM_CHAT_FRIEND_LIST, "POST");
        String cookie = AirPreferenceManager.getInstance().getCookie();
        // Coordinates go as Double string forms, so 37.5 becomes "37.5".
        httpClient.setParameter("lat", lat + "");
        httpClient.setParameter("lng", lng + "");
        httpClient.setCookie(cookie);

        try {
            serverResponse = httpClient.request();
        } catch (AirHttpException e) {
            // null means the request failed, which a caller can tell apart from an empty list.
            return null;
        }

        ArrayList<AirRandomChatUser> friendList = new ArrayList<AirRandomChatUser>();
        try {
            JSONArray jsonArray = JsonUtil.getJSONArray(serverResponse, "friendList");

            int arraySize = jsonArray.length();
            for (int i = 0; i < arraySize; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                // Null entries are skipped, so the list can be shorter than the array.
                if (jsonObject != null) {
                    AirRandomChatUser userInfo = getUserInfoFromJsonString(jsonObject);
                    friendList.add(userInfo);
                }
            }
        } catch (JSONException e) {
            // A parse failure partway through drops the whole partial list and returns null.
            return null;
        }

        return friendList;
    }

    // JSON 객체에서 파니 사용자 정보를 만든다
    public AirRandomChatUser getUserInfoFromJsonString(JSONObject jsonObject) throws JSONException {
        AirRandomChatUser userInfo = new AirRandomChatUser();
        userInfo.setPkKey(JsonUtil.optString(jsonObject, "pkKey", null));
        userInfo.setAge(JsonUtil.optInt(jsonObject, "age", 0));
        // The sex field defaults to "M". Only an exact "F" gives a female user; a missing field or
        // any other value gives male.
        if (ValidationUtils.isSame(JsonUtil.optString(jsonObject, "sex", "M"), "F")) {
            userInfo.setIsMale(false);
        } else {
            userInfo.setIsMale(true);
        }

        // The name is set only when the key exists and is not JSON null.
        if (jsonObject.isNull("name") == false) {
            userInfo.setName(jsonObject.getString("name"));
        }

        // Distance stays a string and defaults to "0" when missing.
        userInfo.setDistance(JsonUtil.optString(jsonObject, "distance", "0"));
        userInfo.setMainPhoto(JsonUtil.optString(jsonObject, "photo", null));
        userInfo.setIntroduction(JsonUtil.optString(jsonObject, "intro", null));
        userInfo.setMatchDate(JsonUtil.optString(jsonObject, "matchTime", null));

        JSONArray photoArray = JsonUtil.optJSONArray(jsonObject, "photoList");

        if (photoArray != null) {
            int photoCount = photoArray.length();
            // Profile images are set only for a non-empty array. A missing or empty "photoList"
            // leaves the user's images untouched.
            if (photoCount > 0) {
                ArrayList<String> photoKeys = new ArrayList<String>(photoCount);

                for (int i = 0; i < photoCount; i++) {
                    String photoKey = photoArray.getString(i);
                    if (photoKey != null) {
                        photoKeys.add(photoArray.getString(i));
                    }
                }

                userInfo.setProfileImages(photoKeys);
            }
        }

        return userInfo;
    }

    // 파니 매칭 리스트를 가져오는 HTTP
    public ArrayList<AirRandomChatUser> getMatchList() {
        String serverResponse;

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_RANDOM_CHAT_MATCH_LIST, "POST");
        String cookie = AirPreferenceManager.getInstance().getCookie();
        AirHashableDataDao hashableDataDao = AirHashableDataDao.getInstance();
        AirHashableData hashableData = hashableDataDao.getData("ranChatMatchList");

        // The locally stored hash is sent as "matchHash" only when a record exists and its hash is
        // not null.
        if (hashableData != null) {
            String hash = hashableData.getLocalHash();

            if (hash != null) {
                httpClient.setParameter("matchHash", hash);
            }
        }

        httpClient.setCookie(cookie);

        try {
            serverResponse = httpClient.request();
        } catch (AirHttpException e) {
            return null;
        }

        ArrayList<AirRandomChatUser> matchList = new ArrayList<AirRandomChatUser>();
        try {
            // Unlike getFriendList, a JSON failure below is swallowed and the list parsed so far
            // is returned, possibly empty.
            JSONArray jsonArray = JsonUtil.getJSONArray(serverResponse, "matchFriendList");

            int arraySize = jsonArray.length();
            for (int i = 0; i < arraySize; i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (jsonObject != null) {
                    AirRandomChatUser userInfo = getUserInfoFromJsonString(jsonObject);
                    matchList.add(userInfo);
                }
            }

            String matchHash = JsonUtil.optString(serverResponse, "matchHash", null);

            // The new hash is saved only when non-empty, and only if parsing the list did not
            // throw first. An existing record is updated; otherwise a new one is created with a
            // null third field.
            if (ValidationUtils.isEmpty(matchHash)== false) {
                if (hashableData != null) {
                    hashableData.setLocalHash(matchHash);
                    hashableDataDao.setData(hashableData);
                } else {
                    hashableDataDao.setData(new AirHashableData("ranChatMatchList", matchHash, null));
                }
            }
        } catch (JSONException e) {
        }

        return matchList;
    }


    // 매칭 리스트에서 사용자 삭제 HTTP
    public boolean removeMatchUser(ArrayList<AirRandomChatUser> selectedItemArray) {
        boolean isResult = false;
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.REMOVE_RANDOM_CHAT_MATCH_USER, "POST");
        String cookie = AirPreferenceManager.getInstance().getCookie();

        httpClient.setCookie(cookie);

        StringBuffer parameter = new StringBuffer();

        // The pkKeys are joined with commas, so users a, b and c send "a,b,c". An empty selection
        // sends an empty string.
        int size = selectedItemArray.size();
        AirRandomChatUser user = null;
        for (int i = 0; i < size; i ++) {
            if (i != 0) {
                parameter.append(",");
            }
            user = selectedItemArray.get(i);
            parameter.append(user.getPkKey());
        }
        
        httpClient.setParameter("pkkey", parameter.toString());


        try {
            httpClient.request();
            isResult = true;
        } catch (AirHttpException e) {

        }

        return isResult;
    }

    // 랜덤 챗 프로파일 설정, 내 프로파일 수정 HTTP
    public boolean setRandomChatProfile(AirRandomChatUser user) {
        boolean isResult = false;

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.SET_RANDOM_CHAT_PROFILE, "POST");
        String cookie = AirPreferenceManager.getInstance().getCookie();
        // Sex maps true to "M" and false to "F". The photo key list goes as the single string
        // built by the user object.
        httpClient.setParameter("sex", user.isMale() ? "M" : "F");
        httpClient.setParameter("intro", user.getIntroduction());
        httpClient.setParameter("photoKeyList", user.getProfileImagesString());

        httpClient.setParameter("mainPhoto", user.getMainPhoto());

        httpClient.setCookie(cookie);

        try {
            httpClient.request();
            isResult = true;
        } catch (AirHttpException e) {

        }

        return isResult;
    }

    // 사용자 정보를 가져오기 위해 단건 사용자의 파니 정보를 HTTP
    public AirRandomChatUser getRandomChatProfile(String pkKey) {
        AirRandomChatUser userInfo = null;

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_RANDOM_CHAT_PROFILE, "POST");
        String cookie = AirPreferenceManager.getInstance().getCookie();
        httpClient.setParameter("pkKey", pkKey);
        httpClient.setCookie(cookie);

        try {
            // An HTTP failure, a missing "ranProfile" object or a parse error all leave the result
            // null.
            JSONObject jsonObject = JsonUtil.getJSONObject(httpClient.request(), "ranProfile");
            userInfo = getUserInfoFromJsonString(jsonObject);
        } catch (AirHttpException e) {
        } catch (JSONException e) {
        }

        return userInfo;
    }

    // 랜덤 챗 검색 조건 설정
    public boolean setRandomChatSetting(RandomChatSettingInfo settingInfo) {
        boolean isResult = false;

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.SET_RANDOM_CHAT_SETTING, "POST");
        String cookie = AirPreferenceManager.getInstance().getCookie();

        httpClient.setParameter("sex", settingInfo.getMySex());
        httpClient.setParameter("wsex", settingInfo.getOtherSex());
        // The age range is sent as "min-max", so 20 and 30 become "20-30".
        httpClient.setParameter("wage", String.format("%d-%d", settingInfo.getMinAge(), settingInfo.getMaxAge()));
        httpClient.setParameter("push", settingInfo.isNotification() ? "Y" : "N");

        httpClient.setCookie(cookie);
        try {
            httpClient.request();
            isResult = true;
        } catch (AirHttpException e) {

        }

        return isResult;
    }

    // 랜덤 챗 검색 조건 조회
    public RandomChatSettingInfo getRandomChatSetting() {
        RandomChatSettingInfo settingInfo = null;

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_RANDOM_CHAT_SETTING, "POST");
        String cookie = AirPreferenceManager.getInstance().getCookie();
        httpClient.setCookie(cookie);

        try {
            String serverResponse = httpClient.request();
            // The "ranSetting" string goes to the RandomChatSettingInfo constructor. A
            // JSONException from either step leaves the result null.
            String jsonString = JsonUtil.getString(serverResponse, "ranSetting");

            settingInfo = new RandomChatSettingInfo(jsonString);
        } catch (AirHttpException e) {
        } catch (JSONException e) {
        }

        return settingInfo;
    }

    public int openRandomChat(String pkKey) {
        // Returns 0 on success, 11 when the exception reports a server-handled error code, and 1
        // for any other HTTP failure.
        int result = 0;

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.OPEN_RANDOM_CHAT_MESSAGE_TAB, "POST");
        String cookie = AirPreferenceManager.getInstance().getCookie();
        httpClient.setCookie(cookie);
        httpClient.setParameter("pkkey", pkKey);

        try {
            httpClient.request();
        } catch (AirHttpException e) {
            if (e.isServerHandledWasErrorCode()) {
                result = 11;
            } else {
                result = 1;
            }
        }

        return result;
    }

    // 내 상태 체크
    public String checkRanChatStatus() {
        // Returns the raw status reply, or null when the request fails.
        String result = null;
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.CHECK_RANDOM_CHAT_STATUS, "POST");
        String cookie = AirPreferenceManager.getInstance().getCookie();

        httpClient.setCookie(cookie);

        try {
            result = httpClient.request();
        } catch (AirHttpException e) {
        }

        return result;
    }
}
