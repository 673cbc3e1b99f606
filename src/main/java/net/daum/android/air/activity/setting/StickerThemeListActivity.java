/*
 * Shows the list of sticker packs and keeps each row's downloaded-sticker count and date current.
 * The list is first built from a locally stored copy of the last server response, then refreshed
 * by a POST to the sticker list service. Tapping a row opens the pack's info screen, and the row's
 * download button goes through app-install or qualification checks before the shared download
 * manager starts. Per-pack counts come from a snapshot read from the sticker DAO, kept in
 * mStickerCountInfos. That snapshot is reloaded after a finished download, after returning from
 * the edit screen, and on a refresh broadcast.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.setting.StickerThemeListAdapter.ActionListener;
import net.daum.android.air.activity.setting.StickerThemeListAdapter.StickerPackListItem;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.AirStickerDownloadManager.CompleteListener;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirHashableDataDao;
import net.daum.android.air.repository.dao.AirStickerDao;
import net.daum.android.air.repository.dao.AirStickerDao.StickerPackDownloadInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registered with the download manager as its CompleteListener, so onComplete runs when a pack
 * download started from this screen ends.
 */
public class StickerThemeListActivity extends BaseActivity implements CompleteListener {
    private final static String TAG = StickerThemeListActivity.class.getSimpleName();

    /**
     * Request codes let onActivityResult tell which launched screen is returning.
     */
    private static final int REQUEST_CODE_RESET_STICKER = 1;
    private static final int REQUEST_CODE_VIEW_INFO = 2;
    private static final int REQUEST_CODE_DOWNLOAD_APP = 3;
    private static final int REQUEST_CODE_DELETE_STICKER = 4;

    private static final boolean TR_LOG = false;

    private final static String FILTER = "mypeople";
    private StickerThemeListAdapter mListAdapter;
    private ListView mListView;
    private TextView mEditSticker;
    /**
     * Snapshot of per-pack download counts from the DAO; null until the load task or
     * updateStickerDataSet fills it, and read by the adapter callback before it falls back to a
     * DAO query.
     */
    private ArrayList<StickerPackDownloadInfo> mStickerCountInfos;
    /**
     * Last stored list response and its hash; read by the cached load pass, compared with the
     * server hash on the network pass, and replaced when that hash differs.
     */
    private AirHashableData mHashableData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.sticker_theme_list_activity);

        initView();

        // The cached pass runs first, and its onPostExecute starts a second, network-only pass, so
        // a stored list can appear before the server answers.
        new StickerThemeListLoadTask(true).execute();

        // 스티커 업데이트 카운트 초기화
        if (AirPreferenceManager.getInstance().getStickerUpdateStatus() != C.StickerUpdateStatus.STATUS_DONE) {
            // The status is marked done before the broadcast, so any listener that recomputes the
            // settings badge reads the new status.
            AirPreferenceManager.getInstance().setStickerUpdateStatus(C.StickerUpdateStatus.STATUS_DONE);
            Intent i = new Intent("net.daum.air.SYNC_SETTING_BADGE_COUNT");
            sendBroadcast(i);
        }

        // Paired with the unregisterReceiver call in onDestroy; the receiver must stay registered
        // for the activity's whole lifetime.
        registerReceiver(mDataUpdateBroadcastReceiver, new IntentFilter("net.daum.air.REFRESH_STICKER_DATA"));
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(mDataUpdateBroadcastReceiver);

        // This activity was passed as the manager's completion listener, so pending downloads and
        // removals are cancelled before the activity goes away.
        AirStickerDownloadManager.getInstance().cancelDownload();
        AirStickerDownloadManager.getInstance().cancelRemove();
        AirImageDownloadManager.getInstance().deleteCache(null);
    }

    private void initView() {
        mListAdapter = new StickerThemeListAdapter(this, R.layout.sticker_theme_list_row, new ActionListener() {

            @Override
            public void onDownloadButtonClick(StickerPackInfo downloadInfo) {
                ActionStatManager.getInstance().increaseActionCnt(13023);

                downloadStickerPack(downloadInfo);
            }

            @Override
            public StickerPackDownloadInfo getStickerPackDownloadInfo(String packName) {
                // The in-memory snapshot is searched first; packs missing from it, or every pack
                // while the snapshot is still null, are looked up directly in the DAO.
                if (mStickerCountInfos != null) {
                    for (StickerPackDownloadInfo packDownloadInfo : mStickerCountInfos) {
                        if (ValidationUtils.isSame(packName, packDownloadInfo.mThemeName)) {
                            return packDownloadInfo;
                        }
                    }
                }

                return AirStickerDao.getInstance().getPackStickerDownloadInfo(packName);
            }
        });

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows whose item carries no StickerPackInfo do nothing when tapped.
                StickerPackListItem selectItem = (StickerPackListItem) mListView.getItemAtPosition(position);
                StickerPackInfo downloadInfo = selectItem.getStickerPackInfo();
                if (downloadInfo != null) {
                    Intent i = new Intent(StickerThemeListActivity.this, StickerThemeInfoActivity.class);
                    i.putExtra("STICKER_DOWNLOAD_INFO_OBJECT", downloadInfo);
                    startActivityForResult(i, REQUEST_CODE_VIEW_INFO);
                }
            }

        });

        // The shared OK button is reused as the edit-sticker button, and the cancel button is
        // hidden below, leaving one action in the bar.
        mEditSticker = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
        mEditSticker.setText(R.string.edit_sticker);
        mEditSticker.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                ActionStatManager.getInstance().increaseActionCnt(12053);

                Intent i = new Intent(StickerThemeListActivity.this, StickerEditActivity.class);
                startActivityForResult(i, REQUEST_CODE_DELETE_STICKER);
            }
        });

        findViewById(R.id.cancelButton).setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_VIEW_INFO: {
                    if (data != null) {
                        StickerPackInfo resultPackInfo = data.getParcelableExtra("STICKER_DOWNLOAD_INFO_OBJECT");
                        if (resultPackInfo != null) {
                            // The info screen returns an updated copy of the pack; its count and
                            // date are copied onto the first row with the same pack name, and the
                            // list is then redrawn.
                            int count = mListAdapter.getCount();
                            for (int i = 0; i < count; i++) {
                                StickerPackListItem listItem = (StickerPackListItem) mListAdapter.getItem(i);
                                StickerPackInfo packInfo = listItem.getStickerPackInfo();
                                if (packInfo != null && resultPackInfo != null) {
                                    if (packInfo.getPack().equals(resultPackInfo.getPack())) {
                                        packInfo.setDownloadedStickerCount(resultPackInfo.getDownloadedStickerCount());
                                        packInfo.setLastDownloadedDate(resultPackInfo.getLastDownloadedDate());
                                        break;
                                    }
                                }
                            }
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                }
                    break;

                case REQUEST_CODE_RESET_STICKER:
                case REQUEST_CODE_DELETE_STICKER: {
                    // Stickers may have been removed, so every row's count is rebuilt from the
                    // DAO.
                    updateStickerDataSet();
                }
                    break;

                case REQUEST_CODE_DOWNLOAD_APP: {
                    // 앱설치 팝업창에서 확인을 누르면 앱 다운로드 페이지를 연다.
                    StickerPackInfo downloadInfo = data.getParcelableExtra("STICKER_DOWNLOAD_INFO_OBJECT");
                    // Confirming the install popup opens the pack's download URL in a new task;
                    // any exception from parsing or starting the activity is swallowed, leaving
                    // the screen unchanged.
                    if (downloadInfo != null) {
                        try {
                            Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse(downloadInfo.getDownloadUrl())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(web);
                        } catch (Exception e) {
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Game packs use the check URL as an app package name: if that app is not installed, a
     * two-button popup is shown instead of downloading. An empty package name or an installed app
     * lets the download go ahead. Limited packs that are not qualified are sent to the info
     * screen. Every other pack downloads directly.
     */
    private void downloadStickerPack(StickerPackInfo downloadInfo) {
        if (downloadInfo.isGame()) {
            final String packageName = downloadInfo.getCheckUrl();
            if (!ValidationUtils.isEmpty(packageName)) {
                try {
                    getPackageManager().getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException ex) {
                    Intent intent = new Intent(this, MessagePopup.class);
                    intent.putExtra("message_popup_title", getString(R.string.sticker_download));
                    intent.putExtra("message_popup_message", getString(R.string.confirm_download_after_app_download, downloadInfo.getAppName()));
                    intent.putExtra("message_popup_buttontype", 2);
                    intent.putExtra("STICKER_DOWNLOAD_INFO_OBJECT", downloadInfo);
                    startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_APP);
                    return;
                }
            }
        } else if (downloadInfo.isLimited()) {
            if (!downloadInfo.isQualified()) {
                // 자격부여가 되지 않았으면 자격부여페이지로 유도한다.
                Intent intent = new Intent(this, StickerThemeInfoActivity.class);
                intent.putExtra("STICKER_DOWNLOAD_INFO_OBJECT", downloadInfo);
                startActivityForResult(intent, REQUEST_CODE_VIEW_INFO);
                return;
            }
        }

        // Passing this activity as the listener routes the result to onComplete, which refreshes
        // the counts on success.
        AirStickerDownloadManager.getInstance().downloadStickerTheme(this, downloadInfo, StickerThemeListActivity.this);
    }

    BroadcastReceiver mDataUpdateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateStickerDataSet();
        }
    };

    /**
     * Every pack is reset to zero count and zero date before matching, so a pack no longer in the
     * DAO shows as not downloaded. For example, a pack that showed 5 stickers and has no DAO entry
     * now shows 0.
     */
    private void updateStickerDataSet() {
        mStickerCountInfos = AirStickerDao.getInstance().getAllPackStickerDownloadInfo();
        int count = mListAdapter.getCount();
        for (int i = 0; i < count; i++) {
            StickerPackListItem listItem = (StickerPackListItem) mListAdapter.getItem(i);
            StickerPackInfo packInfo = listItem.getStickerPackInfo();
            if (packInfo != null) {
                packInfo.setDownloadedStickerCount(0);
                packInfo.setLastDownloadedDate(0);
                for (StickerPackDownloadInfo info : mStickerCountInfos) {
                    if (packInfo.getPack().equals(info.mThemeName)) {
                        packInfo.setDownloadedStickerCount(info.mCount);
                        packInfo.setLastDownloadedDate(info.mLastUpdateDate);
                        break;
                    }
                }
            }
        }
        mListAdapter.notifyDataSetChanged();
    }

    /**
     * One instance with useCache true reads the stored copy; its onPostExecute then starts an
     * instance with useCache false that asks the server.
     */
    private class StickerThemeListLoadTask extends AsyncTask<String, Void, ArrayList<StickerPackListItem>> {
        private boolean mUseCache;

        public StickerThemeListLoadTask(boolean useCache) {
            mUseCache = useCache;
        }

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected ArrayList<StickerPackListItem> doInBackground(String... params) {
            // The count snapshot is loaded once, off the UI thread, before the adapter needs it.
            if (mStickerCountInfos == null) {
                mStickerCountInfos = AirStickerDao.getInstance().getAllPackStickerDownloadInfo();
            }
            // A missing, empty or unparsable stored copy falls through to the network request in
            // this same pass.
            if (mUseCache) {
                try {
                    mHashableData = AirHashableDataDao.getInstance().getData("stickerPackList");
                    if (mHashableData != null && !ValidationUtils.isEmpty(mHashableData.getValue())) {
                        return parseStickerPackList(mHashableData.getValue());
                    }
                } catch (Exception e) {
                }
            }
            // Cleared so onPostExecute does not start a second pass after this one already used
            // the network. For example, with no stored copy the first task fetches from the
            // server, sees useCache false, hides the progress indicator and stops.
            mUseCache = false;
            return getStickerThemeList();
        }

        @Override
        protected void onPostExecute(ArrayList<StickerPackListItem> result) {
            boolean useCache = mUseCache;
            // An empty or null result keeps whatever list is shown. The network-error toast
            // appears only on a network pass that leaves the list empty. A null result from an
            // unchanged hash therefore shows nothing when the cached list is already displayed.
            if (result == null || result.size() <= 0) {
                if (mListAdapter.getList() == null || mListAdapter.getList().size() <= 0) {
                    if (!useCache) {
                        AirToastManager.showToastMessageCustom(R.string.error_message_network_short, Toast.LENGTH_SHORT);
                    }
                }
            } else {
                mListAdapter.setList(result);
                mListAdapter.notifyDataSetChanged();
            }

            // The progress indicator stays visible through the cached pass and is hidden only when
            // the network pass finishes.
            if (useCache) {
                new StickerThemeListLoadTask(false).execute();
            } else {
                setProgressVisible(false);
            }
        }
    }

    /**
     * Returns null on any failure, and also when the server hash matches the stored one while rows
     * are shown; callers read null as keep the current list.
     */
    private ArrayList<StickerPackListItem> getStickerThemeList() {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.STICKER_LIST, "POST");
            httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
            if (mHashableData != null) {
                // The local hash is sent only when rows are already displayed, since only then can
                // an unchanged answer be skipped.
                if (!ValidationUtils.isEmpty(mHashableData.getLocalHash()) && mListAdapter.getCount() > 0)
                    httpClient.setParameter("cHash", mHashableData.getLocalHash());
            }

            String response = httpClient.request();

            if (!ValidationUtils.isEmpty(response)) {
                String hashCode = JsonUtil.getString(response, "stickerHashCode");
                // A new response is stored and parsed when nothing is stored, when no rows are
                // shown, or when the hashes differ. For example, stored hash h1 with 10 rows shown
                // and response hash h1 returns null, while response hash h2 saves the response and
                // returns the parsed list.
                if (mHashableData == null || mListAdapter.getCount() <= 0 || !ValidationUtils.isSame(mHashableData.getLocalHash(), hashCode)) {
                    mHashableData = new AirHashableData("stickerPackList", hashCode, response);
                    AirHashableDataDao.getInstance().setData(mHashableData);
                    return parseStickerPackList(response);
                }
            }
        } catch (Exception e) {
        }

        return null;
    }

    /**
     * Each element of the sticker array is an object whose first key is the pack name. Stored
     * per-pack records are reused by matching their sub key to that name, and records left
     * unmatched afterwards are deleted. The list keeps the server's order.
     */
    private ArrayList<StickerPackListItem> parseStickerPackList(String response) throws JSONException {
        ArrayList<StickerPackListItem> packList = new ArrayList<StickerPackListItem>();

        ArrayList<AirHashableData> hasheableDatas = AirHashableDataDao.getInstance().getDataList("stickerPackItem");
        JSONArray jsonArray = JsonUtil.getJSONArray(response, "sticker");
        if (jsonArray != null) {
            int packCount = jsonArray.length();
            for (int i = 0; i < packCount; i++) {
                JSONObject jsonObject = jsonArray.optJSONObject(i);
                if (jsonObject != null) {
                    String packName = null;
                    try {
                        Iterator<String> keys = jsonObject.keys();
                        // Only the first key of each element is read; any further keys in the same
                        // object are ignored.
                        packName = keys.next();

                        // 저장된 데이터가 있으면 재사용하고, 남은 목록에서 제외한다.
                        AirHashableData hasheableData = null;
                        for (AirHashableData currentHashData : hasheableDatas) {
                            if (ValidationUtils.isSame(packName, currentHashData.getSubKey())) {
                                hasheableData = currentHashData;
                                // The break right after the removal ends the for-each before its
                                // iterator advances again, so removing from the list being
                                // iterated does not throw ConcurrentModificationException.
                                hasheableDatas.remove(currentHashData);
                                break;
                            }
                        }

                        if (hasheableData == null) {
                            // A pack with no stored record gets a new one built from its JSON
                            // value under the pack-name key.
                            hasheableData = new AirHashableData("stickerPackItem", packName, JsonUtil.getString(jsonObject, packName), null, null);
                        }

                        // An element that throws JSONException is skipped, and the remaining packs
                        // are still parsed.
                        StickerPackListItem packInfo = new StickerPackListItem(hasheableData);
                        packList.add(packInfo);
                    } catch (JSONException e) {
                    }
                }
            }

            if (hasheableDatas.size() > 0) {
                // Records still in the working list belong to packs the response no longer lists,
                // so they are deleted.
                AirHashableDataDao.getInstance().deleteData(hasheableDatas);
                for (AirHashableData hashData : hasheableDatas) {
                    FileUtils.getStickerThemeCacheFilePath(hashData.getKey(), 0);
                }
            }

            // The sticker date is written only when the response contains a sticker array, as
            // local time in yyyyMMddHHmmss form.
            AirPreferenceManager.getInstance().setStickerDate(DateTimeUtils.convertDateToString(new Date(), "yyyyMMddHHmmss"));
        }

        return packList;
    }

    @Override
    public void onComplete(boolean isSuccess) {
        if (isSuccess) {
            updateStickerDataSet();
        }
    }
}
