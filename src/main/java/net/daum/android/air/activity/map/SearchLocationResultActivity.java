/*
 * Shows the PlaceInfo list passed in the SEARCH_RESULT extra, with a header built from
 * SEARCH_KEYWORD. Tapping a row puts that place in the launching intent as PLACE_INFO and finishes
 * with RESULT_OK. onCreate must call initialize before populate, because populate needs the
 * adapter and the list read from the intent.
 */
package net.daum.android.air.activity.map;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;

/**
 * Process search location result from SearchLocation activity.
 *
 */

public final class SearchLocationResultActivity extends BaseActivity {
	private ListView mListView;
	private SearchLocationResultAdapter mAdapter;
	private ArrayList<PlaceInfo> mSearchResult;

	/**
	 * Starts the screen with startActivity, so no result is requested; SearchLocationActivity
	 * builds the same extras itself and uses startActivityForResult.
	 */
	public static void invokeActivity(final Context context, final String keyword, final ArrayList<PlaceInfo> result) {
		Intent intent = new Intent(context, SearchLocationResultActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("SEARCH_KEYWORD", keyword);
		intent.putExtra("SEARCH_RESULT", result);

		context.startActivity(intent);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_location_result_main);
		initialize();
		wireUpControls();
		populate();
	}

	private void initialize() {
		setHeaderTitle(getResources().getString(R.string.map_search_result_title_format, getIntent().getStringExtra("SEARCH_KEYWORD")), 1);
		mListView = (ListView) findViewById(R.id.searchResultListView);
		mAdapter = new SearchLocationResultAdapter(this);
		mListView.setAdapter(mAdapter);
		mSearchResult = getIntent().getParcelableArrayListExtra("SEARCH_RESULT");
	}

	private void wireUpControls() {
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reusing the launching intent returns its SEARCH_KEYWORD and SEARCH_RESULT extras
				// together with the chosen place.
				Intent intent = getIntent();
				intent.putExtra("PLACE_INFO", mAdapter.getItem(position));
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}

	private void populate() {
		mAdapter.changeDataSet(mSearchResult);
	}

}
// ~ END OF FILE
