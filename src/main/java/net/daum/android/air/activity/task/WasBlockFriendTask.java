/*
 * Blocks or unblocks a friend on a background thread. A busy dialog for the matching direction
 * stays open while AirUserManager.setBlockFriend does the work, and afterwards the task can close
 * the calling activity.
 */
package net.daum.android.air.activity.task;

import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.business.AirUserManager;

public class WasBlockFriendTask extends AsyncTask<Void, Void, Integer> {
    private IBaseActivity mActivity;
    private String mPkKey;
    private String mInviteKey;
    private boolean mParentAutoClose = false;

    private AirUserManager mUserManager;

    private boolean mBlock = false;
    private boolean mSpam = false;

    /**
     * The shorter constructors pass no invite key, and this one also leaves spam reporting off.
     */
    public WasBlockFriendTask(IBaseActivity activity, String pkKey, boolean block, boolean parentAutoClose) {
        this(activity, pkKey, null, block, false, parentAutoClose);
    }

    public WasBlockFriendTask(IBaseActivity activity, String pkKey, boolean block, boolean spam, boolean parentAutoClose) {
        this(activity, pkKey, null, block, spam, parentAutoClose);
    }

    public WasBlockFriendTask(IBaseActivity activity, String pkKey, String inviteKey, boolean block, boolean spam, boolean parentAutoClose) {
        mActivity = activity;
        mPkKey = pkKey;
        mInviteKey = inviteKey;

        mBlock = block;
        mSpam = spam;

        mParentAutoClose = parentAutoClose;

        mUserManager = AirUserManager.getInstance();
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
        return mUserManager.setBlockFriend(mPkKey, mInviteKey, mBlock, mSpam);
    }

    @Override
    protected void onPostExecute(Integer result) {
        mActivity.endBusy();
        // Only code 1 produces an error message; every other result ends without one.
        if (result == 1) {
            mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
        }
        // The parent is finished whatever the result, even right after a network error has been
        // shown.
        if (mParentAutoClose) mActivity.getActivityContext().finish();
    }
}
