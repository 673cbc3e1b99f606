/*
 * Collects a user's profile during sign-up: a name plus an optional photo, or as an alternative,
 * the name, user id and access token of a Facebook account. onCreate sets a failure result as the
 * default and may first open a warning popup, which can send the user to a login page instead. The
 * photo path runs from a custom menu to an image crop editor, then to a thumbnail, with
 * mCapturePhotoPath holding the file being produced and mLastPhotoPath the accepted one. The OK
 * button runs RegistProfileTask, and Facebook session changes arrive through UiLifecycleHelper
 * into onSessionStateChange and makeMeRequest. Both ways end in finishWithShowInviteActivity, and
 * each guards against running twice through mRegistProfileTask or mFacebookRequesting.
 */
package net.daum.android.air.activity.register;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.facebook.FacebookRequestError;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.WebViewActivity;
import net.daum.android.air.activity.friends.facebook.widget.LoginButton;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.voip20.AirVoipCallManager;

/**
 * Handles the OK and edit-photo clicks itself in onClick; the photo view and the skip button get
 * their own anonymous listeners.
 */
public class ProfileRegistActivity extends BaseActivity implements View.OnClickListener {
	private static final String TAG = ProfileRegistActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;

	private Button mRegistButton;
	private LoginButton mFacebookLoginButton;
	private Button mFacebookLoginSkipButton;
	/**
	 * Non-null while a registration is running or after it succeeded; onClick starts a task only
	 * when this is null, and onPostExecute resets it on failure so the user can retry.
	 */
	private RegistProfileTask mRegistProfileTask;	
	/**
	 * Intent extras from the caller, read for "key", "dummy", "status", "pnExist" and "fbExist";
	 * onCreate uses it without a null check, so the launching intent must carry extras.
	 */
	private Bundle mBundle;
	private ImageView mUserPhoto = null;
	private ClearableEditText mUserNameEdit = null;
	private AirPreferenceManager mPreferenceManager = null;
	/**
	 * Target file created for a photo being taken or picked; after the edit result it is deleted
	 * unless it became the accepted photo.
	 */
	private String mCapturePhotoPath = null;
	/**
	 * Photo currently shown and sent at registration; null when no photo is set.
	 */
	private String mLastPhotoPath = null;
	
	/**
	 * Session callbacks change nothing while this is false, so layout changes and user requests
	 * happen only while the screen is in the foreground.
	 */
	private boolean mIsResumed = false;
	/**
	 * Set in onResume when no session is open, so a session opened later by the login button
	 * fetches the user at once; a session already open on resume waits for the skip button
	 * instead.
	 */
	private boolean mFacebookLoginStep = false;
	/**
	 * Keeps makeMeRequest from overlapping itself; cleared when the user could not be read or the
	 * Facebook registration failed.
	 */
	private boolean mFacebookRequesting = false;
		
	/**
	 * Request code of the publish-permission dialog; its result reaches uiHelper through
	 * onActivityResult.
	 */
	private static final int REAUTH_ACTIVITY_CODE = 100;
	private static final String PENDING_ANNOUNCE_KEY = "pendingAnnounce";
	private static final Uri M_FACEBOOK_URL = Uri.parse("http://m.facebook.com");
	private static final List<String> PERMISSIONS = Arrays.asList("publish_actions");

	/**
	 * Kept across recreation through the instance state bundle under PENDING_ANNOUNCE_KEY.
	 */
	private boolean mPendingAnnounce;
	private UiLifecycleHelper uiHelper;
	private GraphUser mFacebookUser;

	/**
	 * Sends every session state change into onSessionStateChange.
	 */
	private Session.StatusCallback callback = new Session.StatusCallback() {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			onSessionStateChange(session, state, exception);
		}
	};

	private static final String FILTER = "mypeople";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The helper is created and told of onCreate first, because onResume, onPause, onDestroy,
		// onSaveInstanceState and onActivityResult all forward to it.
		uiHelper = new UiLifecycleHelper(this, callback);
		uiHelper.onCreate(savedInstanceState);

		setContentView(R.layout.profile_regist_activity);
		
		setHeaderTitle(R.string.title_input_profile, 1);
		
		// Failure is the default result, so leaving the screen reports AUTHENTICATION_FAIL; only
		// the success paths overwrite it.
		setResult(C.ActivityResult.AUTHENTICATION_FAIL);

		// 키패드를 숨긴 상태로 시작한다.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		mBundle = getIntent().getExtras();
		mPreferenceManager = AirPreferenceManager.getInstance();

		initViews();

		// Only the pending flag is read here; the photo paths come back in onRestoreInstanceState.
		if(savedInstanceState != null) {
			mPendingAnnounce = savedInstanceState.getBoolean(PENDING_ANNOUNCE_KEY, false); 
		}
			
		// A non-null "status" extra means phone authentication just succeeded, and that is
		// reported once to the client log.
		String status = mBundle.getString("status");
		if(status != null) {
		    sendLoginClientLog();
        }

		// pn 등록 또는 fb 등록 가능 상태이면 안내 팝업을 보여준다.
		if(mBundle.getBoolean("pnExist") || mBundle.getBoolean("fbExist")) {
			// Request 90: RESULT_OK opens the login page, and result 2 is passed on to the caller
			// before finishing.
			Intent intent = new Intent(ProfileRegistActivity.this, DaumIdLoginWarningPopup.class);
			intent.putExtra("key", mBundle.getString("key"));
			intent.putExtra("pnExist", mBundle.getBoolean("pnExist"));
			intent.putExtra("fbExist", mBundle.getBoolean("fbExist"));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			ProfileRegistActivity.this.startActivityForResult(intent, 90);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The photo paths are saved so a recreated activity can still reuse or delete the files
		// after coming back from the camera or editor.
		outState.putString("mCapturePhotoPath", mCapturePhotoPath);
		outState.putString("mLastPhotoPath", mLastPhotoPath);
		outState.putBoolean(PENDING_ANNOUNCE_KEY, mPendingAnnounce);
	    uiHelper.onSaveInstanceState(outState);
	}
	
	@Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
    	super.onRestoreInstanceState(savedInstanceState);
    	
		mCapturePhotoPath = savedInstanceState.getString("mCapturePhotoPath");
		mLastPhotoPath = savedInstanceState.getString("mLastPhotoPath");
    }

	@Override
	protected void onResume() {
	    super.onResume();

	    uiHelper.onResume();
	    mIsResumed = true;
	    
	    // The layout follows the current session: an open one shows the skip button, and a closed
	    // one shows the login button and arms mFacebookLoginStep.
	    Session session = Session.getActiveSession();
        if (session != null && session.isOpened()) {
        	onSessionLayout(true);
		} else {
			mFacebookLoginStep = true;
            onSessionLayout(false);
		}
	}

	@Override
	protected void onPause() {
	    // Runs before super.onPause while mUserNameEdit still has its window token.
	    hideSoftInput();

	    super.onPause();
	    uiHelper.onPause();
	    mIsResumed = false;
	}

	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    uiHelper.onDestroy();
	  }
	
	/**
	 * IME 키보드를 감춘다.
	 */
	private void hideSoftInput() {
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		if (mUserNameEdit != null) {
			imm.hideSoftInputFromWindow(mUserNameEdit.getWindowToken(), 0);
		}
	}	
	
	/**
	 * Posts the stored phone number to the client-log URL; every exception is swallowed and the
	 * result is always true, so logging never affects registration.
	 */
	private void sendLoginClientLog() {
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected void onPreExecute() {
            }
            @Override
            protected Boolean doInBackground(Void... params) {
                StringBuffer contentParam = new StringBuffer();
                contentParam.append("android, Pn=").append(mPreferenceManager.getPn());
                
                try {
                    AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CLIENT_LOG, "POST");
                    httpClient.setParameter("subject", "Phone Auth Success");
                    httpClient.setParameter("content", contentParam.toString());
                    httpClient.request();
                } catch (Exception e) {
                    // if error occurred just ignore
                }
                return true;
            }
            @Override
            protected void onPostExecute(Boolean value) {
            }
        }.execute();
    }
	
	/**
	 * 화면 구성 요소를 초기화한다.
	 */
	private void initViews() {
		// Must run before anything reads the view fields; onResume and the text watcher both use
		// them.
		mUserPhoto = (ImageView) findViewById(R.id.photoField);
		
		mUserNameEdit = (ClearableEditText) findViewById(R.id.myProfile_nameEdit);
        mUserNameEdit.setMaxLength(30);
		mUserNameEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				
				// 이름 입력 여부에 따라 등록 버튼을 enable/disable처리
				String str = s.toString();				
				// Enables OK only for non-empty text; onClick still rejects names that are only
				// whitespace.
				if(str != null && str.length() > 0) {
					mRegistButton.setEnabled(true);
				} else {
					mRegistButton.setEnabled(false);
				}
			}
		});
		
		findViewById(R.id.edit_photo).setOnClickListener(this);

		mRegistButton = (Button) findViewById(R.id.okButton);
		mRegistButton.setOnClickListener(this);
		// Disabled at first because the name field starts empty.
		mRegistButton.setEnabled(false);

		mUserPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Both photo entry points open the same menu, but only this one first checks that
				// the SD card can be used.
				if(ValidationUtils.canUseSdcard() == false) {
		            showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
				} else {
			        onCreateCustomContextMenuMenu();
				}
			}
		});
		
		// Places the cursor after any existing text.
		mUserNameEdit.setSelection(mUserNameEdit.getText().length());
		
		mFacebookLoginButton = (LoginButton) findViewById(R.id.Facebook_login_button);
		mFacebookLoginButton.setBackgroundResource(R.drawable.layerlist_facebook_button_bg);
		
		mFacebookLoginSkipButton = (Button) findViewById(R.id.Facebook_login_skip_button);
		// Shown only while a session is open; it registers with that session's user, and with a
		// closed session a tap does nothing.
		mFacebookLoginSkipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Session session = Session.getActiveSession();
				if (session != null && session.isOpened()) {
					makeMeRequest(session);
				}
			}
		});
	}

	/**
	 * Returns true only when a path was set; the field is cleared after deleting so the same file
	 * is not deleted twice.
	 */
	private boolean deleteCapturePhotoFile() {
		if(ValidationUtils.isEmpty(mCapturePhotoPath) == false) {
			
			FileUtils.deleteFile(mCapturePhotoPath);
			mCapturePhotoPath = null;
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Same as the capture cleanup, but for the accepted photo; clearing it means no photo is sent
	 * at registration.
	 */
	private boolean deleteTemporaryPhotoFile() {
		if(ValidationUtils.isEmpty(mLastPhotoPath) == false) {
			FileUtils.deleteFile(mLastPhotoPath);
			mLastPhotoPath = null;

			return true;
		}
		
		return false;
	}
	
	/**
	 * Builds matching id and title lists: 60 take, 61 pick, and 62 delete only when a photo is
	 * set. With a photo the ids are {60,61,62}, without one {60,61}. The choice returns through
	 * request 30.
	 */
	public void onCreateCustomContextMenuMenu() {
		ArrayList<Integer> itemsId = new ArrayList<Integer>();
		ArrayList<String> itemsTitle = new ArrayList<String>();
		itemsId.add(60);
		itemsTitle.add(getResources().getString(R.string.settings_myprofile_take_picture));
		itemsId.add(61);
		itemsTitle.add(getResources().getString(R.string.settings_myprofile_pick_picture));

		if(ValidationUtils.isEmpty(mLastPhotoPath) == false) {
			itemsId.add(62);
			itemsTitle.add(getResources().getString(R.string.settings_myprofile_delete_picture));
		}

		// Copied into arrays because the menu reads int[] and String[] extras.
		int[] itemsIdInt = new int[itemsId.size()];
		String[] itemsTitleString = new String[itemsTitle.size()];
		
		for(int i = 0; i < itemsId.size(); i++) {
			itemsIdInt[i] = itemsId.get(i);
			itemsTitleString[i] = itemsTitle.get(i);
		}
		
		// 프로필 사진 메뉴를 띄운다.
		Intent intent = new Intent();
		intent.setClass(ProfileRegistActivity.this, CustomContextMenu.class);
		intent.putExtra("context_menu_position", 0);
		intent.putExtra("context_menu_title", getResources().getString(R.string.settings_myprofile_picture));
		intent.putExtra("context_menu_item_id", itemsIdInt);
		intent.putExtra("context_menu_item_title", itemsTitleString);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivityForResult(intent, 30);
	}

	/**
	 * Called from the request 30 result; ids other than 60, 61 and 62 do nothing.
	 */
	public void onCustomContextMenuItemSelected(int selectedId, int selectedPosition) {
		switch (selectedId) {
		// 프로필 선택창에서의 처리.
		case 60:
		{
			// Taking a picture is refused while a voice call is connected with its UI visible.
			boolean isVoipConnectedWithUIVisible = AirVoipCallManager.getIsVoipConnectedWithUIVisible();
			if(isVoipConnectedWithUIVisible) {
				showMessage(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy);
			} else {
				// Each attempt gets a fresh target path; both 60 and 61 return through request 42
				// with a square 1:1 crop.
				mCapturePhotoPath = FileUtils.generateImageFilePath();
				
				int requestCode = 42;
				String title = getString(R.string.title_profile_image_editor);
				float[] cropRangeRatio = new float[] {1f, 1f};
				String orgFilePath = mCapturePhotoPath;
				ImageEditCropActivity.invokeActivityWithTakePicture(this, requestCode, title, cropRangeRatio, orgFilePath);
			}
		} break;

		case 61:
		{
			mCapturePhotoPath = FileUtils.generateImageFilePath();
			
			int requestCode = 42;
			String title = getString(R.string.title_profile_image_editor);
			float[] cropRangeRatio = new float[] {1f, 1f};
			String orgFilePath = mCapturePhotoPath;
			ImageEditCropActivity.invokeActivityWithPickPicture(this, requestCode, title, cropRangeRatio, orgFilePath);
		} break;
		
		case 62:
		{
			// Clears both files and the shown image together, so the view and mLastPhotoPath stay
			// in step.
			deleteCapturePhotoFile();
			deleteTemporaryPhotoFile();
			mUserPhoto.setImageDrawable(null);
		} break;
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is forwarded first so the Facebook helper sees its login and
		// REAUTH_ACTIVITY_CODE results; the switch then handles this screen's own codes.
		this.uiHelper.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		// 프로필 설정창으로부터 수신된 이벤트 처리.
		case 30: {
			if(resultCode == RESULT_OK) {
				// The default id 0 matches no menu case, so a missing extra does nothing.
				int selectedItemId = data.getIntExtra("context_menu_selected_id", 0);
				int position = data.getIntExtra("context_menu_position", 0);
				onCustomContextMenuItemSelected(selectedItemId, position);
			}			
		} break;

		// 사진 촬영/선택 후 이미지 편집 결과 처리.
		case 42: {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);

			if(resultCode == RESULT_OK) {
				if(data != null) {
					AirMedia airMedia = (AirMedia) data.getParcelableExtra("MEDIA_FILE_LIST") ;
					
					if(airMedia != null) {
						String imageFilePath = airMedia.getFilepath();
						// Both names point at mCapturePhotoPath; the rotated image is written
						// there and read back from it for the thumbnail.
						String orgImageFilePath = mCapturePhotoPath;
						String cropImageFilePath = mCapturePhotoPath;
						
						boolean compressionResult = PhotoUtils.rotateImageFileToZero(this, imageFilePath, orgImageFilePath, 400, 0.f, 100, airMedia.getOriginFileUse(), airMedia.getRotate(), airMedia.getCropRange());
						if(compressionResult == false) {
							// The new file is deleted unless it is already the accepted photo, so
							// a failed edit leaves the previous picture in place.
							if(orgImageFilePath.equals(mLastPhotoPath) == false)	FileUtils.deleteFile(cropImageFilePath);
							
							AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory, Toast.LENGTH_SHORT);
						} else {
							// The thumbnail is a square bounded by 150 scaled to the screen
							// density.
							int maxWidth = PhotoUtils.computeImageSizeByDeviceDensity(this, 150);
							int maxHeight = maxWidth;
							Bitmap thumbnail = PhotoUtils.resizePhoto(this, orgImageFilePath, maxWidth, maxHeight);
							
							if(thumbnail == null) {
								if(orgImageFilePath.equals(mLastPhotoPath) == false)	FileUtils.deleteFile(cropImageFilePath);								
								
								AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory, Toast.LENGTH_SHORT);
							} else {
								// The old accepted photo is deleted before the new one replaces
								// it, so only one stored photo remains.
								if(orgImageFilePath.equals(mLastPhotoPath) == false) {
									deleteTemporaryPhotoFile();
								}
								mUserPhoto.setImageBitmap(thumbnail);
								
								mLastPhotoPath = orgImageFilePath;
							}
						}
					}
				}
			}

			// Runs for every outcome. After success the capture path equals mLastPhotoPath and is
			// kept; after a cancel or failure the new file is deleted and the old photo stays.
			if( (mCapturePhotoPath != null) && (mCapturePhotoPath.equals(mLastPhotoPath) == false)) {
				deleteCapturePhotoFile();
			}

		} break;		

		// Login page opened from case 90; only a success result is passed on, and then the
		// activity finishes.
		case 52: {
			// 로그인에 성공하면 완료한다.
			if (resultCode == C.ActivityResult.AUTHENTICATION_SUCCESS) {
				setResult(resultCode);	// 결과 값을 넘겨 준다.
				finish();
			}
        } break;
		
		case 90: {
			if(resultCode == RESULT_OK) {
				String pn = mBundle.getString("key");
				// Hands the phone key, the current name and the chosen photo path to the login
				// page under request 52.
				AirAccountManager.getInstance().invokeLoginPage(this, 52, 
						pn, mUserNameEdit.getText().toString(), mLastPhotoPath);
			} else if(resultCode == 2) {
				setResult(resultCode);	// 결과 값을 넘겨 준다.
				finish();
			}
		} break;
		
		// OK on the password popup opens a web view for password recovery.
		case C.ActivityRequest.FIND_PASSWORD: {
			  if(resultCode == RESULT_OK) {
				  String url = "https://account.example/finduser/mb/findpw.do?rtnURL=http://m.portal.example/close";
				  WebViewActivity.invokeActivity(this, R.string.title_findpassword, url, null, 0, 0L);
			  }
		} break;

		// The invite screen ends this activity whatever it returns; the success result was already
		// set.
		case 1400: {
			finish();
		} break;
		}
	}
	
	
	//////////////////////////////////////////////////////////////////////////////////////////////////////////////////////////
	// 회원 가입 비동기 처리를 위한 태스크.
	private class RegistProfileTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		public void onPreExecute() {
			beginBusy(R.string.regist_profile_saving);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean isSuccess = false;

			String name = mUserNameEdit.getText().toString();
			String photoPath = mLastPhotoPath;

			if (name != null || photoPath != null) {
				try {
					String key = mBundle.getString("key");
					String dummy = mBundle.getString("dummy");
					// The auth key and "dummy" both come from the caller's extras.
					AirAuthManager.getInstance().registMyPeople(key, name, photoPath, dummy);
					
					isSuccess = true;
				}
				catch (AirHttpException e) {
					// When isServerHandledWasErrorCode is true no message is shown here.
					if (!e.isServerHandledWasErrorCode()) {
						// 401 or 403 are auth failures: the message "Invalid auth key" means the
						// phone auth number expired, and any other message gets the generic login
						// error.
						if (e.getErrorCode() != null && ("401".equals(e.getErrorCode()) || "403".equals(e.getErrorCode()))) {
							if("Invalid auth key".equals(e.getErrorMessage())) {
								showMessage(R.string.error_title_auth, R.string.error_message_phone_auth_number_expired);
							} else {
								showMessage(R.string.error_title_auth, R.string.error_message_login);
							}
							
						} else if ((e.getErrorCode() != null 
								&& ("406".equals(e.getErrorCode()) && "Daum Login Block".equals(e.getErrorMessage()))
										|| "407".equals(e.getErrorCode()) || "408".equals(e.getErrorCode()))) {
							
				    		// 406 with "Daum Login Block", or 407/408, offers a password-finding
				    		// popup. Its OK returns as request FIND_PASSWORD.
				    		Intent intent = new Intent(getApplicationContext(), MessagePopup.class);
				    		intent.putExtra("message_popup_title", getResources().getString(R.string.error_title_auth));
				    		intent.putExtra("message_popup_message", getResources().getString(R.string.auth_incorrect_pw_move_finding_pw));
				    		intent.putExtra("message_popup_buttontype", 3);
				    		startActivityForResult(intent, C.ActivityRequest.FIND_PASSWORD);
						} else {
							showMessage(R.string.error_title_network, R.string.error_message_network);
						}
					}
				} catch (Exception e) {
					// Any other failure is reported as a network error.
					showMessage(R.string.error_title_network, R.string.error_message_network);
				}
			}

			return isSuccess;
		}

		@Override
		protected void onPostExecute(Boolean isSuccess) {
			endBusy();

			// 프로필 설정이 성공한 경우, 초대 화면을 거쳐 종료한다.
			if (isSuccess) {
				setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
				finishWithShowInviteActivity();
			} 
			else {
				mRegistProfileTask = null;
			}
		}
	}
		
    @Override
    public void onClick(View view) {
    	// Example: a blank name with no photo shows the empty-info message, and a blank name with
    	// a photo shows the empty-name message.
    	switch (view.getId()) {
    	case R.id.okButton: 
    			String name = mUserNameEdit.getText().toString();
    			if (ValidationUtils.isBlank(name)) {
    	        	showMessage(null, getString(ValidationUtils.isEmpty(mLastPhotoPath) ? R.string.error_regist_profile_empty_info : R.string.error_regist_profile_empty_name));
    	        	return;
    			}
    		
            // One registration at a time; the field stays set after success, so further taps do
            // nothing.
            if (mRegistProfileTask == null) {
            	mRegistProfileTask = new RegistProfileTask();
            	mRegistProfileTask.execute();
            }
    		break;
    	case R.id.edit_photo:
    	    onCreateCustomContextMenuMenu();
    		break;
    	}
    }
    
	/**
	 * Reads the Graph "me" user for the session, then registers in the background with its name,
	 * user id and the session's access token. Success ends like the normal registration, and
	 * failure clears the guard.
	 */
	private void makeMeRequest(final Session session) {
		if (mFacebookRequesting) {
			return;
		}
		mFacebookRequesting = true;
        // Make an API call to get user data and define a 
        // new callback to handle the response.
        Request request = Request.newMeRequest(session, 
                new Request.GraphUserCallback() {
            @Override
            public void onCompleted(GraphUser user, Response response) {
            	if (!isFinishing()) {
		            // The reply is used only if this session is still the active one and a user
		            // came back; otherwise the guard is reset for another try.
		            if (session == Session.getActiveSession() && user != null) {
		                // 사용자 정보를 읽었다.
		                mFacebookUser = user;
		
			            new AsyncTask<Void, Void, Boolean>() {
					        @Override
					        protected void onPreExecute() {
					            beginBusy(R.string.talk_event_button_background_call_progress);
					        }
					        @Override
					        protected Boolean doInBackground(Void... params) {
					            boolean isSuccess = false;

					            String name = mFacebookUser.getName();
					            // A null name skips the server call, and the task reports failure.
					            if(name != null) {
						            try {
					            		String key = mBundle.getString("key");
					            		String dummy = mBundle.getString("dummy");
					            		AirAuthManager.getInstance().registMyPeopleWithFacebook(key, name, mFacebookUser.getId(), session.getAccessToken(), dummy);
					
					                    isSuccess = true;
						            }
						            catch (AirHttpException e) {
						                // Same error mapping as RegistProfileTask, but with no
						                // password-recovery popup.
						                if (!e.isServerHandledWasErrorCode()) {
						                	if (e.getErrorCode() != null && ("401".equals(e.getErrorCode()) || "403".equals(e.getErrorCode()))) {
						            			if("Invalid auth key".equals(e.getErrorMessage())) {
						            				showMessage(R.string.error_title_auth, R.string.error_message_phone_auth_number_expired);
						            			} else {
						            				showMessage(R.string.error_title_auth, R.string.error_message_login);
						            			}
						                	} else {
						                        showMessage(R.string.error_title_network, R.string.error_message_network);
						                	}
						                }
						            }
						            catch (Exception e) {
						                showMessage(R.string.error_title_network, R.string.error_message_network);
						            }
					            }

					            return isSuccess;
					        }
					        @Override
					        protected void onPostExecute(Boolean result) {
					            endBusy();
					            if (result) {
					                setResult(C.ActivityResult.AUTHENTICATION_SUCCESS);
					                finishWithShowInviteActivity();
					            } else {
					                mFacebookRequesting = false;
					            }
					        }
					    }.execute();
		            } else {
		                mFacebookRequesting = false;
		            }
		            // Checked separately from the branch above, so a failed read shows the error
		            // dialog.
		            if (response.getError() != null) {
		                // 사용자 정보를 읽지 못하였다.
		                handleError(response.getError());
		            }
            	}
            }
        });
        request.executeAsync();
    } 

	/**
	 * Clears the pending flag, then sets it again and asks for publish permission when the open
	 * session lacks any of PERMISSIONS.
	 */
	private void handleAnnounce() {
		mPendingAnnounce = false;

		Session session = Session.getActiveSession();
		if(session != null && session.isOpened()) {
			List<String> permissions = session.getPermissions();
			if(permissions.containsAll(PERMISSIONS) == false) {
				mPendingAnnounce = true;
				requestPublishPermissions(session);
			}
		}
	}
	
	/**
	 * Asks for PERMISSIONS with a friends audience under REAUTH_ACTIVITY_CODE; a null session does
	 * nothing and exceptions from the request are swallowed.
	 */
	private void requestPublishPermissions(Session session) {
		if(session != null) {
			Session.NewPermissionsRequest newPermissionsRequest = new Session
				.NewPermissionsRequest(this, PERMISSIONS)
			        .setDefaultAudience(SessionDefaultAudience.FRIENDS)

			        .setRequestCode(REAUTH_ACTIVITY_CODE);
			
			try {
				session.requestNewPublishPermissions(newPermissionsRequest);
			} catch (Exception e) {
				
			}
		}
	}
	
	/**
	 * Maps a Graph error category to a dialog body and an optional button action; the title is
	 * always the network error title, and categories without an action only close the dialog.
	 */
	private void handleError(FacebookRequestError error) {
		DialogInterface.OnClickListener listener = null;
		String dialogBody = null;
		int titleId = R.string.error_title_network;

		if (error == null) {
			dialogBody = getString(R.string.error_dialog_default_text);
		} else {
			switch (error.getCategory()) {
			case AUTHENTICATION_RETRY:
				// The button opens the mobile Facebook site in a browser.
				dialogBody = getString(R.string.error_authentication_retry,
						error.shouldNotifyUser() ? "" : getString(error.getUserActionMessageId()));
						listener = new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialogInterface, int i) {
								Intent intent = new Intent(Intent.ACTION_VIEW, M_FACEBOOK_URL);
								startActivity(intent);
							}
						};
				break;

			case AUTHENTICATION_REOPEN_SESSION:
				dialogBody = getString(R.string.error_authentication_reopen);
				// The button closes the session and clears its token, so the session callback can
				// bring the login button back.
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						Session session = Session.getActiveSession();
						if (session != null && !session.isClosed()) {
							session.closeAndClearTokenInformation();
						}
					}
				};
				break;

			case PERMISSION:
				dialogBody = getString(R.string.error_permission);
				// The button marks the announcement as pending and asks for publish permission
				// again.
				listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						mPendingAnnounce = true;
						requestPublishPermissions(Session.getActiveSession());
					}
				};
				break;			

			case SERVER:
			case THROTTLING:
				dialogBody = getString(R.string.error_server);
				break;

			case BAD_REQUEST:
				dialogBody = getString(R.string.error_message_network);
				break;

			default:
				dialogBody = getString(R.string.error_message_network);
				break;
			}
		}

		new AlertDialog.Builder(this)
			.setPositiveButton(R.string.error_dialog_button_text, listener)
			.setTitle(titleId)
			.setMessage(dialogBody)
			.show();
	}

	/**
	 * Open session: show the skip button and, if onResume armed the login step, fetch the user
	 * right away. Closed session: show the login button.
	 */
	private void onSessionStateChange(Session session, SessionState state, Exception exception) {
		if(mIsResumed) {
	        if (session != null && session.isOpened()) {
	        	onSessionLayout(true);
				if(mFacebookLoginStep) {
					makeMeRequest(session);
				}
		    } else {
		        onSessionLayout(false);
		    }
		}
	}

	/**
	 * Exactly one of the two buttons is visible at a time.
	 */
	private void onSessionLayout(boolean logon) {
		if(logon) {
			mFacebookLoginButton.setVisibility(View.GONE);
			mFacebookLoginSkipButton.setVisibility(View.VISIBLE);
		} else {
			mFacebookLoginButton.setVisibility(View.VISIBLE);
			mFacebookLoginSkipButton.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Outside Korea, except in Indonesia, contacts are scanned for one entry with a name and a
	 * number that InviteFriendActivity accepts as a cell phone. If one is found the invite screen
	 * opens under request 1400, otherwise the activity finishes; in the other locales it finishes
	 * at once.
	 */
	public void finishWithShowInviteActivity() {
		if (AirLocaleManager.isNotKorea() && !AirLocaleManager.isIndonesia()) {
			new AsyncTask<Void, Void, Boolean>() {
		        @Override
		        protected void onPreExecute() {
		            beginBusy(R.string.message_popup_loading);
		        }

		        @Override
		        protected Boolean doInBackground(Void... params) {
		        	String[] projection = new String[] {Phone.NUMBER, Phone.DISPLAY_NAME};	
		        	Uri phones = Phone.CONTENT_URI;
		        	// Sorted by display name; the loop returns at the first matching row.
		        	Cursor cursor = getContentResolver().query(phones, projection, null, null, Phone.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
		        	try {
		        		cursor.moveToFirst();
		        		while (cursor.isAfterLast() == false) {
		        			String phoneNumber = cursor.getString(cursor.getColumnIndex(Phone.NUMBER));
		        			String displayName = cursor.getString(cursor.getColumnIndex(Phone.DISPLAY_NAME));
		            		if (!ValidationUtils.isEmpty(displayName) && InviteFriendActivity.isCellPhoneNumber(phoneNumber)) {
		            			return true;
		                    }
		            		cursor.moveToNext();
		        		}
		        	}
		        	finally {
		        		// Also runs on the early return from the loop, so the cursor is always
		        		// closed.
		        		cursor.close();
		        	}

		        	return false;
		        }

		        @Override
		        protected void onPostExecute(Boolean result) {
		        	endBusy();

			        if (result) {
			        	Intent intent = new Intent(ProfileRegistActivity.this, InviteFriendActivity.class);
			    		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			            startActivityForResult(intent, 1400);
			        } else {
			        	finish();
			        }
		    	}
			}.execute();
		}
		else {
			finish();
		}
	}
}
