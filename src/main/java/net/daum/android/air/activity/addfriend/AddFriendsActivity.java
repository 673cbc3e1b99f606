/*
 * Builds the add-friends tab: a fixed expandable menu of ways to find or add friends, with an
 * invite button and an optional web banner above it. initMenuList fills a header list and a map
 * from header text to menu entries, and AddFriendsAdapter keeps references to those same two
 * objects, so both must exist before the adapter is built. A tap on a child row is routed by the
 * entry's command type to a screen, or to a random-chat flow that may first restore a session in
 * the background. Badge counts are redrawn from onResume and from a broadcast receiver that lives
 * from onCreate to onDestroy.
 */
package net.daum.android.air.activity.addfriend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseExpandableListActivity;
import net.daum.android.air.activity.friends.FacebookLinkActivity;
import net.daum.android.air.activity.friends.FindUserByIdActivity;
import net.daum.android.air.activity.friends.ShareMyPeopleToFriendActivity;
import net.daum.android.air.activity.random_chat.RandomChatActivity;
import net.daum.android.air.activity.random_chat.RandomChatGuideActivity;
import net.daum.android.air.activity.random_chat.RandomChatManager;
import net.daum.android.air.activity.view.BannerWebView;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.qrcode.QRCodeFriendActivity;
import net.daum.mf.common.task.AsyncTask;

public class AddFriendsActivity extends BaseExpandableListActivity {
    private static final String TAG = AddFriendsActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private ArrayList<String> mlistDataHeader;
    private HashMap<String, List<RecommendMenu>> mlistDataChild;
    private AddFriendsAdapter mRecommendFriendsListAdapter;

    private View mShareButton;
    private BannerWebView mBannerView;
    private BroadcastReceiver mBroadcastReceiver;

    private static String mClientLogBtnType = "invTabTop";
    private static final String FILTER = "mypeople";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Counts this screen's opening in the action statistics before any view setup.
        ActionStatManager.getInstance().increaseActionCnt(17111);

        findViewByIdWithBackground(R.id.backgroundView, R.drawable.theme_addfriendtab_bg);

        initSubView();
        // Must run before the adapter is built, because the adapter is handed mlistDataHeader and
        // mlistDataChild directly.
        initMenuList();

        mRecommendFriendsListAdapter = new AddFriendsAdapter(getBaseContext(), mlistDataHeader, mlistDataChild);
        mExpandableListView.setAdapter(mRecommendFriendsListAdapter);

        // Every group is expanded once here; because onGroupClick consumes group taps, they stay
        // expanded, so all menu entries are always visible.
        for (int i = 0; i < mRecommendFriendsListAdapter.getGroupCount(); i++) {
            mExpandableListView.expandGroup(i);
        }

        // Either broadcast means the cached recommend data may have changed, so the adapter is
        // told to rebind and its rows re-read badge counts from the cache.
        mBroadcastReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                mRecommendFriendsListAdapter.notifyDataSetChanged();
            }
        };
        IntentFilter filter = new IntentFilter("net.daum.air.UPDATE_RECOMMEND_COUNT_INFO");
        filter.addAction("net.daum.air.UPDATE_RECOMMEND_CACHE_LIST");
        // Paired with the unregisterReceiver call in onDestroy.
        registerReceiver(mBroadcastReceiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();

        // refresh recommend badge counts
        RecommendFriendsCacheManager.getInstance().refreshRecommendCountInfo(false);
        // Forces visible rows to rebind so their badges reflect whatever count info the cache
        // holds at this point.
        mExpandableListView.invalidateViews();
        // \uB9C8\uC9C0\uB9C9\uC73C\uB85C \uC811\uADFC\uD55C \uBA54\uB274 \uBA54\uC778\uC73C\uB85C \uC124\uC815
        AirPreferenceManager.getInstance().setLastScreen(3);

    }

    @Override
    protected void onDestroy() {
        if (mBannerView != null) {
            mBannerView.stopLoading();
        }
        // Setting the field to null after unregistering keeps a second pass through this block
        // from unregistering the same receiver twice.
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
            mBroadcastReceiver = null;
        }
        super.onDestroy();
    }

    private void initSubView() {
        //\uD0C0\uC774\uD2C0\uC740 \uD544\uC694\uC5C6\uC73C\uBBC0\uB85C \uC228\uAE40
        View titlelayout = findViewByIdWithBackground(R.id.titleLayout, R.drawable.theme_common_title_bg);
        titlelayout.setVisibility(View.GONE);

        // add button layout
        ViewGroup viewgrouplayout = (ViewGroup) findViewById(R.id.viewgrouplayout);
        // The shared button bar is inflated into viewgrouplayout, and the list is raised above it
        // in drawing order.
        LayoutInflater.from(this).inflate(R.layout.common_button_barstyle, viewgrouplayout);
        mExpandableListView.bringToFront();

        // initBottomButton
        View rootView = findViewById(R.id.commonButton);
        rootView.setVisibility(View.VISIBLE);
        // The invite button is the commonButton view from the inflated bar; it opens the share
        // screen with "invite" as its argument.
        mShareButton = findViewByIdWithBackground(R.id.commonButton, R.drawable.theme_chattab_newmessage_bg);
        mShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ShareMyPeopleToFriendActivity.invokeActivity(AddFriendsActivity.this, "invite");
            }
        });
        findViewByIdWithBackground(mShareButton, R.id.commonButtonIcon, R.drawable.theme_addfriendtab_share_icon);
        TextView tv = findViewByIdWithTextColorState(mShareButton, R.id.commonButtonText, R.drawable.theme_chattab_newmessage_font_color);
        tv.setText(getString(R.string.invite_friend));

        // initBanner
        mBannerView = (BannerWebView) getLayoutInflater().inflate(R.layout.common_banner, null);
        if (mBannerView != null) {
            String url = AirPreferenceManager.getInstance().getAddFriendTabBannerUrl();

            if (!ValidationUtils.isEmpty(url)) {
                mBannerView.loadUrl(url);
                mBannerView.setVisibility(View.VISIBLE);
            } else {
                mBannerView.setVisibility(View.GONE);
            }
        }
        viewgrouplayout.addView(mBannerView);
    }

    /**
     * Header strings key the child map, so they must be distinct; two equal headers would share
     * one child list. Outside Indonesia the groups are [recommend, add friend]; in Indonesia a
     * random-chat group is added in front, making three.
     */
    private void initMenuList() {
        mlistDataHeader = new ArrayList<String>();
        mlistDataChild = new HashMap<String, List<RecommendMenu>>();
        List<RecommendMenu> randomchatlist = null;

        // random chat
        if (AirLocaleManager.isIndonesia()) {
            mlistDataHeader.add(getString(R.string.label_random_chat));

            randomchatlist = new ArrayList<RecommendMenu>();
            randomchatlist.add(new RecommendMenu(8, getString(R.string.random_chat_title)));
        }

        // recommend
        mlistDataHeader.add(getString(R.string.title_sub_recommend_contacts));
        List<RecommendMenu> recommendlist = new ArrayList<RecommendMenu>();
        recommendlist.add(new RecommendMenu(5, getString(R.string.facebook_setting_title)));

        // add friend
        mlistDataHeader.add(getString(R.string.fast_add_friend));
        List<RecommendMenu> addfriendlist = new ArrayList<RecommendMenu>();
        // When domestic functions are enabled, the add-friend group gets only the type 0 search
        // entry. Otherwise it gets channel (type 3) and email/ID (type 0). Types 2, 1 and 4 follow
        // in both cases, so the group has four or five entries.
        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {//\uB2E4\uC74C \uAC80\uC0C9
            addfriendlist.add(new RecommendMenu(0, getString(R.string.find_id_email)));
        }

        if (!AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            addfriendlist.add(new RecommendMenu(3, getString(R.string.friend_chanel)));
            addfriendlist.add(new RecommendMenu(0, getString(R.string.email_id)));
        }

        addfriendlist.add(new RecommendMenu(2, getString(R.string.title_sub_recommend_friends)));
        addfriendlist.add(new RecommendMenu(1, getString(R.string.qrcode)));
        addfriendlist.add(new RecommendMenu(4, getString(R.string.settings_menu_bot)));

        // The index offsets must match the order in which headers were added above. For example,
        // in Indonesia, header 0 is random chat and header 2 is add friend; elsewhere, add friend
        // is header 1.
        if (randomchatlist != null) {
            mlistDataChild.put(mlistDataHeader.get(0), randomchatlist); // random chat
            mlistDataChild.put(mlistDataHeader.get(1), recommendlist); // recommendlist
            mlistDataChild.put(mlistDataHeader.get(2), addfriendlist); // addfriendlist
        } else {
            mlistDataChild.put(mlistDataHeader.get(0), recommendlist); // recommendlist
            mlistDataChild.put(mlistDataHeader.get(1), addfriendlist); // addfriendlist
        }
    }

    @Override
    public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
        // Looks up the entry the same way the adapter does: header text at groupPosition, then the
        // child index within that header's list.
        RecommendMenu menudata = mlistDataChild.get(mlistDataHeader.get(groupPosition)).get(childPosition);
        // Each command type maps to one destination. Type 5 opens the Facebook list only if a
        // Facebook account exists, and otherwise starts linking for a result with request code
        // 1002. Types not listed here do nothing.
        switch (menudata.getCommandType()) {
        case 0:
            ActionStatManager.getInstance().increaseActionCnt(10004);
            startActivity(new Intent(AddFriendsActivity.this, FindUserByIdActivity.class), true);
            break;
        case 2:
            startActivity(new Intent(AddFriendsActivity.this, RecommendPeopleListActivity.class), true);
            break;
        case 4:
            startActivity(new Intent(AddFriendsActivity.this, RecommendBotListActivity.class), true);
            break;
        case 3:
            startActivity(new Intent(AddFriendsActivity.this, RecommendChannelListActivity.class), true);
            break;
        case 5:
            if (AirAccountManager.getInstance().existFacebookAccount()) {
                startActivity(new Intent(AddFriendsActivity.this, RecommendFacebookListActivity.class), true);
            } else {
                FacebookLinkActivity.invokeActivityForResult(this, true, 1002);
            }
            break;
        case 1:
            startActivity(new Intent(AddFriendsActivity.this, QRCodeFriendActivity.class), true);
            break;
        case 8:
            startRandomChatActivity();
            break;
        }
        return true;
    }

    /**
     * Returning true consumes the tap, so the list never collapses or expands a group itself.
     */
    @Override
    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
        return true;
    }

    public static void setClientLogBtnType(String valueInviteTapTop) {
        mClientLogBtnType = valueInviteTapTop;
    }

    /* Start Activity */
    private void startRandomChatActivity() {
        // Takes one of three paths: open the chat directly if the service is active; restore first
        // if the restore flag is set; otherwise clear the flag and show the guide.
        if (RandomChatManager.getInstance().isActiveRandomChatService()) {
            startActivity(new Intent(AddFriendsActivity.this, RandomChatActivity.class), true);
        } else {
            if (AirPreferenceManager.getInstance().getNeedRandomChatRestore()) {
                // The task is declared final so the busy dialog's key listener below can cancel
                // it.
                final AsyncTask<Void, Void, Void> restoreTask = new AsyncTask<Void, Void, Void>() {
                    private boolean mIsResut;

                    @Override
                    protected Void doInBackground(Void... params) {
                        // Any exception during restore leaves mIsResut false, so the user is sent
                        // to the guide instead of the chat.
                        try {
                            mIsResut = RandomChatManager.getInstance().restoreRandomChat();
                        } catch (Exception e) {
                        }
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Void result) {
                        // When the task was cancelled, this whole block is skipped, so the restore
                        // flag stays set and the next tap tries the restore again.
                        if (!isCancelled()) {
                            AirPreferenceManager.getInstance().setNeedRandomChatRestore(false);
                            endBusy();
                            if (mIsResut) {
                                Intent intent = new Intent(AddFriendsActivity.this, RandomChatActivity.class);
                                startActivity(intent, true);
                            } else {
                                Intent intent = new Intent(AddFriendsActivity.this, RandomChatGuideActivity.class);
                                startActivity(intent, true);
                            }
                        }
                    }
                };

                // The busy dialog is shown before the task starts. Back is consumed on both key
                // down and key up, but the task is cancelled and the dialog closed only on key up,
                // so one press cancels exactly once.
                beginBusy(R.string.status_login_ing, new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        boolean result = false;
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            result = true;
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                restoreTask.cancel(true);
                                endBusy();
                            }
                        }
                        return result;
                    }
                });
                restoreTask.execute();
            } else {
                // Clearing the flag here as well means every path that reaches the guide leaves no
                // pending restore.
                AirPreferenceManager.getInstance().setNeedRandomChatRestore(false);
                Intent intent = new Intent(AddFriendsActivity.this, RandomChatGuideActivity.class);
                startActivity(intent, true);
            }
        }
    }

}
