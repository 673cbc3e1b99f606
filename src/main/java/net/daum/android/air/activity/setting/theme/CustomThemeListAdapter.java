/*
 * Builds the rows of the theme list: each row shows a theme's thumbnail, title and version. It
 * swaps the apply button for an "applied" marker on the current theme and hides delete on the
 * default entry. getView inflates a row through newView only when no recycled view is offered,
 * then bindView fills it. Button clicks reach the ActionListener through the CustomTheme that
 * bindView stores as each button's tag. Because of this, listeners are attached once per inflated
 * row yet act on whatever item the row currently shows.
 */
package net.daum.android.air.activity.setting.theme;

import android.content.Context;
import android.text.SpannableString;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.CustomTheme;

public class CustomThemeListAdapter extends BaseAdapter {
	
	/**
	 * Receives apply and delete taps along with the theme of the tapped row.
	 */
	public interface ActionListener {
		void onApplyButtonClick(CustomTheme item);
		void onDeleteButtonClick(CustomTheme item);
	}
	
	private final LayoutInflater	mInflater;
	private final int 		mLayoutId;
	private Context 		mContext;
	private ArrayList<CustomTheme>	mList;
	private ActionListener	mActionListener;
	
	public CustomThemeListAdapter(Context context, int layoutId, ActionListener actionListener) {
		super();
		mContext = context;
		this.mLayoutId = layoutId;
		mActionListener = actionListener;
		mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * The caller's list is kept by reference, so the caller must call notifyDataSetChanged after
	 * changing it or calling this.
	 */
	public void setList(ArrayList<CustomTheme> packageThemeItemArray) {
		mList = packageThemeItemArray;
	}
	
	public ArrayList<CustomTheme> getList() {
		return mList;
	}
	
	/**
	 * Make a view to hold each row, only called when convertView is null.
	 */
	public View newView(ViewGroup parent) {
		View view = mInflater.inflate(mLayoutId, null);

		CustomDownloadListUiHolder holder = new CustomDownloadListUiHolder();
		holder.mThumbnailView = (ImageView) view.findViewById(R.id.thumb_image);
		holder.mTitleText = (TextView) view.findViewById(R.id.title_text);
		holder.mVersionText = (TextView) view.findViewById(R.id.version_text);
		holder.mApplyBtn = (TextView) view.findViewById(R.id.apply_btn);
		holder.mAppliedView = (ViewGroup) view.findViewById(R.id.applied_view);
		holder.mDeleteBtn = (TextView) view.findViewById(R.id.delete_btn);
		
		// The underline span covers the whole label, from 0 to its length; for a six-character
		// label that is 0 to 6.
		String szDeleteBtn = mContext.getResources().getString(R.string.button_delete);
		SpannableString content = new SpannableString(szDeleteBtn);
		content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
		holder.mDeleteBtn.setText(content);
		
		// The item is read from the button's tag at click time rather than captured here, because
		// recycled rows get rebound to other positions.
		holder.mApplyBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActionListener != null) {
					CustomTheme item = (CustomTheme) v.getTag();
					if(item != null) {
						mActionListener.onApplyButtonClick(item);
					}
				}
			}
		});
		holder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActionListener != null) {
					CustomTheme item = (CustomTheme) v.getTag();
					if(item != null) {
						mActionListener.onDeleteButtonClick(item);
					}
				}
			}
		});
		
		view.setTag(holder);
		return view;
	}

	/**
	 * Update a view with the content of corresponding object.
	 */
	public void bindView(View view, int position) {
		// Relies on the view having come from newView, which stored the holder as its tag.
		CustomDownloadListUiHolder holder = (CustomDownloadListUiHolder) view.getTag();
		CustomTheme item = mList.get(position);
		String version = AirApplication.getInstance().getResources().getString(R.string.version) + " " + item.getVersion();
		holder.mTitleText.setText(item.getTitle());
		holder.mVersionText.setText(version);
		holder.mThumbnailView.setImageDrawable(item.getImage());
		
		AirPreferenceManager pref = AirPreferenceManager.getInstance();
		String curThemeName = pref.getCustomTheme();
		
		// A row is shown as applied when the stored theme name matches its package ignoring case,
		// or when the manager reports the default theme active and this row is the default entry.
		if((AirCustomThemeManager.getInstance().isDefaultTheme() && item.isDefault()) || curThemeName.equalsIgnoreCase(item.getPackageName())) {
			holder.mApplyBtn.setVisibility(View.GONE);
			holder.mAppliedView.setVisibility(View.VISIBLE);
		} else {
			holder.mApplyBtn.setVisibility(View.VISIBLE);
			holder.mAppliedView.setVisibility(View.GONE);
		}
		if(item.isDefault()) {
			holder.mDeleteBtn.setVisibility(View.GONE);
		} else {
			holder.mDeleteBtn.setVisibility(View.VISIBLE);
		}

		// The tags must be refreshed on every bind so that a recycled row's buttons act on its
		// current item.
		holder.mApplyBtn.setTag(item);
		holder.mDeleteBtn.setTag(item);
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Rows themselves never respond to selection; only their buttons react.
		return false;
	}
	
	@Override
	public int getCount() {
		// An unset list counts as empty instead of throwing.
		return mList != null ? mList.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// An unset list or an out-of-range position returns null instead of throwing.
		return mList != null && 0 <= position && position < mList.size() ? mList.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = newView(parent);
		}
		bindView(convertView, position);
		return convertView;
	}

	/**
	 * Caches the row's child views so that bindView avoids repeated findViewById lookups.
	 */
	private class CustomDownloadListUiHolder {
		public ImageView mThumbnailView;
		public TextView mTitleText;
		public TextView mVersionText;
		public TextView mApplyBtn;
		public ViewGroup mAppliedView;
		public TextView mDeleteBtn;
	}
}
