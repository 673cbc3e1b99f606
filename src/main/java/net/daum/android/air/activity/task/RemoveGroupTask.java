/*
 * Deletes a group on the server and then from local storage through AirGroupManager. The parent
 * activity's busy dialog spans the operation, and the activity can optionally be finished
 * afterwards.
 */
package net.daum.android.air.activity.task;

import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.network.was.api.UserDao;

public class RemoveGroupTask extends AsyncTask<Void, Void, Boolean> {

    /**
     * @param groupDeletee 삭제될 그룹
     */
    public RemoveGroupTask(AirGroup groupDeletee, IBaseActivity parentActivity, boolean needFinishParent) {
        this.mParentActivity = parentActivity;
        this.mNeedFinishParent = needFinishParent;
        this.mGroupDeletee = groupDeletee;
    }

    IBaseActivity mParentActivity;
    boolean mNeedFinishParent;
    AirGroup mGroupDeletee;

    @Override
    protected void onPreExecute() {

        // Cancelling here means doInBackground and onPostExecute do not run, so no busy dialog is
        // started or ended.
        if (mGroupDeletee == null) {
            this.cancel(true);
        } else {
            if (mParentActivity != null) {
                mParentActivity.beginBusy(R.string.ing_delete_group);
            }
        }
    }

    @Override
    protected Boolean doInBackground(Void... btn) {
        /* true: 완료, false 실패. */

        String cookie = AirPreferenceManager.getInstance().getCookie();

        // The server call comes first; local removal happens only after it succeeds, so the local
        // copy stays intact when the server refuses.
        boolean selfExecCode = UserDao.removeGroup(cookie, this.mGroupDeletee.getSeq());

        if (!selfExecCode) {
            if (mParentActivity != null) {
                mParentActivity.showMessage(R.string.error_title_group_remove, R.string.error_message_network);
            }
            return false;
        }

        // Remove
        AirGroupManager.getInstance().removeGroup(mParentActivity.getActivityContext(), mGroupDeletee);

        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (mParentActivity != null) {
            mParentActivity.endBusy();
        }

        // The parent is finished only on success and only when requested.
        if (result && mNeedFinishParent) {
            mParentActivity.getActivityContext().finish();
        }
    }
}
