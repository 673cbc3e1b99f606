/*
 * Opens a user's profile photos: behind a busy dialog it fetches the photo list from the server
 * and matches the user's stored photo count, main photo URI and cached thumbnail and full-size
 * files to it. It then opens the list screen or the preview screen at the main photo's index.
 * onPreExecute shows the dialog, and pressing back on it marks the task cancelled. doInBackground
 * checks that mark under the dialog's lock and then turns cancelling off before it changes
 * anything local, so a cancel only counts while nothing has been written. onPostExecute acts on
 * the integer result unless the task was cancelled.
 */
package net.daum.android.air.activity.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.friends.ProfilePhotoListActivity;
import net.daum.android.air.activity.friends.ProfilePhotoPreviewActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

public class WasPhotoViewerTask extends AsyncTask<Void, Void, Integer> {

    private BaseActivity mActivity;
    private AirUser mUser;
    /**
     * Photo URLs in server order, handed unchanged to the viewer screens.
     */
    private ArrayList<String> mPhotoList;
    /**
     * Index of the main photo in mPhotoList, or 0 when the main photo is not in the list.
     */
    private int mMainPosition;
    private int mPhotoCount;
    private boolean mIsListView;
    private ProgressDialog mProgressDialog;
    /**
     * When set, onPostExecute finishes the activity whatever the result; it is cleared when no
     * busy dialog could be shown.
     */
    private boolean mIsActivityAutoFinish = false;
    /**
     * enableCancel and isCancel are read and written only while holding the mProgressDialog
     * monitor, except the unlocked cancel flag set when no dialog exists.
     */
    private boolean enableCancel = true;
    private boolean isCancel = false;
    /**
     * Sent to the server with the list request; 0 unless the five-argument constructor is used.
     */
    private long mLastProfileSeenTime = 0;
    /**
     * New-photo count from the server, passed on only to the list screen.
     */
    private int mPhotoNewCnt = 0;

    public WasPhotoViewerTask(BaseActivity activity, AirUser user, boolean isListView, boolean isActivityAutoFinish) {
        mActivity = activity;
        mUser = user;
        mIsListView = isListView;
        mIsActivityAutoFinish = isActivityAutoFinish;
    }

    public WasPhotoViewerTask(BaseActivity activity, AirUser user, boolean isListView, boolean isActivityAutoFinish,
            long lastProfileSeenTime) {
        this(activity, user, isListView, isActivityAutoFinish);
        mLastProfileSeenTime = lastProfileSeenTime;
    }

    @Override
    protected void onPreExecute() {
        // beginBusy's returned dialog is also the lock object, and doInBackground treats a null
        // dialog as an immediate cancel.
        mProgressDialog = mActivity.beginBusy(R.string.loading_photo, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean consumed = false;
                switch (keyCode) {
                    case KeyEvent.KEYCODE_BACK:
                        // Both the down and up events of back are consumed so the dialog does not
                        // handle back itself; cancelling happens only on the up event.
                        consumed = true;
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // Same lock as in doInBackground, so a back press either lands before
                            // the point of no return and cancels, or comes after and is ignored.
                            synchronized (mProgressDialog) {
                                if (enableCancel) {
                                    try {
                                        // Any exception from cancel is swallowed and isCancel is
                                        // still set.
                                        mProgressDialog.cancel();
                                    } catch (Exception e) {
                                    }
                                    isCancel = true;
                                }
                            }
                        }
                        break;
                }
                return consumed;
            }
        });
    }

    @Override
    protected Integer doInBackground(Void... params) {
        Integer result = 0;
        // Without a dialog nothing is fetched; isCancel makes onPostExecute skip all UI and
        // auto-finish is switched off.
        if (mProgressDialog == null) {
            mIsActivityAutoFinish = false;
            isCancel = true;
            result = 4;
        } else {
            UserDao.ProfilePhotoAllInfo infos = UserDao.getProfilePhotoList(AirPreferenceManager.getInstance().getCookie(),
                mUser.getPkKey(), mLastProfileSeenTime);
            // A null reply gives 6, which onPostExecute shows as a network error.
            if (infos == null) {
                result = 6;
            }
            else {
                mPhotoNewCnt = infos.getPhotoNewCnt();
                if (infos.getPhotoList().size() != 0) {
                    mPhotoList = infos.getPhotoList();
                    mMainPosition = 0;
                    mPhotoCount = mPhotoList.size();
                    // Counts how many URLs come before the main photo: for [a, b, c] with main b
                    // the loop breaks with 1; with no match it runs to 3.
                    for (String url : mPhotoList) {
                        if (ValidationUtils.isSame(url, infos.getMainPhoto()))
                            break;
                        mMainPosition++;
                    }
                    // No match leaves the index equal to the count, so it falls back to the first
                    // photo.
                    if (mMainPosition >= mPhotoCount)
                        mMainPosition = 0;
                    // Last point where back can cancel; after this the task always runs to its end
                    // and local data may change.
                    synchronized (mProgressDialog) {
                        enableCancel = false;
                        if (isCancel) {
                            result = 4;
                            return result;
                        }
                    }
                    boolean updateData = false;
                    // updateData records whether anything changed, so the database write and
                    // broadcast happen only then.
                    if (mPhotoCount != mUser.getPhotoCount()) {
                        mUser.setPhotoCount(mPhotoCount);
                        updateData = true;
                    }
                    // Files are downloaded when the main photo differs from the stored URI or an
                    // earlier attempt left the update flag set.
                    if (!ValidationUtils.isSame(mUser.getPhotoUri(), mPhotoList.get(mMainPosition))
                            || mUser.needDBPhotoUpdate()) {
                        mUser.setPhotoUri(mPhotoList.get(mMainPosition));
                        updateData = true;

                        // 1. thumbnail download
                        byte[] buffer = MediaDao.downloadThumbNail(
                            AirPreferenceManager.getInstance().getCookie(),
                            mUser.getPhotoUri(),
                            "120", "120");
                        // On a failed thumbnail download the flag stays set so a later run
                        // retries, and this method returns before updateAirUser.
                        if (buffer == null) {
                            mUser.setNeedDBPhotoUpdate(true);
                            result = 6;
                            return result;
                        }
                        // The old thumbnail file is removed before the new bytes are saved under
                        // the same pkKey.
                        FileUtils.deleteFile(FileUtils.getProfileThumbnailPhotoFilePath(mUser.getPkKey()));
                        AirUserManager.getInstance().saveThumbnailPhotoByPkKey(mUser.getPkKey(), buffer);
                        mUser.setNeedDBPhotoUpdate(false);

                        // 2. fullsize photo download
                        FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(mUser.getPkKey()));
                        // 파일 다운로드
                        if (MediaDao.download(AirPreferenceManager.getInstance().getCookie(),
                                FileUtils.getProfileFullSizePhotoFilePath(mUser.getPkKey()), mUser.getPhotoUri(), "img", null)) {
                            // Once the full-size file is on disk, the image loader cache and the
                            // full-size memory cache for the user are dropped so viewers load the
                            // new files.
                            AirProfileImageLoader.getInstance().deleteCache(mUser, AirProfileImageLoader.FLAG_USER);
                            WasMediaManager.getInstance().removeUserFullSizeProfileFromMemoryCache(mUser.getPkKey());
                        } else {
                            // A failed full-size download also keeps the flag set and returns 6.
                            mUser.setNeedDBPhotoUpdate(true);
                            result = 6;
                            return result;
                        }
                    }
                    if (updateData) {
                        // Local db 에 대표사진 갱신
                        AirUserManager.getInstance().updateAirUser(mUser);
                        // Lets other screens know the user row changed.
                        mActivity.sendBroadcast(new Intent("net.daum.air.UPDATE_AIR_USER_DB_END"));
                    }
                    result = 0;
                } else {
                    // An empty list gives 3: the count and URI are cleared in the database and the
                    // full-size file is deleted.
                    result = 3;
                    mUser.setPhotoCount(0);
                    mUser.setPhotoUri(null);
                    AirUserDao.getInstance().update(mUser);
                    FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(mUser.getPkKey()));
                }
            }
        }
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // A cancelled task skips endBusy and every screen or message.
        if (!isCancel) {
            mActivity.endBusy();
            if (result == 0) {
                if (mIsListView) {
                    ProfilePhotoListActivity.invokeActivity(mActivity, mPhotoList, mMainPosition, mUser, mPhotoNewCnt);
                } else {
                    // The main index is passed as both start and main position.
                    ProfilePhotoPreviewActivity.invokeActivity(mActivity, mPhotoList, mMainPosition, mMainPosition,
                            mUser, 43);
                }
            } else if (result == 6) {
                mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
            } else if (result == 3) {
                // The single-photo broadcast with the user's pkKey lets views drop the now-cleared
                // photo.
                mActivity.showMessage(R.string.error_title_noti, R.string.error_message_profile_photo_not_available);
                Intent intent = new Intent("net.daum.air.UPDATE_PHOTO_SINGLE");
                intent.putExtra("pkKey", mUser.getPkKey());
                mActivity.sendBroadcast(intent);
            }
        }
        // Runs for cancelled tasks too, except the no-dialog case, which turned this off.
        if (mIsActivityAutoFinish)
            mActivity.finish();
    }

}
