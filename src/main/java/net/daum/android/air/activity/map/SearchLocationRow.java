/*
 * List row for one keyword suggestion: it inflates its layout into itself, finds the text field,
 * and bindRow sets the plain text shown. The constructor must inflate before initialize, because
 * the field lookup needs the inflated children.
 */
package net.daum.android.air.activity.map;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;

public final class SearchLocationRow extends LinearLayout {
	private TextView mKeywordField;

	public SearchLocationRow(Context context) {
		super(context);
		inflate(context);
		initialize();
	}

	private void inflate(Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.search_location_row, this);
	}

	private void initialize() {
		mKeywordField = (TextView) findViewById(R.id.keywordField);
	}

	public void bindRow(String keyword) {
		mKeywordField.setText(keyword);
	}

}
// ~ END OF FILE
