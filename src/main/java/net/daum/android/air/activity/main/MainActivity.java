/*
 * Hosts the app's four-tab main screen (friends list, talk rooms, add friends, more items) and
 * drives startup. onCreate builds the tabs, registers two broadcast receivers, runs either
 * registration or performStartScreen, and loads the tab badges. A launch intent, whether it
 * arrives at creation or later through onNewIntent, is turned into a direct chat, a custom-scheme
 * action or a selected tab. Broadcasts received while the activity is alive update badges, show
 * server, update and account-release popups, and toggle the call-status bar. The static mRefCount
 * is shared by every instance, so the shutdown work in onDestroy runs only when the last one goes
 * away. mForceMainAsyncTask is set on the startup paths and read once in onResume, which then runs
 * MyPeopleStartAsyncTask for push registration and version checks.
 */
package net.daum.android.air.activity.main;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.widget.TabHost;
import android.widget.TabWidget;
import android.widget.Toast;

import com.facebook.Session;
import com.facebook.UiLifecycleHelper;

import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseTabActivity;
import net.daum.android.air.activity.addfriend.AddFriendsActivity;
import net.daum.android.air.activity.addfriend.RecommendListBroadCastReciever;
import net.daum.android.air.activity.call_v2.VoipVoiceCallActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.common.ShortCutGroupLoadingActivity;
import net.daum.android.air.activity.common.VersionUpPromotionPopup;
import net.daum.android.air.activity.friends.MyPeopleListActivity;
import net.daum.android.air.activity.register.PhoneActivity;
import net.daum.android.air.activity.register.Regist01xInfoPopup;
import net.daum.android.air.activity.setting.LockPasswordActivity;
import net.daum.android.air.activity.setting.MoreItemsActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talkroom.TalkRoomActivity;
import net.daum.android.air.activity.task.GroupTalkInfoSyncTask;
import net.daum.android.air.activity.task.WasPrPopupImageDownloadTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirActivityManager;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirPromotionManager;
import net.daum.android.air.business.AirReleaseManager;
import net.daum.android.air.business.AirShortCutManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.business.MediaFileCacheOptimizationTask;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.business.actionstat.ClientLogSender;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhoneNumUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.market.AirCampaignTrackingReceiver;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.AuthDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.push.AirPushManager;
import net.daum.android.air.repository.dao.AirHashableDataDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirThemeDao;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipDevelopmentSetting;
import net.daum.android.air.voip20.AirVoipFlowManager;
import net.daum.mf.tiara.TiaraManager;

/**
 * 메인화면 관장 액티비티 MyPeople, Talk, AddFriend, More Settings
 *
 */
public class MainActivity extends BaseTabActivity implements TabHost.OnTabChangeListener, View.OnTouchListener {
	
	private static final String TAG = MainActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	/**
	 * Tab indicators keyed by tab index 0 to 3, filled by createTabSpec. Badge and call-indicator
	 * updates look them up by index, so initView must have run before any of them.
	 */
	private HashMap<Integer, MainTab> mMainTab;
	
	/**
	 * Set by startMyPeople, onNewIntent and a successful registration result, and cleared by
	 * onResume after it has tried to start the startup task. startTalkActivity clears it as well,
	 * so a launch that opens a chat directly skips the task.
	 */
	private boolean mForceMainAsyncTask = false;
	/**
	 * Kept so onResume can reuse a task that has not run yet and leave alone one that is still
	 * running. An AsyncTask can execute only once, so a finished one is replaced.
	 */
	private MyPeopleStartAsyncTask mMypeopleStartAsyncTask = null;
	private BroadcastReceiver mFulltimeLifecycleBroadcastReceiver;
	private RecommendListBroadCastReciever mRecommendListBroadcastReceiver;
	/**
	 * Holds the user-DB update task with the same reuse rule as the startup task, so only one
	 * update runs at a time.
	 */
	private AsyncTask<Void, Void, Void> mUpdateAirUserDBTask;
	
	private AirPreferenceManager mPreferenceManager;
	/**
	 * True while PhoneActivity is open for registration, so repeated registrationWork calls do not
	 * launch it twice. onActivityResult resets it for REGIST whatever the result code.
	 */
	private boolean mRegistering = false;
	/**
	 * Lets onWindowFocusChanged show the promotion banner only on the first focus change after
	 * creation.
	 */
	private boolean mFisrtShown = true;
	/**
	 * Set on each resume so that the next focus gain cancels notifications once.
	 */
	private boolean mNeedCancelNotification = false;
	/**
	 * True when the activity is rebuilt from saved state. Custom-scheme processing of the launch
	 * intent is then skipped so it is not replayed.
	 */
	private boolean mDisableSchemeProcess = false;
	/**
	 * Looked up lazily the first time the call bar is shown.
	 */
	private View mCallStatusView;
	/**
	 * The tab-bar animation thread. A new animation starts only when there is none or the previous
	 * one has terminated.
	 */
	private Thread mShowTabWidgetThread;
	
	/**
	 * Added to the application in onStart and removed in onStop, so orientation changes reach this
	 * screen only while it is started.
	 */
	private BaseTabActivity.ConfigurationListener mConfigurationListener = new BaseTabActivity.ConfigurationListener();
	
	private static final String FILTER = "mypeople";
	/**
	 * Extra keys and token used by finishAllActivity and checked in onNewIntent.
	 */
	private static final String FINISH_ALL_ACTIVITY = "FINISH_ALL_ACTIVITY";
	private static final String FINISH_ALL_TOKEN = "FINISH_ALL_TOKEN";
	/**
	 * A random UUID created once per process. onNewIntent starts a forwarded intent only when the
	 * request carries this exact token, which only finishAllActivity puts in.
	 */
	private static final String FINISH_ALL_TOKEN_VALUE = UUID.randomUUID().toString();
	private MainActivity mContext;
	
	private AirAuthManager mAuthManager;
	/**
	 * Counts live instances across the process. onCreate increments it and onDestroy decrements
	 * it.
	 */
	private static int mRefCount = 0;
	/**
	 * Static so that a sender thread started by one instance is reused while it is still alive.
	 */
	private static ClientLogSender sClientLogSender = null;
	
	/**
	 * Facebook SDK helper. It receives the create, resume, pause and destroy calls of this
	 * activity.
	 */
	private UiLifecycleHelper mUiHelper;
	
	/**
	 * Opens the given URI as an ACTION_VIEW on this activity. CLEAR_TOP removes any activities
	 * above an existing instance of this screen in the task.
	 */
	public static void invokeAppSchemeByUri(Context context, Uri scheme) {
		Intent i =  new Intent(Intent.ACTION_VIEW, scheme, context, MainActivity.class);
		i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		context.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//savedInstanceState bundle은 null 일 수 있다.
		mPreferenceManager = AirPreferenceManager.getInstance();
		AirApplication.getInstance().setMainActivity(this);
		mRefCount++;
        // The instance counts as the launch main screen when it is the task root or was started
        // with CLEAR_TOP.
        if(isTaskRoot() || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) == Intent.FLAG_ACTIVITY_CLEAR_TOP ) {
        	isMainActivityForLaunch = true;
        	isMainActivity = true;
        }
    	// A non-null bundle means the activity is being recreated, not freshly launched.
    	mDisableSchemeProcess = (savedInstanceState != null);
        
		TiaraManager.getInstance().initializeTiara(getApplicationContext(), "MyPeople", true);
		
		// A one-time flag. It is cleared before the install referrer log is sent, so the log goes
		// out once.
		if(mPreferenceManager.getFlagValue(1048576)) {
			mPreferenceManager.setFlagValue(1048576, false);
			AirCampaignTrackingReceiver.sendMarketReferrerLog("ins", mPreferenceManager.getPkKey());
		}
		
		setContentView(R.layout.main);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
		TabHost th = getTabHost();
		th.setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_common_title_bg));
		mAuthManager = AirAuthManager.getInstance();
		mMainTab = new HashMap<Integer, MainTab>();
		mContext = this;

		// Profile images are cached per process, and the cache is emptied on each creation of the
		// main screen.
		AirProfileImageLoader.getInstance().clearCache();
		mForceMainAsyncTask = false;
		// Listeners left by earlier instances are dropped before this one adds its own in onStart.
		AirApplication.getInstance().removeAllConfigurationListener();
		// The order matters here: the tabs are built first because startMyPeople and the badge
		// load read tab indicators from mMainTab. The receivers are registered before
		// startMyPeople so that the user-DB broadcast it sends is handled.
		initView();
		useFulltimeLifecycleReceivers(true);
		useRecommendUserReceivers(true);
		startMyPeople();
		loadAndApplyBadgeCounts();
		
		// When the test-period check is on and the date is outside the allowed range, the activity
		// shows a toast and finishes. Otherwise it creates the Facebook lifecycle helper.
		if (AirReleaseManager.FLAG_ENABLE_TEST_PERIOD_CHECK && AirReleaseManager.isInhouseValidatedDate() == false) {
			AirToastManager.showToastMessageCustom(AirVoipDevelopmentSetting.getInstance().DEV_STRING_TEST_PERIOD_OVER, Toast.LENGTH_LONG);
			this.finish();
		} else {
			mUiHelper = new UiLifecycleHelper(this, null);
			mUiHelper.onCreate(savedInstanceState);
		}
		
	}
	
	@Override
	protected void onDestroy() {
		// Only the last instance to be destroyed does the process-wide shutdown. An earlier one
		// just drops its launch-main status.
		--mRefCount;
		if(mRefCount == 0) {
			ContactManager.getInstance().stopCaching();

			// Cancels the startup task with interruption so that background work stops along with
			// the last main screen.
			if(mMypeopleStartAsyncTask != null) {
				mMypeopleStartAsyncTask.cancel(true);
				mMypeopleStartAsyncTask = null;
			}
			AirApplication.getInstance().setMainActivity(null);
			AirPromotionManager.getInstance().closePromotionBannerIfNeeded();

			// Sends the client log and action stats, then starts the three cache-optimization
			// tasks. It also resets the server-error flag so the next launch can show that notice
			// again.
			sendLogsTask();
			// 캐시 정리 최적화 Task
			MediaFileCacheOptimizationTask.optimizeMediaFileCacheAsync();
			MediaFileCacheOptimizationTask.optimizeVolatileFileCacheAsync();
			MediaFileCacheOptimizationTask.optimizeMediaFileReferenceAsync();
			AirLaunchManager.getInstance().setServerErrorNotiShowed(false);
		}
		else {
			isMainActivityForLaunch = false;
		}
		// Each instance registered its own receivers in onCreate, so each unregisters them
		// whatever the count.
		useFulltimeLifecycleReceivers(false);
		useRecommendUserReceivers(false);
		mUiHelper.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Syncs the call bar and the tab call indicator with the current call state on every
		// start.
		checkVoipConnected();
		AirApplication.getInstance().addConfigurationListener(mConfigurationListener);
	}

	@Override
	protected void onRestart() {		
		super.onRestart();
	}

	@Override
	protected void onStop() {		
		super.onStop();
		AirApplication.getInstance().removeConfigurationListener(mConfigurationListener);
		// Leaving the screen always restores the tab bar, so a screen that hid it does not leave
		// it hidden.
		AirApplication.getInstance().showTabWidget(true);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {		
		super.onNewIntent(intent);
		// A finish-all request finishes this instance. CLEAR_TOP in finishAllActivity has already
		// removed the activities above it.
		if (intent.getBooleanExtra(FINISH_ALL_ACTIVITY, false)) {
			finish();
			Intent extraIntent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
			// The follow-up intent runs only when the token matches this process's value.
			if (extraIntent != null && FINISH_ALL_TOKEN_VALUE.equals(intent.getStringExtra(FINISH_ALL_TOKEN))) {
				ComponentName c = extraIntent.getComponent();
				// A target with no component, or one whose package ValidationUtils.isContains does
				// not match against this package, gets NEW_TASK so it starts in its own task.
				if (c == null || !ValidationUtils.isContains(c.getPackageName(), this.getPackageName())) {
					extraIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				removeUriPermissionGrants(extraIntent);
				startActivity(extraIntent);
			}
		}
		// getIntent 메소드로 호출할 수 있도록 setIntent를 적용
		else {
			setIntent(intent);
			// A false result means registration is not needed. When it is true, registrationWork
			// has already hidden the tabs or handed the intent to the scheme handler, so nothing
			// else runs.
			if(!registrationWork(intent)) {
				Bundle bundle = intent.getExtras();
				String directChatGID = null;
				String gpkKey = null;
				// These defaults mean there is no direct chat. Mode 1 goes through
				// startTalkActivity's shortcut handling unless extras override it.
				int directCharMode = 1;
				String inputText = null;

				// Lets the following onResume run the startup task again for this new intent.
				mForceMainAsyncTask = true;
				getTabHost().setVisibility(View.VISIBLE);
				AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
				// Intents relaunched from recent history are skipped so that an old chat or scheme
				// is not replayed.
				if ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
					// Explicit chat extras take priority over a contact data URI.
					if (bundle != null && bundle.containsKey("gid")) {
						directChatGID = bundle.getString("gid");
						gpkKey = bundle.getString("gpn");
						directCharMode = bundle.getInt("main_launch_type");
						inputText = bundle.getString("content");
					}
					// 연락처 데이터로 들어온 경우, 마이피플 친구인지 확인 후 대화로 연결한다.
					else if (intent.getData() != null) {
						ContentResolver contentResolver = getContentResolver();
						if (contentResolver != null) {
							Cursor contactCursor = null;
							try {
								contactCursor = contentResolver.query(
										intent.getData(), null, null, null, null);
								// Only the first row is read. Its data1 column supplies the id
								// used as both gid and pk key.
								if (contactCursor.moveToNext()) {
									int idIndex = contactCursor.getColumnIndex("data1");
									if(idIndex >= 0) {
										directChatGID = contactCursor.getString(idIndex);
										gpkKey = directChatGID;

										AirUser user = AirUserManager.getInstance().getMyPeople(directChatGID);

										// Only an existing, unblocked, non-withdrawn friend opens
										// a chat, with mode 6 and start_screen 3, which selects
										// tab 1 below. In any other case a toast gives the reason
										// and the ids are cleared.
										if (user != null && !user.isBlocked() && !user.isWithdrawedUser()) {
											ActionStatManager.getInstance().increaseActionCnt(16006);
											directCharMode = 6;

											if (bundle == null) {
												bundle = new Bundle();
											}
											bundle.putInt("start_screen", 3);
										} else {
											directChatGID = null;
											gpkKey = directChatGID;
											int errorMsgId = -1;
											if (user == null) {
												errorMsgId = R.string.contact_user_unknown;
											} else if (user.isBlocked()) {
												errorMsgId = R.string.contact_user_blocked;
											} else if (user.isWithdrawedUser()) {
												errorMsgId = R.string.friend_error_exited;
											}
											if (errorMsgId != -1) { 
												AirToastManager.showToastMessageCustom(errorMsgId, Toast.LENGTH_LONG);
											}
										}
									}
								}
							} catch (Exception ex) {
								// Any failure during the lookup shows the unknown-user toast,
								// including a null cursor, which fails at moveToNext.
								AirToastManager.showToastMessageCustom(R.string.contact_user_unknown, Toast.LENGTH_LONG);
							} finally {
								if (contactCursor != null) {
									contactCursor.close();
								}
							}
						}
					}

					// When there is no chat target, the intent goes to the custom-scheme handler
					// instead.
					if (!ValidationUtils.isEmpty(directChatGID)) {
						startTalkActivity(directChatGID, gpkKey, directCharMode, inputText);
					} else {
						AirCustomSchemeManager.processCustomSchemeAndDataShare(this, intent);
					}

					if (bundle != null && bundle.containsKey("start_screen")) {
						int startScreen = bundle.getInt("start_screen");
						TabHost thh = getTabHost();

						// The mapping is: 1 or 2 selects tab 0, 3 selects tab 1, 4 selects tab 2,
						// and anything else selects tab 0. For example, the contact path above
						// stores 3 and so lands on the talk-room tab.
						switch(startScreen) {
						case 1:
						case 2:
							thh.setCurrentTab(0);
							break;
						case 3:
							thh.setCurrentTab(1);
							break;
						case 4:
							thh.setCurrentTab(2);
							break;
						default:
							thh.setCurrentTab(0);
							break;
						}
					}
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		// Before anything else, checks whether the user DB is due for its hourly refresh.
		useActiveLifecycleReceivers(true);
		if(mForceMainAsyncTask == true) {
			// A finished task cannot be executed again, so it is replaced. A task that was created
			// but has not run is reused.
			if(mMypeopleStartAsyncTask == null || mMypeopleStartAsyncTask.getStatus() == MyPeopleStartAsyncTask.Status.FINISHED) {
				mMypeopleStartAsyncTask = new MyPeopleStartAsyncTask();
			}
			if(mMypeopleStartAsyncTask.getStatus() != MyPeopleStartAsyncTask.Status.RUNNING) {
				// With no active network the task is not run, and an error dialog appears only
				// when pending messages are disabled. The flag is still cleared below, so there is
				// no retry until a later path sets it again.
				if (AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
					boolean isEnablePendingMessage = WasManager.getInstance().getEnablePendingMessage();
					if (!isEnablePendingMessage) {
						showMessage(R.string.error_title_network, R.string.error_message_network);
					}
				}
				else {
					mMypeopleStartAsyncTask.execute();
				}
			}
			mForceMainAsyncTask = false;
		}
		
		mNeedCancelNotification = true;

		// Daum ID 사용해지 팝업
		if( mPreferenceManager.getFlagValue(65536) ) {
			// Each account-release flag stays set while its popup cannot be shown, so every resume
			// retries it. The handler clears the flag only after it has shown the popup.
			doDaumIdUnregistBroadcast();
		}
		// Email ID 사용해지 팝업
		if ( mPreferenceManager.getFlagValue(16777216) ) {
			doEmailIdUnregistBroadcast();
		}
		//Facebook ID 사용해지 팝업
		if (mPreferenceManager.getFlagValue(134217728)) {
		    doFacebookIdUnregistBroadcast();
		}
		
		String pns = AirPreferenceManager.getInstance().getSmsSuggestionInvite();
		if(ValidationUtils.isEmpty(pns) == false) {
			// The stored numbers are cleared before the background invite is sent, so a failed
			// send is not retried. Any error in the invite thread is swallowed.
			AirPreferenceManager.getInstance().setSmsSuggestionInvite(null);
			// 저장된 번호로 서버에 초대를 보낸다.
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						UserDao.invite(AirPreferenceManager.getInstance().getCookie(), pns, "callLog");
					} catch (Throwable t) {}
				}
			}).start();

		}
		
		Bundle bundle = getIntent().getExtras();
		// A queued nextIntent is removed from the extras first so it fires once. It is started
		// only when its component belongs to this package, and its URI grant flags are stripped
		// first.
		if (bundle != null && bundle.containsKey("nextIntent")) {
			Intent nextIntent = (Intent) bundle.getParcelable("nextIntent");
			getIntent().removeExtra("nextIntent");
			if (nextIntent != null && nextIntent.getComponent() != null
					&& getPackageName().equals(nextIntent.getComponent().getPackageName())) {
				removeUriPermissionGrants(nextIntent);
				startActivity(nextIntent);
			}
		}
		
		super.onResume();
		// Called on every resume, after the receivers and pending work above have been handled.
		AirApplication.getInstance().stopMyBallService();
		mUiHelper.onResume();
	}

	@Override
	protected void onPause() {		
		super.onPause();
		useActiveLifecycleReceivers(false);
		mUiHelper.onPause();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus gain shows the banner only on the first change after creation, and cancels
		// notifications once per resume.
		if (hasFocus) {
			if(mFisrtShown) {
				AirPromotionManager.getInstance().showPromotionBannerIfNeeded(getWindow().getDecorView(), false);
			}
			if(mNeedCancelNotification) {
				AirNotificationManager.getInstance().cancelNotification();
				mNeedCancelNotification = false;
			}
		}
		// Cleared after the first focus change whether focus was gained or lost.
		mFisrtShown = false;
	}
	
	/**
	 * Clears only the read and write URI grant flags of the intent that is about to be started.
	 * Other flags stay, for example NEW_TASK added in onNewIntent.
	 */
	private static void removeUriPermissionGrants(Intent intent) {
		intent.setFlags(intent.getFlags()
				& ~(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
	}
	
	private void sendLogsTask(){
		// A new sender is created when none exists or the last thread has terminated. It is
		// started only while it is still in the NEW state, so a running sender is left alone.
		if(sClientLogSender == null || sClientLogSender.getState() == Thread.State.TERMINATED){
			String isPushSetting = AirPreferenceManager.getInstance().getPushNorification() ? "Y" : "N";
			sClientLogSender = ClientLogSender.getClientLogSender("clog1", "al", isPushSetting, true);
		}
		if(sClientLogSender != null && sClientLogSender.getState() == Thread.State.NEW){
			sClientLogSender.start();
		}
		// Action stats are sent only while preference flag 128 is set.
		if (AirPreferenceManager.getInstance().getFlagValue(128)) {
			ActionStatManager.getInstance().sendActionStat();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case C.ActivityRequest.REGIST: {
				switch(resultCode) {
				case C.ActivityResult.AUTHENTICATION_SUCCESS:
					// A successful registration shows the tabs and tries to log in. The service
					// start action depends on whether login succeeded, and an exception counts as
					// a failure.
					getTabHost().setVisibility(View.VISIBLE);
					boolean loginResult;
					AirAuthManager auth = AirApplication.getInstance().getAuthManager();
					try {
						loginResult = auth.login();
					} catch (Exception e) {
						loginResult = false;
					}
					
					if(loginResult == true) {
						AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_CONNECTION_ONLY_START");
					}
					else {
						AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
					}
					// Then runs the start screen in first-time mode and lets onResume start the
					// startup task.
					mForceMainAsyncTask = true;
					performStartScreen(true);
					break;
				case C.ActivityResult.AUTHENTICATION_FAIL:
					// A failed registration closes the main screen, since the tabs cannot be used.
					finish();
					break;
				}
				// Reset for every result code, including a cancel, so registration can be opened
				// again.
				mRegistering = false; 
				break;
			}
			case C.ActivityRequest.APPLICATION_MAJOR_UPDATE:
			case C.ActivityRequest.APPLICATION_MAJOR_UPDATE_FORCE:
			{
				// The forced variant finishes this screen whatever button was pressed. The
				// positive button of either variant opens the store page and finishes the screen
				// if it is not already finishing.
				if (requestCode == C.ActivityRequest.APPLICATION_MAJOR_UPDATE_FORCE) {
					finish();
				}
				switch (resultCode) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						intent.setData(Uri.parse("market://details?id=net.daum.android.air"));
						startActivity(intent);

						if(!isFinishing())
							finish();
						break;
				}
				break;
			}
			case C.ActivityRequest.APPLICATION_SHORTCUT_INSERT:
			{
				// On a positive answer a home shortcut is added. The argument is true only when
				// ValidationUtils.isVersionUpdated("3.5.9", oldVersion) holds, and it is false for
				// "0.0.0" and for every other version.
				if (resultCode == DialogInterface.BUTTON_POSITIVE) {
					String oldVersion = data.getStringExtra("clientVersion");
					if (ValidationUtils.isSame(oldVersion, "0.0.0")) {
						AirShortCutManager.getInstance().insertAppShortCutToHome(false);
					} else if (ValidationUtils.isVersionUpdated("3.5.9",
							oldVersion)) {
						AirShortCutManager.getInstance().insertAppShortCutToHome(true);
					} else {
						AirShortCutManager.getInstance().insertAppShortCutToHome(false);
					}
				}
				break;
			}
			case C.ActivityRequest.DAUM_ID_LOGIN_BY_CUSTOM_SCHEME:
			{
				// After a successful login the stored launch intent's scheme is processed again.
				// Any other result finishes the screen.
				if (resultCode == C.ActivityResult.AUTHENTICATION_SUCCESS) {
					AirCustomSchemeManager.processCustomSchemeAndDataShare(this, getIntent());
				} else {
				    finish();
				}
				break;
			}
			case C.ActivityRequest.ACTIVITY_FINISH:
			{
				if (resultCode == RESULT_OK) {
					finish();
				}
				break;
			}
		}
	}
	
	/**
	 * 등록이 필요 없는 경우 서비스를 시작하고 시작 화면을 설정한다.
	 */
	private void startMyPeople() {
		// Startup continues here only when registration is not needed. It shows the tabs, starts
		// the background service and runs performStartScreen in normal mode.
		if(!registrationWork(getIntent())) {
			getTabHost().setVisibility(View.VISIBLE);
			mForceMainAsyncTask = true;
			AirApplication.getInstance().startDaumOnService("net.daum.air.DAUM_ON_SERVICE_START_IF_NOT_STARTED");
			performStartScreen(false);
		}
	}
	
	
	/**
	 * 1. init TabWidget 실행 
	 */
	private void initView() {
		buildTabHostLayer();
	}
	
	/**
	 * The tab order fixes the indices used everywhere else: 0 is the friends list, 1 the talk
	 * rooms, 2 add friends and 3 the more-items screen.
	 */
	private void buildTabHostLayer() {
		TabHost tabHost = getTabHost();
		Intent intent;

		intent = new Intent(this, MyPeopleListActivity.class);
		tabHost.addTab(createTabSpec(tabHost, "TAG_FRIEND", intent, 0));

		intent = new Intent(this, TalkRoomActivity.class);
		tabHost.addTab(createTabSpec(tabHost, "TAG_MESSAGE", intent, 1));

		intent = new Intent(this, AddFriendsActivity.class);
		tabHost.addTab(createTabSpec(tabHost, "TAG_ADDFRIEND", intent, 2));

		intent = new Intent(this, MoreItemsActivity.class);
		tabHost.addTab(createTabSpec(tabHost, "TAG_SETTING", intent, 3));

		tabHost.setOnTabChangedListener(this);
	}
	
	/**
	 * mode is both the indicator's mode and its key in mMainTab, so it must match the tab's
	 * position for the index lookups to reach the right tab. Each indicator also gets this
	 * activity as its touch listener for tap-to-scroll.
	 */
	private TabHost.TabSpec createTabSpec(TabHost tabHost, String tag, Intent intent, int mode) {
		TabHost.TabSpec spec = tabHost.newTabSpec(tag);
		spec.setContent(intent);
		MainTab indicator = new MainTab(this, mode);	
		spec.setIndicator(indicator);
				
		mMainTab.put(mode, indicator);
		indicator.setOnTouchListener(this);
		return spec;
	}
	
	/**
	 * Runs once registration is known to be complete. It requests a user-DB refresh and does
	 * one-time upgrade work when the launch manager reports an update. It then handles promotion
	 * popups, and finally either selects the first tab and processes schemes (isFirstTime) or
	 * turns the launch intent into a chat and a starting tab.
	 */
	private void performStartScreen(boolean isFirstTime) {
		AirLaunchManager launchManager = AirLaunchManager.getInstance();
		TabHost tabHost = getTabHost();
		
		// AirUserDB 업데이트 요청 (버전업 여부 포함)
		Intent intent = new Intent("net.daum.air.FORCE_UPDATE_AIR_USER_DB");
		intent.putExtra("AUTO_UPDATE", true);
		intent.putExtra("IS_VERSION_UPGRADE", launchManager.isUpdated());
		// This activity's own receiver, registered earlier in onCreate, handles this broadcast
		// through doUpdateAirUserDBBroadcast.
		sendBroadcast(intent);
		
		if (launchManager.isUpdated()) {
			try{
				// Theme rows are deleted when ValidationUtils.isVersionUpdated("4.1.0", old
				// version) holds. Any failure is ignored so the rest of the upgrade work still
				// runs.
				if (ValidationUtils.isVersionUpdated("4.1.0", launchManager.getOldVersion())) {
					AirThemeDao.getInstance().deleteAll();
				}
			} catch (Exception e) {}
			
			// The promotion check set here is read below, where it starts the image download.
			mPreferenceManager.setPrPopupCheckRequested(true);
			// The shortcut offer is shown at most once, because the installed flag is set before
			// the popup opens. The popup's answer returns as APPLICATION_SHORTCUT_INSERT.
			if (mPreferenceManager.getHomeLauncherShortcutInstalled() == false) {
				mPreferenceManager.setHomeLauncherShortcutInstalled(true);
				
				Intent popupIntent = new Intent(getApplicationContext(), MessagePopup.class);
				popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				String message = getString(R.string.common_message_insert_shortcut); 
				popupIntent.putExtra("message_popup_message", message);
				popupIntent.putExtra("message_popup_buttontype", 10);
				popupIntent.putExtra("clientVersion", launchManager.getOldVersion());
				startActivityForResult(popupIntent, C.ActivityRequest.APPLICATION_SHORTCUT_INSERT);
			}
			mPreferenceManager.setAttachTypeMigrationFailedCnt(0);
			
			// 앱 업데이트 시, 프로모션 정보 강제 업데이트
			AirHashableData hashableData = AirHashableDataDao.getInstance().getData("promotion");
			if (hashableData != null) {
				// The local hash is blanked so that the stored promotion data no longer matches
				// and is refreshed.
				hashableData.setLocalHash("");
				AirHashableDataDao.getInstance().setData(hashableData);
			}
			
			launchManager.clearVersionCheckInfo();
		}
		
		AirMessageDao.getInstance().performAttachTypeMigrationTaskIfNeeded();
		
		// The 01x notice is tied to the same scheme condition as the promotion popup, and it is
		// not shown while a promotion popup is activated.
		if (AirCustomSchemeManager.isEnablePrPopup(getIntent())
				&& mPreferenceManager.getPrPopupActivated() == false) {
			regist01xUserOnly(mPreferenceManager.getCountryCode(),
					mPreferenceManager.getPn());
		}
		
		// A requested check wins: it clears the activated flag and starts the image download.
		// Otherwise an activated popup is shown when its image file exists; when the file is
		// missing, the check is requested again for a later launch.
		if (mPreferenceManager.getPrPopupCheckRequested()) {
			mPreferenceManager.setPrPopupActivated(false);
			WasPrPopupImageDownloadTask task = new WasPrPopupImageDownloadTask(
					mContext,
					launchManager.getOldVersion());
			task.execute();
		} else if (mPreferenceManager.getPrPopupActivated()) {
			if (AirCustomSchemeManager.isEnablePrPopup(getIntent())) {
				if (FileUtils.isExistFile(C.PRPopup.ImageFileLocalPath)) {
					Intent prIntent = new Intent(this, VersionUpPromotionPopup.class);
					startActivity(prIntent);
				} else {
					mPreferenceManager.setPrPopupCheckRequested(true);
				}
				
				mPreferenceManager.setPrPopupActivated(false);
			}
		}
		
		if (isFirstTime) {
			mPreferenceManager.setFirstLaunched(true);
			tabHost.setCurrentTab(0);
			// In first-time mode the scheme of the launch intent is processed unless the intent
			// came from history or the activity was restored.
			if (((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) && !mDisableSchemeProcess) {
				AirCustomSchemeManager.processCustomSchemeAndDataShare(this, getIntent());
			}
		} else {
			Bundle bundle = getIntent().getExtras();
			String directChatGID = null;
			String gpkKey = null;
			int directCharMode = 1;
			String inputText = null;
			// The saved start screen is the default. A start_screen extra, including the 3 set by
			// the contact path, overrides it.
			int startScreen = mPreferenceManager.getStartScreen();
			if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == 0) {
				if (bundle != null && bundle.containsKey("gid")) {
					directChatGID = bundle.getString("gid");
					gpkKey = bundle.getString("gpn");
					directCharMode = bundle.getInt("main_launch_type");
					inputText = bundle.getString("content");
				}
				// 연락처 데이터로 들어온 경우, 마이피플 친구인지 확인 후 대화로 연결한다.
				else if (getIntent().getData() != null) {
					ContentResolver contentResolver = getContentResolver();
					if (contentResolver != null) {
						Cursor contactCursor = null;
						try {
							contactCursor = contentResolver.query(
									getIntent().getData(), null, null, null, null);
							if (contactCursor.moveToNext()) {
								int idIndex = contactCursor.getColumnIndex("data1");
								if(idIndex >= 0) {
									directChatGID = contactCursor.getString(idIndex);
									gpkKey = directChatGID;

									AirUser user = AirUserManager.getInstance().getMyPeople(directChatGID);

									if (user != null && !user.isBlocked() && !user.isWithdrawedUser()) {
										ActionStatManager.getInstance().increaseActionCnt(16006);
										directCharMode = 6;

										if (bundle == null) {
											bundle = new Bundle();
										}
										bundle.putInt("start_screen", 3);
									} else {
										directChatGID = null;
										gpkKey = directChatGID;
										int errorMsgId = -1;
										if (user == null) {
											errorMsgId = R.string.contact_user_unknown;
										} else if (user.isBlocked()) {
											errorMsgId = R.string.contact_user_blocked;
										} else if (user.isWithdrawedUser()) {
											errorMsgId = R.string.friend_error_exited;
										}
										if (errorMsgId != -1) { 
											AirToastManager.showToastMessageCustom(errorMsgId, Toast.LENGTH_LONG);
										}
									}
								}
							}
						} catch (Exception ex) {
							AirToastManager.showToastMessageCustom(R.string.contact_user_unknown, Toast.LENGTH_LONG);
						} finally {
							if (contactCursor != null) {
								contactCursor.close();
							}
						}
					}
				}
				if (!ValidationUtils.isEmpty(directChatGID)) {
					startTalkActivity(directChatGID, gpkKey, directCharMode, inputText);
				} else {
					// The scheme is skipped on recreation so that a restored activity does not run
					// it twice.
					if (!mDisableSchemeProcess) {
						AirCustomSchemeManager.processCustomSchemeAndDataShare(this, getIntent());
					}
				}
				if (bundle != null && bundle.containsKey("start_screen")) {
					startScreen = bundle.getInt("start_screen");
				}
			}
			// A value of 0 restores the last screen through moveTab. 1 or 2 selects tab 0, 3
			// selects tab 1, and any other value, 4 included, selects tab 0.
			switch(startScreen) {
			case 0:
				moveTab(mPreferenceManager.getLastScreen());
				break;
			case 1:
			case 2:
				tabHost.setCurrentTab(0);
				break;
			case 3:
				tabHost.setCurrentTab(1);
				break;
			default:
				tabHost.setCurrentTab(0);
				break;
			}
		}
	}

	/**
	 * The view is looked up and given its click listener only on the first request to show it.
	 * Hiding before that does nothing.
	 */
	private void setCallStatusVisible(boolean visible){
		if(visible){
			if (mCallStatusView == null){
				mCallStatusView = findViewById(R.id.voip_top_call_status);
				mCallStatusView.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v){
						//UI 보이는 상태인지 확인
						if(AirVoipCallManager.getIsVoipConnectedWithUIVisible() == true){
							AirVoipCallManager.setCurrentUIState(2);
							AirVoipCallManager.setCurrentUIFlow(1);
							
							Intent intent = new Intent(getApplicationContext(), VoipVoiceCallActivity.class);
							startActivity(intent);
						}
						else{
							//status off
							findViewById(R.id.voip_top_call_status).setVisibility(View.GONE);
							mMainTab.get(1).setCallOnTab(false);
							showMessage(R.string.voip20_message_title, R.string.voip20_msg_call_already_end);
						}
					}
				});
			}
			mCallStatusView.setVisibility(View.VISIBLE);
		}
		else{
			if (mCallStatusView != null) mCallStatusView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Stored screen values are one-based: 1 to 4 select tabs 0 to 3, and anything else selects tab
	 * 0. For example, a last screen of 2 opens the talk-room tab.
	 */
	public void moveTab(int lastScreen) {
		TabHost tabHost = getTabHost();
		switch (lastScreen) {
		case 1:
			tabHost.setCurrentTab(0);
			break;
		case 2:
			tabHost.setCurrentTab(1);
			break;
		case 3:
			tabHost.setCurrentTab(2);
			break;
		case 4:
			tabHost.setCurrentTab(3);
			break;
		default:
			tabHost.setCurrentTab(0);
			break;
		}
	}

	/**
	 * Only a true argument does any work. It sends a user-DB refresh when a last update time is
	 * stored and more than 3600000 ms (one hour) have passed. For example, a last update at
	 * 1,000,000 ms with the clock at 4,700,000 ms gives 3,700,000, which triggers the refresh. A
	 * stored time of 0 never does.
	 */
	private void useActiveLifecycleReceivers(boolean use) {
		if (use) {
			// 앱 포그라운드 실행시, IntervalTime 에 따른 AirUserDB 강제 업데이트를 체크하여, force update 동작 실행
			long startTime, endTime, intervalTime;
			startTime = mPreferenceManager.getLastAirUserDBUpdatedTime();
			endTime = Calendar.getInstance().getTimeInMillis();
			intervalTime = endTime - startTime;

			if (startTime > 0 && (intervalTime > 3600000L)) {
				Intent intent = new Intent("net.daum.air.FORCE_UPDATE_AIR_USER_DB");
				intent.putExtra("AUTO_UPDATE", true);
				sendBroadcast(intent);
			}

		}
	}
	
	/**
	 * Registered in onCreate and removed in onDestroy, so these actions are handled even while the
	 * activity is stopped.
	 */
	private void useFulltimeLifecycleReceivers(boolean use) {
		if(use) {
			mFulltimeLifecycleBroadcastReceiver = new FulltimeLifecycleBroadcastReceiver();

			IntentFilter intentFilter = new IntentFilter("net.daum.air.SYNC_MESSAGE_BADGE_COUNT");
			intentFilter.addAction("net.daum.air.SYNC_FRIENDS_BADGE_COUNT");
			intentFilter.addAction("net.daum.air.SYNC_SETTING_BADGE_COUNT");
			intentFilter.addAction("net.daum.air.SYNC_ADD_FRIEND_BADGE");
			intentFilter.addAction("net.daum.air.FORCE_REGISTRATION");
			intentFilter.addAction("net.daum.air.SERVER_ERROR_NOTI");
			intentFilter.addAction("net.daum.air.APPLICATION_UPDATE");
			intentFilter.addAction("net.daum.air.NETWORK_ERROR_NOTI");
			intentFilter.addAction("net.daum.air.HANGUP_VOIP_CALL");
			intentFilter.addAction("net.daum.air.FORCE_UPDATE_AIR_USER_DB");
			intentFilter.addAction("net.daum.air.FORCE_REGISTRATION");
			intentFilter.addAction("net.daum.air.DAUM_ID_UNREGIST" );
			intentFilter.addAction("net.daum.air.EMAIL_ID_UNREGIST" );
			intentFilter.addAction("net.daum.air.FACEBOOK_UNREGIST");
			intentFilter.addAction("net.daum.air.UPDATE_PROMOTION");

			// From API 33 the receiver is registered as not exported, so broadcasts from other
			// apps do not reach it.
			if (Build.VERSION.SDK_INT >= 33) {
				registerReceiver(mFulltimeLifecycleBroadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(mFulltimeLifecycleBroadcastReceiver, intentFilter);
			}
		}
		else {
			// The null check lets the false path run even when nothing was registered. The field
			// is cleared either way.
			if(mFulltimeLifecycleBroadcastReceiver != null) {
				unregisterReceiver(mFulltimeLifecycleBroadcastReceiver);
			}
			mFulltimeLifecycleBroadcastReceiver = null;
		}
	}
	
	/**
	 * Keeps the recommend-list receiver for the same lifetime as the full-time receiver. Its
	 * actions are handled inside RecommendListBroadCastReciever.
	 */
	private void useRecommendUserReceivers(boolean use) {
		if(use) {
			mRecommendListBroadcastReceiver = new RecommendListBroadCastReciever();

			IntentFilter intentFilter = new IntentFilter("net.daum.air.UPDATE_AIR_USER_DB_END");
			intentFilter.addAction("net.daum.air.UPDATE_BLOCKED_AIR_USER");
			intentFilter.addAction("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST");
			intentFilter.addAction("net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST");
			intentFilter.addAction("net.daum.air.REMOVE_FROM_RECOMMEND_CHANNEL_LIST");
			intentFilter.addAction("net.daum.air.REMOVE_FROM_RECOMMEND_FACEBOOK_LIST");
			intentFilter.addAction("net.daum.air.FACEBOOK_UNREGIST");

			registerReceiver(mRecommendListBroadcastReceiver, intentFilter);
		}
		else {
			if(mRecommendListBroadcastReceiver != null) {
				unregisterReceiver(mRecommendListBroadcastReceiver);
			}
			mRecommendListBroadcastReceiver = null;
		}
	}
	
	/**
	 * Each single-tab badge update reads the stored count and sets it on the tab at its fixed
	 * index.
	 */
	private void updateMessageBadgeCount() {
		int count = mPreferenceManager.getMessageBadgeCount();
		mMainTab.get(1).setBadgeCount(count);
	}
	
	private void updateFriendBadgeCount() {
		int count = mPreferenceManager.getFriendBadgeCount();
		mMainTab.get(0).setBadgeCount(count);
	}
	
	private void updateSettingBadgeCount() {
		// Adds one for each pending item: a new announcement, new stickers, flag 8388608 and flag
		// 4194304. With domestic functions on, flag 8388608 counts again, and one more is added
		// when flags 128 and 4096 are both off. For example, a new announcement with flags 8388608
		// and 128 set and domestic functions on gives 3.
		int badgeCount = 0;
		if (AirPreferenceManager.getInstance().getNewAnnouncementUpdated()) badgeCount++;		
		if(mPreferenceManager.getStickerUpdateStatus() == C.StickerUpdateStatus.STATUS_NEW_STICKER_UPDATED ) badgeCount++; 
		if(AirPreferenceManager.getInstance().getFlagValue(8388608)) badgeCount++;
		if(AirPreferenceManager.getInstance().getFlagValue(4194304)) badgeCount++;
		if ( AirLocaleManager.getInstance().isDomesticFunctionEnabled() ) {
			if(mPreferenceManager.getFlagValue(8388608)) badgeCount++;
			
			if (!mPreferenceManager.getFlagValue(128) && !mPreferenceManager.getFlagValue(4096)) {
						badgeCount++;
					}
		}
		mMainTab.get(3).setBadgeCount(badgeCount);
	}
	
	private void updateAddFriendBadgeCount() {
		int count = mPreferenceManager.getAddFriendBadgeCount();
		mMainTab.get(2).setBadgeCount(count);
	}
	
	private void updatePromotionData() {
		// The work is posted to the UI thread because the banner touches the window's views, and
		// it is skipped once the activity is finishing.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isFinishing() == false) {
					AirPromotionManager.getInstance().showPromotionBannerIfNeeded(getWindow().getDecorView(), true);
				}
			}
		});
	}
	
	private final class FulltimeLifecycleBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Sends each known action to one handler. A null intent, a null action or an unlisted
			// action does nothing.
			if(intent != null) {
				String action = intent.getAction();
				if(action != null) {
					if("net.daum.air.SYNC_MESSAGE_BADGE_COUNT".equals(action)) {
						updateMessageBadgeCount();
					}
					else if("net.daum.air.SYNC_FRIENDS_BADGE_COUNT".equals(action)) {
						updateFriendBadgeCount();
					}
					else if("net.daum.air.SYNC_SETTING_BADGE_COUNT".equals(action)) {
						updateSettingBadgeCount();
					}
					else if("net.daum.air.SYNC_ADD_FRIEND_BADGE".equals(action)) {
						updateAddFriendBadgeCount();
					}
					else if("net.daum.air.FORCE_REGISTRATION".equals(action)) {
						doForceRegistrationBroadcast(context, intent);
					} else if("net.daum.air.FORCE_UPDATE_AIR_USER_DB".equals(action)) {
						doUpdateAirUserDBBroadcast(context, intent);
					} else if("net.daum.air.SERVER_ERROR_NOTI".equals(action)) {
						doServerErrorNotiBroadcast(context, intent);
					} else if("net.daum.air.APPLICATION_UPDATE".equals(action)) {
						doApplicationUpdateBroadcast(context, intent);
					} else if("net.daum.air.NETWORK_ERROR_NOTI".equals(action)) {
						doNetworkErrorNotiBroadcast(context, intent);
					} else if("net.daum.air.HANGUP_VOIP_CALL".equals(action)) {
						doHangupVoipCallBroadcast(context, intent);
					} else if("net.daum.air.DAUM_ID_UNREGIST".equals(action)) {
						doDaumIdUnregistBroadcast();
					} else if("net.daum.air.EMAIL_ID_UNREGIST".equals(action)) {
						doEmailIdUnregistBroadcast();
					}
				    else if ("net.daum.air.FACEBOOK_UNREGIST".equals(action)) {
				        doFacebookIdUnregistBroadcast();
					}
					else if ("net.daum.air.UPDATE_PROMOTION".equals(action)) {
						updatePromotionData();
					}
				}
			}
		}
	}

	/**
	 * Runs startup network work off the UI thread. It re-registers push, fetches the latest client
	 * version and, when that differs from the installed version and forceUpdate is Y, offers the
	 * major update at most once per 86400000 ms (one day). Group-talk sync and the language
	 * settings update follow unless the task was cancelled.
	 */
	public class MyPeopleStartAsyncTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			AirApplication.getInstance().unregiseterGCMHandler();
			AirPushManager.registAllPushs();
			
			HashMap<String, String> clientInfo = AuthDao.getClientVer();
			String clientVersion = clientInfo.get("clientVersion");
			String clientforceUpdate = clientInfo.get("forceUpdate");
			
			if (!ValidationUtils.isEmpty(clientVersion)) {
				mPreferenceManager.setNewVersion(clientVersion);
			}
			
			// appVersion starts as the server version, so if the package lookup failed the two
			// would compare equal and no popup would show.
			String appVersion = clientVersion;
			try {
				PackageManager manager = getPackageManager();
				PackageInfo info = manager.getPackageInfo(getPackageName(),
						0);
				appVersion = info.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				//this Exception will never happen. We are getting our package name
			}
			if (!isCancelled()) {
				if (!ValidationUtils.isEmpty(clientVersion) && !clientVersion.equals(appVersion)) {
					if (!ValidationUtils.isEmpty(clientforceUpdate) && clientforceUpdate.equals("Y")) { 
						// The popup is offered only when ValidationUtils.isVersionUpdated(server,
						// installed) holds, not for every mismatch.
						if(ValidationUtils.isVersionUpdated(clientVersion, appVersion)) {
							long currentTimeMillis = Calendar.getInstance().getTimeInMillis();
							long lastAlertMillis   = mPreferenceManager.getLastUpdateAlertTime();
							long duration = currentTimeMillis - lastAlertMillis;
							// With a stored last alert time of 0, the duration is the whole
							// current time and passes the one-day limit.
							if (duration > 86400000L) {
								Intent intent = new Intent(getApplicationContext(), MessagePopup.class);
								String title   = getString(R.string.title_majorupdate);
								String message = getString(R.string.message_majorupdate);
								intent.putExtra("message_popup_title", title);
								intent.putExtra("message_popup_message", message);
								intent.putExtra("message_popup_buttontype", 1);
								// The popup's answer returns through onActivityResult as
								// APPLICATION_MAJOR_UPDATE, which does not force the screen to
								// finish.
								startActivityForResult(intent, C.ActivityRequest.APPLICATION_MAJOR_UPDATE);
								
								mPreferenceManager.setLastUpdateAlertTime(Calendar.getInstance().getTimeInMillis());
							}
						}
					}
				}
			
				GroupTalkInfoSyncTask.uploadGroupTalkInfoForSyncOnce();
				AirLocaleManager.getInstance().updateLanguageServerSettingsIfNeeded();
			}
			
			return null;
		}
	}

	private void doUpdateAirUserDBBroadcast(Context context, Intent intent) {
		// One update runs at a time, and a finished task is replaced. Inside the task, the update
		// is skipped while the application reports one already running. Missing extras default to
		// false; for example, the hourly refresh sends only AUTO_UPDATE.
		if (mUpdateAirUserDBTask == null || mUpdateAirUserDBTask.getStatus() == AsyncTask.Status.FINISHED) {
			mUpdateAirUserDBTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					if(AirApplication.getInstance().isUpdateAirUserDB() == false) {
						boolean autoUpdate = intent.getBooleanExtra("AUTO_UPDATE", false);
						boolean isVersionUpgrade = intent.getBooleanExtra("IS_VERSION_UPGRADE", false);
						AirUserManager.getInstance().UpdateAllAirUserDB(autoUpdate, isVersionUpgrade, null);
					}
					return null;
				}
			};
		} 
		if (mUpdateAirUserDBTask.getStatus() != AsyncTask.Status.RUNNING) {
			mUpdateAirUserDBTask.execute();
		}
	}
	
	private void doForceRegistrationBroadcast(Context context, Intent intent) {
		// Clears all WebView cookies, then relaunches this activity with CLEAR_TOP only when
		// AirActivityManager.isTopActivityInMyPeople holds. That launch reaches registrationWork
		// through onNewIntent or onCreate.
		if (context != null) {
		    // 저장된 쿠키를 모두 삭제한다.
		    CookieManager.getInstance().removeAllCookie();
		    
			if (AirActivityManager.getInstance().isTopActivityInMyPeople() == true) {
			    
                Intent newIntent = new Intent();
                newIntent.setClass(context, MainActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(newIntent);
            }
		}
	}
	
	private void doServerErrorNotiBroadcast(Context context, Intent intent) {
		// Skipped while the lock-password screen is on top. With servernotialertonce set, the
		// notice shows only while the launch manager's shown-flag is false, which the last
		// onDestroy resets. Both the title and the contents must be non-empty.
		if (!AirActivityManager.getInstance().isTopActivity(LockPasswordActivity.class.getName())) {
			boolean onceOnly = intent.getBooleanExtra("servernotialertonce", false);
			if ((!onceOnly || !AirLaunchManager.getInstance().getServerErrorNotiShowed()) && AirActivityManager.getInstance().isTopActivityInMyPeople() == true) {
				String title   = intent.getStringExtra("servernotititle");
				String message = intent.getStringExtra("servernoticontents");
				if (!ValidationUtils.isEmpty(title) && !ValidationUtils.isEmpty(message)) {
					showMessage(title, message, true);
					if (onceOnly) {
						AirLaunchManager.getInstance().setServerErrorNotiShowed(true);
					}
				}
			}
		}
	}

    private void doDaumIdUnregistBroadcast() {
		// Shown only when domestic functions are enabled and isTopActivityInMyPeople holds.
		// Otherwise the persisted flag stays set and onResume tries again.
		if( !AirActivityManager.getInstance().isTopActivity(LockPasswordActivity.class.getName()) ) {
			if( AirLocaleManager.getInstance().isDomesticFunctionEnabled() && AirActivityManager.getInstance().isTopActivityInMyPeople() ) {
			    Intent intent = new Intent(mContext, MessagePopup.class);
			    intent.putExtra("message_popup_title", getString(R.string.error_title_agree));
			    intent.putExtra("message_popup_message", getString(R.string.error_daum_id_unregisted));
			    intent.putExtra("message_popup_buttontype", 11);
			    intent.putExtra("message_popup_left_btn_text", getString(R.string.button_do_login));
			    intent.putExtra("message_popup_right_btn_text", getString(R.string.button_cancel));
			    startActivity(intent);
				mPreferenceManager.setFlagValue(65536, false);
			}
		}
	}
	
	private void doEmailIdUnregistBroadcast() {
		// Mirrors the previous handler, but runs only when domestic functions are disabled.
		if( !AirActivityManager.getInstance().isTopActivity(LockPasswordActivity.class.getName()) ) {
            if( !AirLocaleManager.getInstance().isDomesticFunctionEnabled() && AirActivityManager.getInstance().isTopActivityInMyPeople() ) {
                Intent intent = new Intent(mContext, MessagePopup.class);
                intent.putExtra("message_popup_title", getString(R.string.error_title_agree));
                intent.putExtra("message_popup_message", getString(R.string.auth_email_id_auth_release_confirm));
                intent.putExtra("message_popup_buttontype", 0);
                startActivity(intent);
                mPreferenceManager.setFlagValue(16777216, false);
            }
        }
	}
	
	private void doFacebookIdUnregistBroadcast() {
        // The Facebook session is closed and its token cleared right away, even when the popup has
        // to wait for a later resume.
        Session session = Session.getActiveSession();
        if( session != null ) {
            session.closeAndClearTokenInformation();
        }
        
        if( !AirActivityManager.getInstance().isTopActivity(LockPasswordActivity.class.getName()) ) {
            if( AirActivityManager.getInstance().isTopActivityInMyPeople() ) {
                Intent intent = new Intent(mContext, MessagePopup.class);
                intent.putExtra("message_popup_title", getString(R.string.error_title_agree));
                intent.putExtra("message_popup_message", getString(R.string.auth_email_id_auth_release_confirm));
                intent.putExtra("message_popup_buttontype", 0);
                startActivity(intent);
                mPreferenceManager.setFlagValue(134217728, false);
            }
        }
    }
	
	private void doApplicationUpdateBroadcast(Context context, Intent intent) {
		// The popup's answer returns through onActivityResult. forceUpdate selects the request
		// code whose handler finishes this screen whatever the answer.
		if( !AirActivityManager.getInstance().isTopActivity(LockPasswordActivity.class.getName()) ) {
			String title   = intent.getStringExtra("servernotititle");
			String subTitle   = intent.getStringExtra("servernotisubtitle");
			String message = intent.getStringExtra("servernoticontents");
			boolean forceUpdate = intent.getBooleanExtra("forceUpdate", false);
			if (!ValidationUtils.isEmpty(title) && !ValidationUtils.isEmpty(message)) {
				Intent popupIntent = new Intent(getApplicationContext(), MessagePopup.class);
				popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				popupIntent.putExtra("message_popup_title", title);
				popupIntent.putExtra("message_popup_message", subTitle);
				popupIntent.putExtra("message_popup_message_content", message);
				popupIntent.putExtra("message_popup_buttontype", 1);
				startActivityForResult(popupIntent, forceUpdate ? C.ActivityRequest.APPLICATION_MAJOR_UPDATE_FORCE : C.ActivityRequest.APPLICATION_MAJOR_UPDATE);
			}
		}
	}
	
	private void doNetworkErrorNotiBroadcast(Context context, Intent intent) {
		// Shows a short toast only when isTopActivityInMyPeople holds, so a weak network is not
		// reported over other apps.
		if (context != null && AirActivityManager.getInstance().isTopActivityInMyPeople()) {
			AirToastManager.showToastMessageCustom(R.string.network_state_weak_message, Toast.LENGTH_SHORT);
		}
	}
	
	private void doHangupVoipCallBroadcast(Context context, Intent intent) {
		//Voip 통화가 끝난 경우
		//Main Title의 Indicator를 off
		// Hide Top Call Status
		setCallStatusVisible(false);
		mMainTab.get(1).setCallOnTab(false);
		
		if (getTabHost().getCurrentTab() == 1) {
			Intent refreshIntent = new Intent("net.daum.air.REFRESH_AIR_TOPIC_LIST");
			sendBroadcast(refreshIntent);
		}
	}
	
	/**
	 * 국가코드가 +82, 전화번호가 01x 형태인 경우 
	 * 01x 공지사항 팝업창을 한 번 보여준다.
	 */
	private void regist01xUserOnly (String country, String phoneNumber) {
		if ("+82".equals(country) && PhoneNumUtils.check01xPhoneNumber(phoneNumber) 
				&& !AirPreferenceManager.getInstance().getRegist01xPopupFlag()) {
			// The flag is set before the popup opens, so the notice appears at most once.
			AirPreferenceManager.getInstance().setRegist01xPopupFlag (true);
			
			Intent popupIntent = new Intent(mContext,Regist01xInfoPopup.class);
			popupIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(popupIntent);
		}
	}
	
	/**
	 *  @return 계정 등록이 필요한 경우 true
	 */
	private boolean registrationWork(Intent mIntent) {
		boolean ret = true;
		// 계정 인증이 필요한 상황이면, Phone 인증 화면을 띄운다.
		if(mAuthManager.needRegistration() == true) {
			if(!AirCustomSchemeManager.processCustomSchemeForNotRegistration(this, mIntent)){
				if (mRegistering == false) {
					getTabHost().setVisibility(View.GONE);
					mRegistering =true;
					AirApplication.getInstance().stopDaumOnService();
					Intent intent = new Intent(this, PhoneActivity.class);
					startActivityForResult(intent, C.ActivityRequest.REGIST);
				}
			}
		} else{
			ret = false;
		}
		
		return ret;
	}
	
	/**
	 * In mode 1 (shortcut) the ids are converted first. A group talk needs an existing topic or
	 * the loading screen, and its gpkKey is converted when the text after the first character is
	 * not a pk key. A one-to-one id that is neither a channel nor a pk key is converted and reused
	 * as gid. An empty result shows a shortcut error and stops. Mode 2 only counts an action stat.
	 */
	private void startTalkActivity(String gid, String gpkKey, int directCharMode, String inputText) {
		mForceMainAsyncTask = false;
		boolean needNewGroupTopic = false;

		//directCharMode == 1 이면 Shortcut
		if(directCharMode == 1) {
			if(ValidationUtils.isGroupTalk(gid)) {
				if(AirShortCutManager.getInstance().isExistTopicByGid(gid) == false) {
					needNewGroupTopic = true;
				}
				if (ValidationUtils.isPkKey(gpkKey.substring(1)) == false) {
					gpkKey = AirShortCutManager.getInstance().convertGpkKey(gpkKey);
				}
			}
			else if (ValidationUtils.isChannelTalk(gpkKey) == false && ValidationUtils.isPkKey(gpkKey) == false) {
				gpkKey = AirShortCutManager.getInstance().convertPkKey(gpkKey);
				gid = gpkKey;
			}
			if(ValidationUtils.isEmpty(gpkKey)) {
				showMessage(R.string.error_title_shortcut, R.string.error_message_shortcut_change_pkkey);
				return;
			}
		} else if (directCharMode == 2) {
			ActionStatManager.getInstance().increaseActionCnt(16004);
		}
		
		// A group topic missing on this device opens the loading screen. Modes other than 1 pass
		// along any input text, while mode 1 opens the chat through invokeActivityWithSoftInput.
		if(needNewGroupTopic){
			ShortCutGroupLoadingActivity.invokeActivity(MainActivity.this, gpkKey);
		} else {
			if(directCharMode != 1) {
				TalkActivity.invokeActivityWithInputText(MainActivity.this, gid, gpkKey, inputText);
			} else {
				TalkActivity.invokeActivityWithSoftInput(MainActivity.this, gid, gpkKey);
			}
		}
	}
	
	private void loadAndApplyBadgeCounts() {
		// Loads all four badges from stored values so the tabs are correct before any sync
		// broadcast arrives.
		updateFriendBadgeCount();
		updateSettingBadgeCount();
		updateAddFriendBadgeCount();
		updateMessageBadgeCount();
	}
	
	private void checkVoipConnected() {
		// A visible call shows the bar and the talk-tab indicator, and refreshes the talk list if
		// that tab is current. Otherwise both are hidden.
		if (AirVoipCallManager.getIsVoipConnectedWithUIVisible() == true) {
			setCallStatusVisible(true);
			mMainTab.get(1).setCallOnTab(true);
			
			if (getTabHost().getCurrentTab() == 1) {
				Intent refreshIntent = new Intent("net.daum.air.REFRESH_AIR_TOPIC_LIST");
				sendBroadcast(refreshIntent);
			}
		} else {
			setCallStatusVisible(false);
			mMainTab.get(1).setCallOnTab(false);
			// The call notifications are removed only when no call is still being processed.
			if (AirVoipCallManager.getIsCallProcessing() == false) {
				AirVoipFlowManager.requestRemoveNotificationCallConnected();
				AirVoipFlowManager.requestRemoveNotificationCallReceived();
			}
		}
	}
	
	@Override
	public void handleOrientation(boolean isLandscape) {
		if (isFinishing() == false) {
			AirPromotionManager.getInstance().showPromotionBannerIfNeeded(getWindow().getDecorView(), false);
		}
	}

	@Override
	public void onTabChanged(String tabId) {
		AirNotificationManager.getInstance().cancelNotification();
		if (tabId.equals("TAG_ADDFRIEND")) {
			AddFriendsActivity.setClientLogBtnType("invTabTop");
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		TabHost th = getTabHost();
		if (th.getCurrentTabView() == v && event.getAction() == MotionEvent.ACTION_UP) {
			switch (th.getCurrentTab()) {
			case 0:
				ActionStatManager.getInstance().increaseActionCnt(10001);
				sendBroadcast(new Intent("net.daum.air.FRIENDS_LIST_SCROLL_TO_TOP"));
				break;
			case 1:
				// 탭 아이콘으로도 top 위치 이동 가능하게 처리
				sendBroadcast(new Intent("net.daum.air.TALKROOM_LIST_SCROLL_TO_TOP"));
				break;
			case 2:
				// 탭 아이콘으로도 top 위치 이동 가능하게 처리
				sendBroadcast(new Intent("net.daum.air.ADD_FRIEND_SCROLL_TO_TOP"));
				break;
			}
			return true;
		}
		return false;
	}
	
	public int getMainTabHeight() {
		// Uses the measured height. Before the first layout that height is 0, so the widget is
		// measured once on the spot.
		int height = 0;
		TabWidget tabWidget = getTabWidget();
		if (tabWidget != null) {
			height = tabWidget.getMeasuredHeight();
			if (height <= 0) {
				tabWidget.measure(View.MeasureSpec.EXACTLY, 0);
				height = tabWidget.getMeasuredHeight();
			}
		}
		return height;
	}
	
	public boolean showTabWidget(boolean show) {
		// Animates the tab-bar height in 3-pixel steps on a background thread, posting each step
		// to the UI thread. It returns false and does nothing while an earlier animation thread is
		// alive or while the bar is not fully collapsed or fully expanded. The delay is 300 /
		// (size / 3) ms per step, so a full run takes about 300 ms; for example, a size of 150
		// gives 50 steps of 6 ms.
		boolean isChanged = false;
		
		if (mShowTabWidgetThread == null || mShowTabWidgetThread.getState() == Thread.State.TERMINATED) {
			final TabWidget tabWidget = getTabWidget();
			final int size = AirApplication.getInstance().getMainTabHeight();
			final int delay = 300 / (size / 3);
			if (tabWidget != null) {
				if (show && tabWidget.getLayoutParams().height == 0) {
					isChanged = true;
					mShowTabWidgetThread = new Thread() {
						@Override
						public void run() {
							int height = 0;
							while (height < size) {
								
								height += 3;
								// The last step is clamped to the full size. For example, with a
								// size of 100 the steps run 3, 6, …, 99 and then 102 becomes 100.
								if (height > size) {
									height = size;
								}
								final int newHeight = height;
								MainActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										tabWidget.getLayoutParams().height = newHeight;
										tabWidget.requestLayout();
									}
								});
								
								SystemClock.sleep(delay);
							}
						}
					};
					mShowTabWidgetThread.start();
				}
				else if (!show && tabWidget.getLayoutParams().height == size) {
					isChanged = true;
					mShowTabWidgetThread = new Thread() {
						@Override
						public void run() {
							int height = size;
							while (height > 0) {
								
								height -= 3;
								// The last step is clamped to 0, so the bar ends fully collapsed.
								if (height < 0) {
									height = 0;
								}
								final int newHeight = height;
								MainActivity.this.runOnUiThread(new Runnable() {
									public void run() {
										tabWidget.getLayoutParams().height = newHeight;
										tabWidget.requestLayout();
									}
								});
								
								SystemClock.sleep(delay);
							}
						}
					};
					mShowTabWidgetThread.start();
				}
			}
		}
		
		return isChanged;
	}
	
	
	/**
	 * Brings this activity forward with CLEAR_TOP, which removes every activity above it, and asks
	 * onNewIntent to finish it. An optional follow-up intent is attached along with the process
	 * token, so onNewIntent starts it after finishing.
	 */
	public void finishAllActivity(final Intent extraIntent) {
		Intent intent = new Intent(mContext, MainActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		intent.putExtra(FINISH_ALL_ACTIVITY, true);
		if (extraIntent != null) {
			intent.putExtra(Intent.EXTRA_INTENT, extraIntent);
			intent.putExtra(FINISH_ALL_TOKEN, FINISH_ALL_TOKEN_VALUE);
		}
		mContext.startActivity(intent);
	}
}
