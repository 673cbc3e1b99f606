/*
 * Keeps a process-wide cache of AirSticker records keyed by image name, filled from AirStickerDao
 * lookups, and plays sticker animations over a given view. Plain stickers appear as an enlarged
 * image in a full-screen popup that takes no touches. Their Animation, built by makeAnimation,
 * reports its end back to this object, which posts a hide to the main handler. Play stickers
 * instead load an HTML page from the sticker folder into a WebView popup, and a Timer posts the
 * same hide after a delay taken from the sticker. Each show path first tears down the other popup
 * kind, so the two do not stay visible together. The class also wraps a RecentlyItemManager that
 * holds the recent-sticker history.
 */
package net.daum.android.air.business;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.CycleInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.RecentlyItemManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.json.JSONException;
import org.json.JSONObject;

public class AirStickerManager implements Animation.AnimationListener {
    
    /**
     * Length in milliseconds of every animation built in makeAnimation, and the multiplier that
     * turns a play sticker's ptime into a hide delay.
     */
    private static final int ANIMATION_DURATION = 1000;

    /**
     * Built when the class is first loaded, from the application context, so
     * AirApplication.getInstance() must already return a live instance by then.
     */
    private static final AirStickerManager mSingleton = createInstance();
    private Context mContext;
    private PopupWindow mStickerPopupWindow;
    private PopupWindow mPlayStickerPopupWindow;
    private RecentlyItemManager mRecentlyItemManager;
    private ImageView mPopupImageView;

    /**
     * Shared by the animation-end callback and the play-sticker Timer; both post it to the main
     * handler so that popups are hidden on the main thread.
     */
    private Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            hideAnimationPopup();
        }
    };

    /**
     * Cache keyed by image name. Entries leave only through clearCache or deleteStickerImage. A
     * cached object is handed out again for every later lookup of the same image.
     */
    private HashMap<String, AirSticker> mStickerCache = new HashMap<String, AirSticker>();
    /**
     * WebView and its container for the play sticker on screen; both are set back to null whenever
     * that popup is torn down.
     */
    private WebView mwb;
    private LinearLayout mLayout;

    /**
     * Timer that hides the current play sticker; it is cancelled and replaced on each new play.
     */
    private Timer mTimer;
    private TimerTask mTimerTask;

    private AirStickerManager(Context context) {
        super();
        mContext = context;
        mRecentlyItemManager = new RecentlyItemManager(R.string.preference_key_recently_stickers,60);
    }

    private static AirStickerManager createInstance() {
        return new AirStickerManager(AirApplication.getInstance().getApplicationContext());
    }

    public static AirStickerManager getInstance() {
        return mSingleton;
    }

    /**
     * Checks the cache first, then the DAO. A null result is not cached, so repeated misses query
     * the DAO every time.
     */
    public AirSticker getSticker(String image) {
        AirSticker sticker = mStickerCache.get(image);
        if (sticker == null) {
            sticker = AirStickerDao.getInstance().selectByImage(image);
            if (sticker != null) {
                mStickerCache.put(image, sticker);
            }
        }
        return sticker;
    }

    /**
     * Shares the same cache as getSticker, so an image already cached by either method is returned
     * without running the locale-aware query.
     */
    public AirSticker getStickerWithLocale(String image) {
        AirSticker sticker = mStickerCache.get(image);
        if (sticker == null) {
            sticker = AirStickerDao.getInstance().selectByImageWithLocale(image);
            if (sticker != null) {
                mStickerCache.put(image, sticker);
            }
        }
        return sticker;
    }

    /**
     * Swaps each DAO result for the cached instance when its image is already cached and caches
     * the rest. Callers therefore always get the shared objects: if "a.png" is cached and "b.png"
     * is not, the list holds the cached a and the fresh b.
     */
    public ArrayList<AirSticker> getStickerListByPack(String name) throws Exception {
        ArrayList<AirSticker> stickers = AirStickerDao.getInstance().selectByPack(name);
        ArrayList<AirSticker> ret = new ArrayList<AirSticker>(stickers.size());
        for (AirSticker sticker : stickers) {
            if (mStickerCache.containsKey(sticker.getImage())) {
                ret.add(mStickerCache.get(sticker.getImage()));
            } else {
                mStickerCache.put(sticker.getImage(), sticker);
                ret.add(sticker);
            }
        }
        // Only the DAO's temporary list is emptied; the returned list holds the same sticker
        // objects.
        stickers.clear();
        return ret;
    }

    /**
     * Same cache-merging rule as getStickerListByPack, for a keyword array.
     */
    public ArrayList<AirSticker> getSuggestSticker(String[] keywords) {
        ArrayList<AirSticker> stickers = AirStickerDao.getInstance().selectByKeyword(keywords);
        ArrayList<AirSticker> ret = new ArrayList<AirSticker>(stickers.size());
        for (AirSticker sticker : stickers) {
            if (mStickerCache.containsKey(sticker.getImage())) {
                ret.add(mStickerCache.get(sticker.getImage()));
            } else {
                mStickerCache.put(sticker.getImage(), sticker);
                ret.add(sticker);
            }
        }
        stickers.clear();
        return ret;
    }

    /**
     * Single-keyword form of the merge above.
     */
    public ArrayList<AirSticker> getSuggestSticker(String keyword) {
        ArrayList<AirSticker> stickers = AirStickerDao.getInstance().selectByKeyword(keyword);
        ArrayList<AirSticker> ret = new ArrayList<AirSticker>(stickers.size());
        for (AirSticker sticker : stickers) {
            if (mStickerCache.containsKey(sticker.getImage())) {
                ret.add(mStickerCache.get(sticker.getImage()));
            } else {
                mStickerCache.put(sticker.getImage(), sticker);
                ret.add(sticker);
            }
        }
        stickers.clear();
        return ret;
    }

    /**
     * Evicts the cache entry, then deletes the file at "<sticker folder>/<image>" if one exists
     * there.
     */
    public void deleteStickerImage(AirSticker sticker){
        mStickerCache.remove(sticker.getImage());
        String stickerFolderString = C.Value.INVISIBLE_STICKER_FOLDER_WATERMARK_PATH;
        File file = new File(stickerFolderString +"/"+ sticker.getImage());
        if(file.exists()) {
            file.delete();
        }
    }

    /**
     * Builds a SQL condition fragment. Country code "+82" gives "(locale in ('/KR/', 'all'))"; any
     * other code gives "(locale in ('', 'all'))".
     */
    public static String getCurrentLocaleForQuery() {
        String countryCode = AirLocaleManager.getInstance().getCountryCode();
        StringBuffer buffer = new StringBuffer();
        buffer.append("(locale in (");
        if (ValidationUtils.isSame(countryCode, "+82")) {
            buffer.append("'/KR/'");
        } else {
            buffer.append("''");
        }
        buffer.append(", 'all'))");
        return buffer.toString();
    }

    /**
     * Same country-code rule as getCurrentLocaleForQuery, returning the bare locale value.
     */
    public static String getCurrentLocale() {
        String countryCode = AirLocaleManager.getInstance().getCountryCode();
        if (ValidationUtils.isSame(countryCode, "+82")) {
            return "/KR/";
        }
        return "";
    }

    /**
     * Joins every value of a JSON object with commas, in the order the keys iterate;
     * {"a":"x","b":"y"} gives "x,y" or "y,x". Returns null when the text is not a JSON object, and
     * throws on a null argument because of trim().
     */
    public static String getSelectedGlobalKeyword(String keywordGlobal) {
        StringBuilder sb = new StringBuilder();
        String keyword = null;
        try {
            JSONObject jso = new JSONObject(keywordGlobal.trim());
            Iterator<?> keys = jso.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                sb.append(JsonUtil.optString(jso, key, ""));
                if (keys.hasNext()) {
                    sb.append(",");
                }
            }
            keyword = sb.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return keyword;
    }

    public void clearCache() {
        mStickerCache.clear();
    }

    /**
     * Steps run in this order: history, database, downloaded sticker files, app cache directory,
     * theme cache. The catch swallows errors, so a failure silently skips every remaining step.
     */
    public void initializeStickerData() {
        try {
            // remove sticker history
            removeAllHistory();

            // remove sticker db data
            AirStickerDao.getInstance().initializeStickerDB();
            
            FileUtils.deleteAllFilesInDirectory(C.Value.INVISIBLE_STICKER_FOLDER_WATERMARK_PATH);
            
            // remove sticker asset cache
            FileUtils.deleteAllFilesInDirectory(mContext.getCacheDir().toString());
            FileUtils.removeStickerThemeCacheFile();
        } catch (Exception e) {
        }
    }

    /**
     * A null view or sticker does nothing; otherwise isPlayAnimation picks the WebView path or the
     * image-animation path.
     */
    public void showAnimation(View view, AirSticker sticker, TalkActivity context) {
        if (view == null)
            return;

        if (sticker == null)
            return;

        if (sticker.isPlayAnimation()) {
            showPlayStickerAnimationPopup(view, sticker, context);
        } else {
            showStickerAnimationPopup(view, sticker);
        }
    }

    /**
     * The popup and its centred image view are created once, on first use, and reused for every
     * later plain sticker.
     */
    private void showStickerAnimationPopup(View view, AirSticker sticker) {
        if (mStickerPopupWindow == null) {
            mPopupImageView = new ImageView(mContext);
            mPopupImageView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            mPopupImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            LinearLayout layout = new LinearLayout(mContext);
            layout.setGravity(Gravity.CENTER);
            layout.addView(mPopupImageView);
            mStickerPopupWindow = new PopupWindow(layout, ViewGroup.LayoutParams.FILL_PARENT,
                    ViewGroup.LayoutParams.FILL_PARENT);
            // The popup receives no touch events, so touches go to the window underneath it.
            mStickerPopupWindow.setTouchable(false);
        }

        // A null animation, as happens when a drop sticker has no bitmap, means nothing is shown.
        Animation animation = makeAnimation(mContext, sticker);
        if (animation != null) {
            Drawable drawable = sticker.getDrawable(mContext);
            if (drawable == null)
                return;
            
            mPopupImageView.setImageDrawable(drawable);
            // Shows the sticker at 1.5 times its intrinsic size; a 100x80 drawable is laid out as
            // 150x120.
            mPopupImageView.getLayoutParams().width = (int) (drawable.getIntrinsicWidth() * 1.5);
            mPopupImageView.getLayoutParams().height = (int) (drawable.getIntrinsicHeight() * 1.5);

            showAnimationPopup(view, animation);
        }
    }

    /**
     * setLayerType, used below, exists only from API 11.
     */
    @TargetApi(11)
    private void showPlayStickerAnimationPopup(View view, AirSticker sticker, TalkActivity context) {
        // Skips the play when the anchor view's window is not visible.
        if (view != null && view.getWindowVisibility() != View.VISIBLE) {
            return;
        }

        // Tears down both popups first, destroying any previous WebView, so each play gets a fresh
        // WebView and popup.
        hideAnimationPopup();

        mwb = new WebView(context);
        mwb.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT));
        mLayout = new LinearLayout(context);
        mwb.setBackgroundColor(Color.TRANSPARENT);

        mwb.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        mwb.setClickable(false);
        mwb.setFocusable(false);
        mwb.setFocusableInTouchMode(false);
        mwb.setPadding(0, 0, 0, 0);

        // Consumes every touch so that the page content cannot be used.
        mwb.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        WebSettings set = mwb.getSettings();
        set.setJavaScriptEnabled(true);
        set.setLoadWithOverviewMode(true);
        set.setUseWideViewPort(true);

        mLayout.setGravity(Gravity.CENTER);
        mLayout.addView(mwb);

        mPlayStickerPopupWindow = new PopupWindow(mLayout, ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.FILL_PARENT);
        mPlayStickerPopupWindow.setTouchable(false);
        mPlayStickerPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);

        // The page lives in a per-sticker directory whose name is the image name after
        // FileUtils.removeFileExtension.
        String path = C.Value.INVISIBLE_STICKER_FOLDER_WATERMARK_PATH + "/"
                + FileUtils.removeFileExtension(sticker.getImage()) + "/view.html";

        mwb.loadUrl("file://" + path);
        
        // schedule hide popup
        if (mTimer != null) {
            // Cancels the earlier play's timer, because hideAnimationPopup does not, and a stale
            // task would otherwise hide this new popup early.
            mTimer.cancel();
            mTimer = null;
        }

        mTimer = new Timer();
        mTimerTask = new TimerTask() {
            @Override
            public void run() {
                // TimerTask runs on the Timer's own thread, so the hide is handed to the main
                // handler.
                AirApplication.getInstance().getMainHandler().post(mHideRunnable);
            }
        };

        mTimer.schedule(mTimerTask, getPlayStickerAnimationTime(sticker));
    }

    /**
     * Multiplies the sticker's ptime by ANIMATION_DURATION; "2.5" gives 2500 ms. A null or
     * unparsable ptime leaves 0, so the hide is scheduled at once.
     */
    private int getPlayStickerAnimationTime(AirSticker sticker) {
        double pTime = 0.0;
        try {
            pTime = Double.parseDouble(sticker.getPtime());
        } catch (Exception e) {
        }
        return (int) (ANIMATION_DURATION * pTime);
    }

    /**
     * Needs the popup that showStickerAnimationPopup creates; it returns early if that popup does
     * not exist yet.
     */
    private void showAnimationPopup(View view, Animation animation) {
        if (mStickerPopupWindow == null)
            return;

        if (view != null && view.getWindowVisibility() != View.VISIBLE)
            return;

        // When the popup is already up, the old animation's listener is detached before the
        // animation is cleared, so its end callback cannot hide the popup that is about to be
        // reused.
        if (mStickerPopupWindow.isShowing()) {
            Animation prevAnim = mPopupImageView.getAnimation();
            if (prevAnim != null) {
                prevAnim.setAnimationListener(null);
                mPopupImageView.clearAnimation();
            }
            mPopupImageView.invalidate();
        } else {
            // Shows the popup only if the view is attached to a window, which is when it has a
            // non-null window token.
            if (view.getWindowToken() != null)
                mStickerPopupWindow.showAtLocation(view, Gravity.CENTER, 0, 0);
        }
        
        // Removes any play sticker that is still showing, so only the new image animation stays on
        // screen.
        if (mPlayStickerPopupWindow != null && mPlayStickerPopupWindow.isShowing()) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
            try {
                mLayout.removeView(mwb);
                mwb.stopLoading();
                mwb.destroy();
                mLayout = null;
                mwb = null;
                mPlayStickerPopupWindow.dismiss();
                mPlayStickerPopupWindow = null;
            } catch (Exception e) { }
        }

        // With this object as listener, onAnimationEnd posts the hide once the animation finishes.
        animation.setAnimationListener(this);
        mPopupImageView.startAnimation(animation);
    }

    /**
     * The image popup is only dismissed and kept for reuse. The play popup and its WebView are
     * destroyed and their fields nulled. Errors during teardown are swallowed, and the play timer
     * is left running.
     */
    public void hideAnimationPopup() {
        if (mStickerPopupWindow != null && mStickerPopupWindow.isShowing()) {
            Animation animation = mPopupImageView.getAnimation();
            if (animation != null) {
                animation.setAnimationListener(null);
                mPopupImageView.clearAnimation();
            }
            mPopupImageView.invalidate();

            try {
                mStickerPopupWindow.dismiss();
            } catch (Exception e) {
            }
        }

        if (mPlayStickerPopupWindow != null && mPlayStickerPopupWindow.isShowing()) {
            try {
                mLayout.removeView(mwb);
                mwb.stopLoading();
                mwb.clearFormData();
                mwb.clearAnimation();
                mwb.clearDisappearingChildren();
                mwb.clearView();
                mwb.destroyDrawingCache();
                mwb.freeMemory();
                mwb.destroy();
                mLayout = null;
                mwb = null;
                mPlayStickerPopupWindow.dismiss();
                mPlayStickerPopupWindow = null;
            } catch (Exception e) {
            }
        }

    }

    /**
     * Passes the default display's size through as the width and height; the window manager comes
     * from mContext, not from the context argument.
     */
    public Animation makeAnimation(Context context, AirSticker sticker) {
        WindowManager wmanager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        Display display = wmanager.getDefaultDisplay();
        
        return makeAnimation(context, sticker, display.getWidth(), display.getHeight());
    }

    /**
     * Picks the animation by the sticker's animation name, ignoring case. Unknown or null names
     * fall through to the plain drop from the top. "wobble" swings between 5 and -5 degrees about
     * the centre over five cycles in one second.
     */
    public Animation makeAnimation(Context context, AirSticker sticker, int width, int height) {
        String animString = sticker.getAnimation();

        Animation animation = null;
        if ("wobble".equalsIgnoreCase(animString)) {
            animation = new RotateAnimation(5, -5, Animation.RELATIVE_TO_SELF, 0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f);
            ((RotateAnimation) animation).setDuration(ANIMATION_DURATION);
            ((RotateAnimation) animation).setRepeatMode(Animation.RESTART);
            ((RotateAnimation) animation).setRepeatCount(0);
            ((RotateAnimation) animation).setInterpolator(new CycleInterpolator(5));
        } else if ("blink".equalsIgnoreCase(animString)) {
            // An AnimationSet(true) shares one interpolator, so the two-cycle pulse drives both
            // the 0.98-1.02 scale and the fade to 0.6 alpha.
            AnimationSet animSet = new AnimationSet(true);
            animation = new ScaleAnimation(0.98f, 1.02f, 0.98f, 1.02f, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            Animation alphaAnim = new AlphaAnimation(1.0f, 0.6f);
            ((ScaleAnimation) animation).setDuration(ANIMATION_DURATION);
            ((AlphaAnimation) alphaAnim).setDuration(ANIMATION_DURATION);
            animSet.addAnimation(animation);
            animSet.addAnimation(alphaAnim);
            animSet.setInterpolator(new CycleInterpolator(2));
            animation = animSet;
        } else if ("shake".equalsIgnoreCase(animString)) {
            // Loads its definition from the shake animation resource.
            animation = AnimationUtils.loadAnimation(context, R.anim.shake);
        } else if ("dropleft".equalsIgnoreCase(animString)) {
            // Offsets depend on the bitmap size, so a missing bitmap returns null and no popup is
            // shown.
            Bitmap bitmap = sticker.getBitmap(context);
            if (bitmap == null) {
                animation = null;
            } else {
                AnimationSet animSet = new AnimationSet(false);
                // Starts above the screen: a 200-pixel bitmap on a 1280-pixel-tall screen starts
                // at -((200+1280)>>1) = -740 and bounces down to its place.
                animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                        0.0f, Animation.ABSOLUTE, -((bitmap.getHeight() + height) >> 1),
                        Animation.ABSOLUTE, 0.0f);
                ((TranslateAnimation) animation).setDuration(ANIMATION_DURATION);
                ((TranslateAnimation) animation).setRepeatMode(Animation.RESTART);
                ((TranslateAnimation) animation).setRepeatCount(0);
                ((TranslateAnimation) animation).setInterpolator(AnimationUtils.loadInterpolator(
                        context, android.R.anim.bounce_interpolator));
                // A 720-pixel-wide screen and a 200-pixel bitmap start at -((720-200)>>1) = -260,
                // which puts the centred image against the left edge. An AnimationSet(false) lets
                // this slide keep its own interpolator while the drop keeps its bounce.
                Animation animLeft = new TranslateAnimation(Animation.ABSOLUTE, -((width - bitmap
                        .getWidth()) >> 1), Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE, 0.0f,
                        Animation.ABSOLUTE, 0.0f);
                animLeft.setDuration(ANIMATION_DURATION);
                animLeft.setRepeatMode(Animation.RESTART);
                animLeft.setRepeatCount(0);

                animSet.addAnimation(animation);
                animSet.addAnimation(animLeft);
                animation = animSet;
            }
        } else {
            // Default case: the same vertical bounce drop, without the horizontal slide.
            Bitmap bitmap = sticker.getBitmap(context);
            if (bitmap == null) {
                animation = null;
            } else {
                animation = new TranslateAnimation(Animation.ABSOLUTE, 0.0f, Animation.ABSOLUTE,
                        0.0f, Animation.ABSOLUTE, -((bitmap.getHeight() + height) >> 1),
                        Animation.ABSOLUTE, 0.0f);
                ((TranslateAnimation) animation).setDuration(ANIMATION_DURATION);
                ((TranslateAnimation) animation).setRepeatMode(Animation.RESTART);
                ((TranslateAnimation) animation).setRepeatCount(0);
                ((TranslateAnimation) animation).setInterpolator(AnimationUtils.loadInterpolator(
                        context, android.R.anim.bounce_interpolator));
            }
        }

        return animation;
    }

    @Override
    public void onAnimationStart(Animation arg0) {

    }

    @Override
    public void onAnimationRepeat(Animation arg0) {

    }

    @Override
    public void onAnimationEnd(Animation arg0) {
        // Posts rather than hiding directly, so hiding both popups never runs inside the animation
        // callback itself.
        AirApplication.getInstance().getMainHandler().post(mHideRunnable);
    }

    /**
     * History entries are the sticker's image name.
     */
    public void addHistory(AirSticker sticker) {
        mRecentlyItemManager.addHistory(sticker.getImage());
    }

    /**
     * Removes only the first history entry that matches the image name; with no match, nothing
     * changes.
     */
    public void removeHistory(AirSticker sticker) {
        String[] stringArray = mRecentlyItemManager.getHistory();
        int length = stringArray.length;
        for (int i = 0; i < length; i++) {
            if (sticker.getImage().equals(stringArray[i])) {
                removeHistory(i);
                break;
            }
        }
    }
    
    public void removeAllHistory() {
        mRecentlyItemManager.removeAllHistory();
    }

	public void removeHistory(int index) {
		mRecentlyItemManager.removeHistory(index);
	}

    public void commitHistory() {
        mRecentlyItemManager.commitHistory();
    }
    
    public String[] getRecentlyItems() {
        return mRecentlyItemManager.getHistory();
    }
    
    public int getHistoryCount() {
    	return mRecentlyItemManager.getHistoryCount();
    }

    /**
     * Returns the non-empty recent sticker names.
     */
    public ArrayList<String> getRecentlyList() {
        // Empty slots in the history are skipped, and each kept name is copied into a new String.
        String[] recentlyItems = getRecentlyItems();
        ArrayList<String> stickerList = new ArrayList<String>();
        for (String name : recentlyItems) {
        	if (!ValidationUtils.isEmpty(name)) {
        		stickerList.add(new String(name));
        	}
        }
        return stickerList;
    }

}
