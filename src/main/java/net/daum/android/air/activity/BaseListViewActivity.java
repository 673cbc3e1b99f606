/*
 * Provides a list screen base. onCreate loads a shared list layout, themes its background and list
 * through AirCustomThemeManager, and registers this activity as the item click listener, so
 * subclasses only override onItemClick. getEmptyPanel returns the empty-list panel, inflating it
 * on first use.
 */
package net.daum.android.air.activity;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.business.AirCustomThemeManager;

public class BaseListViewActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    
    protected ListView mListView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.base_list_layout);

        // backgroundView is fetched twice: once as ListBackgroundFrameLayout to set the theme
        // background, and once as the FrameLayout in which baseList is found with the two rules.
        ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout)findViewById(R.id.backgroundView);
        bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_bg));

        FrameLayout listLayout =(FrameLayout)findViewById(R.id.backgroundView); 
        ArrayList<AirCustomThemeManager.ThemeSetRule> rules = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
        rules.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
        rules.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
        mListView = (ListView)findViewByIdWithRules(listLayout, R.id.baseList, rules);
        
        mListView.setFastScrollEnabled(true);
        
        // The cache color hint follows the theme: the default theme uses the default list
        // background color, and any other theme uses transparent.
        if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
            mListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
        } else {
            mListView.setCacheColorHint(getResources().getColor(R.color.transparent));
        }

        mListView.setOnItemClickListener(this); 
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // 하위 클래스에서 재정의한다.
    }
    
    protected View getEmptyPanel() {
        View emptyListPanel;
        // A ViewStub leaves the hierarchy once inflated, so the first call inflates it and later
        // calls get null here and look the panel up by its own id.
        ViewStub emptyListViewStub = (ViewStub) findViewById(R.id.emptyListViewStub);
        if (emptyListViewStub != null) {
            emptyListPanel = emptyListViewStub.inflate();
        } else {
            emptyListPanel = findViewById(R.id.emptyListPanel);
        }
        return emptyListPanel;
    }
 
}
