/*
 * Plays a local video file in a MediaPlayer drawn on a SurfaceView, in one of two modes: a view
 * mode that offers saving to the gallery or the cloud, and a confirm mode whose OK and cancel
 * buttons return a result code to the caller. The static invoke methods build the launching
 * intent. onCreate reads the mode, creates the player with its data source, wires the listeners
 * and picks the panel for the mode. Creating the surface prepares the player, and onPrepared sets
 * mReadyToPlay, which every start requires. A Chronometer, rebased to the player position on each
 * start, drives the time label and the vertical seek bar, while closeMediaResource releases and
 * nulls both the player and the chronometer.
 */
package net.daum.android.air.activity.multimedia;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.FloatMath;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.talk.TalkActionProcessor;
import net.daum.android.air.activity.view.VerticalSeekBar;
import net.daum.android.air.activity.view.VerticalTextView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.voip20.AirVoipCallManager;

/**
 * The activity is its own surface callback, its own prepared, completion and error listener, and
 * the click listener for the video surface, so all player events arrive on the methods below.
 */
@SuppressWarnings("deprecation")
public final class VideoPlayerActivity extends BaseActivity implements SurfaceHolder.Callback, OnPreparedListener, OnCompletionListener, OnClickListener, OnErrorListener {
    //===== Tagging [[START]]
    @SuppressWarnings("unused")
    public static final String TAG = VideoPlayerActivity.class.getSimpleName();     //for DDMS
    public static final boolean TR_LOG = false;
    public static final String FILTER = "TEST";
    //===== Tagging [[END]]

    /*
     * ===== Mode Definitions
     */
    private static final int MODE_UNKNOWN = -1;
    /**
     * The mode travels in the VIDEO_PLAYER_MODE extra; when that extra is missing, the read falls
     * back to MODE_UNKNOWN and onCreate finishes. VIEW shows the save button and the mute icon,
     * and CONFIRM shows OK and cancel.
     */
    private static final int MODE_VIEW = 1;
    private static final int MODE_CONFIRM = 2;

    /*
     * ===== Member Variables
     */
    private int mMode;
    /**
     * Filled from intent extras in initialize; mMsgSeq identifies the message for cloud backup and
     * is 0 when the extra is absent, as in confirm mode.
     */
    private String mFilePath;
    private long mMsgSeq;
    private boolean mCloudAvailable = true;

    /*
     * ===== Screen Controls
     */
    private SurfaceHolder mSurfaceHolder;
    private MediaPlayer mMediaPlayer;
    private VerticalSeekBar mSeekBar;
    /**
     * Set only in onPrepared and never cleared, so playVideo does nothing until the player has
     * reported it is prepared at least once.
     */
    private boolean mReadyToPlay = false;
    /**
     * Tracks whether the controller panel is showing; onClick flips it on every tap on the
     * surface.
     */
    private boolean mControllerPanelHasBeenShown = true;
    /**
     * After the first toggle in onPrepared, this is false while the surface fills its parent and
     * true while the surface is sized to the video's own dimensions, shrunk to fit the display.
     */
    private boolean mInFullScreen = true;
    private boolean mIsMuted = false;
    /**
     * Lets onPrepared run its first-time setup (screen toggle and auto-play or first frame) only
     * once, because stopVideo prepares the player again after every stop.
     */
    private boolean mIsFirstTime = true;
    /**
     * Set when the surface appears while mMediaPlayer is null, so the play button prepares the
     * player instead of starting it.
     */
    private boolean bSurfaceCreatedFirst = false;

    private LinearLayout mControllerPanel;
    private SurfaceView mSurfaceView;
    private ImageView mThumbnailView;
    private Chronometer mChronometer;
    private VerticalTextView mProgressTimeField;
    private VerticalTextView mTotalLengthField;

    private ImageView mFullScreenModeButton;
    private ImageView mRealSizeModeButton;

    private ImageView mMutedButton;
    private ImageView mUnmutedButton;
    private ImageView mPlayVideoButton;
    private ImageView mStopVideoButton;
    private LinearLayout mSaveButtonLayout;
    private LinearLayout mOkButtonLayout;
    private LinearLayout mCancelButtonLayout;
    private VerticalTextView mSaveButton;
    private VerticalTextView mOkButton;
    private VerticalTextView mCancelButton;

    private LinearLayout mSelectSaveTarget;
    private LinearLayout mSaveToGalleryButton;
    private LinearLayout mSaveToCloudButton;

    /*
     * ===== Other Members
     */
    private AudioManager mAudioManager;
    /**
     * The music stream volume that unmute restores; it is refreshed whenever checkCurrentVolume
     * runs in view mode.
     */
    private int mCurrentVolume;
    private Display mCurrentDisplay;

    /*
     * ===== Members for SeekbarPlayingMode
     */
    private boolean SeekbarPlayingMode = false;

    /**
     * Keeps the label and seek bar in step during playback: elapsed time since the base equals the
     * player position in ms because playVideo sets base = now - currentPosition.
     */
    Chronometer.OnChronometerTickListener mChronometerTickListener = new Chronometer.OnChronometerTickListener() {
        @Override
        public void onChronometerTick(Chronometer chronometer) {
            mProgressTimeField.setText(mChronometer.getText().toString());
            mSeekBar.setProgress((int)(SystemClock.elapsedRealtime() - mChronometer.getBase()));
        }
    };

    /**
     * Passed to MediaManager from inside anonymous listeners, where this would refer to the
     * listener, not the activity.
     */
    private BaseActivity mThis = this;

    /*
     * ===== Members for scaling video frame
     */
    private boolean isPlay = false; // for synchronize playing status
    /**
     * Only set on the first prepare in confirm mode; in view mode both stay 0, so
     * showThumbnailView always stretches the frame to match its parent there.
     */
    private int srcWidth = 0; // for keeping original width of video
    private int srcHeight = 0; // for keeping original height of video
    /**
     * Also cleared for good on SDK 11 and above by the first showThumbnailView call, so no frame
     * overlay is shown on those devices.
     */
    private boolean bThumbnailEnabled = true; // for trying only one time at full-screen mode
    //===== !for scaling video frame

    //===== Static Method To Invoke Activity
    public static void invokeActivityByViewMode(Context context, AirMessage message) {
        // Hands the attachment to whatever app handles ACTION_VIEW for its MIME type, not to this
        // activity.
        Uri uri = Uri.parse(message.getAttachLocalUri());
        String mimeType = TalkActionProcessor.getMimeType(message);

        Intent intent = new Intent(Intent.ACTION_VIEW);

        intent.setDataAndType(uri, mimeType);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Any failure to start, such as no app for the type, becomes a short unsupported-media
        // toast instead of an exception.
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            AirToastManager.showToastMessageCustom(R.string.error_toast_unsupported_media_type, Toast.LENGTH_SHORT);
        }
    }

    /**
     * Refuses to start when the SD card cannot be used and shows an error dialog instead;
     * cloudAvailable later decides whether the save-to-cloud button is shown.
     */
    public static void invokeActivityByViewMode(IBaseActivity baseActivity, String filePath, String contents, long msgSeq, boolean cloudAvailable) {
        if (ValidationUtils.canUseSdcard() == false) {
            baseActivity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
            return;
        }
        //===== Set for internal
        Activity activity = baseActivity.getActivityContext();

        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), VideoPlayerActivity.class);
        intent.putExtra("VIDEO_PLAYER_MODE", MODE_VIEW);
        intent.putExtra("FILE_PATH", filePath);
        intent.putExtra("MESSAGE_SEQUENCE", msgSeq);
        intent.putExtra("CLOUD_AVAILABLE", cloudAvailable);

        // The explicit intent for this activity is not started directly but carried as
        // EXTRA_INTENT inside an intent for DummyActivity.
        activity.startActivity(new Intent(activity.getApplicationContext(), DummyActivity.class).putExtra(Intent.EXTRA_INTENT, intent));
    }

    /**
     * Started for a result: the caller gets OK_BUTTON_CLICKED with the original intent back,
     * CANCEL_BUTTON_CLICKED, or 101 from processError.
     */
    public static void invokeActivityByConfirmMode(IBaseActivity baseActivity, int requestCode, String filePath, String contents) {
        if (ValidationUtils.canUseSdcard() == false) {
            baseActivity.showMessage(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
            return;
        }
        //===== Set for internal
        Activity activity = baseActivity.getActivityContext();

        Intent intent = new Intent();
        intent.setClass(activity.getApplicationContext(), VideoPlayerActivity.class);
        intent.putExtra("VIDEO_PLAYER_MODE", MODE_CONFIRM);
        intent.putExtra("FILE_PATH", filePath);

        //===== Start Video Player Activty
        activity.startActivityForResult(intent, requestCode);
    }

    //===== Lifecycle Methods for Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The orientation lock is taken before super.onCreate; finish() resets the requested
        // orientation to undo it.
        setOrientationLock();

        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_player_main);

        // While a VoIP call is connected with its UI visible, the player is not opened at all; a
        // message is shown and the activity finishes before any view is looked up.
        if (AirVoipCallManager.getIsVoipConnectedWithUIVisible()) {
            showMessagePortrait(R.string.voip20_message_title, R.string.voip20_message_function_disable_busy);
            finish();
            return;
        }

        // Mode comes from the extra set by the invoke methods.
        mMode = getIntent().getIntExtra("VIDEO_PLAYER_MODE", MODE_UNKNOWN);
        if (mMode == MODE_UNKNOWN) {
            finish();
        }

        // Order matters: initialize looks up the views and creates the player, which
        // wireUpControls and decorate use. checkCurrentVolume runs after decorate so that, in view
        // mode, one mute icon becomes visible again after showViewModePanel hid both.
        initialize();

        wireUpControls();

        decorate();

        checkCurrentVolume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stopping rather than pausing rewinds to the start and re-prepares the player.
        if (mMediaPlayer != null) {
            stopVideo();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Any move to the background ends the activity, so the player is never resumed after
        // onStop.
        if (isFinishing() == false) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // closeMediaResource null-checks both the chronometer and the player, so running it here
        // after the OK, cancel or back path already did is a no-op for those parts.
        closeMediaResource();
    }

    @Override
    public void finish() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED); // release the orientation lock
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                // Volume keys re-read the music volume so the mute icon and the saved volume
                // follow changes made outside this screen.
                checkCurrentVolume();
                break;
            default:
                break;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // A first back press only closes the save-target chooser; a later one releases the player
        // and leaves.
        if (mSelectSaveTarget.getVisibility() == View.VISIBLE) {
            mSelectSaveTarget.setVisibility(View.GONE);
        } else {
            AirToastManager.hideLastToastMessage();
            closeMediaResource();
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both request codes retry the cloud backup for mMsgSeq once the caller returns OK, unless
        // the account manager first needs to show a login page.
        switch (requestCode) {
            case C.RequestCodes.BACKUP_MEDIA_TO_CLOUD:
                if (resultCode == RESULT_OK) {
                    if (!AirAccountManager.getInstance().showLoginPageIfNeeded(this)) {
                        MediaManager.saveToCloud(mThis, mMsgSeq, null, true);
                    }
                }
                break;
            case C.RequestCodes.BACKUP_MEDIA_TO_CLOUD_PASSWORD_CHECKED:
                if (resultCode == RESULT_OK) {
                    if (!AirAccountManager.getInstance().showLoginPageIfNeeded(this)) {
                        // The password-checked variant forwards the PASSWORD extra from the
                        // returned intent to the cloud save.
                        String password = data.getStringExtra("PASSWORD");
                        MediaManager.saveToCloud(mThis, mMsgSeq, password, true);
                    }
                }
                break;
        }
    }

    /*
     * ===== Prepare Screen
     */
    private void initialize() {
        // Missing extras fall back to a message sequence of 0 and cloud availability true.
        mFilePath = getIntent().getStringExtra("FILE_PATH");
        mMsgSeq = getIntent().getLongExtra("MESSAGE_SEQUENCE", 0);
        mCloudAvailable = getIntent().getBooleanExtra("CLOUD_AVAILABLE", true);

        mControllerPanel = (LinearLayout) findViewById(R.id.controllerPanel);
        mSeekBar = (VerticalSeekBar) findViewById(R.id.seekBar);
        // A drag on the seek bar pauses playback, seeks on every user move, and resumes on release
        // only if it was playing when the drag began.
        mSeekBar.setOnSeekBarChangeListener(new VerticalSeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(VerticalSeekBar seekBar) {
                if (SeekbarPlayingMode) {
                    playVideo();
                }
            }

            @Override
            public void onStartTrackingTouch(VerticalSeekBar seekBar) {
                // Remembers the playing state at touch start, since pauseVideo below changes what
                // isPlaying would report on release.
                SeekbarPlayingMode = mMediaPlayer.isPlaying();
                if (SeekbarPlayingMode) {
                    pauseVideo();
                }
            }

            @Override
            public void onProgressChanged(VerticalSeekBar seekBar, int progress, boolean fromUser) {
                // Programmatic progress updates from the chronometer tick have fromUser false, so
                // they do not seek the player back into itself.
                if (fromUser && mMediaPlayer != null) {
                    mProgressTimeField.setText(DateTimeUtils.convertToPlayTime(progress));
                    mMediaPlayer.seekTo(progress);
                    showThumbnailView(progress);
                }
            }
        });
        mProgressTimeField = (VerticalTextView) findViewById(R.id.progressTimeField);
        mTotalLengthField = (VerticalTextView) findViewById(R.id.totalLengthField);
        mChronometer = (Chronometer) findViewById(R.id.chronometer);

        mFullScreenModeButton = (ImageView) findViewById(R.id.fullScreenModeButton);
        mRealSizeModeButton = (ImageView) findViewById(R.id.realSizeModeButton);

        mMutedButton = (ImageView) findViewById(R.id.mutedButton);
        mUnmutedButton = (ImageView) findViewById(R.id.unmutedButton);

        mPlayVideoButton = (ImageView) findViewById(R.id.playButton);
        mStopVideoButton = (ImageView) findViewById(R.id.stopButton);

        mSaveButtonLayout = (LinearLayout) findViewById(R.id.saveButtonLayout);
        mOkButtonLayout = (LinearLayout) findViewById(R.id.okButtonLayout);
        mCancelButtonLayout = (LinearLayout) findViewById(R.id.retryButtonLayout);

        mSaveButton = (VerticalTextView) findViewById(R.id.saveButton);
        mOkButton = (VerticalTextView) findViewById(R.id.okButton);
        mCancelButton = (VerticalTextView) findViewById(R.id.retryButton);

        mSelectSaveTarget = (LinearLayout) findViewById(R.id.selectSaveTarget);
        // Tapping the chooser's backdrop dismisses it, like the first back press.
        mSelectSaveTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectSaveTarget.setVisibility(View.GONE);
            }
        });

        mSaveToGalleryButton = (LinearLayout) findViewById(R.id.saveToGalleryButton);
        mSaveToCloudButton = (LinearLayout) findViewById(R.id.saveToCloudButton);

        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceHolder.addCallback(this);
        // Push buffers are the surface type older platform versions need for video playback into a
        // SurfaceView.
        mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

        mThumbnailView = (ImageView) findViewById(R.id.thumbnailView);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Captured once here as the volume to restore on unmute.
        mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        mProgressTimeField.setText("00:00");
        mTotalLengthField.setText("00:00");

        // The player is created and given its source here, but prepare waits for surfaceCreated
        // because setDisplay needs the surface holder.
        mMediaPlayer = new MediaPlayer();
        mMediaPlayer.setOnPreparedListener(this);
        mMediaPlayer.setOnCompletionListener(this);
        mMediaPlayer.setOnErrorListener(this);

        mCurrentDisplay = getWindowManager().getDefaultDisplay();

        // A bad path or unreadable file makes processError release the player and finish before
        // the surface is ever used.
        try {
            mMediaPlayer.setDataSource(mFilePath);
        } catch (Exception e) {
            processError();
        }
    }

    /*
     * ===== Wire-up Button Handlers
     */
    private void wireUpControls() {
        // Taps on the video itself toggle the controller panel through onClick below.
        mSurfaceView.setOnClickListener(this);

        mFullScreenModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleScreenMode();
            }
        });

        mRealSizeModeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleScreenMode();
            }
        });

        mMutedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMuteMode();
            }
        });

        mUnmutedButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMuteMode();
            }
        });

        mPlayVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // the surface was created before the player existed: prepare it first
                if (bSurfaceCreatedFirst) {
                    // Clearing the flag first means later presses go straight to playVideo.
                    bSurfaceCreatedFirst = false;
                    prepareMediaPlayer(mSurfaceHolder);
                } else {
                    playVideo();
                }
            }
        });

        mStopVideoButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                pauseVideo();
            }
        });

        mSaveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Playback is stopped and rewound before the save-target chooser is shown.
                if (mMediaPlayer != null) {
                    stopVideo();
                }
                showTargetSelect();
            }
        });

        // Colors the label while pressed; returning false lets the click listener still receive
        // the gesture.
        mSaveButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mSaveButton.setTextColor(getResources().getColor(R.color.image_preview_button_selected));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mSaveButton.setTextColor(getResources().getColor(R.color.image_preview_button));
                }

                return false;
            }
        });

        mOkButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMediaResource();
                // Returning the launching intent lets the caller read back the extras it sent,
                // including FILE_PATH.
                Intent intent = getIntent();
                setResult(C.ActivityResult.OK_BUTTON_CLICKED, intent);
                finish();
            }
        });

        mOkButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mOkButton.setTextColor(getResources().getColor(R.color.image_preview_button_selected));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mOkButton.setTextColor(getResources().getColor(R.color.image_preview_button));
                }

                return false;
            }
        });

        mCancelButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                closeMediaResource();
                // The player is released before finishing so a result never leaves a running
                // player behind.
                setResult(C.ActivityResult.CANCEL_BUTTON_CLICKED);
                finish();
            }
        });

        mCancelButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    mCancelButton.setTextColor(getResources().getColor(R.color.image_preview_button_selected));
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    mCancelButton.setTextColor(getResources().getColor(R.color.image_preview_button));
                }

                return false;
            }
        });

        mSaveToGalleryButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                mSelectSaveTarget.setVisibility(View.GONE);
                MediaManager.saveToGallery(mThis, mFilePath, true);
            }
        });

        // The cloud option exists only when domestic functions are enabled and the launcher said
        // cloud is available; otherwise the button is hidden and no listener is set.
        if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
            mSaveToCloudButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!AirAccountManager.getInstance().showLoginPageIfNeeded(VideoPlayerActivity.this)) {
                        mSelectSaveTarget.setVisibility(View.GONE);
                        MediaManager.saveToCloud(mThis, mMsgSeq, null, true);
                    }
                }
            });
            if (!mCloudAvailable) {
                mSaveToCloudButton.setVisibility(View.GONE);
            }
        } else {
            mSaveToCloudButton.setVisibility(View.GONE);
        }
    }

    /*
     * ==== Close MediaResource
     */
    private synchronized void closeMediaResource() {
        // Detaches the tick listener before stopping so no tick touches the seek bar after the
        // chronometer is nulled; the reset makes a later open start from 00:00.
        if (mChronometer != null) {
            mChronometer.setOnChronometerTickListener(null);
            mChronometer.stop();
            mChronometer = null;
            mSeekBar.setProgress(0);
            mProgressTimeField.setText("00:00");
        }
        // stop is called only while playing, then release; nulling the field makes repeated calls
        // skip this block.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.release();
            mMediaPlayer = null;
        }

        // Clears keep-screen-on, which playVideo set.
        releaseWakeLock();
    }

    /*
     * ===== Decorate Panel Depending On Current Mode
     */
    private void decorate() {
        // MODE_UNKNOWN matches neither case and leaves the layout's default visibility.
        switch (mMode) {
        case MODE_VIEW:
            showViewModePanel();
            break;
        case MODE_CONFIRM:
            showConfirmModePanel();
            break;
        }
    }

    /**
     * Both mute icons are hidden here; checkCurrentVolume, run next in onCreate, shows the one
     * matching the current volume.
     */
    private void showViewModePanel() {
        mOkButtonLayout.setVisibility(View.GONE);
        mCancelButtonLayout.setVisibility(View.GONE);
        mSaveButtonLayout.setVisibility(View.VISIBLE);
        mMutedButton.setVisibility(View.GONE);
        mUnmutedButton.setVisibility(View.GONE);
    }

    /**
     * Confirm mode never shows mute icons because checkCurrentVolume acts only in view mode.
     */
    private void showConfirmModePanel() {
        mSaveButtonLayout.setVisibility(View.GONE);
        mMutedButton.setVisibility(View.GONE);
        mUnmutedButton.setVisibility(View.GONE);
        mOkButtonLayout.setVisibility(View.VISIBLE);
        mCancelButtonLayout.setVisibility(View.VISIBLE);
    }

    private void showTargetSelect() {
        mSelectSaveTarget.setVisibility(View.VISIBLE);
    }

    /*
     * ===== Prepare MediaPlayer
     */
    private void prepareMediaPlayer(SurfaceHolder holder) {
        // Attaches the surface and prepares synchronously; any exception or Error ends the
        // activity through processError.
        try {
            mMediaPlayer.setDisplay(holder);
            mMediaPlayer.prepare();
        } catch (Exception | Error e) {
            processError();
        }

        // After each prepare the play button is offered, since the player is stopped or not yet
        // started.
        showPlayVideoButton();
    }

    /*
     * ===== Play Video
     */
    private void playVideo() {
        // Ignored until the first onPrepared; otherwise starts the player and rebases the
        // chronometer on the current position.
        if (mReadyToPlay) {
            AirApplication.getInstance().pausePlayedMusic();
            isPlay = true;
            mThumbnailView.setVisibility(View.GONE);

            mMediaPlayer.start();
            long gap = mMediaPlayer.getCurrentPosition();
            // Example: resuming at 12,500 ms sets base to now - 12,500, so the chronometer shows
            // 00:12 and the tick sets progress to about 12,500.
            mChronometer.setBase(SystemClock.elapsedRealtime() - gap);
            mChronometer.start();
            showStopVideoButton();

            mChronometer.setOnChronometerTickListener(mChronometerTickListener);

            // screen lock disable
            setWakeLock();
        }
    }

    /*
     * ===== Pause Video
     */
    private void pauseVideo() {
        // isPlay guards against pausing a player that was never started by playVideo; the
        // keep-screen-on flag stays set until stopVideo or closeMediaResource clears it.
        if (isPlay) {
            isPlay = false;

            if (mChronometer != null) {
                mChronometer.setOnChronometerTickListener(null);
                mChronometer.stop();
            }
            mMediaPlayer.pause();
            showPlayVideoButton();
        }

    }

    /*
     * ===== Stop Video
     */
    private void stopVideo() {
        // Only acts after playVideo; besides stopping, it resets the seek bar and label to zero.
        if (isPlay) {
            isPlay = false;

            if (mChronometer != null) {
                mChronometer.setOnChronometerTickListener(null);
                mChronometer.stop();
                mSeekBar.setProgress(0);
                mProgressTimeField.setText("00:00");
            }
            mMediaPlayer.stop();
            // A stopped MediaPlayer must be prepared again before it can start, so the player is
            // re-prepared on the same surface.
            prepareMediaPlayer(mSurfaceHolder);

            releaseWakeLock();
        }
    }

    /*
     * ===== Toggle Screen Mode
     */
    private void toggleScreenMode() {
        // Flips the surface between filling its parent and using the video's own size, scaled down
        // to the display if larger.
        boolean bIsPlaying = (mMediaPlayer != null && mMediaPlayer.isPlaying()) ? true : false;

        if (mInFullScreen) {
            hideFullScreenModeButton();
            showRealSizeModeButton();

            mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
        } else {
            hideRealSizeModeButton();
            showFullScreenModeButton();

            // Width and height are 0 when the source has no video track or its size is not known
            // yet.
            int videoWidth = mMediaPlayer.getVideoWidth();
            int videoHeight = mMediaPlayer.getVideoHeight();

            // Without a size there is nothing to scale to, so the surface is forced to fill its
            // parent and the flag stays false.
            if (videoWidth == 0 || videoHeight == 0) {
                hideFullScreenModeButton();
                showRealSizeModeButton();
                mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
                mInFullScreen = false;
                return;
            }

            // Scales by the larger ratio so both sides fit: a 1920x1080 video on an 800x480
            // display gives width ratio 2.4 and height ratio 2.25, so both sides are divided by
            // 2.4, giving 800x450.
            if (videoWidth > mCurrentDisplay.getWidth() || videoHeight > mCurrentDisplay.getHeight()) {
                float heightRatio = (float) videoHeight / (float) mCurrentDisplay.getHeight();
                float widthRatio = (float) videoWidth / (float) mCurrentDisplay.getWidth();

                if (heightRatio > 1 || widthRatio > 1) {
                    if (heightRatio > widthRatio) {
                        videoHeight = (int) FloatMath.ceil((float) videoHeight / (float) heightRatio);
                        videoWidth = (int) FloatMath.ceil((float) videoWidth / (float) heightRatio);
                    } else {
                        videoHeight = (int) FloatMath.ceil((float) videoHeight / (float) widthRatio);
                        videoWidth = (int) FloatMath.ceil((float) videoWidth / (float) widthRatio);
                    }
                }
            }

            mSurfaceView.setLayoutParams(new LinearLayout.LayoutParams(videoWidth, videoHeight));
        }

        // The flag flips only on paths that did not return early above.
        mInFullScreen = mInFullScreen ? false : true;

        // When paused or stopped, the frame overlay is redrawn for the new layout at the current
        // position.
        if (!bIsPlaying) {
            showThumbnailView(mMediaPlayer.getCurrentPosition());
        }
    }

    /*
     * ===== Toggle Mute Mode
     */
    private void toggleMuteMode() {
        if (mIsMuted) {
            unmute();
        } else {
            mute();
        }
    }

    /*
     * ===== Switch Unmuted to Muted
     */
    private void mute() {
        showMutedButton();
        // Setting the stream volume to 0 mutes all music-stream audio, not just this player;
        // unmute puts back mCurrentVolume.
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        mIsMuted = true;
    }

    /*
     * ===== Switch Muted to Unmuted
     */
    private void unmute() {
        showUnmutedButton();
        mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, mCurrentVolume, 0);
        mIsMuted = false;
    }

    /*
     * ===== Check Muted Status
     */
    private void checkCurrentVolume() {
        // Only view mode tracks the volume; a volume of 0 counts as muted and shows the muted
        // icon.
        if (mMode == MODE_VIEW) {
            mCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            if (mCurrentVolume == 0) {
                showMutedButton();
                mIsMuted = true;
            } else {
                showUnmutedButton();
                mIsMuted = false;
            }
        }
    }

    /*
     * ===== Process If Error Occurred
     */
    private void processError() {
        // Shows the error dialog, releases the player with release failures ignored, and finishes
        // with result 101.
        showMessage(R.string.error_title_video_play, R.string.error_message_video_play);
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.release();
            } catch (Exception e) {
            }
            mMediaPlayer = null;
        }

        setResult(101);
        finish();
    }

    /*
     * ===== Small Helper Methods
     */
    private void hideControllerPanel() {
        mControllerPanel.setVisibility(View.GONE);
    }

    private void showControllerPanel() {
        mControllerPanel.setVisibility(View.VISIBLE);
    }

    private void hideFullScreenModeButton() {
        mFullScreenModeButton.setVisibility(View.GONE);
    }

    private void showFullScreenModeButton() {
        mFullScreenModeButton.setVisibility(View.VISIBLE);
    }

    private void hideRealSizeModeButton() {
        mRealSizeModeButton.setVisibility(View.GONE);
    }

    private void showRealSizeModeButton() {
        mRealSizeModeButton.setVisibility(View.VISIBLE);
    }

    private void showUnmutedButton() {
        mMutedButton.setVisibility(View.GONE);
        mUnmutedButton.setVisibility(View.VISIBLE);
    }

    private void showMutedButton() {
        mUnmutedButton.setVisibility(View.GONE);
        mMutedButton.setVisibility(View.VISIBLE);
    }

    private void showPlayVideoButton() {
        mStopVideoButton.setVisibility(View.GONE);
        mPlayVideoButton.setVisibility(View.VISIBLE);
    }

    private void showStopVideoButton() {
        mPlayVideoButton.setVisibility(View.GONE);
        mStopVideoButton.setVisibility(View.VISIBLE);
    }

    /*
     * ===== SurfaceHolder Callback
     */
    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (mMediaPlayer != null) {
            prepareMediaPlayer(surfaceHolder);
        } else {
            bSurfaceCreatedFirst = true;
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // pass~
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // pass~
    }

    /*
     * ===== OnCompletion Callback [OnCompletionListener]
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Rewinds to the start and re-prepares through stopVideo.
        if (mMediaPlayer != null) {
            stopVideo();
        }
    }

    /*
     * ===== OnPrepared Callback [OnPreparedListener]
     */
    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // Unblocks playVideo and shows the total length.
        mReadyToPlay = true;
        mTotalLengthField.setText(DateTimeUtils.convertToPlayTime(mediaPlayer.getDuration()));
        mSeekBar.setProgress(0);
        // The max is the duration truncated to whole seconds: 65,432 ms gives 65,000.
        mSeekBar.setMax(mediaPlayer.getDuration() / 1000 * 1000);
        mMediaPlayer.seekTo(0);
        // First prepare: toggle the screen so the surface fills its parent, then auto-play in view
        // mode or record the source size and show the first frame in confirm mode. Later prepares
        // come from stopVideo and only show the first frame.
        if (mIsFirstTime) {
            mIsFirstTime = false;
            toggleScreenMode();
            if (mMode == MODE_VIEW) {
                mPlayVideoButton.performClick();
            } else {
                srcWidth = mMediaPlayer.getVideoWidth();
                srcHeight = mMediaPlayer.getVideoHeight();
                showThumbnailView(0);
            }
        } else {
            showThumbnailView(0);
        }
    }

    /*
     * ===== OnClickListener
     */
    @Override
    public void onClick(View view) {
        // Hides or shows the controller panel together with whichever screen-mode button matches
        // mInFullScreen.
        if (mControllerPanelHasBeenShown) {
            hideControllerPanel();
            if (mInFullScreen) {
                hideFullScreenModeButton();
            } else {
                hideRealSizeModeButton();
            }
        } else {
            showControllerPanel();
            if (mInFullScreen) {
                showFullScreenModeButton();
            } else {
                showRealSizeModeButton();
            }
        }
        mControllerPanelHasBeenShown = !mControllerPanelHasBeenShown;
    }

    /*
     * ===== OnError Callback [OnErrorListener]
     */
    @Override
    public boolean onError(MediaPlayer mediaPlayer, int whatError, int extra) {
        // Returning false means the error is not handled here, so MediaPlayer goes on to call
        // onCompletion, which stops and re-prepares.
        return false;
    }

    /*
     * ===== Grab the video frame at the given position (ms)
     */
    @SuppressLint("NewApi")
    private Bitmap getVideoFrame(String videoPath, int nDuration) {
        Bitmap bm = null;
        // On SDK 10 and above, a frame is read through MediaMetadataRetriever by reflection; below
        // that, ThumbnailUtils is used only for a position of 0 or less, and any other position
        // returns null.
        if (AirDeviceManager.getInstance().getSDKVersion() >= 10) {
            // Set false before the attempt and true only after a frame is fetched, so any failure
            // disables further thumbnail attempts.
            bThumbnailEnabled = false;
            int width = 0;
            Bitmap frame = null;
            try {
                // MediaMetadataRetriever is reached through reflection
                Class<?> retrieverClass = Class.forName("android.media.MediaMetadataRetriever");
                Constructor<?> newInstanceMediaMetadataRetriever = retrieverClass.getDeclaredConstructor();
                Method setDataSourceMethod = retrieverClass.getDeclaredMethod("setDataSource", new Class[] { String.class });
                Method getFrameAtTimeMethod = retrieverClass.getDeclaredMethod("getFrameAtTime", new Class[] { long.class });
                Method extractMetadataMethod = retrieverClass.getDeclaredMethod("extractMetadata", new Class[] { int.class });
                Method releaseMethod = retrieverClass.getDeclaredMethod("release");

                Object retriever = newInstanceMediaMetadataRetriever.newInstance();

                try {
                    setDataSourceMethod.invoke(retriever, mFilePath);

                    // getFrameAtTime takes microseconds, so the ms position is multiplied by 1000:
                    // 5,000 ms becomes 5,000,000.
                    frame = (Bitmap) getFrameAtTimeMethod.invoke(retriever, nDuration * 1000L);
                    bThumbnailEnabled = true;

                    // 18: MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH
                    String swidth = (String) extractMetadataMethod.invoke(retriever, 18);
                    if (swidth != null) {
                        width = Integer.valueOf(swidth);
                    }
                } catch (Exception e) {
                    frame = null;
                } finally {
                    try {
                        releaseMethod.invoke(retriever);
                    } catch (Exception e) {
                    }
                }
            } catch (Exception | Error e) {
                frame = null;
            }

            // rotate the frame when its width matches the reported video width
            int rotation = 0;
            // When the frame width differs from the metadata width, or either is missing, rotation
            // stays 0.
            if (null != frame && 0 != width && width == frame.getWidth()) {
                rotation = -90;
            }
            bm = PhotoUtils.rotate(frame, rotation);

        } else {
            // Only the start of the video can be shown here.
            if (nDuration <= 0) {
                bThumbnailEnabled = false;
                try {
                    bm = ThumbnailUtils.createVideoThumbnail(videoPath, 2);
                    bThumbnailEnabled = true;
                } catch (Exception | Error e) {
                    bm = null;
                }
            }
        }
        return bm;
    }

    /**
     * Shows the video frame at the given position (ms) over the surface.
     * @param nDuration position in milliseconds
     */
    private void showThumbnailView(int nDuration) {
        // Skipped once thumbnails are disabled; on SDK 11 and above the first call disables them
        // and returns without drawing.
        if (bThumbnailEnabled) {
            if (AirDeviceManager.getInstance().getSDKVersion() >= 11) {
                bThumbnailEnabled = false;
                return;
            }
            Bitmap bm = getVideoFrame(mFilePath, nDuration);
            if (null != bm) {
                mThumbnailView.setImageBitmap(bm);
                ViewGroup.LayoutParams param = mThumbnailView.getLayoutParams();
                // Sized to the video: the source size is used at CENTER_INSIDE if it fits the
                // display; otherwise, or if the size is 0, the frame fills the view at FIT_CENTER.
                // When the surface fills its parent, the frame is stretched with FIT_XY to match.
                if (mInFullScreen) {
                    param.width = srcWidth;
                    param.height = srcHeight;
                    if (param.width == 0 || param.height == 0 || param.width >= getWindowManager().getDefaultDisplay().getWidth()
                            || param.height >= getWindowManager().getDefaultDisplay().getHeight()) {
                        param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                        param.height = ViewGroup.LayoutParams.MATCH_PARENT;
                        mThumbnailView.setScaleType(ScaleType.FIT_CENTER);
                    } else {
                        mThumbnailView.setScaleType(ScaleType.CENTER_INSIDE);
                    }
                } else {
                    param.width = ViewGroup.LayoutParams.MATCH_PARENT;
                    param.height = ViewGroup.LayoutParams.MATCH_PARENT;
                    mThumbnailView.setScaleType(ScaleType.FIT_XY);
                }
                mThumbnailView.setLayoutParams(param);
                mThumbnailView.setVisibility(View.VISIBLE);
            }
        }
    }

    // for screen lock disable
    private synchronized void setWakeLock() {
        // Keeps the screen on during playback without a WakeLock permission; releaseWakeLock
        // clears the same window flag.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private synchronized void releaseWakeLock() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
}
