package net.daum.android.air.activity.talkroom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Vector;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.activity.friends.FriendSectionIndexScrollBar;
import net.daum.android.air.activity.friends.GroupEditPopup;
import net.daum.android.air.activity.setting.MyStickerRegistActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkBroadcastActivity;
import net.daum.android.air.activity.talkroom.foldablegroup.FoldableGroupList;
import net.daum.android.air.activity.task.RemoveGroupTask;
import net.daum.android.air.activity.task.UpdateGroupTask;
import net.daum.android.air.activity.task.WasGetGroupIdTask;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.activity.view.SearchEditText;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.UpdateGroupCompleteListener;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

/**
 * Implements the adapter's click callback so taps reported by rows reach handleItemClickEvent with
 * adapter positions, and the group update callback that UpdateGroupTask calls after group members
 * are edited.
 */
public class PickRecipientsActivity extends BaseActivity
        implements UpdateGroupCompleteListener, PickRecipientsAdapter.PickRecipientsItemClickListener {

    private static final boolean TR_LOG = false;
    private static final String TAG = PickRecipientsActivity.class.getSimpleName();

    private BaseActivity mThis;
    private View mEmptyPanel;
    private ClearableEditText mSearchEdit;
    private TextView mSearchCountText;
    private AirPreferenceManager mPreferenceManager;
    private AirUserManager mUserManager;
    private AirGroupManager mGroupManager;
    /**
     * Full list shown when no search is active; onGroupUpdateComplete refills this same list
     * object in place rather than assigning a new one.
     */
    private ArrayList<AirUser> mTotalList;
    private ArrayList<AirUser> mFavoriteList;
    private FoldableGroupList mFoldableGroupList = null;
    /**
     * Non-null only while a search result is shown; checkAddedRecipientsTypeForStatistics treats
     * this and mSearchedFoldableGroupList both being null as a pick from the full list.
     */
    private ArrayList<AirUser> mSearchedList;
    private FoldableGroupList mSearchedFoldableGroupList = null;
    /**
     * Current picks in selection order; preselect puts preselected users first, which
     * getSelectedPeople relies on to find the new invitees at the tail. The same list is handed to
     * the adapter.
     */
    private ArrayList<AirUser> mSelectedList;
    /**
     * Users already in the chat when inviting; they show in the selection box but the add and
     * remove helpers skip them. Null for types preselect ignores or when GPKKEY is empty, and an
     * empty list for edit-group and edit-broadcast types.
     */
    private ArrayList<AirUser> mDisabledPreselectedUserList;
    private ListView mListView;
    private PickRecipientsSelectionBox mSelectionBox;
    private TextView mOkButton;
    private TextView mBroadcastButton;
    private TextView mAllButton;
    private Button mFriendTabButton;
    private Button mTalkroomTabButton;
    /**
     * When true the second button is labelled as broadcast and calls clickAction; when false it
     * only closes the picker. Also picks the OK caption in setOkButtonText.
     */
    private boolean mCanBroadcast = false;
    private FriendSectionIndexScrollBar mIndexScrollBar;

    private PickRecipientsAdapter mListAdapter;

    /**
     * Read once in initialize, defaulting to TYPE_CONTACT when the extra is missing.
     */
    private int mPickRecipientsType;

    private Toast mThereIsNoSelectedPeopleToast;
    private Toast mThereIsNoSelectedTopicToast;
    private Toast mTooManyPeopleAreSelectedToast;

    /**
     * Maximum size of mSelectedList: 100 for SMS invite, 99 for the other list types, and in group
     * member select the number of comma-separated parts of the group key minus one. The OK button
     * shows it as count/limit.
     */
    private int mSelectableLimit;
    /**
     * Set only in group-member-select mode through updateGroupName; the menu, result and group
     * update handlers read it.
     */
    private AirGroup mCurrentGroup;
    /**
     * mSearchTask is non-null while a search runs and mSearchKeyword holds the latest text; both
     * are read and written under mSearchLockObject so the text watcher and the background loop
     * agree on whether a new task must start.
     */
    private AsyncTask<Void, Void, Void> mSearchTask;
    private String mSearchKeyword;
    private Object mSearchLockObject = new Object();
    /**
     * Set by checkAddedRecipientsTypeForStatistics when a user is being added and cleared by
     * applyAddedRecipientsTypeToActionStat on confirm.
     */
    private boolean mRecipientsAddedFromSearchedList = false;
    private boolean mRecipientsAddedFromTotalList = false;

    private TalkRoomListView mTalkroomListView;
    /**
     * True while the friend tab is shown; only the tabbed types set it, and each read of it is
     * paired with isFriendAndTopicTabEnabled, so its false default in other modes has no effect.
     */
    private boolean mFriendTabSelected;
    private SelectTalkRoomAdapter mTalkroomAdapter;

    /**
     * Types whose additions are counted in action statistics; TYPE_CONTACT, TYPE_SMS_INVITE and
     * TYPE_GROUP_MEMBER_SELECT fall to the default branch and are not counted.
     */
    private boolean isRecipientsTypeForStatistics() {
        switch (mPickRecipientsType) {
            case C.PickRecipients.TYPE_COMPOSE_NEW_MESSAGE:
            case C.PickRecipients.TYPE_INVITE_FROM_SINGLE_CHAT:
            case C.PickRecipients.TYPE_INVITE_FROM_GROUP_CHAT:
            case C.PickRecipients.TYPE_FORWARD_MEDIA:
            case C.PickRecipients.TYPE_EDIT_GROUP:
            case C.PickRecipients.TYPE_SHARED_BY_URL_SCHEME:
            case C.PickRecipients.TYPE_EDIT_BROADCAST_RECIPIENTS:
            case C.PickRecipients.TYPE_SELECT_FRIENDS_OR_TOPIC:
            case C.PickRecipients.TYPE_SELECT_PRESENT_MYSTICKER:
            case C.PickRecipients.TYPE_SELECT_PRESENT_DOWNLOAD_MYSTICKER:
                return true;
            default:
                return false;
        }
    }

    /**
     * Called when a user or group is being added; it records the pick as coming from the full list
     * when both searched fields are null, and from the search result otherwise. Both flags can end
     * up true in one session.
     */
    private void checkAddedRecipientsTypeForStatistics() {
        if (isRecipientsTypeForStatistics()) {
            if (mSearchedFoldableGroupList == null && mSearchedList == null) {
                mRecipientsAddedFromTotalList = true;
            } else {
                mRecipientsAddedFromSearchedList = true;
            }
        }
    }

    /**
     * Runs on every confirm press: each set flag bumps its counter once, however many users were
     * added, and both flags reset so a later press counts only new additions.
     */
    private void applyAddedRecipientsTypeToActionStat() {
        if (isRecipientsTypeForStatistics()) {
            if (mRecipientsAddedFromTotalList) {
                ActionStatManager.getInstance()
                        .increaseActionCnt(ActionStatManager.ACT_ETC_RECIPIENTS_ADDED_FROM_TOTAL_LIST);
            }
            if (mRecipientsAddedFromSearchedList) {
                ActionStatManager.getInstance()
                        .increaseActionCnt(ActionStatManager.ACT_ETC_RECIPIENTS_ADDED_FROM_SEARCHED_LIST);
            }
            mRecipientsAddedFromTotalList = false;
            mRecipientsAddedFromSearchedList = false;
        }
    }

    /**
     * Each invoke helper sets FLAG_ACTIVITY_CLEAR_TOP and the type; initialize reads the type back
     * to choose the layout, list and limit.
     */
    public static void invokeActivityToComposeNewMessage(Context context) {
        Intent i = new Intent(context, PickRecipientsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("pick_recipients_type", C.PickRecipients.TYPE_COMPOSE_NEW_MESSAGE);
        context.startActivity(i);
    }

    public static void invokeActivityForGroupMemberSelect(Context context, String gpkKey) {
        Intent i = new Intent(context, PickRecipientsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("pick_recipients_type", C.PickRecipients.TYPE_GROUP_MEMBER_SELECT);
        i.putExtra("GPKKEY", gpkKey);
        context.startActivity(i);
    }

    /**
     * The intent is built with the application context but started from the activity, so no
     * new-task flag is needed.
     */
    public static void invokeActivityToEditBroadcastRecipients(Activity activity,
            String gpkKey) {
        Intent i = new Intent(activity.getApplicationContext(), PickRecipientsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("pick_recipients_type", C.PickRecipients.TYPE_EDIT_BROADCAST_RECIPIENTS);
        i.putExtra("GPKKEY", gpkKey);
        activity.startActivity(i);
    }

    public static void invokeActivityToComposeNewMessageByUri(Context context, Intent i) {
        invokeActivityToComposeNewMessageByUri(context, i, false);
    }

    /**
     * Reuses the caller's intent when one is given, so its data and extras ride along; for this
     * type clickAction later passes getIntent() on to TalkActivity or TalkBroadcastActivity. A
     * null intent is replaced by an empty one, and isForward only changes the title caption.
     */
    public static void invokeActivityToComposeNewMessageByUri(Context context, Intent intent, boolean isForward) {
        Intent newIntent = intent;
        if (intent == null) {
            newIntent = new Intent();
        }
        newIntent.setClass(context, PickRecipientsActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("pick_recipients_type", C.PickRecipients.TYPE_SHARED_BY_URL_SCHEME);
        if (isForward) {
            newIntent.putExtra("TITLE_BAR_CAPTION", context.getString(
                    R.string.forward_media));
        }
        context.startActivity(newIntent);
    }

    /**
     * Started for result; the MESSAGE parcel is read back in clickAction,
     * determinGroupTalkStartOption and onActivityResult to forward it once the target chat is
     * known.
     */
    public static void invokeActivityToForwardMedia(Activity activity, AirMessage m, int requestCode) {
        Intent i = new Intent(activity.getApplicationContext(), PickRecipientsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("pick_recipients_type", C.PickRecipients.TYPE_FORWARD_MEDIA);
        i.putExtra("TITLE_BAR_CAPTION", activity.getString(R.string.forward_media));
        i.putExtra("MESSAGE", m);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Started for result; on confirm clickAction puts GID or GPKKEY and a CHECKED flag on the
     * result intent.
     */
    public static void invokeActivityToSelectGidOrGpkKey(Activity activity, int requestCode,
            int maxSelCount) {
        Intent i = new Intent(activity.getApplicationContext(), PickRecipientsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("pick_recipients_type", C.PickRecipients.TYPE_SELECT_FRIENDS_OR_TOPIC);
        i.putExtra("TITLE_BAR_CAPTION",
                activity.getString(R.string.title_select_friend));
        i.putExtra("MAX_SELECT_COUNT", maxSelCount);
        activity.startActivityForResult(i, requestCode);
    }

    /**
     * Like the share helper, reuses the given intent so its FILE_PATH extra reaches
     * presentMySticker through getIntent().
     */
    public static void invokeActivityToPresentMySticker(Context context, Intent i) {
        Intent newIntent = i;
        if (i == null) {
            newIntent = new Intent();
        }
        newIntent.setClass(context, PickRecipientsActivity.class);
        newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newIntent.putExtra("pick_recipients_type", C.PickRecipients.TYPE_SELECT_PRESENT_MYSTICKER);
        newIntent.putExtra("TITLE_BAR_CAPTION",
                context.getString(R.string.title_select_friend));
        newIntent.putExtra("MAX_SELECT_COUNT", 100);
        context.startActivity(newIntent);
    }

    /**
     * Carries the package id, type and frame count that presentMySticker copies to the sticker
     * screen when its isDownloaded argument is true.
     */
    public static void invokeActivityDownloadMyStickerSendFriend(Context context, String downloadPackageId,
            String type, int frameCount) {
        Intent i = new Intent();
        i.setClass(context, PickRecipientsActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("pick_recipients_type", C.PickRecipients.TYPE_SELECT_PRESENT_DOWNLOAD_MYSTICKER);
        i.putExtra("TITLE_BAR_CAPTION",
                context.getString(R.string.title_select_friend));
        i.putExtra("MAX_SELECT_COUNT", 100);
        i.putExtra("DOWNLOAD_PACKAGE_ID", downloadPackageId);
        i.putExtra("TYPE", type);
        i.putExtra("FRAME_COUNT", frameCount);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.pick_recipients_main);
        initialize();

        // initialize forces the keyboard hidden; it is reopened on the search field only when
        // there is someone to search. In group member select mode mSearchEdit stays null, so the
        // keyboard stays hidden there.
        if (mSearchEdit != null && mTotalList != null && mTotalList.size() > 0) {
            getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            mSearchEdit.requestFocus();
        }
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
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // For modes other than group member select, returning false when the menu has no items
        // keeps an empty options menu from opening.
        boolean result = false;
        menu.removeGroup(0); // 중복 방지
        // Group member select re-adds its three items on each prepare, after the removal above
        // cleared the earlier ones.
        if (mPickRecipientsType == C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
            result = createGroupMemberSelectOptionMenu(menu);
        } else {
            result = menu.size() > 0;
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (mPickRecipientsType == C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
            return createGroupMemberSelectOptionMenu(menu);
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    /**
     * 초기화
     */
    private void initialize() {
        mThis = this;

        // Hidden by default; onCreate may switch to visible after initialize returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Intent i = getIntent();
        ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout)findViewById(R.id.backgroundView);
        bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_bg));
        mPickRecipientsType = i.getIntExtra("pick_recipients_type", C.PickRecipients.TYPE_CONTACT);
        mCanBroadcast = false;
        // Cases fall through on purpose: tabbed types also allow broadcast, and tabbed and compose
        // types then take the default limit of 99 and title. The default case must break so it
        // never runs into the group-member-select case below it, which returns early because it
        // builds its own screen.
        switch (mPickRecipientsType) {
            case C.PickRecipients.TYPE_SMS_INVITE:
                ActionStatManager.getInstance().increaseActionCnt(17306);
                mSelectableLimit = 100;
                setHeaderTitle(R.string.title_select_invite_user, 1);
                findViewById(R.id.invite_info).setVisibility(View.VISIBLE);
                break;

            case C.PickRecipients.TYPE_FORWARD_MEDIA:
            case C.PickRecipients.TYPE_SHARED_BY_URL_SCHEME:
            case C.PickRecipients.TYPE_SELECT_FRIENDS_OR_TOPIC:
            case C.PickRecipients.TYPE_SELECT_PRESENT_MYSTICKER:
            case C.PickRecipients.TYPE_SELECT_PRESENT_DOWNLOAD_MYSTICKER:
                findViewById(R.id.historyTabLayout).setVisibility(View.VISIBLE);
                mFriendTabButton = (Button) findViewById(R.id.leftTabButton);
                mFriendTabButton.setText(getString(R.string.tab_friend));
                mTalkroomTabButton = (Button) findViewById(R.id.rightTabButton);
                mTalkroomTabButton.setText(getString(R.string.common_talkroom));
                mFriendTabButton.setSelected(true);
                mFriendTabSelected = true;

                // The talk room list is a stub inflated only for tabbed types, so
                // mTalkroomListView, mTalkroomAdapter and the tab buttons stay null in every other
                // mode.
                ViewStub talkroomListViewStub = (ViewStub) findViewById(R.id.talkroom_listview_stub);
                talkroomListViewStub.inflate();

                ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
                ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
                ruleList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
                mTalkroomListView = (TalkRoomListView)findViewByIdWithRules(R.id.talkRoomListView, ruleList);
                if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
                    mTalkroomListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
                } else {
                    mTalkroomListView.setCacheColorHint(getResources().getColor(R.color.transparent));
                }
                // Starts hidden because the friend tab is selected first.
                mTalkroomListView.setVisibility(View.GONE);
                mTalkroomAdapter = new SelectTalkRoomAdapter(getApplicationContext());
                mTalkroomListView.setAdapter(mTalkroomAdapter);
                reloadTopicList();
                // fall through
            case C.PickRecipients.TYPE_COMPOSE_NEW_MESSAGE:
                mCanBroadcast = true;
                // fall through
            default:
                mSelectableLimit = 99;
                // An explicit caption extra wins over the default title.
                String titleCaption = i.getStringExtra("TITLE_BAR_CAPTION");
                if (!ValidationUtils.isEmpty(titleCaption)) {
                    setHeaderTitle(titleCaption, 1);
                } else {
                    setHeaderTitle(R.string.title_select_airuser, 1);
                }
                break;

            case C.PickRecipients.TYPE_GROUP_MEMBER_SELECT:
                String gpkKey = i.getStringExtra("GPKKEY");
                mCanBroadcast = true;
                // Example: a key of "Gx,a,b" splits into three parts, giving a limit of 2.
                mSelectableLimit = gpkKey.split(",").length - 1;
                initializeForGroupMemberSelect(gpkKey);
                return;
        }

        // A "title" extra overrides any header title set above; the group menu's edit-member entry
        // passes the group name this way.
        String inputTitle = i.getStringExtra("title");
        if (!ValidationUtils.isEmpty(inputTitle)) {
            setHeaderTitle(inputTitle, 1);
        }

        mSelectionBox = (PickRecipientsSelectionBox)findViewById(R.id.selectionBox);

        ArrayList<AirCustomThemeManager.ThemeSetRule> preparedRuleList =
            new ArrayList<AirCustomThemeManager.ThemeSetRule>();
        preparedRuleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
        preparedRuleList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
        mListView = (ListView)findViewByIdWithRules(R.id.friendsList, preparedRuleList);
        if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
            mListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
        } else {
            mListView.setCacheColorHint(getResources().getColor(R.color.transparent));
        }
        // The index bar is wired only here, so it is null in group member select mode; the scroll
        // listener's early returns for that mode keep it from being used.
        mIndexScrollBar = (FriendSectionIndexScrollBar) findViewById(R.id.indexScrollBar);
        mIndexScrollBar.setListView(mListView);

        mOkButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
        mBroadcastButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);
        if (mCanBroadcast) {
            mBroadcastButton.setText(R.string.label_send_broadcast); // 방송보내기
        }

        mPreferenceManager = AirPreferenceManager.getInstance();
        mUserManager = AirUserManager.getInstance();
        mGroupManager = AirGroupManager.getInstance();

        // Must run after mListView is assigned because it adds the search header to that list.
        createHeaderView();

        // With NONE_MYPEOPLE_USER_ONLY no groups are loaded, mFoldableGroupList stays null and the
        // empty panel is not set up; the search task checks the same extra before searching
        // groups.
        boolean isUserOnly = getIntent().getBooleanExtra("NONE_MYPEOPLE_USER_ONLY", false);
        if (isUserOnly) {
            mTotalList = mUserManager.getNoneMyPeopleList();
        } else {
            if (mPickRecipientsType == C.PickRecipients.TYPE_EDIT_GROUP) {
                mTotalList = mUserManager.getInvitableMyPeopleList(false);
            } else if (mPickRecipientsType == C.PickRecipients.TYPE_INVITE_FROM_GROUP_CHAT) {
                // Non-my-people entries are filtered to cell phone numbers before the my-people
                // list is appended, so only that first part is filtered.
                mTotalList = mUserManager.getNoneMyPeopleList();
                filterByCellphone();
                mTotalList.addAll(mUserManager.getMyPeopleListWithoutChannel(false));
            } else {
                mTotalList = mUserManager.getMyPeopleListWithoutChannel(false);
            }

            ArrayList<AirGroup> groupList = mGroupManager.getGroupList();
            mGroupManager.sort(groupList, "name");
            mFoldableGroupList = new FoldableGroupList(groupList);
            // The empty panel is attached only when there are no users.
            setFriendEmptyPageVisible((mTotalList == null) || mTotalList.isEmpty());
        }

        // Sorted after any merge, so in group chat invites both sources are sorted together by
        // name.
        mUserManager.sort(mTotalList, "name");

        switch (mPickRecipientsType) {
        // 초대하기이면 휴대전화 번호가 등록된 사용자만 보인다
            case C.PickRecipients.TYPE_SMS_INVITE:
                // SMS invite keeps only users with a cell phone number; removal keeps the sorted
                // order.
                filterByCellphone();
                break;
        }

        // Favorites are taken from the final filtered and sorted list, so they keep name order.
        mFavoriteList = new ArrayList<AirUser>();

        for (AirUser u : mTotalList) {
            if (u.isFavorite()) {
                mFavoriteList.add(u);
            }
        }

        // Created before the adapter so both start with this list object; later changes in this
        // path mutate it in place.
        mSelectedList = new ArrayList<AirUser>();

        mListAdapter = new PickRecipientsAdapter(this, R.layout.friends_list_row,
                mTotalList, mFoldableGroupList, mFavoriteList, mSelectedList,
                mPickRecipientsType);
        mListAdapter.setItemClickListener(this);
        mListView.setAdapter(mListAdapter);
        mListView.setFocusable(false);

        // 선택된 사람 없음
        mThereIsNoSelectedPeopleToast = AirToastManager.getToastMessageCustom(R.string.error_toast_user_no_selected, Toast.LENGTH_SHORT);

        // Formatted once with the mSelectableLimit in force at this point.
        mTooManyPeopleAreSelectedToast = AirToastManager.getToastMessageCustom(
                getString(R.string.error_toast_selected_user_over, mSelectableLimit),
                Toast.LENGTH_SHORT);

        mThereIsNoSelectedTopicToast = AirToastManager.getToastMessageCustom(R.string.error_toast_topic_no_selected, Toast.LENGTH_SHORT);

        wireUpControls();

        // preselect needs mSelectionBox and mSelectedList to exist because it adds buttons and
        // users to both; setOkButtonText then shows the resulting count.
        preselect();
        setOkButtonText();
    }

    private void createHeaderView() {
        LayoutInflater inflater = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        View friendsHeaderView = inflater.inflate(R.layout.friends_list_header, null);
        // The search field is part of a list header, so it scrolls with the list and shifts every
        // list-view position by the header count that handleItemClickEvent subtracts.
        mListView.addHeaderView(friendsHeaderView);
        mSearchEdit = (SearchEditText)mListView.findViewById(R.id.searchEdit);

        mSearchCountText = findViewByIdWithTextColor(R.id.userCount, R.color.theme_common_list_section_font_color, R.drawable.theme_common_list_section_bg);

        initSearch();
    }
    
    private void initSearch() {
        mSearchEdit.addTextChangedListener(new TextWatcher() {

            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {
                if (mTotalList == null) {
                    return;
                }
                try {
                    // The keyword is always updated, but a task is started only when none is
                    // running; a running task picks up the new keyword on its next pass.
                    synchronized (mSearchLockObject) {
                        mSearchKeyword = s.toString();
                        if (mSearchTask == null) {
                            mSearchTask = new AsyncTask<Void, Void, Void>() {
                                ArrayList<AirUser> mInnerSearchList = null;
                                ArrayList<AirGroup> mInnerSearchedGroupList = null;

                                @Override
                                protected Void doInBackground(Void... params) {
                                    // 검색 중에 키워드가 바뀌면 마지막 키워드로 다시 검색한다
                                    while (true) {
                                        // Each pass copies the keyword under the lock and searches
                                        // outside it, so the text watcher is not held up by a
                                        // search.
                                        String inputKeyword;
                                        synchronized (mSearchLockObject) {
                                            inputKeyword = mSearchKeyword;
                                        }

                                        // An empty keyword skips searching and leaves the inner
                                        // results from any earlier pass; onPostExecute checks for
                                        // an empty keyword first and restores the full list
                                        // instead.
                                        if (!ValidationUtils.isEmpty(inputKeyword)) {
                                            mInnerSearchList = mUserManager.getSearchList(
                                                    mTotalList, inputKeyword, "name");

                                            boolean userOnly = getIntent()
                                                    .getBooleanExtra("NONE_MYPEOPLE_USER_ONLY", false);
                                            // Groups are searched only when the group list was
                                            // loaded, which is when NONE_MYPEOPLE_USER_ONLY is
                                            // off.
                                            if (!userOnly) {
                                                mInnerSearchedGroupList = mGroupManager.getSearchList(
                                                        mFoldableGroupList.getGroupList(),
                                                        inputKeyword,
                                                        "name");
                                            }
                                        }

                                        // The loop ends only if the keyword did not change during
                                        // the pass; clearing mSearchTask inside the same lock lets
                                        // the next keystroke start a fresh task. Example: typing
                                        // "ab" while "a" is being searched makes a second pass
                                        // with "ab".
                                        synchronized (mSearchLockObject) {
                                            if (inputKeyword.equals(mSearchKeyword)) {
                                                mSearchTask = null;
                                                break;
                                            }
                                        }
                                    }
                                    return null;
                                }

                                @Override
                                protected void onPostExecute(Void value) {
                                    // Empty text restores the full lists and favorites and hides
                                    // the count line.
                                    if (ValidationUtils.isEmpty(mSearchKeyword)) {
                                        mSearchedList = null;
                                        mSearchedFoldableGroupList = null;
                                        mListAdapter.setItems(mTotalList,
                                                mFoldableGroupList, mFavoriteList, mSelectedList);
                                        mSearchCountText.setVisibility(View.GONE);
                                    } else if ((mInnerSearchList != null) && (mInnerSearchedGroupList != null)) {
                                        // Normal mode: both users and groups were searched, so
                                        // both results are shown without favorites, and the count
                                        // line shows users and groups.
                                        mSearchedList = mInnerSearchList;
                                        mSearchedFoldableGroupList = new FoldableGroupList(mInnerSearchedGroupList);

                                        mListAdapter.setItems(mSearchedList,
                                                mSearchedFoldableGroupList, null, mSelectedList);
                                        mSearchCountText.setVisibility(View.VISIBLE);
                                        mSearchCountText.setText(
                                                getString(R.string.mypeople_and_group_count,
                                                        mSearchedList == null ? 0 : mSearchedList.size(),
                                                        mSearchedFoldableGroupList == null ? 0 : mSearchedFoldableGroupList.getGroupList().size()));
                                    } else if ((mInnerSearchList != null) && (mInnerSearchedGroupList == null)) {

                                        // Users-only mode: this branch acts only when
                                        // NONE_MYPEOPLE_USER_ONLY is set, showing the users found
                                        // and a user count.
                                        boolean isUserOnly = getIntent().getBooleanExtra("NONE_MYPEOPLE_USER_ONLY", false);

                                        if (isUserOnly) {
                                            mSearchedList = mInnerSearchList;
                                            mSearchedFoldableGroupList = null;

                                            mListAdapter.setItems(mSearchedList,
                                                    null, null, mSelectedList);
                                            mSearchCountText.setVisibility(View.VISIBLE);
                                            mSearchCountText.setText(
                                                    getString(R.string.user_count, mSearchedList.size()));
                                        }
                                    }

                                    mListAdapter.notifyDataSetChanged();
                                }
                            }
                            .execute();
                        }
                    }
                } catch (Exception e) {
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * callFromAdapter is true for taps reported through the adapter callback, whose positions
     * already exclude the header; list-view clicks include the search header and are shifted here.
     * A negative position after shifting is the header itself and is ignored.
     */
    private void handleItemClickEvent(int position, boolean callFromAdapter) {
        boolean needRefresh = false;
        boolean isHideKeyboard = true;

        int headerViewCount = mListView.getHeaderViewsCount();
        if (!callFromAdapter) {
            position -= headerViewCount;
        }

        if (position >= 0) {
            int groupSize = mListAdapter.getGroupSize();
            // Positions below getGroupSize belong to the group section; a null group there is
            // treated as a user row found through getUser at the same position.
            if (groupSize > position) {
                AirGroup group = mListAdapter.getGroup(position);
                if (group != null) {
                    // A plain row tap folds or unfolds the group and keeps the search text; the
                    // adapter callback instead selects every member, or deselects them all when
                    // all are already chosen.
                    if (!callFromAdapter) {
                        mListAdapter.toggleGroupFolding(position);
                        needRefresh = true;
                        isHideKeyboard = false;
                    } else {
                        ArrayList<AirUser> groupMemberList = mGroupManager
                                .getGroupMembersExceptMeAndBlockedWithdrawed(group.getGpkKey());
                        // containsAll on an empty member list is true, so an empty group goes to
                        // the remove path, which changes nothing and returns false.
                        if (!mSelectedList.containsAll(groupMemberList)) {
                            needRefresh = addGroupMemberToSelectedList(groupMemberList);
                        } else {
                            needRefresh = removeGroupMemberFromSelectedList(groupMemberList);
                        }
                    }
                } else {
                    AirUser u = mListAdapter.getUser(position);
                    // Picking a user inside the group section leaves the search text in place.
                    isHideKeyboard = false;
                    needRefresh = addOrRemoveUserFromSelectedList(u);
                }
            } else {
                AirUser u = mListAdapter.getUser(position);
                needRefresh = addOrRemoveUserFromSelectedList(u);
            }

            if (needRefresh) {
                mListAdapter.notifyDataSetChanged();
                setOkButtonText();
            }

            // Other selections clear the search text, which through the text watcher restores the
            // full list; group member select mode has no search field, so clearText must not run
            // there.
            if (mPickRecipientsType != C.PickRecipients.TYPE_GROUP_MEMBER_SELECT && isHideKeyboard) {
                clearText();
            }
        }
    }

    /**
     * Adds members in list order until the limit is hit; members already picked, blocked,
     * withdrawn or preselected as disabled are skipped without counting. At the limit it shows the
     * too-many toast, or cancels it if visible, and stops, still returning true so the caller
     * refreshes. Example: limit 99 with 97 picked and four new members adds two, then stops.
     */
    private boolean addGroupMemberToSelectedList(ArrayList<AirUser> groupMemberList) {
        boolean changed = false;
        checkAddedRecipientsTypeForStatistics();
        for (AirUser u : groupMemberList) {

            if (u.isBlocked() || u.isWithdrawedUser()
                    || (mDisabledPreselectedUserList != null && mDisabledPreselectedUserList.contains(u))  // 이미 초대한 애들
                    || mSelectedList.contains(u)) {
                continue;
            }
            if (mSelectedList.size() < mSelectableLimit) {
                mSelectedList.add(u);
                // Group member select mode has no selection box, so only the list shows the choice
                // there.
                if (mPickRecipientsType != C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
                    mSelectionBox.addButton(u, true);
                }
                changed = true;
            } else {
                if (mTooManyPeopleAreSelectedToast != null) {
                    if (mTooManyPeopleAreSelectedToast.getView().isShown()) {
                        mTooManyPeopleAreSelectedToast.cancel();
                    } else {
                        mTooManyPeopleAreSelectedToast.show();
                    }
                }
                changed = true;
                break;
            }
        }
        return changed;
    }

    /**
     * Removes each picked member of the group except disabled preselected ones; returns true if
     * any was removed.
     */
    private boolean removeGroupMemberFromSelectedList(ArrayList<AirUser> groupMemberList) {
        boolean changed = false;
        for (AirUser u : groupMemberList) {
            if ((mDisabledPreselectedUserList != null && mDisabledPreselectedUserList.contains(u))  // 이미 초대한 애들
                    || !mSelectedList.contains(u)) {
                continue;
            }
            mSelectedList.remove(u);
            if (mPickRecipientsType != C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
                mSelectionBox.removeButton(u);
            }
            changed = true;
        }
        return changed;
    }

    /**
     * Toggles one user. Null, withdrawn, blocked and disabled preselected users are ignored and
     * give false. An add past the limit shows or cancels the toast and returns true with nothing
     * added, so the caller still refreshes the list and the OK count.
     */
    private boolean addOrRemoveUserFromSelectedList(AirUser u) {
        boolean changed = false;

        if ((u != null) &&
                !u.isWithdrawedUser() &&
                !u.isBlocked() &&
                !(mDisabledPreselectedUserList != null && mDisabledPreselectedUserList.contains(u)) // 이미 초대한 애들
        ) {
            if (mSelectedList.contains(u)) {
                mSelectedList.remove(u);
                if (mPickRecipientsType != C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
                    mSelectionBox.removeButton(u);
                }
                changed = true;
            } else {
                // The statistic flag is set before the limit check, so a refused add still marks
                // its source.
                checkAddedRecipientsTypeForStatistics();
                // Example: with limit 99 and 99 already picked, the next add is refused here.
                if (mSelectedList.size() >= mSelectableLimit) {
                    // The toast stays null in group member select mode, so a refused add there
                    // shows nothing.
                    if (mTooManyPeopleAreSelectedToast != null) {
                        if (mTooManyPeopleAreSelectedToast.getView().isShown()) {
                            mTooManyPeopleAreSelectedToast.cancel();
                        } else {
                            mTooManyPeopleAreSelectedToast.show();
                        }
                    }
                    return true;
                }

                mSelectedList.add(u);
                if (mPickRecipientsType != C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
                    mSelectionBox.addButton(u, true);
                }
                changed = true;
            }
        }

        return changed;
    }

    @Override
    public void onItemClicked(int position) {
        handleItemClickEvent(position, true);
    }

    private void wireUpControls() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                handleItemClickEvent(position, false);
            }
        });

        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {

            private final Animation mFadeOutAnimation = AnimationUtils.loadAnimation(
                    getApplicationContext(), android.R.anim.fade_out);
            private final Animation mFadeInAnimation = AnimationUtils.loadAnimation(
                    getApplicationContext(), android.R.anim.fade_in);

            // Idle schedules hiding the index bar one second later and a fling shows it with a
            // fade-in; the handler rechecks the bar's state when the message arrives, since the
            // bar may be in use by then.
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                switch (scrollState) {
                    case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
                        if (mPickRecipientsType == C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
                            return;
                        }
                        if ((!mIndexScrollBar.isIndexScrollWorking())
                                && (mIndexScrollBar.getVisibility() != View.INVISIBLE)) {
                            // Repeated idle events can queue several hide messages; each later one
                            // finds the bar already invisible and does nothing.
                            mHideIndexScrollBarHandler.sendEmptyMessageDelayed(0, 1000);
                        }
                        break;

                    case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
                        if (mPickRecipientsType == C.PickRecipients.TYPE_GROUP_MEMBER_SELECT) {
                            return;
                        }
                        if (mIndexScrollBar.getVisibility() != View.VISIBLE) {
                            if (mListAdapter != null) {
                                mListAdapter.drawSectionText(-1);
                            }
                            mIndexScrollBar.startAnimation(mFadeInAnimation);
                            mIndexScrollBar.setVisibility(View.VISIBLE);
                        }
                        break;
                }
            }

            private final Handler mHideIndexScrollBarHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    if ((!mIndexScrollBar.isIndexScrollWorking())
                            && (mIndexScrollBar.getVisibility() != View.INVISIBLE)) {
                        mIndexScrollBar.startAnimation(mFadeOutAnimation);
                        mIndexScrollBar.setVisibility(View.INVISIBLE);
                        if (mListAdapter != null) {
                            mListAdapter.drawSectionText(-1);
                        }
                    }
                }
            };

            public void onScroll(AbsListView view, int firstVisibleItem,
                    int visibleItemCount, int totalItemCount) {
            }
        });

        mListView.setOnTouchListener(new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                // Any touch on the list hides the keyboard; returning false lets the list still
                // handle the touch for scrolling and clicks.
                hideSoftInput();

                return false;
            }
        });

        mOkButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                clickAction(v);
            }
        });

        mBroadcastButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // On the talk room tab, or when broadcasting is not offered, the second button
                // only closes the picker without setting a result.
                if (isFriendAndTopicTabEnabled() && (mFriendTabSelected == false)) {
                    finish();
                } else {
                    if (!mCanBroadcast) {
                        finish();
                    } else {
                        clickAction(v);
                    }
                }
            }
        });

        // Tab views exist only for tabbed types, because initialize looks them up only in its tab
        // case.
        if (isFriendAndTopicTabEnabled()) {
            mFriendTabButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    performFriendTabButton();
                }
            });

            mTalkroomTabButton.setOnClickListener(new Button.OnClickListener() {
                public void onClick(View v) {
                    performTalkroomTabButton();
                }
            });

            mTalkroomListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A talk room tap only records the choice; clickAction acts on it when OK is
                    // pressed.
                    mTalkroomAdapter.setSelectedIndex(position);
                }
            });
        }
    }

    /**
     * The same five types that initialize sets up with the talk room tab.
     */
    private boolean isFriendAndTopicTabEnabled() {
        return ((mPickRecipientsType == C.PickRecipients.TYPE_FORWARD_MEDIA)
                || (mPickRecipientsType == C.PickRecipients.TYPE_SELECT_FRIENDS_OR_TOPIC)
                || (mPickRecipientsType == C.PickRecipients.TYPE_SELECT_PRESENT_MYSTICKER)
                || (mPickRecipientsType == C.PickRecipients.TYPE_SELECT_PRESENT_DOWNLOAD_MYSTICKER)
                || (mPickRecipientsType == C.PickRecipients.TYPE_SHARED_BY_URL_SCHEME)
        );
    }

    /**
     * For a group key, opens the latest stored chat with those members if one exists, first
     * forwarding the MESSAGE extra for forward-media, and finishes; otherwise starts
     * WasGetGroupIdTask and leaves the picker open. A null intent opens a plain chat, a non-null
     * one is passed on. A non-group key only finishes.
     */
    private void determinGroupTalkStartOption(String builtGpkKey, Intent intent, int requestCode) {
        if (ValidationUtils.isGroupTalk(builtGpkKey)) {
            AirTopic lastTopic = AirTopicDao.getInstance().getLatestChatTopicWithGpkKey(builtGpkKey);
            if (lastTopic == null) {
                if (intent == null) {
                    new WasGetGroupIdTask(mThis, builtGpkKey, mPickRecipientsType, true, true).execute();
                } else {
                    new WasGetGroupIdTask(mThis, builtGpkKey, mPickRecipientsType, intent).execute();
                }
            } else {
                if (intent == null) {
                    TalkActivity.invokeActivityWithSoftInput(mThis, lastTopic.getGid(), builtGpkKey, null, true);
                } else {
                    if (mPickRecipientsType == C.PickRecipients.TYPE_FORWARD_MEDIA) {
                        WasManager.getInstance().forwardMessage(lastTopic.getGid(),
                                (AirMessage) intent.getParcelableExtra("MESSAGE"), true);
                    }
                    TalkActivity.invokeActivityWithSoftInput(mThis, lastTopic.getGid(), builtGpkKey, intent, true);
                }
                finish();
            }

        } else {
            finish();
        }
    }

    private void clickAction(View v) {

        // Statistics are flushed on every press, even when the press ends in an error toast.
        applyAddedRecipientsTypeToActionStat();
        
        // 대화방 탭에서 선택한 경우
        if (isFriendAndTopicTabEnabled() && (mFriendTabSelected == false) && (v != mBroadcastButton)) {
            // On the talk room tab the OK button acts on the chosen room; the second button never
            // arrives here because its listener finishes on that tab. With no room chosen only the
            // toast is shown and the picker stays open.
            if (mTalkroomAdapter.getCurrentSelectedIndex() < 0) {
                if (mThereIsNoSelectedTopicToast != null) {
                    if (mThereIsNoSelectedTopicToast.getView().isShown()) {
                        mThereIsNoSelectedTopicToast.cancel();
                    } else {
                        mThereIsNoSelectedTopicToast.show();
                    }
                }
            } else {
                AirTopic topicSelected = mTalkroomAdapter.getItem(mTalkroomAdapter.getCurrentSelectedIndex());
                // A room without a gid is skipped, but the picker still finishes.
                if ((topicSelected != null) && !ValidationUtils.isEmpty(topicSelected.getGid())) {
                    // Forward sends MESSAGE to the room and opens it, select returns GID and
                    // GPKKEY, share opens the room with this intent, and the sticker types call
                    // presentMySticker with isBroadcast false because the second button cannot
                    // reach here.
                    if (mPickRecipientsType == C.PickRecipients.TYPE_FORWARD_MEDIA) {
                        WasManager.getInstance().forwardMessage(topicSelected.getGid(),
                                (AirMessage) getIntent().getParcelableExtra("MESSAGE"), true);
                        TalkActivity.invokeActivity(this, topicSelected.getGid(), topicSelected.getGpkKey(), true);
                    } else if (mPickRecipientsType == C.PickRecipients.TYPE_SELECT_FRIENDS_OR_TOPIC) {
                        Intent intent = getIntent();
                        intent.putExtra("GID", topicSelected.getGid());
                        intent.putExtra("GPKKEY", topicSelected.getGpkKey());
                        setResult(RESULT_OK, intent);
                    } else if (mPickRecipientsType == C.PickRecipients.TYPE_SHARED_BY_URL_SCHEME) {
                        TalkActivity.invokeActivityWithIntent(mThis, topicSelected.getGid(), topicSelected.getGpkKey(),
                                getIntent());
                    } else if (mPickRecipientsType == C.PickRecipients.TYPE_SELECT_PRESENT_MYSTICKER) {
                        presentMySticker(topicSelected.getGid(), (v == mBroadcastButton) ? true : false, false, false);
                    } else if (mPickRecipientsType == C.PickRecipients.TYPE_SELECT_PRESENT_DOWNLOAD_MYSTICKER) {
                        presentMySticker(topicSelected.getGid(), (v == mBroadcastButton) ? true : false, false, true);
                    }
                }
                finish();
            }

            return;
        }

        // From here the friend selection drives the action; an empty selection only shows the
        // no-selection toast.
        if (mSelectedList.size() > 0) {
            Intent intent = getIntent();

            // Example: picking users a and b with local key m gives "Gm,a,b" before
            // SortUtil.GpkKeySort; a single pick gives just that user's key.
            String builtGpkKey = buildGpkKey();
            // Types that break, and types with no case, drop to the end, which returns the intent
            // with RESULT_OK and finishes.
            switch (mPickRecipientsType) {
            case C.PickRecipients.TYPE_CONTACT:
            case C.PickRecipients.TYPE_EDIT_GROUP:
                // Returned to the caller; the edit-member menu of a group-member-select picker
                // reads it under EDIT_GROUP_MEMBER.
                intent.putExtra("GPKKEY", builtGpkKey);
                break;

            case C.PickRecipients.TYPE_SMS_INVITE:
                // SMS invite returns phone numbers joined by commas in selection order.
                intent.putExtra("pn", buildPnList());
                break;

            case C.PickRecipients.TYPE_COMPOSE_NEW_MESSAGE:
                // Compose: the broadcast button with a group key opens the broadcast screen;
                // otherwise a group key reuses the latest stored topic or fetches a group id after
                // the validity check, and a single recipient opens the chat with that user's key
                // as both ids.
                if ((v == mBroadcastButton) && ValidationUtils.isGroupTalk(builtGpkKey)) {
                    TalkBroadcastActivity.invokeActivity(this, builtGpkKey);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    if (ValidationUtils.isGroupTalk(builtGpkKey)) {
                        if (checkValidGroupTalkCandidateAndShowMessage()) {
                            AirTopic lastTopic = AirTopicDao.getInstance().getLatestChatTopicWithGpkKey(builtGpkKey);
                            if (lastTopic == null) {
                                new WasGetGroupIdTask(mThis, builtGpkKey, mPickRecipientsType, true, true).execute();
                            } else {
                                TalkActivity.invokeActivityWithSoftInput(mThis, lastTopic.getGid(), builtGpkKey);
                                finish();
                            }
                        }
                    } else {
                        TalkActivity.invokeActivityWithSoftInput(mThis, builtGpkKey, builtGpkKey);
                        finish();
                    }
                }
                return;

            case C.PickRecipients.TYPE_INVITE_FROM_SINGLE_CHAT:
                if (checkValidGroupTalkCandidateAndShowMessage()) {
                    // Single-chat invite combines the preselected user with the new picks into a
                    // group key and starts the chat through determinGroupTalkStartOption.
                    determinGroupTalkStartOption(builtGpkKey, null, 123);
                }
                return;

            case C.PickRecipients.TYPE_INVITE_FROM_GROUP_CHAT:
                if (checkValidGroupTalkCandidateAndShowMessage()) {
                    // Invites only when more users are picked than were preselected; when the
                    // counts match nothing new was chosen and the picker returns RESULT_OK below.
                    // The gid comes from the launching intent.
                    if (mDisabledPreselectedUserList.size() != mSelectedList.size()) {
                        String gid = getIntent().getStringExtra("GID");
                        new InviteTask(gid, getSelectedPeople()).execute();
                        return;
                    }
                } else {
                    return;
                }
                break;

            case C.PickRecipients.TYPE_FORWARD_MEDIA:
                // 공유하기 버튼
                if (ValidationUtils.isGroupTalk(builtGpkKey)) {
                    // Broadcast hands the message to the broadcast screen; OK on a group key goes
                    // through the validity check and determinGroupTalkStartOption with this intent
                    // carrying MESSAGE; a single key forwards straight to that user and opens the
                    // chat.
                    if (v == mBroadcastButton) {
                        TalkBroadcastActivity.invokeActivityWithMessage(this, builtGpkKey,
                                (AirMessage) getIntent().getParcelableExtra("MESSAGE"));
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (checkValidGroupTalkCandidateAndShowMessage()) {
                            determinGroupTalkStartOption(builtGpkKey, intent, 123);
                        }
                    }
                } else {
                    WasManager.getInstance()
                            .forwardMessage(builtGpkKey,
                                    (AirMessage) intent.getParcelableExtra("MESSAGE"),
                                    true);
                    TalkActivity.invokeActivity(mThis, builtGpkKey, builtGpkKey, true);
                    finish();
                }
                return;

            case C.PickRecipients.TYPE_SHARED_BY_URL_SCHEME:
                // 공유하기 버튼
                if (ValidationUtils.isGroupTalk(builtGpkKey)) {
                    // Share follows the same pattern but passes this whole intent, with the
                    // caller's shared content, to the next screen.
                    if (v == mBroadcastButton) {
                        TalkBroadcastActivity.invokeActivityWithIntent(this, builtGpkKey,
                                intent);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (checkValidGroupTalkCandidateAndShowMessage()) {
                            determinGroupTalkStartOption(builtGpkKey, intent, 123);
                        }
                    }
                } else {
                    TalkActivity.invokeActivityWithIntent(mThis, builtGpkKey, builtGpkKey, intent);
                    finish();
                }
                return;

            case C.PickRecipients.TYPE_EDIT_BROADCAST_RECIPIENTS:
                // Editing broadcast recipients reopens the broadcast screen for a group key, or a
                // chat for one user, with no validity check.
                if (ValidationUtils.isGroupTalk(builtGpkKey)) {
                    TalkBroadcastActivity.invokeActivity(this, builtGpkKey);
                } else {
                    TalkActivity.invokeActivityWithSoftInput(mThis, builtGpkKey, builtGpkKey);
                }
                finish();
                return;

            case C.PickRecipients.TYPE_GROUP_MEMBER_SELECT:
                if (ValidationUtils.isGroupTalk(builtGpkKey)) {
                    // Group member select counts broadcast and chat separately in statistics and
                    // otherwise behaves like share.
                    if (v == mBroadcastButton) {
                        ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_GP_BROADCAST);
                        TalkBroadcastActivity.invokeActivityWithIntent(this, builtGpkKey,
                                intent);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        if (checkValidGroupTalkCandidateAndShowMessage()) {
                            ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_GP_CHAT);
                            determinGroupTalkStartOption(builtGpkKey, intent, 123);
                        }
                    }
                } else {
                    TalkActivity.invokeActivityWithIntent(mThis, builtGpkKey, builtGpkKey, intent);
                    finish();
                }
                return;

            case C.PickRecipients.TYPE_SELECT_FRIENDS_OR_TOPIC:
                // OK on a group key returns the latest stored topic's GID, or GPKKEY when none
                // exists; CHECKED is false there because the condition excludes the broadcast
                // button. Broadcast or a single pick returns GPKKEY with CHECKED telling which
                // button was used.
                if ((v != mBroadcastButton) && ValidationUtils.isGroupTalk(builtGpkKey)) {
                    if (checkValidGroupTalkCandidateAndShowMessage()) {
                        intent.putExtra("CHECKED", (v == mBroadcastButton) ? true : false);
                        AirTopic lastTopic = AirTopicDao.getInstance().getLatestChatTopicWithGpkKey(builtGpkKey);
                        if (lastTopic == null) {
                            intent.putExtra("GPKKEY", builtGpkKey);
                        } else {
                            intent.putExtra("GID", lastTopic.getGid());
                        }
                        setResult(RESULT_OK, intent);
                        finish();
                    }
                    return;
                }
                intent.putExtra("CHECKED", (v == mBroadcastButton) ? true : false);
                intent.putExtra("GPKKEY", builtGpkKey);
                setResult(RESULT_OK, intent);
                finish();
                return;

            case C.PickRecipients.TYPE_SELECT_PRESENT_MYSTICKER:
                // Sticker gifts: OK on a group key targets the latest topic's gid, or the group
                // key with isGpkKey true when none exists; broadcast or a single pick passes the
                // plain comma list from buildPkKey.
                if ((v != mBroadcastButton) && ValidationUtils.isGroupTalk(builtGpkKey)) {
                    AirTopic lastTopic = AirTopicDao.getInstance().getLatestChatTopicWithGpkKey(builtGpkKey);
                    if (lastTopic == null) {
                        intent.putExtra("GPKKEY", builtGpkKey);
                        presentMySticker(builtGpkKey, (v == mBroadcastButton) ? true : false, true, false);
                    } else {
                        intent.putExtra("GID", lastTopic.getGid());
                        presentMySticker(lastTopic.getGid(), (v == mBroadcastButton) ? true : false, false, false);
                    }
                } else {
                    presentMySticker(buildPkKey(), (v == mBroadcastButton) ? true : false, false, false);
                }
                return;

            case C.PickRecipients.TYPE_SELECT_PRESENT_DOWNLOAD_MYSTICKER:
                if ((v != mBroadcastButton) && ValidationUtils.isGroupTalk(builtGpkKey)) {
                    AirTopic lastTopic = AirTopicDao.getInstance().getLatestChatTopicWithGpkKey(builtGpkKey);
                    if (lastTopic == null) {
                        intent.putExtra("GPKKEY", builtGpkKey);
                        presentMySticker(builtGpkKey, (v == mBroadcastButton) ? true : false, true, true);
                    } else {
                        intent.putExtra("GID", lastTopic.getGid());
                        presentMySticker(lastTopic.getGid(), (v == mBroadcastButton) ? true : false, false, true);
                    }
                } else {
                    presentMySticker(buildPkKey(), (v == mBroadcastButton) ? true : false, false, true);
                }
                return;
            }
            // Reached by CONTACT, EDIT_GROUP, SMS_INVITE, group chat invites with nothing new, and
            // any type without a case.
            setResult(RESULT_OK, intent);
            finish();
        } else {
            // 선택된 사람 없음
            if (mThereIsNoSelectedPeopleToast != null) {
                if (mThereIsNoSelectedPeopleToast.getView().isShown()) {
                    mThereIsNoSelectedPeopleToast.cancel();
                } else {
                    mThereIsNoSelectedPeopleToast.show();
                }
            }
        }
    }

    /**
     * Starts the sticker screen with the target and flags, then finishes the picker. The first
     * argument may be a gid, a group key or a comma list of user keys, depending on the caller.
     * Downloaded stickers copy package id, type and frame count (1 if missing) from the launching
     * intent; others copy FILE_PATH.
     */
    private void presentMySticker(String gpkKey, boolean isBroadcast, boolean isGpkKey, boolean isDownloaded) {
        Intent i = new Intent();
        i.setClass(this, MyStickerRegistActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("FILE_TYPE", "p");
        i.putExtra("GPKKEY", gpkKey);
        i.putExtra("IS_BROADCAST", isBroadcast);
        i.putExtra("IS_GPKKEY", isGpkKey);
        if (isDownloaded) {
            i.putExtra("DOWNLOAD_PACKAGE_ID", getIntent().getStringExtra("DOWNLOAD_PACKAGE_ID"));
            i.putExtra("TYPE", getIntent().getStringExtra("TYPE"));
            i.putExtra("FRAME_COUNT", getIntent().getIntExtra("FRAME_COUNT", 1));
        } else {
            i.putExtra("FILE_PATH", getIntent().getStringExtra("FILE_PATH"));
        }
        startActivity(i);
        finish();
    }

    /**
     * False for an empty selection. A picked user with buddy type 1 or one that is not invitable
     * shows a toast and makes the selection invalid, so callers start no group chat.
     */
    private boolean checkValidGroupTalkCandidateAndShowMessage() {
        boolean valid = false;
        if ((mSelectedList != null) && (mSelectedList.size() >= 1)) {
            boolean hasNonCellPhoneInviteUser = false;
            for (AirUser user: mSelectedList) {
                if ((user.getBuddyType() == 1) || !user.isInvitable()) {
                    hasNonCellPhoneInviteUser = true;
                    break;
                }
            }
            if (hasNonCellPhoneInviteUser) {
                AirToastManager.showToastMessageCustom(R.string.invite_disable_user_included, Toast.LENGTH_SHORT);
            } else {
                valid = true;
            }
        }
        return valid;
    }

    /**
     * Restores the friend view; setOkButtonText puts the count back on OK after the talk room tab
     * relabelled it.
     */
    private void performFriendTabButton() {
        mFriendTabButton.setSelected(true);
        mTalkroomTabButton.setSelected(false);
        mFriendTabSelected = true;
        mSelectionBox.setVisibleIfNeeded();
        mListView.setVisibility(View.VISIBLE);
        mTalkroomListView.setVisibility(View.GONE);

        setFriendEmptyPageVisible((mTotalList == null) || mTotalList.isEmpty());
        mBroadcastButton.setText(R.string.label_send_broadcast); // 방송보내기
        setOkButtonText();
    }

    /**
     * Shows the talk room list, hides the selection box and keyboard, and relabels the buttons as
     * confirm and cancel; the empty panel is shared with the friend list and gets the topic
     * message here.
     */
    public void performTalkroomTabButton() {
        mFriendTabButton.setSelected(false);
        mTalkroomTabButton.setSelected(true);
        mFriendTabSelected = false;
        mSelectionBox.setVisibility(View.GONE);
        mListView.setVisibility(View.GONE);
        mTalkroomListView.setVisibility(View.VISIBLE);
        mOkButton.setText(R.string.label_confirm);
        mBroadcastButton.setText(R.string.cancel);
        if (mSearchEdit != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        }

        setTopicEmptyPageVisible(mTalkroomAdapter.getCount() <= 0);
    }

    private void reloadTopicList() {
        mTalkroomAdapter.requery();
    }

    /**
     * For invite and edit types, puts the users of the GPKKEY extra into mSelectedList first. For
     * a group key the first character is dropped and the local user's key skipped, so "Gm,a,b"
     * with local key m preselects a and b. Unknown keys become placeholder users named as unknown.
     * Invite types mark them fixed in mDisabledPreselectedUserList; edit types leave them
     * removable.
     */
    private void preselect() {
        if((mPickRecipientsType == C.PickRecipients.TYPE_INVITE_FROM_SINGLE_CHAT) ||
           (mPickRecipientsType == C.PickRecipients.TYPE_INVITE_FROM_GROUP_CHAT) ||
           (mPickRecipientsType == C.PickRecipients.TYPE_EDIT_GROUP) ||
           (mPickRecipientsType == C.PickRecipients.TYPE_EDIT_BROADCAST_RECIPIENTS)
          ) {
            String gpkKey = getIntent().getStringExtra("GPKKEY");
            if(!ValidationUtils.isEmpty(gpkKey)) {
                String pkKey = mPreferenceManager.getPkKey();
                mDisabledPreselectedUserList = new ArrayList<AirUser>();

                ArrayList<String> preselectedPkKeyList = new ArrayList<String>();
                if(ValidationUtils.isGroupTalk(gpkKey)) {
                    String[] pkKeyList = gpkKey.substring(1).split(",");
                    for(String p : pkKeyList) {
                        if(!pkKey.equals(p)) {
                            preselectedPkKeyList.add(p);
                        }
                    }
                } else {
                    preselectedPkKeyList.add(gpkKey);
                }


                for(String p : preselectedPkKeyList) {
                    AirUser u = mUserManager.getMyPeople(p);
                    if(u == null) {
                        u = new AirUser(); 
                        u.setPkKey(p);
                        u.setName(getResources().getString(R.string.unknown_user));
                    }
                    mSelectedList.add(u);
                    if ((mPickRecipientsType != C.PickRecipients.TYPE_EDIT_GROUP)
                            &&  (mPickRecipientsType != C.PickRecipients.TYPE_EDIT_BROADCAST_RECIPIENTS)) {
                        mSelectionBox.addButton(u, false);
                        mDisabledPreselectedUserList.add(u);
                    } else {
                        mSelectionBox.addButton(u, true);
                    }
                }
            }
        }
    }

    /**
     * Indices are collected from the end backwards, so removing them in that order never shifts an
     * index still waiting to be removed. Example: entries 1 and 3 lacking a cell number are
     * removed as 3, then 1.
     */
    private void filterByCellphone() {
        Vector<Integer> removeIndices = new Vector<Integer>();

        int userCount = mTotalList.size();
        for (int i = userCount - 1; i >= 0; i--) {
            String pn = mTotalList.get(i).getPn();
            if (!ValidationUtils.isCellPhoneNumber(pn)) {
                removeIndices.add(i);
            }
        }

        removeItems(removeIndices);
    }

    private void removeItems(Vector<Integer> indices) {
        for (Integer i : indices) {
            // intValue selects remove(int), so the element is removed by position rather than by
            // searching for an Integer object.
            mTotalList.remove(i.intValue());
        }
    }

    private String buildGpkKey() {
        return buildGpkKey(mSelectedList);
    }

    /**
     * For two or more users the key starts with G and the local user's key, then each picked key,
     * and the whole string goes through SortUtil.GpkKeySort; one user gives that user's key alone
     * and an empty list gives an empty string.
     */
    private String buildGpkKey(ArrayList<AirUser> srcUserList) {
        int n = 0;

        String gpkKey = "";

        int srcListCount = srcUserList.size();
        if (srcListCount > 1) {
            gpkKey += "G" + AirPreferenceManager.getInstance().getPkKey() + ",";
        }
        for (n = 0; n < srcListCount; n++) {
            gpkKey += srcUserList.get(n).getPkKey();
            if (n < srcListCount - 1) {
                gpkKey += ",";
            }
        }

        String sortedGpkKey = gpkKey;
        if (srcListCount > 1) {
            sortedGpkKey = SortUtil.GpkKeySort(gpkKey);
        }

        return sortedGpkKey;
    }

    /**
     * Plain comma-joined keys in selection order, without the local user, prefix or sorting; used
     * for sticker gifts.
     */
    private String buildPkKey() {
        int n = 0;

        String gpkKey = "";

        int srcListCount = mSelectedList.size();
        for (n = 0; n < srcListCount; n++) {
            gpkKey += mSelectedList.get(n).getPkKey();
            if (n < srcListCount - 1) {
                gpkKey += ",";
            }
        }

        return gpkKey;
    }

    /**
     * Group members other than the local user, minus null, withdrawn and blocked ones, turned into
     * a key by buildGpkKey; passed as GPKKEY to the edit-member picker.
     */
    private String buildInvitableGpkKey(String srcGpkKey) {
        ArrayList<AirUser> allUsers = AirGroupManager.getInstance().getGroupMembersExceptMe(srcGpkKey);
        ArrayList<AirUser> result = new ArrayList<AirUser>();

        for (AirUser user : allUsers) {
            if ((user != null) &&
                    !user.isWithdrawedUser() &&
                    !user.isBlocked()) {
                result.add(user);
            }
        }

        return buildGpkKey(result);
    }

    /**
     * Phone numbers in selection order joined by commas; empty when nothing is picked.
     */
    private String buildPnList() {
        int n = 0;

        String result = "";

        int selectedListCount = mSelectedList.size();

        for (n = 0; n < selectedListCount; n++) {
            result += mSelectedList.get(n).getPn();
            if (n < selectedListCount - 1) {
                result += ",";
            }
        }

        return result;
    }

    /**
     * The caption is label_confirm, send_to for forward and sticker types, or menu_chat for other
     * broadcast-capable types, followed by count and limit, for example "(3/99)".
     */
    private void setOkButtonText() {
        int okButtonRes = R.string.label_confirm;

        if (mCanBroadcast) {
            if (mPickRecipientsType == C.PickRecipients.TYPE_FORWARD_MEDIA
                    || mPickRecipientsType == C.PickRecipients.TYPE_SELECT_PRESENT_MYSTICKER
                    || mPickRecipientsType == C.PickRecipients.TYPE_SELECT_PRESENT_DOWNLOAD_MYSTICKER) {
                okButtonRes = R.string.send_to;
            } else {
                okButtonRes = R.string.menu_chat;
            }
        }

        StringBuffer sb = new StringBuffer(getString(okButtonRes));
        sb.append(" (");
        sb.append(String.valueOf(mSelectedList.size()))
                .append("/")
                .append(String.valueOf(mSelectableLimit));
        sb.append(")");

        mOkButton.setText(sb.toString());
    }

    public int getSelectedListSize() {
        return mSelectedList.size();
    }

    public ArrayList<AirUser> getDisabledPreselectedUserList() {
        return mDisabledPreselectedUserList;
    }

    public int getPickRecipientsType() {
        return mPickRecipientsType;
    }

    /**
     * Removes a user and refreshes the list and the OK count.
     */
    public void removeSelectedUser(AirUser u) {
        mSelectedList.remove(u);
        mListAdapter.notifyDataSetChanged();
        setOkButtonText();
    }

    /**
     * Inflating a ViewStub replaces it in the hierarchy, so the first call inflates and later
     * calls find no stub and look up the panel by its own id.
     */
    private View getEmptyPanel() {
        ViewStub emptyListViewStub = (ViewStub)findViewById(R.id.emptyListViewStub);
        return (emptyListViewStub != null) ? emptyListViewStub.inflate() : findViewById(R.id.emptyListPanel);
    }

    /**
     * Does nothing once finishing. Hiding sets the shared panel GONE; showing creates it if
     * needed, sets the friend message and makes it the friend list's empty view.
     */
    private void setFriendEmptyPageVisible(boolean isVisible) {
        if (isFinishing()) {
            return;
        }
        if (!isVisible) {
            if (mEmptyPanel != null) {
                mEmptyPanel.setVisibility(View.GONE);
            }
        } else {
            if (mEmptyPanel == null) {
                mEmptyPanel = getEmptyPanel();
            }
            ((TextView)mEmptyPanel.findViewById(R.id.empty_list_message)).setText(R.string.friend_empty_message);
            mListView.setEmptyView(mEmptyPanel);
        }
    }

    /**
     * Topic counterpart of setFriendEmptyPageVisible, using the same panel with the topic message
     * on the talk room list.
     */
    private void setTopicEmptyPageVisible(boolean isVisible) {
        if (isFinishing()) {
            return;
        }
        if (!isVisible) {
            if (mEmptyPanel != null) {
                mEmptyPanel.setVisibility(View.GONE);
            }
        } else {
            if (mEmptyPanel == null) {
                mEmptyPanel = getEmptyPanel();
            }
            ((TextView)mEmptyPanel.findViewById(R.id.empty_list_message)).setText(R.string.topic_empty_message);
            mTalkroomListView.setEmptyView(mEmptyPanel);
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {

            // Returns the gid and group key from the child with CHECKED false, then finishes.
            case 124:
                if (resultCode == Activity.RESULT_OK) {
                    String gid = data.getStringExtra("GID");
                    String gpkKey = data.getStringExtra("GPKKEY");

                    Intent intent = getIntent();
                    intent.putExtra("CHECKED", false);
                    intent.putExtra("GID", gid);
                    intent.putExtra("GPKKEY", gpkKey);
                    setResult(Activity.RESULT_OK, intent);
                    finish();
                }
                break;

            // With both gid and key the chat is opened, forwarding MESSAGE first for
            // forward-media; with only a key WasGetGroupIdTask runs with this intent. Any other
            // case leaves the picker open.
            case 123:
                if (resultCode == Activity.RESULT_OK) {
                    String gid = data.getStringExtra("GID");
                    String gpkKey = data.getStringExtra("GPKKEY");
                    Intent intent = getIntent();
                    
                    if (!ValidationUtils.isEmpty(gid) && !ValidationUtils.isEmpty(gpkKey)) {
                        if (mPickRecipientsType == C.PickRecipients.TYPE_FORWARD_MEDIA) {
                            WasManager
                                    .getInstance()
                                    .forwardMessage(gid,
                                            (AirMessage) intent.getParcelableExtra("MESSAGE"),
                                            true);
                        } 
                        TalkActivity.invokeActivityWithSoftInput(this, gid, gpkKey, intent, true);
                        finish();
                    } else if (!ValidationUtils.isEmpty(gpkKey)) {
                        // 대화방 신규일 경우
                        new WasGetGroupIdTask(this, gpkKey, mPickRecipientsType, intent).execute();
                    }
                }
                break;
                
            // Rename finished: reloads the current group from the manager and refreshes the
            // header.
            case C.ActivityRequest.EDIT_GROUP_NAME:
                if (resultCode == Activity.RESULT_OK) {
                    AirGroup group = mGroupManager.getGroup(mCurrentGroup.getGpkKey());
                    if (group != null) {
                        mCurrentGroup = group;
                        updateGroupName(mCurrentGroup.getGpkKey());
                    }
                }
                break;

            case C.ActivityRequest.EDIT_GROUP_MEMBER:

                if (resultCode == Activity.RESULT_OK) {
                    String newCurrentGroupGpgKey = data.getStringExtra("GPKKEY");
                    // Rejects edits leaving fewer than three members as counted by
                    // getGroupMembersCount, and edits whose sorted key matches another stored
                    // group; an unchanged key does nothing. Otherwise UpdateGroupTask runs with
                    // this activity as listener, ending in onGroupUpdateComplete.
                    if (mGroupManager.getGroupMembersCount(newCurrentGroupGpgKey) < 3) {
                        showMessage(R.string.error_title_group_update,
                                R.string.error_message_group_member_at_least_2);
                        return;
                    }
                    String sortedGpkKey = SortUtil.GpkKeySort(newCurrentGroupGpgKey);
                    if (!mCurrentGroup.getGpkKey().equals(sortedGpkKey)) {
                        AirGroup group = mGroupManager.getGroup(sortedGpkKey);

                        if (group != null) { // 이미 존재하는 그룹
                            showMessage(R.string.error_title_group_update,
                                    R.string.error_message_group_exist);
                            return;
                        }

                        UpdateGroupTask.updateGroupAsync(mCurrentGroup, sortedGpkKey, this, this);
                    }
                }

                break;

            // Removal runs only after the confirmation popup returns RESULT_OK.
            case C.ActivityRequest.REMOVE_GROUP_CONFIRM:
                if (resultCode == Activity.RESULT_OK) {
                    removeGroup();
                }
                break;
        }
    }

    /**
     * Does nothing in group member select mode, where mSearchEdit is null.
     */
    public void hideSoftInput() {
        InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mSearchEdit != null) {
            inputManager.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
        }
    }

    /**
     * Setting empty text fires the search watcher, which restores the full list; whitespace-only
     * text is left alone. mSearchEdit must exist, so this is not for group member select mode.
     */
    public void clearText() {
        if (mSearchEdit.getText().toString().trim().length() > 0) {
            mSearchEdit.setText("");
        }
    }

    // //////////////////// 이하 그룹맴버 편집(대화상대 초대하기 화면)관련 ////////////////////////

    private void updateGroupName(String gpkKey) {
        // Reloads mCurrentGroup from the manager before showing its name, so the header always
        // reflects the stored group.
        mCurrentGroup = AirGroupManager.getInstance().getGroup(gpkKey);
        setHeaderTitle(mCurrentGroup.getName(), 8);
    }

    /**
     * Builds a reduced screen with no search header, selection box, index bar or tabs; the list
     * holds the group's members except the local user, every selectable member is picked at start,
     * and the left header button toggles them all.
     */
    private void initializeForGroupMemberSelect(String gpkKey) {
        updateGroupName(gpkKey);
        setHeaderButtonText(8, R.string.media_all_file);
        ArrayList<AirCustomThemeManager.ThemeSetRule> preparedRuleList =
        new ArrayList<AirCustomThemeManager.ThemeSetRule>();
        preparedRuleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
        preparedRuleList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
        mListView = (ListView)findViewByIdWithRules(R.id.friendsList, preparedRuleList);
        if (AirCustomThemeManager.getInstance().isDefaultTheme()) {
            mListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
        } else {
            mListView.setCacheColorHint(getResources().getColor(R.color.transparent));
        }
        mOkButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
        mBroadcastButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);
        mBroadcastButton.setText(R.string.label_send_broadcast); // 방송보내기
        mPreferenceManager = AirPreferenceManager.getInstance();
        mUserManager = AirUserManager.getInstance();
        mGroupManager = AirGroupManager.getInstance();
        mTotalList = mGroupManager.getGroupMembersExceptMe(mCurrentGroup.getGpkKey());
        mUserManager.sort(mTotalList, "name");
        addInvitableUserToSelectedListFromTotalList();
        mListAdapter = new PickRecipientsAdapter(this, R.layout.friends_list_row,
                mTotalList, null, null, mSelectedList,
                mPickRecipientsType);
        mListAdapter.setItemClickListener(this);
        mListView.setAdapter(mListAdapter);

        mAllButton = (TextView) findViewById(R.id.left_button);
        mAllButton.setOnClickListener(new View.OnClickListener() {            
            @Override
            public void onClick(View v) {
                // Selects every selectable member unless that many are already picked, in which
                // case the selection is cleared.
                if (!isAllInvitableMemberSelected()) {
                    addInvitableUserToSelectedListFromTotalList();
                } else {
                    mSelectedList.clear();
                }
                mListAdapter.notifyDataSetChanged();
                setOkButtonText();
            }
        });

        // 선택된 사람 없음
        mThereIsNoSelectedPeopleToast = AirToastManager.getToastMessageCustom(R.string.error_toast_user_no_selected, Toast.LENGTH_SHORT);

        // wireUpControls also runs here; its tab listeners are skipped and the scroll listener
        // returns early in this mode.
        wireUpControls();
        setOkButtonText();
    }

    /**
     * Rebuilds mSelectedList in place from non-blocked, non-withdrawn members, creating it on
     * first use so the adapter built afterwards receives the same list.
     */
    private void addInvitableUserToSelectedListFromTotalList() {
        if (mSelectedList == null) {
            mSelectedList = new ArrayList<AirUser>();
        } else {
            mSelectedList.clear();
        }
        for (AirUser user : mTotalList) {
            if (!user.isBlocked() && !user.isWithdrawedUser()) {
                mSelectedList.add(user);
            }
        }
    }

    /**
     * Compares counts only, so it is true whenever the selection size equals the number of
     * selectable members.
     */
    private boolean isAllInvitableMemberSelected() {
        int nTotalInvitableUserSize = 0;
        int nSelectedSize = mSelectedList.size();
        for (AirUser user : mTotalList) {
            if (!user.isBlocked() && !user.isWithdrawedUser()) {
                nTotalInvitableUserSize++;
            }
        }
        return (nTotalInvitableUserSize == nSelectedSize) ? true : false;
    }

    /**
     * Adds three items in group 0, which onPrepareOptionsMenu removes before re-adding; ids 87, 88
     * and 90 are handled in onMenuItemSelected.
     */
    private boolean createGroupMemberSelectOptionMenu(Menu menu) {
        menu.add(0, 90, 0, R.string.edit_group_info)
                .setIcon(getThemeDrawable(R.drawable.theme_option_menu_group_edit_icon));
        menu.add(0, 87, 0, R.string.remove_group)
                .setIcon(getThemeDrawable(R.drawable.theme_option_menu_group_delete_icon));
        menu.add(0, 88, 0, R.string.edit_group_member)
                .setIcon(getThemeDrawable(R.drawable.theme_option_menu_edit_friend_icon));

        return true;
    }

    /**
     * Ids other than 87, 88 and 90 are ignored, but every item is reported as consumed.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        // 그룹 삭제
            case 87:
                ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_GP_MENU_DEL);
                Intent messageBoxIntent = new Intent(this, MessagePopup.class);
                messageBoxIntent.putExtra("message_popup_title", getString(R.string.remove_group));
                messageBoxIntent.putExtra("message_popup_message",
                        getString(R.string.confirm_group_delete));
                messageBoxIntent.putExtra("message_popup_buttontype",
                        C.MessagePopupButtonType.YesNo);
                startActivityForResult(messageBoxIntent, C.ActivityRequest.REMOVE_GROUP_CONFIRM);
                break;
            case 88:
                ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_GP_MENU_EDIT_MEMBER);
                // Launches another picker in EDIT_GROUP mode with the selectable members
                // preselected as removable; its GPKKEY result comes back under EDIT_GROUP_MEMBER.
                String invitableGroupMember = buildInvitableGpkKey(mCurrentGroup.getGpkKey());

                Intent i = new Intent(this, PickRecipientsActivity.class);
                i.putExtra("pick_recipients_type", C.PickRecipients.TYPE_EDIT_GROUP);
                i.putExtra("title", mCurrentGroup.getName());
                i.putExtra("GPKKEY", invitableGroupMember);

                startActivityForResult(i, C.ActivityRequest.EDIT_GROUP_MEMBER);
                break;
            case 90:
                ActionStatManager.getInstance().increaseActionCnt(ActionStatManager.ACT_GP_MENU_EDIT_NAME);
                GroupEditPopup.invokeActivityForResult(this, mCurrentGroup.getGpkKey(), C.ActivityRequest.EDIT_GROUP_NAME);
                break;
        }
        return true;
    }

    private void removeGroup() {
        RemoveGroupTask task = new RemoveGroupTask(mCurrentGroup, this, true);
        task.execute();
    }

    /**
     * Whether all were selected is checked against the old member list before it is replaced. The
     * member list is refilled in place; if everyone was picked, all selectable new members are
     * picked, otherwise only picked users still in the group stay. The limit is recomputed from
     * the new key as in initialize.
     */
    @Override
    public void onGroupUpdateComplete(String sortedGpkKey) {
        boolean allSelected = isAllInvitableMemberSelected();
        ArrayList<AirUser> newGroupMember = mGroupManager.getGroupMembersExceptMe(mCurrentGroup.getGpkKey());
        
        mTotalList.clear();
        mTotalList.addAll(newGroupMember);
        if (allSelected) {
            addInvitableUserToSelectedListFromTotalList();
        } else {
            ArrayList<AirUser> newSelected = new ArrayList<AirUser>();
            for (AirUser selectedUser : mSelectedList) {
                if (newGroupMember.contains(selectedUser)) {
                    newSelected.add(selectedUser);
                }
            }
            mSelectedList.clear();
            mSelectedList.addAll(newSelected);
        }
        
        mSelectableLimit = sortedGpkKey.split(",").length - 1;
        setOkButtonText();
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * New invitees are taken from the tail of mSelectedList, after the entries preselect added
     * first. Example: two preselected and five picked gives three to invite, indices 2 to 4. Users
     * of type 4 go to the phone list as pn:name, others to the key list, and trailing commas are
     * dropped.
     */
    private Pair<String, String> getSelectedPeople() {
        String pkkey = "";
        String pnlist = "";

        // 미리 선택된 사용자 다음부터가 새로 초대할 사용자
        int selectedListCount = mSelectedList.size();
        int invitePkKeyCount = selectedListCount - mDisabledPreselectedUserList.size();
        for (int i = selectedListCount - invitePkKeyCount; i < selectedListCount; i++) {
            AirUser u = mSelectedList.get(i);
            if (4 == u.getUserType()) {
                pnlist += u.getPn() + ":" + u.getName() + ",";
            } else {
                pkkey += u.getPkKey() + ",";
            }
        }
        if (pkkey.endsWith(",")) {
            pkkey = pkkey.substring(0, pkkey.length() - 1);
        }
        if (pnlist.endsWith(",")) {
            pnlist = pnlist.substring(0, pnlist.length() - 1);
        }

        return new Pair<String, String>(pkkey, pnlist);
    }

    /**
     * Sends the invite with the stored cookie while a busy indicator shows. Result 0 finishes with
     * RESULT_OK, 1 shows a network error, and 11, set when the exception reports a server-handled
     * error code, gets no message from this task.
     */
    private class InviteTask extends AsyncTask<Void, Void, Integer> {

        private String mGid;
        private String mInvitedGpkKey = null;
        private String mInvitedPnList = null;
        
        public InviteTask(String gid, Pair<String, String> invitePair) {
            mGid = gid;
            mInvitedGpkKey = invitePair.first;
            mInvitedPnList = invitePair.second;
        }

        @Override
        protected void onPreExecute() {
            beginBusy(R.string.alert_inviting);
        }

        @Override
        protected Integer doInBackground(Void... values) {
            Integer code = 0;
            try {
                MessageDao.inviteGroup(mPreferenceManager.getCookie(), mGid, mInvitedGpkKey, mInvitedPnList);
            } catch (AirHttpException e) {
                code = e.isServerHandledWasErrorCode() ? 11 : 1;
            }
            return code;
        }

        @Override
        protected void onPostExecute(Integer result) {
            endBusy();

            if (result == 0) {
                setResult(RESULT_OK);
                finish();
            } else if (result == 1) {
                showMessage(R.string.error_title_network, R.string.error_message_network);
            }
        }
    }
}
