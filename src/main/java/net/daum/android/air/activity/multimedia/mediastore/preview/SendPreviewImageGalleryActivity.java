/*
 * Shows the images chosen for sending in a full-screen gallery, lets the user crop, rotate or mark
 * each one as sent at original size, and hands the edited list back to the caller. A static invoke
 * method starts it in one of three modes. onCreate reads the mode, and asyncInitialize builds the
 * AirMedia list off the UI thread. doPostInitialize then sets the layout, creates the adapter and
 * gallery, runs initLayout before wireUpControl, and shows the HUD. The adapter's AirMedia list is
 * the shared state that the crop, rotate, original-file and text handlers change in place, and
 * that OK and Cancel put into the result intent. A broadcast receiver, registered between onStart
 * and onStop, re-shows the HUD and scrolls the thumbnail strip as the current position changes.
 */
package net.daum.android.air.activity.multimedia.mediastore.preview;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropActivity;
import net.daum.android.air.activity.multimedia.imagegallery.BaseImageGalleryAdapter;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryIndividualPanel;
import net.daum.android.air.activity.multimedia.imagegallery.MediaKeyImageGallery;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreFileInfo;
import net.daum.android.air.activity.multimedia.mediastore.MediaStoreThumbnailLoader;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.common.C;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirSecretMessage;

/**
 * All view fields stay null until doPostInitialize runs after the background load, so handlers
 * that can fire earlier, such as onTouchEvent and toggleHudLayer, check them for null first.
 */
public final class SendPreviewImageGalleryActivity extends BaseActivity {

	private static final boolean TR_LOG = false;
	private static final String TAG = SendPreviewImageGalleryActivity.class.getSimpleName();

	/**
	 * The mode decides the layout. Secret-image mode hides the thumbnail strip and the crop and
	 * rotate buttons and shows the show-time radio group instead; the other two modes show
	 * thumbnails and edit buttons.
	 */
	private static final int MODE_PICK_IMAGE = 1;
	private static final int MODE_CAPTURE_IMAGE = 2; // : 사진촬영 모드
	private static final int MODE_PICK_SECRET_IMAGE = 3;
	/**
	 * The mode is kept in this static field and also in the intent. Each invoke method sets both
	 * just before starting the activity, onCreate restores it from the intent, and layout, HUD and
	 * OK all read it.
	 */
	private static int selectMode = MODE_PICK_IMAGE;
	
	private static final String FILTER = "mypeople";

	/**
	 * With this many images or fewer, the thumbnail strip's touch listener consumes every touch,
	 * so the strip cannot scroll.
	 */
	private static final int MIN_IMAGE_THUMBNAIL_COUNT = 5;
	/**
	 * Number of thumbnail slots looked up in initLayout. An image past the tenth is still in the
	 * gallery but has no thumbnail or selection marker.
	 */
	private static final int MAX_IMAGE_THUMBNAIL_COUNT = 10;
	/**
	 * Thumbnail width in density-independent units; it is multiplied by the display density and
	 * rounded, e.g. 59 at density 2.0 gives (int)(118 + 0.5) = 118 px.
	 */
	private static final int THUMBNAIL_SIZE = 59;
	/**
	 * Pixel width of one thumbnail, used as the scroll step of the strip in the broadcast
	 * receiver.
	 */
	private int mThumbnailWidth;
	/**
	 * Display density, set in initLayout; wireUpControl reads it, so initLayout must run first.
	 */
	private float scale; 
	
	// 갤러리
	private MediaKeyImageGallery mImageGallery;
	/**
	 * Owns the AirMedia list that every edit mutates and that the result intent returns.
	 */
	private PriviewImageGalleryAdapter mImageGalleryAdapter;
	
	// 썸네일 레이어
	private HorizontalScrollView mThumbnailLayer;
	/**
	 * These three arrays are parallel: slot i shows image i, its thumbnail and its selection
	 * marker.
	 */
	private View[] mEachThumbnailLayer;
	private RoundedImageView[] mThumbnail;
	private ImageView[] mThumbnailSel;
	
	// 버튼 레이어
	private LinearLayout mButtonLayer;
	private TextView mNaviText;
	private TextView mCancelButton;
	private TextView mOKButton;
	
	// 크롭 회전 버튼 레이어
	private LinearLayout mEditBtnLayer;
	private ImageView mCropButton;
	private ImageView mRotateButton;
	
	// 설명 레이어
	private TextView mContentsPanel;
	
	// 원본 체크 박스
	private CheckBox mOriginFile;
	
	// 비밀사진전송시 공개 시간
	private RadioGroup mRadioGroup;
	/**
	 * Only looked up in secret mode and null otherwise, which is why the show and hide helpers
	 * check it for null.
	 */
	private LinearLayout mSecretTimeLayer;
	
	// etc.
	private GestureDetector mGestureDetector;	
	/**
	 * After any radio choice this holds 1, 3, 5 or 10. It is put into the result only in secret
	 * mode.
	 */
	private int mSecretShowTime = AirSecretMessage.TIME_DEFAULT_SEC;
	
	/**
	 * A new instance is created on every onStart, and unregisterReceiver uses the latest one.
	 */
	private RefreshGalleryBroadcastReceiver mRefreshGalleryBroadcastReceiver;	
	
	/**
	 * Image count captured when the layout is built; the receiver uses it to detect a wrap from
	 * the last image to the first or back.
	 */
	private int mThumbnailCount;
	/**
	 * -1 means no refresh broadcast has arrived yet, so the first broadcast only records the
	 * position.
	 */
	private int mLastPosition = -1;	
	private int mTotalThumbnailWidth = 0;
	
	/**
	 * Capture mode: the AirMedia list is passed through as is, the gallery starts at position 0,
	 * and the static mode is set before the start so it matches the intent.
	 */
	public static void invokeActivity(BaseActivity activity, int requestCode, ArrayList<AirMedia> mediaFileList) {
		Intent intent = new Intent(activity.getApplicationContext(), SendPreviewImageGalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);		
		
		intent.putExtra("MEDIA_FILE_LIST", mediaFileList);
		intent.putExtra("GALLERY_CURRENT_IMAGE_POSITION", 0);
		SendPreviewImageGalleryActivity.selectMode = MODE_CAPTURE_IMAGE; // : 사진 촬영 모드
		intent.putExtra("SELECT_MODE", MODE_CAPTURE_IMAGE);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Pick mode: each media-store entry is turned into an AirMedia in asyncInitialize, and
	 * isOriginFileUse becomes every item's starting original-file flag.
	 */
	public static void invokeActivityByMediaList(BaseActivity activity, int requestCode, ArrayList<MediaStoreFileInfo> mediaList, boolean isOriginFileUse) {
		Intent intent = new Intent(activity.getApplicationContext(), SendPreviewImageGalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intent.putExtra("MEDIA_LIST", mediaList);
		intent.putExtra("GALLERY_CURRENT_IMAGE_POSITION", 0);
		intent.putExtra("CHECKED", isOriginFileUse);
		SendPreviewImageGalleryActivity.selectMode = MODE_PICK_IMAGE;
		intent.putExtra("SELECT_MODE", MODE_PICK_IMAGE);
		activity.startActivityForResult(intent, requestCode);
	}
	
	/**
	 * Secret-image mode; this overload differs from the previous one only in taking the show time
	 * instead of the original-file flag.
	 */
	public static void invokeActivityByMediaList(BaseActivity activity, int requestCode, ArrayList<MediaStoreFileInfo> mediaList, int secretShowTime) {
		Intent intent = new Intent(activity.getApplicationContext(), SendPreviewImageGalleryActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		intent.putExtra("MEDIA_LIST", mediaList);
		intent.putExtra("GALLERY_CURRENT_IMAGE_POSITION", 0);
		intent.putExtra("SECRET_SHOW_TIME", secretShowTime);
		SendPreviewImageGalleryActivity.selectMode = MODE_PICK_SECRET_IMAGE;
		intent.putExtra("SELECT_MODE", MODE_PICK_SECRET_IMAGE);
		activity.startActivityForResult(intent, requestCode);
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate, so the orientation is locked before the activity is set
		// up.
		setOrientationLock();
        super.onCreate(savedInstanceState);
        // hide the soft input keyboard as soon as this activity is created
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Result code 101 with the unchanged launch intent is the default, so leaving by any path
        // other than OK or Cancel, including finish() after an empty load, reports 101.
        setResult(101, getIntent());
        // Falls back to the current static value when the extra is absent.
        selectMode = getIntent().getIntExtra("SELECT_MODE", selectMode);
        asyncInitialize();
	}
	
	/**
	 * Registration here and unregistration in onStop keep the receiver active only while the
	 * activity is visible.
	 */
	@Override
	public void onStart() {
		super.onStart();
		registerRefreshGalleryBroadcastReceiver();	// : 갤러리 갱신 브로드 캐스트 수신
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterRefreshGalleryBroadcastReceiver();
	}

	/**
	 * The gesture detector sees every event first so single taps can toggle the HUD. The gallery's
	 * own handler decides the return value, and nothing is consumed before initialization.
	 */
	@Override
    public boolean onTouchEvent(MotionEvent event) {
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		
		if (mImageGallery != null) {
			return mImageGallery.onGalleryTouchEvent(event);
		}
		
		return false;
	}
	
	/**
	 * PICK_CONTENTS stores the returned text on the current image. EDIT_PICTURE copies the crop
	 * and rotation from the editor's AirMedia onto the list item in place.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case C.RequestCodes.PICK_CONTENTS:
				if (resultCode == RESULT_OK && data != null) { 
					String contents = data.getStringExtra("INPUT_TEXT");
					mImageGalleryAdapter.setItemContent(mImageGallery.getCurrentPosition(), contents);
				}
					
				// showContentsField only hides the contents panel; the button layer is made
				// visible again here.
				showContentsField(null);
				mButtonLayer.setVisibility(View.VISIBLE);
				break;
				
			case C.ActivityRequest.EDIT_PICTURE:
				if (resultCode == RESULT_OK && data != null) {
					AirMedia media = (AirMedia)data.getParcelableExtra(
							"MEDIA_FILE_LIST");
					if (media != null) {
						int pos = mImageGallery.getCurrentPosition();
						AirMedia curMedia = (AirMedia)mImageGalleryAdapter.getImageList().get(pos);
						
						// Cropping turns off the original-file flag, since an edited image is no
						// longer the original; the redraw and the checkbox sync follow from that.
						curMedia.setCropRange(media.getCropRange());
						curMedia.setRotate(media.getRotate());
						curMedia.setOriginFileUse(false);
						
						mImageGallery.refreshCurrentViewIfNeeded(mImageGalleryAdapter.getItem(pos));
						
						refreshOriginFileCheckBox();
					}
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * The menu key toggles the HUD. Returning false means no options menu is shown.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		toggleHudLayer(null, null);
		return false;
	}

	/**
	 * Reads the intent off the UI thread. A non-empty MEDIA_LIST takes precedence and replaces any
	 * MEDIA_FILE_LIST. If both are null or empty, the task returns false and the activity finishes
	 * with the default result.
	 */
	private void asyncInitialize() {
		
		new AsyncTask<Void, Void, Boolean>() {
			
			ArrayList<AirMedia> mediaFileList;
			ArrayList<MediaStoreFileInfo> mediaList;
			private int position;
			
			@Override
			protected Boolean doInBackground(Void... params) {
				// 전달된 파라미터 로딩
				position = getIntent().getIntExtra("GALLERY_CURRENT_IMAGE_POSITION", 0);
				boolean isOriginFileUse = getIntent().getBooleanExtra("CHECKED", false);
				mediaFileList = getIntent().getParcelableArrayListExtra("MEDIA_FILE_LIST");
				mediaList = getIntent().getParcelableArrayListExtra("MEDIA_LIST");
				
				// Example: three media-store entries with CHECKED true become three AirMedia
				// objects with originFileUse true, in the same order, so index i in mediaList
				// matches index i in the adapter.
				if (mediaList != null && mediaList.size() > 0) {
					mediaFileList = new ArrayList<AirMedia>();
					for(MediaStoreFileInfo item: mediaList) {
						AirMedia addMedia = new AirMedia(item.getFilePath());
						addMedia.setOriginFileUse(isOriginFileUse);
						mediaFileList.add(addMedia);
					}						
				}
				
				boolean result = false;
				if (mediaFileList != null && mediaFileList.size() > 0) {
					result = true;
				}
				
				return result;
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				// Skips all work if the activity is already finishing by the time the background
				// load ends.
				if (!isFinishing()) {
					if (result) {
						doPostInitialize(mediaFileList, mediaList, position);
					} else {
						finish();
					}
					
				}
			}
		}.execute();

	}

	/**
	 * Requires setContentView, the gallery and the adapter to exist already, as doPostInitialize
	 * arranges, because it adds the gallery to the layout and reads the adapter's count.
	 */
	private void initLayout() {
		// Gallery 생성
		ViewGroup galleryLayoutArea = (ViewGroup) findViewById(R.id.galleryLayoutArea);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT);
		// Weight 1 makes the gallery take the space left over by the other layers in the linear
		// layout.
		params.weight = 1;
		galleryLayoutArea.addView(mImageGallery, params);	
		
		// 썸네일 리스트
		mThumbnailLayer = (HorizontalScrollView) findViewById(R.id.thumbnail_scroll);
		
		mEachThumbnailLayer = new View[MAX_IMAGE_THUMBNAIL_COUNT];
		mEachThumbnailLayer[0] = findViewById(R.id.thumbnail_layout_1);
		mEachThumbnailLayer[1] = findViewById(R.id.thumbnail_layout_2);
		mEachThumbnailLayer[2] = findViewById(R.id.thumbnail_layout_3);
		mEachThumbnailLayer[3] = findViewById(R.id.thumbnail_layout_4);
		mEachThumbnailLayer[4] = findViewById(R.id.thumbnail_layout_5);
		mEachThumbnailLayer[5] = findViewById(R.id.thumbnail_layout_6);
		mEachThumbnailLayer[6] = findViewById(R.id.thumbnail_layout_7);
		mEachThumbnailLayer[7] = findViewById(R.id.thumbnail_layout_8);
		mEachThumbnailLayer[8] = findViewById(R.id.thumbnail_layout_9);
		mEachThumbnailLayer[9] = findViewById(R.id.thumbnail_layout_10);
		
		mThumbnail = new RoundedImageView[MAX_IMAGE_THUMBNAIL_COUNT];
		mThumbnail[0] = (RoundedImageView) findViewById(R.id.thumbnail_1);
		mThumbnail[1] = (RoundedImageView) findViewById(R.id.thumbnail_2);
		mThumbnail[2] = (RoundedImageView) findViewById(R.id.thumbnail_3);
		mThumbnail[3] = (RoundedImageView) findViewById(R.id.thumbnail_4);
		mThumbnail[4] = (RoundedImageView) findViewById(R.id.thumbnail_5);
		mThumbnail[5] = (RoundedImageView) findViewById(R.id.thumbnail_6);
		mThumbnail[6] = (RoundedImageView) findViewById(R.id.thumbnail_7);
		mThumbnail[7] = (RoundedImageView) findViewById(R.id.thumbnail_8);
		mThumbnail[8] = (RoundedImageView) findViewById(R.id.thumbnail_9);
		mThumbnail[9] = (RoundedImageView) findViewById(R.id.thumbnail_10);
		
		mThumbnailSel = new ImageView[MAX_IMAGE_THUMBNAIL_COUNT];
		mThumbnailSel[0] = (ImageView) findViewById(R.id.thumbnail_sel_1);
		mThumbnailSel[1] = (ImageView) findViewById(R.id.thumbnail_sel_2);
		mThumbnailSel[2] = (ImageView) findViewById(R.id.thumbnail_sel_3);
		mThumbnailSel[3] = (ImageView) findViewById(R.id.thumbnail_sel_4);
		mThumbnailSel[4] = (ImageView) findViewById(R.id.thumbnail_sel_5);
		mThumbnailSel[5] = (ImageView) findViewById(R.id.thumbnail_sel_6);
		mThumbnailSel[6] = (ImageView) findViewById(R.id.thumbnail_sel_7);
		mThumbnailSel[7] = (ImageView) findViewById(R.id.thumbnail_sel_8);	
		mThumbnailSel[8] = (ImageView) findViewById(R.id.thumbnail_sel_9);
		mThumbnailSel[9] = (ImageView) findViewById(R.id.thumbnail_sel_10);
		
		// 내용
		mContentsPanel = (TextView) findViewById(R.id.contentsPanel);
		
		mEditBtnLayer = (LinearLayout) findViewById(R.id.editButtonPannel);
		
		// 공개시간 설정
		mRadioGroup = (RadioGroup) findViewById(R.id.selectShowTime);
		
		// The radio button is checked before wireUpControl installs its listener, so
		// mSecretShowTime is set directly from the extra rather than through the listener.
		if (SendPreviewImageGalleryActivity.selectMode == MODE_PICK_SECRET_IMAGE) {
			mThumbnailLayer.setVisibility(View.GONE);
			mEditBtnLayer.setVisibility(View.GONE);
			// 비밀쪽지 공개 시간단축 버튼
			mSecretTimeLayer = (LinearLayout) findViewById(R.id.secretShowTimePanel);
			mSecretTimeLayer.setVisibility(View.VISIBLE);
			
			mSecretShowTime = getIntent().getIntExtra("SECRET_SHOW_TIME", AirSecretMessage.TIME_DEFAULT_SEC);
			// getCheckedId maps any value other than 1, 3, 5 or 10 to the first radio button.
			mRadioGroup.check(getCheckedId(mSecretShowTime));
		} else {
			mEditBtnLayer.setVisibility(View.VISIBLE);
		}
		
		// 원본 체크 박스
		mOriginFile = (CheckBox)findViewById(R.id.checkBox);
		
		// 크롭, 회전 버튼
		mCropButton = (ImageView)findViewById(R.id.cropButton);
		mRotateButton = (ImageView)findViewById(R.id.rotateButton);
		
		// 버튼 영역
		mButtonLayer = (LinearLayout) findViewById(R.id.buttonCommandPannel);
		mButtonLayer.setVisibility(View.VISIBLE);
		mNaviText = (TextView) findViewById(R.id.naviText);			
		mCancelButton = (TextView) findViewById(R.id.cancelButton);		
		mOKButton = (TextView) findViewById(R.id.okButton);		
		
		// 사진촬영 모드에서는 cancel을 다시 촬영으로 표시 
		if (selectMode == MODE_CAPTURE_IMAGE) {
			mCancelButton.setText(getResources().getString(R.string.button_recapture));
		}
		
		// for thumbnail
		scale = getResources().getDisplayMetrics().density; 
		mThumbnailWidth =  (int) (THUMBNAIL_SIZE * scale + 0.5f);
 
		// 초기 플레이 아이템 개수
		mThumbnailCount = mImageGalleryAdapter.getCount();

	}

	/**
	 * With a media-store list, thumbnails come from MediaStoreThumbnailLoader, either from its
	 * cache at once or later through a callback. Without one, as in capture mode, each image is
	 * decoded and resized here on the UI thread. Both branches wire a click on slot i to move the
	 * gallery to image i.
	 */
	private void wireUpControl(final ArrayList<MediaStoreFileInfo> mediaList) {
		
		if (mediaList != null && mediaList.size() > 0) {
			// 왼쪽 하단 - 썸네일
			final MediaStoreThumbnailLoader thumbNailLoader = MediaStoreThumbnailLoader.getInstance();
			for (int i=0; i<MAX_IMAGE_THUMBNAIL_COUNT; ++i) {
				final int index = i;
				if (index < mImageGalleryAdapter.getCount()) {
					
					// Indexing mediaList with the adapter index relies on asyncInitialize building
					// one AirMedia per entry in the same order.
					MediaStoreFileInfo mediaInfo = mediaList.get(index);
					if (mediaInfo != null) {
						
						mEachThumbnailLayer[index].setVisibility(View.VISIBLE);
						final ImageView photoImageView = mThumbnail[index];
						// The tag holds the path the slot expects, so isVisible drops a late
						// callback whose file no longer matches the slot.
						photoImageView.setTag(mediaInfo.getFilePath());
						
						// loadPhoto returns a cached drawable when it has one; otherwise the
						// listener later gets the drawable, or null, for which a failure image is
						// shown.
						Drawable cachedThumbnail = thumbNailLoader.loadPhoto(mediaInfo, new MediaStoreThumbnailLoader.ImageLoadedListener() {
							
							@Override												
							public boolean isVisible(MediaStoreFileInfo fileInfo) {
								return !(fileInfo == null ||				            		
										ValidationUtils.isEmpty(fileInfo.getFilePath()) ||
										!fileInfo.getFilePath().equals(photoImageView.getTag()));
							}
		
							@Override
							public void imageLoaded(MediaStoreFileInfo fileInfo, Drawable imageDrawable) {
								if (isVisible(fileInfo)) {
									((RoundedImageView)photoImageView).applyRoundClipping(true);
									photoImageView.setBackgroundDrawable(null);
									if (imageDrawable == null) {
										photoImageView.setImageResource(R.drawable.common_img_photo_fail);
									} else {
										photoImageView.setImageDrawable(imageDrawable);
									}
								}
							}
						});
			            		            
			            // A cached thumbnail is shown at once. Otherwise round clipping stays off
			            // until imageLoaded turns it on with the real image.
			            if (cachedThumbnail != null) {
			            	photoImageView.setBackgroundDrawable(null);
			            	photoImageView.setImageDrawable(cachedThumbnail);
			            }
			            else {
			            	mThumbnail[index].applyRoundClipping(false);
			            }
					}
					
				} else {
					// Slots without an image are not made visible here, so they keep the layout's
					// own visibility.
					mThumbnail[index].applyRoundClipping(false);
				}

				mThumbnail[index].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The bounds check makes clicks on unused slots do nothing.
						if (index < mImageGalleryAdapter.getCount()) {
							mImageGallery.moveTo(index);
						}
					}
				});				
			}			
		} else {
			// 왼쪽 하단 - 썸네일
			int maxThumbnailSize = PhotoUtils.computeImageSizeByDeviceDensity(SendPreviewImageGalleryActivity.this, 88);
			for (int i=0; i<MAX_IMAGE_THUMBNAIL_COUNT; ++i) {
				final int index = i;
				if (index < mImageGalleryAdapter.getCount()) {
					mEachThumbnailLayer[index].setVisibility(View.VISIBLE);
					Bitmap bm = PhotoUtils.resizePhotoWithSameRatio(SendPreviewImageGalleryActivity.this,
							mImageGalleryAdapter.getItem(i), maxThumbnailSize, maxThumbnailSize);
					mThumbnail[index].setBackgroundDrawable(null);
					mThumbnail[index].setImageBitmap(bm);
				} else {
					mThumbnail[index].applyRoundClipping(false);
				}

				mThumbnail[index].setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (index < mImageGalleryAdapter.getCount()) {
							mImageGallery.moveTo(index);
						}
					}
				});				
			}						
		}
			
		// Example: 4 images at density 1.5 give 4 × 59 = 236, then (int)(354 + 0.5) = 354 px.
		mTotalThumbnailWidth = mImageGalleryAdapter.getCount() * THUMBNAIL_SIZE;
		mTotalThumbnailWidth = (int) (mTotalThumbnailWidth * scale + 0.5f);

		mThumbnailLayer.setOnTouchListener(new View.OnTouchListener() {			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning true consumes the touch, so the strip cannot scroll: for example, 5
				// images give true and 6 give false.
				return mImageGalleryAdapter.getCount() <= MIN_IMAGE_THUMBNAIL_COUNT;
			}
		});
		
		// 원본이미지 체크 박스 이벤트
		mOriginFile.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// This also runs when refreshOriginFileCheckBox changes the box through code, not
				// only on user taps.
				performOriginButtonClickAction(isChecked);
			}
		});
		
		// 크롭 버튼 이벤트
		mCropButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				performCropButtonClickAction();
			}
		});
		
		// 회전 버튼 이벤트
		mRotateButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				performRotateButtonClickAction();
			}
		});
		
		// 비밀쪽지 공개 시간 설정
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener () {

			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// Radio ids other than these four leave mSecretShowTime unchanged.
				if (group.getId() == R.id.selectShowTime) {
					switch(checkedId) {
						case R.id.radio1:
							mSecretShowTime = 1;
							break;
						case R.id.radio2:
							mSecretShowTime = 3;
							break;
						case R.id.radio3:
							mSecretShowTime = 5;
							break;
						case R.id.radio4:
							mSecretShowTime = 10;
							break;
					}
				}
			}
			
		});
				
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				performCancelButtonClickAction();
			}
		});
		
		mCancelButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Only recolors the text on press and release. Returning false lets the click
				// listener still fire.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mCancelButton.setTextColor(getResources().getColor(R.color.image_preview_button_selected));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mCancelButton.setTextColor(getResources().getColor(R.color.image_preview_button));
				}
				return false;
			}
		});
				
		mOKButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				performOKButtonClickAction();
			}
		});
		
		mOKButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					mOKButton.setTextColor(getResources().getColor(R.color.image_preview_button_selected));
				} else if (event.getAction() == MotionEvent.ACTION_UP) {
					mOKButton.setTextColor(getResources().getColor(R.color.image_preview_button));
				}
				return false;
			}
		});
				
		// Both fade animations are loaded once and reused on every single-tap toggle. onScroll
		// returns false, so scrolling is left to the gallery.
		mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			private final Animation mFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
			private final Animation mFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				
				toggleHudLayer(mFadeIn, mFadeOut);
				
				return false;
			}
		});
	}
		
	/**
	 * The order matters: the layout must be set before initLayout's view lookups, and the adapter
	 * must exist before setAdapter and initLayout. wireUpControl needs the views and scale from
	 * initLayout, and showHudLayer needs the wired views.
	 */
	private void doPostInitialize(ArrayList<AirMedia> mediaFileList, ArrayList<MediaStoreFileInfo> mediaList , int initialPosition) {
		setContentView(R.layout.image_gallery_main);
		mImageGalleryAdapter = new PriviewImageGalleryAdapter(mediaFileList);

		mImageGallery = new MediaKeyImageGallery(this);
		mImageGallery.setPaddingWidth(5);

		mImageGallery.setAdapter(mImageGalleryAdapter, initialPosition);

		initLayout();
		wireUpControl(mediaList);
		
		showHudLayer(null);
	}

	private void refreshNaviText() {
		// The counter is 1-based; for example, current position 2 of 7 images renders as "3 / 7".
		final String count = String.format("<font color=#ffffff>%d</font> / <font color=#929292>%d</font>", mImageGallery.getCurrentPosition() + 1,
				mImageGalleryAdapter.getCount());
		mNaviText.setText(Html.fromHtml(count));
		
		refreshOriginFileCheckBox();
	}
	
	/**
	 * setChecked fires the checkbox listener when the state changes, so moving to an image whose
	 * flag differs from the box calls performOriginButtonClickAction with the new state.
	 */
	private void refreshOriginFileCheckBox() {
		if (mImageGalleryAdapter.getItemOriginFileUse(mImageGallery.getCurrentPosition())) {
			mOriginFile.setChecked(true);
		} else {
			mOriginFile.setChecked(false);
		}
	}

	/**
	 * The button layer's visibility stands for the whole HUD: if it is GONE, everything is shown,
	 * otherwise everything is hidden. Before initialization the button layer is null and nothing
	 * happens.
	 */
	private void toggleHudLayer(Animation fadeIn, Animation fadeOut) {
		if (mButtonLayer != null) {
			boolean toShow = false;
			if (mButtonLayer != null && mButtonLayer.getVisibility() == View.GONE)
				toShow = true;

			if (toShow)
				showHudLayer(fadeIn);
			else
				hideHudLayer(fadeOut);
		}
	}

	/**
	 * Secret mode shows the show-time panel instead of the edit buttons and thumbnails. The button
	 * and thumbnail helpers also refresh the counter, checkbox and selection marker.
	 */
	private void showHudLayer(Animation fadeIn) {
		showButtonLayer(fadeIn);
		if (SendPreviewImageGalleryActivity.selectMode == MODE_PICK_SECRET_IMAGE) {
			showSecretTimeLayer(fadeIn);
		} else {
			showEditButtonLayer(fadeIn);
			showThumnailLayer(fadeIn);
		}		
		showContentsField(fadeIn);
	}

	private void hideHudLayer(Animation fadeOut) {
		hideButtonLayer(fadeOut);
		if (SendPreviewImageGalleryActivity.selectMode == MODE_PICK_SECRET_IMAGE) {
			hideSecretTimeLayer(fadeOut);
		} else {
			hideEditButtonLayer(fadeOut);
			hideThumbnailLayer(fadeOut);
		}
		hideContentsLayer(fadeOut);
	}

	/**
	 * The animation runs only when visibility actually changes, but refreshNaviText runs on every
	 * call, so showing an already visible HUD still updates the counter and checkbox.
	 */
	private void showButtonLayer(Animation fadeIn) {
		if (mButtonLayer != null && mButtonLayer.getVisibility() != View.VISIBLE) {
			if (fadeIn != null)
				mButtonLayer.startAnimation(fadeIn);

			mButtonLayer.setVisibility(View.VISIBLE);
		}
		
		refreshNaviText();
	}

	private void hideButtonLayer(Animation fadeOut) {
		if (mButtonLayer != null && mButtonLayer.getVisibility() != View.GONE) {
			if (fadeOut != null)
				mButtonLayer.startAnimation(fadeOut);

			mButtonLayer.setVisibility(View.GONE);
		}
	}
	
	private void showSecretTimeLayer(Animation fadeIn) {
		if (mSecretTimeLayer != null && mSecretTimeLayer.getVisibility() != View.VISIBLE) {
			if (fadeIn != null)
				mSecretTimeLayer.startAnimation(fadeIn);

			mSecretTimeLayer.setVisibility(View.VISIBLE);
		}
	}

	private void hideSecretTimeLayer(Animation fadeOut) {
		if (mSecretTimeLayer != null && mSecretTimeLayer.getVisibility() != View.GONE) {
			if (fadeOut != null)
				mSecretTimeLayer.startAnimation(fadeOut);

			mSecretTimeLayer.setVisibility(View.GONE);
		}
	}
	
	private void showEditButtonLayer(Animation fadeIn) {
		if (mEditBtnLayer != null && mEditBtnLayer.getVisibility() != View.VISIBLE) {
			if (fadeIn != null)
				mEditBtnLayer.startAnimation(fadeIn);

			mEditBtnLayer.setVisibility(View.VISIBLE);
		}
	}

	private void hideEditButtonLayer(Animation fadeOut) {
		if (mEditBtnLayer != null && mEditBtnLayer.getVisibility() != View.GONE) {
			if (fadeOut != null)
				mEditBtnLayer.startAnimation(fadeOut);

			mEditBtnLayer.setVisibility(View.GONE);
		}
	}

	/**
	 * Uses setAnimation rather than startAnimation, so the animation is attached for the view's
	 * next draw.
	 */
	private void showThumnailLayer(Animation fadeOut) {
		if (mThumbnailLayer != null && mThumbnailLayer.getVisibility() != View.VISIBLE) {
			if (fadeOut != null)
				mThumbnailLayer.setAnimation(fadeOut);

			mThumbnailLayer.setVisibility(View.VISIBLE);
		}
		
		// Runs on every call, even when the strip was already visible.
		refreshThumbnailSel();
	}

	private void hideThumbnailLayer(Animation fadeIn) {
		if (mThumbnailLayer != null && mThumbnailLayer.getVisibility() != View.GONE) {
			if (fadeIn != null)
				mThumbnailLayer.setAnimation(fadeIn);

			mThumbnailLayer.setVisibility(View.GONE);
		}
	}

	private void hideContentsLayer(Animation fadeOut) {
		if (mContentsPanel != null && mContentsPanel.getVisibility() != View.GONE) {
			if (fadeOut != null)
				mContentsPanel.setAnimation(fadeOut);

			mContentsPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Ignores its argument and only hides the contents panel.
	 */
	private void showContentsField(Animation fadeIn) {
		hideContentsLayer(null);
	}
	
	/**
	 * Only positions 0 to 9 have markers; at position 12, for example, every marker is hidden.
	 */
	private void refreshThumbnailSel() {
		for (int i=0; i<MAX_IMAGE_THUMBNAIL_COUNT; ++i) {
			if (i == mImageGallery.getCurrentPosition()) {
				mThumbnailSel[i].setVisibility(View.VISIBLE);
			} else {
				mThumbnailSel[i].setVisibility(View.GONE);
			}			
		}
		
	}

	/**
	 * Returns the launch intent, now carrying the edited list, with result code OK_BUTTON_CLICKED.
	 * In secret mode the chosen show time is added too.
	 */
	private void performOKButtonClickAction() {
		final Intent intent = getIntent();
		intent.putExtra("MEDIA_FILE_LIST", mImageGalleryAdapter.getImageList());
		if (SendPreviewImageGalleryActivity.selectMode == MODE_PICK_SECRET_IMAGE) {
			intent.putExtra("SECRET_SHOW_TIME", mSecretShowTime);
		}
		setResult(C.ActivityResult.OK_BUTTON_CLICKED, intent);
		finish();
	}
	
	/**
	 * Cancel (labeled recapture in capture mode) also returns the edited list, but under result
	 * code 13.
	 */
	private void performCancelButtonClickAction() {
		final Intent intent = getIntent();
		intent.putExtra("MEDIA_FILE_LIST", mImageGalleryAdapter.getImageList());
		setResult(13, intent);
		finish();
	}
	
	/**
	 * Checking sets rotation to -1, which imageRotate treats as unset, and sets an empty crop,
	 * which imageRotate skips. It then redraws the image. Unchecking only clears the flag and
	 * restores no earlier edits.
	 */
	private void performOriginButtonClickAction(boolean isChecked) {
		int pos = mImageGallery.getCurrentPosition();
		AirMedia curMedia = mImageGalleryAdapter.getImageList().get(pos);
		
		if (isChecked) {
			curMedia.setRotate(-1);
			curMedia.setCropRange(new Rect(0,0,0,0));
			curMedia.setOriginFileUse(true);		
			
			mImageGallery.refreshCurrentViewIfNeeded(mImageGalleryAdapter.getItem(pos));
		} else {
			curMedia.setOriginFileUse(false);
		}		
	}
	
	private void performCropButtonClickAction() {
		int pos = mImageGallery.getCurrentPosition();
		// The crop editor gets a newly built AirMedia rather than the list item; its result is
		// applied to the list item in onActivityResult under EDIT_PICTURE.
		AirMedia media = new AirMedia(mImageGalleryAdapter.getImageList().get(pos));
		String naviText = String.format("<font color=#ffffff>%d</font> / <font color=#929292>%d</font>", mImageGallery.getCurrentPosition() 
						+ 1, mImageGalleryAdapter.getCount());
		ImageEditCropActivity.invokeActivity(this, C.ActivityRequest.EDIT_PICTURE, media, naviText);
	}
	
	/**
	 * Each tap adds 90 degrees through the adapter, clears the original-file flag, and unchecks
	 * the box to match.
	 */
	private void performRotateButtonClickAction() {
		int pos = mImageGallery.getCurrentPosition();		
		mImageGalleryAdapter.imageRotate(pos);	
		mImageGalleryAdapter.getImageList().get(pos).setOriginFileUse(false);
		refreshOriginFileCheckBox();
	}
	
	/**
	 * Each refresh broadcast re-shows the HUD, which also updates the counter, checkbox and
	 * thumbnail marker, and scrolls the strip by the position change.
	 */
	private class RefreshGalleryBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && mImageGallery != null) {
				if (intent.getAction().equals("net.daum.air.REFRESH_IMAGE_GALLERY")) {
					showHudLayer(null);
					
					if (mLastPosition == -1) {
						mLastPosition = mImageGallery.getCurrentPosition();
					} else if (mLastPosition != -1 && mThumbnailLayer != null) {
						// Steps of one scroll one thumbnail width. A jump of count-1 is a wrap,
						// e.g. with 5 images going from 4 to 0 scrolls back 4 widths. Other jumps,
						// such as a thumbnail tap from 1 to 4, scroll nothing but are still
						// recorded.
						if (mLastPosition - mImageGallery.getCurrentPosition() == 1) {
							mThumbnailLayer.scrollBy(mThumbnailWidth * -1, 0);
						} else if (mImageGallery.getCurrentPosition() - mLastPosition == 1) {
							mThumbnailLayer.scrollBy(mThumbnailWidth, 0);
						} else if (mLastPosition - mImageGallery.getCurrentPosition() == mThumbnailCount - 1) {
							mThumbnailLayer.scrollBy(mThumbnailWidth * -1 * (mThumbnailCount - 1), 0);
						} else if (mImageGallery.getCurrentPosition() - mLastPosition == mThumbnailCount - 1) {
							mThumbnailLayer.scrollBy(mThumbnailWidth * (mThumbnailCount - 1), 0);
						}
						
						mLastPosition = mImageGallery.getCurrentPosition();
					}
				}
			}
			
		}
	}
	
	/**
	 * Each call creates a fresh receiver; onStop unregisters that same instance.
	 */
	private void registerRefreshGalleryBroadcastReceiver() {
		IntentFilter filter = new IntentFilter("net.daum.air.REFRESH_IMAGE_GALLERY");
		mRefreshGalleryBroadcastReceiver = new RefreshGalleryBroadcastReceiver();
		registerReceiver(mRefreshGalleryBroadcastReceiver, filter);
	}
	
	private void unregisterRefreshGalleryBroadcastReceiver() {
		unregisterReceiver(mRefreshGalleryBroadcastReceiver);
	}
		
	/**
	 * Inverse of the radio listener in wireUpControl: it maps 1, 3, 5 and 10 to the four radio
	 * ids, and any other value to the first one.
	 */
	private int getCheckedId(int showTime) {
		int id = 0;
		switch (showTime) {
			case 1:
				id = R.id.radio1;
				break;
			case 3:
				id = R.id.radio2;
				break;
			case 5:
				id = R.id.radio3;
				break;
			case 10:
				id = R.id.radio4;
				break;
			default:
				id = R.id.radio1;
		}
		
		return id;

	}
	
	
	/**
	 * Holds the list passed in without copying it, and getImageList returns that same list.
	 * Changes through it are therefore seen by the gallery and returned in the result.
	 */
	public final class PriviewImageGalleryAdapter extends BaseImageGalleryAdapter {

		private ArrayList<AirMedia> mediaFileList;
		
		public ArrayList<AirMedia> getImageList() {
			return this.mediaFileList;
		}
		
		public PriviewImageGalleryAdapter(ArrayList<AirMedia> mediaFileList) {
			this.mediaFileList = mediaFileList;
		}

		@Override
		public int getCount() {
			return mediaFileList.size();
		}

		@Override
		public String getItem(int position) {
			// Returns null for positions out of range; the item getters below return false, -1 or
			// an empty Rect in the same case.
			return (position < 0 || position >= mediaFileList.size()) ? null : mediaFileList.get(position).getFilepath();
		}
		
		public String getItemContent(int position) {
			return (position < 0 || position >= mediaFileList.size()) ? null : mediaFileList.get(position).getContent();
		}
		
		public boolean getItemOriginFileUse(int position) {
			return (position < 0 || position >= mediaFileList.size()) ? false : mediaFileList.get(position).getOriginFileUse();
		}
		
		public int getItemRotate(int position) {
			return (position < 0 || position >= mediaFileList.size()) ? -1 : mediaFileList.get(position).getRotate();
		}
		
		public Rect getItemCrop(int position) {
			return (position < 0 || position >= mediaFileList.size()) ? new Rect(0,0,0,0) : mediaFileList.get(position).getCropRange();
		}

		public void setItemContent(int position, String content) {
			if (position >= 0 && position < mediaFileList.size()) {			
				mediaFileList.get(position).setContent(content);
			}
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * A stored rotation of -1 means none has been set, so the file's own orientation from
		 * PhotoUtils is used as the start value. Example: stored 270 becomes (270 + 90) % 360 = 0.
		 */
		public void imageRotate(int pos) {			
			if (pos >= 0 && pos < mediaFileList.size()) {				
				// 현재 회전시 값을 가져온다.
				int rotate = mediaFileList.get(pos).getRotate();
				if (rotate == -1) {
					rotate = PhotoUtils.getMediaOrientation(SendPreviewImageGalleryActivity.this, getItem(pos));
				}
				rotate = (rotate + 90) % 360;
				mediaFileList.get(pos).setRotate(rotate);
				
				Rect cropRange = mediaFileList.get(pos).getCropRange();
				// A crop of zero width or height means no crop, and it is left alone.
				if (cropRange.width() != 0 && cropRange.height() != 0) {
					// 원본 파일 크기를 가져와서 Width, Height Swap을 해주고.
					BitmapFactory.Options bitmapFactoryOptions = new BitmapFactory.Options();
					// Only the image bounds are decoded, giving the file's dimensions without
					// loading pixels.
					bitmapFactoryOptions.inJustDecodeBounds = true;
					PhotoUtils.decodeFile(mediaFileList.get(pos).getFilepath(), bitmapFactoryOptions);
					
					// width is the frame width after this rotation, which is the file height when
					// the new angle is 90 or 270.
					int width = bitmapFactoryOptions.outWidth;
					if (rotate == 90 || rotate == 270) {			
						width = bitmapFactoryOptions.outHeight;
					}
					
	// X = Y', Y = W' - X',				
					Rect newRange = new Rect(0,0,0,0);				
					// Example: file 400×300, new angle 90, so width = 300. A crop of left 10, top
					// 20, right 110, bottom 220 becomes top 10, bottom 110, left 300 - 220 = 80,
					// right 300 - 20 = 280.
					newRange.top = cropRange.left;
					newRange.bottom = cropRange.right ;
					newRange.left = width - cropRange.bottom;
					newRange.right = width - cropRange.top;
					mediaFileList.get(pos).getCropRange().set(newRange);
				}
				// Redraws with the new rotation and crop.
				mImageGallery.refreshCurrentViewIfNeeded(getItem(pos));
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Reuses a recycled panel when one is given; otherwise it creates a new one.
			if (convertView == null) {
				convertView = new ImageGalleryIndividualPanel(SendPreviewImageGalleryActivity.this);
			}

			final String filePath = getItem(position);
			final GalleryImageView imageView = ((ImageGalleryIndividualPanel) convertView).getImageView();
			// Tagging with the path and clearing the old image before rendering means a recycled
			// panel never briefly shows another file.
			imageView.setTag(filePath);
			imageView.setImage(null);

			// The render task gets the image's current rotation and crop, and whether this
			// position is the one on screen.
			new RenderImageTask(SendPreviewImageGalleryActivity.this, imageView, filePath, position == mImageGallery.getCurrentPosition(),
					getItemRotate(position), getItemCrop(position)).execute();
			return convertView;
		}

		@Override
		public View getInvalidView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ImageGalleryIndividualPanel(SendPreviewImageGalleryActivity.this);
			}

			final GalleryImageView imageView = ((ImageGalleryIndividualPanel) convertView).getImageView();

			if (imageView != null) {
				// The "invalid" tag and the cleared image mark the panel as empty; its progress
				// bar is hidden because nothing will load.
				imageView.setTag("invalid");
				imageView.setImage(null);
			}
			((ImageGalleryIndividualPanel) convertView).hideProgressBar();
			return convertView;
		}
	}

}
