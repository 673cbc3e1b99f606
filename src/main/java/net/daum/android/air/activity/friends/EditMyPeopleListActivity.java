/*
 * Shows a list of friends handed over by the caller, lets the user filter it by name, and removes
 * rows when a friend is deleted on the server or reported blocked. invokeActivity parks the list
 * in a static field, and onCreate takes it and clears it, so the activity must be started through
 * invokeActivity. Typing in the header search box updates a shared keyword under a lock, and one
 * background task at a time searches until the keyword stops changing, then points the adapter at
 * either the filtered list or the full list. Every removal goes through removeUser, which updates
 * both lists, the adapter and the shown count. The block broadcast receiver is registered at the
 * end of onCreate and unregistered in onDestroy.
 */
package net.daum.android.air.activity.friends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.task.WasBlockFriendTask;
import net.daum.android.air.activity.view.SearchEditText;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

/**
 * 친구 목록을 수정하는 화면 
 * 
 */
public class EditMyPeopleListActivity extends BaseActivity {

    private static final boolean TR_LOG = false;

    /**
     * Set to this activity in onCreate; used to build the adapter and, from the search task, to
     * check whether the activity is finishing.
     */
    private EditMyPeopleListActivity mContext;

    /**
     * Carries the list from invokeActivity to onCreate without putting it in the Intent; onCreate
     * moves it into mInputList and resets this to null, so an onCreate with no preceding
     * invokeActivity finishes at once.
     */
    private static ArrayList<AirUser> mInputListIntentTemporary;
    /**
     * The list is stored before the start request, so it is already in place when onCreate runs.
     */
    public static void invokeActivity(Context context, ArrayList<AirUser> friendsList) {
       mInputListIntentTemporary = friendsList;
       Intent intent = new Intent(context.getApplicationContext(), EditMyPeopleListActivity.class);
       context.startActivity(intent);
    }
    
    ////////////////////////////////////////////////////////////////////////////
    ////////////////         프렌드 리스트 뷰                       //////////////
    ////////////////////////////////////////////////////////////////////////////
    // friend list view
    private ListView mFriendsListView;
    
    // list parameter 
    private int mFriendsListType;
    /**
     * The same list object the caller passed, with no copy made; mTotalList later refers to it
     * too, so removals made on this screen also change the caller's list.
     */
    private ArrayList<AirUser> mInputList;

    // adapter
    private FriendsAdapter mTotalAdapter;

    // friends index scroll bar
    private FriendSectionIndexScrollBar mIndexScrollBar;
    
    // keep search friends information 
    private ArrayList<AirUser> mSearchList = null;

    // keep total friends information 
    private ArrayList<AirUser> mTotalList;
    
    // user domain manager
    private AirUserManager mUserManager;
    
    // broadcast receiver
    private BroadcastReceiver mBroadcastReceiver;

    /////////////////////////////////////////////////////////////////////////
    //////                          HEADER VIEW                         /////
    /////////////////////////////////////////////////////////////////////////
    
    // search keyword text
    private String mSearchKeyword;

    // search edit text
    private SearchEditText mSearchEdit;

    // search count text
    private TextView mSearchCountText;

    // for search
    private AsyncTask<Void, Void, Void> mSearchTask;
    /**
     * Guards mSearchKeyword and mSearchTask, which the UI thread writes on each keystroke and the
     * background search reads and clears.
     */
    private Object mSearchLockObject = new Object();

    /**
     * onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // With no list handed over, the activity closes without building any views.
        if(mInputListIntentTemporary == null) {
            finish();
        } else {
            ActionStatManager.getInstance().increaseActionCnt(10015);
            
            setContentView(R.layout.friends_edit_list);
            setHeaderTitle(R.string.edit_buddy_list, 1);
            { //스킨
                ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout)findViewById(R.id.backgroundView);
                bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance()
                        .getThemeDrawable(R.drawable.theme_common_bg));
            }
            
            
            mContext = this;
            
            mFriendsListType = 6;
            // The static is cleared right after use so it does not keep the list alive or feed it
            // to a later start.
            mInputList = mInputListIntentTemporary;
            mInputListIntentTemporary = null;
            
            // get instance
            mUserManager = AirUserManager.getInstance();
            
            // get listview
            ArrayList<AirCustomThemeManager.ThemeSetRule>  ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
            ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
            ruleList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
            mFriendsListView = (ListView) findViewByIdWithRules(R.id.friendsList,ruleList);
            
            // The cache color hint is painted behind rows while scrolling; a themed background
            // needs it transparent so the theme image stays visible.
            if(AirCustomThemeManager.getInstance().isDefaultTheme()){
                mFriendsListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
            }else{
                mFriendsListView.setCacheColorHint(getResources().getColor(R.color.transparent));
            }
            
            mIndexScrollBar = (FriendSectionIndexScrollBar)findViewById(R.id.indexScrollBar);
            // The index bar needs the list view to scroll it to the chosen section.
            mIndexScrollBar.setListView(mFriendsListView);
            
            // set touch listener
            mFriendsListView.setOnTouchListener(new View.OnTouchListener() {
                
                @Override
                public boolean onTouch(View arg0, MotionEvent arg1) {
                    // Returning false lets the list still handle the touch as a scroll or click
                    // after the keyboard is hidden.
                    hideSoftInput();
                    return false;
                }
            });
            
            // set scroll listener
            mFriendsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
                
                private final Animation mFadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);
                private final Animation mFadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);
                
                // Hides the index bar on a delayed message; the check is repeated here because the
                // user may have started dragging the index, or the bar may already be hidden, by
                // the time the message arrives.
                private final Handler mHideIndexScrollBarHandler = new Handler() {

                    @Override
                    public void handleMessage(Message msg) {
                        if ((!mIndexScrollBar.isIndexScrollWorking()) && (mIndexScrollBar.getVisibility() != View.INVISIBLE)) {
                            mIndexScrollBar.startAnimation(mFadeOutAnimation);
                            mIndexScrollBar.setVisibility(View.INVISIBLE);
                            
                            if(mTotalAdapter != null) {
                                mTotalAdapter.drawSectionText(-1);
                            }
                        }
                    }
                };
                
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    switch(scrollState) {
                        // When scrolling stops, rows are redrawn and the index bar is queued to
                        // fade out one second later.
                        case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                            if(mTotalAdapter != null) {
                                mTotalAdapter.notifyDataSetChanged();
                            }
                            if ((!mIndexScrollBar.isIndexScrollWorking()) && (mIndexScrollBar.getVisibility() != View.INVISIBLE)) {
                                mHideIndexScrollBarHandler.sendEmptyMessageDelayed(0, 1000);
                            }
                            break;  
                            
                        // Only a fling brings the bar back, with a fade-in; a slow touch scroll
                        // leaves it as it is.
                        case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                            if(mIndexScrollBar.getVisibility() != View.VISIBLE) {
                                
                                if(mTotalAdapter != null) {
                                    mTotalAdapter.drawSectionText(-1);
                                }
                                
                                mIndexScrollBar.startAnimation(mFadeInAnimation);
                                mIndexScrollBar.setVisibility(View.VISIBLE);
                            }
                            break;
                            
                        default:
                            break;
                    }
                }
                
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                }
            });
           
            // init total Friends information
            mTotalList = mInputList;

            // set deleted phone number warning layout
            FrameLayout deletedPhoneNumberLayout = (FrameLayout) findViewById(R.id.deletedPhoneNumberLayout);
            // The warning shows when some friend with an empty id has a phone number missing from
            // the contact cache.
            if(isDeletedPhoneNumberExist()) {
                deletedPhoneNumberLayout.setVisibility(View.VISIBLE);
            } else {
                deletedPhoneNumberLayout.setVisibility(View.GONE);
            }
            
            // The header must be added before updateUserView calls setAdapter, because older
            // ListView versions reject addHeaderView once an adapter is set.
            createHeaderView();
            updateUserView(false);
            // The receiver is registered last, after the lists and adapter exist, since it calls
            // removeUser.
            useReceivers(true);
        }
    }
    

    /**
     * 헤더 영역을 만든다.
     */
    private void createHeaderView(){
        // Inflated as a list header, so the search box scrolls away with the rows.
        View friendsHeaderView = ((LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.friends_list_header, null);
        mFriendsListView.addHeaderView(friendsHeaderView);
        mSearchEdit = (SearchEditText) friendsHeaderView.findViewById(R.id.searchEdit);
        mSearchCountText = findViewByIdWithTextColor(R.id.userCount,
                R.color.theme_common_list_section_font_color,
                R.drawable.theme_common_list_section_bg);
        initSearch();
    }
    
    
    private void initSearch(){
 
        // EditText addTextChangedListener
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing is ignored until the full list exists, since the search reads it.
                if(mTotalList != null) {
                    try {
                        synchronized (mSearchLockObject) {
                            // The keyword is always updated; a new task starts only if none is
                            // running, otherwise the running loop picks up the new keyword.
                            mSearchKeyword = s.toString();
                            
                            // if a search is already running, it searches again when mSearchKeyword has changed.
                            if(mSearchTask == null){
                                // Start search task
                                mSearchTask = new AsyncTask<Void, Void, Void>() {
                                    ArrayList<AirUser> mInnerSearchMyPeopleList = null;

                                    @Override
                                    protected Void doInBackground(Void... params) {
                                        String inputKeyword = null;
                                        
                                        // Loops until the keyword it searched is still the current
                                        // one. For example, typing "a" then "ab" quickly: the task
                                        // searches "a", sees "ab", searches again, then finds a
                                        // match and exits.
                                        do {
                                            synchronized (mSearchLockObject) {
                                                inputKeyword = mSearchKeyword;
                                            }
                                            
                                            // An empty keyword skips the search; onPostExecute
                                            // checks for an empty keyword first, so a result left
                                            // over from a previous keyword is not shown.
                                            if(!ValidationUtils.isEmpty(inputKeyword)) {
                                                // Locked on the full list because removeUser may
                                                // remove from it at the same time.
                                                synchronized (mTotalList) {
                                                    mInnerSearchMyPeopleList = mUserManager.getSearchList(mTotalList, inputKeyword, "name");
                                                }
                                            } 

                                            // The comparison and the clearing of mSearchTask share
                                            // one lock hold, so each keystroke is either seen by
                                            // this loop or starts a new task.
                                            synchronized (mSearchLockObject) {
                                                // Keyword is same, then search task is finished.
                                                if(inputKeyword.equals(mSearchKeyword)) {
                                                    mSearchTask = null;
                                                    break;
                                                }
                                            }
                                        }while(true);
                                        
                                        return null;
                                    }

                                    @Override
                                    protected void onPostExecute(Void value) {
                                        // Results are dropped if the activity is finishing, since
                                        // the views may be gone.
                                        if(!mContext.isFinishing()) {
                                            // An empty keyword restores the full list and hides
                                            // the count.
                                            if(ValidationUtils.isEmpty(mSearchKeyword)) {
                                                mSearchList = null;
                                                updateUserView(true);
                                                mSearchCountText.setVisibility(View.GONE);
                                            } else if(mInnerSearchMyPeopleList != null) {
                                                mSearchList = mInnerSearchMyPeopleList;
                                                updateUserView(true);
                                               
                                                mSearchCountText.setVisibility(View.VISIBLE);
                                                mSearchCountText.setText(Html.fromHtml(getString(R.string.mypeople_count, mSearchList == null ? 0 : mSearchList.size())));
                                            }
                                        }
                                    }
                                    
                                }.execute();
                            }
                        }
                    } catch(Exception e) {
                    }
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable arg0) {
            }
        });
    }
    
    /**
     * Returns true at the first friend with an empty id and a non-empty phone number that the
     * contact cache does not have; it returns false when the cache is not ready or the list is
     * null.
     */
    private boolean isDeletedPhoneNumberExist() {
        boolean isDeletedPhoneNumberExist = false;
        if(ContactManager.getInstance().isContactCacheReady() && mTotalList != null) {
            for(AirUser user : mTotalList) {
                if(ValidationUtils.isEmpty(user.getDaumId())) {
                    if(!ValidationUtils.isEmpty(user.getPn())
                       && ContactManager.getInstance().getContact(user.getPn()) == null) {
                        isDeletedPhoneNumberExist = true;
                        break;
                    }
                }
            }
        }
        
        return isDeletedPhoneNumberExist;
    }
    
    @Override
    protected void onDestroy() {
        // Unregistered before super so no broadcast reaches a destroyed activity;
        // useReceivers(false) also tolerates the early-finish path, where nothing was registered.
        useReceivers(false);
        super.onDestroy();
    }

    /**
     * onStart
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * onStop
     */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * onPause
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard so it does not stay open over the next screen.
        hideSoftInput();
    }

    /**
     * onResume
     */
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    /**
     * 유저리스트를 갱신해준다.
     * 
     * @param fromSearch
     */
    private void updateUserView(boolean fromSearch) {
        // With an empty or null list, nothing is built, and the adapter stays null.
        if(mTotalList == null || mTotalList.isEmpty()) {
            return;
        }

        // The first call builds the adapter over the full list; later calls only do work when
        // fromSearch is true.
        if (mTotalAdapter == null) {
            // 최초 한번만 생성
            mTotalAdapter = new FriendsAdapter(mContext, R.layout.friends_list_row, mTotalList, mFriendsListType, true);
            mFriendsListView.setAdapter(mTotalAdapter);
        } else {
            // 이미 생성되었으면, 리스트 변경만 시켜준다.
            if(fromSearch) {
                // A non-null search list means a keyword is active, so its matches are shown
                // instead of the full list.
                if (mSearchList!= null) {
                    // 검색시
                    mTotalAdapter.setItems(mSearchList);
                } else {
                    // 검색이 없을때는
                    mTotalAdapter.setItems(mTotalList);
                }
                
                notifyDataSetChanged();
            }
        }
        mFriendsListView.invalidate();
    }
    
    
    /**
     * 소프트키보드 숨김
     */
    private void hideSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
        if(mSearchEdit != null) {
            inputMethodManager.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        }
    }
    
    
    private void notifyDataSetChanged() {
        if(mTotalAdapter != null) {
            mTotalAdapter.notifyDataSetChanged();
        }
    }
    
    
    /**
     * Removes the user from the search results and the full list, which can be separate objects.
     * The full list is locked because the background search iterates it.
     */
    private void removeUser(AirUser user) {
        if(mSearchList != null) {
            mSearchList.remove(user);
        }
        if(mTotalList != null) {
            synchronized (mTotalList) {
                mTotalList.remove(user);
            }
        }
        
        notifyDataSetChanged();
        // Keeps the shown match count in step with the shortened search list.
        updateSearchCount();
    }
    
    
    /**
     * Updates only while a keyword is active and the count is shown, so clearing the search does
     * not bring the count back.
     */
    private void updateSearchCount() {
        // change search count edit text
        if(!ValidationUtils.isEmpty(mSearchKeyword)
           && mSearchCountText != null
           && mSearchCountText.getVisibility() == View.VISIBLE) {
            mSearchCountText.setText(Html.fromHtml(getString(R.string.mypeople_count, mSearchList == null ? 0 : mSearchList.size())));
        }
    }
    
    private void useReceivers(boolean use) {
        if(use) {
           
            mBroadcastReceiver = new BroadcastReceiver() {
                
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast carries only a key; the current user record is read again, and
                    // the row is removed only if that record is now blocked.
                    if(intent.getAction().equals("net.daum.air.UPDATE_BLOCKED_AIR_USER")) {
                        String pkKey = intent.getStringExtra("pkKey");
                        if(pkKey != null) {
                            AirUser dbBlockUser = mUserManager.getMyPeople(pkKey);
                            
                            if(dbBlockUser != null) {
                                if(dbBlockUser.isBlocked()) {
                                    removeUser(dbBlockUser);
                                }
                            }
                        }
                    }
                }
            };
            
            // Only the block-update action reaches this receiver.
            IntentFilter filter = new IntentFilter("net.daum.air.UPDATE_BLOCKED_AIR_USER");
            registerReceiver(mBroadcastReceiver, filter);
            
        } else {
            // The receiver is null if registration never ran, such as when onCreate finished
            // early.
            if(mBroadcastReceiver != null) {
                unregisterReceiver(mBroadcastReceiver);
            }
            
            mBroadcastReceiver = null;
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // The confirm screen returns the friend's key; an empty key does nothing.
            case C.ActivityRequest.REMOVE_FRIEND_CONFIRM:
                if (resultCode == RESULT_OK) {
                    String pkKey = data.getStringExtra("pkKey");
                    if (!ValidationUtils.isEmpty(pkKey)) {
                        removeMypeopleBuddy(pkKey);
                    }
                }
                break;
            case C.ActivityRequest.BLOCK_FRIEND_CONFIRM:
                if (resultCode == RESULT_OK) {
                    String pkKey = data.getStringExtra("pkKey");
                    if (!ValidationUtils.isEmpty(pkKey)) {
                       // The row is not removed here; this screen drops it only when the block
                       // broadcast handled in useReceivers arrives.
                       new WasBlockFriendTask(this, pkKey, true, false).execute();
                    }
                }
                break;
            default:
                break;
        }
    }
    
    /**
     * Deletes a friend on the server in the background under a busy indicator, then cleans local
     * data and updates this screen.
     */
    public void removeMypeopleBuddy(final String pkKey) {
        new AsyncTask<Void, Void, AirUser>() {
            @Override
            protected void onPreExecute() {
                beginBusy(R.string.remove_friend_progress);
            }
            @Override
            protected AirUser doInBackground(Void... params) {
                boolean result = false;
                AirUser user = null;
                try {
                    String cookie = AirPreferenceManager.getInstance().getCookie();
                    // The stored login cookie authenticates the server call; a false result leaves
                    // user null, and nothing local is touched.
                    result = UserDao.removeMyPeopleBuddy(cookie, pkKey);
                    if(result) {
                        user = mUserManager.getMyPeople(pkKey);
                    }
                } catch (Exception e) {
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                    // After a network error, null makes onPostExecute only end the busy state.
                    return null;
                }

                // Local cleanup runs only when the server removed the friend and the local record
                // exists: the database row, both profile photo files, and the in-memory full-size
                // profile.
                if (user != null) {
                    AirUserDao.getInstance().delete(user);
                    FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(user.getPkKey()));
                    FileUtils.deleteFile(FileUtils.getProfileThumbnailPhotoFilePath(user.getPkKey()));
                    WasMediaManager.getInstance().removeUserFullSizeProfileFromMemoryCache(user.getPkKey());
                }
                return user;
            }
            
            @Override
            protected void onPostExecute(AirUser user) {
                // The busy indicator is ended on every outcome, before the result is checked.
                endBusy();
                if (user != null) {
                    removeUser(user);
                    // The warning is checked again because the removed friend may have been the
                    // only one with a missing phone number.
                    FrameLayout deletedPhoneNumberLayout = (FrameLayout) findViewById(R.id.deletedPhoneNumberLayout);
                    if (deletedPhoneNumberLayout != null) {
                        if (isDeletedPhoneNumberExist()) {
                            deletedPhoneNumberLayout.setVisibility(View.VISIBLE);
                        } else {
                            deletedPhoneNumberLayout.setVisibility(View.GONE);
                        }
                    }

                    // 친구 추천 개수를 정리한다
                    RecommendFriendsCacheManager.getInstance().refreshRecommendCountInfo(true);
                    
                    // Tells other listeners that the user database has changed after this removal.
                    mContext.sendBroadcast(new Intent("net.daum.air.UPDATE_AIR_USER_DB_END"));
                }
            }
        }.execute();
    }

}
