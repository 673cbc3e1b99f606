/*
 * Shows the user's downloaded or gifted sticker packs and single stickers as a paged grid. Each
 * tap of the more button, and the first load in onCreate, runs a background task that fetches one
 * page of JSON, turns each entry into an item flagged by whether it is already stored locally, and
 * appends it to the list the adapter shares. The adapter loads each thumbnail from cache, then
 * disk, and otherwise asks the sticker download manager to fetch it. A download-complete callback
 * or a reload broadcast then redraws the grid.
 */
package net.daum.android.air.activity.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirMyStickerDownloadInfo;
import net.daum.android.air.exception.AirHttpException;
import net.daum.mf.common.task.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyStickerDownloadListActivity extends BaseActivity implements AirStickerDownloadManager.StickerUpdateListener {
    
    /**
     * Request code used when opening the edit screen with startActivityForResult.
     */
    private static final int REQUEST_CODE_DELETE_STICKER = 4;
    private static final boolean TR_LOG = false;

    /**
     * Reference to this activity for use from the anonymous classes and the inner task and
     * adapter.
     */
    private MyStickerDownloadListActivity mActivity;

    private GridView mGridView;

    private LinearLayout gotoMystickerButton;
    
    private LinearLayout mMoreButton;

    /**
     * Next server page to request; initialize sets it to 1 and each fetch moves it one page on.
     */
    private int mPageNum;
    /**
     * Set from the hasMore field of the last fetched page; decides whether the more button stays
     * visible.
     */
    private boolean mHasMore = true;

    private DownloadItemAdapter mDownloadItemAdapter = null;
    /**
     * The same list object is handed to the adapter, so items appended here show up in the
     * adapter's mList.
     */
    private ArrayList<AirMyStickerDownloadInfo> mDownloadItemList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mysticker_download_list);

        this.mActivity = this;
        // The field starts null, so a receiver is built here. It recomputes the stored-locally
        // flags and redraws the grid when the reload broadcast arrives; it runs on the main thread
        // once onCreate has returned, so the adapter already exists.
        if (mStickerReloadReceiver == null) {
            mStickerReloadReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, android.content.Intent intent) {
                    refreshList();
                    mDownloadItemAdapter.notifyDataSetChanged();
                };
            };
        }
        IntentFilter intentFilter = new IntentFilter("net.daum.air.RELOAD_MYSTICKER_DATA");
        this.registerReceiver(mStickerReloadReceiver, intentFilter);
        // Paired with removeDownloadListener in onDestroy so the manager stops calling back into a
        // destroyed activity.
        AirStickerDownloadManager.getInstance().addDownloadListener(this);
        
        mMoreButton = (LinearLayout) findViewById(R.id.moreButton);
        mMoreButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new MyStickerDonwloadListTask().execute();
            }
        });
        TextView okbutton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
        okbutton.setText(R.string.edit_mysticker);

        // Must come before the first task runs, because the task appends to mDownloadItemList and
        // reads mPageNum, which initialize creates and sets.
        initialize();
        new MyStickerDonwloadListTask().execute();
    }

    @Override
    protected void onResume() {
        super.onResume();
        TextView editSticker = (TextView) findViewById(R.id.okButton);
        // Rechecked on every resume because the set of stored packs can change in the edit screen
        // or elsewhere while this screen is hidden.
        invalidateEditButton(editSticker);
    }


    
    private BroadcastReceiver mStickerReloadReceiver = null;
    /**
     * Created with the activity on the main thread, so runnables posted to it update the adapter
     * on that thread.
     */
    private Handler mUpdateHandler = new Handler();

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate; the receiver field is nulled after
        // unregistering.
        AirStickerDownloadManager.getInstance().removeDownloadListener(this);
        if (mStickerReloadReceiver != null) {
            unregisterReceiver(mStickerReloadReceiver);
            mStickerReloadReceiver = null;
        }
        super.onDestroy();
    };

    private void initialize() {
        mGridView = (GridView) findViewById(R.id.item_list_view);
        gotoMystickerButton = (LinearLayout) findViewById(R.id.gotoMystickerButton);
        
        mDownloadItemList = new ArrayList<AirMyStickerDownloadInfo>();
        mDownloadItemAdapter = new DownloadItemAdapter(this, mDownloadItemList);
        mGridView.setAdapter(mDownloadItemAdapter);

        gotoMystickerButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        	AirMyStickerManager.getInstance().gotoMyStickerApp(mActivity);
            }
        });
        // Pages are numbered from 1.
        mPageNum = 1;
    }

    /**
     * Counts the locally stored sticker packs off the main thread. It enables the button and
     * points it at the edit screen only when the count is above zero. If the lookup throws, the
     * button is disabled.
     */
    private void invalidateEditButton(final TextView editButton) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... arg0) {
                try {
                    int stickerPackCount = AirMyStickerManager.getInstance().getAllMyStickerPack().size();
                    return stickerPackCount > 0;
                } catch (Exception e) {
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Skips touching views once the activity is finishing, since the task may finish
                // after the user has left.
                if (isFinishing())
                    return;

                if (result) {
                    editButton.setEnabled(true);
                    editButton.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            Intent intent = new Intent(MyStickerDownloadListActivity.this, MyStickerEditActivity.class);
                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            startActivityForResult(intent, REQUEST_CODE_DELETE_STICKER);
                        }
                    });
                } else {
                    editButton.setEnabled(false);
                }
            }
        }.execute();
    }

    /**
     * Fetches one page of the download list. doInBackground builds the page's items into
     * mPageItems, and onPostExecute appends them to the shared list and updates the empty view,
     * the more button or the error popup. The busy indicator opened in onPreExecute is closed in
     * onPostExecute.
     */
    public class MyStickerDonwloadListTask extends AsyncTask<Void, Void, Void> {
        private String mResultText = null;
        private ArrayList<AirMyStickerDownloadInfo> mPageItems = new ArrayList<AirMyStickerDownloadInfo>();

        @Override
        protected void onPreExecute() {
            beginBusy(R.string.message_popup_loading);
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                String json = AirMyStickerManager.getMystickerDownloadList(mPageNum);
                // Only the exact string "Y" means more pages exist; any other value hides the more
                // button after this page.
                mHasMore = JsonUtil.getString(json, "hasMore").equals("Y") ? true : false;
                JSONArray downloadArray = JsonUtil.getJSONArray(json, "downloadList");
                if (downloadArray != null) {
                    for (int i = 0; i < downloadArray.length(); i++) {
                        JSONObject downloadObject = downloadArray.getJSONObject(i);
                        AirMyStickerDownloadInfo downloadInfo = new AirMyStickerDownloadInfo();
                        downloadInfo.setFrameCount(downloadObject.getInt("frameCount"));
                        downloadInfo.setImage(downloadObject.getString("packageIconKey"));
                        downloadInfo.setPack(downloadObject.getString("packageId"));
                        downloadInfo.setPackageName(JsonUtil.optString(downloadObject, "packageName", null));
                        downloadInfo.setRegUser(downloadObject.getString("regUser"));
                        downloadInfo.setCount(downloadObject.getInt("stickerCnt"));	
                        downloadInfo.setType(downloadObject.getString("type"));	
                        // A missing download field defaults to "Y".
                        downloadInfo.setDownload(JsonUtil.optString(downloadObject, "download", "Y"));
                        
                        // The display sticker is built from the entry's icon key and frame count.
                        // It gets type 1 when there is more than one frame and type 2 otherwise,
                        // so a 3-frame entry becomes type 1.
                        downloadInfo.getSticker().setNeedDBInsert(false);
                        downloadInfo.getSticker().setImage(downloadInfo.getImage());
                        downloadInfo.getSticker().setCount(downloadInfo.getFrameCount());
                        if (downloadInfo.getFrameCount() > 1) {
                            downloadInfo.getSticker().setType(1);
                        } else {
                            downloadInfo.getSticker().setType(2);
                        }
                        
                        // Entry type "P" is checked against stored packs, and any other type
                        // against stored single stickers, both keyed by packageId. refreshList
                        // repeats the same rule.
                        if (downloadInfo.getType().equals("P"))
                        {
                            downloadInfo.setExist(AirMyStickerManager.getInstance().isExistMyStickerPack(downloadInfo.getPack()));
                        }
                        else
                        {
			    downloadInfo.setExist(AirMyStickerManager.getInstance().isExistMySticker(downloadInfo.getPack()));
                        }
                    	
                        mPageItems.add(downloadInfo);
                    }
                }
            } catch (JSONException e) {
                mResultText = mActivity.getString(R.string.error_message_network);
            } catch (AirHttpException e) {
                mResultText = mActivity.getString(R.string.error_message_network);
            }
            // Advances the page on success and on failure alike. After a failure the more button
            // is hidden, so this button does not request the same page again.
            ++mPageNum;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (isFinishing())
                return;

            endBusy();
            // Appending happens before the checks below, so mList.size() counts every page loaded
            // so far.
            mDownloadItemList.addAll(mPageItems);
            if (mResultText == null) {
                
                    // The empty view appears only when no page has produced any item. For example,
                    // a first page with an empty downloadList shows the empty view, and a hasMore
                    // of "N" also hides the more button.
                    if (mDownloadItemAdapter.mList.size() == 0) {
                        findViewById(R.id.empty_view).setVisibility(View.VISIBLE);
                    } else {
                        mDownloadItemAdapter.notifyDataSetChanged();
                    }

                    if (!mHasMore) {
                        mMoreButton.setVisibility(View.GONE);
                    } else {
                        mMoreButton.setVisibility(View.VISIBLE);
                    }
                
            } else {
                // On failure the more button is hidden and a MessagePopup activity shows the
                // network error title and message.
                mMoreButton.setVisibility(View.GONE);
                Intent intent = new Intent(mActivity, MessagePopup.class);
                intent.putExtra("message_popup_title", mActivity.getResources().getString(R.string.error_title_network));
                intent.putExtra("message_popup_message", mResultText);
                mActivity.startActivity(intent);
            }
        }
    }

    

    /**
     * Binds download items to grid cells, reusing recycled views through a wrapper stored as the
     * view's tag. The list it holds is the activity's mDownloadItemList.
     */
    public class DownloadItemAdapter extends ArrayAdapter<AirMyStickerDownloadInfo> {
        public ArrayList<AirMyStickerDownloadInfo> mList;
        private LayoutInflater mInflater = null;
        public final String mSenderPrefix = "from ";

        public DownloadItemAdapter(final Context context, final ArrayList<AirMyStickerDownloadInfo> stickerList) {
            super(context, 0x1, stickerList);
            this.mList = stickerList;
            this.mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;

            if (view == null) {
                view = mInflater.inflate(R.layout.mysticker_download_item, null);
                view.setTag(new MyStickerDownloadItemViewWrapper(view));
            }

            final MyStickerDownloadItemViewWrapper wrapper = (MyStickerDownloadItemViewWrapper) view.getTag();
            final AirMyStickerDownloadInfo downloadInfo = mList.get(position);
            final AirMySticker sticker = downloadInfo.getSticker();

            // The image view's tag records which sticker it currently shows. A recycled view
            // already showing this sticker skips reloading; a different or cleared tag starts a
            // new load.
            if (!ValidationUtils.isSame(sticker, wrapper.getImageView().getTag())) {
                
                wrapper.getImageView().setTag(sticker);
                Drawable d = sticker.getDrawableFromCache(mActivity);
                if (d != null) {
                    wrapper.getImageView().setVisibility(View.VISIBLE);
                    wrapper.getProgressBar().setVisibility(View.GONE);
                    wrapper.getImageView().setImageDrawable(d);
                } else {
                    new AsyncTask<Void, Void, Drawable>() {

                        @Override
                        protected void onPreExecute() {
                            // Clears the old picture only if no later bind has claimed this image
                            // view in the meantime.
                            if (ValidationUtils.isSame(sticker, wrapper.getImageView().getTag())) {
                                wrapper.getImageView().setImageDrawable(null);
                            }
                        };

                        @Override
                        protected Drawable doInBackground(Void... arg0) {
                            // Locking on the activity makes these disk loads run one at a time
                            // across all cells.
                            synchronized (MyStickerDownloadListActivity.this) {
                                return sticker.getDrawable(mActivity);
                            }
                        }

                        @Override
                        protected void onPostExecute(Drawable d) {
                            if (isFinishing()) {
                                return;
                            }

                            // The cell may have been recycled for another item while loading. The
                            // result is applied only if the tag still names this sticker.
                            if (ValidationUtils.isSame(sticker, wrapper.getImageView().getTag())) {
                                if (d == null) {
                                    // Not on disk yet: show progress and request the download
                                    wrapper.getImageView().setVisibility(View.INVISIBLE);
                                    wrapper.getProgressBar().setVisibility(View.VISIBLE);

                                    AirStickerDownloadManager.getInstance().downloadSingleSticker(sticker);
                                    // Clearing the tag lets the next bind of this cell try the
                                    // load again. That happens when the download-complete callback
                                    // redraws the grid.
                                    wrapper.getImageView().setTag(null);
                                } else {
                                    
                                    wrapper.getImageView().setVisibility(View.VISIBLE);
                                    wrapper.getProgressBar().setVisibility(View.GONE);
                                    wrapper.getImageView().setImageDrawable(d);
                                }
                            }
                        }
                    }.execute();
                }
            }

            // A count above 1 is drawn as a pack, with a count badge, folder frame and package
            // name. Otherwise it is a single sticker in the plain frame with the name hidden.
            if (downloadInfo.getCount() > 1) {
                wrapper.getPresentBadgeLayout().setVisibility(View.VISIBLE);
                wrapper.getPresentBadgeCount().setText(String.valueOf(downloadInfo.getCount()));
                wrapper.getFrameView().setImageResource(R.drawable.list_img_sticker_folder);
                wrapper.getStickerNameText().setVisibility(View.VISIBLE);
                wrapper.getStickerNameText().setText(downloadInfo.getPackageName());
            } else {
                wrapper.getPresentBadgeLayout().setVisibility(View.GONE);
                wrapper.getFrameView().setImageResource(R.drawable.list_img_sticker_frame);
                wrapper.getStickerNameText().setVisibility(View.GONE);
            }

            // The gift label shows only when the entry has a sender.
            if (ValidationUtils.isEmpty(downloadInfo.getRegUser())) {
                wrapper.getGiftLabel().setVisibility(View.GONE);
            } else {
                wrapper.getGiftLabel().setVisibility(View.VISIBLE);
            }

            // An empty sender is set as is; otherwise the prefix is added, so regUser "abc" shows
            // "from abc".
            if (ValidationUtils.isEmpty(downloadInfo.getRegUser())) {
                wrapper.getSenderText().setText(downloadInfo.getRegUser());
            } else {
                wrapper.getSenderText().setText(mSenderPrefix + downloadInfo.getRegUser());
            }
            
            // The play icon marks a single sticker with more than one frame. A pack (count above
            // 1) never shows it.
            if (downloadInfo.getFrameCount() > 1 && downloadInfo.getCount() == 1) {
                wrapper.getPlayView().setVisibility(View.VISIBLE);
            } else {
                wrapper.getPlayView().setVisibility(View.GONE);
            }
            
            // Both branches set every alpha because recycled views keep whatever the previous item
            // left. Items not yet stored locally are drawn at alpha 72 of 255 with the download
            // mark shown.
            if (downloadInfo.isExist()) {
                wrapper.getDownloadView().setVisibility(View.GONE);
                
                wrapper.getImageView().setAlpha(255);
                wrapper.getFrameView().setAlpha(255);
                wrapper.getPlayView().setAlpha(255);
                wrapper.getPresentBadgeImage().setAlpha(255);
                
            } else {
                wrapper.getDownloadView().setVisibility(View.VISIBLE);
                
                wrapper.getImageView().setAlpha(72);
                wrapper.getFrameView().setAlpha(72);
                wrapper.getPlayView().setAlpha(72);
                wrapper.getPresentBadgeImage().setAlpha(72);
            }

            // The position saved in the wrapper is what the click listener reads to find the
            // tapped item.
            wrapper.setPosition(position);
            view.setOnClickListener(mClickListener);
            return view;
        }
    }

    /**
     * One shared listener for every cell. It finds the item through the position saved in the
     * cell's wrapper tag and opens the info screen for it.
     */
    View.OnClickListener mClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            MyStickerDownloadItemViewWrapper wrapper = (MyStickerDownloadItemViewWrapper) v.getTag();
            int position = wrapper.getPosition();
            AirMyStickerDownloadInfo present = mDownloadItemAdapter.mList.get(position);
            MyStickerInfoActivity.invokeActivityByAirMyStickerPresent(MyStickerDownloadListActivity.this, present);
        }
    };

    // Re-checks which listed packs or stickers are already stored locally
    private void refreshList() {
        for (AirMyStickerDownloadInfo d : mDownloadItemAdapter.mList) {
            if (d.getType().equals("P"))
            {
        	d.setExist(AirMyStickerManager.getInstance().isExistMyStickerPack(d.getPack()));
            }
            else
            {
        	d.setExist(AirMyStickerManager.getInstance().isExistMySticker(d.getPack()));
            }
        }
    }

    /**
     * Posts to the main-thread handler so the adapter is notified on that thread, whatever thread
     * the manager calls from. The redraw rebinds cells whose image tag was cleared, which retries
     * their thumbnail load.
     */
    @Override
    public void onDownloadComplete(boolean isSingleDownload) {
        mUpdateHandler.post(new Runnable() {

            @Override
            public void run() {
                mDownloadItemAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Pack-level download events need no action on this screen.
     */
    @Override
    public void onPackDownloadComplete() {
    }

    @Override
    public void onPackInitializeComplete() {
    }

    @Override
    public void onPackUpdateComplete() {
    }

}
