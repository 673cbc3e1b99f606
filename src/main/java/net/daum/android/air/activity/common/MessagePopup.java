/*
 * Shows a configurable message dialog whose title, message, layout, buttons and returned result
 * all come from intent extras. The integer button type picks the layout (type 1 uses the update
 * layout) and decides which button row is shown, what the buttons say and which result code each
 * one returns. Before any button is pressed, the result is preset to RESULT_CANCELED with the
 * launching intent. The buttons then replace it with RESULT_OK or a C.ActivityResult code,
 * sometimes adding a CHECKED_OPTION_SELECTED extra, and usually finish. The static helpers build
 * the launching intent with a title, a message and a button type.
 */
package net.daum.android.air.activity.common;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.ValidationUtils;

public class MessagePopup extends BaseDialog {
	private static final String TAG = MessagePopup.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";
	private String mTitle 										= null;
	private String mMessage 									= null;
	private int mMessagePopupButtonType							= 0;
	private String mPkKey 										= null;
	private boolean mReshowCheckBox 							= false;
	/**
	 * Becomes 1 when the unlock-mode extra is set, and is handed to BaseDialog's onResume.
	 */
	private int LockMode										= 0;
	private String mLeftBtnText									= null;
	private String mRightBtnText								= null;
	private String mCheckedOptionTitle							= null;
	private View mCheckedOption 								= null;
	private CheckBox mCheckedOptionCheckBox 					= null;
	private boolean mMessageHtml								= false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Theme and orientation are set before super.onCreate, because a theme must be in place
		// before the window's content is created.
		Bundle bundle = getIntent().getExtras();
		boolean bPortrait				= bundle.getBoolean("message_popup_portrait", false);
		if (bPortrait)
		{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			setTheme(android.R.style.Theme_Black_NoTitleBar_Fullscreen);
			
		}
		else
		{
			// The fullscreen extra is read only when the portrait extra is false. Portrait uses
			// its own fullscreen theme.
			boolean bFullscreen		= bundle.getBoolean("message_popup_fullscreen", false);
			if(bFullscreen) {
				setTheme(android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
			}
		}
		
		setOrientationLock();
		
		boolean bUnLockMode				= bundle.getBoolean("message_popup_unlockmode", false);
		if (bUnLockMode)
		{
			LockMode = 1;
		}
		
		super.onCreate(savedInstanceState);
		
		boolean bOverKeylock			= bundle.getBoolean("message_popup_over_keylock", false);
		if (bOverKeylock)
		{
			// Lets the popup appear over the lock screen.
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
		}
		
		mMessageHtml					= bundle.getBoolean("message_popup_message_html", false);
		
		mTitle = bundle.getString("message_popup_title");
		mMessage = bundle.getString("message_popup_message");
		mMessagePopupButtonType = bundle.getInt("message_popup_buttontype", 0);
		mReshowCheckBox = bundle.getBoolean("message_popup_reshow_check", false);
		mLeftBtnText					= bundle.getString("message_popup_left_btn_text");
		mRightBtnText					= bundle.getString("message_popup_right_btn_text");
		mCheckedOptionTitle				= bundle.getString("message_popup_checked_option_title");
		
		// Only type 1 uses the update layout; every other type shares popup_message.
		if (mMessagePopupButtonType == 1)
		{
			setContentView(R.layout.popup_update_message);
		} else {
			setContentView(R.layout.popup_message);
		}		

		if (mMessagePopupButtonType == 14)
		{
			// The profile key is read only for type 14, where the left button puts it into the
			// profile deep link.
			mPkKey = bundle.getString("pkKey");
		}
		
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume(LockMode);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initView() {
		TextView titleTextView = (TextView) findViewById(R.id.messagePopup_title);
		TextView messageTextView = (TextView) findViewById(R.id.messagePopup_message);
		LinearLayout reshowCheckLayout = (LinearLayout) findViewById(R.id.messagePopup_reshowCheckLayout);
		CheckBox reshowCheckBox = (CheckBox) findViewById(R.id.messagePopup_Check);
		Button singleButton = (Button) findViewById(R.id.messagePopup_singleButton);
		LinearLayout dualButtonLayout = (LinearLayout) findViewById(R.id.messagePopup_dualButtonLayout);
		Button leftButton = (Button) findViewById(R.id.messagePopup_leftButton);
		Button rightButton = (Button) findViewById(R.id.messagePopup_rightButton);

		if( ValidationUtils.isEmpty(mTitle) == false ) {
			titleTextView.setText(mTitle);
			titleTextView.setVisibility(View.VISIBLE);
		} else {
			titleTextView.setVisibility(View.GONE);
		}

		if(messageTextView!=null)
		{
			// With the HTML flag the message is parsed as HTML markup; otherwise it is shown as
			// plain text.
			if (mMessageHtml)
				messageTextView.setText(Html.fromHtml(mMessage));
			else
				messageTextView.setText(mMessage);
		}
		
		// The optional check row appears only when a title for it is passed. Tapping anywhere on
		// the row toggles its check box.
		if (ValidationUtils.isEmpty(mCheckedOptionTitle) == false ) {
			mCheckedOption = (View)findViewById(R.id.messagePopup_check_option);
			mCheckedOption.setVisibility(View.VISIBLE);
			mCheckedOptionCheckBox = (CheckBox)mCheckedOption.findViewById(R.id.messagePopup_check_option_checkbox);
			mCheckedOption.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mCheckedOptionCheckBox.setChecked(!mCheckedOptionCheckBox.isChecked());
				}
			});
			
			TextView titleView = (TextView) mCheckedOption.findViewById(R.id.messagePopup_check_option_textview);
			titleView.setText(mCheckedOptionTitle);
		}

		// Default result, so leaving without pressing a button, including with the update popup's
		// close button or type 13's bottom button, reports RESULT_CANCELED.
		setResult(RESULT_CANCELED, getIntent());

		switch (mMessagePopupButtonType) {
		// Each case picks which button row is visible and how it is labelled. Types 9 and 11 take
		// their labels from the left and right button text extras, and the default is a single
		// confirm button.
		case 1:
			initialaizeUpdatePopup();
			break;
		case 2:
		case 7:
			singleButton.setVisibility(View.GONE);
			dualButtonLayout.setVisibility(View.VISIBLE);

			leftButton.setText(R.string.yes);
			rightButton.setText(R.string.no);
			break;
		case 3:
			singleButton.setVisibility(View.GONE);
			dualButtonLayout.setVisibility(View.VISIBLE);

			leftButton.setText(R.string.label_confirm);
			rightButton.setText(R.string.button_cancel);
			break;
		case 5:
			singleButton.setVisibility(View.GONE);
			dualButtonLayout.setVisibility(View.VISIBLE);

			leftButton.setText(R.string.button_approve); // 예
			rightButton.setText(R.string.button_not_approve); // 아니오
			break;
		case 6:
			singleButton.setVisibility(View.GONE);
			dualButtonLayout.setVisibility(View.VISIBLE);

			leftButton.setText(R.string.button_setting);
			rightButton.setText(R.string.button_cancel);
			break;
		case 8:
			singleButton.setVisibility(View.GONE);
			dualButtonLayout.setVisibility(View.VISIBLE);

			leftButton.setText(R.string.button_resend);
			rightButton.setText(R.string.button_cancel);
			break;
		case 9:
		case 11:
			singleButton.setVisibility(View.GONE);
			dualButtonLayout.setVisibility(View.VISIBLE);

			leftButton.setText(mLeftBtnText);
			rightButton.setText(mRightBtnText);
			break;
		case 10:
			singleButton.setVisibility(View.GONE);
			dualButtonLayout.setVisibility(View.VISIBLE);

			leftButton.setText(R.string.button_add);
			rightButton.setText(R.string.button_cancel);
			break;
		case 12:
			singleButton.setVisibility(View.GONE);
			dualButtonLayout.setVisibility(View.VISIBLE);

			leftButton.setText(R.string.button_delete);
			rightButton.setText(R.string.button_cancel);
			break;
		case 13:
			dualButtonLayout.setVisibility(View.GONE);
			singleButton.setVisibility(View.GONE);
			// Type 13 uses three stacked buttons. They return RESULT_OK,
			// C.ActivityResult.RESULT_NO, or the preset cancel result.
			LinearLayout tripleButtonLayout = (LinearLayout) findViewById(R.id.messagePopup_tripleButtonLayout);
			tripleButtonLayout.setVisibility(View.VISIBLE);
			
			Button topButton = (Button) findViewById(R.id.messagePopup_topButton);
			topButton.setText(R.string.button_add_previous_memo_messages); // 예
			topButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(RESULT_OK, getIntent());
					finish();
				}
			});
			
			Button centerButton = (Button) findViewById(R.id.messagePopup_centerButton);
			centerButton.setText(R.string.button_no_add_previous_memo_messages); // 아니오
			centerButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					setResult(C.ActivityResult.RESULT_NO, getIntent());
					finish();
				}
			});
			
			Button bottomButton = (Button) findViewById(R.id.messagePopup_bottomButton);
			bottomButton.setText(R.string.button_later_add_previous_memo_messages);
			bottomButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
			break;
		case 14:
			singleButton.setVisibility(View.GONE);
			dualButtonLayout.setVisibility(View.VISIBLE);

			leftButton.setText(R.string.show_profile);
			rightButton.setText(R.string.label_confirm);
			break;
		default:
			singleButton.setVisibility(View.VISIBLE);
			dualButtonLayout.setVisibility(View.GONE);

			singleButton.setText(R.string.label_confirm);
			break;
		}

		// When the reshow check row is shown, the single button and the dual button row lose their
		// top margin, so they sit directly under it.
		if (mReshowCheckBox) {
			reshowCheckLayout.setVisibility(View.VISIBLE);

			LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) singleButton.getLayoutParams();
			layoutParams.topMargin = 0;

			layoutParams = (LinearLayout.LayoutParams) dualButtonLayout.getLayoutParams();
			layoutParams.topMargin = 0;
		}

		if (singleButton != null) {
			// The single button always returns RESULT_OK and closes.
			singleButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					setResult(RESULT_OK, getIntent());
					finish();
				}
			});
		}

		if (leftButton != null) {
			leftButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					// Every listed type returns RESULT_OK. CHECKED_OPTION_SELECTED is added as
					// true only when the check row was created and its box is ticked.
					switch (mMessagePopupButtonType) {
					case 0:
					case 2:
					case 4:
					case 5:
					case 6:
					case 7:
					case 8:
					case 9:
					case 10:
					case 12:
						if(mCheckedOption != null && mCheckedOptionCheckBox.isChecked()) {
							setResult(RESULT_OK, getIntent().putExtra("CHECKED_OPTION_SELECTED", true));
						} else {
							setResult(RESULT_OK, getIntent());
						}
						finish();
						break;
					case 3:
						// With the reshow box ticked, type 3 returns RESULT_OK_DONOTRESHOW instead
						// of RESULT_OK. The same check-row extra rule applies.
						if(reshowCheckBox.isChecked()) {
							if(mCheckedOption != null && mCheckedOptionCheckBox.isChecked()) {
								setResult(C.ActivityResult.RESULT_OK_DONOTRESHOW, getIntent().putExtra("CHECKED_OPTION_SELECTED", true));
							} else {
								setResult(C.ActivityResult.RESULT_OK_DONOTRESHOW, getIntent());
							}
						} else {
							if(mCheckedOption != null && mCheckedOptionCheckBox.isChecked()) {
								setResult(RESULT_OK, getIntent().putExtra("CHECKED_OPTION_SELECTED", true));
							} else {
								setResult(RESULT_OK, getIntent());
							}	
						}
						finish();
						break;
					case 11:
						// Type 11 opens the login page rather than returning a confirm result, and
						// the preset cancel result stays in place.
						AirAccountManager.getInstance().invokeLoginPage(MessagePopup.this);
						finish();
						break;
					case 14:
						try {
			                String deepLinkUrl = "myp://goto/profile?pkKey=" + mPkKey;
			                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(deepLinkUrl));
			                startActivity(deepLinkIntent);
						} catch (Exception e) {
							// no activity handles the link
						}	
						// When no activity can open the link, the exception is swallowed and the
						// popup simply stays.
						break;
					default:
						finish();
						break;
					}
				}
			});

			rightButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					switch (mMessagePopupButtonType) {
					// Type 3 returns RESULT_CANCELED_DONOTRESHOW when the reshow box is ticked;
					// otherwise it returns RESULT_NO.
					case 3:
						if(reshowCheckBox.isChecked()) {
							setResult(C.ActivityResult.RESULT_CANCELED_DONOTRESHOW, getIntent());
						} else {
							setResult(C.ActivityResult.RESULT_NO, getIntent());
						}
						finish();
						break;
					case 7:
					case 9:
					case 11:
					case 12:
						// These types report a negative answer as RESULT_NO rather than the preset
						// RESULT_CANCELED.
						setResult(C.ActivityResult.RESULT_NO, getIntent());
						finish();
						break;
					case 14:
						 try {
				                // Type 14's right button opens the friend tab by deep link, and
				                // like the left button it does not finish the popup.
				                String deepLinkUrl = "myp://goto/friend_tab";
				                Intent deepLinkIntent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(deepLinkUrl));
				                startActivity(deepLinkIntent);
							} catch (Exception e) {
								// no activity handles the link
							}	
							break;
					default:
						// Any other type closes with the preset RESULT_CANCELED.
						finish();
						break;
					}
				}
			});
		}
	}
	
	private void initialaizeUpdatePopup()
	{
		// The update layout is always shown in portrait, whatever the extras asked for.
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		final Button updateButton = (Button)findViewById(R.id.messagePopup_updateButton);
		if (updateButton!=null) {
			updateButton.setOnClickListener(new View.OnClickListener() {	
				@Override
				public void onClick(View v) {
					// Update returns RESULT_OK, while close keeps the preset RESULT_CANCELED.
					setResult(RESULT_OK, getIntent());
					finish();
				}
			});
		} 
		
		final View closeButton = findViewById(R.id.messagePopup_closeButton);
		if (closeButton!=null) {
			closeButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					finish();	
				}
			});
		} 
		
		// The update layout's body text comes from its own content extra, separate from the
		// message extra, and is set only when that extra is present.
		String message = this.getIntent().getExtras().getString("message_popup_message_content");
		if (message!=null)
		{
			TextView mainView = (TextView)findViewById(R.id.content);
			mainView.setText(message);
		}
	}
	
	/**
	 * Starts the popup for a result with the given button type. The caller receives the chosen
	 * result code and the launching intent back in onActivityResult under requestCode.
	 */
	public static void showPopupForResult(Activity parent, String title, String message, int buttonType, int requestCode) {
		Intent intent = new Intent(parent, MessagePopup.class);
		intent.putExtra("message_popup_title", title);
		intent.putExtra("message_popup_message", message);
		intent.putExtra("message_popup_buttontype", buttonType);
		parent.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Type 0 shows a single confirm button. The popup is started without asking for a result, so
	 * nothing is delivered back to the caller.
	 */
	public static void showPopup(Activity parent, String title, String message ) {
		Intent intent = new Intent(parent, MessagePopup.class);
		intent.putExtra("message_popup_title", title);
		intent.putExtra("message_popup_message", message);
		intent.putExtra("message_popup_buttontype", 0);
		parent.startActivity(intent);
	}
	
	
}
