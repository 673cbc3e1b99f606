/*
 * Keeps table_air_block mirrored in an in-memory map keyed by pk_key. The single instance loads
 * every row into that map when it is first built. After that, insert, delete and replaceAll write
 * to SQLite first and then apply the same change to the map under mCachedBlockListLock. select and
 * selectAll read only the map and never query the database. Database errors are caught and
 * dropped, and the map update runs whether or not the database step succeeded.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirBlock;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

public final class AirBlockDao {
    
    @SuppressWarnings("unused")
    private static final boolean TR_LOG = false;
    /**
     * Created lazily by getInstance under the class lock, so the constructor and its full table
     * load run at most once.
     */
    private static AirBlockDao mSingleton;
    
    /**
     * Column order matters: getAirBlockFromCursor reads index 0 as pn and index 1 as pk_key, so
     * reordering here means changing it too.
     */
    public static final String[] ALL_COLUMNS = { "pn",
                                                "pk_key",
                                               };    
    
    /**
     * Guards every read and write of mCache after construction; the database calls themselves run
     * outside it.
     */
    private final Object mCachedBlockListLock = new Object();
    /**
     * Maps pk_key to its block; a repeated key keeps only the last value put.
     */
    private HashMap<String, AirBlock> mCache;
    
    private AirBlockDao(Context context) {
        mCache = new HashMap<String, AirBlock>();
        // Fills the map before the instance is assigned to mSingleton, so no other thread can see
        // it half loaded, which is why no lock is taken here.
        createCache();
    }
    
    public static AirBlockDao getInstance() {
        synchronized(AirBlockDao.class) {
            if (mSingleton == null) {
                mSingleton = new AirBlockDao(AirApplication.getInstance().getApplicationContext());
            }
        }
        return mSingleton;
    }
    
    public SQLiteDatabase beginTransaction() {
        return AirSqliteHelper.mInstance.beginTransaction();
    }
    public void endTransaction(SQLiteDatabase txDB) {
        AirSqliteHelper.mInstance.endTransaction(txDB);
    }
    
    /**
     * Rebuilds the map from every row; if the query throws, the map keeps whatever rows were read
     * before the failure, possibly none.
     */
    private void createCache() {
        mCache.clear();
        Cursor cursor = null;
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
                cursor = database.query("table_air_block", 
                                        ALL_COLUMNS,
                                        null, 
                                        null, null, null, null);
                while (cursor.moveToNext()) {
                    AirBlock outBlock = getAirBlockFromCursor(cursor);
                    // Two rows with the same pk_key collapse into one entry, and the later row
                    // wins.
                    mCache.put(outBlock.getPkKey(), outBlock);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
    public void insert(AirBlock inBlock) {
        if (inBlock == null) {
            return;
        }
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getOnlyWritableDatabase();
            if (database != null) {
                ContentValues values = buildContentValues(inBlock);
                database.insert("table_air_block", null, values);
            }
        } catch (Exception e) {
        }
        // cache
        synchronized (mCachedBlockListLock) {
            // Runs even when the insert threw or no database was available, so the map can hold a
            // block the table lacks.
            mCache.put(inBlock.getPkKey(), inBlock);
        }
    }
    
    
    // db
    public void delete(AirBlock inBlock) {
        if (inBlock == null) {
            return;
        }
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getOnlyWritableDatabase();
            if (database != null) {
                String whereClause = "pk_key = ?";
                database.delete("table_air_block",  whereClause, new String[] { inBlock.getPkKey() });
            }
        } catch (Exception e) {
        }
        // cache
        synchronized (mCachedBlockListLock) {
            // Removal goes by pk_key alone, so the entry under that key is dropped whatever its
            // pn.
            mCache.remove(inBlock.getPkKey());
        }
    }
    
    /**
     * Returns a fresh list so callers can change it without touching the map; the order follows
     * HashMap iteration and is not stable.
     */
    public ArrayList<AirBlock> selectAll() {
        synchronized (mCachedBlockListLock) {
            ArrayList<AirBlock> result = new ArrayList<AirBlock>();
            for (AirBlock block : mCache.values()) {
                result.add(block);
            }
            return result;
        }
    }
    public AirBlock select(String key) {
        AirBlock retBlock = null;
        // An empty key returns null without taking the lock.
        if (ValidationUtils.isEmpty(key)) {
        } else {
           synchronized (mCachedBlockListLock) {                
                retBlock = mCache.get(key);
            } 
        }
        return retBlock;
    }
    /**
     * Makes both table and map hold exactly the given list. All rows are deleted and each block is
     * inserted inside the transaction begun here, which the finally block ends even on failure;
     * then the map is cleared and refilled. For example, a map holding k1 and k2 given blocks k2
     * and k3 ends with k2 and k3.
     */
    public void replaceAll(ArrayList<AirBlock> blocks) {
        // db
        SQLiteDatabase txDB = beginTransaction();
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getOnlyWritableDatabase();
            if (database != null) {
                database.delete("table_air_block", null, null);
                for (AirBlock inBlock : blocks) {
                    ContentValues values = buildContentValues(inBlock);
                    database.insert("table_air_block", null, values);
                }
            }
        } catch (Exception e) {
        } finally {
            endTransaction(txDB);
        }
        // cache
        synchronized (mCachedBlockListLock) {
            mCache.clear();
            for (AirBlock inBlock : blocks) {
                mCache.put(inBlock.getPkKey(), inBlock);
            }            
        }
        
    }
    
    
    /**
     * Expects a cursor positioned on a row laid out as ALL_COLUMNS.
     */
    public static AirBlock getAirBlockFromCursor(Cursor cursor) {
        AirBlock airBlock = new AirBlock();
        airBlock.setPn(cursor.getString(0));
        airBlock.setPkKey(cursor.getString(1));
        
        return airBlock;
    }
    
    public static ContentValues buildContentValues(AirBlock airBlock) {
        ContentValues values = new ContentValues();
        values.put("pn", airBlock.getPn());
        values.put("pk_key", airBlock.getPkKey());
        return values;
    }
    
    /**
     * Reads table_air_block with the same two columns and closes the cursor in finally, including
     * when the query throws.
     */
    public static void debugDump(Context context) {
        
        final String[] DEBUG_DUMP_COLUMNS = { "pn",
                                              "pk_key"    
                                            };
        
        Cursor cursor = null;
        try {
            AirSqliteHelper dbHelper = AirSqliteHelper.mInstance;
            SQLiteDatabase database = dbHelper.getReadableDatabase();
            if (database != null) {
                cursor = database.query("table_air_block", 
                                        DEBUG_DUMP_COLUMNS,
                                        null, 
                                        null, null, null, null);
                while (cursor.moveToNext()) {
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    
}
