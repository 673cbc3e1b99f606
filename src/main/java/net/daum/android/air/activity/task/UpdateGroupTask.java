/*
 * Saves a changed group on the server, then clears cached group profile images, adopts the new key
 * and stores the group locally. Finally it tells a listener the new key. Server codes -1
 * (duplicate name) and -2 (network or other error) stop the work before any local change and
 * produce an error message.
 */
package net.daum.android.air.activity.task;

import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.UpdateGroupCompleteListener;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.network.was.api.UserDao;

public class UpdateGroupTask extends AsyncTask<Void, Void, Long> {

    /**
     * Convenience entry that constructs the task and starts it at once.
     */
    public static void updateGroupAsync(AirGroup groupUpdatee, String gpkKey, BaseActivity parentActivity, UpdateGroupCompleteListener listener) {
        new UpdateGroupTask(groupUpdatee, gpkKey, parentActivity, listener).execute();
    }

    /**
     * The key passed in replaces the group's own key after a successful update.
     */
    public UpdateGroupTask(AirGroup groupUpdatee, String gpkListSorted, BaseActivity parentActivity, UpdateGroupCompleteListener listener) {
        this.mSortedGpkKey = gpkListSorted;
        this.mParentActivity = parentActivity;
        this.mGroupUpdatee = groupUpdatee;
        this.mListener = listener;
    }

    UpdateGroupCompleteListener mListener;
    BaseActivity mParentActivity;
    String mSortedGpkKey;
    AirGroup mGroupUpdatee;

    @Override
    protected void onPreExecute() {

        // An empty key or null group cancels the task before any network call; onPostExecute then
        // never runs, so the listener is not called.
        if (ValidationUtils.isEmpty(mSortedGpkKey) || mGroupUpdatee == null) {
            this.cancel(true);
        } else {
            if (mParentActivity != null) {
                mParentActivity.beginBusy(R.string.ing_save_group);
            }
        }
    }

    @Override
    protected Long doInBackground(Void... arg0) {

        /* return "seq" > -1 or "0": 변경완료. or -1: 그룹명 겹침, -2: 네트워크 연결 실패, 또는 에러. */
        String cookie = AirPreferenceManager.getInstance().getCookie();

        /* Send 전송 */
        Long ret = UserDao.modifyGroup(cookie, mGroupUpdatee.getSeq(), mSortedGpkKey, mGroupUpdatee.getName(), mGroupUpdatee.getPhotoUri());

        // Both failure codes return before caches or the local DB are touched.
        if (ret == -1 || ret == -2) {
            /* Dup Name or error. 이름 겹침 또는 에러. */
            return ret;
        }

        /* Remove cached profiles */
        AirProfileImageLoader.getInstance().deleteCache(mGroupUpdatee.getGpkKey(), AirProfileImageLoader.FLAG_GROUP);
        // Cached images under both the old key, read just above, and the new key are dropped, so
        // neither is reused. The old key must be read before setGpkKey overwrites it on the next
        // line.
        AirProfileImageLoader.getInstance().deleteCache(mSortedGpkKey, AirProfileImageLoader.FLAG_GROUP);
        mGroupUpdatee.setGpkKey(mSortedGpkKey);

        /* Save Local DB */
        AirGroupManager.getInstance().addOrUpdateGroup(mParentActivity, mGroupUpdatee, true);

        /* return "seq" > -1 or "0": 변경완료. */
        return ret;
    }

    @Override
    protected void onPostExecute(Long result) {

        if (mParentActivity != null) {
            mParentActivity.endBusy();

            // Error messages need the parent activity; without one, failures are silent.
            if (result == -1) {
                mParentActivity.showMessage(R.string.error_title_group_update, R.string.error_message_group_update);
            } else if (result == -2) {
                mParentActivity.showMessage(R.string.error_title_group_update, R.string.error_message_network);
            }
        }

        // Any other result, such as a seq of 0 or a positive seq, counts as success and passes the
        // new key to the listener.
        if (mListener != null && result != -1 && result != -2) {
            mListener.onGroupUpdateComplete(mSortedGpkKey);
        }
    }

}
