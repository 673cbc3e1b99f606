/*
 * Screen where the user ticks talk rooms and deletes them. onCreate builds the themed list,
 * attaches the listeners and then loads the rooms into a DeleteTalkRoomAdapter, which records the
 * ticked rows by list position. The OK button collects those positions and runs
 * DeleteAllCheckedItemsTask. For each room, that task first asks the server to delete the room's
 * messages and then removes the room's local data inside one topic-DAO transaction. On success the
 * task broadcasts a reload of the topic list and closes the screen. On failure it shows an error
 * dialog.
 */
package net.daum.android.air.activity.talkroom;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Map;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.ui.ListBackgroundFrameLayout;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirFailedMessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class DeleteTalkRoomActivity extends BaseActivity {

    private AirTopicDao mTopicDao;
    private AirMessageDao mMessageDao;
    private AirFailedMessageDao mFailedMessageDao;
    private ListView mListView;
    private DeleteTalkRoomAdapter mAdapter;
    private CheckBox mCheckAllButton;
    private TextView mOkButton;
    private TextView mCancelButton;
    private Toast mThereIsNoSelectedTalkRoomToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_talkroom_main);
        setHeaderTitle(getResources().getString(R.string.title_delete_talkroom), 4);
        setHeaderButtonText(4, R.string.media_all_file);

        initialize();
        wireUpControls();
        // The rooms are loaded last, because initialize must create the adapter and wireUpControls
        // must attach the listeners first.
        mAdapter.requery();
    }

    private void initialize() {

        mTopicDao = AirTopicDao.getInstance();
        mMessageDao = AirMessageDao.getInstance();
        mFailedMessageDao = AirFailedMessageDao.getInstance();

        ListBackgroundFrameLayout bgView = (ListBackgroundFrameLayout)findViewById(R.id.backgroundView);
        bgView.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_bg));

        mListView = (ListView)findViewById(R.id.talkRoomListView);

        ArrayList<AirCustomThemeManager.ThemeSetRule> ruleList = new ArrayList<AirCustomThemeManager.ThemeSetRule>();
        ruleList.add(new AirCustomThemeManager.ThemeSetRule(2, R.color.transparent));
        ruleList.add(new AirCustomThemeManager.ThemeSetRule(6, R.drawable.theme_common_list_div_bg));
        mListView = (ListView)findViewByIdWithRules(R.id.talkRoomListView, ruleList);


        // The cache color hint follows the list background: the default theme's list color, or
        // transparent so a custom theme's background shows through while scrolling.
        if(AirCustomThemeManager.getInstance().isDefaultTheme()){
	    	mListView.setCacheColorHint(getResources().getColor(R.color.default_list_bg));
	    }else{
	    	mListView.setCacheColorHint(getResources().getColor(R.color.transparent));
	    }
        
        mAdapter = new DeleteTalkRoomAdapter(this);
        mListView.setAdapter(mAdapter);

        mCheckAllButton = (CheckBox)findViewById(R.id.all_button);
        mOkButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_red_button_font_color, R.drawable.theme_common_red_button_bg);
        mCancelButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);

        mOkButton.setText(R.string.button_delete);
        mCancelButton.setText(R.string.button_cancel);
        // Built once and kept, so that a second tap on OK can hide the same toast instead of
        // stacking another one.
        mThereIsNoSelectedTalkRoomToast = AirToastManager.getToastMessageCustom(R.string.error_toast_there_is_no_selected_talkroom, Toast.LENGTH_SHORT);
    }

    private void wireUpControls(){
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter flips this row's checkbox and then re-syncs the check-all box with
                // the number of ticked rows.
                mAdapter.toggle(position, view);
            }
        });

        mCheckAllButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // By the time onClick runs, the CheckBox has already flipped its state, so
                // isChecked gives the new state: true ticks every row and false clears them all.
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
                finish();
            }
        });
    }

    /**
     * Called by the adapter after each row toggle, so the check-all box stays checked only while
     * every room is ticked.
     */
    public void setCheckAllButtonCheck(boolean ischeck){
        mCheckAllButton.setChecked(ischeck);
    }

    private void checkAllItems(boolean toggle){
        mAdapter.checkAllItems(toggle);
    }

    private void deleteAllCheckedItems() {
        // The map is keyed by list position, and only ticked positions are present.
        Map<Integer, Boolean> map = mAdapter.getCheckedAllItems();

        if (map != null && map.size() > 0) {

            // Keys come out in HashMap order, not sorted. With one key the given one-slot array is
            // filled; with more, toArray allocates a new array of the right size.
            Integer[] array = map.keySet().toArray(new Integer[1]);
            new DeleteAllCheckedItemsTask(array).execute();
        } else {
            // With nothing ticked, OK only shows a toast, and tapping OK again while the toast is
            // visible cancels it.
            if (mThereIsNoSelectedTalkRoomToast != null) {
                if (mThereIsNoSelectedTalkRoomToast.getView().isShown()) {
                    mThereIsNoSelectedTalkRoomToast.cancel();
                } else {
                    mThereIsNoSelectedTalkRoomToast.show();
                }
            }
        }
    }

    private class DeleteAllCheckedItemsTask extends AsyncTask<Void, Void, Integer> {

        private Integer[] mPositionArray;

        public DeleteAllCheckedItemsTask(Integer[] positionArray) {
            this.mPositionArray = positionArray;
        }

        @Override
        protected void onPreExecute() {
            // Shows the busy indicator on the UI thread before the background work starts.
            beginBusy(R.string.alert_deleting_messages);
        }

        // Result codes: 0 success, 1 network error, 2 sdcard not mounted, 11 server-handled error
        @Override
        protected Integer doInBackground(Void... params) {

            // All local deletes run inside this transaction, and every return path below calls
            // endTransaction before returning.
            SQLiteDatabase transactionDB = mTopicDao.beginTransaction();

            for (int position : mPositionArray) {

                // Each position is read against the adapter's current list. A position that yields
                // null is skipped.
                final AirTopic topic = mAdapter.getItem(position);
                if (topic != null) {
                    // The storage check runs for each room, so a failure stops the loop at that
                    // room. Rooms handled earlier in the loop have already had their server
                    // deletes sent.
                    if (ValidationUtils.canUseSdcard() == false) {
                        mTopicDao.endTransaction(transactionDB);
                        return 2;
                    }

                    try {
                        // The server delete comes first, so any HTTP failure returns before this
                        // room's local data is touched.
                        MessageDao.deleteMessagesByGid(AirPreferenceManager.getInstance().getCookie(), topic.getGid(), true);
                    } catch (AirHttpException e) {
                        mTopicDao.endTransaction(transactionDB);
                        // Errors the server has flagged as handled return 11. Every other HTTP
                        // failure is reported as a network error (1).
                        if(e.isServerHandledWasErrorCode()){
                        	return Integer.valueOf(11);
                        }else{
                        	return Integer.valueOf(1);
                        }
                    }
                    // The topic is marked as left and saved, then its row is deleted. After that,
                    // its messages, failed messages and pending outgoing messages for the same gid
                    // are removed.
                    topic.setLeaved(true);
                    mTopicDao.update(topic);
                    mTopicDao.delete(topic.getGid());
                    mMessageDao.deleteByGid(topic.getGid());
                    mFailedMessageDao.deleteFromGid(topic.getGid());
                    WasManager.getInstance().removeMessagesInPendingQueueByGid(topic.getGid());
                }
            }

            mTopicDao.endTransaction(transactionDB);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            endBusy();
            // Result 11 has no branch here: the busy indicator goes away and the screen stays open
            // with no dialog.
            switch (result) {
                case 1:
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                    break;
                case 0:
                    // On success the media cache is cleared and receivers of the reload action are
                    // told to refresh their topic lists. Then the screen closes.
                    WasMediaManager.getInstance().asyncClearAllCache();
                    Intent intent = new Intent();
                    intent.setAction("net.daum.air.RELOAD_TOPIC_LISTVIEW");
                    sendBroadcast(intent);
                    finish();
                    break;
                case 2:
                    showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
                    break;
            }
        }
    }
}
