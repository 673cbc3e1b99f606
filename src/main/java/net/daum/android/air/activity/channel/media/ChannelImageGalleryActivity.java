/*
 * Shows a swipeable full-screen gallery of channel images, each identified by a media key and
 * paired with an optional caption. invokeActivity packs the key list, caption list and start
 * position into an Intent, or shows an SD-card error popup instead. onCreate reads these extras on
 * a background thread; if at least one key exists, doPostInitialize builds the layout, the inner
 * adapter and the MediaKeyImageGallery view, otherwise the activity finishes. The adapter's
 * getView records whether the current image's full-size file exists in isSaveEnabled, which the
 * options menu reads each time it is prepared. A broadcast receiver, live between onStart and
 * onStop, refreshes the current view, progress or overlays, and a single tap toggles the title,
 * button and caption overlays.
 */
package net.daum.android.air.activity.channel.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.history.SaveMediaToGalleryTask;
import net.daum.android.air.activity.multimedia.imagegallery.BaseImageGalleryAdapter;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryIndividualPanel;
import net.daum.android.air.activity.multimedia.imagegallery.MediaKeyImageGallery;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.WasMediaManager;

public final class ChannelImageGalleryActivity extends BaseActivity {
	private LinearLayout mPreviousButton;
	private LinearLayout mNextButton;
	private LinearLayout mMenuButton;
	private TextView mTitleText;
	private TextView mNaviText;
	private TextView mContentsPanel;
	private RefreshGalleryBroadcastReceiver mRefreshGalleryBroadcastReceiver;
	
	private LinearLayout mTitleLayer;
	private LinearLayout mButtonLayer;

	private GestureDetector mGestureDetector;
	private MediaKeyImageGallery mImageGallery;
	private ChannelImageGalleryAdapter mImageGalleryAdapter;
	/**
	 * Starts false, so save and forward stay disabled until the adapter or the receiver finds the
	 * full-size file for the current image.
	 */
	private boolean isSaveEnabled=false;

	/**
	 * Without a usable SD card, the gallery is not opened; MessagePopup shows the not-mounted
	 * title and message with button type 0 instead. The three extra keys must match the ones read
	 * in asyncInitialize.
	 */
	public static void invokeActivity(Context activity, ArrayList<String> imageList, ArrayList<String> contentList, int position) {
        if (ValidationUtils.canUseSdcard()) {
			Intent intent = new Intent(activity.getApplicationContext(), ChannelImageGalleryActivity.class);
			// If an instance of this activity is already running in the task, the activities above
			// it are closed.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("MEDIA_LIST", imageList);
			intent.putExtra("MESSAGE", contentList);
			intent.putExtra("GALLERY_CURRENT_IMAGE_POSITION", position);		
			activity.startActivity(intent);
		} else {
			Intent intent = new Intent(activity, MessagePopup.class);
			intent.putExtra("message_popup_title", activity.getResources().getString(R.string.error_title_sdcard_is_not_mounted));
			intent.putExtra("message_popup_message", activity.getResources().getString(R.string.error_message_sdcard_is_not_mounted));
			intent.putExtra("message_popup_buttontype", 0);
			activity.startActivity(intent);
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No layout is set here; setContentView runs later in doPostInitialize, so views and the
		// gallery stay null until the background read completes, which is why touch and receiver
		// code null-check mImageGallery.
		asyncInitialize();
	}

	@Override
	public void onStart() {
		super.onStart();
		// A new receiver instance is registered on each start and removed in onStop, so broadcasts
		// are handled only while the activity is visible.
		registerRefreshGalleryBroadcastReceiver();
	}

	@Override
	public void onStop() {
		super.onStop();
		unregisterRefreshGalleryBroadcastReceiver();
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event) {
		// The detector exists only after wireUpControl, so touches before initialization skip the
		// tap handling and return false.
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		return mImageGallery != null ? mImageGallery.onGalleryTouchEvent(event) : false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		// This runs before every display of the menu; clearing the items added last time keeps
		// createOptionMenu from duplicating them and lets it reapply the current isSaveEnabled.
		menu.removeGroup(Menu.NONE);
		
		return createOptionMenu(menu);
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		super.onCreateOptionsMenu(menu);
		
		return 	createOptionMenu(menu);
	}
	
	private boolean createOptionMenu(android.view.Menu menu) {
		int order = Menu.NONE;
		int groupIndex = Menu.NONE;
		
		// 64: save to gallery
		MenuItem saveToGalleryMenuItem = menu.add(groupIndex, 64, order, R.string.save_to_gallery);
		saveToGalleryMenuItem.setIcon(getThemeDrawable(R.drawable.theme_option_menu_gallery_icon));

		// 59: forward image to a friend
		MenuItem sendMessageMenuItem = menu.add(groupIndex, 59, order, R.string.forward_to_friend);
		sendMessageMenuItem.setIcon(getThemeDrawable(R.drawable.theme_option_menu_send_icon));

		// Both items share one enabled state because forwarding also needs the full-size file on
		// disk.
		if(isSaveEnabled == false){
			saveToGalleryMenuItem.setEnabled(false);
			sendMessageMenuItem.setEnabled(false);
		}
		else{
			saveToGalleryMenuItem.setEnabled(true);
			sendMessageMenuItem.setEnabled(true);
		}

		// The two items were just added, so the size is at least 2 here and the method returns
		// true.
		if (menu.size() > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 64:
			performSaveToGalleryButtonClickAction();
			break;
		case 59:
			performSendImageToMessage();
			break;
		}
		// The selection is still passed to the superclass after handling, and its result is
		// returned.
		return super.onMenuItemSelected(featureId, item);
	}
	
	/**
	 * Extras are read in doInBackground, and the layout is built in onPostExecute on the UI
	 * thread. A missing position defaults to 0; a missing or empty key list gives false, and the
	 * activity finishes.
	 */
	private void asyncInitialize() {
		new AsyncTask<Void, Void, Boolean>() {
			private int mPosition;
			private ArrayList<String> mImageList;
			private ArrayList<String> mContentList;

			@Override
			protected Boolean doInBackground(Void... arg0) {
				mPosition = getIntent().getIntExtra("GALLERY_CURRENT_IMAGE_POSITION", 0);
				mImageList = getIntent().getStringArrayListExtra("MEDIA_LIST");
				mContentList = getIntent().getStringArrayListExtra("MESSAGE");

				if (mImageList != null && mImageList.size() > 0) {
					return true;
				}
				return false;
			}

			@Override
			protected void onPostExecute(Boolean flag) {
				if (flag) {
					doPostInitialize(mImageList, mContentList, mPosition);
				} else {
					finish();
				}
			}

		}.execute();
	}

	/**
	 * Must run after setContentView and after mImageGallery is created, because it adds the
	 * gallery to galleryLayoutArea; FILL_PARENT with weight 1 lets it take the remaining space.
	 */
	private void initLayout() {
		ViewGroup galleryLayoutArea = (ViewGroup)findViewById(R.id.galleryLayoutArea);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);
		params.weight = 1;
		galleryLayoutArea.addView(mImageGallery, params);

		mTitleLayer = (LinearLayout)findViewById(R.id.titlebarLayout);
		mTitleLayer.setVisibility(View.VISIBLE);
		mTitleText = (TextView)findViewById(R.id.nameField);
		mTitleText.setText(getResources().getString(R.string.image_gallery_title));
		mMenuButton = (LinearLayout)findViewById(R.id.menu);
		
		mContentsPanel = (TextView)findViewById(R.id.contentsPanel);

		mButtonLayer = (LinearLayout)findViewById(R.id.buttonCommandPannel);
		mButtonLayer.setVisibility(View.VISIBLE);
		
		// The layout's OK and cancel buttons are hidden, leaving only the previous/next arrows and
		// the position text in the button panel.
		findViewById(R.id.cancelButton).setVisibility(View.GONE);
		findViewById(R.id.okButton).setVisibility(View.GONE);

		mNaviText = (TextView)findViewById(R.id.naviText);
		mPreviousButton = (LinearLayout)findViewById(R.id.previousButton2);
		mPreviousButton.setVisibility(View.VISIBLE);
		mNextButton = (LinearLayout)findViewById(R.id.nextButton2);
		mNextButton.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Relies on initLayout having looked up the menu and arrow views first.
	 */
	private void wireUpControl() {
		mMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		mPreviousButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mImageGallery != null) {
					mImageGallery.onPreviousButton();
				}
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mImageGallery != null) {
					mImageGallery.onNextButton();
				}
			}
		});
		
		// Fed from onTouchEvent, whose return value ignores this detector. A confirmed single tap,
		// one that is not part of a double tap, toggles the overlays; onScroll returns false so
		// scrolling stays with the gallery's own touch handling.
		mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {
			
			// Both animations are loaded once per detector and reused on every toggle.
			private final Animation mFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
			
			private final Animation mFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				toggleHudLayer(mFadeIn, mFadeOut);
				return false;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				return false;
			}
			
		});
		
	}

	/**
	 * The order matters: the content view first, then the adapter and the gallery (5 px padding,
	 * starting at initialPosition), then layout and listeners. showHudLayer(null) then shows the
	 * overlays without animation and fills in the position text and the caption.
	 */
	private void doPostInitialize(ArrayList<String> imageList, ArrayList<String> contentList, int initialPosition) {
		setContentView(R.layout.image_gallery_main);

		mImageGalleryAdapter = new ChannelImageGalleryAdapter(imageList, contentList);
		
		mImageGallery = new MediaKeyImageGallery(this);
		mImageGallery.setPaddingWidth(5);
		mImageGallery.setAdapter(mImageGalleryAdapter, initialPosition);
		
		initLayout();
		wireUpControl();
		showHudLayer(null);
	}

	private void refreshNaviText() {
		// Position is shown 1-based over the count; for example, index 2 of 5 items renders "3 /
		// 5", with the current number in white and the total in grey, through Html.fromHtml.
		String str = String.format("<font color=#ffffff>%d</font> / <font color=#929292>%d</font>", mImageGallery.getCurrentPosition() + 1, mImageGalleryAdapter.getCount());
		mNaviText.setText(Html.fromHtml(str));
	}
	
	private void refreshArrowButton() {
		// A NullPointerException from a missing view or an unbuilt gallery is swallowed, and the
		// refresh is skipped.
		try {
			// Only the item count matters here, not whether the current image is first or last:
			// with one image both arrows are disabled and tinted grey with SRC_ATOP; with two or
			// more, both are enabled and the tint is cleared.
			if (mImageGalleryAdapter.getCount() > 1) {
				mPreviousButton.setEnabled(true);
				((ImageView) findViewById(R.id.previousButtonImage)).setColorFilter(null);
				mNextButton.setEnabled(true);
				((ImageView)findViewById(R.id.nextButtonImage)).setColorFilter(null);
			} else {
				mPreviousButton.setEnabled(false);
				((ImageView)findViewById(R.id.previousButtonImage)).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
				mNextButton.setEnabled(false);
				((ImageView)findViewById(R.id.nextButtonImage)).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
			}
			refreshNaviText();
		} catch (NullPointerException e) {
			// Ignore
		}
	}
	
	/**
	 * Through showButtonLayer this also refreshes the arrows and the position text, and
	 * showContentsField picks the caption for the current position.
	 */
	private void showHudLayer(final Animation ani) {
		showButtonLayer(ani);
		showTitleLayer(ani);
		showContentsField(ani);
	}
	
	private void toggleHudLayer(Animation fadeIn, Animation fadeOut) {
		if (mButtonLayer != null) {
			// The button layer's visibility decides for all three overlays: if it is GONE, all
			// fade in; otherwise, all fade out.
			boolean isShowAnimation = (mButtonLayer.getVisibility() == View.GONE);
			if (isShowAnimation) {
				showHudLayer(fadeIn);
			} else {
				hideButtonLayer(fadeOut);
				hideTitleLayer(fadeOut);
				hideContentsLayer(fadeOut);
			}
		}
	}
	
	private void showButtonLayer(final Animation ani) {
		// The animation plays only when visibility actually changes, while refreshArrowButton
		// below runs every time so the position text follows swipes.
		if (mButtonLayer != null && mButtonLayer.getVisibility() != View.VISIBLE) {
			if (ani != null) {
				mButtonLayer.startAnimation(ani);
			}
			mButtonLayer.setVisibility(View.VISIBLE);
		}
		refreshArrowButton();
	}
	
	private void hideButtonLayer(final Animation ani) {
		if (mButtonLayer != null && mButtonLayer.getVisibility() != View.GONE) {
			if (ani != null) {
				mButtonLayer.startAnimation(ani);
			}
			mButtonLayer.setVisibility(View.GONE);
		}
	}
	
	private void showTitleLayer(final Animation ani) {
		if (mTitleLayer != null && mTitleLayer.getVisibility() != View.VISIBLE) {
			if (ani != null) {
				mTitleLayer.startAnimation(ani);
			}
			mTitleLayer.setVisibility(View.VISIBLE);
		}
	}
	
	private void hideTitleLayer(final Animation ani) {
		if (mTitleLayer != null && mTitleLayer.getVisibility() != View.GONE) {
			if (ani != null) {
				mTitleLayer.startAnimation(ani);
			}
			mTitleLayer.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Unlike the button and title layers, the panel's animation is set with setAnimation rather
	 * than started with startAnimation.
	 */
	public void showContentsLayer(String contents,final Animation ani){
		mContentsPanel.setText(contents);
		
		if (mContentsPanel != null && mContentsPanel.getVisibility() != View.VISIBLE) {
			if (ani != null) {
				mContentsPanel.setAnimation(ani);
			}
			mContentsPanel.setVisibility(View.VISIBLE);
		}
	}

	
	public void hideContentsLayer(final Animation ani){
		if(mContentsPanel != null && mContentsPanel.getVisibility() != View.GONE){
			if(ani != null){
				mContentsPanel.setAnimation(ani);
			}
			mContentsPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * A null or empty caption hides the panel without animation; this includes positions beyond
	 * the caption list, where getItemContent returns null.
	 */
	public void showContentsField(Animation ani) {
		int position = mImageGallery.getCurrentPosition();
		String MessageText = mImageGalleryAdapter.getItemContent(position);
		if(ValidationUtils.isEmpty(MessageText) == false)
			showContentsLayer(MessageText,ani);
		else
			hideContentsLayer(null);
	}


	/**
	 * The full-size file path is built from the folder constant plus the name derived from the
	 * key, and a new gallery file name comes from generateImageFilename(null). Both are handed to
	 * SaveMediaToGalleryTask; an empty key does nothing, and without an SD card an error message
	 * is shown.
	 */
	private void performSaveToGalleryButtonClickAction() {
		if (ValidationUtils.canUseSdcard()) {
			String mediaKey = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
			if (ValidationUtils.isEmpty(mediaKey) == false) {
				String filepath = C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + FileUtils.getFullSizePhotoFileName(mediaKey);
				String saveFileName = FileUtils.generateImageFilename(null);
				
				SaveMediaToGalleryTask task = new SaveMediaToGalleryTask(this, filepath, saveFileName, false);
				task.execute();
			}
		} else {
			showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
		}
	}
	
	/**
	 * The full-size file is rotated into a newly generated path; if rotation reports failure, the
	 * file is copied there unchanged. The new path is then sent with the caption to
	 * PickRecipientsActivity, and the gallery finishes.
	 */
	private void performSendImageToMessage() {
		String messageText = mImageGalleryAdapter.getItemContent(mImageGallery.getCurrentPosition());
		
		String mediaKey = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
		String filePath = C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + FileUtils.getFullSizePhotoFileName(mediaKey);
		String Dst = FileUtils.generateImageFilePath();
		boolean isRotationSuccess = PhotoUtils.rotateImageFileToZeroForUpload(this, filePath, Dst);		
		if(isRotationSuccess == false){
			FileUtils.fileCopy(filePath, Dst);
		}
		
		// Uri.encode escapes characters such as "&", "=" and spaces, so a caption like "a&b"
		// becomes "a%26b" and cannot split the query into extra parameters.
		String uriString = "mypto://sendMessage?message=" + Uri.encode(messageText) + "&fileUrl=" + Uri.encode("file://" + Dst);
		Intent intent = new Intent();	
		intent.setAction(Intent.ACTION_SEND);
		intent.setData(Uri.parse(uriString));
		PickRecipientsActivity.invokeActivityToComposeNewMessageByUri(this, intent, true);
		finish();
	}
	
	private void registerRefreshGalleryBroadcastReceiver() {
		// One filter carries both actions that onReceive distinguishes.
		IntentFilter refreshGalleryActivityIntentFilter = new IntentFilter("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
		refreshGalleryActivityIntentFilter.addAction("net.daum.air.REFRESH_IMAGE_GALLERY");
		mRefreshGalleryBroadcastReceiver = new RefreshGalleryBroadcastReceiver();
		registerReceiver(mRefreshGalleryBroadcastReceiver, refreshGalleryActivityIntentFilter);	
	}
	
	private void unregisterRefreshGalleryBroadcastReceiver() {
		// Removes the instance created by the most recent onStart.
		unregisterReceiver(mRefreshGalleryBroadcastReceiver);
	}
	
	/**
	 * Called from the adapter's getView and from the receiver; the menu picks up the value the
	 * next time it is prepared.
	 */
	public void setSaveMediaButtonEnable(boolean bSet){
		isSaveEnabled = bSet;
	}
	
	private class RefreshGalleryBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			
			// Broadcasts that arrive before the gallery is built are ignored.
			if (intent == null || mImageGallery == null) {
				return;
			}
			
			// When a transfer finishes, a non-empty FILE_PATH_URI refreshes the current view for
			// that key. Otherwise the progress is hidden, passing true only when RESULT_CODE
			// equals 11; RESULT_CODE defaults to -1 when absent.
			if(intent.getAction().equals("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED")) {
				String filePath = intent.getStringExtra("FILE_PATH_URI");				
				if(!ValidationUtils.isEmpty(filePath)) {
					mImageGallery.refreshCurrentViewIfNeeded(intent.getStringExtra("MEDIA_TRANSFER_KEY"));
				}	
				else{				
					mImageGallery.hideProgressInCurrentViewIfNeeded(
							intent.getStringExtra("MEDIA_TRANSFER_KEY"),
							intent.getIntExtra("RESULT_CODE", -1) == 11 ? true : false
					);
				}
			}
			else if (intent.getAction().equals("net.daum.air.REFRESH_IMAGE_GALLERY")) {
				// A refresh request re-checks the current image's full-size file to set the save
				// state, redraws the overlays and shows a toast if the adapter flags the key as
				// unsupported.
				String mediaKey = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
				
				String fullSizePhotoPath = C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + FileUtils.getFullSizePhotoFileName(mediaKey);
				if(FileUtils.isExistFile(fullSizePhotoPath)){
					setSaveMediaButtonEnable(true);	
				}
				else{
					setSaveMediaButtonEnable(false);
				}
				
				showHudLayer(null);
				if (mImageGalleryAdapter.isUnsupportedImage(mediaKey)) {
					AirToastManager.showToastMessageCustom(R.string.error_toast_damaged_or_unsuporoted_media_type, Toast.LENGTH_SHORT);
				}

			}
		}		
	}

	/**
	 * Maps gallery positions to media keys and captions; the lists passed in are kept by
	 * reference.
	 */
	public final class ChannelImageGalleryAdapter extends BaseImageGalleryAdapter {

		private ArrayList<String> mMediaKeys = null;

		private ArrayList<String> mImageContents = null;

		public ChannelImageGalleryAdapter(ArrayList<String> imageList, ArrayList<String> contentList) {
			// Captions are taken only alongside a non-null key list, and any list still null is
			// replaced by an empty one, so getCount and the getters never dereference null.
			if (imageList != null) {
				mMediaKeys = imageList;
				mImageContents = contentList;
			}

			if (mImageContents == null) {
				mImageContents = new ArrayList<String>();
			}

			if (mMediaKeys == null) {
				mMediaKeys = new ArrayList<String>();
			}
		}

		@Override
		public int getCount() {
			return mMediaKeys.size();
		}

		@Override
		public String getItem(int position) {
			// Out-of-range positions such as -1 or the list size return null, which callers treat
			// as empty through ValidationUtils.isEmpty.
			return position >= 0 && position < mMediaKeys.size() ? mMediaKeys.get(position) : null;
		}

		public String getItemContent(int position) {
			// The caption list may be shorter than the key list; positions without a caption yield
			// null.
			return position >= 0 && position < mImageContents.size() ? mImageContents.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled panel is reused; otherwise a new one is created.
			if (convertView == null) {
				convertView = new ImageGalleryIndividualPanel(ChannelImageGalleryActivity.this);
			}

			GalleryImageView imageView = ((ImageGalleryIndividualPanel) convertView).getImageView();
			// The cached thumbnail is shown first, then loadAndSetImage fetches the full image
			// into the panel, with the last argument true for every position except the current
			// one.
			imageView.setImage(WasMediaManager.getInstance().getThumbnail(getItem(position)));
					
			String mediaKey = getItem(position);
			boolean bSaveButtonEnable = false;
			if (ValidationUtils.isEmpty(mediaKey) == false) {
				String filepath = C.Value.INVISIBLE_THUMBNAIL_FOLDER_PATH + FileUtils.getFullSizePhotoFileName(mediaKey);
				if(FileUtils.isExistFile(filepath)){
					bSaveButtonEnable = true;
				}		
				
				imageView.setTag(mediaKey);
				WasMediaManager.getInstance().loadAndSetImage(ChannelImageGalleryActivity.this.getWindowManager().getDefaultDisplay(),getItem(position),(ImageGalleryIndividualPanel) convertView, false, position != mImageGallery.getCurrentPosition());						
			}
			
			// Only rendering the current position updates the save flag, so neighbouring panels
			// built for swiping don't overwrite it.
			if(position == mImageGallery.getCurrentPosition()){
				setSaveMediaButtonEnable(bSaveButtonEnable);
			}
			
			return convertView;
		}
		
		@Override
		public View getInvalidView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ImageGalleryIndividualPanel(ChannelImageGalleryActivity.this);
			}

			GalleryImageView imageView = ((ImageGalleryIndividualPanel) convertView).getImageView();
			
			if (imageView != null) {
			    imageView.setTag("invalid");
			    imageView.setImage(null);
			}			
			((ImageGalleryIndividualPanel) convertView).hideProgressBar();	

			return convertView;
		}
	}
}
