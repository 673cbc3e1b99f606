/*
 * A sliding attachment panel with three tabs and a pull-down handle that lets the user drag it
 * between a minimum height and full height. Each tab button shows one panel, which is inflated
 * from a ViewStub the first time it is chosen. Touches on the handle feed a VelocityTracker. On
 * release, performFling picks a velocity and acceleration, and mSlidingHandler then runs one
 * MSG_ANIMATE frame about every 16 ms, moving the height with constant acceleration until it snaps
 * to full height (expanded) or minimum height (collapsed). show selects a tab and plays a slide-in
 * animation; dismiss saves the current tab, resets the height and notifies the listener.
 */
package net.daum.android.air.activity.talk.ui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.StickerTabActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkBroadcastActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.actionstat.ActionStatManager;

public final class TalkContentAttachMenuPopup extends FrameLayout implements View.OnClickListener {
	private static final String TAG = TalkContentAttachMenuPopup.class.getSimpleName();

	private static final boolean TR_LOG = false;

	private static final String FILTER = "mypeople";

	public enum InvokeType {
		FROM_TALK_ACTIVITY, FROM_TALK_BROADCAST_ACTIVITY
	}

	private static final int MSG_ANIMATE = 1000;

	/**
	 * Limits in dp per second, or dp per second squared for acceleration; the constructors scale
	 * each by screen density into the pixel fields below.
	 */
	private static final float MAXIMUM_MAJOR_VELOCITY = 200.0f; // 200dp/s
	private static final float MAXIMUM_MINOR_VELOCITY = 150.0f; // 150dp/s
	private static final float MAXIMUM_ACCELERATION = 2000.0f; // 2000dp/s^2
	private static final float MAXIMUM_TAP_VELOCITY = 100.0f; // 100dp/s
	/**
	 * Also scaled by density, so on a density-2 screen computeCurrentVelocity gets 2000 and
	 * reports pixels per two seconds.
	 */
	private static final int VELOCITY_UNITS = 1000;
	/**
	 * Integer division gives 16 ms per frame.
	 */
	private static final int ANIM_FRAME_DURATION = 1000 / 60;

	/**
	 * Sentinels for updateHeight, far below any real pixel height so they cannot clash with a
	 * dragged size.
	 */
	private static final int EXPANDED_CLOSE = -10000;
	private static final int EXPANDED_FULL_OPEN = -10001;

	private InvokeType mInvokedType = InvokeType.FROM_TALK_ACTIVITY;

	/**
	 * Filled lazily by setCurrentTab; index i holds the panel for mTabButtons[i].
	 */
	private TalkAttachPanel[] mAttachTabs;
	private View[] mTabButtons;
	/**
	 * Stays -1 until the first setCurrentTab call.
	 */
	private int mCurrentTab = -1;
	private PopupWindow.OnDismissListener mOnDismissListener;

	private View mContentView;
	private View mPullDownLayout;
	/**
	 * Finger y inside the handle at ACTION_DOWN, subtracted later so the height follows the finger
	 * without jumping.
	 */
	private int mTouchDelta;
	private int mMinHeight;

	private Activity mOwnerActivity;

	private final int mMaximumAcceleration;
	private final int mMaximumMajorVelocity;
	private final int mMaximumMinorVelocity;
	private final int mMaximumTapVelocity;

	private final int mVelocityUnits;

	private boolean mTracking = false;
	private boolean mExpanded;

	/**
	 * Animation state: mAnimY is the height in px, mAnimVel is in px/s and mAnimAccel is in px/s²;
	 * mAnimLastTime is the last integration time, and mCurAnimationTime is the uptime at which the
	 * next frame is due.
	 */
	private float mAnimY;
	private float mAnimAccel;
	private float mAnimVel;
	private VelocityTracker mVelocityTracker;
	private boolean mAnimating;
	private long mCurAnimationTime;
	private long mAnimLastTime;

	/**
	 * Each MSG_ANIMATE message runs one frame of the height animation.
	 */
	private Handler mSlidingHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_ANIMATE:
				doAnimation();
				break;
			}
		}
	};

	public TalkContentAttachMenuPopup(TalkActivity activity) {
		super(activity);

		this.mInvokedType = InvokeType.FROM_TALK_ACTIVITY;
		initialization(activity);

		float density = getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel, e.g. density 1.5 gives 150.5,
		// stored as 150.
		mMaximumTapVelocity = (int) (MAXIMUM_TAP_VELOCITY * density + 0.5f);
		mMaximumMinorVelocity = (int) (MAXIMUM_MINOR_VELOCITY * density + 0.5f);
		mMaximumMajorVelocity = (int) (MAXIMUM_MAJOR_VELOCITY * density + 0.5f);
		mMaximumAcceleration = (int) (MAXIMUM_ACCELERATION * density + 0.5f);
		mVelocityUnits = (int) (VELOCITY_UNITS * density + 0.5f);
	}

	public TalkContentAttachMenuPopup(TalkBroadcastActivity activity) {
		super(activity);

		this.mInvokedType = InvokeType.FROM_TALK_BROADCAST_ACTIVITY;
		initialization(activity);

		float density = getResources().getDisplayMetrics().density;
		mMaximumTapVelocity = (int) (MAXIMUM_TAP_VELOCITY * density + 0.5f);
		mMaximumMinorVelocity = (int) (MAXIMUM_MINOR_VELOCITY * density + 0.5f);
		mMaximumMajorVelocity = (int) (MAXIMUM_MAJOR_VELOCITY * density + 0.5f);
		mMaximumAcceleration = (int) (MAXIMUM_ACCELERATION * density + 0.5f);
		mVelocityUnits = (int) (VELOCITY_UNITS * density + 0.5f);
	}

	private void initialization(Activity activity) {
		this.mOwnerActivity = activity;
		// Minimum body height in px, e.g. about 538 on a density-2 screen after the int cast.
		mMinHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				269.33002f, activity.getResources().getDisplayMetrics());

		activity.getLayoutInflater().inflate(R.layout.talk_content_attach_menu_popup, this);

		mContentView = findViewById(R.id.body);
		// A clickable body consumes taps on its empty areas instead of passing them to views
		// beneath.
		mContentView.setClickable(true);
		initView();
		wireUpControls();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// While collapsed, switches the body between a fixed minimum height and MATCH_PARENT; e.g.
		// with a minimum of 538, 400 px available gives MATCH_PARENT, and if 1200 px becomes
		// available it returns to 538. While expanded, the layout is left alone.
		if (!mExpanded) {
			int s = View.MeasureSpec.getSize(heightMeasureSpec);
			ViewGroup.LayoutParams p = mContentView.getLayoutParams();
			if (p.height != ViewGroup.LayoutParams.MATCH_PARENT) {
				if (mMinHeight > s) {
					p.height = ViewGroup.LayoutParams.MATCH_PARENT;
					mContentView.setLayoutParams(p);
				}
			} else {
				if (mMinHeight < s) {
					p.height = mMinHeight;
					mContentView.setLayoutParams(p);
				}
			}
		}
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
	}

	private void initView() {
		View mTabHost = mContentView;
		mAttachTabs = new TalkAttachPanel[3];
		mTabButtons = new View[3];
		mTabButtons[0] = mTabHost.findViewById(R.id.stickerButton);
		mTabButtons[1] = mTabHost.findViewById(R.id.mystickerButton);
		mTabButtons[2] = mTabHost.findViewById(R.id.emoticonCharconButton);

		mTabHost.findViewById(R.id.download_button).setOnClickListener(this);
		mPullDownLayout = mTabHost.findViewById(R.id.pull_down_layout);
		mPullDownLayout.setOnTouchListener(new View.OnTouchListener() {

			public boolean onTouch(View v, MotionEvent event) {
				final int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					mTouchDelta = (int) event.getY();
					int max = v.getBottom();
					// A drag starting while collapsed is treated as opening.
					prepareTracking(max, !mExpanded);
					addTrackingMovement(event);
				} else if (mTracking) {
					addTrackingMovement(event);
					if (action == MotionEvent.ACTION_MOVE) {
						// Height to apply is the handle's bottom moved by the finger's travel,
						// e.g. bottom 540, delta 20 and finger at 70 give 590; updateHeight clamps
						// it.
						int newTop = v.getBottom() + (int) event.getY() - mTouchDelta;
						updateHeight(newTop);
					} else if (action == MotionEvent.ACTION_UP
							|| action == MotionEvent.ACTION_CANCEL) {
						int newTop = v.getBottom() + (int) event.getY() - mTouchDelta;

						mVelocityTracker.computeCurrentVelocity(mVelocityUnits);
						float yVel = mVelocityTracker.getYVelocity();
						boolean negative = yVel < 0;

						// Sideways speed is capped at the minor limit and combined with the
						// vertical speed, taking the vertical sign; e.g. at density 1, y -300 and
						// x 400 become x 150 and a result of about -335.
						float xVel = mVelocityTracker.getXVelocity();
						if (xVel < 0) {
							xVel = -xVel;
						}
						if (xVel > mMaximumMinorVelocity) {
							xVel = mMaximumMinorVelocity;
						}

						float vel = (float) Math.hypot(xVel, yVel);
						if (negative) {
							vel = -vel;
						}

						// A fast release, or one during an animation, flings with the measured
						// speed. A slow release inside the handle counts as a tap and forces a
						// toggle, passing the acceleration as the starting speed with always set.
						if (mAnimating || Math.abs(vel) >= mMaximumTapVelocity) {
							performFling(newTop, vel, false);
						} else {
							Rect rect = new Rect();
							v.getDrawingRect(rect);

							if (mExpanded) {
								if (rect.contains((int) event.getX(), (int) event.getY())) {
									performFling(newTop, -mMaximumAcceleration, true);
								} else {
									performFling(newTop, vel, false);
								}
							} else {
								if (rect.contains((int) event.getX(), (int) event.getY())) {
									performFling(newTop, mMaximumAcceleration, true);
								} else {
									performFling(newTop, vel, false);
								}
							}
						}
					}
				}

				// Consuming every event keeps MOVE and UP events coming to this listener.
				return true;
			}

			// Feeds a copy with screen coordinates, which stay fixed while the handle itself moves
			// as the panel resizes; the copy is recycled afterwards.
			private void addTrackingMovement(MotionEvent event) {
				MotionEvent ev = MotionEvent.obtain(event);
				ev.setLocation(event.getRawX(), event.getRawY());
				mVelocityTracker.addMovement(ev);
				ev.recycle();
			}
		});
	}

	private void wireUpControls() {
		for (View btn : mTabButtons) {
			btn.setOnClickListener(this);
		}
	}

	/**
	 * ViewStub.inflate removes the stub, so later lookups of stubId return null and the inflated
	 * panel is found by panelId.
	 */
	private TalkAttachPanel getAttachPanel(View parent, int stubId, int panelId) {
		ViewStub stub = (ViewStub) parent.findViewById(stubId);
		if (stub != null) {
			return (TalkAttachPanel) stub.inflate();
		} else {
			return (TalkAttachPanel) parent.findViewById(panelId);
		}
	}

	public Activity getOwnerActivity() {
		return mOwnerActivity;
	}

	public InvokeType getInvokedType() {
		return mInvokedType;
	}

	/**
	 * Selects one button and shows its panel, creating and initializing it once, then hides other
	 * panels already built. Any index other than 1 or 2 inflates the sticker panel; an index
	 * outside 0..2 selects no button and hides every panel, yet it is still stored.
	 */
	public void setCurrentTab(int switchTo) {
		int btcnt = mTabButtons.length;
		for (int i = 0; i < btcnt; i++) {
			mTabButtons[i].setSelected(i == switchTo);
			if (i == switchTo) {
				if (mAttachTabs[i] == null) {
					switch (switchTo) {
					case 1: // mysticker
						mAttachTabs[i] = getAttachPanel(mContentView, R.id.tab_mysticker_stub,
								R.id.tabMysticker);
						break;
					case 2:
						mAttachTabs[i] = getAttachPanel(mContentView,
								R.id.tab_emoticon_charcon_stub, R.id.tabCon);
						break;
					default: // 일반(0)
						mAttachTabs[i] = getAttachPanel(mContentView, R.id.tab_sticker_stub,
								R.id.tabSticker);
						break;
					}
					mAttachTabs[i].initialize(this);
				}
				mAttachTabs[i].setVisibility(View.VISIBLE);
			} else {
				if (mAttachTabs[i] != null) {
					mAttachTabs[i].setVisibility(View.GONE);
				}
			}
		}
		mCurrentTab = switchTo;
	}

	public void show(int menuType) {
		// Pending sticker downloads and removals are cancelled before the panel opens.
		AirStickerDownloadManager.getInstance().cancelDownload();
		AirStickerDownloadManager.getInstance().cancelRemove();
		setCurrentTab(menuType);
		onNewStatusUpdate();
		this.setVisibility(View.VISIBLE);
		this.startAnimation(AnimationUtils.loadAnimation(this.getContext(), R.anim.slide_down_in));
	}

	public void showMyStickerTab(String lastSentStickerPackId) {
		// show(1) makes sure mAttachTabs[1] exists, so the lookup below is non-null; the
		// instanceof check skips a panel of another type.
		show(1);
		TalkAttachPanel attachPanel = mAttachTabs[mCurrentTab];
		if(attachPanel instanceof TalkAttachMyStickerPanel) {
			((TalkAttachMyStickerPanel) attachPanel).showCurrentStickerPack(lastSentStickerPackId);
		}
	}

	public void dismiss() {
		// Saved before the reset so the next session can reopen the same tab.
		AirPreferenceManager.getInstance().setLastAttachType(mCurrentTab);
		// Shrinks to the minimum height, or MATCH_PARENT if that does not fit, so the next show
		// starts collapsed; performCollapse only clears the flags.
		updateHeight(EXPANDED_CLOSE);
		performCollapse();
		setVisibility(View.GONE);
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss();
		}
	}

	public void refreshMenu(int menuType) {
		// A tab never shown has no panel, so nothing is refreshed.
		if (mAttachTabs[menuType] != null) {
			mAttachTabs[menuType].refreshList();
		}
	}

	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Re-reads the update status on every regain of focus so the new badge reflects changes
		// made elsewhere.
		if (hasFocus) {
			onNewStatusUpdate();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.stickerButton:
			if (mCurrentTab != 0) {
				setCurrentTab(0);
			}
			break;
		case R.id.mystickerButton:
			if (mCurrentTab != 1) {
				setCurrentTab(1);
			}
			break;
		case R.id.emoticonCharconButton:
			if (mCurrentTab != 2) {
				setCurrentTab(2);
			}
			break;
		case R.id.download_button:
			ActionStatManager.getInstance().increaseActionCnt(12051);
			mOwnerActivity.startActivity(new Intent(mOwnerActivity, StickerTabActivity.class));
			break;
		}
	}

	public void onNewStatusUpdate() {
		// The badge shows only when the status equals 1; any other value hides it.
		int status = AirPreferenceManager.getInstance().getStickerUpdateStatus();
		mContentView.findViewById(R.id.new_icon).setVisibility(
				status == 1 ? View.VISIBLE
						: View.GONE);
	}

	public boolean isShowing() {
		return this.getVisibility() == View.VISIBLE;
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		this.mOnDismissListener = onDismissListener;
	}

	/**
	 * Maps a requested height onto the body; e.g. with a minimum of 538 and this frame 1200 tall,
	 * 400 gives 538, 800 stays 800 and 1500 gives 1200. If the frame is shorter than the minimum,
	 * any small request gives MATCH_PARENT.
	 */
	private void updateHeight(int h) {
		int maxHeight = getHeight();

		int height;
		if (h == EXPANDED_FULL_OPEN) {
			height = ViewGroup.LayoutParams.MATCH_PARENT;
		} else if (h == EXPANDED_CLOSE) {
			if (maxHeight < mMinHeight) {
				height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				height = mMinHeight;
			}
		} else if (h < mMinHeight) {
			if (maxHeight < mMinHeight) {
				height = ViewGroup.LayoutParams.MATCH_PARENT;
			} else {
				height = mMinHeight;
			}
		} else if (h <= maxHeight) {
			height = h;
		} else {
			height = maxHeight;
		}

		ViewGroup.LayoutParams p = mContentView.getLayoutParams();
		p.height = height;
		mContentView.setLayoutParams(p);
	}

	private void performExpand() {
		// The guard makes repeated calls harmless; the selected state changes the handle's look.
		if (!mExpanded) {
			mExpanded = true;
			mPullDownLayout.setSelected(true);
			updateHeight(EXPANDED_FULL_OPEN);
		}
	}

	/**
	 * Leaves the height alone; callers apply EXPANDED_CLOSE themselves.
	 */
	private void performCollapse() {
		if (mExpanded) {
			mPullDownLayout.setSelected(false);
			mExpanded = false;
		}
	}

	private void doAnimation() {
		if (mAnimating) {
			incrementAnim();
			// Within 1 px of full height snaps open; below the minimum snaps closed; otherwise the
			// next frame is scheduled.
			if (mAnimY >= getHeight() - 1) {
				mAnimating = false;
				updateHeight(EXPANDED_FULL_OPEN);
				performExpand();
			} else if (mAnimY < mMinHeight) {
				mAnimating = false;
				updateHeight(EXPANDED_CLOSE);
				performCollapse();
			} else {
				updateHeight((int) mAnimY);
				// Frames are due at fixed 16 ms steps from the start rather than from now, so the
				// schedule does not drift when a frame runs late; both times share the
				// uptimeMillis base used by sendMessageAtTime.
				mCurAnimationTime += ANIM_FRAME_DURATION;
				mSlidingHandler.sendMessageAtTime(mSlidingHandler.obtainMessage(MSG_ANIMATE),
						mCurAnimationTime);
			}
		}
	}

	/**
	 * Releases the tracker, which must not be touched again until the next prepareTracking, and
	 * removes the handle tint.
	 */
	private void stopTracking() {
		mTracking = false;
		mVelocityTracker.recycle();
		mVelocityTracker = null;
		mPullDownLayout.getBackground().clearColorFilter();
		mPullDownLayout.invalidate();
	}

	/**
	 * Constant-acceleration step over the real elapsed time; e.g. y 538, v 200, a 2000 and t 0.016
	 * give y ≈ 541.46 and v 232.
	 */
	private void incrementAnim() {
		long now = SystemClock.uptimeMillis();
		float t = (now - mAnimLastTime) / 1000.0f; // ms -> s
		final float y = mAnimY;
		final float v = mAnimVel; // px/s
		final float a = mAnimAccel; // px/s/s
		mAnimY = y + (v * t) + (0.5f * a * t * t); // px
		mAnimVel = v + (a * t); // px/s
		mAnimLastTime = now; // ms
	}

	private void prepareTracking(int position, boolean opening) {
		mTracking = true;
		mVelocityTracker = VelocityTracker.obtain();
		// Opening restarts the animation from the minimum height with full speed and acceleration,
		// cancelling queued frames without scheduling new ones, and hides the keyboard.
		if (opening) {
			mAnimAccel = mMaximumAcceleration;
			mAnimVel = mMaximumMajorVelocity;
			mAnimY = mMinHeight;
			updateHeight((int) mAnimY);
			mAnimating = false;
			mSlidingHandler.removeMessages(MSG_ANIMATE);
			long now = SystemClock.uptimeMillis();
			mAnimLastTime = now;
			mCurAnimationTime = now + ANIM_FRAME_DURATION;
			hideKeypad();
		} else {
			if (mAnimating) {
				mAnimating = false;
				mSlidingHandler.removeMessages(MSG_ANIMATE);
			}
			// Closing stops any running animation and pins the height to the handle's position.
			updateHeight(position);
		}
		mPullDownLayout.getBackground().setColorFilter(0xfff7f7f7, PorterDuff.Mode.MULTIPLY);
		mPullDownLayout.invalidate();
	}

	/**
	 * The cast matches the owner, because each constructor sets mInvokedType to match the activity
	 * type it receives.
	 */
	private void hideKeypad() {
		switch (mInvokedType) {
		case FROM_TALK_BROADCAST_ACTIVITY:
			((TalkBroadcastActivity) getOwnerActivity()).hideKeypad();
			break;
		default:
			((TalkActivity) getOwnerActivity()).getUI().hideKeypad();
			break;
		}
	}

	/**
	 * While expanded, the panel keeps growing only on a non-forced downward fling faster than the
	 * minor limit below the handle; otherwise it shrinks and any downward speed is dropped. While
	 * collapsed, it shrinks only on a non-forced upward fling faster than that limit; otherwise it
	 * grows and any upward speed is dropped.
	 */
	private void performFling(int position, float velocity, boolean always) {
		mAnimY = position;
		mAnimVel = velocity;

		if (mExpanded) {
			if (!always && velocity > mMaximumMinorVelocity && position > mPullDownLayout.getBottom()) {
				mAnimAccel = mMaximumAcceleration;
				if (velocity < 0) {
					mAnimVel = 0;
				}
			} else {
				mAnimAccel = -mMaximumAcceleration;
				if (velocity > 0) {
					mAnimVel = 0;
				}
			}
		} else {
			Rect rect = new Rect();
			getDrawingRect(rect);
			if (!always && velocity < -mMaximumMinorVelocity && rect.bottom > position) {
				mAnimAccel = -mMaximumAcceleration;
				if (velocity > 0) {
					mAnimVel = 0;
				}
			} else {
				mAnimAccel = mMaximumAcceleration;
				if (velocity < 0) {
					mAnimVel = 0;
				}
			}
		}

		long now = SystemClock.uptimeMillis();
		mAnimLastTime = now;
		mCurAnimationTime = now + ANIM_FRAME_DURATION;
		mAnimating = true;
		// Queued frames are removed first so only one frame chain runs.
		mSlidingHandler.removeMessages(MSG_ANIMATE);
		mSlidingHandler.sendMessageAtTime(mSlidingHandler.obtainMessage(MSG_ANIMATE),
				mCurAnimationTime);
		// Tracking ends here, so every release path recycles the tracker.
		stopTracking();
	}
}
