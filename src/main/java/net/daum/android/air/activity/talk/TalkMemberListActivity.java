/*
 * Shows the members of a group talk as a list, opens a member's profile on tap, and offers
 * per-member actions on long press. The launch intent carries the group's key string and an
 * optional gid; onCreate sorts the key and calls updateView, which splits it into member keys, and
 * populate turns each key into a row. Members missing from the local user table get an "unknown
 * user" placeholder, and their keys are sent to TalkRecipientsInfoQueryManager for lookup. A long
 * press opens CustomContextMenu, whose choice returns through onActivityResult to
 * onCustomContextItemSelected. A broadcast receiver registered in onCreate and removed in
 * onDestroy redraws or rebuilds the list when user data changes.
 */
package net.daum.android.air.activity.talk;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.friends.FriendsAdapter;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.activity.task.WasBlockFriendTask;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.repository.dao.AirUserDao;

/**
 * Handles both row taps and the title-bar invite button itself; every action that needs a reply is
 * started with startActivityForResult and finished in onActivityResult.
 */
public class TalkMemberListActivity extends BaseActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener, View.OnClickListener {

    private AirPreferenceManager mPreferenceManager;
    private AirTopic mTopic;
    /**
     * Rows in display order; index i is list position i, so every click and menu handler uses the
     * position to fetch the user from here.
     */
    private ArrayList<AirUser> mArrayList;
    private ListView mListView;
    private FriendsAdapter mAdapter;
    private BroadcastReceiver mUpdateAirUserDBBroadcastReceiver;

    /**
     * Member keys left after the owner's key is removed, filled by updateView and read by
     * populate.
     */
    private String[] mMembers;
    private String mGid;
    /**
     * Sorted form of the GPKKEY extra, used both to build the member list and to pass to the
     * invite screen.
     */
    private String mSortedGpkKey;
    /**
     * True hides the invite button and makes its click a no-op; it is read from the
     * "INVITE_BTN_VISIBLE" extra, which carries this same value.
     */
    private boolean mInviteBtnInvisible;
    private AirUserDao mUserDao;

    /**
     * Shorter overloads fill in a null gid and a visible invite button; without a gid the invite
     * button is hidden.
     */
    public static void invokeActivity(Context context, String gpkKey) {
        invokeActivity(context, gpkKey, null);
    }

    public static void invokeActivity(Context context, String gpkKey, String gid) {
        invokeActivity(context, gpkKey, gid, false);
    }

    public static void invokeActivityForResult(Activity activity, String gpkKey, String gid, boolean inviteBtnInvisible,
            int requestCode) {
        Intent intent = makeIntent(activity, gpkKey, gid, inviteBtnInvisible);
        activity.startActivityForResult(intent, requestCode);
    }

    public static void invokeActivity(Context context, String gpkKey, String gid, boolean inviteBtnInvisible) {
        Intent intent = makeIntent(context, gpkKey, gid, inviteBtnInvisible);
        context.startActivity(intent);
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TOP is OR-ed into the existing flags, so an instance already on the back
     * stack is reused and the activities above it are closed.
     */
    private static Intent makeIntent(Context context, String gpkKey, String gid, boolean inviteBtnInvisible) {
        Intent intent = new Intent(context.getApplicationContext(), TalkMemberListActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GPKKEY", gpkKey);
        intent.putExtra("GID", gid);
        intent.putExtra("INVITE_BTN_VISIBLE", inviteBtnInvisible);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.group_member_details_main);

        mUserDao = AirUserDao.getInstance();

        mPreferenceManager = AirPreferenceManager.getInstance();
        String pkKey = getIntent().getStringExtra("GPKKEY");
        // Sorting the key keeps the same member set in one canonical order, whatever order the
        // caller passed.
        mSortedGpkKey = SortUtil.GpkKeySort(pkKey);
        mGid = getIntent().getStringExtra("GID");
        // The topic is loaded only when the blue-and-white lab setting is on and a gid exists;
        // while mTopic stays null, the side-swap menu items are never offered.
        if (mPreferenceManager.getLabBlueAndWhiteEnabled() && !ValidationUtils.isEmpty(mGid)) {
            mTopic = AirTopicDao.getInstance().selectByGid(mGid);
        }
        mInviteBtnInvisible = getIntent().getBooleanExtra("INVITE_BTN_VISIBLE", false);
        // The first build passes true, so an empty member list closes the screen; rebuilds from
        // the receiver pass false and never close it.
        updateView(true);

        registerUpdateAirUserDBBR();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unregisterUpdateAirUserDBBR skips the call when no receiver was created.
        unregisterUpdateAirUserDBBR();
    }

    @Override
    protected void onResume() {
        super.onResume();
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
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.setting_button:
                // Same condition that hides the button in updateView, so a stray click does
                // nothing when the button would be hidden.
                if (ValidationUtils.isEmpty(mGid) || mInviteBtnInvisible)
                    break;

                Intent intent = new Intent();
                intent.setClass(getApplicationContext(), PickRecipientsActivity.class);
                intent.putExtra("GID", mGid);
                intent.putExtra("GPKKEY", mSortedGpkKey);
                intent.putExtra("title", getString(R.string.menu_invite_friends));
                intent.putExtra("pick_recipients_type", 4);
                // Request code 9 is matched in onActivityResult, where a successful invite closes
                // this list.
                startActivityForResult(intent, 9);
                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Results other than RESULT_OK are ignored for every request code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 9:
                    // Passes the successful invite back to whoever started this screen with
                    // invokeActivityForResult, then closes, because the member list is now out of
                    // date.
                    setResult(Activity.RESULT_OK);
                    finish();
                    break;
                case 30:
                    // The context menu returns the chosen item id and the row position it was
                    // opened for; both default to 0 if missing.
                    int selectedId = intent.getIntExtra("context_menu_selected_id", 0);
                    int position = intent.getIntExtra("context_menu_position", 0);
                    onCustomContextItemSelected(selectedId, position);
                    break;
                // 302 is the confirm popup for a normal block and 304 for a spam block, so only
                // isSpam differs between them.
                case 302:
                case 304: {
                    // 친구 차단 및 스팸 차단
                    boolean isSpam = false;
                    if (resultCode == RESULT_OK) {
                        if (requestCode == 304) {
                            isSpam = true;
                        }

                        String pkKey = intent.getStringExtra("pkKey");
                        // An empty pkKey in the result stops handling before any block task
                        // starts.
                        if (ValidationUtils.isEmpty(pkKey)) {
                            break;
                        }
                        new WasBlockFriendTask(this, pkKey, true, isSpam, false).execute();
                    }

                    break;
                }
                default:
                    break;
            }
        }
    }

    private void updateView(boolean isOnCreate) {
        // Example: if the owner-free key is ",a,b", substring(1) gives "a,b" and the split gives
        // members a and b; if it is ",", the split yields one empty string, which counts as no
        // members.
        String exceptedGpkKey = ValidationUtils.getGpkKeyExceptOwnerPkKey(mSortedGpkKey);
        mMembers = exceptedGpkKey.substring(1).split("\\,");
        // Closing only on the first build keeps an open screen from vanishing when a later update
        // leaves no members.
        if ((mMembers.length <= 0 || mMembers.length == 1 && ValidationUtils.isEmpty(mMembers[0])) && isOnCreate) {
            finish();
            showMessage(R.string.error_title_noti, R.string.error_no_group_member_exist);
        }
        setHeaderTitle(R.string.group_talk_member_list, 1);

        // setting button
        View inviteFriendBtn = findViewByIdWithBackground(R.id.setting_button,
                R.drawable.theme_common_title_addfriend_button_bg);
        // Shown only with a gid and no hide request; the listener is attached only when the button
        // is visible.
        if (inviteFriendBtn != null) {
            if (ValidationUtils.isEmpty(mGid) || mInviteBtnInvisible) {
                inviteFriendBtn.setVisibility(View.GONE);
            } else {
                inviteFriendBtn.setVisibility(View.VISIBLE);
                inviteFriendBtn.setOnClickListener(this);
            }
        }

        // A fresh list on every rebuild; populate then fills it and gives it to a new adapter.
        mArrayList = new ArrayList<AirUser>();

        ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout) findViewById(R.id.backgroundView);
        bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_chatroom_bg));

        ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
        ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
        ruleList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
        mListView = (ListView) findViewByIdWithRules(R.id.memberListView, ruleList);

        // With the default theme the cache hint matches the list background; other themes use
        // transparent so their backdrop shows through while scrolling.
        if (AirCustomThemeManager.getInstance().isDefaultTheme())
            mListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
        else
            mListView.setCacheColorHint(getResources().getColor(R.color.transparent));

        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        populate();
    }

    /**
     * Resolves each member key to a stored user, or to a placeholder when none is stored, then
     * swaps in a new adapter over the result.
     */
    private void populate() {
        mArrayList.clear();

        ArrayList<String> unknownUsers = new ArrayList<String>();

        for (String member : mMembers) {
            // Skips empty keys from doubled or trailing commas.
            if (ValidationUtils.isEmpty(member))
                continue;

            AirUser user = mUserDao.selectByPkKey(member);
            if (user == null) {
                user = new AirUser();
                user.setName(getResources().getString(R.string.unknown_user));
                user.setPkKey(new String(member));
                // User type 1 is the type the long-press menu checks to offer add friend and
                // block, so placeholders get those options.
                user.setUserType(1);

                // Collect unknown users.
                unknownUsers.add(member);
            }

            mArrayList.add(user);
        }

        // Get unknown users' info via Was from server
        if (null != unknownUsers && unknownUsers.size() > 0)
            TalkRecipientsInfoQueryManager.getInstance().query(unknownUsers.toArray(new String[] {}));

        // The topic is passed so the adapter can draw members by side when the lab feature is on.
        mAdapter = new FriendsAdapter(this, R.layout.friends_list_row, mArrayList, mTopic, 2, false);
        mListView.setAdapter(mAdapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Opens the profile of the tapped member, looked up by the same list position.
        UserInfoDialog.invokeActivity(this, mArrayList.get(position).getPkKey(), true);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (mArrayList != null) {
            AirUser user = mArrayList.get(position);

            if (user != null) {
                // Withdrawn and blocked members get no menu; false leaves the long press
                // unconsumed.
                if (user.isWithdrawedUser()) return false;
                if (user.isBlocked()) return false;

                ArrayList<Integer> itemsId = new ArrayList<Integer>();
                ArrayList<String> itemsTitle = new ArrayList<String>();
                // Type 1 gets add friend, optional spam block and block; any other type gets a
                // single chat item.
                if (user.getUserType() == 1) {
                    itemsId.add(97);
                    itemsTitle.add(getResources().getString(R.string.add_friend));

                    // Spam block is offered only when domestic functions are enabled for the
                    // current locale.
                    if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
                        itemsId.add(70);
                        itemsTitle.add(getResources().getString(R.string.spam_block_friend));
                    }

                    itemsId.add(71);
                    itemsTitle.add(getResources().getString(R.string.block_friend));
                } else {
                    itemsId.add(50);
                    itemsTitle.add(getResources().getString(R.string.menu_chat));
                }

                // Offers whichever side move is the opposite of the member's current side: 130
                // moves a right-side member left, and 131 moves a left-side member right.
                if (mPreferenceManager.getLabBlueAndWhiteEnabled() && mTopic != null) {
                    if (mTopic.isRightSidePkKey(user.getPkKey())) {
                        itemsId.add(130);
                        itemsTitle.add(getResources().getString(R.string.settings_lab_blueandwhite_leftside));
                    } else {
                        itemsId.add(131);
                        itemsTitle.add(getResources().getString(R.string.settings_lab_blueandwhite_rightside));
                    }
                }

                // The menu intent takes primitive int and String arrays, so the two parallel lists
                // are copied index by index, keeping each id with its title.
                int[] itemsIdInt = new int[itemsId.size()];
                String[] itemsTitleString = new String[itemsTitle.size()];
                for (int i = 0; i < itemsId.size(); i++) {
                    itemsIdInt[i] = itemsId.get(i);
                    itemsTitleString[i] = itemsTitle.get(i);
                }

                Intent intent = new Intent();
                intent.setClass(this, CustomContextMenu.class);
                intent.putExtra("context_menu_position", position);
                intent.putExtra("context_menu_title", user.getName());
                intent.putExtra("context_menu_item_id", itemsIdInt);
                intent.putExtra("context_menu_item_title", itemsTitleString);
                // Request code 30 routes the chosen item back through onActivityResult.
                startActivityForResult(intent, 30);
            }
        }
        return true;
    }

    /**
     * Dispatches a menu choice for the row at position; the ids match those built in
     * onItemLongClick.
     */
    public void onCustomContextItemSelected(int itemId, int position) {
        switch (itemId) {

            case 130:
                if (mTopic != null) {
                    AirUser user = mArrayList.get(position);
                    mTopic.removePkKeyFromRightSide(user.getPkKey());
                    // The topic is saved before the list redraws, and then the chat list is told
                    // to refresh so it shows the new side too.
                    AirTopicDao.getInstance().update(mTopic);
                    mAdapter.notifyDataSetChanged();
                    refreshTalkListView(); // send a broadcast to refresh the chat list view
                }
                break;

            case 131:
                if (mTopic != null) {
                    AirUser user = mArrayList.get(position);
                    mTopic.addPkKeyToRightSide(user.getPkKey());
                    AirTopicDao.getInstance().update(mTopic);
                    mAdapter.notifyDataSetChanged();
                    refreshTalkListView(); // send a broadcast to refresh the chat list view
                }
                break;

            case 97:
                // Adds this member as a friend through the server task.
                new WasAddMyPeopleBuddyTask(this, mArrayList.get(position).getPkKey(), false).execute();
                break;

            case 50:
                // Opens a one-to-one talk with this member.
                TalkActivity.invokeActivity(this, mArrayList.get(position).getPkKey(), null);
                break;

            case 70: {
                // 스팸 차단
                Intent intent = new Intent(this, MessagePopup.class);
                intent.putExtra("message_popup_title", getResources().getString(R.string.spam_block_friend));
                intent.putExtra("message_popup_message", getResources().getString(R.string.spam_block_friend_desc));
                intent.putExtra("message_popup_buttontype", 2);
                intent.putExtra("pkKey", mArrayList.get(position).getPkKey());
                // Confirmation comes back as request 304, which starts the spam-flagged block with
                // the pkKey carried in the result.
                startActivityForResult(intent, 304);
                break;
            }
            case 71:
                Intent intent = new Intent(this, MessagePopup.class);
                intent.putExtra("message_popup_title", getResources().getString(R.string.title_block_mypeople));
                intent.putExtra("message_popup_message", getResources().getString(R.string.block_friend_desc));
                intent.putExtra("message_popup_buttontype", 2);
                intent.putExtra("pkKey", mArrayList.get(position).getPkKey());
                // Confirmation comes back as request 302, which starts a normal block.
                startActivityForResult(intent, 302);
                break;
            default:
                break;

        }
    }
    
    /**
     * Broadcasts a chat-list refresh after a member changes sides.
     */
    private void refreshTalkListView() {
        Intent intent = new Intent();
        intent.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
        sendBroadcast(intent);
    }

    private void registerUpdateAirUserDBBR() {
        // Listens for five actions: the end of a user table update, photo, group, favorite and
        // blocked-user changes.
        IntentFilter filter = new IntentFilter("net.daum.air.UPDATE_AIR_USER_DB_END");
        filter.addAction("net.daum.air.UPDATE_PHOTO_ALL");
        filter.addAction("net.daum.air.UPDATE_GROUP");
        filter.addAction("net.daum.air.UPDATE_FAVORITE");
        filter.addAction("net.daum.air.UPDATE_BLOCKED_AIR_USER");

        mUpdateAirUserDBBroadcastReceiver = new UpdateAirUserDBBroadcastReceiver();
        registerReceiver(mUpdateAirUserDBBroadcastReceiver, filter);
    }

    private void unregisterUpdateAirUserDBBR() {
        if (mUpdateAirUserDBBroadcastReceiver != null) {
            unregisterReceiver(mUpdateAirUserDBBroadcastReceiver);
        }
    }

    private class UpdateAirUserDBBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Photo changes only redraw the existing rows; every other action rebuilds the list
            // with updateView(false), which reloads the members from the table and queries any
            // still unknown.
            if (intent.getAction().equals("net.daum.air.UPDATE_PHOTO_ALL") && mAdapter != null) {
                mAdapter.notifyDataSetChanged();
            } else {
                updateView(false);
            }
        }
    }
}
