/*
 * Asks the server for a phishing-report URL for one user and opens it in LinkifyWrappingActivity,
 * showing a busy dialog meanwhile. The background step returns 0 on success, 11 when the server
 * error is of the kind reported as already handled, and 1 for other HTTP errors. Pressing back
 * sets a cancel flag instead of cancelling the task, so the request still runs but its outcome is
 * ignored.
 */
package net.daum.android.air.activity.task;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.UserDao;

public class PhishinReportTask extends AsyncTask<Void, Void, Integer> {
    private IBaseActivity mOwnerActivity;

    private ProgressDialog mProgressDialog;
    private AirUser mUser;
    private String mPhishingUrl = null;
    private boolean isCancel = false;

    public PhishinReportTask(IBaseActivity ownerActivity, AirUser user) {
        this.mOwnerActivity = ownerActivity;
        this.mUser = user;
    }

    @Override
    protected void onPreExecute() {
        // The listener consumes BACK for both key down and key up so the dialog never handles it
        // itself, but it only cancels and sets isCancel on ACTION_UP.
        this.mProgressDialog = this.mOwnerActivity.beginBusy(R.string.message_loading, new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean handled = false;

                if (keyCode == android.view.KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        try {
                            mProgressDialog.cancel();
                        } catch (Exception ignore) {
                        }
                        PhishinReportTask.this.isCancel = true;
                    }
                    handled = true;
                }
                return handled;
            }
        });
    }

    @Override
    protected Integer doInBackground(Void... params) {

        Integer ret;

        try {
            mPhishingUrl = UserDao.getPhishingURL(AirPreferenceManager.getInstance().getCookie(), mUser.getPkKey());
            ret = 0;
        } catch (AirHttpException e) {
            e.printStackTrace();

            // 11 marks an error whose message the server side already handled, so onPostExecute
            // adds no dialog for it.
            if (e.isServerHandledWasErrorCode()) {
                ret = Integer.valueOf(11);
            } else {
                ret = Integer.valueOf(1);
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Integer result) {

        // The busy dialog was already cancelled by the back key, so endBusy and any UI are
        // skipped.
        if (isCancel) {
            return;
        }

        if (mOwnerActivity.getActivityContext().isFinishing()) {
            return;
        }

        mOwnerActivity.endBusy();

        // Success is judged by a non-empty URL, not by the result code.
        if (!ValidationUtils.isEmpty(mPhishingUrl)) {
            LinkifyWrappingActivity.invokeActivity(mOwnerActivity.getActivityContext(), mOwnerActivity.getActivityContext().getString(R.string.title_phishing_report), mPhishingUrl);
        } else {

            // Result 11 stays silent; result 1, or 0 with an empty URL, shows the network error.
            if (result != 11) {
                mOwnerActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
            }
        }
    }
}
