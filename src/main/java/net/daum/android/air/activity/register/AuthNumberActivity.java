/*
 * Runs the phone-number verification screen: it shows the number a code was sent to and waits for
 * a four-digit code. The code can be typed or taken from an incoming SMS. It then sends the code
 * through AirAuthManager, and on success it opens ProfileRegistActivity and finishes with that
 * screen's result. Two Timer countdowns post one tick per second to a shared Handler, which
 * updates and later re-enables the SMS resend button and the ARS request button. Menus and popups
 * report back through onActivityResult by request code, and each network call runs in an AsyncTask
 * wrapped in beginBusy/endBusy. The SMS receiver is registered only between onStart and onStop,
 * and both timers are cancelled on back press, on destroy and when an error popup ends the screen.
 */
package net.daum.android.air.activity.register;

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
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import com.igaworks.AdPOPcornTracerSDK.interfaces.TracerLauncher;

import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.market.AirCampaignTrackingReceiver;

public class AuthNumberActivity extends BaseActivity {
	private static final String TAG = AuthNumberActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	/**
	 * An SMS body must contain this string or the literal checked in getAuthNumberFromSMS before
	 * any digits are taken from it.
	 */
	private static final String FILTER = "mypeople"; //"마이피플"
	/**
	 * Fallback countdown in seconds, used when the "resendSec" extra is missing or not positive.
	 * The ARS countdown below is always 60.
	 */
	private static final int DEFAULT_SMS_RESEND_TIMEOUT = 30;
	private static final int DEFAULT_ARM_RESEND_TIMEOUT = 60;
	
	private ClearableEditText mAuthNumberEdit = null;
	private Button nextButton;
	private Button reInzngButton;
	private Button arsButton;	
	
	/**
	 * Kept so a new submit starts only when no earlier one exists or the earlier one has finished,
	 * so repeated taps cannot run two at once.
	 */
	private AirTask mSendAuthTask = null;

	private AirPreferenceManager mPreferenceManager = null;
	private AirAuthManager mAuthManager = null;

	/**
	 * Seconds before the SMS resend button re-enables, taken from the "resendSec" extra.
	 */
	private int mSmsRequestTimeout;
	/**
	 * Device number from the "devicePn" extra, passed to both requestAuthNumber and
	 * receiveAuthSMS.
	 */
	private String mDevicePhoneNumber = null;

	/**
	 * Non-null only while registered; useSmsReceiver uses this to avoid unregistering twice.
	 */
	public AuthNumberSmsReceiver smsReceiver = null;

	/**
	 * Passed unchanged to every requestAuthNumber call.
	 */
	private boolean mReRequest;

	/**
	 * At most one of each timer is kept here; setting it to null after cancel lets the many
	 * cleanup paths skip timers that are already stopped.
	 */
	private Timer mSMSResendTimer;
	private Timer mARSRequestTimer;

	private final int mARSRequestCount = 1;
	/**
	 * Seconds remaining in each countdown; the Handler shows this value and then lowers it by one
	 * on each tick.
	 */
	private int mSMSResendCount = 0;
	private int mARSResendCount = 0;

	/**
	 * Counts successful resend requests. The ARS button is enabled only when a countdown ends
	 * while this is exactly 1.
	 */
	private int mSMSResendRequestCount = 0; // SMS인증 재전송 횟수

	private AuthNumberActivity mContext;
	private String mCountryCode;
	private String mPhoneNumber;

	/**
	 * Index into both ars_lang_list and ars_lang_value. It is set from the language menu result
	 * before any ARS request.
	 */
	private int mARSSelectLang = -1;

	/**
	 * Request codes that onActivityResult uses to tell apart the five child screens this activity
	 * starts.
	 */
	private final int REQUEST_CODE_PROFILE_REGIST = 0;
	private final int REQUEST_CODE_ARS_LANG_SELECT = 1;
	private final int REQUEST_CODE_ARS_CONFIRM = 2;
	private final int REQUEST_CODE_SMS_REQUEST_ERROR = 3;
	private final int REQUEST_CODE_ARS_REQUEST_ERROR= 4;
	
	private TextView mNumber;
	/**
	 * Message.what values that tell the shared Handler which countdown ticked.
	 */
	private final int MSG_SMS_RESEND = 0;
	private final int MSG_ARS_RESEND = 1;

	// 로그인페이지에서 자동 인증 작업시작 시간
	private long mAuthSMSRequestTime;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_auth_number);
		
		setHeaderTitle(R.string.button_daum_join, 3);
		findViewById(R.id.setting_button).setBackgroundDrawable(getResources().getDrawable(R.drawable.common_title_customer_button_bg));
		// The default result is failure, so closing the screen any way other than a successful
		// profile step reports AUTHENTICATION_FAIL to the caller.
		setResult(C.ActivityResult.AUTHENTICATION_FAIL);
		mContext = this;

		Intent receivedIntent = getIntent();
		mDevicePhoneNumber = receivedIntent
				.getStringExtra("devicePn");
		// Start time of the automatic request, in epoch milliseconds. If the extra is absent it
		// stays 0, and setReceivedSMS then measures its interval from the epoch.
		mAuthSMSRequestTime = receivedIntent.getLongExtra("dummy", 0L);
		mReRequest = receivedIntent.getBooleanExtra(
				"reRequest", false);
		mSmsRequestTimeout = receivedIntent.getIntExtra("resendSec", DEFAULT_SMS_RESEND_TIMEOUT);

		// Keeps the keyboard open because the screen exists to collect a typed code.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mPreferenceManager = AirPreferenceManager.getInstance();
		mAuthManager = AirAuthManager.getInstance();

		mCountryCode = mPreferenceManager.getCountryCode();
		mPhoneNumber = mPreferenceManager.getPn();

		initViews();
		// This must come after initViews, because it disables and relabels reInzngButton and would
		// fail on a null view. Starting it here begins the first resend countdown.
		initResendSMSTimer();
	}
	
	/**
	 * Registers a fresh receiver for SMS_RECEIVED when true and unregisters when false. The null
	 * check makes the false call do nothing if the receiver was already removed, as happens after
	 * the success path in onActivityResult.
	 */
	void useSmsReceiver(boolean bUse){
		if(bUse){
			smsReceiver = new AuthNumberSmsReceiver();
			IntentFilter intentFilter = new IntentFilter(AuthNumberSmsReceiver.ACTION);
			registerReceiver(smsReceiver, intentFilter);
		}else{
			if(smsReceiver != null){
				unregisterReceiver(smsReceiver);
				smsReceiver = null;
			}
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		useSmsReceiver(true);
	}

	@Override
	protected void onStop() {
		useSmsReceiver(false);
		super.onStop();
	}

	@Override
	protected void onPause() {
		hideSoftInput();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Timer threads keep firing until they are cancelled, so both are stopped here to end the
		// ticks posted to the Handler.
		if (mSMSResendTimer != null) {
			mSMSResendTimer.cancel();
			mSMSResendTimer = null;
		}

		if (mARSRequestTimer != null) {
			mARSRequestTimer.cancel();
			mARSRequestTimer = null;
		}
		super.onDestroy();
	}

	/**
	 * Wires every control on the screen. Which buttons appear depends on the country code, and the
	 * next, resend and ARS buttons start disabled or counting down.
	 */
	private void initViews() {
		mNumber = (TextView)findViewById(R.id.sent_number);
		String formattedNumber = PhoneActivity.formattingPhoneNumber(mCountryCode, mPhoneNumber);
		// Builds "(code) formatted-number". For example, "+44" and a formatted "7700 900000" give
		// "(+44) 7700 900000".
		String final_number = String.format("(%s) %s", mCountryCode, formattedNumber);
		mNumber.setText(Html.fromHtml(getString(R.string.authnum_message_phone_num, final_number)));
		
		
		mAuthNumberEdit = (ClearableEditText) findViewById(R.id.authNumberEdit);

		nextButton = (Button) findViewById(R.id.nextButton);
		reInzngButton = (Button) findViewById(R.id.reInzng);
		arsButton = (Button) findViewById(R.id.requestARS);

		// An empty argument gives the label without a countdown suffix; the Handler later fills
		// the same format with the remaining seconds.
		reInzngButton.setText(getString(R.string.resend_auth_num, ""));
		arsButton.setText(getString(R.string.authnum_request_ars, ""));

		// An empty code, or one starting with "+82", takes the else branch, which hides the
		// settings button. Other codes show it, plus the ARS button and its info text when isARS
		// matches.
		if (!ValidationUtils.isEmpty(mCountryCode) && !mCountryCode.startsWith("+82")) { // 국가코드가 한국이 아닌 경우 고객센터 버튼 노출, 지원 국가면 ARS 인증 노출
			reInzngButton.setVisibility(View.VISIBLE);
			findViewById(R.id.setting_button).setVisibility(View.VISIBLE);
			if(isARS()){
				arsButton.setVisibility(View.VISIBLE);
				TextView arsInfo = (TextView) findViewById(R.id.ars_info);
				arsInfo.setVisibility(View.VISIBLE);
			}
		}else
		{
			reInzngButton.setVisibility(View.VISIBLE);
			findViewById(R.id.setting_button).setVisibility(View.GONE);
			
		}
		
		// Enter on key release acts like tapping next; returning false lets the edit field still
		// handle the key itself.
		mAuthNumberEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					nextButton.performClick();
				}
				return false;
			}
		});

		mAuthNumberEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				String authNumber = s.toString();
				// Only exactly four characters enable next, so three or five characters both leave
				// it disabled. An SMS-filled code goes through this same check.
				if (authNumber != null && authNumber.length() == 4) {
					nextButton.setEnabled(true);
				} else {
					nextButton.setEnabled(false);
				}
			}
		});

		nextButton.setEnabled(false);
		nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Re-checks the enabled state because performClick from the Enter key reaches here
				// even when the button is disabled.
				if (nextButton.isEnabled()) {
					String key = mAuthNumberEdit.getText().toString();
					if (ValidationUtils.isEmpty(key)) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_auth_insert);
					} else {
						if( mSendAuthTask == null ||
								mSendAuthTask.getStatus() == AsyncTask.Status.FINISHED) {
							// Starts the submit through AirTask; the onPreExecute, doInBackground
							// and onPostExecute overrides below act only on action type 4, the
							// value passed here.
							mSendAuthTask = new AirTask(mContext, 4);
	
							mSendAuthTask.execute();
						}
						
					}
				}
			}
		});

		reInzngButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {			
				smsReceived = false; // 재인증 시 인증번호를 다시 자동 매핑하기 위함
				ActionStatManager.getInstance().increaseActionCnt(30100); // 재전송 클릭
				// Resends the code off the UI thread. showMessage is called from doInBackground,
				// and only a true result increments the resend count and restarts the countdown.
				new AsyncTask<Void, Void, Boolean>() {
					@Override
					protected void onPreExecute() {
						beginBusy(R.string.message_sending);
					}

					@Override
					protected Boolean doInBackground(Void... arg0) {
						try {
							// The last argument is false here and true in the retry started from
							// the error popup in onActivityResult.
							mAuthManager.requestAuthNumber(mCountryCode, mPhoneNumber, mDevicePhoneNumber, mAuthManager.getDeviceId(), mReRequest,false);
							if (!ValidationUtils.isSame(mCountryCode, "+82")) {
								showMessage("", getResources().getString(R.string.authnum_request_again_message));
							}
						} catch (AirHttpException e) {
							// Error "412" shows the server's own message, and "953" opens a
							// two-button popup whose result comes back as
							// REQUEST_CODE_SMS_REQUEST_ERROR. Other codes show a network error
							// only when the exception says the server did not handle them.
							if("412".equals(e.getErrorCode())) {
								showMessage(getResources().getString(R.string.error_title_auth), e.getErrorMessage());
							} else if("953".equals(e.getErrorCode())){
								String formattedNumber = PhoneActivity.formattingPhoneNumber(mCountryCode, mPhoneNumber);
								String final_number = String.format("(%s) %s", mCountryCode, formattedNumber);
								String errorPhoneNumber = getString(R.string.authnum_error_message, final_number);
								// The popup text is the localized number line followed directly by
								// the server message, with no separator.
								String totalMessage = String.format("%s%s", errorPhoneNumber, e.getErrorMessage());
								
								Intent messagePopupIntent = new Intent(mContext, MessagePopup.class);
								messagePopupIntent.putExtra("message_popup_message_html", true);
								messagePopupIntent.putExtra("message_popup_message", totalMessage);
								messagePopupIntent.putExtra("message_popup_buttontype", 9);
								messagePopupIntent.putExtra("message_popup_left_btn_text", getString(R.string.button_reinput));
								messagePopupIntent.putExtra("message_popup_right_btn_text", getString(R.string.button_confirm));
								startActivityForResult(messagePopupIntent, REQUEST_CODE_SMS_REQUEST_ERROR);								
							}else if(!e.isServerHandledWasErrorCode()) {
								showMessage(R.string.error_title_network,
										R.string.error_message_network);
							}
							// Every failure returns false, so the resend button stays disabled
							// until the popup or a later tap starts a new countdown.
							return false;
						}
						return true;
					}

					@Override
					protected void onPostExecute(Boolean result) {
						endBusy();
						if (result == true) {
							// 전송 카운트 증가
							mSMSResendRequestCount++;
							// 전송 성공인 경우에만 타이머 시작
							initResendSMSTimer();
						}
					}
				}.execute();
			}
		});

		// Stays disabled until the SMS countdown ends after exactly one successful resend, or
		// until an ARS countdown ends.
		arsButton.setEnabled(false);
		arsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (arsButton.isEnabled()) {
					String title = getResources().getString(R.string.authnum_ars_title); 
					// Item ids are simply 0..n-1, so the id the menu returns doubles as the index
					// into ars_lang_value.
					String[] itemsTitleString = getResources().getStringArray(R.array.ars_lang_list);
					int[] itemsIdInt = new int[itemsTitleString.length];
					for (int i = 0; i < itemsIdInt.length; i ++) {
						itemsIdInt[i] = i;
					}

					Intent intent = new Intent(mContext, CustomContextMenu.class);
	                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                intent.putExtra("context_menu_position", 0);
	                intent.putExtra("context_menu_title", title);
	                intent.putExtra("context_menu_item_id", itemsIdInt);
	                intent.putExtra("context_menu_item_title", itemsTitleString);
	                startActivityForResult(intent, REQUEST_CODE_ARS_LANG_SELECT);
				}
			}
		});
		
		
		findViewById(R.id.setting_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebViewActivity.invokeActivityForCS(mContext, R.string.settings_menu_customer_center_daum);
			}
		});
	}

	/**
	 * Handles incoming SMS broadcasts while registered, passing each message in turn to
	 * setReceivedSMS until one is handled.
	 */
	public class AuthNumberSmsReceiver extends BroadcastReceiver {

		static final String ACTION = "android.provider.Telephony.SMS_RECEIVED";
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ACTION)) {// SMS메시지를 수신한경우.
				Bundle bundle = intent.getExtras(); // 번들객체를 얻어옵니다
				if (bundle == null) {
					return;
				}
				// Each entry in the "pdus" array is one raw PDU. Without a bundle or this array
				// there is nothing to parse, so the method returns.
				Object[] pdusObj = (Object[]) bundle.get("pdus");
				if (pdusObj == null) {
					return;
				}
				
				SmsMessage[] messages = new SmsMessage[pdusObj.length];
				
				for (int i = 0; i < messages.length; i++) {
					messages[i] = SmsMessage.createFromPdu((byte[]) pdusObj[i]);
					final SmsMessage message = messages[i];
					if(message == null)
					{
						continue;
					}
					
					// A message that throws is skipped so the rest of the batch is still tried. A
					// true return from setReceivedSMS ends the loop.
					try {
						if (setReceivedSMS(message.getDisplayOriginatingAddress(),
								message.getDisplayMessageBody())) {
							break;
						}
					} catch (Exception e) {
						continue;
					}
				}
			}
		}
	}

	private boolean smsReceived = false;
	/**
	 * Handles only while no code has been accepted yet. It returns true, telling the receiver to
	 * stop, whenever smsReceived was false, even if this message had no code. Once a code is
	 * accepted, later calls return false and do nothing.
	 */
	public boolean setReceivedSMS(String address, final String content) {
		boolean breakLoop = true;
		
		if(smsReceived == false) // 최초 인증번호 발송된 상태 첫번째 문자를 처리함
		{
			
			// Null when the body is empty, lacks both marker strings or has no four-digit run. In
			// that case smsReceived stays false, so a later message is still handled.
			String authNumber = getAuthNumberFromSMS(content);			
			
			if (!ValidationUtils.isEmpty(authNumber)) {
									
				// Set before filling the field, so another SMS in the same or a later batch cannot
				// overwrite the accepted code.
				smsReceived = true;
	
				// Filling four digits fires the TextWatcher, which enables the next button. The
				// user still has to submit.
				mAuthNumberEdit.setText(authNumber);
																
				AirToastManager.showThreadToastMessageCustom(getResources().getString(R.string.authnum_sms_accept_toast_msg_format, authNumber), 1);
				
				// Prefixes the country code when there is one. For example, "+44" and "7700900000"
				// give "+447700900000".
				String globalPn = mPhoneNumber;
				if (!ValidationUtils.isEmpty(mCountryCode)) {
					globalPn = mCountryCode + globalPn; 
				}
								
				Calendar calendar = Calendar.getInstance();
				// Milliseconds from the automatic request's start time to arrival, reported with
				// the received SMS. A failed report is only logged.
				long interval = calendar.getTimeInMillis() - mAuthSMSRequestTime;
				try {
					mAuthManager.receiveAuthSMS(globalPn, mDevicePhoneNumber, interval);
				} catch (AirHttpException e) {
					e.printStackTrace();
				}
			}
			breakLoop = true;
		} else {
			breakLoop = false;
		}

		return breakLoop; // true이면 브로드캐스트의 루프를 종료하게 함.
	}

	private void initResendSMSTimer() {
		reInzngButton.setEnabled(false);
		// A positive timeout is used as given; 0 or a negative value falls back to 30.
		mSMSResendCount = mSmsRequestTimeout > 0 ? mSmsRequestTimeout : DEFAULT_SMS_RESEND_TIMEOUT;
		TimerTask resendTimeoutTask = new TimerTask() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				msg.what = MSG_SMS_RESEND;
				handler.sendMessage(msg);
			}
		};

		mSMSResendTimer = new Timer();
		// The first tick comes after 10 ms, then one every second. With 30, the label counts 30
		// down to 1 and the 31st tick, about 30 s in, enables the button.
		mSMSResendTimer.schedule(resendTimeoutTask, (long) 10, (long) 1000);
	}

	private void initResendARSTimer() {
		// Unlike the SMS countdown, this one always starts from the fixed 60 seconds.
		arsButton.setEnabled(false);
		mARSResendCount = DEFAULT_ARM_RESEND_TIMEOUT;
		TimerTask resendARSTimeoutTask = new TimerTask() {
			@Override
			public void run() {
				Message msg = handler.obtainMessage();
				msg.what = MSG_ARS_RESEND;
				handler.sendMessage(msg);
			}
		};

		mARSRequestTimer = new Timer();
		mARSRequestTimer.schedule(resendARSTimeoutTask, (long) 10, (long) 1000);
	}

	/**
	 * Created with the Looper of the constructing thread, the activity's main thread, so the
	 * TimerTask ticks become UI changes made on that thread.
	 */
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SMS_RESEND) {
				if (reInzngButton != null) {
					// At zero the timer is cancelled, the sent-number text switches to the resend
					// wording and the button returns to its plain label.
					if (mSMSResendCount == 0) {
						if (mSMSResendTimer != null) {
							mSMSResendTimer.cancel();
							mSMSResendTimer = null;
						}
						
						String formattedNumber = PhoneActivity.formattingPhoneNumber(mCountryCode, mPhoneNumber);
						String final_number = String.format("(%s) %s", mCountryCode, formattedNumber);
						mNumber.setText(Html.fromHtml(getString(R.string.authnum_message_resend_phone_num, final_number)));
						reInzngButton.setText(getString(R.string.resend_auth_num, ""));
						reInzngButton.setEnabled(true);
						
						// ARS is unlocked only on a countdown that ends after the first successful
						// resend; after a second resend this check no longer passes.
						if (mSMSResendRequestCount == 1) { // 인증번호 재전송을 클릭하였을때 ARS인증 활성화
							arsButton.setEnabled(true);
						}
					} else {
						CharSequence remainTime = Html.fromHtml(getString(R.string.resend_auth_num_remain_time_format, String.valueOf(mSMSResendCount)));						
						reInzngButton.setText(getString(R.string.resend_auth_num, remainTime));
					}
					
					// Guarded so the count stops at 0 if an extra tick arrives before cancel takes
					// effect.
					if (mSMSResendCount > 0) {
						mSMSResendCount--;
					}
				}
			} else if (msg.what == MSG_ARS_RESEND) {
				if (arsButton != null) {
					if (mARSResendCount == 0) {
						if (mARSRequestTimer != null) {
							mARSRequestTimer.cancel();
							mARSRequestTimer = null;
						}
						arsButton.setText(getString(R.string.authnum_request_ars, ""));
						arsButton.setEnabled(true);
					} else {
						CharSequence remainTime = Html.fromHtml(getString(R.string.resend_auth_num_remain_time_format, String.valueOf(mARSResendCount)));						
						arsButton.setText(getString(R.string.authnum_request_ars, remainTime));
					}
					// No lower bound here, so a tick after cancel leaves the count below zero.
					// That value never equals 0 again, so the button is not re-enabled twice.
					mARSResendCount--;
				}
			}
		}
	};

	/**
	 * Busy indicator for the code submit; other action types do nothing here.
	 */
	@Override
	public void onPreExecute(int actionType) {
		if(actionType == 4) // 서버로 코드값을 보내는 경우
		{
			beginBusy(R.string.message_sending);			
		}
	}

	@Override
	public void doInBackground(int actionType) {
		if(actionType == 4)	// 서버로 코드값을 보내는 경우
		{
			// Reads the typed code and the stored country code and number. These are the values
			// sent to the server, not the ones captured in onCreate.
			String key = mAuthNumberEdit.getText().toString();
			String number = mPreferenceManager.getPn();
			String countryCode = mPreferenceManager.getCountryCode();
			String deviceId = mAuthManager.getDeviceId();
			
			Boolean pnExist, fbExist;

			try {
				// first and second of the returned pair are forwarded as the pnExist and fbExist
				// extras.
				Pair<Boolean, Boolean> result = mAuthManager.sendAuth(countryCode, number, deviceId, key, null);
				pnExist = result.first;
				fbExist = result.second;
			} catch (AirHttpException e) {
				boolean clearAuthNumber = false;

				// Codes "401", "406" and "408" show a registration error and clear the field for
				// re-entry. Other codes show a phone-auth failure. Exceptions the server already
				// handled show nothing here.
				if (!e.isServerHandledWasErrorCode()) { // SERVER Error (HttpStatus: 4xx/5xx) 를 처리해야 할때...
					if (e.getErrorCode().equals("401")) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_auth);
						clearAuthNumber = true;
					} else if (e.getErrorCode().equals("408")) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_authtimeout);
						clearAuthNumber = true;
					} else if (e.getErrorCode().equals("406")) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_auth);
						clearAuthNumber = true;
					} else {
						showMessage(R.string.error_title_network,
								R.string.error_message_phone_auth_fail);
					}
				}
				if (clearAuthNumber) {
					// The clear goes through runOnUiThread because a view may only be changed on
					// the UI thread.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							mAuthNumberEdit.setText("");
						}
					});
				}
				// Returns before the profile step, so a failed submit never leaves this screen.
				return;
			}

			Intent completeIntent = new Intent(getApplicationContext(),
					ProfileRegistActivity.class);
			completeIntent.putExtra("key", key);
			completeIntent.putExtra("pnExist", pnExist);
			completeIntent.putExtra("fbExist", fbExist);
			completeIntent.putExtra("status", "log");
			// The profile screen's result comes back as REQUEST_CODE_PROFILE_REGIST. That result
			// is the only one that can end this screen with success.
			completeIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivityForResult(completeIntent, REQUEST_CODE_PROFILE_REGIST);

		}
	}

	@Override
	public void onPostExecute(int actionType) {
		// Matches the beginBusy from onPreExecute for the same action type.
		if(actionType == 4) { // 서버로 코드값을 보내는 경우
			endBusy();
		}
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each case acts only on the result codes it checks; any other result leaves the screen as
		// it is.
		switch(requestCode) {
			case REQUEST_CODE_PROFILE_REGIST:
				// On success a referrer log is sent, the caller gets the success code and the
				// receiver is removed before finishing. Any other result stays here so the user
				// can retry.
				if (resultCode == C.ActivityResult.AUTHENTICATION_SUCCESS) {
					AirCampaignTrackingReceiver.sendMarketReferrerLog("reg", mPreferenceManager.getPkKey());
					// 플래그가 설정된 경우에만 tracer 호출
					if (AirPreferenceManager.getInstance().getFlagValue(2097152)) {
						// The flag is cleared before tracing, so the tracer runs at most once for
						// each time the flag is set.
						mPreferenceManager.setFlagValue(2097152, false);
						TracerLauncher.activity("regist_phone_number", this);
					}
					
					setResult(resultCode);
					useSmsReceiver(false);
					finish();
				}
				break;
			case REQUEST_CODE_ARS_LANG_SELECT:
				if (resultCode == RESULT_OK) {
					// The chosen index is stored for the ARS request that runs after the
					// confirmation popup returns.
					mARSSelectLang = data.getIntExtra("context_menu_selected_id", -1);
					Intent messagePopupIntent = new Intent(mContext, MessagePopup.class);
					messagePopupIntent.putExtra("message_popup_message", getString(R.string.authnum_ars_noti));
					messagePopupIntent.putExtra("message_popup_buttontype", 0);
					messagePopupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivityForResult(messagePopupIntent, REQUEST_CODE_ARS_CONFIRM);
				}
				break;
			case REQUEST_CODE_ARS_CONFIRM:
				if (resultCode == RESULT_OK) { // ARS 요청
					// Language codes in the same order as the menu titles, indexed by the stored
					// menu selection.
					final String[] arsLangValue = getResources().getStringArray(R.array.ars_lang_value); 
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected void onPreExecute() {
							beginBusy(R.string.message_sending);
						}

						@Override
						protected Boolean doInBackground(Void... arg0) {
							try {
								// The last argument is false here and true in the retry below.
								// Error "953" opens a popup that reports back as
								// REQUEST_CODE_ARS_REQUEST_ERROR.
								mAuthManager.requestARSAuth(mCountryCode, mPhoneNumber, arsLangValue[mARSSelectLang], false);
							} catch (AirHttpException e) {
								if(e.getErrorCode().equals("412")) {
									showMessage(getResources().getString(R.string.error_title_auth), e.getErrorMessage());
								} else if(e.getErrorCode().equals("923")){
									showMessage(R.string.error_title_regist,
											R.string.error_message_auth);
								} else if(e.getErrorCode().equals("953")){									
									String formattedNumber = PhoneActivity.formattingPhoneNumber(mCountryCode, mPhoneNumber);
									String final_number = String.format("(%s) %s", mCountryCode, formattedNumber);
									String errorPhoneNumber = getString(R.string.authnum_error_message, final_number);	
									String totalMessage = String.format("%s%s", errorPhoneNumber, e.getErrorMessage());
									
									Intent messagePopupIntent = new Intent(mContext, MessagePopup.class);
									messagePopupIntent.putExtra("message_popup_message_html", true);
									messagePopupIntent.putExtra("message_popup_message", totalMessage);
									messagePopupIntent.putExtra("message_popup_buttontype", 9);
									messagePopupIntent.putExtra("message_popup_left_btn_text", getString(R.string.button_reinput));
									messagePopupIntent.putExtra("message_popup_right_btn_text", getString(R.string.button_confirm));																	
									startActivityForResult(messagePopupIntent, REQUEST_CODE_ARS_REQUEST_ERROR);
								} else if(!e.isServerHandledWasErrorCode()) {
									showMessage(R.string.error_title_network,
											R.string.error_message_network);
								}
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							endBusy();
							if (result == true) {
								// The 60-second ARS countdown starts only after the server
								// accepted the request.
								initResendARSTimer();
							}
						}
					}.execute();
				}
				break;

			case REQUEST_CODE_SMS_REQUEST_ERROR:
				// RESULT_NO sends the code again with true as the final argument and, on success,
				// restarts the SMS countdown. RESULT_OK stops both timers and closes the screen,
				// which keeps the failure result.
				if(resultCode == C.ActivityResult.RESULT_NO) {
					smsReceived=false;  // 재인증 시 인증번호를 다시 자동 매핑하기 위함
					ActionStatManager.getInstance().increaseActionCnt(30100); // 재전송 클릭
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected void onPreExecute() {
							beginBusy(R.string.message_sending);
						}

						@Override
						protected Boolean doInBackground(Void... arg0) {
							try {
								mAuthManager.requestAuthNumber(mCountryCode, mPhoneNumber, mDevicePhoneNumber, mAuthManager.getDeviceId(), mReRequest, true);
								if (!ValidationUtils.isSame(mCountryCode, "+82")) {
									showMessage("", getResources().getString(R.string.authnum_request_again_message));
								}
							} catch (AirHttpException e) {
								if("412".equals(e.getErrorCode())) {
									showMessage(getResources().getString(R.string.error_title_auth), e.getErrorMessage());
								}  else if(!e.isServerHandledWasErrorCode()) {
									showMessage(R.string.error_title_network,
											R.string.error_message_network);
								}
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							endBusy();
							if (result == true) {
								// 전송 카운트 증가
								mSMSResendRequestCount++;
								// 전송 성공인 경우에만 타이머 시작
								initResendSMSTimer();
							}
						}
					}.execute();
				} else if(resultCode == RESULT_OK) {
					if (mSMSResendTimer != null) {
						mSMSResendTimer.cancel();
						mSMSResendTimer = null;
					}

					if (mARSRequestTimer != null) {
						mARSRequestTimer.cancel();
						mARSRequestTimer = null;
					}
					finish();
				}
				break;

			case REQUEST_CODE_ARS_REQUEST_ERROR:
				// RESULT_NO repeats the ARS request with the same language and true as the last
				// argument. RESULT_OK stops both timers and closes the screen.
				if(resultCode == C.ActivityResult.RESULT_NO) {
					final String[] arsLangValue = getResources().getStringArray(R.array.ars_lang_value);
					new AsyncTask<Void, Void, Boolean>() {
						@Override
						protected void onPreExecute() {
							beginBusy(R.string.message_sending);
						}

						@Override
						protected Boolean doInBackground(Void... arg0) {
							try {
								mAuthManager.requestARSAuth(mCountryCode, mPhoneNumber, arsLangValue[mARSSelectLang], true);
							} catch (AirHttpException e) {
								if(e.getErrorCode().equals("412")) {
									showMessage(getResources().getString(R.string.error_title_auth), e.getErrorMessage());
								} else if(e.getErrorCode().equals("923")){
									showMessage(R.string.error_title_regist,
											R.string.error_message_auth);
								} else if(!e.isServerHandledWasErrorCode()) {
									showMessage(R.string.error_title_network,
											R.string.error_message_network);
								}
								return false;
							}
							return true;
						}

						@Override
						protected void onPostExecute(Boolean result) {
							endBusy();
							if (result == true) {
								initResendARSTimer();
							}
						}
					}.execute();
				} else if(resultCode == RESULT_OK) {
					if (mSMSResendTimer != null) {
						mSMSResendTimer.cancel();
						mSMSResendTimer = null;
					}

					if (mARSRequestTimer != null) {
						mARSRequestTimer.cancel();
						mARSRequestTimer = null;
					}
					finish();
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Stops the countdowns before leaving so no ticks are posted after the screen is gone.
		if (mSMSResendTimer != null) {
			mSMSResendTimer.cancel();
			mSMSResendTimer = null;
		}

		if (mARSRequestTimer != null) {
			mARSRequestTimer.cancel();
			mARSRequestTimer = null;
		}
		super.onBackPressed();
	}
	
	/**
	 * Hide SoftInputMethod
	 */
	private void hideSoftInput() {
		// Skipped when the edit field has not been created yet.
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		if (mAuthNumberEdit != null) {
			imm.hideSoftInputFromWindow(mAuthNumberEdit.getWindowToken(), 0);
		}
	}
		
	// "마이피플 [1234] 인증번호입니다.", "마이피플 인증을 위해 인증번호 1234 을 잠시만 연결 유지해주세요. "
	// "[마이피플 인증번호는 1234입니다.]"
	private String getAuthNumberFromSMS(String content) {
		// Returns the first run of four digits, or null. For example, "[1234]" gives "1234", and
		// "123456" gives "1234". Text with no marker string yields null even if it has digits.
		String key = null;

		if (ValidationUtils.isEmpty(content)) {
			return key;
		} else if (ValidationUtils.isContains(content, "마이피플") || ValidationUtils.isContains(content, FILTER)) {
			// The pattern has no word boundaries, so four digits taken from a longer number are
			// still accepted.
			Pattern pattern = Pattern.compile("[0-9]{4}");
			Matcher matcher = pattern.matcher(content);
			if (matcher.find()) {
				key = matcher.group();
			}
		}

		return key;
	}

	/**
	 * True only when mCountryCode equals an entry in the list. For example, "+81" matches and ends
	 * the loop with true, while "+33" matches nothing and ends with false.
	 */
	private boolean isARS() {
		boolean isAvailable = true;
		String[] arsAble = {"+62", "+968", "+55", "+63", "+81", "+52", "+963", 
		        			"+1", "+20", "+44", "+249", "+255", "+91", "+66", 
		        			"+92", "+962", "+963", "+964", "+966", "+971", "+212","+95"};

		// Every non-matching entry sets the result to false, and a match breaks out with true, so
		// the result reflects only whether any entry matched.
		for (String code : arsAble) {
			if (ValidationUtils.isSame(mCountryCode, code)) {
				isAvailable = true;
				break;
			}
			isAvailable = false;
		}
		return isAvailable;
	}
}
