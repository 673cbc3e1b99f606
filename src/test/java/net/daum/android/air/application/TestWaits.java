package net.daum.android.air.application;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** Waiting, at most 30 s, for what the app does on its background threads and posts to the main looper. */
public final class TestWaits {
    private TestWaits() {
    }

    /** Runs the main looper's posted work until the condition holds; fails if it doesn't within 30 s. */
    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 600 && !done.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(done.call());
    }

    /** Waits, at most 30 s, until the AsyncTasks queued so far have run (they run one after another). */
    public static void awaitAsyncTasks() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }
}
