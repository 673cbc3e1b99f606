// Stand-in for the map SDK's MapTaskManager: runs queued map tasks in order on one background thread (there is no GL thread here).
package net.daum.mf.map.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapTaskManager {

    private static final MapTaskManager sInstance = new MapTaskManager();

    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public static MapTaskManager getInstance() {
        return sInstance;
    }

    public void queueTask(Runnable task, boolean stopGlSwap) {
        mExecutor.execute(task);
    }
}
