/*
 * Builds in-memory indexes over the device contacts provider so sync code can find the app's raw
 * contacts by key and check whether an email or birthday is already stored on a contact.
 * rebuildContactCache reads RawContacts first, registering a ContactUser for each row whose
 * account type is "net.daum.mypeople" and whose SOURCE_ID is non-empty. It then reads every Data
 * row, attaching names, mobile numbers, emails, birthdays, photos and profile status to those
 * users, while indexing emails and birthdays for every raw contact. The lookup methods throw
 * ContactSyncException while the maps they read are null, that is before a rebuild or after
 * resetAllCache.
 */
package net.daum.android.air.business.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.business.contacts.model.ContactUser;
import net.daum.android.air.common.ValidationUtils;

public class ContactCache {
    private static final String TAG = "AirContactLog";
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";

    /**
     * Created eagerly when the class loads, so getInstance hands every caller this same object and
     * its maps.
     */
    private static ContactCache mSingleton = ContactCache.createInstance();

    /**
     * Keyed by the raw contact's SOURCE_ID (pkKey); it holds only app-account rows and points at
     * the same ContactUser objects as mContactOfRawContactIdMap.
     */
    private Map<String, ContactUser> mContactOfPkKeyMap = null;
    private Map<Long, ContactUser> mContactOfRawContactIdMap = null;
    /**
     * Maps each raw contact id to its aggregate contact id for every account, so sibling raw
     * contacts of one contact can be found.
     */
    private Map<Long, Long> mAllContactIdMap = null;
    /**
     * Raw contact id to all of its email addresses joined by commas.
     */
    private Map<Long, String> mAllContactEmailMap = null;
    /**
     * Raw contact id to all of its birthdays, dashes removed and joined by commas.
     */
    private Map<Long, String> mAllContactBirthdayMap = null;
    /**
     * Display name to the raw contact ids having a name row with that name; a raw contact with two
     * name rows appears twice.
     */
    private Map<String, List<Long>> mAllRawContactIdListOfDisplayName = null;

    private ContactCache () {}

    private static ContactCache createInstance() {
        return new ContactCache();
    }

    public static ContactCache getInstance() {
        return mSingleton;
    }

    /**
     * Returns true on success; if either pass throws, every map is set back to null and the
     * exception is rethrown, so later lookups fail with ContactSyncException instead of reading
     * half-built data. The RawContacts pass must come first because the Data pass only updates
     * users registered there.
     */
    public boolean rebuildContactCache(ContentResolver resolver) throws ContactSyncException, Exception {
        // create new HashMaps for the cache
        mContactOfPkKeyMap = new HashMap<String, ContactUser>();
        mContactOfRawContactIdMap = new HashMap<Long, ContactUser>();
        mAllContactIdMap = new HashMap<Long, Long>();
        mAllContactEmailMap = new HashMap<Long, String>();
        mAllContactBirthdayMap = new HashMap<Long, String>();
        mAllRawContactIdListOfDisplayName = new HashMap<String, List<Long>>();

        // get contact info
        Cursor c = null;
        try {
            // No selection or sort, so raw contacts of every account are read.
            c = resolver.query(RawContacts.CONTENT_URI, AllContactQuery.PROJECTION, null, null, null); 
            while(c.moveToNext()) {
                long rawContactId = c.getLong(AllContactQuery.COLUMN_ID);
                String pkKey = c.getString(AllContactQuery.COLUMN_PKKEY);
                long contactId = c.getLong(AllContactQuery.COLUMN_CONTACT_ID);
                String accoutName = c.getString(AllContactQuery.COLUMN_ACCOUNT_TYPE);

                // insert MyPeopleKey to cache
                if( "net.daum.mypeople".equals(accoutName) ) {
                    if( !ValidationUtils.isEmpty(pkKey) ){
                        // A second row repeating an already-seen key or raw contact id is not
                        // registered; the first one read wins.
                        addToMyPeopleUserCache(pkKey, rawContactId);
                    }
                }
                
                // insert RawContactId to cache
                mAllContactIdMap.put(rawContactId, contactId);
            }
        } catch(Exception e) {
            resetAllCache();
            throw e;
        } finally {
            if(c != null)
                c.close();
        }

        // get data info
        try {
            // DATA1 to DATA3 carry different values depending on the mime type, which is why
            // AllDataQuery reuses column indexes.
            c = resolver.query(Data.CONTENT_URI, AllDataQuery.PROJECTION, null, null, null);
            while(c.moveToNext()) {
                boolean isNameData = false;
                boolean isPhoneNumberData = false;
                boolean isEmailData = false;
                boolean isBirthdayData = false;
                boolean isPhotoData = false;
                boolean isStatusData = false;

                // mimeType
                String mimeType = c.getString(AllDataQuery.COLUMN_MIMETYPE);

                // rawContactId
                long rawContactId = c.getLong(AllDataQuery.COLUMN_RAW_CONTACT_ID);

                // get data
                String firstName = null;
                String phoneNumber = null;
                String email = null;
                String birthday = null;
                String status = null;
                // For a name row, DATA1 is read as the display name and DATA2 as the given name;
                // the raw contact id is appended to that name's list, which is created on first
                // sight.
                if( StructuredName.CONTENT_ITEM_TYPE.equals(mimeType) ) {
                    isNameData = true;

                    // For searching same DisplayName Contact
                    String displayName = c.getString(AllDataQuery.COLUMN_DISPLAY_NAME);
                    firstName = c.getString(AllDataQuery.COLUMN_GIVEN_NAME);
                    if( mAllRawContactIdListOfDisplayName.containsKey(displayName) ) {
                        List<Long> currentList = mAllRawContactIdListOfDisplayName.get(displayName);
                        currentList.add(rawContactId);
                    } else {
                        List<Long> currentList = new ArrayList<Long>();
                        currentList.add(rawContactId);
                        mAllRawContactIdListOfDisplayName.put(displayName, currentList);
                    }
                } else if( Phone.CONTENT_ITEM_TYPE.equals(mimeType) ) {
                    int type = c.getInt(AllDataQuery.COLUMN_PHONE_TYPE);
                    // Non-mobile numbers set no flag, so the row is skipped below.
                    if( type == Phone.TYPE_MOBILE ) {
                        isPhoneNumberData = true;
                        phoneNumber = c.getString(AllDataQuery.COLUMN_PHONE_NUMBER);
                    }
                } else if( Email.CONTENT_ITEM_TYPE.equals(mimeType) ) {
                    isEmailData = true;
                    email = c.getString(AllDataQuery.COLUMN_EMAIL_ADDRESS);
                } else if(Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
                    int type = c.getInt(AllDataQuery.COLUMN_EVENT_TYPE);
                    // Only birthday events are kept; other event types are skipped below.
                    if( type == Event.TYPE_BIRTHDAY ) { 
                        isBirthdayData = true;
                        birthday = c.getString(AllDataQuery.COLUMN_EVENT_DATE);
                    }
                } else if( Photo.CONTENT_ITEM_TYPE.equals(mimeType) ) {
                    // A photo row contributes only its data id.
                    isPhotoData = true;
                } else if( "vnd.android.cursor.item/net.daum.android.air.mypeople_profile".equals(mimeType) ) {
                    isStatusData = true;
                    status = c.getString(AllDataQuery.COLUMN_STATUS);
                }

                // skip unnecessary data
                if( !isNameData && !isPhoneNumberData && !isEmailData && !isBirthdayData && !isPhotoData && !isStatusData ) {
                    continue;
                }

                // dataId
                long dataId = c.getLong(AllDataQuery.COLUMN_ID);

                // update ContactData
                updateMyPeopleUserData(dataId, rawContactId, isNameData, firstName, isPhoneNumberData, phoneNumber,
                        isEmailData, email, isBirthdayData, birthday, isPhotoData, isStatusData, status);

                // cache email and birthday values
                if( isEmailData ) {
                    // Emails are indexed for every raw contact: rows "a@x" and "b@y" on raw
                    // contact 7 give "a@x,b@y".
                    if( mAllContactEmailMap.containsKey(rawContactId)) {
                        String currentCached = mAllContactEmailMap.get(rawContactId);
                        mAllContactEmailMap.put(rawContactId, currentCached + "," + email);
                    } else {
                        mAllContactEmailMap.put(rawContactId, email);
                    }
                } else if( isBirthdayData ) {
                    // Dashes are dropped so stored dates line up with the dot-stripped input in
                    // isBirthdayExist: "1990-05-17" becomes "19900517", and a yearless "--05-17"
                    // becomes "0517".
                    String yyyymmdd = birthday.replaceAll("-", "");
                    if( mAllContactBirthdayMap.containsKey(rawContactId)) {
                        String currentCached = mAllContactBirthdayMap.get(rawContactId);
                        mAllContactBirthdayMap.put(rawContactId, currentCached + "," + yyyymmdd);
                    } else {
                        mAllContactBirthdayMap.put(rawContactId, yyyymmdd);
                    }
                }
            } // while
        } catch(Exception e) {
            resetAllCache();
            throw e;
        } finally {
            if(c != null)
                c.close();
        }

        return true;
    }

    /**
     * Nulls every map; the getters that check for null then throw ContactSyncException until the
     * next rebuild.
     */
    public void resetAllCache() {
        mContactOfPkKeyMap = null;
        mContactOfRawContactIdMap = null;
        mAllContactIdMap = null;
        mAllContactEmailMap = null;
        mAllContactBirthdayMap = null;
        mAllRawContactIdListOfDisplayName = null;
    }

    // private 
    private boolean addToMyPeopleUserCache(String pkKey, long rawContactId) {
        boolean result = false;
        // Registers only when neither the key nor the raw contact id is present yet, keeping the
        // two maps one-to-one over the same objects; returns whether it added.
        if( !mContactOfPkKeyMap.containsKey(pkKey) && !mContactOfRawContactIdMap.containsKey(rawContactId) ) {
            ContactUser userInfo = new ContactUser(rawContactId, pkKey);
            mContactOfPkKeyMap.put(pkKey, userInfo);
            mContactOfRawContactIdMap.put(rawContactId, userInfo);
            result = true;
        }
        return result;
    }

    /**
     * Returns null for a key with no registered user.
     */
    public ContactUser getContactUser(String pkKey) throws ContactSyncException {
        if(mContactOfPkKeyMap == null ) {
            throw new ContactSyncException();
        }
        return mContactOfPkKeyMap.get(pkKey);
    }

    /**
     * Collects the raw contact ids of registered users whose isMyPeopleFriend is false, in HashMap
     * iteration order.
     */
    public List<Long> getNonMypeopleFriendRawContactIdList() {
        List<Long> nonMypeopleFriendRawContactIdList = new ArrayList<Long>();

        for( ContactUser user  : mContactOfPkKeyMap.values() ) {
            if( user != null && !user.isMyPeopleFriend() ){
                nonMypeopleFriendRawContactIdList.add(user.getRawContactId());
            }
        }
        return nonMypeopleFriendRawContactIdList;
    }


    ///////////////////////////////////////////////////////////////////////
    // check contains data where same displayName
    ///////////////////////////////////////////////////////////////////////
    public boolean isEmailExist(String displayName, String email) throws ContactSyncException {
        // Checks raw contacts sharing the display name; an empty email counts as already present
        // (true), and an unknown display name gives false.
        if(mAllRawContactIdListOfDisplayName == null || mAllContactEmailMap == null  ) {
            throw new ContactSyncException();
        }

        boolean emailExist = false;
        if( ValidationUtils.isEmpty(email) ) {
            emailExist = true;
        } else {
            //  For searching same DisplayName Contact
            if(!mAllRawContactIdListOfDisplayName.containsKey(displayName)) {
                emailExist = false;
            } else {
                List<Long> rawContactIdList = mAllRawContactIdListOfDisplayName.get(displayName);
                // Each candidate's comma-joined email string is tested with
                // ValidationUtils.isContains.
                emailExist = isCachedValue(rawContactIdList, email, mAllContactEmailMap);
            }
        }
        return emailExist; 
    }

    /**
     * If the raw contact id is known, every raw contact aggregated into the same contact is
     * searched; otherwise this falls back to the display-name overload. For example, raw contacts
     * 5 and 9 under contact 3 mean a query for 5 also checks 9's emails.
     */
    public boolean isEmailExist(long rawContactId, String displayName, String email) throws ContactSyncException {
        if(mAllContactIdMap == null || mAllContactEmailMap == null  ) {
            throw new ContactSyncException();
        }

        boolean emailExist = false;
        if( ValidationUtils.isEmpty(email) ) {
            emailExist = true;
        } else {
            if( !mAllContactIdMap.containsKey(rawContactId) ) {
                emailExist = isEmailExist(displayName, email);
            } else {
                List<Long> rawContactIdList = getRawContactIdListWithSameContactId(rawContactId);
                emailExist = isCachedValue(rawContactIdList, email, mAllContactEmailMap);
            }
        }
        return emailExist;
    }

    public boolean isBirthdayExist(String displayName, String mypeopleBirthday, boolean exceptYear) throws ContactSyncException {
        if(mAllRawContactIdListOfDisplayName == null || mAllContactBirthdayMap == null  ) {
            throw new ContactSyncException();
        }

        boolean birthdayExist = false;

        // An empty input, or one shorter than five characters, is reported as existing without any
        // lookup.
        if( ValidationUtils.isEmpty(mypeopleBirthday) || mypeopleBirthday.length() < 5 ) {
            birthdayExist = true;
        } else {
            if(!mAllRawContactIdListOfDisplayName.containsKey(displayName)) {
                birthdayExist = false;
            } else {
                // Dots are stripped to match the cached form: "1990.05.17" becomes "19900517", and
                // with exceptYear the last four characters "0517" are compared, which also matches
                // yearless stored dates.
                String convertedBirthday = mypeopleBirthday.replaceAll("\\.", "");
                if(exceptYear) {
                    // keep only MMdd
                    int length = convertedBirthday.length();
                    convertedBirthday = convertedBirthday.substring(length - 4, length);
                }
                List<Long> rawContactIdList = mAllRawContactIdListOfDisplayName.get(displayName);
                birthdayExist = isCachedValue(rawContactIdList, convertedBirthday, mAllContactBirthdayMap);
            }
        }

        return birthdayExist; 
    }

    /**
     * Same lookup order as the email overload: aggregate siblings when the id is known, display
     * name otherwise.
     */
    public boolean isBirthdayExist(long rawContactId, String displayName, String mypeopleBirthday, boolean exceptYear) throws ContactSyncException {
        if(mAllContactIdMap == null || mAllContactBirthdayMap == null  ) {
            throw new ContactSyncException();
        }

        boolean birthdayExist = false;

        if( ValidationUtils.isEmpty(mypeopleBirthday) || mypeopleBirthday.length() < 5 ) {
            birthdayExist = true;
        } else {        
            if( !mAllContactIdMap.containsKey(rawContactId) ) {
                birthdayExist = isBirthdayExist(displayName, mypeopleBirthday, exceptYear);
            } else{
                String convertedBirthday = mypeopleBirthday.replaceAll("\\.", "");
                if(exceptYear) {
                    // keep only MMdd
                    int length = convertedBirthday.length();
                    convertedBirthday = convertedBirthday.substring(length - 4, length);
                }
                List<Long> rawContactIdList = getRawContactIdListWithSameContactId(rawContactId);
                birthdayExist = isCachedValue(rawContactIdList, convertedBirthday, mAllContactBirthdayMap);
            }
        } 
        return birthdayExist;
    }

    private  List<Long> getRawContactIdListWithSameContactId(long rawContactId) {
        // Callers check that rawContactId is in the map before calling, because the lookup is
        // unboxed into a long.
        long contactId = mAllContactIdMap.get(rawContactId);
        List<Long> result = new ArrayList<Long>();
        // A linear scan over all raw contacts; the result includes the given id itself.
        for(Map.Entry<Long, Long> e : mAllContactIdMap.entrySet()) {
            if(e.getValue() == contactId) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    private boolean isCachedValue(List<Long> rawContactIdList, String  value, Map<Long, String> cachedMap) {
        // Returns true at the first raw contact whose cached string matches; ids without an entry
        // are skipped, and an empty list gives false.
        for(Long rawContactId : rawContactIdList) {
            if(cachedMap.containsKey(rawContactId) ) {
                String cachedValue = cachedMap.get(rawContactId);
                if(ValidationUtils.isContains(cachedValue, value) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Applies one Data row to the ContactUser registered under rawContactId and ignores rows of
     * other raw contacts. The caller sets at most one flag, so the else-if chain picks that
     * setter. Always returns true.
     */
    private boolean updateMyPeopleUserData(
            long dataId,
            long rawContactId,
            boolean isNameData, String firstName,
            boolean isPhoneNumberData, String myPeoplePhoneNumber,
            boolean isEmailData, String email,
            boolean isBirthdayData, String birthday,
            boolean isPhotoData,
            boolean isStatusData, String status) {

        // update cached MyPeopleUser
        ContactUser contactUser = null;
        contactUser = mContactOfRawContactIdMap.get(rawContactId);
        if( contactUser != null ) {
            if( isNameData ) {
                contactUser.setFirstName(dataId, firstName);
            } else if( isPhoneNumberData ) {
                contactUser.setPhoneNumber(dataId, myPeoplePhoneNumber);    
            } else if( isEmailData ) {
                contactUser.setEmail(dataId, email);
            } else if( isBirthdayData ) {
                contactUser.setBirthday(dataId, birthday);
            } else if( isPhotoData ) {
                contactUser.setPhotoDataId(dataId);
            } else if( isStatusData ) {
                contactUser.setStatus(dataId, status);
            }
        }

        return true;
    }

    /**
     * Column constants index PROJECTION, so the array order and these numbers must change
     * together; SOURCE_ID carries the pkKey.
     */
    private interface AllContactQuery {
        String[] PROJECTION = {
                RawContacts._ID,
                RawContacts.SOURCE_ID,// pkKey
                RawContacts.CONTACT_ID,
                RawContacts.ACCOUNT_TYPE,
        };

        int COLUMN_ID = 0;
        int COLUMN_PKKEY = 1;
        int COLUMN_CONTACT_ID = 2;
        int COLUMN_ACCOUNT_TYPE = 3;
    }


    /**
     * Contacts._ID and Data._ID name the same "_id" column, so index 0 is the data row id. Indexes
     * 3 to 5 are DATA1 to DATA3, whose meaning depends on the mime type read at index 2.
     */
    private interface AllDataQuery {
        String[] PROJECTION = {
                Contacts._ID,// 0
                Data.RAW_CONTACT_ID, // 1
                Data.MIMETYPE,  // 2
                Data.DATA1,     // 3
                Data.DATA2,     // 4
                Data.DATA3,     // 5
        };

        int COLUMN_ID = 0;
        int COLUMN_RAW_CONTACT_ID = 1;
        int COLUMN_MIMETYPE = 2;
        int COLUMN_DISPLAY_NAME = 3;
        int COLUMN_GIVEN_NAME = 4;

        int COLUMN_PHONE_NUMBER = 3;
        int COLUMN_PHONE_TYPE = 4;

        int COLUMN_EMAIL_ADDRESS = 3;

        int COLUMN_EVENT_DATE = 3;
        int COLUMN_EVENT_TYPE = 4;

        int COLUMN_STATUS = 5;
    }
}
