/*
 * Reads and upgrades a legacy SQLite database file ("air.db") so that its users, messages, topics,
 * groups and push-block rows can be copied elsewhere. Opening the database through the helper lets
 * SQLiteOpenHelper run onUpgrade. onUpgrade adds missing columns, rewrites '+' separators to ',',
 * drops two tables and then turns favorite rows into user flags or group rows. The public
 * getMigrationRecordsFrom* readers each open the database, read every row of one table into domain
 * objects by column position, and close it again. isMigrationNeeded chains those readers and
 * records in preferences when nothing is left to migrate.
 */
package net.daum.android.air.repository.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirFavorite;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirPushNotiBlock;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;

public class LegacySqliteHelper extends SQLiteOpenHelper {

    private static final String TAG = LegacySqliteHelper.class.getSimpleName();
    private static final boolean TR_LOG = false;

    /**
     * Passed to SQLiteOpenHelper as the schema version, so any existing file that stores a lower
     * version goes through onUpgrade the first time it is opened.
     */
    private static final int VERSION = 268435456;    
    private static final String DATABASE_NAME = "air.db";
    public static final String TABLE_AIR_USER = "air_user";    
    
    public static final String TABLE_AIR_MESSAGE = "air_message";    
    
    public static final String TABLE_AIR_TOPIC = "air_topic";
    
    public static final String TABLE_AIR_FAVORITE = "air_favorite";
    
    public static final String TABLE_AIR_COUNTRY_CODE = "air_countrycode";
    
    public static final String TABLE_AIR_SPECIAL_NUMBER = "air_specialnumber";
    
    public static final String TABLE_AIR_SHORT_CUT = "air_shortcut";
    
    public static final String TABLE_AIR_PUSH_NOTI_BLOCK = "air_pushnotiblock";
    
    public static final String TABLE_AIR_GROUP = "air_group";
               
    private static final String FILTER = "mypeople";
       
    /**
     * Shared instance, built when the class is initialised, using the context returned by
     * AirApplication.getInstance().
     */
    public static final LegacySqliteHelper mInstance = createInstance();
    
    private static LegacySqliteHelper createInstance() {
        return new LegacySqliteHelper(AirApplication.getInstance().getApplicationContext());
    }    
    
    /**
     * The row mappers below read cursor columns by index, so the order of each array must stay in
     * step with the indices used in the matching get*FromCursorForMigration method.
     */
    public static final String[] USER_COLUMNS_FOR_MIGRATION = new String[] { "seq", "status", "pn", "name", "is_new", "need_photoupdate", "photo_uri", "is_blocked", "server_email", "server_birthday", "is_favorite", "need_internal_db_photoupdate" };
    public static final String[] MESSAGE_COLUMNS_FOR_MIGRATION = new String[] { "_id", "seq", "attach_metadata", "attach_type", "content", "send_flag", "send_at", "send_result", "thumbnail", "gpn", "senderPn", "attach_localpath", "client_seq" };
    public static final String[] TOPIC_COLUMNS_FOR_MIGRATION = new String[] { "_id", "gpn", "unread_counts", "last_chat_at", "last_chat_seq", "gid", "leaved", "last_chat_message" };
    public static final String[] FAVORITE_COLUMNS_FOR_MIGRATION = new String[] { "position", "pn", "group_name" };
    public static final String[] PUSH_NOTI_BLOCK_COLUMNS_FOR_MIGRATION = new String[] { "gpn" };
    public static final String[] GROUP_COLUMNS_FOR_MIGRATION = new String[] { "seq", "pn", "name", "photo_uri", "photo_localpath" };
    
    public LegacySqliteHelper(Context context) {
        
        // Null cursor factory, so the default cursors are used.
        super(context, DATABASE_NAME, null, VERSION);
    }
    
    /**
     * Returns true as soon as one legacy table holds a row and stops checking the others.
     * Favorites are not checked here; their rows are folded into user and group rows during
     * onUpgrade. A missing table counts as empty, because the readers swallow SQLiteException and
     * return an empty list.
     */
    public boolean isMigrationNeeded() throws Exception {
        
        ArrayList<AirUser> userList = null;
        ArrayList<AirMessage> messageList = null;
        ArrayList<AirTopic> topicList = null;
        ArrayList<AirGroup> groupList = null;
        ArrayList<AirPushNotiBlock> pushNotiBlockList = null;
        
        boolean isNeeded = false;
        
        try {
            
            // Checked in the order user, message, topic, group, push-block; each reader opens and
            // closes the database itself, so every check is a separate open.
            userList = getMigrationRecordsFromUserTable();
            if (userList != null && userList.size() > 0) {
                isNeeded = true;
            } else {
                
                messageList = getMigrationRecordsFromMessageTable();
                if (messageList != null && messageList.size() > 0) {
                    isNeeded = true;
                } else {
                    
                    topicList = getMigrationRecordsFromTopicTable();
                    if (topicList != null && topicList.size() > 0) {
                        isNeeded = true;
                    } else {
                        
                        groupList = getMigrationRecordsFromGroupTable();
                        if (groupList != null && groupList.size() > 0) {
                            isNeeded = true;
                        } else {
                            
                            pushNotiBlockList = getMigrationRecordsFromPushNotiBlockTable();
                            if (pushNotiBlockList != null && pushNotiBlockList.size() > 0) {
                                isNeeded = true;
                            }
                        }
                    }
                }
            }
            
            // Only when every table came back empty is the preference flag set; a true result
            // leaves it unchanged for the caller.
            if (!isNeeded) {
                AirPreferenceManager.getInstance().setDatabaseMigrationFlag(true);
            }
            
        } catch (Exception e) {
            throw e;
        }
        
        return isNeeded;
    }
    
    /**
     * Closes whatever database the helper still holds open.
     */
    public void closeByTerminate() {
        super.close();
    }

    /**
     * Deliberately left empty, so a fresh file has no tables; the readers then fail with
     * SQLiteException and return empty lists.
     */
    @Override
    public void onCreate(SQLiteDatabase dbInTransaction) {
        // do nothing
    }

    /**
     * Runs inside the open helper's upgrade transaction, so an exception thrown here, such as an
     * SQLException from a failed ALTER, aborts the open.
     */
    @Override
    public void onUpgrade(SQLiteDatabase dbInTransaction, int oldVersion, int newVersion) {
        
        // Runs the full sequence for any stored version below VERSION; every step checks for
        // itself whether its change is already present, so repeating it does no harm.
        if (oldVersion < newVersion) {
            // group_name and the user columns must exist before doMigrationFavoriteTable reads
            // FAVORITE_COLUMNS_FOR_MIGRATION and USER_COLUMNS_FOR_MIGRATION, or those queries
            // would fail and be ignored.
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_FAVORITE, "group_name", "VARCHAR(50)");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "is_blocked", "INTEGER");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "server_email", "TEXT");
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "server_birthday", "TEXT");
            // Must run before the favorite migration, which recognises group favorites by a ',' in
            // pn; with '+' still in place they would be treated as single users.
            alterFavoriteTable(dbInTransaction);
            alterTopicTable(dbInTransaction);
            dropTable(dbInTransaction, TABLE_AIR_SPECIAL_NUMBER);
            dropTable(dbInTransaction, TABLE_AIR_COUNTRY_CODE);
            // Last step, because it depends on the columns and separators set up above.
            doMigrationFavoriteTable(dbInTransaction);
        }
    }
    
    /**
     * Turns legacy favorites into the newer form. A single-number favorite sets is_favorite on the
     * matching air_user row. A comma-separated favorite becomes an air_group row, but only when no
     * other member is ruled out by the checks below.
     */
    private void doMigrationFavoriteTable(SQLiteDatabase dbInTransaction) {
        
        // add favorite related columns to air_user table
        alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "is_favorite", "INTEGER");        
        alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_USER, "need_internal_db_photoupdate", "INTEGER");        
        
        // create air_group table if it does not exist yet
        try {
            // Probes the table by querying it; an SQLException means it is missing, so it is
            // created with the five columns that GROUP_COLUMNS_FOR_MIGRATION reads.
            dbInTransaction.query(TABLE_AIR_GROUP, GROUP_COLUMNS_FOR_MIGRATION, null, null, null, null, null).close();
        } catch (SQLException e) {
            dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_GROUP + " (" +
                    "seq INTEGER, " +
                    "pn TEXT, " +
                    "name TEXT, " +
                    "photo_uri TEXT, " +
                    "photo_localpath TEXT " +
                    ");");
        }
        
        Cursor cur = null;
        ArrayList<AirFavorite> favoriteList = new ArrayList<AirFavorite>();
        
        try {
            // A read failure leaves favoriteList empty, which skips the rest of the migration.
            cur = dbInTransaction.query(TABLE_AIR_FAVORITE, FAVORITE_COLUMNS_FOR_MIGRATION, null, null, null, null, null);
            
            while(cur.moveToNext()) {
                favoriteList.add(getAirFavoriteFromCursorForMigration(cur));
            }
        } catch (SQLiteException e) {
            // ignore
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        
        // With no favorites nothing needs migrating, so air_user is not even read.
        if (favoriteList != null && !favoriteList.isEmpty()) {
            
            ArrayList<AirUser> userList = new ArrayList<AirUser>();
            
            try {
                // Reads is_favorite and need_internal_db_photoupdate, which exist by now because
                // they were added at the top of this method.
                cur = dbInTransaction.query(TABLE_AIR_USER, USER_COLUMNS_FOR_MIGRATION, null, null, null, null, null);
                
                while(cur.moveToNext()) {
                    userList.add(getAirUserFromCursorForMigration(cur));
                }
            } catch (SQLiteException e) {
                // ignore
            } finally {
                if (cur != null) {
                    cur.close();
                }
            }
            
            // With no users nothing is updated, and no group rows are created either, even for
            // group favorites.
            if (userList != null && !userList.isEmpty()) {
                
                for (AirFavorite favorite : favoriteList) {
                    
                    // Favorites with a null or empty pn are skipped.
                    if (favorite != null && !ValidationUtils.isEmpty(favorite.getPn())) {
                        
                        if (ValidationUtils.isContains(favorite.getPn(), ",")) {
                            
                            // group favorite
                            
                            boolean isAllMyPeopleUser = true;
                            
                            // Drops the first character before splitting, so ",a,b" (after '+' was
                            // replaced) gives the members "a" and "b".
                            String[] groupPnArray = favorite.getPn().substring(1).split(",");
                            
                            for (String groupUserPn : groupPnArray) {
                                
                                // The device owner's own number, read from preferences, is skipped
                                // and never affects the decision.
                                if (!groupUserPn.equals(AirPreferenceManager.getInstance().getPn())) {
                                    
                                    AirUser searchUser = new AirUser();
                                    searchUser.setPn(groupUserPn);
                                    searchUser.setUserType(4);
                                    
                                    // The lookup goes through AirUser.equals on a probe that
                                    // carries only pn and user type 4, so which rows match depends
                                    // on that equals.
                                    int searchUserIndex = userList.indexOf(searchUser);
                                    if (searchUserIndex != -1) {
                                        
                                        AirUser user = userList.get(searchUserIndex);
                                        // A matching element that is null rules the group out.
                                        if (user == null) {
                                            
                                            isAllMyPeopleUser = false;
                                            break;
                                        }
                                    } else {
                                        
                                        // A member missing from air_user who is still known to
                                        // ContactManager rules the group out; a member found in
                                        // neither place does not.
                                        if (ContactManager.getInstance().getContact(groupUserPn) != null) {
                                            
                                            isAllMyPeopleUser = false;
                                            break;
                                        }
                                    }
                                }
                            }
                            
                            // The group row gets seq -1, the favorite's pn (leading ',' kept) and
                            // name, an empty photo URI and the AirGroup's photo local path, which
                            // is never set here.
                            if (isAllMyPeopleUser) {
                                
                                try {
                                    AirGroup airGroup = new AirGroup();
                                    airGroup.setSeq(-1L);
                                    airGroup.setPn(favorite.getPn());
                                    airGroup.setName(favorite.getGroupName());
                                    airGroup.setPhotoUri("");
                                    
                                    // A failed insert is ignored, so one bad group does not stop
                                    // the rest of the loop.
                                    dbInTransaction.insert(TABLE_AIR_GROUP, null, buildAirGroupContentValuesForMigration(airGroup));
                                } catch (SQLiteException e) {
                                    // ignore
                                }
                            }
                        } else {
                            
                            // normal user favorite
                            
                            AirUser searchUser = new AirUser();
                            searchUser.setPn(favorite.getPn());
                            searchUser.setUserType(4);
                            
                            // Same equals-based lookup as for group members; a number with no
                            // air_user row is dropped silently.
                            int userIndex = userList.indexOf(searchUser);
                            if (userIndex != -1) {
                            
                                AirUser user = userList.get(userIndex);
                                if (user != null) {
                                    
                                    // Only the flag changes; every other field is written back as
                                    // it was read, because buildAirUserContentValuesForMigration
                                    // sends all columns.
                                    user.setIsFavorite(true);
                                    
                                    try {
                                        // Matches on pn, so every air_user row sharing that number
                                        // receives the same values.
                                        dbInTransaction.update(TABLE_AIR_USER, buildAirUserContentValuesForMigration(user), "pn=?", new String[] { String.valueOf(user.getPn()) });
                                    } catch (SQLiteException e) {
                                        // ignore
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     * Probes for the column by compiling a SELECT of it; if compilation throws, the column or
     * table is taken as missing and an ALTER TABLE adds it. If the table itself is absent, the
     * ALTER fails too and that SQLException reaches the caller.
     */
    private void alterTableAddColumnIfNotExists(final SQLiteDatabase dbInTransaction, final String tabName, final String colName, final String colDescrSql) throws SQLException {
        
        SQLiteStatement cs = null;
        try {
            cs = dbInTransaction.compileStatement("select " + colName + " from " + tabName);
            cs.close();
        } catch (SQLException e) {
            
            // These three user columns get "default 0" so existing rows read as false instead of
            // NULL.
            if (tabName.equals(TABLE_AIR_USER) && colName.equals("is_blocked")) {
                dbInTransaction.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql + " default 0");
            } else if (tabName.equals(TABLE_AIR_USER) && colName.equals("is_favorite")) {
                dbInTransaction.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql + " default 0");
            } else if (tabName.equals(TABLE_AIR_USER) && colName.equals("need_internal_db_photoupdate")) {
                dbInTransaction.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql + " default 0");
            } else {
                // Other columns are added with no default, so existing rows hold NULL in them.
                dbInTransaction.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql);
            }
        }
    }
    
    private void alterFavoriteTable(final SQLiteDatabase dbInTransaction) {
        
        // Rewrites every pn, e.g. "+a+b" becomes ",a,b"; running it again changes nothing, since
        // no '+' is left.
        dbInTransaction.execSQL("UPDATE " + TABLE_AIR_FAVORITE + " SET pn = REPLACE(pn, '+', ',')");
    }
    
    private void alterTopicTable(final SQLiteDatabase dbInTransaction) {
        
        try {
            // Each of the three blocks probes one column with a query and adds it only if the
            // query throws.
            dbInTransaction.query(TABLE_AIR_TOPIC, new String[] { "gid" }, null, null, null, null, null).close();
        } catch (SQLException e) {
            dbInTransaction.execSQL("ALTER TABLE " + TABLE_AIR_TOPIC + " ADD COLUMN gid TEXT");
            // gid is filled from gpn before gpn is rewritten, so gid keeps the original '+' form
            // while gpn switches to ','.
            dbInTransaction.execSQL("UPDATE " + TABLE_AIR_TOPIC + " SET gid = gpn");
            dbInTransaction.execSQL("UPDATE " + TABLE_AIR_TOPIC + " SET gpn = REPLACE(gpn, '+', ',')");
        }
        
        try {
            dbInTransaction.query(TABLE_AIR_TOPIC, new String[] { "leaved" }, null, null, null, null, null).close();
        } catch (SQLException e) {
            // leaved defaults to 0 so existing topics read as not left.
            dbInTransaction.execSQL("ALTER TABLE " + TABLE_AIR_TOPIC + " ADD COLUMN leaved INTEGER DEFAULT 0");
        }
        
        try {
            dbInTransaction.query(TABLE_AIR_TOPIC, new String[] { "last_chat_message" }, null, null, null, null, null).close();
        } catch (SQLException e) {
            dbInTransaction.execSQL("ALTER TABLE " + TABLE_AIR_TOPIC + " ADD COLUMN last_chat_message TEXT");
        }
    }
    
    /**
     * Opens the database for a standalone drop and closes it afterwards; any SQLiteException,
     * including one raised while opening, is ignored.
     */
    public void dropTable(String tableName) {
        
        SQLiteDatabase database = null;
        
        try {
            database = getWritableDatabase();
            
            dropTable(database, tableName);
            
        } catch (SQLiteException e) {
            // ignore
        } finally {
            if (database != null) {
                database.close();
            }
        }
    }
    
    private void dropTable(SQLiteDatabase dbInTransaction, String tableName) {
        
        try {
            // IF EXISTS makes a missing table a no-op, and any other SQLiteException is swallowed
            // as well.
            dbInTransaction.execSQL("DROP TABLE IF EXISTS " + tableName);
        } catch (SQLiteException e) {
            // ignore
        }
    }
    
    /**
     * Returns every air_group row. The list is empty when the table is missing or any
     * SQLiteException occurs; other exceptions are rethrown after the cursor and database are
     * closed.
     */
    public ArrayList<AirGroup> getMigrationRecordsFromGroupTable() throws Exception {
        
        SQLiteDatabase database = null;
        Cursor cur = null;
        
        ArrayList<AirGroup> list = new ArrayList<AirGroup>();
        
        try {
            database = getWritableDatabase();
            
            String query = null;
            
            // A null selection means no WHERE clause, so every row is returned.
            cur = database.query(TABLE_AIR_GROUP, GROUP_COLUMNS_FOR_MIGRATION, query, null, null, null, null);
            
            while(cur.moveToNext()) {
                list.add(getAirGroupFromCursorForMigration(cur));
            }
        } catch (SQLiteException e) {
            // ignore
        } catch (Exception e) {
            throw e;
        } finally {
            if (cur != null) {
                cur.close();
            }
            
            if (database != null) {
                database.close();
            }
        }
        
        return list;
    }
    
    /**
     * Same pattern as the group reader, over the push-block table's single gpn column.
     */
    public ArrayList<AirPushNotiBlock> getMigrationRecordsFromPushNotiBlockTable() throws Exception {
        
        SQLiteDatabase database = null;
        Cursor cur = null;
        
        ArrayList<AirPushNotiBlock> list = new ArrayList<AirPushNotiBlock>();
        
        try {
            database = getWritableDatabase();
            
            String query = null;
            
            cur = database.query(TABLE_AIR_PUSH_NOTI_BLOCK, PUSH_NOTI_BLOCK_COLUMNS_FOR_MIGRATION, query, null, null, null, null);
            
            while(cur.moveToNext()) {
                list.add(getAirPushNotiBlockFromCursorForMigration(cur));
            }
        } catch (SQLiteException e) {
            // ignore
        } catch (Exception e) {
            throw e;
        } finally {
            if (cur != null) {
                cur.close();
            }
            
            if (database != null) {
                database.close();
            }
        }
        
        return list;
    }    
    
    /**
     * Same pattern over air_user; opening a writable database may first run onUpgrade.
     */
    public ArrayList<AirUser> getMigrationRecordsFromUserTable() throws Exception {
        
        SQLiteDatabase database = null;
        Cursor cur = null;
        
        ArrayList<AirUser> list = new ArrayList<AirUser>();
        
        try {
            database = getWritableDatabase();
            
            String query = null;
            
            cur = database.query(TABLE_AIR_USER, USER_COLUMNS_FOR_MIGRATION, query, null, null, null, null);
            
            while(cur.moveToNext()) {
                list.add(getAirUserFromCursorForMigration(cur));
            }
        } catch (SQLiteException e) {
            // ignore
        } catch (Exception e) {
            throw e;
        } finally {
            if (cur != null) {
                cur.close();
            }
            
            if (database != null) {
                database.close();
            }
        }
        
        return list;
    }
    
    /**
     * Same pattern over air_topic, including the gid, leaved and last_chat_message columns that
     * alterTopicTable adds.
     */
    public ArrayList<AirTopic> getMigrationRecordsFromTopicTable() throws Exception {
        
        SQLiteDatabase database = null;
        Cursor cur = null;
        
        ArrayList<AirTopic> list = new ArrayList<AirTopic>();
        
        try {
            database = getWritableDatabase();
            
            String query = null;
            
            cur = database.query(TABLE_AIR_TOPIC, TOPIC_COLUMNS_FOR_MIGRATION, query, null, null, null, null);
            
            while(cur.moveToNext()) {
                list.add(getAirTopicFromCursorForMigration(cur));
            }
        } catch (SQLiteException e) {
            // ignore
        } catch (Exception e) {
            throw e;
        } finally {
            if (cur != null) {
                cur.close();
            }
            
            if (database != null) {
                database.close();
            }
        }
        
        return list;
    }
    
    /**
     * Same pattern over air_message; this can load the whole table into memory at once.
     */
    public ArrayList<AirMessage> getMigrationRecordsFromMessageTable() throws Exception {
        
        SQLiteDatabase database = null;
        Cursor cur = null;
        
        ArrayList<AirMessage> list = new ArrayList<AirMessage>();
        
        try {
            database = getWritableDatabase();
            
            String query = null;
            
            cur = database.query(TABLE_AIR_MESSAGE, MESSAGE_COLUMNS_FOR_MIGRATION, query, null, null, null, null);
            
            while(cur.moveToNext()) {
                list.add(getAirMessageFromCursorForMigration(cur));
            }
        } catch (SQLiteException e) {
            // ignore
        } catch (Exception e) {
            throw e;
        } finally {
            if (cur != null) {
                cur.close();
            }
            
            if (database != null) {
                database.close();
            }
        }
        
        return list;
    }
    
    /**
     * Looks up one message for a conversation whose gpn equals gid, with attach_type 20 excluded.
     * Returns null if opening or querying fails. A null gid turns into the text "null" through
     * String.valueOf.
     */
    public AirMessage getLastMessageForMigration(String gid) {
        
        SQLiteDatabase database = null;
        Cursor cur = null;
        
        AirMessage message = null;
        
        try {
            database = getWritableDatabase();
            
            // max(send_at) has no GROUP BY, so SQLite returns a single row; content and
            // attach_type come from the row holding that maximum.
            cur = database.query(TABLE_AIR_MESSAGE, new String[] { "max(send_at)", "content", "attach_type" }, "gpn=? and attach_type<>?", new String[] { String.valueOf(gid), String.valueOf(20) }, null, null, "seq");
            
            // Because the aggregate always yields a row, a message is built even when nothing
            // matches, with its send time null in that case.
            if (cur.moveToFirst()) {
                
                message = new AirMessage();
                message.setSendAt(cur.getString(0));
                message.setContent(cur.getString(1));
                message.setAttachType(cur.getInt(2));
            }
        } catch (SQLiteException e) {
            // ignore
        } finally {
            if (cur != null) {
                cur.close();
            }
            
            if (database != null) {
                database.close();
            }
        }
        
        return message;
    }
    
    // For Migration ////////////////////////////////////////////////////////////////////////////////////////////////////
    
    private AirUser getAirUserFromCursorForMigration(Cursor cur) { 

        AirUser airUser = new AirUser();
        // Index 0 (seq) is not read; indices 1 to 11 follow USER_COLUMNS_FOR_MIGRATION, and
        // integer flags count as true only when they equal 1.
        airUser.setStatus(cur.getString(1));
        airUser.setPn(cur.getString(2));
        airUser.setName(cur.getString(3));
        airUser.setIsNew(cur.getInt(4) == 1);
        airUser.setNeedContactPhotoUpdate(cur.getInt(5) == 1);
        airUser.setPhotoUri(cur.getString(6));
        airUser.setIsBlocked(cur.getInt(7) == 1);
        airUser.setServerEmail(cur.getString(8));
        airUser.setServerBirthDay(cur.getString(9));
        airUser.setIsFavorite(cur.getInt(10) == 1);
        airUser.setNeedDBPhotoUpdate(cur.getInt(11) == 1);
                
        return airUser;
    }
    
    private ContentValues buildAirUserContentValuesForMigration(AirUser airUser) {
                
        // Null strings are left out rather than written as NULL, so an update keeps the stored
        // value for those columns.
        ContentValues initialValues = new ContentValues();
        
        if (airUser.getStatus() != null)
            initialValues.put("status", airUser.getStatus());
        if (airUser.getPn() != null)
            initialValues.put("pn", airUser.getPn());
        if (airUser.getName() != null)
            initialValues.put("name", airUser.getName());
        // Booleans are always written, so an update overwrites these flags with what was read.
        initialValues.put("is_new", airUser.isNew());
        initialValues.put("need_photoupdate", airUser.needContactPhotoUpdate());
        if (airUser.getPhotoUri() != null)
            initialValues.put("photo_uri", airUser.getPhotoUri());        
        initialValues.put("is_blocked", airUser.isBlocked());
        if (airUser.getServerEmail() != null)
            initialValues.put("server_email", airUser.getServerEmail());
        if (airUser.getServerBirthDay() != null)
            initialValues.put("server_birthday", airUser.getServerBirthDay());
        initialValues.put("is_favorite", airUser.isFavorite());
        initialValues.put("need_internal_db_photoupdate", airUser.needDBPhotoUpdate());
        
        return initialValues;
    }
    
    private AirMessage getAirMessageFromCursorForMigration(Cursor cur) { 

        AirMessage airMessage = new AirMessage();
        // Indices follow MESSAGE_COLUMNS_FOR_MIGRATION; _id (0) and thumbnail (8) are not read.
        airMessage.setSeq(cur.getLong(1));
        airMessage.setAttachMetadata(cur.getString(2));
        airMessage.setAttachType(cur.getInt(3));
        airMessage.setContent(cur.getString(4));
        airMessage.setSendFlag(cur.getInt(5));
        airMessage.setSendAt(cur.getString(6));
        airMessage.setSendResult(cur.getInt(7));
        airMessage.setGid(cur.getString(9));
        airMessage.setSenderPn(cur.getString(10));
        airMessage.setAttachLocalPath(cur.getString(11));
        airMessage.setClientSeq(cur.getLong(12));

        return airMessage;
    }
    
    private AirTopic getAirTopicFromCursorForMigration(Cursor cur) { 

        AirTopic airTopic = new AirTopic();
        // Indices follow TOPIC_COLUMNS_FOR_MIGRATION; _id (0) is not read, and leaved is true only
        // for 1.
        airTopic.setGpn(cur.getString(1));
        airTopic.setUnreadCount(cur.getInt(2));
        airTopic.setLastChatAt(cur.getString(3));
        airTopic.setLastChatSeq(cur.getLong(4));
        airTopic.setGid(cur.getString(5));
        airTopic.setLeaved(cur.getInt(6) == 1);
        airTopic.setLastChatMessage(cur.getString(7));

        return airTopic;
    }    
    
    private AirFavorite getAirFavoriteFromCursorForMigration(Cursor cur) {
        
        AirFavorite airFavorite = new AirFavorite();
        // Reads position, pn and group_name in the order of FAVORITE_COLUMNS_FOR_MIGRATION.
        airFavorite.setPosition(cur.getInt(0));
        airFavorite.setPn(cur.getString(1));
        airFavorite.setGroupName(cur.getString(2));
        
        return airFavorite;
    }
    
    private AirPushNotiBlock getAirPushNotiBlockFromCursorForMigration(Cursor cur) {
        
        AirPushNotiBlock pushNotiBlock = new AirPushNotiBlock();
        // Only gpn is read, since that is the single column the push-block query selects.
        pushNotiBlock.setGpn(cur.getString(0));
        
        return pushNotiBlock;
    }
    
    private ContentValues buildAirGroupContentValuesForMigration(AirGroup airGroup) {
        
        ContentValues initialValues = new ContentValues();

        // seq, pn, name and photo_uri are left out when null.
        if (airGroup.getSeq() != null)
            initialValues.put("seq", airGroup.getSeq());
        if (airGroup.getPn() != null)
            initialValues.put("pn", airGroup.getPn());        
        if (airGroup.getName() != null)
            initialValues.put("name", airGroup.getName());
        if (airGroup.getPhotoUri() != null)
            initialValues.put("photo_uri", airGroup.getPhotoUri());
        // photo_localpath is put even when null, so the column is stored as NULL.
        initialValues.put("photo_localpath", airGroup.getPhotoLocalPath());
        
        return initialValues;
    }    
    
    private AirGroup getAirGroupFromCursorForMigration(Cursor cur) {
        
        AirGroup airGroup = new AirGroup();
        // Reads all five columns in the order of GROUP_COLUMNS_FOR_MIGRATION, starting at index 0.
        airGroup.setSeq(cur.getLong(0));
        airGroup.setPn(cur.getString(1));
        airGroup.setName(cur.getString(2));
        airGroup.setPhotoUri(cur.getString(3));
        airGroup.setPhotoLocalPath(cur.getString(4));
        
        return airGroup;
    }
    
}
