/*
 * Shows a sticker attachment panel: a horizontal strip of pack buttons above a grid of the chosen
 * pack's stickers. refreshList rebuilds the strip from the sticker manager, picks the selected
 * pack and fills the grid adapter. Tapping a pack button swaps the adapter's list, and tapping a
 * grid cell sends that sticker through the owner activity and dismisses the popup. Missing
 * thumbnails are fetched by async tasks that remove a progress bar and enable clicks when they
 * succeed. mCurrentSelectedPack and mSelectedPackView must stay in step with the child order that
 * initializePack gives mPackListLayout.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.MyStickerEditActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkBroadcastActivity;
import net.daum.android.air.business.AirAttachObjectImageLoader;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirMyStickerPack;
import net.daum.android.air.repository.dao.AirMyStickerDao;
import net.daum.mf.common.task.AsyncTask;

/**
 * Implements the initialize listener so that onPackInitializeComplete can rebuild the panel; the
 * listener is added and removed with window attachment.
 */
public class TalkAttachMyStickerPanel extends TalkAttachPanel implements AirMyStickerManager.MyStickerInitializeListener {

    private static final boolean TR_LOG = false;

    /**
     * These three keys share the tag namespace with pack ids, so the click listener routes any
     * view whose tag equals one of them to that button's action instead of treating it as a pack.
     */
    private final static String KEY_RECENTLY = "#recently#";
    private final static String KEY_EDIT = "#edit#";
    private final static String KEY_MYSTICKER = "#mysticker#";

    private LayoutInflater mInflater;
    private LinearLayout mPackListLayout;
    private ArrayList<AirMyStickerPack> mPackList;

    private MyStickerContentAdapter mListAdapter;
    /**
     * The child of mPackListLayout currently marked selected; refreshList discards and recomputes
     * it because the strip is rebuilt each time.
     */
    private View mSelectedPackView = null;
    /**
     * Holds either KEY_RECENTLY or a pack id, and survives refreshList so the same pack is
     * reselected if it still exists.
     */
    private String mCurrentSelectedPack = KEY_RECENTLY;
    private View mCreateButton;

    /**
     * Set when onVisible runs before the strip is laid out; onWindowFocusChanged then performs the
     * deferred scroll.
     */
    private boolean mNeedScrollTo = false;

    private BroadcastReceiver mStickerReloadReceiver = null;

    /**
     * Created when the panel is constructed, so runnables posted from the image loader callback
     * run on that thread.
     */
    private Handler mUpdateHandler = new Handler();

    Context mContext;

    public TalkAttachMyStickerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The child views come from XML, so initialize must wait until inflation has finished for
        // findViewById to find them.
        initialize();
    }

    private void initialize() {
        mInflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        initView();
        // refreshList depends on mCreateButton and mListAdapter, which initView sets, so this
        // order is required.
        refreshList();
    }

    private void initView() {
        mListAdapter = new MyStickerContentAdapter();
        mItemListView = (GridView) findViewById(R.id.item_list_view);
        mPackListLayout = (LinearLayout) findViewById(R.id.theme_list_layout);

        mItemListView.setAdapter(mListAdapter);

        View emptyView = (View) findViewById(R.id.empty_view);
        mCreateButton = emptyView.findViewById(R.id.create_button);
        mCreateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AirMyStickerManager.getInstance().gotoMyStickerApp(mContext);
            }
        });

        // The grid shows empty_view whenever the adapter count is 0, which covers both a null list
        // and an empty one.
        mItemListView.setEmptyView(emptyView);
    }

    @Override
    public void refreshList() {
        // Rebuilds the strip and reselects a pack. On a database failure it shows a toast and
        // returns early, leaving the old strip and selection as they were.
        int packListSize = 0;
        try {
            mPackList = AirMyStickerManager.getInstance().getAllMyStickerPack();
        } catch (Exception e) {
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, Toast.LENGTH_SHORT);
            return;
        }

        // Called even when the list is null; the strip then holds only the Recently and app
        // buttons.
        initializePack(mPackListLayout, mPackList);

        if (mPackList != null) {
            packListSize = mPackList.size();
        }

        // Empty View
        View emptyView = (View) findViewById(R.id.empty_view);
        // With no packs the empty view offers the create button and the no-sticker text; otherwise
        // the empty grid can only mean Recently has nothing, so it shows the recent-empty text.
        if (packListSize <= 0) {
            mCreateButton.setVisibility(View.VISIBLE);

            TextView textView = (TextView) emptyView.findViewById(R.id.text);
            textView.setText(Html.fromHtml(getResources().getString(R.string.empty_mysticker_in_attach_panel)));
        } else {
            mCreateButton.setVisibility(View.GONE);

            TextView textView = (TextView) emptyView.findViewById(R.id.text);
            textView.setText(Html.fromHtml(getResources().getString(R.string.empty_recent_mysticker_in_attach_panel)));
        }

        if (mSelectedPackView != null) {
            mSelectedPackView.setSelected(false);
            mSelectedPackView = null;
        }

        AirPreferenceManager pm = AirPreferenceManager.getInstance();
        String recentlyUploadedPack = pm.getLastUploadedMyStickerPack();
        // A pending uploaded-pack id overrides the selection once; clearing the preference first
        // means the next refresh keeps whatever the user picks afterwards.
        if (ValidationUtils.isEmpty(recentlyUploadedPack) == false) {
            // 이전에 업로드된 pack은 지정된 pack id 값으로 변경, 일시적으로 보여주기만 한다. 이후 사용자의 선택에 의해 변경 가능하다
            pm.setLastUploadedMyStickerPack(null);
            mCurrentSelectedPack = recentlyUploadedPack;
        }

        if (ValidationUtils.isEmpty(mCurrentSelectedPack) == false && KEY_RECENTLY.equals(mCurrentSelectedPack) == false) {
            for (int i = 0; i < packListSize; i++) {
                AirMyStickerPack aPack = mPackList.get(i);
                if (aPack.getPackId().equals(mCurrentSelectedPack)) {
                    // Child 0 of the strip is the Recently button, so pack i sits at child i + 1;
                    // for example the third pack (i = 2) is child 3.
                    int offsetIndex = 1; // 0 : recentry
                    mSelectedPackView = mPackListLayout.getChildAt(i + offsetIndex);
                    setCurrentStickerPack(mCurrentSelectedPack);
                    break;
                }
            }

        }

        // Falls back to Recently when Recently was selected or when the selected id no longer
        // matches any pack, for example a deleted pack.
        if (mSelectedPackView == null) {
            mCurrentSelectedPack = KEY_RECENTLY;
            mSelectedPackView = mPackListLayout.getChildAt(0);
            mListAdapter.setList(getRecentlyMyStickerList());
            mListAdapter.notifyDataSetChanged();
        }

        // Not null here, because initializePack always adds the Recently button as child 0.
        mSelectedPackView.setSelected(true);
    }

    @Override
    protected void onVisible() {
        // Resets the grid to the top. A width above 0 shows the button has been laid out;
        // otherwise its left is not yet valid, so the scroll waits for window focus.
        mItemListView.setSelection(0);

        if (mSelectedPackView != null) {
            if (mSelectedPackView.getWidth() > 0)
                packScrollTo(mSelectedPackView);
            else
                mNeedScrollTo = true;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        if (hasWindowFocus && mNeedScrollTo) {
            if (mSelectedPackView != null)
                packScrollTo(mSelectedPackView);
            mNeedScrollTo = false;
        }
    }

    /**
     * The strip's parent must be a HorizontalScrollView. Only the button's top-left corner is
     * tested against the visible rect; for example, with the view showing x 0 to 480 and a button
     * at left 600, the strip scrolls to 600.
     */
    private void packScrollTo(View v) {
        HorizontalScrollView scrollView = (HorizontalScrollView) mPackListLayout.getParent();
        Rect outRect = new Rect();
        scrollView.getDrawingRect(outRect);
        if (!outRect.contains(v.getLeft(), v.getTop()))
            scrollView.scrollTo(v.getLeft(), 0);
    }

    private void setCurrentStickerPack(String packId) {
        try {
            // Clears the grid first, so it stays empty if the lookup below throws; a null pack
            // from the DAO also ends in the catch and its toast.
            mListAdapter.setList(null);
            mListAdapter.notifyDataSetChanged();
            ArrayList<AirMySticker> list = null;

            AirMyStickerPack stickerPack = AirMyStickerDao.getInstance().selectMyStickerPackByPackId(packId);
            list = AirMyStickerManager.getInstance().getStickerListByPack(packId);

            // custom pack
            if ("C".equals(stickerPack.getType()))
                Collections.reverse(list);

            mListAdapter.setList(list);
            mListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Public entry point: the id is applied by refreshList, which falls back to Recently if no
     * pack has that id.
     */
    public void showCurrentStickerPack(String packId) {
        mCurrentSelectedPack = packId;
        refreshList();
    }

    private void initializePack(LinearLayout layout, ArrayList<AirMyStickerPack> themes) {

        OnClickListener listener = new OnClickListener() {
            public void onClick(View v) {
                // Every strip button stores its key or pack id as a String tag, and that tag alone
                // chooses the action.
                String tag = (String) v.getTag();
                if (KEY_RECENTLY.equals(tag)) {
                    if (mSelectedPackView != null)
                        mSelectedPackView.setSelected(false);
                    mCurrentSelectedPack = KEY_RECENTLY;
                    mSelectedPackView = v;
                    mSelectedPackView.setSelected(true);
                    mListAdapter.setList(getRecentlyMyStickerList());
                    mListAdapter.notifyDataSetChanged();
                } else if (KEY_EDIT.equals(tag)) {
                    ActionStatManager.getInstance().increaseActionCnt(12055);
                    Intent intent = new Intent(mContext, MyStickerEditActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    getContext().startActivity(intent);
                } else if (KEY_MYSTICKER.equals(tag)) {
                    AirMyStickerManager.getInstance().gotoMyStickerApp(mContext);
                } else {
                    if (mSelectedPackView != null)
                        mSelectedPackView.setSelected(false);
                    mCurrentSelectedPack = tag;
                    mSelectedPackView = v;
                    mSelectedPackView.setSelected(true);
                    setCurrentStickerPack(tag);
                }
            }
        };

        // init theme layout
        layout.removeAllViews();

        // Recently
        View recentlyView = createThemeItem(getResources().getDrawable(R.drawable.ico_sticker_time), KEY_RECENTLY, listener, false);
        layout.addView(recentlyView);

        if (themes != null) {
            // themes
            for (AirMyStickerPack theme : themes) {
                try {
                    String thumbnailPath = theme.getThumbnailPath();
                    View view = null;
                    // Without a thumbnail file the button gets no listener, only a progress bar.
                    // The download task attaches the listener on success, so the pack can't be
                    // tapped until then.
                    if (FileUtils.isExistFile(thumbnailPath) == false) {
                        view = createThemeItem(theme.getThumbnail(), theme.getPackId(), null, theme.getType().equals("C"));
                        addProgressBar((ViewGroup) view);
                        new MyStickerPackThumbnailDownTask(listener, theme, view).execute();
                    } else {
                        view = createThemeItem(theme.getThumbnail(), theme.getPackId(), listener, theme.getType().equals("C"));
                    }

                    layout.addView(view);
                } catch (Exception e) {
                    // If building the button throws, for example on a null type, a button with no
                    // icon but with the listener is added, so the pack can still be selected.
                    layout.addView(createThemeItem(null, theme.getPackId(), listener, false));
                }
            }

            // Edit(Mysticker settings)
            if (themes.size() > 0) {
                View editView = createThemeItem(getResources().getDrawable(R.drawable.btn_sticker_edit), KEY_EDIT, listener, false);
                layout.addView(editView);
            }
        }

        View mystickerView = createThemeItem(getResources().getDrawable(R.drawable.btn_app_mysticker), KEY_MYSTICKER, listener, false);
        layout.addView(mystickerView);
    }

    /**
     * The app button is a bare ImageView with margins and a press tint. Every other key is
     * inflated from the pack item layout, where custom packs reveal the frame overlay and Edit
     * loses its background.
     */
    private View createThemeItem(Drawable iconDrawable, String PackId, OnClickListener listener, boolean custom) {
        View view = null;
        Resources res = getResources();

        if (KEY_MYSTICKER.equals(PackId)) {
            ImageView imageView = new ImageView(getContext());
            imageView.setImageDrawable(iconDrawable);
            imageView.setTag(PackId);
            imageView.setOnClickListener(listener);

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

            // One dimension is used for both the left and right margins.
            int rightMargin = res.getDimensionPixelSize(R.dimen.mysticker_pack_margin);
            layoutParams.leftMargin = rightMargin;
            layoutParams.rightMargin = rightMargin;
            layoutParams.gravity = Gravity.CENTER;

            imageView.setLayoutParams(layoutParams);

            // Applies a multiply color filter on ACTION_DOWN and clears it on any other action;
            // returning false lets the click still be delivered.
            imageView.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_DOWN) ((ImageView) v).setColorFilter(0xFFC0C0C0, PorterDuff.Mode.MULTIPLY);
                    else ((ImageView) v).clearColorFilter();
                    return false;
                }
            });

            view = imageView;
        } else {
            view = mInflater.inflate(R.layout.attach_mysticker_pack_item, null);
            ImageView imageView = (ImageView) view.findViewById(R.id.image);
            imageView.setImageDrawable(iconDrawable);
            if (KEY_EDIT.equals(PackId)) {
                view.setBackgroundDrawable(null);
                view.setTag(PackId);
                view.setOnClickListener(listener);
            } else {
                view.setTag(PackId);
                view.setOnClickListener(listener);
                if (custom) {
                    View frame = view.findViewById(R.id.frame);
                    frame.setVisibility(View.VISIBLE);
                }
            }
        }

        return view;
    }

    public ArrayList<AirMySticker> getRecentlyMyStickerList() {
        // Resolves each recent image key through the DAO, in order. Empty keys and keys with no
        // matching row are skipped, so the result can be shorter than the recent items but is
        // never null.
        AirMyStickerManager mm = AirMyStickerManager.getInstance();
        String[] recentlyItems = mm.getRecentlyItems();

        ArrayList<AirMySticker> list = new ArrayList<AirMySticker>();
        for (String item : recentlyItems) {
            if (ValidationUtils.isEmpty(item) == false) {
                AirMySticker sticker = AirMyStickerDao.getInstance().selectByImage(item);
                if (sticker != null) {
                    list.add(sticker);
                }
            }
        }

        return list;
    }

    private void refreshRecentlyStickers() {
        ArrayList<AirMySticker> list = getRecentlyMyStickerList();
        // An empty result leaves the adapter's current list in place instead of clearing the grid.
        if (list != null && list.size() > 0) {
            mListAdapter.setList(list);
            mListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The receiver is created once and reused across attach cycles; registration itself
        // happens on every attach and is undone in onDetachedFromWindow.
        if (mStickerReloadReceiver == null) {
            mStickerReloadReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    refreshList();
                }
            };
        }

        IntentFilter intentFilter = new IntentFilter("net.daum.air.RELOAD_MYSTICKER_DATA");
        mContext.registerReceiver(mStickerReloadReceiver, intentFilter);

        AirMyStickerManager.getInstance().addDownloadListener(this);

        // When Recently is shown, its list is read again on attach, since stickers sent elsewhere
        // may have changed it.
        if (KEY_RECENTLY.equals(mCurrentSelectedPack)) {
            refreshRecentlyStickers();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Unregisters only a receiver that exists; it is created in onAttachedToWindow, which runs
        // before any detach.
        if (mStickerReloadReceiver != null) {
            mContext.unregisterReceiver(mStickerReloadReceiver);
        }

        AirMyStickerManager.getInstance().removeDownloadListener(this);
    }

    @Override
    public void onPackInitializeComplete() {
        refreshList();
    }

    /**
     * Adds the progress_bar layout centered with FrameLayout params. The download tasks later look
     * it up by R.id.progress_bar to remove it.
     */
    private void addProgressBar(ViewGroup view) {
        LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        ProgressBar progressBar = (ProgressBar) vi.inflate(R.layout.attach_mysticker_progress_bar, null);

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.CENTER;
        progressBar.setLayoutParams(layoutParams);

        view.addView(progressBar);
    }

    private class MyStickerPackThumbnailDownTask extends AsyncTask<Void, Integer, Integer> {
        private OnClickListener mClickListener;
        private AirMyStickerPack mStickerPack;
        private View mView;

        MyStickerPackThumbnailDownTask(OnClickListener listener, AirMyStickerPack pack, View view) {
            this.mClickListener = listener;
            this.mStickerPack = pack;
            this.mView = view;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0;
            try {
                // download the sticker used as the pack thumbnail
                String thumbnailPath = mStickerPack.getThumbnailPath();
                if (thumbnailPath != null) {
                    for (AirMySticker s : mStickerPack.getStickerList()) {
                        if (thumbnailPath.equals(s.getThumbPath())) {
                            s.download();
                            break;
                        }
                    }
                }
            } catch (Exception e) {
                result = 6;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // On a nonzero result the progress bar stays and the button never gets a click
            // listener.
            if (result == 0) {
                if (mView != null) {
                    ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.progress_bar);
                    ViewGroup vg = (ViewGroup) mView;
                    vg.removeView(progressBar);

                    Drawable d = null;
                    // If loading the thumbnail fails, d stays null and the image is cleared, but
                    // the button still becomes clickable.
                    try {
                        d = mStickerPack.getThumbnail();
                    } catch (Exception e) {
                    }

                    ImageView image = (ImageView) mView.findViewById(R.id.image);
                    image.setImageDrawable(d);
                    mView.setOnClickListener(mClickListener);
                }
            }
        }

    }

    private class MyStickerDownTask extends AsyncTask<Void, Integer, Integer> {

        private OnClickListener mClickListener;
        private AirMySticker mSticker;
        private View mView;

        MyStickerDownTask(OnClickListener listener, AirMySticker sticker, View view) {
            this.mClickListener = listener;
            this.mSticker = sticker;
            this.mView = view;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int result = 0;
            try {
                // download sticker
                mSticker.download();
            } catch (Exception e) {
                result = 6;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            if (result == 0) {
                if (mView != null) {
                    ProgressBar progressBar = (ProgressBar) mView.findViewById(R.id.progress_bar);
                    ViewGroup vg = (ViewGroup) mView;
                    // The progress bar is removed before the tag check, so a recycled cell loses
                    // the spinner even when it now shows another sticker.
                    vg.removeView(progressBar);

                    // Grid cells are recycled, so if the view was rebound to a different sticker
                    // during the download, its content is left alone.
                    if (ValidationUtils.isSame(mView.getTag(), mSticker) == false) {
                        return;
                    }

                    // May return null, in which case the loader callback sets the image and
                    // listener later.
                    Drawable d = mListAdapter.getDrawable(mSticker, mView);

                    ImageView image = (ImageView) mView.findViewById(R.id.image);
                    ImageView playIcon = (ImageView) mView.findViewById(R.id.playIcon);
                    image.setImageDrawable(d);
                    if (mSticker.isUmzzal()) {
                        playIcon.setVisibility(View.VISIBLE);
                    } else {
                        playIcon.setVisibility(View.INVISIBLE);
                    }
                    mView.setOnClickListener(mClickListener);
                }
            }
        }

    }

    /**
     * Also serves as the cell click and touch listener. mList may be null, which getCount treats
     * as 0, and setList does not notify, so callers call notifyDataSetChanged themselves.
     */
    private class MyStickerContentAdapter extends BaseAdapter implements OnClickListener, View.OnTouchListener {

        private ArrayList<AirMySticker> mList;

        public void setList(ArrayList<AirMySticker> list) {
            mList = list;
        }

        private View newView() {
            View view = mInflater.inflate(R.layout.attach_mysticker_item, null);
            view.setOnTouchListener(this);
            return view;
        }

        private void bindView(View view, int position) {
            AirMySticker sticker = mList.get(position);

            // Set MyStickerItem data
            ImageView image = (ImageView) view.findViewById(R.id.image);
            ImageView playIcon = (ImageView) view.findViewById(R.id.playIcon);
            // The tag is set before getDrawable, because the loader callbacks and
            // MyStickerDownTask compare the view's tag with their sticker to detect recycling.
            view.setTag(sticker);

            // 개별 thumb 가 다운로드 되어있지 않으면 다운로드 받는다
            if (!FileUtils.isExistFile(sticker.getThumbPath())) {
                addProgressBar((ViewGroup) view);
                new MyStickerDownTask(this, sticker, view).execute();
            }

            Drawable d = getDrawable(sticker, view);
            image.setVisibility(View.VISIBLE);
            // A cell without a drawable gets no listener, so tapping it does nothing until the
            // loader callback or the download task attaches one.
            if (d == null) {
                // 이미지가 없으면 클릭되지 않도록 한다
                view.setOnClickListener(null);
                image.setImageDrawable(null);
            } else {
                image.setImageDrawable(d);
                if (sticker.isUmzzal()) {
                    playIcon.setVisibility(View.VISIBLE);
                } else {
                    playIcon.setVisibility(View.INVISIBLE);
                }
                view.setOnClickListener(this);
            }
        }

        private Drawable getDrawable(final AirMySticker sticker, final View view) {
            // Returns whatever the loader can give right away, possibly null, and registers a
            // callback that updates this view later. isVisible reports whether the view still
            // carries the requested tag.
            AirAttachObjectImageLoader loader = AirAttachObjectImageLoader.getInstance();
            Drawable drawable = loader.loadSticker(sticker, new AirAttachObjectImageLoader.AttachObjectLoadedListener() {

                @Override
                public boolean isVisible(Object tagObj) {
                    boolean visible = false;
                    Object viewTag = view.getTag();
                    if (ValidationUtils.isSame(viewTag, tagObj)) {
                        visible = true;
                    }
                    return visible;
                }

                @Override
                public void imageLoaded(Object tagObj, final Drawable imageDrawable) {
                    // 동일 이미지라면, 다시 바꿔줄 필요가 없다.
                    final ImageView imageView = (ImageView) view.findViewById(R.id.image);
                    // If the view already shows the same bitmap, nothing is updated, which avoids
                    // restarting the fade animation.
                    Drawable curImageDrawable = imageView.getDrawable();
                    if (null != imageView && null != curImageDrawable && curImageDrawable instanceof BitmapDrawable && imageDrawable != null && imageDrawable instanceof BitmapDrawable) {
                        Bitmap curBitmap = ((BitmapDrawable) curImageDrawable).getBitmap();
                        Bitmap newBitmap = ((BitmapDrawable) imageDrawable).getBitmap();
                        if (ValidationUtils.isSame(curBitmap, newBitmap)) {
                            return;
                        }
                    }

                    // Drops results for a view that has been rebound or for tags that are not
                    // stickers.
                    if (isVisible(tagObj) == false || (tagObj instanceof AirMySticker == false)) {
                        return;
                    }

                    if (ValidationUtils.isSame(sticker, (AirMySticker) tagObj) == false) {
                        return;
                    }

                    // The view update is posted to mUpdateHandler, so it runs on the thread that
                    // constructed the panel.
                    mUpdateHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            if (imageView != null) {
                                try {
                                    // Each view gets its own clone of the shared animation; if
                                    // cloning fails, only the animation is skipped and the image
                                    // is still set.
                                    imageView.startAnimation(AirAttachObjectImageLoader.getInstance().getAnimation().clone());
                                } catch (CloneNotSupportedException e) {
                                }
                                imageView.setImageDrawable(imageDrawable);

                                ImageView playIcon = (ImageView) view.findViewById(R.id.playIcon);
                                if (sticker.isUmzzal()) {
                                    playIcon.setVisibility(View.VISIBLE);
                                } else {
                                    playIcon.setVisibility(View.INVISIBLE);
                                }
                                view.setOnClickListener(MyStickerContentAdapter.this);
                            }
                        }
                    });
                }
            });

            return drawable;
        }

        public void onClick(View v) {
            // Cells without a tag are ignored. The send path depends on the invoke type, and the
            // owner activity must match the class cast in each branch.
            if (v.getTag() != null) {
                AirMySticker mySticker = (AirMySticker) v.getTag();

                switch (getInvokeType()) {
                    case FROM_TALK_BROADCAST_ACTIVITY:
                        ((TalkBroadcastActivity) getOwnerActivity()).broadcastMyStickerMessage(mySticker);
                        break;
                    default:
                        ((TalkActivity) getOwnerActivity()).getActionProcessor().performMyStickerSendAction(mySticker, true);
                        break;
                }

                try {
                    // Failures while dismissing the popup are swallowed, so the action counter
                    // below still increments.
                    getAttachPopup().dismiss();
                } catch (Exception e) {
                }

                // The counter id depends only on whether Recently is the selected pack when the
                // sticker is sent.
                if (!ValidationUtils.isEmpty(mCurrentSelectedPack) && KEY_RECENTLY.equals(mCurrentSelectedPack)) {
                    ActionStatManager.getInstance().increaseActionCnt(12041);
                } else {
                    ActionStatManager.getInstance().increaseActionCnt(12043);
                }
            }
        }

        public Object getItem(int position) {
            return mList != null ? mList.get(position) : null;
        }

        public long getItemId(int position) {
            // Item ids are just positions, so they are not stable across list swaps.
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given; bindView rewrites every field, so no state from the
            // previous sticker should remain.
            if (convertView == null) {
                convertView = newView();
            }
            bindView(convertView, position);

            return convertView;
        }

        public int getCount() {
            return mList != null ? mList.size() : 0;
        }

        public boolean onTouch(View v, MotionEvent event) {
            // Tints the cell image on ACTION_DOWN and clears it on any other action, including
            // moves; returning false leaves click handling to the listener.
            if (event.getAction() == MotionEvent.ACTION_DOWN) ((ImageView) v.findViewById(R.id.image)).setColorFilter(0xFFC0C0C0, PorterDuff.Mode.MULTIPLY);
            else ((ImageView) v.findViewById(R.id.image)).clearColorFilter();
            return false;
        }
    }
}
