/*
 * Shows the recommended-buddy list from RecommendFriendsCacheManager and lets the user delete
 * entries from it. A row's delete button opens a MessagePopup with request code 702. An OK result
 * sends the block request to the server in an AsyncTask. On success the task broadcasts
 * REMOVE_FROM_RECOMMEND_BUDDY_LIST instead of touching the list itself. The receiver registered in
 * onCreate catches that broadcast, or UPDATE_BLOCKED_AIR_USER, and removes the matching row from
 * both the adapter and the cache. It closes the screen once no rows are left, and onDestroy
 * unregisters the receiver.
 */
package net.daum.android.air.activity.addfriend;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.BaseListViewActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.friends.FriendListChildViewWrapper;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.network.was.api.UserDao;

public class EditRecommendFriendsListActivity extends BaseListViewActivity {
    private static final String TAG = EditRecommendFriendsListActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private BroadcastReceiver mBroadcastReceiver;
    private static final String FILTER = "mypeople";
    private EditRecommendFriendsAdapter mListAdapter;
    
    
    public static void invokeActivity(Context context) {
        Intent intent = new Intent(context, EditRecommendFriendsListActivity.class);
        context.startActivity(intent);
        return;
    }
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHeaderTitle(R.string.edit_recommend_buddy_list, 1);
        // The adapter exists only after the cache manager calls back, so the list stays blank
        // until then.
        RecommendFriendsCacheManager.getInstance().getRecommendBuddyList(new RecommendCallBack() {

            @Override
            public void didGetUserList(boolean isSuccess, ArrayList<AirRecommendUser> userList) {
                mListAdapter = new EditRecommendFriendsAdapter(EditRecommendFriendsListActivity.this, 0, 0, userList);
                mListView.setAdapter(mListAdapter);
            }
        });
        // Registration happens once per onCreate and must stay paired with the unregister in
        // onDestroy, or the receiver leaks past the activity.
        setBroadCastReceive();
    }
    
    @Override
    protected void onDestroy() {
        // The receiver is only null if onCreate never reached setBroadCastReceive, so this guard
        // keeps unregisterReceiver from being called on nothing.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        super.onDestroy();
    }
    
    private void setBroadCastReceive() {
        mBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Both actions are handled the same way: each must carry an "inviteKey" extra
                // naming the row to drop.
                if (intent.getAction().equals("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST") 
                        || intent.getAction().equals("net.daum.air.UPDATE_BLOCKED_AIR_USER")) {
                    String inviteKey = intent.getStringExtra("inviteKey");
                    if (!ValidationUtils.isEmpty(inviteKey)) {
                        AirRecommendUser findRecommendUser = null;
                        // This is a linear search that stops at the first row whose invite key
                        // equals the broadcast key. For example, with rows keyed A, B, C and key
                        // B, it stops at index 1.
                        for (int i = 0; i < mListAdapter.getCount(); i++) {
                            AirRecommendUser recommendUser = (AirRecommendUser)mListAdapter.getItem(i);
                            if (recommendUser != null && ValidationUtils.isSame(inviteKey, recommendUser.getInviteKey())) {
                                findRecommendUser = recommendUser;
                                break;
                            }
                        }
    
                        // The row is dropped from the cache as well as the adapter, so reopening
                        // the list does not bring the deleted entry back.
                        if (findRecommendUser != null) {
                            mListAdapter.remove(findRecommendUser);
                            RecommendFriendsCacheManager.getInstance().deleteRecommendFriendFromCache(findRecommendUser.getInviteKey());
                        }
                        // This check runs even when no row matched. If the list is already empty,
                        // the activity finishes instead of redrawing.
                        if (mListAdapter.getCount() > 0) {
                            mListAdapter.notifyDataSetChanged();
                            mListView.invalidate();
                        } else {
                            finish();
                        }
                    }
                }
            }
        };
        
        IntentFilter filter = new IntentFilter("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST");
        filter.addAction("net.daum.air.UPDATE_BLOCKED_AIR_USER");
        
        registerReceiver(mBroadcastReceiver, filter);
    }
    

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or dismissed popup returns here with nothing done.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
        // 702 is the request code the adapter's onClick uses for the delete confirmation. The same
        // invite key was put into the popup's request intent.
        case 702:
            if (data != null) {
                final String inviteKey = data.getStringExtra("inviteKey");
                // The busy indicator and the result handling run on the UI thread; only the
                // UserDao block call runs in the background.
                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected void onPreExecute() {
                        beginBusy(R.string.talk_event_button_background_call_progress);
                    }

                    @Override
                    protected Boolean doInBackground(Void... params) {
                        return UserDao.blockRecommendBuddy(AirPreferenceManager.getInstance().getCookie(),
                                inviteKey);
                    }

                    @Override
                    protected void onPostExecute(Boolean result) {
                        endBusy();
                        // On success the row is not removed here. The broadcast reaches this
                        // activity's own receiver, which removes it from the adapter and the cache
                        // in one place.
                        if (result.booleanValue()) {
                            Intent intent = new Intent("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST");
                            intent.putExtra("inviteKey", inviteKey);
                            sendBroadcast(intent);
                        } else {
                            showMessage(R.string.error_title_network, R.string.error_message_network);
                        }
                    }
                }.execute();
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * This adapter reuses RecommendListAdapter's rows but turns the row button into a delete
     * button and routes taps to the confirmation popup.
     */
    class EditRecommendFriendsAdapter extends RecommendListAdapter {

        public EditRecommendFriendsAdapter(BaseActivity activity, int resource, int textViewResourceId,
                ArrayList<AirRecommendUser> recommendBuddyList) {
            super(activity, resource, textViewResourceId, recommendBuddyList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            AirRecommendUser user = (AirRecommendUser)getItem(position);
            // The wrapper is read from the tag of the view that super.getView returned, so the
            // base adapter must have set it.
            FriendListChildViewWrapper wrapper = (FriendListChildViewWrapper)view.getTag();
            if (user != null) {
                wrapper.getButton().setText(R.string.button_delete);
                wrapper.getButton().setBackgroundResource(R.drawable.selector_btn_block_clear);
                wrapper.getButton().setTextColor(mActivity.getResources().getColorStateList(R.drawable.selector_btn_clear_text_color));
                mImageLoader.setPhotoField(wrapper.getPhotoImage(), wrapper.getPhotoImageBG(), user, AirProfileImageLoader.FLAG_RECOMMEND_USER);
            }
            
            return view;
        }
        
        @Override
        public void onClick(View v) {
            // Only a button whose tag is an AirRecommendUser with a non-empty invite key opens the
            // popup; any other tap is ignored.
            Object obj = v.getTag();
            if (obj instanceof AirRecommendUser) {
                AirRecommendUser user = (AirRecommendUser)obj;
                if (user != null && !ValidationUtils.isEmpty(user.getInviteKey())) {
                    Intent intent = new Intent(mActivity, MessagePopup.class);
                    intent.putExtra("message_popup_title", getString(R.string.delete_recommend_buddy_popup_title));
                    intent.putExtra("message_popup_message", getString(R.string.delete_recommend_buddy_popup_message, user.getName()));
                    intent.putExtra("message_popup_buttontype", 2);
                    intent.putExtra("inviteKey", user.getInviteKey());
                    // This is called on the enclosing activity, so the result comes back to its
                    // onActivityResult under case 702.
                    startActivityForResult(intent, 702);
                }
            }
        }
        
    }
    
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping the row itself, rather than its button, opens the user info dialog for that
        // recommended user.
        Object child = mListAdapter.getItem(position);
        if (child == null || !(child instanceof AirRecommendUser))
            return;
        AirRecommendUser user = (AirRecommendUser)child;
        UserInfoDialog.invokeActivity(this, user);
    }
}
