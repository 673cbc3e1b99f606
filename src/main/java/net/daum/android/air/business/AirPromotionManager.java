/*
 * Fetches promotion banners from the server, keeps them in memory, and shows each one either as a
 * popup along the bottom of a host view or as a web page opened from the main activity.
 * showPromotionBannerIfNeeded records the host view and then either starts the background fetch or
 * shows the last stored app banner again. A preference flag decides whether a fetch result is kept
 * for showCacheingPromotion or shown at once. Clicks on the popup come back to this object, which
 * opens a screen chosen by the promotion's position string, clears the stored promotion data and
 * the cached icon, and sends a usage log. The exposure counter in preferences goes up on each
 * popup attempt and goes back to zero with each log sent.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.setting.StickerThemeListActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.actionstat.ClientLogSender;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.domain.AirPromotion;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.repository.dao.AirHashableDataDao;

/**
 * One instance for the whole process, built from the application context, serves as the click
 * listener for both the banner body and its close icon.
 */
public class AirPromotionManager implements View.OnClickListener {
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";
    private static final String TAG = AirPromotionManager.class.getSimpleName();

    private static final String TEMP_CACHE_ICON_FILENAME = "pr_banner_ico";
    private Context mContext;
    private AirPreferenceManager mPreferenceManager;
    /**
     * Built when the class is first initialised, so AirApplication.getInstance() must already
     * return the application at that point.
     */
    private static final AirPromotionManager mSingleton = createInstance();
    /**
     * The view the popup is anchored to. showPromotionBannerIfNeeded sets it and
     * closePromotionBannerIfNeeded clears it; while it is null, app banners are not shown.
     */
    private View mParentView;
    /**
     * Created lazily and then reused for every banner; the tag on its content view holds the
     * promotion currently shown.
     */
    private PopupWindow mNotiPopup;
    /**
     * Promotions fetched but not yet shown. While it is non-null, the fetch task returns it
     * instead of asking the server, and showLastPromotion only shows a stored banner that is still
     * in this list.
     */
    private ArrayList<AirPromotion> mPromotionListCache;
    /**
     * An AsyncTask can execute only once, so a finished task is replaced before it is run again.
     */
    private GetPromotionAsyncTask mPromotionAsyncTask;
    private static AirPromotionManager createInstance() {
        return new AirPromotionManager(AirApplication.getInstance().getApplicationContext());
    }

    public static AirPromotionManager getInstance() {
        return mSingleton;
    }

    /**
     * Each banner icon uses the same cache file name, so every download overwrites the previous
     * icon.
     */
    public static String getCacheIconPath(Context context) {
        return FileUtils.generateCacheFilePath(context, TEMP_CACHE_ICON_FILENAME);
    }

    public static boolean clearCacheIconPath(Context context) {
        return FileUtils.deleteFile(getCacheIconPath(context));
    }

    private AirPromotionManager(Context context) {
        mContext = context;
        mPreferenceManager = AirPreferenceManager.getInstance();
    }

    /**
     * A promotion that is neither a web banner nor an app banner is silently ignored.
     */
    private void showBanner(AirPromotion promotion) {
        if (promotion.isWebBanner()) {
            showWebViewPromotion(promotion);
        } else if (promotion.isAppBanner()) {
            showAppBannerPromotion(promotion);
        }
    }

    private void showWebViewPromotion(AirPromotion promotion) {
        // The stored web view data is cleared even when nothing opens because the URL is empty or
        // there is no main activity.
        mPreferenceManager.setLastUpdatePromotionWebViewData(null);
        int type = 11;
        MainActivity mainActivity = AirApplication.getInstance().getMainActivity();
        if (!ValidationUtils.isEmpty(promotion.getUrl()) && mainActivity != null) {
            LinkifyWrappingActivity.invokeActivityWithNativeBrowserCheck(mainActivity,
                                                                         promotion.getTitle(),
                                                                         promotion.getUrl(),
                                                                         "portal.example",
                                                                         type,
                                                                         0);
        }
    }

    private void showAppBannerPromotion(AirPromotion promotion) {
        // a banner still on screen is replaced, so it is logged as expired first
        if (mNotiPopup != null && mNotiPopup.isShowing()) {
            AirPromotion old = (AirPromotion) mNotiPopup.getContentView().getTag();
            if (old != null) {
                sendLogExpired(old);
            }
        }
        cancelNotiPopup();
        mPreferenceManager.setPromotionExposeCount(mPreferenceManager.getPromotionExposeCount() + 1);

        // Kept in a final local so the posted runnable uses the view checked here, even if
        // mParentView changes in the meantime.
        final View parentView = mParentView;
        if (parentView == null || !parentView.isShown() || promotion == null) {
            return;
        }
        // The popup layout and its two click listeners are set up only once; later banners just
        // refill the same views.
        if (mNotiPopup == null) {
            mNotiPopup = new PopupWindow(mContext);
            mNotiPopup.setWidth(LayoutParams.FILL_PARENT);
            mNotiPopup.setHeight(LayoutParams.WRAP_CONTENT);
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mNotiPopup.setContentView(inflater.inflate(R.layout.popup_promotion_banner, null));
            mNotiPopup.setAnimationStyle(android.R.style.Animation_InputMethod);
            mNotiPopup.setBackgroundDrawable(null);

            mNotiPopup.getContentView().findViewById(R.id.banner_body).setOnClickListener(this);
            mNotiPopup.getContentView().findViewById(R.id.close_icon).setOnClickListener(this);
        }
        // The tag lets onClick and the icon callback below find out which promotion the popup
        // currently shows.
        mNotiPopup.getContentView().setTag(promotion);

        String title = promotion.getTitle();
        String description = promotion.getDescription();
        final ImageView imageView = (ImageView) mNotiPopup.getContentView().findViewById(R.id.icon);
        // Clears the previous banner's icon so it does not stay visible while the new one loads.
        imageView.setBackgroundDrawable(null);
        final AirPromotion shownPromotion = promotion;
        if (promotion.hasIcon()) {
            // loadPhoto may return the drawable right away. Otherwise the callback applies it
            // later, but only if the popup still holds this exact promotion, so a late icon from a
            // replaced banner is dropped.
            Drawable backgroundDrawable = AirImageDownloadManager.getInstance().loadPhoto(promotion.getIconUrl(),
                    getCacheIconPath(mContext), new AirImageDownloadManager.ImageLoadedListener() {
                        @Override
                        public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
                            if (mNotiPopup != null && mNotiPopup.getContentView().getTag() == shownPromotion) {
                                imageView.setBackgroundDrawable(imageDrawable);
                            }
                        }
                    });
            if (backgroundDrawable != null) {
                imageView.setBackgroundDrawable(backgroundDrawable);
            }
        }

        TextView titleText = (TextView) mNotiPopup.getContentView().findViewById(R.id.title);
        if (!ValidationUtils.isEmpty(title)) {
            titleText.setVisibility(View.VISIBLE);
            titleText.setText(title);
        } else {
            titleText.setVisibility(View.GONE);
        }

        TextView descText = (TextView) mNotiPopup.getContentView().findViewById(R.id.description);
        // The "more" icon is shown only when the banner has a description.
        if (!ValidationUtils.isEmpty(description)) {
            descText.setVisibility(View.VISIBLE);
            descText.setText(description);
            mNotiPopup.getContentView().findViewById(R.id.more_icon).setVisibility(View.VISIBLE);
        } else {
            descText.setVisibility(View.GONE);
            mNotiPopup.getContentView().findViewById(R.id.more_icon).setVisibility(View.GONE);
        }

        // Showing is posted to the view's queue and checks isShown again at run time; any
        // exception from showAtLocation is swallowed, so the banner simply does not appear.
        parentView.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (parentView.isShown()) {
                        mNotiPopup.showAtLocation(parentView, Gravity.BOTTOM | Gravity.LEFT, 0, 0);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Errors from dismiss are ignored, and the popup object is kept so it can be reused.
     */
    private void cancelNotiPopup() {
        if (mNotiPopup != null) {
            try {
                mNotiPopup.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Synchronized so that concurrent callers cannot both create or execute a task. For example, a
     * second network call made while the task is RUNNING does nothing, and a call after the task
     * has FINISHED builds and executes a new one.
     */
    public synchronized void showPromotionBannerIfNeeded(View parentView, boolean throughNetwork) {
        mParentView = parentView;

        if (throughNetwork) {
            if (mPromotionAsyncTask == null || (mPromotionAsyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
                mPromotionAsyncTask = new GetPromotionAsyncTask();
            }
            if (mPromotionAsyncTask.getStatus() != AsyncTask.Status.RUNNING) {
               mPromotionAsyncTask.execute();
            }
        } else {
            showLastPromotion();
        }
    }

    /**
     * The stored app banner is shown only if it has not expired and either nothing is cached yet
     * or the cache still holds it. An expired banner is logged with the action NONE instead.
     */
    private void showLastPromotion() {
        AirPromotion lastPromotion = AirPromotion.getLastAppBannerPromotion();
        if (lastPromotion != null) {
            if (!lastPromotion.isExpired()) {
                if (mPromotionListCache == null || mPromotionListCache.contains(lastPromotion)) {
                    showBanner(lastPromotion);
                }
            } else {
                getInstance().sendLogExpired(lastPromotion);
            }
        }
    }

    /**
     * After this call, app banners return early until a new parent view is supplied.
     */
    public void closePromotionBannerIfNeeded() {
        cancelNotiPopup();
        mParentView = null;
    }

    /**
     * Walks backwards so removing items does not shift the ones not yet visited. Every item is
     * removed, and expired ones are dropped without a log. With a cached list of [app, web], the
     * web promotion opens first and the app banner is shown after it.
     */
    public void showCacheingPromotion() {
        if (mPromotionListCache != null && mPromotionListCache.size() > 0) {
            for (int i=mPromotionListCache.size()-1; i>=0; i--) {
                AirPromotion promotion = mPromotionListCache.get(i);
                if (!promotion.isExpired()) {
                    showBanner(promotion);
                }
                mPromotionListCache.remove(promotion);
            }
        }
    }

    /**
     * The name of each constant is sent as the "action" value in the usage log.
     */
    private enum PROMOTION_USING_ACTION {
        NONE, CLICK, CLOSE
    }

    @Override
    public void onClick(View v) {
        // Closing clears the stored promotion data and the icon file, dismisses the popup, and
        // then reads the tag to log CLOSE.
        if (v.getId() == R.id.close_icon) {
            mPreferenceManager.setLastUpdatePromotionData(null);
            clearCacheIconPath(mContext);
            cancelNotiPopup();

            AirPromotion promotion = (AirPromotion) mNotiPopup.getContentView().getTag();
            if (promotion != null) {
                sendLog(promotion.getSeq(), PROMOTION_USING_ACTION.CLOSE);
            }
        } else if (v.getId() == R.id.banner_body) {
            AirPromotion promotion = (AirPromotion) mNotiPopup.getContentView().getTag();
            if (promotion != null) {
                // The position is trimmed, stripped of newlines and compared ignoring case, so "
                // Friend\n" becomes "Friend" and matches "friend".
                String position = promotion.getPosition();
                if (!ValidationUtils.isEmpty(position)) {
                    position = position.trim().replace("\n", "");
                }
                if ("app_scheme".equalsIgnoreCase(position)) {
                    MainActivity mainActivity = AirApplication.getInstance().getMainActivity();
                    String url = promotion.getUrl();
                    // The promotion URL is treated as an in-app custom scheme and passed on to
                    // AirCustomSchemeManager.
                    AirCustomSchemeManager.processCustomSchemeInApplication(mainActivity, Uri.parse(url));
                } else if ("sticker".equalsIgnoreCase(position)) {
                    MainActivity mainActivity = AirApplication.getInstance().getMainActivity();
                    if (mainActivity != null) {
                        Intent intent = new Intent(mainActivity, StickerThemeListActivity.class);
                        mainActivity.startActivity(intent);
                    }
                } else if ("dokidoki".equalsIgnoreCase(position)) {
                    MainActivity mainActivity = AirApplication.getInstance().getMainActivity();
                    if (mainActivity != null) {
                        mainActivity.moveTab(3);
                    }
                } else {
                    // Any other position may switch tab and then open the URL. For example,
                    // "channel_home" on a login URL sets the tab to 4 and replaces the type 7 with
                    // 3; an unknown position leaves the tab unchanged.
                    int webviewType = 0;
                    if (promotion.isLoginUrl()) {
                        webviewType = 7;
                    }
                    int tabNumber = -1;
                    if ("friend".equalsIgnoreCase(position)) {
                        tabNumber = 1;
                    } else if ("topic".equalsIgnoreCase(position)) {
                        tabNumber = 2;
                    } else if ("channel".equalsIgnoreCase(position)) {
                        tabNumber = 2;
                    } else if ("channel_list".equalsIgnoreCase(position)) {
                        tabNumber = 4;
                        webviewType = 3;
                    } else if ("channel_home".equalsIgnoreCase(position)) {
                        tabNumber = 4;
                        webviewType = 3;
                    } else if ("setting".equalsIgnoreCase(position)) {
                        tabNumber = 4;
                    }
                    if (tabNumber != -1) {
                        MainActivity mainActivity = AirApplication.getInstance().getMainActivity();
                        if (mainActivity != null) {
                            mainActivity.moveTab(tabNumber);
                        }
                    }
                    String url = promotion.getUrl();
                    if (!ValidationUtils.isEmpty(url)) {
                        MainActivity mainActivity = AirApplication.getInstance().getMainActivity();
                        if (mainActivity != null) {
                            LinkifyWrappingActivity.invokeActivity(mainActivity, promotion.getTitle(), url,
                                    webviewType);
                        }
                    }
                }
                // Every click path ends like a close: it clears the stored data and the icon,
                // dismisses the popup, and logs CLICK.
                mPreferenceManager.setLastUpdatePromotionData(null);
                clearCacheIconPath(mContext);
                cancelNotiPopup();
                sendLog(promotion.getSeq(), PROMOTION_USING_ACTION.CLICK);
            }
        }
    }
    /**
     * "exposure" reports how many popup attempts have happened since the last log, and the counter
     * is then reset to 0, so each log covers a separate run of attempts.
     */
    public void sendLog(String seq, PROMOTION_USING_ACTION action) {
        HashMap<String, String> log = new HashMap<String, String>();
        log.put("seq", seq);
        log.put("exposure", String.valueOf(mPreferenceManager.getPromotionExposeCount()));
        log.put("action", action.toString());

        ClientLogSender.getClientLogSender("Promotion Banner Using", log, false).start();
        mPreferenceManager.setPromotionExposeCount(0);
    }

    /**
     * NONE marks a banner that expired or was replaced without any user action.
     */
    public void sendLogExpired(AirPromotion promotion) {
        sendLog(promotion.getSeq(), PROMOTION_USING_ACTION.NONE);
    }

    /**
     * doInBackground makes the request off the main thread, and onPostExecute then updates the
     * cache or the UI on the main thread.
     */
    private class GetPromotionAsyncTask extends AsyncTask<Void, Void, ArrayList<AirPromotion>> {
        @Override
        protected ArrayList<AirPromotion> doInBackground(Void... params) {
            ArrayList<AirPromotion> promotionList = null;
            try {
                // While a cache exists, the fetch makes no request and returns that same list
                // object.
                if (mPromotionListCache != null) {
                    promotionList = mPromotionListCache;
                } else {
                    AirHttpClient client = AirHttpClientManager.getInstance().getHttpClient(
                            NetworkC.Url_Pnokeyo.GET_PROMOTION, "POST");
                    client.setCookie(mPreferenceManager.getCookie());
                    String result = client.request();
                    // The list holds at most one app banner followed by at most one web promotion.
                    promotionList = new ArrayList<AirPromotion>();
                    AirPromotion appPromotion = AirPromotion.createNewAppBannerPromotion(JsonUtil.optJSONArray(result,
                            "promotions"));
                    if (appPromotion != null) {
                        // Saves the icon at the shared cache path that showAppBannerPromotion
                        // later passes to loadPhoto.
                        MediaDao.downloadFileFromUrl(appPromotion.getIconUrl(), getCacheIconPath(mContext));
                        promotionList.add(appPromotion);
                    }
                    AirPromotion webviewPromotion = AirPromotion.createNewWebViewPromotion(JsonUtil
                            .optJSONArray(result, "promotionWebView"));
                    if (webviewPromotion != null) {
                        promotionList.add(webviewPromotion);
                    }

                    // After a successful parse, the local hash of the "promotion" record is set to
                    // the server hash.
                    AirHashableData data = AirHashableDataDao.getInstance().getData("promotion");
                    if (data != null) {
                        data.setLocalHash(data.getServerHash());
                        AirHashableDataDao.getInstance().setData(data);
                    }

                }
            } catch (Exception ex) {
                // Any failure returns null, and onPostExecute then leaves the cache untouched and
                // shows nothing.
                promotionList = null;
            }
            return promotionList;
        }

        @Override
        protected void onPostExecute(ArrayList<AirPromotion> promotionList) {
            if (promotionList != null) {
                // When the flag is not set, the results replace the cache in a new list. When it
                // is set, each promotion that has not expired is shown at once and the cache stays
                // as it was.
                if (!mPreferenceManager.getFlagValue(16384)) {
                    mPromotionListCache = new ArrayList<AirPromotion>();
                    for (AirPromotion promotion : promotionList) {
                        mPromotionListCache.add(promotion);
                    }
                } else {
                    for (AirPromotion promotion : promotionList) {
                        if (!promotion.isExpired()) {
                            showBanner(promotion);
                        }
                    }
                }
            }
        }
    }
}
