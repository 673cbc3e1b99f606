/*
 * Queues requests for server-backed data and fetches them one at a time on a background thread,
 * handing each result to a listener. loadData builds a QueueItem, drops it if an equal item is
 * already queued, and starts a runner thread when none is running. The runner drains the queue
 * until it is empty, clearing the running flag under the same Queue lock that loadData checks. For
 * each item whose listener still reports it visible, the runner either POSTs the parameters and
 * stores the response through AirHashableDataDao, or reuses the stored value when no update is
 * needed, then calls dataLoaded.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.util.Pair;

import java.util.ArrayList;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.AirLog;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirHashableDataDao;

public class AirHashableDataLoader {
	private static final String TAG = AirHashableDataLoader.class.getSimpleName();

	private static final boolean DEBUG_LOG = true;
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	/**
	 * Static, yet assigned by the constructor, so it holds the context of the most recently
	 * constructed instance.
	 */
	private static Context mContext = null;
	private static final AirHashableDataLoader mSingleton = createInstance();

	/**
	 * A FIFO of pending requests; it is also the lock for running.
	 */
	private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();
	private QueueRunner runner = new QueueRunner();
	// Guarded by Queue; true while a runner still has the queue to drain.
	private boolean running = false;
	/**
	 * Created unstarted. It is replaced by a fresh Thread on the same runner whenever the previous
	 * one has finished.
	 */
	private Thread thread = new Thread(runner);

	private static AirHashableDataLoader createInstance() {
		final Context context = AirApplication.getInstance().getApplicationContext();
		return new AirHashableDataLoader(context);
	}

	public static AirHashableDataLoader getInstance() {
		return mSingleton;
	}

	public AirHashableDataLoader(Context context) {
		mContext = context;
	}

	public void loadData(String api, String paramKey, String paramValue, AirHashableData hashableData, DataLoadedListener listener) {
		loadData(api, paramKey, paramValue, null, hashableData, listener);
	}
	/**
	 * Requests without a listener are dropped without being queued.
	 */
	public void loadData(String api, String paramKey, String paramValue, ArrayList<Pair<String, String>> subParams, AirHashableData hashableData, DataLoadedListener listener) {
		if (listener != null) {
			QueueItem item = new QueueItem();
			item.api = api;
			item.param = new Pair<String, String>(paramKey, paramValue);
			item.subParams = subParams;
			item.hashableData = hashableData;
			item.listener = listener;
			synchronized (Queue) {
			// Duplicates are detected with QueueItem.equals, which compares api, key, value and
			// hashableData. A second request that differs only in listener or subParams is
			// therefore discarded.
			if (!Queue.contains(item)) {
				Queue.add(item);
				// Defaults to TERMINATED when getState throws, which leads to a new thread being
				// started below.
				Thread.State threadCurrentState = Thread.State.TERMINATED;
				try {
					threadCurrentState = thread.getState();
				} catch (Exception e) {
				}
				if (DEBUG_LOG) {
					AirLog.printFilterLog(FILTER, "loadData", "api : " + api + ", key : " + paramKey + ", value : " + paramValue + " " + threadCurrentState);
				}
				// start the runner if it has not started yet or has already finished
				if (threadCurrentState == Thread.State.NEW) {
					running = true;
					thread.start();
				} else if (!running || threadCurrentState == Thread.State.TERMINATED) {
					running = true;
					this.thread = new Thread(this.runner);
					thread.start();
				}
			}
			}
		}
	}

	private class QueueRunner implements Runnable {
		public void run() {
			// Every runner thread shares this one QueueRunner, so locking it makes a newly started
			// thread wait while an older one finishes.
			synchronized (this) {
				while (true) {
					final QueueItem item;
					synchronized (Queue) {
						// running is cleared while Queue is still held, so a concurrent loadData
						// either sees the item taken here or sees running false and starts a new
						// thread.
						if (Queue.size() == 0) {
							running = false;
							break;
						}
						item = Queue.remove(0);
					}
					if (item != null && (item.listener == null || item.listener.isVisible(item.hashableData))) {
						// Items with an empty key or value are skipped without calling the
						// listener.
						if (ValidationUtils.isEmpty(item.param.first) || ValidationUtils.isEmpty(item.param.second)) {
							continue;
						}
						String hashedValue = null;
						boolean isDataUpdated = false;
						if (item.hashableData != null && item.hashableData.isUpdateNeeded()) {
							AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(item.api, "POST");
							httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
							httpClient.setParameter(item.param.first, item.param.second);
							if (item.subParams != null) {
								for (Pair<String, String> subParam : item.subParams) {
									httpClient.setParameter(subParam.first, subParam.second);
								}
							}

							// A failed request is ignored, and the listener then receives the
							// value as it stood, null if request() threw, with isDataUpdated
							// false.
							try {
								hashedValue = httpClient.request();
								item.hashableData.setValue(item.hashableData.getServerHash(), hashedValue);
								AirHashableDataDao.getInstance().setData(item.hashableData);
								isDataUpdated = true;
							} catch (Exception e) {
							}
						} else if (item.hashableData != null) {
							hashedValue = item.hashableData.getValue();
						}
						// Visibility is checked again after the network call, because the listener
						// may have become invisible while the request ran.
						if (item.listener != null && item.listener.isVisible(item.hashableData)) {
							item.listener.dataLoaded(hashedValue, item.hashableData, isDataUpdated);
						}
					}
				}
			}
		}
	}

	public interface DataLoadedListener {
		public boolean isVisible(AirHashableData hashableData);
		public void dataLoaded(String data, AirHashableData hashableData, boolean isDataUpdated);
	}

	/**
	 * Only api, the key/value pair and hashableData take part in equality.
	 */
	private final class QueueItem {
		public String api;
		public Pair<String, String> param;
		public ArrayList<Pair<String, String>> subParams;
		public AirHashableData hashableData;
		public DataLoadedListener listener;

		public QueueItem() {
		}

		public boolean equals(Object object) {
			if (object == null) {
				return false;
			}

			QueueItem item = (QueueItem)object;
			return (ValidationUtils.isSame(this.api, item.api) &&
					ValidationUtils.isSame(this.param.first, item.param.first) && 
					ValidationUtils.isSame(this.param.second, item.param.second) &&
					ValidationUtils.isSame(this.hashableData, item.hashableData));
		}
	}

}
