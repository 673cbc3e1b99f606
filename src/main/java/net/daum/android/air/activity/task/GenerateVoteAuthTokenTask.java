/*
 * Fetches a vote auth token for a group gid and opens the vote page in WebViewActivity.
 * doInBackground stores the server's voteUrlPath and voteUrlParam. onPostExecute builds the URL
 * from the caller's URL, or else the server path, then appends the locale and the server
 * parameter. Result 0 opens the page, 11 (an error the server handled) stays silent, and 1 shows a
 * network error.
 */
package net.daum.android.air.activity.task;

import android.os.AsyncTask;

import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.AuthDao;

public class GenerateVoteAuthTokenTask extends AsyncTask<Void, Void, Integer> {

    private static final boolean TR_LOG = false;
    private static final String TAG = GenerateVoteAuthTokenTask.class.getSimpleName();
    
    private IBaseActivity mOwnerActivity;
    
    private String mVoteUrl;
    private String mVoteUrlPathFromServer = null;
    private String mVoteUrlParamFromServer = null;
    
    private String mGid;

    public GenerateVoteAuthTokenTask(IBaseActivity ownerActivity, String gid, String voteUrl) {
        mOwnerActivity = ownerActivity;
        mGid = gid;
        mVoteUrl = voteUrl;
    }

    protected void onPreExecute() {
        if (mOwnerActivity != null) mOwnerActivity.beginBusy(R.string.progress_message_move_to_vote);
    }

    protected Integer doInBackground(Void... params) {
        HashMap<String, String> result = null;
        
        try {
            // The third argument is true exactly when the caller supplied no vote URL.
            result = AuthDao.generateVoteAuthToken(AirPreferenceManager.getInstance().getCookie(),
                    mGid, ValidationUtils.isEmpty(mVoteUrl));
        } catch (AirHttpException e) {
            if (e.isServerHandledWasErrorCode()) {
                return 11;
            } else {
                return 1;
            }
        }

        if (result == null) {
            return 1;
        }
        
        mVoteUrlPathFromServer = result.get("voteUrlPath");
        mVoteUrlParamFromServer = result.get("voteUrlParam");
        
        // Fails only when neither the caller nor the server provided a URL.
        if (ValidationUtils.isEmpty(mVoteUrl) && ValidationUtils.isEmpty(mVoteUrlPathFromServer)) {
            return 1;
        } else {
            return 0;
        }        
    }
    
    protected void onPostExecute(Integer result) {
    	if (mOwnerActivity != null) mOwnerActivity.endBusy();
        if (result == 0) {
            
            String voteUrl = null;
            // A caller-supplied URL takes precedence over the server path.
            if (!ValidationUtils.isEmpty(mVoteUrl)) {
                voteUrl = mVoteUrl;
            } else if (!ValidationUtils.isEmpty(mVoteUrlPathFromServer)) {
                voteUrl = mVoteUrlPathFromServer;
            }
            
            if (!ValidationUtils.isEmpty(voteUrl)) {
                // A path P becomes P?lang=<current locale>, then &<server param> when the server
                // returned one.
                voteUrl += "?lang=" + AirLocaleManager.getInstance().getCurrentLocale();
                if (!ValidationUtils.isEmpty(mVoteUrlParamFromServer)) {
                    voteUrl += "&" + mVoteUrlParamFromServer;
                }
                WebViewActivity.invokeActivity(mOwnerActivity.getActivityContext(), R.string.attach_tab_vote_schedule,
                                                voteUrl, null, 0, -1L);
            }
        } else if (result != 11 && mOwnerActivity != null) {
            mOwnerActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
        }
    }
}
