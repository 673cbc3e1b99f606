/*
 * Shows a list of Facebook invite candidates, reusing the recommendation list screen from its base
 * class. onCreate asks the shared cache manager for the Facebook list, and the callback builds the
 * adapter, then shows the empty panel or a network error. A receiver closes the screen when the
 * Facebook unlink broadcast arrives. A Facebook UiLifecycleHelper is driven from each lifecycle
 * callback so the adapter's invite dialogs can use the active session.
 */
package net.daum.android.air.activity.addfriend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.UiLifecycleHelper;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendFacebookListActivity extends RecommendListActivity {
	private BroadcastReceiver mFacebookBroadcastReceiver; 
	private UiLifecycleHelper uiHelper;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(R.string.facebook_setting_title, 1);
		beginBusy(R.string.message_popup_loading);
		
		RecommendFriendsCacheManager.getInstance().getRecommendFacebookList(new RecommendCallBack() {
			@Override
			public void didGetUserList(boolean isSuccess, ArrayList<AirRecommendUser> userList) {
				// The callback may arrive after the screen has started closing; in that case the
				// busy dialog and the views are left alone.
				if (!isFinishing()) {
					endBusy();
					if (isSuccess) {
						mListAdapter = new RecommendFacebookListAdapter(RecommendFacebookListActivity.this, 0, 0, userList);
						mListView.setAdapter(mListAdapter);

						// 0건일때 
						if (userList.size() == 0) {
							showEmptyView();
							return;
						}
					} else {
						showNetworkErrorMessage();
					}
				}
			}
		});
		
		/**
		 * 페이스북 연동 해제 브로드캐스트 리시버 
		 */
		mFacebookBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				finish();		
			}
		};
		
        // Unregistered in onDestroy; the base class registers its own separate receiver during
        // super.onCreate.
        IntentFilter intFilter = new IntentFilter("net.daum.air.FACEBOOK_UNREGIST");
        registerReceiver(mFacebookBroadcastReceiver, intFilter);
        
		// With a null callback the helper only tracks the session; each lifecycle override below
		// forwards to it after calling super.
		uiHelper = new UiLifecycleHelper(this, null);
		uiHelper.onCreate(savedInstanceState);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	uiHelper.onResume();
    }
    
    @Override
    protected void onPause() {
    	super.onPause();
    	uiHelper.onPause();
    }
    
    @Override
    protected void onDestroy() {
    	super.onDestroy();
		if (mFacebookBroadcastReceiver != null) {
			unregisterReceiver(mFacebookBroadcastReceiver);        			
		}
		uiHelper.onDestroy();
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        uiHelper.onSaveInstanceState(outState);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        uiHelper.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Tapping a row does nothing; invites start only from the row button handled by the adapter.
     */
    @Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

	}
    
    /**
     * Fills the panel returned by getEmptyPanel with the Facebook-specific message and icon, where
     * the base class does nothing.
     */
    @Override
    protected void showEmptyView() {
    	View emptyView = getEmptyPanel();
    	TextView emptyText = (TextView)emptyView.findViewById(R.id.empty_list_message);
    	emptyText.setText(R.string.no_friend_facebook);
    	ImageView emptyImage = (ImageView)emptyView.findViewById(R.id.empty_list_icon);
    	emptyImage.setImageResource(R.drawable.setting_img_qr_nosupport);    	    	
    }    
}
