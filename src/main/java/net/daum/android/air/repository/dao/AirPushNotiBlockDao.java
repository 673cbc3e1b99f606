/*
 * Keeps the set of gpn values whose push notifications are blocked, stored in the one-column
 * SQLite table table_air_pushnotiblock and mirrored in an in-memory list. The list stays null
 * until select loads it from the table, or until replaceAll or replaceAllGroup creates it. While
 * it is null, insert, delete and the delete-all methods change only the table. Each writer first
 * changes the list under mCachedPushNotiBlockLock and then writes the table outside the lock,
 * catching and dropping any database exception.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirPushNotiBlock;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;

public final class AirPushNotiBlockDao {
    private static final boolean TR_LOG = false;
    
    /**
     * select reads this single column back by index 0, so the query and
     * getAirPushNotiBlockFromCursor depend on gpn staying first.
     */
    public static final String[] ALL_COLUMNS = new String[] {
        "gpn"
    };
    
    /**
     * Built when the class is initialised, so AirApplication.getInstance() must already return the
     * application by the first use of this class.
     */
    private static final AirPushNotiBlockDao mSingleton = createInstance();
    
    /**
     * Guards every read and write of mCachedPushNotiBlockList, including replacing the null
     * reference with a new list.
     */
    private final Object mCachedPushNotiBlockLock = new Object();
    
    /**
     * A null value means the table has not been loaded yet; select treats a non-null list as the
     * complete answer and does not query the table.
     */
    private ArrayList<String> mCachedPushNotiBlockList = null;
    
    private AirPushNotiBlockDao(Context context) {
    }
    
    private static AirPushNotiBlockDao createInstance() {
        Context context = AirApplication.getInstance().getApplicationContext();
        return new AirPushNotiBlockDao(context);
    }
    
    public static AirPushNotiBlockDao getInstance() {
        return mSingleton;
    }
    
    /**
     * The cached value is appended without a duplicate check, so inserting "U1" twice leaves two
     * entries; delete's loop removes both.
     */
    public void insert(String gpn) {
        synchronized (mCachedPushNotiBlockLock) {
            if (mCachedPushNotiBlockList != null) {
                mCachedPushNotiBlockList.add(gpn);
            }
        }
        
        try {
            // When the helper returns null, no row is written, but the cache has already changed
            // above.
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (db != null) {
                db.insert("table_air_pushnotiblock", null, buildContentValues(gpn));
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Afterwards the cache holds exactly gpns, in order, even if it was never loaded. gpns must be
     * non-null, because the for-each throws before the table is touched.
     */
    public void replaceAll(String[] gpns) {
        synchronized (mCachedPushNotiBlockLock) {
            if (mCachedPushNotiBlockList != null) {
                mCachedPushNotiBlockList.clear();
            } else {
                mCachedPushNotiBlockList = new ArrayList<String>();
            }
            
            for (String gpn : gpns) {
                mCachedPushNotiBlockList.add(gpn);
            }
        }
        
        // The delete and every insert run between the helper's beginTransaction and
        // endTransaction, and the finally block reaches endTransaction even when an insert throws.
        SQLiteDatabase transactionDb = AirSqliteHelper.mInstance.beginTransaction();
        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (db != null) {
                // A null where clause removes every row before the new set is inserted.
                db.delete("table_air_pushnotiblock", null, null);
                for (String gpn : gpns) {
                    db.insert("table_air_pushnotiblock",
                              null, buildContentValues(gpn));
                }
            }
        } catch (Exception e) {
        } finally {
            AirSqliteHelper.mInstance.endTransaction(transactionDb);
        }
    }
    
    /*
     * gpn이 모두 group에 대한 값들. group push block 정보만 교체한다.
     */
    public void replaceAllGroup(String[] gpns) {
        // Collects the cached group entries so that removeAll can drop every copy of them at once.
        ArrayList<String> pushNotiBlockGroupList = new ArrayList<String>();
        
        synchronized (mCachedPushNotiBlockLock) {
            if (mCachedPushNotiBlockList != null) {
                // 캐시에 담겨있는 array를 group 과 other로 나눠서
                for (int i = 0; i < mCachedPushNotiBlockList.size(); i++) {
                    String gpn = mCachedPushNotiBlockList.get(i);
                    if (!ValidationUtils.isEmpty(gpn) && ValidationUtils.isGroupTalk(gpn)) {
                        // group list는 배열에 담고
                        pushNotiBlockGroupList.add(gpn);
                    }
                }
                // 기존 캐쉬에 담겨있던 group들의 정보는 없애고 other push block정보들만 남긴다.
                mCachedPushNotiBlockList.removeAll(pushNotiBlockGroupList);
            } else {
                // Without a loaded cache, the list starts empty and receives only the new group
                // values.
                mCachedPushNotiBlockList = new ArrayList<String>();
            }
            
            // 캐시에 새로 받은 group 정보들을 넣는다.
            for (String gpn : gpns) {
                mCachedPushNotiBlockList.add(gpn);
            }
        }
        
        // group push block menu setting값들만 동기화 된 값들로 업데이트
        SQLiteDatabase transactionDb = AirSqliteHelper.mInstance.beginTransaction();
        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (db != null) {
                // The table side picks group rows by prefix: LIKE 'G%' matches any gpn starting
                // with G, and SQLite's default LIKE also matches a lowercase g.
                db.delete("table_air_pushnotiblock", "gpn LIKE 'G%'", null);
                for (String gpn : gpns) {
                    db.insert("table_air_pushnotiblock", null, buildContentValues(gpn));
                }
            }
        } catch (Exception e) {
        } finally {
            AirSqliteHelper.mInstance.endTransaction(transactionDb);
        }
    }
    
    /**
     * The cache loop and the table delete both remove every entry equal to gpn; a gpn that is not
     * present changes nothing.
     */
    public void delete(String gpn) {
        synchronized (mCachedPushNotiBlockLock) {
            if (mCachedPushNotiBlockList != null) {
                // ArrayList.remove(Object) drops only the first equal entry, so it is repeated
                // until no equal entry is left, matching the table delete below.
                while (mCachedPushNotiBlockList.remove(gpn)) {
                }
            }
        }
        
        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (db != null) {
                db.delete("table_air_pushnotiblock", "gpn = ?", new String[] {gpn});
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * The cache is emptied but stays non-null, so select then reports nothing blocked without
     * reading the table again.
     */
    public void deleteAll() {
        synchronized (mCachedPushNotiBlockLock) {
            if (mCachedPushNotiBlockList != null) {
                mCachedPushNotiBlockList.clear();
            }
        }
        
        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (db != null) {
                db.delete("table_air_pushnotiblock", null, null);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Uses the same isGroupTalk split as replaceAllGroup but adds nothing back. When the cache is
     * not loaded, only the table rows starting with G are removed.
     */
    public void deleteAllGroup() {
        ArrayList<String> deleteTarget = new ArrayList<String>();
        
        synchronized (mCachedPushNotiBlockLock) {
            if (mCachedPushNotiBlockList != null) {
                for (int i = 0; i < mCachedPushNotiBlockList.size(); i++) {
                    String gpn = mCachedPushNotiBlockList.get(i);
                    if (!ValidationUtils.isEmpty(gpn) && ValidationUtils.isGroupTalk(gpn)) {
                        // groupList에 저장
                        deleteTarget.add(gpn);
                    }
                }
                mCachedPushNotiBlockList.removeAll(deleteTarget);
            }
        }
        
        try {
            SQLiteDatabase db = AirSqliteHelper.mInstance.getOnlyWritableDatabase();
            if (db != null) {
                db.delete("table_air_pushnotiblock", "gpn LIKE 'G%'", null);
            }
        } catch (Exception e) {
        }
    }
    
    /**
     * Returns a new AirPushNotiBlock holding gpn when gpn is blocked, otherwise null. Example:
     * with the table holding "G1" and "U2", the first select("U2") fills the cache with
     * ["G1","U2"] and returns a block for "U2"; a later select("G3") returns null from the cache
     * without a query.
     */
    public AirPushNotiBlock select(String gpn) {        
        // Returning early keeps a null gpn from reaching gpn.equals below.
        if (gpn == null) {
            return null;
        }
        AirPushNotiBlock pushNotiBlock = null;
        
        synchronized (mCachedPushNotiBlockLock) {
            if (mCachedPushNotiBlockList != null) {
                if (mCachedPushNotiBlockList.indexOf(gpn) != -1) {
                    pushNotiBlock = new AirPushNotiBlock();
                    pushNotiBlock.setGpn(gpn);
                }
                
            } else {
                Cursor c = null;
                
                try {
                    SQLiteDatabase db = AirSqliteHelper.mInstance.getReadableDatabase();
                    if (db != null) {
                        // The list is created before the query, so a failure resets it to null at
                        // the catch and the next call tries the full load again.
                        mCachedPushNotiBlockList = new ArrayList<String>();
                        c = db.query("table_air_pushnotiblock",
                                     ALL_COLUMNS, null, null, null, null, null);
                        // The loop keeps reading after a match, because every row is needed to
                        // fill the cache.
                        while (c.moveToNext()) {
                            String str = c.getString(0);
                            
                            mCachedPushNotiBlockList.add(str);
                            
                            if (gpn.equals(str)) {
                                pushNotiBlock = new AirPushNotiBlock();
                                pushNotiBlock.setGpn(gpn);
                            }
                        }
                    }
                } catch (Exception e) {
                    mCachedPushNotiBlockList = null;
                } finally {
                    if (c != null) {
                        c.close();
                    }
                }
            }
        }
        
        return pushNotiBlock;
    }
    
    /**
     * Expects the cursor to be positioned on a row whose gpn is at index 0, as queries using
     * ALL_COLUMNS produce.
     */
    public static AirPushNotiBlock getAirPushNotiBlockFromCursor(Cursor c) {
        AirPushNotiBlock pushNotiBlock = new AirPushNotiBlock();
        pushNotiBlock.setGpn(c.getString(0));
        
        return pushNotiBlock;
    }
    
    public static ContentValues buildContentValues(AirPushNotiBlock pushNotiBlock) {
        ContentValues cv = new ContentValues();
        
        cv.put("gpn", pushNotiBlock.getGpn());
        
        return cv;
    }
    
    public static ContentValues buildContentValues(String gpn) {
        ContentValues cv = new ContentValues();
        
        cv.put("gpn", gpn);
        
        return cv;
    }
}
