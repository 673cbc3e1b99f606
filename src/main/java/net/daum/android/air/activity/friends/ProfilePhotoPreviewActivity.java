/*
 * Shows a user's profile photos in a swipeable full-screen gallery. When that user is the
 * signed-in one, the options menu also offers setting the main photo, saving to the device
 * gallery, forwarding and deleting. A caller starts it through one of the invokeActivity
 * overloads, which put the user key, title and main index into extras and hand any list of media
 * keys over through a static field. onCreate takes that list, asyncInitialize resolves the keys in
 * the background (fetching them from the server when none were given), and doPostInitialize then
 * builds the layout, adapter and gallery. The adapter shares mMediaList and mMainPosition with the
 * menu actions, so deleting a photo or changing the main photo changes what it draws; a
 * full-size-photo receiver lives from onCreate to onDestroy, and the refresh receiver only between
 * onStart and onStop.
 */
package net.daum.android.air.activity.friends;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.Display;
import android.view.GestureDetector;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.history.SaveMediaToGalleryTask;
import net.daum.android.air.activity.multimedia.imagegallery.BaseImageGalleryAdapter;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryIndividualPanel;
import net.daum.android.air.activity.multimedia.imagegallery.MediaKeyImageGallery;
import net.daum.android.air.activity.multimedia.imagegallery.imageview.GalleryImageView;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.UserDao;

public final class ProfilePhotoPreviewActivity extends BaseActivity {

    private static final String TAG = ProfilePhotoPreviewActivity.class.getSimpleName();

    private static final boolean TR_LOG = false;

    private static final String FILTER = "mypeople";
    /**
     * Created in onCreate; for the main photo of another user, getView gives it the target file
     * path, media key, image view and panel before the load call starts any download.
     */
    private FullSizePhotoReadyBroadcastReceiver mPhotoReadyBroadcastReceiver;

    /**
     * Media keys shown by the gallery. It is the same list object as the adapter's mMediaKeys, so
     * removals and insertions made in performDeleteProfile show up directly in the adapter.
     */
    private ArrayList<String> mMediaList;
    private ProfilePhotoPreviewGalleryAdapter mImageGalleryAdapter;

    private MediaKeyImageGallery mImageGallery;

    /**
     * Key of the profiled user, read from the extras. A match with the signed-in user's key turns
     * on my-profile mode; when it is empty, getView takes the main photo from the volatile
     * thumbnail path of its media key instead.
     */
    private String mPkKey = "";
    private String mTitle = "";
    /**
     * Index of the main photo in mMediaList. getView and getItemFilePath treat this index
     * specially and load the full-size profile file for it, while every other index goes through
     * the volatile thumbnails. changeProfileMainPhoto recomputes it, and a delete may shift it
     * down by one.
     */
    private int mMainPosition = 0;
    /**
     * Set on the AsyncTask worker thread during initialization, then read on the UI thread by the
     * menu, initLayout, wireUpControl and the adapter, all of which run only after onPostExecute.
     */
    private boolean isMyprofileMode;

    private LinearLayout mTitleLayer;
    private TextView mTitleText;
    private LinearLayout mButtonLayer;
    private LinearLayout mMenuButton;
    private TextView mNaviText;
    private LinearLayout mPreviousButton, mNextButton;

    private GestureDetector mGestureDetector;
    private Display mDisplay;

    /**
     * Carries the caller's list into the new instance by reference instead of through intent
     * extras. onCreate reads it and resets it to null, so each launch consumes it once; a second
     * invokeActivity before onCreate runs replaces the first list.
     */
    private static ArrayList<String> mMediaListIntentTemporary = null;

    /**
     * Starts the gallery for a result only when the sd card can be used; otherwise it shows a
     * MessagePopup and does not start the gallery. The request code is passed through unchanged,
     * and the activity reports RESULT_CANCELED unless setting or deleting a main photo succeeds.
     */
    public static void invokeActivity(Activity activity, ArrayList<String> mediaList,
        int index, int photoKey, String pkKey, String title, int chatGalleryPhoto) {
        if (ValidationUtils.canUseSdcard()) {

            Intent intent = new Intent (activity.getApplicationContext(),
                ProfilePhotoPreviewActivity.class);
            // Clear activities above an existing instance
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            intent.putExtra("GALLERY_CURRENT_IMAGE_POSITION", index);
            // The list is not copied: the gallery later removes from and reinserts into this same
            // object, so the caller's list changes with it.
            mMediaListIntentTemporary = mediaList;

            // Read back in doInBackground as mMainPosition when a list was supplied, so it must be
            // an index into mediaList rather than a media key.
            intent.putExtra("photoKey", photoKey);

            // Empty values are left out of the extras, so bundle.getString returns null for them
            // later. For pkKey that means my-profile mode stays off and no server fetch is
            // possible.
            if (!ValidationUtils.isEmpty(pkKey)) {
                intent.putExtra("pkKey", pkKey);
            }

            if (!ValidationUtils.isEmpty(title)) {
                intent.putExtra("title", title);
            }

            activity.startActivityForResult(intent, chatGalleryPhoto);
        }
        else {
            Intent intent = new Intent (activity, MessagePopup.class);
            intent.putExtra("message_popup_title", activity.getResources().getString(
                R.string.error_title_sdcard_is_not_mounted));
            intent.putExtra("message_popup_message", activity.getResources().getString(
                R.string.error_message_sdcard_is_not_mounted));
            intent.putExtra("message_popup_buttontype", 0);
            activity.startActivity(intent);
        }
    }

    /**
     * Does nothing at all when airUser is null: no popup and no activity start. Otherwise it
     * forwards the user's key and name as pkKey and title.
     */
    public static void invokeActivity(Activity activity, ArrayList<String> mediaList,
        int index, int photoKey, AirUser airUser, int photoIntentReqCode) {
        if (airUser != null) {
            invokeActivity(activity, mediaList, index, photoKey, airUser.getPkKey(), airUser.getName(), photoIntentReqCode);
        }
    }

    /**
     * Opens a single recommended user's photo without an sd card check and not for a result. The
     * "photo" extra becomes a one-item list in doInBackground.
     */
    public static void invokeActivity(Activity activity, AirRecommendUser mRecommendUser) {
        Intent intent = new Intent (activity.getApplicationContext(),
            ProfilePhotoPreviewActivity.class);
        if(mRecommendUser != null) {
            if (!ValidationUtils.isEmpty(mRecommendUser.getPkKey())) {
                intent.putExtra("pkKey", mRecommendUser.getPkKey());
            }

            if (!ValidationUtils.isEmpty(mRecommendUser.getPhoto())) {
                intent.putExtra("photo", mRecommendUser.getPhoto());
            }

            if (!ValidationUtils.isEmpty(mRecommendUser.getName())) {
                intent.putExtra("title", mRecommendUser.getName());
            }
        }

        // Clears any list left over from an earlier call that never reached onCreate, so this
        // launch falls through to the "photo" or pkKey path.
        mMediaListIntentTemporary = null;
        activity.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Makes pressing back report cancellation by default; performSetProfileMain and
        // performDeleteProfile overwrite this with RESULT_OK on success.
        setResult(RESULT_CANCELED, getIntent());

        isMyprofileMode = false;
        // Takes the handed-over list and clears the static field so that a later launch without a
        // list cannot pick up this one.
        mMediaList = mMediaListIntentTemporary;
        mMediaListIntentTemporary = null;

        // setContentView is deferred to doPostInitialize. Although mDisplay and the photo-ready
        // receiver are set after execute(), onPostExecute is posted to the main thread and cannot
        // run until onCreate returns, so both exist before any getView.
        asyncInitialize();

        mDisplay = getWindowManager().getDefaultDisplay();
        registerPhotoReadyBroadcastReceiver();
    }

    @Override
    public void onStart() {
        super.onStart();

        // The refresh receiver only matters while the gallery is visible, so it is paired with
        // onStop, unlike the photo-ready receiver, which is paired with onDestroy.
        registerRefreshGalleryBroadcastReceiver();
    }

    @Override
    public void onStop() {
        super.onStop();

        unregisterRefreshGalleryBroadcastReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterPhotoReadyBroadcastReceiver();
    }

    private void registerPhotoReadyBroadcastReceiver() {
        IntentFilter iff = new IntentFilter ("net.daum.air.PROFILE_FULLSIZE_PHOTO_READY");
        mPhotoReadyBroadcastReceiver = new FullSizePhotoReadyBroadcastReceiver(this, mDisplay);
        registerReceiver (mPhotoReadyBroadcastReceiver, iff);
    }

    private void unregisterPhotoReadyBroadcastReceiver() {
        unregisterReceiver(mPhotoReadyBroadcastReceiver);
    }

    /**
     * Every touch goes to the gesture detector so that single taps can toggle the HUD. The
     * gallery's own handling decides whether the event is consumed, and the method returns false
     * until the gallery exists.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (mGestureDetector != null) {
            mGestureDetector.onTouchEvent (event);
        }

        return mImageGallery != null? mImageGallery.onGalleryTouchEvent (event) : false;
    }
    
    /**
     * All items are added to group 0, and this method runs before every display of the menu.
     * Removing the group first keeps the items from being added again each time the menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        super.onPrepareOptionsMenu(menu);
        menu.removeGroup(0);
        
        return createOptionMenu (menu);
    }

    @Override
    public boolean onCreateOptionsMenu (Menu menu) {
        super.onCreateOptionsMenu(menu);

        return createOptionMenu (menu);
    }

    /**
     * Adds the four actions only in my-profile mode. Returning false for an empty menu keeps the
     * menu from appearing for other users.
     */
    private boolean createOptionMenu (Menu menu) {
        if (isMyprofileMode) {
            menu.add (0, C.Menu.SET_PROFILE_MAIN, 0, R.string.profile_set_main)
                .setIcon (getThemeDrawable (R.drawable.theme_option_menu_show_profile_icon));

            menu.add (0, C.Menu.SAVE_PICTURE_TO_GALLERY, 0, R.string.save_to_gallery)
                .setIcon (getThemeDrawable (R.drawable.theme_option_menu_gallery_icon));

            menu.add (0, C.Menu.FORWARD, 0, R.string.forward_to_friend)
                .setIcon (getThemeDrawable (R.drawable.theme_option_menu_send_icon));

            menu.add (0, C.Menu.DELETE_PICTURE, 0, R.string.menu_delete_message)
                .setIcon (getThemeDrawable (R.drawable.theme_option_menu_delete_icon));
        }

        return menu.size() > 0 ? true : false;
    }

    /**
     * Each action runs on the current gallery position; the event is still passed to super
     * afterwards.
     */
    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        switch (item.getItemId()) {
        case C.Menu.SET_PROFILE_MAIN:
            performSetProfileMain();
            break;

        case C.Menu.SAVE_PICTURE_TO_GALLERY:
            performSaveToGallery ();
            break;

        case C.Menu.FORWARD:
            performForwardToFriend ();
            break;

        case C.Menu.DELETE_PICTURE:
            performDeleteProfile ();
            break;

        default:
            break;
        }
        return super.onMenuItemSelected (featureId, item);
    }

    /**
     * Resolves the keys, the user and the main index off the UI thread because it may call the
     * server, then builds the UI or closes the activity.
     */
    private void asyncInitialize() {

        new AsyncTask<Void, Void, Boolean>() {

            private boolean mIsFile = false;
            private int mPosition;

            @Override
            protected void onPreExecute() {
                // Shows the busy indicator only when no list was handed over, which is the case
                // that may need a network fetch.
                if (mMediaList == null || mMediaList.size() == 0) {
                    beginBusy(R.string.loading_photo);
                }
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                boolean isInitialized = false;
                mIsFile = false;
                // Start position from the extras, defaulting to 0; it is replaced by the
                // main-photo index when the list comes from the server.
                mPosition = getIntent().getIntExtra("GALLERY_CURRENT_IMAGE_POSITION", 0);
                isInitialized = true;

                Bundle bundle = getIntent().getExtras();
                mPkKey = bundle.getString("pkKey");
                // Viewing one's own profile enables the edit menu and makes the adapter read the
                // locally stored profile photo for the main index.
                if (ValidationUtils.isSame(mPkKey, AirPreferenceManager.getInstance().getPkKey())) {
                    isMyprofileMode = true;
                }

                mTitle = bundle.getString("title");

                // There are three sources, tried in order. A supplied list keeps the given start
                // position and uses the "photoKey" index as main. A single "photo" key becomes a
                // one-item list with main index 0. Otherwise the photo list is fetched from the
                // server for pkKey.
                if (mMediaList != null && mMediaList.size() > 0) {
                    mMainPosition = bundle.getInt("photoKey", 0);
                    isInitialized = true;
                }
                else {
                    String photoKey = bundle.getString("photo");
                    if (!ValidationUtils.isEmpty(photoKey)) {
                        mMediaList = new ArrayList<String>();
                        mMediaList.add(photoKey);
                        isInitialized = true;
                    }
                    else if (!ValidationUtils.isEmpty(mPkKey))  {
                        // Group talk keys have no profile photos, so initialization fails and
                        // onPostExecute finishes the activity.
                        if (ValidationUtils.isGroupTalk(mPkKey)) {
                            isInitialized = false;
                        }
                        else {
                            UserDao.ProfilePhotoAllInfo profileAllInfo = UserDao.getProfilePhotoList(AirPreferenceManager.getInstance().getCookie(), mPkKey);
                            if (profileAllInfo != null && profileAllInfo.getPhotoList().size() > 0) {

                                //최초 상대방 프로파일 보여줄때
                                mPosition = 0;
                                // Counts entries before the main photo. For example, the list [a,
                                // b, c] with main photo b stops with mPosition 1, so the gallery
                                // opens on the main photo and mMainPosition becomes 1.
                                for (String key : profileAllInfo.getPhotoList()) {
                                    if (ValidationUtils.isSame(key, profileAllInfo.getMainPhoto()))
                                        break;
                                    mPosition++;
                                }
                                // Builds a new list from the server result, so later deletions
                                // edit this activity's own copy.
                                mMediaList = new ArrayList<String>(profileAllInfo.getPhotoList());
                                mMainPosition = mPosition;
                                isInitialized = true;
                            }
                            else {
                                isInitialized = false;
                            }
                        }
                    }
                    else {
                        isInitialized = false;
                    }
                }
                return isInitialized;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                endBusy();

                // On failure the activity closes without ever setting a layout.
                if (result) {
                    doPostInitialize (mPosition, mIsFile);
                }
                else {
                    finish ();
                }
            }

        }.execute();

    }

    /**
     * Must run after setContentView and after mImageGallery is created. It places the gallery in
     * the layout with weight 1 and fills the title bar only when a title exists. It hides the menu
     * button unless this is one's own profile, hides ok and cancel, and shows the previous and
     * next arrows.
     */
    private void initLayout() {
        final ViewGroup galleryLayoutArea = (ViewGroup) findViewById (R.id.galleryLayoutArea); 
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams (ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT);
        params.weight = 1.0f;

        galleryLayoutArea.addView (mImageGallery, params);

        // layer for title
        mTitleLayer = (LinearLayout) findViewById (R.id.titlebarLayout);
        mTitleText = (TextView) findViewById (R.id.nameField);

        if (!ValidationUtils.isEmpty(mTitle)) {
            mTitleLayer.setVisibility (View.VISIBLE);
            mTitleText.setText (mTitle);
        }

        mMenuButton = (LinearLayout) findViewById (R.id.menu);
        if (!isMyprofileMode) {
            mMenuButton.setVisibility (View.GONE);
            findViewById (R.id.menuDivBar).setVisibility (View.GONE);
        }

        // Layer for button
        mButtonLayer = (LinearLayout) findViewById (R.id.buttonCommandPannel);
        mButtonLayer.setVisibility (View.VISIBLE);

        findViewById (R.id.cancelButton).setVisibility (View.GONE);
        findViewById (R.id.okButton).setVisibility (View.GONE);

        mNaviText = (TextView) findViewById (R.id.naviText);
        mPreviousButton = (LinearLayout) findViewById (R.id.previousButton2);
        mPreviousButton.setVisibility (View.VISIBLE);
        mNextButton = (LinearLayout) findViewById (R.id.nextButton2);
        mNextButton.setVisibility(View.VISIBLE);

    }

    /**
     * Needs the views found by initLayout. It binds the menu button only in my-profile mode,
     * routes the arrows to the gallery, and builds the tap detector that onTouchEvent feeds.
     */
    private void wireUpControl() {
        if (isMyprofileMode) {
            mMenuButton.setOnClickListener (new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOptionsMenu ();
                }
            });
        }

        mPreviousButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mImageGallery != null) {
                    mImageGallery.onPreviousButton ();
                }
            }
        });

        mNextButton.setOnClickListener (new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mImageGallery != null) {
                    mImageGallery.onNextButton ();
                }
            }
        });

        mGestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener(){

            private final Animation mFadeIn = AnimationUtils.loadAnimation(getApplicationContext(),
                android.R.anim.fade_in);
            private final Animation mFadeOut = AnimationUtils.loadAnimation(getApplicationContext(),
                android.R.anim.fade_out);

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                toggleHudLayer (mFadeIn, mFadeOut);
                // Returning false leaves the tap unconsumed; the fade animations are loaded once
                // and reused on every toggle.
                return false;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Returning false leaves scrolling entirely to the gallery's own touch handling.
                return false;
            }
        });
    }

    /**
     * Order matters here. The layout must exist before initLayout calls findViewById, and the
     * adapter before the gallery receives it. showHudLayer comes last because it calls
     * refreshArrowButton, which reads the adapter, the gallery and the views.
     */
    private void doPostInitialize(int position, boolean isFile) {
        setContentView (R.layout.image_gallery_main);
        mImageGalleryAdapter = new ProfilePhotoPreviewGalleryAdapter(isFile);

        mImageGallery = new MediaKeyImageGallery(this);
        mImageGallery.setPaddingWidth (5);
        mImageGallery.setAdapter (mImageGalleryAdapter, position);

        initLayout ();
        wireUpControl ();
        showHudLayer (null);
    }

    /**
     * The navigation text is a one-based position over the total in two colours. For example,
     * position 0 of 3 photos gives "1 / 3" with the 1 in white and the 3 in grey.
     */
    private void refreshNaviText() {
        String naviText = String.format("<font color=#ffffff>%d</font> / <font color=#929292>%d</font>",
            mImageGallery.getCurrentPosition() + 1, mImageGalleryAdapter.getCount());
        mNaviText.setText(Html.fromHtml( naviText ));
    }

    /**
     * The arrows are enabled and untinted only when there is more than one photo; with one photo
     * they are disabled and tinted grey. A NullPointerException from any step is caught, which
     * also skips refreshNaviText.
     */
    private void refreshArrowButton() {
        try {
            if (mImageGalleryAdapter.getCount() > 1) {
                mPreviousButton.setEnabled (true);
                ((ImageView) findViewById (R.id.previousButtonImage)).setColorFilter (null);

                mNextButton.setEnabled (true);
                ((ImageView) findViewById (R.id.nextButtonImage)).setColorFilter (null);
            } else {
                mPreviousButton.setEnabled (false);
                ((ImageView) findViewById (R.id.previousButtonImage)).setColorFilter (Color.GRAY, PorterDuff.Mode.SRC_ATOP);

                mNextButton.setEnabled (false);
                ((ImageView) findViewById (R.id.nextButtonImage)).setColorFilter (Color.GRAY, PorterDuff.Mode.SRC_ATOP);
            }

            refreshNaviText();
        } catch (NullPointerException npe) {
        }
    }

    /**
     * Shows both bars and, through showButtonLayer, refreshes the arrows and counter even when the
     * bars were already visible.
     */
    private void showHudLayer(Animation anim) {
        showButtonLayer(anim);
        showTitleLayer(anim);
    }

    /**
     * The visibility of the button bar alone decides the direction, and the title bar follows it,
     * so the two stay in step.
     */
    private void toggleHudLayer(Animation animIn, Animation animOut) {
        if (mButtonLayer != null) {
            boolean isShow = mButtonLayer.getVisibility () == View.GONE? true: false;
            if (isShow) {
                showHudLayer (animIn);
            }
            else {
                hideButtonLayer (animOut);
                hideTitleLayer (animOut);
            }
        }

    }

    /**
     * The animation runs only on an actual change to visible. The arrows and counter are refreshed
     * on every call, including after the gallery position changes.
     */
    private void showButtonLayer(Animation anim) {
        if (mButtonLayer != null) {
            if (mButtonLayer.getVisibility () != View.VISIBLE) {
                if (anim != null) {
                    mButtonLayer.startAnimation (anim);
                }
                mButtonLayer.setVisibility (View.VISIBLE);
            }
        }
        refreshArrowButton ();
    }

    private void hideButtonLayer(Animation anim) {
        if (mButtonLayer != null) {
            if (mButtonLayer.getVisibility () != View.GONE) {
                if (anim != null) {
                    mButtonLayer.startAnimation (anim);
                }
                mButtonLayer.setVisibility (View.GONE);
            }
        }
    }

    /**
     * Also needs a non-empty title, so tapping never reveals an empty title bar.
     */
    private void showTitleLayer(Animation anim) {
        if (mTitleLayer != null) {
            if (mTitleLayer.getVisibility () != View.VISIBLE && !ValidationUtils.isEmpty(mTitle)) {
                if (anim != null) {
                    mTitleLayer.startAnimation (anim);
                }
                mTitleLayer.setVisibility (View.VISIBLE);
            }
        }
    }

    private void hideTitleLayer(Animation anim) {
        if (mTitleLayer != null) {
            if (mTitleLayer.getVisibility () != View.GONE) {
                if (anim != null) {
                    mTitleLayer.startAnimation (anim);
                }
                mTitleLayer.setVisibility (View.GONE);
            }
        }
    }

    /**
     * One receiver handles both a finished media transfer and a request to redraw the current
     * image.
     */
    private void registerRefreshGalleryBroadcastReceiver() {
        IntentFilter iff = new IntentFilter ("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
        iff.addAction ("net.daum.air.REFRESH_IMAGE_GALLERY");

        mRefreshGalleryBroadcastReceiver = new RefreshGalleryBroadcastReceiver ();
        registerReceiver (mRefreshGalleryBroadcastReceiver, iff);
    }

    private void unregisterRefreshGalleryBroadcastReceiver() {
        unregisterReceiver (mRefreshGalleryBroadcastReceiver);
    }

    private RefreshGalleryBroadcastReceiver mRefreshGalleryBroadcastReceiver;

    /**
     * For a finished transfer, an empty file path only hides the progress of the matching view,
     * passing whether RESULT_CODE equals 11; otherwise the matching current view is redrawn. For a
     * refresh request, an unsupported image gets a toast, and an unchecked image is marked checked
     * and its view recycled so it is drawn again as a normal image.
     */
    private class RefreshGalleryBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && mImageGallery != null) {
                if (intent.getAction ().equals ("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED")) {

                    String filePathUri = intent.getStringExtra ("FILE_PATH_URI");
                    // 받은 미디어가 손상 되어서 broadcast 받은 경우엔 무조건 progress bar만 닫아야 한다
                    if (ValidationUtils.isEmpty(filePathUri)) {
                        mImageGallery.hideProgressInCurrentViewIfNeeded (intent.getStringExtra ("MEDIA_TRANSFER_KEY"),
                            intent.getIntExtra ("RESULT_CODE", -1) == 11);
                    }
                    else {
                        mImageGallery.refreshCurrentViewIfNeeded (intent.getStringExtra ("MEDIA_TRANSFER_KEY"));
                    }

                } else if (intent.getAction ().equals ("net.daum.air.REFRESH_IMAGE_GALLERY")) {

                    // if current view has been shown as checked media type
                    // image
                    // reshow view with normal image view
                    showHudLayer (null);
                    int index = mImageGallery.getCurrentPosition ();
                    String mediaKey = mImageGalleryAdapter.getItem (index);

                    if (mImageGalleryAdapter.isUnsupportedImage (mediaKey)) {
                        AirToastManager.showToastMessageCustom (R.string.error_toast_damaged_or_unsuporoted_media_type, Toast.LENGTH_SHORT);

                    } else if (mImageGalleryAdapter.isUncheckedImage (mediaKey)) {
                        mImageGalleryAdapter.setUncheckedImage (mediaKey, false);
                        mImageGallery.recycleView (mImageGallery.getCurrentViewNumber (),
                            mImageGallery.getCurrentPosition ());
                    }
                }
            }
        }
    }

    /**
     * Supplies the gallery's panels from the shared key list, deciding per position where the
     * image comes from: a local file, the stored profile photo, a full-size download, or a
     * volatile thumbnail.
     */
    public final class ProfilePhotoPreviewGalleryAdapter extends BaseImageGalleryAdapter {

        private ArrayList<String> mMediaKeys = null;
        private ArrayList<String> mImageContents = null;
        private boolean mIsFile = false;

        /**
         * Uses mMediaList by reference. An empty list stands in when mMediaList is null, so
         * getCount returns 0 instead of failing.
         */
        public ProfilePhotoPreviewGalleryAdapter(boolean isFile) {
            mIsFile = isFile;
            if (mMediaList != null) {
                mMediaKeys = mMediaList;
            }

            if (mImageContents == null) {
                mImageContents = new ArrayList<String> ();
            }

            if (mMediaKeys == null) {
                mMediaKeys = new ArrayList<String> ();
            }
        }

        @Override
        public int getCount() {
            return mMediaKeys.size();
        }

        public boolean isFile() {
            return mIsFile;
        }

        /**
         * Used by save and forward. In file mode the key is the path itself. The main index maps
         * to the locally stored profile photo for one's own profile, or to the full-size profile
         * file for mPkKey otherwise. Other indexes map to a file in the volatile thumbnail folder,
         * and an index out of range gives null.
         */
        public String getItemFilePath(int position) {
            String filePath = null;
            if (position >= 0 && position < mMediaKeys.size()) {
                if (mIsFile)
                    filePath = mMediaKeys.get(position);
                else if (position == mMainPosition) {
                    if (isMyprofileMode)
                        filePath = AirPreferenceManager.getInstance().getProfilePhotoFilePath();
                    else
                        filePath = FileUtils.getProfileFullSizePhotoFilePath(mPkKey);
                }
                else {
                    filePath = C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH + 
                        FileUtils.getFullSizePhotoFileName(mMediaKeys.get(position));
                }
            }
            return filePath;
        }

        /**
         * Returns null for an index out of range, for example a stale gallery position after a
         * delete.
         */
        @Override
        public String getItem(int position) {
            String mediaKey = null;
            if (position >= 0 && position < mMediaKeys.size()) {
                mediaKey = mMediaKeys.get(position);
            }
            return mediaKey;
        }

        public String getItemContent(int position) {
            String content = null;
            if (position >= 0 && position < mImageContents.size()) {
                content = mImageContents.get(position);
            }
            return content;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Reuses convertView when it is given and otherwise creates a new panel. Nothing is drawn
         * for an empty key. File mode scales the file to a density-based size. The main index
         * loads the full-size profile photo, falling back to a smaller cached photo and then to a
         * default image. Other indexes first show the volatile thumbnail and then start a full
         * load.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageGalleryIndividualPanel panel = null;

            if (convertView == null) {
                convertView = new ImageGalleryIndividualPanel(ProfilePhotoPreviewActivity.this);
                panel = (ImageGalleryIndividualPanel) convertView;
            }
            else
                panel = (ImageGalleryIndividualPanel) convertView;

            GalleryImageView imageView = panel.getImageView ();
            String mediaKey = getItem (position);

            if (!ValidationUtils.isEmpty(mediaKey)) {
                if (mIsFile) {
                    // The target size is 400 scaled by the screen density, so the decoded bitmap
                    // stays bounded on any device.
                    int targetSize = PhotoUtils.computeImageSizeByDeviceDensity(
                        ProfilePhotoPreviewActivity.this, 400);
                    Bitmap bitmap = PhotoUtils.resizePhotoWithSameRatio(
                        ProfilePhotoPreviewActivity.this, mediaKey, targetSize);
                    if (bitmap != null) {
                        imageView.setImage (bitmap);
                    }
                }
                else {
                    if (position == mMainPosition) {
                        if (isMyprofileMode) {
                            imageView.setTag (mediaKey);
                            // One's own main photo is read from the locally stored profile file
                            // rather than downloaded.
                            String fullSizeFilePath = AirPreferenceManager.getInstance().getProfilePhotoFilePath();
                            int targetSize = PhotoUtils.computeImageSizeByDeviceDensity(
                                ProfilePhotoPreviewActivity.this, 400);
                            Bitmap bitmap = PhotoUtils.resizePhotoWithSameRatio(
                                ProfilePhotoPreviewActivity.this, fullSizeFilePath, targetSize);
                            imageView.setImage (bitmap);
                        }
                        else {
                            String fullSizeFilePath;
                            // Without a user key there is no profile file name, so the main image
                            // falls back to the volatile thumbnail path of its media key.
                            if (ValidationUtils.isEmpty(mPkKey))
                                fullSizeFilePath = WasMediaManager.getVolatileThumbnailFilePath (mediaKey);
                            else
                                fullSizeFilePath = FileUtils.getProfileFullSizePhotoFilePath(mPkKey);
                            imageView.setTag (fullSizeFilePath);

                            boolean fallback = false;
                            if (!ValidationUtils.isEmpty(mediaKey)) {
                                // The receiver receives this panel's target before the load call,
                                // so a download started by that call can be shown when its
                                // broadcast arrives.
                                mPhotoReadyBroadcastReceiver.setAdditionalInfo (fullSizeFilePath, mediaKey, imageView, panel);
                                if (!WasMediaManager.getInstance().loadAndSetFullSizeProfilePhotoOrDownload(
                                    ProfilePhotoPreviewActivity.this,
                                    mDisplay,
                                    fullSizeFilePath, 
                                    mediaKey, 
                                    panel)) {

                                    // The load call returned false, so a smaller photo is tried:
                                    // by user key when there is one, otherwise only from the cache
                                    // by media key.
                                    Bitmap bitmap = null;
                                    if (!ValidationUtils.isEmpty(mPkKey)) {
                                        bitmap = AirProfileImageLoader.getInstance().loadPhoto (mPkKey, 64);
                                    }
                                    else {
                                        // in case of the temp photo file is not exist
                                        bitmap = AirProfileImageLoader.getInstance().getPhotoFromCacheOnly (mediaKey, "uri");
                                    }

                                    if (bitmap != null) {
                                        imageView.setImage (bitmap);
                                    }
                                    else {
                                        fallback = true;
                                    }
                                }
                            }
                            else {
                                fallback = true;
                            }

                            // No photo could be produced, so the default profile placeholder is
                            // shown instead of an empty panel.
                            if (fallback) {
                                BitmapDrawable bitmapImage;
                                if (isMyprofileMode) {
                                    bitmapImage = (BitmapDrawable) getResources().getDrawable(R.drawable.friend_img_profile_default_me);
                                }
                                else {
                                    bitmapImage = (BitmapDrawable) getResources().getDrawable(R.drawable.friend_img_profile_default_you);
                                }
                                if(bitmapImage != null) {
                                    imageView.setImage(bitmapImage.getBitmap());
                                }
                            }
                        }

                    } else {
                        // Show the volatile thumbnail first, then load the image
                        imageView.setImage (WasMediaManager.getInstance().getVolatileThumbnail(mediaKey, null));
                        imageView.setTag(mediaKey);

                        WasMediaManager.getInstance().loadAndSetImage(
                            getWindowManager().getDefaultDisplay(), 
                            mediaKey, 
                            panel, 
                            true,
                            position != mImageGallery.getCurrentPosition());
                    }
                }
            }
            return convertView;
        }

        /**
         * Produces a blank panel tagged "invalid" with no image and its progress bar hidden.
         */
        @Override
        public View getInvalidView(int position, View convertView, ViewGroup parent) {
            ImageGalleryIndividualPanel panel;
            if (convertView == null) {
                convertView = new ImageGalleryIndividualPanel(ProfilePhotoPreviewActivity.this);
                panel = (ImageGalleryIndividualPanel) convertView;
            }
            else
                panel = (ImageGalleryIndividualPanel) convertView;

            GalleryImageView imageView = panel.getImageView ();
            if (imageView != null) {
                imageView.setTag("invalid");
                imageView.setImage(null);
            }
            panel.hideProgressBar ();
            return convertView;
        }
    }

    /**
     * Makes the currently shown photo the main one. Result 4 means it already is the main photo, 1
     * means the server or the local update failed, and 0 means success, which broadcasts a profile
     * change and sets RESULT_OK.
     */
    private void performSetProfileMain() {
        new AsyncTask<Void, Void, Integer>() {
            private static final int RC_CURRENT = 4;

            @Override
            protected void onPreExecute() {
                beginBusy (R.string.set_profile_main_photo);
            }

            @Override
            protected Integer doInBackground(Void... params) {

                int result = 0;
                // The current main photo is rejected before any network call.
                if (mMainPosition == mImageGallery.getCurrentPosition()) {
                    result = RC_CURRENT;
                } 
                else {
                    String key = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
                    
                    // The server is updated first; local state and mMainPosition change only after
                    // it accepts.
                    boolean ret = UserDao.updateProfileMainPhoto(
                        AirPreferenceManager.getInstance().getCookie(), key);

                    if (ret == false) {
                        result = 1;
                    } else {
                        if (changeProfileMainPhoto (key) == false) {
                            result = 1;
                        }
                    }
                }

                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                endBusy ();
                if (result == RC_CURRENT){
                    showMessage (R.string.error_title_noti, R.string.error_message_profile_photo_current_main);
                }
                else if (result == 1){
                    showMessage (R.string.error_title_network, R.string.error_message_network);
                }         
                else {
                    AirApplication.getInstance().sendBroadcast(new Intent ("net.daum.air.MY_PROFILE_CHANGED"));
                    setResult (RESULT_OK, getIntent ());
                }
            }
        }.execute();
    }

    /**
     * Saves the file behind the current position under a newly generated image file name; an empty
     * path does nothing, and an unmounted sd card shows an error instead.
     */
    private void performSaveToGallery() {
        if (ValidationUtils.canUseSdcard()) {
            String path = mImageGalleryAdapter.getItemFilePath(mImageGallery.getCurrentPosition());
            if (!ValidationUtils.isEmpty(path)) {
                // Save to gallery from local file
                new SaveMediaToGalleryTask(this, path, FileUtils.generateImageFilename(null), false).execute();
            }
        }
        else {
            showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
        }
    }

    /**
     * Copies the current photo to a new file and hands it to recipient picking as a send intent,
     * then closes this gallery. An empty path does nothing.
     */
    private void performForwardToFriend() {
        String filePath = mImageGalleryAdapter.getItemFilePath (mImageGallery.getCurrentPosition ());
        if (!ValidationUtils.isEmpty(filePath)) {
            String destFilePath = FileUtils.generateImageFilePath ();
            
            // 일부 이미지의 경우 정방향을 판단하지 못하는 기기로 인해 orientation을 0으로 수정한다.
            if (PhotoUtils.rotateImageFileToZeroForUpload (this, filePath, destFilePath) == false) {
                FileUtils.fileCopy (filePath, destFilePath);
            }

            String fileUrl = "mypto://sendMessage?fileUrl=" + Uri.encode ("file://" + destFilePath);

            Intent sendIntent = new Intent ();
            sendIntent.setAction (android.content.Intent.ACTION_SEND);
            sendIntent.setData (Uri.parse (fileUrl));

            PickRecipientsActivity.invokeActivityToComposeNewMessageByUri (this, sendIntent, true);
            finish ();
        }
    }

    /**
     * Deletes the current photo on the server after first removing it from the shared list. The
     * server's answer decides the new main photo. On failure the key is put back, and on success
     * the gallery is rebuilt or the activity closes when no photo is left.
     */
    private void performDeleteProfile() {
        new AsyncTask<Void, Void, Integer>() {

            @Override
            protected void onPreExecute() {
                beginBusy (R.string.delete_profile_photo);
            }

            @Override
            protected Integer doInBackground(Void... params) {
                int result = 0;

                String key = mImageGalleryAdapter.getItem(mImageGallery.getCurrentPosition());
                // A key that is not in the list gives -1, which is treated as a failure without
                // calling the server.
                int position = mMediaList.indexOf(key);

                if (position != -1) {
                    mMediaList.remove (position);

                    String mainMediaKey = UserDao.deleteProfilePhoto(
                        AirPreferenceManager.getInstance().getCookie(), key);

                    // An empty answer means failure, so the key is put back at its old index. "NL"
                    // means the main photo is unchanged. Any other answer names the new main
                    // photo, and mMainPosition is recomputed for it.
                    if (!ValidationUtils.isEmpty (mainMediaKey)) {
                        if (!ValidationUtils.isSame (mainMediaKey, "NL")) {
                            if (changeProfileMainPhoto (mainMediaKey) == false) {
                                result = 1;
                            }
                        }
                        else if (position < mMainPosition) {
                            mMainPosition--;
                        }
                    }
                    else {
                        mMediaList.add (position, key);
                        result = 1;
                    }
                }
                else {
                    result = 1;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Integer result) {
                endBusy();

                if (result == 1) {
                    showMessage (R.string.error_title_network, R.string.error_message_network);
                }
                else {
                    // The stored photo count follows the shared list, which already lacks the
                    // deleted key.
                    AirPreferenceManager.getInstance().setProfilePhotoCount (mMediaList.size());
                    AirApplication.getInstance().sendBroadcast(new Intent ("net.daum.air.MY_PROFILE_CHANGED"));
                    setResult (RESULT_OK, getIntent ());
                    // If there's rest photo exists, keep showing gallery
                    if (mMediaList.size() > 0) {
                        int index = mImageGallery.getCurrentPosition ();
                        // The position is clamped to the shorter list. For example, deleting the
                        // last of 3 photos at index 2 leaves 2 photos and shows index 1.
                        if (index >= mMediaList.size ()) {
                            index = mMediaList.size () - 1;
                        }

                        // A new adapter over the same list, keeping the file mode, makes the
                        // gallery read the new count and the shifted items.
                        mImageGalleryAdapter = new ProfilePhotoPreviewGalleryAdapter (mImageGalleryAdapter.isFile());
                        mImageGallery.setAdapter (mImageGalleryAdapter, index);
                        showHudLayer (null);

                    } else {
                        // No photo left: clear the stored profile photo and close
                        FileUtils.deleteFile(AirPreferenceManager.getInstance().getProfilePhotoFilePath());
                        AirPreferenceManager.getInstance().setProfilePhotoMediaKey(null);
                        AirPreferenceManager.getInstance().setProfilePhotoFilePath(null);
                        showMessage(R.string.error_title_noti, R.string.error_message_profile_photo_not_available);
                        finish();
                    }
                }
            }

        }.execute();
    }

    /**
     * Updates the signed-in user's main photo, then finds its index by a linear scan. For example,
     * [a, b, c] with key c gives 2. It runs on the worker thread of both callers and returns true
     * in every case.
     */
    private boolean changeProfileMainPhoto(String key) {
        AirUserManager.getInstance().changeMyProfileMainPhoto (key);

        // reuse mainPosition with changed mainkey value.
        mMainPosition = 0;
        for (String item : mMediaList) {
            if (ValidationUtils.isSame(item, key)) {
                break;
            }
            mMainPosition++;
        }

        return true;
    }
}
