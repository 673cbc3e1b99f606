/*
 * Presents the history categories from the shared HistoryManager, followed by an optional list of
 * settings items, as one list. Each row is drawn with a reusable HistoryRow. Categories take
 * positions 0 to size-1 and settings items the positions after them.
 */
package net.daum.android.air.activity.history;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.activity.setting.SettingsItem;

public class HistoryAdapter extends BaseAdapter {

    protected Context mContext;
    protected HistoryManager mHistoryManager;
    protected List<SettingsItem> mSettingItems;
    protected List<HistoryCategory> mCategoryData;

    /**
     * Leaves mSettingItems null, so the list holds categories only; getCount then never counts
     * past them and getItem never reaches the settings branch.
     */
    public HistoryAdapter(Context context) {
        mContext = context;
        mHistoryManager = HistoryManager.getInstance();
        mCategoryData = mHistoryManager.getHistoryCategories();
    }

    public HistoryAdapter(Context context, List<SettingsItem> settingItems) {
        mContext = context;
        mHistoryManager = HistoryManager.getInstance();
        mCategoryData = mHistoryManager.getHistoryCategories();
        mSettingItems = settingItems;
    }

    @Override
    public int getCount() {
        int count = 0;
        count = mCategoryData.size();
        if (mSettingItems != null) {
            count += mSettingItems.size();
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        // For example, with 3 categories and 2 settings items, position 4 maps to settings item 4
        // - 3 = 1.
        if(position < mCategoryData.size()) {
            return mCategoryData.get(position);
        } else {
            return mSettingItems.get(position - mCategoryData.size());
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Every row is a HistoryRow, so a recycled convertView can be cast and rebound to either
        // kind of item.
        HistoryRow view = (HistoryRow) convertView;

        if (view == null) {
            view = new HistoryRow(mContext);
        }
        if (position < mCategoryData.size()) {
            view.bind(mCategoryData.get(position));
        } else {
            view.bind(mSettingItems.get(position - mCategoryData.size()));
        }

        return view;
    }

    /**
     * The manager is handed the category list to recount, and notifyDataSetInvalidated then makes
     * the list redraw every row.
     */
    public void requeryItemCounts() {
        mHistoryManager.getItemCount(mCategoryData);
        notifyDataSetInvalidated();
    }
}
