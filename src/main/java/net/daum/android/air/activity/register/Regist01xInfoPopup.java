/*
 * Shows an information popup about registration with three actions: close it, open a web page with
 * more details, or move on to Regist01xUserActivity. The orientation is locked before
 * super.onCreate, and the buttons are wired once in initViews after the layout is set.
 */
package net.daum.android.air.activity.register;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.WebViewActivity;

public class Regist01xInfoPopup extends BaseActivity {
	
	
	private static final boolean TR_LOG = false;

	private static final String TAG = Regist01xInfoPopup.class.getSimpleName();

	private static final String FILTER = "mypeople";

	private View mCloseButton;
	
	private View mMoreInfoButton;
	
	private View mRegist01xButton;
	
	/**
	 * Holds this activity for the click listeners, which use it as the context for the web view
	 * call and the Intent.
	 */
	private Regist01xInfoPopup mContext;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setOrientationLock();
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_01x_change_info);
		mContext = this;
		initViews();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	private void initViews() {
		mCloseButton = findViewById(R.id.close_button);
		mCloseButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		mMoreInfoButton = findViewById(R.id.info_more_button);
		mMoreInfoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				WebViewActivity.invokeActivityForRegist01xUser(mContext, R.string.regist_01x_button);
			}
		});
		
		mRegist01xButton = findViewById(R.id.registButton);
		mRegist01xButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(mContext, Regist01xUserActivity.class);
				// CLEAR_TOP reuses an existing instance of the target in the task and removes the
				// activities above it. The popup also finishes itself, so back does not return
				// here.
				i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(i);
				finish();
			}
		});
	}
	
	
}
