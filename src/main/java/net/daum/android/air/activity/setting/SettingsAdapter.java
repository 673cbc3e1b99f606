/*
 * Renders SettingsItem rows into the setting_list_row layout, recycling views through a holder
 * kept in each view's tag. All per-row choices come from SettingsItem query methods, so subclasses
 * shape their row by overriding those methods. Every visibility is set on each bind, so a recycled
 * view never keeps the previous item's look. Button-style rows get a click listener that reads its
 * item from the Button's tag; normal rows get no listener here.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;

public class SettingsAdapter extends ArrayAdapter<SettingsItem> {
	/**
	 * Same list reference handed to super, so positions read here match the adapter's count after
	 * the owner changes the list and calls notifyDataSetChanged.
	 */
	private ArrayList<SettingsItem> mItems;
	private LayoutInflater mInflater;

	/**
	 * textViewResourceId is only forwarded to super; getView always inflates setting_list_row
	 * itself.
	 */
	public SettingsAdapter(Context context, int textViewResourceId,
			ArrayList<SettingsItem> objects) {
		super(context, textViewResourceId, objects);
		this.mItems = objects;
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		// A holder is created only for a freshly inflated row; a recycled row reuses the holder
		// already in its tag.
		if (view == null) {
			view = mInflater.inflate(R.layout.setting_list_row, null);
			view.setTag(SettingsItemViewHolder.createViewHolder(view));
		}

		SettingsItemViewHolder holder = (SettingsItemViewHolder) view.getTag();
		// A view whose tag is not a holder is returned unbound.
		if (null != holder)
			holder.bindViewBySettingsItem(view, mItems.get(position));
		return view;
	}

	/**
	 * Caches the row's child views so the findViewById lookups run once per inflated row, not on
	 * every bind.
	 */
	public static final class SettingsItemViewHolder {
		private TextView mHeaderTitle;
		private View mNormalRowLayout;
		private View mButtonRowLayout;
		private TextView mButtonMessage;

		private ImageView mNewIcon;
		private TextView mSelectedItem;

		private TextView mTitle;
		private TextView mSummary;
		private ImageView mArrButton;
		private CheckBox mCheckBox;
		private Button mButton;
		
		private ImageView mIconImage;

		public static SettingsItemViewHolder createViewHolder(View view) {
			SettingsItemViewHolder holder = new SettingsItemViewHolder();
			holder.mHeaderTitle = (TextView) view
					.findViewById(R.id.headerTitle);
			holder.mNormalRowLayout = view.findViewById(R.id.normalRowLayout);
			holder.mButtonRowLayout = view.findViewById(R.id.buttonRowLayout);
			holder.mNewIcon = (ImageView) view.findViewById(R.id.isNew);
			holder.mSelectedItem = (TextView) view
					.findViewById(R.id.settings_select_item_info);
			holder.mTitle = (TextView) view.findViewById(R.id.title);
			holder.mSummary = (TextView) view.findViewById(R.id.summary);
			holder.mArrButton = (ImageView) view.findViewById(R.id.arrButton);
			holder.mCheckBox = (CheckBox) view.findViewById(R.id.checkBox);
			holder.mButtonMessage = (TextView) view.findViewById(R.id.ButtonMessage);
			holder.mButton = (Button) view.findViewById(R.id.Button);
			// The listener is installed once per row and resolves its item at click time from the
			// Button's tag, so rebinding only has to swap the tag.
			holder.mButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					SettingsItem item = (SettingsItem)v.getTag();
					// Normal rows set this tag to null, so a stale click on a hidden button does
					// nothing.
					if ( item != null )
						item.onItemClick();
				}
			});
			holder.mIconImage = (ImageView) view.findViewById(R.id.iconImageView);
			return holder;
		}

		/**
		 * A null item leaves the view exactly as it was last bound.
		 */
		public void bindViewBySettingsItem(View view, SettingsItem item) {
			if (item == null)
				return;
			
			Resources resources = mHeaderTitle.getContext().getResources();
			// Read once and used for both the title colours and the selected-text colour, so they
			// always agree.
			boolean isRowEnable = item.isRowEnable();
			
			// header를 처리한다.
			if (item.getHeaderTitle() != null) {
				mHeaderTitle.setVisibility(View.VISIBLE);
				mHeaderTitle.setText(item.getHeaderTitle());
			} else {
				// A null header hides the title, so the row reads as part of the section above it.
				mHeaderTitle.setVisibility(View.GONE);
			}

			// 일반적으로 간혹 사용되는 부분을 우선 처리하고,
			mSelectedItem.setVisibility(View.GONE);
			
			// title 부분에 대한 처리를 한다.
			if (!item.isButtonLayout()) {
				mNormalRowLayout.setVisibility(View.VISIBLE);
				mButtonRowLayout.setVisibility(View.GONE);
				// Clears the tag so a recycled view that earlier showed a button row cannot
				// dispatch clicks to that old item.
				mButton.setTag(null);

				mTitle.setText(item.getTitle());

				if (item.getSummary() != null) {
					// The summary is forced to multi-line with no ellipsis, so long summaries wrap
					// in full instead of being cut off.
					mSummary.setSingleLine(false);
					mSummary.setEllipsize(null);
					mSummary.setVisibility(View.VISIBLE);
					mSummary.setText(item.getSummary());
				} else {
					mSummary.setVisibility(View.GONE);
				}
				
				// Enabled rows use normal colours and show the arrow and checkbox as the item
				// asks. Disabled rows are dimmed and show neither.
				if ( isRowEnable ) {
				    mTitle.setTextColor( resources.getColor(R.color.default_list_font_color) ); 
				    mSummary.setTextColor( resources.getColor(R.color.setting_summary_text) ); 
				    
				    mArrButton.setVisibility( item.isArrowEnable()? View.VISIBLE : View.GONE );
                    mCheckBox.setVisibility( item.isCheckBoxEnable() ? View.VISIBLE : View.GONE );
                    // The checkbox only reflects isChecked at bind time; a changed preference
                    // appears after the owner calls notifyDataSetChanged.
                    mCheckBox.setChecked( item.isChecked() );
                    
                    // A clickable row view consumes its own taps, so disabled rows (clickable)
                    // swallow taps while enabled rows let the list receive them.
                    view.setClickable(false);
				} else {                                                                                                     
                    mTitle.setTextColor( resources.getColor(R.color.setting_title_text_dim) ); 
                    mSummary.setTextColor( resources.getColor(R.color.setting_summary_text) );
                    
                    mArrButton.setVisibility( View.GONE );
                    mCheckBox.setVisibility( View.GONE );
                    
                    view.setClickable(true);
				}

				// shared 부분을 처리한다.
				mNewIcon.setVisibility( item.isNewFlag() == true ? View.VISIBLE : View.GONE);

				// Optional value text; its colour follows the same enabled or dimmed state as the
				// title.
				String selectedItemText = item.getSelectedItemText();
				if ( selectedItemText != null ) {
					mSelectedItem.setVisibility(View.VISIBLE);
					mSelectedItem.setText(selectedItemText);
					if ( isRowEnable ) {
					    mSelectedItem.setTextColor( resources.getColor(R.color.talkroom_last_messate_time_text) );
					} else {
                        mSelectedItem.setTextColor( resources.getColor(R.color.setting_title_text_dim) );
					}
				} else {
					mSelectedItem.setVisibility(View.GONE);
				}
				
				// The icon view is shown only when the item supplies a drawable.
				Drawable drawable = item.getIconImage();
				if ( drawable != null ) {
					mIconImage.setVisibility(View.VISIBLE);
					mIconImage.setImageDrawable(drawable);
				} else {
					mIconImage.setVisibility(View.GONE);
				}
			} else {
				// Button layout hides the normal row, turns the title into the button label and
				// the summary into the message. The tag set here lets the shared listener call
				// this item's onItemClick.
				mNormalRowLayout.setVisibility(View.GONE);
				mButtonRowLayout.setVisibility(View.VISIBLE);
				mButton.setTag(item);

				if (item.getSummary() != null) {
					mButtonMessage.setVisibility(View.VISIBLE);
					mButtonMessage.setText(item.getSummary());
				} else {
					mButtonMessage.setVisibility(View.GONE);
				}
				
				mButton.setText( item.getTitle() );
			}
		}
	}
}
