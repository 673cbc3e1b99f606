/*
 * Reads and writes a key/value cache in one SQLite table through the AirSqliteHelper singleton. A
 * row is identified by its key plus its sub key, and a null sub key marks a row of its own. All
 * reads go through select(). Writes use the writable database and do nothing when it is
 * unavailable. setData replaces a row by deleting, then inserting.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

/**
 * Server lists cached in table_air_hashable_data, one row per key and sub key, with the hash the
 * server announced and the hash of the value stored.
 */
final public class AirHashableDataDao {
    /**
     * select() reads columns by position, so this order must match the AirHashableData
     * constructor: key, sub key, server hash, local hash, value.
     */
    public static final String [] ALL_COLUMNS =
    {
        AirHashableData.COL_KEY,
        AirHashableData.COL_SUB_KEY,
        AirHashableData.COL_SERVER_HASH,
        AirHashableData.COL_LOCAL_HASH,
        AirHashableData.COL_VALUE,
    };

    /**
     * Created eagerly; the instance holds no state, so one object serves every caller.
     */
    private static final AirHashableDataDao mSingleton = new AirHashableDataDao();

    public static AirHashableDataDao getInstance() {
        return mSingleton;
    }

    private AirHashableDataDao() {
    }

    public AirHashableData getData(String key) {
        return getData(key, null);
    }

    public AirHashableData getData(String key, String subKey) {
        // In SQL, = never matches NULL, so finding the row stored without a sub key needs IS NULL.
        ArrayList<AirHashableData> list = (subKey == null)
                ? select("key=? AND sub_key IS NULL", new String[] { key })
                : select("key=? AND sub_key=?", new String[] { key, subKey });
        // When several rows match, the first one the cursor returns is used. The query has no
        // ORDER BY, so which row that is is not fixed.
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Every row of the key, whatever its sub key.
     */
    public ArrayList<AirHashableData> getDataList(String key) {
        return select("key=?", new String[] { key });
    }

    public String getDataValue(String key) {
        return getDataValue(key, null);
    }

    public String getDataValue(String key, String subKey) {
        AirHashableData data = getData(key, subKey);
        return data == null ? null : data.getValue();
    }

    public String getLocalHash(String key) {
        // Looks only at the row without a sub key.
        AirHashableData data = getData(key);
        return data == null ? null : data.getLocalHash();
    }

    /**
     * Replaces the row of the same key and sub key, or adds one.
     */
    public void setData(AirHashableData data) {
        // Rows are located by key, so data without one is dropped without a write.
        if (data == null || data.getKey() == null) {
            return;
        }
        SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
        if (db == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(AirHashableData.COL_KEY, data.getKey());
        values.put(AirHashableData.COL_SUB_KEY, data.getSubKey());
        values.put(AirHashableData.COL_SERVER_HASH, data.getServerHash());
        values.put(AirHashableData.COL_LOCAL_HASH, data.getLocalHash());
        values.put(AirHashableData.COL_VALUE, data.getValue());
        // The delete and the insert share a transaction. If the insert throws, endTransaction
        // without setTransactionSuccessful rolls the delete back and the old row stays.
        db.beginTransaction();
        try {
            delete(db, data);
            db.insert(AirSqliteHelper.TABLE_AIR_HASHABLE_DATA, null, values);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void deleteData(ArrayList<AirHashableData> dataList) {
        SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
        if (db == null || dataList == null) {
            return;
        }
        // Each row is deleted by its own key and sub key, outside any transaction, so a failure
        // midway keeps the deletes already done.
        for (AirHashableData data : dataList) {
            delete(db, data);
        }
    }

    /**
     * Drops every cached list, e.g. when the account changes.
     */
    public void initializeData() {
        SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
        if (db != null) {
            // A null where clause deletes every row of the table.
            db.delete(AirSqliteHelper.TABLE_AIR_HASHABLE_DATA, null, null);
        }
    }

    private static void delete(SQLiteDatabase db, AirHashableData data) {
        // Uses the same matching as getData, so the delete removes exactly the row a read would
        // return for that key and sub key.
        if (data.getSubKey() == null) {
            db.delete(AirSqliteHelper.TABLE_AIR_HASHABLE_DATA, "key=? AND sub_key IS NULL", new String[] { data.getKey() });
        } else {
            db.delete(AirSqliteHelper.TABLE_AIR_HASHABLE_DATA, "key=? AND sub_key=?", new String[] { data.getKey(), data.getSubKey() });
        }
    }

    private ArrayList<AirHashableData> select(String selection, String[] selectionArgs) {
        ArrayList<AirHashableData> list = new ArrayList<AirHashableData>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
            cursor = db.query(AirSqliteHelper.TABLE_AIR_HASHABLE_DATA, ALL_COLUMNS, selection, selectionArgs, null, null, null);
            // The cursor starts before the first row, so moveToNext visits every row and an empty
            // result adds nothing. The finally closes the cursor even if a read throws.
            while (cursor.moveToNext()) {
                list.add(new AirHashableData(cursor.getString(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4)));
            }
        } finally {
            if (cursor != null) cursor.close();
        }
        return list;
    }
}
