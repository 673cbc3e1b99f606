/*
 * Adapter for the theme list: each row shows a theme's thumbnail, title and version, either an
 * applied marker or an apply button, and a delete button. getView reuses a row view when it is
 * given one and otherwise builds it with newView. newView caches the child views in a holder
 * stored as the view's tag and attaches the click listeners once. bindView fills the row and
 * stores its CustomTheme in both buttons' tags, which is how the listeners know which item to
 * report to the ActionListener. The list is assigned from outside through setList and is not
 * copied.
 */
package net.daum.android.air.activity.setting;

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
	private ArrayList<CustomTheme> mList;
    private final int               mLayoutId;
    private final LayoutInflater    mInflater;
    private Context                 mContext;

    /**
     * Receives apply and delete clicks; when null, clicks are ignored.
     */
    private ActionListener          mActionListener;

	public interface ActionListener {
		void onApplyButtonClick (final CustomTheme item);
		void onDeleteButtonClick(final CustomTheme item);
	}

    public CustomThemeListAdapter(Context context, int layoutId, ActionListener listener) {
    	mContext = context;
        mLayoutId = layoutId;
        mActionListener = listener;

        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }
    
    public void setList(ArrayList<CustomTheme> list) {
    	mList = list;
    }

    public ArrayList<CustomTheme> getList() {
    	return mList;
    }

    public View newView(ViewGroup parent) {
    	final View view = mInflater.inflate(mLayoutId, null);

        final CustomDownloadListUiHolder uiHolder = new CustomDownloadListUiHolder();
        uiHolder.mThumbnailView = (ImageView) view.findViewById(R.id.thumb_image);
        uiHolder.mTitleText = (TextView) view.findViewById(R.id.title_text);
        uiHolder.mVersionText = (TextView) view.findViewById(R.id.version_text);
        uiHolder.mApplyBtn = (TextView) view.findViewById(R.id.apply_btn);
        uiHolder.mAppliedView = (ViewGroup) view.findViewById(R.id.applied_view);
        uiHolder.mDeleteBtn = (TextView) view.findViewById(R.id.delete_btn);

        final String deleteString = mContext.getResources().getString(R.string.button_delete);
        // The span covers the full label length, so the whole delete text is underlined.
        SpannableString content = new SpannableString(deleteString);
        content.setSpan(new UnderlineSpan(), 0, content.length(), 0);
        uiHolder.mDeleteBtn.setText(content);

        uiHolder.mApplyBtn.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		if(mActionListener != null) {
        			// The tag is set in bindView, so a recycled row reports the item it is bound
        			// to now, not the one it was created for.
        			final CustomTheme item = (CustomTheme) v.getTag();
        			if(item != null) {
        				mActionListener.onApplyButtonClick(item);
        			}
        		}
        	}
        });

        uiHolder.mDeleteBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(mActionListener != null) {
        			final CustomTheme item = (CustomTheme) v.getTag();
        			if(item != null) {
        				mActionListener.onDeleteButtonClick(item);
        			}
        		}
			}
		});
        // Keeping the holder as the tag lets bindView reach the child views without calling
        // findViewById on each bind.
        view.setTag(uiHolder);
        return view;
    }

    public void bindView(View view, int position) {
    	final CustomDownloadListUiHolder uiHolder = (CustomDownloadListUiHolder) view.getTag();
    	final CustomTheme item = mList.get(position);

        // The version text is the localized version label, a space, then the item's version
        // string.
        final String version = AirApplication.getInstance().getResources().getString(R.string.version) + " " + item.getVersion();
    	uiHolder.mTitleText.setText(item.getTitle());
    	uiHolder.mVersionText.setText(version);
    	uiHolder.mThumbnailView.setImageDrawable(item.getImage());

    	final String curThemeName = AirPreferenceManager.getInstance().getCustomTheme();
    	// A row shows as applied when the manager reports the default theme in use and this is the
    	// default item, or when the stored theme name matches the item's package ignoring case;
    	// otherwise the apply button shows.
    	if ((AirCustomThemeManager.getInstance().isDefaultTheme() && item.isDefault())
    	 || curThemeName.equalsIgnoreCase(item.getPackageName())) {
    	    uiHolder.mApplyBtn.setVisibility(View.GONE);
    	    uiHolder.mAppliedView.setVisibility(View.VISIBLE);
    	} else {
    	    uiHolder.mApplyBtn.setVisibility(View.VISIBLE);
    	    uiHolder.mAppliedView.setVisibility(View.GONE);
    	}

    	// The default entry cannot be deleted, so its delete button is hidden.
    	if(item.isDefault()) {
    	    uiHolder.mDeleteBtn.setVisibility(View.GONE);
    	} else {
    	    uiHolder.mDeleteBtn.setVisibility(View.VISIBLE);
    	}

    	// Set CustomTheme item to each button tags.
    	uiHolder.mApplyBtn.setTag(item);
    	uiHolder.mDeleteBtn.setTag(item);
    }

    @Override
    public boolean isEnabled(int position) {
        // Rows themselves are never enabled; only the buttons inside them react to taps.
        return false;
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for an unset list or an out-of-range position instead of throwing.
        return mList == null || position < 0 || position >= mList.size() ? null : mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when the list changes.
        return position;
    }
    
    @Override
    public View getView(int position, View view, ViewGroup parent) {
    	if (view == null) {
    	    view = newView(parent);
    	}
    	bindView(view, position);
    	return view;
    }
    
	/**
	 * Cached child views of one row, created in newView and read back in bindView.
	 */
	private class CustomDownloadListUiHolder {
        public ImageView    mThumbnailView;
	    public TextView     mTitleText;
	    public TextView     mVersionText;
	    public TextView     mApplyBtn;
	    public ViewGroup    mAppliedView;
	    public TextView     mDeleteBtn;
	}
}
