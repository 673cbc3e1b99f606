/*
 * Tracks chat messages that failed to send, each kept as a group id plus client sequence number,
 * in table_failed_message with an in-memory list alongside it. The single instance loads every row
 * into the list when it is first created, so the later lookups (getLastClientSeqFromCache,
 * isFailedMessageContainsFromCache, isFailedMessageExist) read only memory. Inserts and deletes
 * change the list under mCachedFailedMessageLock first and then write the table outside the lock.
 * SQLite errors are swallowed, so after a failed write the list and the table can differ. The
 * transaction methods just hand over to AirTalkSqliteHelper.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirFailedMessage;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.repository.sqlite.AirTalkSqliteHelper;

final public class AirFailedMessageDao {
    private static final boolean TR_LOG = false;
    /**
     * Column order matters: getAirFailedMessageFromCursor reads gid at index 0 and chat_client_seq
     * at index 1.
     */
    public static final String [] ALL_COLUMNS =
    {
        "gid",
        "chat_client_seq"
    };

    /**
     * Guards every read and write of mCachedFailedMessage; the database calls in this class are
     * made outside it.
     */
    final private Object mCachedFailedMessageLock = new Object();
    /**
     * Null until selectAll has loaded the table. While it is null, insert skips the cache check
     * and every lookup reports nothing found.
     */
    private ArrayList<AirFailedMessage> mCachedFailedMessage = null;

    private static AirFailedMessageDao mSingleton;
    /**
     * Creation happens under the class lock so concurrent first callers share one instance, and
     * that first call also loads the whole table through the constructor.
     */
    public static AirFailedMessageDao getInstance() {
        synchronized (AirFailedMessageDao.class) {
            if(mSingleton == null) {
                mSingleton = new AirFailedMessageDao();
            }
        }
        return mSingleton;
    }

    private AirFailedMessageDao()
    {
        // Fills the cache at construction so lookups made right after getInstance already see the
        // stored rows.
        selectAll();
    }

    public SQLiteDatabase beginTransaction()
    {
        return AirTalkSqliteHelper.mInstance.beginTransaction();
    }

    public void endTransaction(SQLiteDatabase db)
    {
        AirTalkSqliteHelper.mInstance.endTransaction(db);
    }

    /**
     * Returns the new row id. Returns -1 when msg is null, when its client sequence is already in
     * the cache or the table, or when SQLite throws.
     */
    public long insert(final AirMessage msg)
    {
        long rc = -1;
        if(msg == null) return rc;

        synchronized (mCachedFailedMessageLock)
        {
            if(mCachedFailedMessage != null )
            {
                // already cached: skip
                for(AirFailedMessage oCurr : mCachedFailedMessage)
                {
                    // Duplicates are judged by client sequence alone, whatever the gid.
                    if(oCurr.getChatClientSeq().equals(msg.getClientSeq()))
                    {
                        return rc;
                    }
                }
                // The entry is cached before the row is written, so it stays in the list even if
                // the insert below fails.
                AirFailedMessage addingFailedMessage = new AirFailedMessage();
                addingFailedMessage.setGid(msg.getGid());
                addingFailedMessage.setChatClientSeq(msg.getClientSeq());
                mCachedFailedMessage.add(addingFailedMessage);
            }
        }
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
            // The table is checked as well because the cache check above is skipped when the cache
            // is null.
            cursor = db.query("table_failed_message",
                    new String []{"chat_client_seq"},
                    "chat_client_seq" +  "=?",
                    new String[]{String.valueOf(msg.getClientSeq())},
                    null, null, null);

            if (cursor.moveToFirst()) {
                return rc;
            }
            else
            {
                rc = db.insert("table_failed_message",
                        null,
                        buildContentValues(msg));
            }
        }
        catch(SQLiteException e)
        {
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return rc;
    }

    /**
     * Removes every failed entry for one group, from the cache and then from the table.
     */
    public void deleteFromGid(String gid)
    {
        if(ValidationUtils.isEmpty(gid))
        {
            return ;
        }

        boolean changed = false;

        synchronized (mCachedFailedMessageLock) {
            if(mCachedFailedMessage != null && !mCachedFailedMessage.isEmpty())
            {
                // Walks backwards so removing an entry does not shift the ones not yet visited;
                // every entry with this gid is removed.
                for (int index = mCachedFailedMessage.size() - 1; index >= 0; index--)
                {
                    AirFailedMessage failedMessageToRemove = mCachedFailedMessage.get(index);
                    if(ValidationUtils.isSame(failedMessageToRemove.getGid(), gid))
                    {
                        mCachedFailedMessage.remove(failedMessageToRemove);
                        changed = true;
                    }
                }
            }
        }

        // The table is touched only when the cache held a match, so with a null or empty cache
        // nothing is deleted from it.
        if(changed){
            try
            {
                SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
                db.delete("table_failed_message",
                        "gid" + "=?",
                        new String[]{gid});
            }
            catch(SQLiteException e)
            {
            }
        }
    }

    /**
     * Removes one failed message identified by group and client sequence; an empty gid returns at
     * once.
     */
    public void deleteFromClientSeq(String gid, Long clientSeq)
    {
        if(ValidationUtils.isEmpty(gid))
        {
            return ;
        }

        boolean changed = false;

        synchronized (mCachedFailedMessageLock) {
            if(mCachedFailedMessage != null && !mCachedFailedMessage.isEmpty())
            {
                for(AirFailedMessage failedMessageToRemove : mCachedFailedMessage)
                {
                    // Both the gid and the client sequence must match, and only the first such
                    // entry is removed from the cache.
                    if(ValidationUtils.isSame(failedMessageToRemove.getGid(), gid) && failedMessageToRemove.getChatClientSeq().equals(clientSeq))
                    {
                        mCachedFailedMessage.remove(failedMessageToRemove);
                        changed = true;
                        // Leaving the for-each loop straight after remove keeps the iterator from
                        // stepping on over the changed list.
                        break;
                    }
                }
            }
        }

        if(changed){
            try
            {
                SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
                // The row delete removes every row with this gid and sequence, not just one.
                db.delete("table_failed_message",
                        "gid" + "=? and " +
                                "chat_client_seq" + "=?",
                        new String[]{gid, String.valueOf(clientSeq)});
            }
            catch(SQLiteException e)
            {
            }
        }
    }

    /**
     * Clears the cache and deletes every row. The list object is kept, so the cache stays non-null
     * afterwards.
     */
    public void deleteAllFailedMessage(){
        synchronized (mCachedFailedMessageLock) {
            if(mCachedFailedMessage != null && !mCachedFailedMessage.isEmpty())
            {
                mCachedFailedMessage.clear();
            }
        }

        try
        {
            SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
            db.delete("table_failed_message", null, null);
        }
        catch(SQLiteException e)
        {
        }
    }

    // 메모리 캐싱.
    private ArrayList<AirFailedMessage> selectAll()
    {
        synchronized (mCachedFailedMessageLock) {

            // Once the cache is loaded, callers get a fresh list of new AirFailedMessage objects
            // built from the cached ones, so changing the result does not alter the cache.
            if(mCachedFailedMessage != null)
            {
                ArrayList<AirFailedMessage> mCachedFailedMessageCopy = new ArrayList<AirFailedMessage>();
                for(AirFailedMessage curAirFailedMessage : mCachedFailedMessage)
                {
                    AirFailedMessage addingFailedMessage = new AirFailedMessage(curAirFailedMessage);
                    mCachedFailedMessageCopy.add(addingFailedMessage);
                }

                return mCachedFailedMessageCopy;
            }
        }


        Cursor cursor = null;
        ArrayList<AirFailedMessage> resultList = new ArrayList<AirFailedMessage>();
        try
        {
            // The table is read outside the lock; on SQLiteException the partial or empty
            // resultList is still cached below.
            SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
            cursor = db.query("table_failed_message",
                    ALL_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);

            while(cursor.moveToNext())
            {
                AirFailedMessage failedMessage = getAirFailedMessageFromCursor(cursor);
                resultList.add(failedMessage);
            }
        }
        catch(SQLiteException e)
        {
        }
        finally
        {
            if (cursor != null) cursor.close();
        }

        synchronized (mCachedFailedMessageLock) {
            // The cache gets its own list but holds the same element objects as the returned
            // resultList on this path.
            mCachedFailedMessage = new ArrayList<AirFailedMessage>();
            mCachedFailedMessage.addAll(resultList);
            return resultList;
        }
    }

    /**
     * Scans from the end so the most recently added entry for gid wins: with a cache of (g1,5),
     * (g2,7), (g1,9), gid g1 returns 9. Returns -1 for an empty gid, an unloaded or empty cache,
     * or no match.
     */
    public long getLastClientSeqFromCache(String gid)
    {
        synchronized (mCachedFailedMessageLock) {
            if(ValidationUtils.isEmpty(gid) || mCachedFailedMessage == null || mCachedFailedMessage.isEmpty())
            {
                return -1;
            }

            for(int index = mCachedFailedMessage.size() - 1; index >= 0; index--)
            {
                AirFailedMessage failedMessage = mCachedFailedMessage.get(index);
                if(failedMessage != null && failedMessage.getGid() != null && failedMessage.getGid().equals(gid))
                {
                    return failedMessage.getChatClientSeq();
                }
            }
        }

        return -1;
    }

    public boolean isFailedMessageContainsFromCache(long clientSeq)
    {
        synchronized (mCachedFailedMessageLock) {
            if(mCachedFailedMessage != null)
            {
                for(AirFailedMessage failedMessage : mCachedFailedMessage)
                {
                    // Matches on the sequence alone, across all groups.
                    if(failedMessage.getChatClientSeq() == clientSeq)
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * True when any cached entry has this gid; an unloaded cache gives false.
     */
    public boolean isFailedMessageExist(String gid)
    {
        synchronized (mCachedFailedMessageLock) {
            if(mCachedFailedMessage != null)
            {
                for(int index = mCachedFailedMessage.size() - 1; index >= 0; index--)
                {
                    AirFailedMessage failedMessage = mCachedFailedMessage.get(index);
                    if(ValidationUtils.isSame(failedMessage.getGid(), gid))
                    {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static AirFailedMessage getAirFailedMessageFromCursor(Cursor c)
    {
        AirFailedMessage failedMessage = new AirFailedMessage();
        failedMessage.setGid(c.getString(0));
        failedMessage.setChatClientSeq(c.getLong(1));
        return failedMessage;
    }

    /**
     * gid is left out of the values when it is null, while chat_client_seq is always set.
     */
    public static ContentValues buildContentValues(AirMessage msg)
    {
        ContentValues values = new ContentValues();

        if(msg.getGid() != null)
            values.put("gid", msg.getGid());

        values.put("chat_client_seq", msg.getClientSeq());

        return values;
    }
}
