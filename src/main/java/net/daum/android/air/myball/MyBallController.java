/*
 * Shows a floating notification bubble, drawn as system-alert windows over other apps. showMyBall
 * reads the sender, message, gid and notification type from an intent, creates or refreshes the
 * bubble, and briefly shows a message balloon beside it. Touches on the bubble drag it and show a
 * drop target at the bottom of the screen. On release the bubble either stops MyBallService (when
 * dropped on the target) or snaps to the nearer side edge through posted steps, and its position
 * is saved to preferences. Full-screen changes from FullScreenDetector hide the bubble or time it
 * out, and delayed work runs on the application's main handler until onDestroy removes every
 * window.
 */
package net.daum.android.air.myball;

import android.app.Instrumentation;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.random_chat.AirRandomChatDao;
import net.daum.android.air.activity.random_chat.AirRandomChatUser;
import net.daum.android.air.activity.random_chat.RandomChatActivity;
import net.daum.android.air.activity.random_chat.RandomChatMatchResultPopup;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.view.CustomFontTextView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirNotificationManager.NotificationType;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.myball.FullScreenDetector.OnFullScreenListener;

/**
 * Serves as the touch listener of the bubble window and as the FullScreenDetector callback, so
 * drag input and full-screen events both update the same fields below.
 */
public class MyBallController implements OnTouchListener, OnFullScreenListener {

	private static final boolean TR_LOG = false;
	
	private static final String TAG = MyBallController.class.getSimpleName();
	
	private static final String FILTER = "mypeople";
	
	/**
	 * Delay in ms before each drag position is applied; each ACTION_MOVE posts its window update
	 * this long after the event.
	 */
	private static final int VIEW_MOVING_INTERVAL_TIME = 30;

	/**
	 * Spacing in ms between snap-animation steps: step i runs at 10*(i+1) ms and the final snapped
	 * position at 110 ms.
	 */
	private static final int VIEW_UP_INTERVAL_TIME = 10;
	
	/**
	 * Number of intermediate x steps that actionUp posts between the release point and the screen
	 * edge.
	 */
	private static final int VIEW_UP_MOVING_COUNT = 10;
	
	/**
	 * Time in ms the balloon stays up after its entry animation, and also how long the bubble
	 * stays before hiding in full-screen mode.
	 */
	private static final int MESSAGE_VISIBLE_TIME = 2000;
	
	/**
	 * Sender names longer than this are cut to this many characters plus "...".
	 */
	private static final int SENDER_MAX_LENGTH = 14;
	
	/**
	 * Message text, after emoticon conversion, is cut to this many characters plus "...".
	 */
	private static final int MESSAGE_MAX_LENGTH = 15;
	
	/**
	 * Delay in ms before the guide's delayed task shows the real message and removes the guide's
	 * drop target.
	 */
	private static final int GUIDE_VISIBLE_TIME = 3000;
	
	/**
	 * Distance in raw pixels the finger must move on either axis before a drag shows the drop
	 * target.
	 */
	private static final int TOUCH_THRESHOLD = 5;
	
	/**
	 * Static, so it is shared by all instances. onDestroy sets it and showMyBall clears it, and
	 * while it is set setRemoveViewVisiblity will not show the drop target.
	 */
	private static boolean mIsFinishing = false;
	
	/**
	 * Window position at ACTION_DOWN; the raw finger movement is added to it to get the dragged
	 * position.
	 */
	private int mInitialX = 0;
	private int mInitialY = 0;
	
	/**
	 * Raw screen coordinates of the finger at ACTION_DOWN.
	 */
	private float mInitialTouchX;
	private float mInitialTouchY;
	
	/**
	 * Snapped bubble position. After updatePosition, x is 0 or mDisplayWidth - mFrameWidth, and y
	 * lies in [0, mDisplayHeight - mFrameHeight].
	 */
	private int mPositionX = 0;
	private int mPositionY = 0;

	/**
	 * Which edge the bubble is on; it picks the frame drawable, the badge gravity and the side the
	 * balloon opens on.
	 */
	private boolean mIsLeftMode = true;
	/**
	 * Switched on when notifications come from more than one sender. No code here sets it back to
	 * false, so it stays on for this controller's life.
	 */
	private boolean mIsMultipleMode = false;
	
	/**
	 * Screen size in pixels; the height has the status bar subtracted.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;
	
	private String mMessage;
	private String mSender;
	
	/**
	 * Gid and type of the latest notification, read by the tap handler to choose what to open.
	 */
	private NotificationType mCurrentType;
	private String mCurrentGid;
	
	/**
	 * Hides the balloon; it is created once together with the balloon window and reposted each
	 * time a message shows.
	 */
	private Runnable mMessageRunnable;

	/**
	 * Hides the bubble after a delay while in full-screen mode; it is created lazily the first
	 * time that happens.
	 */
	private Runnable mMyBallRunnable;

	private Handler mHandler;
	private Context mContext;
	private WindowManager mWindowManager;
	
	/**
	 * Drop-target window at the bottom of the screen, inflated once and added or removed as drags
	 * start and end.
	 */
	private View mRemoveView;
	private ViewGroup mMyBall;

	private Animation mMessageAnimationIn;
	
	private ViewGroup mMessageView;
	private GestureDetector mGestureScanner;
	private GestureDetector mMessageGestureScanner;

	
	private AirPreferenceManager mPreferenceManager;
	private AirNotificationManager mNotificationManager;
	private AirEmoticonManager mEmoticionManager;
	
	/**
	 * Bubble frame size from resources, used for clamping the position and sizing the balloon.
	 */
	private int mFrameWidth;
	private int mFrameHeight;
	private ViewGroup mGuideView;
	
	private FullScreenDetector mFullScreenDetector;
	/**
	 * True while mMyBallRunnable is pending, so that entering full screen during the countdown
	 * does not hide the bubble early.
	 */
	private boolean mIsPostRunnable;
	
	/**
	 * True while the drop target was added by setRemoveViewVisiblity and not yet removed by it.
	 */
	private boolean mIsVisibleRemoveView;
	/**
	 * Screen rectangles reused by isMyBallInRemoveView so each move event does not allocate new
	 * ones.
	 */
	private Rect mRemoveRect;
	private Rect mMyBallRect;
	
	
	/**
	 * The display and frame sizes must be known before updatePosition runs, because it clamps the
	 * saved position with them. No window is created here; the first showMyBall call does that.
	 */
	public MyBallController(Context context) {
		//resource
		mContext = context;
		
		mGestureScanner = new GestureDetector(mContext,new MyBallGestureListener(true));
		
		//window manager setting
		mWindowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
		
		//handler setting
		mHandler = AirApplication.getInstance().getMainHandler();
		
		// Passes this object as the listener, so onFullScreenChanged receives the mode switches.
		mFullScreenDetector = new FullScreenDetector(context, mWindowManager, this);
		
		mNotificationManager = AirNotificationManager.getInstance();
		mEmoticionManager = AirEmoticonManager.getInstance();
		
		Resources resource = mContext.getResources();
		mFrameWidth = resource.getDimensionPixelSize(R.dimen.myball_width);
		mFrameHeight = resource.getDimensionPixelSize(R.dimen.myball_height);
		initializeDisplaySize(resource);
		
		mPreferenceManager = AirPreferenceManager.getInstance();
		// Restores the last saved position through the same snapping rules. Example: a saved x of
		// 900 on a 1080-wide display is greater than 540, so the bubble starts in right mode.
		updatePosition(mPreferenceManager.getMyBallLastPositionX(), mPreferenceManager.getMyBallLastPositionY());
	}
	
	//디스플레이 설정 초기화
	private void initializeDisplaySize(Resources resource) {
		DisplayMetrics displayMetrics = resource.getDisplayMetrics();
		int resourceId = resource.getIdentifier("status_bar_height", "dimen", "android");
		mDisplayWidth = displayMetrics.widthPixels;
		int statusbarHeight = ((resourceId > 0) ? resource.getDimensionPixelSize(resourceId) : 0);
		mDisplayHeight = displayMetrics.heightPixels - statusbarHeight;
	}
	
	//인텐트의 알림 정보로 마이볼을 노출시킨다.
	public void showMyBall(Intent intent) {
		if (intent != null) {
			mSender = intent.getStringExtra("notificationSender");
			mMessage = intent.getStringExtra("notificationMessage");
			// Can only turn the mode on, so a later single-sender intent does not clear it.
			if (!mIsMultipleMode) {
				mIsMultipleMode = intent.getBooleanExtra("notificationMulitpleSender", false);
			}
			
			showMyBallView(intent.getStringExtra("gid"),
					(NotificationType)intent.getSerializableExtra("notificationType"));
			
			if (mPreferenceManager.getShowMyBallGuide()
					&& ValidationUtils.isVersionUpdated("4.3.0", AirLaunchManager.getInstance().getOldVersion())) {
				showMyBallGuide();
			} else if (mMessage != null){
				ImageView removeImage = null;
				if (mRemoveView != null) {
					removeImage = (ImageView) mRemoveView.findViewById(R.id.myball_remove_image);
				}
				
				// An animation still attached to the drop-target image keeps the balloon from
				// showing.
				boolean isAnimating = (removeImage != null && removeImage.getAnimation() != null);
				PowerManager powerManager = (PowerManager) mContext.getSystemService(Context.POWER_SERVICE);
				
				if (!isAnimating && powerManager.isScreenOn() && !ValidationUtils.isEmpty(mMessage)) {
					showMessageView(mMessage, mSender);
				}
			}
			// Clearing the static flag lets the drop target appear again after an earlier
			// onDestroy.
			mIsFinishing = false;
		}
	}

	/**
	 * Copies the snapped position into the bubble window; mMyBall must already exist.
	 */
	private void resetMyBallPosition() {
		LayoutParams layoutParams = (LayoutParams) mMyBall.getLayoutParams();
		layoutParams.x = mPositionX;
		layoutParams.y = mPositionY;
		updateView(mMyBall, layoutParams);
	}
	
	//마이볼을 노출시킨다.
	private void showMyBallView(String gid, NotificationType type) {
		initializeMyBall(gid, type);
		
		if (mMyBall.getVisibility() == View.GONE) {
			resetMyBallPosition();
			
			mMyBall.setVisibility(View.VISIBLE);
		}
		
		if (mMyBallRunnable != null) {
			mHandler.removeCallbacks(mMyBallRunnable);
			mIsPostRunnable = false;
		}
		
		if (mFullScreenDetector.isFullScreenMode()) {
			if (mMyBallRunnable == null) {
				mMyBallRunnable = new Runnable() {
					@Override
					public void run() {
						if (mMyBall != null) {
							mMyBall.setVisibility(View.GONE);
							mIsPostRunnable = false;
							// Also removes the drop target, so a drag in progress loses its target
							// when the bubble hides.
							setRemoveViewVisiblity(false);
						}
					}
				};
			}
			
			mIsPostRunnable = true;
			mHandler.postDelayed(mMyBallRunnable, MESSAGE_VISIBLE_TIME);
		}
	}
	
	//마이볼의 라스트 메시지 뷰를 노출시킨다.
	private void showMessageView(String message, String sender) {
		if (mMessageView == null) {
			LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMessageView = (ViewGroup) inflater.inflate(R.layout.myball_message, null);
			
	    	TextView messageTextView = (TextView) mMessageView.findViewById(R.id.myball_message);
	    	// Caps the text width to the space left beside the bubble.
	    	messageTextView.setMaxWidth(mDisplayWidth - mFrameWidth);
			
			LayoutParams messageLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_SYSTEM_ALERT,
					LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT); 
			messageLayout.gravity = Gravity.LEFT | Gravity.TOP;
			
			addView(mMessageView, messageLayout);
			// Passing false makes a long press on the balloon do nothing, while a tap still opens
			// the chat.
			mMessageGestureScanner = new GestureDetector(mContext,new MyBallGestureListener(false));
			mMessageView.setOnTouchListener(new OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return mMessageGestureScanner.onTouchEvent(event);
				}
			});
			
			mMessageRunnable = new Runnable() {
				@Override
				public void run() {
					if (mMessageView != null) {
						mMessageView.setVisibility(View.GONE);
					}
				}
			};
			
			mMessageAnimationIn = AnimationUtils.loadAnimation(mContext, R.anim.myball_message_animation_in);
		} else {
			// Cancels the earlier hide so the MESSAGE_VISIBLE_TIME timer restarts at the end of
			// this call.
			mHandler.removeCallbacks(mMessageRunnable);
		}
		
		int width = 0;
		
		TextView messageTextView = (TextView) mMessageView.findViewById(R.id.myball_message);
		if (ValidationUtils.isEmpty(sender)) {
			messageTextView.setText(message);
		} else {
			String senderName = sender;
			
			if ( senderName.length() > SENDER_MAX_LENGTH) {
				// Example: a 20-character name keeps its first 14 characters and "..." is added.
				senderName = String.format("%s%s", senderName.substring(0, SENDER_MAX_LENGTH),"...");
			}
			
			Spanned styleName = Html.fromHtml("<b>"+senderName+"</b><br>");
			messageTextView.setText(styleName);
			if (!mIsLeftMode) {
				// MeasureSpec 0 means UNSPECIFIED, so the measured width is the natural width of
				// the name line alone.
				messageTextView.measure(0, 0);
				width = messageTextView.getMeasuredWidth();
			}
			CharSequence textWithEmoticon = mEmoticionManager.getTextWithEmoticon(message,true);
			if (textWithEmoticon.length() > MESSAGE_MAX_LENGTH) {
				messageTextView.append(textWithEmoticon.subSequence(0, MESSAGE_MAX_LENGTH));
				messageTextView.append("...");
			} else {
				messageTextView.append(textWithEmoticon);
			}
		}
		LayoutParams messageLayoutParams = (LayoutParams) mMessageView.getLayoutParams();
		
		if (mIsLeftMode) {
			messageLayoutParams.x = mFrameWidth;
		} else {
			messageTextView.measure(0, 0);
			int measuredWidth = messageTextView.getMeasuredWidth();
			// In right mode the balloon must end at the bubble's left edge, so it uses the wider
			// of the name-only and full-text widths. Example: name 200, full text 180, mPositionX
			// 930 gives x 730.
			if (measuredWidth > width) {
				width = measuredWidth;
			}
			
			messageLayoutParams.x = mPositionX - width;
		}

		// The entry animation plays only when the balloon was hidden, so a new message while it is
		// visible just replaces the text.
		if (mMessageView.getVisibility() == View.GONE) {
			messageTextView.startAnimation(mMessageAnimationIn);
			mMessageView.setVisibility(View.VISIBLE);
		}
		
		messageLayoutParams.y = mPositionY + (int) mContext.getResources().getDimension(R.dimen.myball_message_marginTop);
		
		updateView(mMessageView, messageLayoutParams);
		// The hide time includes the entry animation, so the text is fully visible for
		// MESSAGE_VISIBLE_TIME.
		mHandler.postDelayed(mMessageRunnable, MESSAGE_VISIBLE_TIME + mMessageAnimationIn.getDuration());
	}

	//마이볼을 초기화한다.
	private void initializeMyBall(String gid, NotificationType type) {
		if (mMyBall == null) {
			LayoutInflater layoutInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mMyBall = (ViewGroup)layoutInflater.inflate(R.layout.myball_main_content, null);
			
			updateMessageBadge();
			
			mMyBall.setOnTouchListener(this);
			
			LayoutParams ballLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_SYSTEM_ALERT,
					LayoutParams.FLAG_LAYOUT_NO_LIMITS | LayoutParams.FLAG_FULLSCREEN | LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			
			ballLayout.gravity = Gravity.LEFT | Gravity.TOP;
			ballLayout.x = mPositionX;
			ballLayout.y = mPositionY;
			
			addView(mMyBall, ballLayout);
			
			if (!mIsLeftMode) {
				updateUIPosition();
			
				CustomFontTextView badge = (CustomFontTextView)mMyBall.findViewById(R.id.myball_badge);
				FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) badge.getLayoutParams();
				// Inside this branch mIsLeftMode is false, so the badge goes to LEFT, the side
				// that faces the screen center.
				layoutParams.gravity = mIsLeftMode ? Gravity.RIGHT : Gravity.LEFT;
				mMyBall.updateViewLayout(badge, layoutParams);
			}
		}
		
		mMyBall.setLayoutAnimation(AnimationUtils.loadLayoutAnimation(mContext, R.anim.myball_layout_animation));
		
		ImageView profile = (ImageView)mMyBall.findViewById(R.id.myball_profile);
		
	    // A change from one non-null gid to another turns on multiple mode and redraws the frame.
	    // Example: A then B turns it on, while the first gid after null only redraws if the intent
	    // already set multiple mode.
	    if (gid != null && !gid.equals(mCurrentGid)) {
	    	if (mCurrentGid != null && !mIsMultipleMode) {
	    		mIsMultipleMode = true;
	    		updateUIPosition();
	    	} else if (mCurrentGid == null && mIsMultipleMode){
	    		updateUIPosition();
	    	}
	    	
	    	try {
				// The sender's own profile image is used only when the app is not password-locked
				// and preview is enabled; otherwise the default thumbnail is used.
				if (!mPreferenceManager.getPasswordLocked() && mPreferenceManager.getReceivePreview()) {
					mNotificationManager.initializeProfileImage(mContext, gid, profile, type);
				} else {
					profile.setImageResource(R.drawable.theme_friendtab_default_thumbnail_icon);
			     }
				profile.getDrawable().setDither(true);
			} catch (NullPointerException e) {
				profile.setImageResource(R.drawable.theme_friendtab_default_thumbnail_icon);
			}
	    }
	    mCurrentGid = gid;
	    mCurrentType = type;
	}

	//마이볼의 UI 정보를 업데이트 한다.
	private void updateUIPosition() {
		Resources resources = mContext.getResources();
		ImageView profile = (ImageView)mMyBall.findViewById(R.id.myball_profile);
		ViewGroup.LayoutParams lp = profile.getLayoutParams();
		if (!(lp instanceof ViewGroup.MarginLayoutParams)) {
			lp = new ViewGroup.MarginLayoutParams(profile.getLayoutParams());
		}
		
		ImageView frame = (ImageView) mMyBall.findViewById(R.id.myball_frame);
	    
		if (mIsMultipleMode) {
			((ViewGroup.MarginLayoutParams) lp).topMargin = (int)resources.getDimension(R.dimen.myball_marginTop_multiple);
			if (mIsLeftMode) {
				frame.setBackgroundResource(R.drawable.myball_img_frame_multiple);
				((ViewGroup.MarginLayoutParams) lp).leftMargin = (int)resources.getDimension(R.dimen.myball_marginLeft_multiple);
			} else {
				frame.setBackgroundResource(R.drawable.myball_img_frame_r_multiple);
				((ViewGroup.MarginLayoutParams) lp).leftMargin = (int)resources.getDimension(R.dimen.myball_marginLeft_multiple_r);
			}
		} else {
			((ViewGroup.MarginLayoutParams) lp).topMargin = (int)resources.getDimension(R.dimen.myball_marginTop);
			if (mIsLeftMode) {
				frame.setBackgroundResource(R.drawable.myball_img_frame);
				((ViewGroup.MarginLayoutParams) lp).leftMargin = (int)resources.getDimension(R.dimen.myball_marginLeft);
			} else {
				frame.setBackgroundResource(R.drawable.myball_img_frame_r);
				((ViewGroup.MarginLayoutParams) lp).leftMargin = (int)resources.getDimension(R.dimen.myball_marginLeft_r);
			}
		}
		profile.setLayoutParams(lp);
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
			{
				LayoutParams params = (LayoutParams) v.getLayoutParams();
				mInitialX = params.x;
				mInitialY = params.y;
				
				mInitialTouchX = event.getRawX();
				mInitialTouchY = event.getRawY();
				
				// Syncs the stored position with the window's actual position at the start of each
				// touch.
				mPositionX = mInitialX;
				mPositionY = mInitialY;
			}
			break;
			
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			{
				if (isMyBallInRemoveView()) {
					 mContext.stopService(new Intent(mContext, MyBallService.class));
				} else {
					// Release position = start window position + raw finger movement. Example:
					// window (0,300), down at (40,340), up at (600,800) gives (560,760).
					actionUp(mInitialX + (int) (event.getRawX() - mInitialTouchX), mInitialY + (int) (event.getRawY() - mInitialTouchY));
				}
				
				// Runs after both outcomes, so the drop target never stays up after a release.
				setRemoveViewVisiblity(false);
			}
			break;
			
			case MotionEvent.ACTION_MOVE:
			{
				final float rawX = event.getRawX();
				final float rawY = event.getRawY();
				
				if (!mIsVisibleRemoveView) {
					if(Math.abs(rawX - mInitialTouchX) > TOUCH_THRESHOLD
							|| Math.abs(rawY - mInitialTouchY) > TOUCH_THRESHOLD) {
						setRemoveViewVisiblity(true);
					}
				} else {
					ImageView removeImage = (ImageView) mRemoveView.findViewById(R.id.myball_remove_image);
					boolean ballInRemoveView = isMyBallInRemoveView();
					// Swaps to the pressed image while the bubble overlaps the target, as feedback
					// that releasing here will close it.
					removeImage.setImageResource(ballInRemoveView ? R.drawable.myball_btn_close_press : R.drawable.myball_btn_close_normal);
				}

				updateViewLayout(mInitialX + (int) (rawX - mInitialTouchX), mInitialY + (int) (rawY - mInitialTouchY), VIEW_MOVING_INTERVAL_TIME);
			}
			break;
		}
		return mGestureScanner.onTouchEvent(event);
	}
	
	/**
	 * The target is shown only if it is not already up, the controller is not finishing, the
	 * bubble is visible and isBaseActivityInMyPeople is false. It is hidden only if this method
	 * added it.
	 */
	private void setRemoveViewVisiblity(boolean visible) {
		if (visible) {
			if (!mIsVisibleRemoveView && !mIsFinishing && 
				mMyBall.getVisibility()==View.VISIBLE && !AirActivityManager.getInstance().isBaseActivityInMyPeople()) {				
				initializeRemoveVIew();
				
				mIsVisibleRemoveView = true;
			}
		} else {
			if (mRemoveView != null && mIsVisibleRemoveView) {
				removeView(mRemoveView);
				mIsVisibleRemoveView = false;
			}
		}
	}
	
	//position을 설정한다.
	private void updatePosition(int rawX, int rawY) {
		if (mDisplayWidth / 2 < rawX) {
			mPositionX = mDisplayWidth - mFrameWidth;
			mIsLeftMode = false;
		} else {
			mPositionX = 0;
			mIsLeftMode = true;
		}
		
		if (mFrameHeight + rawY > mDisplayHeight) {
			mPositionY = mDisplayHeight - mFrameHeight;
		} else if (rawY<0){
			mPositionY = 0;
		} else {
			mPositionY = rawY;
		}
	}
	
	//터치 업 액션을 적용한다.
	private void actionUp(int rawX, int rawY) {
		LayoutParams layoutParams = (LayoutParams) mMyBall.getLayoutParams();

		updatePosition(rawX, rawY);
		
		updateUIPosition();
		
		layoutParams.x = mPositionX;
		layoutParams.y = mPositionY;
		
		//update badge position.
		CustomFontTextView badge = (CustomFontTextView)mMyBall.findViewById(R.id.myball_badge);
		if (badge.getVisibility() == View.VISIBLE) {
			FrameLayout.LayoutParams badgeLayoutParams = (FrameLayout.LayoutParams) badge.getLayoutParams();
			badgeLayoutParams.gravity = mIsLeftMode ? Gravity.RIGHT : Gravity.LEFT;
			mMyBall.updateViewLayout(badge, badgeLayoutParams);
		}

		int interval = 0;
		if (mIsLeftMode) {
			// Example: left mode with rawX 300 gives interval -30, so the steps run 270, 240, ...
			// down to 0.
			interval = -(rawX / VIEW_UP_MOVING_COUNT);
		} else {
			// Example: right mode with rawX 800 on a 1080 display gives interval 28, so the steps
			// pass 828 ... 1080, and the final post lands on 930 (with a 150 frame).
			interval = ((mDisplayWidth - rawX) / VIEW_UP_MOVING_COUNT);
		}
		
		int tempX = rawX;
		for (int i=0; i<VIEW_UP_MOVING_COUNT; i++) {
			tempX += interval;
			updateViewLayout(tempX, mPositionY, VIEW_UP_INTERVAL_TIME * (i+1));
		}
		updateViewLayout(layoutParams.x, layoutParams.y, VIEW_UP_INTERVAL_TIME * (VIEW_UP_MOVING_COUNT+1));
		
		mPreferenceManager.setMyBallLastPositionX(mPositionX);
		mPreferenceManager.setMyBallLastPositionY(mPositionY);
	}

	/**
	 * Compares the on-screen rectangles of the target image and the bubble; it returns false
	 * whenever the target is not up.
	 */
	private boolean isMyBallInRemoveView() {
		if (mIsVisibleRemoveView && mRemoveView != null) {
			int[] location = new int[2];
			
			ImageView removeImage = (ImageView) mRemoveView.findViewById(R.id.myball_remove_image);
			removeImage.getLocationOnScreen(location);

			if (mRemoveRect == null) {
				mRemoveRect = new Rect(
					location[0],
					location[1],
					location[0] + removeImage.getWidth(),
					location[1] + removeImage.getHeight());
			} else {
				mRemoveRect.set(
					location[0],
					location[1],
					location[0] + removeImage.getWidth(),
					location[1] + removeImage.getHeight());
			}
			
			mMyBall.getLocationOnScreen(location);
			
			if (mMyBallRect == null) {
				mMyBallRect = new Rect(
					location[0],
					location[1],
					location[0] + mMyBall.getWidth(),
					location[1] + mMyBall.getHeight());
			} else {
				mMyBallRect.set(
					location[0],
					location[1],
					location[0] + mMyBall.getWidth(),
					location[1] + mMyBall.getHeight());
			}
			
			// Rect.intersect also shrinks mRemoveRect to the overlap when it returns true. Both
			// rectangles are recomputed on every call, so no later call relies on their old
			// values.
			return mRemoveRect.intersect(mMyBallRect);
		} else {
			return false;
		}
	}
	
	//GestureListener
	private class MyBallGestureListener implements OnGestureListener {
		
		private boolean mIsMyballMode = true;
		
		public MyBallGestureListener(boolean isMyballMode) {
			mIsMyballMode  = isMyballMode;
		}
		
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
			// On the bubble, a long press shows the drop target even without moving past
			// TOUCH_THRESHOLD.
			if (mIsMyballMode) {
				setRemoveViewVisiblity(true);
			}
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
			
		}
		
		/**
		 * A MESSAGE notification opens the talk screen for mCurrentGid. Any other type stops the
		 * service and, if a random-chat user exists for the gid, starts MainActivity carrying the
		 * chat activity, which in turn carries the match-result popup. If no user is found,
		 * nothing opens.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			//start chatting activity
			removeView(mRemoveView);
			
			if (mCurrentType == NotificationType.MESSAGE) {
				startTalkActivity();
			} else {
				 mContext.stopService(new Intent(mContext, MyBallService.class));
				AirRandomChatDao chatDao = AirRandomChatDao.getInstance();
				
				AirRandomChatUser mSelectedUser = chatDao.selectRandomChatUserByPkKey(mCurrentGid);
				
				if (mSelectedUser != null) {
					Intent intent = new Intent();
					intent.setClass(mContext, MainActivity.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.putExtra("main_launch_type", 2);
					intent.putExtra("start_screen", 4);
					
					//match result popup
					Intent smsIntent = new Intent();
					smsIntent.setClass(mContext, RandomChatMatchResultPopup.class);
					smsIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					smsIntent.putExtra("userInfo", mSelectedUser);
					
					//chatting window
					Intent chatIntent = new Intent();
					chatIntent.setClass(mContext, RandomChatActivity.class);
					chatIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					chatIntent.putExtra("nextIntent", smsIntent);
					
					intent.putExtra("nextIntent", chatIntent);
					AirApplication.getInstance().startActivity(intent);
				}
			}
			return false;
		}

	}
	
	/**
	 * Stops the service before starting TalkActivity. FLAG_ACTIVITY_NEW_TASK is required when the
	 * context is not an Activity.
	 */
	private void startTalkActivity() {
		// launch TalkActivity
		mContext.stopService(new Intent(mContext, MyBallService.class));
		Intent intent = new Intent();
		TalkActivity.setIntent(intent, mContext, mCurrentGid, null, false, null);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("main_launch_type", 2);
		mContext.startActivity(intent);
	}
	
	//뷰의 이동을 적용한다. (time은 대기ms)
	private void updateViewLayout(final int x, final int y, int time) {
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (mMyBall != null) {
					LayoutParams layoutParams = (LayoutParams) mMyBall.getLayoutParams();
					layoutParams.x = x;
					layoutParams.y = y;
					
					try {
						mWindowManager.updateViewLayout(mMyBall, layoutParams);
					} catch (IllegalArgumentException e) {
						
					}
				}
			}
		}, time);
	}
	
	/**
	 * Null views are skipped and any failure is swallowed, so removing a view that was never
	 * added, or was already removed, has no effect.
	 */
	private void removeView(View view) {
		try {
			if (view != null) {
				mWindowManager.removeView(view);
			}
		} catch (Throwable e){
			
		}
	}
	

	/**
	 * Like removeView, this ignores null and any failure from the window manager.
	 */
	private void updateView(View view, ViewGroup.LayoutParams layoutParams) {
		try {
			if (view != null) {
				mWindowManager.updateViewLayout(view, layoutParams);
			}
		} catch (Throwable e){
			
		}
	}
	
	/**
	 * Failures when adding, such as a missing overlay permission or a view already added, are
	 * swallowed, and the view then stays off screen.
	 */
	private void addView(View view, ViewGroup.LayoutParams layoutParams) {
		try {
			if (view != null) {
				mWindowManager.addView(view, layoutParams);
			}
		} catch (Throwable e){
			
		}
	}
	
	/**
	 * The view is inflated once. If its image still has an animation, this only clears it and does
	 * not add the window again; otherwise the shadow is stretched to the screen width and the
	 * window is added at the bottom.
	 */
	private void initializeRemoveVIew() {
		if (mRemoveView == null) {
			LayoutInflater remoteInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			mRemoveView = (ViewGroup)remoteInflater.inflate(R.layout.myball_remove, null);
		}
		
		ImageView removeImage = (ImageView) mRemoveView.findViewById(R.id.myball_remove_image);
		
		if (removeImage.getAnimation() != null) {
			removeImage.clearAnimation();
		} else {
			ViewGroup removeShadow = (ViewGroup) mRemoveView.findViewById(R.id.myball_remove_shadow);
			removeShadow.getLayoutParams().width = mDisplayWidth;
			
			LayoutParams removeLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
					LayoutParams.TYPE_SYSTEM_ALERT,
					LayoutParams.FLAG_NOT_FOCUSABLE,
					PixelFormat.TRANSLUCENT);
			removeLayout.gravity = Gravity.BOTTOM;
			
			addView(mRemoveView, removeLayout);
		}
	}
	
	/**
	 * Recomputes the screen size and the balloon width. A drag in progress is ended by injecting
	 * ACTION_CANCEL, which onTouch handles like a release; otherwise the bubble snaps again
	 * against the new width.
	 */
	public void onConfigurationChanged() {
		initializeDisplaySize(mContext.getResources());
		
		if (mMessageView != null) {
			TextView messageTextView = (TextView) mMessageView.findViewById(R.id.myball_message);
			if (messageTextView != null) {
				messageTextView.setMaxWidth(mDisplayWidth - mFrameWidth);
			}
		}
		
		if (mMyBall != null) {
			if (mIsVisibleRemoveView) {
				final LayoutParams layoutParams = (LayoutParams) mMyBall.getLayoutParams();
				
                // Instrumentation.sendPointerSync must not run on the main thread, so the event is
                // sent from a new thread.
                Thread t = new Thread(new Runnable() {
                    public void run() { 
    				    try {
    				        Instrumentation inst = new Instrumentation();
    				        long now = SystemClock.uptimeMillis();
    				        
    				        MotionEvent event = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 
    				        		layoutParams.x, layoutParams.y, 0);
    				        inst.sendPointerSync(event);
    				    } catch(SecurityException e) {
    				    	mHandler.post(new Runnable() {
    				    		@Override
    				    		public void run() {
    				    			removeView(mRemoveView);
    				    			actionUp(layoutParams.x, layoutParams.y);
    				    		}
    				    	});
    				    }
                    }}); 
                t.start();
			} else {
				LayoutParams layoutParams = (LayoutParams) mMyBall.getLayoutParams();
				actionUp(layoutParams.x, layoutParams.y);
			}
		}
	}
	
	/**
	 * Reads the unread count from preferences. A count above 0 shows the badge and updates the app
	 * icon badge; in full-screen mode the bubble keeps its current state (VISIBLE or GONE), and
	 * otherwise it becomes visible. A count of 0 or less hides both the badge and the bubble.
	 */
	public void updateMessageBadge() {
		if (mMyBall != null) {
			int count = mPreferenceManager.getMessageBadgeCount();
			
			CustomFontTextView badge = (CustomFontTextView)mMyBall.findViewById(R.id.myball_badge);
			
			if (count > 0) {
				badge.setVisibility(View.VISIBLE);
				badge.setText(Integer.toString(count));
				mNotificationManager.updateAppIconBadgeCount(count);
				
				if (mFullScreenDetector.isFullScreenMode()) {
					mMyBall.setVisibility((mMyBall.getVisibility() == View.VISIBLE) ? View.VISIBLE : View.GONE);
				} else {
					mMyBall.setVisibility(View.VISIBLE);
				}
			} else {
				badge.setVisibility(View.GONE);
				mMyBall.setVisibility(View.GONE);
			}
			
		}
	}
	
	/**
	 * Removes every window, cancels both hide runnables and detaches the detector. The static flag
	 * then blocks the drop target until showMyBall runs again.
	 */
	public void onDestroy() {
		removeView(mRemoveView);
		
		mHandler.removeCallbacks(mMessageRunnable);
		mHandler.removeCallbacks(mMyBallRunnable);
		
		mFullScreenDetector.destory(mWindowManager);
		
		removeView(mMyBall);
		removeView(mMessageView);
		
		removeView(mGuideView);
		
		mIsFinishing = true;
	}

	@Override
	public void onFullScreenChanged(boolean isFullScreenMode) {
		if (!isFullScreenMode && mMyBallRunnable != null) {
			mHandler.removeCallbacks(mMyBallRunnable);
			mIsPostRunnable = false;
		}
		
		if (mMyBall != null) {
			if (isFullScreenMode && !mIsPostRunnable) {
				mMyBall.setVisibility(View.GONE);
			} else if (mPreferenceManager.getMessageBadgeCount() > 0) {
				resetMyBallPosition();
				mMyBall.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Runs at most once, because the preference is cleared here. The drop target is shown as a
	 * hint together with the guide window and a guide balloon. After GUIDE_VISIBLE_TIME the real
	 * message replaces the guide text, and the target is removed unless a drag has taken it over.
	 */
	private void showMyBallGuide() {
		initializeRemoveVIew();
		// The window added here does not set mIsVisibleRemoveView, which is why the delayed task
		// can tell the guide's target from a drag's target.
		mRemoveView.setVisibility(View.VISIBLE);
	
		mPreferenceManager.setShowMyBallGuide(false);
		
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!ValidationUtils.isEmpty(mMessage)) {
					showMessageView(mMessage, mSender);
				}
				
				if (!mIsVisibleRemoveView) {
					removeView(mRemoveView);
				}
			}
		}, GUIDE_VISIBLE_TIME);
		
		showGuideMessageView();
		
		showMessageView(mContext.getString(R.string.myball_guide_msg), null);
	}

	/**
	 * Inflates a new guide window on each call. Any touch on it removes it and consumes the event.
	 */
	private void showGuideMessageView() {
		LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mGuideView = (ViewGroup) inflater.inflate(R.layout.myball_guide_message, null);
		
		LayoutParams layoutParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				LayoutParams.TYPE_SYSTEM_ALERT,
				LayoutParams.FLAG_NOT_FOCUSABLE,
				PixelFormat.TRANSLUCENT); 
		layoutParams.gravity = Gravity.BOTTOM;
		
		addView(mGuideView, layoutParams);
		
		mGuideView.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				removeView(mGuideView);
				return true;
			}
		});
	}

}
