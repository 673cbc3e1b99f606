/*
 * Leaves a group chat and, when asked, deletes its messages both on the server and locally.
 * doInBackground tells the server first and returns an error code before touching local data if
 * that fails. It then marks the stored topic as left. For removal, it deletes the server messages,
 * the topic row, the local messages and the pending-queue messages for the gid. onPostExecute
 * closes the activity and broadcasts a topic-list reload only on full success.
 */
package net.daum.android.air.activity.task;

import android.content.Intent;
import android.os.AsyncTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class WasExitGroupTask extends AsyncTask<Void, Void, Integer> {
    private IBaseActivity mParentActivity;
    private String mGid;
    private boolean mIsCloseActivity;
    private boolean mIsRemoveTopic ;

    public WasExitGroupTask(IBaseActivity activity, String gid, boolean isCloseActivity, boolean isRemoveTopic) {
        mParentActivity = activity;
        mGid = gid;
        mIsCloseActivity = isCloseActivity;
        mIsRemoveTopic = isRemoveTopic;
    }

    @Override
    protected void onPreExecute() {
        mParentActivity.beginBusy(R.string.alert_exiting);
    }

    @Override
    protected Integer doInBackground(Void... params) {
        AirTopicDao topicDao = AirTopicDao.getInstance();
        int result = 0;

        try {
            MessageDao.exitGroup(AirPreferenceManager.getInstance().getCookie(), mGid);
        } catch (AirHttpException e){
            if(e.isServerHandledWasErrorCode()) {
                return 11;
            } else {
                return 1;
            }
        }

        // A missing topic row is not an error; the exit still counts as done.
        AirTopic topic = topicDao.selectByGid(mGid);

        if (topic != null) {
            topic.setLeaved(true);
            topicDao.update(topic);
        }

        // The storage check comes after the topic is already marked as left, so code 2 reports a
        // removal that did not happen while the exit itself stands.
        if (mIsRemoveTopic) {
            if (!ValidationUtils.canUseSdcard() ) {
                return 2;
            }
            try {
                // Server messages are deleted before any local row, so a failure here keeps the
                // local topic and messages.
                MessageDao.deleteMessagesByGid(AirPreferenceManager.getInstance().getCookie(), mGid, true);
            } catch (AirHttpException e) {
                if(e.isServerHandledWasErrorCode()) {
                    return 11;
                } else {
                    return 1;
                }
            }
            topicDao.delete(mGid);
            AirMessageDao.getInstance().deleteByGid(mGid);
            WasManager.getInstance().removeMessagesInPendingQueueByGid(mGid);
        }

        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        mParentActivity.endBusy();
        // The reload broadcast goes out only on success; code 11 shows nothing and does not close
        // the activity.
        if (result == 0) {
            if (mIsCloseActivity) mParentActivity.getActivityContext().finish();
            Intent intent = new Intent();
            intent.setAction("net.daum.air.RELOAD_TOPIC_LISTVIEW");
            mParentActivity.getActivityContext().sendBroadcast(intent);
        } else if (result == 1) {
            mParentActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
        } else if (result == 2) {
            mParentActivity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
        }
    }
}
