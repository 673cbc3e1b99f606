/*
 * Base tab-host activity that themes its title header, shows popup messages and busy dialogs, and
 * reports lifecycle events to the launch manager. Dialog, busy-indicator and restart work is
 * forwarded to a BaseActivityImpl bound to this activity. That object also receives the destroy,
 * resume and content-view events, so it can tear down dialogs and strip drawables. Launch-manager
 * reporting is turned on in onCreate only for activities without a parent, so embedded child
 * activities stay silent. Header methods take TITLESTYLE bit flags and look views up across the
 * whole window through the theme manager.
 */
package net.daum.android.air.activity;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import net.daum.mf.tiara.TiaraTabBaseActivity;

public class BaseTabActivity extends TiaraTabBaseActivity implements AirTask.Callback, IBaseActivity {

    private static final String TAG = BaseTabActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";

    /**
     * Shared theme singleton; every theme getter and findViewByIdWith... helper in this class
     * delegates to it.
     */
    protected AirCustomThemeManager mThemeManager = AirCustomThemeManager.getInstance();

    /**
     * Built as a field initializer with this activity, so it exists before onCreate; it owns the
     * busy dialog, the tracked dialogs and the recorded content view for this activity.
     */
    private IBaseActivity.BaseActivityImpl mBaseActivityImpl = new IBaseActivity.BaseActivityImpl(this);
    /**
     * Passed to the launch manager when the activity is destroyed while finishing.
     */
    protected boolean isMainActivityForLaunch = false;

    /**
     * Defaults to true, but onCreate overwrites it from whether the activity has a parent;
     * subclasses can change it afterwards through setUsingLaunchManager.
     */
    private boolean mUsingLaunchManager = true;
    
    @Override
    public Activity getActivityContext() {
        return this;
    }

    public void restartApplication() {
        mBaseActivityImpl.restartApplication();
    }
    
    @Override
    public void showMessage(int title, int message) {
        // Resolves both string resources and shows the popup with this activity as the launching
        // context.
        showMessage(getResources().getString(title), getResources().getString(message), this);
    }

    @Override
    public void showMessage(int title, int message, boolean isClearTop) {
        showMessage(getResources().getString(title), getResources().getString(message), isClearTop);
    }

    @Override
    public void showMessage(int title, int message, Context context) {
        showMessage(getResources().getString(title), getResources().getString(message), context);
    }

    /**
     * Every showMessage and showMessagePortrait variant ends in commonShowMessage; they differ
     * only in context, the portrait flag and the clear-top flag.
     */
    public void showMessage(String title, String message) {
        commonShowMessage(title, message, this, false, false);
    }

    public void showMessage(String title, String message, boolean isClearTop) {
        commonShowMessage(title, message, this, false, isClearTop);
    }

    public void showMessagePortrait(int titleId, int messageId) {
        showMessagePortrait(getResources().getString(titleId), getResources().getString(messageId));
    }

    public void showMessagePortrait(String title, String message) {
        commonShowMessage(title, message, this, true, false);
    }

    
    public void showMessage(String title, String message, Context context) {
        commonShowMessage(title, message, context, false, false);
    }

    /**
     * The impl starts a MessagePopup activity, so the message appears as a separate screen rather
     * than as a dialog on this window.
     */
    private void commonShowMessage(String title, String message, Context context, boolean bPortrait, boolean isClearTop) {
        mBaseActivityImpl.commonShowMessage(title, message, context, bPortrait, isClearTop);
    }
    
    /**
     * The returned dialog is null when the activity is already finishing; without a key listener
     * the dialog swallows the back key.
     */
    public ProgressDialog beginBusy(int message) {
        return commonBeginBusy(getResources().getString(message), false, null);
    }

    public ProgressDialog beginBusy(int message, DialogInterface.OnKeyListener keyListener) {
        return commonBeginBusy(getResources().getString(message), false, keyListener);
    }

    /**
     * Vertical variants use the portrait busy layout, whose message is a vertical text view.
     */
    public ProgressDialog beginBusyVertical(int message) {
        return commonBeginBusy(getResources().getString(message), true, null);
    }

    public ProgressDialog beginBusyVertical(int message, DialogInterface.OnKeyListener keyListener) {
        return commonBeginBusy(getResources().getString(message), true, keyListener);
    }
    
    /**
     * Takes literal text instead of a string resource.
     */
    @Deprecated
    public ProgressDialog beginBusy(String message) {
        return commonBeginBusy(message, false, null);
    }
    
    private ProgressDialog commonBeginBusy(String message, boolean bPortrait, DialogInterface.OnKeyListener keyListener) {
        return mBaseActivityImpl.commonBeginBusy(message, bPortrait, keyListener);
    }

    /**
     * Only signals the progress thread; the dialog is dismissed shortly afterwards by the handler,
     * not inside this call.
     */
    public void endBusy() {
        mBaseActivityImpl.endBusy();
    }
    
    // Dialog
    
    public void showDialog(Dialog dialog) {
        // Dialogs shown through here are tracked, so hideAllDialog and onDestroy can dismiss them
        // later.
        mBaseActivityImpl.showDialog(dialog);
    }
    
    public void hideDialog(Dialog dialog) {
        mBaseActivityImpl.hideDialog(dialog);
    }

    public void hideAllDialog() {
        mBaseActivityImpl.hideAllDialog();
    }

    protected void setOrientationLock() {
        // Sets the impl's lock flag, which makes the impl's onCreate skip the stored orientation
        // preference.
        mBaseActivityImpl.setOrientationLock();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);

    	// Requested right after super.onCreate, before any content exists, as Android requires for
    	// window features; subclasses must set their content after calling super.onCreate.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);

        // An activity hosted inside a parent has a non-null getParent() and therefore does not
        // report lifecycle events to the launch manager.
        setUsingLaunchManager(getParent() == null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The impl stops the busy thread, dismisses the busy dialog and all tracked dialogs, and
        // clears drawables from the recorded content view.
        mBaseActivityImpl.onDestroy();

        // isFinishing is false when the activity is destroyed for a configuration change, so the
        // launch manager only hears about real exits.
        if (isFinishing() && mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchDestroy(isMainActivityForLaunch);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        
        if (mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchStop();
        }
    }

    @Override
    protected void onResume() {
    	// Cleared before the super call, so back presses that arrive during resume are accepted by
    	// onBackPressed.
    	isPause = false;
        super.onResume();
        if (mUsingLaunchManager) {
            // This path always passes launch mode 0; subclasses needing another mode call
            // onResume(int) instead.
            AirLaunchManager.getInstance().onLaunchResume(0, getIntent());
        }
        mBaseActivityImpl.onResume();
    }

    /**
     * Alternative resume for subclasses that supply their own launch mode; unlike onResume() it
     * does not call the impl's onResume.
     */
    protected void onResume(int launchMode) {
    	isPause = false;
        super.onResume();
        if (mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchResume(launchMode, getIntent());
        }
    }

    @Override
    protected void onPause() {
    	// Set first, so a back press that races with the pause is already ignored.
    	isPause = true;
        super.onPause();
        if (mUsingLaunchManager) {
            // Tells the launch manager whether the main activity itself is going away.
            AirLaunchManager.getInstance().onLaunchPause(isMainActivity && isFinishing());
        }
    }

    public final void setUsingLaunchManager(boolean usingLaunchManager) {
        mUsingLaunchManager = usingLaunchManager;
    }
    
	/**
	 * Starts true and is false only between onResume and onPause, so it also counts as paused
	 * before the first resume.
	 */
	private boolean isPause = true;
	
    @Override
    public void onBackPressed() {
    	// On SDK versions above Honeycomb, back presses while paused, including before the first
    	// resume, are dropped instead of reaching the framework.
    	if(AirDeviceManager.getInstance().getSDKVersion()>android.os.Build.VERSION_CODES.HONEYCOMB && isPause) return;
    	super.onBackPressed();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        // Records the content root after inflation, so that onDestroy can strip its drawables.
        mBaseActivityImpl.setContentView(layoutResID);
    }
    
    /**
     * Empty AirTask.Callback defaults; subclasses override only the ones their tasks need.
     */
    public void doInBackground(int taskId) {}

    public void onPreExecute(int taskId) {}

    public void onProgressUpdate(int taskId, Integer progress) {}

    public void onPostExecute(int taskId) {}

    /**
     * Called by ConfigurationListener with true for landscape and false otherwise.
     */
    protected void handleOrientation(boolean bLandscape) {}

    /**
     * Returns null when the layout has no progress_bar; INVISIBLE keeps the bar's space, so the
     * surrounding header does not shift.
     */
    public ProgressBar setProgressVisible(boolean visible) {
        ProgressBar progress = (ProgressBar)findViewById(R.id.progress_bar);
        if (progress != null) {
            progress.setVisibility((visible)? View.VISIBLE : View.INVISIBLE);
        }
        return progress;
    }

    // ==========================================
    //           Set Button Header
    // ==========================================
    
    protected void setHeaderTitle(CharSequence text) {
        // Re-themes the title background and caption color on every call, so calling it again
        // picks up a changed theme.
        findViewByIdWithBackground(R.id.titleLayout, R.drawable.theme_common_title_bg);
        TextView captionField = findViewByIdWithTextColor(R.id.caption_field, R.color.theme_common_title_text_color);
        captionField.setText(text);
    }

    protected void setHeaderTitle(int id) {
        // NONE sets no bits, so every header button ends up hidden.
        setHeaderTitle(getResources().getString(id), TITLESTYLE.NONE);
    }
    
    protected void setHeaderTitle(int id, int style) {
        setHeaderTitle(getResources().getString(id), style);
    }
    
    /**
     * Each of the five buttons is either shown with its theme or set GONE, so a later call with
     * another style fully replaces the earlier one; the layout must contain all five ids because
     * the GONE branches call setVisibility directly on the lookup. Example: style BACK_BUTTON |
     * RIGHT_BUTTON = 1 | 16 = 17 shows the back and right buttons and hides the setting, left and
     * all buttons.
     */
    protected void setHeaderTitle(CharSequence text, int style) {
        // setTitle
        setHeaderTitle(text);
        // style
        if (checkFlag(style, TITLESTYLE.BACK_BUTTON)) {
            TextView backButton = (TextView)findViewByIdWithBackground(R.id.back_button, R.drawable.theme_common_title_back_button_bg);
            backButton.setVisibility(View.VISIBLE);
            // Routes the back button through onBackPressed, so the paused-state guard applies to
            // it too.
            setBackButtonListener(backButton);
        } else {
            findViewById(R.id.back_button).setVisibility(View.GONE);
        }
        if (checkFlag(style, TITLESTYLE.SETTING_BUTTON)) {
            TextView settingButton = (TextView)findViewByIdWithBackground(R.id.setting_button, R.drawable.theme_common_title_setting_button_bg);
            settingButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.setting_button).setVisibility(View.GONE);
        }
        if (checkFlag(style, TITLESTYLE.LEFT_BUTTON)) {
            // The left, right and all buttons share the same two theme rules, one color rule and
            // one background rule.
            ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
            ruleList.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
            ruleList.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
            TextView leftButton= (TextView)findViewByIdWithRules(R.id.left_button, ruleList);
            leftButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.left_button).setVisibility(View.GONE);
        }
        if (checkFlag(style, TITLESTYLE.RIGHT_BUTTON)) {
            ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
            ruleList.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
            ruleList.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
            TextView rightButton = (TextView)findViewByIdWithRules(R.id.right_button, ruleList);
            rightButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.right_button).setVisibility(View.GONE);
        }
        if (checkFlag(style, TITLESTYLE.ALL_BUTTON)) {
            ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
            ruleList.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
            ruleList.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
            CheckBox allButton = (CheckBox)findViewByIdWithRules(R.id.all_button, ruleList);
            allButton.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.all_button).setVisibility(View.GONE);
        }
    }
    
    /**
     * Sets the same string on every button whose flag is present; visibility is not touched, so
     * text set on a hidden button stays hidden.
     */
    protected void setHeaderButtonText(int flag, int resId) {
        if (checkFlag(flag, TITLESTYLE.LEFT_BUTTON)) {
            TextView leftButton = (TextView)findViewById(R.id.left_button);
            leftButton.setText(resId);
        }
        if (checkFlag(flag, TITLESTYLE.RIGHT_BUTTON)) {
            TextView rightButton = (TextView)findViewById(R.id.right_button);
            rightButton.setText(resId);
        }
        if (checkFlag(flag, TITLESTYLE.ALL_BUTTON)) {
            CheckBox allButton = (CheckBox)findViewById(R.id.all_button);
            allButton.setText(resId);
        }
    }

    /**
     * flag list 값으로 설정 되었는지를 구하는 함수 
     * @param alertStatus
     * @param status
     * @return
     */
    private static boolean checkFlag(final int alertStatus, final int status) {
        // True only when every bit of status is also set in alertStatus: for alertStatus 9
        // (BACK_BUTTON | LEFT_BUTTON), status 8 gives 9 & 8 = 8 and true, while status 2 gives 0
        // and false.
        return ((alertStatus & status) == status);
    }
    
    /**
     * 버튼이 있으면 기본 기능은 setOnClickListener로 변경해준다.
     * @param backButton
     */
    protected void setBackButtonListener(View backButton) {
        if (backButton != null) {
            backButton.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            onBackPressed();
                        }
                    }
            );
        }
    }

    /**
     * Theme lookups by resource id, resolved by the shared theme manager.
     */
    protected Drawable getThemeDrawable(int resId) {
        return mThemeManager.getThemeDrawable(resId);
    }
    
    protected ColorStateList getThemeColorStateList(int resId) {
        return mThemeManager.getThemeColorStateList(resId);
    }
    
    protected int getThemeColor(int resId) {
        return mThemeManager.getThemeColor(resId);
                
    }


    // call when completed to update the application theme.
    public void refreshView() {
        // Override이 필요하다면, 해당 activity에서 구현 한다.
    }

    /**
     * Overloads without a parent view search the whole decor view, so header views outside the
     * content frame are found as well.
     */
    protected View findViewByIdWithBackground(int id, int background) {
        return findViewByIdWithBackground(getWindow().getDecorView(), id, background);
    }
    
    protected View findViewByIdWithBackground(View parentView, int id, int background) {
        return mThemeManager.findViewByIdWithBackground(parentView, id, background);
    }

    protected TextView findViewByIdWithTextColor(int id, int textColor) {
        return mThemeManager.findViewByIdWithTextColor(getWindow().getDecorView(), id, textColor);
    }

    protected TextView findViewByIdWithTextColor(int id, int textColor, int background){
        return mThemeManager.findViewByIdWithTextColor(getWindow().getDecorView(), id, textColor, background);
    }
    
    protected TextView findViewByIdWithTextColorState(int id, int textColorState) {
        return findViewByIdWithTextColorState(getWindow().getDecorView(), id, textColorState); 
    }

    protected TextView findViewByIdWithTextColorState(View parentView, int id, int textColorState) {
        return mThemeManager.findViewByIdWithTextColorState(parentView, id, textColorState); 
    }    
    
    protected TextView findViewByIdWithTextColorState(int id, int textColor, int background){
        return findViewByIdWithTextColorState(getWindow().getDecorView(), id, textColor, background);
    }
    
    protected TextView findViewByIdWithTextColorState(View parentView, int id, int textColor, int background){
        return mThemeManager.findViewByIdWithTextColorState(parentView, id, textColor, background);
    }
    
    protected ImageView findViewByIdWithImage(int id, int imageSrc) {
        return mThemeManager.findViewByIdWithImage(getWindow().getDecorView(), id, imageSrc);
    }

    /**
     * Applies a whole list of theme rules to one view; the header buttons use this to set color
     * and background together.
     */
    protected View findViewByIdWithRules(int id, ArrayList<AirCustomThemeManager.ThemeSetRule> themeCommonrules) {
        return findViewByIdWithRules(getWindow().getDecorView(), id, themeCommonrules);
    }

    protected View findViewByIdWithRules(View parent, int id, ArrayList<AirCustomThemeManager.ThemeSetRule> themeCommonrules) {
        return mThemeManager.findViewByIdWithRules(parent, id, themeCommonrules);
    }


    /**
     * Converts a configuration change into handleOrientation: only ORIENTATION_LANDSCAPE gives
     * true, while portrait, undefined and any other value give false.
     */
    protected class ConfigurationListener implements AirApplication.AirConfigurationListener {
        public ConfigurationListener(){}

        public void onConfigurationChanged(Configuration config) {
            if ( config.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                handleOrientation(true);
            } else {
                handleOrientation(false);
            }
        }
    }
}
