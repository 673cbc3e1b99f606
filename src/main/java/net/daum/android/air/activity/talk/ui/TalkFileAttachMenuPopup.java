/*
 * A slide-down grid of attachment actions for a chat screen, built once when the view is created
 * and then shown or hidden by toggling visibility. The constructor used records which kind of
 * owner activity opened the popup, and initFileAttachView reads that and the chat's members to
 * decide which entries appear and which are dimmed. It then lays the entries out four per row,
 * tagging each cell with its item id. onClick reads the tag back and routes the tap to the
 * matching action on the owner activity before closing the popup through dismiss, which also
 * notifies the optional dismiss listener.
 */
package net.daum.android.air.activity.talk.ui;

import android.graphics.PorterDuff;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkBroadcastActivity;
import net.daum.android.air.activity.task.GenerateVoteAuthTokenTask;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.voip20.AirVoipCallManager;

public final class TalkFileAttachMenuPopup extends FrameLayout implements View.OnClickListener {
    /**
     * Item ids are stored as view tags on the menu cells and matched again in onClick; they are
     * not positions, since the build order in initFileAttachView differs from the numeric order.
     */
    public static final int ITEM_ID_TAKE_PICTURE = 0;
    public static final int ITEM_ID_TAKE_VIDEO = 1;
    public static final int ITEM_ID_VOICE_MSG = 2;
    public static final int ITEM_ID_VCARD = 3;
    public static final int ITEM_ID_SELECT_PICTURE = 4;
    public static final int ITEM_ID_SELECT_VIDEO = 5;
    public static final int ITEM_ID_CLOUD = 6;
    public static final int ITEM_ID_LOCATION = 7;
    public static final int ITEM_ID_GIFT = 8;
    public static final int ITEM_ID_VOTE = 9;
    public static final int ITEM_ID_GAME = 10;
    public static final int ITEM_ID_COMMON_FILE = 11;

    /**
     * Cells per row; it also picks which of the four cell ids a menu entry lands in.
     */
    public static final int MAX_ROW_TIEMS = 4;

    /**
     * Cast to TalkActivity or TalkBroadcastActivity according to mInvokedType wherever an action
     * is forwarded.
     */
    private BaseActivity mOwnerActivity;
    /**
     * Comma-separated display text naming group members who cannot receive a gift; filled while
     * building the menu and shown as a toast when the gift item is tapped.
     */
    private StringBuffer mDisableGiftUser;
    /**
     * Assigned by each constructor before initialization runs, because initFileAttachView branches
     * on it while building the menu.
     */
    private InvokeType mInvokedType = InvokeType.FROM_TALK_ACTIVITY;
    /**
     * Called only from dismiss(); the PopupWindow listener interface is reused even though this
     * class is a FrameLayout.
     */
    private PopupWindow.OnDismissListener mOnDismissListener;

    /**
     * Constructor for Talk
     */
    public TalkFileAttachMenuPopup(TalkActivity context) {
        super(context);
        // Must be set before initialization, since the menu build reads it.
        mInvokedType = InvokeType.FROM_TALK_ACTIVITY;
        initialization(context);
    }

    /**
     * Constructor for Talk Broadcast
     */
    public TalkFileAttachMenuPopup(TalkBroadcastActivity context) {
        super(context);
        // Broadcast mode turns off cloud files, vote and game, and enables gift only if a
        // recipient is not PC-only.
        mInvokedType = InvokeType.FROM_TALK_BROADCAST_ACTIVITY;
        initialization(context);
    }

    /**
     * Inflates the popup layout into this FrameLayout and then fills its items_layout, so the
     * content exists as soon as construction ends.
     */
    private void initialization(BaseActivity activity) {
        mOwnerActivity = activity;
        mDisableGiftUser = new StringBuffer();
        mOwnerActivity.getLayoutInflater().inflate(R.layout.talk_file_attach_menu_popup, this);
        initFileAttachView(this);
    }

    /**
     * First decides four flags from the chat kind and its members, then builds the ordered item
     * list, then renders it into rows; a hidden item is never added, while a disabled one is added
     * but dimmed.
     */
    private void initFileAttachView(View root) {
        boolean disableGiftMenu = false;
        boolean enableCloudFileMenu = true;
        boolean showVoteMenu = true;
        boolean showGameMenu = true;

        // In a broadcast, the gift item is left out when every recipient is PC-only.
        if (mInvokedType == InvokeType.FROM_TALK_BROADCAST_ACTIVITY) {
            disableGiftMenu = !((TalkBroadcastActivity) mOwnerActivity).isNonPcOnlyUserExist();
            enableCloudFileMenu = false;
            showVoteMenu = false;
            showGameMenu = false;
        } else {
            // In a group chat, gift stays available only if at least one other member is a known
            // user with type 0 who is not PC-only; a null member list leaves gift enabled.
            if (((TalkActivity) mOwnerActivity).getState().isGroupTalk()) {
                String[] gpkKeyExceptMe = ((TalkActivity) mOwnerActivity).getState().getGpkKeyExceptMeByList();
                if (gpkKeyExceptMe != null) {
                    boolean foundNonPcOnlyUser = false;
                    boolean unknownUserDisplayed=false;
                    // Cleared so a rebuild does not append onto names from an earlier pass.
                    mDisableGiftUser.setLength(0);
                    for (String pkKey : gpkKeyExceptMe) {
                        AirUser user = AirUserManager.getInstance().getMyPeople(pkKey);
                        // Members not found locally add a single "unknown user" entry no matter
                        // how many there are; for example two unknown members and a type-1 user
                        // named B give "<unknown user>, B".
                        if (user == null) {
                            if (unknownUserDisplayed==false) {
                                if (mDisableGiftUser.length() > 0) {
                                    mDisableGiftUser.append(", ");
                                }
                                mDisableGiftUser.append(getResources().getString(R.string.unknown_user)); 
                                unknownUserDisplayed=true;
                            }   
                        } else {
                            // A nonzero user type is named in the gift warning and never counts
                            // toward enabling gift; type 0 users are not named.
                            if (user.getUserType() != 0) {
                                if (mDisableGiftUser.length() > 0) {
                                    mDisableGiftUser.append(", ");
                                }
                                mDisableGiftUser.append(user.getName());
                            } else {
                                // A type-0 user who is not PC-only is enough to keep the gift
                                // item; PC-only type-0 users are neither named nor counted.
                                if (!user.isPcOnly()) {
                                    foundNonPcOnlyUser = true;
                                }
                            }
                        }
                    }
                    // If members were found but none qualified, the gift item is hidden; the names
                    // in mDisableGiftUser are then never shown, since the gift item cannot be
                    // tapped.
                    if (!foundNonPcOnlyUser) {
                        disableGiftMenu = true;
                    }
                }
            } else {
                // In a one-to-one chat the gid is looked up as the partner's user key.
                AirUser user = AirUserManager.getInstance().getMyPeople(((TalkActivity) mOwnerActivity).getState().getGid());
                if (user == null || user.getUserType() != 0) {
                    disableGiftMenu = true;
                    // Only an unknown or non-type-0 partner in a special talk also loses vote and
                    // game; otherwise those stay.
                    if (((TalkActivity) mOwnerActivity).getState().isSpecialTalk()) {
                        showVoteMenu = false;
                        showGameMenu = false;
                    }
                } else {
                    // A PC-only partner loses only the gift item.
                    if (user.isPcOnly()) {
                        disableGiftMenu = true;
                    } else if (user.isSpecialBuddy()) {
                        // special 프렌드는 투표와 게임과 선물하기를 할 수 없습니다.
                        disableGiftMenu = true;
                        showVoteMenu = false;
                        showGameMenu = false;
                    }
                }
            }
        }

        // The list order sets the grid position: the seven always-present items fill the first row
        // and most of the second, and the conditional ones follow.
        ArrayList<MenuItem> menuItems = new ArrayList<MenuItem>();
        menuItems.add(new MenuItem(ITEM_ID_TAKE_PICTURE, R.drawable.theme_chatroom_media_select_camera_icon, R.string.take_picture));
        menuItems.add(new MenuItem(ITEM_ID_TAKE_VIDEO, R.drawable.theme_chatroom_media_select_camcorder_icon, R.string.take_video));
        menuItems.add(new MenuItem(ITEM_ID_VOICE_MSG, R.drawable.theme_chatroom_media_select_voice_icon, R.string.voice_msg));
        menuItems.add(new MenuItem(ITEM_ID_VCARD, R.drawable.theme_chatroom_media_select_contact_icon, R.string.send_vcard_attach));
        menuItems.add(new MenuItem(ITEM_ID_SELECT_PICTURE, R.drawable.theme_chatroom_media_select_picture_icon, R.string.pick_picture));
        menuItems.add(new MenuItem(ITEM_ID_SELECT_VIDEO, R.drawable.theme_chatroom_media_select_video_icon, R.string.pick_video));
        menuItems.add(new MenuItem(ITEM_ID_COMMON_FILE, R.drawable.theme_chatroom_media_select_file_icon, R.string.attach_common_file));
        // 클라우드 파일, 위치, 선물하기는 국내세팅에서만 보여줌
        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            // Cloud is always listed in domestic mode but is dimmed in broadcast mode, where
            // enableCloudFileMenu is false.
            menuItems.add(new MenuItem(ITEM_ID_CLOUD, R.drawable.theme_chatroom_media_select_cloud_icon, R.string.send_cloud_file, enableCloudFileMenu));
            menuItems.add(new MenuItem(ITEM_ID_LOCATION, R.drawable.theme_chatroom_media_select_location_icon, R.string.send_location));
            // Gift is added only in domestic mode and only when no rule above disabled it.
            if (!disableGiftMenu) {
                menuItems.add(new MenuItem(ITEM_ID_GIFT, R.drawable.theme_chatroom_media_select_gift_icon, R.string.send_gift));
            }
        }
        // Vote is not limited to domestic mode; its enabled state comes from a stored preference
        // flag.
        if (showVoteMenu) {
            menuItems.add(new MenuItem(ITEM_ID_VOTE, R.drawable.theme_chatroom_media_select_poll_icon, R.string.attach_tab_vote_schedule,
                    AirPreferenceManager.getInstance().getFlagValue(524288)));
        }

        // The game item is dimmed when no game URL is stored; onClick reads the URL again when
        // tapped.
        if (showGameMenu && AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            // 게임 URL이 없으면 게임버튼 비활성화
            MenuItem gamemenuitem = new MenuItem(ITEM_ID_GAME, R.drawable.theme_chatroom_media_select_game_icon, R.string.attach_tab_play_game,
                    !ValidationUtils.isEmpty(AirPreferenceManager.getInstance().getTalkFileAttachTabGameButtonUrl()));
            menuItems.add(gamemenuitem);
        }

        // Rows and dividers are added as children of this layout, so its child count tells whether
        // any row exists yet.
        final LinearLayout itemsLayout = (LinearLayout) root.findViewById(R.id.items_layout);
        final int itemCount = menuItems.size();

        View row = itemsLayout;
        View item;
        AirCustomThemeManager themeManager = AirCustomThemeManager.getInstance();
        // Example with 11 items: indices 0-3 fill row one, a divider is added at index 4 before
        // row two (4-7), and another at index 8 before row three, which holds 3 items.
        for (int i = 0; i < itemCount; i++) {
            MenuItem menuItem = menuItems.get(i);
            // The initial value of row is itemsLayout, but index 0 always passes this test, so a
            // fresh row replaces it before any cell lookup.
            if (i % MAX_ROW_TIEMS == 0) {
                // add line divider except first row
                if (itemsLayout.getChildCount() > 0) {
                    // A divider only when a row already exists, so the first row has none above
                    // it.
                    itemsLayout.addView(inflate(getContext(), R.layout.attach_file_popup_row_divider, null), new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                // create new row
                row = inflate(getContext(), R.layout.attach_file_popup_row, null);
                itemsLayout.addView(row, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            int itemViewIdResId;
            // Maps the position within a row to one of the four cell ids in the row layout; index
            // 6 gives 6 % 4 = 2, so menu_3.
            switch (i % MAX_ROW_TIEMS) {
            case 0:
                itemViewIdResId = R.id.menu_1;
                break;
            case 1:
                itemViewIdResId = R.id.menu_2;
                break;
            case 2:
                itemViewIdResId = R.id.menu_3;
                break;
            default:
                itemViewIdResId = R.id.menu_4;
            }
            // Each cell is looked up inside the current row, because every row is inflated from
            // the same layout and repeats the same ids.
            item = row.findViewById(itemViewIdResId);
            item.setOnClickListener(this);
            // The item id, not the position, is stored so onClick can dispatch without knowing the
            // layout.
            item.setTag(Integer.valueOf(menuItem.mItemId));
            ((ImageView) item.findViewById(R.id.icon)).setBackgroundDrawable(themeManager.getThemeDrawable(menuItem.mIconId));
            ((TextView) item.findViewById(R.id.text)).setText(menuItem.mTextId);
            // Only cells that get an item are made visible here; trailing cells in a short last
            // row keep whatever visibility the row layout gives them.
            item.setVisibility(View.VISIBLE);
            // A disabled cell stops receiving clicks and is dimmed by a color filter on the icon
            // background and a dim text color.
            if (!menuItem.mEnable) {
                item.setEnabled(false);
                item.findViewById(R.id.icon).getBackground()
                        .setColorFilter(getResources().getColor(R.color.talk_attach_menu_img_dim_filter), PorterDuff.Mode.SRC_ATOP);
                ((TextView) item.findViewById(R.id.text)).setTextColor(getResources().getColor(R.color.talk_attach_menu_text_dim));
            } else {
                item.setEnabled(true);
            }
        }
    }

    /**
     * Visible at once, with a slide-down animation playing over it.
     */
    public void show() {
        setVisibility(View.VISIBLE);
        Animation ani = AnimationUtils.loadAnimation(getContext(), R.anim.slide_down_in);
        startAnimation(ani);
    }

    /**
     * Hides instantly without an animation and then tells the listener, if one is set.
     */
    public void dismiss() {
        setVisibility(View.GONE);
        if (mOnDismissListener != null) {
            mOnDismissListener.onDismiss();
        }
    }

    /**
     * Shared by every cell; each branch forwards to the owner activity's matching action and then
     * closes the popup.
     */
    @Override
    public void onClick(View v) {
        // Views without an Integer tag are ignored; tags are set only on cells filled in
        // initFileAttachView.
        Integer tag = (Integer) v.getTag();
        if (tag != null) {
            switch (tag.intValue()) {
            case ITEM_ID_TAKE_PICTURE:
                ActionStatManager.getInstance().increaseActionCnt(12008);
                // While a VoIP call is connected with its UI visible, capture and pick actions are
                // refused with a toast, but the popup still closes.
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);
                } else {
                    switch (mInvokedType) {
                    case FROM_TALK_BROADCAST_ACTIVITY:
                        ((TalkBroadcastActivity) mOwnerActivity).captureImage();
                        break;
                    case FROM_TALK_ACTIVITY:
                    default:
                        ((TalkActivity) mOwnerActivity).getActionProcessor().performCaptureImageButtonClickAction();
                        break;
                    }
                }
                // Any exception thrown by dismiss, including one from the listener, is dropped so
                // the click handling finishes.
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            case ITEM_ID_TAKE_VIDEO:
                ActionStatManager.getInstance().increaseActionCnt(12010);
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);
                } else {
                    switch (mInvokedType) {
                    case FROM_TALK_BROADCAST_ACTIVITY:
                        ((TalkBroadcastActivity) mOwnerActivity).captureVideo();
                        break;
                    case FROM_TALK_ACTIVITY:
                    default:
                        ((TalkActivity) mOwnerActivity).getActionProcessor().performCaptureVideoButtonClickAction();
                        break;
                    }
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            case ITEM_ID_VOICE_MSG:
                // Voice messages follow the same VoIP guard as capture, but no action count is
                // recorded.
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);
                } else {
                    switch (mInvokedType) {
                    case FROM_TALK_BROADCAST_ACTIVITY:
                        ((TalkBroadcastActivity) mOwnerActivity).captureAudio();
                        break;
                    case FROM_TALK_ACTIVITY:
                    default:
                        ((TalkActivity) mOwnerActivity).getActionProcessor().performTakeAudioButtonClickAction();
                        break;
                    }
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            // Contact sending has no VoIP guard.
            case ITEM_ID_VCARD:
                switch (mInvokedType) {
                case FROM_TALK_BROADCAST_ACTIVITY:
                    ((TalkBroadcastActivity) mOwnerActivity).pickContactInfo();
                    break;
                case FROM_TALK_ACTIVITY:
                default:
                    ((TalkActivity) mOwnerActivity).getActionProcessor().performSendVcardButtonClickAction();
                    break;
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            case ITEM_ID_SELECT_PICTURE:
                ActionStatManager.getInstance().increaseActionCnt(12009);
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);
                } else {
                    switch (mInvokedType) {
                    case FROM_TALK_BROADCAST_ACTIVITY:
                        ((TalkBroadcastActivity) mOwnerActivity).pickImage();
                        break;
                    case FROM_TALK_ACTIVITY:
                    default:
                        ((TalkActivity) mOwnerActivity).getActionProcessor().performPickImageButtonClickAction();
                        break;
                    }
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            case ITEM_ID_SELECT_VIDEO:
                ActionStatManager.getInstance().increaseActionCnt(12011);
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    AirToastManager.showToastMessageCustom(R.string.voip20_message_function_disable_busy, Toast.LENGTH_SHORT);
                } else {
                    switch (mInvokedType) {
                    case FROM_TALK_BROADCAST_ACTIVITY:
                        ((TalkBroadcastActivity) mOwnerActivity).pickVideo();
                        break;
                    case FROM_TALK_ACTIVITY:
                    default:
                        ((TalkActivity) mOwnerActivity).getActionProcessor().performPickVideoButtonClickAction();
                        break;
                    }
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            case ITEM_ID_CLOUD:
                // If a login page is shown instead, the method returns before dismiss, so the
                // popup stays open.
                if (AirAccountManager.getInstance().showLoginPageIfNeeded(mOwnerActivity)) {
                    return;
                }
                switch (mInvokedType) {
                case FROM_TALK_BROADCAST_ACTIVITY:
                    ((TalkBroadcastActivity) mOwnerActivity).takeCloudFile();
                    break;
                case FROM_TALK_ACTIVITY:
                default:
                    ((TalkActivity) mOwnerActivity).getActionProcessor().performTakeCloudFileButtonClickAction();
                    break;
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            case ITEM_ID_LOCATION:
                switch (mInvokedType) {
                case FROM_TALK_BROADCAST_ACTIVITY:
                    ((TalkBroadcastActivity) mOwnerActivity).takeLocation();
                    break;
                case FROM_TALK_ACTIVITY:
                default:
                    ((TalkActivity) mOwnerActivity).getActionProcessor().performTakeLocationButtonClickAction();
                    break;
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            case ITEM_ID_GIFT:
                // The warning runs on a background thread: the same long toast is shown, then
                // after a 3000 ms sleep shown again; the gift action below starts without waiting
                // for it.
                if (mDisableGiftUser.length() > 0) {
                    // Example: members X (type 0, not PC-only) and Y (type 1) keep gift visible
                    // with mDisableGiftUser "Y", so tapping gift warns about Y and still sends.
                    new AsyncTask<Void, Void, Void>() {
                        @Override
                        protected Void doInBackground(Void... params) {
                            String string = getResources().getString(R.string.gift_toast_request_friends, mDisableGiftUser.toString());
                            AirToastManager.showThreadToastMessageCustom(string, Toast.LENGTH_LONG);
                            SystemClock.sleep(3000);
                            AirToastManager.showThreadToastMessageCustom(string, Toast.LENGTH_LONG);
                            return null;
                        }
                    }.execute();
                }
                // The gift action is forwarded whether or not the warning was shown.
                switch (mInvokedType) {
                case FROM_TALK_BROADCAST_ACTIVITY:
                    ((TalkBroadcastActivity) mOwnerActivity).sendGift();
                    break;
                case FROM_TALK_ACTIVITY:
                default:
                    ((TalkActivity) mOwnerActivity).getActionProcessor().performSendGift();
                    break;
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            case ITEM_ID_VOTE: {
                // The cast to TalkActivity is sound only because the vote item is never added in
                // broadcast mode.
                final GenerateVoteAuthTokenTask authTokenTask = new GenerateVoteAuthTokenTask(mOwnerActivity, ((TalkActivity) mOwnerActivity)
                        .getState().getGid(), null);
                authTokenTask.execute();
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            }
            case ITEM_ID_COMMON_FILE: {
                // Same forwarding as the other items, written as an if instead of a switch on
                // mInvokedType.
                if (mInvokedType == InvokeType.FROM_TALK_BROADCAST_ACTIVITY) {
                    ((TalkBroadcastActivity) mOwnerActivity).pickCommonFile();
                } else {
                    ((TalkActivity) mOwnerActivity).getActionProcessor().performPickCommonFileButtonClickAction();
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            }
            case ITEM_ID_GAME:
                // Re-read at tap time, so a URL that became empty after the menu was built opens
                // nothing, though the popup still closes.
                String gameButtonUrl = AirPreferenceManager.getInstance().getTalkFileAttachTabGameButtonUrl();
                if (!ValidationUtils.isEmpty(gameButtonUrl)) {
                    int requestCode = -1;
                    // Chooses the separator so the chat parameter is appended as a new query
                    // parameter whether or not the URL already has a query string.
                    if (gameButtonUrl.contains("?")) {
                        gameButtonUrl += "&";
                    } else {
                        gameButtonUrl += "?";
                    }
                    // Group chats pass the gid; one-to-one chats pass the same gid value under the
                    // name pkkey and also set a request code instead of -1.
                    if (((TalkActivity) mOwnerActivity).getState().isGroupTalk()) {
                        gameButtonUrl += ("gid=" + ((TalkActivity) mOwnerActivity).getState().getGid());
                    } else {
                        gameButtonUrl += ("pkkey=" + ((TalkActivity) mOwnerActivity).getState().getGid());
                        requestCode = 24579;
                    }
                    // Opens the composed URL with the game title as the page title; this branch
                    // assumes a TalkActivity, which holds because the game item is hidden in
                    // broadcast mode.
                    LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(mOwnerActivity,
                            mOwnerActivity.getString(R.string.attach_tab_play_game), gameButtonUrl, "daum.net", 11,
                            0, requestCode);
                }
                try {
                    dismiss();
                } catch (Exception e) {
                }
                break;
            default:
                break;
            }
        }
    }

    /**
     * Reflects only this view's own visibility, which show() and dismiss() toggle.
     */
    public boolean isShowing() {
        return getVisibility() == View.VISIBLE;
    }

    /**
     * Chosen by the constructor used and checked before every cast of mOwnerActivity.
     */
    private enum InvokeType {
        FROM_TALK_ACTIVITY, FROM_TALK_BROADCAST_ACTIVITY
    }

    /**
     * Holds one entry of the item list built in initFileAttachView: its tag id, theme drawable id,
     * label string id and whether it is clickable.
     */
    private static class MenuItem {
        public int mItemId;
        public int mIconId;
        public int mTextId;
        public boolean mEnable = true;

        /**
         * Entries created with this constructor are always enabled.
         */
        public MenuItem(int itemId, int iconId, int textId) {
            this(itemId, iconId, textId, true);
        }

        public MenuItem(int itemId, int iconId, int textId, boolean enable) {
            mItemId = itemId;
            mIconId = iconId;
            mTextId = textId;
            mEnable = enable;
        }
    }

    /**
     * Replaces any earlier listener; passing null stops dismiss notifications.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener l) {
        mOnDismissListener = l;
    }
}
