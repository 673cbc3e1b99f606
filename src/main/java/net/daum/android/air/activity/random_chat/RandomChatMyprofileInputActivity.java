/*
 * Edits one line of the user's random-chat profile text. The caller passes the current text in,
 * and a save hands the trimmed text back as the activity result. The text starts with the cursor
 * at its end and a live character counter, and cancel goes back without setting a result.
 */
package net.daum.android.air.activity.random_chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseFragmentActivity;

public class RandomChatMyprofileInputActivity extends BaseFragmentActivity implements View.OnClickListener {
	private static final int REQUEST_CODE_CONFIRM_SAVE = 0;
	private static final int REQUEST_CODE_CONFIRM_EXIT = 1;

	private EditText mEditText;
	private TextView mCountText;
	private TextView mRightButton;
	private TextView mLeftButton;
	
	/**
	 * Opens this screen for a result; the returned Intent carries the edited text under
	 * INPUT_TEXT.
	 */
	public static void invokeActivity(Activity activity, String message, int requestCode) {
		Intent intent = new Intent(activity, RandomChatMyprofileInputActivity.class);
		intent.putExtra("MESSAGE", message);
		activity.startActivityForResult(intent, requestCode);
	}
	
	private String getMessage() {
		return getIntent().getStringExtra("MESSAGE");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    
	    initView();
	}
	
	private void initView() {
		setContentView(R.layout.random_chat_myprofile_input_activity);
		setHeaderTitle(R.string.random_chat_my_profile_edit_title, 268435457);
		
		mEditText = (EditText) findViewById(R.id.edittext);
		mCountText = (TextView) findViewById(R.id.counttext);
		
        // The right-hand header button uses the cancelButton id and acts as cancel; the left one
        // uses okButton and saves.
        mRightButton = findViewByIdWithTextColorState(R.id.cancelButton,
        		R.drawable.selector_random_chat_menu_right_text_color,
        		R.drawable.selector_random_chat_menu_right_button);
        
        mLeftButton = findViewByIdWithTextColorState(R.id.okButton,
        		R.drawable.selector_random_chat_menu_left_text_color,
        		R.drawable.selector_random_chat_menu_left_button);

        mLeftButton.setText(R.string.save);
		mLeftButton.setOnClickListener(this);
		
		mRightButton.setText(R.string.button_cancel);
		mRightButton.setOnClickListener(this);

		// Keeps the counter in step with every edit, including the setText below.
		mEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				updateCount();
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override
			public void afterTextChanged(Editable s) {}
		});
		
		String text = getMessage();
		mEditText.setText(text);
		// Places the cursor after the existing text.
		mEditText.setSelection(text.length());

		updateCount();
	}
	
	private void updateCount() {
		int len = mEditText.getText().length();
		// Shows the current length against 40, for example 12/40; the count includes spaces that
		// getInputText later trims.
		mCountText.setText(len + "/40");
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
		switch (requestCode) {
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
	
	private String getInputText() {
		// Leading and trailing whitespace is stripped before the text is returned.
		return mEditText.getText().toString().trim();
	}
	
	private void onConfirm() {
		setResult(RESULT_OK, new Intent().putExtra("INPUT_TEXT", getInputText()));
        finish();
	}
	
	protected void onLeftButtonClick() {
        onConfirm();
    }

	protected void onRightButtonClick() {
        // Going back finishes without setResult, so the caller receives RESULT_CANCELED and no
        // text.
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
}
