/*
 * Shows one chat room's photo and file history in two tabs, and opens, plays or downloads an
 * attachment when it is tapped. onCreate builds the tabs and starts HistoryItemsLoadTask, which
 * reads the room's messages for the GID extra off the main thread and passes them to
 * doPostInitialize, which fills the grid and list adapters and wires the listeners. A file tap
 * goes to performSelectPcFileAppLaunch: with a local copy it opens a CustomContextMenu whose
 * choice comes back through onActivityResult to performLaunchPcFileApp, and without one it starts
 * a size alert and then HistoryTalkRoomPcFileDownloadTask. The download tasks broadcast when they
 * finish, and the receiver registered between onStart and onStop writes the new local path into
 * the matching file message and refreshes the list.
 */
package net.daum.android.air.activity.history;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.history.categories.MediaDownloadTask;
import net.daum.android.air.activity.multimedia.AudioPlayerDialog;
import net.daum.android.air.activity.multimedia.VideoPlayerActivity;
import net.daum.android.air.activity.multimedia.imagegallery.BaseImageGallery;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryActivity;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryIndividualPanel;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;
import net.daum.android.air.activity.task.WasBigFileSizeAlertTask;
import net.daum.android.air.activity.task.WasFileViewerTask;
import net.daum.android.air.activity.task.WasPcFileDownloadTask;
import net.daum.android.air.activity.view.CustomFontTextView;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.repository.dao.AirMessageDao;

/**
 * 각 방에서 History ( 사진, 파일들 ) 탭을 구성하는 액티비티
 */
public final class HistoryTalkRoomActivity extends BaseActivity {

    private static final boolean TR_LOG = false;
    private static final String TAG = HistoryTalkRoomActivity.class.getSimpleName();
    /**
     * Kept as a field so the anonymous listeners and inner classes can reach the activity without
     * writing HistoryTalkRoomActivity.this each time.
     */
    private final HistoryTalkRoomActivity mContext = this;
    
    /**
     * The values are tab indexes: they match the order in which onCreate adds the tabs, and the
     * same numbers are stored in and read back from the preference that remembers the last open
     * tab.
     */
    public interface TAB_TYPE {
        int PHOTO_TAB = 0;
        int FILE_TAB = 1;
    }

    private static final String FILTER = "mypeople";

    private TabHost mTabHost;
    private TextView mLeftTabTitle;
    private TextView mRightTabTitle;
    private GestureDetector mGestureDetector;
    /**
     * The DAO is used only inside HistoryItemsLoadTask.doInBackground, so its queries run off the
     * main thread.
     */
    private AirMessageDao mMessageDao = AirMessageDao.getInstance();
    /**
     * Read from the "GID" intent extra. When it is null, HistoryItemsLoadTask returns false and
     * the activity finishes without building either tab.
     */
    private String mGid = null;

    private int mOrientation;

    private GridView mImageGrid;
    private View mImageEmpty;
    private TalkRoomImageGalleryAdapter mImageGalleryAdapter;
    /**
     * Incremented on the background thread in HistoryItemsLoadTask for each message added to the
     * photo list. The grid's click handler and getView compare positions against it.
     */
    private int mImageListCount = 0; // 표시할 사진 수
    /**
     * Pixel edge of one square grid cell. It is set in initialize before the grid gets its
     * adapter, and ViewWrapper reads it to size each cell's image, mark and name views.
     */
    private int mBoxSize = 0;
    
    private ListView mFileListView;
    private View mFileEmpty;
    private HistoryTalkRoomFileListAdapter mFileListAdapter;
    // 히스토리에서 볼 수 있는 모든 파일의 미디어 업,다운로드 상태들을 Broadcast 받기 위함
    private RefreshHistoryTalkRoomBroadcastReceiver mRefreshHistoryTalkRoomBroadcastReceiver;

    /**
     * The tabs are built and the saved tab selected before any data exists. The grid and list are
     * filled later, when the asynchronous load calls doPostInitialize.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.history_talkroom_main);
        setHeaderTitle(R.string.settings_menu_section_history, 1);
        
        mTabHost = (TabHost)findViewById(android.R.id.tabhost);
        mTabHost.setup();
        TabHost.TabSpec spec;
        // The tab tags "TAG_PHOTO" and "TAG_FILE" must match the strings checked in the tab-change
        // listener in initialize, or the chosen tab would no longer be saved.
        spec = mTabHost.newTabSpec("TAG_PHOTO");
        spec.setContent(R.id.historyImageTab);
        HistoryTalkRoomTab photoTab = new HistoryTalkRoomTab(this, TAB_TYPE.PHOTO_TAB);
        spec.setIndicator(photoTab);
        mTabHost.addTab(spec);
        spec = mTabHost.newTabSpec("TAG_FILE");
        spec.setContent(R.id.historyFileTab);
        HistoryTalkRoomTab fileTab = new HistoryTalkRoomTab(this, TAB_TYPE.FILE_TAB);
        spec.setIndicator(fileTab);
        mTabHost.addTab(spec);
        
        // Restores the tab that was open last time. The value is used directly as a tab index, so
        // it has to be 0 or 1, as written by the tab-change listener.
        int lastTab = AirPreferenceManager.getInstance().getHistoryTalkRoomTab();
        mTabHost.setCurrentTab(lastTab);
        
        mGid = getIntent().getStringExtra("GID");
        
        mImageGrid = (GridView) findViewById(R.id.historyImageGrid);
        mFileListView = (ListView) findViewById(R.id.historyFileList);
        mImageEmpty = (View) findViewById(R.id.historyImageEmpty);
        mFileEmpty = (View) findViewById(R.id.historyFileEmpty);
        
        // This must be the last step, because the load task's onPostExecute uses the grid, list
        // and empty views looked up just above.
        asyncInitialize(); // DB Loading Task
    }

    /**
     * Registering in onStart and unregistering in onStop means broadcasts are handled only while
     * the activity is visible. Each onStart creates a fresh receiver instance.
     */
    @Override
    public void onStart() {
        super.onStart();
        registerRefreshHistoryTalkRoomBroadcastReceiver();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        unregisterRefreshHistoryTalkRoomBroadcastReceiver();
    }
    
    /**
     * Invalidating the grid makes it rebuild its cells, so thumbnails fetched while another screen
     * was in front get drawn. The adapter is still null until the load task finishes.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if(mImageGalleryAdapter != null){ 
            mImageGalleryAdapter.notifyDataSetInvalidated();
        }
    }
    
    /**
     * Two flows return here: the file action menu started by performSelectPcFileAppLaunch, and the
     * large-file confirmation started by WasBigFileSizeAlertTask with request code 604.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch(requestCode) {
            // 파일 실행 메뉴에서 선택시 Callback
            case C.ActivityRequest.CUSTOM_CONTEXT_MENU :
                if (resultCode == Activity.RESULT_OK) {
                    // The chosen id is the item's index in the menu built by
                    // performSelectPcFileAppLaunch. The default of 0 therefore means the first
                    // entry.
                    int selectId = data.getIntExtra("context_menu_selected_id", 0);
                    AirMessage message = data.getParcelableExtra("message");
                    performLaunchPcFileApp(selectId, message); // 캐쉬 유무에 따라 다운로드, file오픈, 네이티브 app 선택 Action이 일어남
                }
                break;
            // 큰 파일 다운로드 확인창에서 선택시 Callback
            case 604:
                if (resultCode == Activity.RESULT_OK) { 
                    AirMessage message = data.getParcelableExtra("message");
                    HistoryTalkRoomPcFileDownloadTask.invokeDownloadTask(mContext, message);  
                }
                break;
        }
    }

    /**
     * The task is created on each call, because an AsyncTask instance can be executed only once.
     */
    private void asyncInitialize() {
        HistoryItemsLoadTask historyItemsLoadTask = new HistoryItemsLoadTask();
        historyItemsLoadTask.execute();
    }

    /**
     * Runs on the main thread from the load task's onPostExecute. An empty list hides its grid or
     * list and shows the matching empty view instead.
     */
    private void doPostInitialize(ArrayList<AirMessage> mediaMessages, ArrayList<AirMessage> fileMessages) {
        mImageGalleryAdapter = new TalkRoomImageGalleryAdapter(mediaMessages);
        mFileListAdapter = new HistoryTalkRoomFileListAdapter(this, fileMessages);
        mFileListView.setAdapter(mFileListAdapter);
        if (mediaMessages.size() == 0) {
            mImageGrid.setVisibility(View.GONE);
            mImageEmpty.setVisibility(View.VISIBLE);
        } else {
            mImageGrid.setVisibility(View.VISIBLE);
            mImageEmpty.setVisibility(View.GONE);
        }
        if (fileMessages.size() == 0) {
            mFileListView.setVisibility(View.GONE);
            mFileEmpty.setVisibility(View.VISIBLE);
        } else {
            mFileListView.setVisibility(View.VISIBLE);
            mFileEmpty.setVisibility(View.GONE);
        }
        // initialize must follow the adapter creation above, because it hands mImageGalleryAdapter
        // to the grid. wireUpControls then uses mFileListAdapter in the list's click handler.
        initialize();
        wireUpControls();
    }

    /**
     * Computes the grid cell size from the screen width. For example, if the 160 base converts to
     * 320 px on a 1080 px wide screen, there are 3 columns with 120 px left over. Since 120 >= 3,
     * each cell grows by 40 px to 360, and then loses 1 dp as a gap.
     */
    private void initialize() {
        AirDeviceManager.getInstance().checkScreenSize();
        Configuration config = getResources().getConfiguration();
        mOrientation = config.orientation;
        mBoxSize = UIHelper.computePixelSizeByDeviceDensity(this, 160);
        int maxColumnCount = AirDeviceManager.getInstance().getScreenWidth() / mBoxSize;
        int remain = AirDeviceManager.getInstance().getScreenWidth() % mBoxSize;
        // The leftover width is spread only when there is at least one pixel per column to give.
        // Otherwise the small leftover stays as margin.
        if (remain >= maxColumnCount) mBoxSize += remain / maxColumnCount;
        mBoxSize -= UIHelper.convertDipToPixel(this, 1.0F);
        mImageGrid.setColumnWidth(mBoxSize);
        mImageGrid.setAdapter(mImageGalleryAdapter);
        mImageGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Opens the multi-view gallery with the tapped message. getItem returns null for a
                // position outside the list.
                if (position <= mImageListCount) {
                    ImageGalleryActivity.invokeActivityMultiView(mContext, mImageGalleryAdapter.getItem(position));
                }
            }

        });
        
        // Saves the selected tab each time it changes, so the next onCreate reopens it.
        mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                if (tabId.equals("TAG_PHOTO")) {
                    AirPreferenceManager.getInstance().setHistoryTalkRoomTab(TAB_TYPE.PHOTO_TAB);
                } else if (tabId.equals("TAG_FILE")) {
                    AirPreferenceManager.getInstance().setHistoryTalkRoomTab(TAB_TYPE.FILE_TAB);
                }
                
            }
        });
    }

    private void wireUpControls() {
        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener() {

            private final Animation mFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_in);

            private final Animation mFadeOut = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.fade_out);

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                return false;
            }

        });
        // Each row of the file list goes through the same menu-or-download decision as any other
        // PC file.
        mFileListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                HistoryTalkRoomActivity.this.performSelectPcFileAppLaunch(mFileListAdapter.getItem(position));
            }
        });
    }

    /**
     * Dispatches by attachment type. Video and audio play at once when a local copy exists, and
     * otherwise download first. HistoryTalkRoomDownloadTask calls this again after a successful
     * download, passing -1 as position, which is not read here.
     */
    public final void performItemClickAction(BaseActivity activity, AirMessage message, int position) {
        switch (message.getAttachType()) {
            case AirMessage.ATTACH_TYPE_VIDEO :
                // Play Video
                if (message != null) {
                    if (message.isExistLocalFile()) {
                        VideoPlayerActivity.invokeActivityByViewMode(activity, message);
                    } else {
                        // check message is old ?
                        if (message.isServerMediaDeletedMessage()) {
                            activity.showMessage(R.string.error_title_agree, R.string.error_message_old_use_cloud_info);
                        } else {
                            // Download & then start play video, that is started automatically after video download
                            message.setAttachLocalUri(null);
                            HistoryTalkRoomDownloadTask.invokeDownloadTask(activity, message);
                        }
                    }
                }
                break;
            case AirMessage.ATTACH_TYPE_AUDIO :
                // Play AUDIO
                if (message != null) {
                    if (message.isExistLocalFile()) {
                        AudioPlayerDialog.invokeActivity(activity, message);
                    } else {
                        // check message is old ?
                        if (message.isServerMediaDeletedMessage()) {
                            activity.showMessage(R.string.error_title_agree, R.string.error_message_old_use_cloud_info);
                        } else {
                            message.setAttachLocalUri(null);
                            HistoryTalkRoomDownloadTask.invokeDownloadTask(activity, message);
                        }
                    }
                }
                break;
            case AirMessage.ATTACH_TYPE_PC :
                // PC 파일
                performSelectPcFileAppLaunch(message);
                break;
        }
    }

    /**
     * 진짜 파일의 dialog창을 띄우기전의 가상 리스트 팝업메뉴
     * 유무에 따라 다운받기가 실행됨 호출된 Actvity 는 onActivityResuult에서 받음
     * @param message
     */
    private final void performSelectPcFileAppLaunch(AirMessage message) {
        if (message.isExistLocalFile()) { // 로컬에서 파일이 존재
            ArrayList<String> itemsTitle = new ArrayList<String>();
            int fileCategory = message.getPcFileCategory();
            if (fileCategory == 0x02000000) {
                itemsTitle.add(getString(R.string.talk_dialog_action_select_office_viewer_inApp));
            } else if (fileCategory == 0x04000000) {
                itemsTitle.add(getString(R.string.talk_dialog_action_select_media_player_inApp));
            }
            itemsTitle.add(getString(R.string.talk_dialog_action_select_viewer_other));
            // Ids are the item indexes, so the id returned from the menu can be read as a position
            // in this list.
            int[] itemsIdInt = new int[itemsTitle.size()];
            String[] itemsTitleString = new String[itemsTitle.size()];
            for (int i = 0; i < itemsTitle.size(); i++) {
                itemsIdInt[i] = i;
                itemsTitleString[i] = itemsTitle.get(i);
            }

            // The extra line of text appears only for category 0x08000000 and for the categories
            // that get no in-app entry. Categories 0x02000000 and 0x04000000 show none.
            String detailInfo = null;
            if (fileCategory == 0x08000000) {
                detailInfo = getString(R.string.talk_dialog_action_select_media_file_additional_info);
            } else if (fileCategory != 0x02000000 && fileCategory != 0x04000000) {
                detailInfo = getString(R.string.talk_dialog_action_select_common_file_additional_info);
            }
            String popupTitle;
            // A non-empty file name is always used as the title. The generic titles apply only
            // when the name is empty, with one title for the two media categories and another for
            // the rest.
            if (!ValidationUtils.isEmpty(message.getFilename())) {
                popupTitle = message.getFilename();
            } else if (fileCategory == 0x04000000 || fileCategory == 0x08000000) {
                popupTitle = getString(R.string.talk_dialog_title_select_media_player);
            } else {
                popupTitle = getString(R.string.talk_dialog_title_select_office_viewer);
            }
            Intent intent = new Intent();
            intent.setClass(mContext, CustomContextMenu.class); 
            intent.putExtra("context_menu_position", 0);
            intent.putExtra("context_menu_title", popupTitle);
            intent.putExtra("context_menu_item_id", itemsIdInt);
            intent.putExtra("context_menu_item_title", itemsTitleString);
            // The message travels through the menu activity and comes back in the result intent.
            // onActivityResult reads it from there instead of keeping it in a field.
            intent.putExtra("message", message);
            if (detailInfo != null) {
                intent.putExtra("context_menu_additional_info", detailInfo);
            }
            mContext.setResult(Activity.RESULT_CANCELED, intent);
            // The choice returns to onActivityResult under CUSTOM_CONTEXT_MENU and then goes to
            // performLaunchPcFileApp.
            mContext.startActivityForResult(intent, C.ActivityRequest.CUSTOM_CONTEXT_MENU);
        } else { // 로컬파일이 없음
            if (message.isServerMediaDeletedMessage()) { // 이이상 오래된 메시지는 서버에서 지워졌음을 매시지로 표시
                mContext.showMessage(R.string.error_title_agree, R.string.error_message_old_use_cloud_info);
            } else { // 파일경로도  , 서버에서 파일이 삭제된 메시지도 아닌경우

                // The alert task receives request code 604 for the confirmation screen, whose OK
                // result onActivityResult handles. continueDownload starts the same download
                // directly, without going through onActivityResult.
                WasBigFileSizeAlertTask.invokeAlertTask(
                        mContext, 
                        message, 
                        604,
                        new WasBigFileSizeAlertTask.IWasBigFileAlertTaskCompleteListener() {
                            @Override
                            public void continueDownload(AirMessage message) {
                                HistoryTalkRoomPcFileDownloadTask.invokeDownloadTask(mContext, message);                            }
                        });
            }
        }
    }

    /**
     * 리스트아이템의 팝업메뉴 선택시 파일을 실행한다. 파일이 없으면 먼저 다운로드한다.
     * @param message
     */
    public void performLaunchPcFileApp(final int selectId, final AirMessage message) {
        if (!message.isExistLocalFile()) { // 로컬에서 파일이 존재하지 않음
            HistoryTalkRoomPcFileDownloadTask.invokeDownloadTask(mContext, message, new WasPcFileDownloadTask.IWasPcFileDownloadTaskCompleteListener() {
                @Override
                public void downloadComplete(AirMessage msg) {
                    performLaunchPcFileApp(selectId, msg); // 다운완료 이후 다시 호출
                }
            });
        } else { // 파일은 존재
            int fileCategory = message.getPcFileCategory();
            // For example, category 0x04000000 with selectId 0 opens AudioPlayerDialog, while
            // selectId 1 for that category falls through to the external ACTION_VIEW branch.
            if (selectId == 0 && (fileCategory == 0x02000000 || fileCategory == 0x04000000)) {
                if (fileCategory == 0x02000000) {
                    WasFileViewerTask task = new WasFileViewerTask(mContext, message, false);
                    task.execute();
                } else if (fileCategory == 0x04000000) {
                    AudioPlayerDialog.invokeActivity(mContext, message);
                }
            } else {
                // Builds a view intent from the stored local URI and a MIME type from getMimeType.
                // If no installed app accepts it, startActivity throws and a toast reports that
                // the media type is not supported.
                Uri uri = Uri.parse(message.getAttachLocalUri());
                String mimeType = getMimeType(message);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(uri, mimeType);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                try {
                    mContext.startActivity(intent);
                } catch (Exception e) {
                    AirToastManager.showToastMessageCustom(R.string.error_toast_unsupported_media_type, 0);
                }
            }
        }
    }

    /**
     * 메시지의 MIME 타입을 구한다. 없으면 파일 확장자로 추정한다.
     * @param message
     * @return
     */
    private String getMimeType(AirMessage message) {
        String mimeType = message.getPcFileMimeType();
        if (mimeType == null) {
            String extension = MimeTypeMap.getFileExtensionFromUrl(message.getAttachLocalUri()).toLowerCase();
            if (!ValidationUtils.isEmpty(extension)) {
                extension = extension.toLowerCase();
                MimeTypeMap mime = MimeTypeMap.getSingleton();
                mimeType = mime.getMimeTypeFromExtension(extension);
            }
        }
        return mimeType;
    }

    /**
     * A gallery backed by TalkRoomImageGalleryAdapter. The base gallery asks it for the item
     * count, media keys and panel views by position.
     */
    public class TalkRoomImageGallery extends BaseImageGallery {

        private TalkRoomImageGalleryAdapter mAdapter = null;

        public TalkRoomImageGallery(Context context) {
            super(context);
        }

        @Override
        public int getGalleryCount() {
            // Returns 0 before an adapter is set, so the gallery shows nothing until setAdapter is
            // called.
            return mAdapter == null ? 0 : mAdapter.getCount();
        }

        @Override
        protected String getMediaKey(int position) {
            AirMessage message = mAdapter.getItem(position);
            return message != null ? message.getMediaDownloadKey() : null;
        }


        public void setAdapter(TalkRoomImageGalleryAdapter adapter) {
            setAdapter(adapter, 0);
        }

        /**
         * The adapter must be stored before initializePosition runs, because positioning calls
         * back into getGalleryCount and getView.
         */
        public void setAdapter(TalkRoomImageGalleryAdapter adapter, int initialPosition) {
            mAdapter = adapter;
            initializePosition(initialPosition);
        }

        /**
         * Looks for the panel showing mediaKey among the current, previous and next positions,
         * which are the panels the gallery keeps loaded, and checks them in that order. The first
         * match has its progress hidden and its position flagged in the adapter. A broadcast
         * asking the image gallery to refresh is sent only when the match is the current one.
         */
        public void hideProgressInCurrentViewIfNeeded(String mediaKey) {
            if (!ValidationUtils.isEmpty(mediaKey)) {
                int targetPosition = getCurrentPosition();
                int targetViewNumber = getCurrentViewNumber();
                AirMessage message = mAdapter.getItem(targetPosition);
                if (message != null && !ValidationUtils.isEmpty(message.getMediaDownloadKey()) && message.getMediaDownloadKey().equals(mediaKey)) {
                    hideProgress(targetViewNumber);
                    mAdapter.setUnsupportedImage(targetPosition, true);
                    Intent intent = new Intent();
                    intent.setAction("net.daum.air.REFRESH_IMAGE_GALLERY");
                    mContext.sendBroadcast(intent);
                } else {
                    targetPosition = getPrevPosition(getCurrentPosition());
                    targetViewNumber = getPrevViewNumber(getCurrentViewNumber());
                    message = mAdapter.getItem(targetPosition);
                    if (message != null && !ValidationUtils.isEmpty(message.getMediaDownloadKey()) && message.getMediaDownloadKey().equals(mediaKey)) {
                        hideProgress(targetViewNumber);
                        mAdapter.setUnsupportedImage(targetPosition, true);
                    } else {
                        targetPosition = getNextPosition(getCurrentPosition());
                        targetViewNumber = getNextViewNumber(getCurrentViewNumber());
                        message = mAdapter.getItem(targetPosition);
                        if (message != null && !ValidationUtils.isEmpty(message.getMediaDownloadKey()) && message.getMediaDownloadKey().equals(mediaKey)) {
                            hideProgress(targetViewNumber);
                            mAdapter.setUnsupportedImage(targetPosition, true);
                        }
                    }
                }
            }
        }

        @Override
        public void refreshCurrentViewIfNeeded(String mediaKey) {
            if (!ValidationUtils.isEmpty(mediaKey)) {
                int targetPosition = getCurrentPosition();
                int targetViewNumber = getCurrentViewNumber();
                AirMessage message = mAdapter.getItem(targetPosition);
                if (message != null && !ValidationUtils.isEmpty(message.getMediaDownloadKey()) && message.getMediaDownloadKey().equals(mediaKey)) {
                    recycleView(targetViewNumber, targetPosition);
                } else {
                    targetPosition = getPrevPosition(getCurrentPosition());
                    targetViewNumber = getPrevViewNumber(getCurrentViewNumber());
                    message = mAdapter.getItem(targetPosition);
                    if (message != null && !ValidationUtils.isEmpty(message.getMediaDownloadKey()) && message.getMediaDownloadKey().equals(mediaKey)) {
                        recycleView(targetViewNumber, targetPosition);
                    } else {
                        targetPosition = getNextPosition(getCurrentPosition());
                        targetViewNumber = getNextViewNumber(getCurrentViewNumber());
                        message = mAdapter.getItem(targetPosition);
                        if (message != null && !ValidationUtils.isEmpty(message.getMediaDownloadKey()) && message.getMediaDownloadKey().equals(mediaKey)) {
                            recycleView(targetViewNumber, targetPosition);
                        }
                    }
                }
            }
        }

        @Override
        protected ImageGalleryIndividualPanel getView(int position, View convertView, ViewGroup parent) {
            // Both view factories return null without an adapter. The casts require the adapter to
            // return ImageGalleryIndividualPanel instances.
            return mAdapter != null ? (ImageGalleryIndividualPanel) mAdapter.getView(position, convertView, parent) : null;
        }

        @Override
        protected ImageGalleryIndividualPanel getInvalidView(int position, View convertView, ViewGroup parent) {
            return mAdapter != null ? (ImageGalleryIndividualPanel) mAdapter.getInvalidView(position, convertView, parent) : null;
        }

    }

    /**
     * Serves grid cells for the photo tab. mImageUnsupportedFlags is kept parallel to
     * mImageMessages, one flag per message, and both are indexed by position.
     */
    public final class TalkRoomImageGalleryAdapter extends BaseAdapter {

        private ArrayList<AirMessage> mImageMessages;

        private LayoutInflater mInflater = null;

        private ArrayList<Boolean> mImageUnsupportedFlags;

        /**
         * A null list is replaced with an empty one, so getCount and getItem never deal with null.
         * The flags start as false, one per message.
         */
        public TalkRoomImageGalleryAdapter(ArrayList<AirMessage> imageMessages) {
            if (imageMessages != null) {
                mImageMessages = imageMessages;
            } else {
                mImageMessages = new ArrayList<AirMessage>();
            }
            mImageUnsupportedFlags = new ArrayList<Boolean>();
            for (int i = 0; i < mImageMessages.size(); i++) {
                mImageUnsupportedFlags.add(false);
            }
            mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return mImageMessages.size();
        }

        public AirMessage getItem(int position) {
            // Returns null instead of throwing for a negative or too-large position. Callers such
            // as the gallery's key lookups check for that null.
            return position >= 0 && position < mImageMessages.size() ? mImageMessages.get(position) : null;
        }

        public long getItemId(int position) {
            return position;
        }

        /**
         * Stores the given value as the unsupported flag at that position. Out-of-range positions
         * are ignored.
         */
        public void setUnsupportedImage(int position, boolean support) {
            if (position >= 0 && position < mImageUnsupportedFlags.size()) {
                mImageUnsupportedFlags.set(position, support);
            }
        }

        public boolean isUnsupportedImage(int position) {

            return position >= 0 && position < mImageUnsupportedFlags.size() ? (Boolean) mImageUnsupportedFlags.get(position) : false;
        }

        /**
         * Reuses convertView together with its ViewWrapper tag, so the view lookups and size setup
         * in the wrapper happen once per recycled cell.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewWrapper wrapper;

            if (view == null) {
                view = mInflater.inflate(R.layout.media_store_file_picker_item, null);
                wrapper = new ViewWrapper(view);
                view.setTag(wrapper);
            } else {
                wrapper = (ViewWrapper) view.getTag();
            }

            ImageView photoImageView = wrapper.getPhotoImage();
            CustomFontTextView sentByNameView = wrapper.getSentByName();

            // Positions at or past mImageListCount get the blank select tile with no tag and the
            // mark hidden, instead of a thumbnail.
            if (position >= mImageListCount) {
                photoImageView.setTag(null);
                photoImageView.setImageResource(R.drawable.shape_image_select_tile);
                wrapper.getSelectMarkView().setVisibility(View.GONE);
            } else {
                AirMessage message = getItem(position);
                Bitmap bitmap = WasMediaManager.getInstance().getThumbnail(message);
                // A missing cached thumbnail shows the loading indicator. The image is still set
                // to the null bitmap, which clears whatever a recycled cell was showing before.
                if (bitmap == null) {
                    wrapper.getLoadingIndicator().setVisibility(View.VISIBLE);
                } else {
                    wrapper.getLoadingIndicator().setVisibility(View.GONE);
                }
                photoImageView.setImageBitmap(bitmap);
                if (message != null && !ValidationUtils.isEmpty(message.getMediaKey())) {
                    // The media key is stored as the image view's tag. The sender name is filled
                    // in only when the sender is found in the user manager, and is hidden
                    // otherwise.
                    photoImageView.setTag(message.getMediaKey());

                    // TODO cache
                    AirUser messageSentUser = AirUserManager.getInstance().getMyPeople(message.getSenderPkKey());
                    if (messageSentUser != null) {
                        sentByNameView.setText(messageSentUser.getName());
                        sentByNameView.setVisibility(View.VISIBLE);
                    } else {
                        sentByNameView.setVisibility(View.GONE);
                    }
                }
            }

            return view;
        }

        /**
         * Returns a panel whose image is cleared and tagged "invalid" and whose progress bar is
         * hidden. A new panel is created only when there is no view to reuse.
         */
        public View getInvalidView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = new ImageGalleryIndividualPanel(HistoryTalkRoomActivity.this);
            }
            GalleryImageView imageView = ((ImageGalleryIndividualPanel) convertView).getImageView();
            if (imageView != null) {
                imageView.setTag("invalid");
                imageView.setImage(null);
            }
            ((ImageGalleryIndividualPanel) convertView).hideProgressBar();
            return convertView;
        }

        /**
         * Caches the cell's child views on first access. The size setters apply mBoxSize only on
         * that first lookup, so a later change to mBoxSize does not resize cells that already
         * exist.
         */
        private class ViewWrapper {

            private FrameLayout mNotDownloaded;

            private View base;

            private CustomFontTextView mSentByName;

            private ImageView mPhotoImage;

            private View mLoadingIndicator;

            ViewWrapper(View base) {
                this.base = base;
            }

            @SuppressWarnings("deprecation")
            public ImageView getPhotoImage() {
                if (mPhotoImage == null) {
                    mPhotoImage = (ImageView) base.findViewById(R.id.grid_item_photoImage);
                    ViewGroup.LayoutParams lp = mPhotoImage.getLayoutParams();
                    lp.width = mBoxSize;
                    lp.height = mBoxSize;
                    mPhotoImage.setLayoutParams(lp);
                }
                return mPhotoImage;
            }

            @SuppressWarnings("deprecation")
            public FrameLayout getSelectMarkView() {
                if (mNotDownloaded == null) {
                    mNotDownloaded = (FrameLayout) base.findViewById(R.id.grid_item_selected_mark);
                    ViewGroup.LayoutParams lp = mNotDownloaded.getLayoutParams();
                    lp.width = mBoxSize;
                    lp.height = mBoxSize;
                    mNotDownloaded.setLayoutParams(lp);
                }
                return mNotDownloaded;
            }

            @SuppressWarnings("deprecation")
            public CustomFontTextView getSentByName() {
                if (mSentByName == null) {
                    mSentByName = (CustomFontTextView) base.findViewById(R.id.grid_item_sentByName);

                    ViewGroup.LayoutParams lp = mSentByName.getLayoutParams();
                    lp.width = mBoxSize;
                    mSentByName.setLayoutParams(lp);
                }
                return mSentByName;
            }

            public View getLoadingIndicator() {
                if (mLoadingIndicator == null) {
                    mLoadingIndicator = base.findViewById(R.id.loadingIndicator);
                }
                return mLoadingIndicator;
            }
        }

    }

    /**
     * 지난대화를 보는과정에서 파일의 다운로드와, 다운로드후 파일열기 로직을 담당한다.
     */
    private static class HistoryTalkRoomDownloadTask extends MediaDownloadTask {

        /**
         * The activity and message are kept for the completion broadcasts and for rerunning the
         * click action once the download has finished.
         */
        private BaseActivity mActivity;

        private AirMessage mMessage;

        /**
         * Shows an error instead of starting the task when the SD card cannot be used, because the
         * download has nowhere to be written.
         */
        public static void invokeDownloadTask(BaseActivity activity, AirMessage message) {
            if (!ValidationUtils.canUseSdcard()) {
                activity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
            } else {
                new HistoryTalkRoomDownloadTask(activity, message).execute();
            }
        }

        public HistoryTalkRoomDownloadTask(BaseActivity activity, AirMessage message) {
            super(activity, message);
            mActivity = activity;
            mMessage = message;
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int resultCode = super.doInBackground(params);

            // Notify to adapter for refresh
            Intent intent = new Intent();
            intent.setAction("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
            intent.putExtra("MEDIA_TRANSFER_KEY", mMessage.getMediaDownloadKey());
            intent.putExtra("FILE_PATH_URI", mMessage.getAttachLocalUri());
            intent.putExtra("RESULT_CODE", resultCode);
            mActivity.sendBroadcast(intent);

            // Notify to Talkroom or HistoryTalkroom
            Intent intentTalkRoom = new Intent();
            intentTalkRoom.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
            intentTalkRoom.putExtra("MESSAGE", mMessage);
            mActivity.sendBroadcast(intentTalkRoom);

            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }

            if (result == 1) {
                mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
            } else if (result == 0) {
                ((HistoryTalkRoomActivity) mActivity).performItemClickAction(mActivity, mMessage, -1);
            }
        }
    }
    
    /**
     * A tab indicator view. It inflates a layout holding both labels and hides the one that does
     * not belong to its tab type.
     */
    public class HistoryTalkRoomTab extends FrameLayout {
        
        private int mTabType;

        public HistoryTalkRoomTab(Context context, int tabType) {
            super(context);
            mTabType = tabType;
            initView();
        }

        private void initView() {
            LayoutInflater li = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            li.inflate(R.layout.history_talkroom_tab_layout, this);
            mLeftTabTitle = (TextView) findViewById(R.id.leftTabButton);
            mRightTabTitle = (TextView) findViewById(R.id.rightTabButton);
            mLeftTabTitle.setText(getString(R.string.common_photo));
            mRightTabTitle.setText(getString(R.string.message_prefix_filename));
            switch (mTabType) {
                case TAB_TYPE.PHOTO_TAB:
                    mRightTabTitle.setVisibility(View.GONE);
                    break;
                case TAB_TYPE.FILE_TAB:
                    mLeftTabTitle.setVisibility(View.GONE);
                    break;
            }
        }
    }
    
    /**
     * PC 파일을 다운로드하고, 완료되면 파일 실행 메뉴를 띄우거나 리스너에 알린다.
     */
    private static class HistoryTalkRoomPcFileDownloadTask extends WasPcFileDownloadTask  {

        /**
         * The typed activity reference lets onPostExecute call the private
         * performSelectPcFileAppLaunch.
         */
        private HistoryTalkRoomActivity mActivity;

        private AirMessage mMessage;
        
        /**
         * When null, a finished download reopens the action menu. When set, the listener decides
         * what happens next, as performLaunchPcFileApp does by rerunning the chosen action.
         */
        private IWasPcFileDownloadTaskCompleteListener mDownloadCompleteListener = null;

        public HistoryTalkRoomPcFileDownloadTask(HistoryTalkRoomActivity activity, AirMessage message, IWasPcFileDownloadTaskCompleteListener listener) {
            super(activity, message);
            mActivity = activity;
            mMessage = message;
            mDownloadCompleteListener = listener;
        }
        
        public static void invokeDownloadTask(HistoryTalkRoomActivity activity, AirMessage message) {
            invokeDownloadTask(activity, message, null);
        }

        /**
         * The two-argument overload passes a null listener, so its downloads end by showing the
         * action menu again.
         */
        public static void invokeDownloadTask(HistoryTalkRoomActivity activity, AirMessage message, IWasPcFileDownloadTaskCompleteListener listener) {
            if (!ValidationUtils.canUseSdcard()) {
                activity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
            } else {
                new HistoryTalkRoomPcFileDownloadTask(activity, message, listener).execute();
            }
        }

        @Override
        protected Integer doInBackground(Void... params) {
            int resultCode = super.doInBackground(params);
            // 진행 다운로드 바 UI를 위해 혹시 보고있을때 갱신
            Intent intentTalkRoom = new Intent();
            intentTalkRoom.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
            intentTalkRoom.putExtra("MESSAGE", mMessage);
            mActivity.sendBroadcast(intentTalkRoom);
            return resultCode;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }

            if (result == 1) {
                mActivity.showMessage(R.string.error_title_network, R.string.error_message_network);
            } else if (result == 0) {
                if (mMessage == null || ValidationUtils.isEmpty(mMessage.getAttachLocalUri())) {
                    return;
                }
                
                // Notify to adapter for refresh
                Intent intent = new Intent();
                intent.setAction("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
                intent.putExtra("MEDIA_TRANSFER_KEY", mMessage.getMediaDownloadKey());
                intent.putExtra("FILE_PATH_URI", mMessage.getAttachLocalUri());
                intent.putExtra("RESULT_CODE", result);
                mActivity.sendBroadcast(intent);

                if (mDownloadCompleteListener == null) {
                    mActivity.performSelectPcFileAppLaunch(mMessage);
                } else {
                    mDownloadCompleteListener.downloadComplete(mMessage);
                }
            }
        }
    }


    /**
     * 미디어 전송 완료와 히스토리 갱신 브로드캐스트를 받아 리스트를 갱신한다.
     */
    private class RefreshHistoryTalkRoomBroadcastReceiver extends BroadcastReceiver {

        /**
         * For a finished transfer, it finds the first file message whose download key matches,
         * copies in the new local path when one was sent, refreshes the list and stops. A
         * refresh-history broadcast only redraws the photo grid.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED".equals(intent.getAction())) {
                String downloadKey = intent.getStringExtra("MEDIA_TRANSFER_KEY");
                if (!ValidationUtils.isEmpty(downloadKey) && mFileListAdapter != null) { 
                    // 해당 메시지의 파일 경로를 갱신
                    final int count = mFileListAdapter.getCount();
                    for (int i = 0; i < count; i++) {
                        final AirMessage message = mFileListAdapter.getItem(i);
                        if (downloadKey.equals(message.getMediaDownloadKey())) {
                            String fileUri = intent.getStringExtra("FILE_PATH_URI");
                            if (!ValidationUtils.isEmpty(fileUri)) {
                                message.setAttachLocalUri(fileUri);
                            }
                            mFileListAdapter.notifyDataSetChanged();
                            return;
                        }
                    }
                }
            } else if("net.daum.air.REFRESH_HISTORY_LISTVIEW".equals(intent.getAction())){
                if(mImageGalleryAdapter!=null)
                    mImageGalleryAdapter.notifyDataSetChanged();
            }

        }
    }

    /**
     * 사진, 파일 메시지를 백그라운드에서 불러온다.
     */
    private class HistoryItemsLoadTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Filled on the background thread and read in onPostExecute, which AsyncTask runs after
         * doInBackground has returned.
         */
        private ArrayList<AirMessage> mMediaMessages;
        private ArrayList<AirMessage> mFileMessages;

        @Override
        protected void onPreExecute() {
            setProgressVisible(true);
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            if (mGid == null) {
                return false;
            } else {
                ArrayList<AirMessage> allMediaMessages = mMessageDao.getDescImageMessages(mGid);
                mFileMessages = mMessageDao.getFileMessages(mGid);
                mMediaMessages = new ArrayList<AirMessage>();
                long baseTime = DateTimeUtils.getServerMediaFileDeleteBaseTime();
                int size = allMediaMessages.size();
                for (int i = 0; i < size; i++) {
                    AirMessage mediaMessage = allMediaMessages.get(i); // reverse order
                    long msgTime = Long.parseLong(mediaMessage.getSendAt());
                    if (!ValidationUtils.isEmpty(mediaMessage.getAttachLocalUri())) {
                        mImageListCount++;
                        mMediaMessages.add(mediaMessage);
                    } else if (msgTime >= baseTime) {
                        mImageListCount++;
                        mMediaMessages.add(mediaMessage);
                    }
                }
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            if (isFinishing()) {
                return;
            }
            setProgressVisible(false);
            if (result) {
                doPostInitialize(mMediaMessages, mFileMessages);
            } else {
                finish();
            }
        }

    }

    /**
     * Listens for both the transfer-finished and history-refresh actions that onReceive handles. A
     * new receiver object is stored on each call, and onStop unregisters that same object.
     */
    private void registerRefreshHistoryTalkRoomBroadcastReceiver() {
        IntentFilter filter = new IntentFilter("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
        filter.addAction("net.daum.air.REFRESH_HISTORY_LISTVIEW");
        mRefreshHistoryTalkRoomBroadcastReceiver = new RefreshHistoryTalkRoomBroadcastReceiver();
        registerReceiver(mRefreshHistoryTalkRoomBroadcastReceiver, filter);
    }
    
    /**
     * Must receive the instance registered in the last onStart. Android's unregisterReceiver
     * throws for a receiver that is not registered.
     */
    private void unregisterRefreshHistoryTalkRoomBroadcastReceiver() {
        unregisterReceiver(mRefreshHistoryTalkRoomBroadcastReceiver);
    }
}
