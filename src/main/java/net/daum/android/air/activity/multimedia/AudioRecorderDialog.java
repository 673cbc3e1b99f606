/*
 * Records a voice clip into a file through WaveAudioRecorder and sends it to a talk group from a
 * dialog-style activity. One button drives the RecorderState steps: in Stopped a tap starts
 * recording, and in Recording a tap stops it, after which sending begins at once. When the talk
 * screen launched the dialog, the clip goes back to the caller as a built message in the result
 * intent. Otherwise SendAudioTask stores the message locally, uploads the file, sends the message
 * and updates the topic list in the background. A chronometer with a 180-step progress bar ends
 * recording at three minutes, and pausing the activity stops everything and finishes the dialog.
 */
package net.daum.android.air.activity.multimedia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Pair;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.User;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.WasManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class AudioRecorderDialog extends BaseDialog {
    private final static String TAG = AudioRecorderDialog.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";

    private WaveAudioRecorder mWaveAudioRecorder;

    private Chronometer mProgressTimeField;
    private ProgressBar mProgressBar;
    private TextView mCancelButton;
    private View mStartOrStopButton;
    private TextView mStartOrStopTextField;
    private View mStartOrStopIconField;
    private ProgressDialog mProgressDialog;

    /**
     * Moves forward through Stopped, Recording, Recorded and Sending, and decides what the main
     * button does on each tap.
     */
    private RecorderState mState;
    private String mOwnerPkKey;
    /**
     * The launcher sets either mGid or mGpkKey; when mGid is empty, SendAudioTask looks it up from
     * mGpkKey before uploading.
     */
    private String mGid;
    private String mGpkKey;
    /**
     * Set by startRecording and read later by sendAudio and SendAudioTask, so both depend on a
     * recording having been started first.
     */
    private String mFilePathToRecord;

    /**
     * Because the talk-screen flag is left unset, a finished clip is sent by SendAudioTask, and on
     * success the talk screen for the group is opened.
     */
    public static void invokeDialogByGid(Context context, String gid) {
        Intent intent = new Intent(context.getApplicationContext(), AudioRecorderDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GID", gid);
        context.startActivity(intent);
    }

    /**
     * Only the group key is passed here, so the group id is fetched from the server in the
     * background before the message is built.
     */
    public static void invokeDialogByGpkKey(Context context, String gpkKey) {
        Intent intent = new Intent(context.getApplicationContext(), AudioRecorderDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GPKKEY", gpkKey);
        context.startActivity(intent);
    }

    /**
     * Starts for a result under requestCode, but the talk-screen flag is not set, so sending still
     * runs through SendAudioTask.
     */
    public static void invokeDialogForResult(Activity activity, String gid, int requestCode, boolean isSentByMyself) {
        Intent intent = new Intent(activity.getApplicationContext(), AudioRecorderDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GID", gid);
        intent.putExtra("IS_SENT_BY_MYSELF", isSentByMyself);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * The INVOKED_FROM_CHAT_HISTORY_ACTIVITY flag makes sendAudio return the built message to this
     * activity as RESULT_OK instead of uploading it here.
     */
    public static void invokeDialogFromTalkActivity(final Activity activity, final String gid, int requestOrigin) {
        Intent intent = new Intent(activity.getApplicationContext(), AudioRecorderDialog.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("GID", gid);
        intent.putExtra("INVOKED_FROM_CHAT_HISTORY_ACTIVITY", true);

        activity.startActivityForResult(intent, requestOrigin);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audio_player_and_recorder);

        // initialize must run first because it looks up the views and sets mState to Stopped, and
        // the next two calls use both.
        initialize();
        wireUpControls();
        changeButtonLook();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (mProgressTimeField != null) {
            // Stopping the chronometer keeps a later tick from calling stopRecording after the
            // activity has left the foreground.
            mProgressTimeField.stop();
        }

        if (mWaveAudioRecorder != null) {
            mWaveAudioRecorder.cancel();
        }

        if (mProgressDialog != null) {
            try {
                mProgressDialog.dismiss();
            } catch (Exception e) {
            }

            // During sending, mProgressBar points at the progress dialog's bar, so both references
            // are dropped together.
            mProgressDialog = null;
            mProgressBar = null;
        }

        // The click runs the cancel listener, which calls finish, so the dialog never outlives a
        // pause and an unsent clip is left behind.
        mCancelButton.performClick();
    }

    private void initialize() {
        // 필드 초기화
        mOwnerPkKey = AirPreferenceManager.getInstance().getPkKey();
        mGid = getIntent().getStringExtra("GID");
        mGpkKey = getIntent().getStringExtra("GPKKEY");

        mState = RecorderState.Stopped;

        // 컨트롤 연결(Wiring)
        mProgressTimeField = (Chronometer) findViewById(R.id.progressTimeField);
        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);
        mCancelButton = (TextView) findViewById(R.id.cancelButton);
        mStartOrStopButton = findViewById(R.id.okButton);
        mStartOrStopTextField = (TextView) mStartOrStopButton.findViewById(R.id.startOrStopTextField);
        mStartOrStopIconField = mStartOrStopButton.findViewById(R.id.startOrStopIconField);
    }

    private void wireUpControls() {
        mProgressTimeField.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {

            public void onChronometerTick(Chronometer chronometer) {
                // The chronometer ticks about once a second, so one step per tick fills the
                // 180-step bar in three minutes.
                mProgressBar.incrementProgressBy(1);

                // max is 180
                if (mProgressTimeField.getText().toString().equals("03:00")) {
                    stopRecording();
                }
            }
        });

        mCancelButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        mStartOrStopButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                // No branch matches Sending, so taps are ignored while a send is in progress.
                if (mState == RecorderState.Stopped) {
                    startRecording();
                } else if (mState == RecorderState.Recording) {
                    stopRecording();
                } else if (mState == RecorderState.Recorded) {
                    sendAudio();
                }
            }
        });
    }

    private void startRecording() {
        if (ValidationUtils.canUseSdcard() == false) {
            showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
            return;

        } else {
            // SD 카드 사용 가능
            mFilePathToRecord = prepareMediaFile();

            if (ValidationUtils.isEmpty(mFilePathToRecord)) {
                showMessage(R.string.error_title_file_could_not_create, R.string.error_message_file_could_not_create);
                return;

            } else {
                // 1. 음악 재생을 중지
                AirApplication.getInstance().pausePlayedMusic();

                // 2. 녹음을 시작
                mState = RecorderState.Recording;
                changeButtonLook();

                try {
                    // 녹음기 생성
                    mWaveAudioRecorder = new WaveAudioRecorder(mFilePathToRecord);
                } catch (Exception e) {
                    showMessage(R.string.error_title_audio, R.string.error_message_audio_could_not_record);
                    finish();
                    return;
                }

                mProgressBar.setProgress(0);
                // The chronometer base marks the start of recording, and stopRecording uses it to
                // measure the clip's length.
                mProgressTimeField.setBase(SystemClock.elapsedRealtime());
                mProgressBar.setMax(180);

                try {
                    mWaveAudioRecorder.start();
                    mProgressTimeField.start();

                    // Keeps the screen awake while recording, and stopRecording clears the flag.
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

                } catch (Exception e) {
                    showMessage(R.string.error_title_audio, R.string.error_message_audio_could_not_record);
                    finish();
                    return;
                }
            }
        }
    }

    private void stopRecording() {
        mState = RecorderState.Recorded;

        // Clips shorter than 1500 ms are padded by sleeping on the UI thread; for example,
        // stopping after 400 ms sleeps 1100 ms, then the loop checks the elapsed time again.
        long currentElapsedTime = SystemClock.elapsedRealtime() - mProgressTimeField.getBase();
        long minimumElapsedTime = 1500l;
        while (currentElapsedTime < minimumElapsedTime) {
            SystemClock.sleep(minimumElapsedTime - currentElapsedTime);
            currentElapsedTime = SystemClock.elapsedRealtime() - mProgressTimeField.getBase();
        }

        // 1. 녹음 중지
        mWaveAudioRecorder.stop();

        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // 2. 전송 단계
        mProgressBar.setProgress(0);
        mProgressTimeField.stop();
        mProgressTimeField.setText("00:00");

        // Sending follows stopping at once, so the Recorded branch of the button only runs if
        // sendAudio returns before reaching Sending, as when the SD card is missing.
        sendAudio();
    }

    private void sendAudio() {
        // If the card is missing, the state stays Recorded, so a later tap on the button tries the
        // send again.
        if (ValidationUtils.canUseSdcard() == false) {
            showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
            return;

        } else {
            // From here on the button does nothing, and the state stays Sending even if the checks
            // below show a message.
            mState = RecorderState.Sending;

            File source = new File(mFilePathToRecord);

            // 첨부할 파일이 없으면,
            if (source == null || source.isFile() == false) {
                showMessage(R.string.error_title_file_could_not_create, R.string.error_message_file_does_not_exist);

            } else {
                // 파일 사이즈 검사
                if (source.length() >= 200 * 1024 * 1024) { // 200MB
                    showMessage(R.string.error_title_file_could_not_create, R.string.error_message_file_size_exceeded);

                } else {
                    boolean invokedFromTalkActivity = getIntent().getBooleanExtra("INVOKED_FROM_CHAT_HISTORY_ACTIVITY",
                            false);

                    if (invokedFromTalkActivity) {
                        Uri localPath = Uri.fromFile(source);

                        // Built with the same attach type 3 and client sequence source that
                        // SendAudioTask uses, so the caller gets a message of the same shape.
                        AirMessage message = AirMessage.buildMediaMessageForSend(mOwnerPkKey, mGid, localPath.toString(), 3,
                                AirPreferenceManager.getInstance().getClientSequence());

                        // Reusing the launch intent returns the caller's own extras together with
                        // MESSAGE.
                        Intent intent = getIntent();
                        intent.putExtra("MESSAGE", message);
                        setResult(RESULT_OK, intent);

                        finish();

                    } else {
                        // invokedFromTalkActivity is false in this branch, so on success the task
                        // opens TalkActivity rather than broadcasting.
                        new SendAudioTask(this, invokedFromTalkActivity).execute();
                    }
                }
            }
        }
    }

    private String prepareMediaFile() {
        String destPath = FileUtils.generateAudioFilePath();

        /* 디렉토리를 생성한다 */
        File file = new File(destPath).getParentFile();
        boolean isDirectoryCreated;

        // An existing directory counts as success; otherwise mkdirs must return true, or the
        // caller gets null.
        if (file.exists()) {
            isDirectoryCreated = true;
        } else {
            isDirectoryCreated = file.mkdirs();
        }

        if (isDirectoryCreated == false) {
            destPath = null;
        }

        return destPath;
    }

    private void changeButtonLook() {
        // Only Stopped shows the record icon and label; once recording starts the button reads as
        // send, because a tap then stops and sends.
        if (mState == RecorderState.Stopped) {
            // 녹음중이 아니면,
            mStartOrStopIconField.setBackgroundResource(R.drawable.ico_rec);
            mStartOrStopIconField.setVisibility(View.VISIBLE);
            mStartOrStopTextField.setText(R.string.button_record);
        } else {
            // 녹음중이거나 그 이후이면,
            mStartOrStopIconField.setVisibility(View.GONE);
            mStartOrStopTextField.setText(R.string.button_send);
        }
    }

    private enum RecorderState {
        /**
         * The shown code moves only forward through these states and never returns to Stopped.
         */
        Stopped, Recording, Recorded, Sending;
    }

    /**
     * Returns SUCCESS (0), NETWORK (1) or SERVER (11); onPostExecute finishes the dialog only on
     * SUCCESS and shows an error only for NETWORK.
     */
    private final class SendAudioTask extends AsyncTask<Void, Void, Long> {
        public final static long SUCCESS = 0;
        public final static long NETWORK = 1;
        public final static long SERVER = 11;

        private Context mContext;
        private boolean mInvokedFromTalkActivity;
        private AirMessage mMessage;
        private AirMessageDao mMessageDao;
        private AirTopicDao mTopicDao;
        private AirPreferenceManager mPreferenceManager;

        /**
         * Must be built on the UI thread, because it creates and shows the progress dialog and
         * points mProgressBar at that dialog's bar, which the upload updates.
         */
        public SendAudioTask(Context context, boolean invokedFromTalkActivity) {
            mContext = context;
            mInvokedFromTalkActivity = invokedFromTalkActivity;
            mMessageDao = AirMessageDao.getInstance();
            mTopicDao = AirTopicDao.getInstance();
            mPreferenceManager = AirPreferenceManager.getInstance();

            // ProgressDialog
            mProgressDialog = new ProgressDialog(context);
            mProgressDialog.setCancelable(false);
            mProgressDialog.show();
            // The custom layout is set after show, so it replaces the layout ProgressDialog
            // installs when it is first shown.
            mProgressDialog.setContentView(R.layout.audio_recorder_progress_dialog);
            mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.progressBar);

            TextView labelField = (TextView) mProgressDialog.findViewById(R.id.labelField);
            labelField.setText(R.string.message_sending);
        }

        @Override
        protected Long doInBackground(Void... params) {
            // If this lookup fails, the task returns before any message is stored locally.
            if (ValidationUtils.isEmpty(mGid)) {
                try {
                    mGid = MessageDao.getGroupId(mPreferenceManager.getCookie(), mGpkKey);
                } catch (AirHttpException e) {
                    if (e.isServerHandledWasErrorCode()) {
                        return SERVER;
                    } else {
                        return NETWORK;
                    }
                }
            }

            // 업로드한다.
            // 1. 업로드
            mMessage = AirMessage.buildMediaMessageForSend(mOwnerPkKey, mGid, FileUtils.convertFilePathToUri(mFilePathToRecord).toString(),
                    3, mPreferenceManager.getClientSequence());
            // The message is stored before the upload, so every later updateByClientSeq call finds
            // the same row by its client sequence.
            mMessageDao.safeInsertByClientSeq(mMessage);

            long result = SUCCESS;
            String uploadKey = null;
            try {
                // The upload name is the text after the last slash of the local path, so
                // "a/b/c.wav" uploads as "c.wav", and any exception counts as a network failure.
                uploadKey = MediaDao.uploadToMypeopleFarm(mPreferenceManager.getCookie(), mMessage.getAttachLocalPath().substring(
                        mMessage.getAttachLocalPath().lastIndexOf("/") + 1), "N", "application/octet-stream", mMessage.getAttachLocalPath(),
                        mProgressBar, null);
            } catch (Exception e) {
                result = NETWORK;
            }

            Pair<List<User>, String> pair = null;
            if (uploadKey != null) {
                // uploadKey를 업데이트
                mMessage.setAttachMetadata(uploadKey);
                mMessageDao.updateByClientSeq(mMessage);

                // 2. 메시지 전송
                try {
                    // The message id joins the group id and client sequence with a colon, so group
                    // "g1" with client sequence 7 gives "g1:7".
                    pair = MessageDao.sendMsg(mPreferenceManager.getCookie(), mMessage.getGid() + ":" + mMessage.getClientSeq(),
                            mMessage.getContentRawData(), mMessage.getAttachMetadata(), mMessage.getAttachTypeByString(), mMessage.getFilename(),
                            mMessage.getExtraField(), false);

                } catch (AirHttpException e) {
                    result = e.isServerHandledWasErrorCode() ? SERVER : NETWORK;
                }
            }

            List<User> readers = null;
            String sendAt = null;
            if (pair != null) {
                readers = pair.first;
                sendAt = pair.second;
            }

            // This runs even after a failed upload or send, when the missing readers make
            // checkResult return -1, so the stored message gets sequence -1.
            long returnedSequence = checkResult(readers);
            mMessage.setSeq(returnedSequence);
            if (!ValidationUtils.isEmpty(sendAt)) {
                mMessage.setSendAt(sendAt);
            }
            mMessageDao.updateByClientSeq(mMessage);

            // 토픽 목록의 최신 메시지를 갱신
            mTopicDao.updateWithLatestMessage(mMessage, false, WasManager.getInstance().getCachedTopicInfo(mMessage.getGid()));

            return result;
        }

        @Override
        public void onPostExecute(Long result) {
            if (mProgressDialog != null) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }

            mProgressDialog = null;

            // On any result other than SUCCESS the dialog stays open in the Sending state, with
            // the button inactive.
            if (result == SUCCESS) {
                if (mInvokedFromTalkActivity) {
                    Intent intent = new Intent();
                    intent.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
                    intent.putExtra("MESSAGE", mMessage);
                    sendBroadcast(intent);
                } else {
                    // mGid here may be the id looked up in doInBackground when the dialog was
                    // opened by group key.
                    TalkActivity.invokeActivity(mContext, mGid, null);
                }
                finish();

            } else if (result == NETWORK) {
                showMessage(R.string.error_title_network, R.string.error_message_network);
            }
        }

        /**
         * Takes the server sequence from the first reader only when that reader's cseq matches
         * this message's client sequence, so cseq 7 with client sequence 7 returns that reader's
         * seq, and anything else gives -1.
         */
        private long checkResult(List<User> readers) {
            long returnedSequence = -1l;
            if (readers != null && readers.size() > 0) {
                User u = readers.get(0);
                if (u != null && u.getCseq().longValue() == mMessage.getClientSeq().longValue()) {
                    returnedSequence = u.getSeq();
                }
            }
            return returnedSequence;
        }
    }

}
