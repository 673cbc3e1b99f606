/*
 * The adapter holds the caller's list itself, so changeDataSet must be called again after any
 * change for the view to refresh; item ids are just positions.
 */
package net.daum.android.air.activity.map;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Keyword suggestions of the place search, one SearchLocationRow each.
 */
public final class SearchLocationAdapter extends BaseAdapter {
	private final Context mContext;
	private ArrayList<String> mKeywords = new ArrayList<String>();

	public SearchLocationAdapter(Context context) {
		mContext = context;
	}

	public void changeDataSet(ArrayList<String> keywords) {
		// The list must be non-null, since getCount calls size on it.
		mKeywords = keywords;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mKeywords.size();
	}

	@Override
	public String getItem(int position) {
		return mKeywords.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view is reused and rebound; the cast relies on the list handing back only
		// rows made here.
		SearchLocationRow row = convertView != null ? (SearchLocationRow) convertView : new SearchLocationRow(mContext);
		row.bindRow(getItem(position));
		return row;
	}
}
// ~ END OF FILE
