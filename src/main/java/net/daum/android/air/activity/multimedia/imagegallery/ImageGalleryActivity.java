/*
 * Shows chat image messages full-screen in a swipeable gallery, opened in one of three modes: a
 * history category list, a single message, or every image of the message's conversation. The
 * static invoke methods put the mode and message into the intent, onCreate reads them back, and
 * asyncInitialize starts an ImageGalleryLoadTask whose onPostExecute calls doPostInitialize to
 * inflate the layout, build the adapter and ImageGallery, and wire the controls. In history and
 * multi modes the passed image is built first and a second load task then rebuilds the screen with
 * the full list. A broadcast receiver, registered in onStart and unregistered in onStop, refreshes
 * the current view when a media transfer ends or a gallery refresh is requested. Save, cloud,
 * forward, resend and share all act on the adapter item at the gallery's current position.
 */
package net.daum.android.air.activity.multimedia.imagegallery;

import android.app.Activity;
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
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.common.CustomContextMenuExt;
import net.daum.android.air.activity.history.HistoryManager;
import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.activity.history.categories.ImageHistoryCategory;
import net.daum.android.air.activity.multimedia.MediaManager;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkComparator;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public final class ImageGalleryActivity extends BaseActivity {
	private static final String TAG = ImageGalleryActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	/**
	 * Public static flag that is true only while an instance is between onResume and onPause.
	 */
	public static boolean bActiveActivity = false;

	
	/**
	 * Values carried in the "IMAGE_GALLERY_MODE" extra and passed to ImageGalleryLoadTask. HISTORY
	 * and MULTI_IMAGE load a list, while SINGLE_IMAGE shows only the passed message.
	 */
	private static final int GALLERY_MODE_HISTORY = 1;
	private static final int GALLERY_MODE_SINGLE_IMAGE = 2;
	private static final int GALLERY_MODE_MULTI_IMAGE = 3; 

	private static final String FILTER = "mypeople";
	private AirTopicDao mTopicDao = AirTopicDao.getInstance();
	/**
	 * Defaults to -1 when the extra is missing. -1 matches no case in the load task, so the task
	 * returns false and the activity finishes.
	 */
	private int mGalleryMode;
	/**
	 * The message the caller passed in. In history and multi modes it replaces the list entry with
	 * the same seq, so the gallery shows the caller's copy.
	 */
	private AirMessage mMessage;
	private ImageGalleryAdapter mImageGalleryAdapter;
	private ImageGallery mImageGallery;
	private View mNaviProgress;
	
	private ImageGalleryActivity mActivity;
	private TextView mNaviText;
	private LinearLayout mTitleLayer;
	private LinearLayout mButtonLayer;
	private TextView mTitleText;
	private LinearLayout mMenuButton;
	/**
	 * True while the full list for multi or history mode is still loading. While it is set,
	 * refreshNaviText shows the progress view instead of the "n / total" counter.
	 */
	private boolean mMultiLoading = false;
	private TextView mContentsPanel;
	private LinearLayout mPreviousButton;
	private LinearLayout mNextButton;   
	private LinearLayout mBottomPannel;
	private LinearLayout mImageExtraActionPannel;
	private TextView mImageSentByName;
	private TextView mImageSentByDate;
	private GestureDetector mGestureDetector;
	/**
	 * Set by the adapter when it builds a view for a message whose file is not yet local. onStop
	 * then broadcasts a chat list refresh.
	 */
	private boolean bDownloadStart;

	private ImageView mSaveImageGalleryButton;
	private ImageView mShareImageButton;
	private CustomContextMenuExt mCustomContextMenu;
	/**
	 * mPopupMenuOn tracks whether the custom context menu is shown. mPopupMenuEnable is false
	 * while the HUD is hidden, which makes showContextMenu do nothing.
	 */
	private boolean mPopupMenuOn = false;
	private boolean mPopupMenuEnable = true;
	
	/**
	 * isSaveCloudEnabled turns false when the current message's server media is deleted; it hides
	 * the cloud and forward options. isSaveEnabled is set through setSaveMediaButtonEnable.
	 */
	private boolean isSaveCloudEnabled = true;
	private boolean isSaveEnabled = false;
	
	private RefreshGalleryBroadcastReceiver mRefreshGalleryBroadcastReceiver;

	/**
	 * Opens the gallery on a history category. position is an index into the category's unfiltered
	 * list; the load task remaps it after dropping old images. If the sdcard cannot be used, an
	 * error is shown instead.
	 */
	public static void invokeActivity(IBaseActivity baseActivity, ImageHistoryCategory category,  AirMessage message, int position) {
		if (ValidationUtils.canUseSdcard()) {
			Activity activity = baseActivity.getActivityContext();
			Intent intent = new Intent(activity.getApplicationContext(), ImageGalleryActivity.class);
			// With CLEAR_TOP, an instance of the gallery already in the task is brought forward
			// and the activities above it are closed, rather than a new copy being stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("IMAGE_GALLERY_MODE", GALLERY_MODE_HISTORY);
			intent.putExtra("MESSAGE", message);
			intent.putExtra("HISTORY_CATEGORY", category);
			intent.putExtra("GALLERY_CURRENT_IMAGE_POSITION", position);
			activity.startActivity(intent);
		} else {
			baseActivity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
		}
	}
	
	/**
	 * Opens the gallery on the passed message alone, with no navigation to other images.
	 */
	public static void invokeActivity(IBaseActivity baseActivity, AirMessage message) {
		if (ValidationUtils.canUseSdcard()) {
			Activity activity = baseActivity.getActivityContext();
			Intent intent = new Intent(activity.getApplicationContext(), ImageGalleryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("IMAGE_GALLERY_MODE", GALLERY_MODE_SINGLE_IMAGE);
			intent.putExtra("MESSAGE", message);
			activity.startActivity(intent);
		} else {
			baseActivity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
		}
	}


	/**
	 * Opens the gallery on every image message in the same conversation (gid) as the passed
	 * message, positioned at that message.
	 */
	public static void invokeActivityMultiView(IBaseActivity baseActivity, AirMessage message) {
		if (ValidationUtils.canUseSdcard()) {
			Activity activity = baseActivity.getActivityContext();
			Intent intent = new Intent(activity.getApplicationContext(), ImageGalleryActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("IMAGE_GALLERY_MODE", GALLERY_MODE_MULTI_IMAGE);
			intent.putExtra("MESSAGE", message);
			activity.startActivity(intent);
		} else {
			baseActivity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
		}
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mActivity = this;

		mGalleryMode = getIntent().getIntExtra("IMAGE_GALLERY_MODE", -1);
		mMessage = getIntent().getParcelableExtra("MESSAGE");		
		// Loading runs off the UI thread. setContentView is not called until the load finishes, so
		// every view field stays null until doPostInitialize.
		asyncInitialize();
	}

	@Override
	public void onStart() {
		super.onStart();
		// Paired with the unregister in onStop, so the receiver only runs while the activity is
		// started.
		registerRefreshGalleryBroadcastReceiver();
	}
	@Override
	public void onStop() {
		super.onStop();
		unregisterRefreshGalleryBroadcastReceiver();
		// In single and multi modes, once any view has started a download, the chat list is told
		// to refresh so it can pick up the new download state. bDownloadStart is only set from the
		// adapter's getView, so the adapter exists by this point.
		if (bDownloadStart) {
			if ((mGalleryMode == GALLERY_MODE_SINGLE_IMAGE) || (mGalleryMode == GALLERY_MODE_MULTI_IMAGE)) {
				AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
				if (message != null) {
					Intent intent = new Intent();
					intent.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
					sendBroadcast(intent);
				}
			}
    	}
	}
	@Override
	public void onResume() {
    	super.onResume();

    	//activity 가 visible 할 때 불리는 곳에서 아래와 같이 bActiveActivity 를 true 로 변경해 줍니다.
    	bActiveActivity = true;
	}
	
	@Override
	public void onPause() {
    	super.onPause();

    	//activity 가 visible 하지 않을 때 불리는 곳에서 아래와 같이 bActiveActivity 를 false 로 변경해 줍니다.
    	bActiveActivity = false;
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The gesture detector sees every touch first so single taps can toggle the HUD. The
		// context menu is then closed and the gallery decides whether the event was consumed.
		if (mGestureDetector != null) {
			mGestureDetector.onTouchEvent(event);
		}
		boolean result = false;
		if (mImageGallery != null) {
			this.hideContextMenu();
			
			result = mImageGallery.onGalleryTouchEvent(event);
		}
		return result;
	}

	/**
	 * Retries the cloud backup after a prerequisite screen returns RESULT_OK. The password-checked
	 * variant passes the entered password to saveToCloud.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
			case C.RequestCodes.BACKUP_MEDIA_TO_CLOUD:

				// The action continues only when showLoginPageIfNeeded returns false.
				if (AirAccountManager.getInstance().showLoginPageIfNeeded(this) == false) {
					performSaveToCloudButtonClickAction();
				}
				break;

			case C.RequestCodes.BACKUP_MEDIA_TO_CLOUD_PASSWORD_CHECKED:
				if (AirAccountManager.getInstance().showLoginPageIfNeeded(this) == false) {
					String password = data.getStringExtra("PASSWORD");
					AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
					if (message != null) {
						MediaManager.saveToCloud(this, message.getSeq(), password, false);
					}
				}
				break;
			}
		}
	}
	
	@Override
	public void onBackPressed() {
		// Back closes an open context menu first; only a second press leaves the activity.
		if (isContextMenuShowing()) {
			hideContextMenu();
		} else {
			super.onBackPressed();
		}
	}
	
	/**
	 * The hardware menu key toggles the custom context menu and is consumed. Every other key goes
	 * to the superclass.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean result = false;
		switch(keyCode) {
		case KeyEvent.KEYCODE_MENU:
			ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TR_HW_MENU_BTN);
			if (!mPopupMenuOn) {
				showContextMenu();
			} else {
				hideContextMenu();
			}
			result = true;
			break;
		}
		
		if (!result) {
			result = super.onKeyUp(keyCode, event);
		}
		
		return result;
	}
	
	/**
	 * Does nothing when the menu is already showing or has been disabled because the HUD is
	 * hidden.
	 */
	public void showContextMenu() {
		if (!mPopupMenuOn && mPopupMenuEnable){
			this.showCustomContextExt();
			mPopupMenuOn = true;
		}
	}
	
	public void hideContextMenu() {
		if (mPopupMenuOn) {
			this.hideCustomContextExt();
			mPopupMenuOn = false;
			
		}
	}
	
	public void toggleContextMenu() {
		if (!mPopupMenuOn) {
			showContextMenu();
		} else {
			hideContextMenu();
		}
	}
	
	public boolean isContextMenuShowing()
	{
		return mPopupMenuOn;
	}
	
	private boolean createOptionMenu(final Menu menu) {
		MenuItem item = null;
		boolean result = false;
		
		item = menu.add(Menu.NONE, 64, Menu.NONE, R.string.save_to_gallery);
		item.setIcon(getThemeDrawable(R.drawable.theme_option_menu_gallery_icon));

		if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
			item = menu.add(Menu.NONE, 65, Menu.NONE, R.string.save_to_cloud);
			item.setIcon(getThemeDrawable(R.drawable.theme_option_menu_cloud_icon));
			if (!isSaveCloudEnabled) {
				item.setVisible(false);
			}
		}
		
		item = menu.add(Menu.NONE, 59, Menu.NONE, R.string.forward_to_friend);
			item.setIcon(getThemeDrawable(R.drawable.theme_option_menu_send_icon));
			if (!isSaveCloudEnabled) {
				item.setVisible(false);
			}
			result = true;

			for (int i = 0; i < menu.size(); i++) {
				menu.getItem(i).setEnabled(isSaveEnabled);
			}

		return (menu.size() > 0 ? true : false) ;
	}
	
	/**
	 * Item ids match those used by the context menu: 59 forwards, 64 saves locally, and 65 saves
	 * to the cloud after any needed login.
	 */
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item) {
		switch (item.getItemId()) {
		case 59:
			ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TR_MEDIA_GALLERY_FW);
			performForwardToFriendButtonClickAction();
			break;
		case 64:
			ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TR_MEDIA_GALLERY_SAVE_LOCAL);
			performSaveToGalleryButtonClickAction();
			break;
		case 65:
			if (AirAccountManager.getInstance().showLoginPageIfNeeded(this) == false) {
				ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TR_MEDIA_GALLERY_CLOUD);
				performSaveToCloudButtonClickAction();
			}
			break;			
		}

		return true;
	}
	
	/**
	 * Builds parallel title, id and icon lists, then copies them into arrays by index. With
	 * domestic functions on and cloud saving allowed, the ids are [65, 59, 50]; otherwise they are
	 * [59, 50]. Forward and resend are always offered.
	 */
	public void showCustomContextExt() {

		CustomContextMenuExt view = getCustomContextExtMenu();

		ArrayList<String> itemsTitle = new ArrayList<String>();
		ArrayList<Integer> itemsId = new ArrayList<Integer>();
		ArrayList<Integer> itemsIcon = new ArrayList<Integer>();

		int itemCount = 0;
		if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
			if (isSaveCloudEnabled) {
				itemsTitle.add(itemCount, mActivity.getResources().getString(R.string.save_to_cloud));
				itemsId.add(itemCount, 65);
				itemsIcon.add(itemCount++, R.drawable.theme_option_menu_cloud_icon);
			}
		}
		
		itemsTitle.add(itemCount, mActivity.getResources().getString(R.string.forward_to_friend));
		itemsId.add(itemCount, 59);
		itemsIcon.add(itemCount++, R.drawable.theme_option_menu_send_icon);
		
		itemsTitle.add(itemCount, mActivity.getResources().getString(R.string.resend_to_talkroom));
		itemsId.add(itemCount, 50);
		itemsIcon.add(itemCount++, R.drawable.theme_option_menu_resend_icon);
		
		String[] itemsTitleString = new String[itemsTitle.size()];
		int[] itemsIdInt = new int[itemsTitle.size()];
		int[] itemsIconInt = new int[itemsTitle.size()];
		
		for(int i=0; i<itemsTitle.size(); i++) {
			itemsTitleString[i] = itemsTitle.get(i);
			itemsIdInt[i] = itemsId.get(i);
			itemsIconInt[i] = itemsIcon.get(i);
		}		
		
		if (view != null) {
			view.show(mActivity.getApplicationContext(), itemsIdInt, itemsIconInt, itemsTitleString);
		}
	}

	public void hideCustomContextExt() {
		if (this.mCustomContextMenu != null) {
			this.mCustomContextMenu.hide();
		}
	}

	/**
	 * Created lazily. The first call inflates the ViewStub, which swaps itself out of the
	 * hierarchy, so later lookups fall back to the contextMenuExt id. The result is cached in
	 * mCustomContextMenu.
	 */
	public CustomContextMenuExt getCustomContextExtMenu() {
		if (this.mCustomContextMenu == null) {
			View contextStub = mActivity.findViewById(R.id.context_menu_stub);
			if (contextStub != null) {
				mCustomContextMenu = (CustomContextMenuExt) ((ViewStub) contextStub).inflate();
			} else {
				mCustomContextMenu = (CustomContextMenuExt) mActivity.findViewById(R.id.contextMenuExt);
			}

			if (mCustomContextMenu != null) {
				mCustomContextMenu.applyActivity(mActivity);
			}
		}

		return mCustomContextMenu;
	}
	
	/**
	 * Handles a chosen context-menu id. Id 50 resends the current image into its own conversation;
	 * ids 59 and 65 work as in onMenuItemSelected.
	 */
	public void selectContextMenu(int selectMenuId) {
		switch (selectMenuId) {
			case 59:
				ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TR_MEDIA_GALLERY_FW);
				performForwardToFriendButtonClickAction();
				break;
			case 65:
				if (AirAccountManager.getInstance().showLoginPageIfNeeded(this) == false) {
					ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TR_MEDIA_GALLERY_CLOUD);
					performSaveToCloudButtonClickAction();
				}
				break;	
			case 50:
				ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TR_MEDIA_GALLERY_FW);
				performForwardToCurrentRoom();
				break;
		}
	}

	/**
	 * In multi and history modes the first task runs in SINGLE_IMAGE mode, so the list holds only
	 * the passed message. doPostInitialize then starts the second task with the real mode.
	 * mMultiLoading keeps the counter replaced by a progress view until that second pass.
	 */
	private void asyncInitialize() {
		bDownloadStart = false;
		if ((mGalleryMode == GALLERY_MODE_MULTI_IMAGE) || (mGalleryMode == GALLERY_MODE_HISTORY)) {
			mMultiLoading = true;
			
			// show the passed image first, the full list is loaded afterwards
			(new ImageGalleryLoadTask()).execute(GALLERY_MODE_SINGLE_IMAGE);
		} else {
			(new ImageGalleryLoadTask()).execute(mGalleryMode);
		}
		
	}
	/**
	 * Must run after setContentView and after mImageGallery is created. The gallery is added with
	 * weight 1 so it fills the space left by the other panels.
	 */
	private void initLayout() {
		ViewGroup layoutArea = (ViewGroup) findViewById(R.id.galleryLayoutArea);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.FILL_PARENT, android.view.ViewGroup.LayoutParams.FILL_PARENT);
		params.weight = 1.0F;
		layoutArea.addView(mImageGallery, params);
				
		mTitleLayer = (LinearLayout) findViewById(R.id.titlebarLayout);
		mTitleLayer.setVisibility(View.VISIBLE);
		mTitleText = (TextView) findViewById(R.id.nameField);
		mTitleText.setText(getResources().getString(R.string.image_gallery_title));
		mMenuButton = (LinearLayout) findViewById(R.id.menu);
		mContentsPanel = (TextView) findViewById(R.id.contentsPanel);

		
		/* Button Layer */
		mButtonLayer = (LinearLayout) findViewById(R.id.buttonCommandPannel);
		mButtonLayer.setVisibility(View.VISIBLE);
		// Only the arrows and the counter of the command panel are used here; the ok and cancel
		// buttons are hidden.
		findViewById(R.id.cancelButton).setVisibility(View.GONE);
		findViewById(R.id.okButton).setVisibility(View.GONE);
		mNaviText = (TextView) findViewById(R.id.naviText);
		mNaviProgress = (View) findViewById(R.id.naviProgress);
		mPreviousButton = (LinearLayout) findViewById(R.id.previousButton2);
		mPreviousButton.setVisibility(View.VISIBLE);
		mNextButton = (LinearLayout) findViewById(R.id.nextButton2);
		mNextButton.setVisibility(View.VISIBLE);
	}

	/**
	 * Depends on initLayout for the menu and arrow buttons, and on doPostInitialize for the save
	 * and share buttons; calling it earlier would hit null fields.
	 */
	private void wireUpControl() {
		mMenuButton.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				toggleContextMenu();
			}
		});
		mPreviousButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideContextMenu();
				if (mImageGallery != null) {
					mImageGallery.onPreviousButton();

				}
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideContextMenu();
				if (mImageGallery != null) {
					mImageGallery.onNextButton();
				}
			}
		});

		mSaveImageGalleryButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideContextMenu();
				ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TR_MEDIA_GALLERY_SAVE_LOCAL);
				performSaveToGalleryButtonClickAction();
			}
		});
		
		mShareImageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				hideContextMenu();
				ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TR_TALK_LONGPRESS_SHARE);
				AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
				if (message != null) {
					performShareMessage(message);
				}
			}
		});

		// onScroll returns false so drags are left to the gallery. onSingleTapConfirmed fires only
		// once a tap is known not to be a double tap, and then toggles the HUD with fade
		// animations loaded once per detector.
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
	 * Runs once in single mode and twice in multi and history modes. Each call sets the content
	 * view again and creates a new adapter and gallery from the passed list.
	 */
	private void doPostInitialize(ArrayList<AirMessage> messages, int position) {

		setContentView(R.layout.image_gallery_main);

		boolean multiLoadingNeeded = false;
		if ((mGalleryMode == GALLERY_MODE_MULTI_IMAGE) || (mGalleryMode == GALLERY_MODE_HISTORY)) {
			if (mImageGalleryAdapter == null) {
				// First pass: the list holds only the passed message, so position must be 0. For
				// example, a history position of 7 from the intent would be out of range in a
				// one-item list.
				position = 0;
				multiLoadingNeeded = true;
			} else {
				mMultiLoading = false;
			}
		}
		mBottomPannel =  (LinearLayout) findViewById(R.id.bottomPannel);
		mBottomPannel.setVisibility(View.VISIBLE);
		mImageExtraActionPannel =  (LinearLayout) findViewById(R.id.imageExtraActionPannel);
		mImageExtraActionPannel.setVisibility(View.VISIBLE);
		mImageSentByName = (TextView) findViewById(R.id.sentByName);
		mImageSentByDate = (TextView) findViewById(R.id.sentByDate);
		mSaveImageGalleryButton = (ImageView) findViewById(R.id.saveImageGalleryButton);
		mShareImageButton = (ImageView) findViewById(R.id.shareImageButton);
		mImageGalleryAdapter = new ImageGalleryAdapter(messages);
		mImageGallery = new ImageGallery(this);
		mImageGallery.setPaddingWidth(5);
		mImageGallery.setAdapter(mImageGalleryAdapter, position);
		
		this.initLayout();
		this.wireUpControl();
		// Shows the HUD without animation. This also refreshes the arrows, counter, cloud flag and
		// sender panel for the current item.
		this.showHudLayer(null);

		// Second pass: load the real list in the actual mode; its onPostExecute calls this method
		// again.
		if (multiLoadingNeeded) {
			(new ImageGalleryLoadTask()).execute(mGalleryMode);
		}
	}

	/**
	 * The counter is 1-based. At position 2 of 10 items it reads "3 / 10", with the current number
	 * in white and the total in grey.
	 */
	private void refreshNaviText() {
		if (!mMultiLoading) {
			mNaviProgress.setVisibility(View.GONE);
			mNaviText.setVisibility(View.VISIBLE);
			String naviText = String.format("<font color=#ffffff>%d</font> / <font color=#929292>%d</font>",
					(mImageGallery.getCurrentPosition() + 1), (mImageGalleryAdapter.getCount()));
			mNaviText.setText(Html.fromHtml(naviText));
		} else {
			mNaviProgress.setVisibility(View.VISIBLE);
			mNaviText.setVisibility(View.GONE);
		}
	}

	/**
	 * The arrows are enabled only when there is more than one image; otherwise they are disabled
	 * and tinted grey. It then refreshes the counter and sets isSaveCloudEnabled from whether the
	 * current message's server media has been deleted.
	 */
	private void refreshArrowButton() {
		try { 
			if (mImageGalleryAdapter.getCount() > 1) {
				mPreviousButton.setEnabled(true);
				((ImageView)findViewById(R.id.previousButtonImage)).setColorFilter(null);
				mNextButton.setEnabled(true);
				((ImageView)findViewById(R.id.nextButtonImage)).setColorFilter(null);
			} else {
				mPreviousButton.setEnabled(false);
				((ImageView)findViewById(R.id.previousButtonImage)).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
				mNextButton.setEnabled(false);
				((ImageView)findViewById(R.id.nextButtonImage)).setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP);
			}

			refreshNaviText();
			AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
			if (message.isServerMediaDeletedMessage()) {
				isSaveCloudEnabled = false;
			} else {
				isSaveCloudEnabled = true;
			}
		} catch(NullPointerException e) {
			
		}
	}

	private void refreshImageExtraPannel() {
		AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
		
		setImageExtraPannel(message);

	}

	/**
	 * The bottom panel is always shown without animation; the other layers use the given
	 * animation, which may be null.
	 */
	private void showHudLayer(Animation animation) {
		showBottomLayer(null);
		showButtonLayer(animation);
		showTitleLayer(animation);
		showContentsField(animation);
		showImageExtraActionPannel(animation);
	}

	/**
	 * mButtonLayer's visibility stands for the whole HUD. Hiding the HUD also closes the context
	 * menu and blocks it from opening until the HUD is shown again.
	 */
	private void toggleHudLayer(Animation showAnimation, Animation hideAnimation) {
		if (mButtonLayer != null) {
			boolean isShowLayer = (mButtonLayer.getVisibility() == View.GONE);
			if (isShowLayer) {
				showHudLayer(showAnimation);
				mPopupMenuEnable = true;
			} else {
				mPopupMenuEnable = false;
				hideBottomLayer(hideAnimation);
				hideImageExtraActionPannel(hideAnimation);
				hideButtonLayer(hideAnimation);
				hideTitleLayer(hideAnimation);
				hideContentsLayer(hideAnimation);
				hideContextMenu();
			}
		}
	}

	/**
	 * Each show and hide helper acts only on a real visibility change, so animations do not
	 * replay. Null fields, meaning the layout is not built yet, are ignored.
	 */
	private void showBottomLayer(Animation animation) {
		if ((mBottomPannel != null) && (mBottomPannel.getVisibility() != View.VISIBLE)) {
			if (animation != null) {
				mBottomPannel.startAnimation(animation);
			}
			mBottomPannel.setVisibility(View.VISIBLE);
		}
	}

	private void hideBottomLayer(Animation animation) {
		if ((mBottomPannel != null) && (mBottomPannel.getVisibility() != View.GONE)) {
			if (animation != null) {
				mBottomPannel.startAnimation(animation);
			}
			mBottomPannel.setVisibility(View.GONE);
		}
	}

	private void showButtonLayer(Animation animation) {
		if ((mButtonLayer != null) && (mButtonLayer.getVisibility() != View.VISIBLE)) {
			if (animation != null) {
				mButtonLayer.startAnimation(animation);
			}
			mButtonLayer.setVisibility(View.VISIBLE);
		}
		// Runs even when the layer was already visible, so every showHudLayer call updates the
		// arrows and counter for the current position.
		refreshArrowButton();
	}

	private void hideButtonLayer(Animation animation) {
		if ((mButtonLayer != null) && (mButtonLayer.getVisibility() != View.GONE)) {
			if (animation != null) {
				mButtonLayer.startAnimation(animation);
			}
			mButtonLayer.setVisibility(View.GONE);
		}
	}

	private void showTitleLayer(Animation animation) {
		if ((mTitleLayer != null) && (mTitleLayer.getVisibility() != View.VISIBLE)) {
			if (animation != null) {
				mTitleLayer.startAnimation(animation);
			}
			mTitleLayer.setVisibility(View.VISIBLE);
		}
	}

	private void hideTitleLayer(Animation animation) {
		if ((mTitleLayer != null) && (mTitleLayer.getVisibility() != View.GONE)) {
			if (animation != null) {
				mTitleLayer.startAnimation(animation);
			}
			mTitleLayer.setVisibility(View.GONE);
		}
	}

	public void hideContentsLayer(Animation animation) {
		if ((mContentsPanel != null) && (mContentsPanel.getVisibility() != View.GONE)) {
			if (animation != null) {
				mContentsPanel.setAnimation(animation);
			}
			mContentsPanel.setVisibility(View.GONE);
		}
	}

	/**
	 * Keeps the contents panel hidden, whatever animation is passed in.
	 */
	public void showContentsField(Animation animation) {
		hideContentsLayer(null);	
	}

	public void showImageExtraActionPannel(Animation animation) {
		if ((mImageExtraActionPannel != null) && (mImageExtraActionPannel.getVisibility() != View.VISIBLE)) {
			if (animation != null) {
				mImageExtraActionPannel.startAnimation(animation);
			}
			mImageExtraActionPannel.setVisibility(View.VISIBLE);
		}
		// The sender name and date are refreshed on every show, so they follow the current image.
		refreshImageExtraPannel();
	}

	public void hideImageExtraActionPannel(Animation animation) {
		if ((mImageExtraActionPannel != null) && (mImageExtraActionPannel.getVisibility() != View.GONE)) {
			if (animation != null) {
				mImageExtraActionPannel.startAnimation(animation);
			}
			mImageExtraActionPannel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Saves only when the message has a non-empty local URI, and passes the local file path to
	 * MediaManager.
	 */
	private void performSaveToGalleryButtonClickAction() {
		AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
		if (message != null) {
			if (!ValidationUtils.isEmpty(message.getAttachLocalUri())) {
				MediaManager.saveToGallery(this, message.getAttachLocalPath(), false);
			}
		}
	}
	
	/**
	 * Saves with a null password. The password-checked path in onActivityResult supplies one
	 * instead.
	 */
	private void performSaveToCloudButtonClickAction() {
		AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
		if (message != null) {
			MediaManager.saveToCloud(this, message.getSeq(), null, false);
		}
	}
	
	/**
	 * Opens the recipient picker for the current message with the FORWARD_MEDIA request code.
	 */
	private void performForwardToFriendButtonClickAction() {
		AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
		if (message != null) {
			PickRecipientsActivity.invokeActivityToForwardMedia(this, message, C.ActivityRequest.FORWARD_MEDIA);
		}
	}
	
	/**
	 * Looks up the conversation by the message's gid. If it exists with a non-empty gid, a copy of
	 * the message is forwarded into that same conversation and the talk screen is opened on it.
	 */
	private void performForwardToCurrentRoom() {
		AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
		
		AirTopic topic = mTopicDao.selectByGid(message.getGid());
		
		if (topic != null && !ValidationUtils.isEmpty(topic.getGid())) {			
			AirMessage resendMessage = new AirMessage(message);
			WasManager.getInstance().forwardMessage(topic.getGid(), resendMessage, true);
			TalkActivity.invokeActivity(this, topic.getGid(), topic.getGpkKey(),true);
		}
	}
	
	/**
	 * Text-like types share their content as plain text. File types need the local file to exist,
	 * and get a MIME type per attach type; PC files use getMimeType. No intent built means an
	 * error toast. A failure to start the chooser target shows an unsupported-type toast.
	 */
	private void performShareMessage(AirMessage message) {
		Intent shareIntent = null;

		switch (message.getAttachType()) {
		case AirMessage.ATTACH_TYPE_TEXT:
		case AirMessage.ATTACH_TYPE_LOCATION:
		case AirMessage.ATTACH_TYPE_CHANNEL:
		case AirMessage.ATTACH_TYPE_CLOB:
		case AirMessage.ATTACH_TYPE_CHANNEL_EXT:
			shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message.getContent());
			break;
		default:
			// Without a local file, shareIntent stays null and the error toast is shown.
			if (!message.isExistLocalFile()) {
				break;
			}
			switch (message.getAttachType()) {
			case AirMessage.ATTACH_TYPE_IMAGE:
			case AirMessage.ATTACH_TYPE_PC_IMAGE:
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("image/*");
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
				break;
			case AirMessage.ATTACH_TYPE_VIDEO:
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("video/*");
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
				break;
			case AirMessage.ATTACH_TYPE_AUDIO:
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("audio/*");
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
				break;
			case AirMessage.ATTACH_TYPE_VCARD:
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setType("text/x-vcard");
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
				break;
			case AirMessage.ATTACH_TYPE_PC:
				shareIntent = new Intent(android.content.Intent.ACTION_SEND);
				shareIntent.setDataAndType(Uri.parse(message.getAttachLocalUri()), getMimeType(message));
				shareIntent.putExtra(android.content.Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
				break;
			}
			break;
		}
		
		if (shareIntent != null) {
			try {
				shareIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mActivity.startActivity(shareIntent);
			} catch (Exception e) {
				AirToastManager.showToastMessageCustom(R.string.error_toast_unsupported_media_type, Toast.LENGTH_SHORT);
			}
		} else {
			AirToastManager.showToastMessageCustom(R.string.error_share_message, Toast.LENGTH_SHORT);
		}
	}

	/**
	 * Prefers the MIME type stored with the message. Otherwise it is derived from the local URI's
	 * extension; for example "report.PDF" becomes "pdf", which MimeTypeMap maps to
	 * "application/pdf". It returns null when neither source gives a type.
	 */
	public String getMimeType(AirMessage message){

		String type = message.getPcFileMimeType();

		if (type == null) {
			String extension = MimeTypeMap.getFileExtensionFromUrl(message.getAttachLocalUri()).toLowerCase();
			if (!ValidationUtils.isEmpty(extension)) {
				extension = extension.toLowerCase();
				MimeTypeMap mime = MimeTypeMap.getSingleton();
				type = mime.getMimeTypeFromExtension(extension);
			}
		}

		return type;

	}
	
	/**
	 * A new receiver is created on each onStart. It covers both the transfer-finished and the
	 * gallery-refresh actions.
	 */
	private void registerRefreshGalleryBroadcastReceiver() {
		IntentFilter intentFilter = new IntentFilter("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
		intentFilter.addAction("net.daum.air.REFRESH_IMAGE_GALLERY");

		mRefreshGalleryBroadcastReceiver = new RefreshGalleryBroadcastReceiver();
		registerReceiver(mRefreshGalleryBroadcastReceiver, intentFilter);
	}

	private void unregisterRefreshGalleryBroadcastReceiver() {
		unregisterReceiver(mRefreshGalleryBroadcastReceiver);
	}
	
	/**
	 * Stores whether the save actions are allowed. It is set by the adapter for the current
	 * position and by the gallery refresh broadcast.
	 */
	public void setSaveMediaButtonEnable(boolean bSet) {
		isSaveEnabled = bSet;
	}
	
	/**
	 * A sender found among the user's people gives "name" and " / time". Otherwise the name is
	 * blank and the time is shown without the leading separator.
	 */
	private void setImageExtraPannel(AirMessage message) {
		AirUser sentByUser = AirUserManager.getInstance().getMyPeople(message.getSenderPkKey());
		if (sentByUser != null) {
			mImageSentByName.setText(sentByUser.getName());
			mImageSentByDate.setText(" / " + DateTimeUtils.displayTime(getApplicationContext(), message.getSendAt()));
		} else {
			mImageSentByName.setText("");
			mImageSentByDate.setText(DateTimeUtils.displayTime(getApplicationContext(), message.getSendAt()));
		}
	}
	
	/**
	 * Takes the gallery mode as its only parameter. doInBackground builds mMediaMessages and
	 * mPosition off the UI thread; onPostExecute either builds the screen or finishes the
	 * activity.
	 */
	private class ImageGalleryLoadTask extends AsyncTask<Integer, Void, Boolean> {
		private ArrayList<AirMessage> mMediaMessages;
		private int mPosition;

		@Override
		protected Boolean doInBackground(Integer... params) {
			// Only history mode starts from the intent position. The single-image first pass keeps
			// whatever value is here, and doPostInitialize then resets it to 0.
			mPosition = getIntent().getIntExtra("GALLERY_CURRENT_IMAGE_POSITION", 0);
			boolean result = false;
			switch (params[0]) {
			case GALLERY_MODE_HISTORY:
				HistoryCategory category = getIntent().getParcelableExtra("HISTORY_CATEGORY");
				ArrayList<AirMessage> mediaMessages = HistoryManager.getInstance().getItemList(category);
				
				mMediaMessages = new ArrayList<AirMessage>();
				long time = DateTimeUtils.getServerMediaFileDeleteBaseTime();;

				// Remaps the requested unfiltered index into the filtered list. When i reaches it,
				// mPosition becomes the count kept so far. Example: with 5 items, items 1 and 2
				// dropped and index 3 requested, one item is kept before i=3, so mPosition is 1,
				// the new index of item 3; if item 3 itself is dropped, 1 points at the next kept
				// item.
				int requestedPosition = mPosition;
				int size = mediaMessages.size();
				for (int i = 0; i < size; i++) {
					AirMessage mediaMessage = mediaMessages.get(i);
					if (i == requestedPosition) {
						mPosition = mMediaMessages.size();
					}
					long sendAt = Long.parseLong(mediaMessage.getSendAt());
					// skip old images that exist neither locally nor on the server
					if (ValidationUtils.isEmpty(mediaMessage.getAttachLocalUri()) && sendAt < time) {
						continue;
					}
					
					// The entry matching the passed message is replaced by it, and mPosition moves
					// to it, overriding the remapped index.
					if ((mediaMessage.getSeq() != null) && mediaMessage.getSeq().equals(ImageGalleryActivity.this.mMessage.getSeq())) {
						mMediaMessages.add(ImageGalleryActivity.this.mMessage);
						mPosition = mMediaMessages.size() - 1;
					} else {
						mMediaMessages.add(mediaMessage);
					}
				}
				// Clamps when the requested item and everything after it were dropped. Example: 4
				// items kept and a remapped value of 4 becomes 3. With nothing kept this gives -1,
				// but the result is false anyway.
				mPosition = Math.min(mPosition, mMediaMessages.size() - 1);
				if (mMediaMessages == null || mMediaMessages.size() <= 0) {
					result = false;
				} else {
					// When any items were dropped, a toast explains why. It is posted to the UI
					// thread because this runs in the background, and it is skipped if the
					// activity is finishing.
					if (mMediaMessages.size() < mediaMessages.size()) {
						ImageGalleryActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (!ImageGalleryActivity.this.isFinishing()) {
									AirToastManager.showToastMessageCustom(R.string.toast_do_not_show_old_image, Toast.LENGTH_SHORT);
								}
							}
						});
					}	
					result = true;
				}
				break;
			// A one-item list of the passed message; this fails only when no message was passed.
			case GALLERY_MODE_SINGLE_IMAGE:
				AirMessage singleMessage = ImageGalleryActivity.this.mMessage;
				if (singleMessage != null) {
					mMediaMessages = new ArrayList<AirMessage>();
					mMediaMessages.add(singleMessage);
					result = true;
				} else {
					result = false;
				}
				break;
			// Loads all image messages in the passed message's conversation and sorts them with
			// TalkComparator. It then applies the same age filter as history mode and starts at
			// position 0 unless the passed message is found.
			case GALLERY_MODE_MULTI_IMAGE:
				AirMessage message = ImageGalleryActivity.this.mMessage;
				if (message != null) {
					ArrayList<AirMessage> messages = AirMessageDao.getInstance().getImageMessages(message.getGid());
					TalkComparator c = new TalkComparator();
					Collections.sort(messages, c);
					
					mMediaMessages = new ArrayList<AirMessage>();

					long deleteBaseTime = DateTimeUtils.getServerMediaFileDeleteBaseTime();;

					mPosition = 0;
					int messageCount = messages.size();
					for (int i = 0; i < messageCount; i++) {
						AirMessage mediaMessage = messages.get(i);
						long sendAt = Long.parseLong(mediaMessage.getSendAt());
						if (ValidationUtils.isEmpty(mediaMessage.getAttachLocalUri()) && sendAt < deleteBaseTime) {
							continue;
						}
						
						if ((mediaMessage.getSeq() != null) && mediaMessage.getSeq().equals(message.getSeq())) {
							// without a server seq, the passed message only matches when the client seq is the same
							if (message.getSeq() <= 0 && !(message.getClientSeq().equals(mediaMessage.getClientSeq()))) {
								mMediaMessages.add(mediaMessage);
							} else {
								// The caller's copy replaces the stored row, and the gallery opens
								// on it.
								mMediaMessages.add(message);
								mPosition = mMediaMessages.size() - 1;
							}
						} else {
							mMediaMessages.add(mediaMessage);
						}
					}
					if (mMediaMessages != null && mMediaMessages.size() > 0) {
						result = true;
					} else {
						result = false;
					}
				} else {
					result = false;
				}
				break;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Nothing is done after the activity starts finishing. A failed load, for example a
			// history list that filters down to nothing, closes the gallery.
			if (!ImageGalleryActivity.this.isFinishing()) {
				if (result) {
					doPostInitialize(mMediaMessages, mPosition);
				} else {
					finish();
				}
			}

		}
	}

	/**
	 * For a finished transfer with no FILE_PATH_URI, the progress for the matching transfer key is
	 * hidden, with true passed when RESULT_CODE is 11; with a URI, the current view is refreshed
	 * for that key. For a gallery refresh, save is re-enabled only for a local file with a
	 * non-negative seq, the sender panel and HUD are refreshed, and the image is then either
	 * reported as unsupported or cleared of its unchecked mark and its view rebuilt.
	 */
	private class RefreshGalleryBroadcastReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive before doPostInitialize has created the gallery are ignored.
			if (intent != null && mImageGallery != null) {
				if (intent.getAction().equals("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED")) {
					String filePathUri = intent.getStringExtra("FILE_PATH_URI");
					if (ValidationUtils.isEmpty(filePathUri)) {
						mImageGallery.hideProgressInCurrentViewIfNeeded(intent.getStringExtra("MEDIA_TRANSFER_KEY"),
								((intent.getIntExtra("RESULT_CODE", -1) == 11) ? true : false));
					} else {
						mImageGallery.refreshCurrentViewIfNeeded(intent.getStringExtra("MEDIA_TRANSFER_KEY"));
					}
				} else if (intent.getAction().equals("net.daum.air.REFRESH_IMAGE_GALLERY")) {
					AirMessage message = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
					if (message != null) {
						if (!ValidationUtils.isEmpty(message.getAttachLocalUri())) {
							if (message.getSeq() < 0) {
								setSaveMediaButtonEnable(false);
							} else {
								setSaveMediaButtonEnable(true);
							}
						} else {
							setSaveMediaButtonEnable(false);
						}
					setImageExtraPannel(message);
					showHudLayer(null);

					if (mImageGalleryAdapter.isUnsupportedImage(message.getMediaDownloadKey())) {
						AirToastManager.showToastMessageCustom(R.string.error_toast_damaged_or_unsuporoted_media_type, Toast.LENGTH_SHORT);
					} else if (mImageGalleryAdapter.isUncheckedImage(message.getMediaDownloadKey())){
						mImageGalleryAdapter.setUncheckedImage(message.getMediaDownloadKey(), false);
						mImageGallery.recycleView(mImageGallery.getCurrentViewNumber(), mImageGallery.getCurrentPosition());
					}
					}
				} 
			}
		}
	}
	/**
	 * Wraps the message list, using an empty list for null. getItem returns null outside
	 * 0..size-1, which is why the callers above check for null.
	 */
	public final class ImageGalleryAdapter extends BaseImageGalleryAdapter {
		private ArrayList<AirMessage> mImageMessages;

		public ImageGalleryAdapter(ArrayList<AirMessage> ImageMessages) {
			if (ImageMessages != null) {
				mImageMessages = ImageMessages;
			} else {
				mImageMessages = new ArrayList<AirMessage>();
			}
		}

		public int getCount() {
			return mImageMessages.size();
		}

		public AirMessage getItem(int position) {
			if (position >= 0 && position < mImageMessages.size())
				return mImageMessages.get(position);
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses the panel or creates one, then shows the thumbnail at once before the full image
		 * loads. Only a message with a media key starts a load; one without a local file also sets
		 * bDownloadStart. The last loadAndSetImage argument is false only for the current
		 * position. Save is enabled for the current position only when the local file already
		 * exists.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ImageGalleryIndividualPanel(ImageGalleryActivity.this);
			}

			AirMessage message = getItem(position);

			final GalleryImageView imageView = ((ImageGalleryIndividualPanel) convertView).getImageView();
			imageView.setImage(WasMediaManager.getInstance().getThumbnail(message));

			boolean setEnabled = false;
			if (message != null && !ValidationUtils.isEmpty(message.getMediaKey())) {
				if (message.isExistLocalFile()) {
					setEnabled = true;
				} else {
					bDownloadStart = true;
				}
				 
				(((ImageGalleryIndividualPanel) convertView)).setMoveProgressBar();
				// recycle될 때 자신의 imageKey를 가지고 있는 view만 업데이트 하기 위함.
				imageView.setTag(message.getMediaKey());
				
				WasMediaManager.getInstance().loadAndSetImage(
						getWindowManager().getDefaultDisplay(), message, (ImageGalleryIndividualPanel) convertView, (position == mImageGallery.getCurrentPosition()) ? false : true);
			}
			if (position == mImageGallery.getCurrentPosition()) {
				setSaveMediaButtonEnable(setEnabled);
			}
			
			return convertView;
		}
		
		/**
		 * Gives a blank panel, with its image cleared and progress hidden. The "invalid" tag keeps
		 * it from matching any media key used by getView.
		 */
		public View getInvalidView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new ImageGalleryIndividualPanel(ImageGalleryActivity.this);
			}
			
			GalleryImageView imageView = ((ImageGalleryIndividualPanel) convertView).getImageView();
			if (imageView != null) {
				imageView.setTag("invalid");
				imageView.setImage(null);
			}
			(((ImageGalleryIndividualPanel) convertView)).hideProgressBar();

			return convertView;
		}
	}
}
