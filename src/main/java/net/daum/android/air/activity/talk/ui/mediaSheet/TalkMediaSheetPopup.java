/*
 * Shows a two-page media sheet inside the owner activity: an attach menu and a quick photo picker,
 * with a tab bar that mirrors the selected page. Tab clicks go through selectSheet into the
 * ViewPager. The pager's onPageSelected updates mCurrentSheet, the stored preference and the tab
 * highlight. show and dismiss only toggle this view's visibility. The page views get this popup
 * and reach the handler, activity and inflater through its getters.
 */
package net.daum.android.air.activity.talk.ui.mediaSheet;

import android.app.Activity;
import android.graphics.Rect;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;

public final class TalkMediaSheetPopup extends FrameLayout {	
	
		
	public static enum InvokeType {
		FROM_TALK_ACTIVITY,
		FROM_TALK_BROADCAST_ACTIVITY
	};
	
	public static interface MediaSheetActionHandler{
		public void doFileAttachMenuAction(int itemId);
		public void doQuickPhotoSendAction(ArrayList<String> imageUris);
		public ArrayList<ArrayList<Integer>> initFileAttachMenuItems();
	};
	
	
	private Activity mOwnerActivity;
	private InvokeType mInvokedType = InvokeType.FROM_TALK_ACTIVITY;
	
	private MediaSheetActionHandler mActionHandler;
	private PopupWindow.OnDismissListener mOnDismissListener;
	
	private ViewPager mViewPager;
	private View mTabLayout;
	private QuickPhotoView mQuickPhotoView;
	
	/**
	 * Current sheet, starting at the menu; both onPageSelected and selectSheet update it, and it
	 * drives the tab highlight.
	 */
	private C.TalkMediaSheetType mCurrentSheet = C.TalkMediaSheetType.SHEET_MENU;
	
	
	/**
	 * Visible display frame captured in show and after every size change, so onSizeChanged can
	 * compare a new height against the last known window height.
	 */
	private Rect mWindowRect = new Rect();
	
	public TalkMediaSheetPopup(Activity activity, MediaSheetActionHandler handler, InvokeType type) {
		super(activity);
		mInvokedType = type;
		mOwnerActivity = activity;
		mActionHandler = handler;
		initialization();
	}

	
	private void initialization() {
		mOwnerActivity.getLayoutInflater().inflate(R.layout.media_sheet_layout, this);
		
		// Pager
		mViewPager = (ViewPager) findViewById(R.id.view_pager);
	    mViewPager.setAdapter(new PagerAdapter() {
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				View view = null;
				
				// Pages are matched by ordinal, so page i shows the sheet type whose ordinal is i.
				if (position == C.TalkMediaSheetType.SHEET_MENU.ordinal()) {
					view = new TalkFileAttachMenuView(TalkMediaSheetPopup.this);
				}
				else if (position == C.TalkMediaSheetType.SHEET_QUICKPHOTO.ordinal()) {
					view = mQuickPhotoView = new QuickPhotoView(TalkMediaSheetPopup.this);
				}
				
				// Inserting at the page index when possible keeps each child's index equal to its
				// page index; destroyItem's removeViewAt and onPageSelected's getChildAt both rely
				// on that.
				if (position < container.getChildCount()) {
					container.addView(view, position);
				}
				else {
					container.addView(view);
				}
				return view;
			}

			@Override
			public void destroyItem(ViewGroup container, int position, Object object) {
				container.removeViewAt(position);
			}

			@Override
			public boolean isViewFromObject(View view, Object object) {
				return view == object;
			}

			@Override
			public int getCount() {
				// One page per C.TalkMediaSheetType value.
				return C.TalkMediaSheetType.values().length;
			}	    	
	    });
	    mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override public void onPageScrolled(int arg0, float arg1, int arg2) {}
			@Override public void onPageScrollStateChanged(int state) {}
			
			@Override
			public void onPageSelected(int position) {
				// mCurrentSheet still holds the page being left, so checked photos are cleared
				// only when leaving the quick photo page.
				if (mCurrentSheet == C.TalkMediaSheetType.SHEET_QUICKPHOTO) {
					((QuickPhotoView) mViewPager.getChildAt(C.TalkMediaSheetType.SHEET_QUICKPHOTO.ordinal())).resetCheckedItems();
				}
				
				mCurrentSheet = C.TalkMediaSheetType.values()[position];
				AirPreferenceManager.getInstance().setLastMediaSheetType(position);
				refreshTabButton();
			}
		});
	    
	    // last selected sheet
	    mViewPager.setCurrentItem(AirPreferenceManager.getInstance().getLastMediaSheetType());
	    
	    initTabLayout();
	}
	
	
	private void initTabLayout(){
		mTabLayout = findViewById(R.id.tab_layout);
		findViewById(R.id.tab_menu).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectSheet(C.TalkMediaSheetType.SHEET_MENU);
			}
		});
		
		findViewById(R.id.tab_quick_photo).setOnClickListener(new OnClickListener() {			
			@Override
			public void onClick(View v) {
				selectSheet(C.TalkMediaSheetType.SHEET_QUICKPHOTO);
			}
		});
		
		refreshTabButton();
	}
	
	private void refreshTabButton(){
		if( mCurrentSheet == C.TalkMediaSheetType.SHEET_MENU ){
			findViewById(R.id.tab_menu).setSelected(true);
			findViewById(R.id.tab_quick_photo).setSelected(false);
			
		} else if( mCurrentSheet == C.TalkMediaSheetType.SHEET_QUICKPHOTO ){
			findViewById(R.id.tab_menu).setSelected(false);
			findViewById(R.id.tab_quick_photo).setSelected(true);
		}
	}
	
	
	/**
	 * Does nothing when the sheet is already current; otherwise it reveals the tab bar and
	 * smooth-scrolls to the page whose index equals the sheet's ordinal.
	 */
	public void selectSheet(C.TalkMediaSheetType sheet){
		if( mCurrentSheet != sheet ){
			setTabVisible(true);
			mViewPager.setCurrentItem(sheet.ordinal(), true);
			mCurrentSheet = sheet;
		}
	}
	
	
	public void setTabVisible(boolean isVisible){
		mTabLayout.setVisibility( isVisible ? VISIBLE : GONE );
	}
	
	
	/**
	 * The frame is captured first, so the first onSizeChanged has a baseline height.
	 */
	public void show() {
		getWindowVisibleDisplayFrame(mWindowRect);		
		
		setVisibility(VISIBLE);
		
		// Animation
		Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.scale_up);
		startAnimation(animation);
	}
	
	/**
	 * The listener runs after the view is hidden, so isShowing already reports false inside it.
	 */
	public void dismiss() {
		setVisibility(GONE);
		
		if (mOnDismissListener != null) {
			mOnDismissListener.onDismiss();
		}
	}
	
	public boolean isShowing() {
		return getVisibility() == VISIBLE;
	}
	
	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
		mOnDismissListener = onDismissListener;
	}
			
	
	public MediaSheetActionHandler getActionHandler() {
		return mActionHandler;
	}
	
	public InvokeType getInvokeType() {
		return mInvokedType;
	}
	
	public LayoutInflater getLayoutInflater() {
		 return mOwnerActivity.getLayoutInflater();
	}
	public Activity getOwnerActivity() {
		return mOwnerActivity;
	}
		
	/**
	 * Dismisses when the width is unchanged, the height differs from the last visible frame and
	 * the view shrank by more than 50 px, skipping super. For example, going from 1200 to 700
	 * shrinks it by 500 and dismisses, while a 30 px change falls through to super.
	 */
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {		
		// dismiss when the height shrinks, e.g. the soft keyboard appears
		if (w == oldw && mWindowRect.height() != h && (oldh - h) > 50) {
			dismiss();
		}
		else {
			super.onSizeChanged(w, h, oldw, oldh);
		}
		
		getWindowVisibleDisplayFrame(mWindowRect);
	}
	
	
	/**
	 * Only the quick photo page is released here; its field stays null until the pager creates
	 * that page.
	 */
	public void release(){
		if( mQuickPhotoView != null ){
			mQuickPhotoView.release();
		}
	}
}
