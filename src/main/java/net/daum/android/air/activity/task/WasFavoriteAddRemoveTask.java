/*
 * Adds a friend to favorites or removes one; the server call runs first, and the local favorite
 * list changes only if it succeeds. mType picks the direction (52 adds, 83 removes), and
 * mParentAction decides what happens to the calling screen afterwards. A failure shows a
 * direction-specific error, and the parent action still runs after it.
 */
package net.daum.android.air.activity.task;

import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.network.was.api.UserDao;

public class WasFavoriteAddRemoveTask extends AsyncTask<Void, Void, Boolean> {
    public static final int ACTION_NONE = 0;
    public static final int ACTION_CLOSE = 1;
    public static final int ACTION_REFRESH = 2;

    private IBaseActivity mActivity;
    private String mPkKey;
    // 52 : add favorite, 83 : remove favorite
    private int mType;

    // parent activity action 0 : none, 1 : close, 2 : activity refresh
    private int mParentAction = ACTION_NONE;
    private AirPreferenceManager mPreferenceManager;
    private AirUserManager mUserManager;

    public WasFavoriteAddRemoveTask(IBaseActivity activity, int type, String pkKey, int parentAction) {
        mActivity = activity;
        mPkKey = pkKey;
        mType = type;

        mParentAction = parentAction;

        mPreferenceManager = AirPreferenceManager.getInstance();
        mUserManager = AirUserManager.getInstance();
    }

    /**
     * Only builds the task; the caller must still call execute.
     */
    public static WasFavoriteAddRemoveTask getTask(IBaseActivity activity, int type, String pkKey, int parentAction) {
        return new WasFavoriteAddRemoveTask(activity, type, pkKey, parentAction);
    }

    @Override
    protected void onPreExecute() {
        int resId = 0;
        // Any other type opens no busy dialog and later does no work in the background.
        if (mType == 52) resId = R.string.friend_adding_favorite;
        else if (mType == 83) resId = R.string.friend_remove_favorite;

        if (resId != 0) mActivity.beginBusy(resId);
    }

    @Override
    protected Boolean doInBackground(Void... params) {
        // Starts as true, so an unknown type counts as success and shows no error.
        boolean result = true;

        if (mType == 52) {
            result = UserDao.modifyFavorite(mPreferenceManager.getCookie(), mPkKey);
            if (result) mUserManager.addFavorite(mActivity.getActivityContext(), mPkKey);
        } else if (mType == 83) {
            result = UserDao.removeFavorite(mPreferenceManager.getCookie(), mPkKey);
            if (result) mUserManager.removeFavorite(mActivity.getActivityContext(), mPkKey);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        // The value -1 means no message; showMessage runs only when both ids are set, which needs
        // a failure with type 52 or 83.
        int titleId =-1 , messageId = -1;
        if (!result) {
            messageId = R.string.error_message_network;
            if (mType == 52) {
                titleId = R.string.error_title_favorite_add;
            } else if (mType == 83) {
                titleId = R.string.error_title_favorite_remove;
            }
        }

        // endBusy runs even when no busy dialog was opened for an unknown type.
        mActivity.endBusy();

        if (titleId > 0 && messageId >0) mActivity.showMessage(titleId, messageId);

        // The parent action runs after a failure as well as a success, after any error message.
        if (mParentAction == ACTION_CLOSE) {
            mActivity.getActivityContext().finish();
        } else if (mParentAction == ACTION_REFRESH) {
            mActivity.refreshView();
        }
    }
}
