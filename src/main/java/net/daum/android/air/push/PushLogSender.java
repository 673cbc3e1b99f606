/*
 * Batches push-message sequence keys by channel (DaumOn, AOM, GCM) and uploads them as client logs
 * from one background thread. Callers of the three send...Log methods only enqueue a (type, key)
 * pair and return at once. The worker thread drains the queue and appends each key to a
 * comma-separated buffer for its channel. Once the queue has stayed empty for about 500 ms, it
 * posts every non-empty buffer to the client-log URL. The three buffers are touched only by the
 * worker thread, so the queue is the only state shared between threads.
 */
package net.daum.android.air.push;

import android.os.SystemClock;
import android.util.Pair;

import java.util.concurrent.LinkedBlockingQueue;

import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

public class PushLogSender {
	private static final String TAG = PushLogSender.class.getSimpleName();

	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;

	/**
	 * Created during class initialisation, so the first call to getInstance() also starts the
	 * worker thread. Instance fields, including the queue, are initialised before the constructor
	 * body starts that thread.
	 */
	private static final PushLogSender mSingleton = createInstance();
	/**
	 * The queue is unbounded, so add() never blocks or fails for capacity, and callers never wait
	 * on the network.
	 */
	private final LinkedBlockingQueue<Pair<Integer, String>> mLogSequenceQueue = new LinkedBlockingQueue<Pair<Integer, String>>();

	private interface PUSH_TYPE {
		public static final int DAUMON = 0;
		public static final int AOM = 1;
		public static final int GCM = 2;
	}

	/**
	 * Each constructor call starts another worker thread that loops forever, so callers go through
	 * getInstance().
	 */
	public PushLogSender() {
		new Thread(new LogSenderRunnable()).start();
	}

	private static PushLogSender createInstance() {
		return new PushLogSender();
	}

	public static PushLogSender getInstance() {
		return mSingleton;
	}

	public void sendDaumOnMessageLog(String key) {
		mLogSequenceQueue.add(new Pair<Integer, String>(PUSH_TYPE.DAUMON, key));
	}

	public void sendAOMMessageLog(String key) {
		mLogSequenceQueue.add(new Pair<Integer, String>(PUSH_TYPE.AOM, key));
	}

	public void sendGCMMessageLog(String key) {
		mLogSequenceQueue.add(new Pair<Integer, String>(PUSH_TYPE.GCM, key));
	}

	private class LogSenderRunnable implements Runnable {
		private String mDaumOnSequenceLog = "";
		private String mAOMSequenceLog = "";
		private String mGCMSequenceLog = "";

		public LogSenderRunnable() {
		}

		@Override
		public void run() {
			if (mLogSequenceQueue == null)
				return;

			// take() blocks while the queue is empty. After a key is appended, the 500 ms sleep
			// lets a burst of keys collect into one upload. The second isEmpty check skips the
			// upload if more keys arrived during the sleep.
			while (true) {
				try {
					Pair<Integer, String> seqPair = mLogSequenceQueue.take();
					appandSeqLogString(seqPair);
				} catch (Exception e) {
				}

				if (mLogSequenceQueue.isEmpty()) {
					SystemClock.sleep(500);
				}

				// Send the collected sequences once the queue has been idle
				if (mLogSequenceQueue.isEmpty()) {
					boolean isSentComplete = false;

					if (!ValidationUtils.isEmpty(mDaumOnSequenceLog)) {
						isSentComplete = sendLog(getSubject(PUSH_TYPE.DAUMON), mDaumOnSequenceLog);
						// A buffer is cleared only after a successful post. On failure it is kept
						// and goes out, with later keys appended, on the next idle pass, and that
						// pass only happens after another key has been taken.
						if (isSentComplete) {
							mDaumOnSequenceLog = "";
						}
					}

					if (!ValidationUtils.isEmpty(mAOMSequenceLog)) {
						isSentComplete = sendLog(getSubject(PUSH_TYPE.AOM), mAOMSequenceLog);
						if (isSentComplete) {
							mAOMSequenceLog = "";
						}
					}

					if (!ValidationUtils.isEmpty(mGCMSequenceLog)) {
						isSentComplete = sendLog(getSubject(PUSH_TYPE.GCM), mGCMSequenceLog);
						if (isSentComplete) {
							mGCMSequenceLog = "";
						}
					}
				}
			}
		}

		/**
		 * Pairs with a null type or an empty key are dropped. For example, AOM keys "12" then "15"
		 * build "12,15", because the comma is added only when the buffer already holds something.
		 */
		private void appandSeqLogString(Pair<Integer, String> seqPair) {
			if (seqPair != null && seqPair.first != null && !ValidationUtils.isEmpty(seqPair.second)) { 
				switch (seqPair.first) {
				case PUSH_TYPE.DAUMON:
					if (mDaumOnSequenceLog.length() > 0) {
						mDaumOnSequenceLog += ",";
					}

					mDaumOnSequenceLog += seqPair.second;
					break;
				case PUSH_TYPE.AOM:
					if (mAOMSequenceLog.length() > 0) {
						mAOMSequenceLog += ",";
					}

					mAOMSequenceLog += seqPair.second;
					break;
				case PUSH_TYPE.GCM:
					if (mGCMSequenceLog.length() > 0) {
						mGCMSequenceLog += ",";
					}

					mGCMSequenceLog += seqPair.second;
					break;
				}
			}
		}

		private String getSubject(int pushType) {
			String subject = "";
			switch (pushType) {
			case PUSH_TYPE.DAUMON:
				subject = "DaumOn Msg";
				break;
			case PUSH_TYPE.AOM:
				subject = "AOM Msg";
				break;
			case PUSH_TYPE.GCM:
				subject = "GCM Msg";
				break;
			}

			return subject;
		}

		/**
		 * Success means request() returned without throwing; the response itself is not examined.
		 * Any exception, including one from getHttpClient, yields false.
		 */
		private boolean sendLog(String subject, String seqlog) {
			boolean result = false;
			AirHttpClient mHttpClient = null;
			try {
				mHttpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CLIENT_LOG, "POST");
				mHttpClient.setParameter("subject", subject);
				mHttpClient.setParameter("content", seqlog);
				mHttpClient.request();
				result = true;
			} catch (Exception e) {
			}

			return result;
		}
	}
}
