/*
 * Common base for the app's screens. Dialogs, busy indicators, restart and orientation lock are
 * handed to a BaseActivityImpl helper, which also receives onCreate, onResume, setContentView and
 * onDestroy. Lifecycle events of top-level activities are reported to the AirLaunchManager
 * singleton, and header and views are styled through the AirCustomThemeManager singleton. Empty
 * AirTask.Callback hooks let subclasses override only the task stages they use. onResume and
 * onPause keep isPause current, and onBackPressed consults it.
 */
package net.daum.android.air.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.mf.tiara.TiaraBaseActivity;

public class BaseActivity extends TiaraBaseActivity implements AirTask.Callback, IBaseActivity {
    private static  final String  TAG = BaseActivity.class.getSimpleName();

	/**
	 * Created with this during field initialisation, before onCreate runs; every dialog and busy
	 * call below is forwarded to it.
	 */
	private IBaseActivity.BaseActivityImpl mBaseActivityImpl = new BaseActivityImpl(this);
	
	protected AirCustomThemeManager mThemeManager = AirCustomThemeManager.getInstance();
	/**
	 * Subclasses set this, and it is passed to the launch manager only when a finishing activity
	 * is destroyed.
	 */
	protected boolean isMainActivityForLaunch = false;
	
	/**
	 * Overwritten in onCreate; it is false for activities embedded in a parent, which then skip
	 * every launch manager call.
	 */
	private boolean mUsingLaunchManager = true;
	/**
	 * Starts true, so on SDKs above Honeycomb a back press before the first onResume is ignored.
	 */
	private boolean isPause = true;



    public Activity getActivityContext() {
		return this;
	}

        /**
     * 어플리케이션을 재시작한다.
     */
    public void restartApplication() {
    	mBaseActivityImpl.restartApplication();
    }
	
	/**
	 * Msg를 show 한다.
	 * @param idTitle
	 * @param idMessage
	 */
	public void showMessage(int idTitle, int idMessage) {
		// Resolves both string resources, then follows the Context overload with this as owner,
		// ending in commonShowMessage with portrait and clear-top both off.
		this.showMessage(getResources().getString(idTitle), getResources().getString(idMessage), this);
	}

    /**
     * Msg를 show 한다.
     * @param idTitle
     * @param idMessage
     * @param isClearTop
     */

    public void  showMessage(int idTitle, int idMessage, boolean  isClearTop){
        this.showMessage(getResources().getString(idTitle), getResources().getString(idMessage), isClearTop);
    }

	/**
	 * Msg를 show 한다.
	 * @param idTitle
	 * @param idMessage
	 * @param dialogOwner
	 */
	public void showMessage(int idTitle, int idMessage, Context dialogOwner) {
		this.showMessage(getResources().getString(idTitle), getResources().getString(idMessage), dialogOwner);
	}

	/**
	 * Msg를 show 한다.
	 * @param title
	 * @param message
	 */
	public void showMessage(String title, String message) {
		this.commonShowMessage(title, message, this, false, false);
	}

    public void showMessage(String title, String message, boolean isClearTop) {
        this.commonShowMessage(title, message, this, false, isClearTop);
    }


    public void showMessagePortrait(int idTitle, int idMessage) {
		this.showMessagePortrait(getResources().getString(idTitle), getResources().getString(idMessage));
	}
	
	public void showMessagePortrait(String title, String message) {
		this.commonShowMessage(title, message, this, true, false);
	}
	
	/**
	 * Msg를 show 한다.
	 * @param title
	 * @param message
	 * @param dialogOwner
	 */
	public void showMessage(String title, String message, Context dialogOwner) {
		this.commonShowMessage(title, message, dialogOwner, false, false);
	}

	/**
	 * Single funnel for every showMessage variant: bPortrait is true only from
	 * showMessagePortrait, and isClearTop only from the boolean overloads.
	 */
	private void commonShowMessage(String title, String message, Context dialogOwner, boolean bPortrait, boolean  isClearTop) {
		mBaseActivityImpl.commonShowMessage(title, message, dialogOwner, bPortrait, isClearTop);
	}
	
	public void showMessageForResult(int idTitle, int idMessage, int requestCode) {
		// Both overloads pass this as owner and the same false flag; only the source of the
		// strings differs.
		mBaseActivityImpl.showMessageForResult(getResources().getString(idTitle), getResources().getString(idMessage), requestCode, this, false);
	}

	public void showMessageForResult(String title, String message, int requestCode) {
		mBaseActivityImpl.showMessageForResult(title, message, requestCode, this, false);
	}

	/**
	 * 비지상태를 시작한다. 
	 * @param idMessage
	 * @return
	 */

	public ProgressDialog beginBusy(int idMessage) {
		return this.commonBeginBusy(getResources().getString(idMessage), false, null);
	}
	
	public ProgressDialog beginBusy(int idMessage, DialogInterface.OnKeyListener keyListener)
	{
		return this.commonBeginBusy(getResources().getString(idMessage), false, keyListener);
	}
	public ProgressDialog beginBusyVertical(int idMessage) {
		return this.commonBeginBusy(getResources().getString(idMessage), true, null);
	}

	public ProgressDialog beginBusyVertical(int idMessage, DialogInterface.OnKeyListener keyListener)
	{
		return this.commonBeginBusy(getResources().getString(idMessage), true, keyListener);
	}
	
	@Deprecated
	public ProgressDialog beginBusy(String message) {
		return this.commonBeginBusy(message, false, null);
	}
	
	/**
	 * All beginBusy variants meet here, differing only in the vertical flag and an optional key
	 * listener, which is null when none is given. The returned dialog is the helper's, and endBusy
	 * closes the busy state.
	 */
	private ProgressDialog commonBeginBusy(String message, boolean bPortrait, DialogInterface.OnKeyListener keyListener) {
		return mBaseActivityImpl.commonBeginBusy(message, bPortrait, keyListener);
	}

	/**
	 * 비지상태를 종료한다. 
	 */
	public void endBusy() {
		mBaseActivityImpl.endBusy();
	}

	public void showDialog(Dialog dialog) {
		mBaseActivityImpl.showDialog(dialog);
	}

	public void hideDialog(Dialog dialog) {
		mBaseActivityImpl.hideDialog(dialog);
	}

	public void hideAllDialog() {
		mBaseActivityImpl.hideAllDialog();
	}
	
	protected void setOrientationLock()
	{
		mBaseActivityImpl.setOrientationLock();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Window features must be requested before any content is set, so this stays ahead of
        // setContentView in subclasses.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Only an activity with no parent activity uses the launch manager; embedded child
        // activities skip it in onResume, onPause, onStop and onDestroy.
        setUsingLaunchManager(getParent() == null);
        
        mBaseActivityImpl.onCreate(savedInstanceState);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		mBaseActivityImpl.onDestroy();
		// Reports a destroy only when the activity is really finishing, not when it is recreated,
		// for example after a configuration change.
		if (isFinishing() && mUsingLaunchManager)
		{
			AirLaunchManager.getInstance().onLaunchDestroy(isMainActivityForLaunch);
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		
		if( mUsingLaunchManager ) AirLaunchManager.getInstance().onLaunchStop();
	}
	
	@Override
	protected void onResume()
	{
		// Cleared before super.onResume, so back presses are accepted from this point.
		isPause = false;
		super.onResume();
		
		if (mUsingLaunchManager)
			AirLaunchManager.getInstance().onLaunchResume(0, getIntent());
		
		mBaseActivityImpl.onResume();
	}
	
	/**
	 * Variant for subclasses that pass a lock mode instead of 0; unlike onResume(), it does not
	 * call mBaseActivityImpl.onResume().
	 */
	protected void onResume(int lockMode)
	{
		isPause = false;
		super.onResume();
		
		if (mUsingLaunchManager)
			AirLaunchManager.getInstance().onLaunchResume(lockMode, getIntent());
	}
	
	@Override
	protected void onPause()
	{
		// Set before super.onPause, so onBackPressed drops back presses that arrive while the
		// activity is paused.
		isPause = true;
		super.onPause();
		
		if (mUsingLaunchManager)
			AirLaunchManager.getInstance().onLaunchPause(isMainActivity == true && isFinishing() == true);
	}
	
	/**
	 * Final, so subclasses cannot override it; onCreate sets it, and a later call changes which
	 * lifecycle events reach the launch manager.
	 */
	public final void setUsingLaunchManager(boolean isUsingLaunchManager)
	{
		mUsingLaunchManager = isUsingLaunchManager;
	}
	
	@Override
	public void onBackPressed() {
		// Above Honeycomb a back press is handled only while the activity is resumed, so one
		// delivered between onPause and the next onResume is silently ignored. On Honeycomb and
		// older it always goes through.
		if( AirDeviceManager.getInstance().getSDKVersion() > android.os.Build.VERSION_CODES.HONEYCOMB ) {
			if( isPause == false ) {
				super.onBackPressed();
			}
		} else {
			super.onBackPressed();

		}
	}
	
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		
		// The helper is told the layout id only after super has installed the layout.
		mBaseActivityImpl.setContentView(layoutResID);
	}
	
	/**
	 * AirTask.Callback : 하위 Activity에서 Override 하여 AirTask 작업을 처리한다.
	 */
	@Override
	public void doInBackground(int taskType) {
	}
	/**
	 * Runs on the UI thread before doInBackground; like the other hooks here, it does nothing
	 * unless a subclass overrides it.
	 */
	@Override
	public void onPreExecute(int taskType) {
	}
	/**
	 * Receives, on the UI thread, the single value published through AirTask.progress.
	 */
	@Override
	public void onProgressUpdate(int taskType, Integer value) {
	}
	@Override
	public void onPostExecute(int taskType) {
	}

	/**
	 * Does nothing by default; ConfigurationListener calls it with true for landscape and false
	 * for any other orientation, including portrait and undefined.
	 */
	protected void handleOrientation(boolean isLand) {
		//do nothing;
	}

	/**
	 * An inner class, so each listener is tied to its enclosing activity and calls that activity's
	 * handleOrientation.
	 */
	protected class ConfigurationListener implements AirApplication.AirConfigurationListener {
		public ConfigurationListener() {
		}

		public void onConfigurationChanged(Configuration newConfig) {
			if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
				handleOrientation(true);
			}  else  {
				handleOrientation(false);
			}  
		}
	}

    /**
     * View 찾기 :  ProgressBar Visible 설정
     */
    public ProgressBar setProgressVisible(boolean isVisible) {
        // Returns null when the layout has no progress_bar; hiding uses INVISIBLE, so the bar
        // keeps its space.
        ProgressBar progress = (ProgressBar) this.findViewById(R.id.progress_bar);
        if(progress != null) {
            progress.setVisibility(isVisible ? View.VISIBLE : View.INVISIBLE);
        }
        return progress;
    }

	protected void setHeaderTitle(CharSequence title) {
		// Themes the title bar background and the caption text color, then sets the text.
		findViewByIdWithBackground(R.id.titleLayout, R.drawable.theme_common_title_bg);
		TextView captionView = findViewByIdWithTextColor(R.id.caption_field, R.color.theme_common_title_text_color);
		captionView.setText(title);
	}


	protected void setHeaderTitle(int resId) {
		// Mode 0 hides every header button.
		setHeaderTitle(getResources().getString(resId), 0);
	}

	protected void setHeaderTitle(int resId, int mode) {
		setHeaderTitle(getResources().getString(resId), mode);
	}

	// mode 플래그: 1 = 뒤로, 2 = 설정, 4 = 전체, 8 = 왼쪽, 16 = 오른쪽 버튼
	protected void setHeaderTitle(CharSequence title, int mode) {
		// Each of the five buttons must exist in the layout, because an unselected one is hidden
		// through findViewById without a null check. Example: mode 17 (1|16) shows the back button
		// wired to onBackPressed and the themed right button, and hides the setting, left and all
		// buttons.
		setHeaderTitle(title);
		if(checkFlag(mode, 1)) {
			TextView backButton = (TextView) findViewByIdWithBackground(R.id.back_button, R.drawable.theme_common_title_back_button_bg);
			backButton.setVisibility(View.VISIBLE);
			setBackButtonListener(backButton);
		}
		else {
			findViewById(R.id.back_button).setVisibility(View.GONE);
		}
		
		if(checkFlag(mode, 2)) {
			TextView settingButton = (TextView) findViewByIdWithBackground(R.id.setting_button, R.drawable.theme_common_title_setting_button_bg);
			settingButton.setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.setting_button).setVisibility(View.GONE);
		}
		
		if(checkFlag(mode, 8)) {
			ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
			// The left, right and all buttons each get their own list holding the same two theme
			// rules.
			ruleList.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
			ruleList.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
			TextView leftButton = (TextView) findViewByIdWithRules(R.id.left_button, ruleList);
			leftButton.setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.left_button).setVisibility(View.GONE);
		}
		
		if(checkFlag(mode, 16)) {
			ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
			ruleList.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
			ruleList.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
			TextView rightButton = (TextView) findViewByIdWithRules(R.id.right_button, ruleList);
			rightButton.setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.right_button).setVisibility(View.GONE);
		}
		
		if(checkFlag(mode, 4)) {
			ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
			ruleList.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
			ruleList.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
			CheckBox allButton = (CheckBox) findViewByIdWithRules(R.id.all_button, ruleList);
			allButton.setVisibility(View.VISIBLE);
		}
		else {
			findViewById(R.id.all_button).setVisibility(View.GONE);
		}
	}
	
	/**
	 * Applies the same text to every selected button among left (8), right (16) and all (4),
	 * ignoring back (1) and setting (2). For example, mode 24 labels both left and right.
	 */
	protected void setHeaderButtonText(int mode, int resId) {
		if(checkFlag(mode, 8)) {
			TextView leftButton = (TextView) findViewById(R.id.left_button);
			leftButton.setText(resId);
		}
		
		if(checkFlag(mode, 16)) {
			TextView rightButton = (TextView) findViewById(R.id.right_button);
			rightButton.setText(resId);
		}
		
		if(checkFlag(mode, 4)) {
			CheckBox allButton = (CheckBox) findViewById(R.id.all_button);
			allButton.setText(resId);
		}
	}

	protected static boolean checkFlag(int mode, int flag) {
		// True only when every bit of flag is set in mode: 17 & 16 == 16 is true, and 17 & 8 == 0
		// is false.
		return (mode & flag) == flag;
	}

	protected void setBackButtonListener(View v) {
		// A null view is ignored; clicks go through onBackPressed, so the paused-state rule there
		// applies.
		if(v != null) {
			v.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					onBackPressed();
				}
			});
		}
	}
	
	protected Drawable getThemeDrawable(int resId) {
		// Theme lookups go to the shared AirCustomThemeManager singleton.
		return mThemeManager.getThemeDrawable(resId);
	}
	
	protected ColorStateList getThemeColorStateList(int resId) {
		return mThemeManager.getThemeColorStateList(resId);
	}
	
	protected int getThemeColor(int resId) {
		return mThemeManager.getThemeColor(resId);
	}
	
	// 테마 변경 알림
	public void refreshView() {
	}

	protected View findViewByIdWithBackground(int id, int backgroundResId) {
		// Overloads without a View search the whole window from its decor view; those taking a
		// View limit the search to that subtree.
		return findViewByIdWithBackground(getWindow().getDecorView(), id, backgroundResId);
	}

	protected View findViewByIdWithBackground(View v, int id, int backgroundResId) {
		return mThemeManager.findViewByIdWithBackground(v, id, backgroundResId);
	}
		
	protected TextView findViewByIdWithTextColor(int id, int colorResId) {
		return mThemeManager.findViewByIdWithTextColor(getWindow().getDecorView(), id, colorResId);
	}
	
	protected TextView findViewByIdWithTextColor(int id, int colorResId, int backgroundResId) {
		return mThemeManager.findViewByIdWithTextColor(getWindow().getDecorView(), id, colorResId, backgroundResId);
	}
	
	protected TextView findViewByIdWithTextColorState(int id, int colorResId) {
		return findViewByIdWithTextColorState(getWindow().getDecorView(), id, colorResId);
	}
	
	protected TextView findViewByIdWithTextColorState(View v, int id, int colorResId) {
		return mThemeManager.findViewByIdWithTextColorState(v, id, colorResId);
	}
	
	protected TextView findViewByIdWithTextColorState(int id, int colorResId, int backgroundResId) {
		return findViewByIdWithTextColorState(getWindow().getDecorView(), id, colorResId, backgroundResId);
	}

	protected TextView findViewByIdWithTextColorState(View v, int id, int colorResId, int backgroundResId) {
		return mThemeManager.findViewByIdWithTextColorState(v, id, colorResId, backgroundResId);
	}
	
	protected ImageView findViewByIdWithImage(int id, int imageResId) {
		return mThemeManager.findViewByIdWithImage(getWindow().getDecorView(), id, imageResId);
	}
	
	protected View findViewByIdWithRules(int id, ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList) {
		return findViewByIdWithRules(getWindow().getDecorView(), id, ruleList);
	}
	
	protected View findViewByIdWithRules(View v, int id, ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList) {
		return mThemeManager.findViewByIdWithRules(v, id, ruleList);
	}
	
    /**
     * 창을 띄운다.
     *
     * @param intent        다음 창으로 이동하기 위한 Intent 객체
     * @param isClearTop	다음 창에서 FLAG_ACTIVITY_CLEAR_TOP 기능 수행 여부
     * 
     */
    public void startActivity(Intent intent, boolean isClearTop) {
    	// addFlags changes the caller's Intent, so reusing that Intent later keeps the clear-top
    	// flag.
    	if (isClearTop) { 
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	}
    	
    	startActivity(intent);
    }

    public void startActivityForResult(Intent intent, int requestCode, boolean isClearTop) {
    	// Same as startActivity(Intent, boolean), with the result delivered under requestCode.
    	if (isClearTop) { 
    		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	}
    	
    	startActivityForResult(intent, requestCode);
    }
	
}
