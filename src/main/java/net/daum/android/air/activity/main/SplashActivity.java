/*
 * Shows the launch splash, checks and rebuilds the app's SQLite database files when a crash has
 * been recorded, runs the database migration, and then moves on to MainActivity. onStart either
 * starts DatabaseMigrationTask directly or first runs DBFileCrashCheckTask. A damaged file found
 * by the check opens MessagePopup, and its answer in onActivityResult either ends startup or runs
 * DBFileRecreateTask; a clean check and a finished recreate both start the migration. The tasks
 * share a bitmask of damaged files. dismissSplash posts STOPSPLASH to mSplashHandler, which opens
 * MainActivity after the static SPLASHTIME delay set in onCreate.
 */
package net.daum.android.air.activity.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.task.DatabaseMigrationTask;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirExceptionHandler;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.sqlite.AirSqliteHelper;
import net.daum.android.air.repository.sqlite.AirTalkSqliteHelper;
import net.daum.android.air.repository.sqlite.AirUserSqliteHelper;

public class SplashActivity extends BaseActivity {
    private static final String LOG_TAG = SplashActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";

    private Context mContext;

    private static final int STOPSPLASH = 0;

    // time in milliseconds the splash screen stays visible
    private static long SPLASHTIME = 500;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock();

        super.onCreate(savedInstanceState);

        AirCustomThemeManager.getInstance().loadCurrentTheme();

        mContext = this;

        // Set only when a custom splash image decodes; otherwise the default or theme splash below
        // is used.
        boolean bCustom = false;

        String splashFilepath = AirPreferenceManager.getInstance().getSplashImagePath();
        if (!ValidationUtils.isEmpty(splashFilepath)) {
			Bitmap splashBitmap = PhotoUtils.decodeFile(splashFilepath, null);
            if (splashBitmap != null) {
                // SPLASHTIME is static and so outlives a single launch. Each branch assigns it,
                // 1500 ms here and 500 ms below, so a custom splash from an earlier launch never
                // lengthens a later default one.
                SPLASHTIME = 1500;

                setContentView(R.layout.custom_splash);
                ((ImageView) findViewById(R.id.main_splashscreen)).setImageBitmap(splashBitmap);

                bCustom = true;

                findViewById(R.id.logo_layout).startAnimation(AnimationUtils.loadAnimation(this, R.anim.slide_up_in));
            }
        }

        if (!bCustom) {
            SPLASHTIME = 500;

            if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
                setContentView(R.layout.splash);
            } else {
                setContentView(R.layout.theme_splash);
                Drawable splash = this.getThemeDrawable(R.drawable.splash);
                ImageView splashView = (ImageView)this.findViewById(R.id.splash);
                
                if (splash != null && splashView != null) {
                	// Nine-patch splash drawables are set as the background so they stretch to the
                	// view; other drawables are set as the image.
                	if (splash instanceof NinePatchDrawable) {
                		splashView.setBackgroundDrawable(splash);
                	} else {
                		splashView.setImageDrawable(splash);
                	} 
                }
            }
        }

        setUsingLaunchManager(false);
    }

    @Override
    protected void onStart() {
        super.onStart();

        /** DB migration */
        if (!DatabaseMigrationTask.mIsOnMigration.get()) {
            // The shared flag is set before any task starts. A later onStart of this activity, for
            // example on returning from MessagePopup, therefore does not start a second check or
            // migration.
            DatabaseMigrationTask.mIsOnMigration.set(true);

            // A recorded database-file crash routes startup through DBFileCrashCheckTask first;
            // otherwise the migration begins at once.
            if (AirPreferenceManager.getInstance().getCrashLogDbFileCrashFlag()) {
                DBFileCrashCheckTask dbFileCrashCheck = new DBFileCrashCheckTask();
                dbFileCrashCheck.execute(new Void[] {});
            } else {
                new DatabaseMigrationTask(this).execute();
            }
        }
    }

    /**
     * With immediately set, the handler gets STOPSPLASH at once. Otherwise it gets it after
     * SPLASHTIME, which is 500 or 1500 ms depending on which splash onCreate chose.
     */
    public void dismissSplash(boolean immediately) {
        Message msg = new Message();
        msg.what = STOPSPLASH;
        if (immediately) {
            mSplashHandler.sendMessage(msg);

        }
        else
            mSplashHandler.sendMessageDelayed(msg, SPLASHTIME);
    }

    private Handler mSplashHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STOPSPLASH:
                    AirLaunchManager.getInstance().setCurrentTaskStateForLaunch(1);
                    if(AirPreferenceManager.getInstance().getPasswordLocked()){						
                        // With the password lock on, finish() runs before MainActivity starts. In
                        // the unlocked branch it runs after the transition has been set.
                        finish();
                        // The launching intent is reused with only its target class and flags
                        // changed, so its action and extras reach MainActivity.
                        Intent it = getIntent();
                        it.setClass(mContext, MainActivity.class);
                        // 불필요한 액티비티 제거한다.
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(it);
                        overridePendingTransition(R.anim.slide_left_to_zero,
                            R.anim.slide_left_from_zero);
                    }
                    else{
                        Intent it = getIntent();
                        it.setClass(mContext, MainActivity.class);
                        // 불필요한 액티비티 제거한다.
                        it.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(it);
                        overridePendingTransition(R.anim.slide_left_to_zero,
                            R.anim.slide_left_from_zero);
                        finish();
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    public final class DBFileCrashCheckTask extends AsyncTask<Void, Void, Void> {
        /**
         * Bit flags for the three DB files are message 1, user 2 and extra 16. Failures are OR-ed
         * together, so a bad message file and a bad extra file give 17.
         */
        public static final int DB_FILE_CRASH_NULL = 0;
        public static final int DB_FILE_CRASH_MESSAGE = 1;
        public static final int DB_FILE_CRASH_USER = 1 << 1;
        public static final int DB_FILE_CRASH_EXTRA = 1 << 4;

        private int dbCrashMask;

        @Override
        protected void onPreExecute() {
            beginBusy(R.string.migration_db_crash_db_checking);

            // Reset before each run so the mask reflects only this check.
            dbCrashMask = DB_FILE_CRASH_NULL;
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (!AirTalkSqliteHelper.checkDbFileEnable()) {
                dbCrashMask = dbCrashMask | DB_FILE_CRASH_MESSAGE;
            }
            if (!AirUserSqliteHelper.checkDbFileEnable()) {
                dbCrashMask = dbCrashMask | DB_FILE_CRASH_USER;
            }
            if (!AirSqliteHelper.checkDbFileEnable()) {
                dbCrashMask = dbCrashMask | DB_FILE_CRASH_EXTRA;
            }

            // The crash flag is cleared only when the message DB file passes. If that file failed,
            // the flag stays set until DBFileRecreateTask finishes recovery, so a restart before
            // then repeats the check.
            if ((dbCrashMask & DB_FILE_CRASH_MESSAGE) == 0) {
                AirPreferenceManager.getInstance().setCrashLogDbFileCrashFlag(false);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            endBusy();
            if (dbCrashMask != DB_FILE_CRASH_NULL) {
                Intent intent = new Intent(SplashActivity.this, MessagePopup.class);
                // The mask is passed to MessagePopup as DB_CRASH_MASK, and onActivityResult reads
                // it back from the result data under the same key.
                intent.putExtra("DB_CRASH_MASK", dbCrashMask);
                intent.putExtra("message_popup_title", getResources().getString(R.string.migration_db_crash_alert_title));
                String msg = getResources().getString(R.string.migration_db_crash_alert_message);
                msg += "\n\n";
                // The alert names only one file, with priority message, then user, then extra. For
                // mask 17 only the message DB text is shown, formatted with the recovery count of
                // 100.
                if ((dbCrashMask & DB_FILE_CRASH_MESSAGE) != 0) {                    
                    msg += getResources().getString(R.string.migration_db_crash_message_db, DBFileRecreateTask.MESSAGE_DB_CRASH_RECOVERY_COUNT);
                } else if ((dbCrashMask & DB_FILE_CRASH_USER) != 0) {
                    msg += getResources().getString(R.string.migration_db_crash_user_db);
                } else if ((dbCrashMask & DB_FILE_CRASH_EXTRA) != 0) {
                    msg += getResources().getString(R.string.migration_db_crash_extra_db);
                }
                intent.putExtra("message_popup_message", msg);

                // A damaged message DB gets button type 3 and other damage gets type 0.
                // onActivityResult stops startup only when a message DB crash comes back without
                // RESULT_OK.
                if ((dbCrashMask & DB_FILE_CRASH_MESSAGE) != 0) {
                    intent.putExtra("message_popup_buttontype", 3);
                } else {
                    intent.putExtra("message_popup_buttontype", 0);
                }

                // Request code 905 is matched in onActivityResult.
                startActivityForResult(intent, 905);

            } else {
                /** no crash: continue with database migration */
                new DatabaseMigrationTask(SplashActivity.this).execute();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case 905:
                // Without result data the mask stays 0. The recreate task below then rebuilds no
                // file but still reports the result and starts the migration.
                int dbCrashMask = DBFileCrashCheckTask.DB_FILE_CRASH_NULL;
                if (data != null)
                    dbCrashMask = data.getIntExtra("DB_CRASH_MASK", DBFileCrashCheckTask.DB_FILE_CRASH_NULL);
                // Declining recovery of a damaged message DB ends startup. The migration flag is
                // cleared first so the next onStart runs the check again, and the crash flag is
                // still set at that point.
                if ((dbCrashMask & DBFileCrashCheckTask.DB_FILE_CRASH_MESSAGE) != 0
                    && (resultCode != RESULT_OK)) {
                    DatabaseMigrationTask.mIsOnMigration.set(false);
                    finish();
                } else {
                    DBFileRecreateTask dbFileRecreate = new DBFileRecreateTask(dbCrashMask);
                    // Off the serial executor: the task waits for the recovery fetch, which runs there.
                    if (AirDeviceManager.getInstance().getSDKVersion() >= Build.VERSION_CODES.HONEYCOMB) {
                        dbFileRecreate.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[]{});
                    } else {
                        dbFileRecreate.execute(new Void[]{});
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Back is ignored here; this activity finishes only through mSplashHandler or
     * onActivityResult.
     */
    @Override
    public void onBackPressed() {
        // do nothing
    }	

    private final class DBFileRecreateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Number of messages fetched from the server to refill a recreated message DB; the same
         * number appears in the crash alert text.
         */
        public static final int MESSAGE_DB_CRASH_RECOVERY_COUNT = 100;

        private int dbCrashMask;

        public DBFileRecreateTask(int crashMask) {
            dbCrashMask = crashMask;
        }

        @Override
        protected void onPreExecute() {
            beginBusy(R.string.migration_db_crash_db_restoreing);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Each flagged file is recreated on its own, so mask 3 rebuilds the message and user
            // files and leaves the extra file alone.
            if ((dbCrashMask & DBFileCrashCheckTask.DB_FILE_CRASH_MESSAGE) != 0) {
                AirTalkSqliteHelper.recreateDbFile();
            }
            if ((dbCrashMask & DBFileCrashCheckTask.DB_FILE_CRASH_USER) != 0) {
                AirUserSqliteHelper.recreateDbFile();
            }
            if ((dbCrashMask & DBFileCrashCheckTask.DB_FILE_CRASH_EXTRA) != 0) {
                AirSqliteHelper.recreateDbFile();
            }

            if ((dbCrashMask & DBFileCrashCheckTask.DB_FILE_CRASH_MESSAGE) != 0) {
                // Polls every 100 ms until the fetch task reports FINISHED. A null task skips the
                // wait, and the cache and flag steps still run.
                WasGetMessagesBySeqTask wasGetMessagesBySeq = WasGetMessagesBySeqTask.excuteWasGetMessageBySeqTask(false, MESSAGE_DB_CRASH_RECOVERY_COUNT);
                while (wasGetMessagesBySeq != null && wasGetMessagesBySeq.getStatus() != AsyncTask.Status.FINISHED) {
                    SystemClock.sleep(100L);
                }

                /** 
                 * Map<String, AirMessage> 이 메모리에 캐싱 되어 있으므로 삭제된 파일들에 대한 AirMessage이 남아 있을 수 있다.
                 * 따라서 다음 DB Migration Task가 실행되기 전에 완료 되기를 기다린다.  
                 */
                WasManager.getInstance().waitForMessageUpdateEnd();
                AirMessageDao.getInstance().deleteCache();

                // The crash flag is cleared only after the message DB has been rebuilt and
                // refilled. This matches the check task, which keeps the flag while that file is
                // damaged.
                AirPreferenceManager.getInstance().setCrashLogDbFileCrashFlag(false);
            }

            // The mask is reported on every run, including a mask of 0.
            AirExceptionHandler.getInstance().sendDbCrashResult(dbCrashMask);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            endBusy();

            /** continue with database migration */
            new DatabaseMigrationTask(SplashActivity.this).execute();
        }
    }
}
