/*
 * Shows one conversation, chosen by the "GID" extra, and handles everything the user does in it.
 * The static invoke helpers and setIntent build the launch intent, including any saved draft text.
 * onCreate picks a group, special-number or single TalkState, then builds the shared members,
 * TalkUI and TalkActionProcessor that the rest of the class delegates to. The lifecycle callbacks
 * start and stop receivers, database instruction queueing and channel communication in matching
 * pairs. Heavier setup runs through a delayed handler message after the first onResume. Incoming
 * messages pass through addMessage, which plays sounds, inserts rows and queues sticker animations
 * in a static table shared by all instances.
 */
package net.daum.android.air.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.activity.talk.row.TalkRowState;
import net.daum.android.air.activity.talk.row.TalkRowStateManager;
import net.daum.android.air.activity.talk.states.GroupTalkState;
import net.daum.android.air.activity.talk.states.SingleTalkState;
import net.daum.android.air.activity.talk.states.SpecialTalkState;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.activity.talk.ui.ChannelEditCommandPanel;
import net.daum.android.air.activity.talk.ui.TalkEditCommandPanel;
import net.daum.android.air.activity.talk.vcard.PreviewVcardActivity;
import net.daum.android.air.activity.task.WasGetMessagesTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirLaunchManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirStickerDownloadManager;
import net.daum.android.air.business.AirStickerManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.AirWallpaperSkinManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirSticker;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.push.daumon.DaumOnMessageProcessor;
import net.daum.android.air.repository.dao.AirGroupNoticeDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.repository.sqlite.AirTalkSqliteHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * - 1:1, 1:N, 특수번호의 UI를 각각 별도의 형태로 구현 <br> - 별도 형태:
 * net.daum.android.air.activity.talk.states.SingleTalkState,
 * net.daum.android.air.activity.talk.states.GroupTalkState,
 * net.daum.android.air.activity.talk.states.SpecialTalkState <br> - 각각의
 * 형태에 맞게 UI 및 기능을 초기화 - 동일한 부분에 대한 분기처리는 State 객체 내에서 처리 - isGroupTalk() =>
 * state.isGoupTalk() - isBlockedTalk() => state.isBlockedTalk() 등
 */
public final class TalkActivity extends BaseActivity {

	private static final String TAG = TalkActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;

	private static final int WHAT_INIT_PROCESS = 0;
	private static final int WHAT_CANCEL_NOTIFICATION = 1;

	/**
	 * Holds at most one pending sticker message per conversation, keyed by gid. A later put for
	 * the same gid replaces the earlier one, and playStickerIfNeeded removes the entry only after
	 * its animation has been shown.
	 */
	private static Hashtable<String, AirMessage> delayedStickerMessageTable = new Hashtable<String, AirMessage>();

	/**
	 * Set true in onStart and onResume. The background task in updateTalkRoomInfo reads it to
	 * decide whether to clear the room's unread count and send acks.
	 */
	public static boolean mIsEnterForground = false;

	/**
	 * Only received messages with attach type 21, and any message with type 34 or 38, are stored.
	 * For example, a sent type-21 message is ignored, while a sent type-38 message is kept.
	 */
	public static void putDelayedStickerMessage(AirMessage message) {
		if ( ((!message.isSentMessage()) && (message.getAttachType() == 21))
				|| message.getAttachType() == 34
				|| message.getAttachType() == 38) {
			delayedStickerMessageTable.put(message.getGid(), message);
		}

	}

	public static Hashtable<String, AirMessage> getDelayedStickerTable() {
		return delayedStickerMessageTable;
	}

	/**
	 * Every public launch overload funnels into the private seven-argument
	 * invokeActivityWithIntent. This one asks for no soft keyboard, passes no text, uses a fresh
	 * intent and sets no bell flag.
	 */
	public static void invokeActivity(Context context, String gid, String gpkKey) {
		invokeActivityWithIntent(context, gid, gpkKey, null, false);
	}

	public static void invokeActivity(Context context, String gid,
			String gpkKey, boolean isReceivedMessage) {
		invokeActivityWithIntent(context, gid, gpkKey, false, null, null,
				isReceivedMessage);
	}

	/**
	 * The keyboard is requested only when inputText is non-empty. With an empty string,
	 * showSoftInput is false and setIntent falls back to any cached draft for the gid.
	 */
	public static void invokeActivityWithInputText(Context context, String gid,
			String gpkKey, String inputText) {
		invokeActivityWithIntent(context, gid, gpkKey, !ValidationUtils
				.isEmpty(inputText), inputText, null);
	}

	public static void invokeActivityWithSoftInput(Context context, String gid,
			String gpkKey) {
		invokeActivityWithSoftInput(context, gid, gpkKey, null);
	}

	/**
	 * intentOrg is filled in place and started as is, so any extras the caller already put on it
	 * travel with the launch.
	 */
	public static void invokeActivityWithSoftInput(Context context, String gid,
			String gpkKey, Intent intentOrg) {
		invokeActivityWithIntent(context, gid, gpkKey, true, null, intentOrg,
				false);
	}

	public static void invokeActivityWithSoftInput(Context context, String gid,
			String gpkKey, Intent intentOrg, boolean isReceivedMessage) {
		invokeActivityWithIntent(context, gid, gpkKey, true, null, intentOrg,
				isReceivedMessage);
	}

	public static void invokeActivityWithIntent(Context context, String gid,
			String gpkKey, Intent intentOrg) {
		invokeActivityWithIntent(context, gid, gpkKey, false, null, intentOrg);
	}

	public static void invokeActivityWithIntent(Context context, String gid,
			String gpkKey, Intent intentOrg, boolean isReceivedMessage) {
		invokeActivityWithIntent(context, gid, gpkKey, false, null, intentOrg,
				isReceivedMessage);
	}

	private static void invokeActivityWithIntent(Context context, String gid,
			String gpkKey, boolean showSoftInput, String inputText,
			Intent intentOrg) {
		invokeActivityWithIntent(context, gid, gpkKey, showSoftInput,
				inputText, intentOrg, false);
	}

	/**
	 * When no intent is supplied, a new one is created. SENT_BELL is added only when true, so its
	 * absence means false to readers. Any exception from startActivity is caught and ignored, so a
	 * failed launch returns normally to the caller.
	 */
	private static void invokeActivityWithIntent(Context context, String gid,
			String gpkKey, boolean showSoftInput, String inputText,
			Intent intentOrg, boolean isReceivedMessage) {
		Intent intent = intentOrg;
		if (intent == null) {
			intent = new Intent();
		}

		setIntent(intent, context, gid, gpkKey, showSoftInput, inputText);

		if (isReceivedMessage) {
			intent.putExtra("SENT_BELL", isReceivedMessage);
		}

		try {
			context.startActivity(intent);
		} catch (Exception e) {

		}
	}

	/**
	 * setFlags replaces any flags the caller set on a reused intent with CLEAR_TOP alone. An
	 * explicit inputText wins and leaves the draft cache untouched. Otherwise the cached draft for
	 * the gid is moved into INPUT_TEXT and removed from the cache, so it is restored only once.
	 */
	public static void setIntent(Intent intent, Context context, String gid,
			String gpkKey, boolean showSoftInput, String inputText) {
		intent.setClass(context.getApplicationContext(), TalkActivity.class);

		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		intent.putExtra("GID", gid);
		intent.putExtra("GPKKEY", gpkKey);

		if (showSoftInput) {
			intent.putExtra("SHOW_SOFT_INPUT", true);
		}

		if (!ValidationUtils.isEmpty(inputText)) {
			intent.putExtra("INPUT_TEXT", inputText);
		} else {
			String inputString = TalkInputMessageCacheManager.getInstance()
					.getInputStringCache(gid);

			if (!ValidationUtils.isEmpty(inputString)) {
				intent.putExtra("INPUT_TEXT", inputString);
				TalkInputMessageCacheManager.getInstance().removeInputStringCache(
						gid);
			}
		}
	}

	/**
	 * Created on the thread that builds the activity, so both cases run on the UI thread.
	 * WHAT_INIT_PROCESS is posted 50 ms after the first onResume, and WHAT_CANCEL_NOTIFICATION is
	 * sent from onWindowFocusChanged.
	 */
	private Handler mAsyncInitProcessHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_INIT_PROCESS:
				// The activity may have started finishing during the 50 ms delay; in that case the
				// whole deferred setup is skipped.
				if (!isFinishing()) {
					asyncInitProcess();
				}
				break;
			case WHAT_CANCEL_NOTIFICATION:
				// Runs only after the window has gained focus, so notifications for this room are
				// cleared only once the user can actually see it.
				mSharedMember.notificationManager.cancelNotification();
				mSharedMember.notificationManager.cancelFailedMessageNotification();
				
				/* WAS 메시지를 가져오거나 CS 대기중인 메시지를 보낼 수 있도록 함.  */
				boolean isGroup = mState.isGroupTalk(); 
				mSharedMember.wasManager.sendMessageAck(mState.getGid(), isGroup);
				break;
			default:
				break;
			}
		}

	};

	/**
	 * mMode holds exactly one of these three values. onBackPressed leaves either non-normal mode
	 * before doing anything else.
	 */
	public static final byte MODE_NORMAL = 0;
	public static final byte MODE_DELETE = 1; // Message deletion mode
	/* Only show messages of selected member */
	public static final byte MODE_SHOW_ONLY_SELECTED_SENDER = 2;

	private static final String FILTER = "mypeople";

	private TalkSharedMember mSharedMember;
	private TalkUI mUI;
	private TalkState mState;
	private TalkActionProcessor mActionProcessor;
	private DaumOnPrivateManager mDaumOnPrivateManager;

	private byte mMode = MODE_NORMAL;

	private boolean mIsNeedMessageAlarm;			// 메시지 에림
	/**
	 * Filled by updateTalkRoomInfo from the topic's unread count. The message-load listener in
	 * asyncInitProcess reads it and clears it, so the check runs once per load.
	 */
	private boolean mIsExsistNewMessage;			// 새로운 메시지 존재 여부

	private TalkRowStateManager mTalkRowStateManager;
	/**
	 * Created lazily on the first received message heard with volume above zero, then reused. It
	 * is released and nulled in onDestroy.
	 */
	private MediaPlayer mPageFlipSoundPlayer = null; // for sound at receiving
	// message

	private MediaPlayer mSentSoundPlayer = null; // for sound at sending message

	// Current Topic Last Read Seq (Talk List UI 로딩 시에 레퍼런스 정보 제공 용)
	private long mTopicLastReadSeq = 0;

	/**
	 * Changed only by showContextMenu and hideContextMenu, so it always matches the custom menu's
	 * visibility as this class last set it.
	 */
	private boolean mPopupMenuOn = false;

	/**
	 * True from onCreate until the first onResume. That onResume uses it to skip the refresh and
	 * to post the deferred init message.
	 */
	private boolean mFirstStart = false;

	/**
	 * Makes the no-SD-card sticker toast appear at most once per activity instance.
	 */
	private boolean mAleadyShowOneTimeToast = false;

	/**
	 * Set on every onResume and cleared when the window next gains focus. As a result,
	 * notifications are cancelled once per resume, and only with focus.
	 */
	private boolean mNeedCancelNotification = false;

	/* true if activity was launched from push notification */
	private boolean mPushNotificationMode = false;

	/**
	 * Created in initialize and registered with the download manager singleton, then removed in
	 * onDestroy. Without the removal, the singleton would keep calling into a destroyed activity.
	 */
	private AirStickerDownloadManager.StickerUpdateListener mStickerDownloadListener;
	
	/**
	 * Added in onStart and removed in onStop, so configuration callbacks arrive only while the
	 * activity is started.
	 */
	private BaseActivity.ConfigurationListener mConfigurationListener = new BaseActivity.ConfigurationListener();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// A launch type of 2 marks a push-notification launch. If such an intent is replayed from
		// recent history, the activity finishes at once. The overridden finish then opens
		// MainActivity, and onDestroy skips its cleanup because mSharedMember is still null.
		mPushNotificationMode = getIntent().getIntExtra("main_launch_type", -1) == 2;
		if ( mPushNotificationMode && 0 != (getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) ) {
			finish();
			return;
		}
		
		// Paired with stopInstructionQueueing in onPause; onResume starts it again on later
		// resumes.
		AirTalkSqliteHelper.mInstance.startInstructionQueueing();

		// mSharedMember must exist before determineInitialState, which queries its
		// specialNumberDao.
		mSharedMember = new TalkSharedMember(this);
		setState(determineInitialState());
		
		if (mState != null) {
			if (mState.isGroupTalk()) {
				// 그룹 채팅 시작
				ActionStatManager.getInstance().increaseActionCnt(17202);

			} else {
				// 1:1 채팅 시작
				ActionStatManager.getInstance().increaseActionCnt(17201);
			}
		}

		setContentView(R.layout.talk_main);

		// initialize creates mUI, so it must run before applyTheme and before any of the later mUI
		// calls here.
		initialize();
		applyTheme();

		// broadcast receiver initialize
		mSharedMember.broadcastReceiverManager.startReceiveOnCreate();

		// clear inner message cache
		mSharedMember.messageDao.clearInnerMessageCache(mState.getGid());

		// Shared content carried by the intent is sent only on a fresh creation. A recreated
		// activity with saved state does not send it a second time.
		if (savedInstanceState == null) {
			handleIntent(getIntent());
		}
		
		/* 텍스트가 (캐시로부터) 있으면 입력폼을 초기화 해줌.  */
		mUI.initializeInputField(getIntent().getStringExtra("INPUT_TEXT"));

		// initialize for message display
		mTalkRowStateManager = new TalkRowStateManager();

		// Marks this gid as open for the application. onDestroy removes it again.
		mSharedMember.application.addAliveGroupId(mState.getGid());
		mFirstStart = true;

		getIntent().getBooleanExtra("SENT_BELL", false);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// broadcast receiver initialize for main activity
		mSharedMember.broadcastReceiverManager.startReceiveOnStart();

		// The send-by-enter preference is re-read on every start, so a change made in settings
		// applies when the user returns.
		Boolean isEnterKeyMessage = mSharedMember.preferenceManager
				.getSendMessageByEnter();
		mState.setUseEnterKeyToSend(isEnterKeyMessage);

		// The no-network toast is skipped when pending messages are enabled.
		if (!WasManager.getInstance().getEnablePendingMessage()) {
			checkAndInformBadNetworkCondition();
		}

		mIsEnterForground = true;
		// Reads the topic synchronously, then updates it in the background. Passing true also
		// captures the last-read sequence and the transparent-background flag.
		updateTalkRoomInfo(true);

		// Group rooms start communication unless the user has left. One-to-one rooms start it only
		// when the peer can answer; otherwise the title bar is switched to its leave state.
		if (mState.isGroupTalk()) {
			if (!mState.isQuittedTalk()) {
				mDaumOnPrivateManager.startCommunication();
			}
		} else {
			if (mState.isAnswerableTalk()) {
				mDaumOnPrivateManager.startCommunication();
			} else {
				mUI.getTitleBar().onLeave();
			}
		}

		AirApplication.getInstance().addConfigurationListener(mConfigurationListener);
	}

	@Override
	protected void onResume() {
		super.onResume();
		mIsEnterForground = true;

		AirTalkSqliteHelper.mInstance.startInstructionQueueing();

		// Marks this gid as the one in the foreground; onPause resets it.
		mSharedMember.application.setActiveGroupId(mState.getGid());

		// broadcast receiver initialize for ui
		mSharedMember.broadcastReceiverManager.startReceiveOnResume();		

		mNeedCancelNotification = true;


		// Later resumes refresh the state and UI and re-sync the group notice panel. The first
		// resume skips this because asyncInitProcess does the same work.
		if (!mFirstStart) {
			mState.refresh();
			mUI.refresh();

			// Change Group Notice
			if (mMode == MODE_NORMAL) {
				if (mState.getGroupNotice() == null) {
					mUI.hideGroupNotice();
				} else {
					mUI.showGroupNotice(mState.getGroupNotice());
				}
			}

			mUI.transparentOn();
		}

		// DeamonOn Channel Task 를 시작한다.
		if (mDaumOnPrivateManager.isPrivatgeChannelTaskExecuted() == false) {
			if (mState.isGroupTalk()) {
				if (!mState.isQuittedTalk()) {
					mDaumOnPrivateManager.startCommunication();
				}
			} else {
				if (!mSharedMember.userManager.isBlockUser(mState.getGid())) {
					mDaumOnPrivateManager.startCommunication();
				}
			}
		} else {
			if (!mState.isAnswerableTalk() || mState.isQuittedTalk()) {
				mDaumOnPrivateManager.stopCommunication(true);
			}
		}

		// Only on the first resume: group rooms without a gpkKey fetch their members first,
		// because later logic relies on them. The init message is posted with a delay, so
		// asyncInitProcess runs after onResume returns.
		if (mFirstStart) {
			if (mState.isGroupTalk()) {
				// Group Member 활용 로직때문에 그룹멤버는 미리 받아온다.
				if (ValidationUtils.isEmpty(mState.getGpkKey())) {
					mActionProcessor.performGetGroupMembersTask(false);
				}
			}
			mAsyncInitProcessHandler.sendEmptyMessageDelayed(WHAT_INIT_PROCESS, 50L);
			mFirstStart = false;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		mSharedMember.application.resetActiveGroupId();

		// broadcast receiver initialize for ui
		mSharedMember.broadcastReceiverManager.stopReceiveOnPause();
		mUI.transparentOff();
		mUI.hideKeypad();

		// Balances the startInstructionQueueing call made in onCreate or onResume.
		AirTalkSqliteHelper.mInstance.stopInstructionQueueing();
	}

	@Override
	protected void onStop() {
		super.onStop();

		mSharedMember.broadcastReceiverManager.stopReceiveOnStop();

		mDaumOnPrivateManager.stopCommunication(false);

		AirStickerManager.getInstance().hideAnimationPopup();

		// Saves non-empty input as the draft for this gid, or drops the draft when the field is
		// empty, so the next setIntent restores the right text.
		String inputString = mUI.getInputFieldString();

		if (!ValidationUtils.isEmpty(inputString)) {
			TalkInputMessageCacheManager.getInstance().setInputStringCache(
					mState.getGid(), inputString);
		} else {
			TalkInputMessageCacheManager.getInstance().removeInputStringCache(
					mState.getGid());
		}
		
		AirApplication.getInstance().removeConfigurationListener(mConfigurationListener);
	}

	@Override
	protected void onDestroy() {
		// mSharedMember is still null when onCreate returned early for a replayed push launch, so
		// all cleanup is skipped in that case.
		if (mSharedMember != null) {
			mSharedMember.application.removeAliveGroupId(mState.getGid());
			
			// broadcast receiver initialize for main activity
			mSharedMember.broadcastReceiverManager.stopReceiveOnDestroy();

			if (mState.isGroupTalk()) {
				mSharedMember.broadcastReceiverManager
						.unregistNewGroupNoticeListner();
			}

			if (mUI.isAttachPopupShowing()) {
				mUI.hideAllAttachPopup();
			}

			mUI.release();
			updateTalkRoomInfo(false);
			
			// stop can throw IllegalStateException when the player is not in a started or prepared
			// state. The finally block still releases it and clears the field.
			if (mPageFlipSoundPlayer != null) {
				try {
					mPageFlipSoundPlayer.stop();
				} catch (IllegalStateException e) {
				} finally {
					mPageFlipSoundPlayer.release();
					mPageFlipSoundPlayer = null;
				}
			}
			
			if (mSentSoundPlayer != null) {
				try {
					mSentSoundPlayer.stop();

				} catch (IllegalStateException e) {
				} finally {
					mSentSoundPlayer.release();
					mSentSoundPlayer = null;
				}
			}
			
			mSharedMember.wasManager.removeCachedTopic(mState.getGid());
			
			AirStickerDownloadManager.getInstance().removeDownloadListener(mStickerDownloadListener);
			
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 19 is the memo prompt started by showMemoMessagePopup; result 13 clears the
		// pending-memo flag. Other results are handled only when they are RESULT_OK or one of
		// codes 14, 8, 9 or 11.
		if (requestCode == 19 && resultCode == 13) {
			AirPreferenceManager.getInstance().setHasMoreMemoMessagesStatus(false);
		} else if (resultCode == RESULT_OK
				|| resultCode == 14
				|| resultCode == 8
				|| resultCode == 9
				|| resultCode == 11) {
			// Requests 801 to 806, except 805, go to the bottom command panel after it leaves
			// delete mode.
			if (requestCode == 801 ||
					requestCode == 802 ||
					requestCode == 803 ||
					requestCode == 804 ||
					requestCode == 806)
			{
				TalkEditCommandPanel commandPanelBottom = mUI.getTalkEditCommandPanel();
				if (commandPanelBottom != null) {
					commandPanelBottom.toggleDeleteMode(false);
					commandPanelBottom.onActivityResult(requestCode, resultCode, data);
				}
			} else if (requestCode == 18) {
				ChannelEditCommandPanel commandPanelTop = mUI
						.getChannelEditCommandPanel();
				if (commandPanelTop != null) {
					commandPanelTop.onActivityResult(requestCode, resultCode,
							data);
				}
			} else if (requestCode == 19 && resultCode == RESULT_OK) {
				mUI.getTitleBar().setProgressVisible(true);
				new WasGetMessagesTask("PU_O8HXAvR38hQ0").execute();
			} else if ((requestCode == 1200)
					&& (resultCode == RESULT_OK)) {
				mUI.showAndRefreshContentAttachPopup(1);
			} else if (requestCode == 140 
					&& resultCode == RESULT_OK && data != null) {
				// Request 140 returns the message whose video should play, and its row state
				// starts the playback.
				AirMessage message = (AirMessage) data.getParcelableExtra("MESSAGE");
				getTalkRowState(message).performChannelExtPlayVideo(message);
			}
			// The action processor sees every accepted result, including those already handled by
			// the branches above.
			mActionProcessor.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Sticker animations need window focus, so a sticker queued while the window was unfocused
		// plays here.
		if (hasFocus) {
			playStickerIfNeeded();

			if (mNeedCancelNotification) {
				mAsyncInitProcessHandler.sendEmptyMessage(WHAT_CANCEL_NOTIFICATION);
				mNeedCancelNotification = false;
			}
		}
	}

	/* Show Talk list when closed */
	@Override
	public void finish() {
		// In push mode, closing the room opens MainActivity with start_screen 3 and CLEAR_TOP
		// before this activity finishes. The user therefore lands in the app rather than back
		// where the notification was tapped.
		if (mPushNotificationMode) {
			Intent intent = new Intent(getApplicationContext(), MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("start_screen", 3);
			startActivity(intent);
		}
		super.finish();
	}

	/**
	 * Reconciles this room's locally failed messages with the server in the background. The
	 * server's list is written in one transaction: the first message seen for a client sequence
	 * updates that row, and any later message with the same sequence is inserted as a recovered
	 * row. For example, A(seq 5), B(seq 5), C(seq 7) updates 5 with A, inserts B, and updates 7
	 * with C. If the request throws, the list stays empty and nothing is refreshed.
	 */
	private void asyncCorrectionFailedMessage() {
		new AsyncTask<Void, Void, Void>() {
			ArrayList<AirMessage> messagesForCorrection = new ArrayList<AirMessage>();

			@Override
			protected Void doInBackground(Void... params) {
				List<AirMessage> failedMessagesByDB = AirMessageDao
						.getInstance().selectFailedMessageByGid(
								mState.getGid());

				if (failedMessagesByDB.size() != 0) {
					try {
						messagesForCorrection = MessageDao
								.getFailedMessage(AirPreferenceManager
										.getInstance().getCookie(), mState
										.getGid(), failedMessagesByDB);

						HashSet<Long> updatedClientSeqSet = new HashSet<Long>();
						SQLiteDatabase db = AirMessageDao
								.getInstance().beginTransaction();
						for (AirMessage message : messagesForCorrection) {
							if (updatedClientSeqSet.contains(message
									.getClientSeq())) {
								AirMessageDao.getInstance()
										.InsertByRecoveryMessage(message);
							} else {
								AirMessageDao.getInstance()
										.updateByClientSeq(message);
								updatedClientSeqSet.add(message
										.getClientSeq());
							}
						}
						AirMessageDao.getInstance()
								.endTransaction(db);
					} catch (AirHttpException e) {
					} catch (Exception e) {
					}
				}
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				// correction view 변경 및 대기 중 메시지도 변경시키기
				if (messagesForCorrection.size() != 0) {
					// Runs on the UI thread and redraws only the corrected rows.
					refreshListView(messagesForCorrection);
				}
			}
		}.execute();
	}

	// 초기화 작업 중, UI에서 처리해야 하고 onCreate -> onStart 흐름에서 처리하기 불가능한
	// 경우는 여기서 처리한다.
	private void asyncInitProcess() {
		// 차단된 사용자에 대한 사용자탭인 경우에는 소프트입력창 백그라운드 처리만 해줌.
		// 대화방 나가기한 사용자에 대한 1:1인 경우에는 소프트입력창 백그라운드 처리만 해줌.
		if (!(mState.isBlockedTalk() || mState.isQuittedTalk() || ValidationUtils
				.isChannelTalk(mState.getGid()))) {
			// The keyboard is shown only when the intent asked for it, and never in blocked, quit
			// or channel rooms.
			boolean isKeyPadOn = getIntent().getBooleanExtra(
					"SHOW_SOFT_INPUT", false);
			if (isKeyPadOn) {
				mUI.showKeypad();
			}
		}

		// If the refresh throws NullPointerException, the rest of the deferred setup is skipped.
		try {
			mUI.refresh();
		} catch (NullPointerException e) {
			return;
		}

		/*
		 * 1:1 대화이면 Topic의 groupAckJson에 담긴 상대방의 마지막 읽은 번호로 마지막 Ack 번호를
		 * 갱신한다. (1:1 특수번호 포함) 따라서 1:N인 경우에는 수행할 필요가 없음.
		 */
		if (!ValidationUtils.isGroupTalk(mState.getGid())) {
			// For one-to-one rooms, the group ack JSON field is parsed as a single long, the
			// peer's last read sequence, and stored as the last ack. A non-numeric value leaves
			// the stored ack unchanged.
			AirTopic topic = mSharedMember.topicDao.selectByGid(mState.getGid());
			if (topic != null) {
				String groupAcketSeq = topic.getGroupAckJson();
				if (!ValidationUtils.isEmpty(groupAcketSeq)) {
					try {
						AirTopicDao.updateLastAckSeq(topic.getGid(), Long
								.parseLong(groupAcketSeq));
					} catch (NumberFormatException e) {
					}
				}
			}
		}

		// Loads the list starting from mTopicLastReadSeq, which is non-zero only when the room had
		// at least 10 unread messages. When loading finishes, the newest row is queued as a
		// sticker if new messages existed and it was received. Then the alert bar is rebuilt, and
		// failed-message correction starts after the rows it refreshes exist.
		mUI.reloadTalkListView(mSharedMember.broadcastReceiverManager
				.getNewMessageListener(), true, mTopicLastReadSeq,
				new TalkUI.MessageLoadFinishListener() {

					@Override
					public void onMessageLoadFinished(List<AirMessage> contents) {
						if (mIsExsistNewMessage) {
							mIsExsistNewMessage = false;
							if (contents != null && contents.size() > 0) {
								AirMessage message = contents.get(contents
										.size() - 1);
								if (message != null
										&& !message.isSentMessage()) {
									putDelayedStickerMessage(message);
									playStickerIfNeeded();
								}
							}
						}

						reloadAlertBar();
						asyncCorrectionFailedMessage();
					}

				});

		/*
		 * 그룹 대화방 공지사항 확인하기
		 */
		if (mState.isGroupTalk()) {
			// The new-notice listener is registered before the stored notice is read. The
			// background step returns null when the activity is finishing, so nothing is shown.
			new AsyncTask<Void, Void, AirGroupNotice>() {

				@Override
				protected AirGroupNotice doInBackground(Void... params) {
					if (isFinishing()) {
						return null;
					}

					mSharedMember.broadcastReceiverManager
							.registNewGroupNoticeListner();
					AirGroupNoticeDao dao = AirGroupNoticeDao.getInstance();
					AirGroupNotice groupNotice = dao.selectByGid(mState
							.getGid());
					return groupNotice;
				}

				@Override
				protected void onPostExecute(AirGroupNotice result) {
					if (result != null) {
						mState.setGroupNotice(result);
						mUI.showGroupNotice(result);
					}
				}
			}.execute();
		}

		// Handle translucent background, set flags for ListView
		mUI.transparentOn();

		// The memo check runs only in the fixed memo conversation, and only when the launch
		// manager reports an old version of "0.0.0". The server is asked once; after that, the
		// stored flag decides whether to prompt.
		if (mState.getGid().equals("PU_O8HXAvR38hQ0")
				&& ValidationUtils.isSame(AirLaunchManager.getInstance().getOldVersion(), "0.0.0")) {
			final AirPreferenceManager preferenceManager = AirPreferenceManager
					.getInstance();
			if (!preferenceManager.getCheckMemoMessage()) {
				new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						AirHttpClient httpClient = AirHttpClientManager
								.getInstance().getHttpClient(
										NetworkC.Url_Pnokeyo.CHECK_HAS_MORE_MEMO_MESSAGE,
										"POST");
						httpClient.setCookie(preferenceManager.getCookie());
						try {
							String result = JsonUtil.optString(httpClient
									.request(), "isMsg", null);
							// Only "y" (any case) counts as having more memo messages; a missing
							// or other value counts as false. On AirHttpException the checked flag
							// stays false, so the request is repeated next time.
							boolean hasMoreMemoMessages = ("y"
									.equalsIgnoreCase(result) ? true : false);
							preferenceManager.setCheckMemoMessage(true);
							preferenceManager.setHasMoreMemoMessagesStatus(true ? hasMoreMemoMessages : false);
						} catch (AirHttpException e) {
						}

						// The popup starts an activity, so it is posted to the UI thread from this
						// background thread.
						if (preferenceManager.getHasMoreMemoMessagesStatus()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									showMemoMessagePopup();
								}
							});
						}
						return null;
					}
				}.execute();
			} else {
				if (preferenceManager.getHasMoreMemoMessagesStatus()) {
					showMemoMessagePopup();
				}
			}
		}
	}

	/**
	 * Walks the stack of every live thread and returns true on the first frame whose class name
	 * equals the argument. The cost grows with the total number of frames across all threads.
	 */
	public boolean isRunningTask(String classFullPathStr) {
		boolean bResult = false;

		Map<Thread, StackTraceElement[]> mpStack = Thread.getAllStackTraces();
		Set<Thread> set = mpStack.keySet();

		for (Iterator<Thread> it = set.iterator(); it.hasNext();) {
			Thread t = (Thread) it.next();
			StackTraceElement[] stackTrace = mpStack.get(t);

			for (int i = 0; i < stackTrace.length; i++) {
				if (classFullPathStr.equals(stackTrace[i].getClassName())) {
					bResult = true;
					break;
				}
			}

			if (bResult == true) {
				break;
			}
		}

		return bResult;
	}

	/**
	 * While a WasGetMessagesTask is on some thread's stack, only the progress indicator is shown.
	 * Otherwise the prompt's answer comes back as request 19 in onActivityResult.
	 */
	private void showMemoMessagePopup() {
		if (!isRunningTask(WasGetMessagesTask.class.getName())) {
			Intent intent = new Intent(this.getApplicationContext(),
					MessagePopup.class);
			intent.putExtra("message_popup_title", this
					.getString(R.string.talk_dialog_actions_memo));
			intent
					.putExtra("message_popup_message",
							getString(R.string.add_previous_memo_messages));
			intent.putExtra("message_popup_buttontype", 13);
			startActivityForResult(intent, 19);
		} else {
			mUI.getTitleBar().setProgressVisible(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first leaves delete mode, then selected-sender mode, then closes attach popups,
		// then the context menu. Only when none of these is open does it close the activity.
		if (mMode == MODE_DELETE) {
			toggleDeleteMode();
		} else if (mMode == MODE_SHOW_ONLY_SELECTED_SENDER) {
			setSelectedSenderMode(null, null);
		} else if (mUI.isAttachPopupShowing()) {
			mUI.hideAllAttachPopup();
		} else if (isContextMenuShowing()) {
			hideContextMenu();
		} else {
			super.onBackPressed();
		}
	}

	// 메뉴 키로 커스텀 컨텍스트 메뉴를 토글
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean eventConsumed = false;
		// The menu key toggles the custom context menu and is always consumed. Every other key
		// goes to the superclass.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			ActionStatManager.getInstance().increaseActionCnt(12003);
			if (mPopupMenuOn == false) {
				showContextMenu();
			} else {
				hideContextMenu();
			}
			eventConsumed = true;
		}

		return eventConsumed ? eventConsumed : super.onKeyUp(keyCode, event);
	}

	// [[ 커스텀 팝업 관련 추가
	public void showContextMenu() {
		// Attach popups are hidden even when the menu is already open, so the two never overlap.
		mUI.hideAllAttachPopup();

		if (mPopupMenuOn == false) {
			mActionProcessor.showCustomContextExt();
			mPopupMenuOn = true;
		}
	}

	public void hideContextMenu() {
		if (mPopupMenuOn == true) {
			mActionProcessor.hideCustomContextExt();
			mPopupMenuOn = false;
		}
	}

	public void toggleContextMenu() {
		if (mPopupMenuOn == false) {
			showContextMenu();
		} else {
			hideContextMenu();
		}
	}

	public boolean isContextMenuShowing() {
		return mPopupMenuOn;
	}

	// 커스텀 팝업 관련 추가 ]]

	/**
	 * 대화 상태를 판별한다. <br> 그룹 대화방, 1:1 대화, 특수번호 대화 등의 상태를 판별한다
	 * 
	 * @return
	 */
	private TalkState determineInitialState() {
		// Group gids map straight to GroupTalkState. Any other gid is a special-number room if
		// specialNumberDao finds it, and a single room otherwise.
		String gid = getIntent().getStringExtra("GID");

		TalkState initialState;
		if (ValidationUtils.isGroupTalk(gid)) {
			initialState = new GroupTalkState(this);
		} else {
			AirSpecialNumber specialNumber = mSharedMember.specialNumberDao.selectByPkKey(gid);
			if (specialNumber == null) {
				initialState = new SingleTalkState(this);
			} else {
				initialState = new SpecialTalkState(this);
			}
		}

		return initialState;
	}

	/**
	 * TalkActivity 초기화
	 */
	private void initialize() {
		// mUI must exist before the private manager is built, because that manager takes the UI's
		// title bar.
		mMode = MODE_NORMAL; // Default mode is normal

		mIsNeedMessageAlarm = mSharedMember.preferenceManager
				.getAllowTalkBell();

		mUI = new TalkUI(this);

		mActionProcessor = new TalkActionProcessor(this);

		mDaumOnPrivateManager = new DaumOnPrivateManager(this, mUI.getTitleBar());

		// A single-item download redraws the rows and retries a pending sticker on the UI thread,
		// since its sticker may just have arrived. Pack initialization only redraws.
		mStickerDownloadListener = new AirStickerDownloadManager.StickerUpdateListener() {
			@Override
			public void onDownloadComplete(boolean isSingleItemDownlaoded) {
				if (isSingleItemDownlaoded) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							if (!isFinishing()) {
								mUI.getAdapter().notifyDataSetChanged();
								playStickerIfNeeded();
							}
						}
					});
				}
			}

			@Override
			public void onPackDownloadComplete() {}

			@Override
			public void onPackInitializeComplete() {
				if (!isFinishing()) {
					mUI.getAdapter().notifyDataSetChanged();
				}
			}

			@Override
			public void onPackUpdateComplete() {}
		};
		
		AirStickerDownloadManager.getInstance().addDownloadListener(mStickerDownloadListener);
	}

	public TalkSharedMember getSharedMember() {
		return mSharedMember;
	}

	public TalkState getState() {
		return mState;
	}

	public TalkUI getUI() {
		return mUI;
	}

	public TalkActionProcessor getActionProcessor() {
		return mActionProcessor;
	}

	public DaumOnPrivateManager getDaumOnPrivateManager() {
		return mDaumOnPrivateManager;
	}

	private void setState(TalkState state) {
		mState = state;
	}

	/**
	 * When the cached wallpaper differs from this room's theme, the cache is cleared before the
	 * theme is applied, so a stale image is not reused.
	 */
	public void applyTheme() {
		AirWallpaperSkinManager avatarSkinManager = AirWallpaperSkinManager
				.getInstance();
		// 현재 캐시에 담겨있는 이미지와 조사할 이미지 정보를 토대로 캐시가 있는지 판별후 없다면 캐시를 지운다.
		if (!avatarSkinManager.isLastCachedWallpaper(mState.getThemeName(),
				mState.getThemeWallpaperPath())) {
			avatarSkinManager.clearCache(0);
		}

		mUI.applyTheme(mState.getThemeName(), mState.getThemeWallpaperPath());
	}

	public boolean isDeleteMode() {
		return (mMode == MODE_DELETE);
	}

	public boolean isNormalMode() {
		return (mMode == MODE_NORMAL);
	}

	public int getMode() {
		return (int) mMode;
	}

	/**
	 * Flips between delete and normal mode. From selected-sender mode (2), the test against
	 * MODE_DELETE fails, so the result is delete mode.
	 */
	public void toggleDeleteMode() {
		if (mUI != null) {
			mMode = (mMode == MODE_DELETE ? MODE_NORMAL : MODE_DELETE);
			mUI.toggleDeleteMode(isDeleteMode());
		}
	}

	/**
	 * Selected-sender mode is entered only with an adapter and a non-empty key. Passing null, as
	 * onBackPressed does, returns to normal mode.
	 */
	public void setSelectedSenderMode(TalkAdapter talkAdapter,
			String selectedPkKey) {
		mMode = (talkAdapter != null && !ValidationUtils
				.isEmpty(selectedPkKey) ? MODE_SHOW_ONLY_SELECTED_SENDER
				: MODE_NORMAL);
		mUI.setSelectedSenderMode(talkAdapter, selectedPkKey);
	}

	/**
	 * Maps a shared intent to a message by media type: 0 is text, 1 and 2 are media, 6 is a
	 * document, and 22 is a vCard. Files of 209715200 bytes (200 × 1024 × 1024) or more get a size
	 * toast, and they still count as handled, so the generic fault toast is not shown as well.
	 * Unknown types and empty parse results end in the fault toast.
	 */
	public void sendFileContents(Intent intent, Pair<Integer, Integer> type) {
		int mediaType = AirCustomSchemeManager.getMediaType(intent, type);
		boolean bHandled = false;

		switch (mediaType) {
		case 0:
			String content = AirCustomSchemeManager
					.parseUriToTextMessage(intent, type);

			if (!ValidationUtils.isEmpty(content)) {
				mActionProcessor.sendTextMessage(content);
				bHandled = true;
			}
			break;
		case 1:
		case 2:
			String mediaName = AirCustomSchemeManager.parseUriToMediaFilename(
					intent, mediaType, type);

			if (!ValidationUtils.isEmpty(mediaName)) {
				File mediaFile = new File(mediaName);

				// 첨부 파일 크기 200MB 제한
				if (mediaFile != null
						&& mediaFile.length() >= 209715200L) {
					AirToastManager.showToastMessageCustom(
							R.string.error_message_file_size_exceeded,
							1);
				} else {
					AirMessage message = null;

					// Media that is not enabled by default is sent as type 6 with the PC-only
					// text. The file name is everything after the last '/', so "/sdcard/a/b.mp4"
					// gives "b.mp4".
					if (!ValidationUtils.isEnableDefaultMedia(mediaType,
							mediaName)) {
						message = AirMessage
								.buildMediaMessageForSend(mState
										.getOwnerPkKey(), mState.getGid(),
										(Uri.fromFile(mediaFile)).toString(),
										6,
										AirPreferenceManager
												.getInstance()
												.getClientSequence(),
										mediaName
												.substring(mediaName
														.lastIndexOf("/") + 1,
														mediaName.length()));
						message.setContent(getResources().getString(
								R.string.message_view_pc_only));

					} else {
						message = AirMessage
								.buildMediaMessageForSend(mState
										.getOwnerPkKey(), mState.getGid(),
										(Uri.fromFile(mediaFile)).toString(),
										mediaType,
										AirPreferenceManager
												.getInstance()
												.getClientSequence(),
										mediaName
												.substring(mediaName
														.lastIndexOf("/") + 1,
														mediaName.length()));
					}

					// Image attachments are marked to use the original file before sending.
					if (message != null
							&& message.getAttachType() == 1) {
						// at least image content, need to mark originFileUse in
						// advance!
						message.setImageOriginFileUse(true);
					}

					mActionProcessor.sendMedia(message);
				}

				bHandled = true;
			}
			break;
		case 6:
			String fileName = AirCustomSchemeManager.parseUriToMediaFilename(
					intent, mediaType, type);

			if (!ValidationUtils.isEmpty(fileName)) {
				File mediaFile = new File(fileName);
				// 문서 첨부 파일 크기 200MB 제한
				if (mediaFile != null
						&& mediaFile.length() >= 209715200L) {
					AirToastManager.showToastMessageCustom(
							R.string.error_message_file_size_exceeded,
							1);
				} else {
					AirMessage message = AirMessage
							.buildMediaMessageForSend(mState.getOwnerPkKey(),
									mState.getGid(), (Uri
											.fromFile(mediaFile)).toString(),
									mediaType, AirPreferenceManager
											.getInstance().getClientSequence(),
									fileName.substring(fileName
											.lastIndexOf("/") + 1, fileName
											.length()));

					message.setContent(getResources().getString(
							R.string.message_view_pc_only));
					mActionProcessor.sendMedia(message);
				}

				bHandled = true;
			}
			break;
		case 22:
			// Without a usable SD card, the vCard is rejected with its own toast and counted as
			// handled. Otherwise it opens a preview with request code 4117 instead of sending
			// directly.
			if (!ValidationUtils.canUseSdcard()) {
				AirToastManager.showToastMessageCustom(
						R.string.error_message_sdcard_is_not_mounted,
						1);
				bHandled = true;
				break;
			}

			Uri vcardUri = AirCustomSchemeManager.parseUriToVCardFileUri(
					intent, type);
			if (vcardUri != null) {
				Intent optionIntent = new Intent(this,
						PreviewVcardActivity.class);
				optionIntent.setData(vcardUri);
				optionIntent.putExtra("PREVIEW_VCARD_TYPE", 1);
				optionIntent.putExtra("gid", mState
						.getGid());
				startActivityForResult(optionIntent, 4117);
				bHandled = true;
			}
			break;
		default:
			break;
		}

		if (!bHandled) {
			AirToastManager.showToastMessageCustom(R.string.fault_data, 1);
		}
	}

	/**
	 * The parsed pair holds a string with a has-location flag in first, and two doubles in second.
	 * Nothing is sent unless the flag is true. Any exception while reading the pair leads to the
	 * fault toast.
	 */
	private void sendMapContents(Intent intent, Pair<Integer, Integer> type) {
		AirMessage sendMsg = null;
		boolean bHandled = false;

		Pair<Pair<String, Boolean>, Pair<Double, Double>> mapContents = AirCustomSchemeManager
				.parseUriToMapContents(intent, type);

		if (mapContents != null) {
			try {
				boolean hasLocation = mapContents.first.second;
				if (hasLocation) {
					sendMsg = AirMessage
							.buildLocationMessageForSend(
									AirPreferenceManager.getInstance()
											.getPkKey(), mState.getGid(),
									mapContents.first.first,
									mapContents.second.first,
									mapContents.second.second,
									AirPreferenceManager.getInstance()
											.getClientSequence());
					mActionProcessor.sendMessage(sendMsg);

					bHandled = true;
				}
			} catch (Exception e) {
				// do nothing
			}
		}

		if (!bHandled) {
			AirToastManager.showToastMessageCustom(R.string.fault_data, 1);
		}
	}

	/**
	 * Send requested message with received Intent <br> - Media uri를 메시지
	 * 형태로 변환, 및 메시지를 전송 : sendFileContents() <br> - 전송할 Value가 포함된 URI가
	 * 넘어오면 해당 값을 메시지로 전송 : sendTextMessage() <br>
	 * 
	 * @param intent
	 */
	private void handleIntent(Intent intent) {
		// Dispatch is by the (first, second) type pair. First 1 means file; first 2 means text, or
		// an event message built from the URI's message and attach query parameters when second is
		// 60. First 3 with second 11 is a file, and with second 12 is a map.
		if (intent == null) {
			return;
		}

		Pair<Integer, Integer> type = AirCustomSchemeManager.getType(intent);
		switch (type.first) {
		case 1:
			sendFileContents(intent, type);
			break;
		case 2:
			if (type.second == 60) {
				Uri uri = intent.getData();
				String message = uri.getQueryParameter("message");
				String attach = uri.getQueryParameter("attach");
				
				mActionProcessor.sendEventMessage(message, attach);
			} else {
				String content = AirCustomSchemeManager.parseUriToTextMessage(intent, type);
				mActionProcessor.sendTextMessage(content);
			}
			break;
		case 3:
			switch (type.second) {
			case 11:
				sendFileContents(intent, type);
				break;
			case 12:
				sendMapContents(intent, type);
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
	}

	private void checkAndInformBadNetworkCondition() {
		if (mSharedMember.application.getActiveConnectedNetworkInfo() == null) {
			AirToastManager.showToastMessageCustom(R.string.error_message_network_short,
					0);
		}
	}

	/**
	 * @methodName : updateTalkRoomInfo
	 * @param isStartInit
	 * @function : 대화방에서 안읽은 대화 유무에 따른 대화방 스크롤 처리
	 */
	private void updateTalkRoomInfo(final boolean isStartInit) {
		// Reads the topic on the calling thread. At start, 10 or more unread messages make the
		// list open at the topic's last read sequence: 12 unread sets it, while 9 leaves the
		// earlier value, 0 at first.
		final AirTopic topic = mSharedMember.topicDao.selectByGid(mState.getGid());
		if (topic != null) {
			mIsExsistNewMessage = (topic.getUnreadCount() > 0);

			if (isStartInit) {
				if (topic.getUnreadCount() >= 10) {
					mTopicLastReadSeq = topic.getLastReadSeq();
				}

				mUI.setTransparentBackground(topic.getIsTransparentBg());
			}
		} else {
			mIsExsistNewMessage = false;
		}

		new AsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				if (topic == null) {
					return null;
				}

				// isUpdated turns true only when a field really changes, so an unchanged topic is
				// never written and no reload is broadcast.
				boolean isUpdated = false;
				boolean isDeleteFailedMsg = false;

				if (ValidationUtils.isEmpty(topic.getGpkKey())) {
					topic.setGPkKey(mState.getGpkKey());
					isUpdated = true;
				}

				AirMessage lastMessage = mSharedMember.messageDao.getLastMessage(mState.getGid());
				if (lastMessage != null) {
					if (!ValidationUtils.isSame(topic.getLastChatMessage(),
							lastMessage.getContentForTopic())) { // 내용이 다른 경우에만 업데이트를 함.
						topic.setLastChatMessage(lastMessage.getContentForTopic());
						isUpdated = true;
					}
				} else {
					if (topic.getLastChatMessage() != null) {
						topic.setLastChatMessage(null);
						isUpdated = true;
					}
				}

				// 실제로 해당 대화방이 foreground로 올라와있는 경우
				if (mIsEnterForground) {
					if (topic.getUnreadCount() != 0) {
						if (mPushNotificationMode) {
							AirPreferenceManager pm = AirPreferenceManager.getInstance(); 
							// The badge count drops by this room's unread count, floored at zero:
							// a badge of 5 with 8 unread gives -3, which becomes 0.
							int count = pm.getMessageBadgeCount() - topic.getUnreadCount();
							if ( count < 0 ) {
								count = 0;
							}
							pm.setMessageBadgeCount(count);
							sendBroadcast(new Intent(
									"net.daum.air.SYNC_MESSAGE_BADGE_COUNT"));
						}
						
						topic.setUnreadCount(0);
						isUpdated = true;

						// Group rooms ack with the last message's pseq and a JSON map keyed by the
						// user's own pkKey. One-to-one rooms ack with its seq.
						if (lastMessage != null && topic.isGroupTalk()) {
							AirTopicDao.updateLastAckSeq(topic.getGid(),
									lastMessage.getPseq());
							try {
								JSONObject grpAckMap = new JSONObject();
								grpAckMap.put(AirPreferenceManager
										.getInstance().getPkKey(),
										lastMessage.getPseq());
								DaumOnMessageProcessor
										.execPseudoDaumOnAck(topic.getGid(),
												grpAckMap);
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} else if (lastMessage != null) {
							AirTopicDao.updateLastAckSeq(topic.getGid(),
									lastMessage.getSeq());
							DaumOnMessageProcessor.execPseudoDaumOnAck(topic
									.getGid(), lastMessage.getSeq().longValue());
						}
					}

					if (topic.hasNewGroupNotice()) {
						topic.setHasNewGroupNotice(false);
						isUpdated = true;
					}
				}

				// A quit room is marked as left in the topic, but only if it is not already
				// marked.
				if (!topic.isLeaved()) {
					if (mState.isQuittedTalk()) {
						// put exit for recovery
						topic.setLeaved(true);
						isUpdated = true;
					}
				}

				// Failed-message records are deleted only on the start call, not when called from
				// onDestroy.
				if ((isStartInit)
						&& (mSharedMember.failedMessageDao
								.isFailedMessageExist(topic.getGid()))) {
					isDeleteFailedMsg = true;
				}

				// 업데이트가 필요한 경우에는 TOPIC 수정후 TOPIC 리스트 리프레쉬함.
				if (isUpdated || isDeleteFailedMsg) {
					// The topic update and the failed-record deletion share one transaction. The
					// reload broadcast is sent before the transaction ends.
					SQLiteDatabase dbInstance = mSharedMember.topicDao.beginTransaction();
					if (isUpdated) {
						mSharedMember.topicDao.update(topic);
					}

					if (isDeleteFailedMsg) {
						mSharedMember.failedMessageDao.deleteFromGid(topic.getGid());
					}

					sendBroadcast(new Intent(
							"net.daum.air.RELOAD_TOPIC_LISTVIEW"));

					mSharedMember.topicDao.endTransaction(dbInstance);
				}
				return null;
			}
		}.execute();
	}

	public void addMessage(AirMessage message) {
		// An invite system message listing the user's own key reopens the room and starts
		// communication. An exit system message listing it marks the room as quit and stops
		// communication.
		if (message.isSystemMessage()) {
			if (message.isInviteSystemMessage()
					&& ValidationUtils.isContains(
						message.getRawJoinPkKeyList(), mState.getOwnerPkKey())) {
				mState.setQuittedTalk(false);
				if (mDaumOnPrivateManager != null) {
					mDaumOnPrivateManager.startCommunication();
				}
			} else if (message.isExitSystemMessage()
					&& ValidationUtils.isContains(message
						.getRawExitedPkKeyList(), mState.getOwnerPkKey())) {
				mState.setQuittedTalk(true);
				if (mDaumOnPrivateManager != null) {
					mDaumOnPrivateManager.stopCommunication(false);
				}
			}

			mUI.refresh();
		} else if (message.getSendFlag() == AirMessage.SEND_FLAG_RECEIVED) {
			if (mIsNeedMessageAlarm) {
				// check bell option and volume
				AudioManager audioManager = mSharedMember.audioManager;
				// The bell plays only when it is allowed and the music stream volume is above
				// zero. If the player cannot be built, it is released and nulled, so the next
				// message tries again.
				int currentVolume = audioManager
						.getStreamVolume(AudioManager.STREAM_MUSIC);
				if (currentVolume > 0) {
					if (mPageFlipSoundPlayer == null) {
						try {
							mPageFlipSoundPlayer = new MediaPlayer();
							mPageFlipSoundPlayer
									.setDataSource(
											this.getApplicationContext(),
											Uri
													.parse("android.resource://net.daum.android.air/2131099676"));
							mPageFlipSoundPlayer
									.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
							mPageFlipSoundPlayer.prepare();
						} catch (Exception e) {
							if (mPageFlipSoundPlayer != null) {
								mPageFlipSoundPlayer.release();
								mPageFlipSoundPlayer = null;
							}
						}
					}

					if (mPageFlipSoundPlayer != null) {
						mPageFlipSoundPlayer.start();
					}
				}
			}

			// A ticker announces the message only when the list is scrolled away from the bottom.
			if (!mUI.listviewInLastPosition()) {
				mUI.showMessageTicker(message);
			}
		}

		// The position is read before the insert, so auto-scroll follows where the user was rather
		// than the new list length.
		boolean wasAtLastPosition = mUI.listviewInLastPosition();

		// Play Sticker Message like Animation
		if (!message.isSentMessage()) {
			// Every message not sent by the user is offered; putDelayedStickerMessage keeps only
			// the sticker types.
			putDelayedStickerMessage(message);
			playStickerIfNeeded();
		}

		mUI.getAdapter().insert(message);

		if (wasAtLastPosition) {
			mUI.scrollToEnd();
		}

		// 상대방의 피싱메시지 처리.
		AirMessage peerMessage = TalkAlertBarManager.getInstance().removePhiShingMessage(mState.getGid());
		if (peerMessage != null) {
			mUI.showAlertBarPhiShing(peerMessage.getAttachUrl());
		}
	}

	/**
	 * Older messages are prepended at index 0. The progress indicator shown for the memo fetch is
	 * then hidden.
	 */
	public void addPreviousMessages(ArrayList<AirMessage> messages) {
		TalkAdapter adapter = mUI.getAdapter();
		adapter.addAll(0, messages);
		adapter.notifyDataSetChanged();

		mUI.scrollToEnd();
		mUI.getTitleBar().setProgressVisible(false);
	}

	public void updateAck(long messageSequenceNumber) {
		// A value of -1 carries no sequence and is ignored.
		if (messageSequenceNumber != -1) {
			mUI.getAdapter().updateAck(messageSequenceNumber);
		}
	}

	public void processQuittedGroupTalk(String gid) {
		// Acts only on this room's gid. The group key is reduced to the other members, a notice is
		// shown, and the activity finishes.
		if (mState.getGid().equals(gid)) {
			// Set UI Exit Talk
			mState.setGpkKey(mState.getGpkKeyExceptMe());
			mState.setQuittedTalk(true);
			showMessage(R.string.app_name, R.string.talk_error_chat_on_exited_room);
			finish();
		}
	}
	
	/**
	 * Each refreshListView variant records whether the list was at the bottom before refreshing,
	 * and scrolls back there only in that case.
	 */
	public void refreshListView() {
		boolean wasAtLastPosition = mUI.listviewInLastPosition();
		mUI.refreshListView();

		if (wasAtLastPosition) {
			mUI.scrollToEnd();
		}
	}

	public void refreshListView(Intent intent) {
		AirMessage message = (AirMessage) intent.getParcelableExtra("MESSAGE");
		intent.getBooleanExtra("SENT_BELL", false);

		refreshListView(message);
	}

	public void refreshListView(AirMessage message) {
		boolean wasAtLastPosition = mUI.listviewInLastPosition();
		mUI.refreshListView(message);

		if (wasAtLastPosition) {
			mUI.scrollToEnd();
		}
	}

	public void refreshListView(List<AirMessage> failedMessages) {
		boolean wasAtLastPosition = mUI.listviewInLastPosition();
		mUI.refreshListView(failedMessages);

		if (wasAtLastPosition) {
			mUI.scrollToEnd();
		}
	}

	/**
	 * 그룹멤버 변경시 UI갱신 및 그룹 공지 상태 처리
	 */
	public void refreshByGroupMemberChanged() {
		// UI갱신
		mUI.refresh();

		// Group Notice 상태 처리
		mUI.refreshGroupNoticePanel();
	}

	// Play Sticker Animation Image
	public void playStickerIfNeeded() {
		// Plays only with a pending entry for this gid, window focus and a visible body view.
		// Types 21 and 38 look up the sticker named by the metadata's "image" field. The entry is
		// removed only after a locally available sticker has been animated, so a missing sticker
		// stays pending for the download listener. Type-34 entries are never removed here.
		AirMessage message = getDelayedStickerTable().get(mState.getGid());
		if (message != null && hasWindowFocus() && mUI.isBodyViewShown()) {
			if (mMode == MODE_SHOW_ONLY_SELECTED_SENDER) {
				/*
				 * Done NOT showing sticker animation popup at selected sender
				 * mode. Old sticker animation popup will remain until user
				 * touches popup.
				 */
			} else {
				if (message.getAttachType() == 21
						|| message.getAttachType() == 38) {
					try {
						JSONObject attachJson = new JSONObject(message
								.getAttachMetadata());
						String stickerId = JsonUtil.getString(attachJson, "image");
						AirSticker sticker = AirStickerManager.getInstance()
								.getSticker(stickerId);

						if (sticker != null) {
							AirStickerManager.getInstance().showAnimation(
									mUI.getListView(), sticker, this);
							getDelayedStickerTable().remove(mState.getGid());
						}
					} catch (JSONException e) {
					}
				} else if (message.getAttachType() == 34) {
					// nothing is played for this sticker type
				}
			}
		}
	}

	public TalkRowState getTalkRowState(AirMessage message) {
		// The duo layout applies only when the lab option is on in a group room whose topic lists
		// the sender among the right-side keys. The topic is read from the database on every call.
		boolean isTalkDuoEnabled = false;
		if (mSharedMember.preferenceManager.getLabBlueAndWhiteEnabled() 
				&& mState.isGroupTalk()) {
			AirTopic topic = mSharedMember.topicDao.selectByGid(mState.getGid());
			if (topic != null) {
				List<String> pkKeys = topic.getRightSidePkKeysAsList();
				isTalkDuoEnabled = (pkKeys != null && pkKeys
						.contains(message.getSenderPkKey()));
			}
		}
		return mTalkRowStateManager.getState(this, message, isTalkDuoEnabled);
	}

	public void checkStickerDownloadEnable() {
		// The no-SD-card toast appears at most once per activity instance.
		if (!mAleadyShowOneTimeToast && !ValidationUtils.canUseSdcard()) {
			AirToastManager.showToastMessageCustom(R.string.sticker_download_fail_noti_no_sdcard,
					0);
			mAleadyShowOneTimeToast = true;
		}
	}

	/**
	 * Shows at most one alert bar and hides the bar when none applies. The order is: phishing,
	 * unauthenticated domestic user, non-friend spam warning, PC-only, birthday. Everything after
	 * phishing applies only to one-to-one rooms with a known user who is neither withdrawn nor
	 * special.
	 */
	public void reloadAlertBar() {
		TalkAlertBarManager alertBarManager = TalkAlertBarManager.getInstance();
		AirMessage peerMessage = alertBarManager.removePhiShingMessage(mState.getGid());
		boolean isDomesticUser = AirLocaleManager.getInstance().isDomesticFunctionEnabled();

		if (peerMessage != null) {
			mUI.showAlertBarPhiShing(peerMessage.getAttachUrl());
		} else {
			boolean isDisplayed = false;

			if (!mState.isGroupTalk()) {
				
				AirUser user = AirUserManager.getInstance().getMyPeople(mState.getGid());
				
				// 탈퇴 사용자와 특수친구는 알림바를 표시하지 않는다.
				if (user != null && !user.isWithdrawedUser() && !user.isSpecialBuddy()) {

					if (!isDisplayed && isDomesticUser && user.isNauUser()) {
						isDisplayed = true;
						mUI.showNotAuthUser();
					}

		
					if (!isDisplayed && user.isNotFriend() && !alertBarManager.isSpamOrPcOnlyNotiBarShown(user.getPkKey()) 
							&& !user.isBlocked()) {
						isDisplayed = true;
						mUI.showAlertBarSpamBlock(this, user.getPkKey());
					}

					// The PC-only bar shows the first time. After that it shows again only if the
					// user's room no longer exists, in which case the shown mark is also cleared.
					if (!isDisplayed && user.isPcOnly()) {
						if (!alertBarManager.isSpamOrPcOnlyNotiBarShown(user.getPkKey())) {
							isDisplayed = true;
						} else {
		                    AirTopicDao topicDao = AirTopicDao.getInstance();
		                    AirTopic topic = topicDao.selectByGid(user.getPkKey());

		                    // pc only 사용자 대화방이 삭제된경우 pc only 상태 삭제.
		                    if( topic == null ) {
		                        alertBarManager.removeSpamOrPcOnlyNotiBarShown(user.getPkKey());
		                        isDisplayed = true;
		                    }
						}

						if (isDisplayed) {
							mUI.showAlertBarPcOnly();
						}
					}

					if (!isDisplayed && isDomesticUser 
							&& !user.isPcOnly() && !user.isSpecialBuddy()) {
						// The birthday bar appears when the server birthday string ends with the
						// value from getCurrentMmDd, unless the gift bar was already shown for
						// this user.
						if (!alertBarManager.isGiftNotiBarShown(user.getPkKey())) {
							String today = DateTimeUtils.getCurrentMmDd();
							String yearNmonth = user.getServerBirthDayYyyyMmDd();
							if (!ValidationUtils.isEmpty(yearNmonth)) {
								if (yearNmonth.endsWith(today)) {
									isDisplayed = true;
								}
							}

							if (isDisplayed) {
								mUI.showAlertBarBirthday();
							}
						}
					}
				}
			}

			if (!isDisplayed) {
				mUI.hideAlertBar();
			}
		}
	}

	public long getTopicLastReadSeq() {
		return mTopicLastReadSeq;
	}

	public void setTopicLastReadSeq(long topicLastReadSeq) {
		this.mTopicLastReadSeq = topicLastReadSeq;
	}

	public void addGroupNotice(AirGroupNotice groupNotice) {
		mState.setGroupNotice(groupNotice);
		mUI.showGroupNotice(groupNotice);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes to checkSecretMessage before normal dispatch, whichever view receives
		// it.
		mUI.checkSecretMessage(ev);

		return super.dispatchTouchEvent(ev);
	}

	/**
	 * @methodName : handleOrientation
	 * @param landscape
	 * @function : 폰의 회전처리를 담당
	 */
	@Override
	public void handleOrientation(boolean landscape) {
		// Rotation changes are ignored while finishing, so a closing UI is not laid out again.
		if (!isFinishing()) {
			mUI.handleOrientation(landscape);
		}
	}

	/**
	 * sentSound 오브젝트를 Synchronize 처리
	 */
	public synchronized void playSentBell() {
		// Each call releases any earlier player and builds a new one. The completion listener
		// clears the field only if it still points at the finished player, so a newer player is
		// not lost. The sound plays only when the music stream volume is above zero.
		AudioManager audioManager = mSharedMember.audioManager;
		int currentVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_MUSIC);
		if (currentVolume > 0) {
			Uri sentUri = Uri.parse("android.resource://net.daum.android.air/2131099677");
			try {
				if (mSentSoundPlayer != null) {
					mSentSoundPlayer.release();
				}
				mSentSoundPlayer = new MediaPlayer();
				mSentSoundPlayer.setDataSource(this, sentUri);
				mSentSoundPlayer.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				mSentSoundPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								mp.release();
								if (mSentSoundPlayer == mp) {
									mSentSoundPlayer = null;
								}
							}
						});
				mSentSoundPlayer.prepare();

				mSentSoundPlayer.start();

			} catch (Exception e) {
				if (mSentSoundPlayer != null) {
					mSentSoundPlayer.release();
					mSentSoundPlayer = null;
				}
			}
		}
	}

}
