/*
 * Settings tab screen that builds its menu layout and an optional banner web view, then keeps a
 * broadcast receiver registered from onCreate until onDestroy. The receiver refreshes the profile
 * on a profile-change broadcast and the badges on a badge-sync broadcast. onResume records this
 * tab as the last screen and rechecks the profile photo frame.
 */
package net.daum.android.air.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.BannerWebView;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.business.actionstat.ClientLogSender;
import net.daum.android.air.common.ValidationUtils;

public class MoreItemsActivity extends BaseActivity {
	static final String TAG = MoreItemsActivity.class.getSimpleName();
	static final String FILTER = "mypeople";
	static final boolean TR_LOG = false;
	
	private MoreItemsMenuLayout mMoreItemsLayout;
	private AirPreferenceManager mPreferenceManager;
	private BroadcastReceiver mBroadcastReceiver;
	private BannerWebView mBannerView;

	@Override
	protected void onCreate(Bundle savedInstanceState ) {
		// 액션 통계 : 설정 탭 액티비티 카운팅
		ActionStatManager.getInstance().increaseActionCnt(17105);
		
		super.onCreate(savedInstanceState);
		mPreferenceManager = AirPreferenceManager.getInstance();
		setContentView(R.layout.more_items_activity);
		initView();
		// Registered after initView so the receiver normally finds the layout; it is unregistered
		// in onDestroy.
		useReceivers(true);

	}
	
	
	@Override
	protected void onDestroy() {
		useReceivers(false);
		// After this, any late broadcast returns early at the receiver's null check instead of
		// touching a discarded layout.
		mMoreItemsLayout = null;
		if (mBannerView != null) {
			mBannerView.stopLoading();
		}
		super.onDestroy();
	}


	@Override
	protected void onResume() {
		super.onResume();
        // 4: settings tab as the last screen
        mPreferenceManager.setLastScreen(4);
        // Depends on the layout created in onCreate.
        mMoreItemsLayout.checkProfilePhotoFrame();
		
	}

	protected void initView() {
		findViewByIdWithBackground(R.id.backgroundView, R.drawable.theme_moretab_bg);
		LinearLayout rootLayout =  (LinearLayout)findViewById(R.id.body_layout);
		mMoreItemsLayout = new MoreItemsMenuLayout(this);
		rootLayout.addView(mMoreItemsLayout);
		
		mBannerView = (BannerWebView)findViewById(R.id.banner_view);
		// The banner view is optional in the layout, and it is hidden when no banner URL is
		// stored.
		if (mBannerView != null ) {
			String bannerUrl = AirPreferenceManager.getInstance().getSettingTabBannerUrl();
			if (ValidationUtils.isEmpty(bannerUrl) == false) {
				mBannerView.loadUrl(bannerUrl);
				mBannerView.setVisibility(View.VISIBLE);
			} else {
				mBannerView.setVisibility(View.GONE);
			}
			
			// Draws the banner above its sibling views.
			mBannerView.bringToFront();

			mBannerView.setOnPageClickListener( new BannerWebView.OnPageClickListener() {
				@Override
				public void onPageClick() {
					// A banner click sends a client log event with the "SETTING_BANNER" key.
					ClientLogSender logSender = ClientLogSender.getClientLogSender("SETTING_BANNER", null, false);
					logSender.start();
				}
			});
		}
	}
	
	private void useReceivers(boolean isUse) {
		if (isUse) {
			mBroadcastReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					if (intent == null)
						return;
					
					// Broadcasts that arrive while the activity is finishing are ignored.
					if (isFinishing())
						return;
					
					if (mMoreItemsLayout == null)
						return;
					
					final String action = intent.getAction();
					if ("net.daum.air.MY_PROFILE_CHANGED".equals(action)) {
						// Drops the cached image for the user's own key before updateProfile
						// redraws the profile.
						AirProfileImageLoader.getInstance().deleteCache(mPreferenceManager.getPkKey(), AirProfileImageLoader.FLAG_PKKEY);
						mMoreItemsLayout.updateProfile(); 
					}
					else if("net.daum.air.SYNC_SETTING_BADGE_COUNT".equals(action)){
						mMoreItemsLayout.updateBadge(); 
					}
					
				}
			};
			IntentFilter filter = new IntentFilter("net.daum.air.MY_PROFILE_CHANGED");
			filter.addAction("net.daum.air.SYNC_SETTING_BADGE_COUNT");
			registerReceiver(mBroadcastReceiver, filter);
		} else {
			// The null check skips unregistering when registration never happened.
			if (mBroadcastReceiver != null)
				unregisterReceiver(this.mBroadcastReceiver);
		}
	}
	
}
