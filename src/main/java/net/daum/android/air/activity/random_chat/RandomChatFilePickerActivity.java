/*
 * Shows a grid of images that the caller passes in through a static field set by invokeActivity,
 * which must run before the screen starts. Tapping a tile opens the crop screen with that file's
 * path. When the crop screen returns RESULT_OK with data, its "MEDIA_FILE_LIST" extra is copied
 * onto this screen's intent and returned to the caller with RESULT_OK. Otherwise the screen stays
 * open, and leaving it gives PICK_IMAGE_RESELECT. updateView works out a square tile size from the
 * screen width, and the adapter's ViewWrapper applies that size to every image cell.
 */
package net.daum.android.air.activity.random_chat;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseFragmentActivity;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreFileInfo;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreThumbnailLoader;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;

public class RandomChatFilePickerActivity  extends BaseFragmentActivity {

	private static final String TAG = RandomChatFilePickerActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
    private static final String FILTER = "mypeople";
    
	/**
	 * The list is stored in a static field rather than the intent, and CLEAR_TOP removes any
	 * activities above an existing instance of this screen before it starts.
	 */
	public static void invokeActivity(Activity fromActivity, String titleName, ArrayList<MediaStoreFileInfo> fileListIntent, int requestCode) {
		mFileListIntentTemporary = fileListIntent;
		
		Intent intent = new Intent (fromActivity.getApplicationContext(), RandomChatFilePickerActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //기존 TOP 액티비티 삭제
		intent.putExtra("TITLE_BAR_CAPTION", titleName);
		fromActivity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * This field is shared between invokeActivity and onCreate; onCreate assigns the same list
	 * object to mFileList.
	 */
	private static ArrayList<MediaStoreFileInfo> mFileListIntentTemporary;  // invokeActivity 에서 넘겨받아 화면이 끝날 때까지 사용됨.
	
	private int mBoxSize = 0;
	private GridView mThemeGrid;
	private ArrayList<MediaStoreFileInfo> mFileList;
	
	private FileAdapter mFileAdapter;
	private int mFileListCount;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.random_chat_file_picker_main);

        setHeaderTitle(getIntent().getStringExtra("TITLE_BAR_CAPTION"), 268435457);
        // The default result is set first, so a back press or any finish before a crop succeeds
        // returns PICK_IMAGE_RESELECT with the original intent.
        setResult(C.ActivityResult.PICK_IMAGE_RESELECT, getIntent());
        
        // When the screen is launched without invokeActivity, or after the list has been cleared,
        // it closes at once with that default result.
        if(mFileListIntentTemporary == null) {
        	finish();
		} else {
			mFileList = mFileListIntentTemporary;
			
            mThemeGrid = (GridView)findViewById(R.id.fileGrid);
            updateView();
		}
	}
	
	@Override
	protected void onDestroy() {
		mFileAdapter = null;
		// The field is kept while the screen lives, so a recreation after a configuration change
		// takes the list again, and cleared once it finishes, so a later launch that skips
		// invokeActivity cannot reuse a stale list.
		if (isFinishing()) {
			mFileListIntentTemporary = null; // 참조 끊어주기.
		}
		
		super.onDestroy();
	} 
    
	private void updateView() {
		
		getIntent().getIntExtra("MAX_SELECT_COUNT", 1);
		
		// setting screen width
		AirDeviceManager.getInstance().checkScreenSize();
		mBoxSize = UIHelper.computePixelSizeByDeviceDensity(this, 160); // dpi 단위 적용(android 기준).
		
		// Example, assuming the 160 dp box comes out at 320 px on a 1080 px wide screen: 1080 /
		// 320 gives 3 columns, with a remainder of 120.
		final int MAX_COLUMN_COUNT = AirDeviceManager.getInstance().getScreenWidth() / mBoxSize;
		
		// 남은 용량을 기본 사이즈(mBoxSize)에 배분한다. 
		int addSize = AirDeviceManager.getInstance().getScreenWidth() % mBoxSize;
		// The remainder is only shared out when each column gets at least one pixel; in the
		// example, 120 / 3 adds 40, so each box becomes 360 px.
		if(addSize >= MAX_COLUMN_COUNT) { // 모듈러의 값이 최대 위치의 (개수) 보다 클 경우 (추후 여백이 나오지 않도록)
			mBoxSize += addSize/MAX_COLUMN_COUNT;
		}
		
		// Each tile ends up 1 dp narrower than its computed share, and the grid columns use that
		// final width.
		mBoxSize -= UIHelper.convertDipToPixel(this, 1.0F);
        mThemeGrid.setColumnWidth(mBoxSize);
        
        // setting total count 
        mFileListCount = mFileList.size();
        
        // setting grid adapter
        mFileAdapter = new FileAdapter(this, mFileList);
        mThemeGrid.setAdapter(mFileAdapter);
        // The item's file path is passed on, and the crop result comes back through
        // onActivityResult under CONFIRM_IMAGE.
        mThemeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				RandomChatImageCropActivity.invokeActivity(
						RandomChatFilePickerActivity.this, 
						C.RequestCodes.CONFIRM_IMAGE,
						mFileAdapter.getItem(position).getFilePath()
				);
			}
		});
	}
	
    public class FileAdapter extends ArrayAdapter<MediaStoreFileInfo> {

    	private LayoutInflater mInflater = null;
    	private ArrayList<MediaStoreFileInfo> mItems = null;
    	
        public FileAdapter(Context context, ArrayList<MediaStoreFileInfo> items) {
            // The resource id passed to ArrayAdapter is never used for inflation, because getView
            // inflates its own item layout.
            super(context, 1, items);
    		mItems = items;
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            // The item id is simply the position in the list.
            return position;
        }

        @Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Recycled views bring their ViewWrapper in the tag, so the image view lookup and
			// sizing happen only once per view.
			View v = convertView;
			ViewWrapper wrapper;
			
			if (v == null) {
				v = mInflater.inflate(R.layout.random_chat_file_picker_item, null);
				wrapper = new ViewWrapper(v);
				v.setTag(wrapper);
			} else {
				wrapper = (ViewWrapper)v.getTag();
			}
			final ImageView photoImage = wrapper.getPhotoImage();
			
			// Past the known count, the cell shows a placeholder and its tag is cleared, so a
			// pending load for a recycled view no longer matches it.
			if(position >= mFileListCount) {
				photoImage.setTag(null);
				photoImage.setImageResource(R.drawable.shape_image_select_tile);
				return v;
			}
			
			final MediaStoreFileInfo mediaInfo = mItems.get(position); 
			if(mediaInfo != null) {
				
				// 1. 값 설정
				photoImage.setTag(mediaInfo.getFilePath());
				
            	// 2. 이미지 설정
				MediaStoreThumbnailLoader thumbNailLoader = MediaStoreThumbnailLoader.getInstance();
            	// The file path stored in the image view's tag is the key: the async callback
            	// paints only while the tag still equals its path, so a recycled cell never shows
            	// an older item's image.
            	Drawable cachedImage = thumbNailLoader.loadPhoto(mediaInfo, new MediaStoreThumbnailLoader.ImageLoadedListener() {
                    @Override
                    public boolean isVisible(MediaStoreFileInfo fileInfo) {
                    	if(fileInfo == null || ValidationUtils.isEmpty(fileInfo.getFilePath())) {
                    		return false;
                    	}
                    	return fileInfo.getFilePath().equals(photoImage.getTag());
                    }
                    
                    @Override
                    public void imageLoaded(MediaStoreFileInfo fileInfo, Drawable imageDrawable) {
                        if (isVisible(fileInfo)) {
                            photoImage.setImageDrawable(imageDrawable);
                        }
                        
                    }
                    
                });
            	
            	
            	// When nothing is cached, the failure drawable is shown; a later imageLoaded call
            	// replaces it if the cell still holds the same path.
            	if(cachedImage == null) {
                	photoImage.setImageResource(R.drawable.common_img_photo_fail);
            	} else {
            		//set the Drawable
            		photoImage.setImageDrawable(cachedImage);	
            	}

			}
			return v;
		}
        
    	private class ViewWrapper{
    		private View base;
    		private FrameLayout mNotDownloaded;
    		private ImageView mPhotoImage;
    		
    		ViewWrapper(View base) {
    			this.base = base;
    		}
    		
    		/**
    		 * The image view is sized to an mBoxSize square on first use, so updateView must
    		 * compute mBoxSize before the adapter builds any views.
    		 */
    		public ImageView getPhotoImage() {
    			if(mPhotoImage == null) {
    				mPhotoImage = (ImageView)base.findViewById(R.id.grid_item_photoImage);
    				
    				ViewGroup.LayoutParams layoutParams = mPhotoImage.getLayoutParams();
    				layoutParams.width = mBoxSize;
    				layoutParams.height = mBoxSize;
    				mPhotoImage.setLayoutParams(layoutParams);			
    			}
    			return mPhotoImage;
    		}

    	}
    }
    
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case C.RequestCodes.CONFIRM_IMAGE:
			if(resultCode == RESULT_OK) {
				if(data != null) {
					Intent intent = getIntent();
					// Only the crop screen's file list is forwarded. A missing intent or a non-OK
					// result leaves the grid open so another image can be picked.
					intent.putExtra("MEDIA_FILE_LIST", (Parcelable) data.getParcelableExtra("MEDIA_FILE_LIST"));
					setResult(RESULT_OK, intent);  // 부모 액티비티로 return data.
					finish();
				}
			}
			break;
		default:
			break;
		}
		
		
	}
}
