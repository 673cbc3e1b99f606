/*
 * Shows a two-tab sticker screen: one tab lists sticker themes and the other lists the user's
 * downloaded stickers, each tab running its own activity. A static entry method puts the starting
 * tab index in the "TYPE" extra, and onCreate reads it after it builds the themed header and both
 * tabs. The header's setting button opens a settings screen for a result, and a successful result
 * is broadcast so sticker data can be reloaded. The themed header and the view-lookup helpers all
 * delegate to the shared AirCustomThemeManager singleton and search the window's decor view by
 * default.
 */
package net.daum.android.air.activity.setting;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirCustomThemeManager.ThemeSetRule;

public class StickerTabActivity extends TabActivity {
    /**
     * Set in onCreate after setHeaderTitle has themed and shown this button, so that the click
     * listener can be attached to it.
     */
    TextView mSettingButton;

    /**
     * Singleton fetched once when the activity is created; every theme and find helper below goes
     * through it.
     */
    protected AirCustomThemeManager mThemeManager = AirCustomThemeManager.getInstance();

    /**
     * The only request code this activity uses; onActivityResult acts on it alone.
     */
    private static final int REQUEST_CODE_RESET_STICKER = 1;

    /**
     * The intent targets the application context, and CLEAR_TOP reuses a StickerTabActivity
     * already on the back stack instead of stacking a second one; tabType travels as the "TYPE"
     * extra and is read as a tab index in onCreate.
     */
    private static void invokeActivity(Context context, int tabType) {
        Intent intent = new Intent(context.getApplicationContext(), StickerTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TYPE", tabType);
        context.startActivity(intent);
    }

    public static void invokeActivityStickerTab(Context context) {
        invokeActivity(context, StickerTab.TAB_TYPE.STICKER_TAB);
    }

    public static void invokeActivityMyStickerTab(Context context) {
        invokeActivity(context, StickerTab.TAB_TYPE.MYSTICKER_TAB);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sticker_tab);

        // BACK_BUTTON | SETTING_BUTTON is 1 | 2 = 3, so the back and setting buttons are shown and
        // the left, right and all buttons are hidden.
        setHeaderTitle(R.string.sticker, TITLESTYLE.BACK_BUTTON | TITLESTYLE.SETTING_BUTTON);
        TabHost tabHost = (TabHost) findViewById(android.R.id.tabhost);
        // Tabs are indexed in the order they are added: the sticker list is index 0 and my
        // stickers is index 1. Because setCurrentTab below uses the TYPE extra as an index, the
        // TAB_TYPE values must match this order.
        tabHost.addTab(createTabSpec(tabHost, "TAG_STICKER", StickerTab.TAB_TYPE.STICKER_TAB, new Intent(StickerTabActivity.this,
                StickerThemeListActivity.class)));
        tabHost.addTab(createTabSpec(tabHost, "TAG_MY_STICKER", StickerTab.TAB_TYPE.MYSTICKER_TAB, new Intent(
                StickerTabActivity.this, MyStickerDownloadListActivity.class)));

        mSettingButton = (TextView) findViewById(R.id.setting_button);
        // setHeaderTitle only themes the setting button and makes it visible, so its click
        // behaviour is set here.
        mSettingButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(StickerTabActivity.this, StickerSettingActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivityForResult(intent, REQUEST_CODE_RESET_STICKER);
            }
        });

        // If the TYPE extra is missing, the default of 0 opens the first tab, the sticker list.
        int tabType = getIntent().getIntExtra("TYPE", 0);
        tabHost.setCurrentTab(tabType);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other result, such as the user backing out with RESULT_CANCELED, sends nothing.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_RESET_STICKER:
                    // Broadcast so that any receiver registered for this action can reload sticker
                    // data after the settings screen reports success.
                    sendBroadcast(new Intent("net.daum.air.REFRESH_STICKER_DATA"));
                    break;
            }
        }
    }

    /**
     * Builds one tab: tag identifies it in the TabHost, intent is the activity shown as its
     * content, and a StickerTab view built from tabType serves as the tab's indicator.
     */
    private TabHost.TabSpec createTabSpec(TabHost tabHost, String tag, int tabType,
            final Intent intent) {
        TabHost.TabSpec tabSpec = tabHost.newTabSpec(tag);
        tabSpec.setContent(intent);
        StickerTab view = new StickerTab(StickerTabActivity.this, tabType);
        tabSpec.setIndicator(view);
        return tabSpec;
    }

    /**
     * Set header default title
     * 
     * @param title
     */
    protected void setHeaderTitle(CharSequence title) {
        // Themes the title bar background before the caption is set; both lookups search the whole
        // window.
        this.findViewByIdWithBackground(R.id.titleLayout, R.drawable.theme_common_title_bg);

        TextView captionView = findViewByIdWithTextColor(R.id.caption_field,
                R.color.theme_common_title_text_color);
        captionView.setText(title);
    }

    /**
     * Set header title without header buttons
     * 
     * @param id
     */
    protected void setHeaderTitle(int id) {
        // NONE (0) matches none of the button flags, so every header button is hidden.
        setHeaderTitle(getResources().getString(id), TITLESTYLE.NONE);
    }

    /**
     * Set header title and header button style
     * 
     * @param id
     * @param style {@link net.daum.android.air.activity.setting.StickerTabActivity.TITLESTYLE}
     */
    protected void setHeaderTitle(int id, int style) {
        setHeaderTitle(getResources().getString(id), style);

    }

    /**
     * Set header title and header button style
     * 
     * @param title
     * @param style {@link net.daum.android.air.activity.setting.StickerTabActivity.TITLESTYLE}
     */
    protected void setHeaderTitle(CharSequence title, int style) {

        // The caption is set first, then each flag either shows or hides its button. A button not
        // named in style is always set to GONE, whatever the layout declares.
        setHeaderTitle(title);

        if (checkFlag(style, TITLESTYLE.BACK_BUTTON)) {
            TextView backbutton = (TextView) this.findViewByIdWithBackground(R.id.back_button,
                    R.drawable.theme_common_title_back_button_bg);
            backbutton.setVisibility(View.VISIBLE);
            // Only the back button gets a listener here; the setting, left, right and all buttons
            // need their click handling set by the caller.
            this.setBackButtonListener(backbutton);
        } else {
            this.findViewById(R.id.back_button).setVisibility(View.GONE);
        }

        if (checkFlag(style, TITLESTYLE.SETTING_BUTTON)) {
            TextView settingbtn = (TextView) this.findViewByIdWithBackground(R.id.setting_button,
                    R.drawable.theme_common_title_setting_button_bg);
            settingbtn.setVisibility(View.VISIBLE);
        } else {
            this.findViewById(R.id.setting_button).setVisibility(View.GONE);
        }

        if (checkFlag(style, TITLESTYLE.LEFT_BUTTON)) {
            ArrayList<ThemeSetRule> ruleList = new ArrayList<ThemeSetRule>();
            // The left, right and all buttons get the same two theme rules, passed to the theme
            // manager in this order.
            ruleList.add(new ThemeSetRule(5,
                    R.drawable.theme_common_title_button_color));
            ruleList.add(new ThemeSetRule(1,
                    R.drawable.theme_common_title_button_bg));
            TextView btn = (TextView) this.findViewByIdWithRules(R.id.left_button, ruleList);
            btn.setVisibility(View.VISIBLE);

        } else {
            this.findViewById(R.id.left_button).setVisibility(View.GONE);
        }

        if (checkFlag(style, TITLESTYLE.RIGHT_BUTTON)) {
            ArrayList<ThemeSetRule> ruleList = new ArrayList<ThemeSetRule>();
            ruleList.add(new ThemeSetRule(5,
                    R.drawable.theme_common_title_button_color));
            ruleList.add(new ThemeSetRule(1,
                    R.drawable.theme_common_title_button_bg));
            TextView btn = (TextView) this.findViewByIdWithRules(R.id.right_button, ruleList);
            btn.setVisibility(View.VISIBLE);

        } else {
            this.findViewById(R.id.right_button).setVisibility(View.GONE);
        }

        if (checkFlag(style, TITLESTYLE.ALL_BUTTON)) {
            ArrayList<ThemeSetRule> ruleList = new ArrayList<ThemeSetRule>();
            ruleList.add(new ThemeSetRule(5,
                    R.drawable.theme_common_title_button_color));
            ruleList.add(new ThemeSetRule(1,
                    R.drawable.theme_common_title_button_bg));
            // all_button is cast to CheckBox, so the layout must declare it as one or this cast
            // fails.
            CheckBox allbtn = (CheckBox) this.findViewByIdWithRules(R.id.all_button, ruleList);
            allbtn.setVisibility(View.VISIBLE);

        } else {
            this.findViewById(R.id.all_button).setVisibility(View.GONE);
        }

    }

    /**
     * Set header button text
     * 
     * @param style {@link net.daum.android.air.activity.setting.StickerTabActivity.TITLESTYLE}
     * @param resId
     */
    protected void setHeaderButtonText(int style, int resId) {

        // style may combine flags: LEFT_BUTTON | RIGHT_BUTTON = 8 | 16 = 24 gives both buttons the
        // same text. BACK_BUTTON and SETTING_BUTTON bits are ignored, and visibility is left
        // unchanged.
        if (checkFlag(style, TITLESTYLE.LEFT_BUTTON)) {
            TextView btn = (TextView) this.findViewById(R.id.left_button);
            btn.setText(resId);
        }

        if (checkFlag(style, TITLESTYLE.RIGHT_BUTTON)) {
            TextView btn = (TextView) this.findViewById(R.id.right_button);
            btn.setText(resId);
        }

        if (checkFlag(style, TITLESTYLE.ALL_BUTTON)) {
            CheckBox allbtn = (CheckBox) this.findViewById(R.id.all_button);
            allbtn.setText(resId);
        }
    }

    /**
     * True only when every bit of flag is set in style. For example, style 3 (BACK_BUTTON |
     * SETTING_BUTTON) gives checkFlag(3, 2) = true and checkFlag(3, 8) = false. Checking NONE (0)
     * is always true.
     */
    private static boolean checkFlag(int style, int flag) {
        return (style & flag) == flag;
    }

    /**
     * A null view is skipped quietly rather than failing.
     */
    protected void setBackButtonListener(View backButton) {
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Same behaviour as the hardware back key, which by default finishes this
                    // activity.
                    onBackPressed();
                }
            });
        }
    }

    /**
     * Get theme global drawable
     * 
     * @param resid
     * @return the themed drawable
     */
    protected Drawable getThemeDrawable(int resid) {
        // These three getters return the current theme's resource for resid by asking the theme
        // manager.
        return mThemeManager.getThemeDrawable(resid);
    }

    protected ColorStateList getThemeColorStateList(int resid) {
        return mThemeManager.getThemeColorStateList(resid);
    }

    protected int getThemeColor(int resid) {
        return mThemeManager.getThemeColor(resid);
    }

    /**
     * Set refresh view function
     */
    public void refreshView() {
    };

    /**
     * Overloads without a parent search the window's decor view, which covers the whole screen,
     * and return the view after the theme manager has applied resid to it.
     */
    protected View findViewByIdWithBackground(int id, int resid) {
        return findViewByIdWithBackground(getWindow().getDecorView(), id, resid);
    }

    protected View findViewByIdWithBackground(View parent, int id, int resid) {
        return mThemeManager.findViewByIdWithBackground(parent, id, resid);
    }

    protected TextView findViewByIdWithTextColor(int id, int resid) {
        return mThemeManager.findViewByIdWithTextColor(getWindow().getDecorView(), id, resid);
    }

    /**
     * bkid is passed through to the theme manager together with resid.
     */
    protected TextView findViewByIdWithTextColor(int id, int resid, int bkid) {
        return mThemeManager.findViewByIdWithTextColor(getWindow().getDecorView(), id, resid, bkid);
    }

    /**
     * Same pattern as above: text colour state from resid, searched from the decor view unless a
     * parent is given.
     */
    protected TextView findViewByIdWithTextColorState(int id, int resid) {
        return findViewByIdWithTextColorState(getWindow().getDecorView(), id, resid);
    }

    protected TextView findViewByIdWithTextColorState(View parent, int id, int resid) {
        return mThemeManager.findViewByIdWithTextColorState(parent, id, resid);
    }

    protected TextView findViewByIdWithTextColorState(int id, int resid, int bkid) {
        return findViewByIdWithTextColorState(getWindow().getDecorView(), id, resid, bkid);
    }

    protected TextView findViewByIdWithTextColorState(View parent, int id, int resid, int bkid) {
        return mThemeManager.findViewByIdWithTextColorState(parent, id, resid, bkid);
    }

    protected ImageView findViewByIdWithImage(int id, int resid) {
        return mThemeManager.findViewByIdWithImage(getWindow().getDecorView(), id, resid);
    }

    /**
     * Applies every rule in ruleList to the found view; used above for the left, right and all
     * header buttons.
     */
    protected View findViewByIdWithRules(int id, ArrayList<ThemeSetRule> ruleList) {
        return findViewByIdWithRules(getWindow().getDecorView(), id, ruleList);
    }

    protected View findViewByIdWithRules(View parent, int id, ArrayList<ThemeSetRule> ruleList) {
        return mThemeManager.findViewByIdWithRules(parent, id, ruleList);
    }

    /**
     * Bit flags for header buttons, combined with |. Each button has its own bit (1, 2, 4, 8, 16),
     * so any mix is one int, for example BACK_BUTTON | ALL_BUTTON = 5.
     */
    public interface TITLESTYLE {

        /** Title button style no button */
        int NONE = 0 << 0;

        /** Title button style back button */
        int BACK_BUTTON = 1 << 0;

        /** Title button style setting button */
        int SETTING_BUTTON = 1 << 1;

        /** Title button style all button */
        int ALL_BUTTON = 1 << 2;

        /** Title button style left button */
        int LEFT_BUTTON = 1 << 3;

        /** Title button style right button */
        int RIGHT_BUTTON = 1 << 4;

    }
}
