/*
 * Downloads a full-size profile photo to a file in the background, with one task per photo URI,
 * and announces completion by broadcast. A static map guarded by mDownloadTaskLock tracks running
 * tasks by URI, so callers can skip duplicates and fetch the running task's progress bar to
 * display. downloadProfilePhotoAsync creates and registers a task, and doInBackground downloads
 * with that progress bar. onPostExecute removes the entry and broadcasts, including the URI only
 * on success.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.MediaDao;

public class ProfilePhotoFullSizeDownloadTask extends AsyncTask<Void, Void, Boolean> {
    public static final String TAG = ProfilePhotoFullSizeDownloadTask.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";

    private Context mContext;
    private String mProfileFilePath;
    private String mPhotoUri;
    private ProgressBar mPhotoLoadProgress;

    /* Static List */
    private static Object mDownloadTaskLock = new Object();
    /**
     * Keyed by photo URI; an entry lives from registration until onPostExecute, which removes it
     * on both success and failure.
     */
    private static Map<String, ProfilePhotoFullSizeDownloadTask> mDownloadTaskList = new HashMap<String, ProfilePhotoFullSizeDownloadTask>();

    /**
     * Returns the running task for the URI, or null when none is registered.
     */
    public static ProfilePhotoFullSizeDownloadTask isDownloading(String photoUri) {
        synchronized (mDownloadTaskLock) {
            return mDownloadTaskList.get(photoUri);
        }
    }

    /**
     * Lets a view show the running download's progress bar; it returns null when no task exists
     * for the URI.
     */
    public static ProgressBar getDownloadingProgress(String photoUri) {
        synchronized (mDownloadTaskLock) {
            ProgressBar progress = null;
            ProfilePhotoFullSizeDownloadTask downloadTask = mDownloadTaskList.get(photoUri);

            if (downloadTask != null) {
                progress = downloadTask.getProgress();
            }

            return progress;
        }
    }

    /**
     * 프로필 사진 요청 Static Method
     *
     * @param context
     * @param profileFilePath
     * @param photoUri
     */
    public static void downloadProfilePhotoAsync(Context context, String profileFilePath, String photoUri) {
        // A missing context, path or URI starts no task and sends no broadcast.
        if (context == null || ValidationUtils.isEmpty(profileFilePath) || ValidationUtils.isEmpty(photoUri))
            return;

        if (isDownloading(photoUri) != null) {
            return;
        } else {
            // Without a usable SD card nothing starts and no broadcast is sent.
            if (ValidationUtils.canUseSdcard()) {
                synchronized (mDownloadTaskLock) {
                    ProfilePhotoFullSizeDownloadTask downloadTask = new ProfilePhotoFullSizeDownloadTask(context, profileFilePath, photoUri);
                    // execute comes before put, but both are inside the lock that onPostExecute
                    // also takes, so the entry is registered before it can be removed.
                    downloadTask.execute();
                    mDownloadTaskList.put(photoUri, downloadTask);
                }
            }
        }
    }

    private static void sendFullSizePhotoReadyBroadcast(Context context, String photoUri) {

        Intent intent = new Intent("net.daum.air.PROFILE_FULLSIZE_PHOTO_READY");

        // On failure the URI extra is absent, which is how receivers tell the two outcomes apart.
        if (ValidationUtils.isEmpty(photoUri) == false) {intent.putExtra("FULLSIZE_PHOTO_URI", photoUri);}

        context.sendBroadcast(intent);
    }

    private ProfilePhotoFullSizeDownloadTask(Context context, String profileFilePath, String photoUri) {
        mContext = context;
        mProfileFilePath = profileFilePath;
        mPhotoUri = photoUri;
        mPhotoLoadProgress = createProgressBar();
    }

    public ProgressBar getProgress() {
        return mPhotoLoadProgress;
    }

    protected ProgressBar createProgressBar() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ProgressBar progressBar = (ProgressBar) inflater.inflate(R.layout.talk_row_progress_bar, null);
        // FILL_PARENT in both directions makes the bar fill a LinearLayout parent.
        progressBar.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

        return progressBar;
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
        boolean isSuccess = false;

        try {
            // Any exception leaves isSuccess false, so failures reach onPostExecute as false.
            isSuccess = MediaDao.download(preferenceManager.getCookie(), mProfileFilePath, mPhotoUri, "img", mPhotoLoadProgress);
        } catch (Exception e) {
            // download failure is reported as false
        }

        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        synchronized (mDownloadTaskLock) {
            if (mDownloadTaskList != null && mDownloadTaskList.get(mPhotoUri) != null) {
                mDownloadTaskList.remove(mPhotoUri);
            }
        }

        if (result)
            sendFullSizePhotoReadyBroadcast(mContext, mPhotoUri);
        else
            sendFullSizePhotoReadyBroadcast(mContext, null);
    }
}
