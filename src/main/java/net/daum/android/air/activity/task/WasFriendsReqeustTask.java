/*
 * Accepts or ignores the friend request carried by a message, off the UI thread, then removes that
 * message locally. onPreExecute shows a busy indicator, doInBackground reads the invite key from
 * the message's attach metadata and calls the accept or ignore server API, and returns an integer
 * result code. onPostExecute turns that code into broadcasts, a friend badge increment or an error
 * dialog. For most outcomes it then starts the inner DeleteCurrentItemsTask, which deletes the
 * message row, reloads the talk list and can finish the activity. The tasks share the outer fields
 * mMessage and mActivity, plus a badge flag written in the background and read on the UI thread.
 */
package net.daum.android.air.activity.task;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirUserDao;

import org.json.JSONException;

public class WasFriendsReqeustTask extends AsyncTask<Void, Void, Integer> {
    private static final String TAG = WasFriendsReqeustTask.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";
    
    protected IBaseActivity mBaseActivity;
    protected Activity mActivity;
    protected AirMessage mMessage;
    
    private boolean mParentAutoClose = false;
    /**
     * Set in doInBackground from the local insert/update result and read later in onPostExecute,
     * so it is only meaningful after a successful accept.
     */
    private boolean mIncreaseFriendsBadgeCount = false;
    protected AirPreferenceManager mPreferenceManager;
    private boolean mAccept;
    
    /**
     * The Activity used for broadcasts and finish() comes from the base activity here, so both
     * tasks act on the same screen.
     */
    public WasFriendsReqeustTask(IBaseActivity baseActivity, AirMessage msg, boolean bAccept, boolean parentAutoClose) {
        mBaseActivity = baseActivity;
        mActivity = mBaseActivity.getActivityContext();
        mMessage = msg;
        mAccept = bAccept;
        mParentAutoClose = parentAutoClose;
        mPreferenceManager = AirPreferenceManager.getInstance();
    }

    @Override
    protected void onPreExecute() {
        mBaseActivity.beginBusy(R.string.talk_event_button_background_call_progress);
    }

    @Override
    protected Integer doInBackground(Void... message) {
        String inviteKey = null;
        try {
            String attach = mMessage.getAttachMetadata();
            // Missing or unreadable metadata returns 5, which onPostExecute still treats as a
            // reason to delete the message item.
            if (ValidationUtils.isEmpty(attach)) {
                return 5;
            }
            inviteKey = JsonUtil.getString(attach, "inviteKey");
        } catch (Exception e) {
            return 5;
        }
        
        try {
            if (mAccept) {
                // The server returns the new friend as an AirUser; a null user is reported as
                // result 6.
                AirUser airUser = UserDao.acceptFriendRequest(mPreferenceManager.getCookie(), inviteKey, mMessage.getSeq());
                if(airUser != null) {
                    // The local block state is copied onto the returned user before saving, so
                    // storing it does not lose an existing block.
                    airUser.setIsBlocked(AirUserManager.getInstance().isBlockUser(airUser.getPkKey()));
                    mIncreaseFriendsBadgeCount = AirUserDao.getInstance().insertOrUpdate(airUser, true);
                }
                else {
                    return 6;
                }
            }
            else {
                // A false return from ignore is reported as result 6, the same code as a null
                // accepted user.
                if (!UserDao.ignoreFriendRequest(mPreferenceManager.getCookie(), inviteKey, mMessage.getSeq())) {
                    return 6;
                }
            }
        } catch (AirHttpException e2) {
            // Server-handled errors map to 11, error code "910" to 9, and any other HTTP error or
            // a JSONException to 1.
            if (e2.isServerHandledWasErrorCode()) {
                return Integer.valueOf(11);
            } else if ("910".equals(e2.getErrorCode())) {
                return 9;
            } else {
                return 1;
            }
        } catch (JSONException e) {
            return 1;
        }

        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        mBaseActivity.endBusy();

        // Codes: 0 success, 1 network error, 5 bad metadata, 6 server call returned nothing or
        // false, 9 error code "910", 11 server-handled error.
        switch (result) {
            case 0:
                // 성공하는 경우 친구 목록 업데이트
                // messageItem -> 삭제 
                if(mAccept) {
                    // broadcast로 친구 DB 목록 업데이트
                    mActivity.sendBroadcast(new Intent("net.daum.air.UPDATE_AIR_USER_DB_END"));
                    
                    // 필요한 경우 배지 카운트를 늘려준다.
                    if (mIncreaseFriendsBadgeCount) {
                        AirPreferenceManager apm = AirPreferenceManager.getInstance();
                        // For example, a stored count of 3 becomes 4, and the broadcast below
                        // carries 4.
                        apm.setFriendBadgeCount(apm.getFriendBadgeCount() + 1);
                        
                        Intent intent = new Intent("net.daum.air.SYNC_FRIENDS_BADGE_COUNT");
                        intent.putExtra("BADGE_COUNT", apm.getFriendBadgeCount());
                        mActivity.sendBroadcast(intent);
                    }                    
                }
            // Case 0 has no break, so a success also falls through here and deletes the message
            // just as results 5 and 6 do; result 11 reaches default and only clears the busy
            // state.
            case 5:
            case 6:
                new DeleteCurrentItemsTask().execute();
                break;

            case 1:
                mBaseActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
                break;
            case 9:
                mBaseActivity.showMessage(R.string.error_title_noti, R.string.error_message_withrowed_user);
                break;

            default:
                break;
        }
    }
    
    /**
     * Runs after the outer task finishes and reads the outer message and activity fields directly.
     */
    private class DeleteCurrentItemsTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            // Skips busy UI on a finishing activity; onPostExecute applies the same guard.
            if (!mActivity.isFinishing()) {
                mBaseActivity.beginBusy(R.string.alert_deleting_messages);
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Only a positive sequence deletes the row; otherwise nothing is deleted, but 0 is
            // still returned, so the list reload and optional finish happen anyway.
            if(mMessage.getSeq() > 0) {
                AirMessageDao aDao = AirMessageDao.getInstance();
                aDao.deleteBySeq(mMessage.getGid(), mMessage.getSeq());
            }

            return 0;
        }
        
        @Override
        protected void onPostExecute(Integer result) {
            if ( !mActivity.isFinishing()) {
                mBaseActivity.endBusy();
                
                switch (result) {
                    case 0:
                        mActivity.sendBroadcast(new Intent("net.daum.air.RELOAD_TALK_LISTVIEW").putExtra("SCROLL_TO_END", true));
                        // mParentAutoClose comes from the outer constructor and closes the screen
                        // only after the list reload broadcast is sent.
                        if (mParentAutoClose) {
                            mActivity.finish();
                        }
                        break;
                    case 2:
                        mBaseActivity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
                        break;
                }
            }
        }
    }
}
