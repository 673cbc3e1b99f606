/*
 * Shows a profile dialog for one of four subjects: a user or channel from the local user store, a
 * recommended user passed as a parcel, or the signed-in user's own profile. onCreate picks the
 * subject from the intent extras, and initView hands off to one of four init methods. Each init
 * method fills views reached through ViewWrapper and wires buttons through ButtonWrapper, keyed by
 * the ButtonType constants. Photo refresh, previous-photo lookup, profile upload and contact sync
 * run in AsyncTasks, and a registered FullSizePhotoReadyBroadcastReceiver finishes full-size photo
 * display. Actions that need confirmation start popups for a result and continue in
 * onActivityResult, keyed by request code.
 */
package net.daum.android.air.activity.friends;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.view.Display;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.addfriend.RecommendFriendsCacheManager;
import net.daum.android.air.activity.channel.ChannelRecommendMessageTask;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.common.InputBoxEditPopup;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.multimedia.editor.ImageEditCropActivity;
import net.daum.android.air.activity.setting.MyProfileEditActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.activity.task.PhishinReportTask;
import net.daum.android.air.activity.task.WasAddMyPeopleBuddyTask;
import net.daum.android.air.activity.task.WasBlockFriendTask;
import net.daum.android.air.activity.task.WasFavoriteAddRemoveTask;
import net.daum.android.air.activity.task.WasPhotoViewerTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirGiftManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirShortCutManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.business.contacts.AirContactAccountManager;
import net.daum.android.air.business.contacts.SyncAdapter;
import net.daum.android.air.business.contacts.model.ContactUser;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhoneNumUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.TransmitCancelChecker;
import net.daum.android.air.common.UIHelper;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMedia;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.mf.common.task.AsyncTask;

public class UserInfoDialog extends BaseActivity {

    private static final String TAG = UserInfoDialog.class.getSimpleName();
    private static final boolean TR_LOG = false;

    private Context mContext = null;
    private Display mDisplay = null;

    private AirUserManager mUserManager;
    private AirPreferenceManager mPreferenceManager;
    /**
     * The user or channel being shown. onCreate sets it only when the pkKey extra belongs to
     * someone other than the signed-in user, and refreshView replaces it with a fresh store
     * lookup. When it is null, mRecommendUser or mMyProfileInfo decides which view is built.
     */
    private AirUser mUser = null;
    /**
     * True when the pkKey extra equals the signed-in user's own key. initView then builds the
     * own-profile view, with the camera icon and the EditMyProfile and Memo buttons.
     */
    private boolean mMyProfileInfo = false;
    /**
     * Parcel read from the AIR_RECOMMEND_USER extra. It is read only when the intent carries no
     * pkKey extra, so it and mUser are never both set.
     */
    private AirRecommendUser mRecommendUser;
    private ViewWrapper mViewWrapper;

    /**
     * Target path created just before the image editor starts; the edited photo is written here in
     * the EDIT_PICTURE result. It is saved in onSaveInstanceState so the path survives if the
     * activity is recreated while the editor is open.
     */
    private String mCapturePhotoPath = null;
    /**
     * Path of the last edited photo that was written successfully and handed to
     * SaveProfileImageTask, which reads it to decide whether to upload. onActivityResult deletes
     * the capture file only when it differs from this path, so the uploaded file is kept.
     */
    private String mLastPhotoPath = null;
    
    /**
     * One receiver created lazily by initUserView or initMyProfileView, each listening for
     * different actions. Those init methods run again many times, so the null check there keeps
     * the receiver from being registered more than once. onDestroy unregisters it.
     */
    private BroadcastReceiver mBroadcastReceiver = null;

    /**
     * Running previous-photo lookup. onDestroy cancels it, and its own onPostExecute clears this
     * field once it completes on a live activity.
     */
    private GetPrevPhotoTask mPrevPhotoTask = null;
    /**
     * Profile-seen time as it was before this visit marks the profile seen in onCreate.
     * GetPrevPhotoTask and the photo viewer get it so they count photos newer than the last visit
     * rather than newer than now.
     */
    private long mLastProfileSeenTime = 0;
    
    /**
     * Request code for the take/pick photo chooser started by onCreateCustomContextMenu;
     * onActivityResult hands its result to onCustomContextItemSelected.
     */
    private static final int CONTEXT_MENU_CAMERA = 1000;
    private static final String FILTER = "mypeople";

    /**
     * Receives PROFILE_FULLSIZE_PHOTO_READY. Each photo-showing init method calls
     * setAdditionalInfo on it with the local path, photo URI and target views, so it must be
     * registered in onCreate before initView runs.
     */
    private FullSizePhotoReadyBroadcastReceiver mPhotoReadyBroadcastReceiver;
    private ButtonWrapper mButtonWrapper;

    /**
     * Opens the dialog for a recommended user. No pkKey extra is added, so onCreate takes the
     * recommend branch and requires this parcel to be non-null.
     */
    public static void invokeActivity(Context context, AirRecommendUser recommendUser) {
        Intent i = new Intent(context.getApplicationContext(), UserInfoDialog.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.putExtra("AIR_RECOMMEND_USER", recommendUser);
        context.startActivity(i);
    }

    /**
     * Shortcut for the three-argument form with isGroupMember false.
     */
    public static void invokeActivity(Context context, String pkKey) {
        invokeActivity(context, pkKey, false);
    }
    
    /**
     * An empty pkKey is left out of the intent. If the intent then has no extras at all, getExtras
     * returns null and onCreate finishes at once.
     */
    public static void invokeActivity(Context context, String pkKey, boolean isGroupMember) {
        Intent i = new Intent(context.getApplicationContext(), UserInfoDialog.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!ValidationUtils.isEmpty(pkKey)) {
            i.putExtra("pkKey", pkKey);
        }
        context.startActivity(i);
    }

    /**
     * Same as invokeActivity but started for a result from a TalkActivity, so the Chat and Memo
     * listeners can hand RESULT_OK with SHOW_SOFT_INPUT back to that chat instead of opening
     * another one.
     */
    public static void invokeActivityForResult(TalkActivity context, String pkKey, int requestCode) {
        Intent i = new Intent(context.getApplicationContext(), UserInfoDialog.class);
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (!ValidationUtils.isEmpty(pkKey)) {
            i.putExtra("pkKey", pkKey);
        }
        context.startActivityForResult(i, requestCode);
    }

    /**
     * Opens the dialog from an encrypted key plus service id. The background step decrypts the key
     * through the server, makes sure the user exists in the local store, and only then calls
     * invokeActivity with the plain key. A busy dialog covers the work, and cancelling it only
     * sets mCanceled, so the network work still finishes but nothing is launched afterwards.
     */
    public static void invokeActivityWithPkKey(final Context context, final String pkKey, final String svcId) {
        new AsyncTask<Void, Void, Boolean>() {
            private String mResultText = null;
            private ProgressDialog mProgressDialog = null;
            private boolean mCanceled = false;
            private String encryptPkKey = pkKey;
            private String serviceId = svcId;
            // Starts out holding the encrypted value and is overwritten with the decrypted key in
            // doInBackground. onPostExecute passes it to invokeActivity.
            private String plainPkKey = encryptPkKey;

            @Override
            protected void onPreExecute() {
                mProgressDialog = new ProgressDialog(context);
                mProgressDialog.setCanceledOnTouchOutside(false);
                mProgressDialog.show();
                mProgressDialog.setContentView(R.layout.popup_busy);
                ((TextView) mProgressDialog.findViewById(R.id.progressPopup_message)).setText(R.string.message_loading);
                mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mCanceled = true;
                    }
                });
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                Boolean result = null;
                // An empty decrypted key returns false with mResultText still null, so
                // onPostExecute launches nothing and shows no error popup.
                plainPkKey = UserDao.getPkKeyDecrypt(AirPreferenceManager.getInstance().getCookie(), encryptPkKey,
                        serviceId);
                if (ValidationUtils.isEmpty(plainPkKey)) {
                    result = false;
                } else if (AirUserManager.getInstance().getMyPeople(plainPkKey) != null) {
                    result = true;
                } else {
                    ArrayList<AirUser> userList = new ArrayList<AirUser>();
                    try {
                        ArrayList<AirUser> profileList = UserDao.getProfile(AirPreferenceManager.getInstance()
                                .getCookie(), plainPkKey);
                        if (profileList != null && profileList.size() > 0) {
                            for (AirUser profile : profileList) {
                                // Profiles with an empty key, or keys that
                                // ValidationUtils.isNotMyPeopleUser flags, are dropped. Every
                                // other profile is kept for insertion.
                                if (ValidationUtils.isEmpty(profile.getPkKey()) || ValidationUtils.isNotMyPeopleUser(profile.getPkKey())) {
                                } else {
                                    // A profile with a photo URI is marked for a photo update.
                                    // When initUserView later sees the mark, it downloads and
                                    // saves the thumbnail.
                                    if (!ValidationUtils.isEmpty(profile.getPhotoUri())) {
                                        profile.setNeedDBPhotoUpdate(true);
                                    } else {
                                        profile.setNeedDBPhotoUpdate(false);
                                    }
                                    userList.add(profile);
                                }
                            }
                        }
                    } catch (Exception e) {
                        // Any failure while fetching profiles sets the network error text and
                        // returns false, and onPostExecute turns that into a MessagePopup.
                        mResultText = context.getResources().getString(R.string.error_message_network);
                        return false;
                    }
                    if (userList.size() > 0) {
                        // All kept profiles are inserted inside a single transaction opened and
                        // closed on the same database handle.
                        AirUserDao userDao = AirUserDao.getInstance();
                        SQLiteDatabase transactionDB = userDao.beginTransaction();
                        for (AirUser user : userList) {
                            AirUserDao.getInstance().safeInsert(user);
                        }
                        userDao.endTransaction(transactionDB);
                    }
                    // This returns true even when every profile was filtered out. The dialog then
                    // opens, and onCreate finishes again when getMyPeople finds no such user.
                    result = true;
                }
                return result;
            }

            @Override
            protected void onPostExecute(Boolean value) {
                // After a cancel, nothing is launched and the busy dialog is left alone, since
                // cancelling already closed it.
                if (!mCanceled) {
                    if (value) {
                        invokeActivity(context, plainPkKey);
                    } else {
                        if (!ValidationUtils.isEmpty(mResultText)) {
                            Intent i = new Intent(context, MessagePopup.class);
                            i.putExtra("message_popup_title", context.getResources().getString(
                                    R.string.error_title_network));
                            i.putExtra("message_popup_message", mResultText);
                            context.startActivity(i);
                        }
                    }
                    // The dialog is dismissed only while it still shows, and any exception from
                    // dismiss is swallowed.
                    if (mProgressDialog != null && mProgressDialog.isShowing()) {
                        try {
                            mProgressDialog.dismiss();
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }.execute();
    }

    /**
     * Picks the subject from the extras and finishes early on anything it cannot show. The checks
     * run in this order: no extras, a group-talk key, the signed-in user's own key, an unknown
     * user, user type 4, and a withdrawn user (which gets a message first). With no pkKey extra, a
     * recommend parcel is required instead.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getIntent().getExtras() == null) {
            finish();
            return;
        } else {
            mContext = this;
            mDisplay = getWindowManager().getDefaultDisplay();
            mUserManager = AirUserManager.getInstance();
            mPreferenceManager = AirPreferenceManager.getInstance();

            mMyProfileInfo = false;

            String gpkKey = getIntent().getExtras().getString("pkKey");
            if (!ValidationUtils.isEmpty(gpkKey)) {
                if (ValidationUtils.isGroupTalk(gpkKey)) {
                    finish();
                    return;
                } 
                // A key equal to the stored own key selects the own-profile view; no store lookup
                // is done for it.
                if (gpkKey.equals(mPreferenceManager.getPkKey())) {
                    ActionStatManager.getInstance().increaseActionCnt(10012);
                    mMyProfileInfo = true;
                } else {
                    mUser = mUserManager.getMyPeople(gpkKey);
                    if (mUser == null) {
                        finish();
                        return;
                    } else if (mUser != null && mUser.getUserType() == 4) {
                        finish();
                        return;
                    } else if (mUser != null && mUser.isWithdrawedUser()) {
                        showMessage(R.string.error_title_noti,R.string.friend_error_exited);
                        finish();
                        return;
                    }
                    // The previous seen time is kept before markProfileSeenTime overwrites it, so
                    // later photo queries can use the time of the last visit.
                    mLastProfileSeenTime = mUser.getLastProfileSeenTime();
                    // In both branches the seen time is marked and the user row is written back.
                    // Only an updated profile also sends UPDATE_PROFILE_SEEN_TIME carrying the
                    // key.
                    if (mUser.isProfileUpdated()) {
                        mUser.markProfileSeenTime();
                        AirUserDao.getInstance().update(mUser);
                        Intent intent = new Intent("net.daum.air.UPDATE_PROFILE_SEEN_TIME");
                        intent.putExtra("pkKey", mUser.getPkKey());
                        mContext.sendBroadcast(intent);
                    } else {
                        mUser.markProfileSeenTime();
                        AirUserDao.getInstance().update(mUser);
                    }
                }
            } else {
                // Without a pkKey extra, the only other accepted source is the recommend parcel.
                mRecommendUser = (AirRecommendUser) getIntent().getParcelableExtra("AIR_RECOMMEND_USER");
                if (mRecommendUser == null) {
                    finish();
                    return;
                }
            }

            // The content view must be set before the wrappers are used, because ViewWrapper finds
            // views lazily with findViewById. The photo-ready receiver must exist before initView
            // calls setAdditionalInfo on it.
            setContentView(R.layout.friends_user_info);
            mViewWrapper = new ViewWrapper();
            mButtonWrapper = new ButtonWrapper();
            registerPhotoReadyBroadcastReceiver();
            // view init
            initView();
        }
    }

    /**
     * initView runs here as well as in onCreate, so on first launch each init method runs twice.
     * The mBroadcastReceiver null checks keep that from registering receivers twice. The layout
     * listener added here is removed again in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
        
        // add global layout listener for resizing photo and contents.
        initView();
        mViewWrapper.addScrollViewGlobalLayoutListener();

        // If a full-size download for this photo URI is already running, for example one started
        // before a restart, its progress bar is moved into this dialog.
        if (mUser != null && !ValidationUtils.isEmpty(mUser.getPhotoUri())) {
            ProfilePhotoFullSizeDownloadTask currentTask = ProfilePhotoFullSizeDownloadTask.isDownloading(mUser.getPhotoUri());
            if (currentTask != null) {
                mViewWrapper.showPhotoLoadProgress(currentTask.getProgress());
            }
        }
    }

    /**
     * Removing the listener here keeps add and remove paired over each start/stop cycle.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // remove global layout listener.
        mViewWrapper.removeScrollViewGloabalLayoutListener();
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /**
     * Both receivers are unregistered, and a pending previous-photo task is cancelled. The task's
     * onCancelled clears its running flag, so a thumbnail that arrives late is not decoded.
     */
    @Override
    protected void onDestroy() {
        unregisterPhotoReadyBroadcastReceiver();
        if (mBroadcastReceiver != null) {
            unregisterReceiver(mBroadcastReceiver);
        }
        if (mPrevPhotoTask != null) {
            mPrevPhotoTask.cancel(true);
        }
        super.onDestroy();
    }

    /**
     * Reloads mUser from the store and refreshes the favorite star. A recommended user gets the
     * star refreshed only once it exists in the store.
     */
    @Override
    public void refreshView() {
        super.refreshView();
        
        if (mUser != null) {
            mUser = mUserManager.getMyPeople(mUser.getPkKey());
            refreshUserFavorite(mUser);
        } else if (mRecommendUser != null) {
            AirUser airUser = mUserManager.getMyPeople(mRecommendUser.getPkKey());
            if (airUser != null) {
                refreshUserFavorite(airUser);
            }
        }
    }

    /**
     * Only the two photo paths are saved. That is enough for an EDIT_PICTURE result that arrives
     * after recreation to find its output file.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mCapturePhotoPath", mCapturePhotoPath);
        outState.putString("mLastPhotoPath", mLastPhotoPath);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCapturePhotoPath = savedInstanceState.getString("mCapturePhotoPath");
        mLastPhotoPath = savedInstanceState.getString("mLastPhotoPath");
    }

    /**
     * Registers the full-size photo receiver for the PROFILE_FULLSIZE_PHOTO_READY action. The
     * display is passed along so the receiver can size what it loads.
     */
    private void registerPhotoReadyBroadcastReceiver() {
        IntentFilter intentFilter = new IntentFilter("net.daum.air.PROFILE_FULLSIZE_PHOTO_READY");
        mPhotoReadyBroadcastReceiver = new FullSizePhotoReadyBroadcastReceiver(this, mDisplay);
        registerReceiver(mPhotoReadyBroadcastReceiver, intentFilter);
    }
    
    private void unregisterPhotoReadyBroadcastReceiver() {
        if (mPhotoReadyBroadcastReceiver != null)
            unregisterReceiver(mPhotoReadyBroadcastReceiver); 
    }

    /**
     * Theme views are loaded first. Then exactly one init method runs, chosen in the order mUser
     * (channel keys first), mRecommendUser, mMyProfileInfo. Close is wired in every case.
     */
    private void initView() {
        mViewWrapper.loadTheme();

        if (mUser != null) {
            if (ValidationUtils.isChannelTalk(mUser.getPkKey())) {
                ActionStatManager.getInstance().increaseActionCnt(17401);
                initChannelView();
            } else {
                ActionStatManager.getInstance().increaseActionCnt(17504);
                initUserView();
            }
        } else if (mRecommendUser != null) {
            initRecommendUserView();
        } else if (mMyProfileInfo) {
            ActionStatManager.getInstance().increaseActionCnt(17502);
            initMyProfileView();
        }
        mViewWrapper.getCloseButton().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.Close));
    }

    /**
     * Channel profile: the favorite star is hidden and the recommend-channel icon is shown. The
     * photo is synced the same way as in initUserView, the photo counter is hidden, and the two
     * buttons are ChannelHome and ChannelRecently.
     */
    private void initChannelView() {
        
        // view. set channel special view. 
        
        mViewWrapper.getFavorite().setVisibility(View.GONE);
        mViewWrapper.getRecommendChannel().setVisibility(View.VISIBLE);
        mViewWrapper.getRecommendChannel().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.ChannelRecommend));

        String photoUri = mUser.getPhotoUri();
        String photoLocalPath = FileUtils.getProfileFullSizePhotoFilePath(mUser.getPkKey());
        
        // Tells the photo-ready receiver which file, URI and views to update when a full-size
        // download started below completes.
        mPhotoReadyBroadcastReceiver.setAdditionalInfo(photoLocalPath, photoUri, mViewWrapper.getPhotoImage(), mViewWrapper.getPhotoLoadProgress());
        
        try {
            // Three cases. With a URI and either the update mark or a missing thumbnail file, the
            // stale full-size file and its memory copy are dropped and a 120x120 thumbnail is
            // fetched in the background. With no URI, the local thumbnail and full-size copies are
            // deleted. With a URI and an existing thumbnail, nothing is done.
            if (!ValidationUtils.isEmpty(mUser.getPhotoUri()) 
                    && (mUser.needDBPhotoUpdate() || !FileUtils.isExistFile(FileUtils.getProfileThumbnailPhotoFilePath(mUser.getPkKey())))) {
                FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(mUser.getPkKey()));
                WasMediaManager.getInstance().removeUserFullSizeProfileFromMemoryCache(mUser.getPkKey());
                // download and save thumbnail
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        byte[] buffer = MediaDao.downloadThumbNail(mPreferenceManager.getCookie(), mUser.getPhotoUri(),"120", "120");
                        if (buffer != null && mUserManager.saveThumbnailPhotoByPkKey(mUser.getPkKey(), buffer)) {
                            // After the thumbnail is saved, the update mark is cleared and the
                            // contact-photo mark is set. CheckSyncInfoTask reads that mark to
                            // request a photo sync. The row is then persisted and the cached
                            // bitmap evicted, so the next load reads the new file.
                            mUser.setNeedDBPhotoUpdate(false);
                            mUser.setNeedContactPhotoUpdate(true);

                            mUserManager.updateAirUser(mUser);
                            AirProfileImageLoader.getInstance().deleteCache(mUser, AirProfileImageLoader.FLAG_USER);
                            
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {                               
                            }
                            
                            // Announces the new thumbnail for this key. In the user view, the
                            // receiver registered in initUserView reruns that method for a
                            // matching key.
                            Intent intent = new Intent("net.daum.air.UPDATE_PHOTO_SINGLE");
                            intent.putExtra("pkKey", mUser.getPkKey());
                            mContext.sendBroadcast(intent);
                        }
                        return null;
                    }
                }.execute();
            } else if (ValidationUtils.isEmpty(mUser.getPhotoUri())) {
                // The single-photo broadcast is sent only when a thumbnail file was actually
                // deleted.
                if (FileUtils.deleteFile(FileUtils.getProfileThumbnailPhotoFilePath(mUser.getPkKey()))) {
                    AirProfileImageLoader.getInstance().deleteCache(mUser, AirProfileImageLoader.FLAG_USER);
                    
                    Intent intent = new Intent("net.daum.air.UPDATE_PHOTO_SINGLE");
                    intent.putExtra("pkKey", mUser.getPkKey());
                    mContext.sendBroadcast(intent);
                }
                FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(mUser.getPkKey()));
                WasMediaManager.getInstance().removeUserFullSizeProfileFromMemoryCache(mUser.getPkKey());
            }
        } catch (Exception e) {
            
        }
        
        
        // When the full-size photo is neither loaded nor being downloaded, the cached thumbnail
        // from AirProfileImageLoader is shown instead. With no thumbnail either, the image is
        // cleared.
        if (!WasMediaManager.getInstance().loadAndSetFullSizeProfilePhotoOrDownload(
                mContext, mDisplay, photoLocalPath, photoUri, mViewWrapper.getPhotoImage(), mViewWrapper.getPhotoLoadProgress())) {
            Bitmap photo = AirProfileImageLoader.getInstance().loadPhoto(mUser, AirProfileImageLoader.FLAG_USER);
            if (photo != null) {
                mViewWrapper.getPhotoImage().setImageBitmap(photo);
            } else {
                mViewWrapper.getPhotoImage().setImageDrawable(null);
            }
        }
        mViewWrapper.getPhotoCountButton().setVisibility(View.GONE);
        
        // set profile title
        mViewWrapper.getUserName().setText(mUser.getName());
        
        // set profile status
        if (!ValidationUtils.isEmpty(mUser.getStatus())) {
            mViewWrapper.getUserStatus().setText(mUser.getStatus());
        } else {
            mViewWrapper.getUserStatus().setVisibility(View.GONE);
        }
        
        // init its color and event
        initButtons(ButtonType.ChannelHome, ButtonType.ChannelRecently);
    }

    /**
     * Builds the user profile. It runs from onCreate and onStart and again each time the receiver
     * below fires, so every view property it touches is set explicitly on each run.
     */
    private void initUserView() {
        mViewWrapper.getFavorite().setVisibility(View.VISIBLE);
        refreshUserFavorite(mUser);

        // Block status is read once and drives the menu icon, photo tap, photo counter and button
        // choice below. The menu icon appears only for user type 0, when not blocked, and when the
        // key is not the fixed key the Memo button chats with.
        boolean isBlockUser = mUserManager.isBlockUser(mUser.getPkKey());
        // if isBlockUser, do not show the menu (option menu)
        if (mUser.getUserType() == 0 && !isBlockUser
                && !ValidationUtils.isSame(mUser.getPkKey(), "PU_O8HXAvR38hQ0"))
        {
            mViewWrapper.getMenuButton().setVisibility(View.VISIBLE);
            mViewWrapper.getMenuButton().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.Menu));
        }
        
        // register broadcast receiver
        if (mBroadcastReceiver == null) {
            // Reacts to four actions. Single-photo updates rerun the view only when the broadcast
            // key matches the shown user; the other three actions rerun it unconditionally.
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String intentFilterId = intent.getAction();
                    if (intentFilterId.equals("net.daum.air.UPDATE_PHOTO_SINGLE")) {
                        if (mUser != null) {
                            String pkKey = intent.getStringExtra("pkKey");
                            if (!ValidationUtils.isEmpty(pkKey)) {
                                if (mUser != null && !ValidationUtils.isEmpty(mUser.getPkKey())) {
                                    if (mUser.getPkKey().equals(pkKey))
                                        initUserView();
                                }
                            }
                        }
                    } else if (intentFilterId.equals("net.daum.air.UPDATE_PHOTO_ALL")) {
                        initUserView();
                    } else if (intentFilterId.equals("net.daum.air.UPDATE_AIR_USER_DB_END")) {
                        initUserView();
                    } else if (intentFilterId.equals("net.daum.air.UPDATE_BLOCKED_AIR_USER")) {
                        initUserView();
                    }
                }
            };
            IntentFilter filer = new IntentFilter("net.daum.air.UPDATE_PHOTO_SINGLE");
            filer.addAction("net.daum.air.UPDATE_PHOTO_ALL");
            filer.addAction("net.daum.air.UPDATE_AIR_USER_DB_END");
            filer.addAction("net.daum.air.UPDATE_BLOCKED_AIR_USER");
            registerReceiver(mBroadcastReceiver, filer);
        }
        
        // Set when a full-size photo was loaded or its download started, or when a thumbnail
        // fallback is shown for a non-empty URI. Only then does tapping the photo open the viewer.
        boolean photoAvailable = false;
        
        
        String photoUri = mUser.getPhotoUri();
        String photoLocalPath = FileUtils.getProfileFullSizePhotoFilePath(mUser.getPkKey());
        
        // Same receiver setup and three-case thumbnail sync as in initChannelView, keyed by this
        // user's pkKey.
        mPhotoReadyBroadcastReceiver.setAdditionalInfo(photoLocalPath, photoUri, mViewWrapper.getPhotoImage(), mViewWrapper.getPhotoLoadProgress());
        
        try {
            if (!ValidationUtils.isEmpty(mUser.getPhotoUri()) 
                    && (mUser.needDBPhotoUpdate() || !FileUtils.isExistFile(FileUtils.getProfileThumbnailPhotoFilePath(mUser.getPkKey())))) {
                FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(mUser.getPkKey()));
                WasMediaManager.getInstance().removeUserFullSizeProfileFromMemoryCache(mUser.getPkKey());
                // download and save thumbnail
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... arg0) {
                        byte[] buffer = MediaDao.downloadThumbNail(mPreferenceManager.getCookie(), mUser.getPhotoUri(),"120", "120");
                        if (buffer != null && mUserManager.saveThumbnailPhotoByPkKey(mUser.getPkKey(), buffer)) {
                            mUser.setNeedDBPhotoUpdate(false);
                            mUser.setNeedContactPhotoUpdate(true);

                            mUserManager.updateAirUser(mUser);
                            AirProfileImageLoader.getInstance().deleteCache(mUser, AirProfileImageLoader.FLAG_USER);
                            
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {                               
                            }
                            
                            Intent intent = new Intent("net.daum.air.UPDATE_PHOTO_SINGLE");
                            intent.putExtra("pkKey", mUser.getPkKey());
                            mContext.sendBroadcast(intent);
                        }
                        return null;
                    }
                }.execute();
            } else if (ValidationUtils.isEmpty(mUser.getPhotoUri())) {
                if (FileUtils.deleteFile(FileUtils.getProfileThumbnailPhotoFilePath(mUser.getPkKey()))) {
                    AirProfileImageLoader.getInstance().deleteCache(mUser, AirProfileImageLoader.FLAG_USER);
                    
                    Intent intent = new Intent("net.daum.air.UPDATE_PHOTO_SINGLE");
                    intent.putExtra("pkKey", mUser.getPkKey());
                    mContext.sendBroadcast(intent);
                }
                FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(mUser.getPkKey()));
                WasMediaManager.getInstance().removeUserFullSizeProfileFromMemoryCache(mUser.getPkKey());
            }
        } catch (Exception e) {
            
        }
       
        
        // When the full-size photo is unavailable, the cached thumbnail is shown.
        // setImageBitmap(null) clears the image when none is cached.
        if (!WasMediaManager.getInstance().loadAndSetFullSizeProfilePhotoOrDownload(
                mContext, mDisplay, photoLocalPath, photoUri, mViewWrapper.getPhotoImage(), mViewWrapper.getPhotoLoadProgress())) {
            Bitmap photo = AirProfileImageLoader.getInstance().loadPhoto(mUser, AirProfileImageLoader.FLAG_USER);
            mViewWrapper.getPhotoImage().setImageBitmap(photo);
            if (!ValidationUtils.isEmpty(photoUri)) {
                photoAvailable = true;
            }
        } else {
            // A true result means the full-size photo was set or is downloading, so the photo
            // counts as available.
            photoAvailable = true;
        }
        
        if (photoAvailable && mUser.getUserType() == 0 && isBlockUser == false) {
            // photo exists. set click listener for fullpopup.
            mViewWrapper.getPhotoImage().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.Photo));
        }

        // set photo count
        int photoCount = mUser.getPhotoCount();
        // The photo counter shows only for user type 0, when not blocked, for non-bot-event
        // buddies and with a photo count above zero. A default thumbnail stands in until
        // GetPrevPhotoTask supplies the previous photo and the new-photo badge.
        if (mUser.getUserType() == 0 && isBlockUser == false && mUser.isBotEventBuddy() == false && photoCount > 0) {
            // show the default thumbnail until the previous photo is loaded
            mViewWrapper.getPhotoPrevImage().setImageDrawable(
                    AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon));
            
            // search to prev/next photo for user
            mPrevPhotoTask = new GetPrevPhotoTask(mUser.getPkKey());
            mPrevPhotoTask.execute();
            mViewWrapper.getPhotoCount().setText(Integer.toString(photoCount));
            mViewWrapper.getPhotoCountButton().setOnClickListener(
                        mButtonWrapper.getClickListener(ButtonType.PhotoCount));
            mViewWrapper.getPhotoCountButton().setVisibility(View.VISIBLE);
        } else {
            mViewWrapper.getPhotoCountButton().setVisibility(View.GONE);
        }

        // set profile title
        mViewWrapper.getUserName().setText(mUser.getName());

        // Phone number and mail are shown only for user type 0. Tapping the number dials only on
        // devices where canUseTelephony is true.
        if (mUser.getUserType() == 0) {

            // set profile pn
            mViewWrapper.getUserPn().setText(PhoneNumUtils.convertToDashedCtn(mUser.getPn()));
            if(ValidationUtils.canUseTelephony(mContext))
                mViewWrapper.getUserPn().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.CallOver3G));

            // set profile email
            String mail = mUser.getServerEmail();
            if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
                if (ValidationUtils.isEmpty(mail)) {
                    mViewWrapper.getUserMail().setText("");
                } else {
                    mViewWrapper.getUserMail().setText("(" + mail + ")");
                }
            }
        }

        // set pc_only info
        if (mUser.isPcOnly()) {
            mViewWrapper.getPcIcon().setVisibility(View.VISIBLE);
        } else {
            mViewWrapper.getPcIcon().setVisibility(View.GONE);
        }

        // set profile status
        if (!ValidationUtils.isEmpty(mUser.getStatus())) {
            mViewWrapper.getUserStatus().setVisibility(View.VISIBLE);
            mViewWrapper.getUserStatus().setText(mUser.getStatus());
        } else {
            mViewWrapper.getUserStatus().setVisibility(View.GONE);
        }

        // init its color and event
        if (isBlockUser) {
            // Blocked users get a single Unblock button, which also hides the second slot.
            initButtons(ButtonType.BlockRelease);
        } else if (mUser.getUserType() == 0) {
            // For user type 0: special buddies get Chat only; PC-only users get Chat and FreeCall;
            // everyone else gets Chat and FreeCall plus the Gift icon when domestic functions are
            // on.
            if (mUser.isSpecialBuddy()) {
                initButtons(ButtonType.Chat);
            } else if(mUser.isPcOnly()) {
                initButtons(ButtonType.Chat, ButtonType.FreeCall);
            } else {
                showButtonIfDomestic(ButtonType.Gift);
                initButtons(ButtonType.Chat, ButtonType.FreeCall);
            }
        } else {
            // For other user types: bot-event buddies get AddFriend only; the rest get AddFriend
            // and Block plus the Report icon when domestic functions are on.
            if(mUser.isBotEventBuddy()) {
                initButtons(ButtonType.AddFriend);
            } else {
                showButtonIfDomestic(ButtonType.Report);
                initButtons(ButtonType.AddFriend, ButtonType.Block);
            }
        }
    }
    
    /**
     * Sets the star's selected state from isFavorite and wires the toggle, or hides the star for
     * users that are not type 0 or are blocked. It never makes the star visible, so initUserView
     * shows it before calling this.
     */
    private void refreshUserFavorite(AirUser user) {
        if (user.getUserType() == 0 
                && mUserManager.isBlockUser(user.getPkKey()) == false) {
            // set favorite
            if (user.isFavorite()) {
                mViewWrapper.getFavorite().setSelected(true);
            } else {
                mViewWrapper.getFavorite().setSelected(false);
            }
            mViewWrapper.getFavorite().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.Favorite));
        } else {
            mViewWrapper.getFavorite().setVisibility(View.GONE);
        }
    }

    /**
     * Recommended-user profile. A local user is looked up only for recommend type 1, and that
     * lookup decides both the favorite star and the button pair.
     */
    private void initRecommendUserView() {
        // look up the buddy if already in my people
        AirUser airUser = null;
        if (mRecommendUser.getRecommendType() == 1) {
            airUser = mUserManager.getMyPeople(mRecommendUser.getPkKey());
        }
        if (airUser != null) {
            refreshUserFavorite(airUser);
        } else {
            mViewWrapper.getFavorite().setVisibility(View.GONE);
        }

        // set photo bitmap
        String photoUri = mRecommendUser.getPhoto();
        // Recommended photos are cached under a volatile thumbnail path derived from the URI
        // rather than the per-user pkKey path.
        if (!ValidationUtils.isEmpty(photoUri)) {
            String photoLocalPath = WasMediaManager.getVolatileThumbnailFilePath(photoUri);
            mPhotoReadyBroadcastReceiver.setAdditionalInfo(photoLocalPath, photoUri, mViewWrapper.getPhotoImage(), mViewWrapper.getPhotoLoadProgress());
            
            boolean photoAvailable = false;
            if (!WasMediaManager.getInstance().loadAndSetFullSizeProfilePhotoOrDownload(
                    mContext, mDisplay, photoLocalPath, photoUri, mViewWrapper.getPhotoImage(), mViewWrapper.getPhotoLoadProgress())) {
                
                // loadPhoto returns a cached bitmap at once, or null and later calls imageLoaded.
                // The callback sets the image and makes the photo tappable. isVisible returns true
                // for every key, so the callback is never suppressed for visibility.
                Bitmap photo = AirProfileImageLoader.getInstance().loadPhoto(mRecommendUser, AirProfileImageLoader.FLAG_RECOMMEND_USER, new AirProfileImageLoader.ImageLoadedListener() {

                    @Override
                    public boolean isVisible(String key) {
                        return true;
                    }

                    @Override
                    public void imageLoaded(String key, Bitmap image) {
                        if(image != null) {
                            mViewWrapper.getPhotoImage().setImageBitmap(image);
                            mViewWrapper.getPhotoImage().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.Photo));
                        }
                    }});
                
                // A bitmap returned directly counts as an available photo. On null, the image is
                // cleared and only the later callback can make it tappable.
                if (photo != null) {
                    mViewWrapper.getPhotoImage().setImageBitmap(photo);
                    photoAvailable = true;
                } else {
                    mViewWrapper.getPhotoImage().setImageDrawable(null);
                }
            } else {
                photoAvailable = true;
            }
            
            if (photoAvailable) {
                mViewWrapper.getPhotoImage().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.Photo));
            }
        } else {
            mViewWrapper.getPhotoImage().setImageDrawable(null);
        }

        // set photo count
        mViewWrapper.getPhotoCountButton().setVisibility(View.GONE);

        // set profile title
        mViewWrapper.getUserName().setText(mRecommendUser.getName());

        // set profile status
        if (!ValidationUtils.isEmpty(mRecommendUser.getUserStatus())) {
            mViewWrapper.getUserStatus().setText(mRecommendUser.getUserStatus());
        } else {
            mViewWrapper.getUserStatus().setVisibility(View.GONE);
        }

        // Recommend type 1 with a local user of type 0 gets Chat and Remove. Other type-1 cases
        // get AddFriend. All other recommend types get AddFriend and Block, plus Report when
        // domestic functions are on.
        if (mRecommendUser.getRecommendType() == 1) {
            if (airUser != null && airUser.getUserType() == 0) {
                initButtons(ButtonType.Chat, ButtonType.RemoveFriend);
            } else {
                initButtons(ButtonType.AddFriend);
            }
        } else {
            showButtonIfDomestic(ButtonType.Report);
            initButtons(ButtonType.AddFriend, ButtonType.Block);
        }
    }

    /**
     * Own profile. The camera icon opens the photo chooser, and the receiver reruns this method
     * when MY_PROFILE_CHANGED arrives, which SaveProfileImageTask sends after a successful upload.
     */
    private void initMyProfileView() {
        // init favorite
        mViewWrapper.getFavorite().setVisibility(View.GONE);
        mViewWrapper.getCameraButton().setVisibility(View.VISIBLE);
        mViewWrapper.getCameraButton().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.Camera));

        // register broadcast receiver
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent.getAction().equals("net.daum.air.MY_PROFILE_CHANGED")) {
                        initMyProfileView();
                        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
                            boolean existDaumId = AirAccountManager.getInstance().existDaumId();
                            // Shows a login prompt once: with domestic functions on, when
                            // existDaumId is false, flag 32768 is unset and the stored photo count
                            // is 10 or more. The flag is set before the popup starts, so later
                            // changes skip it.
                            if (existDaumId == false
                                    && mPreferenceManager.getFlagValue(32768) == false
                                    && mPreferenceManager.getProfilePhotoCount() >= 10) {
                                mPreferenceManager.setFlagValue(32768, true);
                                Intent i = new Intent(mContext, MessagePopup.class);
                                String desc = getString(R.string.reserved_profile_if_use_daum_id);
                                i.putExtra("message_popup_message", desc);
                                i.putExtra("message_popup_buttontype", 11);
                                String leftBtn = getString(R.string.settings_button_login);
                                String rightBtn = getString(R.string.button_later);
                                i.putExtra("message_popup_left_btn_text", leftBtn);
                                i.putExtra("message_popup_right_btn_text", rightBtn);
                                startActivity(i);
                            }
                        }
                    }
                }
            };
            registerReceiver(mBroadcastReceiver, new IntentFilter("net.daum.air.MY_PROFILE_CHANGED"));
        }
        
        boolean applyDefaultImage = false;
        
        // set photo bitmap
        String filePath = mPreferenceManager.getProfilePhotoFilePath();
        // The photo is read from the stored local file, which needs the SD card. It is resized to
        // a square of the size computeImageSizeByDeviceDensity gives for 400.
        if (!ValidationUtils.isEmpty(filePath) && ValidationUtils.canUseSdcard()) {
            int size = PhotoUtils.computeImageSizeByDeviceDensity(this, 400);
            Bitmap photo = PhotoUtils.resizePhoto(this, filePath, size, size);
            if (photo != null) {
                mViewWrapper.getPhotoImage().setImageBitmap(photo);
                // photo exists. set click listener for fullpopup.
                mViewWrapper.getPhotoImage().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.Photo));
            } else {
                applyDefaultImage = true;
            }
        } else {
            applyDefaultImage = true;
        }
        
        // With no usable photo, the image is cleared and tapping it opens the take/pick chooser
        // instead of the viewer.
        if (applyDefaultImage) {
            // when photo is not exists, remove old photo image, and apply default icon. 
            // set default image and change click listener. for popup menu and guide profile photo upload.
            mViewWrapper.getPhotoImage().setImageDrawable(null);
            mViewWrapper.getPhotoImage().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.Camera));
        }

        // set photo count
        int photoCount = mPreferenceManager.getProfilePhotoCount();
        // The counter uses the stored own photo count. GetPrevPhotoTask still runs for the own
        // key, but its badge branch hides the badge for that key.
        if (photoCount > 0) {
            // show the default thumbnail until the previous photo is loaded
            mViewWrapper.getPhotoPrevImage().setImageDrawable(
                    AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon));
            // search to prev/next photo for user
            mPrevPhotoTask = new GetPrevPhotoTask(mPreferenceManager.getPkKey());
            mPrevPhotoTask.execute();
            mViewWrapper.getPhotoCount().setText(Integer.toString(photoCount));
            mViewWrapper.getPhotoCountButton().setOnClickListener(mButtonWrapper.getClickListener(ButtonType.PhotoCount));
            mViewWrapper.getPhotoCountButton().setVisibility(View.VISIBLE);
        } else {
            mViewWrapper.getPhotoCountButton().setVisibility(View.GONE);
        }

        // set profile title
        mViewWrapper.getUserName().setText(mPreferenceManager.getName());

        // set profile pn
        mViewWrapper.getUserPn().setText(PhoneNumUtils.convertToDashedCtn(mPreferenceManager.getPn()));

        // set profile email
        String mail = mPreferenceManager.getEmail();
        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            if (ValidationUtils.isEmpty(mail)) {
                mViewWrapper.getUserMail().setText("");
            } else {
                mViewWrapper.getUserMail().setText("(" + mail + ")");
            }
        }

        // set profile status
        if (!ValidationUtils.isEmpty(mPreferenceManager.getStatus())) {
            mViewWrapper.getUserStatus().setVisibility(View.VISIBLE);
            mViewWrapper.getUserStatus().setText(mPreferenceManager.getStatus());
        } else {
            mViewWrapper.getUserStatus().setVisibility(View.GONE);
        }

        // init its color and event
        showButtonIfDomestic(ButtonType.Gift);
        // The Gift icon is shown first, when domestic functions are on, and then the EditMyProfile
        // and Memo pair is set.
        initButtons(ButtonType.EditMyProfile, ButtonType.Memo);
    }

    /**
     * Only Gift and Report map to views here; any other type is ignored. When domestic functions
     * are off, nothing is changed and the view keeps its layout visibility.
     */
    private void showButtonIfDomestic(int buttonType) {
        boolean isDomesticVersion = AirLocaleManager.getInstance().isDomesticFunctionEnabled();
        if (isDomesticVersion) {
            View view = null;
            if (buttonType == ButtonType.Gift) {
                view = mViewWrapper.getGift();
            } else if (buttonType == ButtonType.Report){
                view = mViewWrapper.getReport();
            }
            if (view != null) {
                view.setVisibility(View.VISIBLE);
                view.setOnClickListener(mButtonWrapper.getClickListener(buttonType));
            }
        }
    }
    
    /**
     * One-button form. It hides the second slot, so a rerun that switches from two buttons to one,
     * e.g. after blocking, does not leave a stale second button.
     */
    private void initButtons(int buttonType) {
        mViewWrapper.getButton2Layout().setVisibility(View.GONE);
        mViewWrapper.getButton1Image().setImageDrawable(
                getThemeDrawable(mButtonWrapper.getBackgroundResourceId(buttonType)));
        mViewWrapper.getButton1Text().setText(mButtonWrapper.getStringResourceId(buttonType));
        mViewWrapper.getButton1Layout().setOnClickListener(mButtonWrapper.getClickListener(buttonType));
    }
    
    /**
     * Two-button form. It makes the second slot visible again, since the one-button form may have
     * hidden it on an earlier run.
     */
    private void initButtons(int button1Type, int button2Type) {
        mViewWrapper.getButton1Image().setImageDrawable(
                getThemeDrawable(mButtonWrapper.getBackgroundResourceId(button1Type)));
        mViewWrapper.getButton1Text().setText(mButtonWrapper.getStringResourceId(button1Type));
        mViewWrapper.getButton1Layout().setOnClickListener(mButtonWrapper.getClickListener(button1Type));

        mViewWrapper.getButton2Layout().setVisibility(View.VISIBLE);
        mViewWrapper.getButton2Image().setImageDrawable(
                getThemeDrawable(mButtonWrapper.getBackgroundResourceId(button2Type)));
        mViewWrapper.getButton2Text().setText(mButtonWrapper.getStringResourceId(button2Type));
        mViewWrapper.getButton2Layout().setOnClickListener(mButtonWrapper.getClickListener(button2Type));
    }

    /**
     * Builds the take/pick picture menu as parallel id and title arrays. The choice returns under
     * CONTEXT_MENU_CAMERA and continues in onCustomContextItemSelected.
     */
    private void onCreateCustomContextMenu() {
        ArrayList<Integer> itemsId = new ArrayList<Integer>();
        ArrayList<String> itemsTitle = new ArrayList<String>();

        itemsId.add(C.Menu.TAKE_PICTURE);
        itemsTitle.add(getResources().getString(R.string.settings_myprofile_take_picture));

        itemsId.add(C.Menu.PICK_PICTURE);
        itemsTitle.add(getResources().getString(R.string.settings_myprofile_pick_picture));

        // create array and intent.
        int[] itemsIdInt = new int[itemsId.size()];
        String[] itemsTitleString = new String[itemsTitle.size()];
        for (int i = 0; i < itemsId.size(); i++) {
            itemsIdInt[i] = itemsId.get(i).intValue();
            itemsTitleString[i] = itemsTitle.get(i);
        }

        Intent intent = new Intent();
        intent.setClass(this, CustomContextMenu.class);
        intent.putExtra("context_menu_position", 0);
        intent.putExtra("context_menu_title", this.getResources().getString(R.string.settings_myprofile_picture));
        intent.putExtra("context_menu_item_id", itemsIdInt);
        intent.putExtra("context_menu_item_title", itemsTitleString);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, CONTEXT_MENU_CAMERA);
    }

    /**
     * Continues each popup or picker flow started in this class, keyed by the request code that
     * started it. Flows that need the returned extras check data for null first.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 3 comes from the EDIT menu item's name popup; the entered name is sent
            // to the server by modifyMypeopleBuddy.
            case 3:
                if (resultCode == RESULT_OK && data != null) {
                    String name = data.getStringExtra("EDIT_TEXT_DEFAULT");
                    modifyMypeopleBuddy(name);
                }
                break;
            // Request code 18 comes from the ChannelRecommend picker. The chosen gid and gpkKey
            // are sent with the channel id, and the dialog finishes whether or not a target was
            // picked.
            case 18:
                if (resultCode == RESULT_OK && data != null && mUser != null) {
                    String gid = data.getStringExtra("GID");
                    String gpkKey = data.getStringExtra("GPKKEY");
                    boolean isGroupMsg = data.getBooleanExtra("CHECKED", false);
                    ChannelRecommendMessageTask task = new ChannelRecommendMessageTask(this, ValidationUtils.getChannelIdFromPkKey(mUser.getPkKey()),
                                                                       gid, gpkKey,!isGroupMsg);
                    task.execute();
                }
                finish();
                break;
            // Result of the FreeCall menu: FREE_CALL requests call type 2, FREE_VIDEO_CALL type 3,
            // and any other item is treated as a phone call to the stored number.
            case C.ActivityRequest.CUSTOM_CONTEXT_MENU:
                if (resultCode == RESULT_OK) {
                    int selectedId = data.getIntExtra("context_menu_selected_id", 0);
                    if (selectedId == C.Menu.FREE_CALL) {
                        ActionStatManager.getInstance().increaseActionCnt(11015);
                        AirVoipCallManager.requestCall(mUser.getPkKey(), null, 2);
                        finish();
                        break;
                    } else if (selectedId == C.Menu.FREE_VIDEO_CALL) {
                        ActionStatManager.getInstance().increaseActionCnt(11028);
                        AirVoipCallManager.requestCall(mUser.getPkKey(), null, 3);
                        finish();
                        break;
                    } else {
                        String pn = null;
                        if (mUser != null) {
                            pn = mUser.getPn();
                        } else if (mRecommendUser != null) {
                            pn = mRecommendUser.getPn();
                        }
                        if (!ValidationUtils.isEmpty(pn)) {
                            // While the confirm-alert preference is on, the phone call waits for
                            // the CALL_3G_CONFIRM popup; otherwise it dials at once.
                            if (mPreferenceManager.getShowsAlertWindowFor3GCall()) {
                                Intent intent = new Intent(this, MessagePopup.class);
                                intent.putExtra("message_popup_title", getResources().getString(
                                        R.string.phone_call));
                                intent.putExtra("message_popup_message", getResources().getString(
                                        R.string.phone_call_confirm_text));
                                intent.putExtra("message_popup_reshow_check", true);
                                intent.putExtra("message_popup_buttontype", 3);
                                startActivityForResult(intent, C.ActivityRequest.CALL_3G_CONFIRM);
                            } else {
                                callOver3G(pn);
                            }
                        }
                    }
                }
                break;
            // Edited photo from the image editor. It is rotated and cropped into mCapturePhotoPath
            // at width 400 and quality 100.
            case C.ActivityRequest.EDIT_PICTURE:
                if (resultCode == RESULT_OK && data != null) {
                    AirMedia media = (AirMedia) data.getParcelableExtra("MEDIA_FILE_LIST");
                    if (media != null) {
                        // rotate, crop and save photo on the capture path
                        String filepath = mCapturePhotoPath;
                        
                        int resizeWidth = 400;
                        int resizeQuality = 100;

                        if (!PhotoUtils.rotateImageFileToZero(mContext, media.getFilepath(), filepath, resizeWidth, 0.0F, resizeQuality,
                                media.getOriginFileUse(), media.getRotate(), media.getCropRange())){
                            
                            // On failure, the partial output is deleted unless it is the last
                            // uploaded file, and an out-of-memory toast is shown.
                            if (!filepath.equals(mLastPhotoPath)) {
                                FileUtils.deleteFile(filepath);
                            }                            
                            AirToastManager.showToastMessageCustom(R.string.error_message_out_of_memory, 0);   
                        } else {
                            // On success, the previous temporary file is deleted and
                            // mLastPhotoPath moves to the new file before SaveProfileImageTask
                            // starts, because the task reads that field.
                            if (!filepath.equals(mLastPhotoPath)) {
                                deleteTemporaryPhotoFile();                                
                            }
                            mLastPhotoPath = filepath;
                            new SaveProfileImageTask().execute();                            
                        } 
                    }
                }
                // Runs for every EDIT_PICTURE result, including cancel: the capture file is
                // removed unless it just became mLastPhotoPath.
                if (mCapturePhotoPath != null && !mCapturePhotoPath.equals(mLastPhotoPath)) {
                    deleteCapturePhotoFile();
                }
                break;
            case C.ActivityRequest.CALL_3G_CONFIRM:
                // "Do not show again" turns the alert preference off first; either OK result then
                // dials the stored number.
                if (resultCode == RESULT_OK || resultCode == C.ActivityResult.RESULT_OK_DONOTRESHOW) {
                    if (resultCode == C.ActivityResult.RESULT_OK_DONOTRESHOW) {
                        mPreferenceManager.setShowsAlertWindowFor3GCall(false);
                    }
                    callOver3G(mUser.getPn());
                }
                break;
            // The shortcut name comes from the popup. GID and GPKKEY were both given the user's
            // pkKey when ADD_TO_SHORTCUT started the popup.
            case C.ActivityRequest.SHORT_CUT_NAME_EDIT:
                if (resultCode == RESULT_OK) {
                    AirShortCutManager.getInstance().insertShortCutToHome( 
                            data.getStringExtra("EDIT_TEXT_DEFAULT"),
                            data.getStringExtra("GID"),
                            data.getStringExtra("GPKKEY"));
                }
                break;
            case C.ActivityRequest.BLOCK_FRIEND_CONFIRM:
            case C.ActivityRequest.SPAM_BLOCK_FRIEND_CONFIRM:
                if (resultCode == RESULT_OK) {
                    ActionStatManager.getInstance().increaseActionCnt(11029);
                    // Both confirmations block the user; only the spam one also reports. A local
                    // user is identified by pkKey and a recommended user by invite key, and
                    // nothing is sent when neither is available.
                    boolean isReport = requestCode == C.ActivityRequest.SPAM_BLOCK_FRIEND_CONFIRM;
                    String pkKey = null;
                    String inviteKey = null;
                    if (mUser != null) {
                        pkKey = mUser.getPkKey();
                    } else if (mRecommendUser != null) {
                        inviteKey = mRecommendUser.getInviteKey();
                    }
                    if (ValidationUtils.isEmpty(pkKey) && ValidationUtils.isEmpty(inviteKey)) {
                        break;
                    }
                    
                    new WasBlockFriendTask(this, pkKey, inviteKey, true, isReport, true).execute();
                }
                break;
            // The key comes back in the popup result, put there by REMOVE_BOT or the RemoveFriend
            // button.
            case C.ActivityRequest.REMOVE_FRIEND_CONFIRM:
                if (resultCode == RESULT_OK) {
                    // remove the mypeople on server.
                    final String pkKey = data.getStringExtra("pkKey");
                    new AsyncTask<Void, Void, AirUser>() {
                        @Override
                        protected void onPreExecute() {
                            beginBusy(R.string.remove_friend_progress);
                        }

                        @Override
                        protected AirUser doInBackground(Void... params) {
                            AirUser deletedAirUser = null;
                            try {
                                // The local row is deleted only when the server call returns true
                                // and the user exists locally. The returned user then signals
                                // success to onPostExecute.
                                boolean result = UserDao.removeMyPeopleBuddy(AirPreferenceManager.getInstance().getCookie(),
                                    pkKey);
                                if (result)
                                    deletedAirUser = mUserManager.getMyPeople(pkKey);
                            } catch (Exception e) {
                                showMessage(R.string.error_title_network, R.string.error_message_network);
                                return null;
                            }
                            
                            if(deletedAirUser != null)
                                AirUserDao.getInstance().delete(deletedAirUser);
                            return deletedAirUser;
                        }

                        @Override
                        protected void onPostExecute(AirUser deletedAirUser) {
                            endBusy();

                            // On success, the recommend counts are refreshed, a DB-end broadcast
                            // is sent, and the dialog closes unless it is already finishing.
                            if (deletedAirUser != null) {
                                RecommendFriendsCacheManager.getInstance().refreshRecommendCountInfo(true);

                                mContext.sendBroadcast(new Intent("net.daum.air.UPDATE_AIR_USER_DB_END"));
                                if (!isFinishing()) {
                                    finish();
                                }
                            }
                        }

                    }.execute();
                }
                break;
            case C.ActivityRequest.REQUEST_ADD_RECOMMEND_BOT:
                if (resultCode == RESULT_OK && data != null) {
                    // add the mypeople in server.
                    final String pkKey = data.getStringExtra("pkKey");
                    // Confirmed add for the fixed key that the AddFriend button asks about first.
                    new WasAddMyPeopleBuddyTask(this, pkKey, null, true, -1, "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1).execute();                    
                }
                break;
            // The ContactUser built by CheckSyncInfoTask comes back through the confirmation popup
            // and is written by UpdateContactTask.
            case C.ActivityRequest.CONTACT_SYNC_SINGLE_CONFIRM:
                if (resultCode == RESULT_OK) {
                    ContactUser contactUser = (ContactUser) data.getParcelableExtra("contactUser");
                    new UpdateContactTask(contactUser).execute();
                }
                break;
            case CONTEXT_MENU_CAMERA:
                if (resultCode == RESULT_OK) {
                    int selectedId = data.getIntExtra("context_menu_selected_id", 0);
                    int position = data.getIntExtra("context_menu_position", 0);
                    onCustomContextItemSelected(selectedId, position);
                }
                break;

            default:
        }
    }

    /**
     * Dials with ACTION_CALL and a "tel:" URI, then calls setIgnoreKey with this activity's
     * intent.
     */
    private void callOver3G(String pn) {
        ActionStatManager.getInstance().increaseActionCnt(11030);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_CALL);
        intent.setData(Uri.parse("tel:" + pn));
        startActivity(intent);
        AirLaunchManager.getInstance().setIgnoreKey(getIntent());
    }
    
    /**
     * Deletes the capture file and clears the field. It returns false when there was no path.
     */
    private boolean deleteCapturePhotoFile() {
        if (!ValidationUtils.isEmpty(mCapturePhotoPath)) {
            FileUtils.deleteFile(mCapturePhotoPath);
            mCapturePhotoPath = null;
            return true;
        }
        return false;
    }

    /**
     * Same as deleteCapturePhotoFile but for mLastPhotoPath.
     */
    private boolean deleteTemporaryPhotoFile() {
        if (!ValidationUtils.isEmpty(mLastPhotoPath)) {
        	FileUtils.deleteFile(mLastPhotoPath);
            mLastPhotoPath = null;
            return true;
        }
        return false;
    }

    /**
     * Renames the shown user on the server and copies the name the server returns into the local
     * row. The DB-end broadcast then makes the user receiver rerun initUserView with the new name.
     */
    public void modifyMypeopleBuddy(final String name) {
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                beginBusy(R.string.saving_profile);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                AirUser user = null;
                try {
                    user = UserDao.modifyMyPeopleBuddy(AirPreferenceManager.getInstance().getCookie(),
                            mUser.getPkKey(), name);
                } catch (Exception e) {
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                }
                // A null user, whether the server returned none or the call threw, skips the local
                // update and gives false.
                if (user != null) {
                    mUser.setName(user.getName());
                    // updates on local cache db.
                    mUserManager.updateAirUser(mUser);
                    return true;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean value) {
                endBusy();
                if (value) {
                    mContext.sendBroadcast(new Intent("net.daum.air.UPDATE_AIR_USER_DB_END"));
                }
            }

        }.execute();
    }

    /**
     * Both choices create a fresh capture path and open the editor with a 1:1 crop ratio. Taking a
     * picture is refused while a VoIP call is connected with its UI visible.
     */
    public void onCustomContextItemSelected(int itemId, int position) {
        switch (itemId) {
            case C.Menu.TAKE_PICTURE:
                if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
                    showMessage(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy);
                } else {
                    mCapturePhotoPath = FileUtils.generateImageFilePath();
                    ImageEditCropActivity.invokeActivityWithTakePicture(this, C.ActivityRequest.EDIT_PICTURE,
                        getString(R.string.title_profile_image_editor), new float[]{1.0F, 1.0F}, mCapturePhotoPath);
                }
                break;
            case C.Menu.PICK_PICTURE:
                mCapturePhotoPath = FileUtils.generateImageFilePath();                
                ImageEditCropActivity.invokeActivityWithPickPicture(this, C.ActivityRequest.EDIT_PICTURE,
                        getString(R.string.title_profile_image_editor), new float[]{1.0F, 1.0F}, mCapturePhotoPath);  
                break;
            default:
                break;
        }
    }

    /**
     * Items added with Menu.NONE are removed and rebuilt on every open, so the menu follows the
     * current block and friend state.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ActionStatManager.getInstance().increaseActionCnt(11021);
        menu.removeGroup(Menu.NONE);
        return createOptionMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        return createOptionMenu(menu);
    }

    /**
     * Builds the user menu only for non-channel users of type 0 who are not blocked. The return
     * value is whether any item was added.
     */
    private boolean createOptionMenu(Menu menu) {
        if (mUser != null && !ValidationUtils.isChannelTalk(mUser.getPkKey())) {
            boolean isBlockUser = mUserManager.isBlockUser(mUser.getPkKey());
            // if isBlockUser, do not show the menu
            if (mUser.getUserType() == 0 && !isBlockUser) {
                // Non-bot users get edit name and home shortcut, plus contact sync where supported
                // for non-special buddies, block when not already blocked, and report when
                // domestic functions are on.
                if (mUser.isBotEventBuddy() == false) {
                    menu.add(Menu.NONE, C.Menu.EDIT, 0, R.string.edit_profile_name)
                            .setIcon(getThemeDrawable(R.drawable.theme_option_menu_edit_friend_icon));
                    menu.add(Menu.NONE, C.Menu.ADD_TO_SHORTCUT, 0, R.string.menu_add_to_homescreen)
                            .setIcon(getThemeDrawable(R.drawable.theme_option_menu_homescreen_icon));
                   
                    if (AirContactAccountManager.getInstance().isContactAccountSupportDevice() 
                            && mUser != null && !mUser.isSpecialBuddy()) {
                        menu.add(Menu.NONE, C.Menu.CONTACT_SYNC_SINGLE_USER, 0, R.string.contact_sync)
                                .setIcon(getThemeDrawable(R.drawable.theme_option_menu_account_sync_icon));
                    }
                    if (mUser != null && !mUser.isBlocked()) {
                        menu.add(Menu.NONE, C.Menu.BLOCK, 0, R.string.block_friend)
                            .setIcon(getThemeDrawable(R.drawable.theme_option_menu_block_friend_icon));
                    }
                    if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
                        menu.add(Menu.NONE, C.Menu.PHISHING, 0, R.string.button_report)
                                .setIcon(getThemeDrawable(R.drawable.theme_option_menu_report_spam_icon));
                    }
                } else {
                    // Bot-event buddies get only a remove item, and the fixed Memo key does not
                    // get even that.
                    if (!ValidationUtils.isSame(mUser.getPkKey(), "PU_O8HXAvR38hQ0")) {
                        menu.add(Menu.NONE, C.Menu.REMOVE_BOT, 0, R.string.friend_remove_bot)
                                .setIcon(getThemeDrawable(R.drawable.theme_option_menu_block_friend_icon));
                    }
                }
            }
        }
        // Returning false for an empty menu keeps the options menu from showing.
        return menu.size() > 0 ? true : false;
    }

    @Override
    public boolean onMenuItemSelected(int featureId, final MenuItem item) {
        switch (item.getItemId()) {
            case C.Menu.EDIT:
            {
                ActionStatManager.getInstance().increaseActionCnt(11023);
                // The name popup returns under request code 3, handled by modifyMypeopleBuddy.
                InputBoxEditPopup.invokeActivityForResult(this, getResources().getString(R.string.edit_my_profile), 
                        getResources().getString(R.string.error_message_name_insert), mUser.getName(), getResources().getString(R.string.profile_my_name_hint), 30,
                        true, null, null, 3);
                break;
            }
            case C.Menu.ADD_TO_SHORTCUT:
            {
                ActionStatManager.getInstance().increaseActionCnt(11031);
                // The shortcut popup passes the pkKey as both GID and GPKKEY, which
                // onActivityResult reads back for the home shortcut.
                InputBoxEditPopup.invokeActivityForResult(this, getResources().getString(R.string.short_cut_edit_name_title), 
                        getResources().getString(R.string.short_cut_edit_name_message), mUser.getName(), getResources().getString(R.string.profile_my_name_hint), 15,
                        true, mUser.getPkKey(), mUser.getPkKey(), C.ActivityRequest.SHORT_CUT_NAME_EDIT);
                break;
            }
            case C.Menu.BLOCK:
            { 
                // Same confirmation as the Block button; the result arrives as
                // BLOCK_FRIEND_CONFIRM.
                Intent intent = new Intent(this, MessagePopup.class);
                intent.putExtra("message_popup_title", getResources().getString(R.string.title_block_mypeople));
                intent.putExtra("message_popup_message", getResources().getString(R.string.block_friend_desc));
                intent.putExtra("message_popup_buttontype", 2);
                startActivityForResult(intent, C.ActivityRequest.BLOCK_FRIEND_CONFIRM);
                break;
            }
            case C.Menu.PHISHING:
            {
                // Reporting from the menu starts the task directly, with no confirmation popup.
                new PhishinReportTask(this, mUser).execute();
                break;
                
            }
            case C.Menu.CONTACT_SYNC_SINGLE_USER:
            {
                ActionStatManager.getInstance().increaseActionCnt(11022);
                
                // A failure while reading the system account state shows an error popup; an
                // inactive account shows a "sync is off" popup. Only an active account starts
                // CheckSyncInfoTask.
                boolean isSyncActivated = false;
                try {
                    isSyncActivated = AirContactAccountManager.getInstance().isSystemAccountActivated(); 
                } catch (Exception e) {
                    Intent i = new Intent(mContext, MessagePopup.class);
                    i.putExtra("message_popup_title", getString(R.string.contact_sync_popup_title));
                    i.putExtra("message_popup_message", getString(R.string.settings_contact_sync_account_info_aquire_error));
                    i.putExtra("message_popup_buttontype", 0);
                    startActivity(i);
                    break;
                }
                
                if (isSyncActivated == false) {
                    Intent i = new Intent(mContext, MessagePopup.class);
                    i.putExtra("message_popup_title", getString(R.string.contact_sync_popup_title));
                    i.putExtra("message_popup_message", getString(R.string.contact_sync_popup_body_sync_contact_not_on));
                    i.putExtra("message_popup_buttontype", 0);
                    startActivity(i);
                    break;
                }
                new CheckSyncInfoTask().execute();
                break;
            }
            case C.Menu.REMOVE_BOT:
            {
                // The pkKey put into the popup intent is read back from the result data under
                // REMOVE_FRIEND_CONFIRM.
                Intent intent = new Intent(this, MessagePopup.class);
                intent.putExtra("message_popup_title", "");
                intent.putExtra("message_popup_message", getString(R.string.remove_bot_friend_confirm));
                intent.putExtra("message_popup_buttontype", 2);
                intent.putExtra("pkKey", mUser.getPkKey());
                startActivityForResult(intent, C.ActivityRequest.REMOVE_FRIEND_CONFIRM);
                break;
            }
            case C.Menu.REMOVE_FROM_FAVORITE:
            {
                ActionStatManager.getInstance().increaseActionCnt(11018);
                // Update to server
                WasFavoriteAddRemoveTask.getTask(this, C.Menu.REMOVE_FROM_FAVORITE, mUser.getPkKey(), 2).execute();
                break;
            }
            default:
                break;
        }
        // The superclass is called for every item, handled or not.
        return super.onMenuItemSelected(featureId, item);
    }

    /**
     * Works out what a single-contact sync would change for mUser. Any running full sync is
     * cancelled first, and the task polls every 50 ms until it has stopped, so both never touch
     * contacts at once.
     */
    private class CheckSyncInfoTask extends AsyncTask<Void, Void, ContactUser> {
        @Override
        protected void onPreExecute() {
            beginBusy(R.string.contact_sync_check_item);
        }

        @Override
        protected ContactUser doInBackground(Void... params) {
            // cancel all synchronizing
            SyncAdapter.cancelAllSyncContact();
            while (SyncAdapter.mIsRunningAllContactSync.get()) {
                SystemClock.sleep(50);
            }
            
            // check profile sync
            ContactUser contactUser = SyncAdapter.getSingleUserUpdateInfo(mContext, getContentResolver(), mUser);
            // A raw contact id of -1 means no linked contact. A contact is then searched by
            // display name, and no match yields null and the "no update" popup. For a linked
            // contact, the flags from getSingleUserUpdateInfo are kept as they are.
            if (contactUser != null && contactUser.getRawContactId() == -1) {
                Pair<String, String> emailAndBirthday = 
                                 SyncAdapter.getAllEmailBirthdayByDisplayName(
                                                          getContentResolver(), mUser.getName()); 
                if (emailAndBirthday == null) {
                    contactUser = null;
                } else {
                    String allEmail = emailAndBirthday.first;
                    String allBirthday = emailAndBirthday.second;
                    
                    // Bits set below: 8 when the server email is missing from the contact's
                    // emails, 4 when the birthday is missing, 2 for any non-empty status, and 1
                    // when the contact photo needs an update.
                    int syncFlag = 0;
                    
                    // check email
                    if (!ValidationUtils.isEmpty(mUser.getServerEmail()) 
                            && allEmail != null) {
                        if (allEmail.contains(mUser.getServerEmail()) == false) {
                            syncFlag |= 8;
                        }
                    }
                    
                    // check birthday
                    String birthday = mUser.getServerBirthDayYyyyMmDd();
                    // The last five characters with dots removed give the month and day, e.g.
                    // "1985.03.07" → "03.07" → "0307", which is then searched for in the joined
                    // birthday string.
                    if (!ValidationUtils.isEmpty(birthday) && birthday.length() >= 5) {
                        String mmdd = birthday.substring(birthday.length() - 5, birthday.length());
                        mmdd = mmdd.replaceAll("\\.", "");
 
                        if (allBirthday != null && allBirthday.contains(mmdd) == false) {
                            syncFlag |= 4;
                        }
                    }
                    
                    // check status
                    if (!ValidationUtils.isEmpty(mUser.getStatus())) {
                        // Status counts as a change whenever one exists, without comparing it to
                        // the contact.
                        syncFlag |= 2;
                    }
                    
                    // check photo
                    if (mUser.needContactPhotoUpdate()) {
                        syncFlag |= 1;
                    }
                    
                    // nothing to update: insert as a new contact
                    if (syncFlag == 0) {
                        syncFlag = 268435456;
                    }
                    // The flag goes into contactUser, which survives the confirmation popup round
                    // trip.
                    contactUser.setUpdateFlag(syncFlag);
                }
            }
            
            return contactUser;
        }

        @Override
        protected void onPostExecute(ContactUser contactUser) {
            endBusy();
            
            // A null user or a zero flag means nothing to sync, and only an information popup is
            // shown.
            if (contactUser == null || contactUser.getUpdateFlag() == 0) {
                Intent i = new Intent(mContext, MessagePopup.class);
                i.putExtra("message_popup_title", getString(R.string.contact_sync_popup_title));
                i.putExtra("message_popup_message", getString(R.string.contact_sync_popup_body_no_update));
                i.putExtra("message_popup_buttontype", 0);
                startActivity(i);
            } else {
                String popupMessage;
                boolean isHtml;
                
                // The insert bit (1 << 28) is tested separately from the low bits and gives a
                // plain-text "add as new contact" message.
                if (testFlag(contactUser.getUpdateFlag(), 268435456)) {
                    popupMessage = getString(R.string.settings_contact_sync_insert_new);
                    isHtml = false;
                } else {
                    // The changed items are listed in the order photo, status, email, birthday,
                    // joined by ", ", and the message is marked as HTML.
                    isHtml = true;
                    StringBuffer updates = new StringBuffer();
                    if (testFlag(contactUser.getUpdateFlag(), 1)) {
                        updates.append(getString(R.string.settings_contact_sync_item_photo));
                    }
                    if (testFlag(contactUser.getUpdateFlag(), 2)) {
                        if (updates.length() > 0) {
                            updates.append(", ");
                        }
                        updates.append(getString(R.string.settings_contact_sync_item_status));
                    }
                    if (testFlag(contactUser.getUpdateFlag(), 8)) {
                        if (updates.length() > 0) {
                            updates.append(", ");
                        }
                        updates.append(getString(R.string.settings_contact_sync_item_email));
                    }
                    if (testFlag(contactUser.getUpdateFlag(), 4)) {
                        if (updates.length() > 0) {
                            updates.append(", ");
                        }
                        updates.append(getString(R.string.settings_contact_sync_item_birthday));
                    }
                    
                    popupMessage = getString(R.string.contact_sync_popup_body_format, updates.toString());
                }
                
                Intent i = new Intent(mContext, MessagePopup.class);
                i.putExtra("message_popup_title", getString(R.string.contact_sync_popup_title));
                i.putExtra("message_popup_message", popupMessage);
                i.putExtra("message_popup_message_html", isHtml);
                i.putExtra("message_popup_buttontype", 2);
                // The ContactUser goes along so the confirmation result can hand it to
                // UpdateContactTask.
                i.putExtra("contactUser", contactUser);
                startActivityForResult(i, C.ActivityRequest.CONTACT_SYNC_SINGLE_CONFIRM);
            }
        }
    }
    
    /**
     * True only when every bit of mask is set in flag, e.g. flag 10 (8|2) with mask 8 → true, with
     * mask 1 → false.
     */
    private static boolean testFlag(int flag, int mask) {
        return (flag & mask) == mask;
    }

    /**
     * Writes the confirmed changes through SyncAdapter.updateSingleUser. Its Integer result is a
     * fixed 0 and only ends the busy dialog.
     */
    private class UpdateContactTask extends AsyncTask<Void, Void, Integer> {
        ContactUser mContactUser;
        
        public UpdateContactTask(ContactUser contactUser) {
            mContactUser = contactUser;
        }

        @Override
        protected void onPreExecute() {
            beginBusy(R.string.contact_sync_updating);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            SyncAdapter.updateSingleUser(mContext, getContentResolver(), mContactUser, mUser);
            return 0;
        }

        @Override
        protected void onPostExecute(Integer result) {
            endBusy();
        }
    }

    /**
     * Asks the server for the previous profile photo and the count of new photos for one key, then
     * shows them on the photo counter.
     */
    private class GetPrevPhotoTask extends AsyncTask<Void, Void, Void> {
        Drawable mPrevPhoto = null;
        int mPhotoNewCount = 0;
        /**
         * Cleared by onCancelled and checked before decoding, so a thumbnail that arrives after
         * cancellation is not decoded.
         */
        private volatile boolean running = true; 
        String mPkKey;
       
        GetPrevPhotoTask(String pkKey) {
            mPkKey = pkKey;
        }
        
        @Override
        protected Void doInBackground(Void... params) {
        	
        	// The window starts at the last seen time but never more than seven days back, e.g.
        	// now = 1,000,000 s gives 1,000,000 − 604,800 = 395,200, so a last seen time of 0
        	// becomes 395,200.
        	long weekAgoTime = System.currentTimeMillis() / 1000 - 60 * 60 * 24 * 7;
            long lastSeenTime = Math.max(weekAgoTime, mLastProfileSeenTime);
        	
            UserDao.ProfilePrevPhotoInfo photoInfo = UserDao.getProfilePrevPhotoInfo(
                    mPreferenceManager.getCookie(), mPkKey, lastSeenTime);
            
            // A null reply resets the previous photo and the count. Otherwise the new count is
            // kept, and a non-empty photo key is fetched as a 120x120 thumbnail.
            if (photoInfo != null) {
                mPhotoNewCount = photoInfo.getmPhotoNewCnt();  
                if (!ValidationUtils.isEmpty(photoInfo.getmPhotoKey())) {
                    // download prev photo
                    byte[] buffer = MediaDao.downloadThumbNail(
                            mPreferenceManager.getCookie(),
                            photoInfo.getmPhotoKey(), "120", "120");
                    // Decoding errors of any kind are swallowed and leave mPrevPhoto null, so the
                    // default thumbnail stays.
                    if(running && buffer != null) {
                    	ByteArrayInputStream stream = new ByteArrayInputStream(buffer);
                        try {
                            mPrevPhoto = Drawable.createFromStream(stream,
                            		"articleImage");
                        } catch (Throwable t) {
                        }
                    }
                }
            } else {
                mPrevPhoto = null;
                mPhotoNewCount = 0;
            }
            return null;
        }
        
        @Override
        protected void onCancelled() {
            running = false;
        }
        
        /**
         * Nothing is touched while the activity is finishing; the stored task reference is left as
         * it is then.
         */
        @Override
        protected void onPostExecute(Void arg) {
            if (!isFinishing()) {                
                if (mPrevPhoto != null && mViewWrapper != null 
                        && mViewWrapper.getPhotoPrevImage() != null) {
                    mViewWrapper.getPhotoPrevImage().setImageDrawable(mPrevPhoto);
                }
                // The badge shows only for someone else's profile with a non-zero new-photo count;
                // otherwise it is hidden.
                if (!ValidationUtils.isSame(mPkKey, mPreferenceManager.getPkKey()) 
                        && mPhotoNewCount != 0
                        && mViewWrapper != null && mViewWrapper.getPhotoCountBadgeView() != null) {
                    mViewWrapper.getPhotoCountBadgeView().setVisibility(View.VISIBLE);
                    mViewWrapper.getPhotoCountBadgeView().setText(String.valueOf(mPhotoNewCount));
                } else {
                    mViewWrapper.getPhotoCountBadgeView().setVisibility(View.GONE);
                }
                
                // The reference is cleared only after a completed run, so onDestroy does not
                // cancel a finished task.
                mPrevPhotoTask = null;
            }
        }
    }

    /**
     * Uploads mLastPhotoPath as the new own profile photo and then registers it with setMyProfile.
     * Back during the upload cancels it through the TransmitCancelChecker.
     */
    private class SaveProfileImageTask extends AsyncTask<Void, Void, Boolean> {
        private ProgressDialog mProgressDialog;
        /**
         * Guarded by the dialog's monitor. Once doInBackground clears it after the upload, Back no
         * longer cancels, so setMyProfile is not interrupted.
         */
        private boolean enableCancel = true;
        private boolean isCancel = false;
        /**
         * Passed into the upload; setting it cancelled is how Back stops an upload already in
         * progress.
         */
        private TransmitCancelChecker uploadCancelChecker = new TransmitCancelChecker();

        @Override
        public void onPreExecute() {
            mProgressDialog = beginBusy(R.string.saving_myprofile, new DialogInterface.OnKeyListener() {
                
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            // Checking and setting the flags under the same monitor as
                            // doInBackground decides atomically whether this Back press counts as
                            // a cancel.
                            synchronized (mProgressDialog) {
                                if (enableCancel) {
                                    uploadCancelChecker.setCancelled(true);    
                                    try {
                                        mProgressDialog.cancel();
                                    } catch (Exception e) {
                                        
                                    }
                                    isCancel = true;
                                }
                            }
                        }
                        return true;
                    }
                    return false;  
                }
            });
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean isResult=true;

            // upload on network
            String networkPhotoPath = null;
            // The upload runs only when the new path differs from the stored profile path, e.g. an
            // equal path leaves mediaKey null and the task reports success without a server call.
            if (!ValidationUtils.isEmpty(mLastPhotoPath)) {
                String photoPath = mLastPhotoPath;
                String filePath = mPreferenceManager.getProfilePhotoFilePath();
                if (ValidationUtils.isEmpty(filePath) || !filePath.equals(photoPath)) {
                    networkPhotoPath = photoPath;
                }
            }
            String mediaKey = null;
            // An upload failure marks the result false and leaves mediaKey null, so setMyProfile
            // is skipped.
            if (!ValidationUtils.isEmpty(networkPhotoPath)) {
                try {
                    mediaKey = MediaDao.uploadToMypeopleFarm(mPreferenceManager.getCookie(),
                        networkPhotoPath.substring(networkPhotoPath.lastIndexOf("/") + 1), "Y",
                        "application/octet-stream", networkPhotoPath, null, uploadCancelChecker);
                } catch (Exception e) {
                    isResult = false;
                }
            }

            // The cancel window closes here. A cancel that came first returns false before any
            // profile change is saved.
            synchronized (mProgressDialog) {
                enableCancel = false;
                if(isCancel == true) return false;
            }
            
            // save on network
            if (mediaKey != null) {
                // A count of zero or more is success: the new count, file path and media key are
                // stored. A negative count is a failure.
                int photoCnt = UserDao.setMyProfile(mPreferenceManager.getCookie(), null, mediaKey,
                    null, null);
                if (photoCnt >= 0) {
                    mPreferenceManager.setProfilePhotoCount(photoCnt);
                    if (networkPhotoPath != null) {
                        mPreferenceManager.setProfilePhotoFilePath(networkPhotoPath);
                    }
                    if (mediaKey != null) {
                        mPreferenceManager.setProfilePhotoMediaKey(mediaKey);
                    }
                    
                } else {
                    isResult = false;
                }
            }
            return isResult;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // After a cancel nothing is shown, since the dialog was cancelled by the key handler.
            // On success, MY_PROFILE_CHANGED makes the own-profile receiver rebuild the view.
            if (isCancel == false) {
                endBusy();
                if (result) {
                    AirToastManager.showToastMessageCustom(R.string.saved, 0);
                    sendBroadcast(new Intent("net.daum.air.MY_PROFILE_CHANGED"));
                } else {
                    showMessage(R.string.error_title_network, R.string.error_message_network);
                }
            }
        }
    }
    
    /**
     * Keys that link a button slot to its label, icon and click listener in ButtonWrapper. The
     * values are all distinct, which the switch statements need.
     */
    private interface ButtonType {
        int Photo = 0;
        int Favorite = 1;
        int Chat = 4;
        int FreeCall = 6;
        int BlockRelease = 11;
        int Close = 13;
        int EditMyProfile = 23;
        int Gift = 24;
        int PhotoCount = 25;
        int Block = 10;
        int Report = 14;
        int RemoveFriend = 26;
        int AddFriend = 19;
        int Memo = 27;
        int ChannelHome = 20;
        int ChannelRecently = 22;
        int ChannelRecommend = 21;
        int Camera = 29;
        int Menu = 28;
        int CallOver3G = 30;
    }
    
    /**
     * Maps a ButtonType to its label, icon and click listener. getClickListener makes a new
     * listener on each call, and each listener reads the outer fields when clicked, not when
     * created.
     */
    private class ButtonWrapper {
        
        /**
         * Only types that can fill a button slot have labels; any other type gets -1.
         */
        private int getStringResourceId(int type) {
            int resId = -1;
            
            switch(type) {
            case ButtonType.Chat:
                resId = R.string.one_to_one_talk;
                break;
            case ButtonType.EditMyProfile:
                resId = R.string.edit_my_profile;
                break;
            case ButtonType.FreeCall:
                resId = R.string.free_call;
                break;
            case ButtonType.BlockRelease:
                resId = R.string.unblock_friend;
                break;
            case ButtonType.Memo:
                resId = R.string.talk_dialog_actions_memo;
                break;
            case ButtonType.Block:
                resId = R.string.block_friend;
                break;
            case ButtonType.RemoveFriend:
                resId = R.string.button_remove;
                break;
            case ButtonType.AddFriend:
                resId = R.string.friends_list_add_friend;
                break;
            case ButtonType.ChannelHome:
                resId = R.string.channel_title_home;
                break;
            case ButtonType.ChannelRecently:
                resId = R.string.channel_title_message_list;
                break;
            default:
                break;
            }
            return resId;
        }
        
        /**
         * Icons follow the same rule as labels, with -1 for types that have none.
         */
        private int getBackgroundResourceId(int type) {
            int resId = -1;
            
            switch(type) {
            case ButtonType.Chat:
                resId = R.drawable.theme_profile_chat_ico;
                break;
            case ButtonType.EditMyProfile:
                resId = R.drawable.theme_profile_edit_ico;
                break;
            case ButtonType.FreeCall:
                resId = R.drawable.theme_profile_freecall_ico;
                break;
            case ButtonType.BlockRelease:
                resId = R.drawable.theme_profile_unblock_ico;
                break;
            case ButtonType.Memo:
                resId = R.drawable.theme_profile_memo_ico;
                break;
            case ButtonType.Block:
            // Block and RemoveFriend share the block icon.
            case ButtonType.RemoveFriend:
                resId = R.drawable.theme_profile_block_ico;
                break;
            case ButtonType.AddFriend:
                resId = R.drawable.theme_profile_addfriend_ico;
                break;
            case ButtonType.ChannelHome:
                resId = R.drawable.theme_profile_channel_ico;
                break;
            case ButtonType.ChannelRecently:
                resId = R.drawable.theme_profile_chlist_ico;
                break;
            default:
                break;
            }
            return resId;
        }
        
        private View.OnClickListener getClickListener(int type) {
            View.OnClickListener listener = null;
            
            switch(type) {
            
            // Chats with the shown user, or with the local copy of a recommended user. If that
            // chat is already the active group, the caller gets RESULT_OK with SHOW_SOFT_INPUT
            // instead of a second TalkActivity.
            case ButtonType.Chat:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AirUser airUser = mUser;
                        if(mRecommendUser != null){
                            airUser = mUserManager.getMyPeople(mRecommendUser.getPkKey());
                        }
                        if (airUser != null) {
                            ActionStatManager.getInstance().increaseActionCnt(11014);
                            if (AirApplication.getInstance().isActiveGroupId(airUser.getPkKey())) {
                                if (!ValidationUtils.isEmpty(airUser.getPkKey())) {
                                    Intent intent = UserInfoDialog.this.getIntent();
                                    intent.putExtra("SHOW_SOFT_INPUT", true);
                                    UserInfoDialog.this.setResult(RESULT_OK, intent);
                                    UserInfoDialog.this.finish();
                                }
                            } else {
                                TalkActivity.invokeActivityWithSoftInput(UserInfoDialog.this, airUser.getPkKey(), airUser.getPkKey());
                                UserInfoDialog.this.finish();
                            }
                        }
                    }
                };
                break;

            // Builds a call menu with free call and video call, plus a phone call when a number
            // exists and telephony is usable. The choice returns under CUSTOM_CONTEXT_MENU.
            case ButtonType.FreeCall:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionStatManager.getInstance().increaseActionCnt(11015);
                        if (mUser != null) {
                            Intent intent = new Intent();
                            intent.setClass(UserInfoDialog.this, CustomContextMenu.class);
                            intent.putExtra("pkKey", mUser.getPkKey());    
                            intent.putExtra("context_menu_title", getResources().getString(R.string.menu_call));
                            ArrayList<String> itemsTitleList = new ArrayList<String>();
                            ArrayList<Integer> itemsIdList = new ArrayList<Integer>();

                            itemsTitleList.add(getResources().getString(R.string.friend_free_call));
                            itemsIdList.add(C.Menu.FREE_CALL);
                            
                            itemsTitleList.add(getResources().getString(R.string.friend_free_video_call));
                            itemsIdList.add(C.Menu.FREE_VIDEO_CALL);

                            if (!ValidationUtils.isEmpty(mUser.getPn()) && ValidationUtils.canUseTelephony(mContext) ) {
                                itemsTitleList.add(getResources().getString(R.string.friend_phone_call));
                                itemsIdList.add(C.Menu.CALL);                            
                            }

                            int[] itemsIdInt = new int[itemsIdList.size()];
                            String[] itemsTitleString = new String[itemsTitleList.size()];
                            for (int i = 0; i < itemsIdList.size(); i++) {
                                itemsIdInt[i] = itemsIdList.get(i).intValue();
                                itemsTitleString[i] = itemsTitleList.get(i);
                            }

                            intent.putExtra("context_menu_item_id", itemsIdInt);
                            intent.putExtra("context_menu_item_title", itemsTitleString);
                            startActivityForResult(intent, C.ActivityRequest.CUSTOM_CONTEXT_MENU);
                        }
                    }
                };
                break;
            
            // Toggles the favorite on the server for the shown user, or for the local copy of a
            // recommended user; nothing happens when neither exists.
            case ButtonType.Favorite:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AirUser airUser = mUser;
                        if(mRecommendUser != null){
                            airUser = mUserManager.getMyPeople(mRecommendUser.getPkKey());
                        }
                        if (airUser != null) {
                            ActionStatManager.getInstance().increaseActionCnt(11017);
                            if (airUser.isFavorite()) {
                                WasFavoriteAddRemoveTask.getTask(UserInfoDialog.this, C.Menu.REMOVE_FROM_FAVORITE, airUser.getPkKey(), 2).execute();
                            } else {
                                WasFavoriteAddRemoveTask.getTask(UserInfoDialog.this, C.Menu.ADD_TO_FAVORITE, airUser.getPkKey(), 2).execute();
                            }
                        } 
                    }
                };
                break;
                
            // Sends an unblock request for the shown user's key.
            case ButtonType.BlockRelease:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        String pkKey = null;
                        if (mUser != null) {
                            pkKey = mUser.getPkKey();
                        }
                        if(!ValidationUtils.isEmpty(pkKey))
                            new WasBlockFriendTask(UserInfoDialog.this, pkKey, false, true).execute();
                    }
                };
                break;
            
            case ButtonType.Menu:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionStatManager.getInstance().increaseActionCnt(11020);
                        openOptionsMenu();
                    }                    
                };
                break;
            
            // The photo chooser opens only with an SD card and while the stored photo count is
            // below the 5000 limit; otherwise a message explains why not.
            case ButtonType.Camera:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionStatManager.getInstance().increaseActionCnt(11032);
                        int profile_photo_limit = 5000;
                        if (!ValidationUtils.canUseSdcard()) {
                            showMessage(R.string.error_title_sdcard_is_not_mounted,
                                    R.string.error_message_sdcard_is_not_mounted);
                        } else if (mPreferenceManager.getProfilePhotoCount() >= profile_photo_limit) {
                            showMessage(getResources().getString(R.string.error_title_noti), getResources().getString(
                                    R.string.error_message_profile_photo_count_limit, profile_photo_limit));
                        } else {
                            onCreateCustomContextMenu();
                        }
                    }
                };
                break;
                
            // Opens the photo viewer from the counter for the shown user, or for a user built from
            // the own profile, when there is at least one photo.
            case ButtonType.PhotoCount:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AirUser targetUser = null;
                        if (mUser != null) {
                            targetUser = mUser;
                            ActionStatManager.getInstance().increaseActionCnt(11025);
                        } else if (mMyProfileInfo) {
                            targetUser = mUserManager.buildMyprofileUser();
                            ActionStatManager.getInstance().increaseActionCnt(11036);
                        }

                        if (targetUser != null && targetUser.getPhotoCount() > 0) {
                            new WasPhotoViewerTask(UserInfoDialog.this, targetUser, true, false, mLastProfileSeenTime).execute();
                        }
                    }
                };
                break;
                
            // A recommended user gets the preview screen. A local user gets the viewer with the
            // last seen time, and the own profile gets the viewer without it; both need at least
            // one photo.
            case ButtonType.Photo:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mRecommendUser != null) {
                            ProfilePhotoPreviewActivity.invokeActivity(UserInfoDialog.this, mRecommendUser);
                        } else if (mUser != null) {
                            if (mUser.getPhotoCount() > 0) {
                                ActionStatManager.getInstance().increaseActionCnt(11024);
                                new WasPhotoViewerTask(UserInfoDialog.this, mUser, false, false, mLastProfileSeenTime).execute();
                            }
                        } else if (mMyProfileInfo) {
                            ActionStatManager.getInstance().increaseActionCnt(11035);
                            AirUser targetUser = mUserManager.buildMyprofileUser();
                            if (targetUser.getPhotoCount() > 0) {
                                new WasPhotoViewerTask(UserInfoDialog.this, targetUser, false, false).execute();
                            }
                        }
                    }
                };
                break;
                
            // Same confirm-then-dial flow as the phone-call item in the FreeCall menu.
            case ButtonType.CallOver3G:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mUser != null && !ValidationUtils.isEmpty(mUser.getPn())) {
                            if (mPreferenceManager.getShowsAlertWindowFor3GCall()) {
                                Intent intent = new Intent(UserInfoDialog.this, MessagePopup.class);
                                intent.putExtra("message_popup_title",
                                        getResources().getString(R.string.phone_call));
                                intent.putExtra("message_popup_message",
                                        getResources().getString(R.string.phone_call_confirm_text));
                                intent.putExtra("message_popup_reshow_check", true);
                                intent.putExtra("message_popup_buttontype", 3);
                                startActivityForResult(intent, C.ActivityRequest.CALL_3G_CONFIRM);
                            } else {
                                callOver3G(mUser.getPn());
                            }
                        }
                    }
                };
                break;
                
            // Opens the gift screen for the shown user's key or the own key.
            case ButtonType.Gift:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pkKeyList = null;
                        if (mUser != null) {
                            ActionStatManager.getInstance().increaseActionCnt(11016);
                            pkKeyList = mUser.getPkKey();
                        } else if (mMyProfileInfo) {
                            ActionStatManager.getInstance().increaseActionCnt(11034);
                            pkKeyList = mPreferenceManager.getPkKey();
                        }
                        if (!ValidationUtils.isEmpty(pkKeyList)) {
                            AirGiftManager.getInstance().launchSendGiftWebView(UserInfoDialog.this, pkKeyList);
                        }
                    }                    
                };
                break;
            
            // The confirmation returns as SPAM_BLOCK_FRIEND_CONFIRM, which blocks with the report
            // flag set.
            case ButtonType.Report:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionStatManager.getInstance().increaseActionCnt(11038);
                        Intent intent = new Intent(UserInfoDialog.this, MessagePopup.class);
                        intent.putExtra("message_popup_title", getResources().getString(R.string.spam_block_friend));
                        intent.putExtra("message_popup_message", getResources().getString(R.string.spam_block_friend_desc));
                        intent.putExtra("message_popup_buttontype", 2);
                        startActivityForResult(intent, C.ActivityRequest.SPAM_BLOCK_FRIEND_CONFIRM, true);
                    }                    
                };
                break;
                
            case ButtonType.AddFriend:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	// A local user who is not a bot-event buddy is added directly by key.
                    	if(mUser != null && !mUser.isBotEventBuddy()){
                    		ActionStatManager.getInstance().increaseActionCnt(11039);
                            new WasAddMyPeopleBuddyTask(UserInfoDialog.this, mUser.getPkKey(), null, true).execute();
                    	}else{
                    		ActionStatManager.getInstance().increaseActionCnt(11040);
                            String pkKey = null;
                            if(mRecommendUser != null)
                                pkKey = mRecommendUser.getPkKey();
                            else if(mUser != null)
                                pkKey = mUser.getPkKey();
                            if(!ValidationUtils.isEmpty(pkKey)){
                                // This one fixed key is added only after a confirmation popup,
                                // which returns under REQUEST_ADD_RECOMMEND_BOT.
                                if(ValidationUtils.isSame(pkKey, "PU_RXqa9Xkc_HI0")){
                                    Intent intent = new Intent(UserInfoDialog.this, MessagePopup.class);
                                    intent.putExtra("message_popup_title", getString(R.string.friends_list_add_friend));
                                    intent.putExtra("message_popup_message", getString(R.string.confirm_add_recommend_security_bot));
                                    intent.putExtra("message_popup_buttontype", 2);
                                    intent.putExtra("pkKey", pkKey);
                                    startActivityForResult(intent, C.ActivityRequest.REQUEST_ADD_RECOMMEND_BOT);                      
                                }else{
                                    new WasAddMyPeopleBuddyTask(UserInfoDialog.this, pkKey, null, true, -1, "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1).execute();
                                }
                            }else if(mRecommendUser != null){
                            	// A recommended user without a key is added by invite key, with
                            	// the buddy-list removal action instead of the event-list one.
                            	new WasAddMyPeopleBuddyTask(UserInfoDialog.this, null, mRecommendUser.getInviteKey(), true, -1, "net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST", -1).execute();
                            }
                        }                          
                    }                   
                };
                break;

            // The confirmation returns as BLOCK_FRIEND_CONFIRM.
            case ButtonType.Block:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(UserInfoDialog.this, MessagePopup.class);
                        intent.putExtra("message_popup_title", getResources().getString(R.string.title_block_mypeople));
                        intent.putExtra("message_popup_message", getResources().getString(R.string.block_friend_desc));
                        intent.putExtra("message_popup_buttontype", 2);
                        startActivityForResult(intent, C.ActivityRequest.BLOCK_FRIEND_CONFIRM, true);
                    }               
                };
                break;
                
            // Removal is offered only for recommended users; the key travels through the popup
            // result.
            case ButtonType.RemoveFriend:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mRecommendUser != null){
                            Intent intent = new Intent(UserInfoDialog.this, MessagePopup.class);
                            intent.putExtra("message_popup_title", "");
                            intent.putExtra("message_popup_message", getString(R.string.remove_bot_friend_confirm));
                            intent.putExtra("message_popup_buttontype", 2);
                            intent.putExtra("pkKey", mRecommendUser.getPkKey());
                            startActivityForResult(intent, C.ActivityRequest.REMOVE_FRIEND_CONFIRM);
                        }
                    }    
                };
                break;
                
            case ButtonType.EditMyProfile:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                	    ActionStatManager.getInstance().increaseActionCnt(11033);
                        MyProfileEditActivity.invokeActivity(UserInfoDialog.this);
                    }                    
                };
                break;
                
            // Opens the chat for the fixed key when that user is already a friend. Otherwise it
            // adds the user first and opens the chat once the add finishes.
            case ButtonType.Memo:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                    	AirUser user = AirUserManager.getInstance().getMyPeople("PU_O8HXAvR38hQ0");
                		if(user != null && !user.isNotFriend()){
                			chatToMemo();
                		}else{
                			// The subclass shows its own busy dialog that Back can cancel and
                			// turns off the default success popup.
                			new WasAddMyPeopleBuddyTask(UserInfoDialog.this, "PU_O8HXAvR38hQ0", null, false, -1, "net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST", -1){
                				private ProgressDialog mProgressDialog;
                				private boolean isCancel = false;
                				@Override
                				protected void onPreExecute() {
                					mProgressDialog = UserInfoDialog.this.beginBusy(R.string.request_friend_to_memobot, new DialogInterface.OnKeyListener() {
                                        
                                        @Override
                                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                            if (keyCode == KeyEvent.KEYCODE_BACK) {
                                                if (event.getAction() == KeyEvent.ACTION_UP) {
                                                    try {
                                                        mProgressDialog.cancel();
                                                    } catch (Exception e) {                                                        
                                                    }
                                                    isCancel = true;
                                                }
                                                return true;
                                            }
                                            return false;  
                                        }
                                    });
                				}
                				
                				@Override
                				protected void showSuccessPopup() {}
                				
                				// After a cancel, both the parent's result handling and the chat
                				// are skipped.
                				@Override
                				protected void onPostExecute(Integer result) {
                				    if(!isCancel){
                    					super.onPostExecute(result);
                    					chatToMemo();
                				    }
                				}
                			}.execute();
                		}
                    }
                    
                    // Same active-group check as the Chat listener, applied to the fixed key.
                    private void chatToMemo(){
                        ActionStatManager.getInstance().increaseActionCnt(11037);
                        if (AirApplication.getInstance().isActiveGroupId("PU_O8HXAvR38hQ0")) {
                            if (!ValidationUtils.isEmpty("PU_O8HXAvR38hQ0")) {
                                Intent intent = UserInfoDialog.this.getIntent();
                                intent.putExtra("SHOW_SOFT_INPUT", true);
                                UserInfoDialog.this.setResult(RESULT_OK, intent);
                                UserInfoDialog.this.finish();
                            }
                        } else {
                            TalkActivity.invokeActivityWithSoftInput(UserInfoDialog.this, "PU_O8HXAvR38hQ0", "PU_O8HXAvR38hQ0");
                            UserInfoDialog.this.finish();
                        }
                    }
                    
                };
                break;
            case ButtonType.Close:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        UserInfoDialog.this.finish();
                    }  
                };
                break;
            // The URL is the stored channel home base followed by the channel id taken from the
            // pkKey.
            case ButtonType.ChannelHome:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mUser != null) {
                            ActionStatManager.getInstance().increaseActionCnt(14003);
                            String homeUrl = mPreferenceManager.getChannelHomeUrl() + 
                                             ValidationUtils.getChannelIdFromPkKey(mUser.getPkKey());                             
                            LinkifyWrappingActivity.invokeActivity(UserInfoDialog.this, getString(R.string.channel_title_home),
                                                                   homeUrl, 3);
                        }
                    }
                };
                break;
            case ButtonType.ChannelRecently:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mUser != null){
                            ActionStatManager.getInstance().increaseActionCnt(14004);
                            // A talk screen opens only when the chat is not already active; the
                            // dialog closes either way.
                            if (!AirApplication.getInstance().isActiveGroupId(mUser.getPkKey())) {
                                TalkActivity.invokeActivity(UserInfoDialog.this, mUser.getPkKey(), mUser.getPkKey());
                            }
                            UserInfoDialog.this.finish();
                        }
                    }
                };
                break;
            // The picker returns under request code 18, where the channel is recommended to the
            // chosen target.
            case ButtonType.ChannelRecommend:
                listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ActionStatManager.getInstance().increaseActionCnt(14005);
                        PickRecipientsActivity.invokeActivityToSelectGidOrGpkKey(UserInfoDialog.this, 18, 100);
                    }
                };
                break;
            default:
                break;
            }

            return listener;
        }
    }
    
    /**
     * Caches the layout's views. Each getter calls findViewById once, and the themed helpers also
     * apply the theme's image or color on that first lookup. It must be used only after
     * setContentView.
     */
    private class ViewWrapper {
        ScrollView mScrollView;
        private FrameLayout mPhotoPanel;
        private FrameLayout mContentPanel;
        private ImageView mContentBgImageView;
        private ImageView mDecoImageView;
        /**
         * Created once and reused, so onStop removes the same instance that onStart added.
         */
        private ViewTreeObserver.OnGlobalLayoutListener mScrollViewGlobalLayoutListener;
        private ImageView mCameraButton;
        private ImageView mMenuButton;
        private ImageView mCloseButton;
        private ImageView mFavorite;
        private ImageView mGift;
        private ImageView mReport;
        private ImageView mPhotoImage;
        private ImageView mPhotoPrevImage;
        private ImageView mRecommendChannel;
        private TextView mUserName;
        private TextView mUserPn;
        private TextView mUserMail;
        private TextView mUserStatus;
        private ImageView mPcIcon;
        private LinearLayout mButton1Layout;
        private LinearLayout mButton2Layout;
        private ImageView mButton1Image;
        private ImageView mButton2Image;
        private TextView mButton1Text;
        private TextView mButton2Text;
        private FrameLayout mPhotoCountButton;
        private TextView mPhotoCount;
        private TextView mPhotoCountBadgeView;

        private LinearLayout mPhotoLoadProgress;
        
        private ScrollView getScrollView() {
            if (mScrollView == null) {
                mScrollView = (ScrollView)findViewById(R.id.scrollView);
            }
            return mScrollView;
        }
        
        /**
         * Looks up the themed panels and background images early, so their theme drawables are in
         * place before the layout listener reads their bitmap sizes.
         */
        public void loadTheme() {
            getContentPanel();
            getScrollView();
            getContentBgImageView();
            getDecoImageView();
        }
        
        private void addScrollViewGlobalLayoutListener() {
            if (mScrollView == null)
                mScrollView = (ScrollView)findViewById(R.id.scrollView);
            
            // Resizes panels only when the scroll view's size changes, so relayouts triggered by
            // these changes do not loop.
            if (mScrollViewGlobalLayoutListener == null) {
                mScrollViewGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                    private int oldWidth = 0;
                    private int oldHeight = 0;

                    @Override
                    public void onGlobalLayout() {
                        final int width = mScrollView.getWidth();
                        final int height = mScrollView.getHeight();
                        // relayout only when the scroll view size changes
                        if (oldWidth != width || oldHeight != height) {
                            oldWidth = width;
                            oldHeight = height;
                            
                            ViewGroup.LayoutParams photoParams = getPhotoPanel().getLayoutParams();
                            // The contents area is at least 177 dp. In portrait the photo is a
                            // width×width square and the contents take the rest, e.g. 720x1280 at
                            // density 2 gives a 720x720 photo and max(354, 560) = 560. In
                            // landscape the contents keep 354 and the photo gets 1280x(720−354) =
                            // 1280x366.
                            int contentsHeight = UIHelper.convertDipToPixel(UserInfoDialog.this, 177);

                            if (width < height) {
                                // remaining height
                                contentsHeight = Math.max(contentsHeight, height - width);
                                
                                photoParams.width = width;
                                photoParams.height = width;
                                
                            } else {
                                photoParams.width = width;
                                photoParams.height = height - contentsHeight;
                            }
                            
                            ViewGroup.LayoutParams contentsParams = getContentPanel().getLayoutParams();
                            contentsParams.height = contentsHeight;
                            
                            ImageView decoImageView = getDecoImageView();
                            if (decoImageView.getDrawable() != null) {
                                Drawable decoDrawable = decoImageView.getDrawable();
                                if (decoDrawable instanceof BitmapDrawable) {
                                    final Bitmap bitmap = ((BitmapDrawable) decoDrawable).getBitmap();
                                    if (bitmap != null) {
                                        // The decoration keeps its bitmap's aspect ratio at full
                                        // width, e.g. a 480x120 bitmap at width 720 gives ratio
                                        // 1.5 and height 180.
                                        final float ratio = (float) width / (float) bitmap.getWidth();
                                        
                                        ViewGroup.LayoutParams decoParams = decoImageView.getLayoutParams();
                                        decoParams.height = Math.round(bitmap.getHeight() * ratio);
                                    }
                                }
                            }
                            ImageView contentBgImageView = getContentBgImageView();
                            if (contentBgImageView.getDrawable() != null) {
                                Drawable contentBgDrawable = contentBgImageView.getDrawable();
                                if (contentBgDrawable instanceof BitmapDrawable) {
                                    final Bitmap bitmap = ((BitmapDrawable) contentBgDrawable).getBitmap();
                                    if (bitmap != null) {
                                        final float ratio = (float) width / (float) bitmap.getWidth();
                                        ViewGroup.LayoutParams cotentBgParams = contentBgImageView.getLayoutParams();
                                        int heightForBg = Math.round(bitmap.getHeight() * ratio);
                                        // The background follows its bitmap's aspect ratio but is
                                        // never shorter than the contents area.
                                        cotentBgParams.height = Math.max(heightForBg, contentsHeight);
                                    }
                                }
                            }

                            // Setting the contents panel's params again asks for a new layout with
                            // the new height.
                            getContentBgImageView().setMinimumHeight(contentsHeight);
                            getContentPanel().setLayoutParams(contentsParams);
                        }
                    }
                };
            }
            mScrollView.getViewTreeObserver().addOnGlobalLayoutListener(mScrollViewGlobalLayoutListener);
        }
        
        /**
         * Looks up the scroll view if needed and removes the listener only when one was created.
         */
        private void removeScrollViewGloabalLayoutListener() {
            if (mScrollView == null)
                mScrollView = (ScrollView)findViewById(R.id.scrollView);
            
            if (mScrollViewGlobalLayoutListener != null) {
                mScrollView.getViewTreeObserver().removeGlobalOnLayoutListener(mScrollViewGlobalLayoutListener);
            }
        }
        
        private FrameLayout getContentPanel() {
            if (mContentPanel == null)
                mContentPanel = (FrameLayout)findViewById(R.id.contentsPanel);
            return mContentPanel;
        }
        
        private FrameLayout getPhotoPanel() {
            if (mPhotoPanel == null)
                mPhotoPanel = (FrameLayout)findViewById(R.id.photoPanel);
            return mPhotoPanel;
        }
        
        private ImageView getCloseButton() {
            if (mCloseButton == null)
                mCloseButton = findViewByIdWithImage(R.id.closeButton, R.drawable.theme_profile_close_ico);
            return mCloseButton;
        }
        private ImageView getCameraButton() {
            if (mCameraButton == null)
                mCameraButton = findViewByIdWithImage(R.id.edit_photo, R.drawable.theme_profile_camera_ico);
            return mCameraButton;
        }
        private ImageView getMenuButton() {
            if(mMenuButton == null)
                mMenuButton = findViewByIdWithImage(R.id.open_menu, R.drawable.theme_profile_menu_ico);
            return mMenuButton;
        }
        
        private ImageView getFavorite() {
            if (mFavorite == null)
                mFavorite = findViewByIdWithImage(R.id.favorite, R.drawable.theme_profile_favorite_ico);
            return mFavorite;
        }
        private ImageView getGift() {
            if (mGift == null)
                mGift = findViewByIdWithImage(R.id.gift, R.drawable.theme_profile_gift_ico);
            return mGift;
        }
        private ImageView getRecommendChannel(){
            if(mRecommendChannel == null)
                mRecommendChannel = findViewByIdWithImage(R.id.recommend_channel, R.drawable.theme_profile_like_ico);
            return mRecommendChannel;
        }
        private ImageView getReport() {
            if (mReport == null)
                mReport = findViewByIdWithImage(R.id.report, R.drawable.theme_profile_alarm_ico);
            return mReport;
        }
        private ImageView getPhotoImage() {
            if (mPhotoImage == null)
                mPhotoImage = (ImageView)findViewById(R.id.photoImage);
            return mPhotoImage;
        }
        private ImageView getPhotoPrevImage() {
            if (mPhotoPrevImage == null)
                mPhotoPrevImage = (ImageView)findViewById(R.id.subProfile);
            return mPhotoPrevImage;
        }
        private TextView getUserName() {
            if (mUserName == null)
                mUserName = findViewByIdWithTextColor(R.id.userName, R.color.theme_profile_title_font_color);
            return mUserName;
        }
        private TextView getUserPn() {
            if (mUserPn == null)
                mUserPn = findViewByIdWithTextColor(R.id.user_pn, R.color.theme_profile_title_font_color);
            return mUserPn;
        }
        private TextView getUserMail() {
            if (mUserMail == null)
                mUserMail = findViewByIdWithTextColor(R.id.user_mail, R.color.theme_profile_title_font_color);
            return mUserMail;
        }
        private TextView getUserStatus() {
            if (mUserStatus == null)
                mUserStatus = findViewByIdWithTextColor(R.id.userStatus, R.color.theme_profile_title_font_color);
            return mUserStatus;
        }
        private ImageView getPcIcon() {
            if (mPcIcon == null)
                mPcIcon = findViewByIdWithImage(R.id.pc_icon, R.drawable.theme_profile_pconly_ico);
            return mPcIcon;
        }
        private LinearLayout getButton1Layout() {
            if (mButton1Layout == null)
                mButton1Layout = (LinearLayout)findViewByIdWithBackground(R.id.button1Layout, R.drawable.theme_profile_left_btn_bg);
            return mButton1Layout;
        }
        private LinearLayout getButton2Layout() {
            if (mButton2Layout == null)
                mButton2Layout = (LinearLayout)findViewByIdWithBackground(R.id.button2Layout, R.drawable.theme_profile_right_btn_bg);
            return mButton2Layout;
        }
        private ImageView getButton1Image() {
            if (mButton1Image == null)
                mButton1Image = (ImageView)findViewById(R.id.button1Image);
            return mButton1Image;
        }
        
        private ImageView getButton2Image() {
            if (mButton2Image == null)
                mButton2Image = (ImageView)findViewById(R.id.button2Image);
            return mButton2Image;
        }
        
        private TextView getButton1Text() {
            if (mButton1Text == null)
                mButton1Text = findViewByIdWithTextColorState(R.id.button1Text, R.drawable.theme_profile_button_font_color);
            return mButton1Text;
        }
        
        private TextView getButton2Text() {
            if (mButton2Text == null)
                mButton2Text = findViewByIdWithTextColorState(R.id.button2Text, R.drawable.theme_profile_button_font_color);
            return mButton2Text;
        }
        
        private FrameLayout getPhotoCountButton() {
            if (mPhotoCountButton == null)
                mPhotoCountButton = (FrameLayout)findViewById(R.id.photoCountLayout);
            return mPhotoCountButton;
        }
        
        private TextView getPhotoCount() {
            if (mPhotoCount == null)
                mPhotoCount = (TextView)findViewById(R.id.photoCount);
            return mPhotoCount;
        }
        
        private LinearLayout getPhotoLoadProgress() {
            if (mPhotoLoadProgress == null) {
                mPhotoLoadProgress = (LinearLayout) findViewById(R.id.photoLoadProgress);
            }
            return mPhotoLoadProgress;
        }
        
        private ImageView getContentBgImageView() {
            if (mContentBgImageView == null) {
                mContentBgImageView = findViewByIdWithImage(R.id.contentBgImage, R.drawable.theme_profile_main_bg);
            }
            return mContentBgImageView;
        }

        private ImageView getDecoImageView() {
            if (mDecoImageView == null) {
                mDecoImageView = findViewByIdWithImage(R.id.decoImage, R.drawable.theme_profile_deco_bg);
            }
            return mDecoImageView;
        }
        
        /**
         * A view can have only one parent, so the running download's bar is detached by clearing
         * its old parent before it is added here. This runs only after getPhotoLoadProgress has
         * already looked up the container.
         */
        public void showPhotoLoadProgress(ProgressBar progress) {
            if (progress != null && mPhotoLoadProgress != null) {
                ViewGroup parent = (ViewGroup) progress.getParent();
                if (parent != null)
                    parent.removeAllViews();
                mPhotoLoadProgress.removeAllViews();
                mPhotoLoadProgress.addView(progress);
                mPhotoLoadProgress.setVisibility(View.VISIBLE);
            }
        }

        /**
         * The badge gets both the badge text color and the badge background from the theme.
         */
        private TextView getPhotoCountBadgeView() {
            if(mPhotoCountBadgeView == null)
                mPhotoCountBadgeView = findViewByIdWithTextColor(R.id.photo_count_badge, R.color.theme_common_tab_badge_font_color, R.drawable.theme_common_tab_badge_icon);
            return mPhotoCountBadgeView;
        }
    }
}
