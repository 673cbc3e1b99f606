/*
 * Keeps group notices in table_air_group_notice together with an in-memory map from gid to the
 * last notice inserted for it, and tells registered listeners about every insert. Listener
 * registration, cache access and listener calls all synchronize on the instance, so the listener
 * list cannot change while insert walks it. Reads check the map first and fall back to the newest
 * table row for the gid. SQLite errors are rethrown to the caller, and the instance is created
 * eagerly when the class loads.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.repository.sqlite.AirTalkSqliteHelper;

final public class AirGroupNoticeDao {
    private static final boolean TR_LOG = false;
    /**
     * Order must match getAirGroupNoticeFromCursor, which reads gid at index 0 through flags at
     * index 7.
     */
    public static final String [] ALL_COLUMNS =
    {
            "gid",
            "text",
            "writerDate",
            "pkkey",
            "name",
            "noticeSeq",
            "photo",
            "flags"
    };

    private ArrayList<NewGroupNoticeListener> mNewGroupNoticeListenerArray = new ArrayList<NewGroupNoticeListener>();
    /**
     * Holds the notice most recently passed to insert for each gid. Rows read by selectByGid are
     * not added, and update does not change it.
     */
    private HashMap<String, AirGroupNotice> mCachedGroupNotice = new HashMap<String, AirGroupNotice>();

    private static final AirGroupNoticeDao mSingleton = createInstance();
    private static AirGroupNoticeDao createInstance() {
        return new AirGroupNoticeDao();
    }

    public static AirGroupNoticeDao getInstance() {
        return mSingleton;
    }

    private AirGroupNoticeDao()
    {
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
     * Synchronized on the instance, the same lock insert holds while calling listeners. Null is
     * ignored, and adding a listener twice means it is called twice.
     */
    public synchronized void registerNewMessageListener(NewGroupNoticeListener ml)
    {
        if(ml != null)
        {
            mNewGroupNoticeListenerArray.add(ml);
        }
    }

    public synchronized void unregisterNewMessageListener(NewGroupNoticeListener ml)
    {
        if(ml != null)
        {
            mNewGroupNoticeListenerArray.remove(ml);
        }
    }

    /**
     * Returns the new row id, or -1 when msg is null or a row with the same noticeSeq already
     * exists.
     */
    public long insert(final AirGroupNotice msg)
    {
        long rc = -1;
        if(msg == null) return rc;

        synchronized (this)
        {
            // Cache and listeners are updated before the table check, so they see the notice even
            // when it proves a duplicate and no row is written. Listeners run on the caller's
            // thread while the lock is held.
            mCachedGroupNotice.put(msg.getGid(), msg);
            for(NewGroupNoticeListener ml : mNewGroupNoticeListenerArray)
                ml.onNewGroupNotice(msg);
        }

        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();

            cursor = db.query("table_air_group_notice",
                    new String[]{"gid"},
                    "noticeSeq" + "=?",
                    new String[]{String.valueOf(msg.getNoticeSeq())},
                    null, null, null);

            if (cursor.moveToFirst()) {
                return rc;
            }
            else
            {
                rc = db.insert("table_air_group_notice",
                        null,
                        buildContentValues(msg));
            }
        }
        catch(SQLiteException e)
        {
            // Rethrown so the caller sees the failure; the finally block still closes the cursor.
            throw e;
        }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return rc;
    }

    /**
     * Rewrites all eight columns of the rows whose noticeSeq matches; the cache map is left as it
     * is.
     */
    public void update(final AirGroupNotice msg)
    {
        try
        {
            AirTalkSqliteHelper.mInstance.update("table_air_group_notice",
                    buildContentValues(msg),
                    "noticeSeq" + "=?",
                    new String[]{String.valueOf(msg.getNoticeSeq())});
        }
        catch(SQLiteException e)
        {
            throw e;
        }
    }

    /**
     * Returns the cached notice for gid when present, otherwise the newest stored one, or null
     * when there is none.
     */
    public AirGroupNotice selectByGid(String gid) {

        synchronized (this) {
            AirGroupNotice notice = mCachedGroupNotice.get(gid);
            if( notice != null) {
                return notice;
            }
        }

        Cursor cursor = null;
        AirGroupNotice result = null;
        try
        {
            SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
            cursor = db.query("table_air_group_notice",
                    ALL_COLUMNS,
                    "gid" + "=?",
                    new String[]{String.valueOf(gid)},
                    null,
                    null,
                    "_id" + " desc"
            );
            // Ordering by _id desc makes moveToFirst pick the most recently inserted row for this
            // gid.
            if(cursor.moveToFirst())
            {
                result = getAirGroupNoticeFromCursor(cursor);
            }

        }
        catch(SQLiteException e)
        {
            throw e;
        }
        finally
        {
            if (cursor != null) cursor.close();
        }

        return result;
    }

    /**
     * An empty gid returns without touching cache or table.
     */
    public void deleteByGid(String gid)
    {
        if(ValidationUtils.isEmpty(gid))
        {
            return;
        }

        synchronized (this) {
            if(mCachedGroupNotice != null && !mCachedGroupNotice.isEmpty())
            {
                mCachedGroupNotice.remove(gid);
            }
        }

        try
        {
            SQLiteDatabase db = AirTalkSqliteHelper.mInstance.getWritableDatabase();
            // Removes every stored notice for the gid, not only the latest.
            db.delete("table_air_group_notice",
                    "gid" + "=?",
                    new String[]{gid});
        }
        catch(SQLiteException e)
        {
            throw e;
        }
    }

    public static AirGroupNotice getAirGroupNoticeFromCursor(Cursor c)
    {
        AirGroupNotice msg = new AirGroupNotice();
        msg.setGid(c.getString(0));
        msg.setText(c.getString(1));
        msg.setWriterDate(c.getString(2));
        msg.setWriterPkKey(c.getString(3));
        msg.setWriterName(c.getString(4));
        msg.setNoticeSeq(c.getLong(5));
        msg.setPhoto(c.getString(6));
        msg.setFlags(c.getInt(7));
        return msg;
    }

    /**
     * All eight columns are always put, including null values, so an update can clear fields.
     */
    public static ContentValues buildContentValues(AirGroupNotice msg)
    {
        ContentValues values = new ContentValues();
        values.put("gid", msg.getGid());
        values.put("text", msg.getText());
        values.put("writerDate", msg.getWriterDate());
        values.put("pkkey", msg.getWriterPkKey());
        values.put("name", msg.getWriterName());
        values.put("noticeSeq", msg.getNoticeSeq());
        values.put("photo", msg.getPhoto());
        values.put("flags", msg.getFlags());
        return values;
    }

    /**
     * Called from insert for each new notice, on the inserting thread and with the DAO's lock
     * held.
     */
    public static interface NewGroupNoticeListener{
        public void onNewGroupNotice(AirGroupNotice msg);
    }
}
