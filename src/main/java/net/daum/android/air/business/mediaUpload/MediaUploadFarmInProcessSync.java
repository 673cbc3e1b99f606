package net.daum.android.air.business.mediaUpload;

/**
 * 이미 존재하는 정보가 유효하지 않으면서, 같은 시점에 다른 쓰레드가 생성중이라고 표시된 경우
 * 생성 작업을 동기화 처리하기 위해 만들어진다.
 */
public class MediaUploadFarmInProcessSync {
	private static final String LOG_TAG = MediaUploadFarmInProcessSync.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";
 
	/**
	 * Read and written only inside synchronized(lock).
	 */
	private static boolean inProgressFlag = false;

 	// lock
	// 내부 flag와 blocking을 위한 lock object가 필요해서 전역 하나 고정해놓고 쓰려는 의도
 	private final static Object lock = new Object();

	/**
	 * If another thread holds the in-progress flag, this blocks until Notify or NotifyAll, then
	 * claims the flag. Interruptions are swallowed. Each Wait must be followed by a release on
	 * every path.
	 */
	public static void Wait() {
		synchronized(lock) {
			while (inProgressFlag) {
				try {
					lock.wait();
				} catch(Exception e) {
				}
			}
			inProgressFlag = true;
		}
	}
 
	public static void Notify() {
		synchronized(lock) {
			inProgressFlag = false;
			// Wakes only one waiter.
			lock.notify();
		}
	}
	public static void NotifyAll() {
		synchronized(lock) {
			inProgressFlag = false;
			lock.notifyAll();
		}
	}
 
}
