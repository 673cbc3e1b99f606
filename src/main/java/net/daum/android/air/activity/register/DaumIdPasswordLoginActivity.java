/*
 * Shows a login form for an ID and password and runs the login through an AirTask of type 5, whose
 * onPreExecute, doInBackground and onPostExecute callbacks each act only for that type. When the
 * intent carries a "key" extra, doInBackground registers with the ID; otherwise it maps the ID
 * through AirAccountManager and stores it. Failures show messages, clear the password on auth
 * errors, and set mShowSoftInput so the next onResume reopens the keyboard. A separate on-screen
 * keypad panel toggles between Korean and special-character modes, with the shown mode recorded in
 * the message view's tag.
 */
package net.daum.android.air.activity.register;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.exception.AirHttpException;

public class DaumIdPasswordLoginActivity extends BaseActivity{
	private static final boolean TR_LOG = false;
	private static final String TAG = DaumIdPasswordLoginActivity.class.getSimpleName();
	private static final String FILTER = "mypeople";
    /**
     * Holds this activity so the anonymous click listener can hand it to the AirTask constructor.
     */
    private DaumIdPasswordLoginActivity mContext;
    
	private ClearableEditText mDaumidEdit = null;
	private ClearableEditText mPwEdit =null;
	private Button mLoginButton = null;
	private Button mJoinButton = null;
	private Button mFindPasswordButton = null;
	
	private AirAuthManager mAuthManager = null;
    private AirTask mRegistTask = null;
    private Intent mIntent;
    private AirPreferenceManager mPreferenceManager = null;
    
    private View mVertualKeyboard;
    private View mLoginLayout;
    private TextView mVertualKeyboardMessage;
    private ImageView mVertualKeyboardImage;
    
    private Button mShowKoreanKeypadButton;
    private Button mShowSpecialKeypadButton;

    /**
     * Set by failure paths in doInBackground and cleared in onResume after the keyboard is shown
     * once.
     */
    private boolean mShowSoftInput = false;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		setOrientationLock();
		
		super.onCreate(savedInstanceState);

		
		setContentView(R.layout.register_daum_id_password_login);
        mIntent = getIntent();    
        String title = mIntent.getStringExtra("TITLE_BAR_CAPTION");
        if (ValidationUtils.isEmpty(title)){
            setHeaderTitle(R.string.label_login, 1);
        }else{
            setHeaderTitle(title, 1);
        }
        // Failure is the default result, so leaving the screen without a successful login reports
        // AUTHENTICATION_FAIL; only the success paths overwrite it.
        setResult(C.ActivityResult.AUTHENTICATION_FAIL);  
		
		this.mContext = this;

		this.mAuthManager = AirAuthManager.getInstance();
		this.mPreferenceManager = AirPreferenceManager.getInstance();
		
		// The caller picks, through the SHOW_SOFT_INPUT extra, whether the system keyboard opens
		// with the window; it stays hidden by default.
		if( mIntent.getBooleanExtra("SHOW_SOFT_INPUT", false)){
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		}else{
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		}
		
		initViews();
	}

	@Override
	protected void onStart(){
		super.onStart();
	}

	@Override
	protected void onResume(){
		// Reopens the keyboard once after a failed login, then clears the flag so later resumes
		// don't repeat it.
		if (mShowSoftInput) {
			showSoftInput();
			mShowSoftInput = false;
		}
		super.onResume();
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// Hides the keyboard from both fields' windows so it doesn't stay up over the next screen.
		hideSoftInput();
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}

	private void initViews(){
		
		mVertualKeyboard = findViewById(R.id.virtual_keyboard);
		mLoginLayout = findViewById(R.id.login_layout);
		mVertualKeyboardMessage = (TextView)findViewById(R.id.virtual_keyboard_message);
		mVertualKeyboardImage = (ImageView)findViewById(R.id.virtual_keyboard_image);
		
		mDaumidEdit = (ClearableEditText)findViewById(R.id.daumidEdit);
		
		// A forwarded ID pre-fills the field; the end of initViews then moves focus to the
		// password.
		String forwardedDaumId = mIntent.getStringExtra("daumid");
		if(ValidationUtils.isEmpty(forwardedDaumId) == false){
			mDaumidEdit.setText(forwardedDaumId);
		}
		
		mDaumidEdit.setOnKeyListener(new View.OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
			    // Enter on the ID field only moves focus; returning false leaves the key event
			    // unconsumed so default handling still runs.
			    if ((keyCode == KeyEvent.KEYCODE_ENTER)
			            && (event.getAction() == KeyEvent.ACTION_UP)) {
			        mPwEdit.requestFocus();
			    }
				return false;
			}
		});
		
		mPwEdit = (ClearableEditText)findViewById(R.id.pwEdit);
		mPwEdit.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Enter on the password goes through the same click path, so its empty-field and
				// running-task checks still apply.
				if((keyCode == KeyEvent.KEYCODE_ENTER) && (event.getAction() == KeyEvent.ACTION_UP)){
					mLoginButton.performClick();
				}
				return false;
			}
		});

		mLoginButton = (Button)findViewById(R.id.loginButton);
        mLoginButton.setOnClickListener(new Button.OnClickListener(){

            public void onClick(View v) {
				
        		// The button is disabled while either field is empty, but performClick from the
        		// Enter key can still reach here, so the state is checked again.
        		if( mLoginButton.isEnabled() == false ){
        		    return;
        		}
					
				String daumid = mDaumidEdit.getText().toString();
				String pw = mPwEdit.getText().toString();
				// The ID is checked before the password, so with both empty only the ID message is
				// shown.
				if( ValidationUtils.isEmpty(daumid)){
		            showMessage(R.string.error_title_auth, R.string.error_message_daumid_insert);
				}else if (ValidationUtils.isEmpty(pw)){
		            showMessage(R.string.error_title_auth, R.string.error_message_daumpass_insert);
				}else if( mRegistTask == null || mRegistTask.getStatus() == AsyncTask.Status.FINISHED){
	                mRegistTask = new AirTask(mContext, 5);
	                mRegistTask.execute();
				} 
				
            }
        });
        // Both watchers re-run loginButtonEnableCheck on every edit, keeping the button in step
        // with the fields.
        mDaumidEdit.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                loginButtonEnableCheck();
            }
        });
        
        mPwEdit.addTextChangedListener(new TextWatcher() {


            public void afterTextChanged(Editable arg0) {
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {  
                loginButtonEnableCheck();
            }
        });
        
        findViewById(R.id.virtual_keyboard_close_btn).setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		hideVirtuslKeyboard();
        	}
		});
        
        mShowKoreanKeypadButton = (Button)findViewById(R.id.show_keyboard_button);
        mShowKoreanKeypadButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		showKoreanKeyboradToggle();
        	}
		});
        
        mShowSpecialKeypadButton = (Button)findViewById(R.id.show_special_button);
        mShowSpecialKeypadButton.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		showSpecialKeyboardToggle();
        	}
		});
        
        // The Korean keypad button is removed when AirLocaleManager reports domestic functions
        // off; the special keypad stays.
        if(!AirLocaleManager.getInstance().isDomesticFunctionEnabled()){
			mShowKoreanKeypadButton.setVisibility(View.GONE);
        }
        
        // Sets the initial button state, which matters when the ID was pre-filled but the password
        // is empty.
        loginButtonEnableCheck();
        
        mJoinButton = (Button)findViewById(R.id.joinButton);
        mJoinButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
                DaumJoinLinker.openDaumJoinPage(DaumIdPasswordLoginActivity.this);
            }
        });
         
        mFindPasswordButton = (Button)findViewById(R.id.findPasswordButton);
        mFindPasswordButton.setOnClickListener(new Button.OnClickListener(){
            public void onClick(View v) {
            	WebViewActivity.invokeActivity(DaumIdPasswordLoginActivity.this, R.string.title_findpassword, "https://accounts.example/finduser/mb/findpw.do?rtnURL=http://mobile.example/close.do", null, 0, 0);
            }
        });
          		
		if (ValidationUtils.isEmpty(mDaumidEdit.getText().toString()) == false) {
			mPwEdit.requestFocus();
		}		
			
	}

	@Override
	public void onPreExecute(int taskType) {
		// Shows the busy indicator that onPostExecute closes with endBusy.
		if(taskType==5){
			beginBusy(R.string.doing_register_id);
		}
	}

	@Override
	public void doInBackground(int taskType) {
		if(taskType==5){
			// The field values are read again here rather than taken from the click handler, so
			// they reflect the text when the task runs.
			String daumid = mDaumidEdit.getText().toString();
			String pw = mPwEdit.getText().toString();
			String key = mIntent.getStringExtra("key");
            try{
    			if(!ValidationUtils.isEmpty(key)){
    				String name = mIntent.getStringExtra("name");
    				String photoPath = mIntent.getStringExtra("filePath");
    				String dummy = mIntent.getStringExtra("dummy");
    				boolean isSuccess = mAuthManager.registMyPeopleWithDaumId(key, name, daumid, pw, photoPath, dummy);
    				// A false return only shows a toast; the result is still set to success and
    				// the activity finishes.
    				if(!isSuccess){
    					AirToastManager.showThreadToastMessageCustom(R.string.alert_using_account_again, 0);
    				}
    				setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
    				finish();
    			}else{
    				// A first value of 0 means success; otherwise the inner pair carries a flag
    				// and a message chosen for display.
    				Pair<Integer, Pair<Boolean, String>> result = AirAccountManager.getInstance().mappingDaumId(daumid, pw);
    				if( result.first.intValue() == 0 ){
    				    mPreferenceManager.setDaumId(daumid);
    					// The password is saved only when non-empty, while the ID is saved on
    					// every success.
    					if( ValidationUtils.isEmpty(pw) == false){
    	    				mPreferenceManager.setDaumpw(pw);
    					}
    					setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
    					finish();
        			}
        			else{
        			    // When the flag is set, the returned message is shown as is; otherwise it
        			    // is shown only if non-empty, with the generic network error as the
        			    // fallback.
        			    if (result.second.first.booleanValue()) {
                            showMessage(getResources().getString(R.string.error_title_auth), result.second.second );
                            mShowSoftInput = true;
        			    } else {
        			        if(!ValidationUtils.isEmpty(result.second.second)){
        						showMessage( getResources().getString(R.string.error_title_auth), result.second.second );
        			        }else{
        						showMessage(R.string.error_title_network, R.string.error_message_network);
        			        }          			                
                            mShowSoftInput = true;
        			    }
        			}
    			}
            }catch( AirHttpException e ){
                // Errors the server side already handled show nothing here.
                if (e.isServerHandledWasErrorCode()) {
                
                } else if (e.getErrorCode() != null
                        && ("401".equals(e.getErrorCode()) || "403".equals(e.getErrorCode()))) {
                    mShowSoftInput = true;
                    if("Invalid auth key".equals(e.getErrorMessage())){
                        showMessage(R.string.error_title_auth, R.string.error_message_phone_auth_number_expired);
                    } else {
                        showMessage(R.string.error_title_auth, R.string.error_message_login);
                        
                    }
                    // The password field is cleared through runOnUiThread because this code runs
                    // in the task's background step.
                    runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                        	mPwEdit.setText("");
                        }
                    });
                }
                else if ( e.getErrorCode() != null
                		&& ("406".equals(e.getErrorCode()) && "Daum Login Block".equals(e.getErrorMessage()) ||
                				"407".equals(e.getErrorCode()) ||
                				"408".equals(e.getErrorCode())) ){
                	// blocked login: offer to move to the find-password page
                	mShowSoftInput = true;
                	Intent intent = new Intent(getApplicationContext(), MessagePopup.class);
	                intent.putExtra("message_popup_title", getResources().getString(R.string.error_title_auth));
	                intent.putExtra("message_popup_message", getResources().getString(R.string.auth_incorrect_pw_move_finding_pw));
	                intent.putExtra("message_popup_buttontype", 3);
	                // The popup result comes back through onActivityResult under FIND_PASSWORD,
	                // where RESULT_OK opens the find-password page.
	                startActivityForResult(intent, C.ActivityRequest.FIND_PASSWORD);
	                runOnUiThread(new Runnable()
                    {
                        public void run()
                        {
                        	mPwEdit.setText("");
                        }
                    });
                } else {
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                }
            }catch( Exception e ){
                // Any other exception, including one from the registration call, shows the generic
                // network error.
                showMessage(R.string.error_title_network, R.string.error_message_network);
            }
		}
	}

	@Override
	public void onPostExecute(int taskType) {
		if(taskType==5){
			// Closes the busy state opened in onPreExecute for the same task type.
			endBusy();
		}
	}
   
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Result code 2 from any child activity is passed on as this activity's result before it
		// finishes, and it is checked before the request code.
		if(resultCode == 2){
			setResult(resultCode);
			finish();
		}else if((C.ActivityRequest.FIND_PASSWORD == requestCode) &&
				(Activity.RESULT_OK == resultCode)){
			WebViewActivity.invokeActivity(this, R.string.title_findpassword, "https://accounts.example/finduser/mb/findpw.do?rtnURL=http://mobile.example/close.do", null, 0, 0);
		}
	}
	
	/**
	 * The show request is posted to a Handler so it runs after the current resume work, and it
	 * targets the inner edit text of the password field.
	 */
	private void showSoftInput() {
		Handler handler = new Handler();
		handler.post(new Runnable() {
			@Override
			public void run() {
				InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
				if (mPwEdit != null) {
					inputMethodManager.showSoftInput(mPwEdit.getEditText(), 0);
				}
			}
		});
	}

	private void hideSoftInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (mDaumidEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(mDaumidEdit.getWindowToken(), 0);
		}
		if (mPwEdit != null) {
			inputMethodManager.hideSoftInputFromWindow(mPwEdit.getWindowToken(), 0);
		}
	}
	
	/**
	 * Enables login only when both fields hold at least one character; whitespace counts as
	 * content here.
	 */
	private void loginButtonEnableCheck(){
		if( mDaumidEdit.getText().length()==0 || mPwEdit.getText().length()==0){
			mLoginButton.setEnabled(false);
		}else{
			mLoginButton.setEnabled(true);
		}
	}
	
	private void showKoreanKeyboradToggle(){
		// The message view's tag records the shown mode: null means the panel is closed, otherwise
		// it holds the string resource of the mode. From closed or special mode the panel switches
		// to Korean; in Korean mode it closes.
		if(mVertualKeyboardMessage.getTag() == null || ((Integer)mVertualKeyboardMessage.getTag()) == R.string.message_special_keypad){
			hideVirtuslKeyboard();
			mVertualKeyboardMessage.setTag(R.string.message_korean_keypad);
	    	mVertualKeyboardMessage.setText(R.string.message_korean_keypad);
			mVertualKeyboardImage.setImageResource(R.drawable.btn_keypad_spel);
			mShowKoreanKeypadButton.setText(R.string.close_korean_keypad);
			mShowSpecialKeypadButton.setText(R.string.show_special_keypad);
			showVirtualKeyboard();
		} else if(((Integer)mVertualKeyboardMessage.getTag()) == R.string.message_korean_keypad) {
			hideVirtuslKeyboard();
		}
	}
	
	/**
	 * Mirrors the Korean toggle: from closed or Korean mode it switches to special, and in special
	 * mode it closes.
	 */
	private void showSpecialKeyboardToggle(){
		if(mVertualKeyboardMessage.getTag() == null || ((Integer)mVertualKeyboardMessage.getTag()) == R.string.message_korean_keypad){
			hideVirtuslKeyboard();
			mVertualKeyboardMessage.setTag(R.string.message_special_keypad);
	    	mVertualKeyboardMessage.setText(R.string.message_special_keypad);
			mVertualKeyboardImage.setImageResource(R.drawable.img_keypad_special);
			mShowKoreanKeypadButton.setText(R.string.show_korean_keypad);
			mShowSpecialKeypadButton.setText(R.string.close_special_keypad);
			showVirtualKeyboard();
		} else if(((Integer)mVertualKeyboardMessage.getTag()) == R.string.message_special_keypad){
			hideVirtuslKeyboard();
		}
	}
	
	private void showVirtualKeyboard() {
		// 62dip is converted to pixels for the density, so the login layout drops by the same
		// physical distance on every screen.
		final int MovePX = UIHelper.convertDipToPixel(this, 62.0F);
		// Only animates when the panel is not already visible, so switching modes after
		// hideVirtuslKeyboard slides it in again.
		if (mVertualKeyboard.getVisibility() != View.VISIBLE) {
			TranslateAnimation loginLayoutTranslate = new TranslateAnimation(0,
					0, 0, MovePX);
			loginLayoutTranslate.setDuration(400);
			loginLayoutTranslate.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// keep the login layout shifted below the keyboard once the slide ends
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)mLoginLayout.getLayoutParams();
							layout.topMargin = MovePX;
							mLoginLayout.requestLayout();
						}
					}, 10);
				}
			});

			// Both animations run 400 ms, so the panel slides in while the login layout moves down
			// by MovePX.
			Animation keyboardLayoutAnimation = AnimationUtils.loadAnimation(
					this, R.anim.slide_down_in);
			keyboardLayoutAnimation.setDuration(400);
			mVertualKeyboard.setAnimation(keyboardLayoutAnimation);
			mLoginLayout.setAnimation(loginLayoutTranslate);

			mVertualKeyboard.setVisibility(View.VISIBLE);
		}
	}

	private void hideVirtuslKeyboard() {
		
		// Button labels and the tag are reset even when the panel is already gone, so the toggles
		// always see a closed state afterwards.
		mShowKoreanKeypadButton.setText(R.string.show_korean_keypad);
		mShowSpecialKeypadButton.setText(R.string.show_special_keypad);
		mVertualKeyboardMessage.setTag(null);
		final int MovePX = UIHelper.convertDipToPixel(this, 62.0F);
		if (mVertualKeyboard.getVisibility() == View.VISIBLE) {
			// Runs the inverse translate, from MovePX down to 0, as the margin is reset at once
			// below.
			TranslateAnimation loginLayoutTranslate = new TranslateAnimation(0,
					0, MovePX, 0);
			loginLayoutTranslate.setDuration(400);
			mLoginLayout.setAnimation(loginLayoutTranslate);
			mVertualKeyboard.setVisibility(View.GONE);
			LinearLayout.LayoutParams layout = (LinearLayout.LayoutParams)mLoginLayout.getLayoutParams();
			// Sets back to 0 the top margin that showVirtualKeyboard's delayed runnable set to
			// MovePX.
			layout.topMargin = 0;
			mLoginLayout.requestLayout();
			
		}
	}
	
}
