/*
 * Lets the user write a secret message and choose how long it is shown, then returns both to the
 * caller as an activity result. invokeActivity starts the screen for a result with the chat's gid.
 * The send button follows the text box's emptiness, and on tap it puts the trimmed text and the
 * chosen time into the launching intent and finishes with RESULT_OK. A radio group updates the
 * show time. The message box background follows the screen orientation at creation and on each
 * configuration change.
 */
package net.daum.android.air.activity.talk.secret;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirSecretMessage;

public class SecretMessageActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {

	private static final String TAG = SecretMessageActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	@SuppressWarnings("unused")
	private static final String FILTER = "mypeople";

	// views
	private View mMessageBox;
	private EditText mEditTextBox;
	private Button mImageSendButton;
	private RadioGroup mRadioGroup;
	
	// value
	private int mSecretShowTime = AirSecretMessage.TIME_DEFAULT_SEC;

	/**
	 * The gid returns to the caller unchanged, because sendMessage answers with getIntent().
	 * FLAG_ACTIVITY_CLEAR_TOP brings an existing instance to the top instead of stacking another.
	 */
	public static void invokeActivity(final Activity activity, final String gid, final int requestCode) {
		Intent intent = new Intent(activity, SecretMessageActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("gid", gid);
		activity.startActivityForResult(intent, requestCode);

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.secret_send_message);
		
		ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout) findViewById(R.id.backgroundView);
		bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_bg));

		setHeaderTitle(R.string.secret_message, 1);
		
		View secretShowTimePanel = findViewById(R.id.secretShowTimePanel);
		secretShowTimePanel.setVisibility(View.VISIBLE);

		mMessageBox = findViewById(R.id.messageBox);

		mEditTextBox = (EditText) mMessageBox.findViewById(R.id.message);
		// Enables send whenever ValidationUtils.isEmpty rejects the raw text. sendMessage checks
		// again after trimming, so text that is empty once trimmed is never returned.
		mEditTextBox.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
				String message = s.toString();
				if (ValidationUtils.isEmpty(message)) {
					mImageSendButton.setEnabled(false);
				} else {
					mImageSendButton.setEnabled(true);
				}
			}

			public void afterTextChanged(Editable s) {}
		});

		mImageSendButton = (Button) findViewById(R.id.secret_send);
		// ORs the fake-bold flag into the current paint flags so the other flags are kept.
		mImageSendButton.setPaintFlags(mImageSendButton.getPaintFlags() | Paint.FAKE_BOLD_TEXT_FLAG);
		mImageSendButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				sendMessage();
			}
		});

		View tipView = findViewById(R.id.radioTitle);
		tipView.setVisibility(View.GONE);
		
		mRadioGroup = (RadioGroup) findViewById(R.id.selectShowTime);
		mRadioGroup.setOnCheckedChangeListener(this);
		
		// Applies the current orientation once at creation; later changes arrive through
		// onConfigurationChanged.
		processOrientation(getResources().getConfiguration().orientation);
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
	protected void onDestroy() {
		super.onDestroy();
	}

	private void sendMessage() {
		// Trimming drops leading and trailing whitespace. Input that trims to empty leaves the
		// screen open with no result set.
		String message = mEditTextBox.getText().toString().trim();
		if (!ValidationUtils.isEmpty(message)) {
			// Reusing the launching intent returns its extras, such as gid, to the caller
			// alongside the two new ones.
			Intent intent = getIntent();
			intent.putExtra("SECRET_SHOW_TIME", mSecretShowTime);
			intent.putExtra("SECRET_SHOW_MESSAGE", message);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}

	/**
	 * Maps the four radio ids to show times 1, 3, 5 and 10. Any other id keeps the current value,
	 * which is AirSecretMessage.TIME_DEFAULT_SEC until the user picks one.
	 */
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		switch (checkedId) {
		case R.id.radio1:
			mSecretShowTime = 1;
			break;
		case R.id.radio2:
			mSecretShowTime = 3;
			break;
		case R.id.radio3:
			mSecretShowTime = 5;
			break;
		case R.id.radio4:
			mSecretShowTime = 10;
			break;
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);		
		processOrientation(newConfig.orientation);
	}

	private void processOrientation(int configOrientation) {
		// Landscape gets the landscape talk box, and every other orientation value falls through
		// to the input bubble.
		if (configOrientation == Configuration.ORIENTATION_LANDSCAPE) {
			mMessageBox.setBackgroundResource(R.drawable.secret_img_view_talkbox_land);
		} else {
			mMessageBox.setBackgroundResource(R.drawable.secret_img_input_bubble);
		}
	}
}
