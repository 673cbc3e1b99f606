/*
 * Collects a new account's id, nickname, password and password confirmation plus two agreement
 * checkboxes, and submits them through AirAuthManager. Text watchers and key listeners keep the
 * join and duplicate-check buttons enabled only for acceptable input, and they reset the
 * duplicate-check flag whenever the id changes. Three AirTask ids drive the network work: 8 checks
 * the id, 9 rates the password when its field loses focus, and 6 registers. The overridden
 * onPreExecute, doInBackground and onPostExecute branch on those same ids. A successful
 * registration opens DaumJoinCompleteActivity, and its AUTHENTICATION_SUCCESS result is passed
 * back before this screen finishes.
 */
package net.daum.android.air.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.regex.Pattern;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;

public class DaumJoinActivity extends BaseActivity {
	/**
	 * Accepts one or more lowercase ASCII letters, digits, dots, underscores or hyphens. For
	 * example, "my.id_1" matches while "MyId" fails on the capitals, because Pattern.matches
	 * requires the whole string to match.
	 */
	public static final String DAUM_ID_REGEX = "[a-z0-9\\.\\_\\-]+";

	private Button joinButton, idDupCheckButton, clauseButton,
			personalClauseButton;
	private CheckBox clauseCheck, psersonalClauseCheck;

	private ClearableEditText daumidEdit, daumNickNameEdit, pwEdit,
			confirmPwEdit;
	private TextView secureText;
	/**
	 * Set true only after checkDaumid succeeds in task 8. Any key event or text change in the id
	 * field clears it, and the join click refuses to proceed while it is false.
	 */
	private boolean idDupChecked;
	private AirTask mRegistDaumTask = null, mCheckDaumidTask = null,
			mCheckPwLevelTask = null;
	private DaumJoinActivity mContext;
	private AirAuthManager mAuthManager;

	/**
	 * Written by the background password-level task and applied to secureText in onPostExecute.
	 * The starting values match the outcome of a successful check.
	 */
	private int mPwLevelColor = net.daum.android.air.R.color.safe;
	private int mPwLevelText = net.daum.android.air.R.string.message_join_secured;
	/**
	 * Extras from the launching intent. Their key, name, filePath and dummy entries are forwarded
	 * unchanged to the completion screen after registration.
	 */
	private Bundle bundle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);
        ActionStatManager.getInstance().increaseActionCnt(16001);
		setContentView(R.layout.register_daum_join);
		setHeaderTitle(R.string.label_join, 1);
		// The result stays 3 unless onActivityResult later replaces it with
		// AUTHENTICATION_SUCCESS.
		this.setResult(3);
		mContext = this;
		idDupChecked = false;
		bundle = getIntent().getExtras();
		mAuthManager = AirAuthManager.getInstance();
		initViews();
	}

	@Override
	protected void onPause() {
		hideSoftInput();
		super.onPause();
	}

	private void initViews() {
		idDupCheckButton = (Button) findViewById(R.id.join_IdDupCheckButton);
		idDupCheckButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// performClick from the Enter key handler can reach this listener while the button
				// is disabled, so the enabled state is checked here as well.
				if (idDupCheckButton.isEnabled()) {
					String daumid = daumidEdit.getText().toString();
					if (ValidationUtils.isEmpty(daumid)) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_daumid_insert);
					} else if (Pattern.matches(DAUM_ID_REGEX, daumid) == false) {
						showMessage(R.string.error_title_regist,
								R.string.error_invalid_daum_id);
					} else {
						// Only an id that is non-empty and matches DAUM_ID_REGEX reaches the
						// server. The outcome is handled in doInBackground under id 8.
						mCheckDaumidTask = new AirTask(mContext, 8);
						mCheckDaumidTask.execute();
					}
				}
			}
		});

		daumidEdit = (ClearableEditText) findViewById(R.id.join_DaumidEdit);
		daumidEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					pwEdit.requestFocus();
					idDupCheckButton.performClick();
				}
				// Runs for every key event, Enter included, so the flag is reset here; only a
				// later successful check in task 8 sets it true again.
				idDupChecked = false;
				return false;
			}
		});
		idDupCheckButton.setEnabled(false);
		daumidEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void onTextChanged(CharSequence s, int start, int count,
					int before) {
				String daumId = s.toString();
				// The duplicate-check button follows the same 3 to 15 character range as
				// loginEnableCheck, so a 2-character id such as "ab" disables it.
				if (daumId != null && daumId.length() >= 3
						&& daumId.length() <= 15) {
					idDupCheckButton.setEnabled(true);
				} else {
					idDupCheckButton.setEnabled(false);
				}
				idDupChecked = false;
				DaumJoinActivity.this.loginEnableCheck();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		daumNickNameEdit = (ClearableEditText) findViewById(R.id.join_DaumNickNameEdit);
		daumNickNameEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					pwEdit.requestFocus();
				}
				return false;
			}
		});
		daumNickNameEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void onTextChanged(CharSequence s, int start, int count,
					int before) {
				DaumJoinActivity.this.loginEnableCheck();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		pwEdit = (ClearableEditText) findViewById(R.id.join_PwEdit);
		pwEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			public void onFocusChange(View v, boolean hasFocus) {
				// Rating runs only when the password field loses focus while holding at least one
				// character, so an empty field never starts task 9.
				if (!hasFocus) {
					String pw = pwEdit.getText().toString();
					if (pw.length() > 0) {
						mCheckPwLevelTask = new AirTask(mContext, 9);
						mCheckPwLevelTask.execute();
					}
				}

			}
		});
		pwEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					confirmPwEdit.requestFocus();
				} else if (confirmPwEdit.getText().toString().length() > 0) {
					confirmPwEdit.setText("");
				}
				return false;
			}
		});
		pwEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void onTextChanged(CharSequence s, int start, int count,
					int before) {
				// A new keystroke invalidates the previous strength rating, so the old verdict
				// stays cleared until the next focus loss produces a new one.
				if (!ValidationUtils.isEmpty(secureText.getText().toString())) {
					secureText.setText("");
				}
				DaumJoinActivity.this.loginEnableCheck();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		secureText = (TextView) findViewById(R.id.join_pwSecure);

		confirmPwEdit = (ClearableEditText) findViewById(R.id.join_ConfirmPwEdit);
		confirmPwEdit.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_UP) {
					// Enter in the confirmation field submits the form through the join button's
					// own validation.
					joinButton.performClick();
				}
				return false;
			}
		});
		confirmPwEdit.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
			}

			public void onTextChanged(CharSequence s, int start, int count,
					int before) {
				DaumJoinActivity.this.loginEnableCheck();
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
		});

		clauseCheck = (CheckBox) findViewById(R.id.join_ClauseCheck);
		// Both agreement boxes start unchecked, and each change re-runs loginEnableCheck.
		clauseCheck.setChecked(false);
		clauseCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(
							CompoundButton compoundbutton, boolean flag) {
						DaumJoinActivity.this.loginEnableCheck();
					}
				});
		clauseButton = (Button) findViewById(R.id.join_ClauseButton);
		clauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WebViewActivity.invokeActivityForPROVISION(mContext,
						R.string.settings_about_daum_clause);
			}
		});

		psersonalClauseCheck = (CheckBox) findViewById(R.id.join_PersonalClauseCheck);
		psersonalClauseCheck.setChecked(false);
		psersonalClauseCheck
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					public void onCheckedChanged(
							CompoundButton compoundbutton, boolean flag) {
						DaumJoinActivity.this.loginEnableCheck();
					}
				});
		personalClauseButton = (Button) findViewById(R.id.joinPersonalClauseButton);
		personalClauseButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				WebViewActivity.invokeActivityForPROTECT(mContext,
						R.string.title_personalclause);
			}
		});

		joinButton = (Button) findViewById(R.id.join_JoinButton);
		joinButton.setEnabled(false);
		joinButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The checks run in a fixed order and stop at the first failure, so only one
				// message is shown. A password mismatch also clears the confirmation field and
				// moves focus to it.
				if (joinButton.isEnabled()) {
					String daumid = daumidEdit.getText().toString();
					String daumNickName = daumNickNameEdit.getText().toString();
					String pw = pwEdit.getText().toString();
					String confirmPw = confirmPwEdit.getText().toString();
					if (ValidationUtils.isEmpty(daumid)) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_daumid_insert);
					} else if (idDupChecked == false) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_daumid_dupcheck);
					} else if (ValidationUtils.isEmpty(daumNickName)) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_daumname_insert);
					} else if (ValidationUtils.isEmpty(pw)) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_daumpass_insert);
					} else if (ValidationUtils.isEmpty(confirmPw)) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_daumpass_confirmcheck);
					} else if (pw.equals(confirmPw) == false) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_daumpass_confirmcheck);
						confirmPwEdit.requestFocus();
						confirmPwEdit.setText("");
					} else if (clauseCheck.isChecked() == false) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_clausecheck);
					} else if (!psersonalClauseCheck.isChecked()) {
						showMessage(R.string.error_title_regist,
								R.string.error_message_psersonalClausecheck);
					} else {
						// All checks passed, so registration runs as task 6.
						mRegistDaumTask = new AirTask(mContext, 6);
						mRegistDaumTask.execute();
					}
				}
			}
		});
	}

	@Override
	public void onPreExecute(int taskId) {
		// Each task id shows its own busy message, and endBusy in onPostExecute closes it.
		if (taskId == 6) {
			beginBusy(R.string.message_sending);
		} else if (taskId == 8) {
			beginBusy(R.string.message_id_check);
		} else if (taskId == 9) {
			beginBusy(R.string.message_pw_level);
		}
	}

	@Override
	public void doInBackground(int taskId) {
		if (taskId == 6) {
			String daumid = daumidEdit.getText().toString();
			String daumNickName = daumNickNameEdit.getText().toString();
			String pw = pwEdit.getText().toString();
			try {
				mAuthManager.registDaum(daumid, pw, daumNickName);
			} catch (AirHttpException e) {
				// Messages appear only when the exception says the server side has not handled the
				// error. A "406" code shows the server's own message under the join title, and any
				// other code shows a generic network error. Returning here skips opening the
				// completion screen.
				if (!e.isServerHandledWasErrorCode()) {
					if(e.getErrorCode().equals("406")) {
						showMessage(mContext.getResources().getString(R.string.error_title_join), e.getErrorMessage(), this);
					}else{
						showMessage(R.string.error_title_network,
								R.string.error_message_network);
					}
				}
				return;
			}
			// 등록 성공
			Intent intent = new Intent(getApplicationContext(),
					DaumJoinCompleteActivity.class);
			// Extras received by this screen are passed through alongside the new id, nickname and
			// password, which the completion screen reads back.
			String key = bundle.getString("key");
			intent.putExtra("key", key);
			intent.putExtra("name", bundle.getString("name"));
			intent.putExtra("filePath", bundle.getString("filePath"));

			intent.putExtra("daumname", daumNickName);
			intent.putExtra("daumid", daumid);
			intent.putExtra("pw", pw);
			intent.putExtra("dummy", bundle.getString("dummy"));

			// Request code 0 is not checked in onActivityResult; only the result code matters
			// there.
			startActivityForResult(intent, 0);
		} else if (taskId == 8) {
			String daumid = daumidEdit.getText().toString();
			try {
				mAuthManager.checkDaumid(daumid);
			} catch (AirHttpException e) {
				// A "409" code reports the id as taken, and other unhandled codes show a network
				// error. Any failure leaves the flag false, so the join click keeps refusing.
				if (!e.isServerHandledWasErrorCode()) {
					if(e.getErrorCode().equals("409"))
						showMessage(R.string.title_join_daumid_confirm,
								R.string.error_message_daumid_conflict);
					else	
						showMessage(R.string.error_title_network,
								R.string.error_message_network);
				}
				idDupChecked = false;
				return;
			}
			showMessage(R.string.title_join_daumid_confirm,
					R.string.message_join_daumid_confirm);
			idDupChecked = true;

		} else if (taskId == 9) {
			String daumID = daumidEdit.getText().toString();
			String pw = pwEdit.getText().toString();
			try {
				// A normal return rates the password as secured. Otherwise the error code picks
				// the color and message: for example, "202" gives the weak color with the danger
				// text, and an unrecognised code shows the network error title in the weak color.
				mAuthManager.checkPwLevel(daumID, pw);
				mPwLevelColor = net.daum.android.air.R.color.safe;
				mPwLevelText = net.daum.android.air.R.string.message_join_secured;
			} catch (AirHttpException e) {
				if (e.getErrorCode().equals("403")) {
					mPwLevelColor = net.daum.android.air.R.color.weak;
					mPwLevelText = net.daum.android.air.R.string.message_join_forbidden;
				} else if (e.getErrorCode().equals("201")) {
					mPwLevelColor = net.daum.android.air.R.color.safe;
					mPwLevelText = net.daum.android.air.R.string.message_join_secured;
				} else if (e.getErrorCode().equals("202")) {
					mPwLevelColor = net.daum.android.air.R.color.weak;
					mPwLevelText = net.daum.android.air.R.string.message_join_danger;
				} else {
					mPwLevelColor = net.daum.android.air.R.color.weak;
					mPwLevelText = net.daum.android.air.R.string.error_title_network;
				}
			}
		}
	}

	@Override
	public void onPostExecute(int taskId) {
		endBusy();
		if (taskId == 6) {
			// Each finished task field is replaced by a new, unstarted AirTask with the same id
			// before its next use.
			mRegistDaumTask = new AirTask(this, 6);
		} else if (taskId == 8) {
			mCheckDaumidTask = new AirTask(this, 8);
		} else if (taskId == 9) {
			mCheckPwLevelTask = new AirTask(this, 9);
			// The password rating computed in doInBackground is displayed only here, after the
			// busy indicator has ended.
			secureText.setTextColor(getResources().getColor(mPwLevelColor));
			secureText.setText(getString(mPwLevelText));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a successful completion is forwarded. Any other result leaves this form open with
		// its earlier result code.
		if(resultCode == C.ActivityResult.AUTHENTICATION_SUCCESS){
			setResult(resultCode);
			finish();			
		}
	}

	/**
	 * Called from onPause. Each field is null-checked before its window token is handed to the
	 * input method manager.
	 */
	private void hideSoftInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) this
				.getSystemService(INPUT_METHOD_SERVICE);
		if (daumidEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(
					daumidEdit.getWindowToken(), 0);
		}
		if (daumNickNameEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(
					daumNickNameEdit.getWindowToken(), 0);
		}
		if (pwEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(pwEdit.getWindowToken(),
					0);
		}
		if (confirmPwEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(
					confirmPwEdit.getWindowToken(), 0);
		}
	}

	/**
	 * The join button is enabled only when the id has 3 to 15 characters, the nickname has 1 to
	 * 30, and both agreements are checked. The password fields are not consulted here; they are
	 * validated on click instead. For example, id "abc", nickname "x" and both boxes checked
	 * enables the button.
	 */
	private void loginEnableCheck() {
		if ((daumidEdit.getText().length() < 3)
				|| (daumidEdit.getText().length() > 15)
				|| (daumNickNameEdit.getText().length() <= 0)
				|| (daumNickNameEdit.getText().length() > 30)|| 
				(clauseCheck.isChecked() == false)
				|| !psersonalClauseCheck.isChecked()) {
			joinButton.setEnabled(false);
		} else {
			joinButton.setEnabled(true);
		}
	}
}
