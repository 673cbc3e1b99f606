/*
 * A four-digit lock-code screen that runs in one of five modes, chosen by an intent extra:
 * authenticate at launch, authenticate for an external lock, set, change or delete the stored
 * code. Digit taps go through onClick and input() into mPassword. When four digits are entered, a
 * delayed handler message calls processInputComplete, which sends the code to the handler for the
 * current mode. Those handlers compare it with AirPreferenceManager's stored code, step through
 * mStep across several entries, update the three text views, and either finish or clear the digits
 * for another try.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirExternalLockManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;

/**
 * 보안 암호 설정
 */
public class LockPasswordActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = LockPasswordActivity.class.getSimpleName();
	/**
	 * A wrong-code count that is a multiple of this value triggers the one-second vibration and
	 * the warning dialog, so both fire on the 5th, 10th, 15th failure and so on.
	 */
	private static final int MAX_ERROR_COUNT = 5;
	/**
	 * Caps the vibration scaling in checkPassword: from the 6th error on, the multiplier stays at
	 * MAX_ERROR_COUNT instead of growing with mErrorCnt.
	 */
	private static final int PASSWORD_MAX_ERROR_COUNT = MAX_ERROR_COUNT+1;
	private static final String FILTER = "mypeople";

	public static final String KEY_TYPE = "type";
	/**보안 암호 확인 Activity 에서 뒤로가기 시 종료하는 방식*
	 * ACTIVITY_FINISH_MODE true : 모든 Activity 를 종료한다.
	 * ACTIVITY_FINISH_MODE false : 태스크를 백그라운드로 보내고 이 Activity 만 종료한다.
	 */
	public static final String ACTIVITY_FINISH_MODE = "ACTIVITY_FINISH_MODE";
	
	public static final int TYPE_LOCK_PASSWORD_AUTH = 1;
	public static final int TYPE_LOCK_PASSWORD_SET = 2;
	public static final int TYPE_LOCK_PASSWORD_CHANGE = 3;
	public static final int TYPE_LOCK_PASSWORD_DELETE = 4;
	public static final int TYPE_LOCK_PASSWORD_EXTERNAL = 5;
	
	private int mType;
	private TextView mSubjectTextView = null;
	private TextView mMessageTextView = null;
	private String mMessage; 
	private TextView mMessage2TextView = null;
	private String mMessageError;
	/**
	 * Stage within a multi-entry flow. SET uses 0 for the first entry and 1 for confirmation.
	 * CHANGE uses 0 for the old code, 1 for the new code and 2 for confirmation. parseIntent
	 * resets it to 0.
	 */
	private int mStep;
	/**
	 * Digits typed so far, never more than four; input() refuses to append past four.
	 */
	private StringBuffer mPassword = new StringBuffer();
	/**
	 * Despite the name, SET and CHANGE store the first entry of the new code here, and setPassword
	 * compares the confirmation entry against it.
	 */
	private String mOldPassword;
	/**
	 * Read in parseIntent from ACTIVITY_FINISH_MODE, defaulting to false. Only consulted on back
	 * in AUTH mode.
	 */
	private boolean mActivityFinishMode = false;
	/**
	 * Created lazily by showIncorrectOverDialog and reused afterwards; onPause dismisses it.
	 */
	private AlertDialog mDialog;
	/**
	 * Failed attempts since the last initViews call, so a new intent delivered to onNewIntent
	 * starts the count at zero again.
	 */
	private int mErrorCnt;
	/**
	 * The four dot images, filled by initViews. refreshInput marks the first mPassword.length() of
	 * them as checked.
	 */
	private ImageView[] mPwdViews;
	private AirCustomThemeManager mCustomThemeManager = AirCustomThemeManager.getInstance();
	/**
	 * Opens the launch-time authentication screen in a new task, after counting the action with
	 * the statistics manager. When useFinishMode is true, pressing back closes every activity
	 * rather than sending the task to the background.
	 */
	public static void invokeActivity(Context context, boolean useFinishMode) {
		ActionStatManager.getInstance().increaseActionCnt(17304);
		Intent intent = new Intent(context.getApplicationContext(), LockPasswordActivity.class);
		intent.putExtra(KEY_TYPE, TYPE_LOCK_PASSWORD_AUTH);
		if(useFinishMode == true){
			intent.putExtra(ACTIVITY_FINISH_MODE, true);
		}
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
	/**
	 * Opens the external-lock mode; a correct code clears the lock for the current task id through
	 * AirExternalLockManager.
	 */
	public static void invokeActivityForExternalLock(Context context) {
		ActionStatManager.getInstance().increaseActionCnt(17304);
		Intent intent = new Intent(context.getApplicationContext(), LockPasswordActivity.class);
		intent.putExtra(KEY_TYPE, TYPE_LOCK_PASSWORD_EXTERNAL);
		context.startActivity(intent);
		
	}
	/**
	 * The caller receives RESULT_OK after a successful set, change or delete, 10 if the user backs
	 * out, and RESULT_CANCELED otherwise, because onCreate sets that as the default.
	 */
	public static void invokeActivityForResult(Activity activity, int lockType, int requestCode){
	
		Intent intent = new Intent(activity, LockPasswordActivity.class);
		intent.putExtra(KEY_TYPE, lockType);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setting_lock_password);
		
		// Default result, so any finish that does not set a result explicitly reports cancellation
		// to a caller that used startActivityForResult.
		setResult(Activity.RESULT_CANCELED);
		
		// initViews must run before parseIntent, because parseIntent writes into the text views
		// that initViews looks up.
		initViews();
		parseIntent(getIntent());
		initInputButton();
		resetInput();
		
		// Only the external-lock mode opts out of the launch manager.
		if (mType == TYPE_LOCK_PASSWORD_EXTERNAL){
			setUsingLaunchManager(false);
		}
		
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Re-runs the whole setup on the reused instance, which also resets the error count, the
		// step and the typed digits for the new request.
		initViews();
		parseIntent(intent);
		initInputButton();
		resetInput();
	}

	@Override
	protected void onResume() {
		// In AUTH mode the base onResume runs with the launch manager's lock flag cleared, and the
		// flag is set back to true straight afterwards.
		if (mType == TYPE_LOCK_PASSWORD_AUTH) {
			AirLaunchManager.getInstance().setNeedLock(false);
			super.onResume();
			AirLaunchManager.getInstance().setNeedLock(true);
		} else if (mType == TYPE_LOCK_PASSWORD_EXTERNAL){
			super.onResume();
			// If the lock has been turned off in preferences while this screen was away, the
			// external lock screen closes itself on resume.
			if(!AirPreferenceManager.getInstance().getPasswordLocked()){
				finish();
			}
		} else {
		    super.onResume();
		}
	}

	@Override
	protected void onPause() {
		// Any exception from dismiss is ignored, so the pause always reaches super.onPause.
		if (mDialog != null && mDialog.isShowing()) {
			try {
				mDialog.dismiss();
			} catch (Exception e) {
				// ignore.
			}
		}
		super.onPause();
	}	

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if(keyCode  == KeyEvent.KEYCODE_BACK){
			// Back never just closes the launch-time lock screen and exposes the app. It either
			// ends all activities or sends the task to the background before finishing.
			if (mType == TYPE_LOCK_PASSWORD_AUTH) {
				AirLaunchManager.getInstance().setCurrentTaskStateForLaunchProcess();
				if (mActivityFinishMode) {
					AirApplication.getInstance().finishAllActivity(null);
				} else {
					moveTaskToBack(true);
					finish();
				}
			} else if (mType == TYPE_LOCK_PASSWORD_EXTERNAL) {
				// External mode only moves the task back. The activity stays, so the lock is still
				// showing when the task returns.
				moveTaskToBack(true);
			} else {
				// Set, change and delete report the custom result code 10 to their caller when the
				// user backs out.
				setResult(10);
				finish();
			}
			
			
		}else{
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;		
	}
	
	/* 기본화면 설정 */
	private void initViews() {
		mErrorCnt = 0;
		final ListBackgroundFrameLayout backgroundView = (ListBackgroundFrameLayout)findViewById(R.id.backgroundView);
		backgroundView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_password_bg));
		View background = super.findViewById(R.id.background);

		mSubjectTextView = findViewByIdWithTextColor(R.id.password_status, R.color.theme_password_title_font_color);
		mMessageTextView = findViewByIdWithTextColor(R.id.password_message, R.color.theme_password_description_font_color);
		mMessage2TextView = (TextView)findViewById(R.id.password_message2);
		mMessage2TextView.setTextColor(getResources().getColor(R.color.password_error_font_color));

		// The layout holds exactly four code slots, which matches the four-digit limit in input().
		mPwdViews = new ImageView[4];
		mPwdViews[0] = mCustomThemeManager.findViewByIdWithImage(background, R.id.password_edit1, R.drawable.theme_password_code_image);
		mPwdViews[1] = mCustomThemeManager.findViewByIdWithImage(background, R.id.password_edit2, R.drawable.theme_password_code_image);
		mPwdViews[2] = mCustomThemeManager.findViewByIdWithImage(background, R.id.password_edit3, R.drawable.theme_password_code_image);
		mPwdViews[3] = mCustomThemeManager.findViewByIdWithImage(background, R.id.password_edit4, R.drawable.theme_password_code_image);

	}
	
	/* 숫자키 설정 */
	private void initInputButton() {
		final View background = findViewById(R.id.keypadWrapper);
		ViewGroup[] numberButton = new ViewGroup[10];
		numberButton[0] = (ViewGroup)findViewById(R.id.numBtn_0);
		numberButton[1] = (ViewGroup)findViewById(R.id.numBtn_1);
		numberButton[2] = (ViewGroup)findViewById(R.id.numBtn_2);
		numberButton[3] = (ViewGroup)findViewById(R.id.numBtn_3);
		numberButton[4] = (ViewGroup)findViewById(R.id.numBtn_4);
		numberButton[5] = (ViewGroup)findViewById(R.id.numBtn_5);
		numberButton[6] = (ViewGroup)findViewById(R.id.numBtn_6);
		numberButton[7] = (ViewGroup)findViewById(R.id.numBtn_7);
		numberButton[8] = (ViewGroup)findViewById(R.id.numBtn_8);
		numberButton[9] = (ViewGroup)findViewById(R.id.numBtn_9);
        for (int i = 0; i < 10; i++) {
            // The tag is the digit's Integer value, which onClick turns back into the character to
            // append.
            numberButton[i].setTag(i);
            numberButton[i].setOnClickListener(this);
            numberButton[i].setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_password_keypad_bg));
        }
        findViewById(R.id.numBtn_del).setOnClickListener(this);
        findViewById(R.id.numBtn_del).setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_password_keypad_bg));
        findViewById(R.id.numBtn_clear).setBackgroundDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_password_keypad_bg));
        
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_0, R.drawable.theme_password_keypad_0);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_1, R.drawable.theme_password_keypad_1);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_2, R.drawable.theme_password_keypad_2);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_3, R.drawable.theme_password_keypad_3);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_4, R.drawable.theme_password_keypad_4);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_5, R.drawable.theme_password_keypad_5);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_6, R.drawable.theme_password_keypad_6);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_7, R.drawable.theme_password_keypad_7);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_8, R.drawable.theme_password_keypad_8);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_9, R.drawable.theme_password_keypad_9);
		mCustomThemeManager.findViewByIdWithImage(background, R.id.num_del, R.drawable.theme_password_keypad_del);
	}
	
	/* 파라메터별 Activity 구성 설정 */
	private void parseIntent(Intent intent) {
		// getExtras() returns null when the intent has no extras, so callers must supply at least
		// one; each invoke method puts KEY_TYPE. A missing type means AUTH.
		mType = intent.getExtras().getInt(KEY_TYPE, TYPE_LOCK_PASSWORD_AUTH);
		mStep = 0;
		switch (mType) {
		case TYPE_LOCK_PASSWORD_DELETE:
			mMessage = getResources().getString(R.string.settings_lock_password_message_input2);
			mMessageError = null;
			mSubjectTextView.setText(getResources().getText(R.string.settings_lock_password_subject_input));
			mMessage2TextView.setVisibility(View.GONE);
			break;
		case TYPE_LOCK_PASSWORD_CHANGE:
			mMessage = getResources().getString(R.string.settings_lock_password_message_input);
			mMessageError = null;
			mSubjectTextView.setText(getResources().getText(R.string.settings_lock_password_subject_old));
			mMessage2TextView.setVisibility(View.GONE);
			break;
		case TYPE_LOCK_PASSWORD_SET:
			mMessage = getResources().getString(R.string.settings_lock_password_message_input);
			mMessageError = null;
			mSubjectTextView.setText(getResources().getText(R.string.settings_lock_password_subject_input));
			mMessage2TextView.setVisibility(View.GONE);
			break;
		// Covers AUTH and EXTERNAL, and any unknown type value.
		default:
			mMessage = getResources().getString(R.string.settings_lock_password_message_input);
			mMessageError = null;
			mSubjectTextView.setText(getResources().getText(R.string.settings_lock_password_subject_input));
			mMessage2TextView.setVisibility(View.GONE);
			break;
		}
		mActivityFinishMode = intent.getBooleanExtra(ACTIVITY_FINISH_MODE,false);
		mMessageTextView.setText(mMessage);
	}
	
	private void checkPassword() {
		// A stored value equal to the string "DecryptionFailed" is accepted as a match for any
		// entered code, the same as an exact match.
		final String prevPwd = AirPreferenceManager.getInstance().getLockPassword();
		if (ValidationUtils.isSame(prevPwd, "DecryptionFailed") 
				|| ValidationUtils.isSame(prevPwd, mPassword.toString())) {
			switch (mType) {
			case TYPE_LOCK_PASSWORD_AUTH:
			case TYPE_LOCK_PASSWORD_EXTERNAL:  
				// AUTH and EXTERNAL share this branch and differ only in which manager's lock flag
				// is cleared before finishing.
				if(mType == TYPE_LOCK_PASSWORD_AUTH) {
					AirLaunchManager.getInstance().setNeedLock(false);
				}
				else{
					// The external lock is cleared per task, keyed by this activity's task id.
					AirExternalLockManager.getInstance().setNeedLock(getTaskId(), false);
				}
				finish();
				break;
			// In CHANGE mode, this branch is only reached from doChangePassword at step 0. A
			// correct old code moves the flow on to entering the new code.
			case TYPE_LOCK_PASSWORD_CHANGE:
				mMessage = getResources().getString(R.string.settings_lock_password_message_input);
				mMessageError = null;
				mSubjectTextView.setText(getResources().getText(R.string.settings_lock_password_subject_new));
				mMessageTextView.setText(mMessage);
				mMessage2TextView.setVisibility(View.GONE);
				resetInput();
				// Set after resetInput, so the next four digits are handled as the new code in
				// doChangePassword's step-1 branch.
				mStep = 1;
				break;
			}
		} else {			
			mErrorCnt++;
			// Example: the 5th wrong entry vibrates for 1000 ms and shows the dialog, while the
			// 6th takes the other branch. The attempt is never blocked; input continues after the
			// dialog.
			if ((mErrorCnt % MAX_ERROR_COUNT) == 0) {
				AudioManager am = (AudioManager) AirApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					v.vibrate(1000);
				}
				
				showIncorrectOverDialog();
			} else {
				AudioManager am = (AudioManager) AirApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				if (am.getRingerMode() != AudioManager.RINGER_MODE_SILENT) {
					Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
					// Example: the 3rd error vibrates 250 + 60*3 = 430 ms. From the 6th on, the
					// multiplier is capped at 5, giving 550 ms. Both vibrations are skipped while
					// the ringer is in silent mode.
					v.vibrate(250 + 60 * ((mErrorCnt >= PASSWORD_MAX_ERROR_COUNT) ? MAX_ERROR_COUNT
							: mErrorCnt));
				}
			}
			// The SET and DELETE types never reach this switch, because they are routed elsewhere
			// by processInputComplete.
			switch (mType) {
			case TYPE_LOCK_PASSWORD_AUTH:
			case TYPE_LOCK_PASSWORD_EXTERNAL:
				mMessage = getResources().getString(R.string.settings_lock_password_message_error_retry);
				mMessageError = getResources().getString(
						R.string.settings_lock_password_message_error_mismatch_cnt, mErrorCnt);
				mSubjectTextView.setText(getResources()
						.getText(R.string.settings_lock_password_subject_input_retry));
				mMessage2TextView.setText(mMessageError);
				mMessage2TextView.setVisibility(View.VISIBLE);
				mMessageTextView.setText(mMessage);
				resetInput();
				break;
			// Keeps the "old password" title, so the user retries the current code at step 0.
			case TYPE_LOCK_PASSWORD_CHANGE:
				mMessage = getResources().getString(R.string.settings_lock_password_message_error_retry);
				mMessageError = getResources().getString(
						R.string.settings_lock_password_message_error_mismatch_cnt, mErrorCnt);
				mSubjectTextView.setText(getResources()
						.getText(R.string.settings_lock_password_subject_old));
				mMessage2TextView.setText(mMessageError);
				mMessage2TextView.setVisibility(View.VISIBLE);
				mMessageTextView.setText(mMessage);
				resetInput();
				break;
			}
		}
	}
	private void doSetPassword() {
		// First entry: remember it and ask for it again. The second entry goes to setPassword for
		// comparison.
		if (mStep == 0) {
			mOldPassword = mPassword.toString();
			mMessage = getResources().getString(R.string.settings_lock_password_message_retry);
			mMessageError = null;
			mSubjectTextView.setText(getResources().getText(
					R.string.settings_lock_password_subject_input_retry));
			mMessageTextView.setText(mMessage);
			mMessage2TextView.setVisibility(View.GONE);
			resetInput();
			mStep = 1;
		} else {
			setPassword();
		}

	}

	private void doChangePassword() {
		// Step 0 verifies the current code; on success checkPassword itself advances mStep to 1.
		if (mStep == 0) {
			checkPassword();
		} else if (mStep == 1){
			// Step 1 holds the proposed new code. It is rejected if it equals the stored code,
			// unless the stored value is "DecryptionFailed".
			mOldPassword = mPassword.toString();
			final String prevPwd = AirPreferenceManager.getInstance().getLockPassword();
			if (!ValidationUtils.isSame(prevPwd, "DecryptionFailed") 
					&& mOldPassword.equals(prevPwd)) {
				mMessage = getResources().getString(R.string.settings_lock_password_message_another);
				mMessageError = getResources().getString(R.string.settings_lock_password_message_error_equal);
				mSubjectTextView.setText(getResources().getText(R.string.settings_lock_password_subject_new));
				mMessage2TextView.setText(mMessageError);
				mMessage2TextView.setVisibility(View.VISIBLE);
				mMessageTextView.setText(mMessage);
				mStep = 1;
			} else {
				mMessage = getResources().getString(R.string.settings_lock_password_message_retry);
				mMessageError = null;
				mSubjectTextView.setText(getResources().getText(R.string.settings_lock_password_subject_new_retry));
				mMessageTextView.setText(mMessage);
				mMessage2TextView.setVisibility(View.GONE);
				// Step 2 means the next entry is the confirmation, which setPassword checks
				// against mOldPassword.
				mStep = 2;
			}
			// Runs in both branches; on rejection mStep stays 1, so the user enters a different
			// new code.
			resetInput();
		} else {
			setPassword();
		}

	}


	private void setPassword() {
		// The code is only saved when the confirmation matches the first entry exactly.
		if (ValidationUtils.isSame(mOldPassword, mPassword.toString())) {
			AirPreferenceManager.getInstance().setLockPassword(mPassword.toString());
			setResult(RESULT_OK);
			finish();
		} else {
			switch (mType) {
			case TYPE_LOCK_PASSWORD_SET:
				mMessage = getResources().getString(R.string.settings_lock_password_message_error_retry);
				mMessageError = getResources().getString(R.string.settings_lock_password_message_error_mismatch);
				mSubjectTextView.setText(getResources().getText(
						R.string.settings_lock_password_subject_input_retry));
				mMessage2TextView.setText(mMessageError);
				mMessage2TextView.setVisibility(View.VISIBLE);
				break;
			case TYPE_LOCK_PASSWORD_CHANGE:
				mMessage = getResources().getString(R.string.settings_lock_password_message_error_retry);
				mMessageError = getResources().getString(R.string.settings_lock_password_message_error_mismatch);
				mSubjectTextView.setText(getResources().getText(
						R.string.settings_lock_password_subject_new_retry));
				mMessage2TextView.setText(mMessageError);
				mMessage2TextView.setVisibility(View.VISIBLE);
				break;
			}
			mMessageTextView.setText(mMessage);			
			resetInput();
		}
	}
	
	private void deletePassword() {
		// Uses the same match rule as checkPassword, including acceptance of a "DecryptionFailed"
		// stored value.
		final String prevPwd = AirPreferenceManager.getInstance().getLockPassword();
		if (ValidationUtils.isSame(prevPwd, "DecryptionFailed") 
				|| ValidationUtils.isSame(prevPwd, mPassword.toString())) {
			// Turns off the locked flag but does not touch the stored code.
			AirPreferenceManager.getInstance().setPasswordLocked(false);
			setResult(RESULT_OK);
			finish();
		} else {
			// Counts errors like checkPassword, with the dialog on every fifth, but without
			// vibration.
			mErrorCnt++;
			if ((mErrorCnt % MAX_ERROR_COUNT) == 0) {
				showIncorrectOverDialog();
			}
			mMessage = getResources().getString(R.string.settings_lock_password_message_error_retry);
			mMessageError = getResources().getString(R.string.settings_lock_password_message_error_mismatch_cnt, mErrorCnt);
			mSubjectTextView.setText(getResources().getText(R.string.settings_lock_password_subject_input_retry));
			mMessage2TextView.setText(mMessageError);
			mMessage2TextView.setVisibility(View.VISIBLE);
			mMessageTextView.setText(mMessage);
			resetInput();
		}
	}

	private void showIncorrectOverDialog() {
		// One dialog instance is kept for the activity's lifetime and shown again on later error
		// bursts.
		if (mDialog == null) {
			mDialog = new AlertDialog.Builder(this).create();
		}
		// The layout is installed after show(), and the title, message and button views are looked
		// up from that layout.
		mDialog.show();
		mDialog.setContentView(R.layout.popup_message);
		mDialog.findViewById(R.id.messagePopup_dualButtonLayout).setVisibility(View.GONE);
		final TextView titleTextView = (TextView) mDialog.findViewById(R.id.messagePopup_title);
		final TextView messageTextView = (TextView) mDialog.findViewById(R.id.messagePopup_message);
		titleTextView.setText(R.string.settings_password_incorrect_over_dlg_title);
		messageTextView.setText(R.string.settings_lock_password_popup_error);
		final Button okBt = (Button) mDialog.findViewById(R.id.messagePopup_singleButton);
		okBt.setVisibility(View.VISIBLE);
		okBt.setText(R.string.label_confirm);
		// The only button just dismisses; it does not reset the error count or block input.
		okBt.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				try {
					mDialog.dismiss();
				} catch (Exception e) {
					// ignore.
				}
			}
		});
	}
	
	/* 패스워드의 입력이 완료되고 결과를 처리한다. */
	private void processInputComplete(){
		// Dispatches the completed four-digit entry by mode. The handler message has already been
		// delivered at this point, so resetInput calls made here are not blocked by
		// hasMessages(0).
		switch (mType) {
		case TYPE_LOCK_PASSWORD_SET:
			doSetPassword();
			break;
		case TYPE_LOCK_PASSWORD_CHANGE:
			doChangePassword();
			break;
		case TYPE_LOCK_PASSWORD_DELETE:
			deletePassword();
			break;
		// AUTH and EXTERNAL, and any unknown type, only verify the code.
		default:
			checkPassword();
			break;
		}
	}
	
	/* 입력 완료 처리 담당 Handler */
	private Handler mProcessInputHandler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	        // Runs about 200 ms after the fourth digit, giving the fourth dot time to appear
	        // before the result is shown.
	        processInputComplete();
	    }
	};
       
	private void input(CharSequence str) {
		// Ignored while a completion message is pending or four digits are already typed, so extra
		// taps cannot change the code being evaluated.
		if (!mProcessInputHandler.hasMessages(0) && mPassword.length() < 4) {
			mPassword.append(str);
			refreshInput();
			if (mPassword.length() >= 4) {
				// Message what 0 is the same value that input, resetInput and removeInput check
				// with hasMessages(0).
				mProcessInputHandler.sendEmptyMessageDelayed(0, 200);
			} else {
				// Before the entry is complete, any stored error text is kept visible; when there
				// is none, the second message line is hidden.
				if (ValidationUtils.isEmpty(mMessageError)) {
					mMessage2TextView.setVisibility(View.GONE);
				} else {
					mMessage2TextView.setText(mMessageError);
				}
			}
		}
	}

	private void resetInput() {
		// Skipped while a completion is pending, so a reset cannot clear digits that are about to
		// be checked.
		if (!mProcessInputHandler.hasMessages(0)) {
			mPassword.setLength(0);
			refreshInput();
		}
	}

	private void removeInput() {
		// Deleting is also blocked during a pending completion, and it does nothing when no digits
		// are typed.
		if (!mProcessInputHandler.hasMessages(0) && mPassword.length() > 0) {
			mPassword.deleteCharAt(mPassword.length()-1);
			refreshInput();
		}
	}

	private void refreshInput() {
		int len = mPassword.length();
		// Example: with two digits typed, slots 0 and 1 show the checked image and slots 2 and 3
		// the empty image.
		for (int i = 0; i < mPwdViews.length; i++) {
			if (i < len) {
				mPwdViews[i].setImageDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_password_code_image_checked));
			} else {
				mPwdViews[i].setImageDrawable(mCustomThemeManager.getThemeDrawable(R.drawable.theme_password_code_image));
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.numBtn_0:
		case R.id.numBtn_1:
		case R.id.numBtn_2:
		case R.id.numBtn_3:
		case R.id.numBtn_4:
		case R.id.numBtn_5:
		case R.id.numBtn_6:
		case R.id.numBtn_7:
		case R.id.numBtn_8:
		case R.id.numBtn_9:
			// Only the ten digit buttons and the delete button reach onClick, since they are the
			// only views registered with this listener.
			input((String.valueOf((Integer)v.getTag())));				
			break;

		case R.id.numBtn_del:
			removeInput();
			break;
		}		
	}
}
