/*
 * Serves as the base for dialogs that collect a name and a photo; subclasses decide what onConfirm
 * does with them. initView must run after a layout that has these view ids has been set. It wires
 * the name field, the confirm and cancel buttons, and a tap on the photo. That tap opens
 * CustomContextMenu with request 30, offering take (60), pick (61), and delete (62) only when a
 * photo is shown. A take or pick starts ImageEditCropActivity with request 42 and a new file path.
 * The result of request 42 is rotated into that path, shown as a thumbnail and recorded as the
 * displayed photo. Two paths are tracked across this flow: mCapturePhotoPath is the file the
 * current editor run writes to, and mLastPhotoPath is the file on screen.
 */
package net.daum.android.air.activity.common;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropActivity;
import net.daum.android.air.activity.view.NonEnterEditText;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.voip20.AirVoipCallManager;

/**
 * 사진, 이름 정보 입력하는 부분 
 * 
 */
public abstract class GetPhotoAndNamePopup extends BaseDialog {

	private static final boolean TR_LOG = false;
	/**
	 * This is set to the activity itself in onCreate.
	 */
	protected Context mContext;
	protected Bundle mBundle;
	
	protected NonEnterEditText mNameEdit;
	protected ImageView mPhotoImageView;
	/**
	 * Holds the target file of the current take or pick. It is removed after each editor return
	 * unless it has become the displayed photo.
	 */
	protected String mCapturePhotoPath = null;
	/**
	 * Holds the file shown in mPhotoImageView. It is deleted when replaced, when the delete option
	 * is chosen and on cancel.
	 */
	protected String mLastPhotoPath = null;
	/**
	 * Set when the delete option is chosen and cleared when a new photo loads.
	 */
	protected boolean mPhotoDeleted = false;
	/**
	 * Decides whether the delete option is offered in the photo menu.
	 */
	protected boolean mPhotoAvailable = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.mContext = this;
		mBundle = getIntent().getExtras();
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | 
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}
	
	@Override
	protected void onPause() {
		hideSoftInput();			
		super.onPause();
	}
	
	private void hideSoftInput() {
		InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// mNameEdit is null until initView has run.
		if(mNameEdit != null){
			inputMethodManager.hideSoftInputFromWindow(mNameEdit.getWindowToken(), 0);
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	    super.onSaveInstanceState(outState);
	    // 사진 촬영시 이 값이 필요하다 
	    // 돌리고 나면 이 값이 사라짐 = null로 다시 초기화 됨
	    outState.putString("mCapturePhotoPath", mCapturePhotoPath);
	    // The displayed photo's path is also kept, so that after the activity is recreated a later
	    // replace, delete or cancel can still delete that file.
	    outState.putString("mLastPhotoPath", mLastPhotoPath);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mCapturePhotoPath = savedInstanceState.getString("mCapturePhotoPath");
		mLastPhotoPath = savedInstanceState.getString("mLastPhotoPath");
	}
	
	protected void initView(){
		mNameEdit = (NonEnterEditText) findViewById(R.id.group_editText);
		mNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returning true consumes Enter key events so they add nothing to the name. Other
				// editor actions return false and get the default handling.
				if(event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER){
					return true;
				}
				return false;
			}
		});

		mPhotoImageView = (ImageView) findViewById(R.id.group_image);
		
		Button confirmButton = (Button) findViewById(R.id.group_confirmButton);
		Button cancelButton = (Button) findViewById(R.id.group_cancelButton);
		
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onConfirm();
			}
		});
		
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onCancel();
			}
		});
		
		/**
		 * 이미지 클릭 이벤트 
		 */
		mPhotoImageView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onCreateCustomContextMenu();
			}
		});
	
	}
	
	protected abstract void onConfirm();
	
	/**
	 * 이미지 클릭 이벤트시 사진 메뉴를 보여주는 CustomContextMenu
	 */
	public void onCreateCustomContextMenu() {
		ArrayList<Integer> items1Id = new ArrayList<Integer>();
		ArrayList<String> items1Title = new ArrayList<String>();
		
		/**
		 * 촬영 클릭 이벤트시 
		 */
		items1Id.add(60);
		items1Title.add(getResources().getString(R.string.settings_myprofile_take_picture));
		
		/**
		 * 이미지 가져오기 클릭 이벤트시 
		 */
		items1Id.add(61);
		items1Title.add(getResources().getString(R.string.settings_myprofile_pick_picture));
		
		// Delete is offered only while a photo is shown; a new photo sets the flag and
		// onPhotoDeleted clears it.
		if (mPhotoAvailable) {
			/**
			 * 사진 삭제 클릭 이벤트시 
			 */
			items1Id.add(62);
			items1Title.add(getResources().getString(R.string.settings_myprofile_delete_picture));
		}

		// The lists are copied into arrays because CustomContextMenu reads arrays from the extras.
		// The shared loop index keeps each id paired with its title.
		int itemId[] = new int[items1Id.size()];
		String itemTitle[] = new String[items1Title.size()];
		for (int i=0; i<items1Id.size(); i++) {
			itemId[i] = items1Id.get(i);
			itemTitle[i] = items1Title.get(i); 
		}

		Intent intent = new Intent();
		intent.setClass(this, CustomContextMenu.class);
		// The position is fixed at 0 because onActivityResult does not read it back.
		intent.putExtra("context_menu_position", 0);
		intent.putExtra("context_menu_title", getResources().getString(R.string.common_photo));
		intent.putExtra("context_menu_item_id", itemId);
		intent.putExtra("context_menu_item_title", itemTitle);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		// Request code 30 makes onActivityResult pass the chosen id to
		// onCustomContextItemSelected.
		startActivityForResult(intent, 30);
	}
	
	public void onCustomContextItemSelected(int id) {
		switch (id) {
			case 60:
				// The camera option is blocked with a message while a VoIP call is connected and
				// its UI is visible. Picking from the gallery (61) has no such check.
				if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()){
					showMessage(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy);
				} else {
					// A new path is made for each run, and the editor writes its result there. The
					// {1,1} ratio asks for a square crop.
					mCapturePhotoPath = FileUtils.generateImageFilePath();
					ImageEditCropActivity.invokeActivityWithTakePicture(this, 42, 
							getString(R.string.title_profile_image_editor), new float[]{1,1}, mCapturePhotoPath);
				}
				break;
			case 61:
				mCapturePhotoPath = FileUtils.generateImageFilePath();
				ImageEditCropActivity.invokeActivityWithPickPicture(this, 42, 
						getString(R.string.title_profile_image_editor), new float[]{1,1}, mCapturePhotoPath);
				break;
			case 62:
				// Deletes the displayed file and clears mLastPhotoPath before onPhotoDeleted
				// resets the image.
				mPhotoDeleted = true;
				deleteTemporaryPhotoFile();
				onPhotoDeleted();
				break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
			case 30 :
				if (resultCode == RESULT_OK) {
					// A missing id defaults to 0, which matches no case, so nothing happens.
					int selectedItemId = data.getIntExtra("context_menu_selected_id", 0);
					onCustomContextItemSelected(selectedItemId);
				}
				break;
			case 42:
				// The orientation lock is released after the editor returns, whatever its result.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                if (resultCode == RESULT_OK && data != null) {
                    AirMedia media = data.getParcelableExtra("MEDIA_FILE_LIST");
                    if (media != null) {
                        // The rotated output overwrites the same capture path, so on success the
                        // displayed file and the capture file are one file.
                        String rotateFilePath = mCapturePhotoPath;
                        // This applies the rotation, crop and original-file choice reported by the
                        // editor. A false result means no usable file was produced.
                        if (PhotoUtils.rotateImageFileToZero(mContext, media.getFilepath(), rotateFilePath, 
                                400, 0.0f, 100, 
                                media.getOriginFileUse(), media.getRotate(), media.getCropRange())) {

                            // The thumbnail is bounded by 150 scaled to the screen density, in
                            // both width and height.
                            int maxSize = PhotoUtils.computeImageSizeByDeviceDensity(mContext, 150);
                            Bitmap bitmap = PhotoUtils.resizePhoto(mContext,
                                    rotateFilePath, maxSize, maxSize); 
                            if (bitmap != null) {
                                // The old displayed file is deleted only when it is a different
                                // file. This keeps the new photo from being deleted when the two
                                // paths are the same.
                                if (!rotateFilePath.equals(mLastPhotoPath)) {
                                    deleteTemporaryPhotoFile();
                                }
                                mPhotoAvailable = true;
                                mPhotoDeleted = false;
                                mPhotoImageView.setImageBitmap(bitmap);
                                // After this line mLastPhotoPath equals mCapturePhotoPath, so the
                                // cleanup below keeps the file.
                                mLastPhotoPath = rotateFilePath;
                                onPhotoAvailable();
                            } else {
                                // 로딩시 out of memory
                                if (!rotateFilePath.equals(mLastPhotoPath)) {
                                    FileUtils.deleteFile(rotateFilePath);
                                }
                                AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory, Toast.LENGTH_SHORT);
                            }
                        } else {
                            // 이미지 파일 생성에 실패
                            if (!rotateFilePath.equals(mLastPhotoPath)) {
                                FileUtils.deleteFile(rotateFilePath);
                            }

                            AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory, Toast.LENGTH_SHORT);
                        }
                    }
                }
                // This runs on every return from the editor, including a cancel. For example, with
                // capture path A and displayed path B, a cancelled edit deletes A and sets
                // mCapturePhotoPath to null, while a successful edit makes both paths A and
                // nothing is deleted.
                if (mCapturePhotoPath != null && !mCapturePhotoPath.equals(mLastPhotoPath)) {
                    deleteCapturePhotoFile();
                }	
		}
	
	}
	/**
	 * 촬영 사진 파일이 있으면 삭제
	 */
	protected boolean deleteCapturePhotoFile() {
		// Returns true only when there was a path to delete; the path is cleared either way.
		if (!ValidationUtils.isEmpty(mCapturePhotoPath)) {
			FileUtils.deleteFile(mCapturePhotoPath);
			mCapturePhotoPath = null;
			return true;
		} else {
		    return false;
		}
	}
	
	/**
	 * 임시 사진 파일이 있으면 삭제
	 */
	protected boolean deleteTemporaryPhotoFile() {
		// Returns true only when a displayed path existed; that path is then cleared.
		if (!ValidationUtils.isEmpty(mLastPhotoPath)) {
			FileUtils.deleteFile(mLastPhotoPath);
			mLastPhotoPath = null;
			return true;
		} else {
		    return false;
		}
	}
	
	/**
	 * This is a hook called after a new photo has been shown; the default does nothing.
	 */
	protected void onPhotoAvailable() {
		//override
	}
	
	protected void onPhotoDeleted() {
		// Clearing the flag hides the delete option again. mPhotoDeleted is not changed here,
		// because the delete case sets it.
		mPhotoAvailable = false;
		mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));
	}
	
	/**
	 * 나가기 처리 
	 */
	protected void onCancel() {
		// Only the displayed file is removed here; the capture file is cleaned up when the editor
		// returns.
		deleteTemporaryPhotoFile();
		setResult(RESULT_CANCELED);
		finish();
	}
}
