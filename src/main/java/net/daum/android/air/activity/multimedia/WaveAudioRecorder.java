/*
 * Records 8 kHz, 16-bit mono PCM from the microphone and saves it as a WAVE file. start opens an
 * AudioRecord and starts a thread that streams raw samples into a side file named after the output
 * plus ".raw". stop clears a volatile flag, waits for that thread, releases the recorder, then
 * copies the raw data behind a 44-byte header into the output file, deleting the raw file only if
 * the copy finished. cancel, which acts only while recording, removes both files instead.
 */
package net.daum.android.air.activity.multimedia;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WaveAudioRecorder {
	private static final boolean TR_LOG = false;

	private static final int RECORDER_BPP = 16;
	private static final int RECORDER_SAMPLERATE = 8000;

	private static final int RECORDER_CHANNELS = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static final int RECORDER_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;

	private AudioRecord mAudioRecorder = null;
	private Thread mRecordingThread = null;
	private int mBufferSize = 0;
	/**
	 * Volatile so the writer thread's loop sees the change made by stop or cancel.
	 */
	private volatile boolean mIsRecording = false;
	/**
	 * Set only after the whole raw file was copied; stop uses it to decide whether to delete the
	 * raw file.
	 */
	private boolean mWaveBuilt = false;
	private String mOutputFileName = null;
	private String mTempFileName = null;

	public boolean isRecording() {
		return mIsRecording;
	}

	public WaveAudioRecorder(String waveFileName) {
		mOutputFileName = waveFileName;
		mTempFileName = waveFileName + ".raw";
		// The minimum buffer size is used both for the AudioRecord and as the chunk size for reads
		// and the WAVE copy.
		mBufferSize = AudioRecord.getMinBufferSize(RECORDER_SAMPLERATE, RECORDER_CHANNELS, RECORDER_AUDIO_ENCODING);
	}

	public void start() {
		mAudioRecorder = new AudioRecord(
				MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE,
				RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING,
				mBufferSize);

		mAudioRecorder.startRecording();

		mIsRecording = true;
		mRecordingThread = new Thread(new Runnable() {
			@Override
			public void run() {
				writeAudioDataToFile();
			}
		});
		mRecordingThread.start();
	}

	public void stop() {
		if (mAudioRecorder != null) {
			mIsRecording = false;
			try {
				// Joining first ensures the thread has finished reading and closed the raw file
				// before the recorder is stopped and the WAVE file is built.
				mRecordingThread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			mAudioRecorder.stop();
			mAudioRecorder.release();
			mAudioRecorder = null;
			mRecordingThread = null;
		}
		// Runs even when nothing was started; a missing raw file is caught in buildWaveFile,
		// leaving mWaveBuilt false.
		buildWaveFile(mTempFileName, mOutputFileName);
		if (mWaveBuilt) {
			deleteFile(mTempFileName);
		}
	}

	public void cancel() {
		if (mIsRecording) {
			if (mAudioRecorder != null) {
				mIsRecording = false;
				try {
					mRecordingThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				mAudioRecorder.stop();
				mAudioRecorder.release();
				mAudioRecorder = null;
				mRecordingThread = null;
			}
			deleteFile(mTempFileName);
			deleteFile(mOutputFileName);
		}
	}

	private void writeAudioDataToFile() {
		byte data[] = new byte[mBufferSize];

		FileOutputStream os = null;
		try {
			// If the raw file can't be opened, nothing is written and the thread returns at once.
			os = new FileOutputStream(mTempFileName);
		} catch (FileNotFoundException e) {
		}
		if (os != null) {
			while (mIsRecording) {
				// Reads that fail or return nothing are skipped; only the bytes read are written.
				int read = mAudioRecorder.read(data, 0, mBufferSize);
				if (read > 0) {
					try {
						os.write(data, 0, read);
					} catch (IOException e) {
					}
				}
			}
			try {
				os.close();
			} catch (IOException e) {
			}
		}
	}

	private void deleteFile(String fileName) {
		File file = new File(fileName);
		file.delete();
	}

	private void buildWaveFile(String pcmFileName, String waveFileName) {
		FileInputStream in = null;
		FileOutputStream out = null;

		long totalAudioLength = 0;
		long longSampleRate = RECORDER_SAMPLERATE;
		int channels = 1;
		// 16 bits times 8000 samples times 1 channel divided by 8 gives 16000 bytes per second.
		long byteRate = RECORDER_BPP * RECORDER_SAMPLERATE * channels / 8;

		byte[] data = new byte[mBufferSize];

		mWaveBuilt = false;
		try {
			in = new FileInputStream(pcmFileName);
			out = new FileOutputStream(waveFileName);
			// The raw size is read before copying because the header, written first, must hold the
			// data length.
			totalAudioLength = in.getChannel().size();
			long totalDataLength = totalAudioLength + 36; // RIFF chunk size: audio data plus the remaining 36 header bytes
			WriteWaveFileHeader(out, totalAudioLength, totalDataLength, longSampleRate, channels, byteRate);
			int read = 0;
			while ((read = in.read(data)) != -1) {
				out.write(data, 0, read);
			}
			mWaveBuilt = true;
		} catch (FileNotFoundException e) {
		} catch (IOException e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * Builds the standard 44-byte PCM WAVE header, storing each multi-byte field little-endian by
	 * masking successive 8-bit shifts; for example, the sample rate 8000 (0x1F40) becomes bytes
	 * 0x40, 0x1F, 0, 0. Only the low 32 bits of each length are written.
	 */
	private void WriteWaveFileHeader(FileOutputStream out, long totalAudioLength, long totalDataLength,
			long longSampleRate, int channels, long byteRate) throws IOException {
		byte[] header = new byte[44];

		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLength & 0xff);
		header[5] = (byte) ((totalDataLength >> 8) & 0xff);
		header[6] = (byte) ((totalDataLength >> 16) & 0xff);
		header[7] = (byte) ((totalDataLength >> 24) & 0xff);
		header[8] = 'W';
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f';
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1;
		header[21] = 0;
		header[22] = (byte) channels; // NO.0
		header[23] = 0;
		header[24] = (byte) (longSampleRate & 0xff); // NO.1
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		header[28] = (byte) (byteRate & 0xff); // NO.2
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// With one channel and 16 bits this is 2 bytes per sample frame.
		header[32] = (byte) (channels * RECORDER_BPP / 8); // block align = NO.0 * NO.3 / 8
		header[33] = 0;
		header[34] = RECORDER_BPP; // bits per sample NO.3
		header[35] = 0;
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLength & 0xff);
		header[41] = (byte) ((totalAudioLength >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLength >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLength >> 24) & 0xff);

		out.write(header, 0, 44);
	}
}
