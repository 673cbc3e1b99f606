/*
 * Shows one custom theme passed in as an Intent extra and moves it through download, install and
 * apply. getThemeStatus derives a state from the installed package's version, the saved
 * current-theme preference and mDownloaded. populate turns that state into button text and
 * visibility, and the button's click handler acts on the same state. CustomThemeDownloadTask
 * fetches the APK into a fixed temp path and resumes from the existing file length when a saved
 * JSON record matches the theme's URL and version. invokeActivityByPackName fetches theme info
 * from the server, sets the static name and version used by the preview URL, then opens this
 * screen.
 */
package net.daum.android.air.activity.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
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
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirCustomSchemeManager;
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
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.MediaDao;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class CustomThemeInfoActivity extends BaseActivity {

	private static final String  TAG = CustomThemeInfoActivity.class.getSimpleName();
	private final static boolean TR_LOG = false;

	/**
	 * Values returned by getThemeStatus. NONE covers both "not installed and not downloaded" and
	 * "installed with another version but not downloaded".
	 */
	private static final int THEME_STATUS_NONE       = 0;
	private static final int THEME_STATUS_DOWNLOADED = 1;
	private static final int THEME_STATUS_INSTALLED  = 2;
	private static final int THEME_STATUS_APPLIED    = 3;
	private static final String FILTER = "mypeople";
	/**
	 * Name of the JSON resume record. It sits in the same directory as the temp APK.
	 */
	private static final String DOWNLOAD_INFO_FILENAME  = "__download_info__";

	private Context 		mContext;
	private ImageView		mThumbnailView;
	private WebView			mPreviewWebView;
	private TextView		mTitleText;
	private TextView		mVersionText;
	private TextView		mDownloadBtn;
	private ViewGroup		mAppliedView;
	private CustomTheme     mTheme;
	private String			mDownloadFilePath;
	/**
	 * Becomes true when a download finishes in this activity, or when the loaded record matches
	 * this theme and is marked complete. getThemeStatus then reports DOWNLOADED when the package
	 * is missing or its version differs.
	 */
	private boolean	        mDownloaded;
	private CustomThemeDownloadTask  mThemeDownloadTask;
	private ImageView		    mEventBadgeView;
	private ViewGroup           mDownloadProgressLayout;
	private boolean             mIsGotoScheme;
    /**
     * These static fields are written by invokeActivityByPackName's background task and read in
     * initialize for the preview URL. If the activity is opened another way, they hold whatever an
     * earlier call left, or null.
     */
    private static String       mThemeName;
    private static String       mThemeVersion;
    private DownloadInfoData    mLastDownloadInfo; 
	/**
	 * Shared by the back key, onDestroy and the cancel button. It is passed to the download call
	 * and checked in onPostExecute. Nothing in this class sets it back to false, so it stays set
	 * for the rest of the activity's life.
	 */
	private TransmitCancelChecker cancelChecker = new TransmitCancelChecker();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		setContentView(R.layout.custom_theme_info);
		setHeaderTitle(R.string.custom_theme_download, 1);
		// Without the extra the activity closes at once, and initialize and populate never run.
		mTheme = getIntent().getParcelableExtra("CUSTOM_THEME_OBJECT");
        if(mTheme == null) {
            finish();
		} else {
			initialize();
			populate();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-reading the package state here updates the button after the user returns from the
		// system installer.
		populate();
	}

	@Override
	protected void onDestroy() {
		if (mThemeDownloadTask != null) {
			// Cancels through the shared checker, so onPostExecute skips its UI work.
			mThemeDownloadTask.downloadCancel();
		}
		super.onDestroy();
	}

	private void initialize() {
		mDownloaded        = false;
		// Every theme downloads to this same file name. That is why the resume record is needed to
		// tell whether a partial file belongs to the current theme.
		mDownloadFilePath  = getDirectory() + "custom_temp_file.apk";
        mThumbnailView 	   = (ImageView) findViewById(R.id.thumb_image);
		mTitleText 	 	   = (TextView) findViewById(R.id.title_text);
		mVersionText 	   = (TextView) findViewById(R.id.version_text);
		mDownloadBtn 	   = (TextView) findViewById(R.id.download_btn);
		mAppliedView 	   = (ViewGroup)findViewById(R.id.applied_view);
		mPreviewWebView	   =(WebView)findViewById(R.id.preview);
		
		// Enable the JavaScript
		mPreviewWebView.getSettings().setJavaScriptEnabled(true);
		
	    mEventBadgeView = (ImageView)findViewById(R.id.event_badge);

	    String currentVersion = "";
		PackageManager  manager = null;
		try {
			manager = getPackageManager();
			PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
			currentVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// The query starts with "?&" and carries, in order: locale, this app's versionName (empty
		// if the lookup failed), the static theme name, the static theme version, and the country
		// code.
		String previewUrl = String.format("%s?&lang=%s&clientVersion=%s&packageName=%s&themeVersion=%s&country=%s",  NetworkC.Url_Pnokeyo.CUSTOM_THEME_PREVIEW_URL, AirLocaleManager.getInstance().getCurrentLocale(),currentVersion,mThemeName,mThemeVersion, AirLocaleManager.getInstance().getCountryCode());
		mPreviewWebView.loadUrl(previewUrl);

		// Create a sub-class object of WebViewClient
		mPreviewWebView.setWebViewClient(new WebViewClientClass());
		mPreviewWebView.setFocusable(false);
		mPreviewWebView.setFocusableInTouchMode(false);
		mTitleText.setText(mTheme.getMwTitle());
		mVersionText.setText(mTheme.getMwVersion());
		
		// set thumb image
		String thumbImageUrl = mTheme.getMwThumbImageUrl();
        if(!ValidationUtils.isEmpty(thumbImageUrl)) {
        	// The tag holds the thumbnail's media key. The async callback applies its drawable
        	// only when the tag equals the photoUri it reports, so a load that doesn't match the
        	// current thumbnail cannot replace it.
        	mThumbnailView.setTag(FileUtils.getMediaKeyFromUrl(thumbImageUrl));
            Bitmap bm = WasMediaManager.getInstance().getImageThumbnail(thumbImageUrl, true, new AirImageDownloadManager.ImageLoadedListener() {
                @Override
                public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
                    Object tagObject = mThumbnailView.getTag();
                    if(tagObject instanceof String && ValidationUtils.isSame((String)tagObject, photoUri)) {
                        mThumbnailView.setImageDrawable(imageDrawable);
                    }
                }
            });
            // A non-null return is an image that is ready now and is shown immediately. Otherwise
            // the listener fills the view later.
            if(bm != null){
            	mThumbnailView.setImageDrawable(new BitmapDrawable(mContext.getResources(), bm));
            }
        }
        
        if (ValidationUtils.isSame(mTheme.getTag(), "EVENT")) {
        	mEventBadgeView.setVisibility(View.VISIBLE);
        }

		// For EVENT themes: purchased uses the normal flow; a running event sends the click to the
		// event scheme; otherwise the button is disabled. For example, with defaults from
		// invokeActivityByPackName, a reply with permission "EVENT" and no purchased or
		// runningEvent flags ends in the disabled, expired state.
		if (ValidationUtils.isSame(mTheme.getPermission(), "EVENT")) {
        	if (ValidationUtils.isSame(mTheme.getPuchased(), "true")) {
        		mIsGotoScheme = false;
        	} else if (ValidationUtils.isSame(mTheme.getRunningEvent(), "true")) {
        		mIsGotoScheme = true;
        	} else {
        		mDownloadBtn.setText(R.string.limited_sticker_download_date_expired);
        		mDownloadBtn.setEnabled(false);
        	}
		}
		mDownloadProgressLayout = (ViewGroup) findViewById(R.id.download_progress_layout);
		mDownloadBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The scheme path ignores the theme status entirely and closes this screen.
				if (mIsGotoScheme) {
					AirCustomSchemeManager.processGotoCustomScheme(CustomThemeInfoActivity.this, Uri.parse(mTheme.getEventScheme()));
	                finish();
				} else {
					// DOWNLOADED hands the temp APK to the package installer. INSTALLED logs the
					// apply, stores the package as the current theme and restarts. NONE and
					// APPLIED fall to default and start a new download, although the button is
					// hidden when APPLIED.
					switch(getThemeStatus()) {
						case THEME_STATUS_DOWNLOADED:
							File themeFile = new File(mDownloadFilePath);
							if(themeFile.exists()) {
								Intent intentDownload = new Intent(Intent.ACTION_VIEW);
								intentDownload.setDataAndType(Uri.fromFile(themeFile), "application/vnd.android.package-archive");
								startActivity(intentDownload);
							}
							break;
						case THEME_STATUS_INSTALLED:
							AirCustomThemeManager.getInstance().sendCustomThemeApplyLog(mTheme.getPackageName(), mTheme.getVersion());
							AirPreferenceManager.getInstance().setCustomTheme(mTheme.getPackageName());
							restartApplication();
							break;
						default:
							mThemeDownloadTask = new CustomThemeDownloadTask(mTheme.getMwDownloadUrl());
							mThemeDownloadTask.execute();
							break;
					}
				}
			}
			
		});
		// This runs inside initialize, before onCreate's first populate, so mDownloaded already
		// reflects a download completed on an earlier visit.
		loadDownloadInfo();
	}

	private void populate() {
		switch(getThemeStatus()) {
			case THEME_STATUS_DOWNLOADED:
				mAppliedView.setVisibility(View.GONE);
				mDownloadBtn.setVisibility(View.VISIBLE);
				mDownloadBtn.setText(R.string.custom_theme_install);
				mDownloadProgressLayout.setVisibility(View.GONE);
				break;
			case THEME_STATUS_INSTALLED:
				mAppliedView.setVisibility(View.GONE);
				mDownloadBtn.setVisibility(View.VISIBLE);
				mDownloadBtn.setText(R.string.button_apply);
				mDownloadProgressLayout.setVisibility(View.GONE);
				break;
			case THEME_STATUS_APPLIED:
				mAppliedView.setVisibility(View.VISIBLE);
				mDownloadBtn.setVisibility(View.GONE);
				break;
			default:
				// In the NONE state the button is restored only after a task has finished. Before
				// any download it keeps its layout text, and while a task runs it stays hidden.
				if(mThemeDownloadTask != null && mThemeDownloadTask.IsDownloading() == false) {
					mAppliedView.setVisibility(View.GONE);
					mDownloadBtn.setVisibility(View.VISIBLE);
					mDownloadBtn.setText(R.string.button_do_down);
				}
				break;
		}
	}

	public static void invokeActivityByPackName(final Context context,final String pack, final String version) {
		new AsyncTask<Void, Void, CustomTheme>() {
			private String mResultText = null;
			private ProgressDialog mProgressDialog = null;

			@Override
			protected void onPreExecute() {
				// The dialog is shown before setContentView. It then uses the busy layout, and
				// touches outside it do not dismiss it.
				mProgressDialog = new ProgressDialog(context);
	        	mProgressDialog.setCanceledOnTouchOutside(false);
				mProgressDialog.show();
	            mProgressDialog.setContentView(R.layout.popup_busy);
            	TextView progressPopup_message = (TextView)mProgressDialog.findViewById(R.id.progressPopup_message);
            	progressPopup_message.setText(R.string.message_loading);
			}

			@Override
			protected CustomTheme doInBackground(Void... params) {
				CustomTheme theme;
				try {
					theme = new CustomTheme(2);
					AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(
							NetworkC.Url_Pnokeyo.CUSTOM_THEME_INFO_URL,
							"POST");
					httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
					httpClient.setParameter("packageName", pack);
					httpClient.setParameter("themeVersion", version);
					// The static fields are written on the background thread, before the request.
					// initialize later reads them for the preview URL.
					mThemeName=pack;
					mThemeVersion=version;
					String resultXml = httpClient.request();

					JSONObject packInfoObject = JsonUtil.getJSONObject(resultXml,"themeInfo");
					theme.setMwTitle(JsonUtil.getString(packInfoObject, "title"));
					theme.setMwDownloadUrl(JsonUtil.getString(packInfoObject, "downloadUrl"));
					theme.setPackageName(JsonUtil.getString(packInfoObject, "androidPackageName"));
					theme.setMwVersion(JsonUtil.getString(packInfoObject, "version"));
					theme.setMwThumbImageUrl(JsonUtil.getString(packInfoObject, "thumbImageUrl"));
					theme.setMwPreviewImageUrl(JsonUtil.getString(packInfoObject, "previewImageUrl"));
					// Missing keys fall back to these defaults. A reply without downloadPermission
					// is treated as "FREE" and never reaches the EVENT branch in initialize.
					theme.setPermission(JsonUtil.optString(packInfoObject, "downloadPermission", "FREE"));
					theme.setPuchased(JsonUtil.optString(packInfoObject, "purchased", "false"));
					theme.setRunningEvent(JsonUtil.optString(packInfoObject, "runningEvent", "false"));
					theme.setEventScheme(JsonUtil.optString(packInfoObject, "eventScheme", "false"));
					theme.setTag(JsonUtil.optString(packInfoObject, "tag", "FREE"));
            	} catch(AirHttpException ahe){
            		// For server-handled error codes mResultText stays null, so onPostExecute
            		// shows no popup. Other failures show the network error.
            		if (!ahe.isServerHandledWasErrorCode()) {
	            		mResultText = context.getString(R.string.error_message_network);
            		}
            		return null;
            	} catch (Exception e) {
            		mResultText = context.getString(R.string.error_message_network);
            		return null;
            	} 

				return theme;
			}

			@Override
			protected void onPostExecute(CustomTheme result) {
				if (result != null) {
					Intent intent = new Intent(context, CustomThemeInfoActivity.class).putExtra("CUSTOM_THEME_OBJECT", result); 
					
					// CLEAR_TOP reuses an existing instance of this activity in the task instead
					// of stacking another on top.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					context.startActivity(intent);
				} else if (!ValidationUtils.isEmpty(mResultText)) {
	    			Intent intent = new Intent(context, MessagePopup.class);
	    			intent.putExtra("message_popup_title",  context.getResources().getString(R.string.error_title_network));
	    			intent.putExtra("message_popup_message", mResultText);
	    			context.startActivity(intent);
				}
		    	// The busy dialog is dismissed in every outcome, and any exception from dismiss is
		    	// ignored.
		    	if (mProgressDialog != null && mProgressDialog.isShowing()) {
		    		try {
		    			mProgressDialog.dismiss();
					} catch (Exception e) {
					}
		    	}
			}
		}.execute();
	}

	/**
	 * Example: installed "1.2" matching mwVersion "1.2" with this package saved as current gives
	 * APPLIED, and without it gives INSTALLED. Installed "1.1" against "1.2" gives DOWNLOADED if
	 * mDownloaded, else NONE. A missing package gives DOWNLOADED or NONE by the same flag.
	 */
	private int getThemeStatus() {
		PackageInfo info;
		PackageManager pm = getPackageManager();
		try {
			info = pm.getPackageInfo(mTheme.getPackageName(), PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			if(mDownloaded) {
				return THEME_STATUS_DOWNLOADED;
			}
			return THEME_STATUS_NONE;
		}

		if(info != null) {
			if(info.versionName.equals(mTheme.getMwVersion()) == true) {
				if(AirPreferenceManager.getInstance().getCustomTheme().equals(mTheme.getPackageName())) {
					return THEME_STATUS_APPLIED;
				} else {
					return THEME_STATUS_INSTALLED;
				}
			} else if(mDownloaded) {
				return THEME_STATUS_DOWNLOADED;
			}
		}
		return THEME_STATUS_NONE;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        case KeyEvent.KEYCODE_BACK :
        	// Pressing back also cancels any running download through the shared checker.
        	cancelChecker.setCancelled(true);
            return super.onKeyDown(keyCode, event);
		default:
			return super.onKeyDown(keyCode, event);
		}
    }
    
	private class WebViewClientClass extends WebViewClient{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Links load inside the preview WebView rather than being handed to another app.
			view.loadUrl(url);
			return true;
		  }
	}
	
    /**
     * Result codes from doInBackground: 0 means the APK was fetched, 1 means any download failure
     * or empty URL, 2 means external storage is unusable.
     */
    public class CustomThemeDownloadTask extends AsyncTask<Void, Integer, Integer> {

        private ProgressBar mProgressBar;
        private String 	  	mPackageUrl;
        private ImageView   mDownloadCancel;
        private boolean     mIsDownLoading;
        
        public CustomThemeDownloadTask(String url) {
        	mPackageUrl = url;
        	mIsDownLoading = false;
        }

        public void downloadCancel() {
        	// Only sets the shared flag. The flag is given to downloadFileFromUrl and checked in
        	// onPostExecute.
        	cancelChecker.setCancelled(true);
        }

        public boolean IsDownloading() {
        	return mIsDownLoading;
        }
        @Override
        protected void onPreExecute() {
        	mIsDownLoading = true;
        	// The views are looked up on the UI thread. The progress bar is handed to the
        	// downloader for updates.
        	mProgressBar = (ProgressBar)findViewById(R.id.download_progress);
        	mDownloadCancel = (ImageView)findViewById(R.id.download_cancel);
        	mDownloadBtn.setVisibility(View.GONE);
			mDownloadProgressLayout.setVisibility(View.VISIBLE);
        	mDownloadCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mDownloadProgressLayout.setVisibility(View.GONE);
					downloadCancel();
					// The cancel button hides the progress, cancels, and then leaves the screen as
					// if back were pressed.
					onBackPressed();
					
				}
			});
        	
        }

		@Override
		protected Integer doInBackground(Void... params) {
			if (ValidationUtils.canUseSdcard() == false) {
				return 2;
			}

			if (ValidationUtils.isEmpty(mPackageUrl)) {
				return 1;
			}

			try {
				long rangeLength = 0;
				// Resume only applies when the saved record has the same URL and version. For
				// example, a matching record and a 300000-byte temp file request the rest from
				// offset 300000. Otherwise a new record with comp false is written and the range
				// stays 0.
				if(mLastDownloadInfo != null && mLastDownloadInfo.isSameTheme(mTheme)) {
					File file = new File(mDownloadFilePath); 
					if(file.exists()){
						rangeLength = file.length();
					}
				} else {
					createDownloadInfo(mTheme);
				}
				int result = MediaDao.downloadFileFromUrl(mPackageUrl, rangeLength, mDownloadFilePath, mProgressBar, cancelChecker);
				if(result != 0) {
					// status 6: drop the saved resume info
					if(result == 6) {
						// With the record cleared, the next attempt takes the else branch above,
						// writes a fresh record and starts again from offset zero.
						mLastDownloadInfo = null;
						removeDownloadInfo();
					}
					return 1;
				}
			} catch (Exception e) {
	            e.printStackTrace();
	            return 1;
			}

			return 0;
		}

		@Override
		protected void onPostExecute(Integer value) {
	    	mIsDownLoading = false;
			// After a cancel no UI is updated. The progress layout is hidden only by the cancel
			// button, not by back or onDestroy.
			if(cancelChecker.getCancelled() == true) {
				return;
			}
			if (value == 0) {
				File themeFile = new File(mDownloadFilePath);
				if(themeFile.exists()) {
					// Marking the record complete lets a later visit set mDownloaded through
					// loadDownloadInfo and offer Install straight away.
					if(mLastDownloadInfo != null) {
						mLastDownloadInfo.mComplete = true;
						saveDownloadInfo();
					}
					mDownloaded = true;
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.fromFile(themeFile), "application/vnd.android.package-archive");
					startActivity(intent);
				}
			} else if (value == 1) {
				showMessage(R.string.fail_download_theme_title, R.string.fail_download_theme_text);
		    	mDownloadProgressLayout.setVisibility(View.GONE);
		    	mDownloadBtn.setVisibility(View.VISIBLE);
			} else if (value == 2) {
				showMessage(R.string.fail_download_theme_title, R.string.error_message_sdcard_is_not_mounted);
		    	mDownloadProgressLayout.setVisibility(View.GONE);
		    	mDownloadBtn.setVisibility(View.VISIBLE);
			}
		}
	}
	
	/**
	 * Callers append file names directly to this path, so the constant must end with a separator
	 * for the files to land inside the folder.
	 */
	public String getDirectory() {
		return C.Value.INVISIBLE_CUSTOM_FILE_FOLDER_WATERMARK_PATH;
	}

    private void createDownloadInfo(CustomTheme theme) {
    	mLastDownloadInfo = new DownloadInfoData(theme);
    	saveDownloadInfo();
    }

    private void removeDownloadInfo() {
    	FileUtils.deleteFile(getDirectory()+DOWNLOAD_INFO_FILENAME);
    }
    
    private void saveDownloadInfo() {
    	String filePath = getDirectory()+DOWNLOAD_INFO_FILENAME;
		try {
			// Write errors are ignored, which leaves the previous record file, or none, on disk.
			FileUtils.writeBytesToFile(filePath, mLastDownloadInfo.getJsonData().getBytes());
		} catch (Exception e) {
		}
    }
    
    private void loadDownloadInfo () {
    	String filePath = getDirectory()+DOWNLOAD_INFO_FILENAME;
    	if(FileUtils.isExistFile(filePath)) {
    		try {
				mLastDownloadInfo = new DownloadInfoData(FileUtils.readFile(filePath));
				// A record for another theme, or one not yet complete, leaves mDownloaded false
				// but stays in mLastDownloadInfo for the resume check. A parse failure leaves
				// mLastDownloadInfo null.
				mDownloaded = (mLastDownloadInfo.isSameTheme(mTheme) && mLastDownloadInfo.mComplete);
			} catch (Exception e) {
			}
    	} 
    }
    
    /**
     * Persisted as JSON with keys url, ver and comp, for example
     * {"url":"…","ver":"1.0","comp":false}, in the file named by DOWNLOAD_INFO_FILENAME.
     */
    private class DownloadInfoData {
        public boolean mComplete;
        public String mUrl;
        public String mVersion;
        
    	public DownloadInfoData(String jsonString) throws JSONException{
    		mUrl     = JsonUtil.getString(jsonString, "url");
    		mVersion = JsonUtil.getString(jsonString, "ver");
    		mComplete = JsonUtil.getBoolean(jsonString, "comp");
    	}
    	
    	public DownloadInfoData(CustomTheme theme) {
    		mUrl = theme.getMwDownloadUrl();
    		mVersion = theme.getMwVersion();
    		mComplete = false;
    	}
    	
		public boolean isSameTheme(CustomTheme theme) {
    		// Both the download URL and the version must match. A null stored value would throw
    		// here, and both callers run this inside a try block.
    		if(mUrl.equals(theme.getMwDownloadUrl()) && mVersion.equals(theme.getMwVersion())) {
    			return true;
    		}
    		return false;
    	}

    	public String getJsonData() throws JSONException{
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
