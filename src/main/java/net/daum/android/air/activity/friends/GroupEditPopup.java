/*
 * Lets the user set a group's name and set or clear its photo, then saves the group on the server
 * and in local storage. A launcher sorts the group key and starts the activity. onCreate reads the
 * key and the optional preloaded photo path and name from the extras, looks up any existing group,
 * and initView fills the name field and photo. onConfirm runs a background task that uploads a
 * picked photo, sends the group, stores the returned seq and thumbnail locally and broadcasts the
 * update. mConfirmClicked stops a second save from starting, and flags guarded by the progress
 * dialog's lock decide whether Back can still cancel.
 */
package net.daum.android.air.activity.friends;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.GetPhotoAndNamePopup;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.UserDao;

/**
 * The name field, photo view, photo state flags and mBundle used here are inherited fields that
 * are not declared in this class.
 */
public class GroupEditPopup extends GetPhotoAndNamePopup {
	private static final boolean TR_LOG = false;
	private static final String TAG = GroupEditPopup.class.getSimpleName();
	
	private static final String FILTER="mypeople";

	private AirGroupManager mGroupManager;

	/**
	 * Null when no group exists yet for the key; onConfirm then builds a new group instead of
	 * updating this one.
	 */
	private AirGroup mGroup;
	/**
	 * Sorted key from the intent, used both to look up the group and as the key of a newly created
	 * group.
	 */
	private String mGpkKey;
	
	/**
	 * Optional values that only the five-argument launcher supplies, used only when the existing
	 * group or cached photo does not already provide a name or photo.
	 */
	private String mPreloadPhotoPath;
	private String mPreloadGroupName;

	/**
	 * Set when a save starts and cleared when it fails or is cancelled, so repeated taps during a
	 * save do nothing; on success the activity finishes instead.
	 */
	private boolean mConfirmClicked = false;
	
	/**
	 * A null or empty key is passed through unsorted; FLAG_ACTIVITY_CLEAR_TOP brings back an
	 * instance already in the task by closing activities above it.
	 */
	public static void invokeActivity(Context context,String gpkKey) {
		//그룹 pkKey는 정렬해서 보내준다.
		String sortedGpkKey = gpkKey;
		if(!ValidationUtils.isEmpty(gpkKey)) {
			sortedGpkKey = SortUtil.GpkKeySort(gpkKey);
		}

		Intent intent = new Intent(context.getApplicationContext(), GroupEditPopup.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("pkKey", sortedGpkKey);
		context.startActivity(intent);
	}
	
	public static void invokeActivityForResult(Activity activity, String gpkKey, int requestCode) {
		//그룹 pkKey는 정렬해서 보내준다.
		String sortedGpkKey = gpkKey;
		if(!ValidationUtils.isEmpty(gpkKey)) {
			sortedGpkKey = SortUtil.GpkKeySort(gpkKey);
		}
		
		Intent intent = new Intent(activity.getApplicationContext(), GroupEditPopup.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("pkKey", sortedGpkKey);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * The extra keys written here must match the ones onCreate reads: "preloadPhotoPath" and
	 * "preloadName".
	 */
	public static void invokeActivityForResult(Activity activity, String gpkKey, String preloadPhotoPath, String preloadGroupName, int requestCode) {
		//그룹 pkKey는 정렬해서 보내준다.
		String sortedGpkKey = gpkKey;
		if(!ValidationUtils.isEmpty(gpkKey)) {
			sortedGpkKey = SortUtil.GpkKeySort(gpkKey);
		}

		Intent intent = new Intent(activity.getApplicationContext(), GroupEditPopup.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("pkKey", sortedGpkKey);
		intent.putExtra("preloadPhotoPath", preloadPhotoPath);
		intent.putExtra("preloadName", preloadGroupName);
		activity.startActivityForResult(intent, requestCode);
	}
	
    /** Called when the activity is first created. */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        ActionStatManager.getInstance().increaseActionCnt(17505);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_group_edit);
        
        mGroupManager = AirGroupManager.getInstance();
        
        mGpkKey = mBundle.getString("pkKey");
        
        mGroup = mGroupManager.getGroup(mGpkKey);
        
        mPreloadPhotoPath = mBundle.getString("preloadPhotoPath");
        mPreloadGroupName = mBundle.getString("preloadName");
        
        // initView reads mGroup, mGpkKey and both preload fields, so it must run after they are
        // assigned.
        initView();
    }

    @Override
    protected void onDestroy() {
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
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void initView() {
		super.initView();
		
		// The name is chosen in this order: the existing group's name, then the preloaded name,
		// then a name the group manager builds from the members; the cursor is put at the end of
		// the text.
		if(mGroup != null) {
			mNameEdit.setText(mGroup.getName());
			mNameEdit.setSelection(mNameEdit.getText().length());
		} else if(!ValidationUtils.isEmpty(mPreloadGroupName)) {
			mNameEdit.setText(mPreloadGroupName);
			mNameEdit.setSelection(mPreloadGroupName.length());
        } else {
        	//그룹에 이름이 없을때, 기본 그룹명으로 이름을 채워 준다.
        	String initGroupName = mGroupManager.getGroupMembersFormatName(mGpkKey);
        	if(!ValidationUtils.isEmpty(initGroupName)) {
        		mNameEdit.setText(initGroupName);
        		mNameEdit.setSelection(mNameEdit.getText().length());
        	}
        }
		
		// The photo is chosen in this order: the cached group photo, then the preloaded file, then
		// the theme's default group icon.
		Bitmap photo = AirProfileImageLoader.getInstance().loadPhoto(mGpkKey, AirProfileImageLoader.FLAG_GROUP);
		if(photo != null) {
			mPhotoAvailable = true;
			mPhotoImageView.setImageBitmap(photo);
		} else if(!ValidationUtils.isEmpty(mPreloadPhotoPath)) {
			// The preloaded file is copied to a fresh image path, and mLastPhotoPath points at the
			// copy so onConfirm uploads the copy.
			String filePath = FileUtils.generateImageFilePath();
			FileUtils.fileCopy(mPreloadPhotoPath, filePath);
			// Width and height are the same value, derived from 150 and scaled for the device
			// density.
			int size = PhotoUtils.computeImageSizeByDeviceDensity(mContext, 150);
			Bitmap bmp = PhotoUtils.resizePhoto(mContext, filePath, size, size);
			if(bmp != null) {
				mPhotoAvailable = true;
				mPhotoDeleted = false;
				mPhotoImageView.setImageBitmap(bmp);
				mLastPhotoPath = filePath;
				onPhotoAvailable();
			} else {
				// If decoding fails, the copy is removed and the default icon is shown, leaving
				// mLastPhotoPath unset so nothing is uploaded.
				FileUtils.deleteFile(filePath);
				mPhotoAvailable = false;
				mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));
			}
		} else {
			mPhotoAvailable = false;
			mPhotoImageView.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));
		}
	}

	@Override
	protected void onConfirm() {
		// The trimmed text is used only for the empty check; the name that is saved is read again
		// from the field untrimmed.
		String groupName = mNameEdit.getText().toString().trim();
		
		if(ValidationUtils.isEmpty(groupName)) {
			showMessage(R.string.error_title_groupname_insert, R.string.error_message_groupname_insert);
        } else {
        	if(mConfirmClicked)
        		return;
        	else
        		mConfirmClicked = true;
        	
        	new AsyncTask<Void, Void, Boolean>() {
        		private ProgressDialog mProgressDialog;
        		private boolean enableCancel = true;
        		private boolean isCancel = false;
        		// Passed to the upload so that a Back press can stop the transfer.
        		private TransmitCancelChecker uploadCancelChecker = new TransmitCancelChecker();

        		@Override
        		protected void onPreExecute() {
        			// Back is acted on only at key-up and only while enableCancel is true; every
        			// Back event returns true, so the dialog is never dismissed any other way.
        			mProgressDialog = beginBusy(R.string.ing_save_group, new DialogInterface.OnKeyListener() {
        				@Override
        				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        					if (keyCode == KeyEvent.KEYCODE_BACK) {
        						if (event.getAction() == KeyEvent.ACTION_UP) {
        							// Locking on the dialog, as doInBackground also does, means
        							// one of two things happens: the cancel lands before the
        							// upload returns and the task stops, or enableCancel is
        							// cleared first and Back is ignored.
        							synchronized(mProgressDialog) {
        								if (enableCancel) {
        									uploadCancelChecker.setCancelled(true);
        									try{
        										mProgressDialog.cancel();
        									}catch(Exception e){}
        									isCancel = true;
        								}
        							}
        						}
        						return true;
        					}
        					return false;
        				}
        			});
        		};
        		
        		@Override
        		protected Boolean doInBackground(Void... params) {
        			String photoUri = "";
        			AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
        			
        			byte[] thumbPhotoBytes = null;
        			
        			if(mLastPhotoPath != null) {
        				String filePath = mLastPhotoPath;
        				FileInputStream fis = null;
        				ByteArrayOutputStream baos = null;

        				try {
        					// The file name sent is the part of the path after the last '/'.
        					photoUri = MediaDao.uploadToMypeopleFarm(preferenceManager.getCookie(), filePath.substring(filePath.lastIndexOf("/")+1), "Y", "application/octet-stream", filePath, null, uploadCancelChecker);

        					// Once the upload returns, the cancel window closes; a cancel that
        					// already happened ends the task here.
        					synchronized(mProgressDialog) {
        						enableCancel = false;
        						
        						if(isCancel)
        							return false;
        					}
        					
        					// The file is decoded again and re-encoded as JPEG at quality 100 to
        					// get the thumbnail bytes that are stored locally after the server
        					// accepts the group.
        					fis = new FileInputStream(filePath);
        					Bitmap bm = PhotoUtils.decodeStream(fis, null, null);
        					baos = new ByteArrayOutputStream();
        					bm.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        					thumbPhotoBytes = baos.toByteArray();
        					PhotoUtils.recycleBitmap(bm);
        				} catch (Exception e) {
        					// Any failure in the upload or the thumbnail step clears photoUri, so
        					// the check below treats it as a failed upload.
        					photoUri = "";
        				} finally {
        					if (fis != null) {
        						try {
        							fis.close();
        						} catch (IOException e) {
        							// no need to process
        						}
        					}
        					if (baos != null) {
        						try {
        							baos.close();
        						} catch (IOException e) {
        							// no need to process
        						}
        					}
        				}

        				//사진 업로드에 실패 한 경우
        				if(ValidationUtils.isEmpty(photoUri)) {
        					// No error is shown when the user cancelled.
        					if(!isCancel)
        						showMessage(R.string.error_title_group_update, R.string.error_message_group_update);
        					
        					return false;
        				}
        			} else {
        				
        				// Without a new photo nothing is uploaded, but the cancel window still
        				// closes at this point.
        				synchronized(mProgressDialog) {
        					enableCancel = false;
        					
        					if(isCancel)
        						return false;
        				}
        			}
        			
        			AirGroup targetGroup = null;
        			boolean hasChanged = false;
        			//수정된 그룹이 있다면
        			if(mGroup != null) {
        				targetGroup = mGroup;
        				
        				// A new photo counts only when both the URI and the thumbnail bytes exist;
        				// otherwise a deleted photo sets the URI to empty.
        				if(!ValidationUtils.isEmpty(photoUri) && thumbPhotoBytes != null) {
        					targetGroup.setPhotoUri(photoUri);
        					hasChanged = true;
        				} else if(mPhotoDeleted) {
        					targetGroup.setPhotoUri("");
        					hasChanged = true;
        				}
        				
        				//이름이 변경되었다면
        				if(targetGroup.getName().equals(mNameEdit.getText().toString()) == false) {
        					targetGroup.setName(mNameEdit.getText().toString());
        					hasChanged = true;
        				}
        			} else {
        				// A new group is always sent, with a photo URI only if an upload
        				// succeeded.
        				targetGroup = new AirGroup();
        				targetGroup.setName(mNameEdit.getText().toString());
        				targetGroup.setGpkKey(mGpkKey);
        				
        				if(!ValidationUtils.isEmpty(photoUri) && thumbPhotoBytes != null) {
        					targetGroup.setPhotoUri(photoUri);
        				}
        				
        				hasChanged = true;
        			}
        			
        			// If nothing changed, no server call is made and the method returns true, so
        			// the activity still finishes with RESULT_OK.
        			if(hasChanged) {
        				//UI에 썸네일 삭제/등록에 대한 처리
        				Long resultSeq = UserDao.modifyGroup(preferenceManager.getCookie(), targetGroup.getSeq(), targetGroup.getGpkKey(), targetGroup.getName(), targetGroup.getPhotoUri());
        				if(resultSeq == -1L) {
        					showMessage(R.string.error_title_group_update,
        							R.string.error_message_group_update);
        					return false;
        				} else if(resultSeq == -2L) {
        					showMessage(R.string.error_title_group_update,
        							R.string.error_message_network); // 네트워크 에러
        					return false;
        				} else {
        					// The returned seq is stored so that the local record and the
        					// thumbnail are keyed by the server's seq; for a new group this is its
        					// first seq.
        					targetGroup.setSeq(resultSeq);
        					
        					mGroupManager.addOrUpdateGroup(mContext, targetGroup, false);
        					// The cache entry is dropped in both branches so that the next
        					// loadPhoto reflects the deleted or replaced thumbnail.
        					if(mPhotoDeleted) {
        						AirUserManager.getInstance().deleteGroupThumbnail(targetGroup.getSeq());
        						AirProfileImageLoader.getInstance().deleteCache(targetGroup.getGpkKey(), AirProfileImageLoader.FLAG_GROUP);
        					} else if(!ValidationUtils.isEmpty(photoUri) && thumbPhotoBytes != null) {
        						AirUserManager.getInstance().saveGroupThumbnailPhoto(targetGroup.getSeq(), thumbPhotoBytes);
        						AirProfileImageLoader.getInstance().deleteCache(targetGroup.getGpkKey(), AirProfileImageLoader.FLAG_GROUP);
        					}

        					// Other screens are told about the change only after the local store
        					// and thumbnail are updated.
        					mGroupManager.broadcastGroupUpdate(mContext);
        				}
        			}
        			return true;
        		}
        		
        		@Override
        		protected void onPostExecute(Boolean result) {
        			// After a cancel, the key handler has already cancelled the dialog, so endBusy
        			// is skipped; the confirm flag is reset on every path except success, which
        			// finishes the activity.
        			if(!isCancel) {
        				endBusy();
        				
        				if(result) {
        					setResult(RESULT_OK);
        					finish();
        				} else
        					mConfirmClicked = false;
        			} else {
        				mConfirmClicked = false;
        			}
        		}
        	}.execute();
        }
	}
}
