/*
 * A banner layout that shows one of five alert kinds at a time: PC-only messages, a non-friend
 * spam warning, phishing, a birthday gift prompt and an unauthenticated user. Each show method
 * fills the message views, shows or hides the button panel, stores the kind in mPopupType and
 * makes the bar visible. mPopupType then decides what a tap on the bar body does and what hide
 * records with TalkAlertBarManager for the conversation's gid. applyState must be called before
 * hide, showBirthday or a body tap, because they all read mTalkState. setVisibility is overridden
 * to play a fade-out when the bar becomes GONE.
 */
package net.daum.android.air.activity.talk.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkAlertBarManager;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.business.AirGiftManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.UserDao;

public final class TalkAlertBar extends LinearLayout {
    private static final boolean TR_LOG = false;
    /**
     * Kind codes kept in mPopupType; the bar starts as the PC-only kind.
     */
    private static final int TYPE_PC_ONLY_MSG = 1;
    private static final int TYPE_SPAM_BLOCK = 2;
    private static final int TYPE_PHISHING = 3;
    private static final int TYPE_BIRTHDAY = 4;
    private static final int TYPE_NOT_AUTH_USER = 5;
    
    private TalkState mTalkState;
    private TextView mMsg1, mMsg2;
    private int mPopupType = TYPE_PC_ONLY_MSG;
    /**
     * Set by showPhiShing and opened when the bar body is tapped.
     */
    private String mPhiShingUrl;
    private View btnPanel;
    
    public TalkAlertBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initialize();
    }
    
    private void initialize() {
        mMsg1 = (TextView) findViewById(R.id.msg_1);
        mMsg2 = (TextView) findViewById(R.id.msg_2);
        btnPanel = findViewById(R.id.btnPanel);
        
        
        // A tap anywhere on the bar runs the action for the current kind.
        setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view) {
                performBodyClickAction();
            }
        });
        
        // The close button forces the hide, so it also closes the birthday bar.
        findViewById(R.id.closeButton).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hide(true);
            }
        });
    }
    
    public void applyState(TalkState state) {
        mTalkState = state;
    }
    
    public void hide(boolean force) {
        // The birthday bar only closes when forced
        if ( (mPopupType != TYPE_BIRTHDAY || force) && isShown() ) {
            // isShown is false when the bar or any ancestor is hidden, and then nothing is hidden
            // or recorded.
            this.setVisibility(GONE);
            // Only the PC-only and birthday kinds are recorded per gid; the other kinds hide
            // without a record.
            if ( mPopupType == TYPE_PC_ONLY_MSG ) {
                TalkAlertBarManager.getInstance().addSpamOrPcOnlyNotiBarShown(mTalkState.getGid());
            } else if ( mPopupType == TYPE_BIRTHDAY ) {
                TalkAlertBarManager.getInstance().addGiftNotiBarShown(mTalkState.getGid());
            }
        }
    }
    
    public void showPcOnly() {
        mMsg1.setText(getResources().getString(R.string.pc_only_alert_message1));
        // showPhiShing and showBirthday do not set this colour, so they keep whatever colour the
        // last show call set.
        mMsg1.setTextColor(0xfffdeb82);
        mMsg2.setText(getResources().getString(R.string.pc_only_alert_message2));
        mMsg2.setVisibility(View.VISIBLE);
        
        btnPanel.setVisibility(View.GONE);
        
        mPopupType = TYPE_PC_ONLY_MSG;
        this.setVisibility(VISIBLE);
    }
    
    /**
     * Each call replaces the three button listeners. Each button acts only when pkKey is non-empty
     * and then force-hides the bar; with an empty pkKey a tap does nothing and the bar stays.
     */
    public void showSpamBlock(final TalkActivity activity, final String pkKey) {
        // The wording depends on whether domestic-only functions are enabled.
        if(AirLocaleManager.getInstance().isDomesticFunctionEnabled()){
            mMsg1.setText(getResources().getString(R.string.alert_talk_with_not_friend));
        }else{
            mMsg1.setText(getResources().getString(R.string.alert_talk_with_not_friend_for_overseas_user));
        }
        mMsg1.setTextColor(Color.WHITE);
        mMsg2.setVisibility(View.GONE);
        
        btnPanel.setVisibility(View.VISIBLE);
        
        mPopupType = TYPE_SPAM_BLOCK;
        this.setVisibility(VISIBLE);
        
        View btn1 = findViewById(R.id.btn_1);
        btn1.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!ValidationUtils.isEmpty(pkKey)){
                    WasAddMyPeopleBuddyTask addFriendTask = new WasAddMyPeopleBuddyTask(activity, pkKey, false);
                    addFriendTask.execute();
                    hide(true);
                }
            }
        });
        
        View btn2 = findViewById(R.id.btn_2);
        btn2.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!ValidationUtils.isEmpty(pkKey)) {
                    Intent intent = new Intent(activity, MessagePopup.class);
                    intent.putExtra("message_popup_title", activity.getString(R.string.title_block_mypeople));
                    intent.putExtra("message_popup_message", activity.getString(R.string.block_friend_desc));
                    intent.putExtra("message_popup_buttontype", 2);
                    // The popup's answer comes back to the activity's onActivityResult under
                    // request code 302.
                    activity.startActivityForResult(intent, 302);
                    hide(true);
                }
            }
        });
        
        View btn3 = findViewById(R.id.btn_3);
        btn3.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!ValidationUtils.isEmpty(pkKey)){
                    UserInfoDialog.invokeActivity(activity.getActivityContext(), pkKey);
                    hide(true);
                }
            }
        });
    }

    public void showPhiShing(String url) {
        // The string resource holds markup, so it is parsed into styled text.
        mMsg1.setText(Html.fromHtml(getResources().getString(R.string.message_phishing1)));
        mMsg2.setVisibility(View.GONE);
        
        btnPanel.setVisibility(View.GONE);
        
        mPopupType = TYPE_PHISHING;
        this.setVisibility(VISIBLE);
        mPhiShingUrl = url;
    }

    public void showBirthday() {
        // The conversation gid is used to look up the other user, and a missing user falls back to
        // the unknown-user string.
        AirUser user = mTalkState.getSharedMembers().userManager.getMyPeople(mTalkState.getGid());
        String userName;
        if (user != null) {
            userName = user.getName();
        } else {
            userName = getResources().getString(R.string.unknown_user);
        }

        mMsg1.setText(Html.fromHtml(getResources().getString(R.string.message_birthday, userName)));
        mMsg2.setVisibility(View.GONE);
        
        btnPanel.setVisibility(View.GONE);
        
        mPopupType = TYPE_BIRTHDAY;
        this.setVisibility(VISIBLE);
    }
    
    public void showNotAuthUser(){
        mMsg1.setText(getResources().getString(R.string.not_auth_user_alert_message));
        mMsg1.setTextColor(Color.WHITE);
        mMsg2.setVisibility(View.GONE);
        
        btnPanel.setVisibility(View.GONE);
        
        mPopupType = TYPE_NOT_AUTH_USER;
        this.setVisibility(VISIBLE);
    }
    
    /**
     * Each kind maps to one action; the PC-only kind has none and is only hidden.
     */
    private void performBodyClickAction(){
        if (mPopupType == TYPE_SPAM_BLOCK) {
            // The spam-block kind opens the profile of the conversation partner's gpk key.
            UserInfoDialog.invokeActivity(mTalkState.getTalkActivity(), mTalkState.getGpkKey());
        } else if (mPopupType == TYPE_PHISHING) {
            if(!ValidationUtils.isEmpty(mPhiShingUrl)){
                LinkifyWrappingActivity.invokeActivity(mTalkState.getTalkActivity(),
                        mTalkState.getTalkActivity().getString(R.string.title_phishing_report), mPhiShingUrl);
            }
        }else if(mPopupType == TYPE_BIRTHDAY){
            AirGiftManager.getInstance().launchSendGiftWebView(mTalkState.getTalkActivity(), mTalkState.getGid());
        }else if(mPopupType == TYPE_NOT_AUTH_USER){
            // The unauthenticated-user kind fetches a phishing-report URL off the UI thread, then
            // opens it or shows an error.
            new AsyncTask<Void, Void, Integer>() {
                String mPhishingUrl = null;
                private ProgressDialog mProgressDialog;
                private boolean isCancel = false;
                
                @Override
                protected void onPreExecute() {
                    // A back-key release cancels the busy dialog and sets isCancel so
                    // onPostExecute ignores the result. The request itself keeps running, and
                    // other keys return false to get default handling.
                    mProgressDialog = mTalkState.getTalkActivity().beginBusy(R.string.message_loading, new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean handleKeyEvent = true;
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    try {
                                        mProgressDialog.cancel();
                                    } catch (Exception e) {
                                    }
                                    isCancel = true;
                                }
                            } else {
                                handleKeyEvent = false;
                            }
                            return handleKeyEvent;
                        }
                    });
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    // Result codes: 0 on success, 11 when the server reported a handled error, 1
                    // for any other HTTP failure.
                    Integer resultCode = 0;
                    String phishingUrl = null;
                    try {
                        phishingUrl = UserDao.getPhishingURL(AirPreferenceManager.getInstance().getCookie(), mTalkState.getGid());
                        mPhishingUrl = phishingUrl;
                    } catch (AirHttpException e) {
                        if (e.isServerHandledWasErrorCode()) {
                            resultCode = 11;
                        } else {
                            resultCode = 1;
                        }
                    }

                    return resultCode;
                }

                @Override
                protected void onPostExecute(Integer responseCode) {
                    // After a back-key cancel the dialog is already gone, so endBusy and any
                    // follow-up are skipped.
                    if (!isCancel) {
                        mTalkState.getTalkActivity().endBusy();
                        // A non-empty URL is opened. Otherwise the network error is shown unless
                        // the code is 11, so a successful call that returns an empty URL, code 0,
                        // still shows the network error.
                        if (!ValidationUtils.isEmpty(mPhishingUrl)) {
                            LinkifyWrappingActivity
                                    .invokeActivity(mTalkState.getTalkActivity(), mTalkState.getTalkActivity()
                                            .getString(R.string.title_phishing_report), mPhishingUrl);
                        } else if (responseCode != 11) {
                            mTalkState.getTalkActivity().showMessage(R.string.error_title_network,
                                    R.string.error_message_network);
                        }
                    }
                }

            }.execute();
        }

        // The bar is hidden straight after dispatch for every kind, before the background task
        // above has finished.
        hide(true);
    }
    
    @Override
    public void setVisibility(int visibility) {
        // Repeating the current visibility does nothing, so a repeated GONE does not restart the
        // fade.
        if (visibility != this.getVisibility()) {
            super.setVisibility(visibility);
            if(visibility == View.GONE){
                Animation animation = AnimationUtils.loadAnimation(getContext(), android.R.anim.fade_out);
                startAnimation(animation);
            }
        }
    }
}
