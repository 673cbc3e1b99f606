/*
 * Process-wide singleton that walks the user list in the background and brings each user's cached
 * profile photo files into line with their photo URI. A user flagged for a database photo update
 * who has a URI gets a fresh 120x120 thumbnail, loses the old full-size file and memory entry, has
 * flags updated and saved, and triggers a single-photo broadcast. A user with no URI has both
 * photo files deleted. execute and cancel swap or drop the current DownloadTask under the
 * singleton's lock, and the old task stops at its next loop check.
 */
package net.daum.android.air.activity.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.MediaDao;

public final class WasProfilePhotoDownloadTask {

    private final static String TAG = WasProfilePhotoDownloadTask.class.getSimpleName();
    private final static String FILTER = "mypeople";
    private final static boolean TR_LOG = false;

    private Context mContext;
    private AirUserManager mUserManager;
    private AirProfileImageLoader mImageLoader;
    private AirPreferenceManager mPreferenceManager;
    private DownloadTask mDownloadTask;
    /**
     * Set on the UI thread when a task starts; cleared when a task ends only if no newer task has
     * replaced it.
     */
    private boolean isRunning = false;

    /**
     * Built when the class loads, from the application context.
     */
    private static final WasProfilePhotoDownloadTask mSingleton = createInstance();

    private static WasProfilePhotoDownloadTask createInstance() {
        return new WasProfilePhotoDownloadTask(AirApplication.getInstance().getApplicationContext());
    }

    public static WasProfilePhotoDownloadTask getInstance() {
        return mSingleton;
    }

    private WasProfilePhotoDownloadTask(Context context) {
        mContext = context;
        mUserManager = AirUserManager.getInstance();
        mPreferenceManager = AirPreferenceManager.getInstance();
    }

    public synchronized void execute() {

        // Without a usable SD card nothing starts, and a task already running is left alone.
        if (!ValidationUtils.canUseSdcard()) {
            return;
        }

        // The replaced task stops after the user it is working on; its onPostExecute then sees a
        // different mDownloadTask and leaves isRunning set for the new task.
        if (mDownloadTask != null) {
            mDownloadTask.mCancel = true;
            mDownloadTask = null;
        }

        mDownloadTask = new DownloadTask();
        mDownloadTask.execute();
    }

    public boolean isRunning() {
        return isRunning;
    }

    public synchronized void cancel() {

        if (mDownloadTask != null) {
            mDownloadTask.mCancel = true;
        }

        // With the field null, the cancelled task's onPostExecute will clear isRunning.
        mDownloadTask = null;
    }

    private class DownloadTask extends AsyncTask<Void, Void, Void> {

        private ArrayList<AirUser> mUserList;
        /**
         * Volatile because execute and cancel set it from the calling thread while doInBackground
         * reads it.
         */
        public volatile boolean mCancel = false;

        @Override
        protected void onPreExecute() {
            isRunning = true;
            // The list is read on the UI thread before the background loop starts.
            mUserList = mUserManager.getUserList(false, true);
            mImageLoader = AirProfileImageLoader.getInstance();
        }

        @Override
        protected Void doInBackground(Void... params) {

            for (AirUser user : mUserList) {

                if (user.needDBPhotoUpdate() && !ValidationUtils.isEmpty(user.getPhotoUri())) {
                    // thumbnail download
                    byte[] buffer = MediaDao.downloadThumbNail(mPreferenceManager.getCookie(), user.getPhotoUri(), "120", "120");
                    // A failed download leaves the update flag set, so the user is tried again on
                    // the next run.
                    if (buffer != null) {
                        mUserManager.saveThumbnailPhotoByPkKey(user.getPkKey(), buffer);

                        // full size photo 가 있는 경우는 삭제.
                        FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(user.getPkKey()));
                        WasMediaManager.getInstance().removeUserFullSizeProfileFromMemoryCache(user.getPkKey());

                        user.setNeedDBPhotoUpdate(false);
                        // After the new thumbnail is saved, the contact photo is marked as needing
                        // an update and the user row is saved.
                        user.setNeedContactPhotoUpdate(true);
                        mUserManager.updateAirUser(user);
                        mImageLoader.deleteCache(user, AirProfileImageLoader.FLAG_USER);

                        try {
                            // Short 100 ms pause before the broadcast; an interrupt just ends the
                            // pause early.
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                        }

                        Intent intent = new Intent("net.daum.air.UPDATE_PHOTO_SINGLE");
                        intent.putExtra("pkKey", user.getPkKey());
                        mContext.sendBroadcast(intent);
                    }

                } else if (ValidationUtils.isEmpty(user.getPhotoUri())) {

                    // Only a thumbnail that was really deleted triggers the cache drop and
                    // broadcast; the full-size cleanup below runs either way.
                    if (FileUtils.deleteFile(FileUtils.getProfileThumbnailPhotoFilePath(user.getPkKey()))) {
                        mImageLoader.deleteCache(user, AirProfileImageLoader.FLAG_USER);

                        Intent intent = new Intent("net.daum.air.UPDATE_PHOTO_SINGLE");
                        intent.putExtra("pkKey", user.getPkKey());
                        mContext.sendBroadcast(intent);
                    }
                    FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(user.getPkKey()));
                    WasMediaManager.getInstance().removeUserFullSizeProfileFromMemoryCache(user.getPkKey());
                }

                // Checked after each user, so the current user is always finished; the loop also
                // stops once the activity manager reports the base activity is not in the app.
                if (mCancel || !AirActivityManager.getInstance().isBaseActivityInMyPeople()) {
                    break;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Sent whenever a task ends, including cancelled ones.
            mContext.sendBroadcast(new Intent("net.daum.air.UPDATE_PHOTO_ALL"));

            synchronized (WasProfilePhotoDownloadTask.this) {
                // Null means cancel was called, so no task is pending; a different task means a
                // newer one is still running.
                if (mDownloadTask == null || mDownloadTask == this) {
                    isRunning = false;
                }
            }

            mUserList.clear();
            mUserList = null;
        }
    }

}
