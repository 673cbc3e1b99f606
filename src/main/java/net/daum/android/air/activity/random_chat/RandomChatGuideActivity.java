/*
 * Shows a three-page swipeable guide with a circle indicator and a start button for random chat.
 * The button requires an existing account link and read permissions; otherwise it opens
 * FacebookLinkActivity for a result. startRandomChat asks RandomChatManager to start the service
 * in the background, passing the checkbox state, and refreshes the user's own profile on success.
 * It then opens RandomChatActivity or shows an error message. onActivityResult retries the start
 * or finishes the activity, depending on the codes returned.
 */
package net.daum.android.air.activity.random_chat;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.friends.FacebookLinkActivity;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.UserDao;

public class RandomChatGuideActivity extends BaseActivity {

	private static final String TAG = RandomChatGuideActivity.class
			.getSimpleName();
	private static final boolean TR_LOG = false;

	private RandomChatGuideActivity mContext;

	private ViewPager mPager;
	private MyPagerAdapter mAdapter;
	private CircleIndicatorView mIndicator;
	private View mStartButton;
	private CheckBox mCheckBox;
	private View mDummyLayout;

	private static final String FILTER = "mypeople";

	private static final int OVERHDPI_HEIGHT = 800;

	// 페이지수
	private static final int TOTAL_PAGE_NUM = 3;

	/**
	 * Follows the checkbox through its listener; startRandomChat reads mCheckBox.isChecked()
	 * directly.
	 */
	private boolean mUseFBProfile = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Lock the screen orientation of this activity
		setOrientationLock();
		super.onCreate(savedInstanceState);

		setContentView(R.layout.random_chat_guide_main);

		mContext = this;

		// Creating a new pager adapter
		mPager = (ViewPager) findViewById(R.id.pager);
		mAdapter = new MyPagerAdapter(mContext);
		mPager.setAdapter(mAdapter);

		mIndicator = (CircleIndicatorView) findViewById(R.id.indicator);
		// Links the indicator to the pager so it follows the current page.
		mIndicator.setViewPager(mPager,
				R.drawable.viewpager_indicator_randomchat_guide_img);

		initViews();

	}

	// Initialize descendant views
	private void initViews() {

		mStartButton = findViewById(R.id.startButton);
		mStartButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Both an existing account and read permissions are needed to skip the link
				// screen.
				boolean hasPermission = AirAccountManager.getInstance()
						.existFacebookAccount()
						&& FacebookLinkActivity.hasReadPermisions();

				if (hasPermission) {
					startRandomChat();
				} else {
					// The outcome is handled in onActivityResult, which looks at resultCode 2
					// rather than at this request code.
					FacebookLinkActivity.invokeActivityForResult(
							RandomChatGuideActivity.this, true, 1002);
				}

			}
		});

		CompoundButton.OnCheckedChangeListener checkChangeListener = new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {

				mUseFBProfile = isChecked;

			}
		};

		mCheckBox = (CheckBox) findViewById(R.id.checkbox);
		mCheckBox.setOnCheckedChangeListener(checkChangeListener);
		// Set after the listener is registered, so the box starts checked and mUseFBProfile stays
		// true.
		mCheckBox.setChecked(true);
	}

	protected void startRandomChat() {

		beginBusy(R.string.message_loading);

		// The cookie is read on the UI thread before the task starts and is captured for the
		// background profile fetch.
		final String cookie = AirPreferenceManager.getInstance().getCookie();

		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			private int resultCode;

			@Override
			protected Void doInBackground(Void... params) {
				// Network work runs off the UI thread; the returned code is kept in a field for
				// onPostExecute.
				resultCode = RandomChatManager.getInstance()
						.startRandomChatService(mCheckBox.isChecked());

				if (resultCode == RandomChatManager.RANCHAT_CODE_SUCCESS) {
					// Only after a successful start is the user's own profile fetched, and it is
					// stored only if the fetch returns one.
					AirUser user = UserDao.getMyProfile(cookie);
					if (user != null) {
						AuthDao.setMyProfileInfo(user);
					}
				}

				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				endBusy();

				// Success opens the chat and closes this guide. The age-limit code gets its own
				// message and every other code a network error. Both messages use request code
				// 24580, which onActivityResult turns into finish.
				if (resultCode == RandomChatManager.RANCHAT_CODE_SUCCESS) {

					startActivity(new Intent(RandomChatGuideActivity.this,
							RandomChatActivity.class), true);

					finish();

				} else if (resultCode == RandomChatManager.RANCHAT_CODE_FAIL_LIMIT_AGE) {
					showMessageForResult(
							"",
							getResources().getString(
									R.string.random_chat_facebook_limit_message),
							24580);

				} else {
					showMessageForResult("",
							getResources().getString(R.string.error_message_network),
							24580);
				}
			}

		};

		task.execute();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A result code of 2 from any request retries the start. Otherwise only request 24580
		// closes the guide, and other results are ignored.
		if (resultCode == 2) {
			startRandomChat();
		} else if (requestCode == 24580) {
			finish();
		}
	}

	// Whether the screen height exceeds OVERHDPI_HEIGHT
	private boolean isOverHDPI() {
		// True when the display is taller than 800 pixels: 1280 gives true, exactly 800 gives
		// false.
		boolean result = false;
		DisplayMetrics metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);
		if (metrics.heightPixels > OVERHDPI_HEIGHT) {
			result = true;
		}
		return result;
	}

	// CUSTOM PAGER ADAPTER
	class MyPagerAdapter extends PagerAdapter {

		private LayoutInflater mInflater;

		public MyPagerAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			// The page count is fixed, matching the three layouts in instantiateItem.
			return TOTAL_PAGE_NUM;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's view serves as its own key object.
			return view == object;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public Object instantiateItem(View pager, int position) {

			View v = null;
			TextView title;

			// Position 0 and position 1 get their own layouts, and any other position gets the
			// third guide page.
			if (position == 0) {
				v = mInflater.inflate(R.layout.random_chat_guide1, null);
				title = (TextView) v.findViewById(R.id.title);
				title.setText(Html
						.fromHtml(getString(R.string.random_chat_guide1_title)));
			} else if (position == 1) {
				v = mInflater.inflate(R.layout.random_chat_guide2, null);
				title = (TextView) v.findViewById(R.id.title);
				title.setText(Html
						.fromHtml(getString(R.string.random_chat_guide2_title)));
			} else {
				v = mInflater.inflate(R.layout.random_chat_guide3, null);
				title = (TextView) v.findViewById(R.id.title);
				title.setText(Html
						.fromHtml(getString(R.string.random_chat_guide3_title)));
			}

			((ViewPager) pager).addView(v, 0);
			// The view is added at index 0 and returned as the page key used by isViewFromObject
			// and destroyItem.
			return v;
		}

	}
}
