package net.daum.mf.common.task;

/**
 * The library's task base: android.os.AsyncTask's API, run by the platform's executor.
 */
public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
