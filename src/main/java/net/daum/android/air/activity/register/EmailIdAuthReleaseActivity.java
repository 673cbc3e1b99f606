/*
 * A screen that releases the authentication tied to an email id. It shows the id received in the
 * extras and lets the user ask the server to send a code to that address. The user then types the
 * six-character code and confirms it. Both server calls run in background tasks, and each outcome
 * is shown through a MessagePopup launched for a result. onActivityResult then maps the popup's
 * request code (0 for code sent, 1 for release confirmed, 2 for release refused) to the next step:
 * relabel the send button, or finish with a result.
 */
package net.daum.android.air.activity.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;

public class EmailIdAuthReleaseActivity extends BaseActivity {

	private static final String TAG = EmailIdAuthReleaseActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	private EmailIdAuthReleaseActivity mContext;
	private AirAuthManager mAuthManager;
	private TextView mEmailIdView;
	private Button mSendButton;
	private ClearableEditText mAuthNumberEdit = null;
	private Button mConfirmButton;
	
	private Bundle bundle;
	private String mEmailId = null;
	private String mAuthNum = null;
	private boolean mSendAuthNum = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The orientation lock is applied before super.onCreate.
		setOrientationLock();
		super.onCreate(savedInstanceState);
		mContext = this;
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

	    setContentView(R.layout.register_email_id_auth_release);

	    final String title = getIntent().getStringExtra("TITLE_BAR_CAPTION");
		if (ValidationUtils.isEmpty(title)) {
			// The header uses the "TITLE_BAR_CAPTION" extra when given and non-empty, otherwise a
			// default caption.
			setHeaderTitle(R.string.button_email_id_release, 1);
		} else {
			setHeaderTitle(title, 1);
		}
		// Failure is the default result, so leaving by back or any path other than a confirmed
		// release reports AUTHENTICATION_FAIL.
		setResult(C.ActivityResult.AUTHENTICATION_FAIL);
		bundle = getIntent().getExtras();
		// The caller must supply extras; a missing bundle throws here.
		this.mEmailId = bundle.getString("email");
		initialize();
		wireUpControls();
	}

	@Override
	protected void onStart() {
		super.onStart();
		setTextSendButton();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Stopping clears the flag, so the next onStart shows the plain send label unless a
		// code-sent popup result sets the flag again.
		mSendAuthNum = false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
			if (resultCode == RESULT_OK) {
				// Request 0 is the "code sent" popup; once it is acknowledged, the send button
				// reads as resend.
				mSendAuthNum = true;
				setTextSendButton();
			}
			break;
		case 1:
			if (resultCode == RESULT_OK) {
				// Request 1 is the release-confirmed popup; acknowledging it ends the screen with
				// success.
				setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
				finish();
			}
			break;
		default:
			// This covers request 2, the failure popup, and any other request code. The screen
			// closes only when the popup returns 2, and that code is passed through unchanged as
			// this activity's result. Otherwise the user stays on the screen and can retry.
			if (resultCode == 2) {
				setResult(resultCode);
				finish();
			}
			break;
		}
	}

	private void initialize() {
		mAuthManager = AirAuthManager.getInstance();
		mEmailIdView = (TextView) findViewById(R.id.emailId);
		mEmailIdView.setText(mEmailId);
		mSendButton = (Button) findViewById(R.id.sendButton);
		mAuthNumberEdit = (ClearableEditText) findViewById(R.id.authNumberEdit);
		mAuthNumberEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					// Enter in the code field triggers the confirm button's click handler.
					mConfirmButton.performClick();
				}
				return false;
			}
		});
		mAuthNumberEdit.addTextChangedListener(new TextWatcher() {

			@Override
			public void afterTextChanged(Editable arg0) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				final String authNumber = s.toString();
				// The confirm button is enabled only at exactly six characters: "12345" and
				// "1234567" leave it disabled, while "123456" enables it.
				if( authNumber != null && authNumber.length() == 6){
					mConfirmButton.setEnabled(true);
				} else {
					mConfirmButton.setEnabled(false);
				}
			}
		});
		
		mConfirmButton = (Button) findViewById(R.id.confirmButton);
		// Disabled until the watcher sees six characters. The watcher refers to mConfirmButton,
		// which is assigned here, before any text change can fire.
		mConfirmButton.setEnabled(false);
	}

	private void setTextSendButton() {
		if (mSendAuthNum) {
			mSendButton.setText(getString(R.string.button_resend));
		} else {
			mSendButton.setText(getString(R.string.button_msg_send));
		}
	}


	private void wireUpControls() {
		mSendButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected void onPreExecute() {
						beginBusy(R.string.message_sending);
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							// Runs off the UI thread; the popup opens only when the server reports
							// that the code was sent. A false result shows nothing.
							boolean bResult = mAuthManager.sendAuthWithEmailId(mEmailId);
							if (bResult) {
								Intent popupIntent = new Intent(mContext, MessagePopup.class);
								popupIntent.putExtra("message_popup_message",
										getString(R.string.auth_email_id_auth_send_alarm));
								popupIntent.putExtra("message_popup_buttontype",
										0);
								startActivityForResult(popupIntent, 0);
							}
						} catch (AirHttpException he) {
							// Errors the server side already handled get no extra message; all
							// other HTTP and general failures show the generic network error.
							if (!he.isServerHandledWasErrorCode()) {
								showMessage(R.string.error_title_network, R.string.error_message_network);
							}
						} catch (Exception e) {
							showMessage(R.string.error_title_network, R.string.error_message_network);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						endBusy();
					}

				}.execute();

			}
		});
		
		mConfirmButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				// The code is read on the UI thread, before the background task starts.
				mAuthNum = mAuthNumberEdit.getText().toString();
				
				new AsyncTask<Void, Void, Void>() {

					@Override
					protected void onPreExecute() {
						beginBusy(R.string.talk_event_button_background_call_progress);
					}

					@Override
					protected Void doInBackground(Void... params) {
						try {
							Pair<Boolean, String> response = mAuthManager.releaseWithEmailId(mAuthNum);
							boolean bResult = response.first;
							String m_errorMsg = null;
							if (!bResult) {
								// The second pair element is used only on failure, as the server's
								// message for the failure popup.
								m_errorMsg = response.second;
							}
							if (bResult) {
								Intent popupIntent = new Intent(mContext,MessagePopup.class);
								popupIntent.putExtra("message_popup_message",
										getString(R.string.auth_email_id_auth_release_confirm));
								popupIntent.putExtra("message_popup_buttontype",
										0);
								startActivityForResult(popupIntent, 1);
							} else {
								Intent popupIntent = new Intent(mContext,MessagePopup.class);				
								popupIntent.putExtra("message_popup_message", m_errorMsg);		
								popupIntent.putExtra("message_popup_buttontype", 0);
								// Request code 2 leads onActivityResult to finish only if the
								// popup itself returns 2.
								startActivityForResult(popupIntent, 2);	
							}
						} catch (AirHttpException he) {
							if (!he.isServerHandledWasErrorCode()) {
								showMessage(R.string.error_title_network, R.string.error_message_network);
							}
						} catch (Exception e) {
							showMessage(R.string.error_title_network, R.string.error_message_network);
						}
						return null;
					}

					@Override
					protected void onPostExecute(Void result) {
						// Busy state ends after either call path, including after an exception was
						// caught.
						endBusy();
					}

				}.execute();
			}
		});
	}
}
