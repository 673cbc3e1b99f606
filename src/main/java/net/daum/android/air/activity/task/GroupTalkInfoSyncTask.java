/*
 * Uploads the group id, photo key and title of every locally stored group talk to the server at
 * most once, using a preference flag as the "already done" marker. The public entry point reads
 * all topics from the local DAO, keeps only group talks, turns them into a JSON array string and
 * POSTs it with the session cookie. The flag is set only at the end of a run that either found no
 * group talks or got a non-empty response. Every failure path returns early without setting it, so
 * a later call tries again.
 */
package net.daum.android.air.activity.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirTopicDao;

public class GroupTalkInfoSyncTask {

	private static final boolean TR_LOG = false;
	private static final String TAG = GroupTalkInfoSyncTask.class.getSimpleName();

	private static final String KEY_GID = "gid";
	private static final String KEY_PHOTO = "photo";
	private static final String KEY_TITLE = "title";
	private static final String FILTER = "mypeople";

	public static void uploadGroupTalkInfoForSyncOnce() {

		// Once a run has completed, this returns immediately on every later call.
		if (AirPreferenceManager.getInstance().getGroupTalkSyncOnceFor361()) {
			return;
		}

		ArrayList<AirTopic> talkList = null;
		// A null list or a DAO exception ends the run with the flag still unset.
		try {
			talkList = AirTopicDao.getInstance().selectAll();
			if (talkList == null) {
				return;
			}
		} catch (Exception ignore) {
			return;
		}

		ArrayList<AirTopic> groupTalkList = new ArrayList<AirTopic>();

		for (AirTopic talk : talkList) {
			// Keeps only non-null topics that have a non-empty gid and report themselves as group
			// talks.
			if (talk != null && !ValidationUtils.isEmpty(talk.getGid()) && talk.isGroupTalk()) {
				groupTalkList.add(talk);
			}
		}

		// With no group talks nothing is sent, but control still falls through to set the flag, so
		// such an account never checks again.
		if (groupTalkList.size() > 0) {
			String jsonArrayString = makeJsonStringForGroupTalkSync(groupTalkList);

			String responseStr = null;
			try {
				if (jsonArrayString != null) {
					AirHttpClient airHttpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.SYNC_GROUP_STATUS, "POST");
					String cookie = AirPreferenceManager.getInstance().getCookie();
					airHttpClient.setCookie(cookie);
					airHttpClient.setParameter("data", jsonArrayString);
					responseStr = airHttpClient.request();
				}
			} catch (Exception ignore) {
				return;
			}

			// A null or empty response counts as failure and skips the flag; the response content
			// is not inspected further.
			if (ValidationUtils.isEmpty(responseStr)) {
				return;
			}
		}

		AirPreferenceManager.getInstance().setGroupTalkSyncOnceFor361(true);
	}

	/**
	 * Builds one JSON object per topic with the gid, photo and title keys listed in keyList. It
	 * falls back to "[]" when the list is null or JsonUtil throws, and in the second case an empty
	 * array would then be posted.
	 */
	private static String makeJsonStringForGroupTalkSync(final ArrayList<AirTopic> groupTalkList) {
		String json = "[]";
		if (groupTalkList != null) {

			List<String> keyList = new ArrayList<String>();
			keyList.add(KEY_GID);
			keyList.add(KEY_PHOTO);
			keyList.add(KEY_TITLE);

			List<Map<String, String>> keyValueMapList = new ArrayList<Map<String, String>>();
			for (AirTopic talk : groupTalkList) {
				Map<String, String> keyValueMap = new HashMap<String, String>();
				keyValueMap.put(KEY_GID, talk.getGid());
				keyValueMap.put(KEY_PHOTO, talk.getPhotoKey());
				keyValueMap.put(KEY_TITLE, talk.getTitle());
				keyValueMapList.add(keyValueMap);
			}

			try {
				json = JsonUtil.makeJsonArrayString(keyList, keyValueMapList);
			} catch (Exception e) {
			}
		}

		return json;
	}

}
