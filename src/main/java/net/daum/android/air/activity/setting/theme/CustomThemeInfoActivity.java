/*
 * Shows the detail screen for one theme passed in the launching intent and drives a single button
 * through download, install and apply. getThemeStatus works out the state from the installed
 * package's version, the chosen-theme preference and the mDownloaded flag, and both populate and
 * the button's click handler switch on that state. Downloads run in CustomThemeDownloadTask, which
 * writes to one fixed temp APK path and can resume it using a small JSON record (DownloadInfoData)
 * kept in the same folder. A shared cancelChecker lets the back key, the cancel icon and onDestroy
 * stop a running transfer, and lets onPostExecute ignore its result.
 */
package net.daum.android.air.activity.setting.theme;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirCustomThemeDownloadManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.CustomTheme;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.MediaDao;

import org.json.JSONException;
import org.json.JSONStringer;

public class CustomThemeInfoActivity extends BaseActivity {

    private static final String TAG = CustomThemeInfoActivity.class.getSimpleName();

    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";

    /**
     * Button states returned by getThemeStatus. NONE also acts as the fallback whenever the
     * package lookup gives no usable match.
     */
    private static final int THEME_STATUS_NONE = 0;
    private static final int THEME_STATUS_DOWNLOADED = 1;
    private static final int THEME_STATUS_INSTALLED = 2;
    private static final int THEME_STATUS_APPLIED = 3;

    /**
     * Name of the JSON resume record, kept in the same directory as the temp APK so the two stay
     * paired.
     */
    private static final String DOWNLOAD_INFO_FILENAME = "__download_info__";

    private Context mContext;
    private CustomTheme mTheme;

    private TextView mTitleText;
    private TextView mVersionText;

    private TextView mDownloadBtn;
    private ViewGroup mDownloadProgressLayout;
    private ViewGroup mAppliedView;

    private ImageView mThumbnailView;

    private CustomThemeDownloadTask mThemeDownloadTask;
    /**
     * One flag shared by the activity and every download task. The back key, the cancel icon and
     * onDestroy set it; doInBackground clears it just before each transfer; onPostExecute reads it
     * to drop cancelled results.
     */
    private TransmitCancelChecker cancelChecker = new TransmitCancelChecker();
    private String mDownloadFilePath;

    /**
     * Resume record read at startup or created when a new download begins. It is null when no
     * record file exists, when parsing failed, or after a code-6 failure clears it.
     */
    private DownloadInfoData mLastDownloadInfo;
    private ImageView mEventBadgeView;
    
    private WebView mPreviewWebView;

    /**
     * True once this exact url and version finished downloading, either from the stored record or
     * from onPostExecute. It lets getThemeStatus report DOWNLOADED while the package is not
     * installed at the theme's version.
     */
    private boolean mDownloaded;

    /**
     * When true, the button opens the theme's event scheme instead of downloading. It is set only
     * for EVENT-permission themes that are not purchased while the event is running.
     */
    private boolean mIsGotoScheme;

    private View mPricePanel;
    private TextView mPriceField;
    private TextView mFreeField;

    /**
     * Only forwards the pack name and version to the download manager's loadCustomThemeInfo.
     */
    public static void invokeActivityByPackName(Context context, String packName, String version) {
        AirCustomThemeDownloadManager.getInstance().loadCustomThemeInfo(context, packName, version);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;

        setContentView(R.layout.custom_theme_info);
        setHeaderTitle(R.string.custom_theme_download, 1);

        // The theme must arrive as a Parcelable extra. Without it the screen finishes and
        // initialize/populate never run, so the code they reach assumes mTheme is non-null.
        mTheme = (CustomTheme) getIntent().getParcelableExtra("CUSTOM_THEME_OBJECT");
        if (mTheme == null) {
            finish();
        } else {
            initialize();
            populate();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-evaluates the button on every return, for example after the package installer closes,
        // because install state is read fresh from PackageManager.
        populate();
    }

    @Override
    protected void onDestroy() {
        // Cancels through the shared checker so a transfer still running in the background stops
        // once the screen is gone.
        if (mThemeDownloadTask != null) {
            mThemeDownloadTask.downloadCancel();
        }
        super.onDestroy();
    }

    private void initialize() {
        mDownloaded = false;

        // Every theme uses the same temp file. Only the resume record decides whether bytes
        // already there belong to the current theme.
        mDownloadFilePath = getDirectory() + "custom_temp_file.apk";

        mThumbnailView = (ImageView) findViewById(R.id.thumb_image);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mVersionText = (TextView) findViewById(R.id.version_text);
        mDownloadBtn = (TextView) findViewById(R.id.download_btn);
        mAppliedView = (ViewGroup) findViewById(R.id.applied_view);

        mPreviewWebView = (WebView) findViewById(R.id.preview);
        mPreviewWebView.getSettings().setJavaScriptEnabled(true);

        mEventBadgeView = (ImageView) findViewById(R.id.event_badge);

        mPricePanel = findViewById(R.id.pricePanel);
        mPriceField = (TextView) findViewById(R.id.priceField);
        mFreeField = (TextView) findViewById(R.id.freeField);
        
        // The client version stays empty if the app's own package lookup fails. It is passed to
        // the preview page either way.
        String client = "";
        try {
            PackageManager manager = this.getPackageManager();
            PackageInfo info = manager.getPackageInfo(this.getPackageName(), 0);
            client = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        
        String preview = NetworkC.Url_Pnokeyo.CUSTOM_THEME_PREVIEW_URL;
        preview = String.format("%s?&lang=%s&clientVersion=%s&packageName=%s&themeVersion=%s&country=%s", 
                preview,
                AirLocaleManager.getInstance().getCurrentLocale(),
                client,
                mTheme.getPackName(),
                mTheme.getMwVersion(),
                AirLocaleManager.getInstance().getCountryCode());
        
        // preview URL update
        mPreviewWebView.loadUrl(preview);

        // overriding webview activity
        mPreviewWebView.setWebViewClient(new WebViewClient() {
            // Keeps every link the preview opens inside this WebView. Returning true tells the
            // WebView the load has already been handled.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        mPreviewWebView.setFocusable(false);
        mPreviewWebView.setFocusableInTouchMode(false);

        mTitleText.setText(mTheme.getMwTitle());
        
        // The price panel appears only when both the policy and the price are non-empty. The price
        // is then struck through, the policy text is shown beside it, and the version is hidden.
        if(!ValidationUtils.isEmpty(mTheme.getPricePolicy()) && !ValidationUtils.isEmpty(mTheme.getPrice())){
            mVersionText.setVisibility(View.GONE);
            mPricePanel.setVisibility(View.VISIBLE);
            mPriceField.setText(mTheme.getPrice());
            mPriceField.setPaintFlags(mPriceField.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mFreeField.setText(mTheme.getPricePolicy());
        }else{
            mVersionText.setText(mTheme.getMwVersion());
            mVersionText.setVisibility(View.VISIBLE);
            mPricePanel.setVisibility(View.GONE);
        }

        String imageUrl = mTheme.getMwThumbImageUrl();
        if (!ValidationUtils.isEmpty(imageUrl)) {
            // The tag records which image this view expects, so a late callback for a different
            // key is ignored.
            mThumbnailView.setTag(FileUtils.getMediaKeyFromUrl(imageUrl));
            final WasMediaManager mediaManager = WasMediaManager.getInstance();
            boolean startDownload = true;

            /*
             * CHECK IF WE CAN USE IN-MEMORY CACHE.
             */
            Bitmap bitmap = mediaManager.getImageThumbnail(imageUrl,
                    startDownload, new AirImageDownloadManager.ImageLoadedListener() {
                        @Override
                        public void imageLoaded(String providedId, String providedPath,
                                Drawable providedImageDrawable) {
                            // Only applies the drawable when the delivered id equals the current
                            // tag.
                            Object tag = mThumbnailView.getTag();
                            if (tag instanceof String
                                    && ValidationUtils.isSame((String) tag, providedId)) {
                                mThumbnailView.setImageDrawable(providedImageDrawable);
                            }
                        }
                    });

            // A non-null result is the cached bitmap returned at once. Otherwise the listener
            // above delivers the image later.
            if (bitmap != null) {
                mThumbnailView.setImageDrawable(new BitmapDrawable(mContext.getResources(), bitmap));
            }
        }
        
        // event badge
        if (ValidationUtils.isSame(mTheme.getTag(), "EVENT")) {
            mEventBadgeView.setVisibility(View.VISIBLE);
        }

        // 테마 상태에 따른 버튼 설정
        if (ValidationUtils.isSame(mTheme.getPermission(), "EVENT")) {
            // For EVENT themes: if purchased, the normal download flow is used; if not purchased
            // and the event is running, the button opens the event scheme; if not purchased and
            // the event has ended, the button is disabled with an expiry message. Non-EVENT themes
            // keep mIsGotoScheme false.
            if (ValidationUtils.isSame(mTheme.getPuchased(), "true")) {
                mIsGotoScheme = false;
            }else{
                if (ValidationUtils.isSame(mTheme.getRunningEvent(), "true")) {
                    mIsGotoScheme = true;
                } else {
                    mDownloadBtn.setText(net.daum.android.air.R.string.limited_sticker_download_date_expired);
                    mDownloadBtn.setEnabled(false);
                }
            }
        }

        mDownloadProgressLayout = (ViewGroup) findViewById(R.id.download_progress_layout);
        mDownloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mIsGotoScheme) {
                    AirCustomSchemeManager.processGotoCustomScheme(CustomThemeInfoActivity.this, Uri.parse(mTheme.getEventScheme()));
                    finish();
                } else  {
                    // The status is read again at click time, so an install or uninstall done
                    // outside the app is picked up.
                    switch (getThemeStatus()) {
                        case THEME_STATUS_DOWNLOADED: {
                            // Opens the system installer on the already downloaded temp APK. If
                            // the file has since been deleted, the click does nothing.
                            File file = new File(mDownloadFilePath);
                            if (file.exists()) {
                                Intent intent = new Intent(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                                startActivity(intent);
                            }
                            break;
                        }
                        case THEME_STATUS_INSTALLED: {
                            // CUSTOM THEME APPLY
                            // 커스텀 테마 적용 로그 전송
                            AirCustomThemeManager.getInstance().sendCustomThemeApplyLog(mTheme.getPackageName(), mTheme.getVersion());
                            // The log is sent first, then the package is saved as the chosen
                            // theme, and the app restarts so the new theme takes effect.
                            AirPreferenceManager.getInstance().setCustomTheme(mTheme.getPackageName());
                            restartApplication();
                            break;
                        }
                        default: {
                            // A fresh task is built on each click because an AsyncTask instance
                            // can only be executed once.
                            mThemeDownloadTask = new CustomThemeDownloadTask(mTheme.getMwDownloadUrl());
                            mThemeDownloadTask.execute();
                            break;
                        }
                    }
                }
            }
        });
        loadDownloadInfo();
    }

    /**
     * The default branch resets the button only when a task exists and has finished. Before any
     * download starts, the state set in initialize and the layout, such as the expired-event text,
     * is left as it is.
     */
    private void populate() {
        switch (getThemeStatus()) {
            case THEME_STATUS_DOWNLOADED: {
                mAppliedView.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.VISIBLE);
                mDownloadBtn.setText(R.string.custom_theme_install);
                mDownloadProgressLayout.setVisibility(View.GONE);
                break;
            }
            case THEME_STATUS_INSTALLED: {
                mAppliedView.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.VISIBLE);
                mDownloadBtn.setText(R.string.button_apply);
                mDownloadProgressLayout.setVisibility(View.GONE);
                break;
            }
            case THEME_STATUS_APPLIED: {
                mAppliedView.setVisibility(View.VISIBLE);
                mDownloadBtn.setVisibility(View.GONE);
                break;
            }
            default: {
                if (mThemeDownloadTask != null && !mThemeDownloadTask.IsDownloading()) {
                    mAppliedView.setVisibility(View.GONE);
                    mDownloadBtn.setVisibility(View.VISIBLE);
                    mDownloadBtn.setText(R.string.button_do_down);
                }
                break;
            }
        }
    }

    /**
     * Example: installed versionName "1.2", theme version "1.2" and a preference equal to the
     * package name give APPLIED; a different preference gives INSTALLED. Installed "1.1" with
     * mDownloaded true gives DOWNLOADED. A package that is not installed gives DOWNLOADED or NONE
     * depending on mDownloaded.
     */
    private int getThemeStatus() {
        PackageManager pm = this.getPackageManager();
        PackageInfo info = null;

        try {
            // NameNotFoundException here means the theme package is not installed.
            info = pm.getPackageInfo(mTheme.getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return (mDownloaded) ? THEME_STATUS_DOWNLOADED : THEME_STATUS_NONE;
        }

        if (info != null) {
            if (info.versionName.equals(mTheme.getMwVersion())) {
                // Versions are matched by exact string equality, so "1.2" and "1.2.0" count as
                // different.
                return (AirPreferenceManager.getInstance().getCustomTheme().equals(mTheme.getPackageName()))
                        ? THEME_STATUS_APPLIED
                        : THEME_STATUS_INSTALLED;
            } else if (mDownloaded) {
                return THEME_STATUS_DOWNLOADED;
            } else {
                return THEME_STATUS_NONE;
            }
        }

        return THEME_STATUS_NONE;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Marks any running download as cancelled so it stops and its onPostExecute makes no
            // UI changes.
            cancelChecker.setCancelled(true);
            return super.onKeyDown(keyCode, event);
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * doInBackground returns 0 on success, 1 for a missing URL, a failed transfer or an exception,
     * and 2 when external storage cannot be used. onPostExecute maps each code to the install step
     * or an alert.
     */
    public class CustomThemeDownloadTask extends AsyncTask<Void, Integer, Integer> {

        private ProgressBar mProgressBar;
        private ImageView mDownloadCancel;
        private boolean mIsDownLoading;

        private String mPackageUrl;

        public CustomThemeDownloadTask(String packageUrl) {
            this.mPackageUrl = packageUrl;
            this.mIsDownLoading = false;
        }

        /**
         * Sets the shared activity-level flag, so it affects whichever transfer is currently
         * polling cancelChecker.
         */
        public void downloadCancel() {
            cancelChecker.setCancelled(true);
        }

        public boolean IsDownloading() {
            return this.mIsDownLoading;
        }

        @Override
        protected void onPreExecute() {
            // Runs on the UI thread before doInBackground. The progress bar found here is later
            // handed to MediaDao so it can show transfer progress.
            this.mIsDownLoading = true;
            mProgressBar = (ProgressBar) findViewById(R.id.download_progress);
            mDownloadCancel = (ImageView) findViewById(R.id.download_cancel);
            mDownloadBtn.setVisibility(View.GONE);

            mDownloadProgressLayout.setVisibility(View.VISIBLE);
            mDownloadCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Restores the download button at once, because onPostExecute returns early
                    // for cancelled downloads and will not do it.
                    mDownloadProgressLayout.setVisibility(View.GONE);
                    mDownloadBtn.setVisibility(View.VISIBLE);
                    downloadCancel();
                }
            });
        }

        @Override
        protected Integer doInBackground(Void... params) {
            if (ValidationUtils.canUseSdcard()) {

                if (!ValidationUtils.isEmpty(mPackageUrl)) {
                    try {
                        long startPosition = 0;
                        // Resumes only when the saved record matches this theme's url and version.
                        // For example, 300000 bytes already in the temp file give startPosition
                        // 300000. Otherwise a new record with comp=false is written and the
                        // transfer starts at 0.
                        if (mLastDownloadInfo != null && mLastDownloadInfo.isSameTheme(mTheme)) {
                            File f = new File(mDownloadFilePath);
                            if (f.exists()) {
                                startPosition = f.length();
                            }
                        } else {
                            createDownloadInfo(mTheme);
                        }

                        // Clears any cancel left from an earlier attempt or back press. It must
                        // run before the transfer, or the transfer would stop immediately.
                        cancelChecker.setCancelled(false);
                        int errorCode = MediaDao.downloadFileFromUrl(mPackageUrl, startPosition,
                                mDownloadFilePath, mProgressBar, cancelChecker);

                        // Any non-zero code from the transfer becomes the generic failure result
                        // 1.
                        if (errorCode == 0)
                            return 0;
                        else {
                            // this error invalidates the saved resume info
                            if (errorCode == 6) {
                                mLastDownloadInfo = null;
                                removeDownloadInfo();
                            }
                            return 1;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return 1;
                } else {
                    return 1;
                }
            } else {
                return 2;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Cleared before the cancel check so populate's default branch can show the button
            // again even after a cancelled download.
            mIsDownLoading = false;

            // A cancelled download produces no installer or alert. The cancel icon has already
            // restored the button.
            if (cancelChecker.getCancelled()) return;

            if (result == 0) {

                File file = new File(mDownloadFilePath);
                if (file.exists()) {
                    // Saves comp=true so later visits see the finished download through
                    // loadDownloadInfo and go straight to install.
                    if (mLastDownloadInfo != null) {
                        mLastDownloadInfo.mComplete = true;
                        saveDownloadInfo();
                    }

                    mDownloaded = true;
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setDataAndType(Uri.fromFile(file),
                            "application/vnd.android.package-archive");
                    startActivity(intent);
                }
            } else if (result == 1) {
                // Display alert
                showMessage(R.string.fail_download_theme_title,
                        R.string.fail_download_theme_text);

                mDownloadProgressLayout.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.VISIBLE);
            } else if (result == 2) {
                // SD카드 권한 오류
                // Display alert
                showMessage(R.string.fail_download_theme_title,
                        R.string.error_message_sdcard_is_not_mounted);
                mDownloadProgressLayout.setVisibility(View.GONE);
                mDownloadBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Both the temp APK and the resume record live in this directory.
     */
    private String getDirectory() {
        return C.Value.INVISIBLE_CUSTOM_FILE_FOLDER_WATERMARK_PATH;
    }

    /**
     * Any read or parse failure is ignored and leaves mLastDownloadInfo null. The next download
     * then starts at 0 and writes a new record.
     */
    private void loadDownloadInfo() {
        String dirPath = getDirectory();
        String path = dirPath + DOWNLOAD_INFO_FILENAME;
        if (FileUtils.isExistFile(path)) {
            try {
                String data = FileUtils.readFile(path);
                mLastDownloadInfo = new DownloadInfoData(data);
                // mDownloaded is true only when the record's url and version both match this theme
                // and the record is marked complete.
                mDownloaded = (mLastDownloadInfo.isSameTheme(mTheme) && mLastDownloadInfo.mComplete);
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /**
     * Replaces any record for another theme, so the existing temp file is then downloaded again
     * from offset 0.
     */
    private void createDownloadInfo(CustomTheme theme) {
        mLastDownloadInfo = new DownloadInfoData(theme);
        saveDownloadInfo();
    }

    private void removeDownloadInfo() {
        String dirPath = getDirectory();
        String path = dirPath + DOWNLOAD_INFO_FILENAME;
        FileUtils.deleteFile(path);
    }

    /**
     * Write failures are ignored. The record then exists only in memory and is lost when the
     * screen closes.
     */
    private void saveDownloadInfo() {
        String dirPath = getDirectory();
        String path = dirPath + DOWNLOAD_INFO_FILENAME;
        try {
            FileUtils.writeBytesToFile(path, mLastDownloadInfo.getJsonData().getBytes());
        } catch (Exception e) {
            // ignore
        }
    }

    /**
     * Resume record stored as JSON with the keys "url", "ver" and "comp", matching what the JSON
     * constructor reads back.
     */
    private class DownloadInfoData {
        public String mUrl;
        public String mVersion;
        public boolean mComplete;

        public DownloadInfoData(String json) throws JSONException {
            mUrl = JsonUtil.getString(json, "url");
            mVersion = JsonUtil.getString(json, "ver");
            mComplete = JsonUtil.getBoolean(json, "comp");
        }

        public DownloadInfoData(CustomTheme theme) {
            mUrl = theme.getMwDownloadUrl();
            mVersion = theme.getMwVersion();
            mComplete = false;
        }

        /**
         * The url and the version must both match. A new version at the same URL counts as a
         * different download.
         */
        public boolean isSameTheme(CustomTheme theme) {
            return mUrl.equals(theme.getMwDownloadUrl()) && mVersion.equals(theme.getMwVersion());
        }

        public String getJsonData() throws JSONException {
            JSONStringer stringer = new JSONStringer();
            stringer.object();

            stringer.key("url");
            stringer.value(mUrl);
            stringer.key("ver");
            stringer.value(mVersion);
            stringer.key("comp");
            stringer.value(mComplete);

            stringer.endObject();
            return stringer.toString();
        }
    }
}
