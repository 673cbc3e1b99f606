/*
 * Renders one row per sticker pack. Each row item holds either full pack info or only a hashable
 * key. A key-only row stays hidden while AirHashableDataLoader fetches its info. The result is
 * parsed, merged with local download counts from the ActionListener and stored in the item, then
 * the adapter is refreshed on the main handler. A row with pack info shows a title, a status
 * chosen from its expiry, download and price state, a cached thumbnail and one badge icon. Its
 * download button carries the pack info as its tag, so the shared onClick can forward it to the
 * listener.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirHashableDataLoader;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.repository.dao.AirStickerDao;

import org.json.JSONObject;

public class StickerThemeListAdapter extends BaseAdapter implements View.OnClickListener {
    private final Context mContext;
    private final LayoutInflater mInflater;
    /**
     * May stay null until setList is called; getCount then reports 0. Items in it are changed in
     * place once their pack info has loaded.
     */
    private ArrayList<StickerPackListItem> mList;

    /**
     * If null, onClick ignores clicks. In the load callback the resulting exception is swallowed
     * after packInfo is assigned, so the row still appears but without local download counts.
     */
    private ActionListener mActionListener = null;
    private final int mLayoutId;

    /**
     * The adapter calls onDownloadButtonClick from onClick. It calls getStickerPackDownloadInfo
     * while merging loaded pack info with the stored count and last update date.
     */
    public static interface ActionListener {
        void onDownloadButtonClick(StickerPackInfo downInfo);

        AirStickerDao.StickerPackDownloadInfo getStickerPackDownloadInfo(String pack);
    }

    public StickerThemeListAdapter(Context context, int layoutId,
            ActionListener actionListener) {
        super();
        mContext = context;
        mLayoutId = layoutId;
        mActionListener = actionListener;

        mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setList(ArrayList<StickerPackListItem> list) {
        mList = list;
    }

    public ArrayList<StickerPackListItem> getList() {
        return mList;
    }

    /**
     * Stored as the row view's tag. mHashableData records which key-only item the row is currently
     * waiting on, so isVisible can reject callbacks meant for an item the row no longer shows.
     */
    private class StickerDownloadListUiHolder {
        public TextView mTitleText;
        public AirHashableData mHashableData;
        public ImageView mThumbnailView;
        public View mThumbnailProgressView;
        public TextView mStatusText;
        public ImageView mNew;
        public ImageView mEvent;
        public ImageView mGame;

        public ImageView mDownButton;

        public TextView mStickerPriceFreeView;
    }

    /**
     * The adapter registers itself on the download button once per inflated row. bindView casts
     * the holder that is set as the view's tag, so every row view must come from here.
     */
    public View newView(ViewGroup parent) {
        View view = mInflater.inflate(mLayoutId, null);

        StickerDownloadListUiHolder uiHolder = new StickerDownloadListUiHolder();
        uiHolder.mTitleText = (TextView) view.findViewById(R.id.title_text);
        uiHolder.mThumbnailView = (ImageView) view.findViewById(R.id.thumb_image);
        uiHolder.mStatusText = (TextView) view.findViewById(R.id.status_text);

        uiHolder.mNew = (ImageView)view.findViewById(R.id.new_icon);
        uiHolder.mEvent = (ImageView)view.findViewById(R.id.event_icon);
        uiHolder.mGame = (ImageView)view.findViewById(R.id.game_icon);

        uiHolder.mDownButton = (ImageView) view.findViewById(R.id.download_button);
        uiHolder.mDownButton.setOnClickListener(this);

        uiHolder.mStickerPriceFreeView = (TextView) view.findViewById(R.id.sticker_price_free_indonesia);
        uiHolder.mThumbnailProgressView = view.findViewById(R.id.thumb_image_progress);

        view.setTag(uiHolder);
        return view;
    }

    public void bindView(View view, final int position) {
        final StickerDownloadListUiHolder uiHolder;
        uiHolder = (StickerDownloadListUiHolder) view.getTag();

        final StickerPackListItem listItem = mList.get(position);
        final StickerPackInfo downloadInfo = listItem.getStickerPackInfo();
        // No pack info yet, so this item only has its hashable key and must be loaded.
        if (downloadInfo == null) {
            final AirHashableData hashableData = listItem.getHashableData();
            // Set before loadData so isVisible can compare by identity. Rebinding a recycled row
            // replaces this value, which makes earlier callbacks for that row report not visible.
            uiHolder.mHashableData = hashableData;
            if (hashableData != null) {
                AirHashableDataLoader.getInstance().loadData(NetworkC.Url_Pnokeyo.STICKER_INFO,
                        "pack", hashableData.getSubKey(), hashableData,
                        new AirHashableDataLoader.DataLoadedListener() {
                            public boolean isVisible(AirHashableData hashableData) {
                                return uiHolder.mHashableData == hashableData;
                            }

                            // Any failure while reading the "sticker" object or building the pack
                            // is swallowed. If packInfo is still null, the item is left unchanged
                            // and stays hidden.
                            public void dataLoaded(String data, AirHashableData hashableData,
                                    boolean isDataUpdated) {
                                StickerPackInfo packInfo = null;
                                try {
                                    JSONObject packInfoJSONObject = JsonUtil.getJSONObject(data,
                                            "sticker");
                                    packInfo = AirStickerDownloadManager
                                            .getPackInfoByJSONObject(packInfoJSONObject);
                                    AirStickerDao.StickerPackDownloadInfo downInfo = mActionListener
                                            .getStickerPackDownloadInfo(packInfo.getPack());
                                    // A null result means no local record exists, so the parsed
                                    // defaults for count and date are kept.
                                    if (downInfo != null) {
                                        packInfo.setDownloadedStickerCount(downInfo.mCount);
                                        packInfo.setLastDownloadedDate(downInfo.mLastUpdateDate);
                                    }
                                } catch (Exception e) {
                                }
                                if (packInfo != null) {
                                    // setStickerPackInfo also clears the hashable key, so the next
                                    // bind of this item takes the visible branch.
                                    listItem.setStickerPackInfo(packInfo);
                                    // When the loader reports changed data, the thumbnail cached
                                    // at this pack's path is deleted, so loadPhoto below cannot
                                    // reuse the old image.
                                    if (isDataUpdated) {
                                        new File(FileUtils.getStickerThemeCacheFilePath(packInfo.getPack(), 0)).delete();
                                    }
                                    // Posted to the main handler so the refresh runs on the main
                                    // thread, whichever thread delivers the callback.
                                    AirApplication.getInstance().getMainHandler()
                                            .post(new Runnable() {
                                                public void run() {
                                                    notifyDataSetChanged();
                                                }
                                            });
                                }
                            }
                        });
            }
            // The row stays hidden until its info arrives. It stays hidden for good if the item
            // has no hashable key.
            view.setVisibility(View.GONE);
        } else {
            // Cleared so any load still pending for an earlier item bound to this row reports not
            // visible.
            uiHolder.mHashableData = null;
            view.setVisibility(View.VISIBLE);
            uiHolder.mTitleText.setText(downloadInfo.getTitle());

            // Clears any strike-through left on a recycled row by the price branch below.
            uiHolder.mStatusText.setPaintFlags(uiHolder.mStatusText.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));

            uiHolder.mStickerPriceFreeView.setVisibility(View.GONE);
            // The status checks run in this order: expired, fully downloaded, partly downloaded,
            // limited with its event over, then available. For example, a pack that is both
            // expired and downloaded shows the expired text with the button disabled.
            if (downloadInfo.isExpired()) {
                uiHolder.mStatusText.setText(R.string.sticker_download_date_expired);
                uiHolder.mDownButton.setEnabled(false);
                uiHolder.mDownButton.setVisibility(View.VISIBLE);
            } else if (downloadInfo.isDownloaded() == true) {
                // A downloaded pack keeps the button enabled only when an update is allowed and
                // more than zero stickers are updatable.
                if (downloadInfo.isUpdateEnable()
                        && downloadInfo.getUpdatableStickerCount() > 0) {
                    uiHolder.mStatusText.setText(mContext.getString(R.string.sticker_update_enable_with_num,
                            downloadInfo.getUpdatableStickerCount()));
                    uiHolder.mDownButton.setEnabled(true);
                } else {
                    uiHolder.mStatusText.setText(mContext.getString(R.string.aleady_download));
                    uiHolder.mDownButton.setEnabled(false);
                }
                uiHolder.mDownButton.setVisibility(View.VISIBLE);
            } else if (downloadInfo.getDownloadedStickerCount() > 0) {
                uiHolder.mStatusText.setText(mContext.getString(R.string.sticker_update_enable_with_num,
                        downloadInfo.getUpdatableStickerCount()));
                uiHolder.mDownButton.setEnabled(true);
                uiHolder.mDownButton.setVisibility(View.VISIBLE);
            } else if (downloadInfo.isLimited()
                    && downloadInfo.isEventExpired()) {
                uiHolder.mStatusText.setText(mContext.getString(R.string.limited_sticker_download_date_expired));
                // Here the button is hidden rather than just disabled.
                uiHolder.mDownButton.setVisibility(View.GONE);
            } else {
                // 가격정책(PRICEPOLICY가) 있으면 다운로드 숫자가 아닌 가격을 보여줌
                if ( !ValidationUtils.isEmpty(downloadInfo.getPricePolicy()) && !ValidationUtils.isEmpty(downloadInfo.getPrice()) ) {
                    uiHolder.mStatusText.setText(downloadInfo.getPrice());
                    uiHolder.mStatusText.setPaintFlags(uiHolder.mStatusText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                    uiHolder.mStickerPriceFreeView.setText(downloadInfo.getPricePolicy());
                    uiHolder.mStickerPriceFreeView.setVisibility(View.VISIBLE);
                } else {
                    uiHolder.mStatusText.setText(mContext.getString(R.string.sticker_download_enable_with_num,
                            downloadInfo.getUpdatableStickerCount()));
                }

                uiHolder.mDownButton.setEnabled(true);
                uiHolder.mDownButton.setVisibility(View.VISIBLE);
            }

            // The cache path also becomes the thumbnail view's tag, so the async callback can tell
            // whether this row still shows the same pack.
            String stickerThemeCacheFilePath = FileUtils
                    .getStickerThemeCacheFilePath(downloadInfo.getPack(), 0);
            final ImageView thumbView = uiHolder.mThumbnailView;
            final View progressView = uiHolder.mThumbnailProgressView;
            thumbView.setTag(stickerThemeCacheFilePath);
            Drawable photo = AirImageDownloadManager.getInstance().loadPhoto(
                    downloadInfo.getListImage(), stickerThemeCacheFilePath,
                    new AirImageDownloadManager.ImageLoadedListener() {
                        public void imageLoaded(String photoUri, String filePath, Drawable imageDrawable) {
                            String thumbViewTagPath = (String) thumbView.getTag();
                            // A mismatched tag means the row was recycled for another pack before
                            // the image arrived, so the image is dropped.
                            if (thumbViewTagPath == null || !thumbViewTagPath.equals(filePath)) {
                                return;
                            }
                            progressView.setVisibility(View.INVISIBLE);
                            thumbView.setImageDrawable(imageDrawable);
                            notifyDataSetChanged();
                        }
                    }, true);

            // set icon
            uiHolder.mNew.setVisibility(View.GONE);
            // Every badge is reset first because rows are recycled; at most one is then shown.
            uiHolder.mEvent.setVisibility(View.GONE);
            uiHolder.mGame.setVisibility(View.GONE);

            // Badge priority: a new pack that is also limited shows the event icon, otherwise the
            // new icon. Packs that are not new show event, then game, then limited (event icon),
            // in that order.
            if(downloadInfo.isNew()) {
                if(downloadInfo.isLimited()){
                    // 신규&기간한정은 기간한정(이벤트 아이콘) 처리한다.
                    uiHolder.mEvent.setVisibility(View.VISIBLE);
                } else {
                    uiHolder.mNew.setVisibility(View.VISIBLE);
                }
            } else {
                if(downloadInfo.isEvent()) {
                    uiHolder.mEvent.setVisibility(View.VISIBLE);
                } else if(downloadInfo.isGame()) {
                    uiHolder.mGame.setVisibility(View.VISIBLE);
                } else if(downloadInfo.isLimited()) {
                    uiHolder.mEvent.setVisibility(View.VISIBLE);
                }
            }

            // photo is null when the image is not immediately available; the progress view then
            // stays visible until the callback sets the image.
            uiHolder.mThumbnailView.setImageDrawable(photo);

            if (photo != null) {
                progressView.setVisibility(View.INVISIBLE);
            } else {
                progressView.setVisibility(View.VISIBLE);
            }

            // onClick reads this tag to find which pack's button was pressed.
            uiHolder.mDownButton.setTag(downloadInfo);
        }
    }

    @Override
    public int getCount() {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        // Returns null for any position outside the list or when no list is set.
        return (mList != null && position >= 0 && position < mList.size()) ? mList.get(position)
                : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so they are not stable when the list changes.
        return position;
    }

    /**
     * Reuses convertView when given. It must be a view built by newView, because bindView casts
     * its tag to the holder.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = newView(parent);
        }
        bindView(view, position);
        return view;
    }

    /**
     * Starts with only a hashable key. setStickerPackInfo switches it for good to holding pack
     * info and drops the key.
     */
    public static class StickerPackListItem {
        private StickerPackInfo mStickerPackInfo;
        private AirHashableData mHashableData;

        public StickerPackListItem(AirHashableData hashableData) {
            mHashableData = hashableData;
        }

        public void setStickerPackInfo(StickerPackInfo packInfo) {
            mStickerPackInfo = packInfo;
            mHashableData = null;
        }

        public AirHashableData getHashableData() {
            return mHashableData;
        }

        public StickerPackInfo getStickerPackInfo() {
            return mStickerPackInfo;
        }
    }

    /**
     * One handler serves every row's download button. A button whose row was never bound with pack
     * info has no tag and is ignored.
     */
    @Override
    public void onClick(View view) {
        if (mActionListener == null) {
            return;
        }

        StickerPackInfo downInfo = (StickerPackInfo) view.getTag();
        if (downInfo == null) {
            return;
        }

        mActionListener.onDownloadButtonClick(downInfo);
    }
}
