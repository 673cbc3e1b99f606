/*
 * Resolves a group key into a chat topic from the server and then opens the talk screen for it.
 * The constructors all funnel into initialize, which fills in defaults for the soft input, intent,
 * cancel and auto-close options. onPreExecute shows a progress dialog where the back key marks the
 * task cancelled. doInBackground strips "PN_" members from the key and requests the topic, along
 * with any keys of members who have exited. onPostExecute caches the topic and forwards a message
 * or opens TalkActivity, then shows a toast for exited members; if the dialog was cancelled it
 * ignores the result and may finish the parent instead.
 */
package net.daum.android.air.activity.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;
import android.view.KeyEvent;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;

public class WasGetGroupIdTask extends AsyncTask<Void, Void, Integer> {
    private Activity mActivity;
    private IBaseActivity mBaseActivity;
    private AirTopic mReceivedTopic;
    private String mGpkKey;
    private int mPickRecipientsType;
    private boolean mShowSoftInput = false;
    private ProgressDialog mProgressDialog;

    /**
     * Written by the dialog key listener on the UI thread; the background request keeps running,
     * and only onPostExecute checks this flag.
     */
    private boolean isCancel = false;
    private boolean mIsParentFinishWhenCancel = false;
    private boolean mAutoCloseParentActivity = true;
    private Intent mIntent;
    private String mExitedPkKeys = null;
    
    public WasGetGroupIdTask(IBaseActivity baseActivity, String gpkKey, int pickRecipientsType, Intent intent) {
        initialize(baseActivity, gpkKey, pickRecipientsType, false, intent, false, true);
    }
    public WasGetGroupIdTask(IBaseActivity baseActivity, String gpkKey, int pickRecipientsType, Intent intent, boolean isParentFinishWhenCancel) {
        initialize(baseActivity, gpkKey, pickRecipientsType, false, intent, isParentFinishWhenCancel, true);
    }
    public WasGetGroupIdTask(IBaseActivity baseActivity, String gpkKey, int pickRecipientsType, boolean showSoftInput, boolean autoCloseParentActivity) {
        initialize(baseActivity, gpkKey, pickRecipientsType, showSoftInput, null, false, autoCloseParentActivity);
    }
    public WasGetGroupIdTask(IBaseActivity baseActivity, String gpkKey, boolean showSoftInput) {
        // Passes recipients type 2 with no intent, and keeps the default of closing the parent
        // activity.
        initialize(baseActivity, gpkKey, 2, showSoftInput, null, false, true);
    }

    private void initialize(IBaseActivity baseActivity, String gpkKey, int recipientsType, boolean showInput, Intent intent, boolean isParentFinishWhenCancel, boolean autoCloseParentActivity) {
        mBaseActivity = baseActivity;
        mActivity = baseActivity.getActivityContext();
        mReceivedTopic = null;
        mGpkKey = gpkKey;
        mPickRecipientsType = recipientsType;
        mShowSoftInput = showInput;
        mIntent = intent;
        mIsParentFinishWhenCancel = isParentFinishWhenCancel;
        mAutoCloseParentActivity = autoCloseParentActivity;
    }
    
    @Override
    protected void onPreExecute() {
        mProgressDialog = mBaseActivity.beginBusy(R.string.alert_preparing_chat, new DialogInterface.OnKeyListener() {
            
            // The back key is consumed on both down and up events, but only ACTION_UP cancels the
            // dialog and marks the task cancelled; any exception from cancel() is ignored.
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    result = true;
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        try {
                            mProgressDialog.cancel();
                        } catch(Exception e) {
                            
                        }
                        isCancel = true;
                    }
                }
                return result;
            }
        });
        
    }
    
    protected Integer doInBackground(Void... message) {
        // Stays 1 unless a topic is returned, so a failed lookup is shown as a network error.
        Integer result = 1;
        
        AirPreferenceManager aPreferenceManager = AirPreferenceManager.getInstance();
        try {
            // gpkKey에 PN_friendsPkKey가 있는 경우 새 그룹 톡으로 요청
            if(ValidationUtils.isContains(mGpkKey, "PN_")) {
                // 그룹 톡의 멤버 중에 PN_이 있는 경우 있으면 삭제된다.
                String gpkKeyWithPN = mGpkKey.substring(1);
                String[] split = gpkKeyWithPN.split(",");
                String temp = "";
                for(String pkKey : split) {
                    if(!ValidationUtils.isEmpty(pkKey) && !ValidationUtils.isContains(pkKey, "PN_")) {
                        if(temp.length() > 0) {
                            temp += ",";
                        }

                        temp += pkKey;
                    }
                }

                mGpkKey = "G" + temp;
            }
            
            AirGroup group = AirGroupManager.getInstance().getGroup(mGpkKey);
            
            // The last argument tells the server call whether the group already exists locally;
            // the pair's second value holds the keys of members who have exited.
            Pair<AirTopic, String> pair = MessageDao.getGroupIdWithGpkKey(aPreferenceManager.getCookie(), mGpkKey, null, null, (group != null));
            mReceivedTopic = pair.first;
            mExitedPkKeys = pair.second;

            if (mReceivedTopic == null) {
                result = 1;
            } else {
                result = 0;
            }
        } catch (AirHttpException e2) {
            // Only AirHttpException is caught: server-handled errors give 11, which onPostExecute
            // does not show, and all others give 1.
            if (e2.isServerHandledWasErrorCode()) {
                return Integer.valueOf(11);
            } else {
                return Integer.valueOf(1);
            }
        }

        return result;
    }
    
    @Override
    protected void onPostExecute(Integer result) {
        // After a back-key cancel the result is dropped and endBusy is skipped, because the dialog
        // was already cancelled.
        if (isCancel == false) {
            mBaseActivity.endBusy();
            if (result == 0) {
                // The topic is cached before any navigation, so the talk screen opened below can
                // find it.
                WasManager.getInstance().updateCachedTopicInsert(mReceivedTopic);
    
                switch (mPickRecipientsType) {
                    case C.PickRecipients.TYPE_FORWARD_MEDIA: {
                        // 기존 메시지 전달 로직 처리
                        WasManager.getInstance().forwardMessage(mReceivedTopic.getGid(), (AirMessage) mActivity.getIntent().getParcelableExtra("MESSAGE"), true);
                        TalkActivity.invokeActivity(mActivity, mReceivedTopic.getGid(), mReceivedTopic.getGpkKey(), true);
                        
                        if(mAutoCloseParentActivity) {
                            mActivity.finish();
                        }
                        break;
                    }

                    // These types and the default branch all do the same thing: open the talk
                    // screen with the caller's intent.
                    case C.PickRecipients.TYPE_COMPOSE_NEW_MESSAGE:
                    case C.PickRecipients.TYPE_INVITE_FROM_SINGLE_CHAT:
                    case C.PickRecipients.TYPE_INVITE_FROM_GROUP_CHAT:
                    case C.PickRecipients.TYPE_GROUP_MEMBER_SELECT:
                    {
                        invokeTalkActivity(mReceivedTopic.getGid(), mReceivedTopic.getGpkKey(), mIntent);
                        break;
                    }

                    default: {
                        invokeTalkActivity(mReceivedTopic.getGid(), mReceivedTopic.getGpkKey(), mIntent);
                        break;
                    }
                }
                
                // Checked after navigation, so the exited-member toast can show over the newly
                // opened talk screen.
                if(!ValidationUtils.isEmpty(mExitedPkKeys)) {
                    AirToastManager.showToastMessageCustom(R.string.group_talk_exited_friend_included, Toast.LENGTH_LONG);
                }
            } else if (result == 1) {
                // Only result 1 gets an error dialog; result 11 ends the busy state silently.
                mBaseActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
            }
        }
        else if (mIsParentFinishWhenCancel) {
            // Finishing the parent on cancel happens only for callers that passed
            // isParentFinishWhenCancel.
            mActivity.finish();
        }
    }
    
    private void invokeTalkActivity(String gid, String gpkKey, Intent intent) {
        // A null intent is replaced by an empty one, so both TalkActivity entry points always
        // receive an intent.
        if(intent == null) {
            intent = new Intent();
        }

        if (mShowSoftInput) {
            TalkActivity.invokeActivityWithSoftInput(mActivity, gid, gpkKey, intent);
        } else {
            TalkActivity.invokeActivityWithIntent(mActivity, gid, gpkKey, intent);
        }
        
        // Closes the calling screen after launching the talk screen unless the caller disabled
        // auto-close.
        if(mAutoCloseParentActivity) {
            mActivity.finish();
        }
    }
}
