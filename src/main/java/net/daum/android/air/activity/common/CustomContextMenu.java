/*
 * Shows a dialog with a title and a list of menu items, then returns the chosen item's id to the
 * activity that launched it. onCreate reads the title, an optional group count, a position and
 * optional footer text from the intent extras. It copies the id array and the title array into
 * lists and calls initView to build the list. Ids and titles are matched by index, so both arrays
 * must have the same order and length. A tap writes the id at that index and the unchanged
 * position into the launching intent and finishes with RESULT_OK.
 */
package net.daum.android.air.activity.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.common.ValidationUtils;

public class CustomContextMenu extends BaseDialog{
	private static final String TAG = CustomContextMenu.class.getSimpleName();
	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;
	private String mTitle = null;
	private int mGroupCount;
	private ArrayList<Integer> mItemId = null;
	private ArrayList<String> mItemTitle = null;

	private int mPosition = 0;
	private String mAdditionalInfo = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.popup_context_menu);

		Bundle bundle = getIntent().getExtras();
		mTitle = bundle.getString("context_menu_title");
		// The default of -1 applies when the extra is absent, and initView shows the count only
		// when it is above 0, so a missing count and a count of 0 both keep it hidden.
		mGroupCount = bundle.getInt("GROUP_COUNT", -1);
		// The position is not used here; it is only sent back with the result.
		mPosition = bundle.getInt("context_menu_position");
		mAdditionalInfo = bundle.getString("context_menu_additional_info");

		mItemId = new ArrayList<Integer>();
		mItemTitle = new ArrayList<String>();
		// Both arrays are required extras, because the loops read their length directly.
		int itemIds[] = bundle.getIntArray("context_menu_item_id");
		for (int i=0; i<itemIds.length; i++) {
			mItemId.add(itemIds[i]); 
		}
		String itemTitles[] = bundle.getStringArray("context_menu_item_title");
		for (int i=0; i<itemTitles.length; i++) {
			mItemTitle.add(itemTitles[i]); 
		}

		initView();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	private void initView() {

		TextView titleTextView = (TextView) findViewById(R.id.contextMenu_title);
		titleTextView.setText(mTitle);
		if (mGroupCount > 0) {
			TextView groupCountTextView = (TextView) findViewById(R.id.groupCount);
			groupCountTextView.setVisibility(View.VISIBLE);
			// For example, a count of 5 is shown as " (5)" after the title.
			groupCountTextView.setText(" (" + mGroupCount + ")");
		}

		ListView listView = (ListView) findViewById(R.id.contextMenu_list);

		// The footer is added before setAdapter, which older ListView versions require. Passing
		// false for isSelectable keeps footer taps from reaching the click listener.
		if (!ValidationUtils.isEmpty(mAdditionalInfo)) {
			TextView footerView = (TextView)this.getLayoutInflater().inflate(R.layout.popup_context_menu_footer, null);
			footerView.setText(mAdditionalInfo);
			listView.addFooterView(footerView, null, false);
		}
		
		ContextMenuAdapter adapter = new ContextMenuAdapter(this, R.layout.popup_context_menu_row, mItemTitle);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Reusing the launching intent sends every original extra back with the result,
				// plus the selected id and the position.
				Intent intent = getIntent();
				// The list has no header, so a clicked position indexes straight into mItemId.
				intent.putExtra("context_menu_selected_id", mItemId.get(position));
				intent.putExtra("context_menu_position", mPosition);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
		

		
	}

	
	/**
	 * Turns each title into a popup_context_menu_row view, reusing convertView when the list
	 * offers one.
	 */
	public class ContextMenuAdapter extends ArrayAdapter<String> {
		private ArrayList<String> mItems;
		private LayoutInflater mInflater;
		
		public ContextMenuAdapter(Context context, int textViewResourceId, ArrayList<String> items) {
			super(context, textViewResourceId, items);
			mItems = items;
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null) {
				view = mInflater.inflate(R.layout.popup_context_menu_row, null);
			}
			String item = mItems.get(position);
			// A null title sets no text, so a recycled row keeps the text it showed before.
			if (item != null) {
				TextView title = (TextView) view.findViewById(R.id.messagePopup_title);
				title.setText(item);
			}
			return view;
		}
	}

}
