/*
 * Background task that posts a one-line laboratory usage log to the client log endpoint and, when
 * a restart is requested, then relaunches the app. The busy indicator and the relaunch through
 * LaboratorySettingActivity.ReLaunchTask happen only when mNeedAppRestart is set and the parent is
 * a BaseActivity.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

public class LaboratoryLogSendingTask extends AsyncTask<Void, Void, Void> {

	private static final String TAG = LaboratoryLogSendingTask.class.getSimpleName();
	private static final boolean TR_LOG = false;
	
	private static final String FILTER = "mypeople";
	private static final String LABORATORY_USING_LOG = "Laboratory Using";
	
	Activity mParentActivity;
	List<String> mParamList;
	boolean mNeedAppRestart;
	
	public LaboratoryLogSendingTask(Activity parentActivity, List<String> paramList, boolean needAppRestart) {
		mParentActivity = parentActivity;
		mParamList = paramList;
		mNeedAppRestart = needAppRestart;
	}
	
	@Override
	protected void onPreExecute() {
		if (mNeedAppRestart && mParentActivity instanceof BaseActivity) {
			((BaseActivity) mParentActivity).beginBusy(R.string.restarting_app);
		}
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		try {
			// Content is comma-joined with empty entries skipped, e.g. params a, empty, b give
			// "android, pkkey=" plus the stored key, then ", a, b".
			StringBuffer content = new StringBuffer("android");
			content.append(", ");
			content.append("pkkey=");
			content.append(AirPreferenceManager.getInstance().getPkKey());
			for (String para : mParamList) {
				if (!ValidationUtils.isEmpty(para)) {
					content.append(", ").append(para);
				}
			}
			
			AirHttpClient airHttpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CLIENT_LOG, "POST");
			
			airHttpClient.setParameter("subject", LABORATORY_USING_LOG);
			airHttpClient.setParameter("content", content.toString());

			// Any failure, including a null parameter list, is swallowed, so onPostExecute still
			// ends the busy state and relaunches.
			airHttpClient.request();
		} catch (Exception e) {
		}
		
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		// endBusy comes before the relaunch so the busy state begun in onPreExecute is cleared.
		if (mNeedAppRestart && mParentActivity instanceof BaseActivity) {
			BaseActivity parentActivity = (BaseActivity)mParentActivity;
			parentActivity.endBusy();
			
			LaboratorySettingActivity.ReLaunchTask reLaunchTask =
					new LaboratorySettingActivity.ReLaunchTask(parentActivity);
			reLaunchTask.execute();
		}
	}
}
