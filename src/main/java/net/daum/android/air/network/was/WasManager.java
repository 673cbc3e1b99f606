package net.daum.android.air.network.was;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Pair;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

import net.daum.android.air.R;
import net.daum.android.air.activity.setting.laboratory.AirAutoReplyManager;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.WasMediaDownloadByMediaKeyTask;
import net.daum.android.air.activity.task.WasMediaDownloadTask;
import net.daum.android.air.activity.task.WasMediaTask;
import net.daum.android.air.activity.task.WasMediaUploadTask;
import net.daum.android.air.activity.task.WasSecretMediaUploadTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirNotificationManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.business.ContactManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSecretMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.domain.User;
import net.daum.android.air.domain.multisync.AirMultiSync;
import net.daum.android.air.domain.multisync.AirMultiSync.RefreshType;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.push.daumon.DaumOnCommunicator;
import net.daum.android.air.repository.dao.AirFailedMessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;
import net.daum.android.air.voip20.AirVoipCallManager;
import net.daum.android.air.voip20.AirVoipFlowManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
AIR 에서 사용하는 HTTP WAS 와의 중계를 담당한다.<br />
<br />
QUEUE 기반의 비동기 형식 처리<br />
<br />
 */
public final class WasManager {
    private static final String TAG = WasManager.class.getSimpleName();
    private static final boolean TR_LOG = false;

    // singleton
    private static final WasManager mSingleton = createInstance();

    /**
     * 내부적으로 사용된다.
     *
     * @return
     */
    private static WasManager createInstance() {
        // The singleton is built when the class loads, so AirApplication must already exist before
        // anything touches WasManager.
        return new WasManager(AirApplication.getInstance().getApplicationContext());
    }

    /**
     * 싱글톤 생성 메서드이다.
     *
     * @return 싱글톤 WasManager reference
     */
    public static WasManager getInstance() {
        return mSingleton;
    }

    // ordinary context
    private Context mAppContext;

    // Dao
    private AirTopicDao mTopicDao;
    private AirMessageDao mMessageDao;
    private AirFailedMessageDao mFailedMessageDao;
    private AirPreferenceManager mPreferenceManager;

    // 롱 타임의 네트워크 처리를 동반하는 HTTP REQUEST 의 관리를 위한 맵
    public HashMap<String, WasMediaTask> mUpAndDownMap;

    // thread safe blocking queue
    private LinkedBlockingQueue<AirMessage> mMessageSenderQueue;
    private LinkedBlockingQueue<AirMessage> mMessageUpdaterQueue;
    private LinkedBlockingQueue<Long> mFailMessageUpdaterQueue;
    private LinkedBlockingQueue<AirMultiSync> mMultiSyncQueue;

    // daum on 의 전송 결과 관리를 위한 맵.
    private HashMap<Long, LinkedBlockingQueue<Pair<List<User>, String>>> mSendResultMap;

    // 미디어 전송을 위한 큐
    private final int mMaxSendingCount = 2;
    private int mSendingCount = 0;
    private final ReentrantLock mMediaSendLock = new ReentrantLock(true);
    private final Condition mMediaPendingCondition = mMediaSendLock.newCondition();
    private final Condition mMediaSendingCondition = mMediaSendLock.newCondition();
    private LinkedBlockingQueue<String> mUpMediaKeyList;
    private HashMap<String, AirMessage> mUpMediaMessageMap;

    private Object mLastMessageUpdateLock = new Object();
    private Object mPendingMessageProcessLock = new Object();
    private final Object mPendingProcessorStartLock = new Object();

    private BroadcastReceiver mMediaTransferHasBeenFinishedBroadcastReceiver;

    // gid 별 토픽 정보 캐시
    private Map<String, AirTopic> mCachedTopicForInsert;

    // 메시지 펜딩 Flag
    private boolean mNeedNetworkStateCheck = false;
    private boolean mPendingMessageEnable = false;

    // 참이면 미디어 업로드를 UpMediaSender 를 통해 순서대로 처리한다.
    private Boolean newSendPhoto = true;

    private WasManager(Context appContext) {
        mAppContext = appContext;

        mTopicDao = AirTopicDao.getInstance();
        mMessageDao = AirMessageDao.getInstance();
        mFailedMessageDao = AirFailedMessageDao.getInstance();
        mPreferenceManager = AirPreferenceManager.getInstance();

        mUpAndDownMap = new HashMap<String, WasMediaTask>();
        mMessageSenderQueue = new LinkedBlockingQueue<AirMessage>();
        mMessageUpdaterQueue = new LinkedBlockingQueue<AirMessage>();
        mFailMessageUpdaterQueue = new LinkedBlockingQueue<Long>();
        mMultiSyncQueue = new LinkedBlockingQueue<AirMultiSync>();
        mSendResultMap = new HashMap<Long, LinkedBlockingQueue<Pair<List<User>, String>>>();
        mUpMediaKeyList = new LinkedBlockingQueue<String>();
        mUpMediaMessageMap = new HashMap<String, AirMessage>();
        mCachedTopicForInsert = new HashMap<String, AirTopic>();

        mMediaTransferHasBeenFinishedBroadcastReceiver = new MediaTransferHasBeenFinishedBroadcastReceiver();
        IntentFilter filter = new IntentFilter("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED");
        mAppContext.registerReceiver(mMediaTransferHasBeenFinishedBroadcastReceiver, filter);

        // Runs before the worker threads start, so the pending flag is settled before any send is
        // processed.
        setEnablePendingMessage();

        // Five workers take from the same sender queue, so up to five messages are sent at once.
        // Their completion order is not tied to queue order. Like the other threads started here,
        // they loop forever and are never stopped.
        ExecutorService exec = Executors.newFixedThreadPool(5);
        for (int index = 1; index <= 5; index++) {
            exec.execute(new MessageSendWorker(index));
        }

        mMessageUpdater = new MessageUpdater();

        new Thread(mMessageUpdater).start();

        new Thread(new FailMessageUpdater()).start();
        new Thread(new MultiSyncProcessor()).start();
        new Thread(new UpMediaSender()).start();
    }

    /**
     * 국내 기능이 비활성화된 경우 메시지 펜딩 기능을 활성화한다.
     */
    public void setEnablePendingMessage() {
        setEnablePendingMessage(!AirLocaleManager.getInstance().isDomesticFunctionEnabled());
    }

    /**
     * 메시지 펜딩 기능의 활성화 여부를 지정한다.
     */
    public synchronized void setEnablePendingMessage(boolean isEnable) {
        if (isEnable) {
            if (mPendingMessageProcessor == null) {
                mPendingMessageProcessor = new PendingMessageProcessor();
                new Thread(mPendingMessageProcessor).start();
            }
            // A fresh in-flight set is created every time the feature is turned on. Messages
            // recorded in an earlier set are no longer seen by the duplicate check in sendMessage.
            mMessageSendingQueue = new LinkedBlockingQueue<AirMessage>();
        } else {
            if (mPendingMessageProcessor != null) {
                mPendingMessageProcessor.stop();
                mPendingMessageProcessor = null;
            }
            mMessageSendingQueue = null;
        }

        mPendingMessageEnable = isEnable;
    }

    /**
     * 메시지 펜딩 기능 활성화 여부를 반환한다. 활성화 상태인데 펜딩 처리 쓰레드가 없으면 새로 시작한다.
     *
     * @return
     */
    public boolean getEnablePendingMessage() {
        // The processor clears its own reference when loading stored pending messages throws. This
        // call then starts a replacement the next time the flag is read.
        synchronized (mPendingProcessorStartLock) {
            if (mPendingMessageEnable && mPendingMessageProcessor == null) {
                mPendingMessageProcessor = new PendingMessageProcessor();
                new Thread(mPendingMessageProcessor).start();
            }
        }
        return mPendingMessageEnable;
    }

    /**
     * 지정된 미디어 트랜잭션이 다운로드 진행중인지 반환한다.
     *
     * @param keyword 다운로드 요청 고유 키값
     * @return 진행중인 경우 참
     */
    public boolean isDownloading(String keyword) {
        return mUpAndDownMap.containsKey(keyword);
    }

    /**
     * 지정된 미디어 트랜잭션이 업로드 진행중인지 반환한다.
     *
     * @param keyword 업로드 요청 고유 키값
     * @return 진행중인 경우 참
     */
    public boolean isUploading(String keyword) {
        return mUpAndDownMap.containsKey(keyword);
    }

    /**
     * 지정된 미디어 트랜잭션을 종료 처리한다.
     *
     * @param keyword 트랜잭션 고유 키값
     */
    public void completed(String keyword) {
        mUpAndDownMap.remove(keyword);

        // Only uploads queued through preUploadMedia are in mUpMediaMessageMap. Downloads and
        // direct uploads finish without touching the sending count.
        if (mUpMediaMessageMap.containsKey(keyword)) {
            mUpMediaMessageMap.remove(keyword);
            upMediaComplete();
        }
    }

    /**
     * 지정된 미디어 트랜잭션을 취소 처리한다.
     *
     * @param keyword 트랜잭션 고유 키값
     * @return 실행중인 경우 참. 이때는 취소 플래그만 설정되며 즉시 제거되지 않는다.<br>
     */
    public boolean cancelMediaTransmitting(String keyword) {
        boolean isRunning = false;

        if (mUpAndDownMap.containsKey(keyword)) {
            WasMediaTask task = mUpAndDownMap.get(keyword);

            if (task != null) {
                // A task that has not started is removed from all three structures, so
                // UpMediaSender never runs it. A running task is only flagged, and its entry stays
                // until completed() is called for its key.
                if (task.getStatus() != AsyncTask.Status.RUNNING) {
                    mUpAndDownMap.remove(keyword);
                    mUpMediaKeyList.remove(keyword);
                    mUpMediaMessageMap.remove(keyword);
                } else {
                    isRunning = true;
                    task.setTransmitCancel(true);
                }
            }
        }

        return isRunning;
    }

    /**
     * 지정된 미디어 트랜잭션의 {@link ProgressBar} 객체를 반환한다. ProgressBar 가 사용되지 않는 태스크는 NULL을
     * 반환한다.
     *
     * @param keyword 트랜잭션 고유 키값
     * @return
     */
    public ProgressBar getProgressBar(String keyword) {
        ProgressBar progressBar = null;

        if (mUpAndDownMap.containsKey(keyword)) {
            progressBar = mUpAndDownMap.get(keyword).getProgressBar();
        }

        return progressBar;
    }

    /**
     * 지정된 미디어 트랜잭션의 {@link ProgressBar} 객체를 반환한다. ProgressBar 가 사용되지 않는 태스크는 NULL을
     * 반환한다.
     *
     * @param keyword 트랜잭션 고유 키값
     * @return
     */
    public ProgressBar getSlimProgressBar(String keyword) {
        ProgressBar progressBar = null;

        if (mUpAndDownMap.containsKey(keyword)) {
            progressBar = mUpAndDownMap.get(keyword).getSlimProgressBar();
        }

        return progressBar;
    }

    /**
     * 메시지를 전송한다.
     *
     * @param message 전송하려는 AirMessage 객체
     * @param isForce 참이면 펜딩 큐를 거치지 않고 바로 전송한다
     */
    public void sendMessage(AirMessage message, boolean isForce) {
        if (getEnablePendingMessage() && !isForce) {
            sendMessageByPendingQueue(message);
        } else {
            mMessageUpdaterQueue.add(message);
            TalkActivity.putDelayedStickerMessage(message);
            // mMessageSendingQueue holds messages that a worker is currently sending. A forced
            // resend of a message already in flight is written locally but not queued a second
            // time. The queue is null while the pending feature is off.
            if (mMessageSendingQueue == null || (mMessageSendingQueue != null && !mMessageSendingQueue.contains(message))) {
                mMessageSenderQueue.add(message);
                TalkActivity.putDelayedStickerMessage(message);
            }
        }
    }

    /**
     * 메시지를 재전송한다.
     *
     * @param message 재전송하려는 AirMessage 객체
     */
    public void resendMessage(AirMessage message) {
        // The seq is reset to -12345 so that the sending indicator can show again. sendAt is reset
        // so that the one-hour pending timeout is counted from the resend, not from the first
        // attempt.
        message.setSeq(AirMessage.SERVER_SEQ_UNKNOWN);
        message.setSendAt(DateTimeUtils.getCurrentTime());

        if (getEnablePendingMessage()) {
            sendMessageByPendingQueue(message);
        } else {
            sendMessageByAttachType(message, false);
        }
    }

    /**
     * 메시지를 전달한다. 새 클라이언트 시퀀스로 전달용 메시지를 만들어 전송한다.
     *
     * @param originalMessage 전달하려는 AirMessage 객체 (원본)
     * @param usingForwardParam
     */
    public void forwardMessage(String gid, AirMessage originalMessage, boolean usingForwardParam) {
        final String myPkKey = AirPreferenceManager.getInstance().getPkKey();
        long clientSeq = AirPreferenceManager.getInstance().getClientSequence();
        AirMessage message = AirMessage.initForForward(originalMessage, myPkKey, gid, clientSeq, usingForwardParam);
        sendMessage(message, false);
    }

    /**
     * 대화의 마지막 메시지 시퀀스로 ACK 를 지연 전송한다.
     */
    public void sendMessageAck(final String gid, final boolean forceSend) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                long lastSentSeq = mMessageDao.getLastMessageSeq(gid);
                // No ACK is sent when there is no stored message for the chat. The database read
                // runs off the calling thread.
                if (lastSentSeq > 0) {
                    MessageDao.sendMessageAckDelayed(mPreferenceManager.getCookie(), gid, lastSentSeq, 1500, forceSend);
                }
                return null;
            }
        }.execute();
    }

    /**
     * 대화에 첨부된 미디어를 AIR Server로 업로드한다.<br/>
     * 펜딩 기능이 활성화되어 있고 강제 전송이 아니면 펜딩 큐에 넣는다.
     * @param message 대화에 첨부하여 전송하려는 미디어
     * @param isForce 명시적으로 펜딩 기능을 우회해야 하는 경우 참
     * @return 업로드를 시작한 경우 참
     */
    public boolean uploadMedia(AirMessage message, boolean isForce) {
        boolean result = false;

        if (getEnablePendingMessage()) {
            if (!isForce) {
                sendMessageByPendingQueue(message);
                return result;
            }

            // A forced upload is refused without an active network. The message then stays in the
            // pending queue and the result is false.
            if (AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
                return result;
            }

            // The message leaves the pending queue before the upload starts, and the processor is
            // woken to move on to the next head.
            removeMessageInPendingQueue(message, true);
        }

        if (newSendPhoto) { // 업로드 큐에 넣고 UpMediaSender 를 깨운다
            preUploadMedia(message);
            upMediaUnpending();
            result = true;

        } else { // 바로 업로드 태스크를 실행한다
            WasMediaTask task = new WasMediaUploadTask(mAppContext);
            mUpAndDownMap.put(message.getMediaUploadKey(), task);
            task.execute(new AirMessage(message));
            result = true;
        }
        return result;
    }

    /**
     * 업로드 태스크를 만들어 미디어 업로드 큐에 등록한다. 실행은 UpMediaSender 가 한다.
     *
     * @param message 대화에 첨부하여 전송하려는 미디어
     */
    public void preUploadMedia(AirMessage message) {
        WasMediaTask task = new WasMediaUploadTask(mAppContext);

        mUpMediaMessageMap.put(message.getMediaUploadKey(), message);
        mUpAndDownMap.put(message.getMediaUploadKey(), task);
        // The key is queued last: UpMediaSender drops a key it finds no task for.
        mUpMediaKeyList.add(message.getMediaUploadKey());
    }

    private void upMediaUnpending() {
        try {
            final ReentrantLock lock = mMediaSendLock;
            lock.lockInterruptibly();
            try {
                if (mUpMediaKeyList.size() > 0) {
                    mMediaPendingCondition.signal();
                }
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
        }
    }

    private void upMediaComplete() {
        try {
            final ReentrantLock lock = mMediaSendLock;
            lock.lockInterruptibly();
            try {
                if (mSendingCount > 0) {
                    // The count never drops below zero, even if completions arrive for uploads
                    // this sender did not count.
                    mSendingCount--;
                }
                mMediaSendingCondition.signal();
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
        }
    }

    /**
     * WAS에서 이미지, 동영상등을 Download 받는다.
     *
     * @param message 첨부물이 포함된 AirMessage
     */
    public void downloadMedia(AirMessage message, boolean isIgnoreError) {
        WasMediaTask task = new WasMediaDownloadTask(mAppContext, isIgnoreError);
        mUpAndDownMap.put(message.getMediaDownloadKey(), task);
        task.execute(message);
    }

    /**
     * WAS에서 미디어 키로 이미지, 동영상등을 Download 받는다.
     *
     * @param mediaKey 내려받을 미디어 키
     * @param targetPath 저장 경로
     */
    public void downloadMediaByMediaKey(String mediaKey, String targetPath, boolean isIgnoreError) {
        WasMediaTask task = new WasMediaDownloadByMediaKeyTask(mAppContext, mediaKey, targetPath, isIgnoreError);
        mUpAndDownMap.put(mediaKey, task);
        task.execute();
    }

    /**
     * 대화에 첨부된 비밀 미디어를 AIR Server로 업로드한다.<br/>
     * 펜딩 기능이 활성화되어 있고 강제 전송이 아니면 펜딩 큐에 넣는다.
     * @param attachMessage 대화에 첨부하여 전송하려는 미디어
     * @param isForce 명시적으로 펜딩 기능을 우회해야 하는 경우 참
     * @return 업로드를 시작한 경우 참
     */
    public boolean uploadSecretMedia(AirMessage attachMessage, boolean isForce) {
        if (getEnablePendingMessage()) {
            if (!isForce) {
                sendMessageByPendingQueue(attachMessage);
                return false;
            }

            if (AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
                return false;
            }

            removeMessageInPendingQueue(attachMessage, true);
        }

        WasMediaTask task = new WasSecretMediaUploadTask(mAppContext);

        mUpAndDownMap.put(attachMessage.getMediaUploadKey(), task);
        task.execute(new AirMessage(attachMessage));

        return true;
    }

    /**
     * 친구 목록 갱신을 위해 사용자 DB 강제 갱신 Intent 를 방송한다.
     */
    public void processRefreshBuddyList() {
        Intent updateUserDBIntent = new Intent("net.daum.air.FORCE_UPDATE_AIR_USER_DB");
        updateUserDBIntent.putExtra("AUTO_UPDATE", false);
        mAppContext.sendBroadcast(updateUserDBIntent);
    }

    /**
     * 토픽 에디션 캐시 갱신
     *
     * @param gid 업데이트 하려는 대화 이름. GID
     * @param title
     * @param thumbnailLocalPath
     * @param photoKey
     */
    private void updateCachedTopicInsert(String gid, String title, String thumbnailLocalPath, String photoKey) {
        AirTopic topicCache = mCachedTopicForInsert.get(gid);
        if (topicCache == null) {
            topicCache = AirTopic.createEmptyTopic(gid, null, title, thumbnailLocalPath, photoKey, null);
            mCachedTopicForInsert.put(gid, topicCache);
        } else {
            topicCache.setTitle(title);
            topicCache.setThumbnailLocalPath(thumbnailLocalPath);
            topicCache.setPhotoKey(photoKey);
        }
    }

    /**
     * 토픽 에디션 캐시 갱신
     *
     * @param topicForCache
     */
    public void updateCachedTopicInsert(AirTopic topicForCache) {
        // This changes the argument itself: an empty photo key also clears its thumbnail path.
        if (ValidationUtils.isEmpty(topicForCache.getPhotoKey())) {
            topicForCache.setThumbnailLocalPath(null);
        }

        updateCachedTopicInsert(topicForCache.getGid(), topicForCache.getTitle(), topicForCache.getThumbnailLocalPath(),
                topicForCache.getPhotoKey());
    }

    /**
     * 캐시된 토픽 정보를 제거한다. 토픽이 DB 에 없으면 캐시된 썸네일 파일도 지운다.
     *
     * @param gid
     */
    public void removeCachedTopic(String gid) {
        AirTopic removed = mCachedTopicForInsert.remove(gid);
        if (removed != null) {
            AirTopic inserted = mTopicDao.selectByGid(gid);
            // The thumbnail file is deleted only when the topic was never inserted into the
            // database. An inserted topic still uses it.
            if (inserted == null) {
                final String filePath = removed.getThumbnailLocalPath();
                // 생성되지 않은 토픽의 이미지를 지움
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        FileUtils.deleteFile(filePath);
                        return null;
                    }
                }.execute();
            }
        }
    }

    /**
     * 캐시된 토픽 정보를 반환한다.
     *
     * @param gid
     * @return 캐시된 AirTopic, 없으면 null
     */
    public AirTopic getCachedTopicInfo(String gid) {
        return mCachedTopicForInsert.get(gid);
    }

    /**
     * 수신한 메시지를 로컬 저장소 갱신 큐에 넣고 알림을 처리한다.<br/>
     * 내부적으로 playNoti 를 거짓으로 하여 다섯 인자 addMessage 를 호출함.
     *
     * @param message 푸시로 수신한 AirMessage 객체
     * @param showNotification 노티피케이션을 생성하고 메시지를 보여주어야 하는 경우 참
     * @param sendMsgAck 메시지 읽음 처리를 위한 ACK를 전송하려는 경우 참
     */
    public void addMessage(AirMessage message, boolean showNotification, boolean sendMsgAck, boolean isMissedSeq) {
        addMessage(message, showNotification, sendMsgAck, isMissedSeq, false);
    }

    /**
     * 수신한 메시지를 로컬 저장소 갱신 큐에 넣고 알림을 처리한다.
     *
     * @param message 푸시로 수신한 AirMessage 객체
     * @param showNotification 노티피케이션을 생성하고 메시지를 보여주어야 하는 경우 참
     * @param sendMsgAck 메시지 읽음 처리를 위한 ACK를 전송하려는 경우 참
     */
    public void addMessage(AirMessage message, boolean showNotification, boolean sendMsgAck, boolean isMissedSeq, boolean playNoti) {
        if (message.getAttachType() == AirMessage.ATTACH_TYPE_CALL && !AirVoipFlowManager.isNotiEnableCallLog(message)) {
            showNotification = false;
        }

        // A notification is shown only for a seq higher than the last one notified, and the stored
        // value advances with it. A repeated or older seq is still stored but does not notify
        // again.
        if (message.getSeq() > mPreferenceManager.getLastNotiSequence()) {
            mPreferenceManager.setLastNotiSequence(message.getSeq());
        } else {
            showNotification = false;
        }

        if (ValidationUtils.isContains(message.getAttachMetadata(), "refreshBuddyList")) {
            processRefreshBuddyList();
        }

        // The new-message count flag follows the final notification decision, so suppressed
        // messages do not raise the topic's unread count.
        message.setNeedNewMessageCount(showNotification);
        mMessageUpdaterQueue.add(message);

        if (showNotification) {
            boolean playSound = AirVoipCallManager.getIsVoipConnectedWithUIVisible();
            if (!playSound) {
                // 자동 응답이 켜져 있으면 자동 응답 처리 결과를 알림에 넘긴다
                if (mPreferenceManager.getFlagValue(128)) {
                    AirAutoReplyManager autoReplyManager = AirAutoReplyManager.getInstance();
                    playSound = autoReplyManager.processMessage(message);
                }
            }

            if (isMissedSeq == false) {
                AirNotificationManager.getInstance().setNotification(message, playSound);
            } else {
                AirNotificationManager.getInstance().addNotification(message, playSound);
            }

            Intent intent = new Intent();
            if (AirApplication.getInstance().getTopicActivityFlag()) {
                // 대화 목록 화면이 보이고 있는 경우 대화 목록 갱신 방송
                intent.setAction("net.daum.air.REFRESH_TOPIC_LISTVIEW");
                intent.putExtra("MESSAGE", message);
            } else {
                // 그 외에는 메시지 배지 카운트를 늘리고 갱신 방송
                int cnt = mPreferenceManager.getMessageBadgeCount();
                // The badge is incremented only when the topic list is not visible. When it is
                // visible, the list refresh broadcast is sent instead.
                mPreferenceManager.setMessageBadgeCount(++cnt);
                intent.setAction("net.daum.air.SYNC_MESSAGE_BADGE_COUNT");
            }
            mAppContext.sendBroadcast(intent);
        }

        if (playNoti) {
            Intent intent = new Intent();
            intent.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
            intent.putExtra("MESSAGE", message);
            intent.putExtra("SENT_BELL", playNoti);
            mAppContext.sendBroadcast(intent);
        }

        // message ack 패킷 발송
        if (sendMsgAck) {
            MessageDao.messageAck(mPreferenceManager.getCookie(), message.getGid(), message.getSeq());
        }
    }

    /**
     * Marks the sent messages with these seqs as read and tells an open chat screen.
     */
    public void addAckList(ArrayList<Long> ackSeqList) {
        for (Long seq : ackSeqList) {
            AirMessage message = mMessageDao.selectBySeq(null, seq);
            if (message != null && message.isSentMessage()) {
                message.setSendResult(AirMessage.SEND_RESULT_HAS_BEEN_READ);
                mMessageDao.updateBySeq(message);
                Intent intent = new Intent("net.daum.air.UPDATE_ACK_TO_CHAT_LISTVIEW");
                intent.putExtra("ACK", seq.longValue());
                mAppContext.sendBroadcast(intent);
            }
        }
    }

    /**
     * 메시지 전송 실패에 대한 시퀀스 넘버를 큐에 보관한다.
     * 차후에 한번에 처리한다.
     *
     * @param messageSeq
     */
    public void addFailMessage(long messageSeq) {
        mFailMessageUpdaterQueue.add(messageSeq);
    }

    /**
     * 메시지 목록을 로컬 저장소 갱신 큐에 넣는다. 각 메시지의 전송 실패 여부도 처리한다.
     *
     * @param messages
     */
    public void addMessagesIntoLocalStorage(List<AirMessage> messages) {
        if (messages != null && messages.size() > 0) {
            for (AirMessage singleMessage : messages) {
                checkFailedToSendMessage(singleMessage);
                TalkActivity.putDelayedStickerMessage(singleMessage);
            }
            mMessageUpdaterQueue.addAll(messages);
        }
    }

    /**
     * addFailMessage 로 쌓인 실패 메시지를 모아서 처리한다.
     */
    private class FailMessageUpdater implements Runnable {
        @Override
        public void run() {
            final ArrayList<Long> updateFailMessageList = new ArrayList<Long>();
            while (true) {
                try {
                    // Failed sequences are collected until the queue has stayed empty for 100 ms,
                    // then processed together.
                    updateFailMessageList.add(mFailMessageUpdaterQueue.take());

                    SystemClock.sleep(100L);

                    if (mFailMessageUpdaterQueue.isEmpty()) {
                        for (long seq : updateFailMessageList) {
                            AirMessage message = mMessageDao.selectBySeq(null, seq);
                            // Only messages this client sent, that is with a client sequence above
                            // zero, are marked as failed. Seq -1 makes checkFailedToSendMessage
                            // record the failure.
                            if (message != null && message.getClientSeq() != null && message.getClientSeq() > 0) {
                                message.setSeq(AirMessage.SERVER_SEQ_FAILED);
                                checkFailedToSendMessage(message); // 실패 메시지 추가
                                final Intent intent = new Intent("net.daum.air.REFRESH_CHAT_LISTVIEW");
                                intent.putExtra("MESSAGE", message);
                                mAppContext.sendBroadcast(intent);
                                mMessageUpdaterQueue.add(message);
                            }
                        }
                        updateFailMessageList.clear();
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /**
     * 갱신 큐의 메시지를 모아서 하나의 트랜잭션으로 로컬 저장소에 기록한다.
     */
    private class MessageUpdater implements Runnable {
        private AirMessage mMessage;
        private ArrayList<AirMessage> mUpdateMessageList;

        public int getUpdateMessageListSize() {
            return mUpdateMessageList.size();
        }

        @Override
        public void run() {
            mUpdateMessageList = new ArrayList<AirMessage>();

            while (true) {
                try {
                    // 블로킹 큐
                    mMessage = mMessageUpdaterQueue.take();
                } catch (InterruptedException e) {
                    SystemClock.sleep(1000L);

                    continue;
                }

                mUpdateMessageList.add(mMessage);

                // Sleeping 50 ms when the queue has just emptied gives further messages a chance
                // to arrive. They then join the same batch instead of each opening its own
                // transaction.
                if (mMessageUpdaterQueue.isEmpty()) {
                    SystemClock.sleep(50);
                }

                // The batch is written only when nothing more is queued, so a steady stream keeps
                // growing mUpdateMessageList until a pause. The list is cleared only after the
                // transaction ends, which is what waitForMessageUpdateEnd relies on.
                if (mMessageUpdaterQueue.isEmpty()) {
                    synchronized (mLastMessageUpdateLock) {
                        SQLiteDatabase db = mMessageDao.beginTransaction();
                        for (AirMessage message : mUpdateMessageList) {
                            // Sent messages are keyed by client sequence because their server seq
                            // may still be a placeholder or -1. All other messages are keyed by
                            // server seq. Each key tries an insert first and falls back to an
                            // update when the row exists.
                            if (message.isSentMessage() && message.getClientSeq() > 0) {
                                if (!mMessageDao.safeInsertByClientSeq(message)) {
                                    mMessageDao.updateByClientSeq(message);
                                }
                            } else {
                                if (!mMessageDao.safeInsertBySeq(message)) {
                                    mMessageDao.updateBySeq(message);
                                }

                                // 1:1 대화의 28 유형 메시지 수신 시, 친구가 아니면 사용자 DB 를 다시 갱신한다
                                if (message.getAttachType() == AirMessage.ATTACH_TYPE_NTC && !message.isGroupMessage()) {
                                    // This profile lookup is a network call made while the
                                    // database transaction and mLastMessageUpdateLock are held, so
                                    // the whole batch waits for it.
                                    ArrayList<AirUser> userList = UserDao.getProfile(mPreferenceManager.getCookie(), message.getGid());
                                    if (userList != null && userList.size() > 0) {
                                        AirUser user = userList.get(0);
                                        if (user.isNotFriend()) {
                                            AirUserManager.getInstance().mCancelUpdateAirUserDB = true;
                                            ContactManager.getInstance().clearContactListCache();
                                            AirProfileImageLoader.getInstance().clearCache();
                                            AirUserManager.getInstance().UpdateAllAirUserDB(false, false, null);
                                        }
                                    }
                                }
                            }

                            mTopicDao.updateWithLatestMessage(message, message.getNeedNewMessageCount(), getCachedTopicInfo(message.getGid()));
                        }
                        mMessageDao.endTransaction(db);

                        mAppContext.sendBroadcast(new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW"));
                    }

                    mUpdateMessageList.clear();
                }
            }
        }
    }

    private MessageUpdater mMessageUpdater;

    /**
     * daum.on 에서 누락된 서버 시퀀스를 알려준 메시지를 처리한다.
     *
     * @param clientSeq 클라이언트 시퀀스 넘버
     * @param missedMessageSeq 서버 시퀀스 넘버
     */
    public void handleDaumOnMissedSeq(Long clientSeq, Long missedMessageSeq) {
        AirMessage message = mMessageDao.selectByClientSeq(null, clientSeq);
        if (message != null) {
            //해당 client_seq 로 메시지의 seq를 받고, 화면을 refresh 한다.
            message.setSeq(missedMessageSeq);
            Intent intent = new Intent("net.daum.air.REFRESH_CHAT_LISTVIEW");
            intent.putExtra("MESSAGE", message);
            mAppContext.sendBroadcast(intent);
            //메시지 업데이트
            checkFailedToSendMessage(message);
            mMessageUpdaterQueue.add(message);
        }
    }

    /**
     * daum.on의 메시지 결과를 처리한다.
     *
     * @param clientSeq 클라이언트 시퀀스 넘버
     * @param resultPair 쌍변수 객체
     */
    public void handleDaumOnSendMsgResponse(Long clientSeq, Pair<List<User>, String> resultPair) {
        // The entry is removed on delivery, so each client sequence receives at most one DaumOn
        // result. A response with no waiting sender is dropped.
        LinkedBlockingQueue<Pair<List<User>, String>> sendMsgResult;
        synchronized (mSendResultMap) {
            sendMsgResult = mSendResultMap.remove(clientSeq);
        }

        if (sendMsgResult != null) {
            sendMsgResult.add(resultPair);
        }
    }

    /**
     * 서버 응답에서 메시지의 클라이언트 시퀀스와 일치하는 서버 시퀀스를 구한다.
     *
     * @param userList
     * @return 서버 시퀀스, 없으면 -1
     */
    private long handleServerSequence(AirMessage message, List<User> userList) {
        long seq = -1;
        if (userList != null && userList.size() > 0) {
            User user = userList.get(0);
            if (user != null) {
                // Only the first user entry is checked, and its client sequence must match this
                // message. Otherwise the result is -1.
                if (user.getCseq() == message.getClientSeq().longValue()) {
                    seq = user.getSeq();
                }
            }
        }
        return seq;
    }

    /**
     * 전송 큐에서 메시지를 꺼내 DaumOn 또는 HTTP 로 전송하는 작업자.
     */
    private class MessageSendWorker implements Runnable {
        private final Intent mIntent = new Intent("net.daum.air.REFRESH_CHAT_LISTVIEW");

        private final String mTag = MessageSendWorker.class.getSimpleName();
        private final int mSenderIndex;

        public MessageSendWorker(final int index) {
            super();
            mSenderIndex = index;
        }

        @Override
        public void run() {
            while (true) {
                AirMessage message = null;
                try {
                    message = mMessageSenderQueue.take(); // THREAD SAFE BQ

                    if (mMessageSendingQueue != null) {
                        mMessageSendingQueue.add(message);
                    }

                    sendMessage(message);
                } catch (Exception e) {
                } finally {
                    // Runs even when the send throws, so a message never stays marked as in
                    // flight. The catch above swallows every exception so that this worker thread
                    // keeps running.
                    if (mMessageSendingQueue != null && message != null) {
                        mMessageSendingQueue.remove(message);
                    }
                }
            }
        }

        /**
         * 메시지를 WAS와 주고 받는다. DaumOn 모듈 또는 HTTP 를 이용한다.<br/>
         * 대화는 전송 상태와 함께 로컬 저장소에 기록되고, 대화 목록이 갱신된다. (Broadcastmessage)
         *
         * @param message
         * @throws Exception
         */
        private void sendMessage(AirMessage message) throws Exception {
            boolean useDaumOnSwift = mPreferenceManager.getUseDaumOnSwift();
            boolean isPending = false;

            Timer showSenginIndicatorTimer = null;
            if (!getEnablePendingMessage()) {
                // The sending indicator appears only if no result has arrived after 300 ms over
                // DaumOn or 2000 ms over HTTP. It is not used while pending is on, because the
                // pending queue handles delays itself.
                showSenginIndicatorTimer = new Timer();
                // 전송이 지연되면 전송중 표시를 보여준다
                showSenginIndicatorTimer.schedule(new ShowSendingIndicatorTimerTask(message), useDaumOnSwift ? 300L : 2000L);
            }

            String dateString = null;
            List<User> userList = null;

            boolean daumOnHandled = false;

            try {
                if (useDaumOnSwift) {
                    Pair<List<User>, String> resultPair = null;
                    LinkedBlockingQueue<Pair<List<User>, String>> sendMsgResult = null;

                    DaumOnCommunicator daumOn = AirApplication.getInstance().getDaumOnCommunicator();
                    if (daumOn != null && daumOn.isDaumOnListening()) {
                        sendMsgResult = new LinkedBlockingQueue<Pair<List<User>, String>>();
                        // The result queue must be in the map before the DaumOn send. Otherwise a
                        // fast response could reach handleDaumOnSendMsgResponse with nothing to
                        // deliver to.
                        synchronized (mSendResultMap) {
                            mSendResultMap.put(message.getClientSeq(), sendMsgResult);
                        }
                        daumOnHandled = MessageDao.sendMsgByDaumOn(this, message);
                    }

                    if (daumOnHandled) {
                        // daumOn 으로 전송 처리가 되었을 경우 전송중 문구를 출력한다.
                        message.setSeq(AirMessage.SERVER_SEQ_HANDLE_DAUM_ON);
                        Intent sendingIntent = new Intent("net.daum.air.REFRESH_CHAT_LISTVIEW");
                        sendingIntent.putExtra("MESSAGE", message);
                        mAppContext.sendBroadcast(sendingIntent);
                        mMessageUpdaterQueue.add(message);

                        // handleDaumOnSendMsgResponse 까지 blocking 한다.
                        try {
                            // Waits up to 3 seconds for the DaumOn result. A timeout or an
                            // interrupt leaves resultPair null, and the message is sent again over
                            // HTTP.
                            resultPair = sendMsgResult.poll(3000, TimeUnit.MILLISECONDS);
                        } catch (InterruptedException e) {

                        }

                        // 해당 clientSeq 에 응답이 없으면 다시 HTTP 호출
                        if (resultPair == null) {
                            daumOnHandled = false;
                        } else {
                            userList = resultPair.first;
                            dateString = resultPair.second;
                        }
                    }
                }

                if (!daumOnHandled) {
                    // The waiting entry is dropped before falling back to HTTP. A DaumOn response
                    // that arrives late then finds no queue in handleDaumOnSendMsgResponse and is
                    // discarded, so the HTTP result is the one that counts.
                    synchronized (mSendResultMap) {
                        mSendResultMap.remove(message.getClientSeq());
                    }

                    Pair<List<User>, String> resultPair = MessageDao.sendMsg(mPreferenceManager.getCookie(),
                            message.getGid() + ":" + message.getClientSeq(), message.getContentRawData(),
                            message.getAttachMetadata(), message.getAttachTypeByString(), message.getFilename(),
                            message.getExtraField(), message.getForwardingMessage(), message.getClobSeq());
                    if (resultPair != null) {
                        userList = resultPair.first;
                        dateString = resultPair.second;
                    }
                }
            } catch (AirHttpException e) {
                String errCode = e.getErrorCode();

                if (errCode.equals("901") || errCode.equals("911")
                        || errCode.equals("987")) {
                    Intent intent = new Intent("net.daum.air.PROCESS_QUITTED_GROUP_TALK");
                    intent.putExtra("GID", message.getGid());
                    mAppContext.sendBroadcast(intent);
                } else {
                    // Send errors are treated as pending only while the pending feature is on and
                    // the server did not handle the error. In that case the message stays at the
                    // head of the pending queue and no result is written.
                    isPending = getEnablePendingMessage() ? !e.isServerHandledWasErrorCode() : false;
                }
            }

            if (showSenginIndicatorTimer != null) {
                message.setShowSendingIndicator(false);
                showSenginIndicatorTimer.cancel();
            }

            // 펜딩 대상이면 펜딩 큐에 남겨 두고 결과 처리를 하지 않는다
            if (!isPending) {
                // If no server sequence matches, for example when the send threw or the group-quit
                // error codes came back, seq becomes -1. checkFailedToSendMessage then records the
                // message as failed.
                message.setSeq(handleServerSequence(message, userList));

                if (!ValidationUtils.isEmpty(dateString)) {
                    message.setSendAt(dateString);
                }
                mIntent.putExtra("MESSAGE", message);
                mIntent.putExtra("SENT_BELL", true);
                mAppContext.sendBroadcast(mIntent);

                checkFailedToSendMessage(message);

                mMessageUpdaterQueue.add(message);

                if (getEnablePendingMessage()) {
                    removeMessageInPendingQueue(message, true);
                }
            }
        }

        /**
         * 전송중 아이콘 표시 타이머 처리 클래스
         *
         */
        private class ShowSendingIndicatorTimerTask extends TimerTask {
            private AirMessage mMessage = null;

            public ShowSendingIndicatorTimerTask(AirMessage message) {
                mMessage = message;
            }

            @Override
            public void run() {
                // Only a message still carrying the resend placeholder -12345 gets the indicator.
                // Messages already given another value by the send are left alone.
                if ((mMessage != null) && (mMessage.getSeq() == AirMessage.SERVER_SEQ_UNKNOWN)) {
                    mMessage.setShowSendingIndicator(true);
                    Intent intent = new Intent("net.daum.air.REFRESH_CHAT_LISTVIEW");
                    intent.putExtra("MESSAGE", mMessage);
                    mAppContext.sendBroadcast(intent);
                }
            }
        }

    }

    /**
     * 전송 실패한 메시지를 실패 목록과 알림에 추가하고, 그 외에는 실패 기록을 제거한다.
     *
     * @param message
     */
    public void checkFailedToSendMessage(AirMessage message) {

        // Seq -1 means the send failed. Any other seq removes a stored failure for the same client
        // sequence and lowers the failed notification count.
        if (message.getSeq() == AirMessage.SERVER_SEQ_FAILED) {
            mFailedMessageDao.insert(message);
            if (!AirApplication.getInstance().isActiveGroupId(message.getGid())) {
                AirNotificationManager.getInstance().setFailedNotification(message);
            }
        } else {
            mFailedMessageDao.deleteFromClientSeq(message.getGid(), message.getClientSeq());
            AirNotificationManager.getInstance().decreaseFailedNotificationCount(message);
        }
    }

    /**
     * 첨부 유형에 따라 미디어 업로드 또는 메시지 전송을 처리한다.<br/>
     *
     * @param isPendingQueueMessage 참이면 펜딩 큐를 거치지 않고 전송한다
     * @return 미디어 업로드를 시작한 경우 참
     */
    private boolean sendMessageByAttachType(AirMessage message, boolean isPendingQueueMessage) {
        if ((message.getAttachType() == AirMessage.ATTACH_TYPE_IMAGE)
                || (message.getAttachType() == AirMessage.ATTACH_TYPE_AUDIO)
                ||
                (message.getAttachType() == AirMessage.ATTACH_TYPE_VIDEO)
                || (message.getAttachType() == AirMessage.ATTACH_TYPE_VCARD)
                ||
                (message.getAttachType() == AirMessage.ATTACH_TYPE_PC)) {
            if (ValidationUtils.isEmpty(message.getAttachMetadata())) {
                // Media without metadata has not been uploaded yet, so it is uploaded first. Media
                // that already has metadata is sent as an ordinary message.
                return uploadMedia(message, isPendingQueueMessage);
            } else {
                sendMessage(message, isPendingQueueMessage);
            }
        } else {
            if (AirSecretMessage.isSecretMedia(message)) {
                return uploadSecretMedia(message, isPendingQueueMessage);
            } else {
                sendMessage(message, isPendingQueueMessage);
            }
        }
        // True is returned only when an upload was started. PendingMessageProcessor uses this
        // value to decide whether to wait.
        return false;
    }

    // just-in-time thread
    private PendingMessageProcessor mPendingMessageProcessor;
    private LinkedBlockingQueue<AirMessage> mMessageSendingQueue;

    // pending data store
    private LinkedBlockingQueue<AirMessage> mPendingMessageQueue;
    private final ReentrantLock mMessageSendLock = new ReentrantLock(true);
    private final Condition mEmptyCondition = mMessageSendLock.newCondition();
    private final Condition mPendingCondition = mMessageSendLock.newCondition();

    /**
     * 펜딩 큐에 지정된 메시지를 추가한다.
     *
     * @param message
     */
    public void sendMessageByPendingQueue(AirMessage message) {
        // The network check makes the processor show the pending toast once when it next runs
        // without a network. The message is also stored locally before it waits.
        mNeedNetworkStateCheck = true;
        mMessageUpdaterQueue.add(message);
        mPendingMessageQueue.add(message);
        signalUnpending();
    }

    /**
     * 펜딩 큐로부터 지정된 메시지를 임의 제거한다.
     *
     * @param message
     */
    public void removeMessageInPendingQueue(AirMessage message) {
        removeMessageInPendingQueue(message, false);
    }

    /**
     * 펜딩 큐로부터 지정된 메시지를 임의 제거한다.
     *
     * @param message
     * @param isSignalUnpending 참이면 펜딩 처리 쓰레드를 깨운다
     */
    public void removeMessageInPendingQueue(AirMessage message, boolean isSignalUnpending) {
        if (mPendingMessageQueue != null) {
            mPendingMessageQueue.remove(message);

            if (isSignalUnpending) {
                signalUnpending();
            }
        }
    }

    /**
     * 해당 채팅방의 메시지를 펜딩 큐로부터 제거한다.
     *
     * @param gid
     */
    public void removeMessagesInPendingQueueByGid(String gid) {
        removeMessagesInPendingQueueByGid(gid, false);
    }

    /**
     * 해당 채팅방의 메시지를 펜딩 큐로부터 제거한다.
     *
     * @param gid
     * @param isSignalUnpending 참이면 펜딩 처리 쓰레드를 깨운다
     */
    public void removeMessagesInPendingQueueByGid(String gid, boolean isSignalUnpending) {
        if (mPendingMessageQueue != null) {
            ArrayList<AirMessage> messages = new ArrayList<AirMessage>();
            for (AirMessage message : mPendingMessageQueue) {
                if (ValidationUtils.isSame(message.getGid(), gid)) {
                    messages.add(message);
                }
            }

            mPendingMessageQueue.removeAll(messages);

            if (isSignalUnpending) {
                signalUnpending();
            }
        }
    }

    /**
     * 펜딩 큐의 아이템들을 모두 제거한다.
     */
    public void clearMessagesInPendingQueue() {
        if (mPendingMessageQueue != null) {
            mPendingMessageQueue.clear();
            signalUnpending();
        }
    }

    /**
     * mEmptyCondition is signalled only when there is work to do. mPendingCondition is always
     * signalled, so a processor waiting on a blocked head retries it.
     */
    private void signalUnpending() {
        try {
            final ReentrantLock lock = mMessageSendLock;
            lock.lockInterruptibly();
            try {
                if (mPendingMessageQueue.size() > 0) {
                    mEmptyCondition.signal();
                }

                mPendingCondition.signal();
            } finally {
                lock.unlock();
            }
        } catch (Exception e) {
        }
    }

    /**
     * 대기중인 상태의 메시지를 전송한다.
     */
    public void processPendingMessage() {
        if (mPendingMessageQueue != null) {
            try {
                final ReentrantLock lock = mMessageSendLock;
                lock.lockInterruptibly();
                try {
                    // Wakes only a processor that is waiting on a blocked head. It does not wake
                    // one waiting on an empty queue.
                    mPendingCondition.signal();
                } finally {
                    lock.unlock();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * 메시지 갱신 큐와 갱신 중인 메시지 목록이 모두 빌 때까지 기다린다.
     */
    public void waitForMessageUpdateEnd() {
        // The two loops must run in this order. First the queue drains, then the batch already
        // taken from it is written. This busy-waits in 100 ms steps on the calling thread.
        while (!mMessageUpdaterQueue.isEmpty()) {
            SystemClock.sleep(100L);
        }
        while (mMessageUpdater.getUpdateMessageListSize() > 0) {
            SystemClock.sleep(100L);
        }
    }

    private class PendingMessageProcessor implements Runnable {
        private static final int TIMER_DELAY_THRESHOLD = 5000; // 5초
        private static final int FAILED_TIME_THRESHOLD = 5; // 5초
        private final Intent mIntent = new Intent("net.daum.air.REFRESH_CHAT_LISTVIEW");

        private long mFailedTime = 0L;
        private Timer mTimer;
        private CheckPendingMessageTimerTask mTimerTask;

        /**
         * 펜딩 시간이 지나면 실패 기준 시각을 기록하고 펜딩 처리 쓰레드를 깨운다.
         *
         */
        private class CheckPendingMessageTimerTask extends TimerTask {
            private AirMessage mMessage;

            public CheckPendingMessageTimerTask(AirMessage message) {
                super();
                mMessage = message;
            }

            public AirMessage getMessage() {
                return mMessage;
            }

            @Override
            public void run() {
                // Marks the failure cutoff from the time the timer fires. The processor then fails
                // every pending message older than that cutoff.
                mFailedTime = DateTimeUtils.getMessagePendingDuringTime();
                signalUnpending();
            }
        };

        private boolean mRunning = true;

        public PendingMessageProcessor() {
        }

        public void stop() {
            mRunning = false;
            // The queue is cleared and both conditions are signalled, so the processor loop leaves
            // its wait and exits.
            if (mPendingMessageQueue != null) {
                mPendingMessageQueue.clear();
            }

            try {
                final ReentrantLock lock = mMessageSendLock;
                lock.lockInterruptibly();
                try {
                    mEmptyCondition.signal();
                    mPendingCondition.signal();
                } finally {
                    lock.unlock();
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void run() {
            synchronized (mPendingMessageProcessLock) {
                mPendingMessageQueue = new LinkedBlockingQueue<AirMessage>();

                ArrayList<AirMessage> messages = null;

                try {
                    messages = AirMessageDao.getInstance().selectAndUpdatePendingMessage();
                } catch (Exception e) {
                    // The processor gives up without creating a queue, and getEnablePendingMessage
                    // starts a new one later.
                    mPendingMessageProcessor = null;
                    return;
                }

                if (messages != null && messages.size() > 0) {
                    mPendingMessageQueue.addAll(messages);

                    AirMessage message = messages.get(0);
                    // sendAt is in seconds and the delay is in milliseconds, so the timer fires
                    // one hour after the oldest loaded message was sent. For example, a message
                    // sent ten minutes ago gives 3600000 - 600000 = 3000000 ms. A message older
                    // than an hour gives a delay of zero or less, no timer is started, and it is
                    // only failed once a later timer sets mFailedTime.
                    long timerDelay = Long.valueOf(message.getSendAt()) * 1000 + 3600000L - System.currentTimeMillis();

                    if (timerDelay > 0) {
                        startTimer(message, timerDelay);
                    }
                }

                while (mRunning) {
                    try {
                        final ReentrantLock lock = mMessageSendLock;
                        lock.lockInterruptibly();
                        try {
                            // While the pending queue is empty there is nothing to time out, so
                            // the timer and the failure cutoff are reset before waiting. stop()
                            // clears mRunning and signals, which lets this loop exit.
                            while (mRunning && mPendingMessageQueue.size() == 0) {
                                cancelTimer();
                                mFailedTime = 0L;
                                mEmptyCondition.await();
                            }

                            AirMessage message = mPendingMessageQueue.peek();
                            if (mFailedTime > 0L) {
                                // Once a timer has set mFailedTime, every head whose sendAt is
                                // earlier than mFailedTime plus FAILED_TIME_THRESHOLD is failed in
                                // turn. The comparison is in the same unit as sendAt. Each failed
                                // message is given seq -1, stored, broadcast and recorded as
                                // failed, and the loop continues without sending it. The first
                                // newer head clears mFailedTime and ends the sweep.
                                if (Long.valueOf(message.getSendAt()) < mFailedTime + FAILED_TIME_THRESHOLD) {
                                    mPendingMessageQueue.remove(message);
                                    message.setSeq(AirMessage.SERVER_SEQ_FAILED);
                                    mMessageUpdaterQueue.add(message);
                                    mIntent.putExtra("MESSAGE", message);
                                    mAppContext.sendBroadcast(mIntent);
                                    checkFailedToSendMessage(message); // 실패 메시지 추가
                                    continue;
                                } else {
                                    mFailedTime = 0L;
                                    // The timer is re-armed only when it was set for a different
                                    // message than the new head.
                                    if (mTimerTask != null && !message.equals(mTimerTask.getMessage())) {
                                        // The next timer waits for the gap between the new head
                                        // and the message the last timer was armed for, converted
                                        // from seconds to milliseconds. The wait is at least
                                        // TIMER_DELAY_THRESHOLD. For example, heads sent 2 seconds
                                        // apart give 2000 ms, which is raised to 5000 ms, so
                                        // closely spaced messages do not each trigger their own
                                        // firing.
                                        long timerDelay = (Long.valueOf(message.getSendAt()) - Long.valueOf(mTimerTask.getMessage().getSendAt())) * 1000;
                                        timerDelay = timerDelay < TIMER_DELAY_THRESHOLD ? TIMER_DELAY_THRESHOLD : timerDelay;
                                        startTimer(message, timerDelay);
                                    }
                                }
                            }

                            if (mNeedNetworkStateCheck && AirApplication.getInstance().getActiveConnectedNetworkInfo() == null) {
                                // 네트워크를 쓸 수 없으면 펜딩 안내 토스트를 메인 쓰레드에서 보여준다.
                                AirApplication.getInstance().getMainHandler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        AirToastManager.showTopToastMessage(R.string.alert_by_message_pending, Toast.LENGTH_SHORT);
                                    }
                                });
                            }

                            mNeedNetworkStateCheck = false;

                            // A false result means nothing was uploaded here: either an ordinary
                            // message was handed to the send workers, or the media upload was
                            // refused because there is no network. The head then stays in the
                            // pending queue and the processor sleeps on mPendingCondition. For an
                            // ordinary message, the worker removes the head and signals only after
                            // a result, so pending messages go out one at a time in queue order. A
                            // true result means the upload itself already removed the message from
                            // the pending queue, so the loop moves straight on to the next head.
                            if (!sendMessageByAttachType(message, true)) {
                                // A one-hour timer is armed only if there is none, or if the
                                // current one belongs to a different message. This keeps a retry
                                // of the same head from pushing its deadline back.
                                if (mTimer == null || (mTimerTask != null && !message.equals(mTimerTask.getMessage()))) {
                                    startTimer(message, 3600000L);
                                }
                                // The processor wakes from here through signalUnpending or
                                // processPendingMessage, and then retries the same head.
                                mPendingCondition.await();
                            }
                        } finally {
                            lock.unlock();
                        }
                    } catch (Exception e) {
                    }
                }

                // When the processor stops, the queue is set to null, and removal calls then do
                // nothing.
                cancelTimer();
                mPendingMessageQueue = null;
            }
        }

        /**
         * Only one timer exists at a time, and starting a new one cancels the previous one.
         */
        private void startTimer(AirMessage message, long timerDelay) {
            if (mTimer != null) {
                mTimer.cancel();
            }

            mTimer = new Timer();
            mTimerTask = new CheckPendingMessageTimerTask(message);
            mTimer.schedule(mTimerTask, timerDelay);
        }

        private void cancelTimer() {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
                mTimerTask = null;
            }
        }
    }

    /**
     * 서버로부터 receive 되어 수신 처리된 MultiSyncData 를 큐에 적재시킨다.
     *
     * @param multiSyncData
     */
    public void processMultiSyncDataFromDaumOn(String multiSyncData) {
        try {
            // Anything before the first opening brace is dropped before parsing. Malformed JSON is
            // ignored, and that sync item is lost.
            JSONObject jsonObj = new JSONObject(multiSyncData.substring(multiSyncData.indexOf("{")));

            AirMultiSync multiSync = AirMultiSync.createByJsonObj(jsonObj);

            if (multiSync != null) {
                mMultiSyncQueue.add(multiSync);
            }

        } catch (JSONException e) {

        }
    }

    /**
     * Multi Sync 데이터를 처리하여 항목별 갱신 요청 유형을 반환한다.
     *
     * @param multiSyncList Multi Sync 목록
     * @return 처리된 Multi Sync 들이 요청한 갱신 유형의 집합
     */
    public EnumSet<RefreshType> processMultiSyncList(List<AirMultiSync> multiSyncList) {
        final EnumSet<RefreshType> result = EnumSet.noneOf(RefreshType.class);

        // An empty or null list returns an empty set without opening a transaction.
        if (multiSyncList == null || multiSyncList.size() == 0) {
            return result;
        }

        // The stored sync sequence only moves forward. A batch whose items all have lower or equal
        // sequences leaves it unchanged.
        long lastSyncSeq = mPreferenceManager.getLastMultiSyncSeq();
        long maxSyncSeq = lastSyncSeq;

        final SQLiteDatabase db = mMessageDao.beginTransaction();
        for (AirMultiSync sync : multiSyncList) {
            result.addAll(sync.execute(mAppContext));

            if (maxSyncSeq < sync.getSeq()) {
                maxSyncSeq = sync.getSeq();
            }
        }
        mMessageDao.endTransaction(db);

        if (maxSyncSeq > lastSyncSeq) {
            mPreferenceManager.setLastMultiSyncSeq(maxSyncSeq);
        }

        return result;
    }

    /**
     * Multi Sync 항목을 1초간 모아서 한꺼번에 처리하고, 필요한 목록 갱신을 방송한다.
     *
     */
    private class MultiSyncProcessor implements Runnable {
        private AirMultiSync mMultiSync;
        private ArrayList<AirMultiSync> mMultiSyncList;

        @Override
        public void run() {
            while (true) {
                try {
                    mMultiSync = mMultiSyncQueue.take();

                    // Waiting a second after the first item lets more items collect, so they are
                    // handled in one transaction. The first item is put back at index 0 so that
                    // the batch keeps arrival order.
                    Thread.sleep(1000);

                    mMultiSyncList = new ArrayList<AirMultiSync>();
                    mMultiSyncQueue.drainTo(mMultiSyncList);
                    mMultiSyncList.add(0, mMultiSync);

                    final EnumSet<RefreshType> refreshTypes = processMultiSyncList(mMultiSyncList);
                    if (refreshTypes.contains(RefreshType.Topic)) {
                        Intent intent = new Intent();
                        intent.setAction("net.daum.air.RELOAD_TOPIC_LISTVIEW");
                        mAppContext.sendBroadcast(intent);
                    }

                    if (refreshTypes.contains(RefreshType.Talk)) {
                        Intent intent = new Intent();
                        intent.setAction("net.daum.air.RELOAD_TALK_LISTVIEW");
                        mAppContext.sendBroadcast(intent);
                    }
                } catch (InterruptedException e) {
                }
            }
        }
    }

    /** 이미지 전송 BroadcastReceiver. 전송완료 시 값 제거 */
    private final class MediaTransferHasBeenFinishedBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only this action ends a transfer, and the key it carries goes to completed().
            if (intent.getAction().equals("net.daum.air.MEDIA_TRANSFER_HAS_BEEN_FINISHED")) {
                String key = intent.getStringExtra("MEDIA_TRANSFER_KEY");
                completed(key);
            }
        }
    }

    private class UpMediaSender implements Runnable {
        @Override
        public void run() {
            while (true) {
                try {
                    final ReentrantLock lock = mMediaSendLock;
                    lock.lockInterruptibly();
                    try {
                        // One upload is started per pass, in key order. After a start, the sender
                        // either sleeps 500 ms while holding the lock, or waits for a completion
                        // once mMaxSendingCount (2) uploads are running.
                        while (mUpMediaKeyList.size() == 0) {
                            mMediaPendingCondition.await();
                        }

                        String upMediaKey = mUpMediaKeyList.poll();
                        AirMessage upMessage = mUpMediaMessageMap.get(upMediaKey);

                        // A key that was cancelled before starting has been removed from
                        // mUpAndDownMap, so it is skipped here.
                        if (mUpAndDownMap.containsKey(upMediaKey)) {
                            WasMediaTask task = mUpAndDownMap.get(upMediaKey);
                            if (task != null && task.getStatus() != AsyncTask.Status.RUNNING) {
                                task.execute(new AirMessage(upMessage));
                                mUpMediaKeyList.remove(upMediaKey);
                                mSendingCount++;
                                if (mSendingCount >= mMaxSendingCount) {
                                    mMediaSendingCondition.await();
                                } else {
                                    SystemClock.sleep(500);
                                }
                            }
                        }
                    } finally {
                        lock.unlock();
                    }
                } catch (Exception e) {
                }
            }
        }
    }
}
