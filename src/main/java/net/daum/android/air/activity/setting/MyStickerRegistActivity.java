/*
 * Prepares a sticker pack, shows it, and then either registers it for the user or sends it to a
 * chat group as a present. onCreate reads the intent extras and picks one of two routes. The
 * import route unzips a file in MyStickerPrepareTask and then builds the screen in initialize. The
 * download route loads a pack by id in DownloadMyStickerPrepareTask and then builds the screen in
 * initializePresent. Both routes store the pack in the static importedStickerPack, which every
 * later step reads. The OK button starts an upload or present task, and those tasks move mStatus
 * between none, uploading and completed; populate redraws the layouts from mStatus.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirMyStickerManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.Utf8ByteLengthFilter;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirMyStickerPack;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMyStickerDao;
import net.daum.mf.common.task.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the sticker download listener so that a thumbnail fetched after initializePresent can
 * be drawn in onDownloadComplete; onCreate registers the listener and onDestroy removes it.
 */
public class MyStickerRegistActivity extends BaseActivity implements AirStickerDownloadManager.StickerUpdateListener{
    private static final boolean TR_LOG = false;

    /**
     * Key names for the info.json file in the unzipped folder; parseImportedMyStickerJsonFile
     * reads GENERATOR through FRAME_COUNT.
     */
    public static interface JSON_KEY {
        public static final String GENERATOR = "generator";
        public static final String SCHEME = "scheme";
        public static final String DATA = "data";
        public static final String PACK_NAME = "pack_name";
        public static final String REP_STICKER_INDEX = "rep_sticker_idx";
        public static final String STICKERS = "stickers";
        public static final String NAME = "name";
        public static final String FRAME_COUNT = "frame_count";
        public static final String PACKAGE_INFO = "packageInfo";
        public static final String PACKAGE_ICON_INFO = "packageIconInfo";
        public static final String PACKAGE_ICON_KEY = "packageIconKey";
        public static final String PACKAGE_NAME = "packageName";
        public static final String STICKER_KEY = "stickerKey";
        public static final String STICKER_LIST = "stickerList";
        public static final String FRAMECOUNT = "frameCount";
    }

    /**
     * Values of mStatus that populate switches on: NONE shows the info form and buttons, UPLOADING
     * shows the progress view and blocks onBackPressed, and COMPLETED shows the completion view.
     */
    private static final int MYSTICKER_UPLOAD_STATUS_NONE = 0;
    private static final int MYSTICKER_UPLOAD_STATUS_UPLOADING = 1;
    private static final int MYSTICKER_UPLOAD_STATUS_COMPLETED = 2;

    /**
     * Set from the file type when MyStickerPrepareTask starts its background work.
     */
    private static String mType;
    /**
     * Static, so it is shared across instances of this activity; the prepare tasks assign it and
     * initialize, the click handlers, the upload and present tasks and onDownloadComplete all read
     * it afterwards.
     */
    private static AirMyStickerPack importedStickerPack;
    /**
     * Static context set in onCreate; the prepare task, initializePresent and onDownloadComplete
     * use it for resources and drawables.
     */
    private static Context mContext;
    /**
     * Download route inputs from the "DOWNLOAD_PACKAGE_ID", "TYPE" and "FRAME_COUNT" extras; a
     * non-empty package id selects this route, and the frame count defaults to 1.
     */
    private String mDownloadPackageId;
    private String mDownloadPackageType;
    private int mDownloadPackageImageFrameCount;

    /**
     * Comes from the "GPKKEY" extra; the present tasks use it directly as the group id, or resolve
     * it through MessageDao.getGroupId when the "IS_GPKKEY" extra is true.
     */
    private String mBuiltGpkKey;
    private ClearableEditText mEditText;
    private ClearableEditText mPresentText;
    private CheckBox mCheckBox;
    MyStickerUploadTask myStickerUploadTask;
    MyStickerPresentTask myStickerPresentTask;
    private View mButtonCommandPannel;
    private LinearLayout mButtonLayout;
    private TextView mUploadButton;
    private TextView mCancelButton;
    private LinearLayout mInfoLayout;
    private LinearLayout mProgressLayout;
    private LinearLayout mCompleteLayout;
    private LinearLayout mInputLayout;
    private ProgressBar mProgressBar;
    private ScrollView mScrollView;
    private TextView mDownloadableText;
    private TextView mUploadCountView;
    private TextView mUploadStateText;
    private ImageView mThumbnailView;
    /**
     * Created when the activity object is constructed, on the main thread, so runnables posted
     * from onDownloadComplete touch views on that thread.
     */
    private Handler mUpdateHandler = new Handler();
    /**
     * Pack id of the last registration; it starts empty, so the custom-pack upload sends an empty
     * id when no earlier custom pack exists, and onPostExecute saves it as the last uploaded pack.
     */
    private String mPackId = "";
    private int mStatus = MYSTICKER_UPLOAD_STATUS_NONE;
    /**
     * Import route inputs from the "FILE_PATH" and "FILE_TYPE" extras; a type of "r" means
     * register, and any other value leads to the present flow.
     */
    private String mImportedStickerPackFilePath;
    private String mImportedStickerPackFileType;
    /**
     * Set only after MyStickerPrepareTask succeeds. populate does nothing until then because the
     * layout fields it touches are assigned in initialize; the download route never sets it.
     */
    private boolean mIsInitailized = false;

    /**
     * Reads the extras, picks the layout and title for the route, hides the content, and starts
     * the matching prepare task, whose onPostExecute reveals the screen.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // When the activity is recreated from saved state it is finished rather than rebuilt.
        if(savedInstanceState!=null){
            finish();
        }
        mContext = this;
        mDownloadPackageId = getIntent().getStringExtra("DOWNLOAD_PACKAGE_ID");
        mDownloadPackageType = getIntent().getStringExtra("TYPE");
        mDownloadPackageImageFrameCount = getIntent().getIntExtra("FRAME_COUNT",1);
        mBuiltGpkKey = getIntent().getStringExtra("GPKKEY");
        mImportedStickerPackFilePath = getIntent().getStringExtra("FILE_PATH");
        mImportedStickerPackFileType = getIntent().getStringExtra("FILE_TYPE");

        // Registered before any early return; onDestroy still runs on finish and removes it.
        AirStickerDownloadManager.getInstance().addDownloadListener(this);
        // With no package id the import route needs both a file path and a file type, otherwise
        // the activity closes. The layout is the same for both file types; only the header title
        // differs between "r" and the other types.
        if(ValidationUtils.isEmpty(mDownloadPackageId)){
            if(ValidationUtils.isEmpty(mImportedStickerPackFilePath) || ValidationUtils.isEmpty(mImportedStickerPackFileType)){
                finish();
                return;
            }

            setContentView(R.layout.mysticker_regist);
            if(mImportedStickerPackFileType.equals("r")){
                setHeaderTitle(R.string.title_regist_mysticker);
            } else {
                setHeaderTitle(R.string.title_present_mysticker);
            }
        }else {
            // The download route always uses the present layout and title.
            setContentView(R.layout.mysticker_present);
            setHeaderTitle(R.string.title_present_mysticker);
        }
        
        mButtonCommandPannel = findViewById(R.id.buttonCommandPannel);
        mScrollView = (ScrollView) findViewById(R.id.settingScrollLayout);
        // Both stay invisible until initialize or initializePresent sets them visible, so a
        // half-built screen is never shown while the busy popup runs.
        mButtonCommandPannel.setVisibility(View.INVISIBLE);
        mScrollView.setVisibility(View.INVISIBLE);
        // The same emptiness test as above decides which prepare task loads importedStickerPack.
        if(ValidationUtils.isEmpty(mDownloadPackageId)){
            new MyStickerPrepareTask().execute();
        }else{
            new DownloadMyStickerPrepareTask().execute();
        }
    
    }

    /**
     * Redraws the layouts from mStatus when the activity returns to the front, for example after
     * the user visits another screen while an upload runs.
     */
    @Override
    protected void onResume() {
        super.onResume();
        populate();
    }


    @Override
    protected void onDestroy() {
        AirStickerDownloadManager.getInstance().removeDownloadListener(this);
        super.onDestroy();
    }
    
    /**
     * Maps mStatus onto the info, progress and complete layouts and onto the scroll view
     * background. COMPLETED leaves the button panel hidden, as the uploading case set it. It
     * relies on views that initialize looks up, so it is guarded by mIsInitailized.
     */
    private void populate(){
        if(mIsInitailized){
            switch (getStatus()) {
                case MYSTICKER_UPLOAD_STATUS_UPLOADING:
                    hideSoftInput();
                    mInfoLayout.setVisibility(View.GONE);
                    mProgressLayout.setVisibility(View.VISIBLE);
                    mCompleteLayout.setVisibility(View.GONE);
                    mButtonLayout.setVisibility(View.GONE);
                    mScrollView.setBackgroundColor(getResources().getColor(R.color.my_sticker_regist_bg_uploading));
                    break;
                case MYSTICKER_UPLOAD_STATUS_COMPLETED:  
                    mInfoLayout.setVisibility(View.GONE);
                    mProgressLayout.setVisibility(View.GONE);
                    mCompleteLayout.setVisibility(View.VISIBLE);
                    setHeaderTitle(R.string.title_regist_complete_mysticker);
                    break;
                case MYSTICKER_UPLOAD_STATUS_NONE:
                default: 
                    mInfoLayout.setVisibility(View.VISIBLE);
                    mProgressLayout.setVisibility(View.GONE);
                    mCompleteLayout.setVisibility(View.GONE);
                    mButtonLayout.setVisibility(View.VISIBLE);
                    mScrollView.setBackgroundColor(getResources().getColor(R.color.my_sticker_regist_bg));
                    break;
            }
        }
    }

    /**
     * Builds the import-route screen from importedStickerPack and wires the buttons; it must run
     * after MyStickerPrepareTask has stored the pack, and it bumps one of two action counters
     * depending on the pack type.
     */
    private void initialize() {
        if(importedStickerPack.getType() == "P"){
            ActionStatManager.getInstance().increaseActionCnt(30000);
        }else{
            ActionStatManager.getInstance().increaseActionCnt(30001);
        }
        BitmapDrawable thumbDrawable1 = null;
        BitmapDrawable thumbDrawable2 = null;
        BitmapDrawable thumbDrawable3 = null;
        BitmapDrawable thumbDrawable4 = null;
        BitmapDrawable thumbDrawable5 = null;
        // Five thumbnail slots all show the representative sticker, decoded once and wrapped five
        // times. If the list is empty, each slot gets a null background.
        if(importedStickerPack.getStickerList()!=null && importedStickerPack.getStickerList().size()>0){

            AirMySticker repSticker = importedStickerPack.getStickerList().get(importedStickerPack.getRepStickerIndex());
            // An animated sticker is shown by its "_UMZZAL" file, which parsing wrote from the
            // first frame; a plain sticker uses its own file.
            String filePath = C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + repSticker.getImportedFileName();
            if(repSticker.isUmzzal()){
                filePath += "_UMZZAL";
            }
            Bitmap bitmap = PhotoUtils.decodeFile(filePath, null);
            thumbDrawable1 = new BitmapDrawable(getResources(), bitmap);
            thumbDrawable2 = new BitmapDrawable(getResources(), bitmap);
            thumbDrawable3 = new BitmapDrawable(getResources(), bitmap);
            thumbDrawable4 = new BitmapDrawable(getResources(), bitmap);
            thumbDrawable5 = new BitmapDrawable(getResources(), bitmap);
        }
        
        findViewById(R.id.thumb_image1).setBackgroundDrawable(thumbDrawable1);
        findViewById(R.id.thumb_image2).setBackgroundDrawable(thumbDrawable2);
        findViewById(R.id.thumb_image3).setBackgroundDrawable(thumbDrawable3);
        findViewById(R.id.thumb_image4).setBackgroundDrawable(thumbDrawable4);
        findViewById(R.id.thumb_image5).setBackgroundDrawable(thumbDrawable5);
        
        // These lookups must come before populate runs, because populate dereferences them without
        // null checks.
        mInfoLayout = (LinearLayout) findViewById(R.id.info_layout);
        mProgressLayout = (LinearLayout) findViewById(R.id.progress_layout);
        mButtonLayout = (LinearLayout) findViewById(R.id.buttonCommandPannel);
        mProgressBar = (ProgressBar) findViewById(R.id.download_progress);
        mCompleteLayout = (LinearLayout) findViewById(R.id.complete_lauout);
        mInputLayout = (LinearLayout) findViewById(R.id.input_layout);
        mUploadStateText = (TextView)findViewById(R.id.upload_state_text);

        mButtonCommandPannel.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.VISIBLE); 
        
        mDownloadableText = (TextView) findViewById(R.id.downloadable_text);
        mUploadCountView = (TextView) findViewById(R.id.upload_count_view);
        // A pack of more than one sticker shows the framed look with a count badge on frames 1 to
        // 3, for example "4" for four stickers. A single sticker hides the multi-sticker
        // completion view and the badges, and also hides the name input.
        if(importedStickerPack.getStickerList().size() > 1){
            findViewById(R.id.single_sticker_complete_view).setVisibility(View.GONE);
            
            findViewById(R.id.thumb_frame1).setBackgroundResource(R.drawable.sticker_img_frame);
            ((TextView)findViewById(R.id.count_badge1)).setText(Integer.toString(importedStickerPack.getStickerList().size()));
            findViewById(R.id.thumb_frame2).setBackgroundResource(R.drawable.sticker_img_frame);
            ((TextView)findViewById(R.id.count_badge2)).setText(Integer.toString(importedStickerPack.getStickerList().size()));
            findViewById(R.id.thumb_frame3).setBackgroundResource(R.drawable.sticker_img_frame);
            ((TextView)findViewById(R.id.count_badge3)).setText(Integer.toString(importedStickerPack.getStickerList().size()));
        }else{
            findViewById(R.id.multi_sticker_complete_view).setVisibility(View.GONE);
            
            findViewById(R.id.thumb_frame1).setBackgroundResource(R.drawable.sticker_img_frame2);
            findViewById(R.id.count_badge1).setVisibility(View.GONE);
            findViewById(R.id.thumb_frame2).setBackgroundResource(R.drawable.sticker_img_frame2);
            findViewById(R.id.count_badge2).setVisibility(View.GONE);
            mInputLayout.setVisibility(View.GONE);
        }

        
        // Register type "r" hides the present message area and shows the uploading text; any other
        // type keeps the message area and uses the present texts.
        if(mImportedStickerPackFileType.equals("r")){
            mDownloadableText.setText(R.string.check_downloadable_description);
            findViewById(R.id.present_layout).setVisibility(View.GONE); 
            mUploadStateText.setText(R.string.mysticker_uploading);
        }else{
            mDownloadableText.setText(R.string.check_present_downloadable_description);
            mUploadStateText.setText(R.string.send_present_mysticker);
        }
        
        // The OK button checks the name and then starts the upload or the present task.
        mUploadButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
        mUploadButton.setText(R.string.button_complete);
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The started task is kept in a field so the upload_cancel handler can cancel the
                // same instance. Type "r" uploads and registers, any other type uploads and
                // presents, and a blank name can stop the request with a message.
                String mysticker_name = mEditText.getText().toString().trim();

                // validation check
                if (importedStickerPack.getType()=="P" && ValidationUtils.isEmpty(mysticker_name)) {

                    showMessage(null, getResources().getString(R.string.check_sticker_name));
                } else if (mImportedStickerPackFileType.equals("r")) {
                    myStickerUploadTask = new MyStickerUploadTask();
                    myStickerUploadTask.execute();

                } else {
                    myStickerPresentTask = new MyStickerPresentTask();
                    myStickerPresentTask.execute();
                }
            }
        });

        // Cancel goes through onBackPressed, so it does nothing while an upload is running.
        mCancelButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);
        mCancelButton.setText(R.string.button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        
        // Cancel during transfer applies only below 100 percent, because progress reaches 100 only
        // after the last file is uploaded. The task chosen follows the same file-type rule as the
        // OK button. cancel(true) leads to onCancelled, which flags the checker and resets the
        // screen.
        findViewById(R.id.upload_cancel).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                if(mProgressBar.getProgress() != 100){
                    if(mImportedStickerPackFileType.equals("r")){
                        myStickerUploadTask.cancel(true);
                    }else{
                        myStickerPresentTask.cancel(true);
                    }                    
                }
            }
        });

        // Moves the main activity with moveTab(2) and then closes this screen; by then the status
        // is COMPLETED, so onBackPressed is not blocked.
        findViewById(R.id.chat).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AirApplication.getInstance().getMainActivity().moveTab(2);
                onBackPressed();
            }
        });
        
        findViewById(R.id.goto_mysticker).setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                AirMyStickerManager.getInstance().gotoMyStickerApp(MyStickerRegistActivity.this);
            }
        });
        // Pre-filled with the parsed pack name, which is empty for a zip without info.json.
        mEditText = (ClearableEditText)findViewById(R.id.editText);
        //default value
        mEditText.setText(importedStickerPack.getPackName());

        mPresentText = (ClearableEditText)findViewById(R.id.present_text);
        // The present message is limited by a UTF-8 byte-length filter of 800.
        mPresentText.setFilters(new InputFilter[] { new Utf8ByteLengthFilter(800) });
        
        // Checked by default; each upload reads it per sticker and stores 1 or 0 as the
        // downloadable flag.
        mCheckBox = (CheckBox) findViewById(R.id.checkBox);
        mCheckBox.setChecked(true);
    }

    /**
     * Builds the download-route screen from the pack that DownloadMyStickerPrepareTask loaded. It
     * does not set mIsInitailized, so populate leaves this screen alone.
     */
    private void initializePresent(){
        // The thumbnail is the sticker whose image equals the pack image. If its drawable is not
        // cached yet, a single-sticker download is started, and onDownloadComplete sets the
        // thumbnail when it finishes.
        AirMySticker sticker = null;
        for (AirMySticker item : importedStickerPack.getStickerList()) {
            if(item.getImage().equals(importedStickerPack.getImage())){
                sticker = item;
               break; 
            }
        }
        mThumbnailView = (ImageView)findViewById(R.id.thumb_image1);
        if(sticker != null){
            Drawable drawable = sticker.getDrawable(mContext);
            if(drawable == null){
                AirStickerDownloadManager.getInstance().downloadSingleSticker(sticker);
            }else{
                mThumbnailView.setBackgroundDrawable(drawable);
            }
        }
        
        
        mInfoLayout = (LinearLayout) findViewById(R.id.info_layout);
        mButtonLayout = (LinearLayout) findViewById(R.id.buttonCommandPannel);

        // Shows the content that onCreate hid and sets the normal background, because populate
        // does not run on this route.
        mButtonCommandPannel.setVisibility(View.VISIBLE);
        mScrollView.setVisibility(View.VISIBLE);
        mScrollView.setBackgroundColor(getResources().getColor(R.color.my_sticker_regist_bg));

        // A multi-sticker pack gets the framed thumbnail with the sticker count, while a single
        // sticker gets the plain frame with no badge.
        if(importedStickerPack.getStickerList().size() > 1){
            findViewById(R.id.thumb_frame1).setBackgroundResource(R.drawable.sticker_img_frame);
            ((TextView)findViewById(R.id.count_badge1)).setText(Integer.toString(importedStickerPack.getStickerList().size()));
        }else{
            findViewById(R.id.thumb_frame1).setBackgroundResource(R.drawable.sticker_img_frame2);
            findViewById(R.id.count_badge1).setVisibility(View.GONE);
        }
        
        if(mImportedStickerPackFileType.equals("r")){
            findViewById(R.id.present_layout).setVisibility(View.GONE);
        }
        
        mUploadButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
        mUploadButton.setText(R.string.button_complete);
        mUploadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap creates and runs a new send task; this route has no upload or status
                // change.
                DownloadMyStickerPresentTask myStickerPresentTask = new DownloadMyStickerPresentTask();
                myStickerPresentTask.execute();
            }
        });

        mCancelButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);
        mCancelButton.setText(R.string.button_cancel);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // The same 800-byte UTF-8 limit as on the import screen.
        mPresentText = (ClearableEditText)findViewById(R.id.present_text);
        mPresentText.setFilters(new InputFilter[] { new Utf8ByteLengthFilter(800) });

        
    }
    

    /**
     * Any result closes the activity; the only activity started for a result here is the error
     * popup that MyStickerPrepareTask opens when parsing fails.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        finish();
    }
    

    /**
     * Back is ignored during an upload, so the user must use the upload_cancel button to stop it.
     */
    @Override
    public void onBackPressed() {
        if(getStatus() != MYSTICKER_UPLOAD_STATUS_UPLOADING)
            super.onBackPressed();
    }

    public int getStatus() {
        return mStatus;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    /**
     * Hides the keyboard using the name field's window token; nothing is done while that field has
     * not been looked up yet.
     */
    private void hideSoftInput() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mEditText != null) {
            inputMethodManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
        }
    }

    /**
     * Uploads every sticker file, registers the result with the server and writes it to the local
     * database. doInBackground returns 0 on success, -1 on upload or network failure, and 6 on any
     * other failure, including a database write that failed.
     */
    public class MyStickerUploadTask extends AsyncTask<Void, Integer, Integer> {
        private int mProgressCount;
        private int mUploadStickerCnt;
        private int mtotalStickerCnt;

        /**
         * Passed to each file upload so that cancelling can stop a transfer; onPostExecute also
         * checks it to skip the result after a cancel.
         */
        private TransmitCancelChecker uploadCancelChecker = new TransmitCancelChecker();
        
        /**
         * Runs on the UI thread and shows the percentage together with the "(uploaded/total)"
         * count that the background loop keeps.
         */
        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            mProgressBar.setProgress(values[0]); 
            mUploadCountView.setText("(" + mUploadStickerCnt +"/"+ mtotalStickerCnt + ")");
       }

        /**
         * Runs on the UI thread before the background work. It copies the edited name into the
         * pack, switches to UPLOADING, and resets the counter, for example "(0/5)".
         */
        @Override
        protected void onPreExecute() {
            mProgressCount = 0;
            mProgressBar.setProgress(0);
            
            importedStickerPack.setPackName(mEditText.getText().toString().trim());
            
            setStatus(MYSTICKER_UPLOAD_STATUS_UPLOADING);
            mtotalStickerCnt = importedStickerPack.getStickerList().size();
            mUploadStickerCnt = 0;
            mUploadCountView.setText("(" + mUploadStickerCnt +"/"+ mtotalStickerCnt + ")");
            populate();
        }

        /**
         * Marks the checker cancelled so any transfer in flight can stop, then returns the screen
         * to the input form.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            uploadCancelChecker.setCancelled(true);
            setStatus(MYSTICKER_UPLOAD_STATUS_NONE);
            populate();
        }

        /**
         * Percentage after each finished file, using integer division: with 3 stickers it
         * publishes 33, 66 and then 100.
         */
        private void progressUpdate() {
            mProgressCount++;
            publishProgress(mProgressCount * 100 / importedStickerPack.getStickerList().size());
        }

        /**
         * Uploads each sticker from the unzip folder and replaces its image with the returned key,
         * so later steps use server keys. An exception stops the loop and propagates.
         */
        private void uploadStickerImages(ArrayList<AirMySticker> stickerList) throws Exception{
            AirPreferenceManager prefManager = AirPreferenceManager.getInstance();
            for (AirMySticker sticker : stickerList) {
                String poto_key = MediaDao.uploadToMypeopleFarm(prefManager.getCookie(), sticker.getImportedFileName(), "Y",  "application/octet-stream", C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + sticker.getImportedFileName(), null, uploadCancelChecker);
                sticker.setImage(poto_key);
                sticker.setDownloadable(mCheckBox.isChecked() ? 1:0);

                mUploadStickerCnt++;

                progressUpdate();
            }
        }

        /**
         * The upload always runs first, because the registration steps read the keys it sets.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Any failure while uploading files is reported as a network error (-1).
                try {
                    uploadStickerImages(importedStickerPack.getStickerList());
                } catch (Exception e) {
                    return -1;
                }
                ArrayList<AirMySticker> stickers = importedStickerPack.getStickerList();
                int packageOrder = 0;
                // The first branch registers the whole pack under its name. The other branch adds
                // only the first sticker to a custom pack.
                if(importedStickerPack.getType()=="P"){
                    // The pack icon is the uploaded key of the representative sticker, whose index
                    // was limited to the list range during parsing.
                    String packageIconKey = importedStickerPack.getStickerList().get(importedStickerPack.getRepStickerIndex()).getImage();
                    // The server returns the new pack id. The sticker files are moved out of the
                    // unzip folder, and each sticker gets the pack name, the pack id and an order
                    // of 0, 1, 2 and so on, in list order.
                    mPackId = AirMyStickerManager.registStickerPackInfo(importedStickerPack.getPackName(), packageIconKey, stickers);
                    AirMyStickerPack newPack = importedStickerPack;
                    newPack.setPackId(mPackId);
                    newPack.setImage(packageIconKey);
                    AirMyStickerManager.moveMyStickerFileToFolder(stickers);

                    for (AirMySticker s : stickers) {
                        s.setContent(newPack.getPackName());
                        s.setPack(newPack.getPackId());
                        s.setOrder(packageOrder++);
                    }
                    // A failed local insert becomes an exception and falls through to result 6.
                    boolean success = AirMyStickerManager.insertMyStickerPack(newPack); 
                    if (!success) {
                        throw new Exception("db error occured");
                    }
                }else{
                    // The sticker joins the last custom pack when one with a non-empty id exists;
                    // otherwise mPackId keeps its current value, which is empty on a first upload.
                    AirMySticker sticker = stickers.get(0);
                    AirMyStickerPack lastStickerPack = AirMyStickerManager.getLastCustomPack();
                    if(lastStickerPack!=null && !ValidationUtils.isEmpty(lastStickerPack.getPackId())){
                        mPackId = lastStickerPack.getPackId();
                    }
                    // The id sent is replaced by the "packageid" from the server's JSON reply, and
                    // the optional "packagename" (null if absent) names a pack that has to be
                    // created locally.
                    String result = AirMyStickerManager.registCustomStickerPack(mPackId, sticker);
                    mPackId =  JsonUtil.getString(result ,"packageid");
                    String packagename = JsonUtil.optString(result, "packagename", null);
                    
                    AirMyStickerManager.moveMyStickerFileToFolder(stickers);
                    AirMyStickerDao myStickerdao = AirMyStickerDao.getInstance();
                    // A known pack has its count raised by one; an unknown pack is created as type
                    // "C" with a count of 1. Either way, its image becomes the newly uploaded
                    // sticker.
                    AirMyStickerPack customPack = myStickerdao.selectMyStickerPackByPackId(mPackId);
                    if(customPack != null){
                        customPack.setCount(customPack.getCount()+1);
                    }else{
                        customPack = new AirMyStickerPack();
                        customPack.setPackId(mPackId);
                        customPack.setType("C");
                        customPack.setCount(1);
                        customPack.setPackName(packagename);
                    }
                    customPack.setImage(sticker.getImage());
                    sticker.setPack(mPackId);
                    // The pack row and the sticker row are written in one transaction. The sticker
                    // is written only if the pack write succeeded, and endTransaction runs in both
                    // cases before the failure check.
                    SQLiteDatabase db = myStickerdao.beginTransaction();
                    boolean isSuccess = myStickerdao.insertOrReplace(customPack);
                    if(isSuccess){
                        isSuccess = myStickerdao.insertOrReplace(sticker);
                    }
                    myStickerdao.endTransaction(db);
                    if (!isSuccess) {
                        throw new Exception("db error occured");
                    }
                }
                return 0;
            } catch (AirHttpException e) {
                return -1;
            } catch (Exception e) {
            }

            return 6;
        }

        /**
         * Results are ignored once the activity is finishing or after a cancel, where onCancelled
         * has already reset the screen.
         */
        @Override
        protected void onPostExecute(Integer result) {
            
            if (isFinishing())
                return;
            
            if (uploadCancelChecker.getCancelled()) {
                return;
            } 
            // On success the pack id is saved as the last uploaded pack and the attach type is set
            // to 1. Both failure cases go back to the input form, showing a network or a database
            // message.
            if (result == 0) {
                setStatus(MYSTICKER_UPLOAD_STATUS_COMPLETED);
                populate();
                AirPreferenceManager prefManager = AirPreferenceManager.getInstance();
                prefManager.setLastUploadedMyStickerPack(mPackId);
                prefManager.setLastAttachType(1);
                
            } else {
                if (result == -1) {                    
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                    setStatus(MYSTICKER_UPLOAD_STATUS_NONE);
                    populate();
                    ActionStatManager.getInstance().increaseActionCnt(30005);
                }else{
                    showMessage(R.string.app_name, R.string.db_error);
                    setStatus(MYSTICKER_UPLOAD_STATUS_NONE);
                    populate();
                    ActionStatManager.getInstance().increaseActionCnt(30005);
                }
                
            }
        }
    }

    /**
     * Uploads the sticker files like the upload task and then sends them to a chat group.
     * doInBackground returns 0 on success, 11 when the server handled the error, -1 on a network
     * failure and 6 otherwise.
     */
    public class MyStickerPresentTask extends AsyncTask<Void, Integer, Integer> {
        private int mProgressCount;
        private int mUploadStickerCnt;
        private int mtotalStickerCnt;
        
        private String mPresentMsg;
        private String mGid;
        private TransmitCancelChecker uploadCancelChecker = new TransmitCancelChecker();
        /**
         * Shows progress on the UI thread in the same way as the upload task.
         */
        @Override
        protected void onProgressUpdate(Integer... values){
            super.onProgressUpdate(values);
            mProgressBar.setProgress(values[0]);
            mUploadCountView.setText("(" + mUploadStickerCnt +"/"+ mtotalStickerCnt + ")");
       }
        
        /**
         * Reads the name and the message on the UI thread; an empty message is replaced by the
         * default guide text.
         */
        @Override
        protected void onPreExecute() {
            mProgressCount = 0;
            mProgressBar.setProgress(0);
            
            importedStickerPack.setPackName(mEditText.getText().toString().trim());
            
            mPresentMsg = mPresentText.getText().toString().trim();
            if (ValidationUtils.isEmpty(mPresentMsg)) {
                mPresentMsg = getString(R.string.present_mysticker_guide_text);
            }
            
            setStatus(MYSTICKER_UPLOAD_STATUS_UPLOADING);
            mtotalStickerCnt = importedStickerPack.getStickerList().size();
            mUploadStickerCnt =0;
            mUploadCountView.setText("(" + mUploadStickerCnt +"/"+ mtotalStickerCnt + ")");
            populate();
        }

        /**
         * Flags the checker so the transfer can stop, and returns to the input form.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            uploadCancelChecker.setCancelled(true);
            setStatus(MYSTICKER_UPLOAD_STATUS_NONE);
            populate();
        }

        /**
         * The same integer percentage as in the upload task, reaching 100 after the last file.
         */
        private void progressUpdate() {
            mProgressCount++;
            publishProgress(mProgressCount * 100 / importedStickerPack.getStickerList().size());
        }

        
        /**
         * Replaces each sticker's image with its uploaded key, which presentMysticker later sends.
         */
        private void uploadStickerImages(ArrayList<AirMySticker> stickerList) throws Exception{
            AirPreferenceManager prefManager = AirPreferenceManager.getInstance();
            for (AirMySticker sticker : stickerList) {
                String poto_key = MediaDao.uploadToMypeopleFarm(prefManager.getCookie(), sticker.getImportedFileName(), "Y",  "application/octet-stream", C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + sticker.getImportedFileName(), null, uploadCancelChecker);
                sticker.setImage(poto_key);
                sticker.setDownloadable(mCheckBox.isChecked() ? 1:0);
 
                mUploadStickerCnt++;
                progressUpdate();
            }
        }

        /**
         * The group id is resolved from the server only when the "IS_GPKKEY" extra is true;
         * otherwise the key itself is used as the group id.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                try {
                    uploadStickerImages(importedStickerPack.getStickerList());
                } catch (Exception e) {
                    return -1;
                }

                if (getIntent().getBooleanExtra("IS_GPKKEY", false)) {
                    mGid = MessageDao.getGroupId(AirPreferenceManager.getInstance().getCookie(), mBuiltGpkKey);
                } else {
                    mGid = mBuiltGpkKey;
                }
                // The representative sticker's uploaded key becomes the pack icon sent with the
                // present.
                String packageIconKey = importedStickerPack.getStickerList().get(importedStickerPack.getRepStickerIndex()).getImage();
                AirMyStickerManager.presentMysticker(importedStickerPack.getPackName(), packageIconKey, mGid, mPresentMsg, importedStickerPack.getStickerList());

                return 0;
            } catch (AirHttpException e) {
                // A server-handled error returns 11, which onPostExecute resolves with no message
                // of its own; other HTTP errors return -1.
                return e.isServerHandledWasErrorCode() ? 11 : -1;
            } catch (Exception e) {
            }

            return 6;
        }

        /**
         * On success a broadcast send switches the main tab, and otherwise TalkActivity opens for
         * the group; the activity finishes in both cases. Result 11 silently returns to the form,
         * and any other result shows a network error.
         */
        @Override
        protected void onPostExecute(Integer result) {
            if (isFinishing())
                return;

            if (uploadCancelChecker.getCancelled()) {
                return;
            } 
            if (result == 0) {
                
                if (getIntent().getBooleanExtra("IS_BROADCAST", false)) {
                    AirApplication.getInstance().getMainActivity().moveTab(2);
                } else {
                    TalkActivity.invokeActivity(MyStickerRegistActivity.this, mGid, mBuiltGpkKey);
                }
                finish();
                
                
            } else if (result == 11) {
                setStatus(MYSTICKER_UPLOAD_STATUS_NONE);
                populate();
            } else {
                showMessage(R.string.error_title_network, R.string.error_message_network);
                setStatus(MYSTICKER_UPLOAD_STATUS_NONE);
                populate();
            }
        }
    }
    
    /**
     * Unzips the chosen file and parses it into a sticker pack. A null result opens an error
     * popup, and onActivityResult then closes the activity.
     */
    public class MyStickerPrepareTask extends AsyncTask<Void, Void, AirMyStickerPack> {

        /**
         * Clears the temporary unzip folder on the UI thread before unzipping, so files from an
         * earlier import cannot mix into this pack.
         */
        @Override
        protected void onPreExecute() {
            beginBusy(R.string.message_popup_loading);
            
            AirMyStickerManager.removeTempUnzipFile();
        }

        /**
         * An unzip failure returns null, which leads to the error popup in onPostExecute.
         */
        @Override
        protected AirMyStickerPack doInBackground(Void... params) {
            AirMyStickerPack mysticker = null;
            mType = mImportedStickerPackFileType;
            try {
                AirMyStickerManager.unzipMysticker(mImportedStickerPackFilePath);
            } catch (Exception e) {
                return mysticker;
            }

            mysticker = parseImportedMyStickerJsonFile();
            return mysticker;
        }

        /**
         * On success the pack is stored and mIsInitailized is set before initialize and populate
         * run, because populate checks that flag.
         */
        @Override
        protected void onPostExecute(AirMyStickerPack result) {
            if (isFinishing())
                return;
            endBusy();
            if (result != null) {
                importedStickerPack = result;
                mIsInitailized = true;
                initialize();
                populate();
            } else {
                Intent intent = new Intent(mContext, MessagePopup.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("message_popup_title", mContext.getResources().getString(R.string.error_title_file_could_not_create));
                intent.putExtra("message_popup_message", mContext.getResources().getString(R.string.fault_data));
                startActivityForResult(intent, 0);
                ActionStatManager.getInstance().increaseActionCnt(30005);
            }
        }


        /**
         * Builds the pack from info.json when that file exists, and otherwise from the images
         * found by makeStickerPackFromCustomZip. Any JSONException rejects the whole pack. Each
         * sticker with a frame count above 1 gets type 1 and a "_UMZZAL" first-frame file; the
         * others get type 2. A pack with more than one sticker gets type "P", otherwise "C".
         */
        public AirMyStickerPack parseImportedMyStickerJsonFile() {
            AirMyStickerPack mystickerPack = new AirMyStickerPack();

            String json = FileUtils.readFile(C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + "info.json");
            if(json==null){
                mystickerPack = makeStickerPackFromCustomZip();
            } else {

                try {
                    // The generator object is optional and only supplies the scheme. The
                    // representative index defaults to 0 when it is missing.
                    JSONObject generator = JsonUtil.optJSONObject(json, JSON_KEY.GENERATOR);
                    if (generator != null) {
                        String scheme = JsonUtil.getString(generator, JSON_KEY.SCHEME);
                        mystickerPack.setScheme(scheme);
                    }

                    JSONObject data = JsonUtil.getJSONObject(json, JSON_KEY.DATA);
                    if (data != null) {
                        String packName = JsonUtil.getString(data, JSON_KEY.PACK_NAME);
                        int repStickerIndex = JsonUtil.optInt(data, JSON_KEY.REP_STICKER_INDEX, 0);

                        mystickerPack.setPackName(packName);
                        mystickerPack.setRepStickerIndex(repStickerIndex);

                        JSONArray stickers = JsonUtil.getJSONArray(data, JSON_KEY.STICKERS);
                        if (stickers != null) {
                            for (int i = 0; i < stickers.length(); i++) {
                                JSONObject sticker = stickers.optJSONObject(i);
                                if (sticker != null) {
                                    AirMySticker mysticker = new AirMySticker();
                                    String stickerName = JsonUtil.getString(sticker, JSON_KEY.NAME);
                                    // Each name must resolve inside the unzip folder; a single
                                    // name that points outside rejects the whole pack.
                                    if (!isInsideUnzipFolder(stickerName)) {
                                        return null;
                                    }
                                    int frameCount = JsonUtil.getInt(sticker, JSON_KEY.FRAME_COUNT);

                                    // The first frame of a multi-frame sticker is written next to
                                    // it as "_UMZZAL"; a missing source file rejects the pack.
                                    if (frameCount > 1) {
                                        try {
                                            String umzzalfile = C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + stickerName;
                                            String outFile = C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + stickerName+"_UMZZAL";

                                            AirMyStickerManager.getFirstImageFromUmzzal(umzzalfile, outFile, frameCount);
                                        } catch (FileNotFoundException e) {
                                            return null;
                                        }
                                    }
                                    mysticker.setImportedFileName(stickerName);
                                    mysticker.setCount(frameCount);
                                    if (frameCount > 1) {
                                        mysticker.setType(1);
                                    } else {
                                        mysticker.setType(2);
                                    }

                                    mystickerPack.addMySticker(mysticker);

                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    return null;
                }
                mystickerPack.setType(mystickerPack.getStickerList().size()>1?"P":"C");
                // An out-of-range representative index is reset to 0. For example, index 5 with 3
                // stickers, or index -1, both become 0.
                if (mystickerPack.getRepStickerIndex() < 0 || mystickerPack.getRepStickerIndex() >= mystickerPack.getStickerList().size()) {
                    mystickerPack.setRepStickerIndex(0);
                }
            }
            return mystickerPack;
        }
  
        /**
         * Compares canonical paths so that segments like ".." are resolved before the check; for
         * example, "../x.png" resolves outside the folder and returns false. Adding the separator
         * also rejects a sibling folder whose name merely starts with the base name, and the
         * folder itself. An IOException counts as outside.
         */
        private boolean isInsideUnzipFolder(String name) {
            try {
                String base = new File(C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH).getCanonicalPath();
                String target = new File(C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + name).getCanonicalPath();
                return target.startsWith(base + File.separator);
            } catch (IOException e) {
                return false;
            }
        }

        /**
         * Collects image files from the folder tree, recursing into subfolders. It skips names
         * starting with a dot, empty files, and files whose extension does not map to an image
         * MIME type. It returns null when the path is not a directory, and any failure on one file
         * just skips that file.
         */
        private ArrayList<File> getImageFileList(File dir){
            ArrayList<File> fileList = null;
            if(dir.isDirectory()){
                File file[] = dir.listFiles();
                fileList = new ArrayList<File>();

                for (File f : file) {
                    if (f.getName().startsWith(".")) {
                        continue;
                    }
                    if (f.isDirectory()) {
                        ArrayList<File> filelist = getImageFileList(f);
                        if(filelist != null)
                            fileList.addAll(filelist);
                    } else {
                            //except 0 size file
                            if(f.length() > 0){
                                try{
                                    Uri uri = Uri.fromFile(f);
                                    String ext = MimeTypeMap.getFileExtensionFromUrl(uri.toString());
                                    if(!ValidationUtils.isEmpty(ext)){
                                        ext = ext.toLowerCase();
                                        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                                        if(type != null && type.startsWith("image")){
                                            fileList.add(f);
                                        }
                                    }
                                } catch (Exception e) {
                                } catch (Error e) {
                                }
                            }
                    }
                }
            }
            return fileList;
        }

        /**
         * Turns the loose images from the zip into a pack with an empty name and representative
         * index 0. Any exception or Error on one file skips that file, and the method returns null
         * when no sticker remains.
         */
        private AirMyStickerPack makeStickerPackFromCustomZip() {
            File dir = new File(C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH);
            ArrayList<File> fileList = getImageFileList(dir);

            if(fileList.size() > 0){
                AirMyStickerPack mystickerPack = new AirMyStickerPack();
    
                String packName = "";
                int repStickerIndex = 0;
    
                mystickerPack.setPackName(packName);
                mystickerPack.setRepStickerIndex(repStickerIndex);
    
                for (File file : fileList) {
                    try{
                        String filePath = file.getAbsolutePath();
                        String fileName = file.getName();
        
                        // A file that cannot be decoded throws on the size checks below and is
                        // skipped by the catch.
                        Bitmap bitmap = BitmapFactory.decodeFile(filePath);
    
                        if(bitmap.getWidth() == -1 || bitmap.getHeight() == -1 || bitmap.getWidth() == 0 || bitmap.getHeight() == 0){
                            continue;
                        }
    
                        BitmapDrawable drawable = new BitmapDrawable(mContext.getResources(), bitmap);
    
                        if (drawable == null) {
                            continue;
                        }
    
                        // An image whose width is an exact multiple of its height is treated as a
                        // frame strip. For example, 480x120 gives 4 frames, 100x100 gives 1, and
                        // 150x100 gives 1 because 150 is not a multiple of 100.
                        int frameCount = 1;
                        if(bitmap.getWidth() % bitmap.getHeight() == 0){
                            // umzzal
                            frameCount = bitmap.getWidth() / bitmap.getHeight();
                        }
    
                        // A frame wider or taller than 1200 is dropped, while one above 240 is
                        // resized with 240 passed and written back over the source file.
                        if (((bitmap.getWidth()/frameCount > 1200) || (bitmap.getHeight() > 1200))) {
                            continue;
                        }
        
                        if (((bitmap.getWidth()/frameCount > 240) || (bitmap.getHeight() > 240))) {
                            Bitmap b = PhotoUtils.resizePhotoWithSameRatio(mContext, filePath, 240);
        
                            // JPEG files stay JPEG. Anything else is written as PNG, and ".png" is
                            // appended to the name if it is missing, so the copy below gets a new
                            // file name.
                            if(fileName.toLowerCase().endsWith(".jpg") || fileName.toLowerCase().endsWith(".jpeg")){
                                FileOutputStream jpegOut = new FileOutputStream(filePath);
                                try {
                                    b.compress(Bitmap.CompressFormat.JPEG, 100, jpegOut);
                                } finally {
                                    jpegOut.close();
                                }
                            } else {
                                if(!fileName.toLowerCase().endsWith(".png")){
                                    fileName += ".png";
                                }
                                FileOutputStream pngOut = new FileOutputStream(filePath);
                                try {
                                    b.compress(Bitmap.CompressFormat.PNG, 100, pngOut);
                                } finally {
                                    pngOut.close();
                                }
                            }
                        }
        
                        // Files from subfolders, and renamed files, are copied into the unzip
                        // folder root, where uploads and thumbnails look for them by name.
                        String targetFile = C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + fileName;
                        if(!ValidationUtils.isSame(targetFile, filePath)){
                            FileUtils.fileCopy(filePath, targetFile);
                        }
        
                        AirMySticker mysticker = new AirMySticker();
                        if(frameCount > 1){
                            String umzzalfile = C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + fileName;
                            String outFile = C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + fileName+"_UMZZAL";
                            AirMyStickerManager.getFirstImageFromUmzzal(umzzalfile, outFile, frameCount);
                        }
                        
                        mysticker.setImportedFileName(fileName);
                        mysticker.setCount(frameCount);
                        if (frameCount > 1) {
                            mysticker.setType(1);
                        } else {
                            mysticker.setType(2);
                        }
        
                        mystickerPack.addMySticker(mysticker);
                        
                        // The loop stops once the list grows beyond 30, so a pack holds at most 31
                        // stickers.
                        if(mystickerPack.getStickerList().size() > 30){
                            break;
                        }
    
                    } catch (Exception e) {
                        continue;
                    } catch (Error e){
                        continue;
                    }
                }
    
                if(mystickerPack.getStickerList().size() == 0){
                    return null;
                }

                mystickerPack.setType(mystickerPack.getStickerList().size()>1?"P":"C");
                return mystickerPack;
            }

            return null;
        }
    } 
        

    /**
     * Loads the pack for the download route. Here -1 means success and 0 means failure: a "P" pack
     * that came back null, or an HTTP error.
     */
    public class DownloadMyStickerPrepareTask extends AsyncTask<Void, Void, Integer> {

        @Override
        protected void onPreExecute() {
            beginBusy(R.string.message_popup_loading);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                // Type "P" fetches the pack from the server. Any other type builds a one-sticker
                // "C" pack whose pack image and sticker image are both the package id, so
                // initializePresent finds that sticker as the thumbnail.
                if(mDownloadPackageType.equals("P")){
                    importedStickerPack = AirMyStickerManager.getMystickerDownloadPack(mDownloadPackageId);
                    if(importedStickerPack == null){
                        return 0;
                    }
                    
                }else{
                    importedStickerPack = new AirMyStickerPack();
                    importedStickerPack.setCount(1);
                    importedStickerPack.setType("C");
                    importedStickerPack.setImage(mDownloadPackageId);

                    AirMySticker stickerItem = new AirMySticker();
                    stickerItem.setCount(mDownloadPackageImageFrameCount);
                    stickerItem.setImage(mDownloadPackageId);
                    stickerItem.setNeedDBInsert(false);
                    // Type 2 for a frame count of at most 1 and type 1 above that; a missing
                    // "FRAME_COUNT" extra gives 1 and so type 2. The sticker is flagged as not
                    // needing a database insert.
                    stickerItem.setType(stickerItem.getCount()<=1? 2: 1);
                    importedStickerPack.setImage(mDownloadPackageId);
                    importedStickerPack.addMySticker(stickerItem);
                }
                return -1;
            } catch (AirHttpException e) {

            }
            return 0;
        }

        /**
         * On failure only a message is shown, and the content hidden in onCreate stays hidden.
         */
        @Override
        protected void onPostExecute(Integer result) {
            endBusy();
            if (result == -1) {
                    initializePresent();
            }else{
                showMessage(R.string.error_title_network, R.string.error_message_network);
            }
        }
    }


    /**
     * Sends a downloaded pack to a chat group by its id and type. doInBackground returns 0 on
     * success, 11 for a server-handled error and 6 for other HTTP errors.
     */
    public class DownloadMyStickerPresentTask extends AsyncTask<Void, Void, Integer> {

        private String mPresentMsg;
        private String mGid;
        /**
         * Runs on the UI thread; an empty message is replaced by the default guide text.
         */
        @Override
        protected void onPreExecute() {
            beginBusy(R.string.message_popup_loading);
            mPresentMsg = mPresentText.getText().toString().trim();
            if (ValidationUtils.isEmpty(mPresentMsg)) {
                mPresentMsg = getString(R.string.present_mysticker_guide_text);
            }
        }

        /**
         * Resolves the group id the same way as MyStickerPresentTask, then asks the server to send
         * the pack.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                if (getIntent().getBooleanExtra("IS_GPKKEY", false)) {
                    mGid = MessageDao.getGroupId(AirPreferenceManager.getInstance().getCookie(), mBuiltGpkKey);
                } else {
                    mGid = mBuiltGpkKey;
                }
                AirMyStickerManager.downloadMystickeSendFriend(mDownloadPackageId, mDownloadPackageType, mGid, mPresentMsg);
                return 0;
            } catch (AirHttpException e) {
                if (e.isServerHandledWasErrorCode()) {
                    return 11;
                } else {
                    return 6;
                }
            }
        }

        /**
         * On success both branches switch the main tab with moveTab(2) and bring MainActivity to
         * the front with CLEAR_TOP; a broadcast send omits the "gid" extra. Result 11 shows no
         * message here, and any other failure shows the network error.
         */
        @Override
        protected void onPostExecute(Integer result) {
            endBusy();
            if (result == 0) {
                if (getIntent().getBooleanExtra("IS_BROADCAST", false)) {
                    AirApplication.getInstance().getMainActivity().moveTab(2);
                    Intent mainIntent = new Intent(AirApplication.getInstance().getApplicationContext(), MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(mainIntent);
                } else {
                    AirApplication.getInstance().getMainActivity().moveTab(2);
                    Intent mainIntent = new Intent(AirApplication.getInstance().getApplicationContext(), MainActivity.class);
                    mainIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mainIntent.putExtra("gid", mGid);
                    MyStickerRegistActivity.this.startActivity(mainIntent);
                }
                finish();
            } else if (result != 11) {
                showMessage(R.string.error_title_network, R.string.error_message_network);
            }
        }
    }

    /**
     * Ignores isSingleDownload and redraws the download-route thumbnail on the UI thread through
     * mUpdateHandler.
     */
    @Override
    public void onDownloadComplete(boolean isSingleDownload) {
        if(!isFinishing()){
            mUpdateHandler.post(new Runnable() {
                @Override
                public void run() {
                    
                    // The present screen shows the sticker whose image is the pack image, so that
                    // sticker is refreshed.
                    if(mThumbnailView == null || importedStickerPack == null){
                        // The null checks cover the import route, where mThumbnailView is never
                        // assigned, and callbacks that arrive before the pack is loaded.
                        return;
                    }
                    // Looks up the sticker by the same rule as initializePresent and reads its
                    // drawable again now that the download has finished.
                    AirMySticker sticker = null;
                    for (AirMySticker item : importedStickerPack.getStickerList()) {
                        if(item.getImage().equals(importedStickerPack.getImage())){
                            sticker = item;
                            break;
                        }
                    }
                    if(sticker != null){
                        Drawable drawable = sticker.getDrawable(mContext);
                        if(mThumbnailView != null){
                            mThumbnailView.setBackgroundDrawable(drawable);
                        }
                    }
                    
                }
            });
        }
    }
    
    /**
     * Pack-level callbacks need no handling on this screen; only onDownloadComplete updates it.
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
