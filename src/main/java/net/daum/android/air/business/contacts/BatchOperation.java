package net.daum.android.air.business.contacts;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.Context;
import android.provider.ContactsContract;
import android.util.Log;

import java.util.ArrayList;

/**
 * Collects ContentProviderOperations and applies them to the contacts provider in one batch.
 */
public class BatchOperation {
    private static final String TAG = BatchOperation.class.getSimpleName();

    private final ContentResolver mResolver;
    private final ArrayList<ContentProviderOperation> mOperations = new ArrayList<ContentProviderOperation>();

    public BatchOperation(Context context, ContentResolver resolver) {
        mResolver = resolver;
    }

    public int size() {
        return mOperations.size();
    }

    public void add(ContentProviderOperation cpo) {
        mOperations.add(cpo);
    }

    /**
     * Applies the queued operations and empties the queue, also when applying fails.
     */
    public void execute() {
        if (mOperations.isEmpty()) {
            return;
        }
        try {
            mResolver.applyBatch(ContactsContract.AUTHORITY, mOperations);
        } catch (Exception e) {
            Log.e(TAG, "applyBatch failed", e);
        }
        mOperations.clear();
    }
}
