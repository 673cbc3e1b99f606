/*
 * Shows the details of one sticker pack and lets the user download or update it. The static loader
 * first reads the pack's JSON from the hashable-data cache, or from the server when the cache is
 * missing or stale. It merges local download counts from the sticker DAO and then launches this
 * activity with the result as a parcelable extra. The activity draws title, price, badges, button
 * state and two images from that single object, and redraws on every resume, image arrival and
 * finished download. Button taps may go first to a landing URL or an app-install prompt, whose
 * confirmation comes back through onActivityResult.
 */
package net.daum.android.air.activity.setting;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirHashableDataDao;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.json.JSONObject;

/**
 * The activity is its own image, click and download-completion listener, so updateView,
 * imageLoaded and onComplete all write into the same views and the same mStickerPackInfo.
 */
public class StickerThemeInfoActivity extends BaseActivity implements AirImageDownloadManager.ImageLoadedListener,
        View.OnClickListener, AirStickerDownloadManager.CompleteListener {
    
    private static final boolean TR_LOG = false;
    @SuppressWarnings("unused")
    private static final String TAG = StickerThemeInfoActivity.class.getSimpleName();
    
    /**
     * Request codes matched in onActivityResult; their actions run only on a RESULT_OK result.
     */
    private static final int REQUEST_CODE_RESET_STICKER = 0;
    private static final int REQUEST_CODE_DOWNLOAD_APP = 1;
    private static final String FILTER = "mypeople";
    /**
     * Assigned in onCreate and passed to the custom-scheme handler when a limited pack opens its
     * landing URL.
     */
    private StickerThemeInfoActivity mContext;
    private TextView mFreeField;
    private TextView mPriceField;
    private View mPricePanel;
    private TextView mDescriptionTextView;
    private View mPreviewImageProgressView;
    private ImageView mPreviewImageView;
    private TextView mTitleTextView;
    private Button mDownloadButton;
    /**
     * Holds all the state the screen shows; onComplete mutates it after a download and returns it
     * to the caller.
     */
    private StickerPackInfo mStickerPackInfo;
    private ImageView mThumbImageView;
    private View mThumbImageProgressView;
    /**
     * Both cache paths are set in onCreate, and imageLoaded compares against them with equals to
     * decide whether a drawable is the thumbnail or the preview.
     */
    private String mCacheFileName;
    private String mThumbCacheFileName;
    private View mEventView;
    private View mNewView;
    private View mGameView;

    /**
     * Must be started from the main thread, because AsyncTask.execute requires it; the context
     * also hosts the progress dialog and starts the resulting activity or error popup.
     */
    public static void invokeActivityByPackName(final Context context, final String pack) {
        AsyncTask<Void, Void, StickerPackInfo> asyncTask = new AsyncTask<Void, Void, StickerPackInfo>() {
            private String mResultText = null;
            private ProgressDialog mProgressDialog = null;
            // Set by the dialog's cancel listener; once true, onPostExecute neither launches the
            // activity nor shows an error, so a late result is dropped.
            private boolean mCanceled = false;

            @Override
            protected void onPreExecute() {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
                // The custom layout replaces the dialog content after show(), and the message view
                // is looked up inside that layout, so the text can only be set after this call.
                mProgressDialog.setContentView(R.layout.popup_busy);
                TextView progressTextView = ((TextView)mProgressDialog.findViewById(R.id.progressPopup_message));
                progressTextView.setText(R.string.message_loading);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCanceled = true;
                    }
                });
            };

            @Override
            protected StickerPackInfo doInBackground(Void... params) {
                try {
                    
                    AirHashableDataDao airHashableDataDao = AirHashableDataDao.getInstance();
                    String category = "stickerPackItem";
                    String dataValue = null;
                    // Cache entries are keyed by the category "stickerPackItem" plus the pack
                    // name.
                    AirHashableData cachedData = airHashableDataDao.getData(category, pack);
                    String serverHash = null;

                    // A cached value is reused only when it is not flagged for update, but the
                    // server hash is kept either way so that a fresh response can be stored under
                    // it; for example, a stale entry gives dataValue null and a stored hash, which
                    // triggers a request and then a write-back.
                    if (cachedData != null) {
                        if (!cachedData.isUpdateNeeded()) {
                           dataValue = cachedData.getValue();
                        }
                        serverHash = cachedData.getServerHash();
                    }
                    
                    if (ValidationUtils.isEmpty(dataValue)) {
                        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.STICKER_INFO, "POST");
                        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
                        httpClient.setParameter("pack", pack);
                        dataValue = httpClient.request();
                        
                        // serverHash can only be non-empty when cachedData exists, so the
                        // write-back always has an entry to update; with no cache entry the
                        // response is used but not stored.
                        if (!ValidationUtils.isEmpty(serverHash)) {
                            cachedData.setValue(serverHash, dataValue);
                            airHashableDataDao.setData(cachedData);
                        }
                    }

                    // The response (cached or fresh) must contain a "sticker" object, which is
                    // parsed into the pack info that the activity receives.
                    JSONObject responseObject = JsonUtil.getJSONObject(dataValue, "sticker");
                    StickerPackInfo stickerDownloadInfo = AirStickerDownloadManager.getPackInfoByJSONObject(responseObject);
                    // Local download progress is looked up by the parsed pack name, so the screen
                    // knows about partially or fully downloaded packs.
                    AirStickerDao.StickerPackDownloadInfo packDownloadInfo = AirStickerDao.getInstance().getPackStickerDownloadInfo(stickerDownloadInfo.getPack());
                    if (packDownloadInfo != null) {
                        stickerDownloadInfo.setDownloadedStickerCount(packDownloadInfo.mCount);
                        stickerDownloadInfo.setLastDownloadedDate(packDownloadInfo.mLastUpdateDate);
                    }
                    return stickerDownloadInfo;
                } catch (AirHttpException he) {
                    // Errors the server already handled leave mResultText null, so onPostExecute
                    // shows nothing and launches nothing; any other failure, including JSON
                    // parsing, produces the generic network message.
                    if (!he.isServerHandledWasErrorCode()) {
                        mResultText = context.getString(R.string.error_message_network);
                    }
                } catch (Exception e) {
                    mResultText = context.getString(R.string.error_message_network);
                }

                return null;
            }

            @Override
            protected void onPostExecute(StickerPackInfo stickerDownloadInfo) {
                // A canceled dialog has already closed itself, so the dismissal below is needed
                // only on the non-canceled path.
                if (!mCanceled) {
                    if (stickerDownloadInfo != null) {
                        context.startActivity(new Intent(context, StickerThemeInfoActivity.class)
                                .putExtra("STICKER_DOWNLOAD_INFO_OBJECT", stickerDownloadInfo));
                    } else if (!ValidationUtils.isEmpty(mResultText)) {
                        Intent intent = new Intent(context, MessagePopup.class);
                        intent.putExtra("message_popup_title", context.getResources().getString(R.string.error_title_network));
                        intent.putExtra("message_popup_message", mResultText);
                        context.startActivity(intent);
                    }
    
                    // Errors from dismiss are swallowed so they cannot break the end of the task
                    // after the activity or popup has already been started.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }
        };
        asyncTask.execute(new Void[0]);
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.sticker_theme_info);

        // The same extra key is written by invokeActivityByPackName and by onComplete's result
        // intent.
        mStickerPackInfo = (StickerPackInfo) getIntent().getParcelableExtra("STICKER_DOWNLOAD_INFO_OBJECT");

        // Without the parcelable there is nothing to show, so the activity closes before any view
        // is bound; onResume also checks for null.
        if (mStickerPackInfo == null) {
            finish();
            return;
        }

        mContext = this;
        initView();
        setHeaderTitle(R.string.sticker_theme_download, 1);
        // Index 1 names the thumbnail cache file and index 2 the preview cache file, both derived
        // from the pack name.
        mThumbCacheFileName = FileUtils.getStickerThemeCacheFilePath((mStickerPackInfo.getPack()), 1);
        mCacheFileName = FileUtils.getStickerThemeCacheFilePath((mStickerPackInfo.getPack()), 2);
	}

	@Override
	protected void onResume() {
		super.onResume();

        // Redrawing on every resume picks up changes made while a popup or another screen was in
        // front.
        if (mStickerPackInfo != null) {
            updateView();
        }
	}

    @Override
    protected void onDestroy() {
        // Cancels any pending download or removal on the shared manager, which was given this
        // activity as its listener, before the activity is torn down.
        AirStickerDownloadManager.getInstance().cancelDownload();
        AirStickerDownloadManager.getInstance().cancelRemove();
        
        super.onDestroy();
    }

    private void initView() {
        mThumbImageView = (ImageView) findViewById(R.id.thumb_image);
        mThumbImageProgressView = findViewById(R.id.thumb_image_progress);
        mTitleTextView = (TextView) findViewById(R.id.title_text);
        mDescriptionTextView = (TextView) findViewById(R.id.description_text);
        mPreviewImageView = (ImageView) findViewById(R.id.preview_image);
        mPreviewImageProgressView = findViewById(R.id.preview_image_progress);
        mNewView = findViewById(R.id.new_icon);
        mEventView = findViewById(R.id.event_icon);
        mGameView = findViewById(R.id.game_icon);
        mPricePanel = findViewById(R.id.pricePanel);
        mPriceField = (TextView)findViewById(R.id.priceField);
        mFreeField = (TextView)findViewById(R.id.freeField);
        mDownloadButton = (Button)findViewById(R.id.download_button);
        // The download button is the only view whose clicks are routed to onClick.
        mDownloadButton.setOnClickListener(this);
    }

    private void updateView() {
        mTitleTextView.setText(mStickerPackInfo.getTitle());
        mDescriptionTextView.setText(mStickerPackInfo.getDescription());
        // The price panel appears only when both the policy text and the price are non-empty; the
        // price is struck through next to the policy text, e.g. price "1,000" crossed out beside
        // the policy string.
        if (!ValidationUtils.isEmpty(mStickerPackInfo.getPricePolicy()) && !ValidationUtils.isEmpty(mStickerPackInfo.getPrice())) {
            mPricePanel.setVisibility(View.VISIBLE);
            mPriceField.setText(mStickerPackInfo.getPrice());
            // OR-ing the strike-through bit keeps the existing paint flags, and repeating it on
            // each resume sets the same bit again without other effect.
            mPriceField.setPaintFlags(mPriceField.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            mFreeField.setText(mStickerPackInfo.getPricePolicy());
        } else {
            mPricePanel.setVisibility(View.GONE);
        }

        // All badges are hidden first so that a redraw never leaves an earlier badge showing; the
        // chain below then shows at most one.
        mEventView.setVisibility(View.GONE);
        mNewView.setVisibility(View.GONE);
        mGameView.setVisibility(View.GONE);

        // Priority is new, then event, then game, then limited; a pack that is both new and
        // limited shows the event badge, not the new badge.
        if (mStickerPackInfo.isNew()) {
            if (mStickerPackInfo.isLimited()) {
                mEventView.setVisibility(View.VISIBLE);
            } else {
                mNewView.setVisibility(View.VISIBLE);
            }
        } else if (mStickerPackInfo.isEvent()) {
            mEventView.setVisibility(View.VISIBLE);
        } else if (mStickerPackInfo.isGame()) {
            mGameView.setVisibility(View.VISIBLE);
        } else if (mStickerPackInfo.isLimited()) {
            mEventView.setVisibility(View.VISIBLE);
        }
        
        // Button state is chosen in order: expired disables; fully downloaded offers update only
        // if updates are enabled; a partial download (e.g. count 3, not marked downloaded) offers
        // update; otherwise the fresh-download labels apply.
        if (mStickerPackInfo.isExpired()) {
            mDownloadButton.setText(R.string.sticker_download_date_expired);
            mDownloadButton.setEnabled(false);
        } else if (mStickerPackInfo.isDownloaded()) {
            if (mStickerPackInfo.isUpdateEnable()) {
                mDownloadButton.setText(R.string.button_update);
                mDownloadButton.setEnabled(true);
            } else {
                mDownloadButton.setText(R.string.aleady_download);
                mDownloadButton.setEnabled(false);
            }
        } else if (mStickerPackInfo.getDownloadedStickerCount() > 0) {
            mDownloadButton.setText(R.string.button_update);
            mDownloadButton.setEnabled(true);
        } else {
            // A limited pack is disabled only when the user is unqualified and the event has
            // expired; an unqualified user during the event gets an enabled button, which onClick
            // sends to the landing URL instead of downloading.
            if (mStickerPackInfo.isLimited()) {
                if (mStickerPackInfo.isQualified()) {
                    mDownloadButton.setText(R.string.limited_sticker_do_download);
                    mDownloadButton.setEnabled(true);
                } else {
                    if (mStickerPackInfo.isEventExpired()) {
                        mDownloadButton.setText(R.string.limited_sticker_download_date_expired);
                        mDownloadButton.setEnabled(false);
                    } else {
                        mDownloadButton.setText(R.string.limited_sticker_do_download);
                        mDownloadButton.setEnabled(true);
                    }
                }
            } else {
                mDownloadButton.setText(R.string.sticker_do_download);
                mDownloadButton.setEnabled(true);
            }
        }

        // A null drawable leaves the thumbnail spinner visible until imageLoaded delivers an image
        // for the thumbnail cache path.
        Drawable drawable = AirImageDownloadManager.getInstance().loadPhoto(mStickerPackInfo.getListImageLarge(), mThumbCacheFileName, this, true);
        mThumbImageView.setBackgroundDrawable(drawable);
        if (drawable != null) {
            mThumbImageProgressView.setVisibility(View.INVISIBLE);
        } else {
            mThumbImageProgressView.setVisibility(View.VISIBLE);
        }

        drawable = AirImageDownloadManager.getInstance().loadPhoto(mStickerPackInfo.getDetailImage(), mCacheFileName, this);
        if (drawable != null) {
            mPreviewImageProgressView.setVisibility(View.GONE);
        } else {
            // When offline, the toast fires only if the spinner was still showing, and the spinner
            // is then hidden, so later resumes while still offline stay silent.
            if (AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
                if (mPreviewImageProgressView.getVisibility() == View.VISIBLE) {
                    AirToastManager.showToastMessageCustom(R.string.error_message_network_short, Toast.LENGTH_SHORT);
                }

                mPreviewImageProgressView.setVisibility(View.GONE);
            } else {
                mPreviewImageProgressView.setVisibility(View.VISIBLE);
            }
        }
        if (drawable != null) {
            setPreviewImage(drawable);
        }
    }

    private void setPreviewImage(Drawable drawable) {
        mPreviewImageView.setImageDrawable(drawable);

        if (drawable != null) {
            mPreviewImageProgressView.setVisibility(View.GONE);
            // Scales the preview height to the screen width and keeps the aspect ratio; e.g. a
            // 300x600 image on a 720-pixel-wide screen gets a height of 600*720/300 = 1440.
            // Multiplying before dividing keeps the integer result precise.
            mPreviewImageView.getLayoutParams().height = drawable.getIntrinsicHeight() * getWindowManager().getDefaultDisplay().getWidth() / drawable.getIntrinsicWidth();
        } else {
            mPreviewImageProgressView.setVisibility(View.VISIBLE);
        }
    }

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    // A cancel or any other result code does nothing for either request.
	    if (resultCode == RESULT_OK) {
	        switch(requestCode) {
	            case REQUEST_CODE_RESET_STICKER:
	                // With nothing downloaded there is nothing to reset, so a message is shown
	                // instead of calling the manager.
	                if (mStickerPackInfo.getDownloadedStickerCount() == 0) {
	                    showMessage(R.string.button_reset, R.string.alert_empty_sticker_theme);
                    } else {
                        AirStickerDownloadManager.getInstance().initilizeStickerTheme(this,  mStickerPackInfo.getPack(), this);
                    }
	                break;
	                
	            case REQUEST_CODE_DOWNLOAD_APP:
	                // A malformed or unhandled download URL is ignored silently; the sticker
	                // download itself does not start on this path.
	                try {
                        startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse(mStickerPackInfo.getDownloadUrl()))
                                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    } catch (Exception ignored) {}
	                break;
	        }
	    }
	}

	@Override
	public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
		// Routes by cache path; a path that matches neither file is ignored.
		if(mThumbCacheFileName.equals(filePath)){
			mThumbImageView.setBackgroundDrawable(imageDrawable);
            if (imageDrawable != null) {
                mThumbImageProgressView.setVisibility(View.INVISIBLE);
            } else {
                mThumbImageProgressView.setVisibility(View.VISIBLE);
            }
		} else if(mCacheFileName.equals(filePath)){
			setPreviewImage(imageDrawable);
		}
	}

    @Override
    public void onClick(View v) {
        if (v == mDownloadButton) {
            // The tap is counted before any branching, including taps that end at a landing page
            // or an app prompt.
            ActionStatManager.getInstance().increaseActionCnt(13025);
            
            // A limited pack falls through to the download when the user is qualified or the event
            // has expired; otherwise it only opens the landing URL, if there is one.
            if (mStickerPackInfo.isLimited()) {
                if (mStickerPackInfo.isQualified() || mStickerPackInfo.isEventExpired()) {
                    // nop
                } else {
                    String landingUrl = mStickerPackInfo.getLandingUrl();
                    if (!ValidationUtils.isEmpty(landingUrl)) {
                        AirCustomSchemeManager.processCustomSchemeInApplication(mContext, Uri.parse(landingUrl));
                    }
                    
                    return;
                }
            } else if (mStickerPackInfo.isGame()) {
                // For game packs this value is used as an installed-package name; if it is empty
                // or the package exists, the download proceeds.
                String packageName = mStickerPackInfo.getCheckUrl();
                if (!ValidationUtils.isEmpty(packageName)) {
                    try {
                        getPackageManager().getPackageInfo(packageName, 0);
                    } catch (PackageManager.NameNotFoundException e) {
                        // 앱이 없습니다. 다운로드 할까요? 
                        Intent intent = new Intent(this, MessagePopup.class);
                        intent.putExtra("message_popup_title", getString(R.string.sticker_download));
                        intent.putExtra("message_popup_message", getString(R.string.confirm_download_after_app_download, mStickerPackInfo.getAppName()));
                        // Confirming this popup returns RESULT_OK with REQUEST_CODE_DOWNLOAD_APP,
                        // and onActivityResult then opens the pack's download URL.
                        intent.putExtra("message_popup_buttontype", 2);
                        startActivityForResult(intent, REQUEST_CODE_DOWNLOAD_APP);
                        
                        return;
                    }
                }
            }

            // The activity is passed both as context and as the listener whose onComplete receives
            // the outcome.
            AirStickerDownloadManager.getInstance().downloadStickerTheme(this, mStickerPackInfo, this);
        }
    }

    @Override
    public void onComplete(boolean isSuccess) {
        if (isSuccess) {
            // Download state is read back from the DAO after success; with no record, the count
            // and date are reset to 0 so updateView shows the fresh-download state.
            AirStickerDao.StickerPackDownloadInfo themeStickerDownloadInfo = AirStickerDao.getInstance().getThemeStickerDownloadInfo(mStickerPackInfo.getPack());
            if (themeStickerDownloadInfo != null) {
                mStickerPackInfo.setDownloadedStickerCount(themeStickerDownloadInfo.mCount);
                mStickerPackInfo.setLastDownloadedDate(themeStickerDownloadInfo.mLastUpdateDate);
            } else {
                mStickerPackInfo.setDownloadedStickerCount(0);
                mStickerPackInfo.setLastDownloadedDate(0L);
            }
            
			// A failed download leaves the object, views and result unchanged; on success the
			// updated object is returned to the caller under the same extra key.
			updateView();
			setResult(RESULT_OK, new Intent().putExtra("STICKER_DOWNLOAD_INFO_OBJECT", mStickerPackInfo));
		}
    }
}
