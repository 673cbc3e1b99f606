/*
 * Refreshes the title and photo of a local topic from the server. It fetches the topic and group
 * notice pair for mGid and uses only the topic part. Then it writes the title and photo key into
 * the stored topic, clears its cached profile image and broadcasts a reload of the topic list.
 * Nothing is written when the gid is empty, when the request fails with AirHttpException, when no
 * topic comes back, or when the topic is not in the local DB.
 */
package net.daum.android.air.activity.task;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroupNotice;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class WasGetTopicInfoTask extends AsyncTask<Void, Void, Void> {
	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;
	private String mGid; 
	private AirTopic mReceivedTopic;
	private static final String TAG = WasGetTopicInfoTask.class.getSimpleName();

	public WasGetTopicInfoTask(String gid) {
		mGid = gid;
	}

	@Override
	protected Void doInBackground(Void... values) {
		if (ValidationUtils.isEmpty(mGid)) {
			return null;
		}

		// request to server
		Pair<AirTopic, AirGroupNotice> pair;
		try {
			// Only AirHttpException is caught here, so other exceptions from this call are not
			// caught in this method.
			pair = MessageDao.getGroupMembersAndTopicInfo(AirPreferenceManager.getInstance().getCookie(), mGid);
			if (pair == null) {
				return null;
			}
			mReceivedTopic = pair.first;
			if (mReceivedTopic == null) {
				return null;
			}
		} catch (AirHttpException e) {
			return null;
		}

		// update DB
		try {
			// The local row is changed, not replaced by the server topic, so fields other than
			// title, photo key and thumbnail path keep their stored values.
			AirTopic updateTopic = AirTopicDao.getInstance().selectByGid(mGid);
            if ( updateTopic != null ) {
                updateTopic.setTitle(mReceivedTopic.getTitle());
                updateTopic.setPhotoKey(mReceivedTopic.getPhotoKey());
                // With no photo key the thumbnail path is cleared, so a stale local image is not
                // reused.
                if (ValidationUtils.isEmpty(updateTopic.getPhotoKey())) {
                    updateTopic.setThumbnailLocalPath(null);
                }

                AirTopicDao.getInstance().update(updateTopic);
                // The cache is cleared after the DB update, and the list reload is broadcast last,
                // so a receiver that reloads on it reads the updated row.
                AirProfileImageLoader.getInstance().deleteCache(updateTopic, AirProfileImageLoader.FLAG_GROUP_TOPIC);
                AirApplication.getInstance().getApplicationContext().sendBroadcast(new Intent("net.daum.air.RELOAD_TOPIC_LISTVIEW"));
            }
		} catch (Exception e) {
		}
		return null;
	}

}
