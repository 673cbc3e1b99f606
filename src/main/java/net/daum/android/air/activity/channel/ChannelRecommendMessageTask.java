/*
 * Sends a channel recommendation through ChannelDao, either to a group id or to a comma-separated
 * list of peer pk keys. Afterwards it opens the matching talk or shows a toast. The constructor
 * cleans up mGpk. doInBackground then rewrites mGid and mGpk from the server reply, and
 * onPostExecute reads these fields to choose where to go.
 */
package net.daum.android.air.activity.channel;

import android.content.Context;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.util.Pair;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.ChannelDao;

public class ChannelRecommendMessageTask extends AsyncTask<Void, Void, Integer> {

    private static final boolean TR_LOG = false;
    private static final String TAG = ChannelRecommendMessageTask.class.getSimpleName();

    private Context mContext;
    private String mChannelId;
    private String mGpk; // for back to tttalk
    private String mGid; // for back to tttalk
    private boolean mIsGroupMsg;
    private AirPreferenceManager mPreferenceManager;
    private static final String FILTER = "mypeople";



    public ChannelRecommendMessageTask(Context context, String channelId, String gid, String gpk, boolean isGroupMsg) {
        mContext = context;
        mChannelId = channelId;
        mGpk = gpk;
        mGid = gid;
        mIsGroupMsg = isGroupMsg;
        mPreferenceManager = AirPreferenceManager.getInstance();

        // Only a bare pk list is cleaned. For example, with myPk "me", "Gabc,me,xyz," becomes
        // "Gabc,xyz,", then "abc,xyz," once the leading G is dropped, then "abc,xyz" without the
        // trailing comma.
        if(ValidationUtils.isEmpty(mGid) && !ValidationUtils.isEmpty(mGpk)) {
            // strip the leading "G" and my own pk key from a group pk list
            if (mGpk.startsWith("G")) {
                String myPk = mPreferenceManager.getPkKey();
                if(!ValidationUtils.isEmpty(myPk)) {
                    if(ValidationUtils.isContains(mGpk, myPk+",")) {
                        mGpk = mGpk.replace(myPk+",", "");
                    } else {
                        mGpk = mGpk.replace(myPk, "");
                    }
                }
                mGpk = mGpk.substring(1);
            }
            if(mGpk.endsWith(",")) {
                mGpk = mGpk.substring(0, mGpk.length()-1);
            }
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {

        final Integer RESULT_SUCCESS = 0;
        final Integer RESULT_OVERSEA = 6;
        final Integer RESULT_ERROR_MESSAGE = 11;
        final Integer RESULT_ERROR_NETWORK = 1;

        // With no connected network, the task returns the network error before any request is
        // made.
        Integer result = RESULT_ERROR_NETWORK;

        // check network status
        final NetworkInfo networkInfo = AirApplication.getInstance().getActiveConnectedNetworkInfo();
        if (networkInfo == null) {
            return result;
        }

        Pair<String, String> gidGpkPair = null;
        try {
            // The group id is used when present; otherwise the cleaned pk list becomes the
            // receiver.
            String receiver = mGid;
            if(ValidationUtils.isEmpty(receiver)) {
                receiver = mGpk;
            }
            gidGpkPair = ChannelDao.recommendChannel(mPreferenceManager.getCookie(), receiver, mChannelId, mIsGroupMsg);
            // This interim value remains if the block below throws, for example when gidGpkPair is
            // null for a group message. That case shows the send-failure toast instead of success.
            result = RESULT_OVERSEA;
        } catch (AirHttpException e) {
            // Server-handled error codes become 11, which onPostExecute does not match, so no
            // toast is shown for them.
            if(e.isServerHandledWasErrorCode()) {
                result = RESULT_ERROR_MESSAGE;
            } else {
                result = RESULT_OVERSEA;
            }
            return result;
        }

        try {
            if (mIsGroupMsg == false) {
                // group id 가 없고 mGpk로만 이루어져 있을때만 추후 톡이동을 위해 mGid세팅한다.
                if (ValidationUtils.isContains(mGpk, ",") == false) {
                    mGid = mGpk;
                } else {
                    mGid = null;
                }
            } else {
                // For a group send, the server's pair provides the group id. The pk list is
                // replaced only when that id is not null.
                mGid = gidGpkPair.first;
                if (mGid != null) {
                    mGpk = gidGpkPair.second;
                }
            }
            result = RESULT_SUCCESS;
        } catch (Exception e) {
            // Pass
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {

        final Integer RESULT_SUCCESS = 0;
        final Integer RESULT_OVERSEA = 6;
        final Integer RESULT_ERROR_NETWORK = 1;

        // On success, a known gid opens that talk. A group send with a single pk opens a talk
        // using the pk as both id and key. Every other case only shows the "sent" toast.
        if (result == RESULT_SUCCESS) {
            if (!ValidationUtils.isEmpty(mGid)) {
                MainActivity activity = AirApplication.getInstance().getMainActivity();
                // The talk is opened only when MainActivity exists, after it switches to tab 2.
                if(activity != null) {
                    activity.moveTab(2);
                    TalkActivity.invokeActivity(mContext, mGid, mGpk, true);
                }
            } else {
                if (mIsGroupMsg) {
                    if (mGpk != null) {
                        if (ValidationUtils.isContains(mGpk, ",") == false) {
                            MainActivity activity = AirApplication.getInstance().getMainActivity();
                            if(activity != null) {
                                activity.moveTab(2);
                                TalkActivity.invokeActivity(mContext, mGpk, mGpk, true);
                            }
                        } else {
                            AirToastManager.showThreadToastMessageCustom(R.string.send_message_success, Toast.LENGTH_SHORT);
                        }
                    } else {
                        AirToastManager.showThreadToastMessageCustom(R.string.send_message_success, Toast.LENGTH_SHORT);
                    }
                } else {
                    AirToastManager.showThreadToastMessageCustom(R.string.send_message_success, Toast.LENGTH_SHORT);
                }
            }
        } else if (result == RESULT_OVERSEA) {
            AirToastManager.showThreadToastMessageCustom(R.string.send_message_fail, Toast.LENGTH_SHORT);
        } else if (result == RESULT_ERROR_NETWORK) {
            AirToastManager.showThreadToastMessageCustom(R.string.error_message_network_short, Toast.LENGTH_SHORT);
        }

        super.onPostExecute(result);
    }
}
