/*
 * Plays a chat message's audio attachment in a dialog-style activity and closes itself on error,
 * on cancel or whenever it is paused. invokeActivity launches it with the message as a parcelable
 * extra, and onCreate opens the file, unlocking protected media into a temporary copy, then
 * prepares a MediaPlayer and starts playback by clicking the play button in code. The play/stop
 * listener, the completion listener, onPause and the cancel button all share mPlayStatus and
 * mProgressTimer. A one-second Timer posts to the main-thread handler, which updates the elapsed
 * time and the progress bar.
 */
package net.daum.android.air.activity.multimedia;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Chronometer;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.Timer;
import java.util.TimerTask;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.voip20.AirVoipCallManager;

public final class AudioPlayerDialog extends BaseDialog {

    private static final boolean TR_LOG = false;

    private static final String TAG = AudioPlayerDialog.class.getSimpleName();
    private static final String FILTER = "mypeople";

    private MediaPlayer mMediaPlayer = null;
    private ProgressBar mProgressBar = null;
    private Chronometer mProgressTimeField = null;
    private Timer mProgressTimer = null;
    private View mPlayOrStopButton = null;
    private TextView mPlayOrStopTextField = null;
    private View mPlayOrStopIconField = null;


    /**
     * 1 means stopped and ready to play, 0 means playing; the play/stop listener chooses its
     * branch from this value.
     */
    private int mPlayStatus;
    private String mFilePath = null;
    private AirMessage mMessage;
    /**
     * Set only when protected media is unlocked to a separate file; onDestroy deletes it.
     */
    private File mTemporary = null;

    /**
     * Elapsed milliseconds counted by timer ticks, not read from the player; it is reset to 0 on
     * each play and grows by 1000 per tick.
     */
    int mPlayTimeCount = 0;

    /**
     * Checks the SD card before launching so the caller can show the error itself; onCreate checks
     * again because the card can be removed before the activity starts.
     */
    public static void invokeActivity(IBaseActivity baseActivity, AirMessage message) {

        if (ValidationUtils.canUseSdcard()) {
            Activity activity = baseActivity.getActivityContext();
            Intent intent = new Intent();

            intent.setClass(activity.getApplicationContext(), AudioPlayerDialog.class);
            intent.putExtra("MESSAGE", message);
            activity.startActivity(intent);
        } else {
            baseActivity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_player_and_recorder);

        // The player does not open while a visible VoIP call is connected; it shows a message and
        // finishes instead.
        if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
            showMessage(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy);
            finish();
        } else if (!ValidationUtils.canUseSdcard()) {
            showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);

            finish();
        } else {
            AirApplication.getInstance().pausePlayedMusic();
            // Setting the stopped state here makes the performClick below take the play branch.
            mPlayStatus = 1;

            try {
                mMessage = getIntent().getParcelableExtra("MESSAGE");
                mFilePath = mMessage.getAttachLocalPath();
                mMediaPlayer = new MediaPlayer();
                // The unlocked temporary copy is used only when the message's gid needs protection
                // and the "needProtect" extra is not false, since a missing extra defaults to
                // true.
                FileInputStream stream = (ValidationUtils.isMediaProtectionNeeded(mMessage.getGid())
                                            && getIntent().getExtras().getBoolean("needProtect", true))?
                                            ( new FileInputStream(mTemporary  = FileUtils.unlockFile(new File(mFilePath))) ) :
                                            new FileInputStream(mFilePath);
                try {
                    mMediaPlayer.setDataSource(stream.getFD());
                } finally {
                    // The stream is closed in finally once setDataSource returns, so the
                    // descriptor is released even when setting the source throws.
                    stream.close();
                }
                mMediaPlayer.prepare();

                initialize();

                mPlayOrStopButton.performClick();
            } catch (Exception e) {
                // Any failure while opening or preparing is treated as a broken download: the
                // local file is deleted, its local URI is cleared, the row is updated by seq and
                // the chat list is told to refresh.
                showMessage(R.string.error_title_file_could_not_create, R.string.error_message_abnormal_download);

                // 정상적인 다운로드가 되지 않은 경우, 해당 로컬파일을 삭제가 필요함.
                FileUtils.deleteFile(mMessage.getAttachLocalPath());
                mMessage.setAttachLocalUri("");
                AirMessageDao.getInstance().updateBySeq(mMessage);

                Intent intent = new Intent();
                intent.setAction("net.daum.air.REFRESH_CHAT_LISTVIEW");
                intent.putExtra("MESSAGE", mMessage);
                sendBroadcast(intent);

                if (mMediaPlayer != null) {
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }

                finish();
            }
        }
    }

    @Override
    protected void onDestroy() {

        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        if (mTemporary != null) {
            mTemporary.delete();
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        if (mMediaPlayer != null) {
            // Resets the UI and player state before finishing, so a pause always ends the dialog
            // instead of leaving playback running in the background.
            mPlayStatus = 1;

            if (mProgressTimer != null) {
                mProgressTimer.cancel();
            }

            if (mProgressBar != null) {
                mProgressBar.setProgress(0);
                mProgressTimeField.setText(DateTimeUtils.convertToPlayTime(0));
            }

            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.pause();
            }

            if (mPlayOrStopTextField != null) {
                mPlayOrStopTextField.setText(R.string.media_play);
                mPlayOrStopIconField.setBackgroundResource(R.drawable.ico_play);
            }
        }

        super.onPause();

        finish();
    }

    private void initialize() {

        // For attachments that are not of the audio type, the file name field shows the message's
        // content text.
        if (mMessage.getAttachType().intValue() != AirMessage.ATTACH_TYPE_AUDIO) {
            TextView filenameField = (TextView) findViewById(R.id.audio_file_name);
            filenameField.setText(mMessage.getPcOnlyContentWithDeviceRunnable());
        }

        TextView totalLengthField = (TextView) findViewById(R.id.totalLengthField);

        totalLengthField.setText(DateTimeUtils.convertToPlayTime(mMediaPlayer.getDuration()));

        mProgressTimeField = (Chronometer) findViewById(R.id.progressTimeField);
        mProgressTimeField.setText(DateTimeUtils.convertToPlayTime(0));

        mProgressBar = (ProgressBar) findViewById(R.id.progressBar);

        mPlayOrStopButton = (View) findViewById(R.id.okButton);
        mPlayOrStopIconField = mPlayOrStopButton.findViewById(R.id.startOrStopIconField);
        mPlayOrStopTextField = (TextView) mPlayOrStopButton.findViewById(R.id.startOrStopTextField);

        mPlayOrStopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mPlayStatus == 1) {
                    mPlayStatus = 0;

                    // Registered on each play so that, when playback ends, the timer stops and the
                    // button and progress go back to the play state.
                    mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        public void onCompletion(MediaPlayer arg0) {
                            mPlayStatus = 1;

                            mProgressTimer.cancel();
                            mPlayOrStopTextField.setText(R.string.media_play);
                            mPlayOrStopIconField.setBackgroundResource(R.drawable.ico_play);
                            mProgressBar.setProgress(0);
                            mProgressTimeField.setText(DateTimeUtils.convertToPlayTime(0));
                        }
                    });
                    mPlayOrStopTextField.setText(R.string.media_stop);
                    mPlayOrStopIconField.setBackgroundResource(R.drawable.ico_stop);

                    if (mProgressTimer != null) {
                        mProgressTimer.cancel();
                    }

                    TimerTask progressTimerTask = new TimerTask() {
                        public void run() {
                            handler.sendMessage(handler.obtainMessage());
                        }
                    };

                    mProgressTimer = new Timer();
                    // Ticks start at once and repeat every 1000 ms; each tick only posts to the
                    // handler, because the views must be updated on the thread that owns the
                    // handler.
                    mProgressTimer.schedule(progressTimerTask, 0, 1000);
                    mPlayTimeCount = 0;

                    mMediaPlayer.start();
                } else {
                    mPlayStatus = 1;

                    if (mProgressTimer != null) {
                        mProgressTimer.cancel();
                    }
                    mProgressBar.setProgress(0);
                    mProgressTimeField.setText(DateTimeUtils.convertToPlayTime(0));

                    // Pausing and seeking to 0 keeps the player prepared, so the next play can
                    // call start without preparing again, which would be needed after stop.
                    mMediaPlayer.pause();
                    mMediaPlayer.seekTo(0);

                    mPlayOrStopTextField.setText(R.string.media_play);
                    mPlayOrStopIconField.setBackgroundResource(R.drawable.ico_play);
                }
            }
        });

        View cancelbutton = (View) findViewById(R.id.cancelButton);
        cancelbutton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if (mProgressTimer != null) {
                    mProgressTimer.cancel();
                }

                // The player is nulled after release so onDestroy and any late handler tick skip
                // it.
                if (mMediaPlayer != null) {
                    mMediaPlayer.stop();
                    mMediaPlayer.release();
                    mMediaPlayer = null;
                }

                finish();
            }
        });
    };

    /**
     * Handler is created during construction, so its messages run on the activity's main thread.
     */
    final Handler handler = new Handler() {
        public void handleMessage(Message msg) {

            // A tick queued before a pause, stop or release is ignored once the player is gone or
            // no longer playing.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying()) {
                int currentTime = mPlayTimeCount;
                int totalTime = mMediaPlayer.getDuration();
                // The count is always a multiple of 1000, so rounding to whole seconds keeps the
                // value unchanged; for example 3000 gives 3 and then 3000 ms again.
                BigDecimal result = new BigDecimal(String.valueOf(currentTime / 1000.0)).setScale(0, BigDecimal.ROUND_HALF_UP);
                currentTime = (int) result.doubleValue() * 1000;
                String progressTime = DateTimeUtils.convertToPlayTime(currentTime);
                mProgressTimeField.setText(progressTime);
                mProgressTimeField.invalidate(null);
                mProgressTimeField.forceLayout();

                // When the formatted elapsed time equals the formatted total, the bar is forced to
                // 100 so the last tick fills it even though integer division would fall short.
                if (progressTime.equals(DateTimeUtils.convertToPlayTime(totalTime))) {
                    mProgressBar.setProgress(100);
                } else {
                    int progress = 0;
                    if (totalTime > 0) {
                        // Example: after 2000 ms of a 5400 ms clip, progress is 2000 * 100 / 5400
                        // = 37.
                        progress = currentTime * 100 / totalTime;
                    }
                    mProgressBar.setProgress(progress);
                }

                mPlayTimeCount += 1000;
            }
        }
    };
}
