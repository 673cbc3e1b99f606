/*
 * Provides one list row that can show either a history category entry or a settings entry. Both
 * inflated layouts are stacked in a frame, and only one is visible at a time. Each bind overload
 * shows its own layout and hides the other, so a recycled row can switch between the two kinds.
 */
package net.daum.android.air.activity.history;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.activity.setting.SettingsAdapter;
import net.daum.android.air.activity.setting.SettingsItem;

public final class HistoryRow extends FrameLayout {
    private View mHistoryRow;
    private View mSettingRow;

    private TextView mCategoryField;
    private TextView mCountField;

    public HistoryRow(Context context) {
        super(context);

        inflate(context);
        initialize();
    }

    private void inflate(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Both layouts are inflated without a parent and then added to the frame, so every row
        // holds both view trees.
        mHistoryRow = inflater.inflate(R.layout.history_main_row, null);
        mSettingRow = inflater.inflate(R.layout.setting_list_row, null);

        addView(mHistoryRow);
        addView(mSettingRow);
    }

    private void initialize() {
        mCategoryField = (TextView) mHistoryRow.findViewById(R.id.categoryField);
        mCountField = (TextView) mHistoryRow.findViewById(R.id.countField);

        // The settings view holder is created once here and stored as the tag, which
        // bind(SettingsItem) reads back.
        mSettingRow.setTag(SettingsAdapter.SettingsItemViewHolder.createViewHolder(mSettingRow));
    }

    public void bind(HistoryCategory model) {
        mHistoryRow.setVisibility(View.VISIBLE);
        mSettingRow.setVisibility(View.GONE);

        mCategoryField.setText(model.getTitleId());

        // A negative item count hides the count text; zero and above are shown as a number.
        if (model.getItemCount() < 0) {
            mCountField.setVisibility(View.GONE);
        } else {
            mCountField.setVisibility(View.VISIBLE);
            mCountField.setText(String.valueOf(model.getItemCount()));
        }
    }

    public void bind(SettingsItem model) {
        mHistoryRow.setVisibility(View.GONE);
        mSettingRow.setVisibility(View.VISIBLE);

        View view = mSettingRow;
        // A null item or a missing holder leaves the settings layout visible with its content
        // unchanged.
        if (model != null) {
            SettingsAdapter.SettingsItemViewHolder holder = (SettingsAdapter.SettingsItemViewHolder) view.getTag();
            if (holder != null) {
                holder.bindViewBySettingsItem(view, model);
            }
        }
    }

}
