/*
 * Deletes stored messages sent before the optimization base time, optionally limited to one gid,
 * on a background thread while a progress dialog with a cancel button runs on the UI thread.
 * onPreExecute shows a busy indicator, and doInBackground returns early with a result code when
 * there is nothing to delete or no SD card. Otherwise it opens the progress dialog, deletes each
 * candidate inside one DAO transaction and posts progress after each delete. It then resets every
 * topic left without messages and broadcasts a topic-list reload. The cancel button and Back key
 * set mOptimizationCancelled on the UI thread, and the delete loop reads it; onPostExecute maps
 * the returned code to a message dialog.
 */
package net.daum.android.air.activity.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class MessageOptimizationTask extends AsyncTask<Void,Void,Integer> {

    private static final String TAG = MessageOptimizationTask.class.getSimpleName();
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;

    /**
     * Created inside a runOnUiThread block, so it stays null until the UI thread runs that block;
     * progressUpdate skips updates while it is null.
     */
    private ProgressDialog mProgressDialog = null;
    private ProgressBar mProgressBar;
    private TextView mProgressPercent;
    private TextView mProgressCount;
    /**
     * Set by the dialog's cancel button or Back key, and checked before each delete and again
     * before the result is chosen.
     */
    private boolean mOptimizationCancelled = false;

    private BaseActivity mOwnerActivity;
    private String mGid;




    /**
     * A null gid comes from the one-argument constructor and is passed unchanged to the candidate
     * query.
     */
    public MessageOptimizationTask(BaseActivity ownerActivity, String gid) {
        mOwnerActivity = ownerActivity;
        mGid =gid;
    }

    public MessageOptimizationTask(BaseActivity ownerActivity) {
        this(ownerActivity, null);
    }

    @Override
    protected void onPreExecute() {
        if (!mOwnerActivity.isFinishing())
            mOwnerActivity.beginBusy(R.string.setting_system_message_optimization_msgbox_init_msg);
    }

    @Override
    protected Integer doInBackground(Void... params) {


        // Candidates are messages whose send time is before this base time, passed to the DAO as a
        // decimal string.
        long baseTime = DateTimeUtils.getMessageOptimizationBaseTime();
        AirMessageDao msgDao = AirMessageDao.getInstance();
        List<AirMessage> candidateMsgs = msgDao.selectBeforeSendAtByGid(String.valueOf(baseTime), mGid);
        Set<String> deletedGids = new HashSet<String>();
        // result codes: 0 success, 2 sdcard not mounted, 4 cancelled, 12 nothing to optimize
        if (candidateMsgs.size() <= 0)
            return 12;

        // The SD card is checked only after candidates are found, so an empty candidate list
        // returns 12 even without a card.
        if (ValidationUtils.canUseSdcard() == false)
            return 2;

        // The dialog is posted to the UI thread and not awaited, so early progress updates can be
        // dropped.
        createMessageOptimizationProgress(candidateMsgs.size());
        int deletedCnt = 0;
        final SQLiteDatabase transactionDB = msgDao.beginTransaction();
        // Deletes run one by one inside a single transaction, and cancelling stops the loop after
        // the current delete.
        for(AirMessage msg : candidateMsgs) {
            if (mOptimizationCancelled)
                break;
            
            if (msg != null) {
                msgDao.deleteBySeq(msg.getGid(), msg.getSeq());
                // Each gid is recorded once in the set, however many of its messages are deleted,
                // so each affected topic is checked once.
                deletedGids.add(msg.getGid());
                deletedCnt++;
                progressUpdate(deletedCnt, candidateMsgs.size());
            }
        }
        msgDao.endTransaction(transactionDB);

        boolean topicUpdated = false;
        // Runs even after a cancel, so topics emptied by a partial run are still reset.
        for (String deletedGid: deletedGids) {
            List<AirMessage> msgs = msgDao.selectByGid(deletedGid);
            // Only topics with no messages left are reset: unread count zero, last-chat time and
            // text null, and last-chat seq set to a fixed value.
            if (msgs.size() <= 0) {
                AirTopic topic = AirTopicDao.getInstance().selectByGid(deletedGid);
                if (topic != null) {
                    topic.setUnreadCount(0);
                    topic.setLastChatSeq(-123456L);
                    topic.setLastChatAt(null);
                    topic.setLastChatMessage(null);
                    AirTopicDao.getInstance().update(topic);
                    topicUpdated = true;
                }
            }
        }
        // One broadcast is sent for all reset topics, and none is sent if no topic changed.
        if (topicUpdated) {
            Intent intent = new Intent();
            intent.setAction("net.daum.air.RELOAD_TOPIC_LISTVIEW");
            mOwnerActivity.sendBroadcast(intent);
        }

        if (mOptimizationCancelled)
            return 4;


        return 0;

    }


    @Override
    protected void onPostExecute(Integer result) {
        // If the activity is finishing, nothing is dismissed or shown.
        if (!mOwnerActivity.isFinishing()) {
            // Ends the busy indicator again, covering the early 12 and 2 returns, where the
            // progress dialog never opened.
            mOwnerActivity.endBusy();

            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {}
                mProgressDialog = null;
            }

            // Any code other than 12, 2, 4 or 0 shows no message.
            switch (result) {
                case 12 :
                    mOwnerActivity.showMessage(R.string.common_notify_to_user_dlg_title, R.string.history_message_optimization_no_message);
                    break;
                case 2 :
                    mOwnerActivity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
                    break;
                case 4 :
                    mOwnerActivity.showMessage(R.string.common_task_cancelled_title, R.string.common_task_cancelled_body);
                    break;

                case 0:
                    mOwnerActivity.showMessage(R.string.history_message_optimization_complete_title, R.string.history_message_optimization_complete_body);
            }
        }
    }


    /**
     * Called on the UI thread by the button and key listeners; it closes the dialog, but the
     * delete loop only stops at its next flag check.
     */
    public void cancelOptimization() {
        mOptimizationCancelled = true;
        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {}
            mProgressDialog = null;
        }
        

    }


    public void createMessageOptimizationProgress(final int totalCnt) {
        mOwnerActivity.runOnUiThread(new Runnable() {
            public void run() {
                if (!mOwnerActivity.isFinishing()) {
                    // Swaps the busy indicator from onPreExecute for the cancellable progress
                    // dialog.
                    mOwnerActivity.endBusy();
                    mProgressDialog = new ProgressDialog(mOwnerActivity);
                    // Touching outside the dialog does not close it, so only the cancel button or
                    // Back key can end it early.
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.show();
                    // Views are looked up after show() because the layout is set on the dialog
                    // only at that point.
                    mProgressDialog.setContentView(R.layout.friends_user_info_update_progress);

                    mProgressBar = (ProgressBar)mProgressDialog.findViewById(R.id.photoUpdateProgress);

                    TextView progressTitle = (TextView)mProgressDialog.findViewById(R.id.photoUpdateTitle);
                    mProgressPercent = (TextView)mProgressDialog.findViewById(R.id.photoUpdatePercent);
                    mProgressCount = (TextView)mProgressDialog.findViewById(R.id.photoUpdateCount);
                    Button progressCancel = (Button)mProgressDialog.findViewById(R.id.photoUpdateCancel);

                    progressTitle.setText(R.string.setting_system_message_optimization_progress_msg);
                    mProgressPercent.setText("0%");
                    mProgressCount.setText("0/" + totalCnt);
                    progressCancel.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            cancelOptimization();
                        }
                    });

                    mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Consuming Back routes it through cancelOptimization, which
                            // dismisses the dialog.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                cancelOptimization();
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        });
    }


    public void progressUpdate(final int progress, final int totalCnt) {
        if (mProgressDialog != null) {
            mOwnerActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!mOwnerActivity.isFinishing()) {
                        // totalCnt is never zero here, because doInBackground returns 12 for an
                        // empty candidate list; for example, 3 of 8 deleted gives 300 / 8 = 37 by
                        // integer division, shown as "37%".
                        int progressValue = progress * 100 / totalCnt;
                        mProgressBar.setProgress(progressValue);
                        mProgressPercent.setText(String.valueOf(progressValue) + "%");
                        mProgressCount.setText(progress + "/" + totalCnt);
                    }
                }
            });
        }


    }



}
