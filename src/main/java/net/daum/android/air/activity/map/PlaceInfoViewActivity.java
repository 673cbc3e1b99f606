/*
 * Shows a place's details, passed in as a PlaceInfo extra, and lets the user act on them. onCreate
 * reads the extra and finds the views, starts two background tasks, attaches click handlers, then
 * fills the fields. The tasks later show a downloaded thumbnail and reveal the road view button
 * when the place supports it. Taps open road view, hand the location to an external map app, or
 * ask for confirmation before a phone call; the map and call flows go through a MessagePopup
 * started for result, and onActivityResult finishes them.
 */
package net.daum.android.air.activity.map;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.was.api.MapDao;
import net.daum.android.map.coord.MapCoord;
import net.daum.android.map.coord.MapCoordLatLng;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

import java.util.Locale;

public final class PlaceInfoViewActivity extends BaseActivity {
	private static final String TAG = PlaceInfoViewActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	/**
	 * Set between onPause and onResume; the click listener ignores taps while it is true.
	 */
	private boolean mPaused = false;
	private PlaceInfo mPlaceInfo;
	private static final String FILTER = "mypeople";

	private ImageView mImageFrameField;
	private ImageView mImageField;
	private TextView mCategoryField;
	private RatingBar mRatingBar;
	private TextView mHomepageField;
	private ImageView mRoadviewButton;
	private LinearLayout mAddressPanel;
	private LinearLayout mPhoneNumberPanel;
	private TextView mAddressField;
	private TextView mPhoneNumberField;

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP closes any activities above an existing instance of this screen in
	 * the task instead of stacking another copy on top.
	 */
	public static void invokeActivity(Context context, PlaceInfo placeInfo) {
		Intent intent = new Intent(context, PlaceInfoViewActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra("PLACE_INFO", placeInfo);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.place_info_view_main);
        setHeaderTitle(R.string.title_place_info_view, 1);

        // initialize must run first because it sets mPlaceInfo and finds the views that the tasks
        // and populate use.
        initialize();
        
        //뷰 작업은 다 되었으니, 비동기로 나머지 처리.
        if (mPlaceInfo != null && !ValidationUtils.isEmpty(mPlaceInfo.getImageUrl())) {
        	new GetPlaceThumbnailTask().execute(mPlaceInfo.getImageUrl());
        }
        // Started even without a thumbnail. populate hides the road view button first, and because
        // onPostExecute runs on the main thread only after onCreate returns, the task's result is
        // what finally decides the button's visibility.
        new GetRoadviewInfoTask().execute();
        
        wireUpControls();
        populate();
	}
	
	@Override
	protected void onPause() {
		mPaused = true;
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		mPaused = false;
		super.onResume();
	}
	
	@SuppressWarnings("incomplete-switch")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (RESULT_OK == resultCode) {
			switch (requestCode) {
			case C.ActivityRequest.CALL_3G_CONFIRM:
			    // The number comes back in the result data's "pn" extra, the same key
			    // performPhoneNumberPanelClickAction put it under.
			    callUsing3GNetwork(data.getStringExtra("pn"));
				break;
			case C.ActivityRequest.GO_TO_MARKET:
				try {
					Intent intent = new Intent();
					intent.setAction(Intent.ACTION_VIEW);
					// Reached after the user agreed in the popup shown when no app could handle
					// the map URI; opens the store page for the map app instead.
					intent.setData(Uri.parse("market://details?id=net.daum.android.map"));
					startActivity(intent);
					AirLaunchManager.getInstance().setIgnoreKey(getIntent());
				} catch (ActivityNotFoundException e) {
					showMessage(R.string.app_name, R.string.error_toast_not_exist_market_app);
				}
				break;
			}
		}
	}

	private void initialize() {
		mPlaceInfo = (PlaceInfo)getIntent().getParcelableExtra("PLACE_INFO");

        mImageFrameField = (ImageView)findViewById(R.id.iconImageField);
		mImageField = (ImageView)findViewById(R.id.imageField);
		mCategoryField = (TextView)findViewById(R.id.categoryField);
		mRatingBar = (RatingBar)findViewById(R.id.ratingBar);
		mHomepageField = (TextView)findViewById(R.id.homepageField);
		mRoadviewButton = (ImageView)findViewById(R.id.roadviewButton);
		mAddressPanel = (LinearLayout)findViewById(R.id.addressPanel);
		mPhoneNumberPanel = (LinearLayout)findViewById(R.id.phoneNumberPanel);
		mAddressField = (TextView)findViewById(R.id.addressField);
		mPhoneNumberField = (TextView)findViewById(R.id.phoneNumberField);
	}

	private void wireUpControls() {
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mPaused) {
					return;
				}
				if (v == mRoadviewButton) {
					performRoadviewButtonClickAction();
				} else if( v == mAddressPanel) {
					performRunDaumMapsButtonClickAction();
				} else if( v == mPhoneNumberPanel) {
                    performPhoneNumberPanelClickAction();
				}
			}
		};

		mRoadviewButton.setOnClickListener(clickListener);
		mAddressPanel.setOnClickListener(clickListener);
		// Without telephony the phone panel stays visible but gets no listener, so tapping it does
		// nothing.
		if (ValidationUtils.canUseTelephony(this)) {
			mPhoneNumberPanel.setOnClickListener(clickListener);
		}
	}

	private void populate() {
		// Example: category "Food:Korean:BBQ" with depth 3 gives categories[1] + " > " +
		// categories[2], that is "Korean > BBQ"; with depth 0 or 1 only the first level is shown.
		String[] categories = mPlaceInfo.getCategory().split(":");
		int categoriesCount = mPlaceInfo.getCategoryDepth();
		String category = null;
		if( categoriesCount < 2) {
			category  = categories[0];
		} else {
			category = categories[categoriesCount-2] + " > " + categories[categoriesCount-1];
		}
		mCategoryField.setText(Html.fromHtml(category));		
		mRatingBar.setRating(mPlaceInfo.getRate());
		mHomepageField.setText(mPlaceInfo.getHompageUrl());
		// Hidden until GetRoadviewInfoTask reports that road view exists at this spot.
		mRoadviewButton.setVisibility(View.GONE);
		
		//주소 & 전화번호 설정.
		if (ValidationUtils.isEmpty(mPlaceInfo.getAddress())) {
			mAddressPanel.setVisibility(View.GONE);
		} else {
			mAddressField.setText(mPlaceInfo.getAddress());
			mAddressPanel.setVisibility(View.VISIBLE);
		}
		if (ValidationUtils.isEmpty(mPlaceInfo.getPhoneNumber())) {
			mPhoneNumberPanel.setVisibility(View.GONE);
		} else {
			mPhoneNumberField.setText(mPlaceInfo.getPhoneNumber());
			mPhoneNumberPanel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * ACTION_CALL dials straight away with no dialer step; if no activity handles it, a message is
	 * shown instead.
	 */
	private void callUsing3GNetwork(String phoneNumber) {
		try {
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + phoneNumber));
			startActivity(intent);
			AirLaunchManager.getInstance().setIgnoreKey(getIntent());
		} catch (ActivityNotFoundException e) {
			showMessage(R.string.phone_call, R.string.error_toast_not_exist_call_app);
		}
	}
	
	private void performRoadviewButtonClickAction() {
		// Road view needs the coordinates converted with toWcong; the title prefers the name,
		// stripped of markup by Html.fromHtml, and falls back to the address.
		MapCoord mapCoord = new MapCoord(mPlaceInfo.getX(), mPlaceInfo.getY(), 1);
		String address = null;
		if (!ValidationUtils.isEmpty(mPlaceInfo.getName())) {
			address = Html.fromHtml(mPlaceInfo.getName()).toString();
		} else {
			address = mPlaceInfo.getAddress();
		}
		RoadviewActivity.invokeActivity(this, address, mapCoord.toWcong().getX(),
				mapCoord.toWcong().getY());
	}
	
	private void performRunDaumMapsButtonClickAction() {
		boolean startFailed = false;
		Intent intent = new Intent();
		MapCoord mapCoord = new MapCoord(mPlaceInfo.getX(), mPlaceInfo.getY(), 1);
		MapCoordLatLng mapCoordLatLng = mapCoord.toWgs();
		// Locale.US keeps the decimal point a dot; in a locale that writes 37,5 the comma would
		// merge with the separator between latitude and longitude.
		intent.setData(Uri.parse(String.format(Locale.US, "daummaps://look?p=%f,%f", mapCoordLatLng.getLatitude(), mapCoordLatLng.getLongitude())));
		intent.setAction(Intent.ACTION_VIEW);
		try {
			startActivity(intent);
			finish();
		} 
		catch (ActivityNotFoundException e) {
			startFailed = true;
		};
		// When no app handles the URI, a Yes/No popup offers the store; a Yes comes back through
		// onActivityResult with GO_TO_MARKET.
		if( startFailed == true ) {
			Intent messageIntent = new Intent(this, MessagePopup.class);
            messageIntent.putExtra("message_popup_title", getString(R.string.app_name));
    		messageIntent.putExtra("message_popup_message", getString(R.string.confirm_move_to_market_for_download_daum_map));
    		messageIntent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.YesNo);
    		startActivityForResult(messageIntent, C.ActivityRequest.GO_TO_MARKET);
		}
	}	
	
    private void performPhoneNumberPanelClickAction() {
        Intent intent = new Intent(this, MessagePopup.class);
        intent.putExtra("message_popup_title", getString(R.string.phone_call));
        intent.putExtra("message_popup_message", getString(R.string.phone_call_confirm_text));
        intent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.YesNo);
        // The displayed number text is passed along so onActivityResult can dial it after
        // confirmation.
        intent.putExtra("pn", mPhoneNumberField.getText());
        startActivityForResult(intent, C.ActivityRequest.CALL_3G_CONFIRM);
	}
    
	/**
	 * Asks MapDao on a worker thread whether road view exists at the place's toWcong coordinates;
	 * any exception counts as not available.
	 */
	private class GetRoadviewInfoTask extends AsyncTask<Void, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Void... params) {
			boolean available = false;
			try {
				MapCoord mapCoord = new MapCoord(mPlaceInfo.getX(), mPlaceInfo.getY(), 1);
				// Reverse 작업
				mapCoord = mapCoord.toWcong();
				available = MapDao.isRoadviewAvailable(mapCoord.toWcong().getX(), mapCoord.toWcong().getY());
			} catch (Exception e){} 
			return available;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					mRoadviewButton.setVisibility(View.VISIBLE);
				}
				else {
					mRoadviewButton.setVisibility(View.GONE);
				}
			} catch (Exception e) {}
		}
	}
	
	/**
	 * Downloads the thumbnail bytes over HTTP in the background and shows them once decoded; any
	 * failure leaves the default image in place.
	 */
	private class GetPlaceThumbnailTask extends AsyncTask<String, Void, Boolean> {
		private byte[] mThumbnailBuffer;

		@Override
		protected Boolean doInBackground(String... params) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			final HttpGet getRequest = new HttpGet(params[0]);

			try {
				HttpResponse response = httpClient.execute(getRequest);
				final int statusCode = response.getStatusLine().getStatusCode();

				if (statusCode != HttpStatus.SC_OK) {
					return false;
				}

				final HttpEntity entity = response.getEntity();
				if (entity != null) {
					try {
						// Reads the body, sized by the advertised content length, into
						// mThumbnailBuffer; success means a non-null buffer.
						mThumbnailBuffer = FileUtils.readBytes(entity.getContent(), (int) entity.getContentLength());
						return (mThumbnailBuffer != null);
					} finally {
						if (entity != null) {
							entity.consumeContent();
						}
					}
				}
			} 
			catch (Exception e) {
				// On any error the request is aborted and the method falls through to return
				// false.
				getRequest.abort();
			}
			finally {
				// The client is shut down on every path, including the early returns above.
				httpClient.getConnectionManager().shutdown();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			try {
				if (result) {
					// Runs on the main thread; the frame background is swapped only when the bytes
					// decode into a bitmap.
					Bitmap bitmap = PhotoUtils.decodeByteArray(mThumbnailBuffer, 0, mThumbnailBuffer.length, null);
					if (bitmap != null) {
						mImageFrameField.setBackgroundResource(R.drawable.talk_img_mapinfo);
						mImageField.setImageDrawable(new BitmapDrawable(bitmap));
					}
				}
			} catch (Exception e) {}
		}
	}
}
