/*
 * Scans QR codes from the live camera preview or from an image picked in the gallery, then looks
 * up the friend the code points to. Surface callbacks open, configure and release the camera. Each
 * one-shot preview frame goes to QRCodeProcessDecode, and a failed decode requests the next frame,
 * so scanning is a loop driven by decode callbacks. A separate autofocus cycle asks for focus
 * again every half second and swaps the viewfinder image. A successful decode cuts the code's text
 * down to a key and starts QRCodeResultTask, whose friend screen returns here under
 * REQUEST_QRCODE_ADD_BUDDY and closes this activity.
 */
package net.daum.android.air.qrcode;

import android.Manifest;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Html;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.common.C;
import net.daum.mf.code.CodeClientResult;
import net.daum.mf.common.PermissionUtils;

public class QRCodeFriendActivity extends BaseActivity implements SurfaceHolder.Callback, QRCodeProcessDecode.ProcessDecodeListener {
	private static final boolean TR_LOG = false;  
	/**
	 * Delay in milliseconds between an autofocus result and the next autofocus request, posted
	 * through mHandler.
	 */
	private static final long DURATION_AUTO_FOCUS = 500L;
	private int mScreenOrientation;
	private CameraClient mCameraClient = null;
	private SurfaceView surfaceView;	
	private Runnable mAutoRunnable;   
	
	/**
	 * Gates live-preview results in onFinishDecoding. It stays true until onResume or
	 * requestPreviewFrame clears it. It is set again on pause, or when the album picker opens, so
	 * that a frame decoded in the meantime doesn't start a lookup.
	 */
	private boolean mPaused = true;

	private Handler mHandler;
	
	/**
	 * Region of interest in preview-frame pixels, computed lazily from a preview frame; null means
	 * it must be computed again from the current view sizes.
	 */
	private Rect mCropRect;
	
	private CameraClient.PreviewListener mPreviewListener;
	private CameraClient.AutoFocusListener autoFocusListener;
	private QRCodeProcessDecode mProcessDecode = null;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.qrcode_main);
		
		// Always portrait; surfaceChanged passes it to the camera parameters.
		mScreenOrientation = Configuration.ORIENTATION_PORTRAIT;
		
		// The manager is initialized before the client is created from it, and the client is
		// initialized before initialize() builds the listeners that use it.
		CameraClientManager.getInstance().initialize(this);
		mCameraClient = CameraClientManager.getInstance().newCameraClient();
		mCameraClient.initialize(this);
		initialize();
		initializeUI();
	}

	private void initializeUI(){
		//반드시 카메라가 지원되는지 그렇지 않은지 체크한다.
		boolean isSupportCamera = PermissionUtils.checkMandatoryPermission(this, Manifest.permission.CAMERA);

		setHeaderTitle(R.string.qrcode_reader_title, 1);
		// Without camera permission no surface callback is registered, so the camera is never
		// opened and the error view with the unsupported-camera message is shown instead.
		if (isSupportCamera == true)
		{
			surfaceView = (SurfaceView) findViewById(R.id.preview);
			SurfaceHolder surfaceHolder = surfaceView.getHolder();
			surfaceHolder.addCallback(this);
			surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		} 
		else {
			findViewById(R.id.camera_view).setVisibility(View.GONE);
			findViewById(R.id.error_view).setVisibility(View.VISIBLE);
			TextView message = (TextView) findViewById(R.id.error_message);
			message.setText(Html.fromHtml(getString(R.string.error_unsupported_qrcode_camera_detail_noti)));
		}
		
		LinearLayout mButton1Layout = (LinearLayout) findViewById(R.id.button1Layout);
		if(mButton1Layout != null){
			mButton1Layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					Intent intent = new Intent(Intent.ACTION_PICK);
					intent.setType(MediaStore.Images.Media.CONTENT_TYPE);

					// Pauses live scanning before the picker opens, so a preview result can't
					// start a lookup while the gallery result is pending; a stop failure is
					// ignored.
					mPaused = true;
					try {
						mCameraClient.stopPreview();
					} catch(CameraException e) {}

					// 40: album request
					startActivityForResult(intent, 40);
				}
			});
		}
		
		LinearLayout mButton2Layout = (LinearLayout) findViewById(R.id.button2Layout);
		if(mButton2Layout != null){
			mButton2Layout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(QRCodeFriendActivity.this, MyQRCodeViewActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP); //back 처리 
					startActivity(intent);
				}
			});
		}
		
		TextView textView = findViewByIdWithTextColorState(R.id.button1Text, R.drawable.theme_common_blue_button_font_color);
		textView.setText(R.string.get_album);
		textView = findViewByIdWithTextColorState(R.id.button2Text, R.drawable.theme_common_blue_button_font_color);
		textView.setText(R.string.my_qrcode_title);
	}
	/**	
	 * 파인더라인 왼쪽,오른쪽 이미지 높이 변경(위아래를 중간으로 맞추기 위함)
	 */
	private void initializeBackgound(){
		View camera = findViewById(R.id.camera_view);
		int cameraWidth = camera.getWidth();
		int cameraHeight = camera.getHeight();
		
		float finderSize = getResources().getDimension(R.dimen.qrcode_focus_frame_size);
		int  finderSizeInt = (int) finderSize;
		
		// Margins around the centered finder square. Example: a 720x1001 view and a 300 finder
		// give space_width 210 and space_height 350. Since 350*2 is 700, not 701, the height used
		// for the side images becomes 301, so the top, sides and bottom together fill the odd
		// pixel.
		int space_width =  (cameraWidth - finderSizeInt)/2;
		int space_height =  (cameraHeight - finderSizeInt)/2;
		
		if(space_height * 2 != (cameraHeight - finderSizeInt)){
			finderSizeInt += 1;
		}
		
		//preview_background_top
		View mPreviewBackgroundTop = (View) findViewById(R.id.preview_background_top);
		ViewGroup.LayoutParams params = mPreviewBackgroundTop.getLayoutParams();
		params.height = space_height;
		mPreviewBackgroundTop.setLayoutParams(params);
		
		//preview_background_bottom
		ImageView mPreviewBackgroundBottom = (ImageView) findViewById(R.id.preview_background_bottom);
		params = mPreviewBackgroundBottom.getLayoutParams();
		params.height = space_height;
		mPreviewBackgroundBottom.setLayoutParams(params);
		
		//background_left
		ImageView mPreviewBackgroundLeft = (ImageView) findViewById(R.id.preview_background_left);
		params = mPreviewBackgroundLeft.getLayoutParams();
		params.width = space_width;
		params.height = finderSizeInt;
		mPreviewBackgroundLeft.setLayoutParams(params);
		
		//background_right
		ImageView mPreviewBackgroundRight = (ImageView) findViewById(R.id.preview_background_right);
		params = mPreviewBackgroundRight.getLayoutParams();
		params.width = space_width;
		params.height = finderSizeInt;
		mPreviewBackgroundRight.setLayoutParams(params);
		
		
		// This runs on every surface change, so clearing the crop rect makes the next preview
		// frame compute it again from the new view sizes.
		if(mCropRect != null){
			mCropRect = null;
		}
	}
	private void initialize() {
		mHandler = new Handler();
		// Runs half a second after each autofocus result. It resets the viewfinder to its normal
		// image and asks for focus again, which keeps focus cycling; if the request throws, the
		// listener is not called and the cycle stops.
		mAutoRunnable = new Runnable() {
			@Override
			public void run() {
				try {
					updateUI(false);
					mCameraClient.requestAutoFocus(autoFocusListener);
				} catch(CameraException e) {}
			}
		};
		
		mPreviewListener = new CameraClient.PreviewListener() {
			@Override
			public void onPreviewFrame(final byte[] data) {
				//만약 해당작업이 끝나고 callback이 왔을 경우 무시 
				if (AirActivityManager.getInstance().isTopActivity(QRCodeFriendActivity.class.getName()) == false)
				{
					// While another activity is on top, the frame is not decoded; another one-shot
					// frame is requested instead, so the loop keeps running until this screen is
					// in front again.
					requestPreviewFrame();
					return;
				}
				
				int width = mCameraClient.getCameraPreviewWidth(); 
				int height = mCameraClient.getCameraPreviewHeight(); 
				
				View focusView = findViewById(R.id.focus_view);
				
				//파인더라인 roi가 없다면
				if(mCropRect == null && focusView != null){
					//가이더 라인 위치 다시 계산
					View camera = findViewById(R.id.camera_view);
					int cameraWidth = camera.getWidth();
					int cameraHeight = camera.getHeight();
					
					int focusWidth = focusView.getWidth();
					int focusHeight = focusView.getHeight();
					
					// Scale factors from view pixels to preview pixels. Example: a 640x480 preview
					// in a 320x240 view with a 200x200 focus view gives a ratio of 2 on both axes,
					// x = 60*2 = 120 and y = 20*2 = 40, so the crop rect is (120, 40, 520, 440).
					float ratioX = (float)width/(float)(1*cameraWidth);
					float ratioY = (float)height/(float)(1*cameraHeight);
					
					int x = (int)(((cameraWidth - focusWidth) / 2) * ratioX);
					int y = (int)(((cameraHeight - focusHeight) / 2) * ratioY);
					
					int scaleWidth = (int)(focusWidth * ratioX);
					int scaleHeight = (int)(focusHeight * ratioY);
					
					mCropRect = new Rect(x , y, x + scaleWidth, y + scaleHeight);
				}
				
				// The decoder is created once and shared with the gallery path in
				// onActivityResult.
				if(mProcessDecode == null){
					mProcessDecode = new QRCodeProcessDecode(QRCodeFriendActivity.this);
				}
				//프리뷰 크기와 크롭 영역을 넘김 
				mProcessDecode.decode(data , mCropRect, width, height);
			}
		};

		// Each focus result lights or resets the viewfinder and schedules mAutoRunnable, which
		// requests the next focus.
		autoFocusListener = new CameraClient.AutoFocusListener() {
			@Override
			public void onAutoFocus(boolean success) {
				updateUI(success);
				mHandler.postDelayed(mAutoRunnable, DURATION_AUTO_FOCUS);
			}
		};
	}
	
	@Override
	protected void onResume() {
		mPaused = false;
		// Restarts the preview and asks for one frame; this also clears mPaused, so results resume
		// after returning from the picker or another screen.
		requestPreviewFrame();
		super.onResume();
	}
	
	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}

	/**
	 * The highlighted viewfinder is shown only for a successful focus while this activity is on
	 * top; every other call, including the false passed before each frame request, shows the
	 * normal image.
	 */
	private void updateUI(boolean focused){
		View frameView = findViewById(R.id.preview_frame);
		if(frameView != null ){
			//자동포커스가 실행중이고, onResume시 호출 될 경우가 아닐경우만 포커스 이미지를 보여 준다. 
			//overlap 이미지
			if	(focused && (AirActivityManager.getInstance().isTopActivity(QRCodeFriendActivity.class.getName()) == true))
				frameView.setBackgroundResource(R.drawable.friend_img_qr_viewfinder_over);
			//normal 이미지
			else 
				frameView.setBackgroundResource(R.drawable.friend_img_qr_viewfinder_normal);
				
		}
	}
	
	private void requestPreviewFrame() {
		if (mCameraClient != null) {
			try {
				// Clearing mPaused here lets a decode started from this frame reach
				// reqeustQRCodeBuddy. A camera error is swallowed, and no frame is then requested.
				mPaused = false;
				updateUI(false);
				mCameraClient.startPreview();
				mCameraClient.requestOneShotPreviewFrame(mPreviewListener);
			}
			catch (CameraException e) {}
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode){
			// album request
			case 40:{
				// Only a picked image is decoded; its outcome comes back through
				// onFinishDecodingGalleryImage or onFailDecodingGalleryImage.
				if(resultCode == RESULT_OK){
					if(mProcessDecode == null){
						mProcessDecode = new QRCodeProcessDecode(this);
					}
					mProcessDecode.decode(this, data.getData());
				}
				break;
			}
			// buddy request
			case C.ActivityRequest.REQUEST_QRCODE_ADD_BUDDY: {
				// The friend screen started by QRCodeResultTask returns here; whether a friend was
				// added or the user backed out, the scanner closes.
				if(resultCode == RESULT_OK || resultCode == RESULT_CANCELED)
					finish();
			 }
		}
	}
	
	@Override
	public void onFinishDecodingGalleryImage(CodeClientResult data) {
		// Gallery results start the lookup regardless of mPaused, which the picker button has set
		// to true.
		reqeustQRCodeBuddy(data.getData());
	}
	
	@Override
	public void onFinishDecoding(CodeClientResult data) {
		// Live results are dropped while paused, and no new frame is requested then; onResume
		// restarts the loop.
		if (mPaused == false)
			reqeustQRCodeBuddy(data.getData());
	}
	
	@Override
	public void onFailDecoding() {
		// A frame with no readable code only asks for the next frame, which keeps the scan loop
		// going.
		requestPreviewFrame();
	}
	
	@Override
	public void onFailDecodingGalleryImage() {
		showMessage(R.string.error_title_noti, R.string.error_qrcode_decode_noti);
	}
	
	private void reqeustQRCodeBuddy(String url){
		try {
			// keeps the value of the last query parameter
			int index = url.lastIndexOf("?") + 1;
			// Example: for "p?a=1&k=abc" the part after the last '?' is "a=1&k=abc", and the text
			// after its last '=' has no later '&', so the key becomes "abc". With no '=' the index
			// is 0 and the key is taken from the start of the string. If anything throws, url
			// keeps its last assigned value and is still sent.
			url = url.substring(index);
			index = url.lastIndexOf("=") + 1;
			int lastIndex = url.indexOf("&", index);
			if(lastIndex == -1){
				lastIndex = url.length();
			}
			url = url.substring(index, lastIndex);
		} catch (Throwable e) {}
		
		new QRCodeResultTask(this, url).execute();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Sizes the mask around the finder from the current view dimensions and resets the crop
		// rect.
		initializeBackgound();
		
		// The preview is stopped before new parameters are applied and is started again
		// afterwards.
		if(mCameraClient.isPreviewEnabled()) {
			try {
				mCameraClient.stopPreview();
			}
			catch (CameraException e) {}
		}
		
		CameraParameter oldCameraPtr = new CameraParameter();
		oldCameraPtr.setWidth(width);
		oldCameraPtr.setHeight(height);
		oldCameraPtr.setOrientation(mScreenOrientation);
		oldCameraPtr.setDefaultCameraResolution(true);
		
		// Starts the preview, autofocus and frame requests. Any throwable, including one from the
		// parameter setup, replaces the camera view with the unsupported-camera error.
		try {
			mCameraClient.setCameraParameters(oldCameraPtr);
			mCameraClient.startPreview();
			mCameraClient.requestAutoFocus(autoFocusListener);
			mCameraClient.requestOneShotPreviewFrame(mPreviewListener);
			mCameraClient.requestAutoFocus(autoFocusListener);
			mCameraClient.requestOneShotPreviewFrame(mPreviewListener);
		} 
		catch (Throwable e) {
			findViewById(R.id.camera_view).setVisibility(View.GONE);
			findViewById(R.id.error_view).setVisibility(View.VISIBLE);
			TextView message = (TextView) findViewById(R.id.error_message);
			message.setText(Html.fromHtml(getString(R.string.error_unsupported_qrcode_camera_detail_noti)));
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (mCameraClient != null) {
			try {
				// Opens the camera on this surface; surfaceChanged then configures it and starts
				// the preview. An open failure is ignored here.
				mCameraClient.open(holder);
			}
			catch (CameraException e) {}
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCameraClient != null) {
			try {
				// Stops and releases the camera when the surface goes away; surfaceCreated opens
				// it again when the surface returns.
				mCameraClient.stopPreview();
				mCameraClient.release();
			}
			catch (CameraException e) {}
		}
	}
}
