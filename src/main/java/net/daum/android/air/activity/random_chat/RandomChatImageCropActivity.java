/*
 * Shows a local photo in a square crop view with a circular clip and returns the chosen crop to
 * the caller. invokeActivity passes the file path as the "filePath" extra. onCreate wraps that
 * path in an AirMedia and marks the result as canceled, and initViews starts LocalPhotoLoadTask.
 * The task decodes a reduced, rotated bitmap off the UI thread and hands it to the crop view along
 * with the original pixel size. Save stores the view's crop rectangle in the media object and
 * returns it in the activity's own intent under "MEDIA_FILE_LIST"; cancel just finishes and leaves
 * the canceled result.
 */
package net.daum.android.air.activity.random_chat;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseFragmentActivity;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropImageView;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.domain.AirMedia;

public class RandomChatImageCropActivity extends BaseFragmentActivity {
	private float[] mCropRatio;	
	private ImageEditCropImageView mImageView;
	private RandomChatImageCropActivity mContext;
	private Bitmap mPhoto;
	
    private AirMedia mMediaFile;
	private String mFilePath;
	
	
    public static void invokeActivity(final BaseFragmentActivity aActivity, final int aRequestCode, final String aFilePaths) {
    	
        final Intent intent = new Intent(aActivity.getApplicationContext(), RandomChatImageCropActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("filePath", aFilePaths);
        aActivity.startActivityForResult(intent, aRequestCode);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.random_chat_image_edit_crop);
        // Set up front so the back key or the cancel button returns RESULT_CANCELED; only the save
        // button replaces it with RESULT_OK.
        setResult(RESULT_CANCELED);
       
        mContext = this;
        mFilePath = getIntent().getStringExtra("filePath");
        mMediaFile = new AirMedia(mFilePath);
		
        initViews();
        
        ImageEditCropImageView image = (ImageEditCropImageView) findViewById(R.id.image);
        if (image != null) {
        	image.setCircleClip(true);
        }
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {		
		super.onSaveInstanceState(outState);
		outState.putString("mFilePath", mFilePath);
		outState.putParcelable("mMediaFile", mMediaFile);
		
		// The launching intent is saved as well, because the save button returns its result
		// through getIntent().
		outState.putParcelable("intent", getIntent());
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		mFilePath = savedInstanceState.getString("mFilePath");
		mMediaFile = savedInstanceState.getParcelable("mMediaFile");
		
		setIntent((Intent) savedInstanceState.getParcelable("intent"));
	}    
	
	private void initViews() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		// A 1:1 ratio keeps the crop square, matching the circular clip set in onCreate.
		mCropRatio = new float[] { 1.0f, 1.0f };
		
		setHeaderTitle(R.string.title_profile_image_editor, 268435457);
			
		mImageView = (ImageEditCropImageView) findViewById(R.id.image);
		// The listener is never removed, so the image is refitted after every layout pass,
		// including the one after the decoded bitmap is set.
		mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				mImageView.refitImage();
			}
		});
		
		// Decoding runs in the background; the crop view stays empty until onPostExecute supplies
		// the bitmap.
		new LocalPhotoLoadTask(mMediaFile.getFilepath(), mMediaFile.getRotate()).execute();
				
		if (mCropRatio != null) {
			mImageView.setRatioXY(mCropRatio[0], mCropRatio[1]);
		}
		
        TextView okButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.selector_random_chat_menu_left_text_color, R.drawable.selector_random_chat_menu_left_button);
        okButton.setText(R.string.save);
        okButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The crop rectangle is taken from the view as the user left it, and the media
				// goes back inside the original intent.
				mMediaFile.setCropRange(mImageView.getCropRect());
		        getIntent().putExtra("MEDIA_FILE_LIST", mMediaFile);
		        setResult(RESULT_OK, getIntent());
				finish();
			}

		});
        
        TextView cancelButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.selector_random_chat_menu_right_text_color, R.drawable.selector_random_chat_menu_right_button);
        cancelButton.setText(R.string.button_cancel);
        cancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View aV) {
				finish();
			}
		});
	}

	/**
	 * Pixel size of the file on disk, written in doInBackground and read in onPostExecute, which
	 * AsyncTask runs after the background step has finished.
	 */
	private int width;
	private int height;

    private class LocalPhotoLoadTask extends AsyncTask<Void, Void, Void> {

        private String mFilePath;
        private int mRotate;
        
    	public LocalPhotoLoadTask(String aFilePath, int aRotate) {
    		mFilePath = aFilePath;
    		mRotate = aRotate;
    	}
    	
        @Override
        protected void onPreExecute() {
            beginBusy(R.string.loading_photo);
        }

        @Override
        protected Void doInBackground(Void... params) {
        	
        	//resize bitmap
    		
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		// A bounds-only decode fills outWidth and outHeight without allocating pixels. This
    		// gives the full-size dimensions the crop view needs even though the displayed bitmap
    		// is reduced.
    		options.inJustDecodeBounds = true;
    		PhotoUtils.decodeFile(mMediaFile.getFilepath(), options);
    		
    		width = options.outWidth;
    		height = options.outHeight;		
			// The displayed bitmap is bounded by a size computed from 400 for this device, while
			// width and height still describe the original file.
			int size = PhotoUtils.computeImageSizeByDeviceDensity(mContext, 400);	
        	mPhoto = PhotoUtils.resizePhotoWithSameRatio(mContext, mFilePath, size);
        	
    		int orientation = PhotoUtils.getMediaOrientation(mContext, mFilePath);
    		// A saved rotation of -1 means none is recorded yet, so the file's own orientation is
    		// stored; otherwise the bitmap is turned by the difference. Example: saved 90 and file
    		// orientation 270 give -180, which wraps to 180.
    		if (mRotate != -1) {
        		// 이미 회전되어 있는 상태를 만들어 둔다.
            	orientation = mRotate - orientation;
            	if (orientation < 0)
            		orientation += 360;
    			mPhoto = PhotoUtils.rotate(mPhoto, orientation);
            }
            else {
                mMediaFile.setRotate(orientation);
            }

        	return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            endBusy();
            
            // A null bitmap leaves the view empty, but the busy indicator is closed either way.
            if (mPhoto != null) {
            	mImageView.setImageSize(width, height, mMediaFile.getRotate());
            	mImageView.setImageBitmap(mPhoto);
            }
        }
    }
}
