/*
 * Creates, seeds and upgrades the app's single SQLite database, and gives callers raw transaction
 * control over it. On first open the create helpers build the tables and triggers and fill several
 * of them from bundled JSON assets. On later opens onUpgrade runs each version step the stored
 * schema still lacks. The seeding and migration helpers share mContext to read assets and write
 * rows through the DAO classes' ContentValues builders, and many of them catch and drop their own
 * exceptions, so a bad asset leaves a table short of rows rather than aborting the open. Once the
 * database is open, callers read whole tables through the selectAll methods, fill pk_key columns
 * with doMigrationForPkKey, and bracket their own writes with beginTransaction and then
 * endTransaction or cancelTransaction.
 */
package net.daum.android.air.repository.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.SystemClock;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.StickerPackInfo;
import net.daum.android.air.activity.task.DatabaseMigrationTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirBlock;
import net.daum.android.air.domain.AirCharcon;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirEmoticonPack;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirStickerPack;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirBlockDao;
import net.daum.android.air.repository.dao.AirCharconDao;
import net.daum.android.air.repository.dao.AirEmoticonDao;
import net.daum.android.air.repository.dao.AirGroupDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One helper instance is built in the static initializer from the application context, so
 * AirApplication must already have an instance when this class first loads. SQLiteOpenHelper runs
 * onCreate and onUpgrade inside its own transaction, which is why their parameter is named
 * dbInTransaction.
 */
public class AirSqliteHelper extends SQLiteOpenHelper {

    private static final String         TAG                                 = AirSqliteHelper.class.getSimpleName();
    private static final boolean        TR_LOG                              = false;

    /**
     * File name handed to SQLiteOpenHelper and to deleteDatabase in recreateDbFile; renaming it
     * would leave the old file on disk and make the next open start an empty database.
     */
    private static final String         DATABASE_NAME                       = "SIFYDHSCKE";

    /**
     * Created while the class is initialized, so every user of mInstance shares the same helper
     * and the same open database handle.
     */
    public static final AirSqliteHelper mInstance                           = createInstance();

    private Context                     mContext;

    /**
     * Raising this number makes the next open call onUpgrade with the stored version, so every new
     * schema change also needs its own oldVersion block there.
     */
    private static final int            CURRENT_DATABASE_VERSION            = 20;

    /**
     * Thresholds tested in onUpgrade; versions with no constant here have no upgrade step that
     * starts at them.
     */
    private static final int            DATABASE_VERSION_20                 = 20;
    private static final int            DATABASE_VERSION_19                 = 19;
    private static final int            DATABASE_VERSION_18                 = 18;
    private static final int            DATABASE_VERSION_17                 = 17;
    private static final int            DATABASE_VERSION_15                 = 15;
    private static final int            DATABASE_VERSION_14                 = 14;
    private static final int            DATABASE_VERSION_13                 = 13;
    private static final int            DATABASE_VERSION_10                 = 10;
    private static final int            DATABASE_VERSION_8                  = 8;
    private static final int            DATABASE_VERSION_5                  = 5;

    private static final String         FILTER                              = "mypeople";

    public static final String          TABLE_AIR_SPECIAL_NUMBER            = "table_air_specialnumber";
    public static final String          TABLE_AIR_GROUP                     = "table_air_group";
    public static final String          TABLE_AIR_PUSH_NOTI_BLOCK           = "table_air_pushnotiblock";

    public static final String          TABLE_AIR_TALKROOM_SETTING          = "table_air_talkroom_setting";
    public static final String          TABLE_AIR_BLOCK                     = "table_air_block";

    public static final String          TABLE_AIR_STICKER_PACK              = "table_air_sticker_package";
    public static final String          TABLE_AIR_STICKER_KEYWORD           = "table_air_sticker_keyword";
    public static final String          TABLE_AIR_STICKER_EX                = "table_air_sticker_ex";
    /**
     * Trigger names are kept as constants so each create method can drop an existing trigger by
     * name before creating it again.
     */
    public static final String          TRIGGER_AIR_STICKER_PACK            = "trigger_air_sticker_pack";
    public static final String          TRIGGER_AIR_STICKER                 = "trigger_air_sticker";

    public static final String          TABLE_AIR_MYSTICKER_PACK            = "table_air_mysticker_package";
    public static final String          TABLE_AIR_MYSTICKER_KEYWORD         = "table_air_mysticker_keyword";
    public static final String          TABLE_AIR_MYSTICKER                 = "table_air_mysticker";

    public static final String          TRIGGER_AIR_MYSTICKER_PACK          = "trigger_air_mysticker_pack";
    public static final String          TRIGGER_AIR_MYSTICKER               = "trigger_air_mysticker";

    public static final String          TABLE_AIR_CHARCON                   = "table_air_charcon";

    public static final String          TABLE_AIR_THEME                     = "table_air_theme";
    public static final String          TABLE_AIR_EMOTICON_PACK             = "table_air_emoticon_package";
    public static final String          TABLE_AIR_EMOTICON                  = "table_air_emoticon";

    public static final String          TABLE_AIR_HASHABLE_DATA             = "table_air_hashable_data";

    public static final String          TABLE_AIR_RANDOM_CHAT_USER          = "table_air_random_chat_user";


    /**
     * Uses the application context rather than an activity, so the helper held in the static field
     * does not keep a screen's context alive.
     */
    private static AirSqliteHelper createInstance() {
        return new AirSqliteHelper(AirApplication.getInstance().getApplicationContext());
    }

    private AirSqliteHelper(Context context) {
        // The file is not opened here; SQLiteOpenHelper opens it, and runs onCreate or onUpgrade
        // as needed, on the first getWritableDatabase or getReadableDatabase call.
        super(context, DATABASE_NAME, null, CURRENT_DATABASE_VERSION);

        // Kept for reading bundled assets and string resources while seeding and migrating.
        mContext = context;
    }

    /**
     * Opens and commits an empty transaction before closing. beginTransaction returns null when a
     * transaction is already active on this thread or no writable handle is available, and
     * endTransaction ignores null, so in those cases only the close happens.
     */
    public void closeByTerminate() {
        SQLiteDatabase database = beginTransaction();
        endTransaction(database);
        super.close();
    }

    /**
     * Opening for writing also runs onCreate or onUpgrade when needed, so an exception from a
     * failing migration is reported here as false, not thrown.
     */
    public static boolean checkDbFileEnable() {
        boolean result = true;
        try {
            mInstance.getWritableDatabase();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public static boolean recreateDbFile() {
        boolean result = true;
        try {
            // deleteDatabase removes the file together with its journal, and the following open
            // finds no file, so onCreate rebuilds and reseeds every table; an exception in either
            // step yields false.
            AirApplication.getInstance().deleteDatabase(DATABASE_NAME);
            mInstance.getWritableDatabase();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Builds the current schema on a fresh file. After it returns, the stored version becomes
     * CURRENT_DATABASE_VERSION and onUpgrade is skipped, so each create helper must already
     * produce the columns the upgrade path adds, such as pk_key, gpk_key, locale and ptime.
     */
    @Override
    public void onCreate(SQLiteDatabase dbInTransaction) {
        createGroupTable(dbInTransaction);
        createSpecialNumberTable(dbInTransaction);
        createPushNotiBlockTable(dbInTransaction);
        createTalkRoomSettingTable(dbInTransaction);
        createThemeTable(dbInTransaction);
        createBlockTable(dbInTransaction);
        // Creates the sticker, sticker pack and sticker keyword tables with their triggers, and
        // seeds all three from the sticker asset.
        createStickerExTable(dbInTransaction);
        createMyStickerTable(dbInTransaction);
        createEmoticonTable(dbInTransaction);
        createCharconTable(dbInTransaction);
        createHashableDataTable(dbInTransaction);
        createRandomChatMatchingTable(dbInTransaction);
    }

    /**
     * The steps are cumulative and run in ascending order; each block runs whenever the stored
     * version is below its threshold. Example: oldVersion 13 skips the charcon and thumbnail
     * blocks, takes the else branch of the version-14 block, then runs the 15, 17, 18, 19 and 20
     * blocks and finally the cleanup block. A version 4 install passes through every block.
     */
    @Override
    public void onUpgrade(SQLiteDatabase dbInTransaction, int oldVersion, int newVersion) {
        // Before version 5 the charcon table did not exist yet, so it is created and seeded from
        // the asset.
        if (oldVersion < DATABASE_VERSION_5) {
            createCharconTable(dbInTransaction);
        } else if (oldVersion < DATABASE_VERSION_8) {
            // Versions 5 to 7 keep the user-added charcons, those with type 1, while reseeding the
            // defaults. If that throws, the table is dropped and rebuilt from the asset alone, and
            // those rows are lost.
            try {
                updateCharconTable(dbInTransaction);
            } catch (Exception e) {
                createCharconTable(dbInTransaction);
            }
        }
        if (oldVersion < DATABASE_VERSION_10) {
            // Clears cached thumbnail blobs and resets the recent sticker history kept in
            // preferences.
            removeAllThumbnail(dbInTransaction);
            AirPreferenceManager.getInstance().setLastestHistory(R.string.preference_key_recently_stickers, null);
        }

        if (oldVersion < DATABASE_VERSION_14) {
            // Below 13 the new sticker tables are created fresh and the still-valid stickers from
            // the old table are copied into them. At exactly 13 the tables already exist and only
            // lack the locale and property_flag columns, which are added with defaults before the
            // packs missing from the database are inserted.
            if (oldVersion < DATABASE_VERSION_13) {
                createStickerExTable(dbInTransaction);
                migrationStickerTableForV13(dbInTransaction);
            } else {
                alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_STICKER_EX, "locale", "TEXT", "'/KR/'");
                alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_STICKER_EX, "property_flag", "INTEGER", "0");
                alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_STICKER_PACK, "locale", "TEXT", "'/KR/'");

                migrationStickerTableForV14(dbInTransaction);
            }

            // Sets property_flag to 1 on every sticker whose type is not 0. The error is ignored
            // so the remaining steps of the upgrade still run.
            try {
                dbInTransaction.execSQL("update " + TABLE_AIR_STICKER_EX + " set property_flag='" + 1 + "' where type!='0'");
            } catch (Exception e) {
            }
        }

        if (oldVersion < DATABASE_VERSION_15) {
            // Both helpers drop and re-create their tables, so any my-sticker or talk room setting
            // rows already stored are discarded.
            createMyStickerTable(dbInTransaction);
            createTalkRoomSettingTable(dbInTransaction);
            // Depends on the sticker and keyword tables that the version-14 block has just created
            // or extended.
            migrationStickerTableForV15(dbInTransaction);
        }

        if (oldVersion < DATABASE_VERSION_17) {
            // Drops and reseeds both emoticon tables from the emoticon asset.
            createEmoticonTable(dbInTransaction);
        }

        if (oldVersion < DATABASE_VERSION_18) {
            // Existing rows get '0', the same value insertStickerInfoToDB stores when an asset
            // entry has no ptime.
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_STICKER_EX, "ptime", "TEXT", "'0'");
        }

        if (oldVersion < DATABASE_VERSION_19) {
            migrationStickerTableForV19(dbInTransaction);
        }

        if (oldVersion < DATABASE_VERSION_20) {
            createHashableDataTable(dbInTransaction);
            createRandomChatMatchingTable(dbInTransaction);
        }

        // Runs on every real upgrade, whatever the starting version. The key columns are added
        // only when absent, because tables created by later helpers already have them, and the
        // tables no longer used are dropped; DROP IF EXISTS makes each drop a no-op on repeat
        // runs.
        if (oldVersion < newVersion) {
            // No default is given, so existing rows hold null here until doMigrationForPkKey fills
            // them in.
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_SPECIAL_NUMBER, "pk_key", "TEXT", null);
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_GROUP, "gpk_key", "TEXT", null);
            alterTableAddColumnIfNotExists(dbInTransaction, TABLE_AIR_BLOCK, "pk_key", "TEXT", null);

            dbInTransaction.execSQL("DROP TABLE IF EXISTS table_air_countrycode");

            dbInTransaction.execSQL("DROP TABLE IF EXISTS table_air_shortcut");

            dbInTransaction.execSQL("DROP TABLE IF EXISTS table_air_pc_only_user");

            dbInTransaction.execSQL("DROP TABLE IF EXISTS table_air_sticker_category");
            dbInTransaction.execSQL("DROP TABLE IF EXISTS table_air_sticker");
        }
    }

    /**
     * Rows are matched by seq, or by pn when seq is -1, when doMigrationForPkKey writes gpk_key.
     */
    private void createGroupTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_GROUP +
                                " (seq INTEGER, pn TEXT, name TEXT, need_photoupdate INTEGER, photo_uri TEXT, " +
                                "thumbnail BLOB, photo_localpath TEXT, gpk_key TEXT );");
    }

    private void createSpecialNumberTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_SPECIAL_NUMBER +
                                " (phoneNumber TEXT, title TEXT, status TEXT, thumbnailUrl TEXT, answerable INTEGER, " +
                                "protect INTEGER, inviteable INTEGER, thumbnail BLOB, pk_key TEXT );");

        // Seeds the special numbers from the bundled asset as soon as the table exists.
        initializeSpecialNumberTable(dbInTransaction);
    }

    private void createPushNotiBlockTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_PUSH_NOTI_BLOCK +
                                " (gpn TEXT );");
    }

    /**
     * Dropped first because the version-15 upgrade calls this as well, and CREATE TABLE would fail
     * if the table were already there.
     */
    private void createTalkRoomSettingTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_TALKROOM_SETTING);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_TALKROOM_SETTING +
                " (_id INTEGER PRIMARY KEY, referenceType TEXT, referenceKey TEXT, referenceValue TEXT );");
    }

    private void createBlockTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_BLOCK +
                                " (pn TEXT, pk_key TEXT );");
    }

    /**
     * Rebuilds the sticker and sticker pack tables, then the keyword table, and seeds all three.
     * Deleting a pack row fires the pack trigger, which removes that pack's stickers of any type
     * other than 0. Each of those deletes then fires the sticker trigger, which removes their
     * keyword rows, so a single pack delete clears all three tables for that pack.
     */
    private void createStickerExTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_STICKER_EX);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_STICKER_EX +
                                " (_id INTEGER PRIMARY KEY, orders INTEGER, content TEXT, image TEXT, type INTEGER, animation TEXT, pack TEXT, replyKeyword TEXT, downloadAt INTEGER DEFAULT 0, expireDate INTEGER DEFAULT 0, locale TEXT, property_flag INTEGER DEFAULT 0, ptime TEXT );");

        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_STICKER_PACK);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_STICKER_PACK +
                                " (_id INTEGER PRIMARY KEY, orders INTEGER DEFAULT 0, pack TEXT, status INTEGER DEFAULT 0, title TEXT, type TEXT, downloadAt INTEGER DEFAULT 0, expireDate INTEGER DEFAULT 0, listImage TEXT, icon BLOB, locale TEXT );");

        dbInTransaction.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_AIR_STICKER_PACK);
        dbInTransaction.execSQL("CREATE TRIGGER " + TRIGGER_AIR_STICKER_PACK + " " +
                                "BEFORE DELETE ON " + TABLE_AIR_STICKER_PACK + " " +
                                "BEGIN " +
                                "DELETE FROM " + TABLE_AIR_STICKER_EX + " " +
                                "WHERE type!=0 AND pack=old.pack; " +
                                "END;");

        // Must run after TABLE_AIR_STICKER_EX exists, because the keyword trigger is attached to
        // it, and before seeding, so keyword rows can be inserted during the import.
        createSickerKeywordTable(dbInTransaction);
        initializeStickerTable(dbInTransaction);
    }

    /**
     * Keyword rows point at stickers by image string rather than by id; deleting any sticker row
     * removes every keyword row with the same image.
     */
    private void createSickerKeywordTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_STICKER_KEYWORD);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_STICKER_KEYWORD +
                                " (_id INTEGER PRIMARY KEY, keyword TEXT, sticker_image TEXT);");

        dbInTransaction.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_AIR_STICKER);
        dbInTransaction.execSQL("CREATE TRIGGER " + TRIGGER_AIR_STICKER + " " +
                                "BEFORE DELETE ON " + TABLE_AIR_STICKER_EX + " " +
                                "BEGIN " +
                                "DELETE FROM " + TABLE_AIR_STICKER_KEYWORD + " " +
                                "WHERE sticker_image=old.image; " +
                                "END;");
    }

    /**
     * Mirrors the sticker layout for my-stickers: deleting a pack row removes its stickers by
     * packId, and deleting a sticker removes its keywords by image. Unlike the sticker tables,
     * nothing is seeded here.
     */
    private void createMyStickerTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_MYSTICKER);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_MYSTICKER +
                                " (_id INTEGER PRIMARY KEY, orders INTEGER, content TEXT, image TEXT, type INTEGER, pack TEXT, count INTEGER, downloadable INTEGER );");

        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_MYSTICKER_PACK);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_MYSTICKER_PACK +
                                " (_id INTEGER PRIMARY KEY, orders INTEGER DEFAULT 0, packId TEXT, packName TEXT, type TEXT, listImage TEXT, icon TEXT, count INTEGER );");

        dbInTransaction.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_AIR_MYSTICKER_PACK);
        dbInTransaction.execSQL("CREATE TRIGGER " + TRIGGER_AIR_MYSTICKER_PACK + " " +
                                "BEFORE DELETE ON " + TABLE_AIR_MYSTICKER_PACK + " " +
                                "BEGIN " +
                                "DELETE FROM " + TABLE_AIR_MYSTICKER + " " +
                                "WHERE pack=old.packId; " +
                                "END;");

        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_MYSTICKER_KEYWORD);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_MYSTICKER_KEYWORD +
                                " (_id INTEGER PRIMARY KEY, keyword TEXT, sticker_image TEXT);");

        dbInTransaction.execSQL("DROP TRIGGER IF EXISTS " + TRIGGER_AIR_MYSTICKER);
        dbInTransaction.execSQL("CREATE TRIGGER " + TRIGGER_AIR_MYSTICKER + " " +
                                "BEFORE DELETE ON " + TABLE_AIR_MYSTICKER + " " +
                                "BEGIN " +
                                "DELETE FROM " + TABLE_AIR_MYSTICKER_KEYWORD + " " +
                                "WHERE sticker_image=old.image; " +
                                "END;");
    }

    /**
     * Both tables are filled from the same emoticon asset, the pack list first and then the
     * emoticons.
     */
    private void createEmoticonTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_EMOTICON_PACK);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_EMOTICON_PACK +
                                " (_id INTEGER PRIMARY KEY, pack TEXT, image TEXT );");

        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_EMOTICON);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_EMOTICON +
                                " (_id INTEGER PRIMARY KEY, pack TEXT, image TEXT, ko TEXT, en TEXT, de TEXT, id TEXT );");

        initializeEmoticonPackTable(dbInTransaction);
        initializeEmoticonTable(dbInTransaction);
    }

    /**
     * Always drops the table first, so it also serves as the fallback rebuild when
     * updateCharconTable throws.
     */
    private void createCharconTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_CHARCON);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_CHARCON +
                                " (_id INTEGER PRIMARY KEY, content TEXT, type INTEGER);");

        initializeCharconTable(dbInTransaction);
    }

    /**
     * Saves the user-added charcons, those with type 1, then reseeds the table, which deletes
     * every row, and inserts the saved ones again. If the query fails, the saved list stays empty
     * and those charcons are lost.
     */
    private void updateCharconTable(SQLiteDatabase dbInTransaction) {

        ArrayList<AirCharcon> customCharcon = new ArrayList<AirCharcon>();

        Cursor cursor = null;
        try {
            cursor = dbInTransaction.query(TABLE_AIR_CHARCON, AirCharconDao.ALL_COLUMNS, "type=?", new String[]{String.valueOf(1)}, null, null, null);
            while (cursor.moveToNext()) {
                customCharcon.add(AirCharconDao.getAirCharconFromCursor(cursor));
            }
        } catch (SQLiteException e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // This transaction is nested inside the upgrade's own transaction, so nothing is committed
        // until the outer one ends. If an insert throws, control jumps to onUpgrade's catch
        // without ending this inner transaction.
        dbInTransaction.beginTransaction();

        initializeCharconTable(dbInTransaction);

        int size = customCharcon.size();
        for (int idx = 0; idx < size; idx++) {
            // Inserted after the reseeded defaults, so the custom charcons come after them in
            // insertion order.
            dbInTransaction.insert(TABLE_AIR_CHARCON, null, AirCharconDao.buildContentValues(customCharcon.get(idx)));
        }

        dbInTransaction.setTransactionSuccessful();
        dbInTransaction.endTransaction();
    }

    /**
     * initializeThemeTable has an empty body, so the theme table starts with no rows.
     */
    private void createThemeTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_THEME +
                                " (position INTEGER, themeName TEXT, themeDate TEXT, themeState INTEGER );");

        initializeThemeTable(dbInTransaction);
    }

    private void createHashableDataTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_HASHABLE_DATA);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_HASHABLE_DATA +
                                " (key TEXT, sub_key TEXT, server_hash TEXT, local_hash TEXT, value TEXT );");
    }

    /**
     * pkkey is UNIQUE, so a plain insert of a user who is already stored fails unless the caller
     * picks a conflict strategy.
     */
    private void createRandomChatMatchingTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.execSQL("DROP TABLE IF EXISTS " + TABLE_AIR_RANDOM_CHAT_USER);
        dbInTransaction.execSQL("CREATE TABLE " + TABLE_AIR_RANDOM_CHAT_USER +
                                " (pkkey TEXT UNIQUE, name INTEGER, age INTEGER, birth_year INTEGER, isMale INTEGER, introduction TEXT, latitude REAL, logitude REAL, photos TEXT," +
                                " mainPhoto TEXT, distance TEXT, match_date TEXT, isRead INTEGER DEFAULT 0);");
    }

    /**
     * Errors are ignored so that the rest of the upgrade still runs.
     */
    private void removeAllThumbnail(SQLiteDatabase dbInTransaction) {
        try {
            dbInTransaction.execSQL("UPDATE " + AirSqliteHelper.TABLE_AIR_GROUP + " SET thumbnail=null");
            dbInTransaction.execSQL("UPDATE " + AirSqliteHelper.TABLE_AIR_SPECIAL_NUMBER + " SET thumbnail=null");
        } catch (SQLException e) {
        }
    }

    /**
     * A missing asset, a parse failure or an empty list leaves the table empty; a failure partway
     * through keeps the rows already inserted.
     */
    private void initializeSpecialNumberTable(SQLiteDatabase dbInTransaction) {
        try {
            String content = FileUtils.readAssetFile(mContext, "AirSpecialNumberDao.json");
            ArrayList<AirSpecialNumber> list = UserDao.buildSpecialNumberList(content);

            if (list != null && list.size() > 0) {
                for (int i = 0; i < list.size(); i++) {
                    dbInTransaction.insert(TABLE_AIR_SPECIAL_NUMBER, null, AirSpecialNumberDao.buildContentValues(list.get(i)));
                }
            }
        } catch (Exception e) {
        }
    }

    private void initializeThemeTable(SQLiteDatabase dbInTransaction) {

    }

    /**
     * Deletes the keywords first, then the stickers, then the packs, so the tables are empty
     * before the full asset import. It uses the handle it is given and starts no transaction of
     * its own.
     */
    public void initializeStickerTable(SQLiteDatabase dbInTransaction) {
        String content = FileUtils.readAssetFile(mContext, "AirStickerDao.json");
        dbInTransaction.delete(TABLE_AIR_STICKER_KEYWORD, null, null);
        dbInTransaction.delete(TABLE_AIR_STICKER_EX, null, null);
        dbInTransaction.delete(TABLE_AIR_STICKER_PACK, null, null);

        insertStickerInfoToDB(dbInTransaction, content);
    }

    // Re-inserts the listed packs from the bundled asset, keeping their existing order if found.
    public void migrationStickerTableForV19(SQLiteDatabase dbInTransaction) {
        // updateOrderList holds, at the same index, the orders value each listed pack is
        // re-inserted with.
        String[] updatePackList = new String[] { "ariel", "abbie" };
        int[] updateOrderList = new int[updatePackList.length];

        String content = FileUtils.readAssetFile(mContext, "AirStickerDao.json");

        Cursor packCursor = null;
        try {
            // Reads only the packs that match the current locale filter, lowest orders first.
            packCursor = dbInTransaction.query(TABLE_AIR_STICKER_PACK, new String[] { "pack", "orders" }, AirStickerManager.getCurrentLocaleForQuery(), null, null, null, "orders ASC", null);

            // The defaults place the refreshed packs just before the lowest stored pack. Example:
            // with a lowest orders of 0 and two listed packs, they default to -2 and -1.
            if (packCursor.moveToNext()) {
                int minOrders = packCursor.getInt(1) - updatePackList.length;
                int size = updatePackList.length;
                for (int i = 0; i < size; i++) {
                    updateOrderList[i] = minOrders + i;
                }

                // A later row whose pack name matches replaces that pack's default with its stored
                // orders value, so it keeps its position.
                while (packCursor.moveToNext()) {
                    int orders = packCursor.getInt(1);
                    for (int i = 0; i < size; i++) {
                        if (ValidationUtils.isSame(updatePackList[i], packCursor.getString(0))) {
                            updateOrderList[i] = orders;
                        }
                    }
                }
            }
        } catch (Exception e) {

        } finally {
            if (packCursor != null) {
                packCursor.close();
            }
        }

        // Builds an IN filter from the list, so the same packs are removed from both tables before
        // they are re-inserted.
        StringBuffer buffer = new StringBuffer("pack in (");
        for (int i = 0; i < updatePackList.length; i++) {
            if (i != 0) { buffer.append(", "); }
            buffer.append("'").append(updatePackList[i]).append("'");
        }
        buffer.append(")");

        // Deleting the pack rows fires the pack trigger, and deleting the sticker rows fires the
        // keyword trigger, so the old keywords of these packs are removed as well.
        dbInTransaction.execSQL("delete from " + TABLE_AIR_STICKER_PACK + " where " + buffer);
        dbInTransaction.execSQL("delete from " + TABLE_AIR_STICKER_EX + " where " + buffer);

        // Only asset entries whose pack is in the list are inserted, with the orders values worked
        // out above.
        insertStickerInfoToDB(dbInTransaction, content, updatePackList, updateOrderList);

    }

    /**
     * Imports every sticker and pack in the asset; pack orders come from their index in the array.
     */
    private void insertStickerInfoToDB(SQLiteDatabase dbInTransaction, String content) {
        insertStickerInfoToDB(dbInTransaction, content, null, null);
    }

    /**
     * Each stickers entry becomes one sticker row plus one keyword row per comma-separated
     * keyword, and each stickerPackList entry becomes a pack row whose icon bytes are read from
     * assets. When updatePackList is given, entries for other packs are skipped and pack orders
     * come from updatePackOrderList at the matching index. Any exception or error stops the import
     * silently and keeps the rows already written.
     */
    private void insertStickerInfoToDB(SQLiteDatabase dbInTransaction, String content, String[] updatePackList, int[] updatePackOrderList) {
        try {
            if (content != null) {
                JSONObject responseJSONObject = new JSONObject(content);
                JSONObject unitJSONObject;

                JSONArray responseJSONArray = JsonUtil.getJSONArray(responseJSONObject, "stickers");

                // One object is reused for every row; each field set below is overwritten for each
                // entry before buildContentValues reads it.
                AirSticker sticker = new AirSticker();
                boolean needInsert = false;
                String pack;

                for (int i = 0; i < responseJSONArray.length(); i++) {
                    unitJSONObject = responseJSONArray.getJSONObject(i);

                    pack = JsonUtil.getString(unitJSONObject, "pack");

                    if (updatePackList != null) {
                        needInsert = false;
                        for (String packName : updatePackList) {
                            needInsert = false;

                            if (ValidationUtils.isSame(pack, packName)) {
                                needInsert = true;
                                break;
                            }
                        }

                        if (!needInsert) { continue; }
                    }

                    // A sticker's orders is its index in the whole array, skipped entries
                    // included, so a filtered run gives a sticker the same number a full import
                    // would.
                    sticker.setOrders(i);
                    sticker.setContent(JsonUtil.getString(unitJSONObject, "content"));
                    sticker.setImage(JsonUtil.getString(unitJSONObject, "image"));
                    sticker.setType(AirSticker.TYPE.BASIC);
                    sticker.setAnimation(JsonUtil.getString(unitJSONObject, "animation"));
                    sticker.setPack(pack);
                    sticker.setReplyKeyword(JsonUtil.optString(unitJSONObject, "replyKeyword", ""));
                    sticker.setLocale(JsonUtil.optString(unitJSONObject, "locale", ""));
                    sticker.setPtime(JsonUtil.optString(unitJSONObject, "ptime", "0"));

                    dbInTransaction.insert(TABLE_AIR_STICKER_EX, null, AirStickerDao.buildContentValues(sticker));

                    String keyword = JsonUtil.optString(unitJSONObject, "keyword", "");
                    // Example: a keyword value of "a,b" yields two keyword rows, both pointing at
                    // this sticker's image.
                    if (!ValidationUtils.isEmpty(keyword)) {
                        String[] keywordList = keyword.split(",");
                        for (String key : keywordList) {
                            dbInTransaction.insert(AirSqliteHelper.TABLE_AIR_STICKER_KEYWORD, null, AirStickerDao.Keyword.buildContentValues(sticker.getImage(), key));
                        }
                    }

                    // AirStickerManager picks the localized keyword string out of keywordGlobal,
                    // and its comma-separated parts are added as further keyword rows.
                    String globalKeywordContent = JsonUtil.optString(unitJSONObject,"keywordGlobal", null);
                    if (!ValidationUtils.isEmpty(globalKeywordContent)) {
                        String globalKeyword = AirStickerManager.getSelectedGlobalKeyword(globalKeywordContent);

                        if (!ValidationUtils.isEmpty(globalKeyword)) {
                            String[] keywordList = globalKeyword.split(",");
                            for (String key : keywordList) {
                                dbInTransaction.insert(AirSqliteHelper.TABLE_AIR_STICKER_KEYWORD, null, AirStickerDao.Keyword.buildContentValues(sticker.getImage(), key));
                            }
                        }
                    }
                }

                responseJSONArray = JsonUtil.getJSONArray(responseJSONObject, "stickerPackList");

                AirStickerPack stickerPack = new AirStickerPack();

                int size = responseJSONArray.length();
                for (int i = 0; i < size; i++) {

                    unitJSONObject = responseJSONArray.getJSONObject(i);
                    pack = JsonUtil.getString(unitJSONObject, "pack");

                    if (updatePackList != null) {
                        needInsert = false;
                        for (int index = 0; index < updatePackList.length; index++) {
                            needInsert = false;

                            if (ValidationUtils.isSame(pack, updatePackList[index])) {
                                needInsert = true;
                                // Takes the orders value computed for this pack by
                                // migrationStickerTableForV19.
                                stickerPack.setOrders(updatePackOrderList[index]);
                                break;
                            }
                        }

                        if (!needInsert) { continue; }
                    } else {
                        // In a full import, packs are ordered by their position in
                        // stickerPackList.
                        stickerPack.setOrders(i);
                    }

                    stickerPack.setTitle(JsonUtil.getString(unitJSONObject, "title"));
                    stickerPack.setPack(pack);
                    stickerPack.setType(JsonUtil.getString(unitJSONObject, "type"));
                    stickerPack.setStatus(JsonUtil.getInt(unitJSONObject, "status"));
                    stickerPack.setListImage(JsonUtil.getString(unitJSONObject, "listImage"));
                    stickerPack.setLocale(JsonUtil.optString(unitJSONObject, "locale", ""));

                    String imagePath = JsonUtil.getString(unitJSONObject, "icon");

                    // The icon value is an asset path, and the stream is read for the length
                    // available() reports and stored in the BLOB icon column.
                    InputStream is = mContext.getAssets().open(imagePath);
                    stickerPack.setIcon(FileUtils.readBytes(is, is.available()));

                    dbInTransaction.insert(TABLE_AIR_STICKER_PACK, null, AirStickerDao.buildContentValues(stickerPack));
                }
            }
        } catch (Exception|Error e) {
        }
    }

    /**
     * Deletes keywords, then stickers, then packs; unlike the sticker reset, nothing is seeded
     * afterwards.
     */
    public void initializeMyStickerTable(SQLiteDatabase dbInTransaction) {
        dbInTransaction.delete(TABLE_AIR_MYSTICKER_KEYWORD, null, null);
        dbInTransaction.delete(TABLE_AIR_MYSTICKER, null, null);
        dbInTransaction.delete(TABLE_AIR_MYSTICKER_PACK, null, null);
    }

    /**
     * Adds localized keyword rows for the stickers already stored. Each sticker's image is looked
     * up in the stickerLangInfo object of the migration asset, and the selected keywords are split
     * on commas and inserted. Stickers with no entry get nothing, and any failure stops the pass
     * silently.
     */
    private void migrationStickerTableForV15(SQLiteDatabase dbInTransaction) {

        try {
            String content = FileUtils.readAssetFile(mContext, "AirStickerMultiLangMigrationInfo.json");
            JSONObject responseJSONObject = JsonUtil.getJSONObject(content, "stickerLangInfo");

            ArrayList<AirSticker> prevStickerList = new ArrayList<AirSticker>();
            Cursor cursor = null;
            try {
                cursor = dbInTransaction.query(TABLE_AIR_STICKER_EX, AirStickerDao.ALL_COLUMNS, null, null, null, null, "orders ASC", null);
                while (cursor.moveToNext()) {
                    prevStickerList.add(AirStickerDao.getAirStickerFromCursor(cursor));
                }
            } catch (Exception e) {
                // Rethrown so that the outer catch ends the whole pass rather than adding keywords
                // for a partial list.
                throw e;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            String globalKeywords;
            String globalKeyword;
            for (AirSticker prevSticker : prevStickerList) {
                globalKeywords = JsonUtil.optString(responseJSONObject, prevSticker.getImage(), "");
                if (!ValidationUtils.isEmpty(globalKeywords)) {
                    globalKeyword = AirStickerManager.getSelectedGlobalKeyword(globalKeywords);

                    if (!ValidationUtils.isEmpty(globalKeyword)) {
                        String[] keywords = globalKeyword.split(",");
                        for (String keyword : keywords) {
                            dbInTransaction.insert(AirSqliteHelper.TABLE_AIR_STICKER_KEYWORD, null, AirStickerDao.Keyword.buildContentValues(prevSticker.getImage(), keyword));
                        }
                    }
                }
            }
        } catch (Exception|Error e) { }
    }

    /**
     * Inserts the asset packs that the database lacks. A pack counts as present only when both its
     * pack name and its locale match a stored row. Missing packs are placed before the lowest
     * stored orders value.
     */
    private void migrationStickerTableForV14(SQLiteDatabase dbInTransaction) {

        try {
            String content = FileUtils.readAssetFile(mContext, "AirStickerDao.json");
            JSONObject responseJSONObject = new JSONObject(content);
            JSONObject unitJSONObject;

            JSONArray responseJSONArray = JsonUtil.getJSONArray(responseJSONObject, "stickerPackList");

            AirStickerPack stickerPack = new AirStickerPack();

            ArrayList<AirStickerPack> prevStickerPackList = new ArrayList<AirStickerPack>();
            Cursor packCursor = null;
            try {
                packCursor = dbInTransaction.query(TABLE_AIR_STICKER_PACK, AirStickerDao.STICKER_PACK_ALL_COLUMNS, null, null, null, null, "orders ASC", null);
                while (packCursor.moveToNext()) {
                    prevStickerPackList.add(AirStickerDao.getAirStickerPackFromCursor(packCursor));
                }
            } catch (Exception e) {

            } finally {
                if (packCursor != null) {
                    packCursor.close();
                }
            }

            int orders = 0;
            if (prevStickerPackList.size() > 0) {
                // The rows were read in ascending orders, so the first one holds the minimum; with
                // no rows, numbering counts down from 0.
                orders = prevStickerPackList.get(0).getOrders();
            }

            boolean isExist;
            // The asset list is walked from its end and orders is decremented before each insert,
            // so the inserted packs keep the asset's relative order. Example: a lowest stored
            // orders of 0 and missing packs A then B give B -1 and A -2.
            for (int i = responseJSONArray.length() - 1; i >= 0; i--) {
                unitJSONObject = responseJSONArray.getJSONObject(i);

                stickerPack.setPack(JsonUtil.getString(unitJSONObject, "pack"));
                stickerPack.setLocale(JsonUtil.optString(unitJSONObject, "locale", ""));

                isExist = false;
                for (AirStickerPack prevPack : prevStickerPackList) {
                    if (ValidationUtils.isSame(prevPack.getPack(), stickerPack.getPack()) && ValidationUtils.isSame(prevPack.getLocale(), stickerPack.getLocale())) {
                        isExist = true;
                        break;
                    }
                }

                if (!isExist) {
                    stickerPack.setOrders(--orders);
                    stickerPack.setTitle(JsonUtil.getString(unitJSONObject, "title"));
                    stickerPack.setType(JsonUtil.getString(unitJSONObject, "type"));
                    stickerPack.setStatus(JsonUtil.getInt(unitJSONObject, "status"));
                    stickerPack.setListImage(JsonUtil.getString(unitJSONObject, "listImage"));

                    String imagePath = JsonUtil.getString(unitJSONObject, "icon");

                    InputStream is = mContext.getAssets().open(imagePath);
                    stickerPack.setIcon(FileUtils.readBytes(is, is.available()));

                    dbInTransaction.insert(TABLE_AIR_STICKER_PACK, null, AirStickerDao.buildContentValues(stickerPack));
                }
            }
        } catch (Exception|Error e) { }
    }

    /**
     * Moves stickers from the old table_air_sticker into the new sticker tables. It reads the old
     * rows that have a non-empty theme, have not expired, and whose type is neither 2 nor 0. These
     * are matched against the packs described in the migration asset, and any leftovers are filed
     * under a catch-all _etc pack. Every migrated sticker and pack gets the /KR/ locale.
     */
    private void migrationStickerTableForV13(SQLiteDatabase dbInTransaction) {

        try {
            AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
            // Clears the last downloaded sticker theme values kept in preferences before
            // migrating.
            preferenceManager.setLastDownloadedStickerTheme("");
            preferenceManager.setLastDownloadedStickerThemeName("");

            final String[] OLD_ALL_COLUMNS = {
                    "orders",
                    "content",
                    "image",
                    "type",
                    "animation",
                    "theme",
                    "downloadAt",
                    "expireDate" };

            ArrayList<AirSticker> prevStickerList = new ArrayList<AirSticker>();
            Cursor cursor = null;
            try {
                // An expireDate of 0 means no expiry; any other value must lie after the current
                // time for the row to be kept.
                cursor = dbInTransaction.query("table_air_sticker", OLD_ALL_COLUMNS, "type NOT IN (?,?) AND theme != \"\" AND (expireDate=0 OR expireDate>?)", new String[] { String.valueOf(2), String.valueOf(0), String.valueOf(System.currentTimeMillis()) }, null, null, null, null);
                AirSticker sticker;
                while (cursor.moveToNext()) {
                    sticker = new AirSticker();
                    sticker.setOrders(cursor.getInt(0));
                    sticker.setContent(cursor.getString(1));
                    sticker.setImage(cursor.getString(2));
                    sticker.setType(cursor.getInt(3));
                    sticker.setAnimation(cursor.getString(4));
                    sticker.setPack(cursor.getString(5));
                    sticker.setDownloadAt(cursor.getLong(6));
                    sticker.setExpireDate(cursor.getLong(7));

                    prevStickerList.add(sticker);
                }
            } catch (Exception e) {
                // Rethrown so that a failed read ends the migration through the outer catch rather
                // than continuing with a partial list.
                throw e;
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

            // With nothing to carry over, the new tables keep only the content seeded from the
            // sticker asset.
            if (prevStickerList == null || prevStickerList.size() <= 0) {
                return;
            }

            ArrayList<AirSticker> migrationStickerList = new ArrayList<AirSticker>();
            ArrayList<AirStickerPack> migrationStickerPackList = new ArrayList<AirStickerPack>();

            String content = FileUtils.readAssetFile(mContext, "AirStickerMigrationInfo.json");
            JSONObject responseJSONObject = new JSONObject(content);
            JSONArray responseJSONArray = JsonUtil.getJSONArray(responseJSONObject, "stickers");

            String stickerPackData;

            StickerPackInfo packInfo;
            AirStickerPack stickerPack;
            String imagePath;
            InputStream is;
            ArrayList<AirSticker> stickers;

            boolean isExist;
            // Each element of the stickers array is a JSON string for one pack; it is parsed into
            // pack info and the list of that pack's stickers.
            for (int index = 0; index < responseJSONArray.length(); index++) {

                stickerPackData = responseJSONArray.getString(index);

                packInfo = AirStickerDownloadManager.getPackInfoByJSONObject(JsonUtil.getJSONObject(stickerPackData, "packInfo"));
                stickers = AirStickerDownloadManager.parseStickerInfo(packInfo, stickerPackData);

                isExist = false;
                for (AirSticker sticker : stickers) {
                    // contains and remove rely on AirSticker.equals. The asset's copy of the
                    // sticker is the one migrated, and the matching old row is taken out of the
                    // list, so it cannot be matched again by a later pack and does not end up in
                    // _etc.
                    if (prevStickerList.contains(sticker)) {
                        sticker.setLocale("/KR/");
                        migrationStickerList.add(sticker);

                        prevStickerList.remove(sticker);

                        isExist = true;
                    }
                }

                // A pack row is built only if at least one of its stickers matched an old row.
                if (isExist) {
                    imagePath = packInfo.getIconImage();
                    stickerPack = packInfo.generateStickerPackForDB();

                    is = mContext.getAssets().open(imagePath);
                    stickerPack.setIcon(FileUtils.readBytes(is, is.available()));
                    stickerPack.setLocale("/KR/");

                    migrationStickerPackList.add(stickerPack);
                }
            }

            // Old stickers that match no asset pack keep their own fields but move to the _etc
            // pack, which gets a title from resources, type N and a bundled icon.
            if (prevStickerList.size() > 0) {
                for (AirSticker sticker : prevStickerList) {
                    sticker.setPack("_etc");
                    sticker.setLocale("/KR/");
                    migrationStickerList.add(sticker);
                }

                stickerPack = new AirStickerPack();
                stickerPack.setPack("_etc");
                stickerPack.setStatus(AirStickerPack.STATUS.DEFAULT);
                stickerPack.setTitle(mContext.getString(R.string.etc_sticker_title));
                stickerPack.setType("N");
                stickerPack.setListImage("http://img.example/sticker/top_img/120_120_4.PNG");
                stickerPack.setLocale("/KR/");

                is = mContext.getAssets().open("sticker_pack/and_ico_sticker_4.png");
                stickerPack.setIcon(FileUtils.readBytes(is, is.available()));

                migrationStickerPackList.add(stickerPack);
            }

            ArrayList<AirStickerPack> prevStickerPackList = new ArrayList<AirStickerPack>();
            Cursor packCursor = null;
            try {
                packCursor = dbInTransaction.query(TABLE_AIR_STICKER_PACK, AirStickerDao.STICKER_PACK_ALL_COLUMNS, null, null, null, null, null, null);
                while (packCursor.moveToNext()) {
                    prevStickerPackList.add(AirStickerDao.getAirStickerPackFromCursor(packCursor));
                }
            } catch (Exception e) {

            } finally {
                if (packCursor != null) {
                    packCursor.close();
                }
            }

            // New packs are numbered after the rows already stored. Example: with 3 stored packs,
            // the first new pack gets orders 3 and the next one 4.
            int defaultOrderSize = prevStickerPackList.size();
            boolean isContains;
            for (AirStickerPack mStickerPack : migrationStickerPackList) {

                isContains = false;
                for (AirStickerPack prevStickerPack : prevStickerPackList) {
                    // A pack already stored, as judged by AirStickerPack.equals, keeps its orders
                    // value and has its other columns overwritten, matched by pack name.
                    if (prevStickerPack.equals(mStickerPack)) {
                        mStickerPack.setOrders(prevStickerPack.getOrders());

                        dbInTransaction.update(TABLE_AIR_STICKER_PACK,
                                AirStickerDao.buildContentValues(mStickerPack),
                                "pack=?",
                                new String[] { mStickerPack.getPack() });

                        isContains = true;
                        break;
                    }
                }

                if (!isContains) {
                    mStickerPack.setOrders(defaultOrderSize++);
                    dbInTransaction.insert(TABLE_AIR_STICKER_PACK, null, AirStickerDao.buildContentValues(mStickerPack));
                }
            }

            String keyword;
            String stickerImage;

            // The migrated stickers and their comma-separated keywords are inserted last, after
            // every pack row is in place.
            for (AirSticker sticker : migrationStickerList) {
                dbInTransaction.insert(TABLE_AIR_STICKER_EX, null, AirStickerDao.buildContentValues(sticker));

                keyword = sticker.getKeyword();
                stickerImage = sticker.getImage();

                if (!ValidationUtils.isEmpty(keyword)) {
                    String[] keywordList = keyword.split(",");
                    for (String key : keywordList) {
                        dbInTransaction.insert(AirSqliteHelper.TABLE_AIR_STICKER_KEYWORD, null, AirStickerDao.Keyword.buildContentValues(stickerImage, key));
                    }
                }
            }
        } catch (Exception|Error e) { }
    }

    /**
     * Clears the table and inserts one row per emoticonPackList entry, reusing one object; a
     * failure keeps the rows inserted so far.
     */
    private void initializeEmoticonPackTable(SQLiteDatabase dbInTransaction) {
        try {
            JSONArray responseJSONArray = JsonUtil.getJSONArray(FileUtils.readAssetFile(mContext, "AirEmoticonDao.json"), "emoticonPackList");

            AirEmoticonPack pack = new AirEmoticonPack();
            JSONObject unitJSONObject;

            dbInTransaction.delete(TABLE_AIR_EMOTICON_PACK, null, null);

            int size = responseJSONArray.length();
            for (int i = 0; i < size; i++) {
                unitJSONObject = responseJSONArray.getJSONObject(i);

                pack.setPack(JsonUtil.getString(unitJSONObject, "pack"));
                pack.setImage(JsonUtil.getString(unitJSONObject, "image"));

                dbInTransaction.insert(TABLE_AIR_EMOTICON_PACK, null, AirEmoticonDao.buildContentValues(pack));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Same pattern for the emoticons array. Each row stores the ko, en, de and id texts, and the
     * id value is passed through setIn.
     */
    private void initializeEmoticonTable(SQLiteDatabase dbInTransaction) {
        try {
            JSONArray responseJSONArray = JsonUtil.getJSONArray(FileUtils.readAssetFile(mContext, "AirEmoticonDao.json"), "emoticons");

            AirEmoticon emoticon = new AirEmoticon();
            JSONObject unitJSONObject;

            dbInTransaction.delete(TABLE_AIR_EMOTICON, null, null);

            int size = responseJSONArray.length();
            for (int i = 0; i < size; i++) {
                unitJSONObject = responseJSONArray.getJSONObject(i);

                emoticon.setPack(JsonUtil.getString(unitJSONObject, "pack"));
                emoticon.setImage(JsonUtil.getString(unitJSONObject, "image"));
                emoticon.setKo(JsonUtil.getString(unitJSONObject, "ko"));
                emoticon.setEn(JsonUtil.getString(unitJSONObject, "en"));
                emoticon.setDe(JsonUtil.getString(unitJSONObject, "de"));
                emoticon.setIn(JsonUtil.getString(unitJSONObject, "id"));

                dbInTransaction.insert(TABLE_AIR_EMOTICON, null, AirEmoticonDao.buildContentValues(emoticon));
            }
        } catch (Exception e) {
        }
    }

    /**
     * Clears the table, then inserts the asset charcons from last to first, so they are written in
     * reverse asset order. A failure keeps the rows inserted so far.
     */
    private void initializeCharconTable(SQLiteDatabase dbInTransaction) {
        try {
            JSONArray responseJSONArray = JsonUtil.getJSONArray(FileUtils.readAssetFile(mContext, "AirCharconDao.json"), "charcons");

            AirCharcon charcon = new AirCharcon(0);
            dbInTransaction.delete(TABLE_AIR_CHARCON, null, null);

            JSONObject unitJSONObject;
            for (int i = responseJSONArray.length() - 1; i >= 0; i--) {
                unitJSONObject = responseJSONArray.getJSONObject(i);

                charcon.setContent(JsonUtil.getString(unitJSONObject, "content"));
                dbInTransaction.insert(TABLE_AIR_CHARCON, null, AirCharconDao.buildContentValues(charcon));
            }
        } catch (Exception e) {
           
        }
    }

    /**
     * Opening here may run onCreate or onUpgrade first. Any failure is rethrown to the caller
     * after the cursor has been closed.
     */
    public ArrayList<AirSpecialNumber> selectAllSpecialNumberTable() throws Exception {
        ArrayList<AirSpecialNumber> result = new ArrayList<AirSpecialNumber>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            cursor = database.query(TABLE_AIR_SPECIAL_NUMBER, AirSpecialNumberDao.ALL_COLUMNS,
                    null, null, null, null, null);
            while (cursor.moveToNext()) {
                AirSpecialNumber specialNumber = AirSpecialNumberDao.getAirSpecialNumberFromCursor(cursor);
                result.add(specialNumber);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same pattern as the special number read, over the group table.
     */
    public ArrayList<AirGroup> selectAllGroupTable() throws Exception {
        ArrayList<AirGroup> result = new ArrayList<AirGroup>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            cursor = database.query(TABLE_AIR_GROUP, AirGroupDao.ALL_COLUMNS, null, null, null, null, null);
            while (cursor.moveToNext()) {
                AirGroup group = AirGroupDao.getAirGroupFromCursor(cursor);
                result.add(group);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Same pattern again, over the block table.
     */
    public ArrayList<AirBlock> selectAllBlockTable() throws Exception {
        ArrayList<AirBlock> result = new ArrayList<AirBlock>();
        Cursor cursor = null;
        try {
            SQLiteDatabase database = getReadableDatabase();
            cursor = database.query(TABLE_AIR_BLOCK, AirBlockDao.ALL_COLUMNS, null, null, null, null, null);
            while (cursor.moveToNext()) {
                AirBlock block = AirBlockDao.getAirBlockFromCursor(cursor);
                result.add(block);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return result;
    }

    /**
     * Fills empty keys for the given special numbers, groups and blocks inside one transaction, so
     * either all the updates commit or none do. Each key is looked up in pkKeyMap by phone number,
     * with a prefixed number as the fallback. Progress is reported to migrationTask as three steps
     * of 5, the last one after the transaction has ended.
     */
    public void doMigrationForPkKey(DatabaseMigrationTask migrationTask,
            HashMap<String, String> pkKeyMap,
            ArrayList<AirSpecialNumber> specialNumberList,
            ArrayList<AirGroup> groupList,
            ArrayList<AirBlock> blockList) throws Exception {

        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            if(specialNumberList != null){
                // One ContentValues and one argument array are reused for every row; clear stops a
                // value from the previous row leaking into the next update.
                ContentValues contentValues = new ContentValues();
                String[] whereArgs = new String[1];
                for (AirSpecialNumber specialNumber : specialNumberList) {
                    // Only rows with no key yet are updated, so running this again does not
                    // overwrite keys already set. Example: a number missing from the map, such as
                    // 1588, gets PS_1588.
                    if (specialNumber != null && ValidationUtils.isEmpty(specialNumber.getPkKey())) {
                        contentValues.clear();
                        String pkKey = pkKeyMap.get(specialNumber.getPhoneNumber());
                        if (ValidationUtils.isEmpty(pkKey)) {
                            pkKey = "PS_" + specialNumber.getPhoneNumber();
                        }
                        contentValues.put("pk_key", pkKey);
                        whereArgs[0] = specialNumber.getPhoneNumber();
                        database.update(TABLE_AIR_SPECIAL_NUMBER, contentValues, "phoneNumber=?", whereArgs);
                    }
                }
            }
            migrationTask.updateProgressDialog(5);
            if(groupList != null){
                ContentValues contentValues = new ContentValues();
                String[] whereArgs = new String[1];
                for (AirGroup group : groupList) {
                    if (group != null) {
                        contentValues.clear();
                        // Only pns that ValidationUtils recognises as group talks are handled. The
                        // first character is dropped and the rest is split on commas into member
                        // numbers.
                        if (!ValidationUtils.isEmpty(group.getPn()) && ValidationUtils.isGroupTalk(group.getPn())) {
                            if (ValidationUtils.isEmpty(group.getGpkKey())) {
                                String[] groupMembers = group.getPn().substring(1).split(",");
                                String gpkKey = "";
                                String pkKey;
                                // Joins each member's key with commas, using PN_ plus the number
                                // for members missing from the map, then prefixes G and lets
                                // SortUtil order the result. Example: members a and b, where only
                                // a maps to k1, give "Gk1,PN_b" before sorting.
                                for (String groupPn : groupMembers) {
                                    pkKey = pkKeyMap.get(groupPn);
                                    if (ValidationUtils.isEmpty(pkKey)) {
                                        pkKey = "PN_" + groupPn;
                                    }
                                    if (!ValidationUtils.isEmpty(gpkKey)) {
                                        gpkKey += ",";
                                    }
                                    gpkKey += pkKey;
                                }
                                String sortedGpkKey = SortUtil.GpkKeySort("G" + gpkKey);

                                contentValues.put("gpk_key", sortedGpkKey);
                                // A seq of -1 cannot identify the row, so the group is matched by
                                // pn instead.
                                if (group.getSeq() == -1L) {
                                    whereArgs[0] = String.valueOf(group.getPn());
                                    database.update(TABLE_AIR_GROUP, contentValues, "pn=?", whereArgs);
                                } else {
                                    whereArgs[0] = String.valueOf(group.getSeq());
                                    database.update(TABLE_AIR_GROUP, contentValues, "seq=?", whereArgs);
                                }
                            }
                        }
                    }
                }
            }
            migrationTask.updateProgressDialog(5);
            if(blockList != null){
                ContentValues contentValues = new ContentValues();
                String[] whereArgs = new String[1];
                for (AirBlock block : blockList) {
                    if (block != null && ValidationUtils.isEmpty(block.getPkKey())) {
                        contentValues.clear();
                        String pkKey = pkKeyMap.get(block.getPn());
                        if (ValidationUtils.isEmpty(pkKey)) {
                            // Blocks use the same PS_ fallback as special numbers, keyed by the
                            // blocked pn.
                            pkKey = "PS_" + block.getPn();
                        }
                        contentValues.put("pk_key", pkKey);
                        whereArgs[0] = block.getPn();
                        database.update(TABLE_AIR_BLOCK, contentValues, "pn=?", whereArgs);
                    }
                }
            }

            database.setTransactionSuccessful();
        } catch (Exception e) {
            throw e;
        } finally {
            // Always ends the transaction; when an exception skipped the successful mark above,
            // every update made here is rolled back.
            database.endTransaction();
        }
        migrationTask.updateProgressDialog(5);
    }


    /**
     * Returns null instead of a handle that is closed or read-only, so callers only need one null
     * check.
     */
    public synchronized SQLiteDatabase getOnlyWritableDatabase() {
        SQLiteDatabase db = super.getWritableDatabase();
        if (db == null || !db.isOpen() || db.isReadOnly()) {
            db = null;
        }
        return db;
    }

    /**
     * Starts a transaction only when none is active on this thread. It returns null at once when
     * one is already active, and returns null after a 100 ms pause when no writable handle is
     * available or opening throws. A caller that gets null has no transaction to end or cancel.
     */
    public SQLiteDatabase beginTransaction() {
        try {
            SQLiteDatabase database = getOnlyWritableDatabase();
            if (database != null) {
                if (!database.inTransaction()) {
                    database.beginTransaction();
                    return database;
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
        }

        SystemClock.sleep(100);
        return null;
    }

    /**
     * Marks the transaction successful and commits it. A null handle, or one with no active
     * transaction, does nothing and returns true; false means the commit threw.
     */
    public boolean endTransaction(SQLiteDatabase database) {
        boolean result = true;
        try {
            if (database != null && database.inTransaction()) {
                database.setTransactionSuccessful();
                database.endTransaction();
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Ends without the successful mark, so the work done in the transaction is rolled back; any
     * error is ignored.
     */
    public void cancelTransaction(SQLiteDatabase database) {
        try {
            if (database != null && database.inTransaction()) {
                database.endTransaction();
            }
        } catch (Exception e) {

        }
    }

    /**
     * Adds the column only when a query of the table does not return it, so repeating an upgrade
     * step does not add it twice. If the query itself fails, the ALTER is still attempted and its
     * SQLException propagates.
     */
    private void alterTableAddColumnIfNotExists(SQLiteDatabase dbInTransaction, String tabName, String colName, String colDescrSql, String defaultValue) throws SQLException {
        Cursor cur = null;
        try {
            cur = dbInTransaction.query(tabName, null, null, null, null, null, null);
            if (cur != null) {
                int idx = cur.getColumnIndex(colName);
                if (idx >= 0) { return; }
            }
        } catch (Exception e) {

        } finally {
            if (cur != null) {
                cur.close();
            }
        }

        // defaultValue is pasted into the SQL as it stands, so text defaults must carry their own
        // quotes, as in "'/KR/'". A null or empty value adds the column with no DEFAULT clause.
        if (!ValidationUtils.isEmpty(defaultValue)) {
            dbInTransaction.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql + " default " + defaultValue);
        } else {
            dbInTransaction.execSQL("alter table " + tabName + " add column " + colName + " " + colDescrSql);
        }
    }
}
