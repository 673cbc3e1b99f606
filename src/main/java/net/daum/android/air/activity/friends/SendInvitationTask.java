/*
 * Sends an invitation text message to one phone number in the background, showing a busy indicator
 * while it runs and reporting the outcome on the owner activity, which can then be closed on
 * request.
 */
package net.daum.android.air.activity.friends;

import android.os.AsyncTask;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.UserDao;

/**
 * 초대 문자를 전송한다.
 */
public class SendInvitationTask extends AsyncTask<String, Void, Boolean> {

    final private String mPn;
    private IBaseActivity mOwnerActivity;
    private boolean mNeedFinish;
    /**
     * Set when the server error was already handled elsewhere, so onPostExecute shows no network
     * error of its own.
     */
    private boolean mServerHandledException = false;

    public SendInvitationTask(IBaseActivity ownerActivity, String pn, boolean needFinish) {
        mOwnerActivity = ownerActivity;
        mPn = pn;
        mNeedFinish = needFinish;
    }

    @Override
    protected void onPreExecute() {
        mOwnerActivity.beginBusy(R.string.settings_invite_sms_sending);
    }

    @Override
    protected Boolean doInBackground(String... params) {
        Boolean rt = Boolean.FALSE;
        try {
            // The first execute argument, if any, is passed to the invite call; only
            // AirHttpException is caught, and it leaves the result false.
            UserDao.invite(AirPreferenceManager.getInstance().getCookie(), mPn, (params == null) ? null : params[0]);
            rt = Boolean.TRUE;
        } catch (AirHttpException e) {
            mServerHandledException = e.isServerHandledWasErrorCode();
        }

        return rt;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // Nothing is done once the owner is finishing, including endBusy and the optional finish.
        if (!mOwnerActivity.getActivityContext().isFinishing()) {
            mOwnerActivity.endBusy();
            if (result) {
                AirToastManager.showToastMessageCustom(R.string.settings_invite_sms_sending_complete, Toast.LENGTH_SHORT);
            } else if (!mServerHandledException){
                mOwnerActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
            }
            // Closes the owner whether or not the invitation succeeded.
            if (mNeedFinish) {
                mOwnerActivity.getActivityContext().finish();
            }
        }
    }
}
