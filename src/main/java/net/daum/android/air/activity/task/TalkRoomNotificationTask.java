/*
 * Turns push notifications for one group talk on or off on the server. On success it mirrors the
 * change in the local block table and preferences, then toggles the mute sign and shows a toast.
 * Turning on means unblocking the gid and turning off means blocking it, and local state changes
 * only when the server call returns 0.
 */
package net.daum.android.air.activity.task;

import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.talk.TalkSharedMember;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.business.AirToastManager;

/**
 * Updates Push Notification Settings asynchronously.
 */
public class TalkRoomNotificationTask extends AsyncTask<Void, Void, Integer> {

    private IBaseActivity mOwnerActivity;

    private TalkState mTalkState;
    private TalkSharedMember mSharedMember;

    private boolean mTurnOnNoti;

    public TalkRoomNotificationTask(IBaseActivity activity, TalkState talkState, TalkSharedMember sharedMember, boolean turnOnNoti) {
        mOwnerActivity = activity;
        mTalkState = talkState;
        mSharedMember = sharedMember;
        mTurnOnNoti = turnOnNoti;
    }

    @Override
    protected void onPreExecute() {
        if (mTurnOnNoti) {
            mOwnerActivity.beginBusy(R.string.alert_turning_on_push_notification);
        } else {
            mOwnerActivity.beginBusy(R.string.alert_turning_off_push_notification);
        }
    }

    @Override
    protected Integer doInBackground(Void... params) {

        int ret;

        if (mTurnOnNoti) {

            // Passing false clears the block. Local changes below run only on 0, so a failed call
            // leaves the table and preference as they were.
            ret = this.mSharedMember.userManager.setGroupMsgBlockFriend(mTalkState.getGid(), false);

            if (ret == 0) {
                this.mSharedMember.pushNotiBlockDao.delete(mTalkState.getGid());
                // The group chat preference is set to true when turning on but is not changed when
                // turning off.
                this.mSharedMember.preferenceManager.setGroupChatNoti(true);
            }

        } else {
            ret = this.mSharedMember.userManager.setGroupMsgBlockFriend(mTalkState.getGid(), true);

            if (ret == 0) {
                this.mSharedMember.pushNotiBlockDao.insert(mTalkState.getGid());
            }
        }

        return ret;
    }

    @Override
    protected void onPostExecute(Integer result) {

        // do not do something when unexpected situation occurred
        if (mOwnerActivity.getActivityContext().isFinishing()) {
            return;
        }

        mOwnerActivity.endBusy();

        // 0 is success and 1 shows a network error; any other code shows nothing beyond ending the
        // busy dialog.
        if (result == 0) {
            if (mTurnOnNoti) {
                mTalkState.getTalkActivity().getUI().hideMuteSign();
                AirToastManager.showThreadToastMessageCustom(R.string.talkroom_notification_turn_on, 0);
            } else {
                mTalkState.getTalkActivity().getUI().showMuteSign();
                AirToastManager.showThreadToastMessageCustom(R.string.talkroom_notification_turn_off, 0);
            }
        } else if (result == 1) {
            mOwnerActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
        }
    }
}
