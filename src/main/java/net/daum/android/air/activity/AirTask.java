/*
 * Runs background work for a BaseActivity: each AsyncTask stage calls the matching activity hook,
 * tagged with the task type fixed at construction, so one activity can drive several kinds of task
 * through the same four hooks.
 */
package net.daum.android.air.activity;

import android.os.AsyncTask;

public class AirTask extends AsyncTask<Void, Integer, Void> {
    public interface Callback {
        public void doInBackground(int taskType);

        public void onPreExecute(int taskType);

        public void onProgressUpdate(int taskType, Integer value);

        public void onPostExecute(int taskType);
    }

    private BaseActivity activity;
    private int mTaskType;

    public AirTask(BaseActivity activity, int taskType) {
        this.activity = activity;
        this.mTaskType = taskType;
    }

    @Override
    protected Void doInBackground(Void... params) {
        activity.doInBackground(mTaskType);
        return null;
    }

    @Override
    protected void onPreExecute() {
        activity.onPreExecute(mTaskType);
    }


    @Override
    protected void onProgressUpdate(Integer... values) {
        // Only the first published value is forwarded, and progress() always publishes exactly
        // one.
        activity.onProgressUpdate(mTaskType, values[0]);
    }

    @Override
    protected void onPostExecute(Void result) {
        activity.onPostExecute(mTaskType);
    }

    /**
     * Public wrapper so the activity's background hook can report progress, since publishProgress
     * itself is protected.
     */
    public void progress(int iProgress) {
        publishProgress(iProgress);
    }
}
