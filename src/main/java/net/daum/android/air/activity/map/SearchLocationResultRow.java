/*
 * List row that shows one PlaceInfo as a name line and an address line, both parsed as HTML. When
 * the place has a category depth, the address is prefixed with the category at that depth. The
 * info button opens PlaceInfoViewActivity for the place last bound. The constructor inflates
 * before looking up children, because findViewById needs the inflated views.
 */
package net.daum.android.air.activity.map;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;

public final class SearchLocationResultRow extends LinearLayout {
	private SearchLocationResultActivity mParentActivity;

	private TextView mNameField;
	private TextView mAddressField;
	private ImageView mInfoButton;

	private PlaceInfo mPlaceInfo;

	public SearchLocationResultRow(final SearchLocationResultActivity parentActivity) {
		super(parentActivity);

		mParentActivity = parentActivity;

		inflate(mParentActivity);
		initialize();
		wireUpControls();
	}

	private void inflate(final Context context) {
		LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.search_location_result_row, this);
	}

	private void initialize() {
		mNameField = (TextView) findViewById(R.id.nameField);
		mAddressField = (TextView) findViewById(R.id.addressField);
		mInfoButton = (ImageView) findViewById(R.id.infoButton);
	}

	private void wireUpControls() {
		mInfoButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performInfoButtonClickAction();
			}
		});
	}

	public void bindRow(final PlaceInfo placeInfo) {
		mPlaceInfo = placeInfo;

		// Example: category "A:B:C" with depth 2 gives "[B] address". The depth must not exceed
		// the number of colon-separated parts, or indexing fails.
		String[] categoryList = placeInfo.getCategory().split(":");
		int count = placeInfo.getCategoryDepth();
		String address;
		if (count > 0) {
			address = String.format("[%s] %s", categoryList[count - 1], placeInfo.getAddress());
		} else {
			address = placeInfo.getAddress();
		}
		mNameField.setText(Html.fromHtml(placeInfo.getName()));
		mAddressField.setText(Html.fromHtml(address));
	}

	private void performInfoButtonClickAction() {
		// Uses whichever place the latest bindRow call stored, so recycled rows open the place
		// they currently show.
		PlaceInfoViewActivity.invokeActivity(mParentActivity, mPlaceInfo);
	}

}
// ~ END OF FILE
