/*
 * Serves as a common base for fragment-hosting screens. It forwards dialog, message and
 * busy-indicator calls to a per-activity BaseActivityImpl helper, reports lifecycle steps to the
 * AirLaunchManager singleton, and builds the themed title header through the AirCustomThemeManager
 * singleton. The launch manager hears only from activities with mUsingLaunchManager set, and
 * onCreate decides that from whether the activity has a parent. isPause is flipped in onResume and
 * onPause and read by onBackPressed. setHeaderTitle calls methods on every header view it looks
 * up, so the loaded layout must contain all of them.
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
import net.daum.mf.tiara.TiaraFragmentBaseActivity;

/**
 * Implements AirTask.Callback with empty bodies, so subclasses override only the task steps they
 * need.
 */
public class BaseFragmentActivity extends TiaraFragmentBaseActivity implements AirTask.Callback, IBaseActivity {
   

    /**
     * One helper per activity instance, built with this activity. It receives the dialog, message,
     * busy-indicator, resume, destroy and content-view calls, so that state lives there.
     */
    private BaseActivityImpl mBaseActivityImpl = new BaseActivityImpl(this);
    
    //for Custom Theme
    protected AirCustomThemeManager mThemeManager = AirCustomThemeManager.getInstance(); 

    /**
     * Passed to AirLaunchManager.onLaunchDestroy when the activity finishes; subclasses set it to
     * mark themselves as the main launch screen.
     */
    protected boolean isMainActivityForLaunch = false; //for AirLaunchManager

    /**
     * Decides whether lifecycle callbacks reach AirLaunchManager. onCreate overwrites this
     * default, so a subclass that wants another value must call the final setUsingLaunchManager
     * after super.onCreate.
     */
    private boolean mUsingLaunchManager = true;
    
    /**
     * Starts true, so until the first onResume, onBackPressed ignores the back key on SDK versions
     * above 11.
     */
    private boolean isPause = true;
    
    @Override
    public Activity getActivityContext() {
        return this;
    }

    public void restartApplication() {
        mBaseActivityImpl.restartApplication();
    }

    /**
     * Resolves both string resources and passes this activity as the dialog owner, so the call
     * lands in the Context overload rather than the boolean one.
     */
    public void showMessage(int idTitle, int idMessage) {
        showMessage(getResources().getString(idTitle), getResources().getString(idMessage), this);
    }
    
    public void showMessage(int idTitle, int idMessage, boolean isClearTop) {
    	showMessage(getResources().getString(idTitle), getResources().getString(idMessage) ,isClearTop);
    }

    public void showMessage(int idTitle, int idMessage, Context dialogOwner) {
        showMessage(getResources().getString(idTitle), getResources().getString(idMessage), dialogOwner);
    }

    public void showMessage(String title, String message) {
        commonShowMessage(title, message, this, false, false);
    }
    
    public void showMessage(String title, String message, boolean isClearTop) {
        commonShowMessage(title, message, this, false, isClearTop);
    }

    public void showMessagePortrait(int idTitle, int idMessage) {
        showMessagePortrait(getResources().getString(idTitle), getResources().getString(idMessage));
    }

    public void showMessagePortrait(String title, String message) {
        commonShowMessage(title, message, this, true, false);
    }
    
    public void showMessage(String title, String message, Context dialogOwner) {
        commonShowMessage(title, message, dialogOwner, false, false);
    }
    
    /**
     * Unlike the other message methods, this goes straight to the helper with the request code,
     * this activity as owner and the portrait flag false.
     */
    public void showMessageForResult(int idTitle, int idMessage, int requestCode) {
        mBaseActivityImpl.showMessageForResult(getResources().getString(idTitle), getResources().getString(idMessage), requestCode, this, false);
    }

    private void commonShowMessage(String title, String message, Context dialogOwner, boolean bPortrait, boolean isClearTop) { 
        mBaseActivityImpl.commonShowMessage(title, message, dialogOwner, bPortrait, isClearTop);
    }
    
    /**
     * Returns the ProgressDialog the helper creates; close it with endBusy. The vertical variants
     * pass true for the portrait flag. The key-listener variants let the caller react to keys
     * while busy, and null means no listener.
     */
    public ProgressDialog beginBusy(int idMessage) {
        return commonBeginBusy(getResources().getString(idMessage), false, null);
    }

    public ProgressDialog beginBusy(int idMessage, DialogInterface.OnKeyListener keyListener) {
        return commonBeginBusy(getResources().getString(idMessage), false, keyListener);        
    }
    
    public ProgressDialog beginBusyVertical(int idMessage) {
        return commonBeginBusy(getResources().getString(idMessage), true, null);
    }
    
    public ProgressDialog beginBusyVertical(int idMessage, DialogInterface.OnKeyListener keyListener) {
        return commonBeginBusy(getResources().getString(idMessage), true, keyListener);        
    }
    
    @Deprecated
    public ProgressDialog beginBusy(String message) {
        return commonBeginBusy(message, false, null);
    }

    private ProgressDialog commonBeginBusy(String message, boolean bPortrait, DialogInterface.OnKeyListener keyListener) {
        return mBaseActivityImpl.commonBeginBusy(message, bPortrait, keyListener);
    }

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
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // A window feature must be requested before any content is set, so this precedes the
        // setContentView calls that subclasses make after super.onCreate.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getParent is null for a top-level activity and non-null for one embedded in another
        // activity, so only top-level screens report to the launch manager.
        setUsingLaunchManager((getParent() == null));
        
    }
    
    @Override
    protected void onDestroy() {

        super.onDestroy();

        mBaseActivityImpl.onDestroy();
        // isFinishing separates a real close from a destroy for recreation, so the launch manager
        // hears only about activities that are going away.
        if(isFinishing() && mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchDestroy(isMainActivityForLaunch);
        }
    }

    @Override
    protected void onStop() {

        super.onStop();

        if(mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchStop();
        }
    }
    
    @Override
    protected void onResume() {
        // Cleared before super.onResume, so the flag is already false by the time a back press can
        // arrive.
        isPause = false;
        super.onResume();
        
        if(mUsingLaunchManager) { 
            AirLaunchManager.getInstance().onLaunchResume(0, getIntent());
        }
        
        mBaseActivityImpl.onResume();
        
    }

    /**
     * Variant for subclasses that pass their own lock mode to the launch manager in place of 0.
     */
    protected void onResume(int lockMode) {
        isPause = false;
        super.onResume();
    
        if(mUsingLaunchManager) { 
            AirLaunchManager.getInstance().onLaunchResume(lockMode, getIntent());
        }
        
    }
    
    @Override
    protected void onPause() {
        // Set before super.onPause, so back presses during the pause transition are already
        // ignored on SDK versions above 11.
        isPause = true;
        super.onPause();
        if(mUsingLaunchManager) {
            AirLaunchManager.getInstance().onLaunchPause(isMainActivity && isFinishing());
        }
    }

    protected void setOrientationLock() {
        mBaseActivityImpl.setOrientationLock();
    }
    
    public final void setUsingLaunchManager(boolean isUsingLaunchManager){
        mUsingLaunchManager = isUsingLaunchManager;
    }

    @Override
    public void onBackPressed() {

        // SDK 11 이하이거나 일시정지 상태가 아닐 때만 뒤로가기를 처리한다.
        if(AirDeviceManager.getInstance().getSDKVersion() <= 11 ||
                isPause == false){
            super.onBackPressed();
        }
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID); //Activity를 그린다.

        // The helper is told the same layout id only after the views exist.
        mBaseActivityImpl.setContentView(layoutResID);

    }

    /* 
     * AirTask.Callback interface 구현
     */
    @Override
    public void doInBackground(int taskType) {}
    @Override
    public void onPreExecute(int taskType) {}

    @Override
    public void onProgressUpdate(int taskType, Integer values) {}
    @Override
    public void onPostExecute(int taskType) {}
    /**
     * Empty by default; ConfigurationListener calls it with true for landscape.
     */
    protected void handleOrientation(boolean bLandScale) {}

    /**
     * Looks up R.id.progress_bar in the current layout and returns it, or null when the layout has
     * none. INVISIBLE is used rather than GONE, so the bar keeps its space.
     */
    public ProgressBar setProgressVisible(boolean visible) {
        ProgressBar bar = (ProgressBar) findViewById(R.id.progress_bar);
        if (bar != null) {
            bar.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        return bar;
    }
    

    /* 
     * Header Layout Set Method 
     * HEADER_STYLE 플래그: 1 뒤로, 2 설정, 4 체크박스, 8 왼쪽, 16 오른쪽, 32 좋아요, 64 싫어요 버튼,
     * 0x10000000 랜덤채팅 배경
     */
    protected void setHeaderTitle(int titleRes){
        setHeaderTitle(getResources().getString(titleRes), 0);
    }
    
    protected void setHeaderTitle(int titleRes, int HEADER_STYLE){
        setHeaderTitle(getResources().getString(titleRes), HEADER_STYLE);
    }
    
    protected void setHeaderTitle(CharSequence resValue, int HEADER_STYLE){
        // Bit 0x10000000 switches the header elements to the random-chat drawables. It is tested
        // with the same all-bits rule as the other flags.
        boolean isClearTop = checkFlag(HEADER_STYLE, 0x10000000);
        if (isClearTop) {
            findViewByIdWithBackground(R.id.titleLayout, R.drawable.random_chat_title_box);
        } else {
            findViewByIdWithBackground(R.id.titleLayout, R.drawable.theme_common_title_bg);
        }
        TextView captionView = null;
        if (isClearTop) {
            // In this style the caption color is read with getResources directly, not through the
            // theme manager lookup used in the else branch.
            captionView = (TextView)findViewById(R.id.caption_field);
            captionView.setTextColor(getResources().getColorStateList(R.color.theme_common_title_text_color));
        } else {
            captionView = findViewByIdWithTextColor(R.id.caption_field, R.color.theme_common_title_text_color);
        }
        captionView.setText(resValue);
    
        //headerButton Settings
        if(checkFlag(HEADER_STYLE, 1)){
            if (isClearTop) {
                TextView backButton = (TextView) findViewByIdWithBackground(R.id.back_button, R.drawable.random_btn_top_prev);
                backButton.setVisibility(View.VISIBLE);
                // Wires the button to onBackPressed, so it obeys the same pause check as the
                // hardware key.
                setBackButtonListener(backButton);
            } else {
                TextView backButton = (TextView) findViewByIdWithBackground(R.id.back_button, 
                        R.drawable.theme_common_title_back_button_bg);
                backButton.setVisibility(View.VISIBLE);
                setBackButtonListener(backButton);
            }
        }else{
            findViewById(R.id.back_button).setVisibility(View.GONE);
        }
        
        if(checkFlag(HEADER_STYLE, 2)){
            if (isClearTop) {
                TextView btnList = (TextView) findViewByIdWithBackground(R.id.setting_button, R.drawable.random_btn_top_list);
                btnList.setVisibility(View.VISIBLE);
            } else {
                findViewByIdWithBackground(R.id.setting_button, R.drawable.theme_common_title_setting_button_bg)
                    .setVisibility(View.VISIBLE);
            }
        }else{
            findViewById(R.id.setting_button).setVisibility(View.GONE);
        }
        
        if(checkFlag(HEADER_STYLE, 8)){
            // The same two-rule list is built again for the left, right and check-box buttons;
            // each branch makes a fresh list.
            ArrayList<AirCustomThemeManager.ThemeSetRule> rules = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
            rules.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
            rules.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
            findViewByIdWithRules(R.id.left_button, rules).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.left_button).setVisibility(View.GONE);
        }
            
        if(checkFlag(HEADER_STYLE, 16)){
                
            ArrayList<AirCustomThemeManager.ThemeSetRule> rules = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
            rules.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
            rules.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
            findViewByIdWithRules(R.id.right_button, rules).setVisibility(View.VISIBLE);
                
                
        }else{
            findViewById(R.id.right_button).setVisibility(View.GONE);
        }
            
        if(checkFlag(HEADER_STYLE, 4)){
                
            ArrayList<AirCustomThemeManager.ThemeSetRule> rules = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
            rules.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
            rules.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
            findViewByIdWithRules(R.id.all_button, rules).setVisibility(View.VISIBLE);
                
        }else{
            findViewById(R.id.all_button).setVisibility(View.GONE);
        }
        
        // The like and dislike buttons are only shown or hidden, with no themed background.
        if(checkFlag(HEADER_STYLE, 64)){
            findViewById(R.id.random_dislike_btn).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.random_dislike_btn).setVisibility(View.GONE);
        }
        if(checkFlag(HEADER_STYLE, 32)){
            findViewById(R.id.random_like_btn).setVisibility(View.VISIBLE);
        }else{
            findViewById(R.id.random_like_btn).setVisibility(View.GONE);
        }
    }

    /**
     * The same text resource goes to every button whose flag is set, so 24 (8 | 16) gives the left
     * and right buttons the same label. all_button must be a CheckBox in the layout.
     */
    protected void setHeaderButtonText(int HEADER_STYLE, int resId) {
        if (checkFlag(HEADER_STYLE, 8)) {
            TextView btn = (TextView) findViewById(R.id.left_button);
            btn.setText(resId);
        }
        if (checkFlag(HEADER_STYLE, 16)) {
            TextView btn = (TextView) findViewById(R.id.right_button);
            btn.setText(resId);
        }
        if (checkFlag(HEADER_STYLE, 4)) {
            final CheckBox checkbox = (CheckBox) findViewById(R.id.all_button);
            checkbox.setText(resId);
        }
    }
    
    /**
     * Returns true only when every bit of flag is present in target: checkFlag(0x10000001, 1) is
     * true, checkFlag(2, 3) is false.
     */
    private static boolean checkFlag(int target, int flag){
        return ((target & flag) == flag);
    }

    /**
     * A null view is ignored and nothing is bound.
     */
    protected void setBackButtonListener(final View view){
        if (view != null) {
            view.setOnClickListener(new View.OnClickListener() {
    
                @Override
                public void onClick(View v) {
                    onBackPressed();              
                }
                
            });
        }
    }
    
    protected Drawable getThemeDrawable(int res) {
        return mThemeManager.getThemeDrawable(res);
    }

    protected ColorStateList getThemeColorStateList(int res) {
        return mThemeManager.getThemeColorStateList(res);
    }
    
    protected int getThemeColor(int res) {
        return mThemeManager.getThemeColor(res);
    }
    
    /**
     * As an inner class it holds this activity and forwards to its handleOrientation. Any
     * orientation other than landscape, including undefined, is passed as false.
     */
    protected class ConfigurationListener implements AirApplication.AirConfigurationListener {

        public ConfigurationListener() {}

        @Override
        public void onConfigurationChanged(Configuration newConfig) {
            if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
                handleOrientation(true);
            }else{
                handleOrientation(false);
            }
        }
    }
    
    public void refreshView() {
        
    }
    
    /**
     * Overloads without a layout argument search from the window's decor view, which covers the
     * whole window including the header; the theme manager does the rest.
     */
    protected View findViewByIdWithBackground(int id, int resource){
        return findViewByIdWithBackground(getWindow().getDecorView(), id, resource);
    }
    
    protected View findViewByIdWithBackground(View layout, int id, int resource){
        return mThemeManager.findViewByIdWithBackground(layout, id, resource);
    }
    
    protected TextView findViewByIdWithTextColor(int id, int resource){
        return mThemeManager.findViewByIdWithTextColor(getWindow().getDecorView(), id, resource);
    }
    
    protected TextView findViewByIdWithTextColor(int id, int resource, int background){
        return mThemeManager.findViewByIdWithTextColor(getWindow().getDecorView(), id, resource, background);
    }
    
    protected TextView findViewByIdWithTextColorState(int id, int resource){
        return findViewByIdWithTextColorState(getWindow().getDecorView(), id, resource);
    }
    
    protected TextView findViewByIdWithTextColorState(View layout, int id, int resource){
        return mThemeManager.findViewByIdWithTextColorState(layout, id, resource);
    }
    
    protected TextView findViewByIdWithTextColorState(int id, int resource, int background){
        return findViewByIdWithTextColorState(getWindow().getDecorView(), id, resource, background);
    }
    
    protected TextView findViewByIdWithTextColorState(View layout, int id, int resource, int background){
        return mThemeManager.findViewByIdWithTextColorState(layout, id, resource, background);
    }
    
    protected ImageView findViewByIdWithImage(int id, int resId){
        return mThemeManager.findViewByIdWithImage(getWindow().getDecorView(), id, resId);
    }
    
    protected View findViewByIdWithRules(int id, ArrayList<AirCustomThemeManager.ThemeSetRule> rules){
        return findViewByIdWithRules(getWindow().getDecorView(), id, rules);
    }
    
    protected View findViewByIdWithRules(View layout, int id, ArrayList<AirCustomThemeManager.ThemeSetRule> rules){
        return mThemeManager.findViewByIdWithRules(layout, id, rules);
    }

    //Log
    private static final String TAG = BaseFragmentActivity.class.getSimpleName();
    private static final String FILTER = "mypeople";

    private static final boolean TR_LOG = false;

}
