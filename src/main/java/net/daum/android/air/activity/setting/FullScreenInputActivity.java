/*
 * Full-screen single-field text editor that returns its trimmed input to the caller.
 * invokeActivity passes caption, hint and confirmation message as extras, and initView reads them
 * through getTitleText, getHintText and getConfirmMessage, which subclasses override to supply
 * their own texts. Save needs non-empty input and a confirmation popup (request code 0) before
 * onConfirm sets the result. Cancel and back ask for confirmation (request code 1) before
 * discarding edited text. Subclasses set mInitialText so unchanged text can be left without
 * asking.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.common.ValidationUtils;

public class FullScreenInputActivity extends BaseActivity implements View.OnClickListener {

	private static final int REQUEST_CODE_CONFIRM_SAVE = 0;
	private static final int REQUEST_CODE_CONFIRM_EXIT = 1;
	
	/**
	 * Baseline text set by subclasses; while null, only empty input lets back exit without
	 * confirmation.
	 */
	protected String mInitialText = null;
	
	protected ClearableEditText mEditText;
	protected TextView mLeftButton;
	protected TextView mRightButton;
	
	public static void invokeActivity(Activity activity, String titlebarCaption, String editTextHint, String message, int requestCode) {
		Intent intent = new Intent(activity, FullScreenInputActivity.class);
		intent.putExtra("TITLE_BAR_CAPTION", titlebarCaption);
		intent.putExtra("EDIT_TEXT_HINT", editTextHint);
		intent.putExtra("MESSAGE", message);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		initView();
	}
	
	protected void initView() {
		setContentView(R.layout.fullscreen_input_activity);
		
		mEditText = (ClearableEditText)findViewById(R.id.edittext);
		
		final String titlebarCaption = getTitleText();
		// An empty or missing caption or hint leaves the layout defaults in place.
		if (!ValidationUtils.isEmpty(titlebarCaption)) {
			setHeaderTitle(titlebarCaption);
		}
		
		final String editTextHint = getHintText();
		if (!ValidationUtils.isEmpty(editTextHint)) {
			mEditText.setHint(editTextHint);
		}
		
		mLeftButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color,
				R.drawable.theme_common_blue_button_bg);
		mRightButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color,
				R.drawable.theme_common_gray_button_bg);
		
		mLeftButton.setText(R.string.save);
		mLeftButton.setOnClickListener(this);
		
		mRightButton.setText(R.string.button_cancel);
		mRightButton.setOnClickListener(this);
	}
	
	@Override
	public void onClick(View v) {
		if (v == mLeftButton) {
			onLeftButtonClick();
		} else if (v == mRightButton) {
			onRightButtonClick();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
		// A popup closed without RESULT_OK leaves the screen open with its text intact.
		case REQUEST_CODE_CONFIRM_SAVE:
			if (resultCode == RESULT_OK) {
				onConfirm();
			}
			break;
		case REQUEST_CODE_CONFIRM_EXIT:
			if (resultCode == RESULT_OK) {
				finish();
			}
			break;
		}
	}
	
	protected String getInputText() {
		// Trimmed, so "  hi " gives "hi" and whitespace-only input counts as empty.
		return mEditText.getText().toString().trim();
	}
	
	protected void onConfirm() {
		// Callers read the entered text from the INPUT_TEXT extra.
		setResult(RESULT_OK, new Intent().putExtra("INPUT_TEXT", getInputText()));
		finish();
	}
	
	protected void onLeftButtonClick() {
		String inputText = getInputText();
		if (ValidationUtils.isEmpty(inputText)) {
			showMessage(null, getString(R.string.please_write_notice));
		} else {
			Intent intent = new Intent(this, MessagePopup.class);
			intent.putExtra("message_popup_message", getConfirmMessage());
			intent.putExtra("message_popup_buttontype", 2);
			startActivityForResult(intent, REQUEST_CODE_CONFIRM_SAVE);
		}
	}
	
	protected void onRightButtonClick() {
		onBackPressed();
	}
	
	@Override
	public void onBackPressed() {
		// Exits at once when the untrimmed field text equals the baseline or the trimmed input is
		// empty, e.g. baseline "abc" with field "abc", or a field of spaces; otherwise the popup
		// must return RESULT_OK before finish.
		if ((mInitialText != null && ValidationUtils.isSame(mInitialText, mEditText.getText().toString())) ||
				ValidationUtils.isEmpty(getInputText())) {
			super.onBackPressed();
		} else {
			Intent intent = new Intent(this, MessagePopup.class);
			intent.putExtra("message_popup_message", getString(R.string.setting_menu_input_edit_exit_confirm));
			intent.putExtra("message_popup_buttontype", 2);
			startActivityForResult(intent, REQUEST_CODE_CONFIRM_EXIT);
		}
		
	}
	protected String getTitleText() {
		return getIntent().getStringExtra("TITLE_BAR_CAPTION");
	}
	
	protected String getHintText() {
		return getIntent().getStringExtra("EDIT_TEXT_HINT");
	}
	
	protected String getConfirmMessage() {
		return getIntent().getStringExtra("MESSAGE");
	}
}
