/*
 * Deletes one conversation topic by gid, server side first and then locally. Locally it removes
 * the topic row, its messages and any queued outgoing messages, with a busy indicator around the
 * work. Results: 0 success, 1 network failure, 2 SD card unusable, 5 topic not found, 11 error
 * handled by the server; only 1 and 2 show a message.
 */
package net.daum.android.air.activity.task;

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

public class DeleteTopicTask extends AsyncTask<String, Void, Integer> {

    private IBaseActivity mParentActivity;

    public DeleteTopicTask(IBaseActivity parentActivity) {
        this.mParentActivity = parentActivity;
    }

    @Override
    protected void onPreExecute() {
        mParentActivity.beginBusy(R.string.alert_deleting_messages);
    }
    
    @Override
    protected Integer doInBackground(String... gid) {
        
        AirTopicDao topicDao = AirTopicDao.getInstance();
        // Only the first gid argument is used.
        AirTopic topic = topicDao.selectByGid(gid[0]);
        if (topic == null) {
            return 5;
        }
        
        // Checked before the server call, so nothing is deleted anywhere when storage is unusable.
        if (!ValidationUtils.canUseSdcard()) {
            return 2;
        }
    
        try {
            // If the server delete fails, the method returns early and no local data is touched.
            MessageDao.deleteMessagesByGid(AirPreferenceManager.getInstance().getCookie(), topic.getGid(), true);
        } catch (AirHttpException e) {
            return e.isServerHandledWasErrorCode()? 
                    11 : 1;
        }                    
        
        topic.setLeaved(true);
        topicDao.update(topic);
        
        AirMessageDao airMessageDao = AirMessageDao.getInstance();
        
        // The topic row and its messages are removed together, then pending queue entries for the
        // same gid are dropped.
        topicDao.delete(topic.getGid());
        airMessageDao.deleteByGid(topic.getGid());
        
        WasManager.getInstance().removeMessagesInPendingQueueByGid(topic.getGid());
        return 0;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // When the activity is finishing, nothing is touched, including endBusy.
        if (!mParentActivity.getActivityContext().isFinishing()) {
            mParentActivity.endBusy();
            switch (result) {
                case 0:
                    break;
                case 1:
                    mParentActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
                    break;
                case 2:
                    mParentActivity.showMessage(R.string.error_title_sdcard_is_not_mounted,
                                                R.string.error_message_sdcard_is_not_mounted);
                    break;
                default:
                    break;
            }
        }
    }
}
