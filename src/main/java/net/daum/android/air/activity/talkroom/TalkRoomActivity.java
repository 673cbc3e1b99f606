/*
 * Shows the user's chat topics in a list backed by TalkRoomAdapter and keeps that list current
 * from broadcasts. Each row can be opened, called, added as a shortcut, deleted, left or added as
 * a friend. onCreate must call initialize before the other setup steps because they use the list
 * view, adapter and button that initialize assigns. The receiver registered at the end of onCreate
 * is unregistered in onDestroy. A long press builds numeric menu ids and opens CustomContextMenu
 * for a result, and onActivityResult sends the chosen id to onCustomContextMenuItemSelected. That
 * method can open further screens (exit confirmation, shortcut name edit) whose results also come
 * back through onActivityResult. The unread badge kept in preferences is the sum of the adapter's
 * unread counts, and it is rewritten only when it changes.
 */
package net.daum.android.air.activity.talkroom;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.AdapterView;

import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.InputBoxEditPopup;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkMemberListActivity;
import net.daum.android.air.activity.task.DeleteTopicTask;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.activity.task.WasExitGroupTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirShortCutManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.voip20.AirVoipCallManager;

public final class TalkRoomActivity extends BaseActivity {


    private static final boolean TR_LOG = false;
    private static final String TAG = TalkRoomActivity.class.getSimpleName();
    private final static String FILTER = "mypeople";

    private AirPreferenceManager mPreferenceManager;
    private AirUserManager mUserManager;
    private AirGroupManager mGroupManager;
    private TalkRoomListView mListView;
    private TalkRoomAdapter mAdapter;
    /**
     * Created in registerBroadcastReceiver; the same instance must reach unregisterReceiver in
     * onDestroy, so this field must not be replaced in between.
     */
    private BroadcastReceiver mBroadcastReceiver;
    private View mNewMessageButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActionStatManager.getInstance().increaseActionCnt(17102);
        setContentView(R.layout.talkroom_main);
        // Paired with the reset to false in onDestroy, so the flag is true only while this screen
        // exists.
        AirApplication.getInstance().setTopicActivityFlag(true);
        // initialize must run first: wireUpControls, reloadTopicList and every broadcast handler
        // dereference mNewMessageButton, mListView and mAdapter, which it assigns.
        initialize();
        wireUpControls();
        reloadTopicList();
        registerBroadcastReceiver();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Makes the list rebuild its rows from the topics the adapter already holds; the database
        // is not queried again here.
        mAdapter.notifyDataSetInvalidated();
        mPreferenceManager.setLastScreen(2);
        // The badge is recomputed from the adapter's current unread counts each time the screen
        // comes back.
        setBadge();
    }

    @Override
    protected void onDestroy() {
        // Unregisters before super.onDestroy; skipping this would leak the receiver registered in
        // onCreate.
        unregisterBroadcastReceiver();
        AirApplication.getInstance().setTopicActivityFlag(false);
        // Detaching the adapter releases the list's hold on it and its rows.
        mListView.setAdapter(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled popup, is ignored for every request
        // code.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case C.ActivityRequest.EXIT:
                    if (data != null) {
                        // The gid extra is the one showExitAlert put on the popup intent; the
                        // checked option defaults to false when absent.
                        WasExitGroupTask task = new WasExitGroupTask(this, data.getStringExtra("gid"), false, data.getBooleanExtra("CHECKED_OPTION_SELECTED", false));
                        task.execute();
                    }
                    break;
                case C.ActivityRequest.CUSTOM_CONTEXT_MENU:
                    // If the extra is missing the id is 0, which has no case in
                    // onCustomContextMenuItemSelected, so nothing happens.
                    int selectedContextMenuItemId = data.getIntExtra("context_menu_selected_id", 0);
                    // GID and GPKKEY are the same keys put on the menu intent in
                    // showCustomContextMenu.
                    onCustomContextMenuItemSelected(selectedContextMenuItemId, data.getStringExtra("GID"), data.getStringExtra("GPKKEY"));
                    break;
                case C.ActivityRequest.SHORT_CUT_NAME_EDIT:
                    // Read from the result of the name-edit popup opened by menu id 57, which was
                    // given the edited title, gid and gpkKey.
                    AirShortCutManager.getInstance().insertShortCutToHome(
                            data.getStringExtra("EDIT_TEXT_DEFAULT"),
                            data.getStringExtra("GID"),
                            data.getStringExtra("GPKKEY")
                    );
                    break;
                default:
                    break;
            }
        }

    }

    private void initialize() {
        ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout) findViewById(R.id.backgroundView);
        bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_chattab_bg));

        mPreferenceManager = AirPreferenceManager.getInstance();
        mUserManager = AirUserManager.getInstance();
        mGroupManager = AirGroupManager.getInstance();
        mNewMessageButton = findViewByIdWithBackground(R.id.newMessageButton, R.drawable.theme_chattab_newmessage_bg);
        findViewByIdWithTextColorState(mNewMessageButton, R.id.newMessageButtonText, R.drawable.theme_chattab_newmessage_font_color);
        findViewByIdWithBackground(mNewMessageButton, R.id.newMessageButtonIcon, R.drawable.theme_chattab_newmessage_icon);

        // These two theme rules are applied to the list view as it is looked up, alongside the
        // divider and background theming around it.
        ArrayList<AirCustomThemeManager.ThemeSetRule> rules = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
        rules.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
        rules.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
        mListView = (TalkRoomListView) findViewByIdWithRules(R.id.talkRoomListView, rules);
        findViewByIdWithBackground(R.id.div_line, R.drawable.theme_common_list_div_bg);
        // The adapter keeps the application context and passes it to every TalkRoomRow it creates.
        mAdapter = new TalkRoomAdapter(getApplicationContext());
        mListView.setAdapter(mAdapter);

        // The default theme gets an opaque cache hint matching its list colour; custom themes get
        // a transparent hint so the themed background is not painted over while scrolling.
        if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
            mListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
        } else {
            mListView.setCacheColorHint(getResources().getColor(R.color.transparent));
        }
    }

    private void wireUpControls() {
        mNewMessageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TL_NEW_MESSAGE);
                composeNewMessage();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition can return null for positions outside the data, so the click
                // is ignored then.
                AirTopic topic = (AirTopic) mListView.getItemAtPosition(position);
                if (topic != null) {
                    ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TL_TOPIC);
                    TalkActivity.invokeActivity(TalkRoomActivity.this, topic.getGid(), topic.getGpkKey());
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> av, View v, int position, long id) {
                // Returning true consumes the long press so no item click follows it.
                showCustomContextMenu(position);
                return true;
            }
        });
    }

    private void registerBroadcastReceiver() {
        // Every action added here is dispatched in TalkRoomBroadcastReceiver.onReceive; an action
        // added here without a branch there is received but ignored.
        IntentFilter filter = new IntentFilter("net.daum.air.UPDATE_AIR_USER_DB_END");
        filter.addAction("net.daum.air.REFRESH_AIR_TOPIC_LIST");
        filter.addAction("net.daum.air.UPDATE_FAVORITE");
        filter.addAction("net.daum.air.UPDATE_GROUP");
        filter.addAction("net.daum.air.REFRESH_TOPIC_LISTVIEW");
        filter.addAction("net.daum.air.RELOAD_TOPIC_LISTVIEW");
        filter.addAction("net.daum.air.TALKROOM_LIST_SCROLL_TO_TOP");
        mBroadcastReceiver = new TalkRoomBroadcastReceiver();

        registerReceiver(mBroadcastReceiver, filter);
    }

    private void unregisterBroadcastReceiver() {
        unregisterReceiver(mBroadcastReceiver);
    }

    /**
     * Builds parallel id and title lists in display order; each id must match a case in
     * onCustomContextMenuItemSelected (50 chat, 54 and 55 calls, 85 members, 57 shortcut, 20
     * delete, 32 leave, 97 add friend).
     */
    private void showCustomContextMenu(int pos) {
        AirTopic topic = (AirTopic) mListView.getItemAtPosition(pos);
        ArrayList<Integer> itemsId = new ArrayList<Integer>();
        ArrayList<String> itemsTitle = new ArrayList<String>();

        // Null when the gid is not a known buddy, such as a group talk; every later use of user is
        // guarded by a null check first.
        AirUser user = mUserManager.getMyPeople(topic.getGid());

        // The chat entry is offered only for topics the user has not left.
        if (topic.isLeaved() == false) {
            itemsId.add(50);
            itemsTitle.add(getResources().getString(R.string.menu_chat));
        }
        // Both call entries need a single, non-special talk whose buddy is known, not blocked, of
        // user type 0, not withdrawn and not a special buddy.
        if (topic.isSingleTalk() && topic.isSpecialTalk() == false &&
                mUserManager.isBlockUser(topic.getGid()) == false && user != null &&
                user.getUserType() == 0 && user.isWithdrawedUser() == false && user.isSpecialBuddy() == false) {

            itemsId.add(54);
            itemsTitle.add(getResources().getString(R.string.menu_free_call));

            itemsId.add(55);
            itemsTitle.add(getResources().getString(R.string.menu_free_video_call));
        }
        if (topic.isGroupTalk()) {
            itemsId.add(85);
            itemsTitle.add(getResources().getString(R.string.group_talk_member_list));
        }
        //박제톡은 예외처리
        if (topic.isGroupTalk() && topic.isLeaved() == false ||
                topic.isSpecialTalk() == false && user != null &&
                user.getUserType() == 0 && mUserManager.isBlockUser(topic.getGid()) == false &&
                user.isWithdrawedUser() == false && user.isSpecialBuddy() == false) {
            itemsId.add(57);
            itemsTitle.add(getResources().getString(R.string.menu_add_to_shortcut));
        }

        // Delete is the only entry offered for every topic.
        itemsId.add(20);
        itemsTitle.add(getResources().getString(R.string.setting_talkroom_menu_delete_topic));

        if (topic.isGroupTalk() && topic.isLeaved() == false) {
            itemsId.add(32);
            itemsTitle.add(getResources().getString(R.string.common_talkroom_leave));
        }

        // Add friend appears for a single, non-special, non-channel talk whose partner is unknown
        // (null) or has user type 1.
        if (topic.isSingleTalk() && topic.isSpecialTalk() == false
                && ValidationUtils.isChannelTalk(topic.getGid()) == false
                && (user == null || user.getUserType() == 1)) {
            itemsId.add(97);
            itemsTitle.add(getResources().getString(R.string.add_friend));
        }

        // The lists become primitive arrays because they travel as int[] and String[] intent
        // extras.
        int[] itemsIdInt = new int[itemsId.size()];
        String[] itemsTitleString = new String[itemsTitle.size()];

        for (int i = 0; i < itemsId.size(); i++) {
            itemsIdInt[i] = itemsId.get(i).intValue();
            itemsTitleString[i] = itemsTitle.get(i);
        }

        Intent intent = new Intent();
        intent.setClass(TalkRoomActivity.this, CustomContextMenu.class);
        intent.putExtra("context_menu_position", pos);
        intent.putExtra("context_menu_title", topic.getCachedName());
        intent.putExtra("context_menu_item_id", itemsIdInt);
        intent.putExtra("context_menu_item_title", itemsTitleString);
        intent.putExtra("GID", topic.getGid());
        intent.putExtra("GPKKEY", topic.getGpkKey());

        startActivityForResult(intent, C.ActivityRequest.CUSTOM_CONTEXT_MENU);
    }


    /**
     * Runs the action for a menu id returned by CustomContextMenu; unknown ids, including 0, do
     * nothing.
     */
    public void onCustomContextMenuItemSelected(int which, String gid, String gpkKey) {
        switch (which) {
            case 32:
                showExitAlert(gid);
                break;
            case 20:
                // The anonymous subclass reloads the list only when the task reports 0, and skips
                // everything, super included, if this screen is already finishing.
                DeleteTopicTask task = new DeleteTopicTask(TalkRoomActivity.this) {

                    @Override
                    protected void onPostExecute(Integer result) {
                        if (TalkRoomActivity.this.isFinishing()) {
                            return;
                        }

                        super.onPostExecute(result);

                        switch (result) {
                            case 0:
                                TalkRoomActivity.this.reloadTopicList();

                                break;
                            default:
                                break;
                        }
                    }
                };
                task.execute(gid);
                break;
            case 50:
                TalkActivity.invokeActivity(TalkRoomActivity.this, gid, gpkKey);
                break;
            case 85:
                // The member list is opened only with a non-empty gpkKey.
                if (ValidationUtils.isEmpty(gpkKey) == false) {
                    TalkMemberListActivity.invokeActivity(this, gpkKey);
                }

                break;
            case 54:
                // Ids 54 and 55 differ only in the third argument passed to requestCall.
                AirVoipCallManager.requestCall(gpkKey, null, 2);
                break;
            case 55:
                AirVoipCallManager.requestCall(gpkKey, null, 3);
                break;
            case 57:
                // The title is chosen in order: the stored topic title, then for a group the group
                // name or a built name, else the buddy's name or the unknown-user string. For
                // example, a single talk with no stored title and no matching buddy gets
                // unknown_user.
                String title = "";

                if (ValidationUtils.isEmpty(gid) == false) {
                    AirTopic airTopic = AirTopicDao.getInstance().selectByGid(gid);
                    if (airTopic != null && ValidationUtils.isEmpty(airTopic.getTitle()) == false) {
                        title = airTopic.getTitle();
                    }
                }

                if (ValidationUtils.isEmpty(title)) {
                    if (ValidationUtils.isGroupTalk(gpkKey)) {
                        // The group lookup uses the sorted form of the key.
                        String soredGpk = SortUtil.GpkKeySort(gpkKey);
                        AirGroup group = mGroupManager.getGroup(soredGpk);

                        if (group != null) {
                            title = group.getName();
                        } else {
                            AirShortCutManager airShortCutManager = AirShortCutManager.getInstance();
                            title = airShortCutManager.buildGroupName(gpkKey);
                        }
                    } else {
                        if (ValidationUtils.isPkKey(gpkKey) == false) {
                            showMessage(R.string.error_title_add_shortcut, R.string.error_message_add_shortcut_invalid_pkkey);
                            // An invalid key shows the error and break leaves the switch, so no
                            // name popup opens.
                            break;
                        }

                        AirUser buddy = AirUserManager.getInstance().getMyPeople(gpkKey);

                        if (buddy == null) {
                            title = getResources().getString(R.string.unknown_user);
                        } else {
                            title = buddy.getName();
                        }
                    }
                }

                // The edited name returns through SHORT_CUT_NAME_EDIT to onActivityResult, which
                // inserts the shortcut.
                InputBoxEditPopup.invokeActivityForResult(
                        TalkRoomActivity.this,
                        getResources().getString(R.string.short_cut_edit_name_title),
                        getResources().getString(R.string.short_cut_edit_name_message),
                        title,
                        getResources().getString(R.string.profile_my_name_hint),
                        15,
                        true,
                        gid,
                        gpkKey,
                        C.ActivityRequest.SHORT_CUT_NAME_EDIT
                );
                break;
            case 97:
                AirUser myPeople = mUserManager.getMyPeople(gpkKey);
                // Uses the buddy's own pkKey when the buddy is known, otherwise passes the raw
                // gpkKey.
                WasAddMyPeopleBuddyTask addMyPeopleTask = new WasAddMyPeopleBuddyTask(this, myPeople != null ? myPeople.getPkKey() : gpkKey, false);
                addMyPeopleTask.execute();
                break;

            default:
                break;
        }
    }

    /* Option Menu */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Option id 20 is dispatched in onMenuItemSelected and opens DeleteTalkRoomActivity; the
        // context menu's id 20 is a separate path that deletes one topic.
        menu.add(0, 20, 1, R.string.menu_delete_message); // 대화방삭제
        menu.findItem(20).setIcon(getThemeDrawable(R.drawable.theme_option_menu_delete_icon));
        menu.add(0, 21, 2, R.string.menu_compose_new_message); // 새 메세지
        menu.findItem(21).setIcon(getThemeDrawable(R.drawable.theme_option_menu_write_icon));
        menu.add(0, 23, 4, R.string.settings_menu_myprofile); // 내 프로필 편집
        menu.findItem(23).setIcon(getThemeDrawable(R.drawable.theme_option_menu_profile_icon));
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TL_HW_MENU_BTN);
        // Delete is disabled when the adapter holds no topics.
        if (mAdapter.getCount() > 0) {
            menu.findItem(20).setEnabled(true);
        } else {
            menu.findItem(20).setEnabled(false);
        }

        // Always true here, because onCreateOptionsMenu adds three items.
        return menu.size() > 0;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
            case 20:
                ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_TL_HW_MENU_DELETE);
                deleteMessage();
                break;
            case 21:
                composeNewMessage();
                break;
            case 23:
                editMyProfile();
                break;
        }

        // True is returned for any id, so unlisted items are consumed without reaching super.
        return true;
    }

    public void composeNewMessage() {
        PickRecipientsActivity.invokeActivityToComposeNewMessage(this);
    }

    /**
     * The gid rides on the popup intent and comes back with its result under request code EXIT.
     */
    private void showExitAlert(String gid) {
        Intent intent = new Intent(TalkRoomActivity.this, MessagePopup.class);
        intent.putExtra("message_popup_message", getString(R.string.alert_exit));
        intent.putExtra("message_popup_buttontype", C.MessagePopupButtonType.YesNo);
        intent.putExtra("message_popup_checked_option_title", getString(R.string.exit_with_remove_talkroom));
        intent.putExtra("gid", gid);
        startActivityForResult(intent, C.ActivityRequest.EXIT);
    }

    public void deleteMessage() {
        Intent intent = new Intent();
        intent.setClass(TalkRoomActivity.this, DeleteTalkRoomActivity.class);
        startActivity(intent);
    }

    public void editMyProfile() {
        UserInfoDialog.invokeActivity(this, mPreferenceManager.getPkKey());
    }

    /**
     * requery must finish first because showEmptyPage decides from the adapter's new count.
     */
    private void reloadTopicList() {
        mAdapter.requery();
        showEmptyPage();
    }

    /**
     * The first time the list is empty the stub is inflated and its message set. An inflated
     * ViewStub leaves the view hierarchy, so later calls find no stub and toggle emptyListPanel
     * instead. While the stub was never inflated, a non-empty list has no panel to hide.
     */
    private void showEmptyPage() {
        // Skips view changes once the screen is finishing, such as when a delete task completes
        // late.
        if (isFinishing()) {
            return;
        }

        ViewStub emptyListViewStub = (ViewStub) findViewById(R.id.emptyListViewStub);
        if (mAdapter.getCount() == 0) {
            if (emptyListViewStub != null) {
                emptyListViewStub.inflate();
                findViewByIdWithTextColorState(R.id.empty_list_message, R.drawable.theme_chattab_message_font_color).setText(R.string.topic_empty_message);
            } else {
                View emptyListPanel = findViewById(R.id.emptyListPanel);
                if (emptyListPanel != null) {
                    emptyListPanel.setVisibility(View.VISIBLE);
                }
            }

            mListView.setVisibility(View.GONE);
        } else {
            if (emptyListViewStub == null) {
                View emptyListPanel = findViewById(R.id.emptyListPanel);
                if (emptyListPanel != null) {
                    emptyListPanel.setVisibility(View.GONE);
                }
            }

            mListView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes and broadcasts only on a change. For example, stored 3 and summed 5 stores 5 and
     * sends the sync broadcast; a second call with 5 does nothing.
     */
    private void setBadge() {
        int newBadge = mAdapter.getBadgeCount();
        if (mPreferenceManager.getMessageBadgeCount() != newBadge) {
            mPreferenceManager.setMessageBadgeCount(newBadge);

            Intent intent = new Intent();
            intent.setAction("net.daum.air.SYNC_MESSAGE_BADGE_COUNT");

            sendBroadcast(intent);
        }
    }

    /**
     * Four data-change actions only redraw rows, REFRESH_TOPIC_LISTVIEW patches one topic,
     * RELOAD_TOPIC_LISTVIEW requeries everything, and the scroll action moves to the top.
     */
    private class TalkRoomBroadcastReceiver extends BroadcastReceiver {
        @SuppressLint("NewApi")
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();

                if ("net.daum.air.UPDATE_AIR_USER_DB_END".equals(action) ||
                        "net.daum.air.REFRESH_AIR_TOPIC_LIST".equals(action) ||
                        "net.daum.air.UPDATE_FAVORITE".equals(action) ||
                        "net.daum.air.UPDATE_GROUP".equals(action)) {
                    updateAirUserDBBroadcastReceiver(context, intent);
                } else if ("net.daum.air.REFRESH_TOPIC_LISTVIEW".equals(action)) {
                    refreshTopicListBroadcastReceived(context, intent);
                } else if ("net.daum.air.RELOAD_TOPIC_LISTVIEW".equals(action)) {
                    reloadTopicListViewBroadcastReceived(context, intent);
                } else if ("net.daum.air.TALKROOM_LIST_SCROLL_TO_TOP".equals(action) && mListView != null) {
                    // smoothScrollToPosition exists from API level 8. The setSelection 200 ms
                    // later pins the list exactly at the first row after the smooth scroll.
                    if (AirDeviceManager.getInstance().getSDKVersion() >= 8) {
                        mListView.smoothScrollToPosition(0);
                        mListView.postDelayed(new Runnable() {

                            @Override
                            public void run() {
                                mListView.setSelection(0);
                            }
                        }, 200);
                    } else {
                        mListView.setSelection(0);
                    }
                }
            }
        }
    }

    private void refreshTopicListBroadcastReceived(Context context, Intent intent) {
        AirMessage message = intent.getParcelableExtra("MESSAGE");

        // Broadcasts without a MESSAGE extra change neither the list nor the badge.
        if (message != null) {
            mAdapter.updateWithLatestMessage(message);
            setBadge();
        }
    }

    /**
     * Collects gids of listed topics with unread messages and calls the server only when at least
     * one is found.
     */
    private void getLastReadSeqFromWAS() {
        List<String> gidList = new ArrayList<String>();
        for (int i = 0; i < this.mListView.getCount(); i++) {
            AirTopic tempTopic = (AirTopic) mListView.getItemAtPosition(i);

            if (tempTopic.getUnreadCount().intValue() > 0) {
                gidList.add(tempTopic.getGid());
            }
        }

        if (gidList.size() > 0) {
            MessageDao.getLastReadSeq(AirPreferenceManager.getInstance().getCookie(), gidList);
        }
    }

    /**
     * Requeries the list and badge, then resets the notification count for the given gid. ACK
     * defaults to 0, and the reset is skipped when GID is empty or IS_NEED_RESET_NOTIFICATION is
     * false.
     */
    private void reloadTopicListViewBroadcastReceived(Context context, Intent intent) {
        reloadTopicList();
        setBadge();

        String gid = intent.getStringExtra("GID");
        long ack = intent.getLongExtra("ACK", 0l);
        boolean isNeedResetNotification = intent.getBooleanExtra("IS_NEED_RESET_NOTIFICATION", true);
        if (ValidationUtils.isEmpty(gid) == false && isNeedResetNotification) {
            AirNotificationManager.getInstance().resetNotificationBadgeCount(gid, ack, false);
        }
    }

    private void updateAirUserDBBroadcastReceiver(Context context, Intent intent) {
        // 톡방 목록, 즐겨찾기, 그룹이 변경되었을 때 목록을 다시 그림
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshView() {
        super.refreshView();
        // After the base refresh, the topic list is requeried and the empty page updated.
        reloadTopicList();
    }

}
