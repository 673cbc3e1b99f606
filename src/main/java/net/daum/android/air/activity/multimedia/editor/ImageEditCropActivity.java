/*
 * Lets the user pick a crop rectangle on a photo, optionally rotating it in 90-degree steps, and
 * returns the media object with its crop range and rotation to the caller. The static launchers
 * pack the media object, title, crop ratio, file path and mode into the intent. For mode 0,
 * onCreate builds the views at once; camera and picker modes first launch that app and build the
 * views in onActivityResult once a path is known. initViews wires the image view and buttons and
 * starts a background load that fills the shared mPhoto bitmap, which the rotate task later
 * replaces. Saved state lets a recreated activity rebuild its views without launching the camera
 * or picker again.
 */
package net.daum.android.air.activity.multimedia.editor;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.BaseFragmentActivity;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;

public class ImageEditCropActivity extends BaseFragmentActivity {
	/**
	 * Only the first two entries are read, as the x and y ratio; when null, setRatioXY is never
	 * called.
	 */
	private float mCropRatio[];
	private String mNaviText;
	private ImageEditCropActivity mContext;
	private AirMedia mMediaFile;
	/**
	 * Written by LocalPhotoLoadTask on a background thread and replaced by RotationPhotoTask,
	 * which recycles the previous bitmap.
	 */
	private Bitmap mPhoto;
	private ImageEditCropImageView mImageView;
	private String mFilePath;
	/**
	 * 0 when launched with a media object, 40 for camera capture, 41 for picking; any nonzero
	 * value delays initViews until a picture arrives.
	 */
	private int mType;
	
	/**
	 * Passes no title or ratio, so initViews hides the title bar; because the navigation text goes
	 * in "content", the rotate panel is only shown when that text is empty.
	 */
	public static void invokeActivity(BaseActivity activity, int requestCode, AirMedia mediaFile, String naviText) {
		Intent intent = new Intent(activity.getApplicationContext(), ImageEditCropActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("MEDIA_FILE_LIST", mediaFile);
		intent.putExtra("content", naviText);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Passes no "content" text, so initViews shows the edit panel with the rotate button and the
	 * "complete" label.
	 */
	public static void invokeActivity(BaseActivity activity, int requestCode, AirMedia mediaFile, String title, float[] cropRatio) {
		Intent intent = new Intent(activity.getApplicationContext(), ImageEditCropActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("MEDIA_FILE_LIST", mediaFile);
		intent.putExtra("title", title);
		intent.putExtra("CROP_RATIO", cropRatio);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * filePaths is the file the camera is told to write to through EXTRA_OUTPUT; it is deleted if
	 * the capture is cancelled or yields no path.
	 */
	public static void invokeActivityWithTakePicture(BaseActivity activity, int requestCode, String title, float[] cropRatio, String filePaths){
		Intent intent = new Intent(activity.getApplicationContext(), ImageEditCropActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("title", title);
		intent.putExtra("CROP_RATIO", cropRatio);
		intent.putExtra("filePath", filePaths);
		intent.putExtra("type", 40);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Same as the picker launcher below, plus a flag that turns on circle clipping in the crop
	 * view.
	 */
	public static void invokeActivityWithPickPicture(BaseFragmentActivity activity, int requestCode, String title, float[] cropRatio, String filePaths, boolean isCircleClip){
		Intent intent = new Intent(activity.getApplicationContext(), ImageEditCropActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("title", title);
		intent.putExtra("CROP_RATIO", cropRatio);
		intent.putExtra("filePath", filePaths);
		intent.putExtra("type", 41);
		intent.putExtra("isCircleClip", isCircleClip);
		activity.startActivityForResult(intent, requestCode);
	}
	
	public static void invokeActivityWithPickPicture(BaseActivity activity, int requestCode, String title, float[] cropRatio, String filePaths){
		Intent intent = new Intent(activity.getApplicationContext(), ImageEditCropActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("title", title);
		intent.putExtra("CROP_RATIO", cropRatio);
		intent.putExtra("filePath", filePaths);
		intent.putExtra("type", 41);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.image_edit_crop_main);
		// Canceled is the default, so every exit except the OK button (cancel, back, failure
		// paths) reports RESULT_CANCELED.
		setResult(RESULT_CANCELED);
		mContext = this;
		mMediaFile = (AirMedia)getIntent().getParcelableExtra("MEDIA_FILE_LIST"); // with rotate info.
		mType = getIntent().getIntExtra("type", 0);

		// Mode 0 already has its media, so the views are built now; the other modes only keep the
		// path and wait for onActivityResult.
		if(mType == 0){
			initViews();
		} else {
			mFilePath = getIntent().getStringExtra("filePath");
		}
		
		boolean isCircleClip = getIntent().getBooleanExtra("isCircleClip", false);
		
		// Applied before initViews runs, so it holds in every mode.
		if(isCircleClip){
			ImageEditCropImageView iv = (ImageEditCropImageView)findViewById(R.id.image);
			if(iv != null){
				iv.setCircleClip(isCircleClip);
			}
		}
		
		Intent intent = new Intent();
		
		// Runs only on first creation; a recreated activity does not start the camera or picker a
		// second time.
		if(savedInstanceState == null && mType == 40){
			try{
				intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(mFilePath)));
				startActivityForResult(intent, C.ActivityRequest.TAKE_PICTURE);
				
				AirLaunchManager.getInstance().setIgnoreKey(getIntent());
			} catch (ActivityNotFoundException e){
				AirToastManager.showToastMessageCustom(R.string.error_toast_not_exist_take_photo, Toast.LENGTH_SHORT);
				finish();
			}
		} else if(savedInstanceState == null && mType == 41){
			try{
				intent.setAction(Intent.ACTION_PICK);
				intent.setType("image/*");
				startActivityForResult(intent, C.ActivityRequest.PICK_PICTURE);
				
				AirLaunchManager.getInstance().setIgnoreKey(getIntent());
			} catch (ActivityNotFoundException e){
				AirToastManager.showToastMessageCustom(R.string.error_toast_no_photo_picker_apps, Toast.LENGTH_SHORT);
				finish();
			}
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("mFilePath", mFilePath);
		outState.putInt("mType", mType);
		outState.putParcelable("mMediaFile", mMediaFile);
		
		// The intent is kept because initViews reads the title and ratio from it and the OK button
		// writes the result into it.
		outState.putParcelable("intent", getIntent());
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		
		// These overwrite what onCreate read from the intent, e.g. a path already cleared by
		// deleteCapturePhotoFile stays null.
		mFilePath = savedInstanceState.getString("mFilePath");
		mType = savedInstanceState.getInt("mType");
		mMediaFile = (AirMedia)savedInstanceState.getParcelable("mMediaFile");
		
		setIntent((Intent)savedInstanceState.getParcelable("intent"));
		// onCreate starts no camera or picker on a restore, so a picture already chosen is shown again here.
		if(mType != 0 && mMediaFile != null) initViews();
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case C.ActivityRequest.TAKE_PICTURE :
                if (resultCode == Activity.RESULT_OK) {
                	// On devices flagged as abnormal, when data is returned, the path is taken
                	// from the returned content URI instead of the preset output file.
                	if (AirDeviceManager.getInstance().isAbnormalPhotoTakingDevice() && data != null) {
                		mFilePath = FileUtils.convertImageContentUriToFilePath(getApplicationContext(), data.getData());
                	}
                	// An empty path after that step counts as a failed capture.
                	if( !ValidationUtils.isEmpty(mFilePath)){
	        			mMediaFile = new AirMedia(mFilePath);
	        			initViews();
                	} else {
                		deleteCapturePhotoFile();
                		finish();
                	}
                } else {
                    // 취소된 경우 촬영 파일 삭제
                	deleteCapturePhotoFile();
                	finish();
                }
                break;
            case C.ActivityRequest.PICK_PICTURE :
            	if (data != null && data.getData() != null && resultCode == Activity.RESULT_OK) {
            		// The picked image's path, not mFilePath, becomes the media file; mFilePath is
            		// only passed along and is deleted on failure.
            		String originalPhotoPath = FileUtils.convertImageContentUriToFilePath(getApplicationContext(), data.getData(), mFilePath);
            		if( !ValidationUtils.isEmpty(originalPhotoPath)){
            			mMediaFile = new AirMedia(originalPhotoPath);
            			initViews();
            		} else {
            			deleteCapturePhotoFile();
            			finish();
            		}
            	} else {
            		deleteCapturePhotoFile();
            		finish();
            	}
            	break;
        }
    }
	
	/**
	 * Deletes the file at mFilePath and clears the field, so a second call does nothing; returns
	 * true only when a path was set, and no caller uses the result.
	 */
	private boolean deleteCapturePhotoFile() {
		boolean isSuccess = false;
		if( !ValidationUtils.isEmpty(mFilePath)){
			FileUtils.deleteFile(mFilePath); // 무조건 지운다!
			mFilePath = null;
			isSuccess = true;
		}
		
		return isSuccess;
	}
    
	private void initViews() {
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		mCropRatio = getIntent().getFloatArrayExtra("CROP_RATIO");
		
		String title = getIntent().getStringExtra("title");
		// An empty title hides the whole title layout rather than showing a blank header.
		if(!ValidationUtils.isEmpty(title)) setHeaderTitle(title, 0);
		else {
			View titleLayout = (View)findViewById(R.id.titleLayout);
			titleLayout.setVisibility(View.GONE);
		}
		
		mNaviText = getIntent().getStringExtra("content");
		
		mImageView = (ImageEditCropImageView)findViewById(R.id.image);
		
		// The listener is never removed, so refitImage runs on every layout pass, including those
		// after the bitmap is set.
		mImageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
		    @Override
		    public void onGlobalLayout() {
		    	mImageView.refitImage();
		    }
		});		

		// photo decoding & rotate
		new LocalPhotoLoadTask(mMediaFile.getFilepath(), mMediaFile.getRotate()).execute();
		
		// validate & set ratio
		if(mCropRatio != null){
			// The array must hold at least two entries.
			mImageView.setRatioXY(mCropRatio[0], mCropRatio[1]);
		}
		
		final TextView okButton = (TextView) findViewById(R.id.okButton);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The rotation is already stored in mMediaFile, so only the crop rect is added
				// before the media is returned through the launching intent.
				mMediaFile.setCropRange(mImageView.getCropRect());
				getIntent().putExtra("MEDIA_FILE_LIST", mMediaFile);
				setResult(RESULT_OK, getIntent());
				finish();
			}
		});
		final TextView cancelButton = (TextView) findViewById(R.id.cancelButton);
		cancelButton.setText(R.string.button_cancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// cancel
				finish();
			}
		});
		TextView textView = (TextView) findViewById(R.id.naviText);
		// The text is parsed as HTML; only when it is empty is the edit panel shown, OK relabelled
		// and the rotate button wired.
		if(!ValidationUtils.isEmpty(mNaviText)) textView.setText(Html.fromHtml(mNaviText));
		else {
			textView.setText("");
			View editButtonPannel = findViewById(R.id.editButtonPannel);
			editButtonPannel.setVisibility(View.VISIBLE);
			okButton.setText(R.string.button_complete);
			ImageView rotateBtn = (ImageView)findViewById(R.id.rotateButton);
			rotateBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// mPhoto is null while loading or if decoding failed, so taps until then do
					// nothing.
					if (mPhoto != null) {
						// rotate
						RotationPhotoTask task = new RotationPhotoTask();
						task.execute();
					}
				}
			});
		}
	}
	
	/**
	 * Rotates the shown bitmap by 90 degrees and advances the media's stored rotation to match.
	 */
	private class RotationPhotoTask extends AsyncTask<Void, Void, Void> {
		Bitmap targetBm;
		private int width;
		private int height;
		@Override
		protected void onPreExecute() {
			beginBusy(R.string.rotating_photo);
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// 원본 이미지 사이즈를 구하기 위해..
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			// Decoding bounds only reads the original width and height without loading pixels;
			// they go to setImageSize with the rotation.
			bitmapFactoryOptions.inJustDecodeBounds = true;
			PhotoUtils.decodeFile(mMediaFile.getFilepath(), bitmapFactoryOptions);
			width = bitmapFactoryOptions.outWidth;
			height = bitmapFactoryOptions.outHeight;
			// A mutable RGB_565 copy is rotated; the old mPhoto stays shown until onPostExecute
			// swaps it.
			targetBm = PhotoUtils.rotate(mPhoto.copy(Bitmap.Config.RGB_565, true), 90);
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			endBusy();
			if(targetBm != null) {
				// The rotation wraps within 0 to 359, e.g. 270 becomes (270 + 90) % 360 = 0.
				int rotate = (mMediaFile.getRotate() + 90) % 360;
				mMediaFile.setRotate(rotate);
				mImageView.setImageSize(width, height, mMediaFile.getRotate());
				mImageView.setImageBitmap(targetBm);
				
				// The old bitmap is recycled only after the view has been given the new one.
				PhotoUtils.recycleBitmap(mPhoto);
				mPhoto = targetBm;
			}
		}
	}

	/**
	 * Its mFilePath shadows the activity's field, so inside this task the name refers to the media
	 * file's path.
	 */
	private class LocalPhotoLoadTask extends AsyncTask<Void, Void, Void> {
		private int width;
		private int height;
		private String mFilePath;
		private int mRotate;
		
		public LocalPhotoLoadTask(String filePath, int rotate) {
			mFilePath = filePath;
			mRotate = rotate;
		}
		
		@Override
		protected void onPreExecute() {
			beginBusy(R.string.loading_photo);
		}
		@Override
		protected Void doInBackground(Void... arg0) {
			// 원본 이미지  Width, Height 사이즈를 구하기 위해
			BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
			bitmapFactoryOptions.inJustDecodeBounds = true;
			PhotoUtils.decodeFile(mMediaFile.getFilepath(), bitmapFactoryOptions);
			width = bitmapFactoryOptions.outWidth;
			height = bitmapFactoryOptions.outHeight;

			// The target size is derived from 400 by device density, and the resize keeps the
			// aspect ratio.
			int deviceDensity = PhotoUtils.computeImageSizeByDeviceDensity(mContext, 400);
			mPhoto = PhotoUtils.resizePhotoWithSameRatio(mContext,
					mFilePath,deviceDensity);
			int rotateDegree = PhotoUtils.getMediaOrientation(mContext,mFilePath);
			
			// With a stored rotation, the bitmap is turned by the difference from the file's
			// orientation, e.g. stored 90 and file 180 gives -90, then 270; without one (-1), the
			// file orientation becomes the media's rotation and the bitmap is not turned.
			if(mRotate != -1) {
				rotateDegree = mRotate - rotateDegree;
				if(rotateDegree < 0) {
					rotateDegree += 360;
				}
				mPhoto = PhotoUtils.rotate(mPhoto, rotateDegree);
			} else {
				mMediaFile.setRotate(rotateDegree);
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			endBusy();
			// If decoding failed, the busy state still ends but the view is left without an image.
			if(mPhoto != null) {
				mImageView.setImageSize(width, height, mMediaFile.getRotate());
				mImageView.setImageBitmap(mPhoto);
			}
		}
	}
}
