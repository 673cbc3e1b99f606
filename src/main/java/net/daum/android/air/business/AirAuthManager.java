/*
 * Drives the account lifecycle against the server: phone-number authentication, login,
 * registration (plain, Facebook, Daum id, email id, same-device) and linking or unlinking external
 * accounts. Nearly every method calls a static AuthDao request and, once it returns without
 * throwing, writes the results into the shared AirPreferenceManager, which holds all persisted
 * account state. Registration methods build the full phone number from the stored country code and
 * number, optionally upload a profile photo with credentials from the server's reply, wipe local
 * data left by a different account, and only then save the new key, pin and pkKey. Failures reach
 * callers as exceptions, not as return values.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Pair;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Calendar;
import java.util.HashMap;

import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.activity.random_chat.AirRandomChatDao;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.mediaUpload.MediaUploadFarm;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.repository.dao.AirHashableDataDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

import org.json.JSONException;

public class AirAuthManager {
    private static final String TAG = AirAuthManager.class.getSimpleName();
    private static final boolean TR_LOG = false; 
    private static final String FILTER = "mypeople";
    /**
     * Built when the class is first loaded, so AirApplication.getInstance() must already return
     * the running application at that point.
     */
    private static final AirAuthManager mSingleton = AirAuthManager.createInstance();
    
    private Context mContext;
    private AirPreferenceManager mPreferenceManager;

    /**
     * Uses the application context rather than an activity context, so the shared instance holds
     * no reference to a short-lived screen.
     */
    private static AirAuthManager createInstance() {
        return new AirAuthManager(AirApplication.getInstance().getApplicationContext());
    }

    public static AirAuthManager getInstance() {
        return mSingleton;
    }
    
    /**
     * Public as well, so extra instances can exist; they all share the single AirPreferenceManager
     * and therefore the same stored account state.
     */
    public AirAuthManager(Context context) {
        mContext = context;
        mPreferenceManager = AirPreferenceManager.getInstance();
    }

    // Device id is the MD5 hash of the Android id, as 32 upper-case hex digits
    public String getDeviceId() {
        // Stays null if MD5 is unavailable, and that null is returned to the caller; registration
        // and login pass it on as the device token without checking.
        String deviceId = null;
        try {
            String android_id = Settings.System.getString(mContext.getContentResolver(),
                    Settings.System.ANDROID_ID);
            if (android_id == null) {
                android_id = "Unknown DeviceID";
            }

            // When ANDROID_ID is missing, the fixed fallback text is hashed instead, so every such
            // device yields the same id.
            MessageDigest m = MessageDigest.getInstance("MD5");
            m.update(android_id.getBytes(), 0, android_id.length());
            // The 1 makes the digest a positive number, and %032X pads with leading zeros; a
            // digest starting with a zero byte would otherwise print as fewer than 32 digits.
            deviceId = String.format("%032X", new BigInteger(1, m.digest()));
        } catch (NoSuchAlgorithmException e) {
        }
        return deviceId;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // For Authentication, Registration and Login
    
    public HashMap<String, String> requestAuthNumber(String countryCode, String pn, String devicePn, String uuid, boolean reRequest, boolean force) throws AirHttpException{
        String strPhone = pn;
        // Only the request sent to the server carries the prefix: country code "82" with number
        // "1012345678" gives "821012345678".
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        HashMap<String, String> record = AuthDao.requestAuth(strPhone, devicePn, uuid, reRequest, force);
        // Only the number without the prefix is saved, and only after the request returns without
        // throwing; login and registration later add the stored country code again.
        mPreferenceManager.setPn(pn);
        return record;
    }
    
    /**
     * Same request as requestAuthNumber, but the number is not saved, so the stored account number
     * stays as it was.
     */
    public HashMap<String, String> request01xAuthNumber(String countryCode, String pn, String devicePn, String uuid, boolean reRequest, boolean force) throws AirHttpException{
        String strPhone = pn;
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        return AuthDao.requestAuth(strPhone, devicePn, uuid, reRequest, force);
    }
    
    /**
     * Both values of the returned pair come directly from AuthDao.sendAuth; nothing is saved here.
     */
    public Pair<Boolean, Boolean> sendAuth(String countryCode, String pn, String uuid, String key, String dummy) throws AirHttpException{
        String strPhone = pn;
        if(!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        
        return AuthDao.sendAuth(strPhone, uuid, key, dummy);
    }
    
    /**
     * Sends the authentication for a 01X phone number.
     */
    public boolean send01xAuth(String pn, String oldPn, String key, String dummy) throws AirHttpException{
        // The number is sent as given; no country code is added.
        return AuthDao.send01xAuth(pn, oldPn, key, dummy);
    }
    
    /**
     * Requests authentication through an automated phone call in the given language, using the
     * same country-code prefixing as the SMS requests.
     */
    public boolean requestARSAuth(String countryCode, String phoneNumber, String lang, boolean force) throws AirHttpException{
        String strPn = phoneNumber;
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPn = countryCode + strPn;
        }
        return AuthDao.sendArsAuth(strPn, lang, force);
    }

    /**
     * Passes the time difference through unchanged; no prefix is added and nothing is stored.
     */
    public boolean receiveAuthSMS(String phoneNumber, String devicePhoneNumber, long timeDiff) throws AirHttpException {
        return AuthDao.receiveAuthSMS(phoneNumber, devicePhoneNumber, timeDiff);
    }
    
    /**
     * Sends the stored cookie to unregister; local preferences are left unchanged.
     */
    public boolean unRegist() {
        return AuthDao.unRegist(mPreferenceManager.getCookie());
    }
    
    /**
     * Returns true after a completed login and false only when credentials are missing; server and
     * network failures are thrown instead.
     */
    public boolean login() throws AirHttpException, IOException, JSONException {
        String phoneNumber = mPreferenceManager.getPn();
        String pin = mPreferenceManager.getPin();
        String deviceToken = getDeviceId();
        String deviceName = Build.MODEL;

        // With no stored number or pin the method returns before any network call, which is how
        // callers detect an account that was never registered.
        if(ValidationUtils.isEmpty(phoneNumber) || ValidationUtils.isEmpty(pin)) {
            return false;
        }
        
        if (!ValidationUtils.isEmpty(phoneNumber)) {
            String countryCode = mPreferenceManager.getCountryCode();
            if (!ValidationUtils.isEmpty(countryCode)) {
                phoneNumber = countryCode + phoneNumber;
            }
        }
        
        // A pin that could not be decrypted is treated as a network error
        if (pin.equals("DecryptionFailed")) {
            throw new AirHttpException("900", "Network error");
        }

        // The device token is the MD5-based id from getDeviceId, and the device name is the
        // hardware model string.
        HashMap<String, String> record = AuthDao.login(phoneNumber, pin, AirAccountManager.getInstance().getDaumId(), deviceToken, deviceName);

        long lastLoginTime = mPreferenceManager.getLastLoginTime();
        
        // The stored time is in milliseconds and is divided by 1000 first, so 1700000000000
        // becomes "1700000000" before formatting.
        String formattedLastloginTime = DateTimeUtils.convertToTimeForTimeline(String.valueOf(lastLoginTime / 1000));
        
        // When the last login fell on an earlier date, the 01x registration popup flag is cleared
        // so the popup may show again.
        if(DateTimeUtils.isDateChanged(formattedLastloginTime)) {
            mPreferenceManager.setRegist01xPopupFlag(false);
        }
        
        // The timestamp is replaced only after the date check above; writing it first would always
        // compare against the current moment.
        mPreferenceManager.setLastLoginTime(Calendar.getInstance().getTimeInMillis());
        
        mPreferenceManager.setChannelId(record.get("cid"));
        
        // The profile from the login reply is handed to a task started with execute(), so login
        // returns without waiting for it to finish.
        new AuthDao.SetMyProfileTask(record.get("profile")).execute();
        
        return true;
    }

    /**
     * Registration is needed when either the key or the pin is empty; the pkKey is not checked.
     */
    public boolean needRegistration() {
        return ValidationUtils.isEmpty(mPreferenceManager.getKey()) || ValidationUtils.isEmpty(mPreferenceManager.getPin());
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // For Daum Account
    
    public void checkDaumid(String daumid) throws AirHttpException {
        AuthDao.checkDaumid(daumid);
    }
    
    public void checkPwLevel(String daumid, String pw) throws AirHttpException {
        AuthDao.checkPwLevel(daumid, pw);
    }

    /**
     * Registers a Daum account for the stored phone number, prefixed with the stored country code
     * when there is one.
     */
    public void registDaum(String daumid, String pw, String daumname) throws AirHttpException{
        String strPhone = mPreferenceManager.getPn();
        String countryCode = mPreferenceManager.getCountryCode();
        
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        AuthDao.registDaum(strPhone, daumid, pw, daumname);
        // The name is stored only when registDaum returns without throwing.
        mPreferenceManager.setName(daumname);
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    // MyPeople registration

    public void registMyPeople(String key, String name, String photoPath, String dummy) throws Exception{
        // Save order matters: server registration, optional photo upload, profile update, clearing
        // of old data, and finally the new credentials. An exception at any step leaves the
        // earlier credentials in place.
        String strPhone = mPreferenceManager.getPn();
        String countryCode = mPreferenceManager.getCountryCode();
        
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        // The reply supplies the upload token, service name and cookie for the photo upload, along
        // with the new pin and pkKey.
        HashMap<String, String> record = AuthDao.registMyPeople(strPhone, key, name, dummy, getDeviceId());
        
        String mediaServiceUploadToken = record.get("token");
        String serviceName = record.get("service");
        String daumCookie = record.get("daum_cookie");
        
        String mediaKey = null;

        if (!ValidationUtils.isEmpty(photoPath)) {
            try {
                // The upload file name is the text after the last "/": "/sdcard/a/b.jpg" gives
                // "b.jpg", and a path with no "/" is used whole.
                mediaKey = MediaUploadFarm.uploadMedia(
                        mediaServiceUploadToken, 
                        daumCookie,
                        photoPath.substring(photoPath.lastIndexOf("/") + 1), 
                        photoPath, 
                        serviceName, 
                        null, 
                        null);
            } catch (Exception e) {
                throw e;
            }
            // An upload that returns no media key ends registration with a plain Exception before
            // any preference is written.
            if (ValidationUtils.isEmpty(mediaKey)) {
                throw new Exception();
            }
        }
        
        String newPkKey = record.get("pkKey");

        if (!ValidationUtils.isEmpty(mediaKey)) {
            // The uploaded photo is attached to the new account through the pkKey from the
            // registration reply.
            AuthDao.registMyPeopleProfile(mediaKey, newPkKey);
        }
        
        // Must run before setPkKey below, because it compares the new pkKey against the one still
        // stored; after setPkKey the two would always match and old data would never be cleared.
        deleteAllPreviousDataIfNeeded(newPkKey);
        
        // Registration succeeded: store the account values
        mPreferenceManager.setName(name);
        // Storing key and pin here is what makes needRegistration return false from now on.
        mPreferenceManager.setKey(key);
        mPreferenceManager.setPin(record.get("pin"));
        mPreferenceManager.setPkKey(newPkKey);

        if (!ValidationUtils.isEmpty(photoPath)) {
            mPreferenceManager.setProfilePhotoCount(1);
            mPreferenceManager.setProfilePhotoFilePath(photoPath);
            mPreferenceManager.setProfilePhotoMediaKey(mediaKey);
        }
    }

    /**
     * Registers with a Facebook identity. There is no photo upload, and the same clear-then-store
     * order is used for the new pkKey.
     */
    public void registMyPeopleWithFacebook(String key, String name, String facebookId, String facebookToken, String dummy) throws Exception{
        String strPhone = mPreferenceManager.getPn();
        String countryCode = mPreferenceManager.getCountryCode();
        
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        HashMap<String, String> record = AuthDao.registMyPeopleWithFacebook(strPhone, key, name, facebookId, facebookToken, dummy, getDeviceId());
        
        String newPkKey = record.get("pkKey");

        // Old account data is cleared before the new pkKey is written, for the same reason as in
        // registMyPeople.
        deleteAllPreviousDataIfNeeded(newPkKey);
        
        // Registration succeeded: store the account values
        mPreferenceManager.setFacebookAccount(facebookId);
        mPreferenceManager.setFacebookName(name);
        mPreferenceManager.setKey(key);
        mPreferenceManager.setPin(record.get("pin"));
        mPreferenceManager.setPkKey(newPkKey);
        // The Facebook name is always stored above, but the display name is replaced only when a
        // non-empty name was supplied.
        if (!ValidationUtils.isEmpty(name)) {
            mPreferenceManager.setName(name);
        }
    }
    
    /**
     * Links the phone registration to a Facebook identity and reports whether the server marks the
     * user as new.
     */
    public boolean registMyPeopleMappingWithFacebook(String key, String name, String facebookId, String facebookToken, String dummy) throws Exception{
        String strPhone = mPreferenceManager.getPn();
        String countryCode = mPreferenceManager.getCountryCode();
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        HashMap<String, String> record = AuthDao.registMappingWithFacebook(strPhone, key, facebookId, facebookToken, dummy, getDeviceId());
        
        boolean isNewUser = false;
        try {
            // isNewUser is true only when newUserStatus is exactly "Y"; a missing field or any
            // other value gives false.
            if("Y".equals(record.get("newUserStatus")))
                isNewUser = true;
            else isNewUser = false;
        } catch (Exception e) {
            isNewUser = false;
        }

        String newPkKey = record.get("pkKey");

        deleteAllPreviousDataIfNeeded(newPkKey);
        
        // Registration succeeded: store the account values
        mPreferenceManager.setFacebookAccount(facebookId);
        mPreferenceManager.setFacebookName(name);
        mPreferenceManager.setKey(key);
        mPreferenceManager.setPin(record.get("pin"));
        mPreferenceManager.setPkKey(newPkKey);
        return isNewUser;
    }

    /**
     * Only a successful mapping stores the Facebook id and name, and it also clears cached friend
     * recommendations so they are rebuilt.
     */
    public Pair<Boolean, String> mappingWithFacebookId(String facebookId, String facebookName, String facebookToken) throws Exception {
        
        Pair<Boolean, String> result = AuthDao.mappingWithFacebook(facebookId, facebookToken);
        
        if (result.first) {
            mPreferenceManager.setFacebookAccount(facebookId);
            mPreferenceManager.setFacebookName(facebookName);
            // The recommendation cache is cleared because its entries were built without the newly
            // linked account.
            RecommendFriendsCacheManager.getInstance().clearRecommendList();
        }
        return result;
    }
    
    /**
     * fromServer is unboxed only when the release succeeds, so it must not be null in that case.
     */
    public Pair<Boolean, String> releaseWithFacebookId(Boolean fromServer) throws Exception{
        Pair<Boolean, String> result = AuthDao.releaseWithFacebook();
        
        if (result.first) {
            // A server-initiated release goes through AirAccountManager; a local release only
            // clears the two stored Facebook values.
            if (fromServer) {
                AirAccountManager.getInstance().forceUnmappingFacebook();
            } else {
                mPreferenceManager.setFacebookAccount(null);
                mPreferenceManager.setFacebookName(null);
            }
        }
        // The broadcast is sent whether or not the release succeeded, so receivers must not assume
        // the account was unlinked.
        AirApplication.getInstance().sendBroadcast(new Intent("net.daum.air.REMOVE_FROM_RECOMMEND_FACEBOOK_LIST"));
        
        return result;
     }

    public Pair<Boolean, String> updateFacebookBuddy(String facebookId, String facebookToken) throws Exception {
        return AuthDao.updateFacebookBuddy(facebookId, facebookToken);

    }



    /**
     * Same flow as registMyPeople, with the Daum id and password sent to the server and stored
     * locally afterwards.
     */
    public boolean registMyPeopleWithDaumId(String key, String name, String daumId, String pw, String photoPath, String dummy) throws Exception{
        String strPhone = mPreferenceManager.getPn();
        String countryCode = mPreferenceManager.getCountryCode();
        
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        // The upload token, service and cookie come from this reply and are needed only when a
        // photo path is given.
        HashMap<String, String> record = AuthDao.registMyPeopleWithDaumId(strPhone, key, name, daumId, pw, dummy, getDeviceId());
        String mediaServiceUploadToken = record.get("token");
        String serviceName = record.get("service");
        String daumCookie = record.get("daum_cookie");

        boolean isNewUser = false;
        try {
            if("Y".equals(record.get("newUserStatus")))
                isNewUser = false;
            else isNewUser = true;
        } catch (Exception e) {
            isNewUser = false;
        }
            
        String mediaKey = null;

        if (!ValidationUtils.isEmpty(photoPath)) {
            try {
                mediaKey = MediaUploadFarm.uploadMedia(
                        mediaServiceUploadToken, 
                        daumCookie,
                        photoPath.substring(photoPath.lastIndexOf("/") + 1), 
                        photoPath, 
                        serviceName, 
                        null, 
                        null);
            } catch (Exception e) {
                throw e;
            }
            if (ValidationUtils.isEmpty(mediaKey)) {
                throw new Exception();
            }
        }
        
        String newPkKey = record.get("pkKey");

        if (!ValidationUtils.isEmpty(mediaKey)) {
            AuthDao.registMyPeopleProfile(mediaKey, newPkKey);
        }
        
        // Runs after the profile upload and before the new pkKey is stored, so it compares the old
        // pkKey with the new one.
        deleteAllPreviousDataIfNeeded(newPkKey);
        
        // Registration succeeded: store the account values
        mPreferenceManager.setDaumId(daumId);
        mPreferenceManager.setDaumpw(pw);
        mPreferenceManager.setKey(key);
        mPreferenceManager.setPin(record.get("pin"));
        mPreferenceManager.setPkKey(newPkKey);
        
        if (!ValidationUtils.isEmpty(name)) {
            mPreferenceManager.setName(name);
        }

        // Photo preferences are set only when a path was given; the photo count is set to one.
        if (!ValidationUtils.isEmpty(photoPath)) {
            mPreferenceManager.setProfilePhotoCount(1);
            mPreferenceManager.setProfilePhotoFilePath(photoPath);
            mPreferenceManager.setProfilePhotoMediaKey(mediaKey);
        }
        
        return isNewUser;
    }
    
    /**
     * Registers with an existing auth value and no profile data; the auth value becomes the stored
     * key.
     */
    public boolean registMyPeopleSameDevice(String auth, String dummy) throws Exception{
        String strPhone = mPreferenceManager.getPn();
        String countryCode = mPreferenceManager.getCountryCode();
        
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        HashMap<String, String> record = AuthDao.registMyPeopleSameDevice(strPhone, auth, dummy, getDeviceId());
        
        boolean isNewUser = false;
        try {
            if("Y".equals(record.get("newUserStatus")))
                isNewUser = false;
            else isNewUser = true;
        } catch (Exception e) {
            isNewUser = false;
        }
        
        String newPkKey = record.get("pkKey");

        deleteAllPreviousDataIfNeeded(newPkKey);
        
        // Registration succeeded: store the account values
        mPreferenceManager.setPin(record.get("pin"));
        mPreferenceManager.setPkKey(newPkKey);
        // No name or photo is stored here, so any values that survived
        // deleteAllPreviousDataIfNeeded stay in place.
        mPreferenceManager.setKey(auth);
        
        return isNewUser;
    }
    
    public HashMap<String, Boolean> registCheckEmailId(String emailId)  throws Exception {
        return AuthDao.registCheckEmailId(emailId);
    }

    /**
     * The email id is stored only when the first value of the server's result is true; the message
     * is passed back unchanged.
     */
    public Pair<Boolean, String> registWithEmailId(String emailId, String pw) throws Exception {
        Pair<Boolean, String> result = AuthDao.registWithEmailId(emailId, pw);
        if (result.first) {
            mPreferenceManager.setEmailId(emailId);
        }
        return result;
    }
    
    /**
     * The outer boolean decides whether the email id is stored; the inner pair is returned as the
     * server gave it.
     */
    public Pair<Boolean, Pair<Boolean, String>> mappingWithEmailId(String emailId, String pw) throws Exception {
        Pair<Boolean, Pair<Boolean, String>> result = AuthDao.mappingWithEmailId(emailId, pw);
        if (result.first) {
            mPreferenceManager.setEmailId(emailId);
        }
        return result;
    }
    
    /**
     * Converts the server's integer status into the boolean shape used by mappingWithEmailId,
     * keeping the retry flag and message.
     */
    public Pair<Boolean, Pair<Boolean, String>> mappingWithEmailIdBaseDaumId(String emailId, String pw) throws Exception {
        Pair<Integer, Pair<Boolean, String>> response = AuthDao.mappingDaumId(emailId, pw);
        
        boolean result = false;
        // 0 means the mapping succeeded
        if (response.first.intValue() == 0) {
            result = true; 
            mPreferenceManager.setEmailId(emailId);
        }
        boolean canRetry = response.second.first;
        String message = response.second.second;
        // For example, a status of 3 with (true, "msg") becomes (false, (true, "msg")), and
        // nothing is stored.
        return new Pair<Boolean, Pair<Boolean,String>>(result, new Pair<Boolean, String>(canRetry, message));
    }
    
    public boolean sendAuthWithEmailId(String emailId) throws Exception {
        return AuthDao.sendAuthWithEmailId(emailId);
     }
     
     /**
      * A successful release clears the stored email id; a failed one leaves it.
      */
     public Pair<Boolean, String> releaseWithEmailId(String authNum) throws Exception {
        Pair<Boolean, String> result = AuthDao.releaseWithEmailId(authNum);
        if (result.first) {
            mPreferenceManager.setEmailId(null);
        }
        return result;
     }
     
    /**
     * Same flow as registMyPeopleWithDaumId, but the email id is sent and stored in place of the
     * Daum credentials.
     */
    public boolean registMyPeopleWithEmailId(String key, String name, String emailId, String pw, String photoPath, String dummy) throws Exception{
        String strPhone = mPreferenceManager.getPn();
        String countryCode = mPreferenceManager.getCountryCode();
        
        if (!ValidationUtils.isEmpty(countryCode)) {
            strPhone = countryCode + strPhone;
        }
        HashMap<String, String> record = AuthDao.registMyPeopleWithEmailId(strPhone, key, name, emailId, pw, dummy, getDeviceId());
        String mediaServiceUploadToken = record.get("token");
        String serviceName = record.get("service");
        String daumCookie = record.get("daum_cookie");

        boolean isNewUser = false;
        try {
            if("Y".equals(record.get("newUserStatus")))
                isNewUser = false;
            else isNewUser = true;
        } catch (Exception e) {
            isNewUser = false;
        }
            
        String mediaKey = null;

        if (!ValidationUtils.isEmpty(photoPath)) {
            try {
                mediaKey = MediaUploadFarm.uploadMedia(
                        mediaServiceUploadToken, 
                        daumCookie,
                        photoPath.substring(photoPath.lastIndexOf("/") + 1), 
                        photoPath, 
                        serviceName, 
                        null, 
                        null);
            } catch (Exception e) {
                throw e;
            }
            if (ValidationUtils.isEmpty(mediaKey)) {
                throw new Exception();
            }
        }
        
        String newPkKey = record.get("pkKey");

        if (!ValidationUtils.isEmpty(mediaKey)) {
            AuthDao.registMyPeopleProfile(mediaKey, newPkKey);
        }
        
        // Runs before setPkKey, as in the other registration paths, so data from a different
        // account is cleared first.
        deleteAllPreviousDataIfNeeded(newPkKey);
        
        // Registration succeeded: store the account values
        mPreferenceManager.setEmailId(emailId);
        mPreferenceManager.setKey(key);
        mPreferenceManager.setPin(record.get("pin"));
        mPreferenceManager.setPkKey(newPkKey);
        
        if (!ValidationUtils.isEmpty(name)) {
            mPreferenceManager.setName(name);
        }

        if (!ValidationUtils.isEmpty(photoPath)) {
            mPreferenceManager.setProfilePhotoCount(1);
            mPreferenceManager.setProfilePhotoFilePath(photoPath);
            mPreferenceManager.setProfilePhotoMediaKey(mediaKey);
        }
        
        return isNewUser;
    }
    
    /*
     * Requests a token for a third-party app
     */
    public String getTokenThirdPartyApp(String appId, String secretKey) throws AirHttpException, JSONException {
     
        // Passes the app id and secret key to the server and returns its token; nothing is cached
        // or stored.
        String token = AuthDao.getTokenThirdPartyApp(appId, secretKey);
        
        return token;
    }
    
    /**
     * Called by every registration path with the pkKey from the reply, before the new pkKey is
     * saved.
     */
    private void deleteAllPreviousDataIfNeeded(String newPkKey) {
        String previousPkKey = mPreferenceManager.getPkKey();

        // The QR-code photo is deleted on every call, even when the account stays the same.
        FileUtils.deleteFile(FileUtils.getMyQRCodePhotoFilePath());
        
        // A full clear happens only when an earlier pkKey exists and differs. For example "A" then
        // "B" clears everything, an empty earlier key (first registration) clears nothing, and a
        // null new key counts as different.
        if (!ValidationUtils.isEmpty(previousPkKey) && 
                !previousPkKey.equals(newPkKey)) {
            //Should Clear
            
            try {
                // Any exception stops the remaining clear steps and is not passed to the caller,
                // so registration goes on with partly cleared data.
                AirGroupManager.getInstance().removeAllGroup();
                AirUserManager.getInstance().removeAllAirUser();
                
                FileUtils.deleteFile(mPreferenceManager.getProfilePhotoFilePath());
                
                mPreferenceManager.setProfilePhotoCount(0);
                mPreferenceManager.setProfilePhotoFilePath(null);
                mPreferenceManager.setProfilePhotoMediaKey(null);
                
                // Messages, topics, sticker data, hashable data and random-chat records are all
                // reset so nothing from the earlier account remains.
                AirMessageDao.getInstance().deleteAllMessages();
                
                AirTopicDao.getInstance().deleteAllTopics();
                // [EMOTICON]
                AirStickerManager.getInstance().initializeStickerData();
                AirHashableDataDao.getInstance().initializeData();
                AirRandomChatDao.getInstance().deleteAll();
                
            } catch (Exception e) {
            }
        }
    }
}
