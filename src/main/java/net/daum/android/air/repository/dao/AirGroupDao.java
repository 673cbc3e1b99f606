/*
 * Stores group records (seq, pn, name, photo fields, gpk_key) in table_air_group through
 * AirSqliteHelper, with no in-memory cache. The single instance is built eagerly when the class
 * loads, which needs AirApplication to be available; the context passed in is not kept. Each write
 * takes the database from getOnlyWritableDatabase, does nothing when that is null, and swallows
 * any exception, so callers learn nothing of failures. selectAll reads rows through
 * getAirGroupFromCursor, which picks columns by position in ALL_COLUMNS order.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

final public class AirGroupDao {
    private static final boolean TR_LOG = false;
    /**
     * Order must match the indices used by getAirGroupFromCursor, from seq at 0 to gpk_key at 5.
     */
    public static final String [] ALL_COLUMNS =
    {
        "seq",
        "pn",
        "name",
        "photo_uri",
        "photo_localpath",
        "gpk_key",
    };

    /**
     * Built during class initialisation, so the first touch of AirGroupDao already calls
     * AirApplication.getInstance().
     */
    private static final AirGroupDao mSingleton = createInstance();
    private static AirGroupDao createInstance() {

        return new AirGroupDao(AirApplication.getInstance().getApplicationContext());
    }
    
    public static AirGroupDao getInstance() {
        return mSingleton;
    }

    private AirGroupDao(Context context)
    {
    }
    
    public SQLiteDatabase beginTransaction()
    {
        return AirSqliteHelper.mInstance.beginTransaction();
    }

    public void endTransaction(SQLiteDatabase db)
    {
        AirSqliteHelper.mInstance.endTransaction(db);
    }

    /**
     * Adds one row built by buildContentValues; a null group or a missing database means no write,
     * and errors are not reported.
     */
    public void insert(final AirGroup group)
    {
        if(group == null)
        {
            return;
        }

        try
        {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if(db != null)
                db.insert("table_air_group",
                        null,
                        buildContentValues(group));
        }
        catch(Exception e)
        {
            return;
        }
    }

    public void updateBySeq(final AirGroup group)
    {
        // A seq of -1 is treated as having no row to address, so nothing is written.
        if(group.getSeq() == -1)
        {
            return;
        }
        try
        {
            // The rows to change are chosen by seq, and the values come from buildContentValues,
            // so fields that are null on the group keep their stored values.
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if(db != null)
                db.update("table_air_group",
                        buildContentValues(group),
                        "seq" + "=?",
                        new String[]{String.valueOf(group.getSeq())});
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Deletes the row whose seq equals the group's; -1 skips the call.
     */
    public void delete(AirGroup group)
    {
        if(group.getSeq() == -1)
        {
            return;
        }
        try
        {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if(db != null)
                db.delete("table_air_group",
                        "seq" + "=?",
                        new String[]{String.valueOf(group.getSeq())});
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Deletes every group row; failures are ignored.
     */
    public void deleteAll()
    {
        try
        {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if(db != null)
                db.delete("table_air_group", null, null);
        }
        catch(Exception e)
        {
            return;
        }
    }

    /**
     * Returns every row as a list, or null when no readable database is available or any exception
     * is thrown.
     */
    public ArrayList<AirGroup> selectAll()
    {
        Cursor cursor = null;
        try
        {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
            if(db != null)
            {
                ArrayList<AirGroup> groupList = new ArrayList<AirGroup>();
            cursor = db.query("table_air_group",
                    ALL_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);
            while(cursor.moveToNext())
            {
                groupList.add(getAirGroupFromCursor(cursor));
            }
            return groupList;
        }
            return null;
        }
        catch(Exception e)
        {
    }
        finally
        {
            if (cursor != null) cursor.close();
        }
        return null;
    }

    /**
     * Null fields are left out, so an update keeps their stored values. photo_localpath is always
     * put, so a null there clears the column.
     */
    public static ContentValues buildContentValues(AirGroup user)
    {
        ContentValues args = new ContentValues();

        if(user.getSeq() != null)
            args.put("seq", user.getSeq());
        if(user.getPn() != null)
            args.put("pn", user.getPn());
        if(user.getName() != null)
            args.put("name", user.getName());
        if(user.getPhotoUri() != null)
            args.put("photo_uri", user.getPhotoUri());
        args.put("photo_localpath", user.getPhotoLocalPath());
        if(user.getGpkKey() != null)
            args.put("gpk_key", user.getGpkKey());

        return args;
    }

    /**
     * Expects the cursor's columns in ALL_COLUMNS order and the cursor already placed on a row.
     */
    public static AirGroup getAirGroupFromCursor(Cursor c)
    {
        AirGroup group = new AirGroup();
        group.setSeq(c.getLong(0));
        group.setPn(c.getString(1));
        group.setName(c.getString(2));
        group.setPhotoUri(c.getString(3));
        group.setPhotoLocalPath(c.getString(4));
        group.setGpkKey(c.getString(5));

        return group;
    }
    
    /**
     * Queries every row with DEBUG_DUMP_COLUMNS, which adds need_photoupdate to the usual columns;
     * the ctx argument is not used.
     */
    public static void debugDump(Context ctx) {
        Cursor cursor = null;
        final String [] DEBUG_DUMP_COLUMNS =
        {
            "seq",
            "pn",
            "name",
            "need_photoupdate",
            "photo_uri",
            "photo_localpath",
            "gpk_key",
        };

        try
        {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
            if(db != null)
            {
            cursor = db.query("table_air_group",
                    DEBUG_DUMP_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    null);
            while(cursor.moveToNext())
            {
            }
        }
    }
        catch(Exception e)
        {
    }
        finally
        {
            if (cursor != null) cursor.close();
    }
    }
}
