/*
 * Provides a shared settings screen built as a list. onCreate sets the context and preference
 * manager, and initView then inflates the list layout and gets the rows from the subclass's
 * buildItems. It wraps the rows in the adapter from createAdapter and lets the header and footer
 * hooks add views before the adapter is attached. A tap is mapped from its list position to a row,
 * skipping header views, and only enabled rows get their onItemClick. onResume redraws the rows,
 * and setHeaderTitle shows, hides and styles the title-bar buttons from a bit flag.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;

public abstract class BaseSettingsActivity extends BaseActivity {
    
    static final String TAG = BaseSettingsActivity.class.getSimpleName();
    static final String FILTER = "mypeople";
    static final boolean TR_LOG = false;
    protected Context mContext;
    protected AirPreferenceManager mPreferenceManager;
    protected ArrayAdapter<SettingsItem> mSettingsAdapter;
    protected ArrayList<SettingsItem> mItemArray;
    /**
     * Set true in onDestroy and read through isActivityDestroyed, so code that finishes late can
     * tell whether onDestroy has already run.
     */
    private boolean mActivityDistroyed = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These fields are assigned before super.onCreate and initView, so code that runs during
        // creation, including a subclass's buildItems, can already use them.
        mContext = this;
        mPreferenceManager = AirPreferenceManager.getInstance();
        
        mActivityDistroyed = false;
        
        super.onCreate(savedInstanceState);
        
        // initView calls the abstract buildItems, so a subclass's buildItems runs inside
        // super.onCreate, before any code the subclass places after its own super.onCreate call.
        initView();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        mActivityDistroyed = true;
    }
    @Override
    protected void onResume() {
        super.onResume();
        // The adapter is null only if initView has not run; otherwise the rows are redrawn from
        // the current item state each time the screen comes back.
        if (mSettingsAdapter != null) {
            mSettingsAdapter.notifyDataSetChanged();
        }
    }
    
    protected void initView() {
        setContentView(R.layout.setting_list);
        ListView listView = (ListView) findViewById(R.id.settingsList);
        mItemArray = buildItems();
        mSettingsAdapter = createAdapter(mItemArray);
        // The header hook runs before setAdapter, and the number of header views it adds shifts
        // every position the click handler below receives.
        initHeaderView(listView);
        initFooterView(listView);
        listView.setAdapter(mSettingsAdapter);
        
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                
                ListView listView = (ListView) parent;
                int headerNum = listView.getHeaderViewsCount();
                int index;
                
                // Taps on header views are ignored. Example: with one header, position 0 returns,
                // and position 3 maps to item index 2; positions past the last item, such as a
                // footer, fail the range check below.
                if (headerNum > position) {
                    return;
                } else {
                    index = position - headerNum;
                }
                
                if (index >= 0 && index < mItemArray.size()) {
                    SettingsItem item = mItemArray.get(index);
                    
                    // Disabled rows stay in the list but their taps do nothing.
                    if (item.isRowEnable()) {
                        item.onItemClick();
                    }
                } 
            }
            
        });
    }
    
    /**
     * Subclasses may override this; by default each SettingsItem is drawn with the
     * setting_list_row layout.
     */
    protected ArrayAdapter<SettingsItem> createAdapter(ArrayList<SettingsItem> itemArray) {
        return new SettingsAdapter(this, R.layout.setting_list_row, itemArray);
    }
    /**
     * 기본적으로는 아무것도 안함. 필요시 구현. 
     * @param listView
     */
    protected void initHeaderView(ListView listView) {
    }
    
    /**
     * 기본적으로는 아무것도 안함. 필요시 구현. 
     * @param listView
     */
    protected void initFooterView(ListView listView) {
    }

    /**
     * Called once from initView; the returned list becomes mItemArray, which both the adapter and
     * the click handler index, so the two stay in step only while that same list object is the one
     * edited.
     */
    protected abstract ArrayList<SettingsItem> buildItems();
    
    protected boolean isActivityDestroyed() {
        return mActivityDistroyed;
    }
    
    @Override
    protected void setHeaderTitle(CharSequence title, int btnVisibleFlag) {
        // The 268435456 bit switches the title, back, setting and right buttons to an alternate
        // set of drawables; without it the title goes through the one-argument setHeaderTitle.
        if (checkFlag(btnVisibleFlag, 268435456)) {
            this.findViewByIdWithBackground(R.id.titleLayout, R.drawable.random_chat_title_box);
            TextView text = (TextView) findViewById(R.id.caption_field);
            text.setTextColor(getResources().getColorStateList(R.color.theme_common_title_text_color));
            text.setText(title);
        } else {
            setHeaderTitle(title);
        }
        
        // Each remaining bit controls one view through its own checkFlag test: set means shown and
        // styled, clear means GONE. Example: 1 | 16 = 17 shows the back and right buttons and
        // hides the setting, left, all, like and dislike buttons.
        if (checkFlag(btnVisibleFlag, 1)) {
            if (checkFlag(btnVisibleFlag, 268435456)) {
                TextView button = (TextView) findViewByIdWithBackground(R.id.back_button, R.drawable.random_btn_top_prev);
                button.setVisibility(View.VISIBLE);
                this.setBackButtonListener(button);
            } else {
                TextView button = (TextView) this.findViewByIdWithBackground(R.id.back_button, R.drawable.theme_common_title_back_button_bg);
                button.setVisibility(View.VISIBLE);
                this.setBackButtonListener(button);
            }
        } else {
            findViewById(R.id.back_button).setVisibility(View.GONE);
        }
        if (checkFlag(btnVisibleFlag, 2)) {
            if (checkFlag(btnVisibleFlag, 268435456)) {
                TextView button = (TextView) findViewByIdWithBackground(R.id.setting_button, R.drawable.random_btn_top_list);
                button.setVisibility(View.VISIBLE);
            } else {
                TextView button = (TextView) findViewByIdWithBackground(R.id.setting_button, R.drawable.theme_common_title_setting_button_bg);
                button.setVisibility(View.VISIBLE);
                
            }
        } else {
            findViewById(R.id.setting_button).setVisibility(View.GONE);
        }
        if (checkFlag(btnVisibleFlag, 8)) {
            ArrayList<AirCustomThemeManager.ThemeSetRule> rules = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
            rules.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
            rules.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
            TextView button = (TextView) findViewByIdWithRules(R.id.left_button, rules);
            button.setVisibility(View.VISIBLE);
            
        } else {
            findViewById(R.id.left_button).setVisibility(View.GONE);
        }
        // With the 268435456 bit, the right button gets its text color and background set
        // directly; without it, the same two resources are applied through theme rules.
        if (checkFlag(btnVisibleFlag, 16)) {
            TextView button;
            if (checkFlag(btnVisibleFlag, 268435456)) {
                button = (TextView) this.findViewById(R.id.right_button);
                button.setTextColor(getResources().getColorStateList(R.drawable.theme_common_title_button_color));
                button.setBackgroundResource(R.drawable.theme_common_title_button_bg);
            } else {
                ArrayList<AirCustomThemeManager.ThemeSetRule> rules = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
                rules.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
                rules.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
                
                button = (TextView) this.findViewByIdWithRules(R.id.right_button, rules);
            } 
            button.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.right_button).setVisibility(View.GONE);
        }
        
        if (checkFlag(btnVisibleFlag, 4)) {
            ArrayList<AirCustomThemeManager.ThemeSetRule> rules = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
            rules.add(new AirCustomThemeManager.ThemeSetRule(5, R.drawable.theme_common_title_button_color));
            rules.add(new AirCustomThemeManager.ThemeSetRule(1, R.drawable.theme_common_title_button_bg));
            
            CheckBox button = (CheckBox) this.findViewByIdWithRules(R.id.all_button, rules);
            button.setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.all_button).setVisibility(View.GONE);
        }
        
        // The like and dislike buttons only change visibility and get no styling.
        if (checkFlag(btnVisibleFlag, 64)) {
            findViewById(R.id.random_dislike_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.random_dislike_btn).setVisibility(View.GONE);
            
        }
        
        if (checkFlag(btnVisibleFlag, 32)) {
            findViewById(R.id.random_like_btn).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.random_like_btn).setVisibility(View.GONE);
            
        }
        
    }
}
