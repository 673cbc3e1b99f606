/*
 * Shows a user's profile photos, given as a list of media keys, in a thumbnail grid that is padded
 * with empty cells to fill the screen. Tapping a photo opens a preview screen. On the signed-in
 * user's own profile, a long press makes that photo the main one through a background server call.
 * The list reaches onCreate through a static field set by invokeActivity, not through the intent,
 * and is taken once. When the preview returns OK, the grid is rebuilt from the stored photo count
 * and main media key, and a profile-changed broadcast is sent if either differs from what is
 * shown.
 */
package net.daum.android.air.activity.friends;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.UserDao;

public class ProfilePhotoListActivity extends BaseActivity {
	private static final String TAG = ProfilePhotoListActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";
	
	/**
	 * Intent extra keys; KEY_PHOTO carries the index of the current main photo, not a photo
	 * itself.
	 */
	private static final String KEY_PHOTO = "photoKey";
	private static final String KEY_PKKEY = "pkKey";
	private static final String KEY_TITLE = "title";
	private static final String KEY_PHOTOCNT = "photoNewCnt";

	/**
	 * Lets onActivityResult recognise a return from the preview screen started by the item click
	 * handler.
	 */
	private static final int PHOTO_LIST_REQ_CODE = 43;

	// 인텐트로 전달하기 위한 임시 리스트
	private static ArrayList<String> mFileListIntentTemporary = null;
	/**
	 * Real media keys first, then null padding appended by setDummyItemList; the adapter wraps
	 * this same list object.
	 */
	private ArrayList<String> mFileList = null;
	/**
	 * Copy of mFileList without null or empty entries, rebuilt on every tap; it becomes the shown
	 * list when the preview returns with a changed photo count.
	 */
	private ArrayList<String> mFileListEdit = null;
	private GridView mImgageGrid = null;
	/**
	 * Number of real entries; any position at or beyond it is a padding cell, and both click
	 * handlers and the adapter test against it.
	 */
	private int mFileListCount = 0;
	/**
	 * Side of one grid cell in pixels, fixed in initView and used by setDummyItemList and by
	 * ViewWrapper to size each cell.
	 */
	private int mBoxSize = 0;
	
	private ThumbnailAdapter mThumbnailAdapter = null;
	
	private String mPkKey = "";
	private String mTitle = "";
	/**
	 * Main media key as last seen; compared against the stored preference value to detect a change
	 * of main photo.
	 */
	private String mMainMediaKey = "";
	
	/**
	 * Positions below this count show the new icon.
	 */
	private int mPhotoNewCount = 0;
	private LinearLayout mPromotionPannel;
    private ImageView mPromotionClose;

	/**
	 * Only starts the grid when the SD card is usable; otherwise it shows a message popup with
	 * button type 0. The list is parked in a static field, so a null or empty list makes onCreate
	 * finish at once. A photoCnt of 0 is left out because initView defaults the missing extra to 0
	 * anyway.
	 */
	public static void invokeActivity(Activity invokingActivity, ArrayList<String> invokingList, int mainPosition, AirUser airUser, int photoCnt) {
		
		if(ValidationUtils.canUseSdcard()){
			Intent intent = new Intent(invokingActivity.getApplicationContext(), ProfilePhotoListActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			mFileListIntentTemporary = invokingList;

			intent.putExtra(KEY_PHOTO, mainPosition);
			
			if (airUser != null)
			{
				if (!ValidationUtils.isEmpty(airUser.getPkKey()))
					intent.putExtra(KEY_PKKEY, airUser.getPkKey());
				
				if (!ValidationUtils.isEmpty(airUser.getName()))
					intent.putExtra(KEY_TITLE, airUser.getName());
			}
			
			if(photoCnt != 0)
				intent.putExtra(KEY_PHOTOCNT, photoCnt);

			invokingActivity.startActivity(intent);
		}else{
			Intent msg_intent = new Intent(invokingActivity, MessagePopup.class);
			msg_intent.putExtra("message_popup_title", invokingActivity.getResources().getString(R.string.error_title_sdcard_is_not_mounted));
			msg_intent.putExtra("message_popup_message", invokingActivity.getResources().getString(R.string.error_message_sdcard_is_not_mounted));
			msg_intent.putExtra("message_popup_buttontype", 0);
			invokingActivity.startActivity(msg_intent);
		}
	}

    @Override
	protected void onCreate(Bundle savedInstanceState) {

		// Orientation lock is applied before super.onCreate.
		setOrientationLock();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.media_store_file_picker_main);
		
		// The static hand-off is cleared once it is taken, so a later launch or recreation without
		// a fresh invokeActivity finds null and finishes instead of reusing a stale list.
		if(mFileListIntentTemporary != null && mFileListIntentTemporary.size() != 0)
		{
			mFileList = mFileListIntentTemporary;
			
			mFileListIntentTemporary = null;
			
			initView();
		}
		else
		{
			finish();
		}
		
	}
	
	@Override
	protected void onDestroy() {
		mThumbnailAdapter = null;
		super.onDestroy();
	}


	private void initView(){
		
		mImgageGrid = (GridView)findViewById(R.id.fileGrid);
		mImgageGrid.setBackgroundResource(R.color.setting_default_bg);
		LinearLayout commandPannel = (LinearLayout)findViewById(R.id.buttonCommandPannel);
		commandPannel.setVisibility(View.GONE);
		
		Bundle extras = getIntent().getExtras();
		
		int mainPosition = extras.getInt(KEY_PHOTO, 0);
		mPkKey = extras.getString(KEY_PKKEY);
		mTitle = extras.getString(KEY_TITLE);
		mMainMediaKey = AirPreferenceManager.getInstance().getProfilePhotoMediaKey();
		
		if(!ValidationUtils.isEmpty(mTitle)){
			View captionField = findViewById(R.id.captionField);
			captionField.setVisibility(View.VISIBLE);
			setHeaderTitle(mTitle, 1);
		}
		
		mPhotoNewCount = extras.getInt(KEY_PHOTOCNT, 0);
		
		AirDeviceManager.getInstance().checkScreenSize();
		
		// Cells start at 160 density-scaled units, then widen so the columns share the leftover
		// width. For example, if this gives 320 on a 720-pixel screen, that makes 2 columns with
		// 80 left over; 80 >= 2, so each cell grows by 40 to 360, minus a 1-dip gap.
		mBoxSize = UIHelper.computePixelSizeByDeviceDensity(this, 160);
		
		final int columnCount = AirDeviceManager.getInstance().getScreenWidth() / mBoxSize;
		final int remainWidth = AirDeviceManager.getInstance().getScreenWidth() % mBoxSize;
		
		if (remainWidth >= columnCount)
			mBoxSize += remainWidth / columnCount;
		
		// 간격을 줍니다.
		mBoxSize -= UIHelper.convertDipToPixel(this, 1.0f);
		
		// Padding is appended before the adapter is built, so the adapter sees the padded list.
		mImgageGrid.setColumnWidth(mBoxSize);
		mFileListCount = mFileList.size();
		
		setDummyItemList(AirDeviceManager.getInstance().getScreenWidth(), AirDeviceManager.getInstance().getScreenHeight());
			
		mThumbnailAdapter = new ThumbnailAdapter(this, mFileList, mainPosition);
		mImgageGrid.setAdapter(mThumbnailAdapter);
		mImgageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(final AdapterView<?> parent, final View v, final int position, final long id) {
				
				// Taps on padding cells do nothing. The preview receives a fresh compact list, and
				// that list is kept so onActivityResult can adopt it.
				if (position < mFileListCount)
				{
					mFileListEdit = new ArrayList<String>();
					
					for (String item : mFileList) {
						if (!ValidationUtils.isEmpty(item))
							mFileListEdit.add(item);
					}
					
					ProfilePhotoPreviewActivity.invokeActivity(ProfilePhotoListActivity.this, mFileListEdit, position, mThumbnailAdapter.getMainPosition(), mPkKey, mTitle, PHOTO_LIST_REQ_CODE);
				}
			}
		});
		
		
		// Long press to change the main photo is enabled only when the shown profile's key equals
		// the signed-in user's key.
		if (ValidationUtils.isSame(mPkKey, AirPreferenceManager.getInstance().getPkKey()))
		{
			mImgageGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){     
				   
				@Override
				public boolean onItemLongClick(final AdapterView<?> parent, final View v, final int position, final long id) {
					if(position < mFileListCount)
					{
						performSetProfileMain(position);
						return true;
					}
					else
						return false;
				}
			});	
		}
		
		// The banner appears on the user's own profile with at least 3 photos, until its close
		// icon sets the preference flag that keeps it hidden.
		if (ValidationUtils.isSame(mPkKey, AirPreferenceManager.getInstance().getPkKey()) && mFileListCount >=3)
		{
			if (AirPreferenceManager.getInstance().getImageProfileListBannerFlag() == false)
			{
				mPromotionPannel = (LinearLayout) findViewById(R.id.banner_pannel);
				mPromotionPannel.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
					}
				});
				mPromotionPannel.setVisibility(View.VISIBLE);
				String bannerText = getString(R.string.image_profile_list_banner_text);
				((TextView)findViewById(R.id.banner_text)).setText(Html.fromHtml(bannerText));
				
				mPromotionClose = (ImageView) findViewById(R.id.close_icon);
				mPromotionClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						mPromotionPannel.setVisibility(View.GONE);
						AirPreferenceManager.getInstance().setImageProfileListBannerFlag(true);
					}
				});
			}
		}
	}
	
	private void performSetProfileMain(final int position) {
		// Background result codes: 0 means the chosen photo is already main, 1 means the server or
		// local update failed, 2 means success.
		final AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
			
			@Override
			protected void onPreExecute() {
				beginBusy(R.string.set_profile_main_photo);
			}
			
			@Override
			protected Integer doInBackground(final Void... params) {
				int result = 0;
				
				if (mThumbnailAdapter.getMainPosition() == position)
				{
					result = 0;
				}
				else
				{
					String mediaKey = (String)mThumbnailAdapter.getItem(position);
					// The server is updated first; the local profile is changed only when the
					// server call succeeds, and a local failure also reports 1.
					boolean wasResult = UserDao.updateProfileMainPhoto(AirPreferenceManager.getInstance().getCookie(), mediaKey);
					if(wasResult){
						boolean sresult = changeProfileMainPhoto(mediaKey);
						if(!sresult){
							result = 1;
						}else{
							result = 2;
						}
					}else{
						result = 1;
					}
				}
				
				return Integer.valueOf(result);
			}
			
			@Override
			protected void onPostExecute(final Integer result) {
				
				endBusy();
				
				int resultCode = result.intValue();
				
				if (resultCode == 0)
				{
					// Result 0 shows a notice that this photo is already the main one; result 1
					// shows a network error.
					showMessage(R.string.error_title_noti, R.string.error_message_profile_photo_current_main);
				}
				else
				{
					if (resultCode == 1)
					{
						showMessage(R.string.error_title_network, R.string.error_message_network);
					}
					else
					{
						String mainKey = AirPreferenceManager.getInstance().getProfilePhotoMediaKey();
						
						// mMainMediaKey starts as the stored key, so a successful change broadcasts
						// when the stored key has moved.
						if (!ValidationUtils.isSame(mainKey, mMainMediaKey))
						{
							AirApplication.getInstance().sendBroadcast(new Intent("net.daum.air.MY_PROFILE_CHANGED"));
							mMainMediaKey = mainKey;
							
							// Index of the new main key in the list; if the key is absent, the
							// loop ends at the list size, so no cell shows the main mark.
							int mainPosition = 0;
							
							for (String item : mFileList) {
								if (ValidationUtils.isSame(item, mMainMediaKey))
									break;
								
								++mainPosition;
							}
							
							mThumbnailAdapter.setMainPosition(mainPosition);
							mThumbnailAdapter.notifyDataSetChanged();
						}
					}
				}
			}
		};
		
		task.execute();
	}
	
	/**
	 * Applies the new main photo to the locally stored profile of the signed-in user.
	 */
	private boolean changeProfileMainPhoto(String mainMediaKey){
		return AirUserManager.getInstance().changeMyProfileMainPhoto(mainMediaKey);
	}
	
	
	// 화면을 채우도록 빈 항목(null)을 추가한다.
	private void setDummyItemList(int width, int height) {
		// For example, width 720, height 1280, box 358 gives 2 columns and 3 rows, plus 1 for the
		// partial row, so 4. With 5 files, rowFillCount is 3, so row 3 gets 2 nulls, and 5 % 2 = 1
		// adds 1 more: 8 cells fill 4 rows.
		final int columnCount = width / mBoxSize;
		int rowCount = height / mBoxSize;
		
		if (height % mBoxSize > 0)
			++rowCount;

		final int fileListCount = mFileList.size();
		// Ceiling division: the number of rows the real files occupy.
		final int rowFillCount = (fileListCount + columnCount - 1) / columnCount;
		
		for (int r = rowFillCount; r < rowCount; ++r) {
			for (int c = 0; c < columnCount; ++c) {
				mFileList.add(null);
			}
		}
		
		// Completes the last partly filled row, so padding also appears when the files already
		// fill the screen.
		if (fileListCount % columnCount != 0) {
			int c = fileListCount % columnCount; 
			for (; c < columnCount; ++c)
				mFileList.add(null);
		}
	}

	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		
		switch (requestCode) {
		
		case PHOTO_LIST_REQ_CODE:
			if (resultCode == Activity.RESULT_OK)
			{
				// The preview stores the resulting photo count; a difference from the shown count
				// means the set of photos changed.
				int editCount = AirPreferenceManager.getInstance().getProfilePhotoCount();
				
				if (editCount != mFileListCount)
				{
					AirApplication.getInstance().sendBroadcast(new Intent("net.daum.air.MY_PROFILE_CHANGED"));
					
					// With no photos left there is nothing to show, so the screen closes.
					if(editCount > 0){
						// The adapter wraps the same list object, so it is detached before the
						// list is cleared and replaced.
						mImgageGrid.setAdapter(null);
						mFileList.clear();
						mFileList = null;
						// Adopts the list that was handed to the preview, and pads it for the
						// screen again.
						mFileList = mFileListEdit;
						mFileListEdit = null;
						mFileListCount = mFileList.size();
						
						setDummyItemList(AirDeviceManager.getInstance().getScreenWidth(), AirDeviceManager.getInstance().getScreenHeight());
						
						String mainKey = AirPreferenceManager.getInstance().getProfilePhotoMediaKey();
						
						if (!ValidationUtils.isSame(mainKey, mMainMediaKey))
							mMainMediaKey = mainKey;
						
						// If the stored main key is not in the new list, mainPosition ends at the
						// list size and no cell is marked.
						int mainPosition = 0;
						
						for (String item : mFileList) {
							if (ValidationUtils.isSame(item, mMainMediaKey))
								break;
							
							++mainPosition;
						}
						
						mThumbnailAdapter = new ThumbnailAdapter(this, mFileList, mainPosition);
						mImgageGrid.setAdapter(mThumbnailAdapter);
					}else{
						finish();
					}
					
				}
				else
				{
					// Same count: the grid is rebuilt only when the main photo changed in the
					// preview.
					String mainKey = AirPreferenceManager.getInstance().getProfilePhotoMediaKey();
					
					if (!ValidationUtils.isSame(mainKey, mMainMediaKey))
					{
						AirApplication.getInstance().sendBroadcast(new Intent("net.daum.air.MY_PROFILE_CHANGED"));
						mImgageGrid.setAdapter(null);
						mMainMediaKey = mainKey;
						
						int mainPosition = 0;
						
						for (String item : mFileList) {
							if (ValidationUtils.isSame(item, mMainMediaKey))
								break;
							
							++mainPosition;
						}
						
						mThumbnailAdapter = new ThumbnailAdapter(this, mFileList, mainPosition);
						mImgageGrid.setAdapter(mThumbnailAdapter);
					}
				}
			}
			break;
			
		default:
			break;
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Grid adapter over the padded list; it remembers which index holds the main photo and loads
	 * each cell's thumbnail from cache or asynchronously.
	 */
	public class ThumbnailAdapter extends ArrayAdapter<String> {

		private LayoutInflater mInflater = null;
		private ArrayList<String> mItems = null;
		
		/**
		 * Index of the main photo; a value equal to the list size marks no cell.
		 */
		private int mMainPosition = 0;
		
		public ThumbnailAdapter(Context context, ArrayList<String> items, int mainPosition) {
			// The resource id passed here is never used, because getView inflates its own layout.
			super(context, 1, items);
			mItems = items;
			mMainPosition = mainPosition;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		public int getMainPosition() {
			return mMainPosition;
		}
		
		public void setMainPosition(int position) {
			mMainPosition = position;
		}
		
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View view;
			ViewWrapper viewWrapper;

			if (convertView == null) {
				view = mInflater.inflate(R.layout.media_store_file_picker_item, null);
				viewWrapper = new ViewWrapper(view);
				view.setTag(viewWrapper);
			} else {
				view = convertView;
				viewWrapper = (ViewWrapper) view.getTag();
			}
			
			// new 아이콘 처리
			if (position < mPhotoNewCount) {
				viewWrapper.getNewIcoView().setVisibility(View.VISIBLE);
			} else {
				viewWrapper.getNewIcoView().setVisibility(View.GONE);
			}
			
			final ImageView photoImage = viewWrapper.getPhotoImage();
			final View progress = viewWrapper.getProgress();
			
			// Padding cells drop their tag, image and marks so a recycled view shows nothing and
			// late loads cannot draw into it.
			if (position >= mFileListCount) {
				photoImage.setTag(null);
				photoImage.setBackgroundResource(R.color.transparent);
				photoImage.setImageDrawable(null);
				viewWrapper.getMainCheckImage().setVisibility(View.GONE);
				progress.setVisibility(View.GONE);
				return view;
			}

			String mediaKey = mItems.get(position);
			
			if (mediaKey != null)
			{
				// The tag records which key this cell now shows; the load listener below draws
				// only if the tag still matches, because the view may have been recycled for
				// another position.
				photoImage.setTag(mediaKey);

				// A cached bitmap comes back at once; otherwise null is returned and the listener
				// may fire later with the drawable, or with null on failure.
				Bitmap bitmap = WasMediaManager.getInstance().getVolatileThumbnail(mediaKey, new AirImageDownloadManager.ImageLoadedListener() {
					
					@Override
					public void imageLoaded(String photoUri, String file, Drawable drawable) {
						Object tag = photoImage.getTag();
						if (tag instanceof String) {
							String mediaKey = (String)tag;
							if (ValidationUtils.isSame(mediaKey, photoUri)) {
								if (drawable == null) {
									photoImage.setImageResource(R.drawable.common_img_photo_fail);
								} else {
									photoImage.setImageDrawable(drawable);
								}
								
								progress.setVisibility(View.GONE);
							}
						}
					}
				});
				
				if (bitmap == null)
				{
					// While the main photo's thumbnail is not cached, it falls back to the profile
					// thumbnail file saved locally for this profile key.
					if (position == mMainPosition && FileUtils.isExistFile(FileUtils.getProfileThumbnailPhotoFilePath(mPkKey))) {
						Bitmap photo = AirProfileImageLoader.getInstance().loadPhoto(mPkKey, AirProfileImageLoader.FLAG_PKKEY);
						if (photo != null) {
							photoImage.setImageBitmap(photo);
						} else {
							photoImage.setImageResource(R.drawable.shape_image_select_tile);
						}
						viewWrapper.getMainCheckImage().setVisibility(View.VISIBLE);
						progress.setVisibility(View.GONE);
					} else {
						// A thumbnail file already on disk with no bitmap returned is shown as a
						// failure; with no file yet, a spinner and placeholder are shown while
						// loading.
						if (FileUtils.isExistFile(WasMediaManager.getVolatileThumbnailFilePath(mediaKey))) {
							progress.setVisibility(View.GONE);
							photoImage.setImageResource(R.drawable.common_img_photo_fail);
						} else {
							progress.setVisibility(View.VISIBLE);
							photoImage.setImageResource(R.drawable.shape_image_select_tile);
						}
					}
				}
				else
				{
					progress.setVisibility(View.GONE);
					photoImage.setImageBitmap(bitmap);
				}
			}
			
			// Set on every bind so recycled views never keep a stale main mark.
			if (position == mMainPosition)
			{
				viewWrapper.getMainCheckImage().setVisibility(View.VISIBLE);
			}
			else
			{
				viewWrapper.getMainCheckImage().setVisibility(View.GONE);
			}

			return view;
		}


        /**
         * Caches child lookups for one inflated cell and is held in that view's tag; the photo and
         * main mark are sized to mBoxSize on first lookup only.
         */
        private class ViewWrapper {

            ViewWrapper(View base) {
                this.base = base;
            }

            public ImageView getPhotoImage() {
                if (mPhotoImage == null) {
                    mPhotoImage = (ImageView) base.findViewById(R.id.grid_item_photoImage);
                    ViewGroup.LayoutParams params = mPhotoImage.getLayoutParams();
                    params.width = mBoxSize;
                    params.height = mBoxSize;
                    mPhotoImage.setLayoutParams(params);
                }

                return mPhotoImage;
            }

            public FrameLayout getMainCheckImage() {
                if (mMainCheckImage == null) {
                    mMainCheckImage = (FrameLayout) base.findViewById(R.id.grid_item_selected_mark);
                    mMainCheckImage.setBackgroundResource(R.drawable.shape_profile_mark);
                    ViewGroup.LayoutParams params = mMainCheckImage.getLayoutParams();
                    params.width = mBoxSize;
                    params.height = mBoxSize;
                    mMainCheckImage.setLayoutParams(params);
                }

                return mMainCheckImage;
            }

            public View getProgress() {
                if (mProgress == null) {
                    mProgress = base.findViewById(R.id.loadingIndicator);
                }

                return mProgress;
            }

            public View getNewIcoView() {
                if (mNewIcoView == null) {
                    mNewIcoView = base.findViewById(R.id.new_icon);
                }

                return mNewIcoView;
            }

            private View base;
            private ImageView mPhotoImage;
            private FrameLayout mMainCheckImage;
            private View mProgress;
            private View mNewIcoView;
        }
	}
}
