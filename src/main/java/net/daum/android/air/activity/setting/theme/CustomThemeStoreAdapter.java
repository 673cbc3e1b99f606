/*
 * Lists custom themes in a store view, each row backed by a CustomThemeItemInfo that holds either
 * a full theme or only hashable data from which one can be fetched. getView reuses a recycled row
 * or inflates one through newView, then bindView fills it. A row whose theme is not known yet is
 * hidden and starts an asynchronous load. When the loaded theme is stored in the item, the adapter
 * posts notifyDataSetChanged, so the row is bound again and shown. A holder kept as each row's tag
 * caches its child views and records what the row is waiting for, and tapping a thumbnail opens
 * the theme's detail screen.
 */
package net.daum.android.air.activity.setting.theme;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeDownloadManager;
import net.daum.android.air.business.AirHashableDataLoader;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.domain.CustomTheme;
import net.daum.android.air.network.NetworkC;

public class CustomThemeStoreAdapter extends BaseAdapter {
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = CustomThemeStoreAdapter.class.getSimpleName();
    /**
     * One listener is shared by all rows. The position comes from the clicked view's tag, which
     * bindView sets, so that tag must be an Integer index into mList. Clicks do nothing while the
     * item has no theme yet.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {
        public void onClick(View v) {
            int position = (Integer) v.getTag();
            CustomThemeItemInfo itemInfo = mList.get(position);
            CustomTheme cTheme = itemInfo.getTheme();
            if (cTheme != null) {
                Intent customThemeInfoView = new Intent(mContext, CustomThemeInfoActivity.class).putExtra("CUSTOM_THEME_OBJECT", cTheme);
                // With CLEAR_TOP, an existing detail activity in the task is brought forward and
                // the activities above it are removed, rather than another copy being stacked.
                customThemeInfoView.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(customThemeInfoView);
            }
        }
    };

    private final Context mContext;
    private final LayoutInflater mInflater;
    private final int mLayoutId;
    /**
     * The list is assigned and read by reference, not copied. Null means an empty adapter, because
     * getCount returns 0. bindView changes its items in place when themes finish loading.
     */
    private ArrayList<CustomThemeItemInfo> mList;

    public CustomThemeStoreAdapter(Context context, int layout) {
        mContext = context;
        mLayoutId = layout;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * This does not call notifyDataSetChanged, so the caller must do that after replacing the
     * list.
     */
    public void setList(ArrayList<CustomThemeItemInfo> themes) {
        mList = themes;
    }

    public ArrayList<CustomThemeItemInfo> getList() {
        return mList;
    }

    /**
     * Inflating with a null root ignores the layout_* attributes on the layout's root element, and
     * the parent argument is not used.
     */
    public View newView(ViewGroup parent) {
        View view = mInflater.inflate(mLayoutId, null);
        ThemeDownloadListUiHolder uiHolder = new ThemeDownloadListUiHolder();

        uiHolder.mImagePaneLayout = (FrameLayout) view.findViewById(R.id.imagePanel);
        uiHolder.mImageView = (ImageView) view.findViewById(R.id.thumb_image);
        uiHolder.mEventBadgeImage = (ImageView) view.findViewById(R.id.event_badge);
        uiHolder.mNewBadgeImage = (ImageView) view.findViewById(R.id.new_badge);
        uiHolder.mTitleText = (TextView) view.findViewById(R.id.title_text);
        uiHolder.mPricePaneLayout = (LinearLayout) view.findViewById(R.id.pricePanel);
        uiHolder.mFreeText = (TextView) view.findViewById(R.id.freeField);
        uiHolder.mPriceText = (TextView) view.findViewById(R.id.priceField);

        view.setTag(uiHolder);
        return view;
    }

    public void bindView(final View view, int position) {
        // This assumes the view came from newView, whose tag is the holder.
        final ThemeDownloadListUiHolder uiHolder = (ThemeDownloadListUiHolder) view.getTag();
        final CustomThemeItemInfo themeItemInfo = mList.get(position);
        CustomTheme theme = themeItemInfo.getTheme();
        if (theme == null) {
            AirHashableData hashableData = themeItemInfo.getHashableData();
            // Recording the awaited data lets isVisible reject callbacks for a row that has since
            // been rebound to another item or to a loaded theme, because the else branch clears
            // this field.
            uiHolder.mHashableData = hashableData;
            if (hashableData != null) {
                AirHashableDataLoader.getInstance().loadData(NetworkC.Url_Pnokeyo.GET_CUSTOM_THEME_INFO, "name", hashableData.getSubKey(),
                        hashableData, new AirHashableDataLoader.DataLoadedListener() {
                            // The check is by identity, so it is true only while this row is still
                            // waiting for this exact object.
                            public boolean isVisible(AirHashableData hashableData) {
                                return (uiHolder.mHashableData == hashableData);
                            }

                            public void dataLoaded(String dataString, final AirHashableData hashableData, boolean isDataUpdated) {
                                try {
                                    // If parsing throws or returns null, the item keeps no theme
                                    // and its row stays hidden. The refresh is posted in either
                                    // case.
                                    final CustomTheme customTheme = AirCustomThemeDownloadManager.getInstance().buildCustomTheme(dataString);
                                    if (customTheme != null) {
                                        themeItemInfo.setTheme(customTheme);
                                    }
                                } catch (Exception e) {
                                }

                                // Posting keeps notifyDataSetChanged on the main thread, whichever
                                // thread delivers the callback.
                                AirApplication.getInstance().getMainHandler().post(new Runnable() {
                                    public void run() {
                                        notifyDataSetChanged();
                                    }
                                });
                            }
                        });
            }
            // The row stays hidden until its theme is set. A later notifyDataSetChanged binds it
            // again through the else branch.
            view.setVisibility(View.GONE);
        } else {
            // Clearing this makes any pending data callback for the row's previous item report
            // itself as not visible.
            uiHolder.mHashableData = null;
            view.setVisibility(View.VISIBLE);

            // This is the position tag that mClickListener reads.
            uiHolder.mImagePaneLayout.setTag(position);
            uiHolder.mImagePaneLayout.setOnClickListener(mClickListener);

            String photoUri = theme.getMwThumbImageUrl();
            String photoFilePath = FileUtils.getCustomThemeCacheFilePath(theme.getPackageName(), 0);

            final ImageView thumbNailView = uiHolder.mImageView;
            // The tag records which image this possibly recycled view currently wants. The
            // callback compares it with filePath, so a late image for an earlier item is not
            // shown.
            thumbNailView.setTag(photoFilePath);

            // The drawable returned immediately is applied at the end of bindView. Images that
            // arrive later come through the listener.
            Drawable d = AirImageDownloadManager.getInstance().loadPhoto(photoUri, photoFilePath, new AirImageDownloadManager.ImageLoadedListener() {
                public void imageLoaded(String imageUrl, String filePath, final Drawable drawable) {
                    String tagPath = (String) thumbNailView.getTag();
                    if (tagPath != null) {
                        if (tagPath.equals(filePath)) {
                            thumbNailView.setImageDrawable(drawable);
                            notifyDataSetChanged();
                        }
                    }
                }
            }, true);

            // Both badges are reset first because a recycled row may still show the previous
            // theme's badge. At most one is shown, and NEW wins over EVENT.
            uiHolder.mNewBadgeImage.setVisibility(View.GONE);
            uiHolder.mEventBadgeImage.setVisibility(View.GONE);
            if (ValidationUtils.isSame(theme.getTag(), "NEW")) {
                uiHolder.mNewBadgeImage.setVisibility(View.VISIBLE);
            } else if (ValidationUtils.isSame(theme.getTag(), "EVENT")) {
                uiHolder.mEventBadgeImage.setVisibility(View.VISIBLE);
            }

            uiHolder.mTitleText.setText(theme.getMwTitle());

            // The price panel needs both values. For example, a policy "Free" and a price "1,000"
            // show "1,000" struck through next to "Free"; otherwise the whole panel is hidden.
            if (!ValidationUtils.isEmpty(theme.getPricePolicy()) && !ValidationUtils.isEmpty(theme.getPrice())) {
                uiHolder.mPricePaneLayout.setVisibility(View.VISIBLE);
                uiHolder.mPriceText.setText(theme.getPrice());
                // The strike-through flag is only ever added, so every price shown is struck
                // through.
                uiHolder.mPriceText.setPaintFlags(uiHolder.mPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                uiHolder.mFreeText.setText(theme.getPricePolicy());
            } else {
                uiHolder.mPricePaneLayout.setVisibility(View.GONE);
            }
            // This replaces any image left on the view from its previous item.
            uiHolder.mImageView.setImageDrawable(d);
        }
    }

    public int getCount() {
        int count = 0;
        if (mList != null) {
            count = mList.size();
        }
        return count;
    }

    public Object getItem(int position) {
        Object o = null;
        // An out-of-range position or a missing list returns null instead of throwing.
        if ((mList != null) && (position >= 0) && (position < mList.size())) {
            o = mList.get(position);
        }
        return o;
    }

    public long getItemId(int position) {
        // The position doubles as the id, so ids are not stable when the list changes.
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        final View view;
        if (convertView == null) {
            view = newView(parent);
        } else {
            view = convertView;
        }

        bindView(view, position);
        return view;
    }

    /**
     * The per-row view cache stored as the row's tag by newView, and bindView updates it on each
     * bind.
     */
    private class ThemeDownloadListUiHolder {
        /**
         * The item data this row is waiting on, or null once a theme is bound.
         */
        public AirHashableData mHashableData;
        public FrameLayout mImagePaneLayout;
        public ImageView mImageView;
        public ImageView mNewBadgeImage;
        public ImageView mEventBadgeImage;
        public TextView mTitleText;
        public LinearLayout mPricePaneLayout;
        public TextView mFreeText;
        public TextView mPriceText;
    }
}
