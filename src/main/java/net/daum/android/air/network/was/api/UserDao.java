/*
 * Wraps the server's user, profile, block, favorite, group and recommendation requests as static
 * calls. Most public methods get a POST client for one Url_Pnokeyo endpoint from
 * AirHttpClientManager, set the session cookie and parameters, send the request, and turn the JSON
 * reply into AirUser, AirGroup, AirBlock, AirRecommendUser, AirSpecialNumber or plain values
 * through JsonUtil. The two status sync methods parse the extend list first, because its favorite
 * array decides each user's favorite flag, and then parse the user arrays, all of which go through
 * buildAirUser. Most methods report failure as null, false or a numeric code instead of throwing,
 * while a few let AirHttpException or JSONException reach the caller. The class keeps no mutable
 * state of its own.
 */
package net.daum.android.air.network.was.api;

import android.util.Pair;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirBlock;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC.Url_Pnokeyo;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirHashableDataDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserDao {
    private static final String TAG = UserDao.class.getSimpleName();
    private static final boolean TR_LOG = false;
    
    private final static String FILTER = "mypeople";
    /**
     * Sent by setMyStatus in place of an empty or null status, so the server always receives a
     * non-empty status value.
     */
    private final static String KEY_STATUS_FIELD_NULL = "사용중";

    /**
     * Runs the buddy sync request and unpacks the reply into a map keyed "block", "group",
     * "unknownUserList", "exitUserList", "status", "syncType", "promoBlock" and, only when every
     * user object parsed, "sVer". Returns null when the request throws AirHttpException, when the
     * reply is empty, or when it lacks a "buddyStatus" object. isAutoUpdate chooses syncType
     * "auto" over "force", and a false chkDaumAddrBackup adds disable_backup.
     */
    public static HashMap<String, Object> getBuddyStatus(String serverCookie, String clientPn, String clientPkKey, Boolean chkDaumAddrBackup, boolean isAutoUpdate, boolean isClear, String syncVersion) {

        HashMap<String, Object> retrun = null;
        String result = null;
        try {
            AirHttpClient httpClient = null;
            httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_BUDDY_STATUS, "POST");
            httpClient.setCookie(serverCookie);

            if (isAutoUpdate) {
                httpClient.setParameter("syncType", "auto");
            } else {
                httpClient.setParameter("syncType", "force");
            }

            // chkDaumAddrBackup is a boxed Boolean and is unboxed here, so a null value throws
            // NullPointerException, which the AirHttpException handler does not catch.
            if (!chkDaumAddrBackup) {
                httpClient.setParameter("disable_backup", "true");
            }

            if (isClear) {
                httpClient.setParameter("clear", "Y");
            }

            // Optional fields are added only when non-empty, so an absent sync version, pn or
            // pkKey leaves the parameter out rather than sending an empty value.
            if (!ValidationUtils.isEmpty(syncVersion)) {
                httpClient.setParameter("sVer", syncVersion);
            }

            if (!ValidationUtils.isEmpty(clientPn)) {
                httpClient.setParameter("pn", clientPn);
            }

            if (!ValidationUtils.isEmpty(clientPkKey)) {
                httpClient.setParameter("pkKey", clientPkKey);
            }

            result = httpClient.request();
        } catch (AirHttpException e) {
            return retrun;
        }

        // An empty reply skips all parsing, and the method returns null, the same as a failed
        // request.
        if (!ValidationUtils.isEmpty(result)) {

            ArrayList<AirBlock> blockList = null;
            ArrayList<AirGroup> groupList = null;
            String favoriteListString = "";

            // The three extend-list parsers share one string, and any exception from them is
            // swallowed, leaving the later ones unset. For example, if buildGroupList threw,
            // blockList would be filled but groupList would stay null and favoriteListString would
            // stay empty, so no user would be marked favorite.
            try {
                String extendListString = JsonUtil.getString(result, "extendList");
                if (!ValidationUtils.isEmpty(extendListString)) {
                    blockList = buildBlockList(extendListString);
                    groupList = buildGroupList(extendListString);
                    favoriteListString = UserDao.favoriteString(extendListString);
                }    
            }catch(Exception e) {}
            
            // Requests a collection after each parsing stage; the builders also null out array
            // slots as they go, so large replies are dropped piece by piece.
            System.gc();

            // promoBlock defaults to "N"; syncType and sVer default to null when absent.
            String promoBlock = JsonUtil.optString(result, "promoBlock", "N");
            String syncType = JsonUtil.optString(result, "syncType", null);
            String updatedSyncVersion = JsonUtil.optString(result, "sVer", null);
            
            JSONObject rootMap = null;
            rootMap = JsonUtil.optJSONObject(result, "buddyStatus");

            // A reply without "buddyStatus" discards the block and group lists already parsed and
            // returns null rather than a partial map.
            if (rootMap == null) return null;
            
            ArrayList<AirUser> removeBuddyList = buildUnknownUserList(rootMap);
            ArrayList<String> exitBuddyList = buildExitUserList(rootMap);
            
            System.gc();
            
            // Favorite flags are decided inside this call, so favoriteListString must be computed
            // before it.
            Pair<Boolean, ArrayList<AirUser>> datas = buildAirUserListFromGetBuddyStatus(rootMap, favoriteListString);
                
            // error is true when at least one entry of "modifyUserStatus" made buildAirUser throw
            // JSONException; that entry is left out of userList.
            Boolean error = datas.first;
            ArrayList<AirUser> userList = datas.second;
                
            System.gc();

            ////////////////////////////////
            //Result Obj >> HashMap>>
            ////////////////////////////////
            retrun = new HashMap<String, Object>();

            // Lists whose arrays were absent are stored as null values, so callers must check each
            // value and not only whether the key is present.
            retrun.put("block", blockList);
            retrun.put("group", groupList);
            retrun.put("unknownUserList", removeBuddyList);
            retrun.put("exitUserList", exitBuddyList);
            retrun.put("status", userList);
            retrun.put("syncType", syncType);
            
            // the sync version is only kept when every user could be parsed
            if (!error) {
                retrun.put("sVer", updatedSyncVersion);
            }
            
            retrun.put("promoBlock", promoBlock);
        }
        
        return retrun;
    }
    
    /**
     * Follows the same request pattern as getBuddyStatus against GET_USER_STATUS, but without a
     * sync version and without the "buddyStatus" wrapper: users come from the top-level "status"
     * array and from the top-level "pkKeyUserStatusList". The map holds only "block", "group",
     * "pkKeyUserStatusList" and "status". No error flag is tracked, so unparsable users are
     * dropped without a report. Returns null on AirHttpException or an empty reply.
     */
    public static HashMap<String, Object> getUserStatus(String serverCookie, String clientPn, String clientPkKey, Boolean chkDaumAddrBackup, boolean isAutoUpdate, boolean isClear) {

        HashMap<String, Object> retrun = null;
        String result = null;
        try {
            AirHttpClient httpClient = null;
            httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_USER_STATUS, "POST");
            httpClient.setCookie(serverCookie);

            if (isAutoUpdate) {
                httpClient.setParameter("syncType", "auto");
            } else {
                httpClient.setParameter("syncType", "force");
            }

            if (!chkDaumAddrBackup) {
                httpClient.setParameter("disable_backup", "true");
            }

            if (isClear) {
                httpClient.setParameter("clear", "Y");
            }

            if (!ValidationUtils.isEmpty(clientPn)) {
                httpClient.setParameter("pn", clientPn);
            }

            if (!ValidationUtils.isEmpty(clientPkKey)) {
                httpClient.setParameter("pkKey", clientPkKey);
            }

            result = httpClient.request();
        } catch (AirHttpException e) {
            return retrun;
        }

        if (!ValidationUtils.isEmpty(result)) {

            ArrayList<AirBlock> blockList = null;
            ArrayList<AirGroup> groupList = null;
            String favoriteListString = "";

            try {
                String extendListString = JsonUtil.getString(result, "extendList");
                if (!ValidationUtils.isEmpty(extendListString)) {
                    blockList = buildBlockList(extendListString);
                    groupList = buildGroupList(extendListString);
                    favoriteListString = UserDao.favoriteString(extendListString);
                }
            } catch(Exception e) {}
            
            System.gc();
            
            ArrayList<AirUser> userList;

            // Entries here get user type 1 and keep the favorite flag that buildAirUser read from
            // "addFavorite", because only the "status" list is matched against favoriteListString.
            ArrayList<AirUser> pkKeyUserStatusList = buildPkKeyUserStatusList(result);
            System.gc();
            
            userList = buildAirUserList(result, favoriteListString);
            System.gc();
            
            //////////////////////////////////////////////////
            // Result Obj DataBinding
            //////////////////////////////////////////////////
            retrun = new HashMap<String, Object>();
            
            retrun.put("block", blockList);
            retrun.put("group", groupList);
            retrun.put("pkKeyUserStatusList", pkKeyUserStatusList);
            retrun.put("status", userList);
        }
        
        return retrun;
    }
    
    /**
     * Reads the "block" array of plain key strings and wraps each non-empty key in an AirBlock.
     * Returns null when the input is empty, is the literal text "null", or has no "block" array.
     * Returns an empty list when the array exists but holds only empty keys. Duplicate keys are
     * kept.
     */
    private static ArrayList<AirBlock> buildBlockList(String extendListString) {
        ArrayList<AirBlock> blockList = null;
        if (!ValidationUtils.isEmpty(extendListString)&&!extendListString.equals("null")) {
            JSONArray extendListArray = null;
            extendListArray = JsonUtil.optJSONArray(extendListString, "block");

            if (extendListArray != null) {
                blockList = new ArrayList<AirBlock>();
                for (int i = 0; i < extendListArray.length(); i++) {
                    String blockPkKey = extendListArray.optString(i);
                    
                    if (!ValidationUtils.isEmpty(blockPkKey)) {
                        AirBlock airBlock = new AirBlock();
                        airBlock.setPkKey(blockPkKey);
                        
                        blockList.add(airBlock);
                    }
                    
                    // release the parsed entry early to save memory
                    try {
                        extendListArray.put(i, null);
                    } catch(Exception e) {}
                }
            }
        }
        return blockList;
    }
    
    /**
     * Turns each object in the "group" array into an AirGroup with seq, title, image and a group
     * key built from its "pkKey" array, then normalized through SortUtil.GpkKeySort. An object
     * with a missing or non-numeric "seq" throws JSONException and is skipped. An object with no
     * "pkKey" array, or an empty one, is skipped by the continue. Returns null when the input or
     * the array is absent.
     */
    private static ArrayList<AirGroup> buildGroupList(String extendListString) {
        ArrayList<AirGroup> groupList = null;
        if (!ValidationUtils.isEmpty(extendListString)&&!extendListString.equals("null")) {

            JSONArray extendListArray = null;
            extendListArray = JsonUtil.optJSONArray(extendListString, "group");

            if (extendListArray != null) {
                JSONObject extendListObj = null;
                groupList = new ArrayList<AirGroup>();
                for (int i = 0; i < extendListArray.length(); i++) {
                    extendListObj = extendListArray.optJSONObject(i);
                    if (extendListObj != null) {
                        AirGroup group = new AirGroup();
                        try {
                            group.setSeq(extendListObj.getLong("seq"));
                            group.setName(JsonUtil.optString(extendListObj, "title", ""));
                            group.setPhotoUri(JsonUtil.optString(extendListObj, "image", ""));

                            JSONArray pkkeyList = null;
                            String gpkKey = "";

                            // builds "G" followed by the comma separated member keys
                            pkkeyList = JsonUtil.optJSONArray(extendListObj.toString(), "pkKey");
                            if (pkkeyList != null) {
                                for (int j = 0; j < pkkeyList.length(); j++) {
                                    String itemObj = pkkeyList.optString(j);

                                    // The "G" prefix is added once, before the first key, and a
                                    // comma follows every key except the last. For example, keys
                                    // k2, k1 give "Gk2,k1" before sorting, and a single key k1
                                    // gives "Gk1".
                                    if (j == 0) {
                                        gpkKey += "G";
                                    }
                                    gpkKey += itemObj;

                                    if (j != (pkkeyList.length() - 1)) {
                                        gpkKey += ",";
                                    }

                                }
                            }
                            // The continue also skips the slot release below, so an entry without
                            // member keys stays in extendListArray.
                            if (gpkKey.equals("")) continue;
                            String sortedGpkKey = SortUtil.GpkKeySort(gpkKey);
                            group.setGpkKey(sortedGpkKey);

                            // Duplicate suppression depends on AirGroup's equals; of two groups
                            // that compare equal, only the first is kept.
                            if (!groupList.contains(group)) {
                                groupList.add(group);
                            }
                        } catch (JSONException e) {}
                    }
                    
                    try {
                        extendListArray.put(i, null);
                    } catch(Exception e) {}
                }
            }
        }
        return groupList;
    }
    
    /**
     * Returns the "favorite" array as its JSON text, or an empty string when the input is empty,
     * is the text "null", or has no such array. The sync builders test each user key against this
     * text with ValidationUtils.isContains instead of parsing it back into an array.
     */
    private static String favoriteString(String extendListString) {
        String str = "";
        if (!ValidationUtils.isEmpty(extendListString)&&!extendListString.equals("null")) {

            JSONArray extendListArray = JsonUtil.optJSONArray(extendListString, "favorite");

            if (extendListArray != null) {

                try {
                    str = extendListArray.toString();
                } catch (Exception e) {}
            }
        }

        return str;
    }
    
    /**
     * Builds AirUser objects from the "removeUserKey" array of the buddyStatus object, and each is
     * forced to user type 1. Entries that are not objects, or that make buildAirUser throw, are
     * skipped. Users that are equal under AirUser's equals are kept once. Returns null when the
     * array is absent.
     */
    private static final ArrayList<AirUser> buildUnknownUserList(JSONObject rootMap) {
        ArrayList<AirUser> removeBuddyList = null;
        JSONArray removeBuddyArray = JsonUtil.optJSONArray(rootMap, "removeUserKey");
        if (removeBuddyArray != null) {
            removeBuddyList = new ArrayList<AirUser>();
            for (int i = 0; i < removeBuddyArray.length(); i++) {
                JSONObject obj = removeBuddyArray.optJSONObject(i);

                AirUser user = null;
                try {
                    user = buildAirUser(obj);
                } catch (JSONException e) {}
                
                if (user != null) {
                    user.setUserType(1);

                    if (!removeBuddyList.contains(user)) {
                        removeBuddyList.add(user);
                    }
                }
                
                try {
                    removeBuddyArray.put(i, null);
                } catch(Exception e) {}
                
            }
        }
        
        return removeBuddyList;
    }
    
    /**
     * Collects the non-empty strings of "exitUserKey" as plain keys. Unlike the other builders, it
     * keeps duplicates and leaves the array slots in place. Returns null when the array is absent.
     */
    private static final ArrayList<String> buildExitUserList(JSONObject rootMap) {
        ArrayList<String> exitBuddyList = null;
        JSONArray exitBuddyArray = JsonUtil.optJSONArray(rootMap, "exitUserKey");
        if (exitBuddyArray != null) {
            exitBuddyList = new ArrayList<String>();
            for (int i = 0; i < exitBuddyArray.length(); i++) {
                String pkKey = exitBuddyArray.optString(i);
                
                if (!ValidationUtils.isEmpty(pkKey)) {
                    exitBuddyList.add(pkKey);
                }

            }
        }
        
        return exitBuddyList;
    }
    
    /**
     * Reads "pkKeyUserStatusList" from the top level of the reply string, not from a nested
     * object. It builds users the same way as buildUnknownUserList, including user type 1 and
     * deduplication.
     */
    private static final ArrayList<AirUser> buildPkKeyUserStatusList(String result) {
        ArrayList<AirUser> pkKeyUserStatusList = null;
        JSONArray pkKeyUserStatusArray = JsonUtil.optJSONArray(result, "pkKeyUserStatusList");
        if (pkKeyUserStatusArray != null) {
            pkKeyUserStatusList = new ArrayList<AirUser>();
            for (int i = 0; i < pkKeyUserStatusArray.length(); i++) {
                JSONObject obj = pkKeyUserStatusArray.optJSONObject(i);
                
                AirUser user = null;
                try {
                    user = buildAirUser(obj);
                } catch (JSONException e) {}
                
                if (user != null) {
                    user.setUserType(1);
                    
                    if (!pkKeyUserStatusList.contains(user)) {
                        pkKeyUserStatusList.add(user);
                    }
                }
                
                try {
                    pkKeyUserStatusArray.put(i, null);
                } catch(Exception e) {}
            }
        }
        return pkKeyUserStatusList;
    }
    
    /**
     * Parses "modifyUserStatus" into users and reports in the pair's first value whether any entry
     * failed to parse. The list is null when the array is absent, and error then stays false.
     */
    private static final Pair<Boolean, ArrayList<AirUser>> buildAirUserListFromGetBuddyStatus(JSONObject rootMap, String favoriteListString) {
        ArrayList<AirUser> userList = null;
        Boolean error = false;

        JSONArray userListArray = JsonUtil.optJSONArray(rootMap, "modifyUserStatus");
        if (userListArray != null) {
            userList = new ArrayList<AirUser>();
            for (int i = 0; i < userListArray.length(); i++) {

                JSONObject obj = userListArray.optJSONObject(i);

                AirUser user = null;
                try {
                    user = buildAirUser(obj);
                } catch (JSONException e) {
                    error = true;
                }
                
                if (user != null) {
                    // A blocked user never ends as favorite, even if its key appears in the
                    // favorite text. An unblocked user is favorite only when isContains finds its
                    // key, which overrides the "addFavorite" value that buildAirUser set.
                    if (!user.isBlocked()) {
                        boolean bCheck = ValidationUtils.isContains(favoriteListString, user.getPkKey());
                        if (bCheck) {
                            user.setIsFavorite(true);
                        } else {
                            user.setIsFavorite(false);
                        }
                    } else {
                        user.setIsFavorite(false);
                    }

                    if (!userList.contains(user)) {
                        userList.add(user);
                    }
                }
                
                try {
                    userListArray.put(i, null);
                } catch(Exception e) {}
            }
        }
        
        return new Pair<Boolean, ArrayList<AirUser>>(error, userList);
    }
    
    /**
     * Top-level "status" counterpart of buildAirUserListFromGetBuddyStatus, used by getUserStatus.
     * It applies the same favorite rule and deduplication, but parse failures are not reported.
     * Returns null when "status" is absent.
     */
    private static final ArrayList<AirUser> buildAirUserList(String result, String favoriteListString) {
        ArrayList<AirUser> userList = null;
        JSONArray userListArray = JsonUtil.optJSONArray(result, "status");
        if (userListArray != null) {
            userList = new ArrayList<AirUser>();
            for (int i = 0; i < userListArray.length(); i++) {

                JSONObject obj = userListArray.optJSONObject(i);

                AirUser user = null;
                try {
                    user = buildAirUser(obj);
                } catch (JSONException e) {}
                
                if (user != null) {
                    if (!user.isBlocked()) {
                        boolean bCheck = ValidationUtils.isContains(favoriteListString, user.getPkKey());

                        if (bCheck) {
                            user.setIsFavorite(true);
                        } else {
                            user.setIsFavorite(false);
                        }
                    } else {
                        user.setIsFavorite(false);
                    }

                    if (!userList.contains(user)) {
                        userList.add(user);
                    }
                }
                
                try {
                    userListArray.put(i, null);
                } catch(Exception e) {}
            }
        }
        
        return userList;
    }
    
    /**
     * Appends one AirRecommendUser per object in array to the caller's list, tagged with the given
     * recommend type. The list is never cleared, so repeated calls accumulate entries, duplicates
     * included. An entry is kept when it has a pkKey or an inviteKey, and all its text fields
     * default to empty strings. Both array and recommenudList must be non-null.
     */
    private static void getRecommendUserListByJSONArray(JSONArray array,
            ArrayList<AirRecommendUser> recommenudList, int type) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }
            
            String pkKey = JsonUtil.optString(obj, "pkKey", "");
            String inviteKey = JsonUtil.optString(obj, "inviteKey", "");
            
            if (ValidationUtils.isEmpty(pkKey) &&
                    ValidationUtils.isEmpty(inviteKey)) {
                continue;
            }
            
            AirRecommendUser recommendUser = new AirRecommendUser();
            
            recommendUser.setInviteKey(inviteKey);
            recommendUser.setPkKey(pkKey);
            recommendUser.setDaumId(JsonUtil.optString(obj, "daumid", ""));
            recommendUser.setMsg(JsonUtil.optString(obj, "msg", ""));
            recommendUser.setName(JsonUtil.optString(obj, "name", ""));
            recommendUser.setPhoto(JsonUtil.optString(obj, "photo", ""));
            recommendUser.setPn(JsonUtil.optString(obj, "pn", ""));
            recommendUser.setUserStatus(JsonUtil.optString(obj, "userStatus", ""));
            
            recommendUser.setRecommendType(type);
            
            recommenudList.add(recommendUser);
        }
    }
    
    /**
     * Works like getRecommendUserListByJSONArray, but for entries that carry only "id" and "name".
     * Only the name, the id (stored through setFacebookId) and the type are set. An entry is
     * skipped only when both id and name are empty.
     */
    private static void getFacebookRecommendUserListByJSONArray(JSONArray array,
            ArrayList<AirRecommendUser> recommenudList, int type) {
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) {
                continue;
            }

            String fbId = JsonUtil.optString(obj, "id", "");
            String name = JsonUtil.optString(obj, "name", "");

            if (ValidationUtils.isEmpty(fbId) &&
                    ValidationUtils.isEmpty(name)) {
                continue;
            }

            AirRecommendUser recommendUser = new AirRecommendUser();

            recommendUser.setName(name);
            recommendUser.setFacebookId(fbId);
            recommendUser.setRecommendType(type);

            recommenudList.add(recommendUser);
        }
   }
    
    /**
     * Returns false only when the request raises AirHttpException; the reply body is not
     * inspected.
     */
    public static boolean setMyStatus(String serverCookie, String status) {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(Url_Pnokeyo.SET_MY_STATUS,
                            "POST");
            
            httpClient.setCookie(serverCookie);

            if (ValidationUtils.isEmpty(status)) {
                status = KEY_STATUS_FIELD_NULL;
            }
            
            httpClient.setParameter("status", status);
            
            httpClient.request();
            
        } catch(AirHttpException e) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Result codes are 0 on success, 11 when the exception reports isServerHandledWasErrorCode,
     * and 1 on any other request failure. It also returns 1 when serverCookie is empty, in which
     * case no request is sent. setMsgBlock and setGroupMsgBlock use the same codes.
     */
    public static int saveSetting(String serverCookie, String key, String value) {
        
        if (ValidationUtils.isEmpty(serverCookie)) return 1;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(Url_Pnokeyo.SAVE_SETTING,
                            "POST");
            
            httpClient.setCookie(serverCookie);

            httpClient.setParameter("key", key);
            httpClient.setParameter("value", value);
            
            httpClient.request();
        } catch (AirHttpException e) {
            if (e.isServerHandledWasErrorCode()) {
                return 11;
            } 
            
            return 1;
        }
        return 0;
    }
    
    /**
     * Stores the push token through the same SAVE_SETTING endpoint as saveSetting, with the key
     * fixed to "token" and osVersion sent as "corp". smartPushVersion is sent only when
     * clientVersion is non-null. Returns false without a request when serverCookie is empty, and
     * also on AirHttpException.
     */
    public static boolean uploadToken(String serverCookie, String token, String osVersion, String clientVersion) {
        
        if (ValidationUtils.isEmpty(serverCookie)) return false;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(Url_Pnokeyo.SAVE_SETTING,
                            "POST");
            
            httpClient.setCookie(serverCookie);

            httpClient.setParameter("key", "token");
            httpClient.setParameter("value", token);
            httpClient.setParameter("corp", osVersion);
            if (clientVersion!=null) httpClient.setParameter("smartPushVersion", clientVersion);
            
            httpClient.request();
        } catch (AirHttpException e) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Only non-null fields are sent, so passing null leaves that profile field out of the request,
     * while an empty string is sent as it is. Returns the reply's "photoCnt", or 0 when that
     * cannot be read as an int, and -1 when the request fails.
     */
    public static int setMyProfile(String serverCookie, String name, String photo, String email, String birthday) {
        int ret = -1;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(Url_Pnokeyo.SET_MY_PROFILE,
                            "POST");
            
            httpClient.setCookie(serverCookie);

            if (name != null) {
                httpClient.setParameter("name", name);
            }
            if (photo != null) {
                httpClient.setParameter("photo", photo);
            }
            if (email != null) {
                httpClient.setParameter("email", email);
            }
            if (birthday != null) {
                httpClient.setParameter("birthdayYyyyMmDd", birthday);
            }
            
            String reply = httpClient.request();
            try {
                ret = JsonUtil.getInt(reply, "photoCnt");
            } catch (Exception e) {
                ret = 0;
            }
            
        } catch(AirHttpException e) {
            return -1;
        }
        
        return ret;
    }
    
    /**
     * pkKeys is passed through unchanged as "pkKeyList". Returns null on AirHttpException.
     * Otherwise it returns buildProfileList's result, which is null for a null reply and an empty
     * list when no "profile" array is present.
     */
    public static ArrayList<AirUser> getProfile(String serverCookie, String pkKeys) {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(Url_Pnokeyo.GET_PROFILE,
                            "POST");
            
            httpClient.setCookie(serverCookie);

            httpClient.setParameter("pkKeyList", pkKeys);
            
            String reply = httpClient.request();
            
            return buildProfileList(reply);
            
        } catch(AirHttpException e) {
            return null;
        }
    }
    
    /**
     * Returns the reply's "photoCnt", 0 when it is missing, and also 0 when the request fails, so
     * a failure cannot be told apart from a user with no photos.
     */
    public static int getProfilePhotoCount(String serverCookie, String pkKey) {
        int cnt = 0;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(Url_Pnokeyo.GET_PROFILE_PHOTO_CNT, "POST");
            
            httpClient.setCookie(serverCookie);
            
            httpClient.setParameter("pkKey", pkKey);

            String json = httpClient.request();
            
            cnt = JsonUtil.optInt(json, "photoCnt", 0);
            
        } catch (AirHttpException e) {
            return 0;
        }
        
        return cnt;
    }
    
    /**
     * A lastGetTime of 0 leaves the "lastGetTime" parameter out. The result carries "prevPhoto"
     * (null when absent) and "photoNewCnt" (0 when absent); null is returned only on
     * AirHttpException.
     */
    public static ProfilePrevPhotoInfo getProfilePrevPhotoInfo(String serverCookie, String pkKey, long lastGetTime) {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(Url_Pnokeyo.GET_PROFILE_PREV_PHOTO, "POST");
            
            httpClient.setCookie(serverCookie);
            
            httpClient.setParameter("pkKey", pkKey);
            
            if (lastGetTime != 0) {
                httpClient.setParameter("lastGetTime", lastGetTime);
            }

            String json = httpClient.request();
            
            String photoKey = JsonUtil.optString(json, "prevPhoto", null);
            int photoNewCnt = JsonUtil.optInt(json, "photoNewCnt", 0);
            return new ProfilePrevPhotoInfo(photoKey, photoNewCnt);
        } catch (AirHttpException e) {
            return null;
        }
    }
    
    /**
     * Parses the reply like getProfile and returns the first user, or null when the list is empty
     * or the request fails. That user's photo count is replaced by the top-level "photoCnt", which
     * defaults to 1 here, unlike the per-user default of 0 in buildAirUser.
     */
    public static AirUser getMyProfile(String serverCookie) {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(Url_Pnokeyo.GET_MY_PROFILE,
                            "POST");
            
            httpClient.setCookie(serverCookie);

            
            String reply = httpClient.request();
            
            ArrayList<AirUser> list = buildProfileList(reply);
            if (list != null && !list.isEmpty()) {
                list.get(0).setPhotoCount(JsonUtil.optInt(reply, "photoCnt", 1));
                
                return list.get(0);
            }
            
        } catch(AirHttpException e) {
            return null;
        }
        
        return null;
    }
    
    /**
     * A lastProfileSeenTime of 0 omits "lastGetTime", and 0 is what the two-argument overload
     * passes. Parsing is left to ProfilePhotoAllInfo.newProfilePhotoAllInfo, which also returns
     * null for a malformed reply, so null covers both request and parse failures.
     */
    public static ProfilePhotoAllInfo getProfilePhotoList(String serverCookie, String pkKey, long lastProfileSeenTime)  {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_PROFILE_ALL, "POST");
            
            httpClient.setCookie(serverCookie);
            
            httpClient.setParameter("pkKey", pkKey);
            if (lastProfileSeenTime != 0) {
                httpClient.setParameter("lastGetTime", lastProfileSeenTime);
            }

            String result = httpClient.request();
            
            return ProfilePhotoAllInfo.newProfilePhotoAllInfo(result);
        } catch (AirHttpException e) {
            return null;
        }
    }
    
    public static ProfilePhotoAllInfo getProfilePhotoList(String serverCookie, String pkKey) {
        return getProfilePhotoList(serverCookie, pkKey, 0);
    }
    
    /**
     * Reports true once the request completes without AirHttpException; the reply is not read.
     */
    public static boolean updateProfileMainPhoto(String serverCookie,
            String photoKey) {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance()
                    .getHttpClient(Url_Pnokeyo.UPDATE_PROFILE_MAIN,
                            "POST");
            
            httpClient.setCookie(serverCookie);

            httpClient.setParameter("photoKey", photoKey);
            
            httpClient.request();
            
            return true;
            
        } catch(AirHttpException e) {
            return false;
        }
    }
    
    /**
     * Returns the reply's "mainPhoto" value, the fixed marker "NL" when that key cannot be read,
     * and null when the request fails. These are three distinct outcomes for the caller.
     */
    public static String deleteProfilePhoto(String serverCookie, String photoKey) {
        String mainPhoto = null;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.DELETE_PROFILE,
                    "POST");
            
            httpClient.setCookie(serverCookie);

            httpClient.setParameter("photoKey", photoKey);
            
            String reply = httpClient.request();
            
            try {
                mainPhoto = JsonUtil.getString(reply, "mainPhoto");
            } catch (Exception e) {
                mainPhoto = "NL";
            }
            
        } catch(AirHttpException e) {
            return null;
        }
        
        return mainPhoto;
    }

    /**
     * Builds one user per object in "profile", with user type 0 when "isBuddy" is "Y" and 1
     * otherwise; a missing "isBuddy" counts as "N". Objects that make buildAirUser throw are
     * dropped, and no deduplication is done.
     */
    private static ArrayList<AirUser> buildProfileList(String reply) {
        if (reply == null) return null;
        
        ArrayList<AirUser> result = new ArrayList<AirUser>();
        
        JSONArray array = JsonUtil.optJSONArray(reply, "profile");
        if (array != null) {
            for (int i=0; i<array.length(); i++) {
                JSONObject obj = array.optJSONObject(i);
                
                AirUser user = null;
                try {
                    user = buildAirUser(obj, "Y".equals(obj.optString("isBuddy", "N")) ? 0 : 1);
                } catch (JSONException e) {}
                
                if (user != null) {
                    result.add(user);
                }
            }
        }
        
        return result;
    }
    
    /**
     * All three arguments must be non-empty; otherwise null is returned without a request. "spin"
     * is the MD5 hex of the id, the receiver number and the current millisecond time joined by
     * colons. For id "u", number "100" and time "1700", the hashed text is "u:100:1700". The same
     * time string is sent as "time", so both come from the one value read here. AirHttpException
     * is rethrown unchanged.
     */
    public static String getUserKey(String daumId, String receiverPn, String senderPn) throws AirHttpException {
        if (!ValidationUtils.isEmpty(daumId) && !ValidationUtils.isEmpty(receiverPn) && !ValidationUtils.isEmpty(senderPn)) {
            String reply;
            String time = String.valueOf(Calendar.getInstance().getTimeInMillis());
            String md5 = getHash(daumId + ":" + receiverPn + ":" + time);

            try {
                AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_ALL_USER_KEY, "POST");
                
                httpClient.setParameter("pn", receiverPn);
                httpClient.setParameter("id", daumId);
                httpClient.setParameter("time", time);
                httpClient.setParameter("spin", md5);
                httpClient.setParameter("pnList", senderPn);

                reply = httpClient.request(); 
            } catch (AirHttpException e) {
                throw e;
            }
            
            return buildUserKey(reply);
        }
        
        return null;
    }
    
    /**
     * Hashes the UTF-8 bytes with MD5 and renders the 16-byte digest as lowercase hex through a
     * positive BigInteger. Any exception, such as the algorithm being unavailable, yields null.
     */
    private static String getHash(String str) {
        String md5 = null;
        
        try {
            byte[] buff = str.getBytes("UTF-8");

            MessageDigest algorithm = MessageDigest.getInstance("MD5");
            algorithm.update(buff, 0, buff.length);
            byte[] digest = algorithm.digest();
            md5 = new BigInteger(1, digest).toString(16);
        } catch(Exception e) {
            return null;
        } 
        
        return md5;
    }
    
    /**
     * Takes only the first element of the "status" array and returns its "pkKey" with surrounding
     * whitespace trimmed. Returns null when the reply is empty, when the array or its first object
     * is missing, or when the key is absent.
     */
    private static String buildUserKey(String reply) {
        if (ValidationUtils.isEmpty(reply)) return null;
        
        String keyName = null;
        
        JSONArray array = JsonUtil.optJSONArray(reply, "status");
        if (array != null) {
            JSONObject object = array.optJSONObject(0);
            if (object != null) {
                keyName = JsonUtil.optString(object, "pkKey", null);
                if (keyName != null) keyName = keyName.trim();
            }
        }
        return keyName;
    }
    
    /**
     * Sends pn as "pns" and adds "eventCode" only when it is non-null. Unlike most methods here,
     * failures propagate as AirHttpException, and the reply is ignored.
     */
    public static void invite(String serverCookie, String pn, String eventCode) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.INVITE, "POST");
        
        httpClient.setCookie(serverCookie);
        httpClient.setParameter("pns", pn);
        
        if (eventCode!= null) {
            httpClient.setParameter("eventCode", eventCode);
        }
        
        httpClient.request();
    }
    
    /**
     * Returns null on request failure. Otherwise it returns buildBlockUserList's list, which is
     * empty when "blockUsers" is absent.
     */
    public static ArrayList<AirUser> getBlockBuddyList(String serverCookie) {
        String result;
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_BLOCK_BUDDY_LIST, "POST");
            
            httpClient.setCookie(serverCookie);
            
            result = httpClient.request();
        } catch (AirHttpException e) {
            return null;
        }
        
        return buildBlockUserList(result);
    }
    
    /**
     * Users come from "blockUsers" with the default user type 0 and the block flag read by
     * buildAirUser. Entries that fail to parse are skipped, and duplicates are kept.
     */
    private static ArrayList<AirUser> buildBlockUserList(String result) {
        if (result == null) return null;
        
        ArrayList<AirUser> blockList = new ArrayList<AirUser>();
        
        JSONArray userArray = JsonUtil.optJSONArray(result, "blockUsers");
        if (userArray != null) {
            for (int i=0; i<userArray.length(); i++) {
                JSONObject obj = userArray.optJSONObject(i);
                
                AirUser user = null;
                try {
                    user = buildAirUser(obj);
                } catch (JSONException e) {}
                
                if (user != null) {
                    blockList.add(user);
                }
            }
        }
        
        return blockList;
    }
    
    /**
     * Targets pkKey when one is given and falls back to inviteKey otherwise; with neither, it
     * returns 1 before any request. "block" is always sent as Y or N, while "spam" is sent only as
     * Y when isSpam is true.
     */
    public static int setMsgBlock(String serverCookie, String pkKey, String inviteKey, boolean isBlock, boolean isSpam) {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.SET_MSG_BLOCK, "POST");
            
            httpClient.setCookie(serverCookie);
            
            if (!ValidationUtils.isEmpty(pkKey)) {
                httpClient.setParameter("pkKeyList", pkKey);
            } else if (!ValidationUtils.isEmpty(inviteKey)) {
                httpClient.setParameter("inviteKey", inviteKey);
            } else {
                return 1;
            }
            
            if (isBlock) httpClient.setParameter("block", "Y");
            else httpClient.setParameter("block", "N");
            
            if (isSpam) httpClient.setParameter("spam", "Y");
            
            httpClient.request();
        } catch (AirHttpException e) {
            if (e.isServerHandledWasErrorCode()) {
                return 11;
            } 
            
            return 1;
        }
        
        return 0;
    }
    
    /**
     * isBlock is a boxed Boolean that is unboxed in the if below, so it must be non-null; a null
     * would throw NullPointerException outside the AirHttpException handler. The return codes
     * match saveSetting.
     */
    public static int setGroupMsgBlock(String serverCookie, String gid, Boolean isBlock) {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.SET_GROUP_MSG_BLOCK, "POST");
            
            httpClient.setCookie(serverCookie);
            
           
            httpClient.setParameter("gid", gid);
            
            if (isBlock) httpClient.setParameter("block", "Y");
            else httpClient.setParameter("block", "N");
            
            httpClient.request();
        } catch (AirHttpException e) {
            if (e.isServerHandledWasErrorCode()) {
                return 11;
            } 
            
            return 1;
        }
        
        return 0;
    }
    
    /**
     * Returns the reply's "gid" value as a raw string without splitting it. Returns null on
     * failure, on an empty reply, or when the key is missing.
     */
    public static String getGroupMsgBlockList(String serverCookie) {
        String result;
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_GROUP_MSG_BLOCK_LIST, "POST");
            
            httpClient.setCookie(serverCookie);
            
            result = httpClient.request();
        } catch (AirHttpException e) {
            return null;
        }
        
        if (!ValidationUtils.isEmpty(result)) {
            return JsonUtil.optString(result, "gid", null);
        }
        
        return null;
    }
    
    /**
     * Shared by the single-list recommend methods. It sends a parameterless POST, adds the cookie
     * only when non-null, and swallows AirHttpException, so null means either a failed request or
     * no body.
     */
    private static String getResponse(String url, String serverCookie) {
        String result = null;
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(url, "POST");
            
            if (serverCookie != null) {
                httpClient.setCookie(serverCookie);
            }
            result = httpClient.request();
            
        } catch (AirHttpException e) {}
        
        return result;
    }
    
    /**
     * Returns the four count fields as strings under their reply names. All four must be readable:
     * if any getString throws JSONException, the whole map is discarded and null is returned, as
     * it is for an empty reply.
     */
    public static HashMap<String, String> getRecommendFriendsInfo(String serverCookie) {
        String result = getResponse(Url_Pnokeyo.GET_RECOMMEND_INFO, serverCookie);
       
        if (ValidationUtils.isEmpty(result)) {
            return null;
        }
        
        HashMap<String, String> map = new HashMap<String, String>(4);
        JSONObject obj = JsonUtil.optJsonObject(result);
        
        try {
            map.put("buddyRecommendListCnt", obj.getString("buddyRecommendListCnt"));
            map.put("faceBookInviteListCnt", obj.getString("faceBookInviteListCnt"));
            map.put("botRecommendListCnt", obj.getString("botRecommendListCnt"));
            map.put("channelRecommendListCnt", obj.getString("channelRecommendListCnt"));
        } catch (JSONException e) {
            map = null;
        }
        
        return map;
    }
    
    /**
     * Appends buddy recommendations with type 0 to arrayList. Returns false only for an empty or
     * failed response; a reply without "buddyRecommendList" still returns true with nothing added.
     */
    public static boolean getRecommendFriendsList(String serverCookie, ArrayList<AirRecommendUser> arrayList) {
        String result = getResponse(Url_Pnokeyo.GET_RECOMMEND_BUDDY_LIST, serverCookie);
        if (ValidationUtils.isEmpty(result)) {
            return false;
        }
        
        JSONArray userArray = JsonUtil.optJSONArray(result, "buddyRecommendList");
        
        if (userArray != null) {
            getRecommendUserListByJSONArray(userArray, arrayList,
                   0);
        }
        
        return true;
    }
    
    /**
     * Same pattern as getRecommendFriendsList, using "channelRecommendList" and type 2.
     */
    public static boolean getRecommendChannelList(String serverCookie, ArrayList<AirRecommendUser> arrayList) {
        String result = getResponse(Url_Pnokeyo.GET_RECOMMEND_CHANNEL_LIST, serverCookie);
        if (ValidationUtils.isEmpty(result)) {
            return false;
        }
        
        JSONArray userArray = JsonUtil.optJSONArray(result, "channelRecommendList");
        
        if (userArray != null) {
            getRecommendUserListByJSONArray(userArray, arrayList,
                   2);
        }
        
        return true;
    }
    
    /**
     * Same pattern, using "botRecommendList" and type 1, the type the combined request also uses
     * for its event list.
     */
    public static boolean getRecommendBotList(String serverCookie, ArrayList<AirRecommendUser> arrayList) {
        String result = getResponse(Url_Pnokeyo.GET_RECOMMEND_BOT_LIST, serverCookie);
        if (ValidationUtils.isEmpty(result)) {
            return false;
        }
        
        JSONArray userArray = JsonUtil.optJSONArray(result, "botRecommendList");
        
        if (userArray != null) {
            getRecommendUserListByJSONArray(userArray, arrayList,
                   1);
        }

        return true;
    }
    
    /**
     * Same pattern, using "faceBookInviteList" parsed by the id-and-name builder with type 3.
     */
    public static boolean getRecommendFacebooklList(String serverCookie, ArrayList<AirRecommendUser> arrayList) {
        String result = getResponse(Url_Pnokeyo.GET_RECOMMEND_FACEBOOK_LIST, serverCookie);
        if (ValidationUtils.isEmpty(result)) {
            return false;
        }

        JSONArray userArray = JsonUtil.optJSONArray(result, "faceBookInviteList");
        
        if (userArray != null) {
            getFacebookRecommendUserListByJSONArray(userArray, arrayList,
                   3);
        }

        return true;
    }
    
    /**
     * Fills up to four caller lists from one GET_FRIEND_RECOMMEND_LIST reply, with the same type
     * codes as the single-list methods. friendList must be non-null whenever "buddyRecommendList"
     * is present, while eventList, channelList and facebookList may be null to skip their arrays.
     * Returns true when at least one present array was processed, even an empty one. Returns false
     * when none was, when the reply was empty, or when the request failed.
     */
    public static boolean getRecommendFriendsList(String serverCookie, ArrayList<AirRecommendUser> friendList,
            ArrayList<AirRecommendUser> eventList, ArrayList<AirRecommendUser> channelList, 
            ArrayList<AirRecommendUser> facebookList) {
        boolean worked = false;

        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_FRIEND_RECOMMEND_LIST, "POST");
            
            httpClient.setCookie(serverCookie);
            
            
            String serverResponse = httpClient.request();
            if (ValidationUtils.isEmpty(serverResponse)) {
                return false;
            }
                
            JSONArray userArray;
            userArray = JsonUtil.optJSONArray(serverResponse, "buddyRecommendList");
            if (userArray != null) {
                getRecommendUserListByJSONArray(userArray, friendList,
                       0);
                worked = true;
            }
            
            userArray = JsonUtil.optJSONArray(serverResponse, "eventRecommendList");
            if (userArray != null && eventList != null) {
                getRecommendUserListByJSONArray(userArray, eventList,
                        1);
                worked = true;
            }
            
            // bots are collected into the event list
            userArray = JsonUtil.optJSONArray(serverResponse, "botRecommendList");
            if (userArray != null && eventList != null) {
                getRecommendUserListByJSONArray(userArray, eventList,
                        1);
                worked = true;
            }
            
            userArray = JsonUtil.optJSONArray(serverResponse, "channelRecommendList");
            if (userArray != null && channelList != null) {
                getRecommendUserListByJSONArray(userArray, channelList,
                        2);
                worked = true;
            }
            
            userArray = JsonUtil.optJSONArray(serverResponse, "faceBookInviteList");
            if (userArray != null && facebookList != null) {
                getFacebookRecommendUserListByJSONArray(userArray, facebookList,
                        3);
                worked = true;
            }
            
            
        } catch (AirHttpException e) {
            return false;
        }
        
        return worked;
    }
    
    /**
     * Returns true only when the reply's "result" equals "true" under ValidationUtils.isSame. Any
     * exception thrown while requesting or reading the reply gives false.
     */
    public static boolean blockRecommendBuddy(String serverCookie, String inviteKey)  {
        boolean ret = false;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.BLOCK_RECOMMEND_FRIEND, "POST");
            
            httpClient.setCookie(serverCookie);
            
            httpClient.setParameter("inviteKey", inviteKey);

            String result = httpClient.request();
            
            String tempRet = JsonUtil.getString(result, "result");
            
            if ( ValidationUtils.isSame(tempRet, "true") ) {
                ret = true;
            }
        } catch(Exception e) {    }
        
        return ret;
    }
    
    /**
     * Sends a single user with type "P". The "result" value is parsed as a Long and counts as
     * success unless it is -1. A null or non-numeric value makes Long.valueOf throw inside the
     * try, and the method returns false.
     */
    public static boolean modifyFavorite(String serverCookie, String pkKey) {
        boolean result = false;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.MODIFY_FAVORITE, "POST");
            
            httpClient.setCookie(serverCookie);
            
            httpClient.setParameter("pkkey", pkKey);
            httpClient.setParameter("type", "P");

            String reqult = httpClient.request();
            
            String tempRet = JsonUtil.getString(reqult, "result");
            
            if ( (Long.valueOf(tempRet)) != -1 ) {
                result = true;
            }
        } catch(Exception e) {    }
        
        return result;
    }
    
    /**
     * Reads "result" as a boolean that defaults to false; any exception also yields false.
     */
    public static boolean removeFavorite(String serverCookie, String pkKey) {
        boolean result = false;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.REMOVE_FAVORITE, "POST");
            
            httpClient.setCookie(serverCookie);
            
            httpClient.setParameter("pkkey", pkKey);

            String reqult = httpClient.request();
           
            result = JsonUtil.optBoolean(reqult, "result", false);
            
        } catch(Exception e) {    }
        
        return result;
    }
    
    /**
     * Sends a group through the same MODIFY_FAVORITE endpoint as modifyFavorite, with type "G";
     * seq is sent only when it is not -1. Returns the reply's "result" parsed as a Long. Any
     * exception returns -2, including a null seq or gpkKey, an empty gpkKey, or a non-numeric
     * result. Null title and image are sent as empty strings.
     */
    public static Long modifyGroup(String serverCookie, Long seq, String gpkKey, String title, String image) {
        Long result = -1L;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.MODIFY_FAVORITE, "POST");
            
            httpClient.setCookie(serverCookie);
            
            if (seq != -1) httpClient.setParameter("seq", seq.toString());

            // the leading "G" marker is stripped from the group key
            httpClient.setParameter("pkkey", gpkKey.substring(1));
            
            if (image == null) image = "";
            if (title == null) title = "";
            
            httpClient.setParameter("title", title);
            httpClient.setParameter("image", image);
            httpClient.setParameter("type", "G");

            String reqult = httpClient.request();
            
            String tempRet = JsonUtil.getString(reqult, "result");
            result = Long.valueOf(tempRet);
        } catch(Exception e) {    
            result = -2L;
        }
        
        return result;
    }
    
    /**
     * Sends only the group seq to REMOVE_FAVORITE, the endpoint removeFavorite calls with a key
     * instead. A null seq makes toString throw, which is caught and reported as false.
     */
    public static boolean removeGroup(String serverCookie, Long seq) {
        boolean result = false;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.REMOVE_FAVORITE, "POST");
            
            httpClient.setCookie(serverCookie);
            
            httpClient.setParameter("seq", seq.toString());

            String reqult = httpClient.request();
           
            result = JsonUtil.optBoolean(reqult, "result", false);
            
        } catch(Exception e) {    }
        
        return result;
    }
    
    /**
     * Passes a second cookie as the "cookie" parameter along with the "backup" value. Returns "OK
     * : " plus the reply's "backup" when "result" is "OK", and otherwise "URL : " plus the reply's
     * "url". Any exception while requesting or reading these fields returns null.
     */
    public static String setCloudBackup(String serverCookie, String blackduckCookie, String set) {
        String ret;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.SET_CLOUD_BACKUP, "POST");
            
            httpClient.setCookie(serverCookie);
            httpClient.setParameter("cookie", blackduckCookie);
            httpClient.setParameter("backup", set);

            String reqult = httpClient.request();
            
            String tempRet = JsonUtil.getString(reqult, "result");
            
            if ( ValidationUtils.isSame(tempRet, "OK") ) {
                ret = "OK : " + JsonUtil.getString(reqult, "backup");
            } else {
                ret = "URL : " + JsonUtil.getString(reqult, "url");
            }
        } catch(Exception e) {    
            ret = null;
        }
        
        return ret;
    }
    
    /**
     * inviteKey takes precedence, and pkKey is sent as "pkkey" only when inviteKey is empty.
     * Returns the user parsed from "userStatus", or null when that object is absent. Request and
     * parse exceptions propagate to the caller.
     */
    public static AirUser addMyPeopleBuddyByKey(String serverCookie, String pkKey, String inviteKey) throws Exception {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.ADD_MYPEOPLE_BUDDY_BY_KEY, "POST");
        
        httpClient.setCookie(serverCookie);

        if (!ValidationUtils.isEmpty(inviteKey)) {
            httpClient.setParameter("inviteKey", inviteKey);
        } else {
            httpClient.setParameter("pkkey", pkKey);
        }
        
        String result = httpClient.request();

        JSONObject userObj = JsonUtil.optJSONObject(result, "userStatus");
        
        return buildAirUser(userObj);
    }
    
    /**
     * Sends the new name for pkKey and returns the user from "userStatus" the same way as
     * addMyPeopleBuddyByKey.
     */
    public static AirUser modifyMyPeopleBuddy(String serverCookie, String pkKey, String name) throws Exception {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.MODIFY_MYPEOPLE_BUDDY, "POST");
        
        httpClient.setCookie(serverCookie);
        httpClient.setParameter("pkkey", pkKey);
        httpClient.setParameter("name", name);
        
        String result = httpClient.request();

        JSONObject userObj = JsonUtil.optJSONObject(result, "userStatus");
        
        return buildAirUser(userObj);
    }
    
    /**
     * Returns true only when "result" is exactly "success".
     */
    public static boolean removeMyPeopleBuddy(String serverCookie, String pkKey) throws Exception {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.REMOVE_MYPEOPLE_BUDDY, "POST");
        
        httpClient.setCookie(serverCookie);
        httpClient.setParameter("pkkey", pkKey);
        
        String result = httpClient.request();
        String resultMsg = JsonUtil.getString(result, "result");

        return (resultMsg!=null && resultMsg.equals("success"));
    }
    
    /**
     * Returns the "userInfo" field as raw text for the caller to parse.
     */
    public static String findUserById(String serverCookie, String daumid) throws AirHttpException, JSONException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.FIND_USER_BY_ID, "POST");
        
        httpClient.setCookie(serverCookie);
        httpClient.setParameter("daumid", daumid);
        
        return JsonUtil.getString(httpClient.request(), "userInfo");
    }
    
    /**
     * Returns the whole reply body; "type" is sent only when inviteType is non-empty.
     */
    public static String getInviteMessage(String serverCookie, String inviteType) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_INVITE_MESSAGE, "POST");
        
        httpClient.setCookie(serverCookie);
        if(!ValidationUtils.isEmpty(inviteType)) {
            httpClient.setParameter("type", inviteType);
        }
        return httpClient.request();
    }
    
    /**
     * pkKeys is sent under the name "gid", and the whole reply body is returned.
     */
    public static String getInviteGroupMessage(String serverCookie, String pkKeys) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_INVITE_GROUP_MESSAGE, "POST");
        
        httpClient.setCookie(serverCookie);
        httpClient.setParameter("gid", pkKeys);
        return httpClient.request();
    }
    
    /**
     * Returns the user from "userStatus" only when the reply's "result" is true. Otherwise it
     * returns null, and also when "userStatus" is absent.
     */
    public static AirUser acceptFriendRequest(String serverCookie, String inviteKey, long seq) throws AirHttpException, JSONException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.ACCEPPT_FRIEND_REQUEST, "POST");
        
        httpClient.setCookie(serverCookie);
        httpClient.setParameter("inviteKey", inviteKey);
        httpClient.setParameter("seq", seq);
        
        String ret = httpClient.request();
        AirUser result = null;
        
        if (JsonUtil.optBoolean(ret, "result", false)) {
            JSONObject userStatusObj = JsonUtil.optJSONObject(ret, "userStatus");
            result = buildAirUser(userStatusObj);
        }
        
        return result;
    }
    
    /**
     * Reads "result" with getBoolean rather than the defaulting optBoolean used by
     * acceptFriendRequest. JSONException is declared and passed to the caller.
     */
    public static boolean ignoreFriendRequest(String serverCookie, String inviteKey, long seq) throws AirHttpException, JSONException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.IGNORE_FRIEND_REQUEST, "POST");
        
        httpClient.setCookie(serverCookie);
        httpClient.setParameter("inviteKey", inviteKey);
        httpClient.setParameter("seq", seq);
        
        String ret = httpClient.request();
        
        return JsonUtil.getBoolean(ret, "result");
    }
    
    /**
     * Returns the reply's "url", or null when it is absent.
     */
    public static String getPhishingURL(String serverCookie, String pkKey) throws AirHttpException {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_PHISHING_URL, "POST");
        
        httpClient.setCookie(serverCookie);
        httpClient.setParameter("pkKey", pkKey);
        
        String ret = httpClient.request();
        return JsonUtil.optString(ret, "url", null);
    }
    
    /**
     * Maps the object with user type 0.
     */
    public static AirUser buildAirUser(JSONObject obj) throws JSONException {
        return buildAirUser(obj, 0);
    }
    
    /**
     * Maps a server user object to AirUser for every user-list builder here, and returns null for
     * a null object. pkKey is read with JsonUtil.getString, while every other field uses an opt
     * call with a default such as an empty string or 0.
     */
    public static AirUser buildAirUser(JSONObject obj, int userType) throws JSONException {
        if (obj==null) return null;
        
        AirUser user = new AirUser();
        user.setPkKey(JsonUtil.getString(obj, "pkKey"));
        user.setName(JsonUtil.optString(obj, "name", ""));
        user.setPn(JsonUtil.optString(obj, "pn", ""));
        user.setStatus(JsonUtil.optString(obj, "status", ""));
        user.setPhotoUri(JsonUtil.optString(obj, "photo", ""));
        user.setServerEmail(JsonUtil.optString(obj, "email", ""));
        user.setDaumId(JsonUtil.optString(obj, "daumid", ""));
        user.setFlag(JsonUtil.optInt(obj, "flag", 0));
        user.setUserType(userType);
        user.setPhotoCount(JsonUtil.optInt(obj, "photoCnt", 0));
        user.setProfileUpTime(JsonUtil.optLong(obj, "profileUpdateAt", 0));
        
        // The birthday is set only when present and non-empty; otherwise the AirUser keeps its own
        // default.
        String birthDayYyyyMmDd = JsonUtil.optString(obj, "birthdayYyyyMmDd", "");
        if (!ValidationUtils.isEmpty(birthDayYyyyMmDd)) {
            user.setServerBirthDayYyyyMmDd(birthDayYyyyMmDd);
        }
        
        // This flag and the ones below it are true only for the exact text "Y". Anything else
        // gives false, including absence or a lowercase "y".
        String blockFlag = JsonUtil.optString(obj, "block","");
        if (blockFlag != null && blockFlag.equals("Y")) {
            user.setIsBlocked(true);
        } else {
            user.setIsBlocked(false);
        }
        
        String pcOnlyFlag = JsonUtil.optString(obj, "pcOnly","");
        if (pcOnlyFlag != null && pcOnlyFlag.equals("Y")) {
            user.setPcOnly(true);
        } else {
            user.setPcOnly(false);
        }
        
        // maps the server's buddy type letter to the local buddy type code
        user.setBuddyType(0);
        // For example, "C" gives 2, while an absent, empty or unlisted letter such as "X" keeps 0.
        String buddyType = JsonUtil.optString(obj, "buddyType","");
        if(!ValidationUtils.isEmpty(buddyType)) {
            if("E".equals(buddyType)) user.setBuddyType(1);
            else if("C".equals(buddyType)) user.setBuddyType(2);
            else if("B".equals(buddyType)) user.setBuddyType(3);
            else if("U".equals(buddyType)) user.setBuddyType(4);
            else if("R".equals(buddyType)) user.setBuddyType(5);
            else if("F".equals(buddyType)) user.setBuddyType(6);
        }
        
        // invitable is inverted compared with the other flags: it is true unless the value is
        // exactly "N", so an absent field means invitable.
        String invitable = JsonUtil.optString(obj, "invitable","");
        if (invitable != null && invitable.equals("N")) {
            user.setInvitable(false);
        } else {
            user.setInvitable(true);
        }
        
        // This favorite flag is overridden for users of the two sync status lists, which decide
        // from the favorite array instead.
        String addFavorite = JsonUtil.optString(obj, "addFavorite","");
        if (addFavorite != null && addFavorite.equals("Y")) {
            user.setIsFavorite(true);
        } else {
            user.setIsFavorite(false);
        }
        
        String isNauUser = JsonUtil.optString(obj, "isNauUser", "");
        if (isNauUser != null && isNauUser.equals("Y")) {
            user.setNauUser(true);
        } else {
            user.setNauUser(false);
        }
        
        String isNewPhoto = JsonUtil.optString(obj, "isNewPhoto", "");
        if (isNewPhoto != null && isNewPhoto.equals("Y")) {
            user.setIsNewPhoto(true);
        } else {
            user.setIsNewPhoto(false);
        }
        
        return user;
    }
    
    /**
     * Sends, as "lastdate", the value stored locally under "specail_number", or an empty string
     * when there is none. Returns null on AirHttpException, and a pair of a null list and an empty
     * date when the reply has no "readDate". Otherwise it returns the parsed list with the new
     * read date. This method does not store the new date itself.
     */
    public static Pair<ArrayList<AirSpecialNumber>, String> getSpecialNumberList() {
        try {
            ArrayList<AirSpecialNumber> specialNumberList = null;
            
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.GET_SPECIAL_NUMBER, "POST");
            // The local key is spelled "specail_number"; any code that stores the date must use
            // exactly this string.
            String readDate = AirHashableDataDao.getInstance().getLocalHash("specail_number");
            if (readDate == null) {
                readDate = "";
            }
            
            httpClient.setParameter("lastdate", readDate);
            
            String response = httpClient.request();
            
            String specialNumberReadDate = JsonUtil.optString(response, "readDate", "");
            if (ValidationUtils.isEmpty(specialNumberReadDate)) {
                return new Pair<ArrayList<AirSpecialNumber>, String>(null, specialNumberReadDate);
            }

            specialNumberList = buildSpecialNumberList(response);  
            
            return new Pair<ArrayList<AirSpecialNumber>, String>(specialNumberList, specialNumberReadDate);
        } catch (AirHttpException e) {}
        
        return null;
    }
    
    /**
     * Builds one AirSpecialNumber per object in "specialPnList" that has a non-empty
     * "senderUserKey". The phone number is always set to null, and the booleans default to false.
     * Never returns null: the list is empty when the array is missing.
     */
    public static ArrayList<AirSpecialNumber> buildSpecialNumberList(String response) {
        ArrayList<AirSpecialNumber> specialNumberList = new ArrayList<AirSpecialNumber>();

        JSONArray specialNumberArray = JsonUtil.optJSONArray(response, "specialPnList");
        if (specialNumberArray != null) {
            for(int i = 0; i < specialNumberArray.length(); i++) {
                JSONObject unitJSONObject = specialNumberArray.optJSONObject(i);
                if (unitJSONObject != null) {
                    String pkKey = JsonUtil.optString(unitJSONObject, "senderUserKey", null);
                    if (!ValidationUtils.isEmpty(pkKey)) {
                        AirSpecialNumber specialNumber = new AirSpecialNumber();
                        specialNumber.setPhoneNumber(null);
                        specialNumber.setPkKey(pkKey);
                        specialNumber.setTitle(JsonUtil.optString(unitJSONObject, "name", ""));
                        specialNumber.setStatusMessage(JsonUtil.optString(unitJSONObject, "status", ""));
                        specialNumber.setThumbnailUrl(JsonUtil.optString(unitJSONObject, "iconUrl", ""));
                        specialNumber.setAnswerable(JsonUtil.optBoolean(unitJSONObject, "answerable", false));
                        specialNumber.setNeedProtect(JsonUtil.optBoolean(unitJSONObject, "needProtect", false));
                        specialNumber.setInviteable(JsonUtil.optBoolean(unitJSONObject, "inviteable", false));

                        specialNumberList.add(specialNumber);
                    }
                }
                
                try {
                    specialNumberArray.put(i, null);
                } catch(Exception e) {}
            }
        }
        
        return specialNumberList;
    }
    
    /**
     * Sends pkKey as "encryptKey" and chatroomId as "serviceId". Returns null on AirHttpException,
     * and the marker "NL" when the reply is empty or its "pkKey" cannot be read; otherwise it
     * returns that "pkKey".
     */
    public static String getPkKeyDecrypt(String serverCookie, String pkKey, String chatroomId) {
        String ret = "NL";
        String reqult;
        
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.PKKEY_DECRYPT, "POST");
            
            httpClient.setCookie(serverCookie);
            
            httpClient.setParameter("encryptKey", pkKey);
            httpClient.setParameter("serviceId", chatroomId);

            reqult = httpClient.request();
        } catch(AirHttpException e) {    
            return null;
        }
        
        if (!ValidationUtils.isEmpty(reqult)) {
            try {
                ret = JsonUtil.getString(reqult, "pkKey");
            } catch (Exception e) {
                ret = "NL";
            }
        }
        
        return ret;
    }
    
    /**
     * Holds one user's photo key list, main photo and new photo count, as parsed from the
     * GET_PROFILE_ALL reply.
     */
    public static final class ProfilePhotoAllInfo {
        ArrayList<String> photoList;
        String mainPhoto;
        int photoNewCnt;
        
        /**
         * "photoList" is read with JsonUtil.getJSONArray rather than an opt call, and any
         * exception in this block yields null. "main" defaults to null and "photoNewCnt" to 0.
         */
        public static ProfilePhotoAllInfo newProfilePhotoAllInfo(String result) {
            if (result == null) return null;
            
            try {
                ArrayList<String> photoList = new ArrayList<String>();
                
                JSONArray array = JsonUtil.getJSONArray(result, "photoList");
                if (array != null) {
                    for (int i=0; i<array.length(); i++) {
                        String photo = array.optString(i);
                        if (photo != null) {
                            photoList.add(photo);
                        }
                    }
                }
                
                String mainPhoto = JsonUtil.optString(result, "main", null);
                int photoNewCnt = JsonUtil.optInt(result, "photoNewCnt", 0);
                
                return new ProfilePhotoAllInfo(photoList, mainPhoto, photoNewCnt);
            } catch (Exception e) {
                return null;
            }
        }

        public ProfilePhotoAllInfo(ArrayList<String> photoList, String mainPhoto,
                int photoNewCnt) {
            this.photoList = photoList;
            this.mainPhoto = mainPhoto;
            this.photoNewCnt = photoNewCnt;
        }

        public ArrayList<String> getPhotoList() {
            return photoList;
        }

        public String getMainPhoto() {
            return mainPhoto;
        }

        public int getPhotoNewCnt() {
            return photoNewCnt;
        }
        
        
    }

    /**
     * Value pair returned by getProfilePrevPhotoInfo: the previous photo key, which may be null,
     * and the count of new photos.
     */
    public static final class ProfilePrevPhotoInfo {
        String mPhotoKey;
        int mPhotoNewCnt;
        
        public ProfilePrevPhotoInfo(String photoKey, int photoNewCnt) {
            mPhotoKey = photoKey;
            mPhotoNewCnt = photoNewCnt;
        }

        public String getmPhotoKey() {
            return mPhotoKey;
        }

        public int getmPhotoNewCnt() {
            return mPhotoNewCnt;
        }
    }
    
}
