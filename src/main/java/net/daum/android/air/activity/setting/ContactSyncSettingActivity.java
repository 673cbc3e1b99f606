/*
 * Settings screen for contact sync that keeps two copies of the sync options: a snapshot taken
 * when the view is built and a current copy that the list rows toggle. After each toggle,
 * refreshSettings compares the two copies to set the changed flag and the activity result, then
 * redraws the rows, which read their checked and enabled state live from the current copy. On stop
 * or back with a pending change, a background thread calls writeSyncOptions, which creates or
 * removes the system account and stores the item bitmask only if that succeeds. The re-sync row
 * first asks for confirmation in a popup; on OK, ReSyncBuddyListTask writes any pending options
 * and then rebuilds the user database behind a progress dialog.
 */
package net.daum.android.air.activity.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;
import net.daum.android.air.business.contacts.exception.ContactSyncException;

public class ContactSyncSettingActivity extends BaseSettingsActivity {
    // setting value
    private SyncOptionItems mOptionsInitial;   // initial sync option
    /**
     * Edited in place by the row click handlers, while mOptionsInitial holds the last saved or
     * loaded state for comparison.
     */
    private SyncOptionItems mOptionsCurrent;   // now sync option
    /**
     * True only while mOptionsCurrent differs from the snapshot; onStop, onBackPressed and the
     * re-sync task each read it to decide whether options must be written.
     */
    public boolean mSyncOptionChanged = false;

    /**
     * Static, so it outlives the activity instance that started it; each save replaces it with a
     * new thread without waiting for the previous one.
     */
    private static WriteSyncOptionsThread mWritingThread = null;

    /**
     * Reports whether the most recently started option write is still running, so other code can
     * tell that the account and flag may not be stored yet.
     */
    public static boolean isWritingOptionsThreadAlive() {
        return (mWritingThread != null && mWritingThread.isAlive());
    }

    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(R.string.contact_sync, 1);

        // get initial sync option
        mOptionsCurrent = new SyncOptionItems();
        // If the account state can't be read the screen finishes, but the method still goes on to
        // load the item flags below.
        try {
            mOptionsCurrent.mAccountActivated = AirContactAccountManager.getInstance().isSystemAccountActivated();
        } catch (ContactSyncException e) {
            // 여기서 에러나면 애초에 이 화면에 들어오면 안 된다!
            finish();
        }
        // sync item bits: 1 photo, 2 status, 4 birthday, 8 email
        int itemflag = AirPreferenceManager.getInstance().getContactSyncItemListFlag();
        // Decodes the stored bitmask, e.g. a flag of 13 (1|4|8) selects photo, birthday and email
        // and leaves status off; getSyncFlag performs the reverse encoding.
        mOptionsCurrent.mSyncItemPhotoSelected = testFlag(itemflag, 1);
        mOptionsCurrent.mSyncItemStatusSelected = testFlag(itemflag, 2);
        mOptionsCurrent.mSyncItemEmailSelected = testFlag(itemflag, 8);
        mOptionsCurrent.mSyncItemBirthdaySelected = testFlag(itemflag, 4);

        // create a copy
        mOptionsInitial = new SyncOptionItems(mOptionsCurrent);
    }

    @Override
    public void onStop() {
        // The values are passed into the thread's final fields now, so later edits can't change
        // what is written; clearing the flag and taking a new snapshot keeps a second onStop from
        // writing the same change again.
        if (mSyncOptionChanged) {
            mWritingThread = new WriteSyncOptionsThread(mContext, mOptionsCurrent.mAccountActivated, getSyncFlag());
            mWritingThread.start();
            setSyncOptionNotChanged();
            mOptionsInitial = new SyncOptionItems(mOptionsCurrent);
        }
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // Clearing the flag here stops the onStop that follows leaving from starting a second
        // write; the activity result set by refreshSettings is left as it is, so the caller still
        // sees RESULT_OK.
        if (mSyncOptionChanged) {
            mWritingThread = new WriteSyncOptionsThread(mContext, mOptionsCurrent.mAccountActivated, getSyncFlag());
            mWritingThread.start();
            mSyncOptionChanged = false;
        }
        super.onBackPressed();
    }

    /**
     * Runs one writeSyncOptions call off the UI thread with the values captured at construction.
     */
    private class WriteSyncOptionsThread extends Thread {
        final Context context;
        final boolean accountActivated;
        final int syncFlag;

        public WriteSyncOptionsThread(Context context, boolean accountActivated, int syncFlag) {
            this.context = context;
            this.accountActivated = accountActivated;
            this.syncFlag = syncFlag;
        }

        @Override
        public void run() {
            writeSyncOptions(context, accountActivated, syncFlag);
        }
    }

    /**
     * Static and free of activity state, so both the writer thread and the re-sync task can call
     * it. Turning sync on creates the account, while turning it off removes it with the given
     * arguments, and each path counts its own action statistic. Any ContactSyncException yields
     * false.
     */
    public static boolean writeSyncOptions(Context context, boolean accountActivated, int syncFlag) {
        boolean result = true;

        if (accountActivated) {
            try {
                ActionStatManager.getInstance().increaseActionCnt(13014);
                AirContactAccountManager.getInstance().createAccount(context);
            } catch (ContactSyncException e) {
                result = false;
            }
        } else {
            try {
                ActionStatManager.getInstance().increaseActionCnt(13015);
                result = AirContactAccountManager.getInstance().removeAccount(true, 10000L);
            } catch (ContactSyncException e) {
                result = false;
            }
        }
        // On failure the previously stored item flag is kept, so the account state and the stored
        // item list are only updated together.
        if (result) {
            AirPreferenceManager.getInstance().setContactSyncItemListFlag(syncFlag);
        }
        return result;
    }

    @Override
    protected ArrayList<SettingsItem> buildItems() {
        // Row order is fixed: the account toggle, then the four item rows (the first of them
        // carries the section header), then the re-sync row.
        ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();

        // system sync
        array.add(new ContactSyncSettingsItem());

        // sync item selection
        array.add(new ContactSyncItemPhotoSettingsItem());
        array.add(new ContactSyncItemStatusSettingsItem());
        array.add(new ContactSyncItemBirthdaySettingsItem());
        array.add(new ContactSyncItemEmailSettingsItem());

        // re-sync buddy list
        array.add(new ReSyncBuddyListSettingsItem());

        return array;
    }

    /**
     * Rebuilds the bitmask from the current copy, e.g. photo and email selected gives 1|8 = 9.
     */
    private int getSyncFlag() {
        int flag = 0;
        if (mOptionsCurrent.mSyncItemPhotoSelected) flag |= 1;
        if (mOptionsCurrent.mSyncItemStatusSelected) flag |= 2;
        if (mOptionsCurrent.mSyncItemEmailSelected) flag |= 8;
        if (mOptionsCurrent.mSyncItemBirthdaySelected) flag |= 4;
        return flag;
    }

    private void refreshSettings() {
        // Toggling a value back to its original returns to the unchanged state with
        // RESULT_CANCELED, so a net-zero edit writes nothing on exit.
        if (mOptionsCurrent.equals(mOptionsInitial)) {
            setSyncOptionNotChanged();
        } else {
            mSyncOptionChanged = true;
            setResult(RESULT_OK);
        }
        // Redraw is needed because rows read checked and enabled state from mOptionsCurrent at
        // draw time, and turning the account toggle also enables or disables the other rows.
        mSettingsAdapter.notifyDataSetChanged();
    }

    /**
     * Resets both the change flag and the activity result, so the caller is told nothing changed.
     */
    private void setSyncOptionNotChanged() {
        mSyncOptionChanged = false;
        setResult(RESULT_CANCELED);

    }

    /**
     * Plain value holder for the five options; equals compares every field, which is what
     * refreshSettings relies on to detect changes.
     */
    private class SyncOptionItems {
        public boolean mAccountActivated = false;
        public boolean mSyncItemPhotoSelected = false;
        public boolean mSyncItemStatusSelected = false;
        public boolean mSyncItemEmailSelected = false;
        public boolean mSyncItemBirthdaySelected = false;

        public SyncOptionItems() {
            mAccountActivated = false; // by default, contact-sync is deactivated
            mSyncItemPhotoSelected = false;
            mSyncItemStatusSelected = false;
            mSyncItemEmailSelected = false;
            mSyncItemBirthdaySelected = false;
        }

        /**
         * Field-by-field copy used to take the snapshot, so later edits to the current copy don't
         * affect it.
         */
        public SyncOptionItems(SyncOptionItems syncOptionItems) {
            mAccountActivated = syncOptionItems.mAccountActivated;
            mSyncItemPhotoSelected = syncOptionItems.mSyncItemPhotoSelected;
            mSyncItemStatusSelected = syncOptionItems.mSyncItemStatusSelected;
            mSyncItemEmailSelected = syncOptionItems.mSyncItemEmailSelected;
            mSyncItemBirthdaySelected = syncOptionItems.mSyncItemBirthdaySelected;
        }

        @Override
        public boolean equals(Object obj) {
            boolean same = false;
            if (obj instanceof SyncOptionItems) {
                SyncOptionItems target = (SyncOptionItems) obj;
                if (mAccountActivated == target.mAccountActivated &&
                        mSyncItemPhotoSelected == target.mSyncItemPhotoSelected &&
                        mSyncItemStatusSelected == target.mSyncItemStatusSelected &&
                        mSyncItemEmailSelected == target.mSyncItemEmailSelected &&
                        mSyncItemBirthdaySelected == target.mSyncItemBirthdaySelected) {
                    same = true;
                }
            }
            return same;
        }
    }

    /**
     * Master toggle row whose checked state is the account activation flag.
     */
    private class ContactSyncSettingsItem extends SettingsItem {
        public ContactSyncSettingsItem() {
            super(null, getString(R.string.contact_sync), getString(R.string.settings_contact_sync_desc));
        }

        public boolean isCheckBoxEnable() {
            return true;
        }

        public boolean isChecked() {
            return mOptionsCurrent.mAccountActivated;
        }

        /**
         * Flipping the account flag also switches the item rows and the re-sync row between
         * enabled and disabled once refreshSettings redraws the list.
         */
        public void onItemClick() {
            mOptionsCurrent.mAccountActivated = !mOptionsCurrent.mAccountActivated;
            refreshSettings();
        }
    }

    /**
     * Shared base for the four item rows: both the checkbox and the row are enabled only while the
     * account is activated.
     */
    private class ContactSyncItemSettingsItem extends SettingsItem {
        public ContactSyncItemSettingsItem(CharSequence headerTitle, CharSequence title, CharSequence summary) {
            super(headerTitle, title, summary);
        }

        public boolean isCheckBoxEnable() {
            return mOptionsCurrent.mAccountActivated;
        }

        public boolean isRowEnable() {
            return mOptionsCurrent.mAccountActivated;
        }
    }

    /**
     * Photo row is the first item row and so carries the section header; the other item rows pass
     * a null header.
     */
    private class ContactSyncItemPhotoSettingsItem extends ContactSyncItemSettingsItem {
        public ContactSyncItemPhotoSettingsItem() {
            super(getString(R.string.settings_contact_sync_item_header), getString(R.string.settings_contact_sync_item_photo), null);
        }

        public boolean isChecked() {
            return mOptionsCurrent.mSyncItemPhotoSelected;
        }

        public void onItemClick() {
            mOptionsCurrent.mSyncItemPhotoSelected = !mOptionsCurrent.mSyncItemPhotoSelected;
            refreshSettings();
        }
    }

    private class ContactSyncItemStatusSettingsItem extends ContactSyncItemSettingsItem {
        public ContactSyncItemStatusSettingsItem() {
            super(null, getString(R.string.settings_contact_sync_item_status), null);
        }

        public boolean isChecked() {
            return mOptionsCurrent.mSyncItemStatusSelected;
        }

        public void onItemClick() {
            mOptionsCurrent.mSyncItemStatusSelected = !mOptionsCurrent.mSyncItemStatusSelected;
            refreshSettings();
        }
    }

    private class ContactSyncItemBirthdaySettingsItem extends ContactSyncItemSettingsItem {
        public ContactSyncItemBirthdaySettingsItem() {
            super(null, getString(R.string.settings_contact_sync_item_birthday), null);
        }

        public boolean isChecked() {
            return mOptionsCurrent.mSyncItemBirthdaySelected;
        }

        public void onItemClick() {
            mOptionsCurrent.mSyncItemBirthdaySelected = !mOptionsCurrent.mSyncItemBirthdaySelected;
            refreshSettings();
        }

    }

    private class ContactSyncItemEmailSettingsItem extends ContactSyncItemSettingsItem {
        public ContactSyncItemEmailSettingsItem() {
            super(null, getString(R.string.settings_contact_sync_item_email), null);
        }

        public boolean isChecked() {
            return mOptionsCurrent.mSyncItemEmailSelected;
        }

        public void onItemClick() {
            mOptionsCurrent.mSyncItemEmailSelected = !mOptionsCurrent.mSyncItemEmailSelected;
            refreshSettings();
        }
    }

    /**
     * Re-sync row, enabled only while the account is off; its summary switches to a different text
     * while the account is on.
     */
    private class ReSyncBuddyListSettingsItem extends SettingsItem {
        public ReSyncBuddyListSettingsItem() {
            super(getString(R.string.settings_menu_re_sync_buddy_list_header), getString(R.string.settings_menu_re_sync_buddy_list),
                    getString(R.string.settings_comment_re_sync_buddy_list));
        }

        public boolean isArrowEnable() {
            return true;
        }

        @Override
        public CharSequence getSummary() {
            if (mOptionsCurrent.mAccountActivated) {
                return getString(R.string.settings_comment_re_sync_buddy_list_disabled);
            } else {
                return getString(R.string.settings_comment_re_sync_buddy_list);
            }
        }

        public boolean isRowEnable() {
            return !mOptionsCurrent.mAccountActivated;
        }

        /**
         * Opens a confirmation popup with button type 2; the answer comes back through
         * onActivityResult under request code 305.
         */
        public void onItemClick() {
            // resync menu
            // - system sync removed인 상태가 되었을 때만 활성화 됨.

            Intent intent = new Intent(ContactSyncSettingActivity.this, MessagePopup.class);
            intent.putExtra("message_popup_title", getResources().getString(R.string.settings_menu_re_sync_buddy_list));
            intent.putExtra("message_popup_message", getResources().getString(R.string.re_sync_buddy_list_message));
            intent.putExtra("message_popup_buttontype", 2);
            startActivityForResult(intent, 305);

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 305 is handled, and the re-sync task starts only when the popup
        // returns RESULT_OK.
        switch (requestCode) {
            case 305:
                if (resultCode == RESULT_OK) {
                    ActionStatManager.getInstance().increaseActionCnt(13016);
                    new ReSyncBuddyListTask().execute();
                }
                break;
        }
    }

    /**
     * True only if every bit of the mask is set, e.g. flag 5 with mask 4 gives 5 & 4 = 4, so true;
     * with mask 2 it gives 0, so false.
     */
    private static boolean testFlag(int flag, int testMask) {
        return (flag & testMask) == testMask;
    }

    /**
     * Shows a progress dialog, writes any pending options, then rebuilds the user database on a
     * worker thread, passing itself so the rebuild can report through progressUpdate.
     */
    public class ReSyncBuddyListTask extends AsyncTask<Void, Void, Integer> {
        private static final int RESYNC_RESULT_OK = 0;
        private static final int RESYNC_RESULT_FAILED = 1;

        private ProgressDialog mProgressDialog = null;
        private TextView mProgressCount;
        private ProgressBar mProgressBar;
        private TextView mProgressPercent;

        /**
         * Sets the shared cancel flag read by AirUserManager and closes the dialog; nulling the
         * dialog makes later progressUpdate calls do nothing and lets onPostExecute skip the
         * dismiss.
         */
        public void downloadCancel() {

            AirUserManager.getInstance().mCancelUpdateAirUserDB = true;

            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {

                }
                mProgressDialog = null;
            }
        }

        @Override
        protected void onPreExecute() {
            // With a destroyed activity no dialog is created, so mProgressDialog stays null and
            // progress updates are ignored.
            if (isActivityDestroyed()) {
                return;
            }

            mProgressDialog = new ProgressDialog(ContactSyncSettingActivity.this);
            mProgressDialog.setCanceledOnTouchOutside(false);
            mProgressDialog.show();

            // The custom layout replaces the dialog's content after show(), so the views below are
            // looked up inside the dialog, not the activity.
            mProgressDialog.setContentView(R.layout.friends_user_info_update_progress);

            mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.photoUpdateProgress);
            TextView progressTitle = (TextView) mProgressDialog.findViewById(R.id.photoUpdateTitle);
            mProgressPercent = (TextView) mProgressDialog.findViewById(R.id.photoUpdatePercent);
            mProgressCount = (TextView) mProgressDialog.findViewById(R.id.photoUpdateCount);
            Button progressCancel = (Button) mProgressDialog.findViewById(R.id.photoUpdateCancel);

            progressTitle.setText(R.string.re_sync_buddy_list_title);
            mProgressPercent.setText("0%");
            mProgressCount.setText("0/0");

            progressCancel.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    downloadCancel();
                }
            });

            // Back is handled as a cancel and consumed; other keys fall through to the dialog's
            // default handling.
            mProgressDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        downloadCancel();
                        handled = true;
                    }
                    return handled;
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = RESYNC_RESULT_OK;

            // Pending options are saved before the rebuild so it runs against the new account
            // state; if the save fails the task stops and the user database is left untouched.
            if (mSyncOptionChanged) {
                if (writeSyncOptions(mContext, mOptionsCurrent.mAccountActivated, getSyncFlag())) {
                    setSyncOptionNotChanged();
                    mOptionsInitial = new SyncOptionItems(mOptionsCurrent); // create a copy
                } else {
                    return RESYNC_RESULT_FAILED;
                }
            }

            AirUserManager.getInstance().mCancelUpdateAirUserDB = true;
            ContactManager.getInstance().clearContactListCache();
            // Passing the task lets the rebuild call progressUpdate while it runs.
            AirUserManager.getInstance().UpdateAllAirUserDB(false, false, this);

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (isActivityDestroyed()) {
                return;
            }

            // Only the option-write failure shows a message; a completed or cancelled rebuild just
            // closes the dialog.
            if (result == RESYNC_RESULT_FAILED) {
                AirToastManager.showToastMessageCustom(R.string.contact_resync_buddy_failed_due_to_system_error,
                        Toast.LENGTH_LONG);
            }

            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {

                }
                mProgressDialog = null;
            }
        }

        /**
         * Called from the worker thread and posted to the UI thread. With total 0 nothing is
         * drawn, which avoids dividing by zero; e.g. 37 of 200 gives 37 * 100 / 200 = 18%. A count
         * text equal to the one already shown skips the redraw.
         */
        public void progressUpdate(final int progress, final int total) {
            if (mProgressDialog != null) {
                runOnUiThread(new Runnable() {
                    public void run() {
                        if (isActivityDestroyed()) {
                            return;
                        }

                        if (total != 0) {
                            int prog = progress * 100 / total;
                            String count = "" + progress + "/" + total;

                            String nowIno = mProgressCount.getText().toString();
                            if (count.equals(nowIno)) {
                                // 이미 출력중인 정보라면.. 다시 세팅 할 필요 없다. 불필요한 UI 그리기 방지용
                            } else {
                                mProgressBar.setProgress(prog);
                                mProgressPercent.setText(String.valueOf(prog) + "%");
                                mProgressCount.setText(count);
                            }
                        }
                    }
                });
            }
        }
    }
}
