/*
 * Shows one received secret message full screen for a countdown and hides it when the time runs
 * out. showSecret must run first: it stores the activity and message, pins the activity's
 * orientation, marks the message as being viewed and draws either the caption or the photo. The
 * message's own timer calls back onTick and onFinish. onTick redraws the remaining seconds and
 * switches to the warning look below half time. onFinish marks the message viewed and refreshes
 * the talk list; for photos, a broadcast receiver reloads the image once its transfer finishes,
 * and hideSecret undoes the receiver, viewing flag and orientation.
 */
package net.daum.android.air.activity.talk.ui.secret;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.Surface;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirReceivedSecretMessage;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.repository.dao.AirMessageDao;

public class SecretView extends RelativeLayout {
	private LinearLayout mBottomPanel;
	private TextView mTimerView;
	private FrameLayout mAnimationFrame;
	private ImageView mImage;
	private RelativeLayout mTextArea;
	private TextView mTextView;
	private ImageView mImageDummy;
	
	private ProgressBar mProgressBar;
	private TalkActivity mTalkActivity;
	private AirReceivedSecretMessage mReceivedSecretMessage;
	
	/**
	 * True once the warning drawable and color are applied, so repeated ticks below half time
	 * don't reapply them; setStartState clears it.
	 */
	private boolean mIsAlreadyWarning;
	
	private RefreshImageBroadcastReceiver mRefreshGalleryBroadcastReceiver;
	/**
	 * -1 equals ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED; showSecret replaces it with the
	 * activity's orientation, and hideSecret hands that value back.
	 */
	private int mRequestedOrientation = -1; 
	/**
	 * Runs when the image loader reports a bitmap, so for photo messages the timer and slide
	 * animation start at that point, not when showSecret returns.
	 */
	private WasMediaManager.StartViewCallback mStartViewCallback = new WasMediaManager.StartViewCallback() {
		@Override
		public void onStartView(Bitmap image) {
			setImageViewScaleType(image);
			startShowImageCount();
		}
	};
	
	public SecretView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}

	public void initialize() {
		mImage = (ImageView) findViewById(R.id.secret_image);
		mTextArea = (RelativeLayout) findViewById(R.id.secret_text_area);
		mTextView = (TextView) findViewById(R.id.secret_text);
		// In the layout editor the caption stays visible for preview; at runtime it stays hidden
		// until showText.
		if (!isInEditMode()) {
			mTextView.setVisibility(View.GONE);
		}
		mBottomPanel = (LinearLayout) findViewById(R.id.bottomPanel);
		mTimerView = (TextView) findViewById(R.id.timer);
		mTimerView.setVisibility(View.GONE);
		mAnimationFrame = (FrameLayout) findViewById(R.id.secret_anim_area);
		mImageDummy = (ImageView) findViewById(R.id.secret_dummy);
		mProgressBar = (ProgressBar) findViewById(R.id.secret_view_progress_bar);
		// handleOrientation returns early before these lookups, so this call is the first one that
		// takes effect.
		handleOrientation(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
	}
	
	private void hideViews() {
		mImage.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.GONE);
		mBottomPanel.setVisibility(View.GONE);
		mTimerView.setVisibility(View.GONE);
		mTextArea.setVisibility(View.GONE);
		mTextView.setVisibility(View.GONE);
		mImageDummy.setVisibility(View.GONE);
	}
	
	private void setImageViewScaleType(Bitmap image) {
		if(image != null){
			mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
	}
	
	private void startAnimation() {
		// Fraction of the full time still left. For example, 6 of 10 s gives 0.6, so the frame
		// starts shifted up by 60% of its own height and slides back to 0 over 6000 ms
		// (displayTime seconds expressed in milliseconds).
		float startPos = (1.0f * mReceivedSecretMessage.getDisplayTime())/mReceivedSecretMessage.getDisplayFullTime();
		Animation anim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, 
                Animation.RELATIVE_TO_SELF, 0.0f, 
                Animation.RELATIVE_TO_SELF, -startPos,
                Animation.RELATIVE_TO_SELF, 0.0f);
		anim.setDuration(1000*mReceivedSecretMessage.getDisplayTime());
		mAnimationFrame.startAnimation(anim);
	}
	
	private void showText() {
		// Text messages start counting at once, since there is nothing to load.
		mReceivedSecretMessage.startTimer(this);
		
		String message = mReceivedSecretMessage.getCaptionText();
		// The image view is reused as a plain white backdrop behind the caption.
		mImage.setImageBitmap(null);
		mImage.setBackgroundResource(android.R.color.white);		
		mImage.setVisibility(View.VISIBLE);
		
		mTextArea.setVisibility(View.VISIBLE);		
		mTextView.setText(message);
		mTextView.setVisibility(View.VISIBLE);
		
		mBottomPanel.setVisibility(View.VISIBLE);
		mTimerView.setText(Integer.toString(mReceivedSecretMessage.getDisplayTime()));
		mTimerView.setVisibility(View.VISIBLE);
		
		startAnimation();
		mImageDummy.setVisibility(View.VISIBLE);
	}

	public void handleOrientation(boolean isLandscape) {
		// These stay null until initialize has found the views.
		if (mTextArea == null || mTimerView == null) return;
		
		if (isLandscape) {
			// Only the text area's top margin changes, keeping its other margins; the caption gets
			// all four margins from the dimens and the timer only its bottom margin (the same in
			// the portrait branch).
			RelativeLayout.LayoutParams textBGLayoutParams = (RelativeLayout.LayoutParams) mTextArea.getLayoutParams();
			textBGLayoutParams.setMargins(
					textBGLayoutParams.leftMargin, 
					getResources().getDimensionPixelOffset(R.dimen.secret_text_img_background_margin_top_landscape), 
					textBGLayoutParams.rightMargin, 
					textBGLayoutParams.bottomMargin);
			mTextArea.setLayoutParams(textBGLayoutParams);
			mTextArea.setBackgroundResource(R.drawable.secret_img_view_talkbox_land);
			
			RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
			textLayoutParams.setMargins(
					getResources().getDimensionPixelOffset(R.dimen.secret_text_text_margin_left_landscape), 
					getResources().getDimensionPixelOffset(R.dimen.secret_text_text_margin_top_landscape), 
					getResources().getDimensionPixelOffset(R.dimen.secret_text_text_margin_right_landscape), 
					getResources().getDimensionPixelOffset(R.dimen.secret_text_text_margin_bottom_landscape));
			mTextView.setLayoutParams(textLayoutParams);
			
			LinearLayout.LayoutParams timerLayoutParams = (LinearLayout.LayoutParams) mTimerView.getLayoutParams();
			timerLayoutParams.setMargins(
					timerLayoutParams.leftMargin, 
					timerLayoutParams.topMargin, 
					timerLayoutParams.rightMargin, 					
					getResources().getDimensionPixelOffset(R.dimen.secret_view_img_timer_margin_bottom_landscape));
			mTimerView.setLayoutParams(timerLayoutParams);
		} else {
			RelativeLayout.LayoutParams textBGLayoutParams = (RelativeLayout.LayoutParams) mTextArea.getLayoutParams();
			textBGLayoutParams.setMargins(
					textBGLayoutParams.leftMargin, 
					getResources().getDimensionPixelOffset(R.dimen.secret_text_img_background_margin_top_portrait), 
					textBGLayoutParams.rightMargin, 
					textBGLayoutParams.bottomMargin);
			mTextArea.setLayoutParams(textBGLayoutParams);
			mTextArea.setBackgroundResource(R.drawable.secret_img_view_talkbox);
			
			RelativeLayout.LayoutParams textLayoutParams = (RelativeLayout.LayoutParams) mTextView.getLayoutParams();
			textLayoutParams.setMargins(
					getResources().getDimensionPixelOffset(R.dimen.secret_text_text_margin_left_portrait), 
					getResources().getDimensionPixelOffset(R.dimen.secret_text_text_margin_top_portrait), 
					getResources().getDimensionPixelOffset(R.dimen.secret_text_text_margin_right_portrait), 
					getResources().getDimensionPixelOffset(R.dimen.secret_text_text_margin_bottom_portrait));
			mTextView.setLayoutParams(textLayoutParams);
			
			LinearLayout.LayoutParams timerLayoutParams = (LinearLayout.LayoutParams) mTimerView.getLayoutParams();
			timerLayoutParams.setMargins(
					timerLayoutParams.leftMargin, 
					timerLayoutParams.topMargin, 
					timerLayoutParams.rightMargin, 					
					getResources().getDimensionPixelOffset(R.dimen.secret_view_img_timer_margin_bottom_portrait));
			mTimerView.setLayoutParams(timerLayoutParams);				
		}
	}
	
	private void startShowImageCount() {
		mReceivedSecretMessage.startTimer(this);
		hideProgressBar();
		startAnimation();
	}
	
	private void attachImage() {
		mImage.setBackgroundResource(android.R.color.black);		
		// The photo key is stored as the tag so RefreshImageBroadcastReceiver can tell whether a
		// finished transfer belongs to the image on screen.
		mImage.setTag(mReceivedSecretMessage.getPhotoKey());
		mImage.setImageDrawable(null);
		boolean isExistFile = WasMediaManager.getInstance().loadAndSetImage(
				mTalkActivity.getWindowManager().getDefaultDisplay(), 
				mReceivedSecretMessage.getPhotoKey(), 
				mImage,
				true,
				true,
				mStartViewCallback);
		
		// When loadAndSetImage reports no local file, a spinner shows and the start look is reset
		// until the transfer broadcast reloads the image.
		if (!isExistFile) {
			showProgressBar();
			setStartState();
		}
	}
	
	private void showImage() {
		attachImage();
		
		mImage.setVisibility(View.VISIBLE);
		
		mBottomPanel.setVisibility(View.VISIBLE);
		mTimerView.setText(Integer.toString(mReceivedSecretMessage.getDisplayTime()));
		mTimerView.setVisibility(View.VISIBLE);
		
		mImageDummy.setVisibility(View.VISIBLE);
	}
	
	private void setStartState(){
		mIsAlreadyWarning = false;
		if (mImageDummy != null && mTimerView != null) {
			mImageDummy.setImageResource(R.drawable.secret_img_jack01);
			mTimerView.setTextColor(getResources().getColor(R.color.secret_view_img_timer_text_start));
		}
	}
	
	private void setWarningState(){
		// The null checks cover calls before initialize, and the flag makes the switch happen once
		// per warning phase.
		if (mImageDummy != null && mTimerView != null && !mIsAlreadyWarning) {
			mImageDummy.setImageResource(R.drawable.secret_img_jack02);
			mTimerView.setTextColor(getResources().getColor(R.color.secret_view_img_timer_text_warning));
			mIsAlreadyWarning = true;
		}	
	}
	
	public void hideSecret() {
		// Does nothing if no message was ever shown, which also keeps
		// unregisterRefreshGalleryBroadcastReceiver from dereferencing a null message.
		if(mReceivedSecretMessage != null) {
			hideViews();
			unregisterRefreshGalleryBroadcastReceiver();
			mReceivedSecretMessage.setBeingViewed(false);
			setVisibility(View.GONE);
			mTalkActivity.setRequestedOrientation(mRequestedOrientation);
		}
	}
	
	/**
	 * Runs for any message whose timer ends, shown or not; only the one being viewed closes the
	 * secret view.
	 */
	public void onFinish(AirReceivedSecretMessage m) {
		if (m.isBeingViewed()) {			
			mTalkActivity.getUI().hideSecretMessage();
		}
		
		m.tick(0);
		m.stopTimer();
		m.markViewed();
		// The row is read back by the message id, so the list refresh gets the stored row for this
		// message.
		AirMessage noti = AirMessageDao.getInstance().selectBySeq(null, m.getId());	
		// In selected-sender mode the mode list is refreshed too, before the main list.
		if (mTalkActivity.getMode() == TalkActivity.MODE_SHOW_ONLY_SELECTED_SENDER) {
			mTalkActivity.getUI().refreshModeListView(noti);
		}
		mTalkActivity.getUI().refreshListView(noti);
	}
	
	public void onTick(long millisUntilFinished, final AirReceivedSecretMessage m) {
		// Seconds are rounded up and only the first character of the decimal text is kept, with 10
		// handled separately. For example, 4300 ms gives ceil(4.3) = 5.0, then "5.0", then "5".
		Double s = Math.ceil(millisUntilFinished / 1000.0);			
		final String tickString = (s.doubleValue() == 10) ? "10" : ("" + Double.toString(s).charAt(0));
		// Saving the remaining time lets showSecret redraw the countdown through onTick when the
		// message is reopened while its timer runs.
		m.setTimestamp(millisUntilFinished);
		m.tick(Integer.parseInt(tickString));
		if (m.isBeingViewed()) {
			mTimerView.setText(tickString);
		}
		
		// The look switches only for the message on screen. For example, 4 of 10 s gives 0.4,
		// below 0.5, so the warning look is set, while 6 of 10 keeps the start look.
		float progress = (float)(m.getDisplayTime())/m.getDisplayFullTime();
		if(m == mReceivedSecretMessage) {
			if( (progress < 0.5f) ){
				setWarningState();
			} else {
				setStartState();
			}
		}
		// When the display reaches 2, a posted runnable shows 1 a second later on its own; new
		// Handler() binds to the calling thread's looper, so onTick must run on a looper thread.
		if (tickString.equals("2")) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					if (m.isBeingViewed()) {
						mTimerView.setText("1");
					}
					m.tick(1);
				}
			}, 1000);
		}
	}

	/**
	 * Returns true only when a non-null message was shown.
	 */
	public boolean showSecret(TalkActivity talkActivity, AirReceivedSecretMessage receivedSecretMessage) {
		boolean isShowSecretMessage = false; 
		if (receivedSecretMessage != null) {	
			performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
			mTalkActivity = talkActivity;
			
			mRequestedOrientation = mTalkActivity.getRequestedOrientation(); // 원래 orientation 저장
			// Display.getRotation needs API 8 and the reverse orientation constants API 9; below
			// that, the orientation is left as it is.
			if (AirDeviceManager.getInstance().getSDKVersion() > 8) {
				// Pins the activity to its current rotation for as long as the secret is shown.
				switch (mTalkActivity.getWindowManager().getDefaultDisplay().getRotation()) {
				case Surface.ROTATION_0:
					mTalkActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
					break;
					
				case Surface.ROTATION_90:
					mTalkActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
					break;
					
				case Surface.ROTATION_180:
					mTalkActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
					break;
					
				case Surface.ROTATION_270:
					mTalkActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
					break;
				}
			}
			
			mReceivedSecretMessage = receivedSecretMessage;
			mReceivedSecretMessage.setBeingViewed(true);
			registerRefreshGalleryBroadcastReceiver();
			// A message reopened while its timer still runs gets its timer text and look redrawn
			// at once from the saved remaining time.
			if (mReceivedSecretMessage.isTimerRunning()) {
				onTick(mReceivedSecretMessage.getTimestamp(), mReceivedSecretMessage);
			}			
			
			if (mReceivedSecretMessage.isText()) {
				showText();
			} else {
				showImage();
			}
			isShowSecretMessage = true;
		}
		
		return isShowSecretMessage;
	}
	
	public void hideProgressBar(){
		if(mProgressBar != null){
			mProgressBar.setVisibility(View.GONE);
		}
	}
	public void showProgressBar(){
		if(mProgressBar != null){
			mProgressBar.setVisibility(View.VISIBLE);
		}
	}
	
	private void registerRefreshGalleryBroadcastReceiver(){
		// Registered only for photo messages and only once, since the null check on the receiver
		// field blocks a second registration.
		if( mReceivedSecretMessage.isImage() && mTalkActivity != null && mRefreshGalleryBroadcastReceiver == null ){
			IntentFilter refreshGalleryIntentFilter = new IntentFilter("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
			mRefreshGalleryBroadcastReceiver = new RefreshImageBroadcastReceiver();
			mTalkActivity.registerReceiver(mRefreshGalleryBroadcastReceiver, refreshGalleryIntentFilter);
		}
	}
	
	private void unregisterRefreshGalleryBroadcastReceiver(){	
		if( mReceivedSecretMessage.isImage() && mTalkActivity != null && mRefreshGalleryBroadcastReceiver != null ){
			mTalkActivity.unregisterReceiver(mRefreshGalleryBroadcastReceiver);
			mRefreshGalleryBroadcastReceiver = null;
		}
	}
	
	private class RefreshImageBroadcastReceiver extends BroadcastReceiver{
		
		@Override
		public void onReceive(Context context, Intent intent) {
			if( intent == null || mImage == null ) return;
			
			if( intent.getAction().equals("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED") ){				
				String fileUri = intent.getStringExtra("FILE_PATH_URI");
			
				// Broadcasts without a file path are ignored; one whose transfer key equals the
				// displayed photo key reloads the image, which then starts the countdown through
				// mStartViewCallback.
				if( ValidationUtils.isEmpty(fileUri) ) return;
				
				String photoUri = intent.getStringExtra("MEDIA_TRANSFER_KEY");				
				Object tagObject = mImage.getTag();
				
				if( tagObject instanceof String ){
					String mediaKey = (String) tagObject;
					
					if( ValidationUtils.isSame(mediaKey, photoUri) ){
						WasMediaManager.getInstance().loadAndSetImage(mTalkActivity.getWindowManager().getDefaultDisplay(), mediaKey, mImage, true, true, mStartViewCallback);
					}
				}
			}
		}
	}
}
