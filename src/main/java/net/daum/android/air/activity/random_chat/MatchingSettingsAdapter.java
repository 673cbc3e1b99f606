/*
 * Draws the matching settings rows from one row layout that holds a header, a normal
 * title/summary/checkbox row and a seek bar row, and shows whichever part the SettingsItem asks
 * for. The single RangeSeekBar passed in by the activity moves between recycled row views: it is
 * removed from a row bound to a normal item and added to the row bound to a button-layout item.
 * setDisableRandomChat shrinks the visible count to one row.
 */
package net.daum.android.air.activity.random_chat;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.SettingsItem;
import net.daum.android.air.activity.view.RangeSeekBar;

public class MatchingSettingsAdapter extends ArrayAdapter<SettingsItem> {
	private LayoutInflater mInflater;
	private ArrayList<SettingsItem> mItems;
	private RangeSeekBar<Integer> mSeekBar;
	/**
	 * When true, getCount reports only the first item, hiding every row after the on/off switch.
	 */
	private boolean mDisableRandomChat;

	public MatchingSettingsAdapter(Context context, int textViewResourceId, ArrayList<SettingsItem> items, RangeSeekBar<Integer> bar) {
		super(context, textViewResourceId, items);
		this.mItems = items;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mSeekBar = bar;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// The holder is created once per inflated row and reused through the tag when the ListView
		// recycles convertView.
		if (view == null) {
			view = mInflater.inflate(R.layout.matching_setting_list_row, null);
			view.setTag(new SettingsItemViewHolder(view));
		}

		SettingsItemViewHolder holder = (SettingsItemViewHolder) view.getTag();
		if (holder != null) {
			holder.bindViewBySettingsItem(view, mItems.get(position));
		}
		return view;
	}

	@Override
	public int getCount() {
		return mDisableRandomChat ? 1 : super.getCount();
	}

	public void setDisableRandomChat(boolean disable) {
		mDisableRandomChat = disable;
	}

	public final class SettingsItemViewHolder {
		private View mHeader;
		private TextView mHeaderTitle;

		private View mNormalRowLayout;
		private TextView mTitle;
		private TextView mSummary;
		private CheckBox mCheckBox;

		private ViewGroup mSeekbarRowLayout;
		private TextView mSeekInfo;

		public SettingsItemViewHolder(View settingsListRowLayout) {
			mHeader = settingsListRowLayout.findViewById(R.id.header);
			mHeaderTitle = (TextView)mHeader.findViewById(R.id.headerTitle);

			mNormalRowLayout = settingsListRowLayout.findViewById(R.id.normalRowLayout);
			mSeekbarRowLayout = (ViewGroup) settingsListRowLayout.findViewById(R.id.seekbarRowLayout);
			mSeekInfo = (TextView) mSeekbarRowLayout.findViewById(R.id.seekInfo);
			mTitle = (TextView) settingsListRowLayout.findViewById(R.id.title);
			mSummary = (TextView) settingsListRowLayout.findViewById(R.id.summary);
			mCheckBox = (CheckBox) settingsListRowLayout.findViewById(R.id.checkBox);
		}

		public void bindViewBySettingsItem(View convertView, SettingsItem item) {
			if (item != null) {
				final Resources res = mHeaderTitle.getContext().getResources();
				final boolean settingRowEnable = item.isRowEnable();

				if (item.getHeaderTitle() != null) {
					mHeader.setVisibility(View.VISIBLE);
					mHeaderTitle.setText(item.getHeaderTitle());
				} else {
					mHeader.setVisibility(View.GONE);
				}

				if (item.isButtonLayout() == false) {
					mNormalRowLayout.setVisibility(View.VISIBLE);
					mSeekbarRowLayout.setVisibility(View.GONE);
					// A view can have only one parent, so the bar is detached when this recycled
					// row stops showing the age item, leaving it free to be added to another row.
					mSeekbarRowLayout.removeView(mSeekBar);
					mTitle.setText(item.getTitle());
					if (item.getSummary() != null) {
						mSummary.setSingleLine(false);
						mSummary.setEllipsize(null);
						mSummary.setVisibility(View.VISIBLE);
						mSummary.setText(item.getSummary());
					} else {
						mSummary.setVisibility(View.GONE);
					}

					if (settingRowEnable) {
						mTitle.setTextColor(res.getColor(R.color.default_list_font_color));
						mSummary.setTextColor(res.getColor(R.color.setting_summary_text));
						mCheckBox.setVisibility(item.isCheckBoxEnable() ? View.VISIBLE : View.GONE);
						mCheckBox.setChecked(item.isChecked());
						// A clickable row view takes its own taps, so disabled rows (clickable
						// true) swallow them, while enabled rows leave the item click to the
						// ListView.
						convertView.setClickable(false);
					} else {
						mTitle.setTextColor(res.getColor(R.color.setting_title_text_dim));
						mSummary.setTextColor(res.getColor(R.color.setting_summary_text));
						mCheckBox.setVisibility(View.GONE);
						convertView.setClickable(true);
					}
				} else {
					mNormalRowLayout.setVisibility(View.GONE);
					mSeekbarRowLayout.setVisibility(View.VISIBLE);
					// A count below 2 is taken to mean the bar is not attached here yet; tagging
					// it with this row's label lets onRangeSeekBarValuesChanged update the visible
					// age text.
					if (mSeekbarRowLayout.getChildCount() < 2) {
						mSeekBar.setTag(mSeekInfo);
						mSeekbarRowLayout.addView(mSeekBar);
					}
					mSeekInfo.setText(item.getSelectedItemText());
				}

			}
		}

	}
}
