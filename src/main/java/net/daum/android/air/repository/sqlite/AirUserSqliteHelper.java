/*
 * Keeps the app's user (friend) table in one SQLite database file through a single shared helper
 * created when the class loads. onCreate builds the full table, and onUpgrade brings older files
 * to the same columns by adding only the ones missing. Reads go through selectAllUserTable, and
 * doMigrationForPkKey fills empty pk_key values inside one transaction while reporting progress.
 * beginTransaction and endTransaction form a pair: a non-null result from the first must be handed
 * to the second, which always commits.
 */
package net.daum.android.air.repository.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.activity.task.DatabaseMigrationTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirUserDao;

public class AirUserSqliteHelper extends SQLiteOpenHelper {
    
    private static final String TAG = AirUserSqliteHelper.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople"; 

    /**
     * Built during class initialization from the application context, so
     * AirApplication.getInstance() must already return an instance when this class is first used.
     */
    public static final AirUserSqliteHelper mInstance = createInstance();

    private static AirUserSqliteHelper createInstance() {
        return new AirUserSqliteHelper(AirApplication.getInstance().getApplicationContext());
    }

    private static final String DATABASE_NAME = "WOPGYDUIXV";
    private static final int DATABASE_VERSION_12 = 12;
    private static final int CURRENT_DATABASE_VERSION = DATABASE_VERSION_12;

    private AirUserSqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);
    }

    /**
     * Runs an empty transaction through beginTransaction/endTransaction before closing; if one is
     * already open, beginTransaction returns null, endTransaction then does nothing, and close
     * still runs.
     */
    public void closeByTerminate() {
        SQLiteDatabase db = beginTransaction();
        endTransaction(db);

        super.close();
    }
    
    /**
     * DB 파일을 열 수 있는지 확인한다. 
     */
    public static boolean checkDbFileEnable() {
        // The result is false only when getWritableDatabase throws, i.e. the file cannot be
        // opened, created or upgraded.
        boolean result = true;
        try {
            SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
        } catch (Exception e) {
            result = false;
        } 
        return result;
    }
    
    /**
     * DB 파일을 삭제하고 재생성 한다. 
     */
    public static boolean recreateDbFile() {
        boolean result = true;
        try {
            // The file is removed by name first, so the following open has to create the database
            // again; any exception in either step gives false.
            AirApplication.getInstance().deleteDatabase(DATABASE_NAME);
            SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
        } catch (Exception e) {
            result = false;
        } 
        return result;
    }
    
    public static final String TABLE_AIR_USER = "table_air_user";
    
    /**
     * table_air_user 테이블을 생성한다. 
     */
    @Override
    public void onCreate(SQLiteDatabase dbInTransaction) {
        createUserTable(dbInTransaction);
    }
    
    /**
     * table_air_user 테이블에 없는 컬럼들을 추가시켜준다. 
     */
    @Override
    public void onUpgrade(SQLiteDatabase dbInTransaction, int oldVersion, int newVersion) {
        // Every column is added only when absent, so an older file of any version ends with the
        // same columns, and a repeated run changes nothing.
        if (oldVersion < newVersion) {
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "pk_key", "TEXT", null);
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "pc_only", "INTEGER", "0");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "user_type", "INTEGER", "0");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "server_birthday_yyyymmdd", "TEXT", null);
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "daum_id", "TEXT", null); 
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "flag", "INTEGER", "0");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "buddy_type", "INTEGER", "0");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "invitable", "INTEGER", "1");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "isNauUser", "INTEGER", "0");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "photoCount", "INTEGER", "1");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "isNewPhoto", "INTEGER", "0");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "profileUpTime", "INTEGER", "0");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "profileLastSeenTime", "INTEGER", "0");
        }
    }
    
    /**
     * Holds every column that onUpgrade can add, so a fresh database needs no upgrade steps.
     */
    private void createUserTable(SQLiteDatabase dbInTransaction) {
        String sql = "CREATE TABLE " + TABLE_AIR_USER + " (" + "seq"
                + " INTEGER PRIMARY KEY AUTOINCREMENT, " + "status"
                + " VARCHAR(100), " + "pn" + " VARCHAR(20), "
                + "name" + " VARCHAR(50), "
                + "is_new" + " INTEGER, "
                + "need_photoupdate" + " INTEGER, " 
                + "photo_uri" + " TEXT, "
                + "is_blocked" + " INTEGER, " 
                + "server_email" + " TEXT, "
                + "server_birthday" + " TEXT, " 
                + "is_favorite" + " INTEGER, "
                + "need_internal_db_photoupdate" + " INTEGER, "
                + "pk_key" + " TEXT, " 
                + "pc_only" + " INTEGER, " 
                + "user_type" + " INTEGER, " 
                + "server_birthday_yyyymmdd" + " TEXT, "
                + "daum_id" + " TEXT, " 
                + "flag" + " INTEGER, " 
                + "buddy_type" + " INTEGER, "
                + "invitable" + " INTEGER DEFAULT 1, " 
                + "isNauUser" + " INTEGER DEFAULT 0, "
                + "photoCount" + " INTEGER DEFAULT 1, "
                + "isNewPhoto" + " INTEGER DEFAULT 0, "
                + "profileUpTime" + " INTEGER DEFAULT 0, " 
                + "profileLastSeenTime" + " INTEGER DEFAULT 0"
                + ");";
        dbInTransaction.execSQL(sql);
    }
    
    /*********** 친구 리스트와 관련된 부분 *************/
    public ArrayList<AirUser> selectAllUserTable() throws Exception {
        ArrayList<AirUser> userList = new ArrayList<AirUser>();
        Cursor cursor = null;
        try {
            // The cursor is closed in finally, even when a row fails to convert, and the exception
            // is passed on to the caller.
            SQLiteDatabase db = this.getWritableDatabase();
            cursor = db.query(TABLE_AIR_USER, AirUserDao.ALL_COLUMNS, null, null, null, null, null);
            while (cursor.moveToNext()) {
                // Cursor에서 Arraylist에 담기 위한 처리
                AirUser user = AirUserDao.getAirUserFromCursor(cursor);
                userList.add(user);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return userList; 
    }

    /**
     * Pk key 생성하여 유저 구분하기 위한 값 넣어주는 과정에서 프로그래스바를 보여주기 위한 부분
     */
    public void doMigrationForPkKey(DatabaseMigrationTask migrationTask,  HashMap<String, String> pkKeyMap, ArrayList<AirUser> userList) throws Exception {
        // A null list returns before any transaction starts, so no progress is reported for it.
        if (userList == null) {
            return;
        }
        
        ContentValues contentValues = new ContentValues();
        // The update matches on pn, so every row sharing that pn gets the same key.
        String condition = "pn" + "=?";
        String[] conditionArgs = null;
        
        SQLiteDatabase database = this.getWritableDatabase();
        // All updates share one transaction; an exception skips setTransactionSuccessful, so
        // endTransaction in finally rolls back every change.
        database.beginTransaction();
        
        try {
            int totalCount = userList.size();
            int subCount = 0;   // 프로그레스 바에 반영한 단위 수 
            int countOfUnit = 25;   // 프로그레스 바의 전체 단위 수
            // Whole users per progress unit: 100 users give 4, so every fourth updated user moves
            // the bar one unit; under 25 users give 0, and no unit is reported inside the loop.
            int stepOfCntUnit = totalCount / countOfUnit;
            int cnt = 0;
            for (AirUser user : userList) {
                if (user == null) {
                    continue; 
                }
                
                // 이미 pk key가 있는 사용자는 건너뛴다
                if (!ValidationUtils.isEmpty(user.getPkKey())) {
                    continue;
                }
                
                contentValues.clear();
                String pkKey = pkKeyMap.get(user.getPn());
                if (ValidationUtils.isEmpty(pkKey)) {
                    // Users missing from pkKeyMap get a key made from their pn, e.g. pn
                    // 01012345678 gives PN_01012345678.
                    pkKey = "PN_" + user.getPn();
                }
                contentValues.put("pk_key", pkKey);
                
                conditionArgs = new String[1];
                conditionArgs[0] = String.valueOf(user.getPn());
                database.update(TABLE_AIR_USER, contentValues, condition, conditionArgs);
                
                // The subCount bound stops the loop from reporting more than 25 units, whatever
                // the rounding of stepOfCntUnit.
                if (stepOfCntUnit > 0 && subCount < countOfUnit) {
                    cnt++;
                    if (cnt % stepOfCntUnit == 0) {
                        subCount++;
                        migrationTask.updateProgressDialog(1);
                    }
                }
            }
            
            // 루프에서 채우지 못한 나머지 단위를 채운다
            if (subCount < countOfUnit) {
                // Brings the total to exactly 25 units: with 10 users nothing is reported in the
                // loop, so all 25 are sent here.
                int shortOfCount = countOfUnit - subCount; //실제보다 부족하게 채워지지 않도록 함
                migrationTask.updateProgressDialog(shortOfCount);
            }
            
            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            database.endTransaction();
        }
    }

    /**
     * database 객체의 상태를 체크하고 쓰기 가능한 객체만 리턴하는 함수
     */
    public synchronized SQLiteDatabase getOnlyWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        // Callers get either an open, writable database or null, never a closed or read-only
        // handle.
        if ((db == null) || (!db.isOpen()) || (db.isReadOnly())) {
            db = null;
        }
        return db;
    }

    /**
     * 연관 애플리케이션들의 DB에 접근 전에 트랜젝션을 시작한다.
     * 
     * @return null일 경우 DB를 쓸 수 없거나 이미 트랜젝션이 진행 중인 상태이다.
     */
    public SQLiteDatabase beginTransaction() {
        try {
            SQLiteDatabase db = getOnlyWritableDatabase();

            if (db != null) {
                // An already running transaction makes this return null right away, without
                // waiting, so nested use of this pair is refused.
                if (!db.inTransaction()) {
                    db.beginTransaction();
                    return db;
                }
                return null;
            }
        } catch (Exception e) {
        }

        // DB를 얻지 못했으면 0.1초 대기 
        SystemClock.sleep(100);
        // Only a missing database or an exception reaches this point, so those failures cost the
        // caller a 100 ms pause before null.
        return null;
    }

    /**
     * 연관 애플리케이션들의 DB에 접근 후에 트랜젝션을 종료한다. 
     */
    public void endTransaction(SQLiteDatabase db) {
        if (db != null) {
            if (db.inTransaction()) {
                // Always marks the transaction successful, so everything written between
                // beginTransaction and this call is committed; a null or idle handle is ignored.
                db.setTransactionSuccessful();
                db.endTransaction();
            }
        }
    }
    
    private void alterTableAddColumnIfNotExists(SQLiteDatabase dbInTransaction, String tabName, String colName, String colDescrSql, String defaultValue) throws SQLException {
        Cursor cursor = null;

        try {
            // Reads the table only to learn its column names; getColumnIndex returns -1 for a
            // missing column, and a failing query is ignored so the add is still attempted.
            cursor = dbInTransaction.query(tabName, null, null, null, null, null, null);
            if (cursor != null) {
                int columnIndex = cursor.getColumnIndex(colName);
                if (columnIndex >= 0) {
                    return; // already added the column
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        }

        // A default clause is added only when defaultValue is not empty, e.g. photoCount becomes
        // "INTEGER default 1", while pk_key gets no default.
        if (!ValidationUtils.isEmpty(defaultValue)) {
            dbInTransaction.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql +" default "+defaultValue);
        } else {
            dbInTransaction.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql);
        }
    }

}
