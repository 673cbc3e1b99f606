/*
 * Shows one history category's stored messages in a list split into two or three tabs, and lets
 * the user open, forward, delete or download them or set one as a contact photo. At creation a
 * background task loads every tab list through HistoryManager. The filter is then mapped back to a
 * tab, and that tab's list becomes the adapter's data. The three tab lists, the current-tab alias
 * and mSelectedFilter are shared by the UI thread, the background tasks and a broadcast receiver.
 * Delete mode swaps the adapter to the full left-tab list and shows a bottom delete panel. Each
 * delete reloads all lists and then refreshes the view.
 */
package net.daum.android.air.activity.history;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Map;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.activity.history.categories.HistoryCategoryDownloadTask;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public final class HistoryItemListActivity extends BaseActivity {
    /**
     * Kept so anonymous listeners and inner tasks can pass the activity where an Activity argument
     * is needed.
     */
    private HistoryItemListActivity mThis;
    /**
     * Read from the launching intent in initialize(); its filter is changed in place on every tab
     * switch and during each reload.
     */
    private HistoryCategory mCategory;
    private ListView mListView;
    private HistoryItemListAdapter mAdapter;
    /**
     * Left tab holds the All filter, middle holds Received and right holds Sent. Each reload
     * replaces all three lists, and onDestroy() sets them to null.
     */
    private ArrayList<AirMessage> mListForLeftTab;
    private ArrayList<AirMessage> mListForMiddleTab;
    private ArrayList<AirMessage> mListForRightTab;
    /**
     * Always refers to the same object as one of the three tab lists, never to a copy, so reloads
     * need a tab click to point it at the new list.
     */
    private ArrayList<AirMessage> mListForCurrentTab;
    private Button mLeftTab;
    private Button mMiddleTab;
    private Button mRightTab;
    private View mBottomCommandPanel;
    private TextView mCancelButton;
    private TextView mOkButton;
    private CheckBox mCheckAllButton;
    private Toast mThereIsNoSelectedItemToast;
    private RefreshHistoryListBroadcastReceiver mRefreshHistoryListBroadcastReceiver;
    /**
     * Holds the message picked from the context menu until the contact-picker result arrives in
     * onActivityResult().
     */
    private AirMessage mSaveAsContactPhotoMessage;
    /**
     * Volatile because reloadAllHistoryItems() reads it on a background thread while tab clicks
     * write it on the UI thread.
     */
    private volatile HistoryCategory.Filter mSelectedFilter;

    /**
     * A null category starts nothing, so initialize() can assume the extra is present whenever the
     * activity is opened this way.
     */
    public static void invokeActivity(Activity activity, HistoryCategory category) {
        if (category != null) {
            Intent intent = new Intent();
            intent.setClass(activity.getApplicationContext(), HistoryItemListActivity.class);
            intent.putExtra("HISTORY_CATEGORY", category);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_item_list_main);

        initialize();
        wireUpControls();
        registerRefreshHistoryListBroadcastReceiver();
        decorate();

        // Loading runs off the UI thread, and the list stays empty until onPostExecute calls
        // refreshListView().
        new ReloadAllHistoryItemsTask().execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate(), so the receiver lives exactly as long as the
        // activity.
        unregisterRefreshHistoryListBroadcastReceiver();
        // Dropping the lists lets pending delete tasks see null in onPostExecute and skip
        // refreshing a destroyed screen.
        mListForLeftTab = null;
        mListForMiddleTab = null;
        mListForRightTab = null;
        mListForCurrentTab = null;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled results are dropped before any extra is read, so every case below assumes a
        // non-null reply.
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case C.ActivityRequest.CUSTOM_CONTEXT_MENU: {
                int resultId = data.getIntExtra("context_menu_selected_id", 0);
                // A missing position falls back to -1, which onCustomContextMenuItemSelected()
                // ignores.
                int position = data.getIntExtra("LIST_POSITION", -1);
                onCustomContextMenuItemSelected(resultId, position);
                break;
            }
            case C.ActivityRequest.FORWARD_MEDIA:
                doForwardMessage(data.getStringExtra("gid"), (AirMessage) data.getParcelableExtra("MESSAGE"));
                break;
            case 604:
                doDownloadMedia((AirMessage) data.getParcelableExtra("message"));
                break;
            case 403: {
                if (data != null) {
                    // The reply carries a nested intent plus its request code, and that intent is
                    // relaunched so its own result returns here.
                    Intent intent = (Intent) data.getParcelableExtra(Intent.EXTRA_INTENT);
                    if (intent != null) {
                        startActivityForResult(intent, data.getIntExtra("REQUEST_CODE", -1));
                    }
                }
                break;
            }
            case C.ActivityRequest.MEDIA_SAVE_TO_CONTACT: {
                if (mSaveAsContactPhotoMessage != null && !ValidationUtils.isEmpty(mSaveAsContactPhotoMessage.getAttachLocalUri())) {
                    // The photo is scaled to 250 pixels wide with its aspect ratio kept, then
                    // re-encoded as JPEG at quality 100.
                    int reqWidth = 250;
                    Bitmap resizedPhoto = PhotoUtils.resizePhotoWithSameRatio(getApplicationContext(), mSaveAsContactPhotoMessage.getAttachLocalPath(), reqWidth);
                    if (resizedPhoto != null) {
                        ByteArrayOutputStream bos = new ByteArrayOutputStream();
                        resizedPhoto.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                        // The bitmap can be recycled here because its pixels are already
                        // compressed into bos.
                        PhotoUtils.recycleBitmap(resizedPhoto);

                        // Contact picked in HistoryContactListActivity
                        String pkKey = data.getStringExtra("pkKey");
                        String pn = data.getStringExtra("pn");

                        if (!ValidationUtils.isEmpty(pn) && !ValidationUtils.isEmpty(bos.toByteArray())) {
                            AirUser user = AirUserManager.getInstance().getMyPeople(pkKey);
                            if (user != null) {
                                // Clearing the cached profile image for this contact makes the new
                                // photo appear instead of the stale one.
                                AirProfileImageLoader.getInstance().deleteCache(user, AirProfileImageLoader.FLAG_USER);
                            }
                            ContactManager.getInstance().setPhoto(pn, bos.toByteArray());
                            showMessage(R.string.label_confirm, R.string.register_contact_photo_success);

                        } else {
                            showMessage(R.string.label_confirm, R.string.register_contact_photo_fail);
                        }
                    } else {
                        showMessage(R.string.label_confirm, R.string.register_contact_photo_fail);
                    }
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // Back leaves delete mode first, and only a second press closes the activity.
        if (isDeleteMode()) {
            setDeleteMode(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Returns the live list the adapter currently shows, not a copy.
     */
    public ArrayList<AirMessage> getListForCurrentTab() {
        return mListForCurrentTab;
    }

    private void registerRefreshHistoryListBroadcastReceiver() {
        IntentFilter filter = new IntentFilter("net.daum.air.REFRESH_HISTORY_LISTVIEW");
        // One receiver handles both actions, and onReceive() branches on the action string.
        filter.addAction("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
        mRefreshHistoryListBroadcastReceiver = new RefreshHistoryListBroadcastReceiver();
        registerReceiver(mRefreshHistoryListBroadcastReceiver, filter);
    }

    private void unregisterRefreshHistoryListBroadcastReceiver() {
        unregisterReceiver(mRefreshHistoryListBroadcastReceiver);
    }

    private void performDeleteFileMenuClickAction() {
        setDeleteMode(true);
    }

    /**
     * Nothing happens unless a target group id and a message are both present.
     */
    private void doForwardMessage(String gid, AirMessage messageToForward) {
        if (!ValidationUtils.isEmpty(gid) && messageToForward != null) {

            AirPreferenceManager airPreferenceManager = AirPreferenceManager.getInstance();

            // The copy gets the local user's key, the target gid and a fresh client sequence, so
            // it is sent as a new message.
            AirMessage message = AirMessage.initForForward(
                    messageToForward,
                    airPreferenceManager.getPkKey(),
                    gid,
                    airPreferenceManager.getClientSequence(),
                    true);

            // The message is stored by client sequence before sending, so the talk screen opened
            // next can already show it.
            AirMessageDao.getInstance().safeInsertByClientSeq(message);
            WasManager.getInstance().sendMessage(message, false);

            TalkActivity.invokeActivity(this, gid, null, true);
            // The history screen closes, leaving the user in the conversation that received the
            // forward.
            finish();
        }
    }

    private void doDownloadMedia(AirMessage message) {
        if (message != null) {
            HistoryCategoryDownloadTask.invokeDownloadTask(mThis, mCategory, message);
        }
    }

    public HistoryCategory getCategory() {
        return mCategory;
    }

    private void initialize() {
        mThis = this;
        // No null check is made; the extra set by invokeActivity() is required, or this line
        // throws.
        mCategory = (HistoryCategory) getIntent().getExtras().getParcelable("HISTORY_CATEGORY");
        mSelectedFilter = mCategory.getFilter();
        mListView = (ListView) findViewById(R.id.historyItemListView);
        mAdapter = new HistoryItemListAdapter(this);
        mListView.setAdapter(mAdapter);
        mLeftTab = (Button) findViewById(R.id.leftTabButton);
        mMiddleTab = (Button) findViewById(R.id.middleTabButton);
        mRightTab = (Button) findViewById(R.id.rightTabButton);
        mBottomCommandPanel = findViewById(R.id.buttonCommandPannel);
        // The delete panel starts hidden and appears only when setDeleteMode(true) is called.
        mBottomCommandPanel.setVisibility(View.GONE);
        mCheckAllButton = (CheckBox) findViewById(R.id.all_button);
        mOkButton = findViewByIdWithTextColorState(R.id.okButton,
                R.drawable.theme_common_red_button_font_color,
                R.drawable.theme_common_red_button_bg);
        mCancelButton = findViewByIdWithTextColorState(R.id.cancelButton,
                R.drawable.theme_common_gray_button_font_color,
                R.drawable.theme_common_gray_button_bg);
        // OK is always labelled as delete, since the panel is used only for deleting checked
        // items.
        mOkButton.setText(R.string.button_delete);
        mCancelButton.setText(R.string.button_cancel);
        mThereIsNoSelectedItemToast = AirToastManager.getToastMessageCustom(R.string.error_toast_there_is_no_selected_item, Toast.LENGTH_SHORT);
    }

    private void wireUpControls() {
        mLeftTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performLeftTabClickAction();
            }
        });
        mMiddleTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performMiddleTabClickAction();
            }
        });
        mRightTab.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performRightTabClickAction();
            }
        });
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // In normal mode a tap is handed to the category with the item from the current
                // tab. In delete mode the same tap toggles that row's check state.
                if (!isDeleteMode()) {
                    mCategory.performItemClickAction(mThis, mListForCurrentTab.get(position), position);
                } else {
                    mAdapter.toggle(position, view);
                }
            }
        });
        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                if (!isDeleteMode()) {
                    showCustomContextMenu(position);
                }
                // Returning true consumes the long press even in delete mode, so no plain click
                // follows it.
                return true;
            }
        });
        mCheckAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                checkAllItems(mCheckAllButton.isChecked());
            }
        });
        mOkButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                deleteAllCheckedItems();
            }
        });
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                setDeleteMode(false);
            }
        });
    }

    private void decorate() {
        String[] tabTitles = getResources().getStringArray(mCategory.getTabTitlesId());
        // A three-entry title array shows the middle tab. Any other length hides it and uses only
        // the first two entries, for the left and right tabs.
        if (tabTitles.length == 3) {
            mMiddleTab.setVisibility(View.VISIBLE);
            mLeftTab.setText(tabTitles[0]);
            mMiddleTab.setText(tabTitles[1]);
            mRightTab.setText(tabTitles[2]);
        } else {
            mMiddleTab.setVisibility(View.GONE);
            mLeftTab.setText(tabTitles[0]);
            mRightTab.setText(tabTitles[1]);
        }
        setHeaderTitle(mCategory.getTitleId(), 1);
        setHeaderButtonText(16, R.string.edit);
        // The header's edit button switches the screen into delete mode.
        findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                performDeleteFileMenuClickAction();
            }
        });
    }

    private void showCustomContextMenu(int position) {
        ArrayList<Integer> intMenuItems = new ArrayList<Integer>();
        ArrayList<String> stringMenuItems = new ArrayList<String>();
        AirMessage message = mListForCurrentTab.get(position);
        if (message != null) {
            // Call-category items get neither the info entry nor the forward entry. Forward is
            // also left out when the server copy of the media is marked deleted.
            if (mCategory.getType() != HistoryCategory.Type.Call) {
                intMenuItems.add(51);
                stringMenuItems.add(getString(R.string.label_information_with, getString(mCategory.getTitleId())));
                if (!message.isServerMediaDeletedMessage()) {
                    intMenuItems.add(59);
                    stringMenuItems.add(getString(R.string.forward_media));
                }
            }
            if (mCategory.getType() == HistoryCategory.Type.Image) {
                if (!ValidationUtils.isEmpty(message.getAttachLocalUri())) {
                    intMenuItems.add(92);
                    stringMenuItems.add(getString(R.string.use_as_contact_photo));
                }
            }
            // Delete is offered for every item. For an Image message with a local file not marked
            // deleted, the ids are 51, 59, 92, 42 in that order.
            intMenuItems.add(42);
            stringMenuItems.add(getString(R.string.label_delete_with, getString(mCategory.getTitleId())));
            // Ids and titles are copied into parallel arrays so that index i of each describes the
            // same menu entry.
            int[] intItems = new int[intMenuItems.size()];
            String[] stringItems = new String[stringMenuItems.size()];
            for (int i = 0; i < intMenuItems.size(); i++) {
                intItems[i] = intMenuItems.get(i);
                stringItems[i] = stringMenuItems.get(i);
            }
            String contextMenuTitle = null;
            // Group messages are titled with the group's name. If no group is found, the title is
            // the group-talk label plus the member count in parentheses. Without a topic or group
            // key, it is the bare label.
            if (message.isGroupMessage()) {
                AirTopic topic = AirTopicDao.getInstance().selectByGid(message.getGid());
                contextMenuTitle = getString(R.string.label_group_talk);
                if (topic != null && !ValidationUtils.isEmpty(topic.getGpkKey())) {
                    AirGroup group = AirGroupManager.getInstance().getGroup(topic.getGpkKey());
                    if (group != null) {
                        contextMenuTitle = group.getName();
                    } else {
                        contextMenuTitle = contextMenuTitle + "(" + ValidationUtils.getMemberCountInGroupTalk(topic.getGpkKey()) + ")";
                    }
                }
            } else {
                // For one-to-one messages the gid is used as a key, first for a special-number
                // title, then for a contact name, and finally for the unknown-user label.
                AirSpecialNumber number = AirSpecialNumberDao.getInstance().selectByPkKey(message.getGid());
                if (number != null) {
                    contextMenuTitle = number.getTitle();
                } else {
                    AirUser user = AirUserManager.getInstance().getMyPeople(message.getGid());
                    if (user != null) {
                        contextMenuTitle = user.getName();
                    } else {
                        contextMenuTitle = getString(R.string.unknown_user);
                    }
                }
            }
            Intent intent = new Intent();
            intent.setClass(this, CustomContextMenu.class);
            intent.putExtra("context_menu_position", position);
            intent.putExtra("context_menu_title", contextMenuTitle);
            intent.putExtra("context_menu_item_id", intItems);
            intent.putExtra("context_menu_item_title", stringItems);
            // The position is sent in two extras, and onActivityResult() reads it back from
            // LIST_POSITION.
            intent.putExtra("LIST_POSITION", position);
            startActivityForResult(intent, C.ActivityRequest.CUSTOM_CONTEXT_MENU);
        }
    }

    public void onCustomContextMenuItemSelected(int resultId, int position) {
        if (position != -1) {
            // The position indexes the current tab's list as it stands when the result arrives,
            // not when the menu opened.
            AirMessage message = mListForCurrentTab.get(position);
            switch (resultId) {
                case 42: {
                    new DeleteMediaTask(message).execute();
                    break;
                }
                case 92: {
                    // The message is remembered because the contact picker's reply carries only
                    // the contact keys.
                    mSaveAsContactPhotoMessage = message;
                    Intent intent = new Intent(getApplicationContext(), HistoryContactListActivity.class);
                    startActivityForResult(intent, C.ActivityRequest.MEDIA_SAVE_TO_CONTACT);
                    break;
                }
                case 59: {
                    PickRecipientsActivity.invokeActivityToForwardMedia(this, message, -1);
                    break;
                }
                case 51:
                    HistoryItemInfoActivity.invokeActivity(this, mCategory, message);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Synchronized so that the initial load and delete reloads running in separate tasks fill the
     * lists one at a time. A cancelled task leaves the old lists in place.
     */
    private synchronized void reloadAllHistoryItems(AsyncTask<?, ?, ?> currentTask) {
        if (!currentTask.isCancelled()) {
            // The filter is forced to All for the query and then restored from mSelectedFilter, so
            // a tab switch during loading is not lost.
            mCategory.setFilter(HistoryCategory.Filter.All);
            ArrayList<AirMessage> leftList = new ArrayList<AirMessage>();
            ArrayList<AirMessage> rightList = new ArrayList<AirMessage>();
            ArrayList<AirMessage> middleList = new ArrayList<AirMessage>();
            HistoryManager.getInstance().getItemList(mCategory, leftList, rightList, middleList);
            mCategory.setFilter(mSelectedFilter);
            // Lists are filled locally and then swapped in whole, so a reader never gets a
            // half-built list. mListForCurrentTab still refers to the old list until the next tab
            // click.
            mListForLeftTab = leftList;
            mListForRightTab = rightList;
            mListForMiddleTab = middleList;
        }
    }

    private void refreshListView() {
        // Re-clicking the tab that matches the saved filter points mListForCurrentTab and the
        // adapter at the newly loaded list, with All to left, Received to middle and Sent to
        // right.
        switch (mSelectedFilter) {
            case All:
                performLeftTabClickAction();
                break;
            case Sent:
                performRightTabClickAction();
                break;
            case Received:
                performMiddleTabClickAction();
                break;
            default:
                break;
        }
        // The header style depends only on whether the All list has any items, whichever tab is
        // showing.
        if (mListForLeftTab.size() > 0) {
            setHeaderTitle(mCategory.getTitleId(), 17);
        } else {
            setHeaderTitle(mCategory.getTitleId(), 1);
        }
    }

    private void performLeftTabClickAction() {
        selectLeftTab();
        // The filter is stored in the field and on the category, because reloadAllHistoryItems()
        // restores the category from the field.
        mSelectedFilter = HistoryCategory.Filter.All;
        mCategory.setFilter(HistoryCategory.Filter.All);
        mListForCurrentTab = mListForLeftTab;
        mAdapter.changeDataSet(mListForCurrentTab);
    }

    private void performMiddleTabClickAction() {
        selectMiddleTab();
        mSelectedFilter = HistoryCategory.Filter.Received;
        mCategory.setFilter(HistoryCategory.Filter.Received);
        mListForCurrentTab = mListForMiddleTab;
        mAdapter.changeDataSet(mListForCurrentTab);
    }

    private void performRightTabClickAction() {
        selectRightTab();
        mSelectedFilter = HistoryCategory.Filter.Sent;
        mCategory.setFilter(HistoryCategory.Filter.Sent);
        mListForCurrentTab = mListForRightTab;
        mAdapter.changeDataSet(mListForCurrentTab);
    }

    private void selectLeftTab() {
        mLeftTab.setSelected(true);
        mMiddleTab.setSelected(false);
        mRightTab.setSelected(false);
    }

    private void selectMiddleTab() {
        mLeftTab.setSelected(false);
        mMiddleTab.setSelected(true);
        mRightTab.setSelected(false);
    }

    private void selectRightTab() {
        mLeftTab.setSelected(false);
        mMiddleTab.setSelected(false);
        mRightTab.setSelected(true);
    }

    /**
     * Public so code outside this activity can set the check-all box without running its click
     * listener.
     */
    public void setCheckAllButtonCheck(boolean bChecked) {
        mCheckAllButton.setChecked(bChecked);
    }

    private void checkAllItems(boolean bChecked) {
        mAdapter.checkAllItems(bChecked);
    }

    private void deleteAllCheckedItems() {
        // The adapter's checked map is keyed by list position; because delete mode shows the
        // left-tab list, keys index mListForLeftTab.
        Map<Integer, Boolean> checkedMap = mAdapter.getCheckedAllItems();
        if (checkedMap != null && checkedMap.size() > 0) {
            // The map is non-empty here, so the one-slot array is either filled as is or replaced
            // by a larger one. Checked rows 3 and 7 give [3, 7].
            Integer[] positionArray = checkedMap.keySet().toArray(new Integer[1]);
            new DeleteAllCheckedItemsTask(positionArray).execute();
        } else {
            if (mThereIsNoSelectedItemToast != null) {
                // With nothing checked, a press toggles the warning toast: it is hidden if showing
                // and shown if not.
                if (mThereIsNoSelectedItemToast.getView().isShown()) {
                    mThereIsNoSelectedItemToast.cancel();
                } else {
                    mThereIsNoSelectedItemToast.show();
                }
            }
        }
    }

    private boolean isDeleteMode() {
        return mAdapter.isDeleteMode();
    }

    /**
     * Entering delete mode hides the tabs, shows the bottom panel and lists every item from the
     * left tab whichever tab was active. Leaving restores the tab's list and clears the check-all
     * box.
     */
    public void setDeleteMode(boolean isDeleteMode) {
        if (isDeleteMode) {
            findViewById(R.id.historyTabLayout).setVisibility(View.GONE);
            setHeaderTitle(mCategory.getTitleId(), 4);
            setHeaderButtonText(4, R.string.media_all_file);
            mBottomCommandPanel.setVisibility(View.VISIBLE);
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mAdapter.changeDataSet(mListForLeftTab);
        } else {
            findViewById(R.id.historyTabLayout).setVisibility(View.VISIBLE);
            if (mListForLeftTab.size() > 0) {
                setHeaderTitle(mCategory.getTitleId(), 17);
            } else {
                setHeaderTitle(mCategory.getTitleId(), 1);
            }
            mBottomCommandPanel.setVisibility(View.GONE);
            mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);
            mAdapter.changeDataSet(mListForCurrentTab);
            mCheckAllButton.setChecked(false);
        }
        // The adapter's mode is updated last, after its data set has already been replaced for the
        // new mode.
        mAdapter.setDeleteMode(isDeleteMode);
    }

    private class RefreshHistoryListBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("net.daum.air.REFRESH_HISTORY_LISTVIEW".equals(intent.getAction())) {
                // Only redraws rows from the current data; no reload is started.
                mAdapter.notifyDataSetChanged();
            } else if ("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED".equals(intent.getAction())) {
                String downloadKey = intent.getStringExtra("MEDIA_TRANSFER_KEY");
                if (!ValidationUtils.isEmpty(downloadKey)) {
                    // update message list
                    for (int i = 0, size = mAdapter.getCount(); i < size; i++) {
                        AirMessage message = mAdapter.getItem(i);
                        if (downloadKey.equals(message.getMediaDownloadKey())) {
                            String mediaUri = intent.getStringExtra("FILE_PATH_URI");
                            if (!ValidationUtils.isEmpty(mediaUri)) {
                                message.setAttachLocalUri(mediaUri);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    private class ReloadAllHistoryItemsTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            reloadAllHistoryItems(this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Skips UI work if the activity is closing by the time loading ends.
            if (!isFinishing()) {
                refreshListView();
                setProgressVisible(false);
            }
        }
    }

    private class DeleteAllCheckedItemsTask extends AsyncTask<Void, Void, Integer> {
        private Integer[] mPositionArray;

        public DeleteAllCheckedItemsTask(Integer[] positionArray) {
            mPositionArray = positionArray;
        }

        @Override
        protected void onPreExecute() {
            beginBusy(R.string.deleting_history);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Result 2 means storage is unavailable and nothing was deleted; result 0 means the
            // delete and the reload finished.
            if (ValidationUtils.canUseSdcard() == false) {
                return 2;
            }
            ArrayList<AirMessage> messagesToDelete = new ArrayList<AirMessage>();
            for (int position : mPositionArray) {
                // Messages are fetched from the adapter by the checked positions before anything
                // is deleted, so all positions still refer to the same list.
                messagesToDelete.add(mAdapter.getItem(position));
            }
            HistoryManager.getInstance().deleteItems(messagesToDelete);

            // Reloading on this background thread means onPostExecute only has to rebind the new
            // lists.
            reloadAllHistoryItems(this);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case 0: {
                    // A null list means onDestroy() has already run, so the view is left alone.
                    if (mListForLeftTab != null) {
                        // Leaving delete mode first and then refreshing makes the restored tab
                        // show the reloaded list instead of the old one.
                        setDeleteMode(false);
                        refreshListView();
                    }
                    break;
                }
                case 2: {
                    showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
                    break;
                }
                default:
                    break;
            }
            endBusy();
        }
    }

    private class DeleteMediaTask extends AsyncTask<Void, Void, Integer> {
        private AirMessage mMessageToDelete;

        public DeleteMediaTask(AirMessage messageToDelete) {
            mMessageToDelete = messageToDelete;
        }

        @Override
        protected void onPreExecute() {
            beginBusy(R.string.history_deleting);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // The storage check applies only to messages with a local file; items with none are
            // deleted even when storage is unavailable.
            if (!ValidationUtils.isEmpty(mMessageToDelete.getAttachLocalUri()) && !ValidationUtils.canUseSdcard()) {
                return 2;
            }
            HistoryManager.getInstance().deleteItem(mMessageToDelete);

            reloadAllHistoryItems(this);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            switch (result) {
                case 0: {
                    // Unlike the bulk delete, this task runs only from normal mode, so only the
                    // list view is refreshed.
                    if (mListForLeftTab != null) {
                        refreshListView();
                    }
                    break;
                }
                case 2: {
                    showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
                    break;
                }
                default:
                    break;
            }
            endBusy();
        }
    }
}
