/*
 * Switches push notifications for a channel on or off on the server, then updates the talk
 * screen's state and mute sign. No busy dialog is shown. The request runs in doInBackground, and
 * onPostExecute reflects a success in TalkState and TalkUI.
 */
package net.daum.android.air.activity.task;

import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkUI;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

public class WasChannelPushSettingTask extends AsyncTask<Void, Void, Integer> {
    private IBaseActivity mActivity;
    private String mPkKey;
    private boolean mPushOn = false;

    public WasChannelPushSettingTask(IBaseActivity activity, String pkKey, boolean pushOn) {
        mActivity = activity;
        mPkKey = pkKey;
        mPushOn = pushOn;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Code 0 means success, 11 means an error the server already handled, and 1 means any
        // other HTTP failure.
        Integer result;
        try {
            AirHttpClient httpClient = null;
            // The direction picks the endpoint; both endpoints take the same pkKey parameter.
            if(mPushOn) {
                httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CHANNEL_PUSH_ON, "POST");
            } else {
                httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CHANNEL_PUSH_OFF, "POST");
            }
            httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
            httpClient.setParameter("pkKey", mPkKey);
            // The response body is not inspected; a request that returns normally counts as
            // success.
            httpClient.request();
            result = 0;
        } catch (AirHttpException e){
            if(e.isServerHandledWasErrorCode()) {
                result = 11;
            } else {
                result = 1;
            }
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // Code 11 matches neither branch and leaves the screen unchanged.
        if (result == 1) {
            mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
        } else if (result == 0) {
           // The activity must be a TalkActivity, or this cast throws; only the success path makes
           // the cast.
           TalkState state = ((TalkActivity)mActivity).getState();
           state.setChannelPushActive(mPushOn);
           TalkUI mTalkUI = ((TalkActivity) mActivity).getUI();

           if(mPushOn) {
               mTalkUI.hideMuteSign();
           } else {
               mTalkUI.showMuteSign();
           }
        }
    }
}
