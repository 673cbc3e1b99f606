/*
 * Builds the main settings menu as an ordered list of items and runs a server-driven message
 * recovery that rebuilds the local message store. Most items only open another screen when
 * clicked, while buildItems decides which optional items appear, from the locale and the stored
 * recovery sequence. The recovery item starts RecoveryMessageTask. Its constructor shows a
 * blocking progress dialog and raises the application's recovery-running flag. doInBackground then
 * stops the background service, waits for any running sync, pulls messages page by page by
 * sequence and rebuilds topics. onPostExecute clears the flag, reports the outcome and, on
 * success, restarts the service and asks the topic list to reload. onActivityResult reapplies the
 * screen orientation after the talk-screen settings return under request code 1.
 */
package net.daum.android.air.activity.setting;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.history.HistoryActivity;
import net.daum.android.air.activity.task.WasGetMessagesBySeqTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.Message;
import net.daum.android.air.domain.Messages;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirFailedMessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

/**
 * The items are inner classes, so each one uses the enclosing activity's inherited mContext,
 * mPreferenceManager, getString and startActivity directly.
 */
public class MainSettingsActivity extends BaseSettingsActivity {
    
    private static final String TAG = MainSettingsActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    /**
     * super.initView runs first, so the base class has built its views before the header title is
     * set.
     */
    public void initView() {
        super.initView();
        
        setHeaderTitle(R.string.tab_setting, 1);
    }
    
    /**
     * List order is display order. History, Skin, Help and Recovery pass a non-null first string
     * (a section caption), and every other item passes null.
     */
    protected ArrayList<SettingsItem> buildItems() {
        
        ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();

        array.add(new HistorySettingsItem());
        array.add(new AccountSettingItem());

        array.add(new SkinSettingsItem());
        array.add(new NotificationSettingsItem());
        array.add(new FriendSettingsItem());
        
        if (AirLocaleManager.isIndonesia()) {
            array.add(new EventNewsSettingsItem());
        }
        
        array.add(new SecuritySettingsItem());
        array.add(new HelpSettingsItem());
        array.add(new AboutSettingsItem());
        
        // -1 means the message recovery has already been completed
        if (AirPreferenceManager.getInstance().getRecoveryMessageLastSeq() != -1) {
            array.add(new RecoveryMessageSettingsItem());
        }
        
        return array;
    }
    
    /**
     * Opens the notification settings screen and expects no result back.
     */
    private class NotificationSettingsItem extends SettingsItem {

        public NotificationSettingsItem() {
            super(null, getString(R.string.settings_menu_notification));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, NotificationSettingActivity.class);
            startActivity(intent);
        }
    }

    private class SkinSettingsItem extends SettingsItem {

        public SkinSettingsItem() {
            super(getString(R.string.settings_menu_section_preference), getString(R.string.settings_menu_talkscreen));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }
        
        @Override
        public boolean isNewFlag() {
            // Returns whatever the preference manager stores under this fixed numeric key; a true
            // value is what this item reports as its new flag.
            return mPreferenceManager.getFlagValue(8388608);
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, TalkScreenSettingActivity.class);
            // Request code 1 is matched in onActivityResult, which reapplies the locked
            // orientation when this screen returns RESULT_OK.
            startActivityForResult(intent, 1);
        }
    }
    
    private class FriendSettingsItem extends SettingsItem {

        public FriendSettingsItem() {
            super(null, getString(R.string.settings_menu_friends));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, FriendSettingActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Only added by buildItems when AirLocaleManager.isIndonesia() is true.
     */
    private class EventNewsSettingsItem extends SettingsItem {

        public EventNewsSettingsItem() {
            super(null, getString(R.string.settings_menu_event_news));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, EventNewsSettingActivity.class);
            startActivity(intent);
        }
    }
    
    private class SecuritySettingsItem extends SettingsItem {

        public SecuritySettingsItem() {
            super(null, getString(R.string.settings_menu_security));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, SecuritySettingActivity.class);
            startActivity(intent);
        }
    }
    
    private class HistorySettingsItem extends SettingsItem {

        public HistorySettingsItem() {
            super(getString(R.string.settings_menu_section_my_info), getString(R.string.settings_menu_history));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            // The action counter is raised before the history screen opens, so each click is
            // counted once.
            ActionStatManager.getInstance().increaseActionCnt(13003);

            Intent intent = new Intent(mContext, HistoryActivity.class);
            startActivity(intent);
        }
    }
    
    private class AccountSettingItem extends SettingsItem {

        public AccountSettingItem() {
            super(null, getString(R.string.settings_menu_account));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, AccountListActivity.class);
            startActivity(intent);
        }
    }
    
    private class HelpSettingsItem extends SettingsItem {

        public HelpSettingsItem() {
            super(getString(R.string.settings_menu_section_information), getString(R.string.settings_menu_help));

        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            // Opens the FAQ web page through WebViewActivity, passing the same string resource
            // used as this item's title.
            WebViewActivity.invokeActivityForFAQ(mContext, R.string.settings_menu_help);
        }
    }
    
    private class AboutSettingsItem extends SettingsItem {

        public AboutSettingsItem() {
            super(null, getString(R.string.title_about));
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public String getSelectedItemText() {
            // Shows the "latest version" text unless a stored new version exists that differs from
            // the current one. For example, a null new version, or "3.1" against "3.1", skips the
            // comparison; "3.2" against "3.1" lets ValidationUtils.isVersionUpdated decide.
            boolean isNeedUpdate = false;

            String newVersion = mPreferenceManager.getNewVersion();
            String currentVersion = mPreferenceManager.getAppVersion();
            if (newVersion != null && !newVersion.equals(currentVersion)) {
                isNeedUpdate = ValidationUtils.isVersionUpdated(newVersion, currentVersion);
            }

            return getString(isNeedUpdate ? R.string.settings_about_need_update : R.string.settings_about_using_latest_version);
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, AboutActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Caption and title are fixed literals rather than string resources.
     */
    private class DevelopmentMenuSettingsItem extends SettingsItem {
        
        public DevelopmentMenuSettingsItem() {
            super("Development", "Development");
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, DevelopmentSettingActivity.class);
            startActivity(intent);
        }
    }
    
    /**
     * Uses fixed literal captions, like DevelopmentMenuSettingsItem.
     */
    private class QAMenuSettingsItem extends SettingsItem {
        
        public QAMenuSettingsItem() {
            super("QA", "QA");
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public void onItemClick() {
            Intent intent = new Intent(mContext, QATestSettingActivity.class);
            startActivity(intent);
        }
    }
    
    private class RecoveryMessageSettingsItem extends SettingsItem {
        
        public RecoveryMessageSettingsItem() {
            // The three-argument super constructor adds a summary line below the title.
            super(getString(R.string.message_recovery_menu_caption), getString(R.string.message_recovery_menu_title), 
                    getString(R.string.message_recovery_menu_summary));
        }
        
        @Override
        public void onItemClick() {
            // A successful recovery stores -1 in onPostExecute while this list may still show the
            // item, so a later click finds -1 and only shows the already-completed popup.
            if (AirPreferenceManager.getInstance().getRecoveryMessageLastSeq() != -1) {
                new RecoveryMessageTask(MainSettingsActivity.this).execute();
            } else {
                showMessage("", getString(R.string.message_recovery_popup_already_completed));
            }
        }
    }
    
    // Result codes: 0 = success, 1 = failure
    private class RecoveryMessageTask extends AsyncTask<Void, Void, Integer> {
        /**
         * Used to post progress text to the UI thread and to show the result popups.
         */
        private BaseActivity mActivity;
        private ProgressDialog mProgressDialog;
        /**
         * Set when showing the dialog throws; doInBackground then returns 1 at once without
         * touching any table.
         */
        private boolean mIsCancel = false;
        /**
         * Written from the worker thread only through runOnUiThread, because views may be changed
         * only on the UI thread.
         */
        private TextView mProgressStatus;
        
        /**
         * The DAO and preference singletons are looked up once, when the task is constructed.
         */
        private AirMessageDao mMessageDao = AirMessageDao.getInstance();
        private AirTopicDao mTopicDao = AirTopicDao.getInstance();
        private AirFailedMessageDao mFailedMessageDao = AirFailedMessageDao.getInstance();
        private AirPreferenceManager mPreference = AirPreferenceManager.getInstance();
        
        
        /**
         * Runs on the caller's thread before execute(). The running flag raised here is cleared in
         * onPostExecute on every result.
         */
        public RecoveryMessageTask(BaseActivity activity) {
            mActivity = activity;
            
            AirApplication.getInstance().setRunnginMessageRecovery(true);
            mProgressDialog = new ProgressDialog(activity);
            // Both settings, together with the key listener below, keep the dialog from being
            // dismissed while recovery is running.
            mProgressDialog.setCancelable(false);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // Keeps the screen on while the dialog's window is showing, since a recovery can span
            // many pages.
            mProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            try {
                activity.showDialog(mProgressDialog);
            } catch (Exception e) {
                mIsCancel = true;
            }
            // Setting the layout after the dialog is shown replaces its default content;
            // findViewById below needs this layout in place.
            mProgressDialog.setContentView(R.layout.popup_busy);
            mProgressStatus = (TextView) mProgressDialog.findViewById(R.id.progressPopup_message);
            mProgressStatus.setText(R.string.message_recovery_preparing);
            // Returning true consumes the back and menu keys, so neither key reaches the dialog or
            // the activity during recovery.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    return keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU;
                }
            });
        }
        
        @Override
        protected Integer doInBackground(Void... params) {
            // 1 is the failure code handled in onPostExecute.
            if (mIsCancel) return 1;
            
            // The service is stopped before the wait below and before any table is cleared or
            // written.
            AirApplication.getInstance().stopDaumOnService();
            
            // Wait until any running message sync has finished
            WasGetMessagesBySeqTask task = WasGetMessagesBySeqTask.getCurrentWasGetMessageBySeqTask();
            // Polls once a second with no time limit, so the task waits as long as the running
            // sync takes to finish.
            if (task != null) {
                while (task.getStatus() != AsyncTask.Status.FINISHED) {
                    SystemClock.sleep(1000);
                }
            }

            // 0 means a fresh start and wipes messages, topics and failed messages. Any other
            // value resumes from the stored sequence and keeps rows already inserted. For example,
            // an earlier run that stored 1200 and then failed resumes at 1200 with nothing
            // deleted.
            long lastSyncSeq = mPreference.getRecoveryMessageLastSeq();
            
            SQLiteDatabase transactionDB = null;
            boolean isFinish = false;
            long messageCount = 0;
            try {
                if (lastSyncSeq == 0) {
                    mMessageDao.deleteAllMessages();
                    mTopicDao.deleteAllTopics(); 
                    mFailedMessageDao.deleteAllFailedMessage();
                }
                
                do {
                    // Each page is requested with the session cookie and the sequence reached so
                    // far.
                    Messages result = MessageDao.getRecoveryMessage(MainSettingsActivity.this.mPreferenceManager.getCookie(), lastSyncSeq);
                    // A non-null but empty page inserts nothing yet still advances the stored
                    // sequence below.
                    if (result != null && result.size() > 0) {
                        // Every page is written in its own transaction and committed by
                        // endTransaction after both lists have been inserted.
                        transactionDB = mMessageDao.beginTransaction();
                        
                        List<Message> messageList = result.mMessageList;
                        if (messageList != null && messageList.size() > 0) {
                            for (Message message : messageList) {
                                AirMessage airMessage = WasGetMessagesBySeqTask.convertMessageToAirMessage(message);
                                if (airMessage != null) {
                                    if (airMessage.isSentMessage()) {
                                        // Sent messages are stored with client sequence -1 before
                                        // insertion.
                                        airMessage.setClientSeq(-1L);
                                    }
                                    
                                    mMessageDao.InsertByRecoveryMessage(airMessage);
                                    
                                    messageCount++;
                                    // messageCount runs across both lists and every page, so the
                                    // text updates at 50, 100, 150 and so on. msgCnt is a final
                                    // copy because the anonymous Runnable can capture only final
                                    // locals.
                                    if (messageCount%50 == 0) {
                                        final long msgCnt = messageCount;
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressStatus.setText(getString(R.string.message_recovery_doing, msgCnt));
                                                
                                            }
                                        });
                                    }
                                } 
                            }
                        }
                        
                        // Handled like the first list, except that sent system messages are
                        // skipped entirely and not counted.
                        List<Message> sentMessageList = result.mSentMessageList;
                        if (sentMessageList != null && sentMessageList.size() > 0) {
                            for (Message message : sentMessageList) {
                                AirMessage airMessage = WasGetMessagesBySeqTask.convertMessageToAirMessage(message);
                                if (airMessage != null) {
                                    if (airMessage.isSentMessage()) {
                                        if (airMessage.isSystemMessage()) {
                                            continue;
                                        }
                                        
                                        airMessage.setClientSeq(-1L);
                                    }
                                    
                                    mMessageDao.InsertByRecoveryMessage(airMessage);
                                    
                                    messageCount++;
                                    if (messageCount%50 == 0) {
                                        final long msgCnt = messageCount;
                                        mActivity.runOnUiThread(new Runnable() {
                                            public void run() {
                                                mProgressStatus.setText(getString(R.string.message_recovery_doing, msgCnt));
                                                
                                            }
                                        });
                                    }
                                } 
                            }
                        }
                        
                        mMessageDao.endTransaction(transactionDB);
                        transactionDB = null;
                    }
    
                    // A null page ends the loop with isFinish still false, so the run is reported
                    // as a failure even though topics are still rebuilt below.
                    if (result == null) {
                        break;
                    } else {
                        lastSyncSeq = result.getRecoveryLastSyncSeq();
                        // The sequence is saved right after its page commits, so a run that fails
                        // later resumes after the last committed page.
                        mPreference.setRecoveryMessageLastSeq(lastSyncSeq);
                        
                        // Recovery ends only when the server's done value equals the string
                        // "true".
                        if (ValidationUtils.isSame(result.getRecoveryDone(), "true")) {
                            isFinish = true;
                            break;
                        }
                    }
                } while (!isFinish);
                
                // Reached whether the loop ended on the done flag or on a null page; isFinish
                // alone decides the result.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mProgressStatus.setText(R.string.message_recovery_finishing);
                    }
                });
                
                // One AirTopic instance is reused for every message, and its thumbnail path is
                // reset to null before each update.
                AirTopic topic = new AirTopic();
                ArrayList<AirMessage> lastMessageList = mMessageDao.getLastmessageListForRecovery();
                transactionDB = mTopicDao.beginTransaction();
                for (AirMessage item : lastMessageList) {
                    topic.setThumbnailLocalPath(null);
                    mTopicDao.updateWithLastestMessageForRecovery(item, topic);
                }
                
                mTopicDao.endTransaction(transactionDB);
                transactionDB = null;
            } catch (Exception e) {
                isFinish = false;
            }
            
            // A transaction left open by an exception is cancelled, and any error while cancelling
            // is ignored.
            if (transactionDB != null) {
                try {
                    mMessageDao.cancelTransaction(transactionDB);
                } catch (Exception e1) {
                }
            }
            // Runs on every path that gets past the early mIsCancel return, whether the recovery
            // succeeded or not.
            mMessageDao.deleteCache();
            
            if (isFinish) {
                // Later normal syncing continues from the last sequence the recovery reached.
                mPreference.setLastSequence(lastSyncSeq);
                
                // Try up to 5 times to tell the server the recovery is closed
                int count = 5;
                // At most five attempts. For example, success on the third attempt leaves count at
                // 3 and returns 0, while five failures leave count at 0 and return 1.
                while (count > 0) {
                    if (!MessageDao.sendCloseRecoveryMessage(mPreference.getCookie())) {
                        count--;
                    } else {
                        break;
                    }
                }
                
                return count > 0 ? 0 : 1;
            }
            
            return 1;
        }
        
        /**
         * Runs on the UI thread. The running flag is cleared before anything else, whatever the
         * result.
         */
        public void onPostExecute(Integer result) {
            AirApplication.getInstance().setRunnginMessageRecovery(false);
            if (mProgressDialog != null) {
                // Errors from hiding the dialog are ignored, so the flag and result handling below
                // still run.
                try {
                    mActivity.hideDialog(mProgressDialog);
                } catch (Exception e) {
                }
            }
            
            mProgressDialog = null;
            
            switch (result) {
            case 1:
                // The popup is skipped if the activity is already finishing, and the stored
                // recovery sequence is left as is so a retry resumes.
                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.showMessage("", mActivity.getString(R.string.message_recovery_popup_fail));
                }
                break;
                
            case 0:
                // -1 marks recovery as completed, so the next buildItems leaves the recovery item
                // out.
                mPreference.setRecoveryMessageLastSeq(-1);

                if (mActivity != null && !mActivity.isFinishing()) {
                    mActivity.showMessage("", mActivity.getString(R.string.message_recovery_popup_success));
                }
                
                // Restarts the service stopped at the start of doInBackground, then broadcasts a
                // reload of the topic list; both happen only on success.
                AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
                AirApplication.getInstance().getApplicationContext().sendBroadcast(new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW"));
                break;
                
            default:
                break;
            }
        }
    }
    
    /**
     * Handles request code 1 from SkinSettingsItem and acts only on RESULT_OK. A stored
     * orientation of 2 maps to landscape, 1 to portrait, and any other value to unspecified, which
     * releases the lock.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                if (resultCode == RESULT_OK) {
                    int targetOrientation = mPreferenceManager.getLockedOrientation();
                    int deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
                    
                    if (targetOrientation == 2) {
                        deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    } else if(targetOrientation == 1) {
                        deviceScreenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    }
                    
                    setRequestedOrientation(deviceScreenOrientation);
                }
                
                break;
        }

    }
}
