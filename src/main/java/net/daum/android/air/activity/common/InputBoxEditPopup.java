/*
 * Runs a dialog that asks for a single line of text and returns what was typed.
 * invokeActivityForResult packs a title, message, default text, hint, maximum length, a non-empty
 * flag and two ids into extras, and initView reads them back. Confirm rejects empty trimmed input
 * when required; otherwise it returns the typed text under EDIT_TEXT_DEFAULT in the launching
 * intent with RESULT_OK. GID and GPKKEY are not read here, but they go back to the caller because
 * the launching intent is reused. The keyboard is shown by a timer 200 ms after the first resume
 * and hidden on pause, and the timer is cancelled in onDestroy.
 */
package net.daum.android.air.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.common.ValidationUtils;

public class InputBoxEditPopup extends BaseDialog {
	private static final String TAG = InputBoxEditPopup.class.getSimpleName();
	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;
	
	private Bundle mBundle;
	private ClearableEditText mEditText;
	private Timer mShowSoftInputTimer;

	/**
	 * Only the title is skipped when empty; every other value is put even when it is null.
	 */
	public static void invokeActivityForResult(Activity activity, String title, String message, String editDefaultText, String editTextHint, int editMaxLength, boolean editTextShouldNotNull, String gid, String gpkKey, int requestCode) {
		Intent intent = new Intent(activity.getApplicationContext(), InputBoxEditPopup.class);
		if (!ValidationUtils.isEmpty(title)) { // Optional
			intent.putExtra("TITLE_BAR_CAPTION", title);
		}
		intent.putExtra("MESSAGE", message);
		intent.putExtra("EDIT_TEXT_DEFAULT", editDefaultText);
		intent.putExtra("EDIT_TEXT_HINT", editTextHint);
		intent.putExtra("EDIT_TEXT_MAX_LENGTH", editMaxLength);
		intent.putExtra("EDIT_TEXT_SHOULD_NOT_NULL", editTextShouldNotNull);
		intent.putExtra("GID", gid);
		intent.putExtra("GPKKEY", gpkKey);
		activity.startActivityForResult(intent, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.input_box_edit_popup);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		mBundle = getIntent().getExtras();
		mShowSoftInputTimer = null;
		
		initView();
	}
	
	private void initView() {
		// A missing or empty title hides the title view.
		String titleCaption = mBundle.getString("TITLE_BAR_CAPTION");
		if (!ValidationUtils.isEmpty(titleCaption)) {
			((TextView) findViewById(R.id.title)).setText(titleCaption);
		} else {
			findViewById(R.id.title).setVisibility(View.GONE);
		}
		
		// A message is also used as the error text when empty input is rejected.
		final String bShortCutMsg = mBundle.getString("MESSAGE");
		if (!ValidationUtils.isEmpty(bShortCutMsg)) {
			((TextView) findViewById(R.id.guide_message)).setText(bShortCutMsg);
		}
		
		mEditText = (ClearableEditText) findViewById(R.id.inputBox_editText);
		mEditText.setText(mBundle.getString("EDIT_TEXT_DEFAULT"));
		// Puts the cursor at the end of the default text.
		mEditText.setSelection(mEditText.getText().length());
		// The default of 15 applies only when the extra is missing, because
		// invokeActivityForResult always sets it.
		mEditText.setMaxLength(mBundle.getInt("EDIT_TEXT_MAX_LENGTH", 15));
		if (!ValidationUtils.isEmpty(mBundle.getString("EDIT_TEXT_HINT"))) {
			mEditText.setHint(mBundle.getString("EDIT_TEXT_HINT"));
		}

		Button confirmButton = (Button) findViewById(R.id.shortCutEdit_confirmButton);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The default of true means that a launch without this extra still rejects empty
				// input.
				boolean shouldNotNull = mBundle.getBoolean("EDIT_TEXT_SHOULD_NOT_NULL", true);
				if (shouldNotNull) {
					// Trimming is used only for this check, and the returned text is not trimmed.
					// For example, "  " is rejected, while " ab " is returned with its spaces.
					String shortCutName = mEditText.getText().toString().trim();
					if (ValidationUtils.isEmpty(shortCutName)) {
						if (ValidationUtils.isEmpty(bShortCutMsg)) {
							showMessage(R.string.error_title_shortcut_name_insert, R.string.error_message_shortcut_name_insert);
						} else {
							showMessage(getString(R.string.common_input_error), bShortCutMsg);
						}
						return;
					}
				}
				// The launching intent comes back with EDIT_TEXT_DEFAULT replaced by the typed
				// text, and with GID and GPKKEY unchanged.
				Intent intent = getIntent();
				intent.putExtra("EDIT_TEXT_DEFAULT", mEditText.getText().toString());
				setResult(RESULT_OK, intent);
				finish();
			}
		});

		Button cancelButton = (Button) findViewById(R.id.shortCutEdit_cancelButton);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set, so the caller receives RESULT_CANCELED, which is the activity
				// default.
				finish();
			}
		});

	}

	@Override
	protected void onDestroy() {
		// Cancelling keeps a pending task from showing the keyboard after the activity is
		// destroyed.
		if (mShowSoftInputTimer != null) {
			mShowSoftInputTimer.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onPause() {
		hideSoftInput();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The timer is made only once, so the keyboard shows by itself only after the first
		// resume. The task runs on the timer's own background thread.
		if (mShowSoftInputTimer == null) {
			TimerTask showSoftInputTimerTask = new TimerTask() {
				@Override
				public void run() {
					showSoftInput();
				}
			};
			mShowSoftInputTimer = new Timer();
			mShowSoftInputTimer.schedule(showSoftInputTimerTask, 200);
		}
	}

	private void showSoftInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		// mEditText is set in initView, so this check matters only if the timer fires before that
		// has run.
		if (mEditText != null) {
			inputMethodManager.showSoftInput(mEditText.getEditText(), 0);
		}
	}

	private void hideSoftInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (mEditText != null) {
			inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
		}
	}

}
