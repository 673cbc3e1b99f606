/*
 * Turns the chat screen's menu picks, long-press choices and returned activity results into
 * actions: it builds the side-menu and message-action lists, starts popups, pickers and viewers,
 * sends or resends messages and media, and runs network and database work in AsyncTasks.
 * Everything reads the TalkState and TalkSharedMember handed over by the owning TalkActivity, and
 * the only mutable member is a lazily created side-menu view. Most flows take two steps: a method
 * starts a CustomContextMenu or MessagePopup with a request code, then onActivityResult, or
 * onLongClickActionResult for request 100, reads the chosen id or result code and carries the
 * action out. The send paths put the message into the chat adapter before passing it to the shared
 * WAS manager.
 */
package net.daum.android.air.activity.talk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.ViewStub;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.CustomContextMenuExt;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.friends.UserInfoDialog;
import net.daum.android.air.activity.history.HistoryTalkRoomActivity;
import net.daum.android.air.activity.history.SaveMediaToGalleryTask;
import net.daum.android.air.activity.map.ShareLocationActivity;
import net.daum.android.air.activity.multimedia.AudioPlayerDialog;
import net.daum.android.air.activity.multimedia.AudioRecorderDialog;
import net.daum.android.air.activity.setting.StickerPackInfo;
import net.daum.android.air.activity.setting.StickerThemeInfoActivity;
import net.daum.android.air.activity.setting.TalkScreenSettingActivity;
import net.daum.android.air.activity.setting.TalkroomSettingsActivity;
import net.daum.android.air.activity.talk.dialogs.EditCharconDialog;
import net.daum.android.air.activity.talk.dialogs.EmailBackupWithoutDaumIdPopup;
import net.daum.android.air.activity.talk.media.SendMediaActivity;
import net.daum.android.air.activity.talk.row.TalkRowState;
import net.daum.android.air.activity.talk.secret.SecretMessageActivity;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.activity.talk.ui.SaveAllMessageBackUpTask;
import net.daum.android.air.activity.talk.ui.TalkEditCommandPanel;
import net.daum.android.air.activity.talk.vcard.PreviewVcardActivity;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.activity.task.DeleteTopicTask;
import net.daum.android.air.activity.task.PhishinReportTask;
import net.daum.android.air.activity.task.TalkRoomNotificationTask;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.activity.task.WasBigFileSizeAlertTask;
import net.daum.android.air.activity.task.WasBlockFriendTask;
import net.daum.android.air.activity.task.WasBlockSpecialUserTask;
import net.daum.android.air.activity.task.WasChannelPushSettingTask;
import net.daum.android.air.activity.task.WasExitGroupTask;
import net.daum.android.air.activity.task.WasFileViewerTask;
import net.daum.android.air.activity.task.WasFriendsReqeustTask;
import net.daum.android.air.activity.task.WasPcFileDownloadTask;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirGiftManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.CommonUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirBlock;
import net.daum.android.air.domain.AirCharcon;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirSecretMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirGroupNoticeDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirMyStickerDao;
import net.daum.android.air.repository.dao.AirStickerDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.voip20.AirVoipCallManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance works for one TalkActivity and acts on that activity's state, UI and adapter. The
 * ids used by the menu builders must match the cases in selectContextMenu and
 * onLongClickActionResult. The request codes passed to startActivityForResult must match the cases
 * in onActivityResult.
 */
public final class TalkActionProcessor {

    private static final String TAG = TalkActionProcessor.class.getSimpleName();
    private static final boolean TR_LOG = false;
    
    private static final String FILTER = "mypeople";
    
    /**
     * Holds 1001, the same value that performPickCommonFileButtonClickAction passes as a request
     * code and that onActivityResult handles for the default-or-more file picker choice; those
     * call sites use the literal number rather than this constant.
     */
    private interface ActivityRequest {
        final static int SELECT_FILE_INTENT = 1001;
    }

    private final TalkActivity mTalkActivity;
    private final TalkState mTalkState;
    private final TalkSharedMember mSharedMember;
    /**
     * Created by the first call to getCustomContextExtMenu and reused after that; it stays null if
     * neither the stub nor an inflated view can be found, and the callers check for that.
     */
    private CustomContextMenuExt mCustomContextMenu;

    /**
     * The state and shared-member objects are fetched once here and kept, so the activity must be
     * able to return them at construction time; every later method works on these same references.
     */
    public TalkActionProcessor(TalkActivity talkActivity) {
        this.mTalkActivity = talkActivity;
        this.mTalkState = mTalkActivity.getState();
        this.mSharedMember = mTalkActivity.getSharedMember();
    }

    /**
     * Handles an id picked from the side menu built by showCustomContextExt and its helpers, so
     * each case must match an id added there. For example, 140 toggles delete mode and 43 first
     * asks for confirmation before deleting the room. Unknown ids do nothing, but the menu is
     * hidden in every case once the switch ends.
     */
    public void selectContextMenu(int selectMenuId) {
        switch (selectMenuId) {

        case 30:
            performChangeThemeMenuClickAction();
            break;
        case 31:
            ActionStatManager.getInstance().increaseActionCnt(12012);

            // 그룹 대화방인 경우에는 항상 초대할 수 있다.
            if (mTalkState.isGroupTalk()) {
                performInviteFriendsMenuClickAction();
            } else {
                // In a 1:1 room, while the invite-confirm preference is on, a confirmation popup
                // goes first and its answer comes back as request 9. Turning the preference off
                // there skips the popup on later invites.
                if (mSharedMember.preferenceManager.getInviteConfirm()) {
                    showInviteAlert();
                } else {
                    performInviteFriendsMenuClickAction();
                }
            }

            break;
        case 32:
            // Request 8 lets onActivityResult read both the OK result and the popup's checkbox,
            // which decides whether leaving the room also removes its topic.
            invokeExitAlert(mTalkActivity, 8);
            break;
        case 33:
            TalkroomSettingsActivity.invokeActivity(mTalkActivity, this);
            break;
        case 34:
            // The boolean chooses the direction of the notification change: id 34 is offered while
            // the room is muted and asks for true here, and id 35 is offered otherwise and asks
            // for false.
            new TalkRoomNotificationTask(mTalkActivity, mTalkState, mSharedMember, true).execute();
            break;
        case 35:
            ActionStatManager.getInstance().increaseActionCnt(30102);
            new TalkRoomNotificationTask(mTalkActivity, mTalkState, mSharedMember, false).execute();
            break;
        case 37: {
            Intent intentHistory = new Intent(mTalkActivity, HistoryTalkRoomActivity.class);
            intentHistory.putExtra("GID", mTalkState.getGid());
            mTalkActivity.startActivity(intentHistory);
            break;
        }
        case 43:
            invokeDeleteTalkroomAlert(mTalkActivity, 14);
            break;
        case 71: {
            // Asks for confirmation in a two-button popup; an OK result comes back as request 302,
            // which runs WasBlockFriendTask with both flags true.
            Intent intent = new Intent(mTalkActivity, MessagePopup.class);
            intent.putExtra("message_popup_title", mTalkActivity
                    .getString(R.string.title_block_mypeople));
            intent.putExtra("message_popup_message", mTalkActivity
                    .getString(R.string.block_friend_desc));
            intent.putExtra("message_popup_buttontype", 2);
            mTalkActivity.startActivityForResult(intent, 302);
            break;
        }
        case 72:
            // Unblocking changes which menu items and input controls apply, so after the task
            // completes the state is reloaded and the UI and input field are rebuilt.
            new WasBlockFriendTask(mTalkActivity, mTalkState.getGid(), false, false) {
                @Override
                protected void onPostExecute(Integer result) {
                    super.onPostExecute(result);
                    mTalkState.refresh();
                    mTalkActivity.getUI().refresh();
                    mTalkActivity.getUI().initializeInputField(null);
                }
            }.execute();
            break;
        case 73:
            new PhishinReportTask(mTalkActivity, AirUserManager.getInstance().getMyPeople(
                    mTalkState.getGid())).execute();
            break;
        case 140:
            performEditMenuClickAction();
            break;
        case 141: {
            // Offers two backup choices with ids 0 and 1; the answer returns as request 1512,
            // where 0 starts a file backup and 1 starts an email backup.
            Intent intent = new Intent();
            intent.setClass(mTalkActivity, CustomContextMenu.class);

            String[] itemsTitle = {
                    mTalkActivity.getString(R.string.setting_talkroom_menu_file_backup_message),
                    mTalkActivity.getString(R.string.setting_talkroom_menu_backup_message)
            };

            intent.putExtra("context_menu_title",
                    mTalkActivity.getString(R.string.setting_talkroom_menu_backup));
            intent.putExtra("context_menu_item_id",
                    new int[] {
                            0, 1
                    });
            intent.putExtra("context_menu_item_title", itemsTitle);
            mTalkActivity.startActivityForResult(intent, 1512);
            break;
        }
        case 144: {
            // 144 is offered while the channel room is muted and turns its push setting on; 145 is
            // offered otherwise and turns it off.
            new WasChannelPushSettingTask(mTalkActivity, mTalkState.getGid(), true).execute();
            break;
        }
        case 145: {
            new WasChannelPushSettingTask(mTalkActivity, mTalkState.getGid(), false).execute();
            break;
        }
        case 146:
            // 146 and 147 act only in the promo room. 146 is offered when a block row exists for
            // the gid and 147 when none exists. Both refresh state, UI and input field afterwards,
            // because the blocked state decides what the screen shows.
            if (mTalkState.isMyPeoplePromoTalk()) {
                new WasBlockSpecialUserTask(mTalkActivity, "PS_01300000062", false) {
                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        mTalkState.refresh();
                        mTalkActivity.getUI().refresh();
                        mTalkActivity.getUI().initializeInputField(null);
                    }
                }.execute();
            }
            break;
        case 147:
            if (mTalkState.isMyPeoplePromoTalk()) {
                new WasBlockSpecialUserTask(mTalkActivity, "PS_01300000062", true) {
                    @Override
                    protected void onPostExecute(Integer result) {
                        super.onPostExecute(result);
                        mTalkState.refresh();
                        mTalkActivity.getUI().refresh();
                        mTalkActivity.getUI().initializeInputField(null);
                    }
                }.execute();
            }
            break;
        default:
            break;
        }
        // Runs after every case, so the menu is closed even when the picked action only starts
        // another screen or does nothing.
        mTalkActivity.hideContextMenu();
    }

    /**
     * Builds three parallel lists of title, id and icon for the side menu, based on room type and
     * the other user's relationship, then copies them into arrays for CustomContextMenuExt.show.
     * Nothing happens outside normal mode. In a 1:1 room whose user is missing from the user
     * manager no items are added, and show still receives empty arrays.
     */
    public void showCustomContextExt() {
        CustomContextMenuExt view = getCustomContextExtMenu();
        ArrayList<String> itemsTitle = new ArrayList<String>();
        ArrayList<Integer> itemsId = new ArrayList<Integer>();
        ArrayList<Integer> itemsIcon = new ArrayList<Integer>();

        // Shared insertion index: each add at menuId followed by menuId++ appends in order, so the
        // items appear in the order the branches add them.
        int menuId = 0;

        // 상세화면에서 들어온 경우에는 별도 처리하지 않는다.
        if (mTalkActivity.isNormalMode()) {
            if (mTalkState.isGroupTalk()) {
                // 그룹대화방
                if (mTalkState.isQuittedTalk()) {
                    // A group room the user has left gets the same reduced menu as special rooms,
                    // without the exit, history and settings items of an active group.
                    addSpecialChatContextMenu(itemsTitle, itemsId, itemsIcon);
                } else {
                    addGroupChatContextMenu(itemsTitle, itemsId, itemsIcon);
                }
            } else {
                if (mTalkState.isSpecialTalk()) {
                    addSpecialChatContextMenu(itemsTitle, itemsId, itemsIcon);
                } else {
                    // 상대방 친구관계에 따라 변동되는 메뉴항목이 있기 때문에 if문이 복잡해진다.
                    AirUser user = mSharedMember.userManager.getMyPeople(mTalkState.getGid());
                    // user가 null인 경우에는 메뉴가 출력되지 않도록 한다.
                    if (user != null) {
                        // 1. 1:1 채널 처리
                        if (user.getBuddyType() == 2) {
                            // A channel state of -1 leaves out the push toggle. Otherwise a muted
                            // channel gets 144, which turns notifications on, and any other
                            // channel gets 145, which turns them off.
                            if (mTalkState.getChannelActiveState() != -1) {
                                if (mTalkState.isMutedTalk()) {
                                    itemsTitle.add(menuId,
                                            mTalkActivity.getResources().getString(
                                                    R.string.menu_push_noti_on));
                                    itemsId.add(menuId, 144);
                                    itemsIcon.add(menuId,
                                            R.drawable.theme_option_menu_alarm_on_icon);
                                    menuId++;
                                } else {
                                    itemsTitle.add(menuId,
                                            mTalkActivity.getResources().getString(
                                                    R.string.menu_push_noti_off));
                                    itemsId.add(menuId, 145);
                                    itemsIcon.add(menuId,
                                            R.drawable.theme_option_menu_alarm_off_icon);
                                    menuId++;
                                }
                            }

                            // 1:1 채널인 경우 대화 삭제 및 대화방 삭제 메뉴항목이 출력된다.
                            if (mTalkActivity.getUI().getAdapter().getCount() > 0) {
                                // Deleting messages is offered only when the adapter holds at
                                // least one row, because an empty room has nothing to delete.
                                itemsTitle.add(menuId,
                                        mTalkActivity.getResources().getString(
                                                R.string.setting_talkroom_menu_delete_message));
                                itemsId.add(menuId, 140);
                                itemsIcon.add(menuId,
                                        R.drawable.theme_option_menu_remove_message_icon);
                                menuId++;
                            }

                            // Room deletion and theme change both need a stored topic row for this
                            // gid; without one, neither entry is added.
                            if(mSharedMember.topicDao.selectByGid(mTalkState.getGid()) != null){
	                            itemsTitle.add(menuId,
	                                    mTalkActivity.getResources().getString(
	                                            R.string.setting_talkroom_menu_delete_topic));
	                            itemsId.add(menuId, 43);
	                            itemsIcon.add(menuId, R.drawable.theme_option_menu_delete_icon);
	                            menuId++;
	                            
	                            itemsTitle.add(menuId,
	                                    mTalkActivity.getResources().getString(R.string.menu_change_theme));
	                            itemsId.add(menuId, 30);
	                            itemsIcon.add(menuId, R.drawable.theme_option_menu_set_background_icon);
	                            menuId++;
                            }
                            
                        } else if (user.isSpecialBuddy()) {
                            // 2. 관리자 채널인 경우
                            // 2.1 대화가 있다면 메시지 삭제 및 백업 메뉴 항목이 출력된다.
                            if (mTalkActivity.getUI().getAdapter().getCount() > 0) {
                                // Admin rooms with messages get both delete-messages (140) and
                                // backup (141). The delete-room entry that follows is added even
                                // when the room is empty.
                                itemsTitle.add(menuId,
                                        mTalkActivity.getResources().getString(
                                                R.string.setting_talkroom_menu_delete_message));
                                itemsId.add(menuId, 140);
                                itemsIcon.add(menuId,
                                        R.drawable.theme_option_menu_remove_message_icon);
                                menuId++;

                                itemsTitle.add(menuId,
                                        mTalkActivity.getResources().getString(
                                                R.string.setting_talkroom_menu_backup));
                                itemsId.add(menuId, 141);
                                itemsIcon.add(menuId,
                                        R.drawable.theme_option_menu_chatroom_backup_icon);
                                menuId++;
                            }

                            // 2.2 대화방 삭제 메뉴 항목이 출력된다.
                            itemsTitle.add(menuId,
                                    mTalkActivity.getResources().getString(
                                            R.string.setting_talkroom_menu_delete_topic));
                            itemsId.add(menuId, 43);
                            itemsIcon.add(menuId, R.drawable.theme_option_menu_delete_icon);
                            menuId++;

                        } else if (user.isWithdrawedUser()) {
                            // 3. 탈퇴사용자인 경우
                            menuId = addSpecialChatContextMenu(itemsTitle, itemsId, itemsIcon);
                            // 대화방 삭제 메뉴 항목이 출력된다.
                            itemsTitle.add(menuId,
                                    mTalkActivity.getResources().getString(
                                            R.string.setting_talkroom_menu_delete_topic));
                            // The index returned by addSpecialChatContextMenu is used here, so the
                            // delete-room entry lands after that helper's items instead of at
                            // position 0.
                            itemsId.add(menuId, 43);
                            itemsIcon.add(menuId, R.drawable.theme_option_menu_delete_icon);
                            menuId++;
                        } else if (user.isNotFriend()) {
                            // 4. 친구가 아닌 경우 수신거부 메뉴가 추가 된다.
                            if (!user.isBlocked()) {
                                // A non-friend gets block (71) while not blocked and unblock (72)
                                // once blocked; both use the same icon.
                                itemsTitle.add(menuId, mTalkActivity.getResources().getString(R.string.block_friend));
                                itemsId.add(menuId, 71);
                                itemsIcon.add(menuId, R.drawable.theme_option_menu_block_friend_icon);
                                menuId++;
                            } else {
                                itemsTitle.add(menuId, mTalkActivity.getResources().getString(R.string.unblock_friend));
                                itemsId.add(menuId, 72);
                                itemsIcon.add(menuId, R.drawable.theme_option_menu_block_friend_icon);
                                menuId++;
                            }

                            // Spam reporting (73) depends on the locale manager's
                            // domestic-function check, so it is absent in other locales.
                            if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
                                itemsTitle.add(menuId,
                                        mTalkActivity.getResources()
                                                .getString(R.string.button_report));
                                itemsId.add(menuId, 73);
                                itemsIcon.add(menuId,
                                        R.drawable.theme_option_menu_report_spam_icon);
                                menuId++;
                            }

                        } else {
                            // A regular friend gets the common menu; the index it returns is not
                            // needed because nothing is added after it.
                            addSingleChatContextMenu(itemsTitle, itemsId, itemsIcon);
                        }
                    }
                }
            }

            // 좌측 메뉴 항목 처리
            String[] itemsTitleString = new String[itemsTitle.size()];

            // Every add here and in the helpers touches all three lists together, so sizing all
            // three arrays by the title count keeps them aligned index for index.
            int[] itemsIdInt = new int[itemsTitle.size()];
            int[] itemsIconInt = new int[itemsTitle.size()];
            for (int i = 0; i < itemsTitle.size(); i++) {
                itemsTitleString[i] = itemsTitle.get(i);
                itemsIdInt[i] = itemsId.get(i);
                itemsIconInt[i] = itemsIcon.get(i);
            }

            // The view may be null when the layout has neither the stub nor the inflated menu; in
            // that case the built lists are dropped.
            if (view != null) {
                view.show(mTalkActivity.getApplicationContext(), itemsIdInt, itemsIconInt,
                        itemsTitleString);
            }
        }
    }

    /**
     * Does nothing until getCustomContextExtMenu has created the view, so hiding an unopened menu
     * is harmless.
     */
    public void hideCustomContextExt() {
        if (mCustomContextMenu != null) {
            mCustomContextMenu.hide();
        }
    }

    /**
     * The first call inflates the ViewStub. Inflating replaces the stub in the view hierarchy, so
     * a later lookup of the stub id fails and the fallback finds the inflated view by
     * R.id.contextMenuExt. The state is applied only when the view is first obtained.
     */
    public CustomContextMenuExt getCustomContextExtMenu() {
        if (mCustomContextMenu == null) {

            ViewStub viewStub = (ViewStub) mTalkActivity.findViewById(R.id.context_menu_stub);
            if (viewStub != null) {
                mCustomContextMenu = (CustomContextMenuExt) viewStub.inflate();
            } else {
                mCustomContextMenu = (CustomContextMenuExt) mTalkActivity.findViewById(R.id.contextMenuExt);
            }

            if (mCustomContextMenu != null) {
                mCustomContextMenu.applyState(mTalkState);
            }
        }
        return mCustomContextMenu;
    }

    /**
     * Deletes the room for the current gid in the background. On result 0 or 5 the screen finishes
     * and a broadcast asks topic lists to reload. Other results leave the screen open after the
     * superclass has handled them.
     */
    private void performDeleteTalkroom() {
        new DeleteTopicTask(mTalkActivity) {
            @Override
            protected void onPostExecute(Integer result) {
                // If the activity is already closing, the result is dropped, and this includes the
                // superclass's own handling.
                if(mTalkActivity.isFinishing()) {
                    return;
                }
                super.onPostExecute(result);
                switch (result) {
                case 0:
                case 5:
                    mTalkActivity.finish();
                    Intent intent = new Intent();
                    intent.setAction("net.daum.air.RELOAD_TOPIC_LISTVIEW");
                    mTalkActivity.sendBroadcast(intent);
                    break;
                default:
                    break;
                }
            }
        }.execute(mTalkState.getGid());
    }    
    
    /**
     * Builds the long-press action list for one message and opens CustomContextMenu with request
     * 100; the chosen id is handled in onLongClickActionResult. Ids index into
     * R.array.dialog_actions_on_normal_message, except 101, whose title is built from a sender
     * name. A seq of -1 gets resend and delete, a seq of -12345 or -45678 gets delete only, and
     * any other seq gets the filtered list.
     */
    public void showLongClickActionsOnTextMessage(AirMessage message) {
        Intent intent = new Intent();
        intent.setClass(mTalkActivity, CustomContextMenu.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("context_menu_title",
                mTalkActivity.getResources().getString(R.string.title_actions_on_message));
        intent.putExtra("MESSAGE", message);

        // Seq -1 marks a message that failed to send, so only resend (102) and delete (5) are
        // offered, titled from a separate string array.
        if (message.getSeq() == -1L) {
            // 보내기에 실패한 메시지
            intent.putExtra("context_menu_item_id", new int[] {
                102,
                5
            });
            intent.putExtra("context_menu_item_title", mTalkActivity
                    .getResources().getStringArray(R.array.dialog_actions_on_failed_message));
        } else if (message.getSeq() != -12345L && message.getSeq() != -45678L) {
            // 메시지 타입에 따라 다른 메뉴 목록이 나타나야 한다
            ArrayList<Integer> menuIdList = new ArrayList<Integer>();

            // For received sticker types 21 and 38, download (0) is offered when the sticker is
            // unknown locally or has no pack. If the metadata fails to parse as JSON the entry is
            // silently left out.
            if (!message.isSentMessage()) {
                switch (message.getAttachType()) {
                case 21:
                case 38:
                    try {
                        JSONObject object = new JSONObject(message.getAttachMetadata());
                        if (object != null) {
                            String stickerKey = JsonUtil.getString(object, "image");
                            AirSticker sticker = AirStickerDao.getInstance().selectByImage(
                                    stickerKey);

                            if (sticker == null || ValidationUtils.isEmpty(sticker.getPack())) {
                                menuIdList.add(0);
                            }
                        }
                    } catch (JSONException e) {
                    }
                    break;
                case 34: {
                    try {
                        JSONObject object = new JSONObject(message.getAttachMetadata());
                        if (object != null) {
                            String stickerKey = JsonUtil.getString(object, "image");
                            AirMySticker sticker = AirMyStickerDao.getInstance().selectByImage(
                                    stickerKey);

                            // 저장된 스티커 정보가 없으면 메시지로부터 만들어 저장하고 내려받는다
                            if (sticker == null) {
                                // Creating and saving a record here means later lookups, such as
                                // the forward and memo checks below, find this sticker too.
                                sticker = AirMySticker.fromAirMessage(message);
                                AirMyStickerDao.getInstance().insertOrReplace(sticker);
                                AirStickerDownloadManager.getInstance()
                                        .downloadSingleSticker(sticker);
                            }
                            // Download is offered only for a downloadable my-sticker that has no
                            // pack yet; a record built just above counts as well.
                            if (sticker.getDownloadable() == 1
                                    && ValidationUtils.isEmpty(sticker.getPack())) {
                                menuIdList.add(0);
                            }
                        }
                    } catch (JSONException e) {
                    }
                    break;
                }
                default:
                    break;
                }
            }

            // Forward-to-memo (2) is never offered in the room whose gid is the fixed one that
            // forwardMessageToMemo sends to. Types 30, 31, 32, 36 and 37 are excluded as well.
            if (!"PU_O8HXAvR38hQ0".equals(mTalkState.getGid())) {
                switch (message.getAttachType()) {
                case 30:
                case 31:
                case 32:
                case 36:
                case 37:
                    break;
                default: {
                    // Media and server-deleted text get the memo entry unless their media was
                    // deleted on the server; in that case there is nothing left to forward.
                    if (message.isMediaMessage() || message.isServerDeletedTextMessage()) {
                        // 서버에서 삭제된 미디어 메시지는 복사하기 불가능
                        if (!message.isServerMediaDeletedMessage()) {
                            menuIdList.add(2);
                        }
                    } else if (message.getAttachType() == 34) {
                        // A my-sticker can go to the memo room only when its stored record is
                        // downloadable; a missing record or unparsable metadata leaves the entry
                        // out.
                        try {
                            JSONObject object = new JSONObject(message.getAttachMetadata());
                            if (object != null) {
                                String stickerKey = JsonUtil.getString(object, "image");
                                AirMySticker sticker = AirMyStickerDao.getInstance().selectByImage(
                                        stickerKey);

                                if (sticker != null && sticker.getDownloadable() == 1) {
                                    menuIdList.add(2);
                                }
                            }
                        } catch (JSONException e) {
                        }
                    } else {
                        menuIdList.add(2);
                    }
                }
                    break;
                }
            }

            // Copy (1) is offered only for the listed types, which are the ones whose content
            // copyMessage can put on the clipboard as text.
            switch (message.getAttachType()) {
            case 0:
            case 25:
            case 26:
            case 30:
            case 33:
            case 37:
                menuIdList.add(1);
                break;
            default:
                break;
            }

            // Forward to another room (3). The listed media types skip it when the room needs
            // media protection and otherwise fall through to the default checks. 27, 31, 32 and 36
            // never get it, and 30 and 37 always do.
            switch (message.getAttachType()) {
            case AirMessage.ATTACH_TYPE_IMAGE:
            case AirMessage.ATTACH_TYPE_VIDEO:
            case AirMessage.ATTACH_TYPE_AUDIO:
            case AirMessage.ATTACH_TYPE_LOCATION:
            case AirMessage.ATTACH_TYPE_PC:
            case AirMessage.ATTACH_TYPE_PC_IMAGE:
            case AirMessage.ATTACH_TYPE_VCARD:
            case AirMessage.ATTACH_TYPE_LOCKED_IMAGE:
            case AirMessage.ATTACH_TYPE_LOCKED_VIDEO:
            case AirMessage.ATTACH_TYPE_LOCKED_AUDIO:
                
                if (mTalkState.isMediaProtectionNeeded()) {
                    break;
                }
                // need to fall through
            default:
                if (message.isMediaMessage() || message.isServerDeletedTextMessage()) {
                    // 서버에서 삭제된 미디어 메시지는 다른 톡으로 전달 불가능
                    if (!message.isServerMediaDeletedMessage()) {
                        menuIdList.add(3);
                    }
                } else if (message.getAttachType() == 34) {
                    try {
                        JSONObject object = new JSONObject(message.getAttachMetadata());
                        if (object != null) {
                            String stickerKey = JsonUtil.getString(object, "image");
                            AirMySticker sticker = AirMyStickerDao.getInstance().selectByImage(
                                    stickerKey);

                            if (sticker != null && sticker.getDownloadable() == 1) {
                                menuIdList.add(3);
                            }
                        }
                    } catch (JSONException e) {
                    }
                } else {
                    menuIdList.add(3);
                }
                break;
            case 27:
            case 31:
            case 32:
            case 36:
                break;
            case 30:
            case 37:
                menuIdList.add(3);
                break;
            }

            // For the listed text-like types, own messages in an active group room also get
            // register-as-notice (8) before id 4, which every message of these types gets.
            switch (message.getAttachType()) {
            case 0:
            case 25:
            case 26:
            case 33:
                if (mTalkState.isGroupTalk() && !mTalkState.isQuittedTalk() && message.isSentMessage())
                {
                    menuIdList.add(8);
                }
                menuIdList.add(4);
                break;
            default:
                break;
            }

            // Delete (5) is added to every message that reaches this list, so the menu is never
            // empty.
            menuIdList.add(5);

            // Share (10) is offered only for types that performShareMessage can turn into a send
            // intent.
            switch (message.getAttachType()) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 5:
            case 6:
            case 7:
            case 22:
            case 30:
            case 33:
            case 37:
                menuIdList.add(10);
                break;
            default:
                break;
            }

            // Save (11) covers the media and file types that can be written to the gallery from a
            // local or downloaded file.
            switch (message.getAttachType()) {
            case 1:
            case 2:
            case 3:
            case 6:
            case 7:
                menuIdList.add(11);
                break;
            default:
                break;
            }

            // Id 12 is limited to PC-file messages (type 6) whose category is 67108864, the same
            // category that performLaunchPcFileApp opens in the in-app audio player.
            if (message.getAttachType() == 6
                    && message.getPcFileCategory() == 67108864) {
                menuIdList.add(12);
            }

            // Show-only-sender (101) applies only in normal mode and in non-channel rooms. A
            // received message needs its sender in the user manager, and that sender's name
            // becomes the title. An own message is excluded in the fixed-gid room and uses the
            // name stored in preferences.
            AirUser choiceUser = null;
            if (mTalkActivity.isNormalMode() && !ValidationUtils.isChannelTalk(mTalkState.getGid())) {
                if (!message.isSentMessage()) {
                    choiceUser = mSharedMember.userManager.getMyPeople(message.getSenderPkKey());
                    if (choiceUser != null) {
                        menuIdList.add(101);
                    }
                } else {
                    if (!"PU_O8HXAvR38hQ0".equals(mTalkState.getGid())) {
                        menuIdList.add(101);
                    }
                }
            }

            String[] menuTitleList = mTalkActivity.getResources().getStringArray(
                    R.array.dialog_actions_on_normal_message);
            String[] menuTitles = new String[menuIdList.size()];
            int[] menuIds = new int[menuIdList.size()];
            for (int i = 0; i < menuIdList.size(); i++) {
                menuIds[i] = menuIdList.get(i);
                // Every id except 101 takes its title from the array position equal to the id, so
                // the id values double as array indexes and must stay in range of that array.
                if (menuIds[i] != 101) {
                    menuTitles[i] = menuTitleList[menuIds[i]];
                } else {
                    String name = null;
                    if (choiceUser != null) {
                        name = choiceUser.getName();
                    } else {
                        name = mSharedMember.preferenceManager.getName();
                    }
                    // Names longer than 10 characters are cut to 8 characters plus two dots; a
                    // 12-character name becomes its first 8 characters followed by "..", 10
                    // characters in total.
                    if (name.length() > 10) {
                        name = name.subSequence(0, 8) + "..";
                    }

                    menuTitles[i] = mTalkActivity.getString(
                            R.string.talk_dialog_actions_show_only_selected_sender, name);
                }
            }

            intent.putExtra("context_menu_item_id", menuIds);
            intent.putExtra("context_menu_item_title", menuTitles);
        } else {
            // The reserved seqs -12345 and -45678 get only a delete entry, titled from a single
            // string.
            intent.putExtra("context_menu_item_id", new int[] {
                5
            });
            intent.putExtra("context_menu_item_title", new String[] {
                mTalkActivity.getResources().getString(R.string.talk_dialog_actions_delete_msg)
            });
        }

        // Request 100 sends the result to onLongClickActionResult, which reads the selected id and
        // the MESSAGE extra put on this intent.
        mTalkActivity.startActivityForResult(intent, 100);
    }

    /**
     * Acts only when the message has a local URI. It checks that the file behind the local path
     * exists, then opens PreviewVcardActivity in mode 2; the result comes back as request 4117,
     * whose OK branch passes the returned MESSAGE to sendMedia.
     */
    public void saveVcard(AirMessage message) {
        if (!ValidationUtils.isEmpty(message.getAttachLocalUri())) {

            File file = new File(message.getAttachLocalPath());
            if (!file.exists()) {
                AirToastManager.showToastMessageCustom(R.string.error_message_file_does_not_exist,
                        Toast.LENGTH_SHORT);
            } else {
                Intent intent = new Intent(mTalkActivity, PreviewVcardActivity.class);
                intent.setData(Uri.fromFile(file));
                intent.putExtra("PREVIEW_VCARD_TYPE", 2);
                mTalkActivity.startActivityForResult(intent, 4117);
            }
        }
    }

    /**
     * 메모봇, 관리자채널 좌측메뉴 항목을 처리한다.
     * 
     * @return 다음 메뉴 항목의 위치
     */
    private int addSpecialChatContextMenu(ArrayList<String> itemsTitle,
            ArrayList<Integer> itemsId, ArrayList<Integer> itemsIcon) {
        int menuId = 0;
        
        // 1. 관리자 채널인 경우
        if (mTalkState.isMyPeoplePromoTalk()) {
            // 관리자 채널인 경우 관리자 새소식 구독 설정, 차단 설정
            AirBlock block = mSharedMember.blockDao.select(mTalkState.getGid());

            // A block row for the promo gid means the news subscription is off, so 146 offers to
            // turn it back on; with no row, 147 offers to turn it off.
            if (block != null) {
                // 차단상태라면
                itemsTitle.add(menuId,
                        mTalkActivity.getResources().getString(R.string.menu_turn_on_admin_news));
                itemsId.add(menuId, 146);
                itemsIcon.add(menuId, R.drawable.theme_option_menu_read_icon);
                menuId++;
            } else {
                itemsTitle.add(menuId,
                        mTalkActivity.getResources().getString(R.string.menu_turn_off_admin_news));
                itemsId.add(menuId, 147);
                itemsIcon.add(menuId, R.drawable.theme_option_menu_noread_icon);
                menuId++;
            }
        } else if (mTalkState.isMyPeopleAdminTalk()) {
            // The admin room uses the same push toggle ids as regular rooms: 34 while muted and 35
            // otherwise.
            if (mTalkState.isMutedTalk()) {
                itemsTitle.add(menuId,
                        mTalkActivity.getResources().getString(R.string.menu_turn_on_push_notification));
                itemsId.add(menuId, 34);
                itemsIcon.add(menuId, R.drawable.theme_option_menu_alarm_on_icon);
                menuId++;
            } else {
                itemsTitle.add(menuId,
                        mTalkActivity.getResources().getString(R.string.menu_turn_off_push_notification));
                itemsId.add(menuId, 35);
                itemsIcon.add(menuId, R.drawable.theme_option_menu_alarm_off_icon);
                menuId++;
            }
        }

        // 공통적으로 대화가 있다면 메시지 삭제 및 백업 메뉴 항목이 출력된다.
        if (mTalkActivity.getUI().getAdapter().getCount() > 0) {
            // Delete (140) and backup (141) are added together, and only when the adapter has
            // rows.
            itemsTitle.add(menuId,
                    mTalkActivity.getResources().getString(R.string.setting_talkroom_menu_delete_message));
            itemsId.add(menuId, 140);
            itemsIcon.add(menuId, R.drawable.theme_option_menu_remove_message_icon);
            menuId++;
            
            itemsTitle.add(menuId,
                    mTalkActivity.getResources().getString(R.string.setting_talkroom_menu_backup));
            itemsId.add(menuId, 141);
            itemsIcon.add(menuId, R.drawable.theme_option_menu_chatroom_backup_icon);
            menuId++;
        }
        
        // 대화방 정보가 있을 때만 테마 변경 메뉴가 출력된다.
        if(mSharedMember.topicDao.selectByGid(mTalkState.getGid()) != null){
            
            // The theme entry needs a stored topic row; rooms without one end the menu after the
            // previous items.
            itemsTitle.add(menuId,
                    mTalkActivity.getResources().getString(R.string.menu_change_theme));
            itemsId.add(menuId, 30);
            itemsIcon.add(menuId, R.drawable.theme_option_menu_set_background_icon);
            menuId++;
        }
        // Returning the next free index lets callers append further items after these, as the
        // withdrawn-user branch does with delete-room.
        return menuId;
    }

    /**
     * The common items come first and exit (32) goes at the index they return. menuId is not
     * advanced afterwards because nothing else is added.
     */
    private void addGroupChatContextMenu(ArrayList<String> itemsTitle,
            ArrayList<Integer> itemsId, ArrayList<Integer> itemsIcon) {
        int menuId = addCommonChatContextMenu(itemsTitle, itemsId, itemsIcon);
        itemsTitle.add(menuId, mTalkActivity.getResources().getString(R.string.menu_exit));
        itemsId.add(menuId, 32);
        itemsIcon.add(menuId, R.drawable.theme_option_menu_chatroom_exit_icon);        
    }

    /**
     * Returns the next free index. Withdrawn or blocked rooms skip the notification, backup and
     * history items; the settings entry only needs a stored topic row.
     */
    private int addCommonChatContextMenu(ArrayList<String> itemsTitle,
            ArrayList<Integer> itemsId, ArrayList<Integer> itemsIcon) {
        int menuId = 0;

        // 대화방이 탈퇴/차단 톡 상태가 아니어야 알림, 백업, 모아보기 메뉴 항목을 보여준다
        if (!mTalkState.isWithdrawedTalk() && !mTalkState.isBlockedTalk()) {
            if (mTalkState.isMutedTalk()) {
                itemsTitle.add(menuId,
                        mTalkActivity.getResources().getString(R.string.menu_turn_on_push_notification));
                itemsId.add(menuId, 34);
                itemsIcon.add(menuId, R.drawable.theme_option_menu_alarm_on_icon);
                menuId++;
            } else {
                itemsTitle.add(menuId,
                        mTalkActivity.getResources().getString(R.string.menu_turn_off_push_notification));
                itemsId.add(menuId, 35);
                itemsIcon.add(menuId, R.drawable.theme_option_menu_alarm_off_icon);
                menuId++;
            }

            // Backup (141) needs at least one message in the adapter. History (37) is added
            // regardless of message count.
            if (mTalkActivity.getUI().getAdapter().getCount() > 0) {
                itemsTitle.add(menuId,
                        mTalkActivity.getResources().getString(R.string.setting_talkroom_menu_backup));
                itemsId.add(menuId, 141);
                itemsIcon.add(menuId, R.drawable.theme_option_menu_chatroom_backup_icon);
                menuId++;
            }

            itemsTitle.add(menuId, mTalkActivity.getResources().getString(R.string.settings_menu_section_history));
            itemsId.add(menuId, 37);
            itemsIcon.add(menuId, R.drawable.theme_option_menu_chatroom_more_collect_icon);
            menuId++;
        }

        // 대화방 정보(topic)가 있을 때만
        AirTopic topic = mSharedMember.topicDao.selectByGid(mTalkState.getGid());
        // Room settings (33) open TalkroomSettingsActivity, which needs the stored topic, so the
        // entry is added only when one exists for the gid.
        if (topic != null) {
            itemsTitle.add(menuId,
                    mTalkActivity.getResources().getString(R.string.setting_talkroom_menu_title));
            itemsId.add(menuId, 33);
            itemsIcon.add(menuId, R.drawable.theme_option_menu_chatroom_setting_icon);
            menuId++;
        }

        return menuId;
    }

    /**
     * 1:1 rooms with a regular friend use exactly the common items, with no exit entry; the
     * returned index is discarded.
     */
    private void addSingleChatContextMenu(ArrayList<String> itemsTitle,
            ArrayList<Integer> itemsId, ArrayList<Integer> itemsIcon) {
        addCommonChatContextMenu(itemsTitle, itemsId, itemsIcon);
    }

    public void setTransparentBackground(boolean isOn) {
        mTalkActivity.getUI().setTransparentBackground(isOn);
    }

    /**
     * Passes the room gid and group key so TalkScreenSettingActivity knows which room's theme it
     * edits.
     */
    public void performChangeThemeMenuClickAction() {
        Intent intent = new Intent();
        intent.setClass(mTalkActivity, TalkScreenSettingActivity.class);
        intent.putExtra("INVOKE_FROM_CHAT_ACTIVITY", true);
        intent.putExtra("gid", mTalkState.getGid());
        intent.putExtra("gpn", mTalkState.getGpkKey());
        mTalkActivity.startActivity(intent);
    }

    /**
     * With 100 or more members a toast reports the limit, using 99 as its format argument, and
     * nothing is invited. Without a group key the members and topic are fetched first, and
     * GetGroupMembersTask opens the picker after a successful fetch. Otherwise the picker opens at
     * once.
     */
    public void performInviteFriendsMenuClickAction() {
        // 100명 이상인 경우 경고를 보여주면서 초대 작업을 하지 않는다
        if (mTalkState.getTalkMemberCount() >= 100) {
            AirToastManager.showToastMessageCustom(mTalkActivity.getString(
                    R.string.error_toast_selected_user_over, 99), Toast.LENGTH_SHORT);
        } else if (ValidationUtils.isEmpty(mTalkState.getGpkKey())) {
            performGetGroupMembersTask(true);
        } else {
            invokePickRecipientsActivity();
        }
    }

    public void performGetGroupMembersTask(boolean isForInvite) {
        new GetGroupMembersTask(isForInvite).execute();
    }

    /**
     * isRemoveTopic comes from the exit popup's checkbox, read in onActivityResult for request 8.
     */
    public void performExitMenuClickAction(boolean isRemoveTopic) {
        new WasExitGroupTask(mTalkActivity, mTalkState.getGid(), true, isRemoveTopic).execute();
    }

    public void performEditMenuClickAction() {
        mTalkActivity.toggleDeleteMode();
    }

    /**
     * The result returns to the activity passed in, which need not be mTalkActivity; the request
     * code lets that activity route OK and the CHECKED_OPTION_SELECTED extra back here.
     */
    public void invokeExitAlert(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MessagePopup.class);
        intent.putExtra("message_popup_message",
                activity.getString(R.string.alert_exit));
        intent.putExtra("message_popup_buttontype", 2);
        
        intent.putExtra("message_popup_checked_option_title", activity.getString(R.string.exit_with_remove_talkroom));
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Two-button confirmation; when sent with request 14 from selectContextMenu, an OK result runs
     * performDeleteTalkroom.
     */
    public void invokeDeleteTalkroomAlert(Activity activity, int requestCode) {
        Intent intent = new Intent(activity, MessagePopup.class);
        intent.putExtra("message_popup_message",
                activity.getString(R.string.setting_system_message_delete_talkroom));
        intent.putExtra("message_popup_buttontype", 2);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Button type 3 with a re-show checkbox: result OK invites once, and result 8 also turns the
     * confirmation preference off before inviting (request 9).
     */
    private void showInviteAlert() {
        Intent intent = new Intent(mTalkActivity, MessagePopup.class);
        intent.putExtra("message_popup_title",
                mTalkActivity.getString(R.string.menu_invite_friends));
        intent.putExtra("message_popup_message",
                mTalkActivity.getString(R.string.alert_invite_friends));
        intent.putExtra("message_popup_buttontype", 3);
        intent.putExtra("message_popup_reshow_check", true);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        mTalkActivity.startActivityForResult(intent, 9);
    }

    /**
     * The pick type is 4 for group rooms and 3 for 1:1 rooms. The picker starts without a result,
     * so nothing comes back here once recipients are chosen.
     */
    public void invokePickRecipientsActivity() {
        Intent intent = new Intent();
        intent.setClass(mTalkActivity.getApplicationContext(), PickRecipientsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GID", mTalkState.getGid());
        intent.putExtra("GPKKEY", mTalkState.getGpkKey());
        intent.putExtra("title", mTalkActivity.getString(R.string.menu_invite_friends));

        if (mTalkState.isGroupTalk()) {
            intent.putExtra("pick_recipients_type", 4);
        } else {
            intent.putExtra("pick_recipients_type", 3);
        }

        mTalkActivity.startActivity(intent);
    }

    /**
     * Routes every result by the request code used when the screen was started, either here or by
     * the activity. Each case checks its own result code and extras, and codes with no case are
     * ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 8:
            if (resultCode == Activity.RESULT_OK) {
            	boolean removeTopic = false;
            	// Without result data the checkbox counts as unchecked, so the room's topic is
            	// kept on exit.
            	if (data != null) {
            		removeTopic = data.getBooleanExtra("CHECKED_OPTION_SELECTED", false);
            	}
            	performExitMenuClickAction(removeTopic);
            }
            break;
        case 9:
            if (resultCode == Activity.RESULT_OK) {
                performInviteFriendsMenuClickAction();
            } else if (resultCode == 8) {

                // 초대 확인 알림 끄기
                mSharedMember.preferenceManager.setInviteConfirm(false);
                performInviteFriendsMenuClickAction();
            }
            break;
        case 11: {
            // Request 11 is the one performMediaForward passes to the forward picker through
            // invokeActivityToForwardMedia; a completed forward closes this screen.
            if (resultCode == Activity.RESULT_OK) {
                mTalkActivity.finish();
            }
            break;
        }
        case 14: {
            if (resultCode == Activity.RESULT_OK) {
                performDeleteTalkroom();
            }
            break;
        }
        case 15: {
            // Result 14 carrying a MESSAGE extra runs WasFileViewerTask again for that message,
            // with its flag set to true.
            if (resultCode == 14 && data != null) {
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                if (message != null) {
                    WasFileViewerTask task = new WasFileViewerTask(mTalkActivity, message, true);
                    task.execute();
                }
            }
            break;
        }
        case 16: {
            if (resultCode == 14) {
                mTalkActivity.showMessage(R.string.error_title_file_could_not_create,
                        R.string.error_message_document_converting_fail);
            }
            break;
        }
        // Request 30 comes from the chooser in performSelectPcFileAppLaunch; the chosen index and
        // the message decide between the in-app viewer and an external app.
        case 30: {
            if (resultCode != Activity.RESULT_OK) {
                break;
            }
            int seletedId = data.getIntExtra("context_menu_selected_id", 0);
            AirMessage message = (AirMessage) data.getParcelableExtra("message");
            performLaunchPcFileApp(seletedId, message);
            break;
        }
        // Request 51 comes from performSelectFreeCall. 54 and 55 start the two voice-over-IP call
        // kinds, and any other id, including the default 0 when the extra is missing, takes the
        // phone-call path, which needs a phone number on the user.
        case 51: {
            int seletedId = data.getIntExtra("context_menu_selected_id", 0);

            if (seletedId == 54) {
                ActionStatManager.getInstance().increaseActionCnt(11015);
                AirVoipCallManager.requestCall(mTalkState.getGid(), null, 2);
            } else if (seletedId == 55) {
                ActionStatManager.getInstance().increaseActionCnt(11028);
                AirVoipCallManager.requestCall(mTalkState.getGid(), null, 3);
            } else {
                String mobileMumber = null;
                AirUser user = AirUserManager.getInstance().getMyPeople(mTalkState.getGid());
                if (user != null) {
                    mobileMumber = user.getPn();
                }
                if (!ValidationUtils.isEmpty(mobileMumber)) {
                    // While the warning preference is on, a confirmation popup goes first with
                    // request 57; otherwise the call starts at once.
                    if (mSharedMember.preferenceManager.getShowsAlertWindowFor3GCall()) {
                        Intent intent = new Intent(mTalkActivity, MessagePopup.class);
                        intent.putExtra("message_popup_title", mTalkActivity
                                .getResources().getString(R.string.phone_call));
                        intent.putExtra("message_popup_message", mTalkActivity
                                .getResources().getString(R.string.phone_call_confirm_text));
                        intent.putExtra("message_popup_reshow_check", true);
                        intent.putExtra("message_popup_buttontype", 3);
                        mTalkActivity.startActivityForResult(intent, 57);
                    } else {
                        callOver3G(mobileMumber);
                    }
                }
            }
            break;
        }
        case 57: {

            // Request 57 continues on OK, or on 8, the do-not-show-again answer; any other result
            // cancels the call.
            if (resultCode != Activity.RESULT_OK && resultCode != 8) {
                break;
            }

            // '다시 보지 않기'를 체크하였을 경우
            if (resultCode == 8) {
                // Clearing the preference means the next phone call from request 51 skips the
                // popup.
                mSharedMember.preferenceManager.setShowsAlertWindowFor3GCall(false);
            }

            String phoneNumber = AirUserManager.getInstance().getMyPeople(mTalkState.getGid())
                    .getPn();

            callOver3G(phoneNumber);
            break;
        }
        case 100:
            if (data != null) {
                onLongClickActionResult(resultCode, data);
            }
            break;
        case 302: {
            if (resultCode == Activity.RESULT_OK) {
                new WasBlockFriendTask(mTalkActivity, mTalkState.getGid(), true, true).execute();
            }
            break;
        }            
        case 307: {
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("message");
                performRegistGroupNotice(message);
            }
            break;
        }
        // Starts an Intent nested in the result, using the request code stored beside it. With the
        // default of -1 no result is delivered, as a negative request code in
        // startActivityForResult means.
        case 403: {
            if (data != null && resultCode == Activity.RESULT_OK) {
                Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
                if (intent != null) {
                    mTalkActivity.startActivityForResult(intent, data.getIntExtra("REQUEST_CODE", -1));
                }
            }
            break;
        }
        case 410:
            if (resultCode == Activity.RESULT_OK) {
                onBotHelperAction(data);
            }
            break;
        // Request 502 is the file picker. The content URI is turned into a file path, then a MIME
        // type is found from the result's type, from the content resolver, or from the file
        // extension, in that order. A file whose extension disagrees with the MIME type is renamed
        // before it is sent.
        case 502: {
            if (resultCode == Activity.RESULT_OK) {
                Uri fileUri = data.getData();
                String filePath = FileUtils.convertImageContentUriToFilePath(mTalkActivity,
                        fileUri, FileUtils.generateAudioFilePath());

                if (!ValidationUtils.isEmpty(filePath)) {
                    String mimeType = data.getType();

                    String cR_mimeType = mTalkActivity.getContentResolver().getType(fileUri);

                    if (ValidationUtils.isEmpty(mimeType)
                            && ValidationUtils.isEmpty(cR_mimeType)) {
                        // The extension is the text after the last dot, lowercased: "/x/Song.MP3"
                        // gives "mp3", which is looked up in MimeTypeMap. A path with no dot uses
                        // the whole path as the extension.
                        String ext = filePath.substring(filePath.lastIndexOf('.') + 1);
                        if (!ValidationUtils.isEmpty(ext)) {
                            ext = ext.toLowerCase();
                            MimeTypeMap mime = MimeTypeMap.getSingleton();
                            mimeType = mime.getMimeTypeFromExtension(ext);
                        }
                    } else {
                        // The intent's own type wins over the content resolver's; the resolver's
                        // type fills in only when the intent gave none.
                        if (mimeType == null) {
                            mimeType = cR_mimeType;
                        }

                        MimeTypeMap mime = MimeTypeMap.getSingleton();
                        String mime_ext = mime.getExtensionFromMimeType(mimeType);

                        String ext = filePath.substring(filePath.lastIndexOf('.') + 1);

                        // 확장자가 MIME 타입과 다르면 파일 이름을 MIME 타입의 확장자로 바꾼다
                        if (mime_ext != null && !mime_ext.equalsIgnoreCase(ext)) {
                            // Example: path "/d/file.bin" with MIME image/png gives the extension
                            // "png", which differs from "bin", so the file is renamed to
                            // "/d/file.png". A path with no dot simply gets ".png" appended.
                            int dotIndex = filePath.lastIndexOf('.');
                            String newFilePathName = (dotIndex < 0 ? filePath : filePath
                                    .substring(0, dotIndex))
                                    + "." + mime_ext;

                            File original_file = new File(filePath);
                            File new_file = new File(newFilePathName);

                            original_file.renameTo(new_file);
                            filePath = newFilePathName;
                        }
                    }

                    if (!ValidationUtils.isEmpty(filePath)) {
                        File requestFile = new File(filePath);

                        // Files of 209715200 bytes or more are refused with a toast, and break
                        // leaves the request-502 case without sending.
                        if (requestFile != null && requestFile.length() >= 209715200L) {
                            AirToastManager.showToastMessageCustom(
                                    R.string.error_message_file_size_exceeded, Toast.LENGTH_LONG);
                            break;
                        }

                        AirMessage message;
                        TalkState talkState = mTalkActivity.getState();

                        // The name is the text after the last slash, URL-decoded; if decoding
                        // fails, the raw segment is kept and the message is still sent.
                        String filename = filePath.substring(filePath.lastIndexOf("/") + 1, filePath
                                .length());
                        try {
                            filename = URLDecoder.decode(filename, "UTF-8");
                        } catch (UnsupportedEncodingException e1) {
                            e1.printStackTrace();
                        } catch (IllegalArgumentException e1) {
                            e1.printStackTrace();
                        }

                        // Image MIME types are sent as attach type 1, flagged to use the original
                        // file. Anything else, including an unknown MIME, is sent as type 6 with
                        // placeholder text as its content.
                        if (!ValidationUtils.isEmpty(mimeType) && mimeType.startsWith("image/")) {
                            message = AirMessage.buildMediaMessageForSend(talkState.getOwnerPkKey(),
                                    talkState.getGid(), Uri.fromFile(requestFile).toString(),
                                    1, AirPreferenceManager.getInstance()
                                            .getClientSequence(), filename);
                            if (message != null) {
                                message.setImageOriginFileUse(true);
                            }
                        } else {
                            message = AirMessage.buildMediaMessageForSend(talkState.getOwnerPkKey(),
                                    talkState.getGid(), Uri.fromFile(requestFile).toString(),
                                    6, AirPreferenceManager.getInstance()
                                            .getClientSequence(), filename);
                            message.setContent(mTalkActivity.getResources().getString(
                                    R.string.message_view_pc_only));
                        }
                        sendMedia(message);
                    }
                }
            }
            break;
        }
        // Request 604 comes from the big-file prompt in performSelectPcFileAppLaunch. The download
        // has no listener, so when it finishes the app chooser opens again.
        case 604: {
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("message");
                TalkActionPcFileDownloadTask.invokeDownloadTask(mTalkActivity, message);
            }
            break;
        }
        // Request 605 comes from the save action on a file not stored locally; after the download
        // the file is saved to the gallery.
        case 605: {
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("message");
                TalkActionPcFileDownloadTask.invokeDownloadTask(mTalkActivity, message,
                        new WasPcFileDownloadTask.IWasPcFileDownloadTaskCompleteListener() {
                            @Override
                            public void downloadComplete(AirMessage message) {
                                new SaveMediaToGalleryTask(mTalkActivity, message
                                        .getAttachLocalPath(), message, false).execute();
                            }
                        });
            }
            break;
        }
        case 1001: {

            if (resultCode != Activity.RESULT_OK) {
                break;
            }

            // Id 0 is the default picker entry and any other id, including -1 for a missing extra,
            // uses the generic picker.
            int seletedId = data.getIntExtra("context_menu_selected_id", -1);
            if (seletedId == 0) {
                selectFileDefaultPicker();
            } else {
                selectFileMorePicker();
            }

            break;
        }
        case 1512: {
            int seletedId;
            // Result data is missing when the backup menu is cancelled; -1 then matches neither
            // choice and nothing happens.
            if (data != null) {
                seletedId = data.getIntExtra("context_menu_selected_id", 0);
            } else {
                seletedId = -1;
            }

            if (seletedId == 0) {
                // File backup writes to external storage, so it runs only when storage is usable
                // and shows an error otherwise.
                if (ValidationUtils.canUseSdcard()) {
                    new SaveAllMessageBackUpTask(mTalkActivity, mTalkState, true).execute();
                } else {
                    mTalkActivity.showMessage(R.string.error_title_sdcard_is_not_mounted,
                            R.string.error_message_sdcard_is_not_mounted);
                }
            } else if (seletedId == 1) {
                // Domestic locales with a linked account run the email backup directly; without an
                // account a popup opens with request 803. Other locales hand the edit panel a fake
                // OK result for 803 carrying the same flag, after leaving delete mode.
                if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {                    
                    if (AirAccountManager.getInstance().existDaumId()) {
                        TalkEditCommandPanel.performEmailBackup(mTalkState.getTalkActivity(), mTalkState, null, true, false);                        
                    }
                    else {
                        Intent intent = new Intent(mTalkActivity, EmailBackupWithoutDaumIdPopup.class);
                        intent.putExtra("flag", true);
                        mTalkActivity.startActivityForResult(intent, 803);
                    }
                }
                else {
                    Intent intent = new Intent();
                    intent.putExtra("flag", true);
                    
                    TalkEditCommandPanel panel = mTalkActivity.getUI().getTalkEditCommandPanel();
                    if (panel != null) {
                        panel.toggleDeleteMode(false);
                        panel.onActivityResult(803, Activity.RESULT_OK, intent);
                    }
                }
            }
            break;
        }
        case 4097:
        case 4098:
        case 4100:
        case 4101: {
            if (resultCode == Activity.RESULT_OK) {
                // The media screens return either a list of messages or a single MESSAGE; a list
                // is sent in order and only its last item animates.
                ArrayList<AirMessage> multipleMessages = data
                        .getParcelableArrayListExtra("MULTIPLE_MESSAGES");
                if (multipleMessages != null) {
                    sendMediaList(multipleMessages);
                } else {
                    AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                    sendMedia(message);
                }
            }
            break;
        }
        case 4103: {
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                sendMedia(message);
            }
            break;
        }
        // Location messages go through sendMessage rather than sendMedia, since no media upload is
        // involved.
        case 4104:
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                sendMessage(message);
            }
            break;
        case 4113:
            // Result 11 carries a CHARCON_OBJECT whose content is appended to the input field.
            if (resultCode == 11) {
                performCharconClickAction((AirCharcon) data.getParcelableExtra("CHARCON_OBJECT"));
            }
            break;
        // Request 4115 is the vcard menu from performSendVcardButtonClickAction. 0 opens the
        // preview in mode 0 for the room, and 1 opens the system contact picker, whose answer
        // arrives as request 4116.
        case 4115: {
            if (resultCode == Activity.RESULT_OK) {
                int seletedId = data.getIntExtra("context_menu_selected_id", -1);
                switch (seletedId) {
                case 0: {
                    Intent intent = new Intent(mTalkActivity, PreviewVcardActivity.class);
                    intent.putExtra("PREVIEW_VCARD_TYPE", seletedId);
                    intent.putExtra("gid", mTalkState.getGid());
                    mTalkActivity.startActivityForResult(intent, 4117);
                    break;
                }
                case 1: {
                    try {
                        Intent intent = new Intent(Intent.ACTION_PICK);
                        intent.setData(ContactsContract.Contacts.CONTENT_URI);
                        mTalkActivity.startActivityForResult(intent, 4116);
                    } catch (ActivityNotFoundException e) {
                        AirToastManager.showToastMessageCustom(
                                R.string.error_toast_not_exist_pick_contacts, Toast.LENGTH_SHORT);
                    }
                    break;
                }
                default:
                    break;
                }
            }
            break;
        }
        // The picked contact URI is passed to the preview in mode 1; an OK result from the preview
        // arrives as 4117 and is sent as media.
        case 4116: {
            if (resultCode == Activity.RESULT_OK) {
                Intent previewIntent = new Intent(mTalkActivity, PreviewVcardActivity.class);
                previewIntent.setData(data.getData());
                previewIntent.putExtra("PREVIEW_VCARD_TYPE", 1);
                previewIntent.putExtra("gid", mTalkState.getGid());
                mTalkActivity.startActivityForResult(previewIntent, 4117);
            }
            break;
        }
        case 4117: {
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                sendMedia(message);
            }
            break;
        }
        case 4118:
        case 4119: {
            if (resultCode == Activity.RESULT_OK) {
                // The attach popup's tab 2 is refreshed whenever either request returns OK.
                mTalkActivity.getUI().refreshContentAttachPopup(2);
            }
            break;
        }
        case 4352: {
            if (resultCode == Activity.RESULT_OK) {
                int showTime = data.getIntExtra("SECRET_SHOW_TIME", AirSecretMessage.TIME_DEFAULT_SEC);
                String message = data.getStringExtra("SECRET_SHOW_MESSAGE");

                TalkState talkState = mTalkActivity.getState();
                // Builds a secret text message from the chosen show time and text. If the
                // show-time extra is missing, the class default is used.
                AirMessage sendMessage = AirMessage.buildSecretMessageForSend(talkState.getOwnerPkKey(), talkState.getGid(), null,
                        AirSecretMessage.buildTextAttachMetaData(showTime, message), AirPreferenceManager.getInstance().getClientSequence(), null);

                sendMessage(sendMessage);
            }
            break;
        }
        case 4353: {
            if (resultCode == Activity.RESULT_OK) {
                ArrayList<AirMessage> multipleMessages = data
                        .getParcelableArrayListExtra("MULTIPLE_MESSAGES");
                if (multipleMessages != null) {
                    final ArrayList<AirMessage> messages = multipleMessages;

                    // A background thread posts one send per message to the UI thread. The posts
                    // run in the order they were made, so the messages keep their order, and only
                    // the last one animates.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {

                            for (int i = 0; i < messages.size(); i++) {

                                final AirMessage item = messages.get(i);
                                // 마지막 메시지만 애니메이션을 사용한다
                                final boolean useAnimation = i == messages.size() - 1;

                                mTalkActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        sendSecretMedia(item, useAnimation);
                                    }
                                });
                            }
                        }
                    }).start();
                } else {
                    AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                    sendSecretMedia(message);
                }
            }
            break;
        }
        case 12288: {
            if (resultCode == Activity.RESULT_OK) {
                boolean isNeedShowInputMethod = data.getBooleanExtra("SHOW_SOFT_INPUT", false);

                // The keypad is reopened only when the returned screen asks for it and the room is
                // not blocked.
                if (!mTalkState.isBlockedTalk() && isNeedShowInputMethod) {
                    mTalkActivity.getUI().showKeypad();
                }
            }
            break;
        }
        case 16384:
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                if (message != null) {
                    // Result OK with a MESSAGE starts WasFriendsReqeustTask for that message, with
                    // both flags false.
                    WasFriendsReqeustTask task = new WasFriendsReqeustTask(mTalkActivity, message, false, false);
                    task.execute();
                }
            }
            break;
        default:
            break;
        }
    }

    /**
     * Places the call through the system dialer action, then tells the launch manager to ignore
     * this activity's launch intent so returning from the call does not replay it.
     */
    private void callOver3G(String mobileNumber) {
        ActionStatManager.getInstance().increaseActionCnt(11030);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + mobileNumber));
        mTalkActivity.startActivity(intent);
        AirLaunchManager.getInstance().setIgnoreKey(mTalkActivity.getIntent());
    }

    /**
     * Handles the bot helper menu (request 410): show the sender's profile, ask for bot help, or
     * remove the bot. Both network actions POST the session cookie and the sender key, adding the
     * gid for group messages. A null response shows a network error, and success shows nothing
     * here.
     */
    public void onBotHelperAction(Intent data) {
        final AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
        int seletedId = data.getIntExtra("context_menu_selected_id", 0);
        switch (seletedId) {
        case TalkRowState.BotHelperAction.SHOW_PROFILE: {
            UserInfoDialog.invokeActivity(mTalkActivity, message.getSenderPkKey(),
                    mTalkActivity.getState().isGroupTalk());
            break;
        }
        case TalkRowState.BotHelperAction.SHOW_BOT_HELP: {
            new AsyncTask<Void, Void, Void>() {

                String response = null;

                @Override
                protected Void doInBackground(Void... params) {
                    AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(
                            NetworkC.Url_Pnokeyo.BOT_HELP, "POST");

                    // The saved cookie authenticates the request; the gid is sent only for group
                    // messages, so in a 1:1 room the sender key alone identifies the bot.
                    httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());

                    if (message.isGroupMessage()) {
                        httpClient.setParameter("gid", message.getGid());
                    }

                    httpClient.setParameter("pkKey", message
                            .getSenderPkKey());

                    try {
                        response = httpClient.request();
                    } catch (AirHttpException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    // response stays null when request() threw, so a failed call and an empty
                    // server answer look the same here.
                    if (response == null) {
                        mTalkActivity.showMessage(R.string.error_title_network,
                                R.string.error_message_network);
                    }
                }
            }.execute();
            break;
        }
        case TalkRowState.BotHelperAction.EXIT_BOT: {
            new AsyncTask<Void, Void, Void>() {

                String response = null;

                @Override
                protected Void doInBackground(Void... params) {
                    AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(
                            NetworkC.Url_Pnokeyo.BOT_EXIT_BOT, "POST");

                    httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());

                    if (message.isGroupMessage()) {
                        httpClient.setParameter("gid", message.getGid());
                    }

                    httpClient.setParameter("pkKey", message
                            .getSenderPkKey());

                    try {
                        response = httpClient.request();
                    } catch (AirHttpException e) {
                        e.printStackTrace();
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void result) {
                    if (response == null) {
                        mTalkActivity.showMessage(R.string.error_title_network,
                                R.string.error_message_network);
                    }
                }
            }.execute();
            break;
        }
        default:
            break;
        }
    }

    /**
     * Handles the id chosen in the long-press menu built by showLongClickActionsOnTextMessage.
     * Each case checks for RESULT_OK itself, and most read the MESSAGE extra that the menu
     * returns.
     */
    public void onLongClickActionResult(int resultCode, Intent data) {
        int seletedId = data.getIntExtra("context_menu_selected_id", 0);
        switch (seletedId) {
        case 0: {
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                // Store stickers (21 and 38) look up their pack on the server by image key.
                // My-stickers (34) download the single sticker when it is downloadable but not yet
                // in a pack.
                if (message.getAttachType() == 21
                        || message.getAttachType() == 38) {
                    try {
                        JSONObject object = new JSONObject(message.getAttachMetadata());
                        if (object != null) {
                            String stickerKey = JsonUtil.getString(object, "image");
                            performStickerDownload(stickerKey);
                        }
                    } catch (JSONException e) {
                    }
                }
                else if (message.getAttachType() == 34) {
                    try {
                        JSONObject object = new JSONObject(message.getAttachMetadata());
                        if (object != null) {
                            String stickerKey = JsonUtil.getString(object, "image");
                            final AirMySticker sticker = AirMyStickerDao.getInstance().selectByImage(stickerKey);
                            if(sticker.getDownloadable() == 1 && ValidationUtils.isEmpty(sticker.getPack())){
                                new AirMyStickerManager.MyStickerSingleDownloadTask(sticker) {
                        
                                    @Override
                                    protected void onPreExecute() {
                                        mTalkActivity.beginBusy(R.string.message_popup_loading);
                                    }
                        
                                    @Override
                                    protected void onPostExecute(Integer result) {
                                        mTalkActivity.endBusy();
                                        // 0 means downloaded: a toast is shown and, in normal
                                        // mode, the attach popup opens on the sticker's pack. -1
                                        // shows a network error and 6 a database error. Other
                                        // codes show nothing.
                                        if(result == 0){
                                            AirToastManager.showToastMessageCustom(R.string.mysticker_download_complete_confirm, Toast.LENGTH_SHORT);
                                            if(mTalkActivity.isNormalMode()){
                                                mTalkActivity.getUI().showContentAttachPopupMyStickerTab(sticker.getPack());
                                            }
                                        }
                                        else if(result == -1){
                                            mTalkActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
                                        }
                                        else if(result == 6){
                                            mTalkActivity.showMessage(R.string.app_name, R.string.db_error);
                                        }
                                        super.onPostExecute(result);
                                    }
                                }.execute();
                            }
                        }
                    } catch (JSONException e) {
                    }
                }
            }
            break;
        }
        case 1: {
            if (resultCode == Activity.RESULT_OK) {
                ActionStatManager.getInstance().increaseActionCnt(12035);
                copyMessage((AirMessage) data.getParcelableExtra("MESSAGE"));
            }
            break;
        }
        case 2: {
            if (resultCode == Activity.RESULT_OK) {
                ActionStatManager.getInstance().increaseActionCnt(12034);
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                if (message != null) {
                    forwardMessageToMemo(message);
                }
            }
            break;
        }
        case 3: {
            if (resultCode == Activity.RESULT_OK) {
                ActionStatManager.getInstance().increaseActionCnt(12032);
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                if (message != null) {
                    // Link-like types 30 and 37 are forwarded as new text by building a compose
                    // URI with the content encoded as a query value. Everything else is forwarded
                    // as media with request 11, which closes this screen on success.
                    if (message.getAttachType() == 30
                            || message.getAttachType() == 37) {
                        String uri = "mypto://sendMessage?message=" + Uri.encode(message.getContent());
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setData(Uri.parse(uri));
                        PickRecipientsActivity
                                .invokeActivityToComposeNewMessageByUri(mTalkActivity, intent, true);
                    } else {
                        PickRecipientsActivity.invokeActivityToForwardMedia(mTalkActivity, message, 11);
                    }
                }
            }
            break;
        }
        case 4: {
            if (resultCode == Activity.RESULT_OK) {
                ActionStatManager.getInstance().increaseActionCnt(12036);
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                if (message != null) {
                    EditCharconDialog.invokeActivity(mTalkActivity, message.getContent());
                }
            }
            break;
        }
        case 5: {
            if (resultCode == Activity.RESULT_OK) {
                asyncDeleteMessage((AirMessage) data.getParcelableExtra("MESSAGE"));
            }
            break;
        }
        case 8: {
            if (resultCode == Activity.RESULT_OK) {
                ActionStatManager.getInstance().increaseActionCnt(12014);
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                if (message != null) {
                    registNotice(message);
                }
            }
            break;
        }
        case 9: {
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                performSelectPcFileAppLaunch(message);
            }
            break;
        }
        case 10: {
            if (resultCode == Activity.RESULT_OK) {
                ActionStatManager.getInstance().increaseActionCnt(12044);
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                if (message != null) {
                    performShareMessage(message);
                }
            }
            break;
        }
        case 11: {
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                // A file already stored locally is saved straight to the gallery. Otherwise the
                // big-file prompt runs first, with request 605, and the download ends by saving to
                // the gallery.
                if (message.isExistLocalFile()) {
                    new SaveMediaToGalleryTask(mTalkActivity, message.getAttachLocalPath(),
                            message, false).execute();
                } else {
                    WasBigFileSizeAlertTask.invokeAlertTask(mTalkActivity, message, 605,
                            new WasBigFileSizeAlertTask.IWasBigFileAlertTaskCompleteListener() {
                                @Override
                                public void continueDownload(AirMessage message) {
                                    TalkActionPcFileDownloadTask.invokeDownloadTask(mTalkActivity, message,
                                            new WasPcFileDownloadTask.IWasPcFileDownloadTaskCompleteListener() {
                                                @Override
                                                public void downloadComplete(AirMessage message) {
                                                    new SaveMediaToGalleryTask(mTalkActivity,
                                                            message.getAttachLocalPath(), message,
                                                            false).execute();
                                                }
                                            });
                                }
                            });
                }
            }
            break;
        }
        case 12: {
            if (resultCode == Activity.RESULT_OK) {

                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");

                // Only a file already on the device can become the custom ring; the stored path
                // points at it and no copy is made here.
                if (message.isExistLocalFile()) {
                    AirPreferenceManager.getInstance().setReceiveRingCustom(
                            message.getAttachLocalPath());
                    AirToastManager
                            .showThreadToastMessageCustom(
                                    R.string.settings_menu_receive_sound_custom_success_message,
                                    Toast.LENGTH_LONG);
                } else {
                    AirToastManager
                            .showToastMessageCustom(R.string.error_share_message, Toast.LENGTH_SHORT);
                }
            }
            break;
        }
        case 101: {
            if (resultCode == Activity.RESULT_OK) {
                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                if (message != null) {
                    performShowOnlySelectedSender(message.getSenderPkKey());
                }
            }
            break;
        }
        case 102: {
            if (resultCode == Activity.RESULT_OK) {
                AirUser user = mTalkActivity.getSharedMember().userManager
                        .getMyPeople(mTalkActivity.getState().getGid());
                // Resending is refused with a message when the 1:1 partner is blocked or has
                // withdrawn; group rooms have no such user and skip this check.
                if (user != null) {
                    if (user.isBlocked()) {
                        mTalkActivity.showMessage(R.string.app_name, R.string.is_blocked_user);
                        break;
                    } else if (user.isWithdrawedUser()) {
                        mTalkActivity.showMessage(R.string.app_name, R.string.friend_error_exited);
                        break;
                    }
                }

                AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
                if (message != null) {
                    // Messages with a local attachment need the file still on disk; otherwise a
                    // message is shown and nothing is resent.
                    if (!ValidationUtils.isEmpty(message.getAttachLocalUri())) {
                        File file = new File(message.getAttachLocalPath());
                        if (!file.exists()) {
                            mTalkActivity
                                    .showMessage(R.string.common_notify_to_user_dlg_title,
                                            R.string.talk_resend_error_file_not_exist);
                            break;
                        }
                    }
                    // The row is moved to the end of the adapter first, then the manager is asked
                    // to resend the same message object.
                    resendMessage(message);
                    mSharedMember.wasManager.resendMessage(message);
                }
            }
            break;
        }
        default:
            break;
        }
    }

    /**
     * Fetches the sticker pack info for an image key in the background and opens the sticker theme
     * screen with it. A busy indicator covers the wait, and a failure shows a network error.
     */
    private void performStickerDownload(final String stickerKey) {

        new AsyncTask<Void, Void, Boolean>() {

            StickerPackInfo mResult = null;

            @Override
            protected void onPreExecute() {
                mTalkActivity.beginBusy(R.string.message_popup_loading);
            }

            private StickerPackInfo getStickerPackInfo(String stickerKey) throws AirHttpException {

                StickerPackInfo result = null;

                AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(
                        NetworkC.Url_Pnokeyo.STICKER_PACK_INFO, "POST");
                httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
                httpClient.setParameter("image", stickerKey);

                // request() may throw AirHttpException, which doInBackground catches. A JSON error
                // only leaves the result null, and a null result opens nothing.
                String s = httpClient.request();

                JSONObject packInfoObject;
                try {
                    packInfoObject = JsonUtil.getJSONObject(s, "packInfo");
                    result = AirStickerDownloadManager.getPackInfoByJSONObject(packInfoObject);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                return result;
            }

            @Override
            protected Boolean doInBackground(Void... params) {

                boolean isSuccess = false;

                try {
                    mResult = getStickerPackInfo(stickerKey);
                    isSuccess = true;
                } catch (AirHttpException e) {
                    // An HTTP error that the server itself reported counts as success: no network
                    // dialog appears, and since mResult stays null nothing opens either.
                    isSuccess = e.isServerHandledWasErrorCode();
                } catch (Exception e) {
                    isSuccess = false;
                }
                return isSuccess;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                mTalkActivity.endBusy();

                // The theme screen opens only when the request succeeded and a pack was parsed.
                if (result) {
                    if (mResult != null) {
                        mTalkActivity.startActivity(new Intent(mTalkActivity,
                                StickerThemeInfoActivity.class).putExtra(
                                "STICKER_DOWNLOAD_INFO_OBJECT", mResult));

                    }
                } else {
                    mTalkActivity.showMessage(mTalkActivity.getResources().getString(
                            R.string.error_title_network), mTalkActivity.getResources().getString(
                            R.string.error_message_network));
                }
            }
        }.execute();
    }

    /**
     * If the file is on the device, opens a chooser whose ids are the item positions. Categories
     * 33554432 and 67108864 get an in-app option at index 0, and "other viewer" is always last. If
     * the file is missing, a server-deleted file shows a notice; otherwise the big-file prompt
     * leads to a download, and the chooser appears once it finishes.
     */
    public void performSelectPcFileAppLaunch(AirMessage message) {
        if (message.isExistLocalFile()) {
            ArrayList<String> itemsTitle = new ArrayList<String>();
            int fileCategory = message.getPcFileCategory();

            // Example: category 67108864 gives ids {0, 1}, with 0 for the in-app player; any other
            // category apart from 33554432 gives {0}, meaning the other viewer.
            // performLaunchPcFileApp treats id 0 as in-app only for these two categories.
            if (fileCategory == 33554432) {
                itemsTitle.add(mTalkActivity.getResources().getString(R.string.talk_dialog_action_select_office_viewer_inApp));
            } else if (fileCategory == 67108864) {
                itemsTitle.add(mTalkActivity.getResources().getString(R.string.talk_dialog_action_select_media_player_inApp));
            }

            itemsTitle.add(mTalkActivity.getResources().getString(R.string.talk_dialog_action_select_viewer_other));

            int[] itemsIdInt = new int[itemsTitle.size()];
            String[] itemsTitleString = new String[itemsTitle.size()];

            for (int i = 0; i < itemsTitle.size(); i++) {
                itemsIdInt[i] = i;
                itemsTitleString[i] = itemsTitle.get(i);
            }

            String detailInfo = null;

            // Extra info under the menu: category 134217728 gets the media-file note, any category
            // without an in-app option gets the common note, and the two in-app categories get
            // none.
            if (fileCategory == 134217728) {
                detailInfo = mTalkActivity.getResources().getString(R.string.talk_dialog_action_select_media_file_additional_info);
            } else if (fileCategory != 33554432 && fileCategory != 67108864) {
                detailInfo = mTalkActivity.getResources().getString(R.string.talk_dialog_action_select_common_file_additional_info);
            }

            String popupTitle;
            
            // The file name is the title when present; otherwise media categories get the
            // media-player title and the rest get the office-viewer title.
            if (!ValidationUtils.isEmpty(message.getFilename())){
                popupTitle = message.getFilename();
            } else if (fileCategory == 67108864 || fileCategory == 134217728) {
                popupTitle = mTalkActivity.getResources().getString(R.string.talk_dialog_title_select_media_player);
            } else {
                popupTitle = mTalkActivity.getResources().getString(R.string.talk_dialog_title_select_office_viewer);
            }

            Intent intent = new Intent();
            intent.setClass(mTalkActivity, CustomContextMenu.class);
            intent.putExtra("context_menu_position", 0);
            intent.putExtra("context_menu_title", popupTitle);
            intent.putExtra("context_menu_item_id", itemsIdInt);
            intent.putExtra("context_menu_item_title", itemsTitleString);
            intent.putExtra("message", message);

            if (detailInfo != null) {
                intent.putExtra("context_menu_additional_info", detailInfo);
            }

            mTalkActivity.setResult(Activity.RESULT_CANCELED, intent);
            mTalkActivity.startActivityForResult(intent, 30);

        } else {

            // Media deleted on the server cannot be downloaded, so a notice is shown instead of
            // starting the size prompt.
            if (message.isServerMediaDeletedMessage()) {
                mTalkActivity.showMessage(R.string.error_title_agree,
                        R.string.error_message_old_use_cloud_info);
            } else {
                // With request 604, continuing downloads without a listener, and the download task
                // then calls back into this method to show the chooser.
                WasBigFileSizeAlertTask.invokeAlertTask(mTalkActivity, message, 604,
                        new WasBigFileSizeAlertTask.IWasBigFileAlertTaskCompleteListener() {
                            @Override
                            public void continueDownload(AirMessage message) {
                                TalkActionPcFileDownloadTask.invokeDownloadTask(mTalkActivity, message);
                            }
                        });
            }
        }
    }

    /**
     * Prefers the MIME type stored on the message. Otherwise it takes the extension from the local
     * URI and maps it through MimeTypeMap, which can still return null for unknown extensions.
     */
    public static String getMimeType(AirMessage message) {
        String mimeType = message.getPcFileMimeType();
        if (mimeType == null) {
            String fileExtenstion = MimeTypeMap.getFileExtensionFromUrl(message.getAttachLocalUri())
                    .toLowerCase();
            if (!ValidationUtils.isEmpty(fileExtenstion)) {
                fileExtenstion = fileExtenstion.toLowerCase();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(fileExtenstion);
            }
        }
        return mimeType;
    }

    /**
     * A missing file is downloaded first, and the completion listener calls this method again with
     * the downloaded message, which then has a local file. Id 0 opens the in-app viewer or player
     * for the two supported categories, and every other case asks the system for a viewer.
     */
    public void performLaunchPcFileApp(final int selectId, final AirMessage message) {
        if (!message.isExistLocalFile()) {
            TalkActionPcFileDownloadTask.invokeDownloadTask(mTalkActivity, message,
                    new WasPcFileDownloadTask.IWasPcFileDownloadTaskCompleteListener() {
                        @Override
                        public void downloadComplete(AirMessage msg) {
                            performLaunchPcFileApp(selectId, msg);
                        }
                    });
        } else {
            int fileCategory = message.getPcFileCategory();

            if (selectId == 0 && (fileCategory == 33554432 || fileCategory == 67108864)) {
                // 인앱뷰어 동작한다.
                if (fileCategory == 33554432) {
                    WasFileViewerTask task = new WasFileViewerTask(mTalkActivity, message, false);
                    task.execute();
                } else if (fileCategory == 67108864) {
                    AudioPlayerDialog.invokeActivity(mTalkActivity, message);
                }
            } else {
                // External viewing uses the local URI and the guessed MIME type. If no app can
                // handle it, or starting it throws, a toast reports an unsupported type.
                Uri path = Uri.parse(message.getAttachLocalUri());
                String mime = getMimeType(message);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(path, mime);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                try {
                    mTalkActivity.startActivity(intent);

                } catch (Exception e) {
                    AirToastManager.showToastMessageCustom(
                            R.string.error_toast_unsupported_media_type, Toast.LENGTH_SHORT);
                }
            }
        }
    }

    /**
     * Runs the PC-file download, then tells chat lists to refresh the row. On success it either
     * calls the given listener or reopens the app chooser. Result 1 shows a network error, and
     * nothing is shown once the activity is finishing.
     */
    private static class TalkActionPcFileDownloadTask extends WasPcFileDownloadTask {

        private WasPcFileDownloadTask.IWasPcFileDownloadTaskCompleteListener mDownloadCompleteListener = null;
        private TalkActivity mActivity;
        private AirMessage mMessage;

        public static void invokeDownloadTask(TalkActivity activity, AirMessage message) {
            invokeDownloadTask(activity, message, null);
        }

        public static void invokeDownloadTask(TalkActivity activity, AirMessage message,
                WasPcFileDownloadTask.IWasPcFileDownloadTaskCompleteListener listener) {
            // Downloads need external storage; without it only the error is shown and no task
            // starts.
            if (!ValidationUtils.canUseSdcard()) {
                activity.showMessage(R.string.error_title_sdcard_is_not_mounted,
                        R.string.error_message_sdcard_is_not_mounted);
            } else {
                TalkActionPcFileDownloadTask downloadTask = new TalkActionPcFileDownloadTask(
                        activity, message, listener);
                downloadTask.execute();
            }
        }

        public TalkActionPcFileDownloadTask(TalkActivity activity, AirMessage message,
                WasPcFileDownloadTask.IWasPcFileDownloadTaskCompleteListener listener) {
            super(activity, message);
            mActivity = activity;
            mMessage = message;
            mDownloadCompleteListener = listener;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The refresh broadcast goes out after every download attempt, whatever the result
            // code, so the row redraws after a failure too.
            int resultCode = super.doInBackground(params);
            Intent intent = new Intent();
            intent.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
            intent.putExtra("MESSAGE", mMessage);
            mActivity.sendBroadcast(intent);

            return resultCode;

        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mActivity != null && !mActivity.isFinishing()) {
                // Success also needs the message to have a local URI and the activity to still
                // have a processor; without a listener the chooser reopens, which completes the
                // loop started by performSelectPcFileAppLaunch.
                if (result == 1) {
                    mActivity.showMessage(R.string.error_title_network,
                            R.string.error_message_network);
                } else if (result == 0
                        && mActivity.getActionProcessor() != null && mMessage != null
                        && !ValidationUtils.isEmpty(mMessage.getAttachLocalUri())) {
                    if (mDownloadCompleteListener == null) {
                        mActivity.getActionProcessor().performSelectPcFileAppLaunch(mMessage);
                    } else {
                        mDownloadCompleteListener.downloadComplete(mMessage);
                    }
                }
            }
        }
    }

    private void copyMessage(AirMessage message) {
        // Messages without text are skipped, so nothing is copied and no toast appears.
        if (message != null && !ValidationUtils.isEmpty(message.getContent())) {
            CommonUtils.copyToClipboard(mTalkActivity, message.getContent(),
                    R.string.alert_message_has_been_copied);
        }
    }

    /**
     * A positive seq means the server holds the message, so the server copy is deleted first and
     * the local row only after that succeeds; a failure returns 1 and keeps the row. Seq 0 or
     * below, as with a failed send at -1, deletes by client seq and also drops the message from
     * the pending send queue.
     */
    public void asyncDeleteMessage(final AirMessage message) {
        if (message != null) {
            new AsyncTask<Void, Void, Integer>() {
                @Override
                protected void onPreExecute() {
                    mTalkActivity.beginBusy(R.string.alert_deleting_message);
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    if (message.getSeq() > 0) {
                        // Was에 메시지 삭제 요청 처리
                        try {
                            // The server call takes message keys as a string; here it is a single
                            // seq, so seq 512 becomes "512".
                            String msgKeys = String.valueOf(message.getSeq());

                            MessageDao.deleteMessages(AirPreferenceManager.getInstance()
                                    .getCookie(), msgKeys);
                        } catch (Exception e) {
                            return 1;
                        }

                        AirMessageDao messageDao = AirMessageDao.getInstance();
                        messageDao.deleteBySeq(message.getGid(), message.getSeq());
                    } else {
                        AirMessageDao messageDao = AirMessageDao.getInstance();
                        messageDao.deleteByClientSeq(message.getGid(), message.getClientSeq());
                        // WAS 큐에서 삭제
                        WasManager.getInstance().removeMessageInPendingQueue(message);
                    }
                    return 0;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    mTalkActivity.endBusy();
                    switch (result) {
                    case 0:
                        // 상세 모드라면 그 목록에서도 삭제
                        if (mTalkActivity.getMode() == TalkActivity.MODE_SHOW_ONLY_SELECTED_SENDER) {
                            // In selected-sender mode the list view shows a separate adapter, so
                            // the message is removed from both that adapter and the main one.
                            TalkAdapter adapter = (TalkAdapter) mTalkActivity.getUI().getListView()
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.remove(message);
                            }
                        }
                        mTalkActivity.getUI().getAdapter().remove(message);
                        break;
                    case 1:
                        mTalkActivity.showMessage(R.string.error_title_network,
                                R.string.error_message_network);
                        break;
                    default:
                        break;
                    }
                }
            }.execute();
        }
    }

    /**
     * Each send takes a client sequence from preferences, so a message can be matched to its local
     * row before the server assigns a seq.
     */
    public void sendTextMessage(String message) {
        sendMessage(AirMessage.buildTextMessageForSend(
                mTalkState.getOwnerPkKey(),
                mTalkState.getGid(),
                message,
                mSharedMember.preferenceManager.getClientSequence()));
    }

    public void sendEventMessage(String message, String attah) {
        sendMessage(AirMessage.buildEventMessageForSend(
                mTalkState.getOwnerPkKey(),
                mTalkState.getGid(),
                message,
                attah,
                mSharedMember.preferenceManager.getClientSequence()));
    }

    /**
     * The message is shown in the list first and then queued for sending, so it appears right away
     * whatever the network does.
     */
    public void sendMessage(AirMessage message) {
        mTalkActivity.getUI().getAdapter().addBack(message, false);
        mSharedMember.wasManager.sendMessage(message, false);
    }

    public void sendMedia(AirMessage message) {
        sendMedia(message, true);
    }

    /**
     * Sends run on the UI thread through posts from a worker thread, so they are added in list
     * order; only the last item is added with animation.
     */
    public void sendMediaList(ArrayList<AirMessage> dataList) {
        final ArrayList<AirMessage> messages = dataList;

        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < messages.size(); i++) {
                    final AirMessage item = messages.get(i);
                    // 마지막 메시지만 애니메이션을 사용한다
                    final boolean useAnimation = i == messages.size() - 1;

                    mTalkActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendMedia(item, useAnimation);
                        }
                    });
                }
            }
        }).start();
    }

    /**
     * Null messages, which media screens can return, are ignored. The adapter receives the inverse
     * of useAnimation, and the upload is queued after the row is added.
     */
    public void sendMedia(AirMessage message, boolean useAnimation) {

        if (message != null) {

            mTalkActivity.getUI().getAdapter().addBack(message, !useAnimation);
            mSharedMember.wasManager.uploadMedia(message, false);
        }
    }

    /**
     * Only moves the row to the end of the list; the caller must still ask the manager to resend
     * it, as the long-press resend case does.
     */
    public void resendMessage(AirMessage message) {
        mTalkActivity.getUI().getAdapter().remove(message);
        mTalkActivity.getUI().getAdapter().addBack(message, true);
    }

    public void sendSecretMedia(AirMessage message) {
        sendSecretMedia(message, true);
    }

    /**
     * Same order as sendMedia, but the upload goes through the secret-media path of the manager.
     */
    public void sendSecretMedia(AirMessage message, boolean useAnimation) {

        if (message != null) {

            mTalkActivity.getUI().getAdapter().addBack(message, !useAnimation);
            mSharedMember.wasManager.uploadSecretMedia(message, false);
        }
    }

    @SuppressLint("StringFormatMatches") public void forwardMessageToMemo(AirMessage shownMessage) {
        // The memo bot gets a copy, so the message the chat shows keeps its text.
        final AirMessage message = new AirMessage(shownMessage);

        String originTitle = null;
        // Only received plain-text messages (type 0) get the sender's name appended, on the copy.
        if (!message.isSentMessage() && message.getAttachType() == 0) {

            // 메모 전달시 보낸 사람 정보를 덧붙인다
            if (!mTalkState.isSpecialTalk()) {
                // In regular rooms the sender's name comes from the user manager, and no suffix is
                // added when the sender is unknown. Special rooms use the special-number title, or
                // the unknown-user string when there is none.
                AirUser originUser = mSharedMember.userManager.getMyPeople(message
                        .getSenderPkKey());
                if (originUser != null) {
                    originTitle = originUser.getName();
                }
            }
            else {
                AirSpecialNumber specialNumber = mTalkState.getSharedMembers().specialNumberDao
                        .selectByPkKey(message.getSenderPkKey());
                if (specialNumber != null) {
                    originTitle = specialNumber.getTitle();
                } else {
                    originTitle = mTalkActivity.getString(R.string.unknown_user);
                }
            }

            // The suffix is a space followed by the formatted forward comment holding the sender's
            // name; an empty name adds nothing.
            if (!ValidationUtils.isEmpty(originTitle)) {
                message.setContent(message.getContent()
                        + " "
                        + mTalkActivity.getString(R.string.comment_for_forward_to_memo,
                                originTitle));
            }
        }

        // If the fixed memo gid is already a friend, the message is forwarded at once. Otherwise a
        // friend request goes first, and forwarding happens only when that request returns 0.
        AirUser user = mSharedMember.userManager.getMyPeople("PU_O8HXAvR38hQ0");
        if (user != null && !user.isNotFriend()) {
            forwardToMemoBot(message);
        } else {

            // 친구 요청 후 전달
            new WasAddMyPeopleBuddyTask(mTalkActivity, "PU_O8HXAvR38hQ0", null, false, -1,
                    "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1) {

                // Back-key handling cancels the dialog and sets isCancel, which later makes
                // onPostExecute skip both the superclass handling and the forward.
                private ProgressDialog mProgressDialog;
                private boolean isCancel = false;
                @Override
                protected void onPreExecute() {
                    mProgressDialog = mTalkActivity.beginBusy(R.string.request_friend_to_memobot, new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            boolean value = false;

                            // Both key-down and key-up of the back key are consumed, but only
                            // key-up cancels, so one press cancels once.
                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                    try {
                                        mProgressDialog.cancel();
                                    } catch (Exception e) {
                                    }
                                    isCancel = true;
                                }
                                value = true;
                            }
                            return value;
                        }
                    });
                }
                @Override
                protected void showSuccessPopup() {
                    // 성공 팝업은 보여주지 않는다
                }
                @Override
                protected void onPostExecute(Integer result) {
                    if (isCancel) {
                        return;
                    }
                    super.onPostExecute(result);
                    if (result == 0) {
                        forwardToMemoBot(message);
                    }
                }

            }.execute();
        }

    }

    /**
     * Forwards without showing a row in this chat, then shows a toast that names the memo user
     * when the user manager knows it.
     */
    private void forwardToMemoBot(AirMessage message) {
        WasManager.getInstance().forwardMessage("PU_O8HXAvR38hQ0", message, false);
        AirUser user = AirUserManager.getInstance().getMyPeople("PU_O8HXAvR38hQ0");
        AirToastManager.showToastMessageCustom(
                user != null ? mTalkActivity.getString(R.string.complete_forward_to_memo_with,
                        user.getName()) : mTalkActivity.getString(R.string.complete_forward_to_memo),
                Toast.LENGTH_SHORT);
    }

    /**
     * With no notice yet the message is registered at once. If a notice already exists, a
     * confirmation popup carries the message, and OK on request 307 registers it.
     */
    private void registNotice(AirMessage message) {
        if (mTalkState.getGroupNotice() == null) {
            performRegistGroupNotice(message);
        } else {
            Intent intent = new Intent(mTalkActivity, MessagePopup.class);
            intent.putExtra("message_popup_message",
                    mTalkActivity.getString(R.string.setting_talkroom_menu_input_notice_edit_confirm));
            intent.putExtra("message_popup_buttontype", 2);
            intent.putExtra("message", message);
            mTalkActivity.startActivityForResult(intent, 307);
        }
    }

    /**
     * Sends the message text to the server as the room's group notice. On success the returned
     * notice is added to the screen and a toast is shown; on an HTTP failure a network toast is
     * shown.
     */
    public void performRegistGroupNotice(final AirMessage message) {
        if (message != null) {
            new AsyncTask<Void, Void, Integer>() {

                private AirGroupNotice mGroupNotice;

                @Override
                protected void onPreExecute() {
                }

                @Override
                protected Integer doInBackground(Void... params) {
                    try {
                        String groupNoticeMessage = message.getContent();
                        // Notices are capped at 1000 characters: a 1500-character text is sent as
                        // its first 1000 characters.
                        if (groupNoticeMessage.length() > 1000) {
                            groupNoticeMessage = groupNoticeMessage.substring(0, 1000);
                        }
                        mGroupNotice = MessageDao.setGroupNotice(AirPreferenceManager.getInstance()
                                .getCookie(), mTalkState.getGid(), groupNoticeMessage);
                    } catch (AirHttpException e) {
                        return 1;
                    }
                    return 0;
                }

                @Override
                protected void onPostExecute(Integer result) {
                    // The result is dropped if the screen is closing; a null notice on success
                    // shows no toast.
                    if (!mTalkActivity.isFinishing()) {
                        mTalkActivity.endBusy();
                        if (result == 0) {
                            if (mGroupNotice != null) {
                                mTalkActivity.addGroupNotice(mGroupNotice);
                                AirToastManager.showToastMessageCustom(R.string.regist_group_notice_success,
                                        Toast.LENGTH_SHORT);
                            }
                        } else if (result == 1) {
                            AirToastManager.showToastMessageCustom(R.string.error_message_network,
                                    Toast.LENGTH_SHORT);
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Capture image (4097), pick image (4098), capture video (4100) and pick video (4101) all come
     * back to the same result case, which sends one or several media messages.
     */
    public void performCaptureImageButtonClickAction() {
        SendMediaActivity.invokeActivityByCaptureImageMode(mTalkActivity, mTalkState.getGid(),
                4097);
    }

    public void performPickImageButtonClickAction() {
        SendMediaActivity.invokeActivityByPickImageMode(mTalkActivity, mTalkState.getGid(),
                4098);
    }

    public void performCaptureVideoButtonClickAction() {
        SendMediaActivity.invokeActivityByCaptureVideoMode(mTalkActivity, mTalkState.getGid(),
                4100);
    }

    public void performPickVideoButtonClickAction() {
        SendMediaActivity.invokeActivityByPickVideoMode(mTalkActivity, mTalkState.getGid(),
                4101);
    }

    public void performTakeLocationButtonClickAction() {
        ShareLocationActivity.invokeActivityToSendMyLocationFromTalkActivity(mTalkActivity,
                mTalkState.getGid(), 4104);
    }

    /**
     * Request 4352 brings back the show time and text from which a secret text message is built
     * and sent.
     */
    public void performSendSecretMsgButtonClickAction() {
        SecretMessageActivity.invokeActivity(mTalkActivity, mTalkState.getGid(), 4352);
    }

    /**
     * Request 4353 returns one or several secret media messages, which are sent through
     * sendSecretMedia.
     */
    public void performPickSecretImageButtonClickAction() {
        SendMediaActivity.invokeActivityByPickSecretImageMode(mTalkActivity, mTalkState.getGid(),
                4353);
    }

    public void performQuickPhotoSendButtonClickAction(ArrayList<AirMessage> messages) {
        sendMediaList(messages);
    }

    /**
     * Opens the room's cloud-file page in LinkifyWrappingActivity, with the gid added as a query
     * value; nothing opens when the gid is empty.
     */
    public void performTakeCloudFileButtonClickAction() {
        String gid = mTalkState.getGid();
        if (!ValidationUtils.isEmpty(gid)) {
            String url = "http://files.example/disk/index?gid=" + gid;
            LinkifyWrappingActivity.invokeActivity(mTalkActivity, null, url, 1);
        }
    }

    /**
     * Tries a vendor single-file selector and, when no activity matches it, a second vendor picker
     * with ACTION_GET_CONTENT. If that one is missing too, starting it throws and a toast is
     * shown. The picked file returns as request 502.
     */
    public void selectFileDefaultPicker() {
        // 삼성파일함의 싱글 파일선택 Intent

        Intent intent = new Intent();

        intent.setAction("com.sec.android.app.myfiles.PICK_DATA");
        intent.setComponent(new ComponentName("com.sec.android.app.myfiles",
                "com.sec.android.app.myfiles.fileselector.SingleSelectorActivity"));

        List<ResolveInfo> mList = mTalkActivity.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // 없으면 엘지 폰의 파일 선택기
        if (mList.size() == 0) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setComponent(new ComponentName("com.lge.filemanager",
                    "com.lge.filemanager.view.PickerActivity"));

        }
        // 해당 intent로 동작시킨다.
        try {
            mTalkActivity.startActivityForResult(intent, 502);
        } catch (ActivityNotFoundException e) {
            AirToastManager.showToastMessageCustom(R.string.error_toast_not_exist_take_file,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * Generic picker for any openable content type; its result uses the same request 502 path as
     * the vendor pickers.
     */
    public void selectFileMorePicker() {
        // 타사 파일인텐트 실행 처리
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        try {
            mTalkActivity.startActivityForResult(intent, 502);
        } catch (ActivityNotFoundException e) {
            AirToastManager.showToastMessageCustom(R.string.error_toast_not_exist_take_file,
                    Toast.LENGTH_SHORT);
        }
    }

    /**
     * When either vendor picker resolves, a two-item menu (request 1001) lets the user choose it
     * or the generic picker. With neither installed, the generic picker opens directly.
     */
    public void performPickCommonFileButtonClickAction() {
        List<ResolveInfo> mList;
        Intent intent;
        intent = new Intent();

        intent.setAction("com.sec.android.app.myfiles.PICK_DATA");
        intent.setComponent(new ComponentName("com.sec.android.app.myfiles",
                "com.sec.android.app.myfiles.fileselector.SingleSelectorActivity"));

        mList = mTalkActivity.getPackageManager().queryIntentActivities(intent,
                PackageManager.MATCH_DEFAULT_ONLY);

        // 리스트가 없으면 엘지폰 체크
        if (mList.size() == 0) {
            intent = new Intent();
            intent.setAction(Intent.ACTION_GET_CONTENT);
            intent.setComponent(new ComponentName("com.lge.filemanager",
                    "com.lge.filemanager.view.PickerActivity"));

            mList = mTalkActivity.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);

        }

        if (mList.size() > 0) {
            String title = mTalkActivity.getString(R.string.attach_common_file);
            String[] itemsTitle = {
                    mTalkActivity.getResources().getString(R.string.default_file_picker),
                    mTalkActivity.getResources().getString(R.string.more_file_picker)
            };
            Intent intentContext = new Intent();
            intentContext.setClass(mTalkActivity, CustomContextMenu.class);
            intentContext.putExtra("context_menu_position", 0);
            intentContext.putExtra("context_menu_title", title);
            intentContext.putExtra("context_menu_item_id",
                    new int[] {
                            0, 1
                    });
            intentContext.putExtra("context_menu_item_title", itemsTitle);
            mTalkActivity.startActivityForResult(intentContext, 1001);
        } else {
            selectFileMorePicker();
        }
    }

    public void performSendGift() {

        AirGiftManager giftManager = AirGiftManager.getInstance();
        giftManager.launchSendGiftWebView(mTalkActivity, mTalkState.getGid());
    }

    public void performTakeAudioButtonClickAction() {
        AudioRecorderDialog.invokeDialogFromTalkActivity(mTalkActivity, mTalkState.getGid(),
                4103);
    }

    /**
     * Records the sticker in the recent history and saves it, then sends a sticker message,
     * flagged as animated when the sticker's animation value equals "play".
     */
    public void performStickerSendAction(AirSticker sticker, boolean addRecently) {
        AirStickerManager stickerManager = AirStickerManager.getInstance();
        stickerManager.addHistory(sticker);
        stickerManager.commitHistory();
        AirMessage message = AirMessage.buildStickerMessageForSend(
                mTalkState.getOwnerPkKey(), mTalkState.getGid(),
                mTalkActivity.getString(R.string.sticker_text_format),
                sticker.buildAttachMetaData(),
                mSharedMember.preferenceManager.getClientSequence(),
                ValidationUtils.isSame(sticker.getAnimation(), "play"));
        sendMessage(message);
    }
    
    /**
     * Records the my-sticker in its own history, then sends it as a regular message built from its
     * metadata.
     */
    public void performMyStickerSendAction(final AirMySticker mySticker, boolean addRecently) {
        ActionStatManager.getInstance().increaseActionCnt(30002);
        
        AirMyStickerManager myStickerManager = AirMyStickerManager.getInstance();
        myStickerManager.addHistory(mySticker);
        myStickerManager.commitHistory();
        
        AirMessage message = AirMessage.buildMyStickerMessageForSend(
                mTalkState.getOwnerPkKey(), 
                mTalkState.getGid(), 
                mTalkActivity.getString(R.string.my_sticker_text_format), 
                mySticker.buildAttachMetaData(), 
                mSharedMember.preferenceManager.getClientSequence()); 
        sendMessage(message);
    }

    public void performEmoticonClickAction(AirEmoticon emoticon) {
        mTalkActivity.getUI().insertEmoticon(emoticon);
    }

    public void performCharconClickAction(AirCharcon charcon) {
        mTalkActivity.getUI().appendCharcon(charcon.getContent());
    }

    /**
     * Requires usable external storage. The menu ids are the positions in send_vcard_menu_list,
     * and the result returns as request 4115, where 0 and 1 are handled.
     */
    public void performSendVcardButtonClickAction() {

        if (!ValidationUtils.canUseSdcard()) {
            AirToastManager.showToastMessageCustom(R.string.error_message_sdcard_is_not_mounted, Toast.LENGTH_SHORT);
            return;
        }

        String title = mTalkActivity.getString(R.string.send_vcard);

        String[] itemsTitle = mTalkActivity.getResources().getStringArray(R.array.send_vcard_menu_list);
        int[] itemsIdInt = new int[itemsTitle.length];
        for (int i = 0; i < itemsIdInt.length; i++) {
            itemsIdInt[i] = i;
        }
        Intent intent = new Intent();
        intent.setClass(mTalkActivity, CustomContextMenu.class);
        intent.putExtra("context_menu_position", 0);
        intent.putExtra("context_menu_title", title);
        intent.putExtra("context_menu_item_id", itemsIdInt);
        intent.putExtra("context_menu_item_title", itemsTitle);
        mTalkActivity.startActivityForResult(intent, 4115);
    }

    /**
     * Loads up to 20 of this sender's messages from the local database in the background, fills a
     * new adapter with them, and switches the activity to selected-sender mode. Nothing happens if
     * the screen has started finishing.
     */
    private void performShowOnlySelectedSender(final String pkkey) {
        if (!ValidationUtils.isEmpty(pkkey)) {
            new AsyncTask<Void, Void, List<AirMessage>>() {
                @Override
                protected void onPreExecute() {
                    mTalkActivity.beginBusy(R.string.message_popup_loading);
                }

                @Override
                protected List<AirMessage> doInBackground(Void... params) {
                    return AirMessageDao.getInstance().reverseSelectByGidAndSenderPkkey(
                            mTalkState.getGid(), pkkey, null, 20);
                }

                @Override
                protected void onPostExecute(List<AirMessage> result) {
                    if (!mTalkActivity.isFinishing()) {
                        mTalkActivity.endBusy();

                        TalkAdapter adapter = new TalkAdapter(mTalkActivity);
                        adapter.addAll(0, result);
                        mTalkActivity.setSelectedSenderMode(adapter, pkkey);
                    }
                }
            }.execute();
        }
    }

    /**
     * Text-like types share their content as plain text. File types are shared only when a local
     * file exists, with a MIME type chosen per type. Any other case, or a missing file, shows an
     * error toast instead.
     */
    private void performShareMessage(AirMessage message) {
        Intent intent = null;

        switch (message.getAttachType()) {
        case 0:
        case 5:
        case 30:
        case 33:
        case 37:
            intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, message.getContent());
            break;
        default:
            if (message.isExistLocalFile()) {
                switch (message.getAttachType()) {
                case 1:
                case 7: {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("image/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
                    break;
                }
                case 2: {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("video/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
                    break;
                }
                case 3: {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("audio/*");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
                    break;
                }
                case 6: {
                    intent = new Intent(Intent.ACTION_SEND);
                    // PC files use the MIME type from getMimeType, so an unknown extension gives a
                    // null type; the stream extra still points at the local file.
                    intent.setDataAndType(Uri.parse(message.getAttachLocalUri()),
                            getMimeType(message));
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
                    break;
                }
                case 22: {
                    intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/x-vcard");
                    intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(message.getAttachLocalUri()));
                    break;
                }
                default:
                    break;
                }
            }
            break;
        }

        if (intent != null) {
            try {
                // If no app accepts the share, or starting it throws, a toast reports an
                // unsupported type.
                mTalkActivity.startActivity(intent);
            } catch (Exception e) {
                AirToastManager.showToastMessageCustom(
                        R.string.error_toast_unsupported_media_type, Toast.LENGTH_SHORT);
            }
        } else {
            AirToastManager.showToastMessageCustom(R.string.error_share_message, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Only 1:1 rooms with a known user get the call menu. Voice (54) and video (55) are always
     * listed, and the phone call (58) is added only with a phone number and telephony support. The
     * choice returns as request 51.
     */
    public void performSelectFreeCall() {

        AirUser user = AirUserManager.getInstance().getMyPeople(mTalkState.getGid());

        if (user != null) {

            Intent intent = new Intent();

            intent.setClass(mTalkActivity, CustomContextMenu.class);
            intent.putExtra("pkKey", user.getPkKey());
            intent.putExtra("context_menu_title",
                    mTalkActivity.getResources().getString(R.string.menu_call));

            ArrayList<String> itemsTitle = new ArrayList<String>();
            ArrayList<Integer> itemsId = new ArrayList<Integer>();

            itemsTitle.add(mTalkActivity.getResources().getString(R.string.friend_free_call));
            itemsId.add(54);

            itemsTitle.add(mTalkActivity.getResources().getString(R.string.friend_free_video_call));
            itemsId.add(55);

            if (!ValidationUtils.isEmpty(user.getPn()) && ValidationUtils.canUseTelephony(mTalkActivity)) {
                itemsTitle.add(mTalkActivity.getResources().getString(R.string.friend_phone_call));
                itemsId.add(58);
            }

            int[] itemsIdInt = new int[itemsId.size()];
            String[] itemsTitleString = new String[itemsTitle.size()];

            for (int i = 0; i < itemsId.size(); i++) {
                itemsIdInt[i] = itemsId.get(i);
                itemsTitleString[i] = itemsTitle.get(i);
            }

            intent.putExtra("context_menu_item_id", itemsIdInt);
            intent.putExtra("context_menu_item_title", itemsTitleString);
            mTalkActivity.startActivityForResult(intent, 51);
        }
    }

    public TalkState getTalkState() {
        return mTalkState;
    }

    /**
     * Fetches the room's topic and group notice for the current gid. Results are 0 for success, 1
     * for failure or cancel, and 11 for an error the server reported, which shows nothing. In
     * invite mode a cancellable busy dialog covers the work and a successful run opens the
     * recipient picker.
     */
    private class GetGroupMembersTask extends AsyncTask<Void, Void, Integer> {
        private AirTopic mReceivedTopic;
        private boolean mIsForInvite = false;

        private ProgressDialog mProgressDialog;
        private boolean enableCancel = true;
        private boolean isCancel = false;

        private String mGid;

        public GetGroupMembersTask(boolean isForInvite) {
            mGid = mTalkState.getGid();

            this.mIsForInvite = isForInvite;
        }

        @Override
        protected void onPreExecute() {
            if (mIsForInvite) {
                mProgressDialog = mTalkActivity.beginBusy(R.string.alert_invite_preparing,
                        new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode,
                                    KeyEvent event) {
                                boolean value = false;

                                if (keyCode == KeyEvent.KEYCODE_BACK) {
                                    if (event.getAction() == KeyEvent.ACTION_UP) {

                                        synchronized (mProgressDialog) {
                                            if (enableCancel) {

                                                try {
                                                    mProgressDialog.cancel();
                                                } catch (Exception e) {
                                                }

                                                isCancel = true;
                                            }
                                        }
                                    }
                                    value = true;
                                }

                                return value;
                            }
                        });
            }
        }

        @Override
        protected Integer doInBackground(Void... values) {
            // A room with no gid cannot be queried, so the task fails at once with the
            // network-error result.
            if (ValidationUtils.isEmpty(mGid)) {
                return 1;
            }

            try {

                Pair<AirTopic, AirGroupNotice> returnData = MessageDao.getGroupMembersAndTopicInfo(
                        AirPreferenceManager.getInstance().getCookie(), mGid);

                if (returnData == null) {
                    return 1;
                }

                // The lock on the dialog decides the race with the back key. Either the user
                // already cancelled and the task returns 1, or from here on a back press only
                // consumes the key, because enableCancel is false.
                if (mIsForInvite) {
                    // 이 시점 이후로는 취소할 수 없다
                    synchronized (mProgressDialog) {
                        enableCancel = false;
                        if (isCancel) {
                            return 1;
                        }
                    }
                }

                mReceivedTopic = returnData.first;
                // Without a usable group key a fallback is built: a gid containing "+" has each
                // "+" replaced by ",", so "a+b" becomes "a,b"; any other gid gives "G" followed by
                // the owner's key.
                if(mReceivedTopic == null || ValidationUtils.isEmpty(mReceivedTopic.getGpkKey())){
                    String gpn = "";
                    if(ValidationUtils.isContains(mGid, "+")){
                        gpn = mGid.replace("+", ",");
                    }
                    else {
                        gpn = "G"+mTalkState.getOwnerPkKey();
                    }
                    
                    mReceivedTopic = new AirTopic();
                    mReceivedTopic.setGPkKey(gpn);
                    
                }

                // The stored notice for this gid is replaced inside one transaction, so the gid
                // never has zero or two notice rows in between.
                if (returnData.second != null) {
                    AirGroupNoticeDao dao = AirGroupNoticeDao.getInstance();
                    SQLiteDatabase db = dao.beginTransaction();
                    dao.deleteByGid(mGid);
                    dao.insert(returnData.second);
                    dao.endTransaction(db);
                }
            } catch (AirHttpException e) {
                return e.isServerHandledWasErrorCode() ? 11 : 1;
            }

            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // After a cancel nothing more happens, including endBusy, since the dialog was already
            // cancelled in the key handler.
            if(isCancel){
                return;
            }
            
            if (mIsForInvite) {
                mTalkActivity.endBusy();
            }

            if (result == 0) {
                AirTopic topicForUpdate = AirTopicDao.getInstance().selectByGid(mGid);
                // The stored topic is updated only while it lacks a group key. A missing photo key
                // also clears the thumbnail path, and topic lists are told to reload.
                if (topicForUpdate != null && ValidationUtils.isEmpty(topicForUpdate.getGpkKey())) {
                    topicForUpdate.setGPkKey(mReceivedTopic.getGpkKey());
                    topicForUpdate.setTitle(mReceivedTopic.getTitle());
                    topicForUpdate.setPhotoKey(mReceivedTopic.getPhotoKey());
                    if (ValidationUtils.isEmpty(topicForUpdate.getPhotoKey())) {
                        topicForUpdate.setThumbnailLocalPath(null);
                    }
                    AirTopicDao.getInstance().update(topicForUpdate);
                    // 리스트 업데이트
                    mTalkActivity.sendBroadcast(new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW"));

                }

                // The state takes the received group key only if it had none, and the user info
                // view is refreshed to match. The picker opens only in invite mode.
                if (ValidationUtils.isEmpty(mTalkState.getGpkKey())) {
                    mTalkState.setGpkKey(mReceivedTopic.getGpkKey());
                    mTalkActivity.getUI().refreshUserInfo();
                }
                if (mIsForInvite) {
                    invokePickRecipientsActivity();
                }
            } else if (result == 1) {
                // Result 11, an error reported by the server, shows no message here.
                mTalkActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
            }
        }
    }

}
