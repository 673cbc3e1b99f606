/*
 * Base screen for the recommendation lists. It registers a receiver that refreshes mListAdapter
 * when the cached lists change, and replaces the loading dialog with one whose back key closes the
 * screen. A network error dialog is routed back so that finish() runs. Subclasses create
 * mListAdapter and override showEmptyView, which does nothing here.
 */
package net.daum.android.air.activity.addfriend;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseListViewActivity;

public class RecommendListActivity extends BaseListViewActivity {

    private ProgressDialog mProgressDialog;
    protected BroadcastReceiver mBroadcastReceiver;
    protected RecommendListAdapter mListAdapter;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registered for the whole life of the screen and unregistered in onDestroy before super.
        setBroadCastReceive();
    }
    
    
    @Override
    protected void onDestroy() {
    	if (mBroadcastReceiver != null) {
        	unregisterReceiver(mBroadcastReceiver);
        	mBroadcastReceiver = null;    		
    	}
		super.onDestroy();
	}

	/**
	 * 로딩 중 뒤로가기 키를 누르면 화면을 닫는다.
	 */
	@Override
	public ProgressDialog beginBusy(int idMessage) {
		// Back is consumed on both press and release; only the release cancels the dialog and
		// closes the screen.
		mProgressDialog = beginBusy(R.string.message_popup_loading, new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, android.view.KeyEvent event) {
				boolean bConsume = false;
				if (keyCode == KeyEvent.KEYCODE_BACK) {
					if (event.getAction() == KeyEvent.ACTION_UP) {
						// Any exception from cancel is ignored so that finish() still runs.
						try {
							mProgressDialog.cancel();
						} catch (Exception e) {
						}
						finish();
					}
					bConsume = true;
				}
				return bConsume;
			}
		});
		return mProgressDialog;
		
	}
	
	
	

	protected void setBroadCastReceive() {
		mBroadcastReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("net.daum.air.UPDATE_RECOMMEND_CACHE_LIST")) {
					if (mListAdapter != null) {
						mListAdapter.notifyDataSetChanged();	
						mListView.invalidate();
						// 0건일때
						if (mListAdapter.getCount() == 0) {
							showEmptyView();
						}
					}
				}
			}
		};

		IntentFilter filter = new IntentFilter("net.daum.air.UPDATE_RECOMMEND_CACHE_LIST");
		registerReceiver(mBroadcastReceiver, filter);		
	}
	
    protected void showNetworkErrorMessage() {
        // Request code 1511 makes onActivityResult close the screen once the error dialog returns.
        showMessageForResult(R.string.error_title_network, R.string.error_message_network, 1511);
    }
    
    protected void showEmptyView() {
    	
    }    

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // Other request codes are ignored here.
        switch (requestCode) {
        	case 1511:
        		finish();
        		break;
        }
    }

    
}
