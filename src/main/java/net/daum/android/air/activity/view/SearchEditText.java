/*
 * Styles a clearable search box's inner edit field when it is inflated from XML, choosing between
 * themed and plain resources. A boolean layout attribute (default true) decides the source. When
 * true, the background, left search icon, text colour and hint colour come from the shared theme
 * manager. Otherwise the same resource ids are loaded directly. In both cases a fixed 21dp left
 * and 7dp right padding is applied afterwards.
 */
package net.daum.android.air.activity.view;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;

public class SearchEditText extends ClearableEditText {

    /**
     * Singleton theme manager captured once per instance; only the themed branch of initView reads
     * it.
     */
    AirCustomThemeManager mCustomThemeManager = AirCustomThemeManager.getInstance();

    /**
     * This constructor never calls initView, so no search-box background, icon, colours or padding
     * are applied to views built in code.
     */
    public SearchEditText(Context context) {
        super(context);
    }

    public SearchEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context, attrs);
    }
    
    private void initView(Context context, AttributeSet attrs) {

        // Attribute index 0 of the SearchEditText styleable is read as the theme switch; when it
        // is absent the default true keeps theming on.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SearchEditText, 0, 0);
        boolean themeEnable = true;
        if (a != null) {
            themeEnable = a.getBoolean(0, true);
            a.recycle();
        }

        if (themeEnable) {
            mEditText.setBackgroundDrawable(mCustomThemeManager
                    .getThemeDrawable(R.drawable.theme_common_searchbox_bg));

            mEditText.setCompoundDrawablesWithIntrinsicBounds(mCustomThemeManager
                    .getThemeDrawable(R.drawable.theme_common_searchbox_icon), null, null, null);
            mEditText.setTextColor(mCustomThemeManager
                    .getThemeColor(R.color.theme_common_searchbox_font_color));
            mEditText.setHintTextColor(mCustomThemeManager
                    .getThemeColor(R.color.theme_common_searchbox_hint_font_color));
        } else {
            // The plain branch uses the same drawable and colour ids as the themed one, just
            // without going through the theme manager.
            Resources resource = getResources();

            mEditText.setBackgroundResource(
                    R.drawable.theme_common_searchbox_bg);

            mEditText.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(
                    R.drawable.theme_common_searchbox_icon), null, null, null);
            mEditText.setTextColor(resource.getColor(
                    R.color.theme_common_searchbox_font_color));
            mEditText.setHintTextColor(resource.getColor(
                    R.color.theme_common_searchbox_hint_font_color));
        }

        // Padding is converted from dp to pixels by truncation, e.g. at density 1.5 the left
        // padding is (int) 31.5 = 31 px and the right is (int) 10.5 = 10 px.
        int paddingDip = 21;
        float density = AirApplication.getInstance().getResources().getDisplayMetrics().density;
        int paddingPixel = (int) (paddingDip * density);

        int rightPaddingDiq = 7;
        float rightDensity = AirApplication.getInstance().getResources().getDisplayMetrics().density;
        int rightPaddingPixel = (int) (rightPaddingDiq * rightDensity);

        // Top and bottom are forced to 0, replacing any vertical padding the background drawable
        // set.
        mEditText.setPadding(
                paddingPixel, 0,
                rightPaddingPixel, 0);
    }
}
