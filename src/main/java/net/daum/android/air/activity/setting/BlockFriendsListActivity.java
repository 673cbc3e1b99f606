/*
 * Shows the user's blocked friends in a searchable list. The first onResume starts AirTask 0:
 * onPreExecute opens a busy dialog that the back key can cancel, doInBackground fetches the
 * blocked list from AirUserManager, and onPostExecute closes the dialog, starts profile photo
 * caching and calls updateUserView to build the adapters. Typing in the search field swaps between
 * the full-list adapter and a name-filtered one, and mSearchList tracks whichever list is on
 * screen. A receiver registered in onCreate and removed in onDestroy drops users who get unblocked
 * and rebuilds the view when photos update.
 */
package net.daum.android.air.activity.setting;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.friends.FriendsAdapter;
import net.daum.android.air.activity.task.WasProfilePhotoDownloadTask;
import net.daum.android.air.activity.view.SearchEditText;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;

public class BlockFriendsListActivity extends BaseActivity{
	
	private static final boolean TR_LOG = false;
	private ListView mFriendsListView;
	private TextView mSearchCountText;
	private SearchEditText mSearchEdit;
	private ProgressDialog mProgressDialog;
	private BlockFriendsListActivity mContext;
	private AirUserManager mUserManager;
	/**
	 * Passed unchanged to every FriendsAdapter this screen builds.
	 */
	private int mFriendsListType;
	private FriendsAdapter mSearchAdapter;
	/**
	 * Either the same object as mTotalList when no filter is active, or a separate filtered list;
	 * the count text always reports its size.
	 */
	private ArrayList<AirUser> mSearchList;
	private ArrayList<AirUser> mTotalList;
	private FriendsAdapter mTotalAdapter;
	private BroadcastReceiver mBroadcastReceiver;
	/**
	 * Reset in onPreExecute and set when the busy dialog is dismissed with back; doInBackground
	 * and onPostExecute read it to drop the load.
	 */
	private boolean isCancel = false;
	
	/** 블럭친구목록을 처음 가져올때의 플래그 */
	private boolean mIsFirstLoad;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActionStatManager.getInstance().increaseActionCnt(17305);
		setContentView(R.layout.setting_block_list);
		setHeaderTitle(R.string.settings_menu_manage_block_friends, 1);
		ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout) this.findViewById(R.id.backgroundView);
        bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_bg));
        
		mContext = this;
		mFriendsListType = 4;
		mUserManager = AirUserManager.getInstance();
		
		ArrayList<AirCustomThemeManager.ThemeSetRule> rules = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
        rules.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
        rules.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
		mFriendsListView = (ListView) this.findViewByIdWithRules(R.id.friendsList, rules);
		// The cache color hint matches the list background for the default theme and is
		// transparent for other themes, so the list's scrolling cache is filled with the color
		// behind it.
		if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
            mFriendsListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
        }else {
            mFriendsListView.setCacheColorHint(getResources().getColor(R.color.transparent));
        }
		mSearchEdit = (SearchEditText) findViewById(R.id.searchEdit);
		mSearchCountText = this.findViewByIdWithTextColor(R.id.userCount, R.color.theme_common_list_section_font_color, R.drawable.theme_common_list_section_bg);
		// Lets onResume start the loading task only while no list has been loaded.
		mIsFirstLoad = true;
		
		mSearchEdit.setFocusableInTouchMode(true);
		mSearchEdit.setFocusable(true);

		try {
            mSearchEdit.addTextChangedListener(new TextWatcher() {
            	@Override
            	public void onTextChanged( CharSequence s, int start, int before, int count ) {
            		
            		try {
            			String searchText = s.toString();
            			// Clearing the text restores the full list, points mSearchList at
            			// mTotalList and hides the count; any other text builds a new
            			// name-filtered list and adapter on each change.
            			if( ValidationUtils.isEmpty( searchText ) ){
            				mFriendsListView.setAdapter( mTotalAdapter );            					
            				mSearchList = mTotalList;
            				mSearchCountText.setVisibility( View.GONE );            				
            			}else{
        					mSearchList = mUserManager.getSearchList( mTotalList ,searchText ,"name");
        					mSearchAdapter = new FriendsAdapter( mContext, R.layout.friends_list_row ,mSearchList ,mFriendsListType );
        					mFriendsListView.setAdapter( mSearchAdapter );            				
        					mSearchCountText.setVisibility( View.VISIBLE );            				
            			}
            			// A null search result is shown as a count of 0.
            			mSearchCountText.setText(Html.fromHtml(getString(R.string.mypeople_count,(mSearchList == null ? 0 : mSearchList.size()))));
            			mFriendsListView.invalidate();
            		} catch (Exception e) {
                    }
                }
                
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                
                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        } catch (Exception e) {
        }
		
		mFriendsListView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftInput();
				// Returning false leaves scrolling and clicks to the list; the touch only closes
				// the keyboard.
				return false;
			}
		});

		useReceivers(true);
	}

	
	@Override
	protected void onDestroy() {
		// Unregistered before super.onDestroy so that broadcasts stop reaching this screen once it
		// is torn down.
		useReceivers(false);
	    super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	private void updateUserView() {
		// 검색중인지 판별
		boolean isSearch = false;
		// A search counts as active when the two lists differ in size. Example: with 10 blocked
		// and 3 matching, this is true and the filter is run again with the current text; if all
		// 10 match, the sizes are equal and the full list is shown.
		if (mSearchList != null && mTotalList != null) {
			if (mSearchList.size() != mTotalList.size()) {
				isSearch = true;		
			}				
		}
		
		// With no list loaded there is nothing to build, so the current view is left as it is.
		if (mTotalList == null || mTotalList.isEmpty()) {
			return;
		}
		
		
		// 전체리스트 Adapter 생성
		mTotalAdapter = new FriendsAdapter(mContext, R.layout.friends_list_row, mTotalList,mFriendsListType);
				
		// 차단친구 카운트 변경
		mSearchCountText.setText(Html.fromHtml(this.getString(R.string.mypeople_count, (mSearchList == null ? 0 : mSearchList.size()))));		

		if (!isSearch ) {
			mSearchList = mTotalList; 
			mFriendsListView.setAdapter(mTotalAdapter);
			mFriendsListView.invalidate();
		} else  {
			String searchText = mSearchEdit.getText().toString();
			// If the text has become empty, the lists and adapters stay as they were.
			if (!ValidationUtils.isEmpty(searchText)) {
				mSearchList = mUserManager.getSearchList(mTotalList, searchText, "name");
				mSearchAdapter = new FriendsAdapter(mContext, R.layout.friends_list_row, mSearchList, mFriendsListType);
				mFriendsListView.setAdapter(mSearchAdapter);
				mFriendsListView.invalidate();
				mSearchCountText.setText(Html.fromHtml(this.getString(R.string.mypeople_count, (mSearchList == null ? 0 : mSearchList.size()))));		
			}
			
		} 
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		hideSoftInput();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    // mIsFirstLoad is cleared before execute, so later resumes never start another load, even
	    // if the first one returns nothing.
	    if (mIsFirstLoad) {
            if (mTotalList == null || mTotalList.size() == 0) {
                mIsFirstLoad = false;
                // Task id 0 selects the busy-dialog branch in onPreExecute and onPostExecute.
                AirTask userDBUpdateTask = new AirTask(this, 0);
                userDBUpdateTask.execute();
            }
        }
	}

	public void onPreExecute(int taskId) {
		isCancel = false;
		switch (taskId) {
		
		case 0:
			mProgressDialog = beginBusy(R.string.message_build_list ,new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean ret = false;
                    // Both the down and up events of the back key are consumed; only the up event
                    // cancels the dialog and marks the load as cancelled.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        ret = true;
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            try {
                                mProgressDialog.cancel();
                            } catch (Exception e) {
                                
                            }
                            isCancel = true;
                        }
                    }
                    return ret;
                }
            });
			break;
		}
	}

	public void doInBackground(int taskId) {
		// The fetch runs to the end even after a cancel; only the storing of its result is
		// skipped.
		ArrayList<AirUser> friendsList = mUserManager.getBlockFriendsList();
		if (!isCancel) {
		    mTotalList = friendsList;
		}
	}

	public void onPostExecute(int taskId) {
		switch (taskId) {
		case 0:
			// A cancelled load skips endBusy, the photo caching task and updateUserView, so no
			// list is shown.
			if (isCancel) {
				return;
			}
			endBusy();
			break;
		}
		
		// 친구 프로파일 사진 캐싱을 시작한다.
		WasProfilePhotoDownloadTask.getInstance().execute();
		
		// Builds the adapters from the list that doInBackground stored.
		updateUserView();
	}

	/**
	 * 소프트 인풋 영역을 감춘다
	 */
	private void hideSoftInput() {
		InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mSearchEdit != null){
            inputManager.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        }
	}
	
	/**
	 * Adapter data refresh and user count update
	 */
	private void notifyDataSetChanged(){
		// Picks the adapter the same way the text watcher does: non-empty text means the search
		// adapter is the one on screen.
		String searchText = mSearchEdit.getText().toString();
		if(!ValidationUtils.isEmpty(searchText)){
			if(mSearchAdapter != null){
				mSearchAdapter.notifyDataSetChanged();
			}			
		}else{
			if(mTotalAdapter != null){
				mTotalAdapter.notifyDataSetChanged();
			}
		}
		mSearchCountText.setText(Html.fromHtml(this.getString(R.string.mypeople_count, (mSearchList == null ? 0 : mSearchList.size()))));
	}
	
	/**
     * 필요한 broadcast receiver들을 등록하거나 해제한다.
     * 
     * @param on receiver 등록 여부
     */
    private void useReceivers(boolean on) {
        if (on) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();

                    // Only a broadcast that carries pkKey for a user who is no longer blocked
                    // removes anything.
                    if (action.equals("net.daum.air.UPDATE_BLOCKED_AIR_USER")) {
                        String blockUserkey = intent.getStringExtra("pkKey");
                        
                        if(blockUserkey != null){
                            
                            boolean isblock = mUserManager.isBlockUser(blockUserkey);                            
                            
                            if(!isblock){
                                // ArrayList.remove matches entries with AirUser.equals, so this
                                // placeholder, which carries only the key, removes an entry only
                                // if equals compares that key. When no filter is active both
                                // fields hold the same list, so the second remove finds nothing.
                                AirUser tmpUser  = new AirUser();
                                tmpUser.setPkKey(blockUserkey);
                                if(mSearchList != null && mTotalList != null){
                                    mSearchList.remove(tmpUser);
                                    mTotalList.remove(tmpUser);
                                    notifyDataSetChanged();
                                }
                            }
                        }
                    } else if (action.equals("net.daum.air.UPDATE_PHOTO_ALL")) {
                        // Rebuilds the adapters from the current lists.
                        updateUserView();
                    }
                }
            };

            // One receiver handles both actions; it is registered in onCreate and removed in
            // onDestroy.
            IntentFilter filter = new IntentFilter("net.daum.air.UPDATE_BLOCKED_AIR_USER");
            filter.addAction("net.daum.air.UPDATE_PHOTO_ALL");

            registerReceiver(mBroadcastReceiver, filter);
        } else {
            // Skips unregistering when no receiver was ever created.
            if (mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
            }
        }
    }
}
