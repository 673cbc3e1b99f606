/*
 * Lets the user edit their own profile: status text, name, email, birthday with a hide-year
 * option, and profile photo. setCurrentEditableValues fills the fields from AirPreferenceManager;
 * pending changes live in the views, in mBirthDay and in mLastPhotoPath. A new photo goes from a
 * context menu to ImageEditCropActivity, and a rotated copy is written to mCapturePhotoPath, which
 * becomes mLastPhotoPath. On save, SaveProfileTask compares each field with the stored value,
 * uploads the photo first, then sends status, profile info and the hide-year setting, storing each
 * value locally on success. A successful save broadcasts MY_PROFILE_CHANGED, and the receiver from
 * useReceivers re-runs initViews when it arrives.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropActivity;
import net.daum.android.air.activity.register.EmailIdCheckActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.activity.view.NonEnterEditText;
import net.daum.android.air.activity.view.OuterScrollView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.voip20.AirVoipCallManager;

public class MyProfileEditActivity extends BaseActivity {

	private static final String TAG = MyProfileEditActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;

    private static final String FILTER = "mypeople";

	/**
	 * Holds the activity itself, so anonymous listeners and inner tasks can pass it as a Context
	 * or call finish on it.
	 */
	private MyProfileEditActivity mContext;

	private OuterScrollView mMainScrollView = null;
	private ImageView mUserPhoto = null;
	private FrameLayout mUserStatusLayout = null;
     private NonEnterEditText mUserStatusEdit = null;
	private TextView mUserStatusInfo = null;
	private LinearLayout mUserNameLayout = null;
	private ClearableEditText mUserNameEdit = null;
	private LinearLayout mUserEmailLayout = null;
	private TextView mUserEmail = null;
	private ClearableEditText mUserEmailEdit = null;
     private ImageView mUserEmailIDConn = null;
	private LinearLayout mUserBirthDayLayout = null;
	private TextView mUserBirthDayEdit = null;
	private ImageView mBirthDayDeleteButton = null;
	private View mUserBirthDayDeleteLine = null;
	private LinearLayout mUserBirthDayDeleteYearLayout = null;
	private CheckBox mHideBirthdayYearCheckBox = null;
	/**
	 * Pending birthday as "yyyy.MM.dd", for example "1990.03.07", or empty for no birthday;
	 * compared with the stored value to detect a change and sent as is on save.
	 */
	private String mBirthDay = "";
	private TextView mConfirmButton = null;
	private TextView mCancelButton = null;

	private AirPreferenceManager mPreferenceManager = null;

	/**
	 * Output path made before each launch of the crop editor; the rotated, cropped photo is
	 * written here when the editor returns.
	 */
	private String mCapturePhotoPath = null;
	/**
	 * Photo picked in this session and shown on screen; null until a new photo is applied.
	 * initViews resets it, and isModifiedProfile and SaveProfileTask treat a non-empty value as a
	 * photo change.
	 */
	private String mLastPhotoPath = null;

	private BroadcastReceiver mBroadcastReceiver;

	/**
	 * One listener shared by every showing of the birthday dialog; createBirthDayDialog arms its
	 * prepare flag each time the dialog is set up.
	 */
	private OnBirthDaySetListener mDateSetListener = new OnBirthDaySetListener();

     /**
      * Reuses the caller's intent so its data reaches PutMyProfilePhotoTask. The "flag" extra
      * makes onCreate fetch the profile and open the crop editor. FLAG_ACTIVITY_CLEAR_TOP removes
      * activities stacked above an existing instance of this screen.
      */
     public static void invokeActivityToChangeImage(Context context, Intent intent) {
    	
         // Callers may pass null; a fresh intent still carries the "flag" extra.
         if (intent == null) {
         	intent = new Intent();
         }
         
         intent.setClass(context, MyProfileEditActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         
         intent.putExtra("flag",true);
         
         context.startActivity(intent);		

	}
     public static void invokeActivity(Context context) {
         // The application context only builds the component; the caller's context starts the
         // activity.
         Intent intent = new Intent(context.getApplicationContext(), MyProfileEditActivity.class);
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
         context.startActivity(intent);		
     }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_myprofile_edit);
		setHeaderTitle(R.string.edit_my_profile, 1);

          // Keeps the keyboard hidden when the screen opens; it appears only when a row is tapped,
          // via showSoftInput.
          getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		mContext = this;

		mPreferenceManager = AirPreferenceManager.getInstance();

		// UI Elements
		mMainScrollView = (OuterScrollView) findViewById(R.id.settingScrollLayout);
		mUserPhoto = (ImageView) findViewById(R.id.myProfile_image);
		mUserStatusLayout = (FrameLayout) findViewById(R.id.myProfile_statusLayout);
          mUserStatusEdit = (NonEnterEditText) findViewById(R.id.myProfile_statusEdit);
          // The shared row click handler in initViews reads this tag to find which field to focus.
          mUserStatusLayout.setTag(mUserStatusEdit);
		mUserStatusInfo = (TextView) findViewById(R.id.myProfile_statusInfo);
		mUserNameLayout = (LinearLayout) findViewById(R.id.myProfile_nameLayout);
		mUserNameEdit = (ClearableEditText) findViewById(R.id.myProfile_nameEdit);
          // Caps the name at 30 characters.
          mUserNameEdit.setMaxLength(30);
          mUserNameLayout.setTag(mUserNameEdit);
          mUserBirthDayLayout = (LinearLayout) findViewById(R.id.myProfile_birthDayLayout);
          mUserBirthDayEdit = (TextView) findViewById(R.id.myProfile_birthDayEdit);
          mBirthDayDeleteButton = (ImageView) findViewById(R.id.myProfile_birthDay_Delete);
          mUserBirthDayDeleteLine = findViewById(R.id.myProfile_birthDayDeleteYearLine);
          mUserBirthDayDeleteYearLayout = (LinearLayout) findViewById(R.id.myProfile_birthDayDeleteYearLayout);
          mHideBirthdayYearCheckBox = (CheckBox) findViewById(R.id.myProfile_hideBirthdayYearCheckBox);
          
          mUserEmailLayout = (LinearLayout) findViewById(R.id.myProfile_emailLayout);
          mUserEmail = (TextView) findViewById(R.id.myProfile_email);
          mUserEmailEdit = (ClearableEditText) findViewById(R.id.myProfile_emailEdit);
          mUserEmailLayout.setTag(mUserEmailEdit);
          mUserEmailIDConn = (ImageView) findViewById(R.id.myProfile_emailID_Conn);

		mConfirmButton = findViewByIdWithTextColorState(R.id.okButton
				, R.drawable.theme_common_blue_button_font_color
				, R.drawable.theme_common_blue_button_bg);
		mCancelButton = findViewByIdWithTextColorState(R.id.cancelButton
				, R.drawable.theme_common_gray_button_font_color
				, R.drawable.theme_common_gray_button_bg);

		mConfirmButton = (TextView)findViewById(R.id.okButton);
		mConfirmButton.setText(R.string.button_save);

		mCancelButton = (TextView)findViewById(R.id.cancelButton);
		mCancelButton.setText(R.string.button_cancel);

		// Must run after every view lookup above, because it fills these views and attaches their
		// listeners.
		initViews();

          // Registered here and released in onDestroy, so the profile-changed receiver lives as
          // long as the activity.
          useReceivers(true);

		Intent intent = getIntent();
		boolean bSetProfileImage = intent.getBooleanExtra("flag", false);

          // Only for the change-image entry: GetMyProfileTask refreshes the stored profile from
          // the server, and PutMyProfilePhotoTask extracts the image named by the launching intent
          // and opens the crop editor.
          if (bSetProfileImage) {
         	new GetMyProfileTask().execute();
              new PutMyProfilePhotoTask().execute(intent);
          }
          
	}

	@Override
	protected void onResume() {
		// Runs on every resume, so an email ID registered in EmailIdCheckActivity shows up when
		// the user returns.
		refreshEmailID();
		super.onResume();
	}
	
     @Override
     protected void onDestroy() {
         useReceivers(false);
         super.onDestroy();
     }

	@Override
	public void onBackPressed() {
		// Back goes through the cancel button, so unsaved edits bring up the confirmation popup
		// instead of closing at once.
		mCancelButton.performClick();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Both paths survive recreation while the camera or crop editor is in front, so the
		// request 42 branch of onActivityResult can still find and clean up the files.
		outState.putString("mCapturePhotoPath", mCapturePhotoPath);
		outState.putString("mLastPhotoPath", mLastPhotoPath);		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCapturePhotoPath = savedInstanceState.getString("mCapturePhotoPath");
		mLastPhotoPath = savedInstanceState.getString("mLastPhotoPath");		
	}
	
	/**
	 * Runs from onCreate and again when MY_PROFILE_CHANGED arrives while the screen is not
	 * finishing. Each call reloads the values from preferences, clears the pending photo and
	 * attaches the listeners.
	 */
	private void initViews() {

          // Shows the hide-year row and its divider only while birthday text is present. It is
          // attached before setCurrentEditableValues, so the first fill already sets their
          // visibility.
          mUserBirthDayEdit.addTextChangedListener(new TextWatcher() {
              @Override
              public void onTextChanged(CharSequence s, int start, int before, int count) {
              }
              
              @Override
              public void beforeTextChanged(CharSequence s, int start, int count, int after) {
              }
              
              @Override
              public void afterTextChanged(Editable s) {
              	
                  mUserBirthDayDeleteYearLayout.setVisibility(!ValidationUtils.isEmpty(s) ? View.VISIBLE : View.GONE);                
                  mUserBirthDayDeleteLine.setVisibility(ValidationUtils.isEmpty(s) ? View.GONE : View.VISIBLE);
              }
          });
          
		// Fills the fields before the status watcher is attached, so that setText does not update
		// the counter; the counter is set by hand further down.
		setCurrentEditableValues();
		
		// Dropping the pending photo means isModifiedProfile and SaveProfileTask see no photo
		// change until a new one is picked.
		mLastPhotoPath = null;		

		// Shared by the status, name and email rows: shows the cursors and, only when the row's
		// tag is a ClearableEditText, focuses it and opens the keyboard.
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
		          setEditCursorVisible(true);
			    Object tag = v.getTag();
			    if(tag != null && tag instanceof ClearableEditText) {
				      showSoftInput((ClearableEditText)v.getTag());
			    }       
			}
		};

		// When domestic functions are off, touches on the email field are consumed (true), so it
		// cannot be edited; on finger lift it opens EmailIdCheckActivity if no email ID is stored.
		// Any other touch shows the cursors and returns false so the field handles it as usual.
		View.OnTouchListener touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
			    if (!AirLocaleManager.getInstance().isDomesticFunctionEnabled() && v == mUserEmailEdit.getEditText()) {
	                  if (event.getAction() == MotionEvent.ACTION_UP) {
	                      if(mPreferenceManager.getEmailId() == null) {
	                          Intent intent = new Intent(mContext, EmailIdCheckActivity.class);
	                          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	                          startActivity(intent);
	                      }
	                  }
			        return true;
			    }
                  setEditCursorVisible(true);
                  return false;
			}
		};

		// Shows the stored photo as a square scaled by device density from 150, only if a path is
		// stored and the SD card is usable; a failed decode keeps the layout's default image.
		String filePath = mPreferenceManager.getProfilePhotoFilePath();
		if (!ValidationUtils.isEmpty(filePath) && ValidationUtils.canUseSdcard()) {
			int size = PhotoUtils.computeImageSizeByDeviceDensity(mContext, 150);
			Bitmap photo = PhotoUtils.resizePhoto(mContext, filePath, size, size);
			if (photo != null) {
                  mUserPhoto.setImageBitmap(photo);
			}
		}

		mUserPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			    // The SD card check comes first; a stored photo count of 5000 or more shows a
			    // limit message, otherwise the photo source menu opens.
			    int profile_photo_limit = 5000;
			    if(!ValidationUtils.canUseSdcard()) {
                     showMessage(R.string.error_title_sdcard_is_not_mounted, 
                                 R.string.error_message_sdcard_is_not_mounted);
			    }else if (mPreferenceManager.getProfilePhotoCount()>= profile_photo_limit){
                      showMessage(getResources().getString(R.string.error_title_noti), 
                                    getResources().getString(R.string.error_message_profile_photo_count_limit, profile_photo_limit));
			    }else{
				    // 컨텐스트 메뉴 사용.
				    onCreateCustomContextMenu();
			    }
			}
		});

		mUserStatusEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    // Keyboard Next moves on by clicking the name field. A raw Enter key is
                    // consumed so no line break is typed; anything else returns false for default
                    // handling.
                    if(actionId == EditorInfo.IME_ACTION_NEXT) {
                        mUserNameEdit.performClick();
                    } else if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
                        return true;
                    }
                    return false;
                }
            });
		mMainScrollView.setChildId(R.id.myProfile_statusEdit);
		mUserStatusEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Counter shown as "length/40", for example 12 characters gives "12/40"; the 40 is
				// only shown here and enforces no limit.
				mUserStatusInfo.setText(String.format("%d/%d", s.length(), 40));				
			}
		});
		// Sets the counter by hand because the text was filled before the watcher was attached.
		mUserStatusInfo.setText(String.format("%d/%d", mUserStatusEdit.getText().length(), 40));
		mUserStatusLayout.setOnClickListener(onClickListener);
		mUserStatusEdit.setOnTouchListener(touchListener);
		// 커서는 항상 맨 뒤에
		mUserStatusEdit.setSelection(mUserStatusEdit.getText().length());

          mUserNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                  if (actionId == EditorInfo.IME_ACTION_NEXT) {
                      // Next on the name field opens the birthday picker by clicking the birthday
                      // text.
                      mUserBirthDayEdit.performClick();
                  } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                      return true;
                  }
                  return false;
              }
          });
          
		mUserNameLayout.setOnClickListener(onClickListener);
		mUserNameEdit.setOnTouchListener(touchListener);
		// 커서는 항상 맨 뒤에
     	mUserNameEdit.setSelection(mUserNameEdit.getText().length());
     	mUserNameEdit.getClearIcon().setImageResource(R.drawable.my_profile_btn_txt_delete);
     	
          // 사용자 생일
          mUserBirthDayLayout.setOnClickListener(new
                  View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // showDialog(0) creates the dialog once through onCreateDialog; onPrepareDialog
                  // runs on every showing and loads the current mBirthDay into it. Cursors are
                  // hidden while the picker is up.
                  showDialog(0);
                  setEditCursorVisible(false);
              }
          });
          mUserBirthDayEdit.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                 showDialog(0);
                 setEditCursorVisible(false);
              }
          });

          mBirthDayDeleteButton.setOnClickListener(new View.OnClickListener() {
              @Override
              public void onClick(View v) {
                  // Clears the pending birthday and unchecks hide-year. If the box was checked,
                  // its listener also redraws the text; the direct setBirthdayText call below
                  // empties it in either case.
                  mBirthDay = "";
                  mBirthDayDeleteButton.setVisibility(View.GONE);
                  mHideBirthdayYearCheckBox.setChecked(false);
                  setBirthdayText(mBirthDay, mHideBirthdayYearCheckBox.isChecked());
              }
          });
          
          mHideBirthdayYearCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// If no pending birthday is set but text is shown and the older seconds field is
				// stored, the text came from that field, so it is redrawn from it; otherwise it is
				// redrawn from mBirthDay.
				String oldBirthDay = mPreferenceManager.getBirthDay();
				if (ValidationUtils.isEmpty(mBirthDay) && mUserBirthDayEdit.getText().length() > 0
						&& !ValidationUtils.isEmpty(oldBirthDay)) {
					setBirthdayTextFromSeconds(oldBirthDay, isChecked);
				} else {
					setBirthdayText(mBirthDay, isChecked);
				}
			}
  		});
          
          // Loaded after the checkbox listener is attached, so the setChecked call below redraws
          // with this value if the stored hide-year state differs.
          mBirthDay = mPreferenceManager.getBirthDayYyyyMmDd();
          if (mUserBirthDayEdit.getText().length() > 0) {
        	  mBirthDayDeleteButton.setVisibility(View.VISIBLE);          
          }
          mHideBirthdayYearCheckBox.setChecked(mPreferenceManager.getHideBirthdayYear());
          
          mUserEmailEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                  // Email is the last field, so Next and Enter are both consumed and the keyboard
                  // action does nothing.
                  if (actionId == EditorInfo.IME_ACTION_NEXT) {
                      return true;
                  } else if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                      return true;
                  }
                  return false;
              }
          });
          
          // 사용자 이메일
          mUserEmailLayout.setOnClickListener(onClickListener);
          // With domestic functions on, the email field is editable and uses the shared touch
          // handler. Otherwise the row's click opens EmailIdCheckActivity when no email ID is
          // stored, replacing the shared click handler, and the touch handler blocks typing.
          if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
			mUserEmailEdit.setOnTouchListener(touchListener);
			
			// 커서는 항상 맨 뒤에
			mUserEmailEdit.setSelection(mUserEmailEdit.getText().length());
			mUserEmailEdit.getClearIcon().setImageResource(R.drawable.my_profile_btn_txt_delete);	          		
          }
          else {
              mUserEmailLayout.setOnClickListener(new View.OnClickListener() {
                  @Override
                  public void onClick(View v) {
                      if(mPreferenceManager.getEmailId() == null) {
                          Intent intent = new Intent(mContext, EmailIdCheckActivity.class);
                          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                          startActivity(intent);
                      }
                  }
              });
              mUserEmailEdit.setOnTouchListener(touchListener);
          }
          
		mConfirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 이름이 없을 경우
				if (ValidationUtils.isBlank(mUserNameEdit.getText().toString())) {
					// A blank name blocks the save. Email is checked only with domestic functions
					// on and only when not empty, so an empty email is allowed and clears the
					// stored one.
					mUserNameEdit.requestFocus();
					AirToastManager.showToastMessageCustom(R.string.error_message_name_insert, Toast.LENGTH_SHORT);
				} else if (AirLocaleManager.getInstance().isDomesticFunctionEnabled() && 
						!ValidationUtils.isEmpty(mUserEmailEdit.getText().toString()) && 
						!ValidationUtils.isEmailAddress(mUserEmailEdit.getText().toString())) {
					mUserEmailEdit.requestFocus();
					AirToastManager.showToastMessageCustom(R.string.error_invalid_email_address, Toast.LENGTH_SHORT);
				} else if (mSaveProfileTask == null) {
					mSaveProfileTask = new SaveProfileTask();
					mSaveProfileTask.execute();
				}
			}
		});

		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Unsaved changes open MessagePopup with button type 2 under request 901; the
				// request 901 branch of onActivityResult finishes only on RESULT_OK.
				if(isModifiedProfile()) {
                      Intent intent = new Intent(MyProfileEditActivity.this, MessagePopup.class);
                      intent.putExtra("message_popup_message", getResources().getString(R.string.confirm_cancel_profile_edit));
                      intent.putExtra("message_popup_buttontype", 2);
                      startActivityForResult(intent, 901);
				}
				else {
				    finish(); 
				}
			}
		});
	}
    /**
     * Expects "yyyy.MM.dd" with three parts. Splitting on an escaped dot gives "1990.03.07" →
     * ["1990","03","07"]; the full format uses all three parts and the hide-year format uses month
     * and day.
     */
    private void setBirthdayText(String birthDay, boolean isHideYear) {
  	  if(ValidationUtils.isEmpty(birthDay)) {
  		  mUserBirthDayEdit.setText("");
  	  } else {
		  String[] birthday = birthDay.split("\\.");
		  String formatedBirthDay = "";
			if(!isHideYear){
			    formatedBirthDay = mContext.getResources().getString(R.string.birthday_date_format,
					    birthday[0],birthday[1],birthday[2]);
			}else{
			    formatedBirthDay = mContext.getResources().getString(R.string.birthday_date_format_hide_year,
					    birthday[1],birthday[2]);
			}
			
			mUserBirthDayEdit.setText(formatedBirthDay);
  	  }
    }
	/**
	 * True if any field differs from its stored value. The photo counts only when a new one is
	 * pending, email only with domestic functions on, and the birthday is compared in its
	 * "yyyy.MM.dd" form.
	 */
	private boolean isModifiedProfile() {
		return !ValidationUtils.isSame(mPreferenceManager.getStatus(), mUserStatusEdit.getText().toString()) ||
				   !ValidationUtils.isSame(mPreferenceManager.getName(), mUserNameEdit.getText().toString()) ||
				   (!ValidationUtils.isEmpty(mLastPhotoPath) && 
				    !ValidationUtils.isSame(mPreferenceManager.getProfilePhotoFilePath(), mLastPhotoPath)) ||
				   (AirLocaleManager.getInstance().isDomesticFunctionEnabled() && 
					!ValidationUtils.isSame(mPreferenceManager.getEmail(), mUserEmailEdit.getText().toString())) ||
					!ValidationUtils.isSame(mPreferenceManager.getBirthDayYyyyMmDd(), mBirthDay) ||
					mHideBirthdayYearCheckBox.isChecked() != mPreferenceManager.getHideBirthdayYear();
	}

	private void setCurrentEditableValues() {
		mUserStatusEdit.setText(mPreferenceManager.getStatus());

		if(ValidationUtils.isEmpty(mPreferenceManager.getName())) {
			// An empty stored name falls back to the stored account ID.
			mUserNameEdit.setText(mPreferenceManager.getDaumId());
		}else {
			mUserNameEdit.setText(mPreferenceManager.getName());
		}

		if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
			mUserEmailEdit.setText(mPreferenceManager.getEmail());
		}
		else {
			// Without domestic functions, only the hint is set: the stored email ID in light blue
			// with the connect icon hidden, or a prompt with the icon shown.
			mUserEmail.setText(mContext.getResources().getString(R.string.email_id));
			if (mPreferenceManager.getEmailId() != null) {
				mUserEmailEdit.setHint(mPreferenceManager.getEmailId());
				mUserEmailEdit.getEditText().setHintTextColor(mContext.getResources().getColor(R.color.light_blue));
				mUserEmailEdit.setTextClearIconVisible(false);
				mUserEmailIDConn.setVisibility(View.GONE);
			}
			else {
				mUserEmailEdit.getEditText().setSingleLine(false);
				mUserEmailEdit.setHint(mContext.getResources().getString(R.string.profile_edit_emailID));
				mUserEmailEdit.setTextClearIconVisible(false);		
				mUserEmailIDConn.setVisibility(View.VISIBLE);
			}
		}

		//생일 적용
		if(!ValidationUtils.isEmpty(mPreferenceManager.getBirthDayYyyyMmDd())) {
			// The "yyyy.MM.dd" field comes first; the older seconds field is used only when it is
			// empty.
			setBirthdayText(mPreferenceManager.getBirthDayYyyyMmDd(), mPreferenceManager.getHideBirthdayYear());
		} else if(!ValidationUtils.isEmpty(mPreferenceManager.getBirthDay())) {
			setBirthdayTextFromSeconds(mPreferenceManager.getBirthDay(), mPreferenceManager.getHideBirthdayYear());
		} else {
			mUserBirthDayEdit.setText("");
		}
		// The checkbox is synced last; on later initViews calls its listener is already attached
		// and redraws the text.
		mHideBirthdayYearCheckBox.setChecked(mPreferenceManager.getHideBirthdayYear());
	}

	/**
	 * Shows a birthday from the older seconds field.
	 */
	private void setBirthdayTextFromSeconds(String birthDaySeconds, boolean isHideYear) {
		// string to long
		long birthDayLong = Long.valueOf(birthDaySeconds);
		// The stored string is whole seconds; Long.valueOf throws on non-numeric text, and
		// multiplying by 1000 gives milliseconds, so "0" is the epoch.
		Date date = new Date();
		// sec to millis
		date.setTime(birthDayLong * 1000);
		// date format
		String birthDayString = DateTimeUtils.convertDateToString(date, mContext.getResources().getString(R.string.yyyy_mm_dd_format));
		
		// substring(5) drops the first five characters, a four-digit year and one separator if the
		// format starts that way, so "1990.03.07" becomes "03.07".
		if(isHideYear) {
			mUserBirthDayEdit.setText(birthDayString.substring(5));
		} else {
			mUserBirthDayEdit.setText(birthDayString);
		}
	}
	
	/**
	 * Repeats the hint logic from setCurrentEditableValues for the email ID row; with domestic
	 * functions on it does nothing.
	 */
	private void refreshEmailID() {
		if(!AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
			mUserEmail.setText(mContext.getResources().getString(R.string.email_id));
			if (mPreferenceManager.getEmailId() != null) {
				mUserEmailEdit.getEditText().setSingleLine(false);
				mUserEmailEdit.setHint(mPreferenceManager.getEmailId());
				mUserEmailEdit.getEditText().setHintTextColor(mContext.getResources().getColor(R.color.light_blue));
				mUserEmailEdit.setTextClearIconVisible(false);
				mUserEmailIDConn.setVisibility(View.GONE);				
			}
			else {
				mUserEmailEdit.getEditText().setSingleLine(false);
				mUserEmailEdit.setHint(mContext.getResources().getString(R.string.profile_edit_emailID));
				mUserEmailEdit.setTextClearIconVisible(false);
				mUserEmailIDConn.setVisibility(View.VISIBLE);				
			}
		}
	}
	
	/**
	 * The email cursor is included only with domestic functions on, the one mode where that field
	 * takes input.
	 */
	private void setEditCursorVisible(boolean visible) {
        mUserNameEdit.setCursorVisible(visible);
        mUserStatusEdit.setCursorVisible(visible);
        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            mUserEmailEdit.setCursorVisible(visible);
        }
	}
	/**
	 * Returns whether a path was set; the path is nulled after deletion, so a second call is a
	 * no-op.
	 */
	private boolean deleteCapturePhotoFile() {
		if (!ValidationUtils.isEmpty(mCapturePhotoPath)) {
			FileUtils.deleteFile(mCapturePhotoPath);
			mCapturePhotoPath = null;
			return true;
		}
		return false;
	}

	/**
	 * Same contract as deleteCapturePhotoFile, for the pending photo that is shown.
	 */
	private boolean deleteTemporaryPhotoFile() {
		if (!ValidationUtils.isEmpty(mLastPhotoPath)) {
			FileUtils.deleteFile(mLastPhotoPath);
			mLastPhotoPath = null;
			return true;
		}
		return false;
	}

	/**
	 * Shows the menu for choosing the profile photo source.
	 */
	public void onCreateCustomContextMenu() {
		// Item IDs 60 (take picture) and 61 (pick picture) come back through request 30 to
		// onCustomContextItemSelected; the lists are copied to arrays for the intent extras.
		ArrayList<Integer> itemsId = new ArrayList<Integer>();
		ArrayList<String> itemsTitle = new ArrayList<String>();

		itemsId.add(60);
		itemsTitle.add(getResources().getString(R.string.settings_myprofile_take_picture));
		itemsId.add(61);
		itemsTitle.add(getResources().getString(R.string.settings_myprofile_pick_picture));


		int[] itemsIdInt = new int[itemsId.size()];
		String[] itemsTitleString = new String[itemsTitle.size()];
		for (int i = 0; i < itemsId.size(); i++) {
			itemsIdInt[i] = itemsId.get(i);
			itemsTitleString[i] = itemsTitle.get(i);
		}

		Intent intent = new Intent();
		intent.setClass(this, CustomContextMenu.class);
		// The position is echoed back in the result and passed on unchanged.
		intent.putExtra("context_menu_position", 0);
		intent.putExtra("context_menu_title", getResources().getString(R.string.settings_myprofile_picture));
		intent.putExtra("context_menu_item_id", itemsIdInt);
		intent.putExtra("context_menu_item_title", itemsTitleString);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 30);
	}

	/**
	 * Context Menu Item Select Event
	 */
	public void onCustomContextItemSelected(int itemId, int position) {
		// Each branch makes a fresh output path before opening the editor under request 42 with a
		// 1:1 crop. Taking a picture is refused while a voice call is connected with its UI
		// visible.
		switch (itemId) {
		case 60:
            if(AirVoipCallManager.getIsVoipConnectedWithUIVisible()){
                showMessage(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy);
            }else{
			    mCapturePhotoPath = FileUtils.generateImageFilePath();
			    ImageEditCropActivity.invokeActivityWithTakePicture(this, 42, 
					 getString(R.string.title_profile_image_editor), new float[]{1, 1}, mCapturePhotoPath);
            }
			break;
		case 61:
			mCapturePhotoPath = FileUtils.generateImageFilePath();
			ImageEditCropActivity.invokeActivityWithPickPicture(this, 42, 
				 getString(R.string.title_profile_image_editor), new float[]{1, 1}, mCapturePhotoPath);
			break;
		}
	}
	/**
	 * Focuses the field now and posts the keyboard request for its inner EditText 100 ms later.
	 */
	private void showSoftInput(final ClearableEditText view) {
		if (view != null) {
			view.requestFocus();
			view.postDelayed(new Runnable() {
				@Override
				public void run() {
					InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
					inputMethodManager.showSoftInput(view.getEditText(), 0);
				}
			}, 100);
		}
	}
     @Override
     protected void onActivityResult(int requestCode, int resultCode, Intent data) {
         // Request codes: 30 is the photo source menu, 42 the crop editor, 901 the cancel
         // confirmation.
         switch (requestCode) {
         case 30:
             if(resultCode == Activity.RESULT_OK) {
                 // Assumes data is present whenever the menu returns RESULT_OK.
                 int selectedId = data.getIntExtra("context_menu_selected_id", 0);
                 int position = data.getIntExtra("context_menu_position", 0);
                 onCustomContextItemSelected(selectedId, position);
             }
             break;             
         case 42:
             if(resultCode == Activity.RESULT_OK) {        
                 if(data != null) {	
                     AirMedia media = data.getParcelableExtra("MEDIA_FILE_LIST");
                     if(media != null) {
                         String filePath = mCapturePhotoPath;
                         // Writes a rotated, cropped copy of the editor's file to the capture
                         // path; a false return is reported as out of memory.
                         if(PhotoUtils.rotateImageFileToZero(mContext, media.getFilepath(), filePath,
                                 400, 0f, 100, media.getOriginFileUse(), media.getRotate(), media.getCropRange())) {

                             int size = PhotoUtils.computeImageSizeByDeviceDensity(mContext, 150);
                             // Decodes a preview; a null bitmap is also treated as out of memory.
                             Bitmap photo = PhotoUtils.resizePhoto(mContext, filePath, size, size);
                             if (photo != null) {
	                             // 현재 선택한 파일이 임시 파일이 아니면 임시파일 제거
	                             if(!filePath.equals(mLastPhotoPath)) {
	                                 // The previous pending photo is deleted before the new one
	                                 // replaces it, unless both are the same path.
	                                 deleteTemporaryPhotoFile();
	                             }

                                 mUserPhoto.setImageBitmap(photo);

	                             // From here on, the capture path and the pending path are equal,
	                             // so the cleanup below keeps this file.
	                             mLastPhotoPath = filePath;
                             } else {
	                            if(!filePath.equals(mLastPhotoPath)) {
	                                // A failed output file is removed unless it is the photo
	                                // already shown.
	                                FileUtils.deleteFile(filePath);
	                            }
	                            AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory, Toast.LENGTH_SHORT);
                             }
                         } else {
                             if(!filePath.equals(mLastPhotoPath)) {
                                 FileUtils.deleteFile(filePath);
                             }
                             AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory, Toast.LENGTH_SHORT);
                         }
                     }
                 }
             }
                 
             // 촬영한 파일 경로를 적용하지 않았을 경우 파일 삭제.
             if(mCapturePhotoPath != null && !mCapturePhotoPath.equals(mLastPhotoPath)) {
                 // Runs after every request 42 result, including cancel: a capture file that did
                 // not become the pending photo is deleted.
                 deleteCapturePhotoFile();
             }
             break;
		case 901:
			// Only the popup's OK discards edits and closes; any other result keeps editing.
			if(resultCode == Activity.RESULT_OK) {
				finish();
			}
			break;
         default:
             break;
         }
     }

	/**
	 * enableCancel and isCancel are shared by the dialog's key listener on the UI thread and
	 * doInBackground, both guarded by the progress dialog's lock. Back can cancel only during the
	 * photo upload; once the background thread clears enableCancel, the save runs to the end.
	 */
	private class SaveProfileTask extends AsyncTask<Void, Void, Boolean> {
		private ProgressDialog mProgressDialog;
		private boolean enableCancel = true;
		private boolean isCancel = false;

		/**
		 * Passed to the upload so a back press can stop the transfer.
		 */
		private TransmitCancelChecker uploadCancelChecker = new TransmitCancelChecker();

		@Override
		public void onPreExecute() {
			mProgressDialog 
					= beginBusy(R.string.saving_myprofile, new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							// Back is always consumed (true), so the dialog is not closed by
							// default handling; on key-up, if still cancelable, it stops the
							// upload, cancels the dialog and marks the task cancelled.
							if (keyCode == KeyEvent.KEYCODE_BACK) {

				                if(event.getAction() == KeyEvent.ACTION_UP) {
				                	synchronized (mProgressDialog) {
				                		if (enableCancel) {
				                			uploadCancelChecker.setCancelled(true);
				                			try {
				                				mProgressDialog.cancel();
											} catch (Exception e) {
											}
				                			isCancel = true;
				                		}
									}
				                }
								return true;
							}
							return false;
						}
					});
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Each network* value stays null when that field is unchanged and not sent; an empty
			// string asks the server to clear the field.
			boolean isResult = true;
			String networkStatusText = null;
			String networkNameText = null;
			String networkEmailText = null;
			String networkBirthDayText = null;
			String networkPhotoPath = null;
			
			// status
			String status = mPreferenceManager.getStatus();
			String editedStatus = mUserStatusEdit.getText().toString();
			if (!ValidationUtils.isSame(status, editedStatus)) {
				if (ValidationUtils.isEmpty(editedStatus)) {
					networkStatusText = "";
				} else {
					// Newlines become spaces and the ends are trimmed, so "hi\nthere " is sent as
					// "hi there".
					networkStatusText = editedStatus.replace("\n", " ").trim();
				}
			}

			// Name
			if(mPreferenceManager.getName() == null || !mPreferenceManager.getName().equals(mUserNameEdit.getText().toString())) {
				// Sent when no name is stored or the edit differs; an unchanged name stays null.
				networkNameText = mUserNameEdit.getText().toString();
			}

			// photo
			if (!ValidationUtils.isEmpty(mLastPhotoPath)) {
				// Uploaded only when a pending photo exists and differs from the stored path.
				String photoPath = mLastPhotoPath;
				 String filePath = mPreferenceManager.getProfilePhotoFilePath();
				 if(ValidationUtils.isEmpty(filePath) || !filePath.equals(photoPath)) {
		                networkPhotoPath = photoPath;
		            }
			}
			
			// email
			if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
				String email = mPreferenceManager.getEmail();
				String editedEmail = mUserEmailEdit.getText().toString();
				if (!ValidationUtils.isSame(email, editedEmail)) {
					if (ValidationUtils.isEmpty(editedEmail)) {
						networkEmailText = "";
					} else {
						networkEmailText = editedEmail;
					}
				}
			} else {
				// Without domestic functions, email is always sent as "", so the setMyProfile call
				// below always runs in that mode.
				networkEmailText = "";
			}
			
			
			String prevBirthday = mPreferenceManager.getBirthDayYyyyMmDd(); 
			if(!ValidationUtils.isSame(prevBirthday, mBirthDay)) {
				if(ValidationUtils.isEmpty(mBirthDay)) {
					// An empty pending birthday clears it on the server.
					networkBirthDayText = "";
				} else {
					networkBirthDayText = mBirthDay;
				}
			}
			
			
			// photo
			String mediaKey = null;
			if (!ValidationUtils.isEmpty(networkPhotoPath)) {
				try {
	                // The file name sent is the part after the last '/'; any exception leaves the
	                // key null.
	                mediaKey = MediaDao.uploadToMypeopleFarm(
							mPreferenceManager.getCookie(), 
							networkPhotoPath.substring(networkPhotoPath.lastIndexOf("/") + 1),
							"Y",
							"application/octet-stream",
							networkPhotoPath,
							null, 
							uploadCancelChecker);
				} catch (Exception e) {
				}
		// A missing media key ends the save at once, before status, profile info or hide-year are
		// sent.
		if(ValidationUtils.isEmpty(mediaKey)) {
			return false;
                }
			}

			// if cancelled, return
			synchronized (mProgressDialog) {
			    // disable cancel
			    enableCancel = false;
			    // After this block back can no longer cancel; a cancel made during the upload
			    // returns false, and onPostExecute then only clears the task reference.
			    if (isCancel) {
			        return false;
			    }
			}

			// setUserStatus
               if (networkStatusText != null) {
                   // Status has its own call; it is stored locally only on success, and a failure
                   // does not stop the later calls.
                   if(UserDao.setMyStatus(mPreferenceManager.getCookie(), networkStatusText)){
                       mPreferenceManager.setStatus(networkStatusText);
                   } else {
                       isResult = false;
                   }
               }
			
			// setProfileInfo
			if (networkNameText != null || mediaKey != null || networkEmailText != null || networkBirthDayText != null) {
				// Returns the profile photo count, and a negative value means failure; on success
				// each field that was sent is written to preferences.
				int photoCnt = UserDao.setMyProfile(mPreferenceManager.getCookie(), networkNameText, mediaKey, networkEmailText, networkBirthDayText);
				if (photoCnt >= 0) {
					mPreferenceManager.setProfilePhotoCount(photoCnt);
					if (networkNameText != null) {
	                		mPreferenceManager.setName(networkNameText);
					}
					if (networkPhotoPath != null) {
						mPreferenceManager.setProfilePhotoFilePath(networkPhotoPath);
					}
					if (networkEmailText != null) {
						mPreferenceManager.setEmail(networkEmailText);
					}
					if (networkBirthDayText != null) {
						mPreferenceManager.setBirthDayYyyyMmDd(networkBirthDayText);
					}
					if (mediaKey != null) {
						mPreferenceManager.setProfilePhotoMediaKey(mediaKey);
					}
				} else {
					isResult = false;
				}
			}
			
			// Hide-year is saved through the setting "f_hide_birth_yy" as "Y" or "N"; a return of
			// 0 means success.
			if(mHideBirthdayYearCheckBox.isChecked() != mPreferenceManager.getHideBirthdayYear()) {
				if(UserDao.saveSetting(mPreferenceManager.getCookie(), "f_hide_birth_yy",
						mHideBirthdayYearCheckBox.isChecked() ? "Y" : "N") == 0) {
					mPreferenceManager.setHideBirthdayYear(mHideBirthdayYearCheckBox.isChecked());
				} else {
					isResult = false;
				}
			}
			
               return isResult;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Not cancelled: ends the busy dialog, toasts success or failure and finishes whatever
			// the result. Cancelled: the dialog is already gone, and clearing the task lets the
			// user save again.
			if(!isCancel) { 
				endBusy();
				if(result) {
					AirToastManager.showToastMessageCustom(R.string.saved, Toast.LENGTH_SHORT);

					// The receiver in useReceivers re-runs initViews on this action unless the
					// screen is finishing.
					sendBroadcast(new Intent("net.daum.air.MY_PROFILE_CHANGED"));

				}else {
					AirToastManager.showToastMessageCustom(R.string.error_failed_set_profile_info_by_network, Toast.LENGTH_SHORT);
				}
				
	            mContext.finish();
			}else {
			    mSaveProfileTask = null;
			}
		}
	}

	private SaveProfileTask mSaveProfileTask;

	/**
	 * Refreshes the stored profile: returns false with no active network, otherwise fetches the
	 * profile and stores it through AuthDao.setMyProfileInfo; its result is not read.
	 */
	public class GetMyProfileTask extends AsyncTask<Void, Void, Boolean> {
	    @Override
	    protected Boolean doInBackground(Void... params) {
	        if(AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
	            return false;
	        }
	        AirUser airUser = UserDao.getMyProfile(mPreferenceManager.getCookie());	        
	        return airUser != null && AuthDao.setMyProfileInfo(airUser)? true : false; 
	    }
	}

	/**
	 * Resolves the launching intent to a media file name in the background, then opens the crop
	 * editor on the UI thread.
	 */
	public class PutMyProfilePhotoTask extends AsyncTask<Intent, Void, Boolean> {
		String originalPhotoPath = null;

		@Override
		protected Boolean doInBackground(Intent... params) {
			if (params[0] == null) {
				return false;
			}
			// take the media file name from the custom scheme intent
			Pair<Integer, Integer> type = AirCustomSchemeManager.getType(params[0]);
			// Only the scheme type pair (3, 10) is accepted; other intents leave originalPhotoPath
			// null.
			if (type.first == 3 && type.second == 10) {
				String fileName = AirCustomSchemeManager.parseUriToMediaFilename(params[0], 0, type);
				if (fileName  != null) {
					originalPhotoPath = fileName;
					return true;
				}
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean value) {
			// A found file opens the editor under request 42, so its result takes the same route
			// as a menu pick; otherwise a fault toast is shown.
			if (!ValidationUtils.isEmpty(originalPhotoPath)) {
				
				mCapturePhotoPath = FileUtils.generateImageFilePath();
				
				AirMedia media = new AirMedia(originalPhotoPath);

				ImageEditCropActivity.invokeActivity(MyProfileEditActivity.this, 
						42, media, getString(R.string.title_profile_image_editor), new float[]{1, 1});
			}
			else {
				AirToastManager.showToastMessageCustom(R.string.fault_data, Toast.LENGTH_LONG);
			}
		}
	}

	/**
	 * isPrepare is set each time the dialog is prepared and cleared by the first onDateSet, so at
	 * most one date is applied per preparation.
	 */
	private class OnBirthDaySetListener implements DatePickerDialog.OnDateSetListener {
		private boolean isPrepare = false;
		
		public boolean isPrepare() {
			return isPrepare;
		}

		public void setPrepare(boolean isPrepare) {
			this.isPrepare = isPrepare;
		}

		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			if(isPrepare) {
				isPrepare = false;
				Calendar c = Calendar.getInstance();
				int currentYear = c.get(Calendar.YEAR);
				int currentMonth = c.get(Calendar.MONTH);
				int currentDay = c.get(Calendar.DAY_OF_MONTH);

				// Future dates are rejected, comparing year, then 0-based month, then day with
				// today; a later month in the current year is refused.
				if(year > currentYear || (year == currentYear && monthOfYear > currentMonth) || (year == currentYear && monthOfYear == currentMonth && dayOfMonth > currentDay)) {
					showMessage(R.string.setting_birthday_error_title, R.string.setting_birthday_error_message);
				}
				else {
					// Month becomes 1-based and both parts are zero-padded: year 1990, monthOfYear
					// 2, day 7 gives "1990.03.07".
					String month = String.valueOf(monthOfYear + 1);
					if((monthOfYear + 1) >= 0 && (monthOfYear + 1) < 10) {
						month = "0" + (monthOfYear + 1);
					}
					String day = String.valueOf(dayOfMonth);
					if(dayOfMonth >= 0 && dayOfMonth < 10) {
						day = "0" + dayOfMonth;
					}
					mBirthDay = String.format("%s.%s.%s", year, month, day); 
					setBirthdayText(mBirthDay, mHideBirthdayYearCheckBox.isChecked());
					// Shown so the user can clear the date just chosen.
					mBirthDayDeleteButton.setVisibility(View.VISIBLE);
				}
			}
		}
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Runs on every showing of dialog 0, loading the current mBirthDay into the existing
		// dialog and arming the listener again.
		switch (id) {
		case 0:
			if(dialog != null) {
				createBirthDayDialog(dialog);
			}
			break;
		}
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case 0:
			// Creates the dialog once; later showings are updated by onPrepareDialog.
			dialog = createBirthDayDialog(null);
			break;
		}
		return dialog;
	}

	/**
	 * Starts from today, or from mBirthDay parsed into year, 0-based month and day: "1990.03.07" →
	 * {1990, 2, 7}. With an existing dialog it updates that dialog's date and returns null, which
	 * onPrepareDialog ignores; otherwise it returns a new dialog.
	 */
	private Dialog createBirthDayDialog(Dialog toDialog) {
		final Calendar c = Calendar.getInstance();

		int birthday[] = new int[]{c.get(Calendar.YEAR),c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)};
		if(!ValidationUtils.isEmpty(mBirthDay)) {
			String[] currentBirthDay = mBirthDay.split("\\.");
			int count = 0;
			for(String day : currentBirthDay) {
				// Expects exactly three numeric parts, in year, month, day order; only the second
				// part is shifted to 0-based.
				birthday[count] = Integer.valueOf(day);
				if(count == 1) {
					birthday[count] = birthday[count] -1;
				}
				count++;
			}
		}
		
		DatePickerDialog dialog = null;
		// Armed before the dialog is shown, so the next date choice is applied.
		mDateSetListener.setPrepare(true);
		if(toDialog != null) {
			((DatePickerDialog)toDialog).updateDate(birthday[0], birthday[1], birthday[2]);
		}
		else {
			dialog = new DatePickerDialog(this, mDateSetListener, birthday[0], birthday[1], birthday[2]);
		}
		return dialog;
	}
	
    /**
     * true creates and registers the MY_PROFILE_CHANGED receiver, which reloads the fields through
     * initViews; false unregisters it if one was created.
     */
    private void useReceivers(boolean use) {

        if (use) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                	// Skipped once the screen is finishing, so a closing screen does not reload
                	// its views.
                	if(intent.getAction().equals("net.daum.air.MY_PROFILE_CHANGED") && !MyProfileEditActivity.this.isFinishing()) {
                		initViews();
                	}
                }
            };

            IntentFilter fi = new IntentFilter("net.daum.air.MY_PROFILE_CHANGED");

            registerReceiver(mBroadcastReceiver, fi);

        } else {
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
            }
        }
    }
    
}
