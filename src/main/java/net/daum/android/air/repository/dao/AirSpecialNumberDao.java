/*
 * Holds special-number records from table_air_specialnumber in a HashMap keyed by pk_key, filled
 * once when the lazily created singleton is constructed. When that load cannot read the table, the
 * map stays null and lookups go to the database each time. insert and update write the table first
 * and refresh the map only after the write. selectByPkKey rejects keys that fail
 * ValidationUtils.isSpecialTalk, then tries the map, then falls back to a one-row query.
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
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

public final class AirSpecialNumberDao {
    private static final boolean TR_LOG = false;

    /**
     * Created on the first getInstance call, under the class lock, so concurrent first calls share
     * one instance.
     */
    private static AirSpecialNumberDao mSingleton;

    /**
     * Guards reads and puts on mCache; the reference itself is assigned only once, in createCache
     * during construction.
     */
    private final Object mCachedLock = new Object();
    
    /**
     * Stays null when the database was null or the initial read threw.
     */
    private HashMap<String, AirSpecialNumber> mCache;

    private AirSpecialNumberDao(Context context) {
        createCache();
    }
    
    public static AirSpecialNumberDao getInstance() {
        synchronized (AirSpecialNumberDao.class) {
            if (mSingleton == null) {
                Context context = AirApplication.getInstance()
                        .getApplicationContext();
                mSingleton = new AirSpecialNumberDao(context);
            }
            return mSingleton;
        }
    }
    
    /**
     * The returned handle must be passed back to endTransaction, which hands it to the same
     * helper.
     */
    public SQLiteDatabase beginTransaction() {
        // transaction을 가질 수 있는 api제공.
        // 아래 end transaction과 함께 사용하면 된다.
        return AirSqliteHelper.mInstance.beginTransaction();
    }
    
    public void endTransaction(SQLiteDatabase db) {
        AirSqliteHelper.mInstance.endTransaction(db);
    }
    
    /**
     * The order fixes the cursor indices in getAirSpecialNumberFromCursor (0 phoneNumber through 7
     * pk_key), so the two must change together.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        "phoneNumber",
        "title",
        "status",
        "thumbnailUrl",
        "answerable",
        "protect",
        "inviteable",
        "pk_key"
    };

    private void createCache() {
        Cursor c = null;

        ArrayList<AirSpecialNumber> list = null;

        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
            if (db != null) {
                // The list exists only when a database was obtained, so a null database leaves
                // mCache null.
                list = new ArrayList<AirSpecialNumber>();

                c = db.query("table_air_specialnumber",
                        ALL_COLUMNS, null, null, null, null, null);

                while (c.moveToNext()) {
                    list.add(getAirSpecialNumberFromCursor(c));
                }
            }
        } catch (Exception e) {
            // Rows read before the failure are dropped, so the cache is either complete or absent.
            list = null;
        } finally {
            if (c != null) {
                c.close();
            }
        }

        if (list != null) {
            mCache = new HashMap<String, AirSpecialNumber>();

            for (AirSpecialNumber specialNumber : list) {
                // If two rows share a pk_key, the later row read replaces the earlier one in the
                // map.
                mCache.put(specialNumber.getPkKey(), specialNumber);
            }
        }
    }
    
    public void insert(AirSpecialNumber specialNumber){
        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance
                    .getOnlyWritableDatabase();
            if (db != null) {
                // SQLiteDatabase.insert returns -1 on failure; the method then returns without
                // touching the cache.
                if (db.insert("table_air_specialnumber", null,
                        buildContentValues(specialNumber)) == -1) {
                    return;
                }
            }
        } catch (Exception e) {
            return;
        }
        // refresh cache
        synchronized (mCachedLock) {
            if (mCache != null) {
                // The caller's object itself is stored, so later changes the caller makes to it
                // are visible through the cache.
                mCache.put(specialNumber.getPkKey(), specialNumber);
            }
        }
    }
    
    public void update(AirSpecialNumber specialNumber) {
        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance
                    .getOnlyWritableDatabase();
            if (db != null) {
                // Rewrites every column of the rows whose pk_key equals the record's key,
                // including pk_key itself with the same value.
                db.update("table_air_specialnumber",
                        buildContentValues(specialNumber),
                        "pk_key=?",
                        new String[] {
                                specialNumber.getPkKey()
                        });
            }
        } catch (Exception e) {
            return;
        }
        // refresh cache
        synchronized (mCachedLock) {
            if (mCache != null) {
                mCache.put(specialNumber.getPkKey(), specialNumber);
            }
        }
    }
    
    public AirSpecialNumber selectByPkKey(String pkKey) {
        // isSpecialTalk가 아니면 null, cache에 없으면 DB에서 찾는다.
        AirSpecialNumber specialNumber = null;
        
        // Keys rejected here return null before either the cache or the table is consulted.
        if (!ValidationUtils.isSpecialTalk(pkKey)) {
            return specialNumber;
        }

        Cursor c = null;
        // The lock covers only the map lookup, so the database query below runs without holding
        // it.
        synchronized (mCachedLock) {
            if (mCache != null) {
                specialNumber = mCache.get(pkKey);

                if (specialNumber != null) {
                    return specialNumber;
                }
            }
        }
        
        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance
                    .getReadableDatabase();
            if (db != null) {
                c = db.query("table_air_specialnumber",
                        ALL_COLUMNS,
                        "pk_key=?",
                        new String[] {pkKey}, null, null, null);
                // Only the first matching row is used.
                if (c.moveToFirst()) {
                    specialNumber = getAirSpecialNumberFromCursor(c);
                }
            }
        } catch (Exception e) {
        } finally {
            if (c != null) {
                c.close();
            }
        }
        // A record found in the database is not added to the cache, so each such lookup queries
        // again.
        return specialNumber;
    }
    
    /**
     * Returns false both for unknown keys and for keys that fail isSpecialTalk.
     */
    public boolean isMediaProtectionNeeded(String pkKey) {
        boolean needProtection = false;
        AirSpecialNumber specialNumber = selectByPkKey(pkKey);
        
        if (specialNumber != null) {
            needProtection = specialNumber.getNeedProtect();
        }
        
        return needProtection;
    }

    public static ContentValues buildContentValues(AirSpecialNumber specialNumber) {
        ContentValues cv = new ContentValues();

        cv.put("phoneNumber",
                specialNumber.getPhoneNumber());
        cv.put("title",
                specialNumber.getTitle());
        cv.put("status",
                specialNumber.getStatusMessage());
        cv.put("thumbnailUrl",
                specialNumber.getThumbnailUrl());
        cv.put("answerable",
                specialNumber.getAnswerable());
        // The three flags written here are read back by getAirSpecialNumberFromCursor as integers,
        // where only 1 counts as true.
        cv.put("protect",
                specialNumber.getNeedProtect());
        cv.put("inviteable",
                specialNumber.getInviteable());
        cv.put("pk_key",
                specialNumber.getPkKey());

        return cv;
    }
    
    public static AirSpecialNumber getAirSpecialNumberFromCursor(Cursor cursor) {
        AirSpecialNumber specialNumber = new AirSpecialNumber();

        specialNumber.setPhoneNumber(cursor.getString(0));
        specialNumber.setTitle(cursor.getString(1));
        specialNumber.setStatusMessage(cursor.getString(2));
        specialNumber.setThumbnailUrl(cursor.getString(3));
        // Any stored value other than 1 gives false, including a NULL column, which getInt reads
        // as 0.
        specialNumber.setAnswerable(cursor.getInt(4) == 1 ? true
                                                                  : false);
        specialNumber.setNeedProtect(cursor.getInt(5) == 1 ? true
                                                                  : false);
        specialNumber.setInviteable(cursor.getInt(6) == 1 ? true
                                                                  : false);
        specialNumber.setPkKey(cursor.getString(7));

        return specialNumber;
    }

    public static void debugDump(Context context) {
        Cursor cursor = null;

        final String[] DEBUG_DUMP_COLUMNS = new String[] {
                "phoneNumber",
                "title",
                "status",
                "thumbnailUrl",
                "answerable",
                "protect",
                "inviteable",
                "pk_key" };

        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
            if (db != null) {
                cursor = db.query("table_air_specialnumber",
                        DEBUG_DUMP_COLUMNS, null, null, null, null, null);

                while (cursor.moveToNext()) {
                }
            }
        } catch (Exception e) {
        } finally {
            // The cursor is closed in finally, so it is released even when the query or the loop
            // throws.
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
