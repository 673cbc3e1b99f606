/*
 * Sticker picker with a horizontal strip of pack icons and a grid of the stickers in the selected
 * pack. The strip holds a recently-used item, then each pack from the DAO, then edit and download
 * buttons. refreshList reloads the packs, rebuilds the strip and picks the selection: a
 * just-downloaded pack from preferences, else the current pack, else the recently list. While
 * attached, the panel listens to the download manager, rebuilding on pack events and redrawing the
 * grid when a single sticker finishes. Grid cells load images asynchronously, and a click sends
 * the sticker through the owner activity and dismisses the popup.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.StickerEditActivity;
import net.daum.android.air.activity.setting.StickerTabActivity;
import net.daum.android.air.activity.setting.StickerThemeInfoActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkBroadcastActivity;
import net.daum.android.air.business.AirAttachObjectImageLoader;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirStickerPack;
import net.daum.android.air.repository.dao.AirStickerDao;

/**
 * 톡 채팅창에서 emoticon/sticker picker 보여줄때 사용되는 panel 클래스이며, sticker bundle에 대한 UI
 * 를 담당한다.
 * 
 */
public class TalkAttachStickerPanel extends TalkAttachPanel implements
        AirStickerDownloadManager.StickerUpdateListener {
    /**
     * Tags for the non-pack strip items; pack items use their pack name as tag, and the click
     * listener dispatches on these values.
     */
    private static final String KEY_RECENTLY = "#recently#";
    private static final String KEY_EDIT = "#edit#";
    private static final String KEY_DOWNLOAD = "#download#";

    private LayoutInflater mInflater;

    private ArrayList<AirStickerPack> mPackList;

    private StickerContentAdapter mListAdapter;

    private LinearLayout mPackListLayout;

    private View mDownloadButton;

    /**
     * Created with the view, so posted work runs on the thread that built the panel; adapter
     * updates from callbacks go through it.
     */
    private Handler mUpdateHandler = new Handler(); // UI thread

    private boolean mAleadyShowOneTimeToast = false; // sdcard 사용 불가를 한번만 알려주는 변수

    /**
     * Strip child currently highlighted; refreshList rebuilds the strip, so it drops this
     * reference and finds the new child.
     */
    private View mSelectedPackView = null;

    /**
     * Tag of the selected strip item, kept across refreshList so the same pack stays selected
     * after a rebuild.
     */
    private String mCurrentSelectedPack = KEY_RECENTLY;

    /**
     * Set when onVisible runs before the strip has been laid out, so the scroll is retried once
     * the window gains focus.
     */
    private boolean mNeedScrollTo = false;

    public TalkAttachStickerPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Children are found by id in initView, which only works after inflation has added them.
        initialize();
    }

    private void initialize() {
        mInflater = (LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        initView();
        // refreshList needs the adapter and strip layout that initView has just set up.
        refreshList();
        checkStickerDownloadEnable();
    }

    private void initView() {
        mListAdapter = new StickerContentAdapter();
        // Assigns the inherited field, so the base class setOnScrollListener reaches this grid.
        mItemListView = (GridView) findViewById(R.id.item_list_view);
        mPackListLayout = (LinearLayout) findViewById(R.id.theme_list_layout);
        mItemListView.setAdapter(mListAdapter);

        // The grid shows this view whenever the adapter count is 0, for example an empty recently
        // list or a pack list that failed to load.
        View emptyView = findViewById(R.id.empty_view);
        ((TextView) emptyView.findViewById(R.id.text)).setText(Html
                .fromHtml(getResources().getString(
                        R.string.empty_sticker_in_attach_panel)));
        mDownloadButton = emptyView.findViewById(R.id.download_button);
        mDownloadButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                getContext().startActivity(
                        new Intent(getContext(), StickerTabActivity.class));
            }
        });
        mItemListView.setEmptyView(emptyView);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered only while attached and removed on detach, so pack events rebuild the strip
        // only while the panel is on screen.
        AirStickerDownloadManager.getInstance().addDownloadListener(this);
        // The recently list can change while the panel is detached (for example after a sticker is
        // sent), so it is reloaded when shown again.
        if (KEY_RECENTLY.equals(mCurrentSelectedPack))
            refreshRecentlyStickers();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        AirStickerDownloadManager.getInstance().removeDownloadListener(this);
    }

    @Override
    public void refreshList() {
        try {
            // On a DB failure the previous strip, selection and grid stay as they were.
            mPackList = AirStickerDao.getInstance().selectAllStickerPack();
        } catch (Exception e) {
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, Toast.LENGTH_SHORT);
            return;
        }
        // Rebuilding replaces every strip child, so the old selected view is unselected and
        // forgotten.
        initializePack(mPackListLayout, mPackList);
        if (null != mSelectedPackView) {
            mSelectedPackView.setSelected(false);
            mSelectedPackView = null;
        }

        // 널이면 현재 선택되었던 팩 유지. 아니면 최근에 다운 받은 팩을 선택한다.
        AirPreferenceManager preferenceManager = AirPreferenceManager
                .getInstance();
        String recentlyDownloadPack = preferenceManager
                .getLastDownloadedStickerTheme();
        // The last downloaded theme is used once and then cleared in preferences, so later
        // refreshes keep whatever the user selected.
        if (!ValidationUtils.isEmpty(recentlyDownloadPack)) {
            preferenceManager.setLastDownloadedStickerTheme(null);
            preferenceManager.setLastDownloadedStickerThemeName(null);
            mCurrentSelectedPack = recentlyDownloadPack;
        }

        // 팩 유지 or 최근에 다운 받은 팩의 뷰를 저장해둔다.
        if (!ValidationUtils.isEmpty(mCurrentSelectedPack)
                && !KEY_RECENTLY.equals(mCurrentSelectedPack)) {
            int size = mPackList.size();
            for (int index = 0; index < size; index++) {
                AirStickerPack stickerPackage = mPackList.get(index);
                // Packs with status 1 are not selectable, so a selection pointing at one falls
                // back to the recently list below.
                if (stickerPackage.getPack().equals(mCurrentSelectedPack) && stickerPackage.getStatus() != 1) {
                    // Child 0 is the recently item, so pack i is child i + 1; the pack at list
                    // index 2 is strip child 3.
                    mSelectedPackView = mPackListLayout.getChildAt(index + 1);
                    setCurrentStickerPack(mCurrentSelectedPack);
                    break;
                }
            }
        }

        // 2가지중 하나가 없다면 최근거를 선택한다.
        if (null == mSelectedPackView) {
            mCurrentSelectedPack = KEY_RECENTLY;
            mSelectedPackView = mPackListLayout.getChildAt(0);
            mListAdapter.setList(getRecentlyStickerList());
            mListAdapter.notifyDataSetChanged();
        }
        // Non-null here because child 0, the recently item, always exists after initializePack.
        mSelectedPackView.setSelected(true);
    }

    @Override
    protected void onVisible() {
        // Each time the panel is shown, the grid starts at its first row.
        mItemListView.setSelection(0);
        // fix focus on selected theme
        if (null != mSelectedPackView) {
            // A width of 0 means the strip has not been laid out yet, so child positions are not
            // usable and the scroll is deferred.
            if (mSelectedPackView.getWidth() > 0) {
                packScrollTo(mSelectedPackView);
            } else {
                mNeedScrollTo = true;
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);

        // Performs the scroll deferred by onVisible once, then clears the flag.
        if (hasWindowFocus && mNeedScrollTo) {
            // fix focus on selected theme
            if (null != mSelectedPackView) {
                packScrollTo(mSelectedPackView);
            }
            mNeedScrollTo = false;
        }
    }

    private void packScrollTo(View packView) {
        // Assumes the strip layout sits directly inside a HorizontalScrollView.
        HorizontalScrollView scrollView = (HorizontalScrollView) mPackListLayout
                .getParent();
        Rect outRect = new Rect();
        scrollView.getDrawingRect(outRect);

        // The drawing rect includes the current scroll offset, so this tests whether the pack's
        // top-left corner is on screen. With the visible range 0 to 480 and a pack at left 600, it
        // scrolls to x = 600, which puts the pack at the left edge.
        if (!outRect.contains(packView.getLeft(), packView.getTop())) {
            // scroll right
            scrollView.scrollTo(packView.getLeft(), 0);
        }
    }

    @Override
    public void onDownloadComplete(boolean isSingleDownload) {
        // Only single sticker downloads redraw the grid; rebinding lets cells pick up newly
        // available images.
        if (isSingleDownload) {
            mUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    mListAdapter.notifyDataSetChanged();

                }
            });
        }
    }

    @Override
    public void onPackDownloadComplete() {
        // Pack-level events change the set of packs, so the whole strip and selection are rebuilt.
        refreshList();
    }

    @Override
    public void onPackInitializeComplete() {
        refreshList();
    }

    @Override
    public void onPackUpdateComplete() {
        refreshList();
    }

    private void setCurrentStickerPack(String packName) {
        try {
            // The grid is emptied first, so if the pack lookup throws, the empty view shows
            // instead of the previous pack's stickers.
            mListAdapter.setList(null);
            mListAdapter.notifyDataSetChanged();
            mListAdapter.setList(AirStickerManager.getInstance()
                    .getStickerListByPack(packName));
            mListAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            AirToastManager.showToastMessageCustom(R.string.db_error_for_update, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Sticker Pack List를 생성
     * 
     * @param parentView
     * @param themes
     */
    private void initializePack(LinearLayout parentView,
            ArrayList<AirStickerPack> themes) {

        // One listener is shared by every strip item and branches on the item's tag.
        OnClickListener listener = new OnClickListener() {
            @Override
            public void onClick(final View v) {
                String tag = (String) v.getTag();
                if (KEY_RECENTLY.equals(tag)) {
                    if (null != mSelectedPackView) {
                        mSelectedPackView.setSelected(false);
                    }

                    mCurrentSelectedPack = KEY_RECENTLY;
                    mSelectedPackView = v;
                    v.setSelected(true);
                    mListAdapter.setList(getRecentlyStickerList());
                    mListAdapter.notifyDataSetChanged();
                    return;
                } else if (KEY_EDIT.equals(tag)) {
                    ActionStatManager.getInstance().increaseActionCnt(12055);
                    getContext().startActivity(
                            new Intent(getContext(), StickerEditActivity.class));
                    return;
                } else if (KEY_DOWNLOAD.equals(tag)) {
                    ActionStatManager.getInstance().increaseActionCnt(12052);
                    getContext().startActivity(
                            new Intent(getContext(), StickerTabActivity.class));
                    return;
                }

                for (AirStickerPack stickerPack : mPackList) {
                    // 비활성 상태인 pack은 테마 정보 화면을 띄운다
                    if (stickerPack.getPack().equals(tag) && stickerPack.getStatus() == 1) {
                        StickerThemeInfoActivity.invokeActivityByPackName(getOwnerActivity(),
                                stickerPack.getPack());
                        return;
                    }
                }

                if (null != mSelectedPackView) {
                    mSelectedPackView.setSelected(false);
                }

                mCurrentSelectedPack = tag;
                mSelectedPackView = v;
                v.setSelected(true);
                setCurrentStickerPack(tag);
            }
        };

        // Order is recently, packs in DAO order, edit, download; refreshList's index + 1 lookup
        // depends on it.
        parentView.removeAllViews();
        parentView.addView(createThemeItem(
                getResources().getDrawable(R.drawable.ico_sticker_time),
                KEY_RECENTLY, listener, true));

        for (AirStickerPack theme : themes) {
            parentView.addView(createThemeItem(theme.getDrawable(getContext()),
                    theme.getPack(), listener,
                    theme.getStatus() != 1));
        }

        parentView.addView(createThemeItem(
                getResources().getDrawable(R.drawable.btn_sticker_edit),
                KEY_EDIT, listener, true));

        parentView.addView(createThemeItem(
                getResources().getDrawable(R.drawable.btn_sticker_add),
                KEY_DOWNLOAD, listener, true));
    }

    private View createThemeItem(Drawable drawable, String key,
            OnClickListener listener, boolean isEnable) {
        View view = mInflater.inflate(R.layout.attach_sticker_pack_item, null);
        ImageView imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageDrawable(drawable);

        // Edit and download items lose the item background; disabled packs get a greyscale, faded
        // image and a visible icon but stay clickable.
        if (KEY_EDIT.equals(key) || KEY_DOWNLOAD.equals(key)) {
            view.setBackgroundDrawable(null);
        } else if (!isEnable) {
            ColorMatrix cm = new ColorMatrix();
            // Saturation 0 turns the pack image grey.
            cm.setSaturation(0);
            imageView.setColorFilter(new ColorMatrixColorFilter(cm));
            imageView.setAlpha(0x33);
            view.findViewById(R.id.icon).setVisibility(View.VISIBLE);
        }
        
        // The tag is the key the strip click listener dispatches on.
        view.setTag(key);
        view.setOnClickListener(listener);
        return view;
    }

    private void refreshRecentlyStickers() {
        ArrayList<AirSticker> recentlyStickerList = getRecentlyStickerList();
        // An empty recently list leaves the grid's current contents in place.
        if (recentlyStickerList != null && recentlyStickerList.size() > 0) {
            mListAdapter.setList(recentlyStickerList);
            mListAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Resolves stored recent ids in their stored order, skipping empty entries and ids that
     * resolve to no sticker; never returns null.
     */
    public ArrayList<AirSticker> getRecentlyStickerList() {
        AirStickerManager stickerManager = AirStickerManager.getInstance();
        String[] recentlyItems = stickerManager.getRecentlyItems();
        ArrayList<AirSticker> stickerList = new ArrayList<AirSticker>();
        for (String item : recentlyItems) {
            if (!ValidationUtils.isEmpty(item)) {
                AirSticker sticker = stickerManager.getStickerWithLocale(item);
                if (sticker != null) {
                    stickerList.add(sticker);
                }
            }
        }
        return stickerList;
    }

    private void checkStickerDownloadEnable() {
        // 한번만 alert을 보여준다.
        if (!mAleadyShowOneTimeToast) {
            if (!ValidationUtils.canUseSdcard()) {
                AirToastManager.showToastMessageCustom(
                        R.string.sticker_download_fail_noti_no_sdcard, Toast.LENGTH_SHORT);
                mAleadyShowOneTimeToast = true;
            }
        }

    }

    private class StickerContentAdapter extends BaseAdapter implements
            View.OnClickListener, View.OnTouchListener {
        /**
         * May be null, in which case the grid reports no items.
         */
        private ArrayList<AirSticker> mList;

        public void setList(ArrayList<AirSticker> list) {
            mList = list;
        }

        private View newView() {
            View view = mInflater.inflate(R.layout.attach_sticker_item, null);
            // The touch listener is attached only when a cell is created; recycled cells keep it.
            view.setOnTouchListener(this);
            return view;
        }

        /**
         * Binds a cell to a sticker, showing a cached image at once or clearing the cell and
         * waiting for the loader callback.
         */
        private void bindView(final View view, int position) {
            final AirSticker sticker = mList.get(position);
            final ImageView imageView = (ImageView) view
                    .findViewById(R.id.image);
            final ImageView playIcon = (ImageView) view
                    .findViewById(R.id.playIcon);

            // The tag is set before loading so the callback can tell whether the cell was recycled
            // for another sticker; a late result for the old sticker then fails isVisible and is
            // dropped.
            view.setTag(sticker);
            Drawable cacheDrawable = AirAttachObjectImageLoader.getInstance()
                    .loadSticker(sticker,
                            new AirAttachObjectImageLoader.AttachObjectLoadedListener() {
                                @Override
                                public boolean isVisible(Object object) {
                                    boolean visible = false;
                                    Object tagObject = view.getTag();
                                    if (ValidationUtils.isSame(tagObject,
                                            object)) {
                                        visible = true;
                                    }
                                    return visible;
                                }

                                @Override
                                public void imageLoaded(Object object,
                                        final Drawable imageDrawable) {
                                    Drawable curImageDrawable = imageView
                                            .getDrawable();
                                    // If the cell already shows this exact bitmap, nothing is
                                    // redone, which avoids replaying the fade-in.
                                    if (null != curImageDrawable
                                            && curImageDrawable instanceof BitmapDrawable
                                            && null != imageDrawable
                                            && imageDrawable instanceof BitmapDrawable) {
                                        Bitmap curBitmap = ((BitmapDrawable) curImageDrawable)
                                                .getBitmap();
                                        Bitmap newBitmap = ((BitmapDrawable) imageDrawable)
                                                .getBitmap();
                                        if (ValidationUtils.isSame(curBitmap,
                                                newBitmap)) {
                                            return;
                                        }
                                    }

                                    // Only a result for the sticker this cell still shows is
                                    // applied, and it is applied on the handler thread.
                                    if (isVisible(object)
                                            && object instanceof AirSticker) {
                                        if (ValidationUtils.isSame(sticker,
                                                (AirSticker) object)) {
                                            mUpdateHandler
                                                    .post(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            try {
                                                                // Each cell gets its own copy of the shared
                                                                // animation; if cloning fails, the image is still
                                                                // set without animation.
                                                                imageView
                                                                        .startAnimation(AirAttachObjectImageLoader
                                                                                .getInstance()
                                                                                .getAnimation()
                                                                                .clone());
                                                            } catch (CloneNotSupportedException e) {
                                                            }
                                                            imageView
                                                                    .setImageDrawable(imageDrawable);

                                                            if (sticker
                                                                    .isPlayAnimation()) {
                                                                playIcon.setVisibility(View.VISIBLE);
                                                            } else {
                                                                playIcon.setVisibility(View.INVISIBLE);
                                                            }

                                                            // Clicks are enabled only once an image is shown.
                                                            view.setOnClickListener(StickerContentAdapter.this);
                                                        }
                                                    });
                                        }
                                    }
                                }
                            });

            imageView.setVisibility(View.VISIBLE);

            // With no cached image, the cell shows nothing and ignores clicks until the loader
            // delivers the image, so a recycled cell neither shows nor sends the previous sticker.
            if (null == cacheDrawable) {
                view.setOnClickListener(null);
                imageView.setImageDrawable(null);
            } else {
                imageView.setImageDrawable(cacheDrawable);
                if (sticker.isPlayAnimation()) {
                    playIcon.setVisibility(View.VISIBLE);
                } else {
                    playIcon.setVisibility(View.INVISIBLE);
                }

                view.setOnClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            if (null == v.getTag()) {
                return;
            }
            // Cells always carry an AirSticker tag set in bindView.
            AirSticker srcSticker = (AirSticker) v.getTag();
            // The cast assumes the owner activity matches the invoke type: TalkBroadcastActivity
            // for broadcast, TalkActivity otherwise.
            switch (getInvokeType()) {
            case FROM_TALK_BROADCAST_ACTIVITY:
                ((TalkBroadcastActivity) getOwnerActivity())
                        .broadcastStickerMessage(srcSticker);
                break;
            default:
                ((TalkActivity) getOwnerActivity()).getActionProcessor()
                        .performStickerSendAction(srcSticker, true);
            }

            // Any exception from dismissing the popup is ignored, so the usage count below still
            // runs.
            try {
                getAttachPopup().dismiss();
            } catch (Exception e) {
            }
            // sticker/recently
            if (!ValidationUtils.isEmpty(mCurrentSelectedPack)
                    && KEY_RECENTLY.equals(mCurrentSelectedPack)) {
                ActionStatManager.getInstance().increaseActionCnt(12041);
            } else { // sticker
                ActionStatManager.getInstance().increaseActionCnt(12043);
            }
        }

        @Override
        public Object getItem(int position) {
            return (null != mList ? mList.get(position) : null);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (null == convertView) {
                convertView = newView();
            }
            bindView(convertView, position);

            return convertView;
        }

        @Override
        public int getCount() {
            return null != mList ? mList.size() : 0;
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Tints the image grey while pressed; any later action, including a move, clears the
            // tint.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                ImageView imageView = (ImageView) v.findViewById(R.id.image);
                imageView.setColorFilter(0xffc0c0c0, PorterDuff.Mode.MULTIPLY);
            } else {
                ImageView imageView = (ImageView) v.findViewById(R.id.image);
                imageView.clearColorFilter();
            }
            // Returning false lets the view still handle the click.
            return false;
        }
    }
}
