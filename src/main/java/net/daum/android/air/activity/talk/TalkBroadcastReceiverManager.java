/*
 * Keeps a talk activity's chat screen current by tying its lifecycle to broadcast receivers,
 * data-layer listeners and a repeating keep-alive alarm. The activity calls the start and stop
 * methods from its own lifecycle: the create-phase receiver lives until destroy, the start-phase
 * receiver runs from start to stop, and startReceiveOnResume adds the keep-alive receiver and
 * alarm only when the input field holds text, which pause then removes. Each receiver dispatches
 * by action string to a private handler that reads intent extras and calls back into TalkActivity.
 * The DAO listeners move their work onto the UI thread and drop events for other rooms or for a
 * finishing activity.
 */
package net.daum.android.air.activity.talk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.push.daumon.DaumOnCommunicator;
import net.daum.android.air.repository.dao.AirGroupNoticeDao;
import net.daum.android.air.repository.dao.AirMessageDao;

public final class TalkBroadcastReceiverManager {

    /**
     * Created once in the constructor and handed out by getNewMessageListener; this class only
     * unregisters it, from stopReceiveOnDestroy.
     */
    private NewMessageHasBeenReceivedListener mNewMessageListener;
    /**
     * Null means no group-notice listener is registered, which is the guard that makes repeated
     * registNewGroupNoticeListner calls register only once.
     */
    private AirGroupNoticeDao.NewGroupNoticeListener mNewGroupNoticeListener;

    final private TalkActivity mTalkActivity;

    /**
     * Registered by startReceiveOnCreate and unregistered by stopReceiveOnDestroy, so its four
     * actions are handled for the whole life of the activity.
     */
    private ReceiveOnCreateBroadcastReceiver mReceiveOnCreateBroadcastReceiver;
    /**
     * Registered by startReceiveOnStart and unregistered by stopReceiveOnStop, so its four actions
     * are handled only while the activity is started.
     */
    private ReceiveOnStartBroadcastReceiver mReceiveOnStartBroadcastReceiver;

    /**
     * Null doubles as the "not registered" flag, so a second register call is a no-op until the
     * unregister method clears it.
     */
    private DaumOnTalkUIKeepAliveBroadcastReceiver mDaumOnTalkUIKeepAliveBroadcastReceiver;

    // ----------------------------------------------------------------------
    // Constructor
    // ----------------------------------------------------------------------
    public TalkBroadcastReceiverManager(TalkActivity activity) {

        super();

        mTalkActivity = activity;
        // Created eagerly, so getNewMessageListener never returns null.
        mNewMessageListener = new NewMessageHasBeenReceivedListener();
    }

    public AirMessageDao.NewMessageListener getNewMessageListener() {
        return mNewMessageListener;
    }

    public void startReceiveOnCreate() {
        registerReceiveOnCreateBroadcastReceiver();
    }

    public void startReceiveOnStart() {
        registerReceiveOnStartBroadcastReceiver();
    }

    public void stopReceiveOnStop() {
        unregisterReceiveOnStartBroadcastReceiver();
    }

    public void stopReceiveOnDestroy() {
        // Drops the DAO message listener first, then the create-phase receiver, mirroring
        // startReceiveOnCreate.
        unregisterNewMessageHasBeenReceivedListener();
        unregisterReceiveOnCreateBroadcastReceiver();
    }

    public void startReceiveOnResume() {
        // The keep-alive is started only while there is typed text, so a null or zero-length input
        // skips it.
        String msg = mTalkActivity.getUI().getInputFieldString();
        if (null != msg && msg.length() > 0) {
            registerDaumOnKeepAliveBroadcastReceiver();
        }

    }

    public void stopReceiveOnPause() {
        unregisterDaumOnKeepAliveBroadcastReceiver();
    }

    // ----------------------------------------------------------------------
    // Methods - Public
    // ----------------------------------------------------------------------
    public void registNewGroupNoticeListner() {
        if (null == mNewGroupNoticeListener) {
            // The callback is built here only on first registration; later calls reuse the stored
            // instance.
            mNewGroupNoticeListener = new AirGroupNoticeDao.NewGroupNoticeListener() {
                @Override
                public void onNewGroupNotice(final AirGroupNotice groupNotice) {
                    // Posts the work to the UI thread so the activity is touched only there,
                    // whatever thread the DAO calls from.
                    mTalkActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            // do not update a finishing activity
                            if (mTalkActivity.isFinishing())
                                return;
                            // Null notices are ignored, and so are notices whose gid is empty or
                            // differs from the open room's gid.
                            if (null == groupNotice)
                                return;
                            // if not matching current room, do not progress
                            if (ValidationUtils.isEmpty(groupNotice.getGid()) || !groupNotice.getGid().equals(mTalkActivity.getState().getGid()))
                                return;
                            mTalkActivity.addGroupNotice(groupNotice);
                        }
                    });
                }
            };

            // Registered with the group-notice DAO singleton; the same instance must be passed
            // back to unregister it.
            AirGroupNoticeDao.getInstance().registerNewMessageListener(mNewGroupNoticeListener);
        }
    }

    public void unregistNewGroupNoticeListner() {
        if (null != mNewGroupNoticeListener) {
            // Clearing the field after unregistering lets registNewGroupNoticeListner register a
            // fresh listener later.
            AirGroupNoticeDao.getInstance().unregisterNewMessageListener(mNewGroupNoticeListener);
            mNewGroupNoticeListener = null;
        }
    }

    // ----------------------------------------------------------------------
    // Methods - Private
    // ----------------------------------------------------------------------

    private void registerReceiveOnStartBroadcastReceiver() {
        // Each call builds a new receiver and filter and replaces the field, so calls must
        // alternate with stopReceiveOnStop to avoid stacking registrations.
        final IntentFilter intentFilter = new IntentFilter("net.daum.air.UPDATE_ACK_TO_CHAT_LISTVIEW");
        intentFilter.addAction("net.daum.air.UPDATE_AIR_USER_DB_END");
        intentFilter.addAction("net.daum.air.PROCESS_QUITTED_GROUP_TALK");
        intentFilter.addAction("net.daum.air.RELOAD_TALK_LISTVIEW");
        mReceiveOnStartBroadcastReceiver = new ReceiveOnStartBroadcastReceiver();
        mTalkActivity.registerReceiver(mReceiveOnStartBroadcastReceiver, intentFilter);
    }

    private void registerReceiveOnCreateBroadcastReceiver() {
        final IntentFilter intentFilter = new IntentFilter("net.daum.air.REFRESH_CHAT_LISTVIEW");// refresh
        // Chat
        intentFilter.addAction("net.daum.air.FINISH_TALK_ACTIVITY");// finish
        // Talk
        // screen
        intentFilter.addAction("net.daum.air.UPDATE_PHOTO_SINGLE");
        intentFilter.addAction("net.daum.air.UPDATE_GROUP_MEMBER");
        mReceiveOnCreateBroadcastReceiver = new ReceiveOnCreateBroadcastReceiver();
        // The RECEIVER_NOT_EXPORTED constant exists from API 33, so on older versions the
        // two-argument overload is used.
        if (Build.VERSION.SDK_INT >= 33) {
            mTalkActivity.registerReceiver(mReceiveOnCreateBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mTalkActivity.registerReceiver(mReceiveOnCreateBroadcastReceiver, intentFilter);
        }
    }

    private class ReceiveOnCreateBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Unmatched actions fall through every branch and are ignored.
            final String action = intent.getAction();
            if ("net.daum.air.REFRESH_CHAT_LISTVIEW".equals(action)) {
                refreshTalkListViewBroadcastReceived(context, intent);
            } else if ("net.daum.air.FINISH_TALK_ACTIVITY".equals(action)) {
                finishTalkBroadcastReceived(context, intent);
            } else if ("net.daum.air.UPDATE_PHOTO_SINGLE".equals(action)) {
                singlePhotoUpdatedBroadcastReceived(context, intent);
            } else if ("net.daum.air.UPDATE_GROUP_MEMBER".equals(action)) {
                updateGroupMemberBroadcastReceived(context, intent);
            }
        }
    };

    private class ReceiveOnStartBroadcastReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.daum.air.UPDATE_ACK_TO_CHAT_LISTVIEW".equals(action)) {
                UpdateAckToChatListViewBroadcastReceived(context, intent);
            } else if ("net.daum.air.UPDATE_AIR_USER_DB_END".equals(action)) {
                userInformationHasBeenUpdatedBroadcastReceived(context, intent);
            } else if ("net.daum.air.PROCESS_QUITTED_GROUP_TALK".equals(action)) {
                processQuittedGroupTalkBroadcastReceived(context, intent);
            } else if ("net.daum.air.RELOAD_TALK_LISTVIEW".equals(action)) {
                reloadTalkListViewBroadcastReceived(context, intent);
            }
        }
    };

    private class NewMessageHasBeenReceivedListener implements AirMessageDao.NewMessageListener {

        @Override
        public void onNewMessage(final AirMessage message) {
            mTalkActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {

                    // do not update a finishing activity
                    if (mTalkActivity.isFinishing())
                        return;
                    // A null message, a message with an empty gid, or one for another room is
                    // dropped before anything reaches the UI.
                    if (null == message)
                        return;

                    // if not matching current room, do not progress
                    if (ValidationUtils.isEmpty(message.getGid()) || !message.getGid().equals(mTalkActivity.getState().getGid()))
                        return;

                    // Add message to UI
                    mTalkActivity.addMessage(message);

                    // 받은메세지만 애니메이션을 동작한다.
                    if (!message.isSentMessage() && mTalkActivity.getMode() != TalkActivity.MODE_SHOW_ONLY_SELECTED_SENDER) {
                        // A received message is queued as a sticker and played, unless the
                        // activity is showing only the selected sender, so sent messages and
                        // filtered views skip it.
                        TalkActivity.putDelayedStickerMessage(message);
                        mTalkActivity.playStickerIfNeeded();
                    }
                }
            });
        }

        @Override
        public void onPreviousMessages(final ArrayList<AirMessage> messages) {
            mTalkActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // do not update a finishing activity
                    if (mTalkActivity.isFinishing())
                        return;
                    // The batch is passed on as is, with only the finishing check, unlike
                    // onNewMessage which also checks the room.
                    mTalkActivity.addPreviousMessages(messages);
                }
            });
        }
    };

    public void registerDaumOnKeepAliveBroadcastReceiver() {
        if (null == mDaumOnTalkUIKeepAliveBroadcastReceiver) {
            long interval = AirPreferenceManager.getInstance().getTalkUIKeepAliveInterval();
            // An interval of 0 from preferences turns the keep-alive off entirely: no receiver is
            // registered and no alarm is set.
            if (0 != interval) {
                final IntentFilter intentFilter = new IntentFilter("net.daum.air.DAUM_ON_TALK_UI_KEEP_ALIVE_ALARM");
                mDaumOnTalkUIKeepAliveBroadcastReceiver = new DaumOnTalkUIKeepAliveBroadcastReceiver();
                mTalkActivity.registerReceiver(mDaumOnTalkUIKeepAliveBroadcastReceiver, intentFilter);

                Intent intent = new Intent();
                intent.setAction("net.daum.air.DAUM_ON_TALK_UI_KEEP_ALIVE_ALARM");
                // Request code 0 and the same action match the PendingIntent built in
                // unregisterDaumOnKeepAliveBroadcastReceiver, which is what lets that method
                // cancel this alarm.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(mTalkActivity, 0, intent, 0);
                AlarmManager alarmMgr = (AlarmManager)mTalkActivity.getSystemService(Context.ALARM_SERVICE);
                // Cancelling first ensures a single repeating schedule even if an alarm for this
                // intent was already pending.
                alarmMgr.cancel(pendingIntent);
                // Fires at once and then every interval milliseconds, waking the device; for an
                // interval of 30000 the receiver gets a broadcast now and every 30 seconds after.
                alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), interval, pendingIntent);
            }
        }
    }

    private class DaumOnTalkUIKeepAliveBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each alarm tick sends one keep-alive; if the application has no communicator the
            // tick is skipped.
            DaumOnCommunicator communicator = AirApplication.getInstance().getDaumOnCommunicator();
            if (communicator != null) {
                communicator.sendTalkUIKeepAlive();
            }
        }
    };

    // ----------------------------------------------------------------------
    // Methods - Private & Broadcast Received Event
    // ----------------------------------------------------------------------
    private void unregisterNewMessageHasBeenReceivedListener() {
        // Unregisters from the activity's shared message DAO; the field is kept, so the same
        // listener object remains available.
        if (null != mNewMessageListener)
            mTalkActivity.getSharedMember().messageDao.unregisterNewMessageListener(mNewMessageListener);
    }

    private void unregisterReceiveOnStartBroadcastReceiver() {
        if (null != mReceiveOnStartBroadcastReceiver)
            mTalkActivity.unregisterReceiver(mReceiveOnStartBroadcastReceiver);
    }

    private void unregisterReceiveOnCreateBroadcastReceiver() {
        if (null != mReceiveOnCreateBroadcastReceiver)
            mTalkActivity.unregisterReceiver(mReceiveOnCreateBroadcastReceiver);
    }

    public void unregisterDaumOnKeepAliveBroadcastReceiver() {
        if (null != mDaumOnTalkUIKeepAliveBroadcastReceiver) {
            // Clearing the field lets registerDaumOnKeepAliveBroadcastReceiver set up the receiver
            // and alarm again on the next resume.
            mTalkActivity.unregisterReceiver(mDaumOnTalkUIKeepAliveBroadcastReceiver);
            mDaumOnTalkUIKeepAliveBroadcastReceiver = null;
        }

        // The alarm is cancelled even when no receiver was registered, by rebuilding a
        // PendingIntent that matches the one used for scheduling.
        Intent intent = new Intent();
        intent.setAction("net.daum.air.DAUM_ON_TALK_UI_KEEP_ALIVE_ALARM");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mTalkActivity, 0, intent, 0);
        AlarmManager alarmMgr = (AlarmManager)mTalkActivity.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
    }

    private void UpdateAckToChatListViewBroadcastReceived(Context context, Intent intent) {
        // A broadcast without the ACK extra passes -1.
        mTalkActivity.updateAck(intent.getLongExtra("ACK", -1));
    }

    private void refreshTalkListViewBroadcastReceived(Context context, Intent intent) {
        mTalkActivity.refreshListView(intent);
    }

    private void reloadTalkListViewBroadcastReceived(Context context, Intent intent) {
        // Reloads with null as the first argument; scrolling to the end happens only when
        // SCROLL_TO_END is true, which defaults to false.
        mTalkActivity.getUI().reloadTalkListView(null, intent.getBooleanExtra("SCROLL_TO_END", false));
    }

    private void userInformationHasBeenUpdatedBroadcastReceived(Context context, Intent intent) {
        // For a group talk the DAO's inner message cache for this gid is cleared before the UI
        // reloads user info and the alert bar.
        boolean isGroupTalk = mTalkActivity.getState().isGroupTalk();
        if (isGroupTalk) {
            mTalkActivity.getSharedMember().messageDao.clearInnerMessageCache(mTalkActivity.getState().getGid());
        }
        mTalkActivity.getUI().refreshUserInfo();
        // 알림박스 재초기화
        mTalkActivity.reloadAlertBar();
        // The list is refreshed when INVALIDATE_TALK_LISTVIEW is true, and always for a group
        // talk; any exception from the refresh is swallowed so the receiver does not fail.
        if (intent.getBooleanExtra("INVALIDATE_TALK_LISTVIEW", false) || isGroupTalk) {
            try {
                mTalkActivity.refreshListView();
            } catch (Exception ex) {}
        }
    }

    private void singlePhotoUpdatedBroadcastReceived(Context context, Intent intent) {
        String pkKey = intent.getStringExtra("pkKey");
        // In a group talk the list refreshes when the stored gpkKey is empty or contains pkKey; in
        // a one-to-one talk only when the gid equals pkKey. So a photo update for pkKey "A"
        // refreshes a group whose gpkKey contains "A", or a one-to-one talk whose gid is "A".
        if ((mTalkActivity.getState().isGroupTalk()) ? ((ValidationUtils.isEmpty(mTalkActivity.getState().getGpkKey()) || ValidationUtils
                .isContains(mTalkActivity.getState().getGpkKey(), pkKey)))
                : ValidationUtils.isSame(mTalkActivity.getState().getGid(), pkKey)) {
            try {
                mTalkActivity.refreshListView();
            } catch (Exception ex) {}
        }
    }

    private void updateGroupMemberBroadcastReceived(Context context, Intent intent) {
        // Broadcasts for another room are ignored.
        String gid = intent.getStringExtra("GID");
        // set Member to current Info Object
        if (!ValidationUtils.isSame(gid, mTalkActivity.getState().getGid()))
            return;
        // An empty GPKKEY leaves the state unchanged; otherwise the new key is stored before the
        // refresh, which reads it.
        String gpkKey = intent.getStringExtra("GPKKEY");
        if (!ValidationUtils.isEmpty(gpkKey)) {
            mTalkActivity.getState().setGpkKey(gpkKey);
            mTalkActivity.refreshByGroupMemberChanged();
        }
    }

    private void processQuittedGroupTalkBroadcastReceived(Context context, Intent intent) {
        String gid = intent.getStringExtra("GID");
        // A broadcast without a GID is ignored.
        if (!ValidationUtils.isEmpty(gid)) {
            mTalkActivity.processQuittedGroupTalk(gid);
        }
    }

    private void finishTalkBroadcastReceived(Context context, Intent intent) {
        // gid 가 parameter 로 넘어오면 체크해서 현재 열린 talk 에 대한 것으로 동의하고 처리시한다.
        String gid = intent.getStringExtra("GID");
        // A missing or empty GID finishes whatever talk is open; otherwise only the talk whose gid
        // matches is finished.
        if (ValidationUtils.isEmpty(gid) || gid.equals(mTalkActivity.getState().getGid())) {
            mTalkActivity.finish();
        }
    }
}
