/*
 * Queues ContentProviderOperations into a BatchOperation to create or update one raw contact and
 * its data rows as a sync adapter. The new-contact constructor queues the RawContacts insert at
 * once and remembers its batch index, so each later data insert takes its raw contact id by back
 * reference when the batch is applied. The existing-contact constructor keeps the raw contact id
 * and writes it into each data insert. Each add or update call clears the shared mValues, fills
 * it, appends one operation unless the input is empty, and returns this for chaining.
 */
package net.daum.android.air.business.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentProviderOperation.Builder;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Event;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.Photo;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import net.daum.android.air.R;
import net.daum.android.air.common.ValidationUtils;

public class ContactOperations {

    private final Context mContext;
    private final BatchOperation mBatchOperation;

    /**
     * True only when the instance began with a RawContacts insert in this batch.
     */
    private boolean mIsNewContact;
    private long mRawContactId;
    /**
     * Index of that RawContacts insert within the batch.
     */
    private int mBackReference;

    private Builder mBuilder;
    private final ContentValues mValues = new ContentValues();

    /**
     * Starts true and is cleared after the first data operation, so that operation is the last
     * yield point this instance adds.
     */
    private boolean mYield = true;

    public static ContactOperations createNewContact(Context context, String pkKey, String accountName, BatchOperation batch) {
        return new ContactOperations(context, pkKey, accountName, batch);
    }

    public static ContactOperations updateExistingContact(Context context, long rawContactId, BatchOperation batch) {
        return new ContactOperations(context, rawContactId, batch);
    }

    /**
     * Stores only the context and batch; the two other constructors build on it.
     */
    public ContactOperations(Context context, BatchOperation batchOperation) {
        mContext = context;
        mBatchOperation = batchOperation;
    }
    public ContactOperations(Context context, String pkKey, String accountName, BatchOperation batch) {
        this(context, batch);
        // Read before the insert is added, so it equals the insert's index: with 4 operations
        // already queued, the raw contact insert lands at 4 and data rows back-reference 4.
        mBackReference = mBatchOperation.size();
        mIsNewContact = true;
        mValues.put(RawContacts.SOURCE_ID, pkKey);
        // The fixed account type is the one ContactCache looks for, and SOURCE_ID holds the key it
        // reads back as pkKey.
        mValues.put(RawContacts.ACCOUNT_TYPE, "net.daum.mypeople");
        mValues.put(RawContacts.ACCOUNT_NAME, accountName);
        mBuilder = newInsertCpo(RawContacts.CONTENT_URI, true).withValues(mValues);
        mBatchOperation.add(mBuilder.build());
    }

    public ContactOperations(Context context, long rawContactId, BatchOperation batch) {
        this(context, batch);
        mIsNewContact = false;
        mRawContactId = rawContactId;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // add~ :  New Contact
    ///////////////////////////////////////////////////////////////////////////////////
    public ContactOperations addName(String firstName) {
        // Empty input queues nothing; every add and update method follows this pattern.
        if( !ValidationUtils.isEmpty(firstName) ) {
            mValues.clear();
            mValues.put(StructuredName.GIVEN_NAME, firstName);
            mValues.put(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addEmail(String email) {
        if( !ValidationUtils.isEmpty(email) ) {
            mValues.clear();
            mValues.put(Email.DATA, email);
            // New emails are always stored with TYPE_OTHER.
            mValues.put(Email.TYPE, Email.TYPE_OTHER);
            mValues.put(Data.MIMETYPE, Email.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addPhone(String phoneNumber, int phoneType) {
        if( !ValidationUtils.isEmpty(phoneNumber) ) {
            mValues.clear();
            mValues.put(Phone.DATA, phoneNumber);
            mValues.put(Phone.TYPE, phoneType);
            mValues.put(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addPhoto(byte[] thumbnail) {
        if( thumbnail != null && thumbnail.length > 0 ) {
            mValues.clear();
            // Marks the new photo as the super-primary photo.
            mValues.put(Photo.IS_SUPER_PRIMARY, 1);
            mValues.put(Photo.PHOTO, thumbnail);
            mValues.put(Data.MIMETYPE, Photo.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addBirthday(String birthday) {
        if( !ValidationUtils.isEmpty(birthday) ) {
            // "1990.05.17" becomes "1990-05-17", the dashed form ContactCache later strips back to
            // "19900517".
            String convertedBirthday = birthday.replaceAll("\\.", "-");
            mValues.clear();
            mValues.put(Event.TYPE, Event.TYPE_BIRTHDAY);
            mValues.put(Event.START_DATE, convertedBirthday);
            mValues.put(Data.MIMETYPE, Event.CONTENT_ITEM_TYPE);
            addInsertOp();
        }
        return this;
    }

    public ContactOperations addProfileAction(String validName, String pkKey) {
        if( !ValidationUtils.isEmpty(validName) && !ValidationUtils.isEmpty(pkKey) ) {
            String status = validName;
            mValues.clear();
            // DATA1 holds the key, DATA2 the app name and DATA3 the status, the column
            // ContactCache reads as status.
            mValues.put(Data.DATA1, pkKey);
            mValues.put(Data.DATA2, mContext.getString(R.string.app_name));
            mValues.put(Data.DATA3, status);
            mValues.put(Data.MIMETYPE, "vnd.android.cursor.item/net.daum.android.air.mypeople_profile");
            addInsertOp();
        }
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // update~ :  Exist Contact
    ///////////////////////////////////////////////////////////////////////////////////
    public ContactOperations updateName(Uri uri, String firstName) {
        // The uri names an existing data row, so only the changed column is set and no mime type
        // is needed.
        if( !ValidationUtils.isEmpty(firstName) ) {
            mValues.clear();
            mValues.put(StructuredName.GIVEN_NAME, firstName);
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updatePhoto(byte[] thumbnail, Uri uri) {
        if( thumbnail != null && thumbnail.length > 0 ) {
            mValues.clear();
            mValues.put(Photo.PHOTO, thumbnail);
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updateBirthday(String birthday, Uri uri) {
        if( !ValidationUtils.isEmpty(birthday) ) {
            String convertedBirthday = birthday.replaceAll("\\.", "-");
            mValues.clear();
            mValues.put(Event.START_DATE, convertedBirthday);
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updatePhone(String phoneNumber, Uri uri) {
        if( !ValidationUtils.isEmpty(phoneNumber) ) {
            mValues.clear();
            mValues.put(Phone.DATA, phoneNumber);
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updateEmail(String email, Uri uri) {
        if( !ValidationUtils.isEmpty(email) ) {
            mValues.clear();
            mValues.put(Email.DATA, email);
            addUpdateOp(uri);
        }
        return this;
    }

    public ContactOperations updateProfile(String validName, Uri uri) {
        if( !ValidationUtils.isEmpty(validName) ) {
            String status = validName;
            mValues.clear();
            mValues.put(Data.DATA3, status);
            addUpdateOp(uri);
        }
        return this;
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // private
    ///////////////////////////////////////////////////////////////////////////////////
    private void addInsertOp() {
        // An existing contact's id is written directly; a new contact instead gets it through the
        // back reference below.
        if (!mIsNewContact) {
            mValues.put(Phone.RAW_CONTACT_ID, mRawContactId);
        }
        mBuilder = newInsertCpo(addCallerIsSyncAdapterParameter(Data.CONTENT_URI), mYield);
        if(mBuilder != null) {
            mBuilder.withValues(mValues);
            if (mIsNewContact) {
                mBuilder.withValueBackReference(Data.RAW_CONTACT_ID, mBackReference);
            }
            // Cleared after the first data insert, so later operations from this instance are not
            // yield points.
            mYield = false;
            mBatchOperation.add(mBuilder.build());    
        }

    }

    private void addUpdateOp(Uri uri) {
        // Updates go to the caller's uri, which also receives the sync-adapter parameter.
        mBuilder = newUpdateCpo(uri, mYield).withValues(mValues);
        if(mBuilder != null) {
            mYield = false;
            mBatchOperation.add(mBuilder.build());
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////
    // static
    ///////////////////////////////////////////////////////////////////////////////////
    public static Builder newInsertCpo(Uri uri, boolean yield) {
        // Each builder tags its uri with CALLER_IS_SYNCADAPTER=true, so the provider treats the
        // change as made by a sync adapter and does not mark the rows dirty.
        return ContentProviderOperation.newInsert(addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(yield);
    }

    public static Builder newUpdateCpo(Uri uri, boolean yield ) {
        return ContentProviderOperation.newUpdate(addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(yield);
    }

    public static Builder newDeleteCpo(Uri uri, boolean yield) {
        return ContentProviderOperation.newDelete(addCallerIsSyncAdapterParameter(uri))
                .withYieldAllowed(yield);
    }

    private static Uri addCallerIsSyncAdapterParameter(Uri uri) {
        return uri.buildUpon().appendQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, "true").build();
    }
}
