/*
 * Mirrors the app's buddy list into the platform contacts provider for one account, and offers
 * helpers that sync a single buddy. onPerformSync runs syncContacts, which rebuilds ContactCache
 * and then makes three passes over the buddies loaded from AirUserDao: add or update raw contacts,
 * push profile status updates, then delete the raw contacts the cache lists as non-friends. Writes
 * are queued in one BatchOperation, flushed at 50 operations and at the end of each pass. Two
 * static AtomicBooleans mark a running full sync and carry cancel requests. updateSingleUser acts
 * on the update flag that getSingleUserUpdateInfo computes, so that method runs first.
 */
package net.daum.android.air.business.contacts;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SyncResult;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.ContactsContract.StatusUpdates;
import android.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.business.contacts.model.ContactUser;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirUserDao;

/**
 * Sync adapter that mirrors MyPeople buddies into the platform contacts provider.
 */
public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = "AirContactLog";

    /**
     * Set true when syncContacts starts its work and reset to false on each of its exits;
     * cancelAllSyncContact reads it so that a cancel request is stored only while a full sync is
     * in progress.
     */
    public static AtomicBoolean mIsRunningAllContactSync = new AtomicBoolean(false);
    /**
     * Pending cancel request; syncContacts tests it with getAndSet(false) at each checkpoint, so a
     * single request stops one run and is consumed by that check.
     */
    public static AtomicBoolean mCancelAllContactSync = new AtomicBoolean(false);

    /**
     * Only this context's content resolver and resources are used during a sync run.
     */
    private final Context mContext;

    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);
        mContext = context;
    }

    /**
     * The platform calls this on its sync thread; extras, authority, provider and syncResult are
     * ignored and only the account name is passed on, so nothing is reported back through
     * syncResult.
     */
    @Override
    public void onPerformSync(Account account, Bundle extras, String authority,
        ContentProviderClient provider, SyncResult syncResult) {
        syncContacts(mContext, account.name);
    }

    /**
     * Routes the platform's cancel into the same flag used by in-app cancellation.
     */
    @Override
    public void onSyncCanceled() {
        cancelAllSyncContact();
    }

    /**
     * A request made while no sync runs is dropped, and syncContacts also clears the flag at its
     * start, so a stale request cannot stop a later run.
     */
    public static void cancelAllSyncContact() {
        if (mIsRunningAllContactSync.get()) {
            mCancelAllContactSync.set(true);
        }
    }

    /**
     * Adds or updates every buddy as a raw contact, updates their profile
     * status and deletes raw contacts that are no longer MyPeople friends.
     */
    private static synchronized void syncContacts(Context context, String account) {
        // The method is static synchronized, so overlapping callers run one after another; this
        // guard returns before the flags are touched, leaving the running flag as it was.
        final ContentResolver resolver = context.getContentResolver();
        if (context == null || ValidationUtils.isEmpty(account) || resolver == null) {
            return;
        }

        // Clears any earlier cancel request before marking the run active, so only requests made
        // during this run count.
        mCancelAllContactSync.set(false);
        mIsRunningAllContactSync.set(true);
        try {
            // A false result or an exception from the pre-sync check ends the run; every early
            // exit below resets both flags so that cancelAllSyncContact is not misled.
            if (!AirContactAccountManager.getInstance().checkBeforeSync(context)) {
                mCancelAllContactSync.set(false);
                mIsRunningAllContactSync.set(false);
                return;
            }
        } catch (Exception e) {
            mCancelAllContactSync.set(false);
            mIsRunningAllContactSync.set(false);
            return;
        }
        // First cancel checkpoint; getAndSet(false) consumes the request while testing it.
        if (mCancelAllContactSync.getAndSet(false)) {
            mIsRunningAllContactSync.set(false);
            return;
        }

        // Without the cache singleton there is nothing to match buddies against, so the run ends.
        final ContactCache contactCache = ContactCache.getInstance();
        if (contactCache == null) {
            mCancelAllContactSync.set(false);
            mIsRunningAllContactSync.set(false);
            return;
        }

        if (mCancelAllContactSync.getAndSet(false)) {
            mIsRunningAllContactSync.set(false);
            return;
        }

        final List<AirUser> airUserList;
        try {
            // The buddy list is read once; all three passes iterate this same list, so table
            // changes made during the run are not seen until the next sync.
            airUserList = AirUserDao.getInstance().selectAll(true, false);
            if (airUserList == null) {
                mCancelAllContactSync.set(false);
                mIsRunningAllContactSync.set(false);
                return;
            }
        } catch (Exception e) {
            mCancelAllContactSync.set(false);
            mIsRunningAllContactSync.set(false);
            return;
        }
        // Read once per run. Bit 1 gates photos, 2 status, 4 birthday and 8 email via testFlag;
        // for example a value of 5 (1 | 4) syncs photos and birthdays but not status or email.
        final int contactSyncItemListFlag = AirPreferenceManager.getInstance()
            .getContactSyncItemListFlag();
        try {
            // The cache must be rebuilt before the passes because the per-buddy lookups and the
            // final delete list both come from it; a false result ends the run.
            if (!contactCache.rebuildContactCache(resolver)) {
                mCancelAllContactSync.set(false);
                mIsRunningAllContactSync.set(false);
                return;
            }
            // One batch is shared by all three passes and by the add, update, status and delete
            // helpers; nothing reaches the provider until execute is called.
            final BatchOperation batchOperation = new BatchOperation(context, resolver);

            /***************************************************
             * sync: check duplicated email and birth day sync name only. add
             * the contact which is not exist in local address book. update
             * name, number, uploaded contacts miniprofile, email, photo
             ***************************************************/
            for (AirUser airUser : airUserList) {
                // Cancel is checked before each buddy; returning here skips execute, so operations
                // queued since the last flush are not applied by this run.
                if (mCancelAllContactSync.getAndSet(false)) {
                    mIsRunningAllContactSync.set(false);
                    return;
                }
                // Entries without a key or name, and special buddies, reach neither addContact,
                // updateContact nor the friend marking below.
                if (airUser == null || ValidationUtils.isEmpty(airUser.getPkKey())
                    || ValidationUtils.isEmpty(airUser.getName()) || airUser.isSpecialBuddy()) {
                    continue;
                }
                // A null cache entry means no raw contact exists for this buddy key yet, so one is
                // created; otherwise the existing one is updated and marked as a friend.
                final ContactUser contactUser = contactCache.getContactUser(airUser.getPkKey());
                if (contactUser == null) {
                    addContact(context, account, airUser, batchOperation, contactSyncItemListFlag);
                } else {
                    updateContact(context, resolver, account, airUser, contactUser, batchOperation,
                        contactSyncItemListFlag);
                    contactUser.setIsMyPeopleFriend(true); // sync
                                                           // flag
                }
                // With the photo bit on, the buddy's photo-update mark is cleared and saved once
                // its operations are queued, whether or not a thumbnail was found, so the next run
                // does not try again.
                if (testFlag(contactSyncItemListFlag, 1)) {
                    if (airUser.needContactPhotoUpdate()) {
                        airUser.setNeedContactPhotoUpdate(false); // has
                                                                  // no
                                                                  // valid
                                                                  // photo
                                                                  // to
                                                                  // be
                                                                  // synced
                        AirUserDao.getInstance().update(airUser);
                    }
                }
                // Bounds batch size; one buddy can queue several operations, so a flush may happen
                // above 50, e.g. size 48 plus a buddy adding 5 gives 53 and then flushes.
                if (batchOperation.size() >= 50) {
                    batchOperation.execute();
                }
            }
            // Applies the first pass before the status pass, so lookupProfile queries the provider
            // after this pass's inserts are in place.
            batchOperation.execute();
            if (mCancelAllContactSync.getAndSet(false)) {
                mIsRunningAllContactSync.set(false);
                return;
            }

            /***************************************************
             * sync: update miniprofile
             ***************************************************/
            if (testFlag(contactSyncItemListFlag, 2)) {
                for (AirUser airUser : airUserList) {
                    if (mCancelAllContactSync.getAndSet(false)) {
                        mIsRunningAllContactSync.set(false);
                        return;
                    }
                    if (airUser == null || ValidationUtils.isEmpty(airUser.getStatus())
                        || ValidationUtils.isEmpty(airUser.getPkKey())
                        || ValidationUtils.isEmpty(airUser.getName())) {
                        continue;
                    }
                    // Queues a status insert only when the stored status differs from the buddy's.
                    updateProfileStatus(context, resolver, account, airUser, batchOperation);
                    if (batchOperation.size() >= 50) {
                        batchOperation.execute();
                    }

                }
                batchOperation.execute();
            }

            if (mCancelAllContactSync.getAndSet(false)) {
                mIsRunningAllContactSync.set(false);
                return;
            }
            /***************************************************
             * delete contact that are deleted in mypeople contacts
             ***************************************************/

            final List<Long> nonMypeopleFriendRawContactIdList = contactCache
                .getNonMypeopleFriendRawContactIdList();
            for (Long rawContactId : nonMypeopleFriendRawContactIdList) {
                if (mCancelAllContactSync.getAndSet(false)) {
                    mIsRunningAllContactSync.set(false);
                    return;
                }
                deleteContact(context, rawContactId, batchOperation);
                if (batchOperation.size() >= 50) {
                    batchOperation.execute();
                }
            }
            batchOperation.execute();
        } catch (final Exception e) {
            mCancelAllContactSync.set(false);
            mIsRunningAllContactSync.set(false);
            return;
        } finally {
            // Runs on every exit from the try block, including cancel returns inside it, so the
            // cache never carries data into the next run.
            contactCache.resetAllCache();
        }
        // Normal completion clears both flags.
        mCancelAllContactSync.set(false);
        mIsRunningAllContactSync.set(false);
    }

    /**
     * Add a new contact to the local phonebook.
     * 
     * @throws ContactSyncException
     */
    private static void addContact(Context context, String accountName, AirUser airUser,
        BatchOperation batchOperation, int contactSyncItemListFlag) throws ContactSyncException {
        // Creates a raw contact keyed by the buddy key under the given account; a null result
        // means nothing is queued for this buddy.
        final ContactOperations contactOp = ContactOperations.createNewContact(context,
            airUser.getPkKey(), accountName, batchOperation);
        if (contactOp == null) {
            return;
        }
        // Name and profile action are always added; getDefaultProfileMessage returns the same
        // string resource for every buddy.
        contactOp.addName(airUser.getName()) // name
            .addProfileAction(getDefaultProfileMessage(context, airUser), airUser.getPkKey()); // status,
                                                                                               // uploaded
                                                                                               // contacts
                                                                                               // miniprofile

        if (!ValidationUtils.isEmpty(airUser.getPn())) {
            contactOp.addPhone(airUser.getPn(), Phone.TYPE_MOBILE);
        }

        // Email is added only with bit 8 and when the cache finds no contact with this name
        // already holding that address, which keeps duplicates out.
        if (testFlag(contactSyncItemListFlag, 8)) {
            if (!ValidationUtils.isEmpty(airUser.getServerEmail())) {
                if (!ContactCache.getInstance().isEmailExist(airUser.getName(),
                    airUser.getServerEmail())) {
                    contactOp.addEmail(airUser.getServerEmail());
                }
            }
        }

        // Birthday is added only with bit 4 and when the cache finds no same-name contact with
        // that date, using the hide-year flag in the comparison.
        if (testFlag(contactSyncItemListFlag, 4)) {
            if (!ValidationUtils.isEmpty(airUser.getServerBirthDayYyyyMmDd())) {
                if (!ContactCache.getInstance().isBirthdayExist(airUser.getName(),
                    airUser.getServerBirthDayYyyyMmDd(), airUser.isHideBirthdayYear())) {
                    contactOp.addBirthday(airUser.getServerBirthDayYyyyMmDd());
                }
            }
        }

        // A photo is added only when the buddy is marked for a photo update and a thumbnail
        // exists; the mark itself is cleared by syncContacts.
        if (testFlag(contactSyncItemListFlag, 1)) {
            if (airUser.needContactPhotoUpdate()) {
                byte[] photoByte = AirUserManager.getInstance().getThumbnailPhotoByPkKey(
                    airUser.getPkKey());
                if (photoByte != null) {
                    contactOp.addPhoto(photoByte);
                }
            }
        }
    }

    /**
     * Applies only the bits set in contactUser's update flag, using its own batch. Returns false
     * for missing inputs, a zero flag, an empty key or when contact operations cannot be created;
     * returns true otherwise, including when it only restored a deleted raw contact.
     */
    public static boolean updateSingleUser(Context context, ContentResolver resolver,
        ContactUser contactUser, AirUser airUser) {
        if (context == null || resolver == null || contactUser == null
            || contactUser.getUpdateFlag() == 0 || ValidationUtils.isEmpty(airUser.getPkKey())) {
            return false;
        }

        // Used as the IM account of the status update.
        final String account = AirPreferenceManager.getInstance().getName();
        final BatchOperation batchOperation = new BatchOperation(context, resolver);

        // A raw contact id of -1 is what getSingleUserUpdateInfo leaves when no raw contact exists
        // for the key, so this branch creates one.
        if (contactUser.getRawContactId() == -1) {

            String accountName = AirPreferenceManager.getInstance().getName();
            final ContactOperations contactOp = ContactOperations.createNewContact(context,
                airUser.getPkKey(), accountName, batchOperation);
            if (contactOp == null) {
                return false;
            }
            contactOp.addName(airUser.getName()) // name
                .addProfileAction(getDefaultProfileMessage(context, airUser),
                    airUser.getPkKey()); // status,
                                         // uploaded
                                         // contacts
                                         // miniprofile

            if (!ValidationUtils.isEmpty(airUser.getPn())) {
                contactOp.addPhone(airUser.getPn(), Phone.TYPE_MOBILE);
            }
            // Unlike addContact, the email and birthday bits are applied here without cache
            // checks, because the flag was computed by comparing against the aggregate's existing
            // values.
            if (testFlag(contactUser.getUpdateFlag(), 8)) {
                contactOp.addEmail(airUser.getServerEmail());
            }
            if (testFlag(contactUser.getUpdateFlag(), 4)) {
                contactOp.addBirthday(airUser.getServerBirthDayYyyyMmDd());
            }
            // The photo-update mark is cleared and saved only when a thumbnail was found and
            // queued.
            if (testFlag(contactUser.getUpdateFlag(), 1)) {
                byte[] photoByte = AirUserManager.getInstance().getThumbnailPhotoByPkKey(
                    airUser.getPkKey());
                if (photoByte != null) {
                    contactOp.addPhoto(photoByte);
                    airUser.setNeedContactPhotoUpdate(false); // has
                                                              // no
                                                              // valid
                                                              // photo
                                                              // to
                                                              // be
                                                              // synced
                    AirUserDao.getInstance().update(airUser);
                }
            }
            // The first execute applies the new raw contact before updateProfileStatus looks up
            // its profile row; the second flushes any status insert. Status failures are swallowed
            // so creation still returns true.
            batchOperation.execute();
            try {
                updateProfileStatus(context, resolver, account, airUser, batchOperation);
            }

            catch (final Exception e) {
            }
            batchOperation.execute();
        } else {
            // If the existing raw contact is marked deleted it is restored and the method returns
            // true without applying any flag bits.
            final boolean hasMadeUndeleted = makeUndeletedIfNeeded(resolver, airUser.getPkKey());
            if (hasMadeUndeleted) {
                return true;
            }

            final ContactOperations contactOp = ContactOperations.updateExistingContact(context,
                contactUser.getRawContactId(), batchOperation);
            if (contactOp == null) {
                return false;
            }
            // Bit 2 pushes the status; exceptions are ignored so the other bits are still applied.
            if (testFlag(contactUser.getUpdateFlag(), 2)) {
                try {
                    updateProfileStatus(context, resolver, account, airUser, batchOperation);
                } catch (final Exception e) {
                }
            }
            if (testFlag(contactUser.getUpdateFlag(), 1)) {
                byte[] photoByte = AirUserManager.getInstance().getThumbnailPhotoByPkKey(
                    airUser.getPkKey());
                if (photoByte != null) {
                    // A data id of -1 means this raw contact has no photo row, so one is inserted;
                    // otherwise the existing row is rewritten by its id. Email and birthday below
                    // follow the same rule.
                    if (contactUser.getPhotoDataId() == -1) {
                        contactOp.addPhoto(photoByte);

                    } else {
                        final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI,
                            contactUser.getPhotoDataId());
                        contactOp.updatePhoto(photoByte, uri);
                    }
                    airUser.setNeedContactPhotoUpdate(false); // has
                                                              // no
                                                              // valid
                                                              // photo
                                                              // to
                                                              // be
                                                              // synced
                    AirUserDao.getInstance().update(airUser);
                }
            }

            if (testFlag(contactUser.getUpdateFlag(), 8)) {

                if (contactUser.getEmailDataId() == -1) {
                    contactOp.addEmail(airUser.getServerEmail());
                } else {
                    final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI,
                        contactUser.getEmailDataId());
                    contactOp.updateEmail(airUser.getServerEmail(), uri);
                }
            }

            if (testFlag(contactUser.getUpdateFlag(), 4)) {

                if (contactUser.getBirthdayDataId() == -1) {
                    contactOp.addBirthday(airUser.getServerBirthDayYyyyMmDd());
                } else {
                    final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI,
                        contactUser.getBirthdayDataId());
                    contactOp.updateBirthday(airUser.getServerBirthDayYyyyMmDd(), uri);
                }

            }
            // The update branch needs a single flush because no step reads back its own writes.
            batchOperation.execute();
        }
        return true;
    }

    private static String getDefaultProfileMessage(Context context, AirUser airUser) {
        return context.getString(R.string.common_contact_status_default);
    }

    /**
     * Queues a delete of the raw contact by its id; it takes effect on the next execute of the
     * batch.
     */
    private static void deleteContact(Context context, long rawContactId, BatchOperation batchOperation) {
        batchOperation.add(ContactOperations.newDeleteCpo(
            ContentUris.withAppendedId(RawContacts.CONTENT_URI, rawContactId), true).build());
    }

    /**
     * Selects raw contacts of the app's account type whose SOURCE_ID equals the buddy key,
     * returning the raw contact id and its aggregate contact id.
     */
    private interface UserIdQuery {
        public final static String[] PROJECTION = { RawContacts._ID, RawContacts.CONTACT_ID };
        public final static int COLUMN_ID = 0;
        public final static int COLUMN_CONTACT_ID = 1;
        public static final String SELECTION = RawContacts.ACCOUNT_TYPE + "='net.daum.mypeople' AND "
            + RawContacts.SOURCE_ID + "=?";
    }

    // raw_contact_id, contact_id pair
    public static Pair<Long, Long> lookupRawContact(ContentResolver resolver, String pkKey) {
        // Returns (-1, -1) when no row matches or the query throws, including a null cursor, whose
        // moveToFirst throws into the catch; with several matches only the first row is used.
        long authorId = -1;
        long authorRowId = -1;
        Cursor c = null;
        try {
            c = resolver.query(RawContacts.CONTENT_URI, UserIdQuery.PROJECTION,
                UserIdQuery.SELECTION, new String[] { pkKey }, null);
            if (c.moveToFirst()) {
                authorId = c.getLong(UserIdQuery.COLUMN_ID);
                authorRowId = c.getLong(UserIdQuery.COLUMN_CONTACT_ID);
            }
        } catch (final Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return new Pair<Long, Long>(authorId, authorRowId);
    }

    /**
     * Same selection as UserIdQuery, but reads the DELETED column.
     */
    private interface CheckDeleteQuery {
        public final static String[] PROJECTION = { RawContacts.DELETED };
        public final static int COLUMN_DELETED = 0;
        public static final String SELECTION = RawContacts.ACCOUNT_TYPE + "='net.daum.mypeople' AND "
            + RawContacts.SOURCE_ID + "=?";
    }

    /**
     * Returns true only when the first matching row has DELETED = 1 and the update setting it to 0
     * succeeds; the update applies to every row matching the key. No row leaves delete at -1 and
     * returns false.
     */
    private static boolean makeUndeletedIfNeeded(ContentResolver resolver, String pkKey) {
        int delete = -1;
        Cursor c = null;
        try {
            c = resolver.query(RawContacts.CONTENT_URI, CheckDeleteQuery.PROJECTION,
                CheckDeleteQuery.SELECTION, new String[] { pkKey }, null);
            if (c.moveToFirst()) {
                delete = c.getInt(CheckDeleteQuery.COLUMN_DELETED);
            }
        } catch (final Exception e) {
            return false;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        if (delete == 1) {// is deleted contact
            try {
                final ContentValues values = new ContentValues();
                values.put(RawContacts.DELETED, 0);
                resolver.update(RawContacts.CONTENT_URI, values, CheckDeleteQuery.SELECTION,
                    new String[] { pkKey });
                return true;
            } catch (final Exception e) {
                return false;
            }
        }
        return false;
    }

    /**
     * Selects every raw contact aggregated into the given contact id.
     */
    private interface RawContactIdListQuery {
        public final static String[] PROJECTION = { RawContacts._ID };
        public final static int COLUMN_ID = 0;
        public static final String SELECTION = RawContacts.CONTACT_ID + "=?";
    }

    /**
     * Includes the buddy's own raw contact; returns an empty list when none match and null when
     * the query fails.
     */
    public static List<Long> getRawContactIdListSameContactId(ContentResolver resolver, long contactId) {
        List<Long> rawContactIdList = null;
        Cursor c = null;
        try {
            rawContactIdList = new ArrayList<Long>();
            c = resolver.query(RawContacts.CONTENT_URI, RawContactIdListQuery.PROJECTION,
                RawContactIdListQuery.SELECTION, new String[] { String.valueOf(contactId) }, null);
            while (c.moveToNext()) {
                long rawContactId = c.getLong(RawContactIdListQuery.COLUMN_ID);
                rawContactIdList.add(rawContactId);
            }
        } catch (final Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rawContactIdList;
    }

    /**
     * Selects structured-name rows whose display name exactly equals the argument.
     */
    private interface AllDisplayNameQuery {
        public final static String[] PROJECTION = { Data.RAW_CONTACT_ID };
        public final static int COLUMN_RAW_CONTACT_ID = 0;
        public static final String SELECTION = Data.MIMETYPE + "='" + StructuredName.CONTENT_ITEM_TYPE + "' AND " + StructuredName.DISPLAY_NAME + "=?";

    }

    /**
     * Returns null on failure; a raw contact with several matching name rows appears once per row.
     */
    private static List<Long> getRawContactIdListSameDisplayName(ContentResolver resolver, String displayName) {
        List<Long> rawContactIdList = null;
        Cursor c = null;
        try {
            rawContactIdList = new ArrayList<Long>();
            c = resolver.query(Data.CONTENT_URI, AllDisplayNameQuery.PROJECTION, AllDisplayNameQuery.SELECTION, new String[] { displayName }, null);
            while (c.moveToNext()) {
                long rawContactId = c.getLong(AllDisplayNameQuery.COLUMN_RAW_CONTACT_ID);
                rawContactIdList.add(rawContactId);
            }
        } catch (final Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return rawContactIdList;
    }

    /**
     * Several constants share an index because the column meaning depends on the mime type: index
     * 2 is DATA1 (phone number, email address or event date) and index 3 is DATA2 (given name or
     * event type).
     */
    private interface DataQuery {
        public final static String[] PROJECTION = { Data._ID, Data.MIMETYPE, Data.DATA1, Data.DATA2, Data.DATA3 };
        public final static int COLUMN_ID = 0;
        public final static int COLUMN_MIMETYPE = 1;

        public final static int COLUMN_PHONE_NUMBER = 2;
        public final static int COLUMN_EMAIL_ADDRESS = 2;
        public final static int COLUMN_EVENT_DATE = 2;

        public final static int COLUMN_GIVEN_NAME = 3;
        public final static int COLUMN_EVENT_TYPE = 3;

        @SuppressWarnings("unused")
        public final static int COLUMN_DATA3 = 4;

        public static final String SELECTION = Data.RAW_CONTACT_ID + "=?";
    }

    /**
     * Builds a ContactUser for one buddy with its raw contact id and per-field data ids and
     * values. The update flag comes from comparing buddy fields with data from every raw contact
     * in the same aggregate. Returns null for a missing context or resolver, or when the aggregate
     * query fails.
     */
    public static ContactUser getSingleUserUpdateInfo(Context context, ContentResolver resolver,
        AirUser airUser) {
        if (context == null || resolver == null) {
            return null;
        }

        Cursor c = null;
        final StringBuffer emailSb = new StringBuffer();
        final StringBuffer birthdaySb = new StringBuffer();
        int syncFlag = 0;
        // Starts with raw contact id -1, which updateSingleUser reads as no raw contact.
        ContactUser contactUser = new ContactUser(-1, airUser.getPkKey());
        try {
            Pair<Long, Long> pair = lookupRawContact(resolver, airUser.getPkKey());
            long rawContactId = pair.first;
            long contactId = pair.second;
            // With no raw contact the object is returned before any update flag is set.
            if (rawContactId < 0 || contactId < 0) {
                return contactUser;
            }

            List<Long> allRawContactIdList = getRawContactIdListSameContactId(resolver, contactId);
            if (allRawContactIdList == null) {
                return null;
            }
            contactUser.setRawContactId(rawContactId);

            // Emails and birthdays are collected from all linked raw contacts, so a value held by
            // another linked contact is not added again, while data ids are taken only from the
            // buddy's own raw contact.
            for (Long eachRawContactId : allRawContactIdList) {
                c = resolver.query(Data.CONTENT_URI, DataQuery.PROJECTION, DataQuery.SELECTION, new String[] { String.valueOf(eachRawContactId) }, null);
                while (c.moveToNext()) {
                    String firstName = null;
                    String phoneNumber = null;
                    String email = null;
                    String birthday = null;
                    String status = null;
                    boolean isName = false;
                    boolean isPhone = false;
                    boolean isEmail = false;
                    boolean isSpecialStructuredDate = false;
                    boolean isProfileStatus = false;
                    boolean isPhoto = false;

                    final String mimeType = c.getString(DataQuery.COLUMN_MIMETYPE);
                    long dataId = c.getLong(DataQuery.COLUMN_ID);

                    if (StructuredName.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        isName = true;
                        firstName = c.getString(DataQuery.COLUMN_GIVEN_NAME);
                    } else if (Phone.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        isPhone = true;
                        phoneNumber = c.getString(DataQuery.COLUMN_PHONE_NUMBER);
                    } else if (Email.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        isEmail = true;
                        email = c.getString(DataQuery.COLUMN_EMAIL_ADDRESS);
                    } else if (Event.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        // Event rows other than birthdays leave every type flag false and are
                        // ignored.
                        int eventType = c.getInt(DataQuery.COLUMN_EVENT_TYPE);
                        if (eventType == Event.TYPE_BIRTHDAY) {
                            isSpecialStructuredDate = true;
                            birthday = c.getString(DataQuery.COLUMN_EVENT_DATE);
                        }
                    } else if (Photo.CONTENT_ITEM_TYPE.equals(mimeType)) {
                        isPhoto = true;
                    } else if ("vnd.android.cursor.item/net.daum.android.air.mypeople_profile".equals(mimeType)) {
                        isProfileStatus = true;
                        try {
                            status = getProfileStatus(resolver, dataId);
                        } catch (final ContactSyncException e) {
                            isProfileStatus = false;
                        }
                    }

                    if (isName || isPhone || isEmail || isSpecialStructuredDate || isPhoto || isProfileStatus) {
                        if (isEmail && !ValidationUtils.isEmpty(email)) {
                            emailSb.append(email).append(",");
                        } else if (isSpecialStructuredDate && !ValidationUtils.isEmpty(birthday)) {
                            String yyyyMmDd = birthday.replaceAll("-", "");
                            birthdaySb.append(yyyyMmDd).append(",");
                        }
                        // The Long is unboxed for this comparison, so it compares ids by value.
                        if (eachRawContactId == rawContactId) { // target
                                                                // raw
                                                                // contacts
                                                                // info
                            if (isName) {
                                contactUser.setFirstName(dataId, firstName);
                            } else if (isPhone) {
                                contactUser.setPhoneNumber(dataId, phoneNumber);
                            } else if (isEmail) {
                                contactUser.setEmail(dataId, email);
                            } else if (isSpecialStructuredDate) {
                                contactUser.setBirthday(dataId, birthday);
                            } else if (isPhoto) {
                                contactUser.setPhotoDataId(dataId);
                            } else if (isProfileStatus) {
                                contactUser.setStatus(dataId, status);
                            }
                        }
                    }
                }
                c.close();
                c = null;
            }
        } catch (final Exception e) {
            // fall through and compute the flags from what was read
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }
        // Bit 2 is set when the buddy has a status and it differs from the stored one.
        if (!ValidationUtils.isEmpty(airUser.getStatus())) {
            if (!ValidationUtils.isSame(airUser.getStatus(), contactUser.getStatus())) {
                syncFlag |= 2;
            }
        }

        if (airUser.needContactPhotoUpdate()) {
            syncFlag |= 1;
        }

        // Bit 8 is set when the server email is not contained in the joined string; this is a
        // substring test on the whole string, not a per-entry match.
        if (!ValidationUtils.isEmpty(airUser.getServerEmail())) {
            if (!emailSb.toString().contains(airUser.getServerEmail())) {
                syncFlag |= 8;
            }
        }
        if (!ValidationUtils.isEmpty(airUser.getServerBirthDayYyyyMmDd())) {

            // Dots are removed, e.g. "1990.03.15" becomes "19900315"; with the year hidden only
            // the last four characters "0315" are searched, which still match inside "19900315,".
            // Values shorter than five characters skip the birthday check.
            if (airUser.getServerBirthDayYyyyMmDd().length() >= 5) {
                String birth = airUser.getServerBirthDayYyyyMmDd();
                birth = birth.replaceAll("\\.", "");

                if (airUser.isHideBirthdayYear()) { // year hidden: compare month and day only
                    birth = birth.substring(birth.length() - 4, birth.length());
                }
                if (!birthdaySb.toString().contains(birth)) {
                    syncFlag |= 4;
                }
            }
        }
        contactUser.setUpdateFlag(syncFlag);
        return contactUser;
    }

    /**
     * Email rows of one raw contact.
     */
    private interface EmailQuery {
        public final static String[] PROJECTION = { Email.DATA1 };
        public final static int COLUMN_ADDRESS = 0;

        public static final String SELECTION = Data.MIMETYPE + "='" + Email.CONTENT_ITEM_TYPE + "' AND " + Data.RAW_CONTACT_ID + "=?";
    }


    /**
     * Birthday event rows of one raw contact.
     */
    private interface BirthdayQuery {
        public final static String[] PROJECTION = { Event.DATA1 };
        public final static int COLUMN_DATE = 0;

        public static final String SELECTION = Data.MIMETYPE + "='" + Event.CONTENT_ITEM_TYPE + "' AND " + Event.TYPE + "=" + Event.TYPE_BIRTHDAY + " AND " + Data.RAW_CONTACT_ID + "=?";
    }

    /**
     * Returns the emails and the birthday month-days of every raw contact with the given display
     * name as two comma-joined strings, or null on failure. Each date keeps its last five
     * characters without dashes: "1990-03-15" becomes "03-15" and then "0315,". Shorter dates are
     * skipped.
     */
    public static Pair<String, String> getAllEmailBirthdayByDisplayName(ContentResolver resolver, String displayName) {
        if (resolver == null) {
            return null;
        }
        final List<Long> allRawContactIdList = getRawContactIdListSameDisplayName(resolver, displayName);
        if (allRawContactIdList == null) {
            return null;
        }

        final StringBuffer emailSb = new StringBuffer();
        final StringBuffer yearSb = new StringBuffer();

        Cursor c = null;
        try {

            for (Long eachRawContactId : allRawContactIdList) {
                c = resolver.query(Data.CONTENT_URI, EmailQuery.PROJECTION, EmailQuery.SELECTION, new String[] { String.valueOf(eachRawContactId) }, null);
                while (c.moveToNext()) {
                    String email = c.getString(EmailQuery.COLUMN_ADDRESS);
                    emailSb.append(email).append(",");
                }
                c.close();
                c = null;
                c = resolver.query(Data.CONTENT_URI, BirthdayQuery.PROJECTION, BirthdayQuery.SELECTION, new String[] { String.valueOf(eachRawContactId) }, null);
                while (c.moveToNext()) {
                    String date = c.getString(BirthdayQuery.COLUMN_DATE);

                    if (!ValidationUtils.isEmpty(date)) {
                        if (date.length() >= 5) {
                            date = date.substring(date.length() - 5, date.length());
                            date = date.replaceAll("-", "");
                            yearSb.append(date).append(",");
                        }
                    }
                }
                c.close();
                c = null;
            }
        } catch (Exception e) {
            return null;
        } finally {
            if (c != null) {
                c.close();
                c = null;
            }
        }

        return new Pair<String, String>(emailSb.toString(), yearSb.toString());
    }

    /**
     * Update name, number, photo, email, birthday
     * 
     * @throws Exception
     */
    private static void updateContact(Context context, ContentResolver resolver, String account,
        AirUser airUser, ContactUser contactUser, BatchOperation batchOperation,
        int contactSyncItemListFlag) throws Exception {

        // Queues changes against the cached raw contact; a null operation builder queues nothing.
        final ContactOperations contactOp = ContactOperations.updateExistingContact(context,
            contactUser.getRawContactId(), batchOperation);
        if (contactOp == null) {
            return;
        }

        // Update name
        if (!ValidationUtils.isEmpty(airUser.getName())) {
            // The name row is rewritten by its data id only when the buddy's name differs from the
            // cached first name.
            if (!ValidationUtils.isSame(airUser.getName(), contactUser.getFirstName())) {
                final Uri uri = ContentUris
                    .withAppendedId(Data.CONTENT_URI, contactUser.getFirstNameDataId());
                contactOp.updateName(uri, airUser.getName());
            }
        }

        // Update number
        if (!ValidationUtils.isEmpty(airUser.getPn())) {
            // With no phone row the number is inserted; otherwise the row is rewritten only when
            // the number differs.
            if (contactUser.getPhoneNumberDataId() == -1) {
                contactOp.addPhone(airUser.getPn(), Phone.TYPE_MOBILE);
            } else {
                if (!ValidationUtils.isSame(airUser.getPn(), contactUser.getPhoneNumber())) {
                    final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI,
                        contactUser.getPhoneNumberDataId());
                    contactOp.updatePhone(airUser.getPn(), uri);
                }
            }
        }

        // Same photo rule as addContact, except an existing photo row is rewritten in place.
        if (testFlag(contactSyncItemListFlag, 1)) {
            if (airUser.needContactPhotoUpdate()) {
                byte[] photoByte = AirUserManager.getInstance().getThumbnailPhotoByPkKey(
                    airUser.getPkKey());
                if (photoByte != null) {
                    if (contactUser.getPhotoDataId() == -1) {
                        contactOp.addPhoto(photoByte);

                    } else {

                        final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI,
                            contactUser.getPhotoDataId());
                        contactOp.updatePhoto(photoByte, uri);
                    }
                }
            }
        }

        // The cache check here also takes the raw contact id together with the cached first name,
        // and only when it reports the address missing is the email row inserted or rewritten.
        if (testFlag(contactSyncItemListFlag, 8)) {
            if (!ValidationUtils.isEmpty(airUser.getServerEmail())) {
                if (!ContactCache.getInstance().isEmailExist(contactUser.getRawContactId(),
                    contactUser.getFirstName(), airUser.getServerEmail())) {
                    if (contactUser.getEmailDataId() == -1) {
                        contactOp.addEmail(airUser.getServerEmail());
                    } else {
                        final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI,
                            contactUser.getEmailDataId());
                        contactOp.updateEmail(airUser.getServerEmail(), uri);
                    }

                }
            }
        }

        // Birthday follows the email pattern, passing the hide-year flag to the cache check.
        if (testFlag(contactSyncItemListFlag, 4)) {
            if (!ValidationUtils.isEmpty(airUser.getServerBirthDayYyyyMmDd())) {
                if (!ContactCache.getInstance().isBirthdayExist(contactUser.getRawContactId(),
                    contactUser.getFirstName(), airUser.getServerBirthDayYyyyMmDd(),
                    airUser.isHideBirthdayYear())) {
                    if (contactUser.getBirthdayDataId() == -1) {
                        contactOp.addBirthday(airUser.getServerBirthDayYyyyMmDd());
                    } else {
                        final Uri uri = ContentUris.withAppendedId(Data.CONTENT_URI,
                            contactUser.getBirthdayDataId());
                        contactOp.updateBirthday(airUser.getServerBirthDayYyyyMmDd(), uri);
                    }

                }
            }
        }
    }

    /**
     * Finds the buddy's profile data row by key; with no row nothing is queued, which is why
     * syncContacts flushes new contacts before this pass. A failed status read counts as null, so
     * an insert is then queued.
     */
    private static void updateProfileStatus(Context context, ContentResolver resolver, String account,
        AirUser airUser, BatchOperation batchOperation) throws ContactSyncException {
        final ContentValues values = new ContentValues();
        long profileId = lookupProfile(resolver, airUser.getPkKey());
        if (profileId >= 0) {

            String databaseUserStatus = null;
            try {
                databaseUserStatus = getProfileStatus(resolver, profileId);
            } catch (final ContactSyncException e) {
                databaseUserStatus = null;
            }
            if (!ValidationUtils.isSame(databaseUserStatus, airUser.getStatus())) {
                values.put(StatusUpdates.DATA_ID, profileId);
                values.put(StatusUpdates.STATUS, airUser.getStatus());
                // -1 is the ContactsContract custom protocol value, which is why CUSTOM_PROTOCOL
                // is set next.
                values.put(StatusUpdates.PROTOCOL, -1);
                values.put(StatusUpdates.CUSTOM_PROTOCOL, "MyPeopleProtocol");
                values.put(StatusUpdates.IM_ACCOUNT, account);
                values.put(StatusUpdates.IM_HANDLE, airUser.getPkKey());
                values.put(StatusUpdates.STATUS_RES_PACKAGE, context.getPackageName());
                // Icon and label are resource ids, resolved against the package set in
                // STATUS_RES_PACKAGE.
                values.put(StatusUpdates.STATUS_ICON, R.drawable.mypeople_icon);
                values.put(StatusUpdates.STATUS_LABEL, R.string.app_name);
                batchOperation
                    .add(ContactOperations.newInsertCpo(StatusUpdates.CONTENT_URI, true)
                        .withValues(values).build());
            }

        }
    }

    /**
     * True only when every bit of type is set: flag 5 with type 4 gives 5 & 4 = 4, true; with type
     * 2 it gives 0, false.
     */
    private static boolean testFlag(int flag, int type) {
        return (flag & type) == type;
    }

    /**
     * Status rows attached to a given data row id.
     */
    private interface ProfileStatusQuery {
        public final static String[] PROJECTION = { StatusUpdates.STATUS, StatusUpdates.DATA_ID };
        public final static int COLUMN_STATUS = 0;
        public static final String SELECTION = StatusUpdates.DATA_ID + "=?";
    }

    /**
     * Returns the first status for the data id, or null when there is none or the cursor is null;
     * query errors are rethrown as ContactSyncException, which the callers here treat as an
     * unknown status.
     */
    private static String getProfileStatus(ContentResolver resolver, long profileId)
        throws ContactSyncException {
        Cursor c = null;

        try {
            c = resolver.query(StatusUpdates.CONTENT_URI, ProfileStatusQuery.PROJECTION,
                ProfileStatusQuery.SELECTION, new String[] { String.valueOf(profileId) }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    return c.getString(ProfileStatusQuery.COLUMN_STATUS);
                }
            }
            return null;
        } catch (final Exception e) {
            throw new ContactSyncException();
        } finally {
            if (c != null) {
                c.close();
            }
        }
    }

    /**
     * Profile rows of the app's mime type whose DATA1 holds the buddy key.
     */
    private interface ProfileQuery {
        public final static String[] PROJECTION = { Data._ID };
        public final static int COLUMN_ID = 0;
        public static final String SELECTION = Data.MIMETYPE + "='vnd.android.cursor.item/net.daum.android.air.mypeople_profile' AND " + Data.DATA1 + "=?";
    }

    /**
     * Returns the first matching row id, or -1 when there is no row, the cursor is null or the
     * query fails.
     */
    private static long lookupProfile(ContentResolver resolver, String pkKey) {
        long profileId = -1;
        Cursor c = null;
        try {
            c = resolver.query(Data.CONTENT_URI, ProfileQuery.PROJECTION, ProfileQuery.SELECTION, new String[] { pkKey }, null);
            if (c != null) {
                if (c.moveToFirst()) {
                    profileId = c.getLong(ProfileQuery.COLUMN_ID);
                }
            }
        } catch (final Exception e) {
            return -1;
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return profileId;
    }

}
