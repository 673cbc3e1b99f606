/*
 * changeDataSet swaps in the caller's list and tells the view to refresh. Each row is built with
 * the parent activity as its context and bound to one place.
 */
package net.daum.android.air.activity.map;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

/**
 * Places found by the search, one SearchLocationResultRow each.
 */
public final class SearchLocationResultAdapter extends BaseAdapter {
	private final SearchLocationResultActivity mParentActivity;
	private ArrayList<PlaceInfo> mPlaces = new ArrayList<PlaceInfo>();

	public SearchLocationResultAdapter(SearchLocationResultActivity parentActivity) {
		mParentActivity = parentActivity;
	}

	public void changeDataSet(ArrayList<PlaceInfo> places) {
		// A null list becomes an empty one, so getCount returns 0 instead of failing.
		mPlaces = places != null ? places : new ArrayList<PlaceInfo>();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mPlaces.size();
	}

	@Override
	public PlaceInfo getItem(int position) {
		return mPlaces.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are rebound, not rebuilt; item ids are simply positions.
		SearchLocationResultRow row = convertView != null ? (SearchLocationResultRow) convertView : new SearchLocationResultRow(mParentActivity);
		row.bindRow(getItem(position));
		return row;
	}
}
// ~ END OF FILE
