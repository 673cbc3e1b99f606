/*
 * Asks for the password of an email ID passed in by the caller. On submit, a background task
 * either registers through AirAuthManager, when a "key" extra is present, or maps the login to
 * that email ID. The "isDaum" extra chooses which manager method is called and whether the
 * release-auth or find-password button is shown. The result starts as AUTHENTICATION_FAIL and
 * becomes AUTHENTICATION_SUCCESS after a call succeeds or a child screen reports success; the
 * activity then finishes so its caller can pass the result on. Error codes from AirHttpException
 * choose between a re-entry message, a popup that points to password recovery, and a generic
 * network message.
 */
package net.daum.android.air.activity.register;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;

public class EmailIdPasswordLoginActivity extends BaseActivity {

	private static final String TAG = EmailIdPasswordLoginActivity.class
			.getSimpleName();
	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;
	
	private ClearableEditText mEmaidIdEdit;
	private ClearableEditText mPwEdit;

	private Button mRegistButton;
	private Button mReleaseAuthButton;
	private Button mFindPasswordButton;
	private TextView mReleaseAuthMessage;

	private String mEmailId = null;
	private String mPw = null;
	
	private AirAuthManager mAuthManager;
	
	/**
	 * Extras from the launching intent, read in onCreate, in initViews and again inside the
	 * background task; onCreate assumes they are non-null.
	 */
	private Bundle bundle;
	private Boolean bIsDaumId = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.register_email_id_password_login);
		setHeaderTitle(R.string.settings_button_email_login, 1);

		setResult(C.ActivityResult.AUTHENTICATION_FAIL);

		bundle = getIntent().getExtras();
		mEmailId = bundle.getString("email");

		String isDaumId = bundle.getString("isDaum");
		
		// Only the exact value "Y" sets the flag; null, empty or "N" leave it false.
		if (!ValidationUtils.isEmpty(isDaumId) && isDaumId.equals("Y")) 
			bIsDaumId = true;
		
		mAuthManager = AirAuthManager.getInstance();

		initViews();

	}

	@Override
	protected void onPause() {
		hideSoftInput();
		super.onPause();
	}

	private void initViews() {
		mEmaidIdEdit = (ClearableEditText) findViewById(R.id.emailIdEdit);
		mEmaidIdEdit.setText(mEmailId);
		// The ID comes from the previous screen and can't be edited here.
		mEmaidIdEdit.setEnabled(false);

		mPwEdit = (ClearableEditText) findViewById(R.id.pwEdit);
		mPwEdit.requestFocus(); // 비밀번호에 포커스
		// mRegistButton is assigned further down; these listeners run only after initViews has
		// finished, so they see it set.
		mPwEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// "완료" 버튼을 누르면
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					mRegistButton.performClick();
				}
				return false;
			}
		});
		mPwEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1,
					int arg2, int arg3) {
			}

			@Override
			public void onTextChanged(CharSequence s, int arg1, int arg2,
					int arg3) {
				String passwd = s.toString();
				// 네 글자 이상이고 16자 이하이면
				// 로그인 버튼 enabled
				if (passwd != null && (passwd.length() >= 4 && passwd.length() <= 16)) {
					mRegistButton.setEnabled(true);
				} else {
					mRegistButton.setEnabled(false);
				}
			}
		});

		mRegistButton = (Button) findViewById(R.id.loginButton);
		mRegistButton.setEnabled(false);
		mRegistButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String pw = mPwEdit.getText().toString();
				// The Enter listener's performClick reaches this handler even while the button is
				// disabled, so an empty password can arrive here.
				if (ValidationUtils.isEmpty(pw)) {
					showMessage(R.string.error_title_regist,
							R.string.error_message_daumpass_insert);
				} else {
					mPw = pw;
					new AsyncTask<Void, Void, Void>() {

						@Override
						protected void onPreExecute() {
							beginBusy(R.string.talk_event_button_background_call_progress);
						}

						@Override
						protected Void doInBackground(Void... params) {
							// The "key" extra decides between registering a new account and
							// mapping an existing login.
							String key = bundle.getString("key");
							try {
								// 맵핑 key 사용 할 때
								if (!ValidationUtils.isEmpty(key)) {

									final String name = bundle.getString("name");
									final String photoPath = bundle.getString("filePath");
									final String dummy = bundle.getString("dummy");

									if (bIsDaumId)
										mAuthManager.registMyPeopleWithDaumId(
												key, name, mEmailId, mPw,
												photoPath, dummy);
									else
										mAuthManager.registMyPeopleWithEmailId(
												key, name, mEmailId, mPw,
												photoPath, dummy);

									// The register calls return nothing, so reaching this line
									// without an exception counts as success.
									setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
									finish();
									
								} else {
									// 일반 로그인 일 때 이메일 아이디로 매핑
									Pair<Boolean, Pair<Boolean,String>> result;
									if (bIsDaumId)
										result = mAuthManager.mappingWithEmailIdBaseDaumId(mEmailId, mPw);
									else
										result = mAuthManager.mappingWithEmailId(mEmailId, mPw);

									// The first value flags success; on failure the nested second
									// string is shown as the server's message.
									if (result.first) {
										setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
										finish();
									} else {
										showMessage(getResources().getString(R.string.error_title_auth),result.second.second);
									}
								}
							} catch (AirHttpException e) {
								if (!e.isServerHandledWasErrorCode()) {
									// 401 and 403 mean rejected credentials, or an expired key
									// when the message says "Invalid auth key".
									if (e.getErrorCode() != null
											&& ("401".equals(e.getErrorCode()) 
													|| "403".equals(e.getErrorCode()))) {
										if ("Invalid auth key".equals(e.getErrorMessage())) {
											showMessage(R.string.error_title_auth,
												R.string.error_message_phone_auth_number_expired);
										} else {
											showMessage(R.string.error_title_auth,
												R.string.error_message_login);
										}

										// The task runs off the UI thread, so clearing the field
										// is posted to it.
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mPwEdit.setText("");
											}
										});

									} else if (e.getErrorCode() != null
											&& (("406".equals(e.getErrorCode()) 
												&& "Daum Login Block".equals(e.getErrorMessage()))
												|| "407".equals(e.getErrorCode())
												|| "408".equals(e.getErrorCode()))){

										Intent intent = new Intent(getApplicationContext(), MessagePopup.class);
										intent.putExtra("message_popup_title", getResources().getString(R.string.error_title_auth));
										intent.putExtra("message_popup_message", getResources().getString(R.string.auth_incorrect_pw_move_finding_pw));
										intent.putExtra("message_popup_buttontype", 3);
										startActivityForResult(intent, 300);
										
										runOnUiThread(new Runnable() {
											@Override
											public void run() {
												mPwEdit.setText("");
											}
										});
									} else {
										// Any other unhandled code gets the generic message;
										// server-handled errors show nothing here.
										showMessage(R.string.error_title_network,
												R.string.error_message_network);
									}
								}
							} catch (Exception e) {
								showMessage(R.string.error_title_network,
										R.string.error_message_network);
							}
							return null;
						}

						@Override
						protected void onPostExecute(Void result) {
							endBusy();
						}
					}.execute();
				}
			}
		});

		mReleaseAuthButton = (Button) findViewById(R.id.releaseAuthButton);
		mFindPasswordButton = (Button) findViewById(R.id.findPasswordButton);
		mReleaseAuthMessage = (TextView) findViewById(R.id.releaseAuthMessage);

		// The flag shows either the release-auth pair or the find-password button, never both.
		if (bIsDaumId) {
			mReleaseAuthButton.setVisibility(View.GONE);
			mReleaseAuthMessage.setVisibility(View.GONE);
		} else {
			mFindPasswordButton.setVisibility(View.GONE);
		}

		// With a mapping key, release is hidden even for non-flagged IDs, and the message becomes
		// HTML-formatted benefit text.
		if (!ValidationUtils.isEmpty(bundle.getString("key"))) {
			mReleaseAuthButton.setVisibility(View.GONE);
			mReleaseAuthMessage.setText(Html.fromHtml(getResources().getString(R.string.explanation_text_email_id_benefit2)));
		}

		mReleaseAuthButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// If the release screen reports success, onActivityResult finishes this screen
				// too.
				Intent intent = new Intent(getApplicationContext(), EmailIdAuthReleaseActivity.class);
				intent.putExtra("email", mEmailId);
				startActivityForResult(intent, 0);
			}
		});

		mFindPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Opens a fixed password-recovery web page in WebViewActivity.
				WebViewActivity
						.invokeActivity(
								EmailIdPasswordLoginActivity.this,
								R.string.title_findpassword,
								"https://user.daum.net/finduser/mb/findpw.do?rtnURL=http://m.daum.net/close.daum",
								null, 0, 0L);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		// Any child screen (request code 0 or 300) reporting success closes this screen with that
		// result.
		if (resultCode == C.ActivityResult.AUTHENTICATION_SUCCESS) {
			// 이메일 아이디 인증 성공
			setResult(resultCode);
			finish();
		}
	}

	private void hideSoftInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// mPwEdit is set only in initViews, hence the null check before using its window token.
		if (mPwEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(
					mPwEdit.getWindowToken(), 0);
		}
	}

}
