/*
 * Captures microphone audio and plays received audio for a call through one shared, lazily created
 * instance. initAudio stores the sample rate and frame size and sizes the buffers; start() opens
 * an AudioRecord and an AudioTrack using the record source and stream type from
 * AirAudioModeManager, then runs RecordThread, which sends each recorded frame to
 * mVoIPJNIWrapper.JNIaudioWrite, and TrackThread, which plays what JNIaudioRead returns. Both
 * threads pace themselves to one frame every frameSize*1000/sampleRate milliseconds. stop() ends
 * each loop through its running flag, joins the thread and releases the device, and suspend and
 * resume wrap stop and start. testInitialize can open both devices ahead of start, which then
 * reuses them.
 */
package net.daum.android.air.voip20.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.voip20.mVoIPJNIWrapper;

public class AirAudioResource
{
	public static final String TAG = AirAudioResource.class.getSimpleName();
	/**
	 * Set by getInstance and cleared by release; the static suspend and resume do nothing while it
	 * is null.
	 */
	public static AirAudioResource instance = null;
	
	private static final String FILTER = "TEST";
	private static final boolean TR_LOG = false;
	private static final boolean DBG_LOG = false;
	
	private int sampleRate;
	private int frameSize;
	private int min_sendBufSize;
	private int min_recvBufSize;
	private AudioRecord audioRecord;
	private AudioTrack audioTrack;
	
	private boolean flagIsRunningRecord = false;
	private boolean flagIsRunningPlay = false;
	/**
	 * Set only when suspendProcess actually stopped an open recorder, so resumeProcess restarts
	 * only after a real suspend.
	 */
	private boolean flagSuspended = false;
	
	/**
	 * True while a device opened by testInitialize waits to be reused by start_record or
	 * start_track.
	 */
	private boolean testRecordInitialized = false;
	private boolean testTrackInitialized = false;
	
	private RecordThread recordThread = null;
	private TrackThread trackThread = null;
	
	public static AirAudioResource getInstance()
	{
		synchronized (AirAudioResource.class)
		{
			if(instance == null)
			{
				instance = new AirAudioResource();
			}
		}
		
		return instance;
	}
	
	public void initAudio(int sampleRate, int frameSize)
	{
		this.sampleRate = sampleRate;
		this.frameSize = frameSize;
		
		// The record buffer is 30 times the platform minimum and the playback buffer exactly the
		// minimum, both for mono 16-bit PCM.
		min_sendBufSize = AudioRecord.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT)*30;
		min_recvBufSize = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)*1;
		
		// Devices are opened only later, in testInitialize or start.
		audioRecord = null;
		audioTrack = null;
	}

	public static void resume()
	{
		if(instance != null)
			instance.resumeProcess();
	}
	
	public void resumeProcess()
	{
		if(flagSuspended)
		{
			start();
			flagSuspended = false;
		}
	}
	
	public static void suspend()
	{
		if(instance!=null)
			instance.suspendProcess();
	}
	
	public void suspendProcess()
	{
		if(audioRecord!=null)
		{
			stop();
			flagSuspended = true;
		}
	}
	
	/**
	 * Drops the shared reference only; devices and threads are left as they are, so stop() is what
	 * closes them.
	 */
	public void release()
	{
		instance = null;
	}

	public void testInitialize() throws Exception
	{
		testRecordInitialized = false;
		testTrackInitialized = false;
		
		// The recorder is tried first; a failure releases it and throws before the track is
		// attempted.
		testRecordInitialized = audioRecordInitialize();
		
		if(!testRecordInitialized)
		{
			if(audioRecord!=null)
			{
				try{audioRecord.release();}catch(Exception e){}
				audioRecord = null;
			}
			throw new Exception("record initialize fail");
		}
		
		testTrackInitialized = audioTrackInitialize();
		if (!testTrackInitialized)
		{
			if(audioTrack!=null)
			{
				try{audioTrack.release();}catch(Exception e){}
				audioTrack = null;
			}
			throw new Exception("track initialize fail");
		}

	}

	private boolean audioRecordInitialize()
	{
		boolean bInitOK = true;
		try
		{
			// Reads the record source at this moment, so the current Bluetooth and headset state
			// decides the input.
			audioRecord = new AudioRecord(AirAudioModeManager.getRecordSource(), sampleRate, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, min_sendBufSize);
		}
		catch(Exception e){bInitOK = false;}
		catch(ExceptionInInitializerError e){bInitOK = false;}
		
		// A constructor that returns without throwing can still leave the object uninitialized, so
		// the state is checked as well.
		if(audioRecord == null || audioRecord.getState()!=AudioRecord.STATE_INITIALIZED)
		{
			bInitOK = false;
		}
		
		return bInitOK;
	}
	
	private boolean audioTrackInitialize()
	{
		boolean bInitOK = true;
		try
		{
			audioTrack = new AudioTrack(AirAudioModeManager.getStreamType(), sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, min_recvBufSize,AudioTrack.MODE_STREAM);
		}
		catch(Exception e){bInitOK = false;}
		catch(ExceptionInInitializerError e){bInitOK = false;}
		
		if(audioTrack == null || audioTrack.getState()!=AudioTrack.STATE_INITIALIZED)
		{
			bInitOK = false;
		}
		
		return bInitOK;
	}
	
	/**
	 * Exceptions are swallowed; start_record and start_track release their own device on failure,
	 * and the thread for a null device exits on its first pass.
	 */
	public void start()
	{
		try
		{
			// start record
			start_record();
			// start track
			start_track();
			
			// start record thead
			recordThread = new RecordThread();
			recordThread.start();
			// start track thread
			trackThread = new TrackThread();
			trackThread.start();
		}
		catch(Exception e){}
	}
	
	private void start_record() throws Exception
	{
		// The running flag is set before the device opens so the thread loop can run; it stays
		// true even if opening fails.
		flagIsRunningRecord = true;
		try
		{
			// The system audio mode is switched before the recorder opens, and only when
			// AirAudioModeManager allows it.
			if(AirAudioModeManager.isSetMode())
			{
				AudioManager localAudioManager = (AudioManager)AirApplication.getInstance().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
				int mode = AirAudioModeManager.getAudioMode();
				localAudioManager.setMode(mode);
				AirAudioModeManager.setCurrentMode(mode);
			}
			
			// A recorder opened by testInitialize is reused once and the flag cleared, so the next
			// start opens a fresh one.
			if(testRecordInitialized)
			{
				testRecordInitialized = false;
			}
			else
			{
				if(audioRecordInitialize() == false)
					throw new Exception("record initialize fail");
			}
			
			audioRecord.startRecording();
		}
		catch(Exception e)
		{
			if(audioRecord!=null)
			{
				try{audioRecord.release();}
				catch(Exception e1){}
				audioRecord = null;
			}
		}
	}
	
	private void start_track() throws Exception
	{
		flagIsRunningPlay = true;
		try
		{
			if(testTrackInitialized)
			{
				testTrackInitialized = false;
			}
			else
			{
				if(audioTrackInitialize() == false)
					throw new Exception("track initialize fail");
			}
			
			// A zero-filled buffer the size of the whole track buffer is written before play(), so
			// playback begins with silence.
			byte[] cleanTrackBuff = new byte[min_recvBufSize];
			audioTrack.write(cleanTrackBuff, 0, cleanTrackBuff.length);
			
			audioTrack.play();
		}
		catch(Exception e)
		{
			if(audioTrack!=null)
			{
				try{audioTrack.release();}
				catch(Exception e1){}
				audioTrack = null;
			}
		}
	}
	
	public void stop()
	{
		try
		{
			stop_record();
			stop_track();
		}
		catch(Exception e){}
	}

	/**
	 * Closes a recorder opened by testInitialize without touching threads or running flags.
	 */
	public void stop_test_init_record()
	{
		testRecordInitialized = false;
		if(audioRecord != null)
		{
			try
			{
				try{audioRecord.stop();}
				catch(IllegalStateException e){}
				audioRecord.release();
				audioRecord = null;
			}
			catch(Exception e){}
		}
	}
	
	private void stop_record()
	{
		if((testRecordInitialized || flagIsRunningRecord) && audioRecord != null)
		{
			try
			{
				// The flag is cleared and the recorder stopped before join so the thread's loop
				// ends; release comes only after join so the thread never reads from a released
				// recorder.
				flagIsRunningRecord = false;
				try{audioRecord.stop();}
				catch(IllegalStateException e){}
				
				if(recordThread != null)
				{
					recordThread.join();
					recordThread = null;
				}
				
				audioRecord.release();
				audioRecord = null;
			}
			catch(Exception e){}
		}
	}
	
	private void stop_track()
	{
		if((testTrackInitialized || flagIsRunningPlay) && audioTrack != null)
		{
			try
			{
				flagIsRunningPlay = false;
				try{audioTrack.stop();}
				catch(IllegalStateException e){}
				
				if(trackThread != null)
				{
					trackThread.join();
					trackThread = null;
				}
				
				audioTrack.release();
				audioTrack = null;
			}
			catch(Exception e){}
		}
	}
	
	class RecordThread extends Thread
	{
		@Override
		public void run()
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			// Room for three frames, though each read asks for one frame of samples.
			final short rWriteData[] = new short[frameSize*3];
			int recordLen = 0;
			
			long frameTimeMinus = 0;
			long timeBase = System.currentTimeMillis();
			
			// Integer milliseconds per frame; example: frameSize 160 at 8000 Hz gives 20 ms, so
			// the catch-up limit is 100 ms.
			int frameMsec = frameSize*1000 / sampleRate;
			int frameMsecOverLimit = frameMsec*5;
			
			while(flagIsRunningRecord)
			{
				try
				{
					if(audioRecord!=null && audioRecord.getRecordingState()==AudioRecord.RECORDSTATE_RECORDING)
					{
						// make timing
						long uptimeMsec = timeBase + frameTimeMinus - System.currentTimeMillis();
						
						// uptimeMsec is the time until the next frame is due: timeBase plus
						// frameMsec for each frame already handled, minus now.
						if(uptimeMsec > 0)	// wait for timing
						{
							sleep(uptimeMsec);
						}
						else
						{
							int timeLeftMsec = ((int)uptimeMsec)*-1;
							// More than five frames behind, the backlog is read and discarded and
							// timing restarts from now. Example: 130 ms late with 20 ms frames
							// discards 6 frames.
							if(timeLeftMsec > frameMsecOverLimit)	// gabage read need
							{
								int gabageCnt = timeLeftMsec / frameMsec;		// calc gabage count
								while(gabageCnt > 0)
								{
									recordLen = audioRecord.read(rWriteData, 0, frameSize);
									// Stops discarding early when a read returns no samples.
									if(recordLen == 0)
										break;
									gabageCnt--;
								}
								// changing timing base
								timeBase = System.currentTimeMillis();
								frameTimeMinus = 0;
							}
						}
						
						// call audio write
						recordLen = audioRecord.read(rWriteData, 0, frameSize);
						if(recordLen > 0)
						{
							mVoIPJNIWrapper.JNIaudioWrite(rWriteData, recordLen);
						}

						// Advances one frame per pass even when the read returned nothing.
						frameTimeMinus += frameMsec;
					}
					else
					{
						break;
					}
				}
				catch(Exception e){}
			}
		}
	}
	
	class TrackThread extends Thread
	{
		@Override
		public void run()
		{
			android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
			
			int readCnt = 0;
			// JNIaudioRead fills this buffer and returns how many samples to write; its capacity
			// is five frames.
			final short rReadData[] = new short[frameSize*5];
			
			long frameTimeMinus = 0;
			long timeBase = System.currentTimeMillis();
			int frameMsec = frameSize*1000/sampleRate;
			
			while(flagIsRunningPlay)
			{
				try
				{
					if(audioTrack!=null && (audioTrack.getPlayState()==AudioTrack.PLAYSTATE_PLAYING))
					{
						// make timing
						long uptimeMsec = timeBase + frameTimeMinus - System.currentTimeMillis();
						// Unlike the record loop, a late track thread never skips ahead; it simply
						// stops sleeping until it has caught up.
						if(uptimeMsec > 0)	// wait for timing
						{
							sleep(uptimeMsec);
						}

						// call audio read
						readCnt = mVoIPJNIWrapper.JNIaudioRead(rReadData);
						if(readCnt>0)
							audioTrack.write(rReadData, 0, readCnt);
						
						frameTimeMinus += frameMsec;
					}
					else
					{
						// Leaves once the track is null or no longer playing, as after stop_track
						// calls stop().
						break;
					}
				}
				catch(Exception e){}
			}
		}
	}
}
