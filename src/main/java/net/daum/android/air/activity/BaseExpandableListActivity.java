/*
 * Base for screens built around one expandable list. onCreate installs a fixed layout, themes its
 * background and list, and registers the activity as the group and child click listener.
 * Subclasses use mExpandableListView after super.onCreate and override the click handlers.
 */
package net.daum.android.air.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.view.CustomExpandableListView;
import net.daum.android.air.business.AirCustomThemeManager;

public class BaseExpandableListActivity extends BaseActivity implements
		ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {
	
	protected CustomExpandableListView mExpandableListView;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Goes through BaseActivity.setContentView, so the helper also learns the layout.
		this.setContentView(R.layout.base_expandablelist_layout);

        ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout) findViewById(R.id.backgroundView);
        bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_bg));

        // Looks up the same background view again and passes it as the root, so the rule-based
        // lookup searches only beneath it.
        FrameLayout view = (FrameLayout) findViewById(R.id.backgroundView);
        
		ArrayList<AirCustomThemeManager.ThemeSetRule>ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
		ruleList.add(new AirCustomThemeManager.ThemeSetRule(7, R.drawable.theme_common_list_div_bg));
		
		mExpandableListView = (CustomExpandableListView) findViewByIdWithRules(view, R.id.baseExpandableList, ruleList);
		mExpandableListView.setFastScrollEnabled(true);
		
    	// On the default theme the cache color hint matches the default list background; on other
    	// themes it is transparent, letting a themed background show behind the list.
    	if( AirCustomThemeManager.getInstance().isDefaultTheme() ) {
    		mExpandableListView.setCacheColorHint(this.getResources().getColor(R.color.default_list_bg));
    	} else {
    		mExpandableListView.setCacheColorHint(this.getResources().getColor(R.color.transparent));
    	}
		
		mExpandableListView.setOnGroupClickListener(this);
		mExpandableListView.setOnChildClickListener(this);
	
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		
		// Returning false leaves the click unconsumed, so ExpandableListView keeps its default
		// behaviour, such as expanding or collapsing a clicked group.
		return false;
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {

		return false;
	}
}
