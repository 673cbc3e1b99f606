/*
 * Reads the device's phone contacts through the platform contacts provider, normalizes their
 * numbers and keeps them as a lazily built in-memory list of AirUser objects guarded by one lock.
 * getContactList builds that cache on its first call and hands out copies afterwards;
 * getContactListAsMap and getContact read through it, and getContact falls back to a provider
 * query while no cache exists. stopCaching and clearContactListCache drop the cache, and a
 * one-shot content observer clears it and starts a background rebuild of user data when contacts
 * change. Separate helpers read or write a contact photo by number and persist a string to a file
 * in the cache directory.
 */
package net.daum.android.air.business;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.PhoneLookup;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;

public class ContactManager {
    private static final String LOG_TAG = ContactManager.class.getSimpleName();
    private static final String LOG_FILTER = "mypeople";
    private static final int LOG_TYPE = 4;
    private static final boolean TR_LOG = false;

    /**
     * Created when the class initializes, using the application context obtained from
     * AirApplication at that moment.
     */
    private static final ContactManager mSingleton = createInstance();

    private Context mContext;
    private ContentObserver mContactObserver;
    /**
     * Holds the background task started by the contact observer, so stopCaching can cancel it.
     */
    private AsyncTask<Void, Void, Void> mContackDBChangeTask;
    /**
     * Read between rows of the contact scan in getContactList; when true there, the scan stops and
     * returns null. getContactList resets it to false before scanning and sets it true once the
     * new cache is installed.
     */
    private boolean mContactListUpdatingCanceled;

    /**
     * Guards mCachedContactList; null in that field means no cache has been built yet or it was
     * cleared, which isContactCacheReady reports.
     */
    private final Object mCachedContactListLock = new Object();
    private ArrayList<AirUser> mCachedContactList = null;

    private static ContactManager createInstance() {
        return new ContactManager(AirApplication.getInstance().getApplicationContext());
    }

    public static ContactManager getInstance() {
        return mSingleton;
    }

    public ContactManager(Context a_context) {
        mContext = a_context;
    }

    public void clearContactListCache() {
        // The check outside the lock skips locking when nothing is cached; the second check inside
        // the lock covers a clear or rebuild that ran in between.
        if(mCachedContactList != null) {
            synchronized (mCachedContactListLock) {
                if(mCachedContactList != null) {
                    // Emptying the list affects anyone holding this same list object, but
                    // getContactList callers each receive their own copy.
                    mCachedContactList.clear();
                    mCachedContactList = null;
                }
            }
        }
    }

    /**
     * Sets the cancel flag first so a scan running in getContactList gives up at its next row,
     * then cancels the rebuild task with interruption and drops the cache once the lock is free.
     */
    public void stopCaching() {
        mContactListUpdatingCanceled = true;
        if(mContackDBChangeTask != null) {
            mContackDBChangeTask.cancel(true);
            mContackDBChangeTask = null;
        }
        clearContactListCache();
    }

    public boolean isContactCacheReady() {
        // Reads the field without taking the lock.
        return (mCachedContactList != null ? true : false);
    }

    @Override
    protected void finalize() throws Throwable {
        stopCaching();
        super.finalize();
    }

    /**
     * Keys each contact by its normalized number; when two entries share a number under different
     * names, the one later in list order wins. An empty map results when getContactList returns
     * null.
     */
    public Map<String, AirUser> getContactListAsMap() {
        Map<String, AirUser> userMap = new HashMap<String, AirUser>();
        ArrayList<AirUser> userList = getContactList();
        if(userList != null) {
            for(AirUser user : userList)
                userMap.put(user.getPn(), user);
        }
        return userMap;
    }

    public String loadPrevSentContactToServer() {
        FileReader inputStream = null;
        StringBuilder result = new StringBuilder();
        // Same cache-directory file that savePrevSentContactToServer writes.
        String inputFile = AirApplication.getInstance().getCacheDir() + File.separator + "pscts";
        // Reads the whole file in 1024-character chunks; a missing file or any read error returns
        // null, while an empty file returns an empty string.
        try {
            inputStream = new FileReader(inputFile);
            char[] chBuf = new char[1024];
            int size = 0;
            while ((size = inputStream.read(chBuf)) > 0) {
                result.append(chBuf, 0, size);
            }
        } catch(Exception e) {
            return null;
        } finally {
            try {
                if(inputStream != null)
                    inputStream.close();
            } catch (Exception e) {}
        }
        return result.toString();
    }

    /**
     * Empty input returns early, so the file keeps its earlier contents; otherwise FileWriter
     * replaces the file and any write error is swallowed.
     */
    public void savePrevSentContactToServer(String aSent) {
        if(ValidationUtils.isEmpty(aSent)) return;
        FileWriter outputStream = null;
        String outputFile = AirApplication.getInstance().getCacheDir() + File.separator + "pscts";
        try {
            outputStream = new FileWriter(outputFile);
            outputStream.write(aSent);
        } catch (Exception e) {
        } finally {
            try {
                if(outputStream != null)
                    outputStream.close();
            } catch (Exception e) {}
        }
    }

    /**
     * Returns a new list the caller may change without touching the cache. On first use it scans
     * every phone row of the contacts provider while holding the lock, so concurrent callers wait
     * for that one scan; null means the scan was cancelled or failed.
     */
    public ArrayList<AirUser> getContactList() {
        ArrayList<AirUser> contactList = new ArrayList<AirUser>();
        synchronized (mCachedContactListLock) {
            if(mCachedContactList != null) {
                for(AirUser user : mCachedContactList)
                    contactList.add(user);
            } else {
                mContactListUpdatingCanceled = false;
                // Built separately from contactList so the cache owns its own list while the
                // caller gets another one holding the same AirUser objects.
                ArrayList<AirUser> cachedContactList = new ArrayList<AirUser>();
                if(mContactListUpdatingCanceled) {
                    contactList = null;
                    return contactList;
                }

                Cursor contacts = null;
                try {
                    // A null projection returns every column; only the display name and the number
                    // are read below.
                    contacts = mContext.getContentResolver().query(Phone.CONTENT_URI, null, null, null, null);
                    if(contacts != null) {
                        // The user's own number loses a leading 0 before it is used for the self
                        // check below; e.g. 01012345678 becomes 1012345678.
                        String myPhoneNumber = AirPreferenceManager.getInstance().getPn();
                        if (myPhoneNumber != null && myPhoneNumber.length() > 2
                                && myPhoneNumber.startsWith("0")) {
                            myPhoneNumber = myPhoneNumber.substring(1);
                        }
                        // Keys are display name plus normalized number; values are always null, so
                        // the map serves as a set.
                        HashMap<String, Object> dupCheckMap = new HashMap<String, Object>();
                        while (contacts != null && contacts.moveToNext()) {
                            // Checked on every row so stopCaching can end a long scan early; the
                            // partial result is discarded and no cache is installed.
                            if(mContactListUpdatingCanceled) {
                                contactList = null;
                                return contactList;
                            }

                            int nameFieldColumnIndex = contacts.getColumnIndex(PhoneLookup.DISPLAY_NAME);
                            String displayName = contacts.getString(nameFieldColumnIndex);

                            int numberFieldColumnIndex = contacts.getColumnIndex(CommonDataKinds.Phone.NUMBER);
                            String phoneNumber = contacts.getString(numberFieldColumnIndex);
                            // Rows without a number or with fewer than two characters are skipped.
                            if(!ValidationUtils.isEmpty(phoneNumber) && phoneNumber.length() >= 2) {
                                // Strips dashes, whitespace and parentheses; e.g. "(010)
                                // 1234-5678" becomes "01012345678".
                                String modifiedPn = phoneNumber.replaceAll("-|\\s|\\(|\\)", "");
                                /**
                                 * 국가 코드가 +82 인 경우에만 +82 형식의 번호를 국내 형식으로 변환한다.
                                 */
                                if(ValidationUtils.isSame(AirPreferenceManager.getInstance().getCountryCode(),"+82")){
                                    if(modifiedPn.startsWith("+82")){
                                        // Trace: "+821012345678" becomes "+01012345678", has no
                                        // "+00", and loses the "+" to give "01012345678";
                                        // "+8201012345678" becomes "+001012345678", then
                                        // "+01012345678", then "01012345678", so both forms end in
                                        // the same local number.
                                        modifiedPn = modifiedPn.replace(AirPreferenceManager.getInstance().getCountryCode(), "+0");
                                        modifiedPn = modifiedPn.replace("+00", "+0");
                                        modifiedPn = modifiedPn.replace("+", "");
                                    }
                                }

                                // Rows that ValidationUtils.isContains matches against the trimmed
                                // own number are skipped, so the user's own entry is left out of
                                // the list.
                                if(ValidationUtils.isContains(modifiedPn, myPhoneNumber)) {
                                    continue;
                                }

                                AirUser user = new AirUser();
                                user.setName(displayName);
                                user.setPn(modifiedPn);
                                // Every contact from the provider gets the same LOG_TYPE user
                                // type.
                                user.setUserType(LOG_TYPE);

                                boolean userDuplicated = false;
                                // A duplicate needs both the same name and the same normalized
                                // number: "010-1234-5678" and "01012345678" under one name give
                                // one entry, while one number under two names gives two.
                                if(dupCheckMap.containsKey(displayName + modifiedPn)) {
                                    userDuplicated = true;
                                }
                                if(userDuplicated == false) {
                                    dupCheckMap.put(displayName+modifiedPn, null);
                                    contactList.add(user);
                                    cachedContactList.add(user);
							    }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any provider or cursor error returns null and leaves the cache unbuilt, so
                    // the next call scans again.
                    contactList = null;
                    return contactList;
                } finally {
                    if(contacts != null) {
			contacts.close();
			contacts = null;
                    }
                }

                // fill up cache
                mContactListUpdatingCanceled = true;
                if(mCachedContactList != null) {
                    mCachedContactList.clear();
                    mCachedContactList = null;
                }
                // From here on, calls copy from this list until the cache is cleared.
                mCachedContactList = cachedContactList;
            }
        }
        return contactList;
    }

    /**
     * @param a_phoneNumber
     * @return null if not exists, AirUser object otherwise.
     */
    public AirUser getContact(String a_phoneNumber) {
        // Returns a new AirUser carrying the given number, the LOG_TYPE user type and the matching
        // contact's name, or null when the number is empty or nothing matches.
        AirUser user = null;
        if(!ValidationUtils.isEmpty(a_phoneNumber)) {
            AirUser new_user = new AirUser();
            new_user.setPn(a_phoneNumber);
            new_user.setUserType(LOG_TYPE);

            synchronized (mCachedContactListLock) {
                // While a cache exists, only the cache is searched, using AirUser's equals through
                // indexOf; a miss returns null without querying the provider.
                if(mCachedContactList != null) {
                    int index = mCachedContactList.indexOf(new_user);
                    if(index == -1) {
                        return user;
                    } else {
                        AirUser result = mCachedContactList.get(index);
                        if(result == null) {
                            return user;
                        } else {
                            // Only the name is taken from the cached entry; the returned object
                            // keeps the number the caller passed in.
                            new_user.setName(result.getName());
                            user = new_user;
                            return user;
                        }
                    }
                }
            }

            Cursor dataCursor = null;
            String selection = null;
            String[] selectionArgs = null;
            String countryCode = AirPreferenceManager.getInstance().getCountryCode();
            // For +82 numbers the stored column is reduced in SQL by the same steps applied to the
            // argument in Java: e.g. a stored "+82-10-1234-5678" and an argument "+821012345678"
            // both reduce to "1012345678".
            if(ValidationUtils.isSame("+82", countryCode) && a_phoneNumber.startsWith("+82")) {
                selection = "REPLACE(REPLACE(REPLACE(REPLACE(data1, '-', ''), ?, '+'  ),  '+00', '+0'  ), '+', ''  ) = ?";
                selectionArgs = new String[] { countryCode,
                        a_phoneNumber.replace(countryCode, "+").replace("+00", "+0").replace("+", "") };
            } else {
                // Otherwise only dashes are removed from the stored number, so the argument must
                // equal it apart from dashes.
                selection = "REPLACE(data1, '-', '') = ?";
                selectionArgs = new String[] { a_phoneNumber };
            }

            // Only the display name of the first matching row is used.
            dataCursor = mContext.getContentResolver().query(
                    Phone.CONTENT_URI,
                    new String[] {PhoneLookup.DISPLAY_NAME, CommonDataKinds.Phone.NUMBER },
                    selection,
                    selectionArgs,
                    null);

            if(dataCursor != null) {
                if(dataCursor.moveToFirst()) {
                    int nameFieldColumnIndex = dataCursor.getColumnIndex(PhoneLookup.DISPLAY_NAME);
                    String displayName = dataCursor.getString(nameFieldColumnIndex);

                    dataCursor.close();
                    dataCursor = null;

                    new_user.setName(displayName);
                    user = new_user;
                } else {
                    if(dataCursor != null) dataCursor.close();
                }
            }
        }
        return user;
    }

    /**
     *
     * @param a_phoneNumber
     * @return null if not exists, Bitmap object otherwise.
     */
    public Bitmap getPhoto(String a_phoneNumber) {
        // Finds phone rows whose dash-stripped number equals the argument, then for each row reads
        // the Data rows of its raw contact and decodes the first non-null photo blob found; no
        // match, no photo and any error all return null.
        if(ValidationUtils.isEmpty(a_phoneNumber)) {
            return null;
        }
        Cursor phones = null;
        try {
            String selection = null;

            selection = "REPLACE(data1, '-', '') = ?";

            phones = mContext.getContentResolver().query
                    (Phone.CONTENT_URI,
                            new String[] { Phone.CONTACT_ID, Phone.RAW_CONTACT_ID, CommonDataKinds.Phone.NUMBER },
                            selection,
                            new String[] { a_phoneNumber },
                            null);

            byte[] image = null;

            while (phones != null && phones.moveToNext()) {
                int rawContactIdFieldColumnIndex = phones.getColumnIndex(Phone.RAW_CONTACT_ID);
                // Holds the raw contact id, which scopes the Data query below.
                int contactId = phones.getInt(rawContactIdFieldColumnIndex);
                Cursor photo = null;
                try {
                    photo = mContext.getContentResolver().query(
                            ContactsContract.Data.CONTENT_URI,
                            new String[] {CommonDataKinds.Photo.PHOTO },
                            ContactsContract.Data.RAW_CONTACT_ID + "= " + contactId,
                            null,
                            null);
                    // Any Data row of that raw contact whose photo column is non-null is taken;
                    // the first one ends the inner loop.
                    while (photo != null && photo.moveToNext()) {
                        int photoColumnIndex = photo.getColumnIndex(CommonDataKinds.Photo.PHOTO);
                        byte[] data = photo.getBlob(photoColumnIndex);
                        if(data != null) {
                            image = data;
                            break;
                        }
                    }
                } finally {
                    if(photo != null) {
                        photo.close();
                        photo = null;
                    }
                }
                // Returns as soon as one raw contact yields bytes; the finally block still closes
                // the phone cursor.
                if(image != null) {
                    return PhotoUtils.decodeByteArray(image, 0, image.length, null);
                }
            }
        } catch(Exception e) {
        } finally {
            if(phones != null) {
                phones.close();
                phones = null;
            }
        }
        return null;
    }

    /**
     * Writes the photo onto the raw contact of the first phone row whose dash-stripped number
     * matches, updating its existing photo Data row or inserting one, and marks it super-primary
     * in both cases. Nothing is written when no phone row matches.
     */
    public void setPhoto(String a_phoneNumber, byte[] a_photo) {
        String selection = null;

        selection = "REPLACE(data1, '-', '') = ?";
        Cursor phones = mContext.getContentResolver().query(
                Phone.CONTENT_URI,
                new String[] { Phone.CONTACT_ID, Phone.RAW_CONTACT_ID },
                selection,
                new String[] { String.valueOf(a_phoneNumber) },
                null);
        if(phones != null && phones.moveToFirst()) {
            // Index 1 is RAW_CONTACT_ID in the projection above.
            int rawContactId = phones.getInt(1);
            phones.close();
            phones = null;
            // Looks for an existing photo Data row of that raw contact by its photo MIME type.
            phones = mContext.getContentResolver().query(
                    ContactsContract.Data.CONTENT_URI,
                    new String[] {ContactsContract.Data._ID, ContactsContract.Data.RAW_CONTACT_ID },
                    ContactsContract.Data.RAW_CONTACT_ID + " = " + rawContactId + " AND " + ContactsContract.Data.MIMETYPE + " = 'vnd.android.cursor.item/photo'",
                    null,
                    null);
            if(phones != null && phones.moveToFirst()) {
                // Index 0 is Data._ID, so the update below targets only that row.
                int dataId = phones.getInt(0);

                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                values.put(CommonDataKinds.Photo.PHOTO, a_photo);
                values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);

                mContext.getContentResolver().update(ContactsContract.Data.CONTENT_URI,
                        values,
                        ContactsContract.Data._ID +" = " + dataId,
                        null);
            } else {
                ContentValues values = new ContentValues();
                values.put(ContactsContract.Data.RAW_CONTACT_ID, rawContactId);
                values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
                values.put(CommonDataKinds.Photo.PHOTO, a_photo);
                values.put(ContactsContract.Data.MIMETYPE, CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
                // No photo row exists yet, so a new one is inserted for the same raw contact.
                mContext.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
            }
            if(phones != null) {
                phones.close();
                phones = null;
            }
        } else if(phones != null) {
            phones.close();
            phones = null;
        }
    }

    /**
     * Replaces any earlier observer with one that fires at most once. On the first change under
     * the phone URI or its descendants it unregisters itself and, only while AirActivityManager
     * reports the base activity, runs a background task that clears caches and rebuilds user data;
     * later changes go unseen until this is called again.
     */
    public void registerOneTimeContactChangeObserver() {
        unRegisterContactChangeObserver();
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, and onChange is delivered there.
        mContactObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);

                // Unregistering first makes the observer one-shot, so a burst of provider changes
                // starts a single rebuild.
                unRegisterContactChangeObserver();

                if(AirActivityManager.getInstance().isBaseActivityInMyPeople()) {
                    mContackDBChangeTask = new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected void onPreExecute() {
                            // Calls the image loader's getInstance on the main thread before the
                            // background work begins.
                            AirProfileImageLoader.getInstance();
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Raises AirUserManager's cancel flag, then clears this class's cache
                            // and the profile image cache before UpdateAllAirUserDB runs, so
                            // getContactList rescans the provider on its next call.
                            AirUserManager.getInstance().mCancelUpdateAirUserDB = true;

                            // stop and clear
                            clearContactListCache();
                            AirProfileImageLoader.getInstance().clearCache();
                            // update
                            AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void result) {
                        }
                    }
                    ;
                    // The task reference is kept so stopCaching can cancel it.
                    mContackDBChangeTask.execute();
                }
            }
        };
        // true also reports changes to descendant URIs of the phone content URI.
        mContext.getContentResolver().registerContentObserver(Phone.CONTENT_URI, true, mContactObserver);
    }

    public void unRegisterContactChangeObserver() {
        // Does nothing when no observer is registered.
        if(mContactObserver != null) {
            mContext.getContentResolver().unregisterContentObserver(mContactObserver);
            mContactObserver = null;
        }
    }
}
