/*
 * Shows a grid of media entries handed over through a static field, lets the user select one entry
 * or up to a maximum, and returns the chosen paths through activity results. invokeActivity stores
 * the list and starts the screen. onCreate takes the list and clears the field, and finishes at
 * once if no list is waiting. updateView then reads the intent extras, sizes square tiles to the
 * screen, pads the list with placeholder entries and wires up the grid and buttons. The pickup
 * mode extra selects button behaviour: in mode 2 the left button opens a preview screen whose
 * result onActivityResult forwards, and in mode 3 the right button cancels. Real entries occupy
 * indices below mFileListCount and placeholders follow them, so the click handler and FileAdapter
 * both test positions against that count.
 */
package net.daum.android.air.activity.multimedia.mediastore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.multimedia.mediastore.preview.SendPreviewImageGalleryActivity;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirSecretMessage;

/**
 * The activity is its own radio listener, so the secret-message show-time group reports to
 * onCheckedChanged.
 */
public class MediaStoreFilePickerActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener {
    private static final String TAG = MediaStoreFilePickerActivity.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";

    private GridView mThemeGrid;
    private ArrayList<MediaStoreFileInfo> mFileList;
    private FileAdapter mFileAdapter;
    private TextView mButtonLeft, mButtonRight;
    /**
     * Number of selected real entries, kept in step with the flags by the click handler. It is
     * reset to 0 in updateView before any click can arrive.
     */
    private int selectedCnt;
    /**
     * Read from the ALLOW_CONTENT_ATTACH extra with a default of 2. Modes 1, 2 and 3 are handled
     * differently in updateView and the button handlers.
     */
    private int mPickupFileMode;
    private TextView mSelectCount;
    private CheckBox mOriginFileUse;

    /**
     * Count of real entries, taken before placeholders are appended. Positions at or beyond it are
     * placeholders.
     */
    private int mFileListCount;
    private RadioGroup mRadioGroup;
    private boolean mIsSecret;
    /**
     * Show time sent with secret images. It starts at the default and only the radio group changes
     * it.
     */
    private int mSecretShowTime = AirSecretMessage.TIME_DEFAULT_SEC;

    private LinearLayout mPromotionPannel;
    private ImageView mPromotionClose;

    /**
     * Tile side in pixels, computed in updateView. It is applied to the grid column width and to
     * each tile's image view and mark view.
     */
    private int mBoxSize = 0;

    /**
     * Passes the list from invokeActivity to onCreate without putting it in the intent. Because
     * the field is static, every instance shares it; it is cleared once taken, so a later instance
     * that finds it null finishes.
     */
    private static ArrayList<MediaStoreFileInfo> mFileListIntentTemporary;

    /**
     * Makes setDummyItemList add its spare line only on the first call for this instance.
     */
    private boolean isFirstDummyItemSet = true;

    /**
     * Must be used to open the picker, because onCreate finishes immediately unless a list was
     * stored here first. The caller's own list object becomes the grid's data, and placeholders
     * are appended to it.
     */
    public static void invokeActivity(Activity parentActivity, String titleBarCaption, ArrayList<MediaStoreFileInfo> fileList, int requestCode,
                                      int maxSelectCount, int pickupFileMode, boolean isSecret) {
        // 최초 진입 시 파일 경로 전달
        mFileListIntentTemporary = fileList;

        Intent intent = new Intent(parentActivity.getApplicationContext(), MediaStoreFilePickerActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TITLE_BAR_CAPTION", titleBarCaption);
        intent.putExtra("MAX_SELECT_COUNT", maxSelectCount);
        intent.putExtra("ALLOW_CONTENT_ATTACH", pickupFileMode);
        intent.putExtra("IS_SECRET", isSecret);

        parentActivity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.media_store_file_picker_main);

        // Sets a reselect result before anything else, so back navigation or the early finish
        // below reports PICK_IMAGE_RESELECT with the launch intent. The button and preview
        // handlers overwrite this result later.
        setResult(C.ActivityResult.PICK_IMAGE_RESELECT, getIntent());

        // Null means the screen was not opened through invokeActivity, or the list was already
        // consumed.
        if (mFileListIntentTemporary == null) {
            finish();
        } else {
            // 사진 목록 셋팅
            mFileList = mFileListIntentTemporary;
            // Cleared so that no later instance picks up the same list.
            mFileListIntentTemporary = null;
            mThemeGrid = (GridView) findViewById(R.id.fileGrid);
            setHeaderTitle(this.getIntent().getStringExtra("TITLE_BAR_CAPTION"));

            // 화면 구성 초기화
            updateView();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Unchecks original-file use every time the screen comes back to the front, for example
        // after the preview screen returns.
        mOriginFileUse.setChecked(false);
    }

    @Override
    protected void onDestroy() {
        mFileAdapter = null;
        super.onDestroy();
    }

    /**
     * Update view. View 구성
     */
    private void updateView() {
        Intent data = getIntent();

        // The default of 1 means single selection. Any value above 1 turns on the counter text and
        // the over-limit toast.
        final int maxSelectCount = data.getIntExtra("MAX_SELECT_COUNT", 1);

        // Mode 1 leaves the guide panel and the original-file panel as the layout sets them; every
        // other mode shows both.
        mPickupFileMode = data.getIntExtra("ALLOW_CONTENT_ATTACH", 2);
        if (mPickupFileMode != 1) {
            findViewById(R.id.image_select_guide_pannel).setVisibility(View.VISIBLE);
            findViewById(R.id.image_select_origin_file_use).setVisibility(View.VISIBLE);
        }
        mOriginFileUse = (CheckBox) findViewById(R.id.checkBox);
        mOriginFileUse.setChecked(false);

        mIsSecret = data.getBooleanExtra("IS_SECRET", false);
        // Secret mode hides original-file use again, swaps the guide text and shows the show-time
        // radio group.
        if (mIsSecret) {
            findViewById(R.id.image_select_origin_file_use).setVisibility(View.GONE);
            ((TextView) findViewById(R.id.image_select_guide_text)).setText(R.string.secret_message_select_image_guide);

            findViewById(R.id.secretShowTimePanel).setVisibility(View.VISIBLE);
            mRadioGroup = (RadioGroup) findViewById(R.id.selectShowTime);
            mRadioGroup.setOnCheckedChangeListener(this);
        }

        AirDeviceManager.getInstance().checkScreenSize();

        // Tiles start at 160 dp. Example: at a density where 160 dp is 480 px, a width of 1080
        // gives 2 columns with 120 px left over. Since 120 >= 2, each tile grows by 60 to 540 px,
        // and then 1 dp (3 px) is taken off, giving 537 px.
        mBoxSize = UIHelper.computePixelSizeByDeviceDensity(this, 160);
        int lineItemCount = AirDeviceManager.getInstance().getScreenWidth() / mBoxSize;
        int restSize = AirDeviceManager.getInstance().getScreenWidth() % mBoxSize;

        // rest 를 허용가능한 아이템 갯수만큼 나눠서 Tile Size가 크게 함.
        if (restSize >= lineItemCount) {
            mBoxSize += (restSize / lineItemCount);
        }

        // The 1 dp reduction comes after the leftover is shared, so the final tile is slightly
        // narrower than the width divided by the column count.
        mBoxSize -= UIHelper.convertDipToPixel(this, 1.0f);

        mThemeGrid.setColumnWidth(mBoxSize);

        // 파일 목록 Dummy Data 생성 및 화면 높이에 따른 Tile Count 조정
        mFileListCount = mFileList.size();
        // mFileListCount must be read before setDummyItemList appends placeholders, because it
        // marks where the real entries end.
        setDummyItemList(AirDeviceManager.getInstance().getScreenWidth(), AirDeviceManager.getInstance().getScreenHeight());

        mSelectCount = (TextView) findViewById(R.id.selectCountTextView);

        // The adapter shares mFileList, so toggling flags in the list and invalidating the adapter
        // is enough to redraw the marks.
        mFileAdapter = new FileAdapter(this, mFileList);
        mThemeGrid.setAdapter(mFileAdapter);
        mThemeGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Taps on placeholders are ignored.
                if (position < mFileListCount) {
                    // Deselecting always succeeds and lowers the count. Selecting in multi mode
                    // checks the limit first. Example with a maximum of 3: with two entries
                    // selected, a third tap shows 3/3; a tap on a fourth unselected entry only
                    // shows the over-limit toast and leaves the state as it was.
                    if (mFileList.get(position).getSelected()) {
                        selectedCnt--;

                        if (maxSelectCount > 1) {
                            mSelectCount.setText(selectedCnt + "/" + maxSelectCount);
                        }
                    } else if (maxSelectCount > 1) {
                        if (selectedCnt >= maxSelectCount) {

                            int stringID = R.string.error_toast_file_count_over;
                            // Mode 2 uses the image wording for the over-limit toast; other modes
                            // use the file wording.
                            if (mPickupFileMode == 2) {
                                stringID = R.string.error_toast_image_count_over;
                            }
                            String cntErrorText = getString(stringID, maxSelectCount);
                            AirToastManager.showToastMessageCustom(cntErrorText, Toast.LENGTH_SHORT);
                            return;
                        }

                        selectedCnt++;

                        mSelectCount.setText(selectedCnt + "/" + maxSelectCount);
                    } else {
                        // 단일 선택일때는 이전 선택 초기화
                        if (selectedCnt > 0) {
                            // In single selection, every selected entry is cleared first, so at
                            // most one stays selected after the toggle below and the count is
                            // simply set to 1.
                            for (MediaStoreFileInfo item : mFileList) {
                                if (item.getSelected()) {
                                    item.toggleSelection();
                                }
                            }
                        }
                        selectedCnt = 1;
                    }

                    // In all three branches the toggle comes after the count has been adjusted.
                    // The early return above skips it when the limit is reached.
                    mFileList.get(position).toggleSelection();
                    mFileAdapter.notifyDataSetInvalidated();
                }
            }
        });

        mThemeGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                if (position >= mFileListCount) {

                }
                return false;
            }
        });

        // 선택 초기화 및 버튼 핸들러
        selectedCnt = 0;
        mButtonLeft = (TextView) findViewById(R.id.okButton);

        if (maxSelectCount > 1) {
            mSelectCount.setText(selectedCnt + "/" + maxSelectCount);
        }

        mButtonLeft.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // 미리 보기
                if (mPickupFileMode == 2) {
                    // In mode 2 the left button previews the selection instead of returning it.
                    // The preview's answer arrives in onActivityResult under CONFIRM_IMAGE.
                    ArrayList<MediaStoreFileInfo> mediaList = new ArrayList<MediaStoreFileInfo>();
                    for (MediaStoreFileInfo item : mFileList) {
                        if (item.getSelected()) {
                            mediaList.add(item);
                        }
                    }

                    if (mediaList.size() == 0) {
                        AirToastManager.showToastMessageCustom(R.string.message_popup_none_image_select, Toast.LENGTH_SHORT);
                    } else {
                        // Secret mode passes the chosen show time; otherwise the state of the
                        // original-file checkbox is passed.
                        if (mIsSecret) {
                            SendPreviewImageGalleryActivity.invokeActivityByMediaList(MediaStoreFilePickerActivity.this,
                                    C.RequestCodes.CONFIRM_IMAGE, mediaList, mSecretShowTime);
                        } else {
                            SendPreviewImageGalleryActivity.invokeActivityByMediaList(MediaStoreFilePickerActivity.this,
                                    C.RequestCodes.CONFIRM_IMAGE, mediaList, mOriginFileUse.isChecked());
                        }
                    }
                } else {
                    // In other modes the left button wraps each selected path in an AirMedia and
                    // returns the list at once with PICK_IMAGE_SELECT, without setting the
                    // original-file flag on any entry.
                    ArrayList<AirMedia> mediaFileList = new ArrayList<AirMedia>();
                    for (MediaStoreFileInfo item : mFileList) {
                        if (item.getSelected()) {
                            mediaFileList.add(new AirMedia(item.getFilePath()));
                        }
                    }

                    // 파일이면 바로 처리
                    if (mediaFileList.size() == 0) {
                        AirToastManager.showToastMessageCustom(R.string.message_popup_none_file_select, Toast.LENGTH_SHORT);
                    } else {
                        // The launch intent is reused as the result, so the caller also gets back
                        // its own extras such as TITLE_BAR_CAPTION and MAX_SELECT_COUNT.
                        Intent intent = getIntent();
                        intent.putExtra("MEDIA_FILE_LIST", mediaFileList);

                        setResult(C.ActivityResult.PICK_IMAGE_SELECT, intent);
                        finish();
                    }
                }
            }
        });

        // Recolours the text while the button is pressed. Returning false leaves the event
        // unconsumed, so the click listener still runs.
        mButtonLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mButtonLeft.setTextColor(getResources().getColor(R.color.image_preview_button_selected));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mButtonLeft.setTextColor(getResources().getColor(R.color.image_preview_button));
                }
                return false;
            }
        });

        // In mode 3 the right button cancels. In other modes it returns the selection directly
        // with PICK_IMAGE_SEND, marking each entry with the original-file flag and adding the show
        // time in secret mode.
        mButtonRight = (TextView) findViewById(R.id.cancelButton);
        mButtonRight.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = getIntent();
                if (mPickupFileMode == 3) {
                    setResult(C.ActivityResult.PICK_IMAGE_CANCEL, intent);
                } else {
                    ArrayList<AirMedia> mediaFileList = new ArrayList<AirMedia>();
                    for (MediaStoreFileInfo item : mFileList) {
                        if (item.getSelected()) {
                            AirMedia addMedia = new AirMedia(item.getFilePath());
                            addMedia.setOriginFileUse(mOriginFileUse.isChecked());
                            mediaFileList.add(addMedia);
                        }
                    }

                    // With nothing selected, the toast is shown and the return skips finish, so
                    // the screen stays open.
                    if (mediaFileList.size() == 0) {
                        int stringID = R.string.message_popup_none_file_select;
                        if (mPickupFileMode == 2) {
                            stringID = R.string.message_popup_none_image_select;
                        }
                        AirToastManager.showToastMessageCustom(stringID, Toast.LENGTH_SHORT);

                        return;
                    }

                    intent.putExtra("MEDIA_FILE_LIST", mediaFileList);
                    if (mIsSecret) {
                        intent.putExtra("SECRET_SHOW_TIME", mSecretShowTime);
                    }

                    setResult(C.ActivityResult.PICK_IMAGE_SEND, intent);
                }

                finish();
            }
        });

        // Same pressed-state recolouring as the left button.
        mButtonRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mButtonRight.setTextColor(getResources().getColor(R.color.image_preview_button_selected));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mButtonRight.setTextColor(getResources().getColor(R.color.image_preview_button));
                }
                return false;
            }
        });

        // Modes other than 3 relabel the buttons as preview and send; mode 3 keeps the labels from
        // the layout.
        if (mPickupFileMode != 3) {
            mButtonLeft.setText(getResources().getString(R.string.button_preview));
            mButtonRight.setText(getResources().getString(R.string.button_send));
        }

        // The multi-send banner appears only in mode 2 outside secret mode, and only until the
        // user closes it. Closing stores a preference flag, so the banner stays hidden on later
        // visits.
        if (mPickupFileMode == 2
                && !AirPreferenceManager.getInstance().getImageMultiSendBannerFlag()
                && !mIsSecret) {
            mPromotionPannel = (LinearLayout) findViewById(R.id.banner_pannel);
            mPromotionPannel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });
            mPromotionPannel.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.banner_text)).setText(Html.fromHtml(
                    getString(R.string.image_multi_select_banner_text, String.valueOf(10))));

            mPromotionClose = (ImageView) findViewById(R.id.close_icon);
            mPromotionClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mPromotionPannel.setVisibility(View.GONE);
                    AirPreferenceManager.getInstance().setImageMultiSendBannerFlag(true);
                }
            });
        }
    }

    /**
     * 화면 높이에 맞게 AdapterView를 더미 아이템으로 채운다.
     *
     * @param width  device 전체 너비
     * @param height the height
     */
    private void setDummyItemList(int width, int height) {
        // Example: a width of 1080 with 537 px tiles gives 2 columns. A height of 1920 gives 3
        // full rows plus a partial one, so 4 lines. Five real entries need 3 lines, so one
        // placeholder line (2 entries) is added, and then 5 % 2 = 1 leaves one cell to fill, for 8
        // entries in total. No spare line is added because 3 < 4.
        int lineItemCount = width / mBoxSize;
        int lineCount = height / mBoxSize;

        if (height % mBoxSize > 0) {
            lineCount++;
        }

        int oldFileListCount = mFileList.size();
        // Ceiling division: the number of lines the real entries occupy.
        int listTileLineCount = (oldFileListCount + lineItemCount - 1) / lineItemCount;

        // 빈 줄 처리
        for (int ii = listTileLineCount; ii < lineCount; ii++) {
            for (int jj = 0; jj < lineItemCount; jj++) {
                mFileList.add(new MediaStoreFileInfo(null, null, 0));
            }
        }

        // 마지막 줄의 남은 칸 채우기
        int oldFileListCountRest = oldFileListCount % lineItemCount;
        if (oldFileListCountRest != 0) {
            for (int jj = oldFileListCountRest; jj < lineItemCount; jj++) {
                mFileList.add(new MediaStoreFileInfo(null, null, 0));
            }
        }

        // 목록이 화면을 채우는 경우 처음 한 번만 한 줄을 더 추가한다
        if (isFirstDummyItemSet && listTileLineCount >= lineCount) {
            // When the real entries already fill the screen, one extra line of placeholders is
            // added below them, and only on the first call.
            isFirstDummyItemSet = false;

            for (int ii = 0; ii < lineItemCount; ii++) {
                mFileList.add(new MediaStoreFileInfo(null, null, 0));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case C.RequestCodes.CONFIRM_IMAGE: {
                // Only an OK result with data from the preview finishes the picker; any other
                // result leaves it open for further selection. The list returned by the preview
                // replaces the picker's own selection and is sent as PICK_IMAGE_SEND, the same
                // result the right button uses.
                if (resultCode == C.ActivityResult.OK_BUTTON_CLICKED && data != null) {
                    Intent intent = getIntent();
                    intent.putExtra("MEDIA_FILE_LIST", data.getParcelableArrayListExtra("MEDIA_FILE_LIST"));
                    if (mIsSecret) {
                        // The show time comes from the preview's data, falling back to the default
                        // when none is returned, rather than from mSecretShowTime.
                        intent.putExtra("SECRET_SHOW_TIME", data.getIntExtra("SECRET_SHOW_TIME", AirSecretMessage.TIME_DEFAULT_SEC));
                    }
                    setResult(C.ActivityResult.PICK_IMAGE_SEND, intent);
                    finish();
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
        // The group id is checked because the activity itself is the listener. Each radio button
        // maps to 1, 3, 5 or 10, and any other id keeps the previous value.
        int id = radioGroup.getId();
        if (id == R.id.selectShowTime) {
            switch (checkedId) {
                case R.id.radio1:
                    mSecretShowTime = 1;
                    break;
                case R.id.radio2:
                    mSecretShowTime = 3;
                    break;
                case R.id.radio3:
                    mSecretShowTime = 5;
                    break;
                case R.id.radio4:
                    mSecretShowTime = 10;
                    break;
            }
        }
    }

    /**
     * 이미지 선택 Adapter 클래스
     */
    public class FileAdapter extends ArrayAdapter<MediaStoreFileInfo> {
        private LayoutInflater mInflater = null;
        /**
         * The same list object as mFileList, placeholders included, so the adapter's item count
         * covers both real entries and placeholders.
         */
        private ArrayList<MediaStoreFileInfo> items = null;

        /**
         * Instantiates a new file adapter.
         *
         * @param context             the context
         * @param galleryThumbnailObj the gallery thumbnail obj
         */
        public FileAdapter(Context context, ArrayList<MediaStoreFileInfo> galleryThumbnailObj) {
            super(context, 0x01, galleryThumbnailObj);

            items = galleryThumbnailObj;
            mInflater = (LayoutInflater) context.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the item id.
            return position;
        }

        /**
         * Caches a tile's child views in the row tag. Each child is looked up and resized to an
         * mBoxSize square once, on first access.
         */
        private class ViewWrapper {
            View base;
            private ImageView mPhotoImage;
            private FrameLayout mNotDownloaded;

            ViewWrapper(View base) {
                this.base = base;
            }

            public ImageView getPhotoImage() {
                if (mPhotoImage == null) {
                    mPhotoImage = (ImageView) base.findViewById(R.id.grid_item_photoImage);

                    ViewGroup.LayoutParams layoutParams = mPhotoImage.getLayoutParams();
                    layoutParams.width = mBoxSize;
                    layoutParams.height = mBoxSize;

                    mPhotoImage.setLayoutParams(layoutParams);
                }

                return mPhotoImage;
            }

            public FrameLayout getSelectMarkView() {
                // Looks up the selection mark frame once and gives it the same square size as the
                // photo.
                if (mNotDownloaded == null) {
                    mNotDownloaded = (FrameLayout) base.findViewById(R.id.grid_item_selected_mark);

                    ViewGroup.LayoutParams layoutParams = mNotDownloaded.getLayoutParams();
                    layoutParams.width = mBoxSize;
                    layoutParams.height = mBoxSize;

                    mNotDownloaded.setLayoutParams(layoutParams);
                }

                return mNotDownloaded;
            }
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            ViewWrapper wrapper; // ViewHolder pattern 사용

            // Rows are recycled. A new row is inflated only when there is none to reuse, and its
            // wrapper travels with it in the tag.
            if (row == null) {
                row = mInflater.inflate(R.layout.media_store_file_picker_item, null);
                wrapper = new ViewWrapper(row);
                row.setTag(wrapper);
            } else {
                wrapper = (ViewWrapper) row.getTag();
            }

            final ImageView photoImageView = wrapper.getPhotoImage();

            // Placeholders show the blank tile shape with no mark. Clearing the tag makes
            // isVisible fail, so a late thumbnail callback cannot draw into this recycled view.
            if (position >= mFileListCount) {
                photoImageView.setTag(null);
                photoImageView.setImageResource(R.drawable.shape_image_select_tile);

                wrapper.getSelectMarkView().setVisibility(View.GONE);
            } else {
                MediaStoreFileInfo mediaInfo = items.get(position);

                if (mediaInfo != null) {
                    // The tag records which path this view currently shows. Once the view is
                    // rebound to another entry, callbacks for the old entry fail isVisible and are
                    // dropped.
                    photoImageView.setTag(mediaInfo.getFilePath());

                    // 썸네일 로드
                    MediaStoreThumbnailLoader thumbNailLoader = MediaStoreThumbnailLoader.getInstance();
                    // A null return shows the failure image. A drawable delivered later through
                    // imageLoaded replaces it only while the view still shows the same path.
                    Drawable imageDrawable = thumbNailLoader.loadPhoto(mediaInfo, new MediaStoreThumbnailLoader.ImageLoadedListener() {
                        @Override
                        public boolean isVisible(MediaStoreFileInfo fileInfo) {
                            return fileInfo != null && !ValidationUtils.isEmpty(fileInfo.getFilePath())
                                    && fileInfo.getFilePath().equals(photoImageView.getTag());
                        }

                        @Override
                        public void imageLoaded(MediaStoreFileInfo fileInfo, Drawable imageDrawable) {
                            if (isVisible(fileInfo)) {
                                photoImageView.setImageDrawable(imageDrawable);
                            }
                        }
                    });

                    if (imageDrawable == null) {
                        photoImageView.setImageResource(R.drawable.common_img_photo_fail);
                    } else {
                        photoImageView.setImageDrawable(imageDrawable);
                    }

                    // The mark is set from the entry's flag on every bind, because a recycled row
                    // would otherwise keep the previous entry's visibility.
                    if (mFileList.get(position).getSelected()) {
                        wrapper.getSelectMarkView().setVisibility(View.VISIBLE);
                    } else {
                        wrapper.getSelectMarkView().setVisibility(View.GONE);
                    }
                }
            }

            return row;
        }

    }

}
