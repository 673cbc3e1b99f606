/*
 * Adds a buddy through the server by pk key, optionally with an invite key, and stores the
 * returned user locally along with its block state. On success it shows a message popup and
 * broadcasts a user-DB update. It may also send a caller-chosen broadcast and raise the
 * friends-tab badge count. Failures map to fixed codes that choose an error message, and the
 * owning activity can be finished afterwards whatever the outcome.
 */
package net.daum.android.air.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

/**
 * Adds new buddies asynchronously.
 * 
 * Each Activity inheriting IBaseActivity that needs add buddy should create this Task.
 */
public class WasAddMyPeopleBuddyTask extends AsyncTask<Void, Void, Integer> {

    /**
     * Result codes passed from doInBackground to onPostExecute.
     */
    protected static final int RESULT_SUCCEED = 0;
    protected static final int RESULT_NETWORK_ERROR = 1;
    protected static final int RESULT_CAN_NOT_ADD = 2;
    protected static final int RESULT_SERVER_MESSAGE_HANDLED = 3;

    private final IBaseActivity mBaseActivity;
    private final Activity mActivity;
    private final String mPkKey;
    private final String mInviteKey;
    private final boolean mParentAutoClose;

    private final int mMessageId;
    private final String mBroadcastAction;
    private final int mPopupRequestCode;
    /**
     * Set in the background step from the insert result and read later in onPostExecute, which
     * AsyncTask runs after doInBackground.
     */
    private boolean mIncreaseFriendsBadgeCount = false;

    /**
     * messageId -1 selects the default success text, a null or empty broadcastAction skips the
     * extra broadcast, and popupRequestCode is the request code used for the popup.
     */
    public WasAddMyPeopleBuddyTask(IBaseActivity activity, String pkKey,
            String inviteKey, boolean parentAutoClose, int messageId, String broadcastAction, int popupRequestCode) {
        mBaseActivity = activity;
        mActivity = activity.getActivityContext();
        mPkKey = pkKey;
        mInviteKey = inviteKey;
        mParentAutoClose = parentAutoClose;
        mMessageId = messageId;
        mBroadcastAction = broadcastAction;
        mPopupRequestCode = popupRequestCode;
    }

    /**
     * The three-argument constructor forwards a null invite key.
     */
    public WasAddMyPeopleBuddyTask(IBaseActivity activity, String pkKey, boolean parentAutoClose) {
        this(activity, pkKey, null, parentAutoClose);
    }

    public WasAddMyPeopleBuddyTask(IBaseActivity activity, String pkKey,
            String inviteKey, boolean parentAutoClose) {
        // Defaults: -1 message id, no broadcast action and -1 request code.
        this(activity, pkKey, inviteKey, parentAutoClose, -1, null, -1);
    }

    @Override
    protected void onPreExecute() {
        mBaseActivity.beginBusy(R.string.add_friend_progress);
    }

    @Override
    protected Integer doInBackground(Void... values) {

        Integer ret;

        try {
            AirUser buddy = UserDao.addMyPeopleBuddyByKey(AirPreferenceManager.getInstance().getCookie(), mPkKey, mInviteKey);

            if (buddy != null) {
                // Marks the user as blocked when the local block list already contains them, so
                // the stored record keeps that state.
                buddy.setIsBlocked(AirUserManager.getInstance().isBlockUser(buddy.getPkKey()));
                // The boolean from insertOrUpdate alone decides whether the badge count goes up.
                mIncreaseFriendsBadgeCount = AirUserDao.getInstance().insertOrUpdate(buddy, true);
                ret = RESULT_SUCCEED;
            } else {
                // A null buddy from the server is shown as the withdrawn-user error.
                ret = RESULT_CAN_NOT_ADD;
            }
        } catch (Exception e) {
            // An error the server already reported gives code 3 and no message here; every other
            // exception is treated as a network error.
            if (e instanceof AirHttpException && ((AirHttpException) e).isServerHandledWasErrorCode()) {
                ret = RESULT_SERVER_MESSAGE_HANDLED;
            } else {
                ret = RESULT_NETWORK_ERROR;
            }
        }
        return ret;
    }

    @Override
    protected void onPostExecute(Integer result) {

        mBaseActivity.endBusy();

        if (result == RESULT_SUCCEED) {

            showSuccessPopup();
            // Sent on every success, independent of the optional broadcast below.
            mActivity.sendBroadcast(new Intent("net.daum.air.UPDATE_AIR_USER_DB_END"));

            if (!ValidationUtils.isEmpty(mBroadcastAction)) {
                Intent intent = new Intent(mBroadcastAction);
                intent.putExtra("inviteKey", mInviteKey);
                intent.putExtra("pkKey", mPkKey);
                mActivity.sendBroadcast(intent);
            }

            if (mIncreaseFriendsBadgeCount) {
                //increase friends tab's badge count
                AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
                // Adds one to the stored count, for example 2 becomes 3, and the broadcast below
                // carries the new value 3.
                preferenceManager.setFriendBadgeCount(preferenceManager.getFriendBadgeCount() + 1);

                Intent intent = new Intent("net.daum.air.SYNC_FRIENDS_BADGE_COUNT");
                intent.putExtra("BADGE_COUNT", preferenceManager.getFriendBadgeCount());
                mActivity.sendBroadcast(intent);
            }

        } else if (result == RESULT_NETWORK_ERROR) {
            mBaseActivity.showMessage(R.string.error_title_add_buddy, R.string.error_message_network);
        } else if (result == RESULT_CAN_NOT_ADD) {
            mBaseActivity.showMessage(R.string.error_title_add_buddy, R.string.error_message_withrowed_user);
        } else if (result == RESULT_SERVER_MESSAGE_HANDLED) {
        }

        // This runs for every result, so the activity also closes after an error message is shown.
        if (mParentAutoClose) {
            mActivity.finish();
        }
    }

    protected void showSuccessPopup() {
        Intent i = new Intent(mActivity, MessagePopup.class);
        i.putExtra("message_popup_message", mActivity.getString(mMessageId != -1 ? mMessageId : R.string.message_add_buddy_complete));
        // Only the QR-code request gets custom chat and close buttons; other callers get the
        // popup's default buttons.
        if (mPopupRequestCode == C.ActivityRequest.REQUEST_QRCODE_ADD_BUDDY) {
            i.putExtra("message_popup_buttontype", C.MessagePopupButtonType.CustomBtn);
            i.putExtra("message_popup_left_btn_text", mActivity.getString(R.string.menu_chat));
            i.putExtra("message_popup_right_btn_text", mActivity.getString(R.string.button_close));
        }
        // With the -1 request code from the shorter constructors, Android starts the popup without
        // returning a result.
        mActivity.startActivityForResult(i, mPopupRequestCode);
    }
}
