/*
 * Runs a screen where the user enters a new phone number, asks the server through AirAuthManager
 * for an authentication code for it, and then submits a four-digit code that is either typed or
 * taken from an incoming SMS. Text watchers enable the request and submit buttons. A confirmation
 * popup leads through onActivityResult to an AirTask of type 3, and the submit button starts one
 * of type 4. Both types come back through doInBackground and onPostExecute. Flags written by the
 * background methods are read afterwards in onPostExecute. A one-second timer holds the resend
 * button off for thirty ticks after each successful request.
 */
package net.daum.android.air.activity.register;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;

/**
 * The onPreExecute, doInBackground and onPostExecute overrides below are the callbacks for the
 * AirTask instances created here. They tell the two jobs apart by the task type given to the
 * AirTask constructor: 3 requests a code and 4 sends it.
 */
public class Regist01xUserActivity extends BaseActivity{

    private static final String TAG = Regist01xUserActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;
    
    /**
     * Holds this activity as the Context for popup intents and for every AirTask this screen
     * creates.
     */
    private Regist01xUserActivity mContext;
    
    private ClearableEditText mPhoneEdit = null;
    private Button mRequestAuthNumberButton = null;
    private ClearableEditText mAuthNumberEdit = null;
    private Button mRequestRegist01xButton = null;
    
    private AirAuthManager mAuthManager = null;

    private AirTask mRequestAuthNumberTask = null;
    private AirTask mSendAuthTask = null;


    /**
     * Set only by the request button: the typed number with any leading +82 removed.
     */
    private String mPhoneNumber = null;
    private String mCountryCode = null;
    private String mDevicePhoneNumber = null;
    /**
     * Holds the number of the last request that moved the screen into code entry.
     * checkPhoneNumberValidation compares against it, so editing back to the same number keeps the
     * code field as it is.
     */
    private String mLastRequestPhoneNumber = null;
    public static final String countryCodeNumber = "+82";
    
    private AirPreferenceManager mPreferenceManager = null;
    public AuthNumberSmsReceiver smsReceiver = null;
    /**
     * Drives the resend countdown. It is cancelled in onDestroy, onBackPressed, on reaching zero,
     * and before each new schedule.
     */
    private Timer mSMSResendTimer;
    private final int MSG_SMS_RESEND = 0;

    /**
     * Counts down from DEFAULT_SMS_RESEND_TIMEOUT in handler, one step per timer tick.
     */
    private int mSMSResendCount = 0;
    private static final int DEFAULT_SMS_RESEND_TIMEOUT = 30;

    /**
     * Set when the number-error popup returns RESULT_NO. It is cleared after a request that throws
     * nothing, and on any phone text edit.
     */
    private boolean mForceRequestAuthNumber = false;
    /**
     * Set when the retry popup returns RESULT_OK. Only a phone text edit clears it, so later
     * requests for the same number keep sending it.
     */
    private boolean mRetryRequestAuthNumber = false;
    /**
     * Written on the background thread by request01xAuthNumber and read in onPostExecute to decide
     * whether to unlock code entry.
     */
    private boolean mRequestAuth = false;
    /**
     * True once send01xAuth reports that the number changed. onPostExecute then finishes the
     * screen.
     */
    private boolean mChangePn = false;

    /**
     * Request code for the popup shown when the server answers reRequest "Y".
     */
    public static final int RETRY_REQUEST_AUTH = 77;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock();
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_01x_change);
        setHeaderTitle(R.string.regist_01x_button, 1);

        // No other setResult call exists in this class, so the caller receives 3 however the
        // screen ends.
        setResult(3);
        mAuthManager = AirAuthManager.getInstance();
        mPreferenceManager = AirPreferenceManager.getInstance();
        mContext = this;
        
        mForceRequestAuthNumber = false;
        mRetryRequestAuthNumber = false;
        
        mRequestAuthNumberButton = (Button) findViewById(R.id.requestAuthNumButton);
        // Both buttons start disabled: the phone watcher enables the first at a valid length, and
        // the code watcher enables the second at four characters.
        mRequestAuthNumberButton.setEnabled(false);
        
        mRequestRegist01xButton = (Button) findViewById(R.id.regist01xButton);
        mRequestRegist01xButton.setEnabled(false);
        
        initViews();

    }
    
    @Override
    protected void onPause() {
        hideSoftInput();
        super.onPause();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop means codes are captured only while the
        // screen is visible.
        useSmsReceiver(true);
    }

    @Override
    protected void onStop() {
        useSmsReceiver(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Cancelling stops the timer thread from posting more countdown messages to handler after
        // the activity is gone.
        if ( mSMSResendTimer != null ) {
            mSMSResendTimer.cancel();
            mSMSResendTimer = null;
        }
        super.onDestroy();
    }

    /**
     * Passing true creates and registers a fresh receiver. Passing false unregisters only if one
     * is held and then nulls it, so the second call that follows onPostExecute's finish, through
     * onStop, does nothing.
     */
    void useSmsReceiver(boolean bUse) {
        if ( bUse ) {
            smsReceiver = new AuthNumberSmsReceiver();
            IntentFilter filter = new IntentFilter( AuthNumberSmsReceiver.ACTION );
            registerReceiver( smsReceiver, filter);
        } else {
            if ( smsReceiver != null ) {
                unregisterReceiver(smsReceiver);
                smsReceiver = null;
            }
        }
    }
    
    private static final String FILTER = "mypeople";
    /**
     * Listens for SMS_RECEIVED broadcasts and hands each decoded message to setReceivedSMS until
     * one is accepted.
     */
    public class AuthNumberSmsReceiver extends BroadcastReceiver {
        static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
        
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(ACTION)){
                Bundle bundle = intent.getExtras(); 
                if ( bundle == null ) return;

                // The "pdus" extra holds one raw PDU per message part; a missing extra or a null
                // bundle ends the handling silently.
                Object[] pdusObj = (Object[]) bundle.get("pdus"); 
                if ( pdusObj == null ) return;
                
                SmsMessage[] messages = new SmsMessage[pdusObj.length];
                for (int i = 0; i <  messages.length; i++) {
                    messages[i] = SmsMessage.createFromPdu((byte[])pdusObj[i]);
                    SmsMessage message = messages[i];
                    if ( message == null ) continue;
                    try {
                        String from = message.getDisplayOriginatingAddress();
                        String body = message.getDisplayMessageBody();
                        // Returning on the first handled message skips the remaining parts. A part
                        // that throws is skipped, and the loop moves to the next one.
                        if(setReceivedSMS(from, body)){

                            return;
                        }
                    } catch ( Exception e ) {
                        continue;
                    }
                }
            }
        }
    }
    
    /**
     * Makes only the first matching SMS after each request fill the code field. onActivityResult
     * resets it before starting a new request.
     */
    private boolean smsReceived = false;
    
    private void initViews(){
        mPhoneEdit = (ClearableEditText) findViewById(R.id.newPhoneEdit);
        mPhoneEdit.setInputType(InputType.TYPE_CLASS_PHONE);
        mPhoneEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter on key-up acts as the button click. Returning false still lets the edit
                // field process the key.
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    mRequestAuthNumberButton.performClick();
                }
                return false;
            }
        });
        mPhoneEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mForceRequestAuthNumber = false;
                mRetryRequestAuthNumber = false;
                
                String phoneNumber = s.toString();
                // With a +82 country preference, two typed characters without a leading zero get
                // one added: "10" becomes "010" with the cursor at 3. That setText fires this
                // watcher again with "010", which then goes to validation.
                if (ValidationUtils.isSame(mPreferenceManager.getCountryCode(), countryCodeNumber)
                        && phoneNumber != null && phoneNumber.length() == 2
                        && !phoneNumber.startsWith("0")) {
                    mPhoneEdit.setText("0" + phoneNumber);
                    mPhoneEdit.setSelection(phoneNumber.length() + 1);
                } else {
                    checkPhoneNumberValidation(phoneNumber);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable arg0) { }
        });
        
        mRequestAuthNumberButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // performClick from the Enter key can reach here while the button is disabled, so
                // the enabled state is checked again.
                if ( !mRequestAuthNumberButton.isEnabled() ) return;
                
                String pn = mPhoneEdit.getText().toString();
                // The prefix is stripped before the digit check. "+821012345678" becomes
                // "1012345678", while "010-1234-5678" fails on the hyphen.
                if (pn.startsWith(countryCodeNumber)) {
                    pn = pn.substring(countryCodeNumber.length());
                }
                for ( int i=0; i<pn.length(); i++) {
                    char pnChar = pn.charAt(i);
                    if ( '0' <= pnChar && pnChar <= '9') {
                    } else {
                        showMessage(R.string.error_title_regist, R.string.error_message_phonenumber_invalid);
                        return;
                    }
                }
                
                // The empty check runs after the digit loop, so an input of just "+82", which
                // strips to "", gets this message.
                if (ValidationUtils.isEmpty(pn)) {
                    showMessage(R.string.error_title_regist, R.string.error_message_phonenumber_insert);
                    return;
                }

                mPhoneNumber = pn;
                mCountryCode = countryCodeNumber;
                
                // The popup shows, for example, "(+82) 01012345678" inside the HTML request
                // message.
                String formattedPn = String.format("(%s) %s", mCountryCode, mPhoneNumber);
                String authnumReqMsg = getString(R.string.authnum_request_message, formattedPn);
                Intent popupIntent = new Intent(mContext, MessagePopup.class);
                popupIntent.putExtra("message_popup_message", authnumReqMsg);
                popupIntent.putExtra("message_popup_message_html", true);
                popupIntent.putExtra("message_popup_buttontype", 9);
                popupIntent.putExtra("message_popup_left_btn_text", getString(R.string.button_confirm));
                popupIntent.putExtra("message_popup_right_btn_text", getString(R.string.button_reinput));
                popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // Request REGIST_CONFIRM: onActivityResult starts the request task only if this popup returns
                // RESULT_OK.
                startActivityForResult(popupIntent, C.ActivityRequest.REGIST_CONFIRM);
            }
        });
        
        mAuthNumberEdit = (ClearableEditText) findViewById(R.id.authNumberEdit);
        mAuthNumberEdit.setEnabled(false);
        mAuthNumberEdit.setOnKeyListener(new OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
                    mRequestRegist01xButton.performClick();
                }
                return false;
            }
        });
        mAuthNumberEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String authNumber = s.toString();
                // Exactly four characters enable submit. A fifth character or a deletion disables
                // it again.
                if (authNumber != null && authNumber.length() == 4) {
                    mRequestRegist01xButton.setEnabled(true);
                } else {
                    mRequestRegist01xButton.setEnabled(false);
                }
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable arg0) { }
        });
        
        mRequestRegist01xButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ( !mRequestRegist01xButton.isEnabled() ) return;
                
                String key = mAuthNumberEdit.getText().toString();
                // 인증 번호 존재 여부 
                if (ValidationUtils.isEmpty(key)) {
                    showMessage(R.string.error_title_regist, R.string.error_message_auth_insert);
                } else {
                    // A new send task starts only when none exists or the last one has finished,
                    // so repeated clicks cannot overlap.
                    if(mSendAuthTask == null || mSendAuthTask.getStatus() == AsyncTask.Status.FINISHED) {
                        mSendAuthTask = new AirTask(mContext, 4);
                        mSendAuthTask.execute();
                    }
                }
            }
        });
    }

    /**
     * Runs on the AirTask background thread. mRequestAuth becomes true only when the call succeeds
     * and the result carries an empty "auth" and a "reRequest" other than "Y". Every other outcome
     * leaves it false, so onPostExecute leaves the screen unchanged.
     */
    private void request01xAuthNumber() {
        String deviceAuthCode = "";
        String retryRequestAuth = "";
        String popupMessages = "";
        
        mRequestAuth = false;
        try {
            HashMap<String, String> result = mAuthManager.request01xAuthNumber(mCountryCode, 
                    mPhoneNumber, 
                    mDevicePhoneNumber, 
                    mAuthManager.getDeviceId(), 
                    mRetryRequestAuthNumber, mForceRequestAuthNumber);

            deviceAuthCode = result.get("auth");
            retryRequestAuth = result.get("reRequest");
            popupMessages = result.get("message");
            
            // The force flag is consumed only by a call that returned; a failed call keeps it for
            // the next attempt.
            if ( mForceRequestAuthNumber) mForceRequestAuthNumber = false;
            
        } catch (AirHttpException e) {
            // When the server side has already handled the error code, nothing more is shown.
            if ( e.isServerHandledWasErrorCode() ) return;  
            // 412 shows the server's own error text. 953 opens a two-button popup whose RESULT_NO
            // answer repeats the request with the force flag. Any other code gets the generic
            // failure message.
            if ( "412".equals(e.getErrorCode())) {
                showMessage(getResources().getString(R.string.error_title_auth), e.getErrorMessage());
                return;
            } else if ( "953".equals(e.getErrorCode()) ) {
                String formattedPn = String.format("(%s) %s", mCountryCode, mPhoneNumber);
                String authnumErrorPn = getString(R.string.authnum_error_message, formattedPn);
                String authnumErrorPnMsg = String.format("%s%s", authnumErrorPn, e.getErrorMessage());

                Intent popupIntent = new Intent(mContext, MessagePopup.class);
                popupIntent.putExtra("message_popup_message_html", true);
                popupIntent.putExtra("message_popup_message", authnumErrorPnMsg);
                popupIntent.putExtra("message_popup_buttontype", 9);
                popupIntent.putExtra("message_popup_left_btn_text", getString(R.string.button_reinput));
                popupIntent.putExtra("message_popup_right_btn_text", getString(R.string.button_confirm));
                // Request REGIST_PHONENUM_ERROR: onActivityResult repeats the request with the force flag only when
                // this popup returns RESULT_NO.
                startActivityForResult(popupIntent, C.ActivityRequest.REGIST_PHONENUM_ERROR);
                return;
            } else {
                showMessage(R.string.error_title_auth, R.string.error_message_phone_auth_fail);
                return;
            }
        } catch (Exception e) {
            // Any non-HTTP failure, including a null result map, is reported as a network error.
            showMessage(R.string.error_title_network, R.string.error_message_network);
            return;
        }
        
        // A non-empty "auth" value leaves both branches skipped. A "reRequest" of "Y" shows the
        // server's message, and its RESULT_OK in onActivityResult repeats the request with the
        // retry flag.
        if(ValidationUtils.isEmpty(deviceAuthCode)){
            // 재전송 여부 체크
            if(ValidationUtils.isSame(retryRequestAuth, "Y")){
                //메시지 팝업 띄우기
                Intent popupIntent = new Intent(mContext, MessagePopup.class);
                popupIntent.putExtra("message_popup_message", popupMessages);
                popupIntent.putExtra("message_popup_buttontype", 0);
                startActivityForResult(popupIntent, RETRY_REQUEST_AUTH);                
            } else {
                mRequestAuth = true;
                mLastRequestPhoneNumber = mPhoneNumber;
            }
        }
    }
    
    /**
     * Runs on the background thread. It sends the new number, the stored number and the typed
     * code; the returned flag says whether the server accepted the change.
     */
    private void send01xAuth(){
         
        String key = mAuthNumberEdit.getText().toString();
        String phoneNumber = mPreferenceManager.getPn();
        
        mChangePn = false;
        
        try{
            mChangePn = mAuthManager.send01xAuth(mPhoneNumber, phoneNumber, key, null);
        } catch(AirHttpException e){
            
            boolean shouldClearAuthNumber = false;
            
            if ( e.isServerHandledWasErrorCode() ) return;
                
             // 401, 408 and 406 show a message and clear the typed code. 400 and 404 show the same
             // auth message but keep the code. Any other code shows a failure message.
             if ( e.getErrorCode().equals("401")) {
                showMessage(R.string.error_title_regist, R.string.error_message_auth);
                shouldClearAuthNumber = true;
             } else if ( e.getErrorCode().equals("408")) {
                // 인증 시간 만료
                showMessage(R.string.error_title_regist, R.string.error_message_authtimeout);
                shouldClearAuthNumber = true;
             } else if ( e.getErrorCode().equals("406")) {
                // 잘못된 인증 요청시
                showMessage(R.string.error_title_regist, R.string.error_message_auth);
                shouldClearAuthNumber = true;
             } else if ( e.getErrorCode().equals("400")
                    || e.getErrorCode().equals("404")) {
                showMessage(R.string.error_title_regist, R.string.error_message_auth);
            } else {
                showMessage(R.string.error_title_network, R.string.error_message_phone_auth_fail);
            }
            
            if ( shouldClearAuthNumber) {
                // Clearing goes through runOnUiThread because this method runs on the AirTask
                // background thread.
                runOnUiThread(new Runnable(){
                    public void run() {
                        mAuthNumberEdit.setText("");
                    }
                });
            }
            
            return;
        }
        
        // The new number is stored only when the server reports the change. onPostExecute then
        // unregisters the receiver and finishes.
        if (mChangePn) {
            mPreferenceManager.setPn(mPhoneNumber);
        }
    }

    /**
     * Adds a leading zero before checking the length, so a 10-digit "1012345678" becomes an
     * 11-digit "01012345678" and passes. Lengths 10 and 11 enable the request button. Anything
     * else disables it, resets its label and locks the code field.
     */
    private void checkPhoneNumberValidation(String pn) {
        boolean bValidateLength = false;
        if ( pn != null && !pn.startsWith("0") ) {
            pn = "0" + pn;
        }
        
        if (pn != null && ( pn.length() == 10 || pn.length() == 11) ){
            bValidateLength = true;
        }

        mRequestAuthNumberButton.setEnabled(bValidateLength);
        if ( bValidateLength ) {
            // reset only when the number differs from the last requested one
            if (pn != null && !pn.equalsIgnoreCase(mLastRequestPhoneNumber)) {
                mRequestAuthNumberButton.setText(getString(R.string.regist_01x_request_authnum));
                mAuthNumberEdit.setEnabled(false);
            }
        } else {
            mRequestAuthNumberButton.setText(getString(R.string.regist_01x_request_authnum));
            mAuthNumberEdit.setEnabled(false);                
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Requests REGIST_CONFIRM and RETRY_REQUEST_AUTH both start a request only on RESULT_OK and when no
        // request task is running. Only the retry path sets the retry flag.
        if(requestCode == C.ActivityRequest.REGIST_CONFIRM || requestCode == RETRY_REQUEST_AUTH){
            if(resultCode == Activity.RESULT_OK) {
                if(mRequestAuthNumberTask == null || mRequestAuthNumberTask.getStatus() == AsyncTask.Status.FINISHED) {
                    
                    if ( requestCode == RETRY_REQUEST_AUTH ) {
                        mRetryRequestAuthNumber = true;
                    }
                    // Clearing this before each new request lets the next matching SMS fill the
                    // code field.
                    smsReceived = false;
                    mRequestAuthNumberTask = new AirTask(mContext, 3);
                    mRequestAuthNumberTask.execute();
                }
            }
        } else if(requestCode == C.ActivityRequest.REGIST_PHONENUM_ERROR){
            // Only RESULT_NO repeats the request, and only when no request task is still running.
            // Any other result leaves the screen as it is.
            if(resultCode == C.ActivityResult.RESULT_NO){
                if(mRequestAuthNumberTask == null || mRequestAuthNumberTask.getStatus() == AsyncTask.Status.FINISHED) {
                    mForceRequestAuthNumber = true;
                    mRequestAuthNumberTask = new AirTask(mContext, 3);
                    mRequestAuthNumberTask.execute();
                }
            }
        }
    }
    @Override
    public void onPreExecute(int taskType) {
        // Both task types show the same busy indicator, and onPostExecute removes it first.
        beginBusy(R.string.message_sending);
    }
    @Override
    public void doInBackground(int taskType) {
        if(taskType == 3){
            request01xAuthNumber();
        } else if(taskType == 4){
            send01xAuth();
        }
    }
    @Override
    public void onPostExecute(int taskType) {
        endBusy();
        if(taskType == 3){
            // A successful request locks the phone field, starts the resend countdown, and clears,
            // enables and focuses the code field.
            if (mRequestAuth) {
                mPhoneEdit.setEnabled(false);
                initResendSMSTimer();

                mAuthNumberEdit.setEnabled(true);
                mAuthNumberEdit.setText("");
                
                mAuthNumberEdit.requestFocus();
                showSoftInput();
            }            
        } else if(taskType == 4){
            // If the change failed, the screen stays open so another code can be entered.
            if (mChangePn) {
                useSmsReceiver(false);
                finish();
            }
        }        
    }
    
    @Override
    public void onBackPressed() {
        // The timer is cancelled before leaving so no tick reaches handler after the back press.
        if(mSMSResendTimer != null) {
            mSMSResendTimer.cancel();
            mSMSResendTimer = null;
        }
        super.onBackPressed();
    }
    
    private void showSoftInput() {
        // Posting delays showing the keyboard until the current UI work, including requestFocus,
        // has been processed.
        Handler h = new Handler();
        h.post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);                
                if (mAuthNumberEdit != null) {
                    inputMethodManager.showSoftInput(mAuthNumberEdit.getEditText(), 0);
                }
            }
        });
    }
    
    private void hideSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mPhoneEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(mPhoneEdit.getWindowToken(), 0);
        }
        if (mAuthNumberEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(mAuthNumberEdit.getWindowToken(), 0);
        }
    }

    /**
     * Disables the request button and resets the count to 30. Any running timer is cancelled so
     * only one countdown ticks. The new timer fires after 10 ms and then every 1000 ms.
     */
    private void initResendSMSTimer() {
        mRequestAuthNumberButton.setEnabled(false);
        mSMSResendCount = DEFAULT_SMS_RESEND_TIMEOUT;
        TimerTask resendTimeoutTask = new TimerTask() {
            @Override
            public void run() {
                // The TimerTask runs on the Timer's own thread, so it only posts a message.
                // handler, created with the activity on the main thread, then changes the views.
                Message msg = handler.obtainMessage();
                msg.what = MSG_SMS_RESEND;
                handler.sendMessage(msg);
            }
        };
        if ( mSMSResendTimer != null ) {
            mSMSResendTimer.cancel();
            mSMSResendTimer = null;
        }
        mSMSResendTimer = new Timer();
        mSMSResendTimer.schedule(resendTimeoutTask, 10, 1000);
    }

    final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_SMS_RESEND) {
                if ( mRequestAuthNumberButton == null ) 
                  return;

                // Tracing from 30: the label shows 30, 29, ... 1, one value per tick. The tick
                // that finds 0 cancels the timer, shows the plain resend label and re-enables the
                // button and phone field, so about 31 ticks in all.
                if ( mSMSResendCount == 0 ) {
                    if ( mSMSResendTimer != null ) {
                        mSMSResendTimer.cancel();
                        mSMSResendTimer = null;
                    }
                    mRequestAuthNumberButton.setText(getString(R.string.resend_auth_num, ""));
                    mRequestAuthNumberButton.setEnabled(true);
                    mPhoneEdit.setEnabled(true);
                } else {
                    CharSequence remainTime = 
                            Html.fromHtml(getString(R.string.resend_auth_num_remain_time_format, String.valueOf(mSMSResendCount)) );
                    mRequestAuthNumberButton.setText(getString(R.string.resend_auth_num, remainTime));
                }                
                
                // The count stops at zero, so a tick that arrives late after the cancel cannot
                // make it negative.
                if(mSMSResendCount > 0) {
                    mSMSResendCount--;
                }
            }
        }
    };

    /**
     * Called from the SMS receiver. A message counts as handled if it contains either marker
     * string, even when a code was already taken, so the receiver stops looking at further parts.
     * The code is taken from the first space-separated token only once per request.
     */
    public boolean setReceivedSMS(String address, String message) {
        boolean handled = false;
        if ( ValidationUtils.isContains(message, "\ub9c8\uc774\ud53c\ud50c") || ValidationUtils.isContains(message, FILTER)) {
            if (!smsReceived) {
                String[] tokens = message.split(" ");
                if(tokens.length > 0){
                    String authNumber = tokens[0];
                    // With brackets, "[1234]" yields "1234". Without both brackets, the whole
                    // first token is used as the code.
                    int indexOfLparen = authNumber.indexOf("[");
                    int indexOfRparen = authNumber.indexOf("]");
                                               
                    if( indexOfLparen >= 0 && indexOfRparen >= 0){
                        authNumber = authNumber.substring(indexOfLparen+1, indexOfRparen);
                    }
                                            
                    if(!ValidationUtils.isEmpty(authNumber)){
                        smsReceived = true;
                        // Setting the text fires the code watcher, which enables submit when the
                        // taken code is four characters long.
                        mAuthNumberEdit.setText(authNumber);
                        AirToastManager.showThreadToastMessageCustom(getResources().getString(R.string.authnum_sms_accept_toast_msg_format, authNumber), Toast.LENGTH_LONG);
                    }
                    
                }
            }
            
            handled = true;
        }
        return handled;
    }
}
