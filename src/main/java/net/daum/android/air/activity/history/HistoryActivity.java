/*
 * Builds the history screen. History categories from HistoryAdapter are followed by two settings
 * rows, under a header and, where domestic functions are enabled, an HTML footer. Tapping a
 * category opens HistoryItemListActivity when it has items and shows a toast otherwise, while a
 * settings row handles its own click. Message optimization goes through a yes/no popup, and only a
 * RESULT_OK reply starts a MessageOptimizationTask, which onDestroy cancels. Clearing the backup
 * cache runs an AsyncTask that deletes the files off the main thread and then disables its row.
 */
package net.daum.android.air.activity.history;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.activity.setting.MessageOptimizationTask;
import net.daum.android.air.activity.setting.SettingsItem;
import net.daum.android.air.activity.talk.ui.TalkEditCommandPanel;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;

public final class HistoryActivity extends BaseActivity {

    private static final boolean TR_LOG = false;
    private static final String TAG = HistoryActivity.class.getSimpleName();

    /**
     * Reference to the activity that stays usable from inside the anonymous listener and the inner
     * classes.
     */
    private final BaseActivity mContext = this;

    private static final String FILTER = "mypeople";

    private ListView mListView;
    private HistoryAdapter mAdapter;

    private MessageOptimizationTask mMessageOptimizationTask;

    /** Called when the activity is first created. */
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Records an action-statistics count each time the activity is created.
        ActionStatManager.getInstance().increaseActionCnt(17302);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_main);
        setHeaderTitle(R.string.settings_menu_history, 1);

        initialize();

        wireUpControls();
    }

    private void initialize() {
        /* mListView */
        mListView = (ListView) findViewById(R.id.historyListView);

        // Order matters: the adapter places these settings rows after all history categories, in
        // this order.
        final ArrayList<SettingsItem> settingItems = new ArrayList<SettingsItem>();
        settingItems.add(new MessageOptimizationSettingsItem());
        settingItems.add(new ClearMessageBackupCacheFilesItem());
        /* adapter */
        mAdapter = new HistoryAdapter(getApplicationContext(), settingItems);

        TextView listHeaderView = (TextView) getLayoutInflater()
                .inflate(R.layout.expendable_list_header_textview, null);
        listHeaderView.setText(R.string.settings_menu_section_history);
        listHeaderView.setClickable(true);
        listHeaderView.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
        // Header and footer are added before setAdapter, which older platform versions require.
        mListView.addHeaderView(listHeaderView);

        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            /* add footer comment */
            TextView listFooterView = (TextView) getLayoutInflater().inflate(R.layout.settings_footer_textview, null);
            listFooterView.setText(Html.fromHtml(getString(R.string.settings_comment_history_footer)));
            mListView.addFooterView(listFooterView);
        }
        mListView.setHeaderDividersEnabled(false); // hide divider.

        mListView.setAdapter(mAdapter);
    }

    private void wireUpControls() {
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // getItemAtPosition is used instead of the adapter because the header shifts every
                // position by one. The header and footer rows yield null here, so they match
                // neither branch and do nothing.
                final Object listItem = mListView.getItemAtPosition(position);

                if (listItem instanceof HistoryCategory) {
                    final HistoryCategory clickedItem = (HistoryCategory) listItem;
                    // A category whose count is zero opens nothing; the counts are refreshed on
                    // each onResume.
                    if (clickedItem.getItemCount() > 0) {
                        HistoryItemListActivity.invokeActivity(mContext, clickedItem);
                    } else {
                        AirToastManager.showToastMessageCustom(R.string.talkroom_no_message, Toast.LENGTH_SHORT);
                    }
                } else if (listItem instanceof SettingsItem) {
                    final SettingsItem clickedItem = (SettingsItem) listItem;
                    clickedItem.onItemClick();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Stops a running optimization so it does not outlive the activity; the field stays null
        // if the user never confirmed one.
        if (mMessageOptimizationTask != null) {
            mMessageOptimizationTask.cancelOptimization();
        }
        super.onDestroy();
    }

    private void optimizeMessage() {
        // Each confirmed run replaces the field, so onDestroy cancels only the most recent task.
        mMessageOptimizationTask = new MessageOptimizationTask(this);
        mMessageOptimizationTask.execute();
    }

    @Override protected void onResume() {
        super.onResume();
        // Counts are requeried on every resume, so changes made in activities opened from here
        // show up on return.
        mAdapter.requeryItemCounts();
    }

    private class MessageOptimizationSettingsItem extends SettingsItem {
        public MessageOptimizationSettingsItem() {
            super(getString(R.string.settings_menu_section_backup),
                    getString(R.string.settings_menu_message_optimization),
                    Html.fromHtml(getString(R.string.settings_comment_message_optimization)));
        }

        @Override public boolean isArrowEnable() {
            return true;
        }

        @Override public void onItemClick() {
            final Intent i = new Intent(mContext, MessagePopup.class);
            i.putExtra("message_popup_title", getString(R.string.setting_system_message_optimization_msgbox_title));
            i.putExtra("message_popup_message", getString(R.string.setting_system_message_optimization_msgbox_text));
            i.putExtra("message_popup_buttontype", C.MessagePopupButtonType.YesNo);
            // The reply arrives in onActivityResult under OPTIMIZING_MESSAGE_CONFIRM.
            startActivityForResult(i, C.ActivityRequest.OPTIMIZING_MESSAGE_CONFIRM);
        }
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
        case C.ActivityRequest.OPTIMIZING_MESSAGE_CONFIRM:
            // Any answer other than RESULT_OK, including backing out of the popup, leaves the
            // messages untouched.
            if (resultCode == RESULT_OK) {
                optimizeMessage();
            }
            break;
        default:
            break;
        }
    }

    private class ClearMessageBackupCacheFilesItem extends SettingsItem {
        /**
         * Checked once in the constructor and cleared only by onDeleteComplete. Backup files
         * written after the screen opened do not enable the row until the activity is recreated.
         */
        private boolean mIsCacheFileExist;

        public ClearMessageBackupCacheFilesItem() {
            super(null, getString(R.string.settings_menu_clear_message_backup_cache_title),
                    getString(R.string.settings_menu_clear_message_backup_cache_desc));
            mIsCacheFileExist = TalkEditCommandPanel.isMessageBackupFileExist(mContext);
        }

        @Override
        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public boolean isRowEnable() {
            // With no backup files the row is drawn disabled.
            return mIsCacheFileExist;
        }

        @Override
        public void onItemClick() {
            // Guards against starting a deletion when there is nothing to delete.
            if (mIsCacheFileExist) {
                final ClearMessageBackupCacheTask task = new ClearMessageBackupCacheTask(this);
                task.execute();
            }
        }

        public void onDeleteComplete() {
            mIsCacheFileExist = false;
            // Redraws the list so the row now appears disabled through isRowEnable.
            mAdapter.notifyDataSetChanged();
        }
    }

    private class ClearMessageBackupCacheTask extends AsyncTask<Void, Void, Void> {

        ClearMessageBackupCacheFilesItem mClearMessageBackupCacheFilesItem;

        public ClearMessageBackupCacheTask(ClearMessageBackupCacheFilesItem clearMessageBackupCacheFilesItem) {
            mClearMessageBackupCacheFilesItem = clearMessageBackupCacheFilesItem;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the main thread before the deletion starts, so the busy indicator is up
            // before any file is touched.
            HistoryActivity.this.beginBusy(R.string.message_backup_deleting);
        }

        @Override
        protected Void doInBackground(Void... args) {
            // Runs on a background thread, keeping file deletion off the main thread.
            TalkEditCommandPanel.clearAllMessageBackupFile(mContext);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Back on the main thread: the busy indicator is dismissed before the confirmation is
            // shown, and then the row is marked as having no files.
            HistoryActivity.this.endBusy();
            HistoryActivity.this.showMessage(R.string.error_title_noti, R.string.message_backup_all_cache_deleted);
            mClearMessageBackupCacheFilesItem.onDeleteComplete();
        }
    }
}
