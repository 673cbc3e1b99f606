/*
 * Turns news from a special-number account off or on. The server block call runs first, the local
 * block table follows only on success, and the account's title is read for the confirmation toast.
 * The busy dialog opens in onPreExecute and closes in onPostExecute. On code 0, onPostExecute also
 * counts the action, shows the toast and stores the block state in preferences. Code 1 shows the
 * network error, and other codes show nothing.
 */
package net.daum.android.air.activity.task;

import android.os.AsyncTask;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirBlock;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirBlockDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;

public class WasBlockSpecialUserTask extends AsyncTask<Void, Void, Integer> {
    private IBaseActivity mActivity;
    private String mPkKey;

    /**
     * Empty by default, so the toast format never receives null when no title is stored.
     */
    private String mSpecialNumberTitle = "";

    private AirPreferenceManager mPreferenceManager;
    private AirBlockDao mAirBlockDao;

    private boolean mBlock = false;

    public WasBlockSpecialUserTask(IBaseActivity activity, String pkKey, boolean block) {
        mPreferenceManager = AirPreferenceManager.getInstance();
        mAirBlockDao = AirBlockDao.getInstance();

        mActivity = activity;
        mPkKey = pkKey;
        mBlock = block;
    }

    @Override
    protected void onPreExecute() {
        if (mBlock) {
            mActivity.beginBusy(R.string.block_friend_progress);
        } else {
            mActivity.beginBusy(R.string.block_release_friend_progress);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {
        // Code 0 means the server accepted the change; this call passes no invite key and a false
        // spam flag.
        int result = UserDao.setMsgBlock(mPreferenceManager.getCookie(), mPkKey, null, mBlock, false);

        // The local table is touched only after the server succeeds, so a failed request leaves
        // the local block list unchanged.
        if(result == 0) {
            AirBlock airBlock = new AirBlock();
            airBlock.setPkKey(mPkKey);

            // Only the pk key is set on the row passed to insert or delete.
            if(mBlock) {
                mAirBlockDao.insert(airBlock);
            } else {
                mAirBlockDao.delete(airBlock);
            }
        }

        // The title is looked up even on failure. If there is no row or the title is empty,
        // mSpecialNumberTitle stays empty when the toast text is formatted.
        AirSpecialNumberDao spDao = AirSpecialNumberDao.getInstance();
        AirSpecialNumber number = spDao.selectByPkKey(mPkKey);
        if (number != null && !ValidationUtils.isEmpty(number.getTitle())) {
            mSpecialNumberTitle = number.getTitle();
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        mActivity.endBusy();

        // Each direction raises its own action counter and picks its own toast format, with the
        // title as the format argument.
        if (result == 0) {
            String stringFormat = null;
            if (mBlock) {
                ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_ST_EVENT_NEWS_OFF);
                stringFormat = mActivity.getActivityContext().getString(R.string.talkroom_admin_news_turn_off, mSpecialNumberTitle);
            } else {
                ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_ST_EVENT_NEWS_ON);
                stringFormat = mActivity.getActivityContext().getString(R.string.talkroom_admin_news_turn_on, mSpecialNumberTitle);
            }
            AirToastManager.showThreadToastMessageCustom(stringFormat, Toast.LENGTH_SHORT);

            // The new block flag reaches preferences only on success, so a failed call keeps the
            // previous value.
            mPreferenceManager.setMaplePromoBlock(mBlock);
        } else if (result == 1) {
            // Any other non-zero code ends without a message.
            mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
        }
    }
}
