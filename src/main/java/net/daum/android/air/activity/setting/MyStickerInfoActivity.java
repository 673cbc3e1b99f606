/*
 * Shows a sticker pack, either as a preview of the user's own pack or as a gift from another user,
 * and lets the user save it locally or send it to friends. The static entry method loads the pack
 * on a background task, stores it and the sender in the static fields mPack and mRegUser, then
 * starts this activity, so those fields must be set before onCreate runs. If some sticker images
 * are not yet on the device, DownloadMyStickerTask fetches them and then calls initialize;
 * otherwise initialize binds the views at once. MyStickerRegistTask saves the pack to the server
 * and database and closes the activity, and onDownloadComplete refreshes the grid and progress as
 * single downloads finish.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirMyStickerDownloadInfo;
import net.daum.android.air.domain.AirMyStickerPack;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.repository.dao.AirMyStickerDao;

public class MyStickerInfoActivity extends BaseActivity implements AirStickerDownloadManager.StickerUpdateListener {

    private static final String TAG = MyStickerInfoActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private static final String FILTER = "mypeople";

    /**
     * Sender of a gifted pack; empty means preview mode. Written by
     * invokeActivityByAirMyStickerPresent and read by onCreate and initialize.
     */
    private static String mRegUser;
    /**
     * Pack on show, shared through a static field because only the undownloaded count goes through
     * the Intent; every task and the adapter read it.
     */
    private static AirMyStickerPack mPack;

    private GridView mGridView;
    private TextView mTitleText;
    private TextView mDescriptionText;
    private TextView mDescriptionText2;
    private ImageView mThumbnailView;
    private ImageView mThumbnailView2;
    private FrameLayout mDownloadBtn;
    private FrameLayout mDownloadBtn2;
    private FrameLayout mGiftBtn;
    private FrameLayout mGiftBtn2;
    private ImageView mGiftBadge;
    private ImageView mGiftBadge2;
    private ThumbnailAdapter mThumbnailAdapter;
    private DownloadMyStickerTask mDownloadTask;
    private ProgressBar mProgressBar;
    private LinearLayout mSingleStickerLayout;
    private LinearLayout mProgressLayout;
    private ImageView mCancelButton;
    private ImageView mLoadView;
    private MyStickerRegistTask mRegistTask;
    /**
     * Number of the pack's stickers with no local image, from the Intent; above zero it starts
     * DownloadMyStickerTask instead of initializing at once.
     */
    private int mUnDownloadStickerCount;
    private TextView mLoadingText;
    private TextView mLoadingCountView;

    /**
     * Made during construction on the main thread, so runnables posted from download callbacks run
     * where views may be touched.
     */
    private Handler mUpdateHandler = new Handler();
    

    /**
     * Put before the sender's name in the description, giving e.g. "from Alice".
     */
    public final String mSenderPrefix = "from ";
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        setContentView(R.layout.mysticker_info);
        mLoadingText = (TextView) findViewById(R.id.upload_state_text);
        mLoadingCountView = (TextView) findViewById(R.id.upload_count_view);
        // UI 처리는 별도로 합쳐서 처리한다.
        if(ValidationUtils.isEmpty(mRegUser)){
            setHeaderTitle(R.string.button_preview, 1);
            mLoadingText.setText(R.string.opening_my_mysticker);
        }else{
            // Type "P" is a multi-sticker pack checked by pack id; any other type, or a "P" pack
            // not yet owned, is checked by the first sticker's image key. Ownership only changes
            // the header; the loading text is the same.
            final AirMySticker sticker = mPack.getStickerList().get(0);
            boolean isPackType = mPack.getType().equals("P");
            boolean hasSticker = false;
            if(isPackType && AirMyStickerManager.getInstance().isExistMyStickerPack(mPack.getPackId())){
            	hasSticker = true;
            }else if (AirMyStickerManager.getInstance().isExistMySticker(sticker.getImage())) {
            	hasSticker = true;
            }
            if (hasSticker) {
    			setHeaderTitle(R.string.info_present_mysticker, 1);
    			mLoadingText.setText(R.string.opening_gift_mysticker);
            } else {
                setHeaderTitle(R.string.open_present_mysticker, 1);
                mLoadingText.setText(R.string.opening_gift_mysticker);
            }
        }
        
        // Registered here and removed in onDestroy, so onDownloadComplete stops once the activity
        // is gone.
        AirStickerDownloadManager.getInstance().addDownloadListener(this);

        mUnDownloadStickerCount = getIntent().getIntExtra("unDownloadStickerCount", 0);
        mLoadView = (ImageView) findViewById(R.id.loading_view);
        mProgressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        mSingleStickerLayout = (LinearLayout) findViewById(R.id.single_sticker_layout);
        mProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        mCancelButton = (ImageView) findViewById(R.id.download_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mDownloadTask != null) {
                    // Only clears the task's running flag; the sticker in progress still finishes
                    // before the loop sees it.
                    mDownloadTask.cancelDownload();
                }
            }
        });

        if (mUnDownloadStickerCount > 0) {
            mDownloadTask = new DownloadMyStickerTask();
            mDownloadTask.execute();
        } else {
            initialize();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        AirStickerDownloadManager.getInstance().removeDownloadListener(this);
        // A cancelled AsyncTask skips onPostExecute, so initialize or finish will not run on a
        // destroyed activity.
        if (mDownloadTask != null) {
            mDownloadTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Binds both layouts: the pack layout (thumbnail, grid, buttons) and the single-sticker layout
     * with the "2" views, which is only made visible for non-pack types.
     */
    private void initialize() {
        mThumbnailView = (ImageView) findViewById(R.id.thumb_image);
        mTitleText = (TextView) findViewById(R.id.title_text);
        mDescriptionText = (TextView) findViewById(R.id.decription_text);
        mDescriptionText2 = (TextView) findViewById(R.id.decription_text2);
        mDownloadBtn = (FrameLayout) findViewById(R.id.download_btn);
        mGiftBtn = (FrameLayout) findViewById(R.id.gift_btn);
        mGridView = (GridView) findViewById(R.id.item_list_view);
        mGiftBadge = (ImageView) findViewById(R.id.gift_badge);

        mThumbnailView2 = (ImageView) findViewById(R.id.thumb_image2);
        mDownloadBtn2 = (FrameLayout) findViewById(R.id.download_btn2);
        mGiftBtn2 = (FrameLayout) findViewById(R.id.gift_btn2);
        mGiftBadge2 = (ImageView) findViewById(R.id.gift_badge2);

        mThumbnailAdapter = new ThumbnailAdapter(this, mPack.getStickerList());
        mGridView.setAdapter(mThumbnailAdapter);
        boolean isPackType = mPack.getType().equals("P");
        // A pack already saved disables its download button; for a single sticker the second
        // layout's button is disabled instead.
        if (isPackType) {
        	boolean hasSticker = AirMyStickerManager.getInstance().isExistMyStickerPack(mPack.getPackId());
        	if (hasSticker) {
        		mDownloadBtn.setEnabled(false);
        	}
        } else {
            mSingleStickerLayout.setVisibility(View.VISIBLE); // 1개 이모티콘일때는 데이터 자체를 보여준다.
            final AirMySticker sticker = mPack.getStickerList().get(0);
        	boolean hasSticker = AirMyStickerManager.getInstance().isExistMySticker(sticker.getImage());
        	if (hasSticker) {
        		mDownloadBtn2.setEnabled(false);
        	}
        }
        // Returns null if no sticker in the pack has an image equal to the pack image, so that key
        // must match one of the stickers.
        final AirMySticker repSticker = getRepStickerFromPack(mPack.getImage());
    	mThumbnailView.setImageDrawable(repSticker.getDrawable(this));
        mThumbnailView2.setImageDrawable(repSticker.getDrawable(this));

        mTitleText.setText(mPack.getPackName());
        StringBuilder sb = new StringBuilder();
        // The count line is only added for packs of more than one sticker, e.g. count 12 gives the
        // "12 stickers" string.
        if (mPack.getCount() > 1) {
            sb.append(getString(R.string.sticker_download_enable_with_num, mPack.getCount()));
        }

        // In preview mode the gift buttons appear and the second description is hidden; in gift
        // mode the gift badges appear and the sender is appended, after ", " only if a count line
        // came first.
        if (ValidationUtils.isEmpty(mRegUser)) {
            mGiftBtn.setVisibility(View.VISIBLE);
            mGiftBtn2.setVisibility(View.VISIBLE);
            mDescriptionText2.setVisibility(View.GONE);
        } else {
            mGiftBadge.setVisibility(View.VISIBLE);
            mGiftBadge2.setVisibility(View.VISIBLE);
            if(sb.length() > 0){
                sb.append(", ");
            }
            sb.append(mSenderPrefix).append(mRegUser);
        }
        mDescriptionText.setText(sb.toString());
        mDescriptionText2.setText(sb.toString());

        mGiftBtn.setOnClickListener(mGiftButtonListener);
        mGiftBtn2.setOnClickListener(mGiftButtonListener);
        mDownloadBtn.setOnClickListener(mDownloadButtonListener);
        mDownloadBtn2.setOnClickListener(mDownloadButtonListener);
    }

    /**
     * Opens the recipient picker with the pack key and finishes this screen, so returning from the
     * picker does not come back here.
     */
    View.OnClickListener mGiftButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
        	String pack;
            // A custom sticker is sent by its image key, a "P" pack by its pack id; the frame
            // count always comes from the first sticker.
            boolean isCustomSticker = !"P".equals(mPack.getType());
            if(isCustomSticker){
                pack = mPack.getImage();
            }else{
                pack = mPack.getPackId();
            }
            final int frameCount = mPack.getStickerList().get(0).getCount();
            PickRecipientsActivity.invokeActivityDownloadMyStickerSendFriend(mContext, pack, mPack.getType(), frameCount);
            finish();
        }
    };

    View.OnClickListener mDownloadButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mRegistTask = new MyStickerRegistTask();
            mRegistTask.execute();
        }
    };

    /**
     * Saves the shown pack to the user's own stickers: registers it with the server, then writes
     * it to the local database, and reports the result through setResult before finishing.
     */
    public class MyStickerRegistTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * MYSTICKER_ADD_SUCCESS: 성공 MYSTICKER_ADD_FAIL_NETWORK: 네트워크 문제로 인한 실패
         * MYSTICKER_ADD_FAIL_DB: 디비 문제로 인한 실패
         */
        private static final int MYSTICKER_ADD_SUCCESS = 0;
        /**
         * Network and database failures have distinct codes so onPostExecute can show the matching
         * message.
         */
        private static final int MYSTICKER_ADD_FAIL_NETWORK = -1;
        private static final int MYSTICKER_ADD_FAIL_DB = 6;

        private TransmitCancelChecker uploadCancelChecker = new TransmitCancelChecker();
        /**
         * Pack id returned by the server, later stored as the last uploaded pack on success.
         */
        private String mPackId = "";
        private String mCustomPackImage = "";

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // onPostExecute checks this flag and then skips result handling and finish.
            uploadCancelChecker.setCancelled(true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            String response;
            int result = MYSTICKER_ADD_SUCCESS;
            try {
                // Pack type "P": the server returns the package id, stickers get their order 0, 1,
                // 2… in list order, and the whole pack is inserted.
                if (ValidationUtils.isSame(mPack.getType(), "P")) {
                    response = AirMyStickerManager.downloadMysticker(mPack.getPackId(), null, "P");
                    mPackId = JsonUtil.getString(response, "packageid");

                    int sequence = 0;
                    for (AirMySticker sticker : mPack.getStickerList()) {
                        sticker.setOrder(sequence++);
                    }

                    if (!AirMyStickerManager.insertMyStickerPack(mPack)) {
                        result = MYSTICKER_ADD_FAIL_DB;
                    }
                } else {
                    boolean isAirMyStickerSuccess = false;
                    AirMySticker sticker = mPack.getStickerList().get(0);

                    // A single custom sticker is added to the user's latest custom pack if one
                    // exists; an empty id is sent otherwise and the server's reply names the pack
                    // to use.
                    AirMyStickerPack customPack = AirMyStickerManager.getLastCustomPack();
                    String customPackId = "";
                    if (customPack != null && !ValidationUtils.isEmpty(customPack.getPackId())) {
                        customPackId = customPack.getPackId();
                    }

                    response = AirMyStickerManager.downloadMysticker(sticker.getImage(), customPackId, "C");
                    mPackId = JsonUtil.getString(response, "packageid");
                    String packageName = JsonUtil.optString(response, "packagename", null);

                    // A new custom pack starts at count 1; an existing one grows by one, e.g. 4
                    // becomes 5, and in both cases its cover image becomes this sticker.
                    AirMyStickerPack destPack = AirMyStickerDao.getInstance().selectMyStickerPackByPackId(mPackId);
                    if (destPack == null) {
                        destPack = new AirMyStickerPack();
                        destPack.setPackId(mPackId);
                        destPack.setType("C");
                        destPack.setCount(1);
                        destPack.setPackName(packageName);
                    } else {
                        destPack.setCount(destPack.getCount() + 1);
                    }
                    destPack.setImage(sticker.getImage());
                    mCustomPackImage = sticker.getImage();

                    sticker.setPack(mPackId);
                    sticker.setNeedDBInsert(false);

                    // Pack row and sticker row are written in one transaction, and the sticker is
                    // only written if the pack write succeeded.
                    SQLiteDatabase db = AirMyStickerDao.getInstance().beginTransaction();
                    isAirMyStickerSuccess = AirMyStickerDao.getInstance().insertOrReplace(destPack);
                    if (isAirMyStickerSuccess) {
                        isAirMyStickerSuccess = AirMyStickerDao.getInstance().insertOrReplace(sticker);
                    }
                    AirMyStickerDao.getInstance().endTransaction(db);
                    if (!isAirMyStickerSuccess) {
                        // Turning a failed write into an exception sends it to the general catch
                        // below, giving the database failure code.
                        throw new Exception("db error occured");
                    }
                }

            } catch (AirHttpException e) {
                result = MYSTICKER_ADD_FAIL_NETWORK;
            } catch (Exception e) {
                result = MYSTICKER_ADD_FAIL_DB;
            }

            return result;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Nothing is shown or set when the activity is already closing or the task was
            // cancelled.
            if (isFinishing()) {
                return;
            }
            if (uploadCancelChecker.getCancelled()) {
                return;
            }
            // On success the pack is remembered as the last used one and a reload broadcast goes
            // out before the result is set; every handled outcome ends with finish.
            if (result == MYSTICKER_ADD_SUCCESS) {
                setLastAttachInfo();
                notifyUpdateMyStickerData();
                setResult(RESULT_OK);
            } else if (result == MYSTICKER_ADD_FAIL_NETWORK) {
                showMessage(R.string.error_title_network, R.string.error_message_network);
                /*
                 * 내보관함 가져오는 것이 실패했는 경우..
                 * log : 30005 (내 이모티콘 가져오기)
                 */
                ActionStatManager.getInstance().increaseActionCnt(30005);
                setResult(RESULT_CANCELED);            
            } else {
                showMessage(R.string.app_name, R.string.db_error);
                /*
                 * 내보관함 가져오는 것이 실패했는 경우..
                 * log : 30005 (내 이모티콘 가져오기)
                 */
                ActionStatManager.getInstance().increaseActionCnt(30005);
                setResult(RESULT_CANCELED);
            }
            finish();
        }

        /**
         * Stores the new pack id and attach type 1 in preferences.
         */
        private void setLastAttachInfo() {
            AirPreferenceManager pref = AirPreferenceManager.getInstance();
            pref.setLastUploadedMyStickerPack(mPackId);
            pref.setLastAttachType(1);
        }

        /**
         * Broadcasts the reload action so other screens can reread sticker data.
         */
        private void notifyUpdateMyStickerData() {
            Intent intent = new Intent();
            intent.setAction("net.daum.air.RELOAD_MYSTICKER_DATA");
            sendBroadcast(intent);
        }
    }

    /**
     * Entry point for opening a gifted pack: shows a busy dialog, builds the pack on a background
     * thread, then starts this activity for result 1200, or a network error popup if loading
     * failed.
     */
    public static void invokeActivityByAirMyStickerPresent(final Activity context, final AirMyStickerDownloadInfo present) {

        new AsyncTask<Void, Void, Void>() {

            private String mResultText = null;
            private ProgressDialog mProgressDialog = null;
            private AirMyStickerDownloadInfo mPresent = null;
            private int mUnDownloadedStickerCount = 0;

            @Override
            protected void onPreExecute() {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
                mProgressDialog.setContentView(R.layout.popup_busy);
                final TextView textView = ((TextView) mProgressDialog.findViewById(R.id.progressPopup_message));
                textView.setText(R.string.message_popup_loading);
                
                this.mPresent = present;
            }

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // These statics are written on the background thread before onPostExecute
                    // starts the activity, which is why onCreate can read them.
                    mRegUser = mPresent.getRegUser();

                    // More than one sticker means a full pack fetched from the server; a null
                    // reply counts as a network error, and each sticker with no local drawable
                    // adds to the undownloaded count.
                    if (mPresent.getCount() > 1) {
                        mRegUser = mPresent.getRegUser();
                        mPack = AirMyStickerManager.getMystickerDownloadPack(mPresent.getPack());
                        if (mPack == null) {
                            mResultText = context.getString(R.string.error_message_network);
                        } else {
                            for (final AirMySticker sticker : mPack.getStickerList()) {
                                if (sticker.getDrawable(context) == null) {
                                    mUnDownloadedStickerCount++;
                                }
                                sticker.setNeedDBInsert(false);
                            }
                        }
                    } else {

                        // A single sticker needs no server call: a one-sticker custom pack ("C")
                        // is built from the gift's own fields.
                        mPack = new AirMyStickerPack();
                        mPack.setCount(1);
                        mPack.setType("C");

                        AirMySticker sticker = new AirMySticker();
                        sticker.setContent(mPresent.getContent());
                        sticker.setCount(mPresent.getFrameCount());
                        // Download flag "Y" becomes 1 and anything else 0; a frame count above 1
                        // gives sticker type 1, otherwise type 2.
                        sticker.setDownloadable(mPresent.getDownload().equals("Y") ? 1 : 0);
                        sticker.setImage(mPresent.getImage());
                        sticker.setNeedDBInsert(false);
                        sticker.setType(mPresent.getFrameCount() > 1 ? 1 : 2);

                        mPack.setImage(mPresent.getImage());
                        mPack.addMySticker(sticker);

                        if (sticker.getDrawable(context) == null) {
                            mUnDownloadedStickerCount++;
                        }
                    }
                } catch (AirHttpException e) {
                    e.printStackTrace();
                    mResultText = context.getString(R.string.error_message_network);
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                if (mResultText == null) {
                    // mPack 데이타를 넘김.
                    Intent intent = new Intent(context, MyStickerInfoActivity.class);
                    // CLEAR_TOP brings the running instance forward when one is already on the
                    // stack, instead of stacking a second one.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("unDownloadStickerCount", mUnDownloadedStickerCount);

                    context.startActivityForResult(intent, 1200);
                } else {
                    // SHOWPOPUP
                    Intent intent = new Intent(context, MessagePopup.class);
                    intent.putExtra("message_popup_title", context.getResources().getString(R.string.error_title_network));
                    intent.putExtra("message_popup_message", mResultText);
                    context.startActivity(intent);
                }
                
                // Dismiss errors are ignored, for instance when the dialog's window was already
                // removed.
                if(mProgressDialog != null && mProgressDialog.isShowing()){
                    try {
                        mProgressDialog.dismiss();
                    } catch (Exception e) {
                    }
                }
            }

        }.execute();
    }

    /**
     * Grid adapter for the pack's stickers; a sticker with no local image shows a spinner and
     * requests its own download, and the grid is redrawn from onDownloadComplete when it arrives.
     */
    public class ThumbnailAdapter extends ArrayAdapter<AirMySticker> {

        private LayoutInflater mInflater = null;
        private ArrayList<AirMySticker> mList;

        public ThumbnailAdapter(Context context, ArrayList<AirMySticker> items) {
            // The resource id passed here is not used for layout, because getView inflates its own
            // layout.
            super(context, 1, items);
            mList = items;

            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final AirMySticker sticker = mList.get(position);
            // A new view is inflated on every call and convertView is not reused.
            convertView = mInflater.inflate(R.layout.mysticker_info_item, null);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.grid_item_mystickerImage);
            ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progress_bar);
            ImageView typeView = (ImageView) convertView.findViewById(R.id.playView);
            Drawable image = sticker.getDrawable(mContext);

            if (image == null) {
                imageView.setVisibility(View.INVISIBLE);
                progressBar.setVisibility(View.VISIBLE);
                // Requesting the download on each redraw while the image is missing means later
                // redraws can request the same sticker again.
                AirStickerDownloadManager.getInstance().downloadSingleSticker(sticker);
            } else {
                imageView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                imageView.setImageDrawable(image);
            }

            // Stickers with more than one frame show the play marker.
            if (sticker.getCount() > 1) {
                typeView.setVisibility(View.VISIBLE);
            } else {
                typeView.setVisibility(View.GONE);
            }
            return convertView;
        }
    }

    /**
     * Downloads the pack's missing sticker images one by one, showing an animation and a
     * percentage bar, then calls initialize on success or finishes the activity if cancelled.
     */
    public class DownloadMyStickerTask extends AsyncTask<Void, Integer, Integer> {

        private AnimationDrawable mAni;

        /**
         * Completion codes returned by doInBackground.
         */
        private static final int DOWNLOAD_SUCCESS = -1;
        private static final int DOWNLOAD_CANCLE = 0;

        private int mDownloadStickerCnt;

        private int mTotalStickerCnt;

        /**
         * Cleared by cancelDownload; read from the background loop before each sticker.
         */
        private boolean mIsRunning = true;

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            mProgressBar.setProgress(values[0]);
            mLoadingCountView.setText("(" + mDownloadStickerCnt + "/" + mTotalStickerCnt + ")");
        }

        public void cancelDownload() {
            mIsRunning = false;
        }

        /**
         * Counts one more downloaded sticker and publishes the whole percent, e.g. 7 of 10 gives
         * 70. It is called both from doInBackground and from onDownloadComplete.
         */
        private void progressUpdate() {
            mDownloadStickerCnt++;
            int perc = mDownloadStickerCnt * 100 / mTotalStickerCnt;
            publishProgress(perc);
        }

        @Override
        protected void onPreExecute() {
            mAni = getAnimation();
            mLoadView.setBackgroundDrawable(mAni);
            mAni.start();
            // The count starts at stickers already present: total 10 with 4 missing gives 6, a bar
            // at 60 and the text "(6/10)".
            mTotalStickerCnt = mPack.getCount();
            mDownloadStickerCnt = mTotalStickerCnt - mUnDownloadStickerCount;
            if (mDownloadStickerCnt > 0) {
                mProgressBar.setProgress(mDownloadStickerCnt * 100 / mTotalStickerCnt);
            } else {
                mProgressBar.setProgress(0);
            }
            mLoadingCountView.setText("(" + mDownloadStickerCnt + "/" + mTotalStickerCnt + ")");
            mProgressLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Only stickers with no local drawable are downloaded, and the cancel flag is checked
            // before each one.
            for (AirMySticker sticker : mPack.getStickerList()) {
                if (!mIsRunning) {
                    return DOWNLOAD_CANCLE;
                }
                if (sticker.getDrawable(mContext) == null) {
                    sticker.download();
                    progressUpdate();
                }
            }
            return DOWNLOAD_SUCCESS;
        }

        @Override
        protected void onPostExecute(Integer result) {
            mAni.stop();
            if (result == DOWNLOAD_SUCCESS) {
                mProgressLayout.setVisibility(View.GONE);
                initialize();
            } else {
                finish();
            }
        }

        /**
         * Two gift frames shown 500 ms each, looping until stop is called in onPostExecute.
         */
        public AnimationDrawable getAnimation() {
            AnimationDrawable ani = new AnimationDrawable();
            final BitmapDrawable[] frame = new BitmapDrawable[] {

            // 이미지 사용
                    (BitmapDrawable) getResources().getDrawable(R.drawable.sticker_img_gift_down),
                    (BitmapDrawable) getResources().getDrawable(R.drawable.sticker_img_gift_down02)
            };

            for (int x = 0; x < frame.length; x++) {
                ani.addFrame(frame[x], 500);
            }

            ani.setOneShot(false);

            return ani;
        }

    }

    @Override
    public void onPackInitializeComplete() { }

    @Override
    public void onPackUpdateComplete() { }

    @Override
    public void onPackDownloadComplete() { }

    @Override
    public void onDownloadComplete(boolean isSingleSticker) {
        mUpdateHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mThumbnailAdapter != null) {
                    mThumbnailAdapter.notifyDataSetChanged();
                }
                if (mDownloadTask != null) {
                    mDownloadTask.progressUpdate();
                }
            }
        });

    }

    public interface JSON_KEY {
        String PACKAGE_ID = "packageId";
        String PACKAGE_NAME = "packageName";
        String PACKAGE_ICON_KEY = "packageIconKey";
        String PACKAGE_ICON_INFO = "packageIconInfo";

        String PACKAGE_INFO = "packageInfo";
        String STICKER_LIST = "stickerList";

        String DOWNLOAD = "download";
        String KEYWORD = "keyword";
        String STICKER_KEY = "stickerKey";
        String FRAME_COUNT = "frameCount";
        String TYPE = "type";
        String REG_USER = "regUser";
    }

    /**
     * Linear search by image key; returns the first match or null.
     */
    private AirMySticker getRepStickerFromPack(final String mediaKey) {
        for (AirMySticker sticker : mPack.getStickerList()) {
            if (sticker.getImage().equals(mediaKey)) {
                return sticker;
            }
        }
        return null;
    }

}
