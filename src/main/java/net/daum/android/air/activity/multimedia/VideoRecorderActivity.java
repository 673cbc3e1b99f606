/*
 * Records camera video with sound into the file path passed in the intent's "FILE_PATH" extra.
 * When the preview surface is created the camera is opened for a live preview. Pressing record
 * picks a preview size, releases the camera, configures the single MediaRecorder for the device
 * and SDK level, and starts it together with a chronometer and a blinking lamp. Recording ends
 * through the stop button, the chronometer's size check or the recorder's info callback, all of
 * which call performStopButtonClickAction, which finishes the activity. mOnRecording gates
 * stopping and the lamp loop, and mIsStopButtonClicked decides in onDestroy whether the partial
 * file is kept.
 */
package net.daum.android.air.activity.multimedia;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.VerticalTextView;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;

public class VideoRecorderActivity extends BaseActivity implements SurfaceHolder.Callback, MediaRecorder.OnInfoListener {
	private static final String TAG = VideoRecorderActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "TEST";
	/**
	 * Minimum width and height a supported preview size must reach to be chosen as the recording
	 * frame size in performRecordButtonClickAction.
	 */
	private static final int CAMCODER_PROFILE_WIDTH = 600;
	private static final int CAMCODER_PROFILE_HEIGHT = 400;

	private SurfaceView mSurfaceView;
	private Chronometer mChronometer;
	private ImageView mOnRecordingLamp;
	private VerticalTextView mProgressTimeField;
	private VerticalTextView mCurrentRecordingSizeField;
	private ImageView mRecordButton;
	private ImageView mStopButton;

	private MediaRecorder mRecorder;
	/**
	 * True from a successful recorder start until a stop path clears it; the lamp's background
	 * loop runs while it is true.
	 */
	private boolean mOnRecording;
	/**
	 * Set by the stop path, even when the recorder's stop fails, so that onDestroy keeps the
	 * recorded file.
	 */
	private boolean mIsStopButtonClicked;
	private SurfaceHolder mSurfaceHolder;
	private String mRecordingFilePath;
	private File mRecordingFile;
	private Camera mCamera;

	/**
	 * Frame size chosen from preview sizes, or -1 when none qualified; initializeRecorder reads
	 * these to override the high-quality profile's size.
	 */
	private int camcoderProfileWidth;
	private int camcoderProfileHeight;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.setOrientationLock();
		super.onCreate(savedInstanceState);
		if (!ValidationUtils.canUseSdcard()) {
			showMessagePortrait(R.string.error_title_sdcard_is_not_mounted, R.string.error_message_sdcard_is_not_mounted);
			finish();
		}
		setContentView(R.layout.video_recorder_main);
		initialize();
		wireUpControls();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		releaseWakeLock();
		// Leaving the screen mid-recording, or never pressing stop, removes whatever partial file
		// was written.
		if (!mIsStopButtonClicked && mRecordingFile != null && mRecordingFile.exists()) {
			try {
				mRecordingFile.delete();
			} catch (Exception ignore) {
			}
		}
	}

	private void initialize() {
		mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		mOnRecordingLamp = (ImageView) findViewById(R.id.onRecordingLamp);
		mChronometer = (Chronometer) findViewById(R.id.chronometer);
		mProgressTimeField = (VerticalTextView) findViewById(R.id.progressTimeField);
		mCurrentRecordingSizeField = (VerticalTextView) findViewById(R.id.currentRecordingSizeField);
		mRecordButton = (ImageView) findViewById(R.id.recordButton);
		mStopButton = (ImageView) findViewById(R.id.stopButton);

		mProgressTimeField.setText("00:00");
		mCurrentRecordingSizeField.setText("0.0  ");

		// Created once per activity; every path that stops or fails releases it and finishes the
		// activity, so it serves a single recording.
		mRecorder = new MediaRecorder();
		mSurfaceHolder = mSurfaceView.getHolder();
		mSurfaceHolder.addCallback(VideoRecorderActivity.this);
		// Push-buffer surfaces are what camera preview needs on older Android versions; newer
		// versions set the type themselves.
		mSurfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		mRecordingFilePath = getIntent().getStringExtra("FILE_PATH");
		// The extra must be present, since a File built from a null path throws a
		// NullPointerException here.
		mRecordingFile = new File(mRecordingFilePath);
	}

	private void wireUpControls() {
		mChronometer.setOnChronometerTickListener(new Chronometer.OnChronometerTickListener() {
			@Override
			public void onChronometerTick(Chronometer chronometer) {
				// The chronometer ticks about once a second, so the file's size on disk is sampled
				// at that rate.
				long fileSize = mRecordingFile.length();
				// 195 MB: warn in red as the size limit approaches
				if (fileSize > 204472320L) {
					mCurrentRecordingSizeField.setTextColor(Color.RED);
				}
				mProgressTimeField.setText(mChronometer.getText().toString());
				mCurrentRecordingSizeField.setText(FileUtils.getRecordingFileSizeForDisplay(fileSize) + "  ");
				// 199 MB: stop before the recorder's own 200 MB limit
				if (fileSize > 208666624L) {
					performStopButtonClickAction();
				}
			}
		});

		mRecordButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performRecordButtonClickAction();
			}
		});

		mStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				performStopButtonClickAction();
			}
		});
	}

	@SuppressLint("NewApi")
	private void initializeRecorder() throws Exception {
		// MediaRecorder requires its sources to be set before the output format or profile, and
		// every setting before prepare.
		mRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mRecorder.setVideoSource(MediaRecorder.VideoSource.DEFAULT);

		// CamcorderProfile is only available from API level 8, so older systems fall back to the
		// platform's default format and encoders.
		if (AirDeviceManager.getInstance().getSDKVersion() < 8) {
			mRecorder.setOutputFormat(MediaRecorder.OutputFormat.DEFAULT);
			mRecorder.setVideoEncoder(MediaRecorder.VideoEncoder.DEFAULT);
			mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.DEFAULT);
		} else {
			boolean isSetQuality = false;
			// device-specific quality handling, keyed by AirDeviceManager device ids
			switch (AirDeviceManager.getInstance().getDeviceID()) {
			case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_HD_SKT:
			case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_HD_LGT:
				isSetQuality = false;
				break;

			default:
				if (AirDeviceManager.getInstance().getSDKVersion() >= 11) {
					try {
						// hasProfile is looked up by reflection; any failure leaves isSetQuality
						// false, so the high-quality profile below is used instead.
						Method videoQuality = CamcorderProfile.class.getMethod("hasProfile", int.class);
						if (videoQuality != null) {
							// Called with a null receiver because hasProfile is static.
							isSetQuality = (Boolean) videoQuality.invoke(null, CamcorderProfile.QUALITY_480P);
						}
					} catch (NoSuchMethodException e) {
					} catch (Exception e) {
					}

					if (isSetQuality) {
						CamcorderProfile cp480 = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
						mRecorder.setProfile(cp480);
					}
				}
				break;
			}

			if (!isSetQuality) {
				CamcorderProfile cpHigh;
				if (AirDeviceManager.getInstance().getDeviceID() == AirDeviceManager.DEVICE.ASUS_NEXUS_7) {
					cpHigh = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_BACK, CamcorderProfile.QUALITY_HIGH);
				} else {
					cpHigh = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
				}

				// Example: with no qualifying preview size (-1), the S2 models are forced to
				// 800x480 and other devices keep the profile's own size; with a chosen size such
				// as 640x480, that size is used, except on the Nexus 7, which always gets 640x480.
				if (camcoderProfileWidth == -1 || camcoderProfileHeight == -1) {
					switch (AirDeviceManager.getInstance().getDeviceID()) {
					case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_SKT:
					case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_KT:
					case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_LGT:
					case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_HD_SKT:
					case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_HD_LGT:
						cpHigh.videoFrameWidth = 800;
						cpHigh.videoFrameHeight = 480;
						break;

					default:
						break;
					}
				} else {
					if (AirDeviceManager.getInstance().getDeviceID() == AirDeviceManager.DEVICE.ASUS_NEXUS_7) {
						cpHigh.videoFrameWidth = 640;
						cpHigh.videoFrameHeight = 480;
					} else {
						cpHigh.videoFrameWidth = camcoderProfileWidth;
						cpHigh.videoFrameHeight = camcoderProfileHeight;
					}
				}

				mRecorder.setProfile(cpHigh);
				// The 90-degree hint is set only for the three non-HD S2 models, and only on this
				// high-profile path.
				switch (AirDeviceManager.getInstance().getDeviceID()) {
				case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_SKT:
				case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_KT:
				case AirDeviceManager.DEVICE.SAMSUNG_GALAXY_S2_LGT:
					mRecorder.setOrientationHint(90);
					break;

				default:
					break;
				}
			}
		}

		mRecorder.setOutputFile(mRecordingFilePath);
		// If the size limit cannot be set, recording continues; the chronometer's 199 MB check
		// still stops it.
		try {
			// 200 MB
			mRecorder.setMaxFileSize(209715200L);
		} catch (Exception ignore) {
		}
		mRecorder.setPreviewDisplay(mSurfaceHolder.getSurface());
		// Lets onInfo receive the max-size and max-duration events.
		mRecorder.setOnInfoListener(VideoRecorderActivity.this);

		// Any exception from the setters or prepare propagates to performRecordButtonClickAction,
		// which releases the recorder and reports the camera as busy.
		mRecorder.prepare();
	}

	private Camera openCamera() {
		Camera camera;
		// The Nexus 7 opens the camera by passing CAMERA_FACING_BACK as the index; other devices
		// use Camera.open(), which opens the first back-facing camera.
		if (AirDeviceManager.getInstance().getDeviceID() == AirDeviceManager.DEVICE.ASUS_NEXUS_7) {
			Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
			Camera.getCameraInfo(Camera.CameraInfo.CAMERA_FACING_BACK, cameraInfo);
			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
		} else {
			camera = Camera.open();
		}
		return camera;
	}

	/**
	 * Keeps the screen on and starts a live preview; if the camera can't be opened or started,
	 * mCamera stays null and no preview is shown, but recording can still be attempted.
	 */
	private void startPreview() {
		setWakeLock();

		try {
			mCamera = openCamera();
		} catch (Exception ignore) {
			mCamera = null;
		}

		if (mCamera != null) {
			try {
				mCamera.setPreviewDisplay(mSurfaceHolder);
			} catch (IOException ignore) {
			}
			try {
				mCamera.startPreview();
			} catch (Exception ignore) {
				mCamera.release();
				mCamera = null;
			}
		}
	}

	private void performRecordButtonClickAction() {
		AirApplication.getInstance().pausePlayedMusic();
		hideRecordButton();
		mCurrentRecordingSizeField.setTextColor(0xff57c9ff);

		camcoderProfileWidth = -1;
		camcoderProfileHeight = -1;
		// The preview camera is released before recording, since the recorder opens the camera
		// itself through its video source.
		if (mCamera != null) {
			if (AirDeviceManager.getInstance().getSDKVersion() >= 8) {
				try {
					Camera.Parameters parameters = mCamera.getParameters();
					int bestWidth = Integer.MAX_VALUE;
					int bestHeight = Integer.MAX_VALUE;
					List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
					if (sizes != null) {
						// smallest preview size that is at least the minimum profile size
						for (Camera.Size size : sizes) {
							// Example with minimum 600x400: among 320x240, 640x480, 800x480 and
							// 1280x720, 320x240 fails the width test and 640x480 has the smallest
							// area (307200), so it is chosen.
							if (CAMCODER_PROFILE_WIDTH <= size.width &&
									CAMCODER_PROFILE_HEIGHT <= size.height &&
									(long) bestWidth * bestHeight > (long) size.width * size.height) {
								bestWidth = size.width;
								bestHeight = size.height;
							}
						}
					}
					// If no size qualified, both stay at the -1 set above.
					if (bestWidth != Integer.MAX_VALUE && bestHeight != Integer.MAX_VALUE) {
						camcoderProfileWidth = bestWidth;
						camcoderProfileHeight = bestHeight;
					}
				} catch (Exception ignore) {
					camcoderProfileWidth = -1;
					camcoderProfileHeight = -1;
				}
			}
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}

		try {
			initializeRecorder();
			mRecorder.start();
		} catch (Exception ignore) {
			if (mRecorder != null) {
				try {
					mRecorder.stop();
				} catch (Exception ignore2) {
				}
				mRecorder.release();
				mRecorder = null;
			}
			showMessage(R.string.app_name, R.string.media_camera_is_busy);
			finish();
			return;
		}
		// Resetting the base makes the displayed time start from 00:00.
		mChronometer.setBase(SystemClock.elapsedRealtime());
		mChronometer.start();
		mOnRecording = true;
		mIsStopButtonClicked = false;
		showStopButton();
		flickRecordingLamp();
	}

	private void performStopButtonClickAction() {
		// Only the first call acts, so the tick check and onInfo firing together stop the recorder
		// once.
		if (mOnRecording) {
			hideStopButton();
			mOnRecording = false;
			mIsStopButtonClicked = true;
			mChronometer.stop();
			try {
				mRecorder.stop();
				setResult(RESULT_OK);
			} catch (Exception we) {
				showMessage(R.string.app_name, R.string.media_camera_execute_failed_unknwon_reason);
				return;
			} finally {
				mRecorder.release();
				mRecorder = null;
				finish();
			}
		}
	}

	private void hideRecordButton() {
		mRecordButton.setVisibility(View.GONE);
	}

	private void showRecordButton() {
		mRecordButton.setVisibility(View.VISIBLE);
	}

	private void hideStopButton() {
		mStopButton.setVisibility(View.GONE);
	}

	private void showStopButton() {
		mStopButton.setVisibility(View.VISIBLE);
	}

	private void hideRecordingLamp() {
		mOnRecordingLamp.setVisibility(View.INVISIBLE);
	}

	private void showRecordingLamp() {
		mOnRecordingLamp.setVisibility(View.VISIBLE);
	}

	/**
	 * A background loop wakes every 500 ms and publishes progress; the UI thread toggles the lamp,
	 * hiding it on the first update. The loop ends once mOnRecording turns false.
	 */
	private void flickRecordingLamp() {
		new AsyncTask<Void, Void, Void>() {
			private boolean mIsRecordingLampShown;
			@Override
			protected Void doInBackground(Void... params) {
				while (mOnRecording) {
					try {
						Thread.sleep(500);
						publishProgress();
					} catch (InterruptedException e) {
						break;
					} catch (Exception e) {
						break;
					}
				}
				return null;
			}
			@Override
			protected void onProgressUpdate(Void... values) {
				mIsRecordingLampShown = !mIsRecordingLampShown;
				if (mIsRecordingLampShown) {
					hideRecordingLamp();
				} else {
					showRecordingLamp();
				}
			}
		}.execute();
	}

	@Override
	public void surfaceChanged(SurfaceHolder hoder, int format, int width, int height) {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		startPreview();
		showRecordButton();
	}

	/**
	 * Stops any running recording, releases the recorder and camera, and closes the activity
	 * whenever the preview surface goes away.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mOnRecording) {
			mOnRecording = false;
			mChronometer.stop();
			if (mRecorder != null) {
				try {
					mRecorder.stop();
				} catch (Exception ignore) {
				}
			}
		}
		if (mRecorder != null) {
			mRecorder.release();
		}
		if (mCamera != null) {
			try {
				mCamera.stopPreview();
			} catch (Exception ignore) {
			} finally {
				mCamera.release();
				mCamera = null;
			}
		}
		finish();
	}

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		switch (what) {
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:
		case MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED:
			performStopButtonClickAction();
			break;

		default:
			break;
		}
	}

	/**
	 * Keeps the screen on with a window flag instead of a PowerManager lock; releaseWakeLock
	 * clears the same flag in onDestroy.
	 */
	private synchronized void setWakeLock() {
		this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private synchronized void releaseWakeLock() {
		this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
}
