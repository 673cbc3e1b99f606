/*
 * Collects an email ID, checks it on the device, and then runs a background task that decides
 * which follow-up screen to open. The activity's result starts as AUTHENTICATION_FAIL. It changes
 * only when a child screen reports AUTHENTICATION_SUCCESS to onActivityResult, which passes that
 * result up and closes this screen. A text watcher caps the input length and keeps the login
 * button enabled only for non-blank text. The button handler checks the format and starts
 * RegistrationTask, which reads the caller's "key", "name", "filePath" and "dummy" extras and
 * forwards them when a key is present.
 */
package net.daum.android.air.activity.register;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;

public class EmailIdCheckActivity extends BaseActivity {
	private static final String TAG = EmailIdCheckActivity.class.getSimpleName();
	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;

	/**
	 * Length cap used by afterTextChanged, also inserted into the error popup text.
	 */
	private final int mMaxLenEmailId = 100;

	private ClearableEditText mIdInputField;
	private Button mLoginButton;
	private AirAuthManager mAuthManager;
	/**
	 * Stays null until the first valid submit; the click handler checks its status so only one
	 * task runs at a time.
	 */
	private RegistrationTask mRegistTask = null;
	private TextView mEmailInfoTextView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		setContentView(R.layout.register_email_id_check);

		String title = getIntent().getStringExtra("TITLE_BAR_CAPTION");
		if (ValidationUtils.isEmpty(title)) {
			setHeaderTitle(R.string.settings_button_email_login, 1);
		} else {
			setHeaderTitle(title, 1);
		}

		// Default result, so leaving with Back reports failure; it is replaced only in
		// onActivityResult.
		setResult(C.ActivityResult.AUTHENTICATION_FAIL);

		initialize();
		wireUpControls();
		decorate();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		hideKeypad();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		if (resultCode == C.ActivityResult.AUTHENTICATION_SUCCESS) {
			// 이메일 아이디 인증 성공
			setResult(resultCode);
			finish();
		}
	}

	private void initialize() {
		mAuthManager = AirAuthManager.getInstance();
		mIdInputField = (ClearableEditText) findViewById(R.id.idInputField);
		mLoginButton = (Button) findViewById(R.id.loginButton);
		mEmailInfoTextView = (TextView)findViewById(R.id.email_info);

		// A non-empty "key" extra swaps the info text; the same extra also selects
		// RegistrationTask's direct branch.
		if (!ValidationUtils.isEmpty(getIntent().getStringExtra("key"))) {
			mEmailInfoTextView.setText(R.string.explanation_text_email_id_benefit2);
		}
	}

	private void wireUpControls() {

		mIdInputField.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// "확인" 버튼을 누르면
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					mLoginButton.performClick();
				}
				// Returning false lets the field still process the key itself.
				return false;
			}
		});

		mIdInputField.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable s) {
				String emaiId = s.toString();

				// Each call removes everything from index 100 onward at once. Deleting edits the text
				// again and re-enters this method, which then finds at most 100 characters and does
				// nothing more.
				if (emaiId != null && emaiId.length() >= (mMaxLenEmailId + 1)) {

					s.delete(mMaxLenEmailId, emaiId.length());

					// For example, pasting 105 characters leaves 100 and shows this popup; request
					// code 1 is not special-cased in onActivityResult.
					Intent intent = new Intent(getApplicationContext(), MessagePopup.class);
					intent.putExtra("message_popup_message", 
									getResources().getString(R.string.error_regist_email_id_length,mMaxLenEmailId));
					intent.putExtra("message_popup_buttontype",
									0);
					startActivityForResult(intent, 1);

				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Runs on every edit, including the trim above, so the button state follows the
				// final text.
				enableOrDisableLoginButton();
			}
		});

		mLoginButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The Enter-key listener calls performClick, which reaches this listener even when
				// the button is disabled, so the state is checked here.
				if (!mLoginButton.isEnabled())
					return;

				String emailId = mIdInputField.getText().toString().trim();

				if (ValidationUtils.isEmpty(emailId)) {
					showMessage(R.string.error_title_auth,
							R.string.error_message_daumid_insert);
				} else if (!ValidationUtils.isEmailAddress(emailId)) {
					showMessage(null,
							getResources().getString(
									R.string.auth_email_id_input_wrong_message));
				} else {
					// A tap while a task is pending or running is ignored.
					if (mRegistTask == null
							|| mRegistTask.getStatus() == AsyncTask.Status.FINISHED) {
						mRegistTask = new RegistrationTask(emailId);
						mRegistTask.execute();
					}
				}
			}
		});
	}

	private void decorate() {
		enableOrDisableLoginButton();
	}

	private void enableOrDisableLoginButton() {
		// Whitespace-only text counts as empty, so "   " leaves the button disabled.
		if (mIdInputField.getText().toString().trim().length() <= 0) {
			mLoginButton.setEnabled(false);
		} else {
			mLoginButton.setEnabled(true);
		}
	}

	/**
	 * Takes a snapshot of the entered ID and the caller's extras at construction, then picks and
	 * launches the next screen from doInBackground.
	 */
	private class RegistrationTask extends AsyncTask<Void, Void, Void> {
		private final String mEmailId;
		private final String mKey;
		private final String mName;
		private final String mFilePath;
		private final String mDummy;

		private final boolean mIsDaumIdforAuth;

		public RegistrationTask(String emailId) {
			Intent bundle = getIntent();
			this.mEmailId = emailId;
			this.mKey = bundle.getStringExtra("key");
			this.mName = bundle.getStringExtra("name");
			this.mFilePath = bundle.getStringExtra("filePath");
			this.mDummy = bundle.getStringExtra("dummy");
			// Case-sensitive suffix match on the trimmed ID; it is used only in the key branch,
			// where no server check is made.
			this.mIsDaumIdforAuth = (this.mEmailId.endsWith("@daum.net")
					|| this.mEmailId.endsWith("@hanmail.net"));
		}

		@Override
		protected void onPreExecute() {
			beginBusy(R.string.talk_event_button_background_call_progress);
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// With a key, the server lookup is skipped and every extra goes straight to the
				// password screen; without one, the auth manager classifies the ID.
				if (!ValidationUtils.isEmpty(mKey)) {
					Intent intent = new Intent(getApplicationContext(), EmailIdPasswordLoginActivity.class);
					intent.putExtra("key", mKey);
					intent.putExtra("name", mName);
					intent.putExtra("filePath", mFilePath);
					intent.putExtra("email", mEmailId);
					intent.putExtra("dummy", mDummy);
					if (mIsDaumIdforAuth) intent.putExtra("isDaum", "Y");
					startActivityForResult(intent, 0);
				} else {
					HashMap<String, Boolean> results = mAuthManager.registCheckEmailId(mEmailId);
					// Both map entries must be present: unboxing a missing value throws, which the
					// generic catch turns into the network message.
					boolean isDaum = (Boolean)results.get("isDaum");
					boolean mypeopleUse = (Boolean)results.get("mypeopleUse");
					// isDaum alone sets the password screen with "Y", whatever mypeopleUse says;
					// only when both are false does EmailIdRegistActivity open instead.
					if (isDaum) {
						// 다음 아이디
						if (mypeopleUse) {
							// 마이피플 사용 가능
							Intent intent = new Intent(getApplicationContext(), EmailIdPasswordLoginActivity.class);
							intent.putExtra("email", mEmailId);
							intent.putExtra("isDaum", "Y");
							startActivityForResult(intent, 0);
						} else {
							// 마이피플 미사용
							Intent intent = new Intent(getApplicationContext(), EmailIdPasswordLoginActivity.class);
							intent.putExtra("email", mEmailId);
							intent.putExtra("isDaum", "Y");
							startActivityForResult(intent, 0);
						}
					} else { 
						// 다음 아이디 아님
						if (mypeopleUse) {
							// 마이피플 사용 가능
							Intent intent = new Intent(getApplicationContext(), EmailIdPasswordLoginActivity.class);
							intent.putExtra("email", mEmailId);
							intent.putExtra("isDaum", "N");
							startActivityForResult(intent, 0);
						} else {
							// 마이피플 미사용
							Intent intent = new Intent(getApplicationContext(), EmailIdRegistActivity.class);
							intent.putExtra("email", mEmailId);
							startActivityForResult(intent, 0);
						}
					}
				}
			} catch (AirHttpException e) {
				// The message appears only when isServerHandledWasErrorCode() is false.
				if (!e.isServerHandledWasErrorCode()) {
					showMessage(R.string.error_title_network,
							R.string.error_message_network);
				}
			} catch (Exception e) {
				showMessage(R.string.error_title_network,
						R.string.error_message_network);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Balances beginBusy from onPreExecute; it runs after every path, including caught
			// exceptions.
			endBusy();
		}
	}

	/**
	 * Called from onPause so the keyboard forced visible in onCreate does not stay up.
	 */
	private void hideKeypad() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(
				mIdInputField.getWindowToken(), 0);
	}
}
