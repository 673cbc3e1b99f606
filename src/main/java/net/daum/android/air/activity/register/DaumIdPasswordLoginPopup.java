/*
 * A modal login prompt that asks only for the password of the account id already stored in
 * preferences, and returns that password to the caller in the launching intent. The id field is
 * filled from preferences and locked; the screen closes at once if no id is stored. The login
 * button is enabled only while the password field holds text. Two buttons switch an on-screen
 * picture keypad panel between a Korean layout and a special-character layout. The message view's
 * tag records which panel is showing, and that tag is shared by the two toggle methods and the
 * hide method.
 */
package net.daum.android.air.activity.register;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;

public class DaumIdPasswordLoginPopup extends BaseDialog {
	
	private static final String TAG = DaumIdPasswordLoginPopup.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";
	private boolean mIsRemoveAccount;
	
	private DaumIdPasswordLoginPopup mContext;
	private ClearableEditText mDaumidEdit = null;
	private ClearableEditText mPwEdit = null;
	
	private Button mLoginButton = null;
	private Button mFindPasswordButton = null;
	
	
	private View mVertualKeyboard;
	private TextView mVertualKeyboardMessage;
	private ImageView mVertualKeyboardImage;
	private Button mShowKoreanKeypadButton;
	private Button mShowSpecialKeypadButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_login);
		// The result is set to cancelled up front, so any close other than a successful login
		// (back key, finishing for a missing id) reports RESULT_CANCELED with the original intent.
		setResult(RESULT_CANCELED , getIntent());
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		mContext = this;
		Bundle bundle = getIntent().getExtras();
		// Missing extras or a missing key both give false; the flag only selects which subtitle
		// text is shown.
		mIsRemoveAccount = (bundle != null) ? bundle.getBoolean("DAUM_IDPW_POPUP_FOR_REMOVE", false) : false;
		initViews();
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Hides the soft keyboard whenever the popup leaves the foreground.
		hideSoftInput();
	}

	private void initViews() {

		AirPreferenceManager pm = AirPreferenceManager.getInstance();
		mVertualKeyboard = findViewById(R.id.virtual_keyboard);
		mVertualKeyboardMessage = (TextView)findViewById(R.id.virtual_keyboard_message);
		mVertualKeyboardImage = (ImageView)findViewById(R.id.virtual_keyboard_image);
		
		TextView mSubTitle1 = (TextView) findViewById(R.id.sub_title);
		if(mIsRemoveAccount){
			mSubTitle1.setText(getResources().getString(R.string.popup_login_sub_info_remove));
		}else{
			mSubTitle1.setText(getResources().getString(R.string.popup_login_sub_info_retry));
		}
		
		mDaumidEdit = ((ClearableEditText) findViewById(R.id.daumidEdit));
		if(!ValidationUtils.isEmpty(pm.getDaumId())){
			mDaumidEdit.setText(pm.
					getDaumId());
			// The stored id is shown but cannot be edited, so the only user input is the password.
			mDaumidEdit.setEnabled(false);
		}else{
			//does not allow empty daumid 
			finish();
			return;
		}
		
		
		
		mPwEdit = (ClearableEditText) findViewById(R.id.pwEdit);
		mPwEdit.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_UP) {
					// mLoginButton is assigned further down, but this callback only runs after
					// initViews has finished. Returning false lets the Enter key event continue to
					// the field's normal handling.
					mLoginButton.performClick();
				}
				return false;
			}
		});
		
		mLoginButton = (Button) findViewById(R.id.loginButton);
		// Login button
		mLoginButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Enter calls performClick, which reaches this listener even while the button is
				// disabled, so the enabled check keeps an empty password from being submitted that
				// way.
				if (mLoginButton.isEnabled()) {
					final String daumid = mDaumidEdit.getText().toString();
					final String pw = mPwEdit.getText().toString();
					
					if (ValidationUtils.isEmpty(daumid)) {
						showMessage(R.string.error_title_auth, R.string.error_message_daumid_insert);
					} else if (ValidationUtils.isEmpty(pw)) {
						showMessage(R.string.error_title_auth, R.string.error_message_daumpass_insert);
					} else {
						Intent actIntent =  getIntent();
						// On success the password is put into the same intent that launched the
						// popup, under "PASSWORD", and sent back with RESULT_OK.
						actIntent.putExtra("PASSWORD", pw);
						setResult(RESULT_OK, actIntent);
						finish();
					}
				}
			}
		});
		
		// Password text change listener
		mPwEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The button state is recalculated on every edit; for example, deleting the last
				// character disables it again.
				loginButtonEnableCheck();
			}
		});
		
		findViewById(R.id.virtual_keyboard_close_btn).setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				hideVirtuslKeyboard();
			}
			
		});
		
		mShowKoreanKeypadButton  = (Button)findViewById(R.id.show_keyboard_button);
		
		mShowKoreanKeypadButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showKoreanKeyboradToggle();
			}
		});
		
		mShowSpecialKeypadButton  = (Button)findViewById(R.id.show_special_button);
		
		mShowSpecialKeypadButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				showSpecialKeyboardToggle();
			}
		});
		
		if(!AirLocaleManager.getInstance().isDomesticFunctionEnabled())
		{
			// Outside the domestic configuration, only the special-character panel can be opened.
			mShowKoreanKeypadButton.setVisibility(View.GONE);
		}
		
		// Sets the initial state: the password field starts empty, so the button starts disabled.
		loginButtonEnableCheck();
		
		mFindPasswordButton = (Button) findViewById(R.id.findPasswordButton);
		mFindPasswordButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Opens the password-recovery page in the in-app web view with a title string
				// resource. The remaining arguments are null, 0 and 0L.
				WebViewActivity.invokeActivity(mContext,
												R.string.title_findpassword,
												"https://account.portal.example/finduser/mb/findpw.do?rtnURL=http://m.portal.example/close.html",
												null,
												0,
												0L
						);
			}
		});
		
		mPwEdit.requestFocus();
	}
	
	private void hideSoftInput() {
		final InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// mPwEdit is still null if initViews finished early because no id was stored.
		if (mPwEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(mPwEdit.getWindowToken(), 0);
		}
	}
	
	private void loginButtonEnableCheck() {
		// enable Login button only when the password field is not empty
		final Editable pw = mPwEdit.getText();
		if (pw.length() == 0) {
			mLoginButton.setEnabled(false);
		} else {
			mLoginButton.setEnabled(true);
		}
	}

	/**
	 * The tag holds the string resource id of the open panel, or null when no panel is open.
	 * Tracing the cases: with a null tag the Korean panel opens; with the Korean tag it closes;
	 * with the special tag it is replaced by the Korean panel.
	 */
	private void showKoreanKeyboradToggle() {
		if(mVertualKeyboardMessage.getTag() !=null && (Integer)mVertualKeyboardMessage.getTag()
				!= R.string.message_special_keypad) {
			if((Integer)mVertualKeyboardMessage.getTag() 
					== R.string.message_korean_keypad) {
				hideVirtuslKeyboard();
			}
		} else {
			// Hiding first resets both button labels and the tag. The lines below then set the
			// Korean panel's image, message and labels, and the panel view is shown again.
			hideVirtuslKeyboard();
			mVertualKeyboardMessage.setTag(R.string.message_korean_keypad);
			mVertualKeyboardMessage.setText(R.string.message_korean_keypad);
			mVertualKeyboardImage.setImageResource(R.drawable.btn_keypad_spel);
			mShowKoreanKeypadButton.setText(R.string.close_korean_keypad);
			mShowSpecialKeypadButton.setText(R.string.show_special_keypad);			
			showVirtualKeyboard();
		}			
	}
	/**
	 * Mirrors the Korean toggle with the roles swapped: a null tag opens the special panel, the
	 * special tag closes it, and the Korean tag switches it to the special panel.
	 */
	private void showSpecialKeyboardToggle() {
		if(mVertualKeyboardMessage.getTag() != null && (Integer)mVertualKeyboardMessage.getTag()
				!= R.string.message_korean_keypad)	{
			if((Integer)mVertualKeyboardMessage.getTag() 
					== R.string.message_special_keypad) {
				hideVirtuslKeyboard();
			}
		} else {
			hideVirtuslKeyboard();
			mVertualKeyboardMessage.setTag(R.string.message_special_keypad);
			mVertualKeyboardMessage.setText(R.string.message_special_keypad);
			mVertualKeyboardImage.setImageResource(R.drawable.img_keypad_special);
			mShowKoreanKeypadButton.setText(R.string.show_korean_keypad);
			mShowSpecialKeypadButton.setText(R.string.close_special_keypad);
			showVirtualKeyboard();
		}
	}
	
	private void showVirtualKeyboard(){
		// The animation runs only when the panel is not already visible. Because a switch between
		// layouts hides the panel first, it also slides in again on a switch. The 400 ms duration
		// replaces whatever duration the animation resource defines.
		if(mVertualKeyboard.getVisibility() != View.VISIBLE) {			 
			 Animation animation = AnimationUtils.loadAnimation(this, R.anim.slide_down_in);
			 animation.setDuration(400);
			 mVertualKeyboard.setAnimation(animation);
			 mVertualKeyboard.setVisibility(View.VISIBLE);
		 }		
	}
	
	private void hideVirtuslKeyboard(){
		// Both labels go back to their "show" text and the tag is cleared, so the next toggle call
		// takes its open branch.
		mShowKoreanKeypadButton.setText(R.string.show_korean_keypad);
		mShowSpecialKeypadButton.setText(R.string.show_special_keypad);
		mVertualKeyboardMessage.setTag(null);
		if (mVertualKeyboard.getVisibility() == View.VISIBLE) {
			mVertualKeyboard.setVisibility(View.GONE);
		}		
	}
}
