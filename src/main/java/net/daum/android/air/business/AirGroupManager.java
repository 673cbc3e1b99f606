/*
 * Keeps an in-memory list of chat groups that mirrors the group table, loading it through
 * AirGroupDao when it is null and guarding list access with mCachedGroupListLock. Local edits
 * write the database first and then patch the cached list. syncGroupWithServer reconciles both the
 * cache and the table against a server list inside one transaction, downloading 120x120 thumbnails
 * for new or changed photos. The member helpers parse a comma-separated group key after dropping
 * its first character, and resolve each key through AirUserManager. Changes are announced with an
 * UPDATE_GROUP broadcast.
 */
package net.daum.android.air.business;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collections;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkRecipientsInfoQueryManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.AirStopWatch;
import net.daum.android.air.common.HangulUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.repository.dao.AirGroupDao;

public class AirGroupManager {
	private final static String TAG = AirGroupManager.class.getSimpleName();
	private final static boolean TR_LOG = false;
	private final static String FILTER = "mypeople";

	/**
	 * Built eagerly when the class loads, using the application context, so AirApplication must
	 * already have its instance by then.
	 */
	private final static AirGroupManager mSingleton = createInstance();
	
	/**
	 * Cached group rows, or null when not loaded. The accessors below reload it with selectAll
	 * before using it. Elements are matched through AirGroup.equals by contains, remove and
	 * indexOf.
	 */
	private ArrayList<AirGroup> mGroupList;
	private final Object mCachedGroupListLock = new Object();

	private Context mContext;
	private AirGroupDao mAirGroupDao;
	private AirPreferenceManager mPreferenceManager;

	private static AirGroupManager createInstance() {
		final Context context = AirApplication.getInstance().getApplicationContext();
		return new AirGroupManager(context);
	}

	public static AirGroupManager getInstance() {
		return mSingleton;
	}

	public AirGroupManager(Context context) {
		mContext = context;
		mAirGroupDao = AirGroupDao.getInstance();
		mPreferenceManager = AirPreferenceManager.getInstance();
		// The list is filled at construction, so the first getGroupList call normally needs no
		// database read.
		synchronized (mCachedGroupListLock) {
			mGroupList = mAirGroupDao.selectAll();
		}
	}

	/**
	 * Returns a new ArrayList holding the cached elements, so callers can iterate or change the
	 * list without the lock. The AirGroup objects themselves are shared with the cache.
	 */
	public ArrayList<AirGroup> getGroupList() {
		ArrayList<AirGroup> picked_list = new ArrayList<AirGroup>();

		synchronized (mCachedGroupListLock) {
			if (mGroupList == null) {
				mGroupList = mAirGroupDao.selectAll();
			}

			if (mGroupList != null) {
				for (AirGroup item : mGroupList) {
					picked_list.add(item);
				}
			}
			return picked_list;
		}
	}

	/**
	 * An existing entry is replaced by removing it and adding it again, which moves it to the end
	 * of the cached list. The method returns true on every path, including when the list could not
	 * be loaded and nothing was written.
	 */
	public boolean addOrUpdateGroup(Context context, AirGroup group, boolean broadcast) {
		synchronized (mCachedGroupListLock) {
			if (mGroupList == null) {
				mGroupList = mAirGroupDao.selectAll();
			}
		}

		if (mGroupList != null) {
			boolean isExistInDb;
			synchronized (mCachedGroupListLock) {
				isExistInDb = mGroupList.contains(group);
			}
			if (isExistInDb) {
				mAirGroupDao.updateBySeq(group);
				synchronized (mCachedGroupListLock) {
					mGroupList.remove(group);
					mGroupList.add(group);
				}
			} else {
				mAirGroupDao.insert(group);
				synchronized (mCachedGroupListLock) {
					mGroupList.add(group);
				}
			}

			// The broadcast fires only when the caller asks for it, so batch callers can send one
			// broadcast at the end.
			if (broadcast) {
				broadcastGroupUpdate(context);
			}
		}

		return true;
	}

	/**
	 * Clears the group's profile image cache, deletes the row, drops the cached entry and deletes
	 * the stored thumbnail by seq. It then broadcasts unconditionally, even if the group was not
	 * in the list.
	 */
	public void removeGroup(Context context, AirGroup air_group) {
		AirProfileImageLoader.getInstance().deleteCache(air_group.getGpkKey(), AirProfileImageLoader.FLAG_GROUP);

		mAirGroupDao.delete(air_group);

		synchronized (mCachedGroupListLock) {
			if (mGroupList == null) {
				mGroupList = mAirGroupDao.selectAll();
			}

			if (mGroupList != null) {
				mGroupList.remove(air_group);
			}
		}

		AirUserManager.getInstance().deleteGroupThumbnail(air_group.getSeq());

		broadcastGroupUpdate(context);
	}

	/**
	 * Replaces the cache with an empty list rather than null, so later calls do not reload from
	 * the now-empty table.
	 */
	public void removeAllGroup() {
		mAirGroupDao.deleteAll();
		synchronized (mCachedGroupListLock) {
			mGroupList = new ArrayList<AirGroup>();
		}
	}

	public void broadcastGroupUpdate(Context context) {
		Intent intent = new Intent();
		intent.setAction("net.daum.air.UPDATE_GROUP");
		context.sendBroadcast(intent);
	}

	/**
	 * Linear search of the cache for an exact key match, skipping null elements. It returns null
	 * for a null key or when nothing matches.
	 */
	public AirGroup getGroup(String start_key) {
		if (start_key == null) {
			return null;
		}

		synchronized (mCachedGroupListLock) {
			if (mGroupList == null) {
				mGroupList = mAirGroupDao.selectAll();
			}

			if (mGroupList != null) {
				for (AirGroup air_group : mGroupList) {
					if (air_group == null) {
						continue;
					}
					if (air_group.getGpkKey() != null && air_group.getGpkKey().equals(start_key)) {
						return air_group;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Mutates the server objects (their keys and photo URIs) and clears groupFromServer at the
	 * end, so callers cannot reuse that list afterwards.
	 */
	public void syncGroupWithServer(ArrayList<AirGroup> groupFromServer) { 

		AirStopWatch aw = new AirStopWatch();
		aw.start();

		boolean update = false;
		ArrayList<AirGroup> deleteList;

		// A null server list or an unloadable cache leaves both the table and the cache untouched.
		if (groupFromServer == null) {
			return;
		}

		synchronized (mCachedGroupListLock) {
			if (mGroupList == null) {
				mGroupList = mAirGroupDao.selectAll();
			}
	
			if (mGroupList == null) {
				return;
			}
		}

		deleteList = new ArrayList<AirGroup>();

		String myPkKey = mPreferenceManager.getPkKey();

		// All inserts, updates and deletes below share one transaction, which the finally block
		// closes even if a download or DAO call throws.
		final SQLiteDatabase db = mAirGroupDao.beginTransaction();
		try {
		for (AirGroup group : groupFromServer) {
			// When the current user's key is missing from a server group key, it is appended and
			// the result is normalised with SortUtil.GpkKeySort. Without this, the key would not
			// match locally stored keys.
			if (myPkKey != null) {
				if (!ValidationUtils.isContains(group.getGpkKey(), myPkKey)) {
					String addedPkKey = group.getGpkKey() + "," + myPkKey;
					String fixedPkKey = SortUtil.GpkKeySort(addedPkKey);
					group.setGpkKey(fixedPkKey);
				}
			}

			int index;
			AirGroup dbGroup = null;
			synchronized (mCachedGroupListLock) {
				index = mGroupList.indexOf(group);
				if (index != -1) {
					dbGroup = mGroupList.get(index);
				}
			}

			if (index != -1) {
				// update group

				final boolean forceThumbNailDownload = !ValidationUtils.isEmpty(group.getPhotoUri()) && !AirUserManager.getInstance().existGroupThumbnail(group.getSeq()); 

				if (!dbGroup.isSameGroupInfo(group) || forceThumbNailDownload) {
					byte[] imageData = null;
					// Downloads only when the photo URI changed or the thumbnail is missing. A
					// failed download clears the URI, so the row is stored without a photo.
					if (!ValidationUtils.isSame(dbGroup.getPhotoUri(), group.getPhotoUri()) || forceThumbNailDownload) {
						// image download
						imageData = MediaDao.downloadThumbNail(mPreferenceManager.getCookie(), group.getPhotoUri(),
								"120", "120");
						if (imageData == null) {
							group.setPhotoUri("");
						}
					}

					// update db
					mAirGroupDao.updateBySeq(group);
					if (imageData != null) {
						AirUserManager.getInstance().saveGroupThumbnailPhoto(group.getSeq(), imageData);
					}
					synchronized (mCachedGroupListLock) {
						mGroupList.remove(dbGroup);
						mGroupList.add(group);
						update = true;
					}
				}

			} else {
				// add group
				byte[] image_data = null;
				// A new group fetches its thumbnail only when it has a photo URI. A failed fetch
				// stores the group with an empty URI.
				if (!ValidationUtils.isEmpty(group.getPhotoUri())) {
					image_data = MediaDao.downloadThumbNail(mPreferenceManager.getCookie(), group.getPhotoUri(),
							"120", "120");
					if (image_data == null) {
						group.setPhotoUri("");
					}
				}

				mAirGroupDao.insert(group);
				if (image_data != null) {
					AirUserManager.getInstance().saveGroupThumbnailPhoto(group.getSeq(), image_data);
				}
				synchronized (mCachedGroupListLock) {
					mGroupList.add(group);
					update = true;
				}
			}
		}

		synchronized (mCachedGroupListLock) {
			// Stale groups are looked for only when the cache is larger than the server list. For
			// example, with 5 cached groups and 4 from the server, each cached group absent from
			// the server list is collected and removed.
			if (mGroupList.size() > groupFromServer.size()) {
				for (AirGroup he : mGroupList) {
					if (!groupFromServer.contains(he)) {
						deleteList.add(he);
						update = true;
					}
				}
			}
	
			// Deletions are collected first and removed afterwards, because removing entries
			// inside the for-each over mGroupList would break that iteration.
			for (AirGroup delete_group : deleteList) {
				mGroupList.remove(delete_group);
			}
		}

		for (AirGroup dg : deleteList) {
			mAirGroupDao.delete(dg);
		}

		} finally {
			mAirGroupDao.endTransaction(db);
		}

		// The broadcast is sent after the transaction is closed, and only if something was
		// inserted, replaced or deleted.
		if (update) {
			broadcastGroupUpdate(mContext);
		}

		groupFromServer.clear();

	}

	//
	// Processing for search manager, sorting

	public ArrayList<AirGroup> getSearchList(ArrayList<AirGroup> group_list, String keyword, String sort_key) {
		// A group matches when getPn() contains the keyword, or otherwise when
		// HangulUtils.getHangulChosungSearch accepts its name. The input order is kept unless
		// sort_key is non-null.
		ArrayList<AirGroup> search_list = new ArrayList<AirGroup>();

		for (AirGroup group : group_list) {
			if (ValidationUtils.isContains(group.getPn(), keyword)) {
				search_list.add(group);
			} else if (HangulUtils.getHangulChosungSearch(group.getName(), keyword)) {
				search_list.add(group);
			}
		}

		if (sort_key != null) {
			sort(search_list, sort_key);
		}

		return search_list;
	}

	/**
	 * Only the key "name" sorts, using SortUtil.AirGroupNameCompare. Any other key, or null,
	 * leaves the list unchanged.
	 */
	public void sort(ArrayList<AirGroup> groups, String sort_key) {
		if (groups != null) {
			if ("name".equals(sort_key)) {
				Collections.sort(groups, new SortUtil.AirGroupNameCompare());
			}
		}

	}

	/**
	 * Looks up the group by key and decodes its stored thumbnail for the device density. Returns
	 * null when the group is unknown or has no thumbnail data.
	 */
	public Bitmap getThumbNail(String gpkKey) {
		AirGroup group = getGroup(gpkKey);
		if (group != null) {
			byte[] image_data = AirUserManager.getInstance().getGroupThumbnail(group.getSeq());
			if (image_data != null) {
				return PhotoUtils.decodeByteArrayByDeviceDensity(mContext, image_data);
			}
		}

		return null;
	}

	public ArrayList<AirUser> getGroupMembersExceptMe(String gpkKey) {

		// The first character of the key is dropped before splitting; for example "Xa,b,c" gives
		// a, b and c. The current user's key is skipped, and unknown keys become placeholder users
		// with the unknown_user name and that key.
		final String[] arrPkKey = gpkKey.substring(1).split(",");
		final ArrayList<AirUser> profileList = new ArrayList<AirUser>();

		for (String pkKey : arrPkKey) {
			if (!pkKey.equals(AirPreferenceManager.getInstance().getPkKey())) {
				AirUser profile = AirUserManager.getInstance().getMyPeople(pkKey);
				if (profile != null) {
					profileList.add(profile);
				} else {
					AirUser unknown = new AirUser();
					unknown.setName(mContext.getResources().getString(R.string.unknown_user));
	
					unknown.setPkKey(pkKey);
	
					profileList.add(unknown);
				}
			}
		}

		return profileList;
	}

	public ArrayList<AirUser> getGroupMembersExceptMeAndBlockedWithdrawed(String gpkKey) {
		final String[] arrPkKey = gpkKey.substring(1).split(",");
		final ArrayList<AirUser> profileList = new ArrayList<AirUser>();

		for (String pkKey : arrPkKey) {
			if (!pkKey.equals(AirPreferenceManager.getInstance().getPkKey())) {
				AirUser profile = AirUserManager.getInstance().getMyPeople(pkKey);
				if (profile != null) {
					// Known users who are blocked or withdrawn are left out, while unknown keys
					// are still returned as placeholders.
					if (profile.isBlocked() || profile.isWithdrawedUser()) {
						continue;
					}
					profileList.add(profile);
				} else {
					AirUser unknown = new AirUser();
					unknown.setName(mContext.getResources().getString(R.string.unknown_user));
	
					unknown.setPkKey(pkKey);
	
					profileList.add(unknown);
				}
			}
		}

		return profileList;
	}


	public int getGroupMembersCount(String gpkKey) {
		return getGroupMembersCount(gpkKey, false);
	}

	/**
	 * Counts the entries after the first character. For example, "Xa,b,c" counts 3, or 2 with
	 * exceptMe when ValidationUtils.isContains finds the current user's key in the string. An
	 * empty key gives 0.
	 */
	public int getGroupMembersCount(String gpkKey, boolean exceptMe) {
		if (ValidationUtils.isEmpty(gpkKey)) {
			return 0;
		}
		boolean isContainsMe = false;
		int count = 0;

		if (exceptMe) {
			if (ValidationUtils.isContains(gpkKey, AirPreferenceManager.getInstance().getPkKey())) {
				isContainsMe = true;
			}
		}

		final String[] arrPkKey = gpkKey.substring(1).split(",");
		count = arrPkKey.length;

		if (isContainsMe) {
			count--;
		}
		return count;
	}

	public String getGroupMembersName(String gpkKey, boolean isSendToServer) {
		
		if (ValidationUtils.isEmpty(gpkKey)) {
			return null; 
		}
		
		// Joins the display names of all members except the current user with commas, using
		// unknown_user for keys without a profile. When isSendToServer is set, those keys are
		// passed to TalkRecipientsInfoQueryManager.query.
		final String[] arrPkKey = gpkKey.substring(1).split(",");
		String strGroupMembers = "";

		ArrayList<String> unknownPkKeyList = new ArrayList<String>();

		for (String pkKey : arrPkKey) {
			if (!pkKey.equals(AirPreferenceManager.getInstance().getPkKey())) {
				if (strGroupMembers.length() != 0) {
					strGroupMembers += ",";
				}
				AirUser profile = AirUserManager.getInstance().getMyPeople(pkKey);
				if (profile != null) {
					strGroupMembers += profile.getName();
				} else {
					strGroupMembers += mContext.getResources().getString(R.string.unknown_user);

					unknownPkKeyList.add(pkKey);
				}
			}
		}

		if (isSendToServer && unknownPkKeyList != null && unknownPkKeyList.size() > 0) {
			TalkRecipientsInfoQueryManager.getInstance().query(unknownPkKeyList.toArray(new String[1]));
		}
		return strGroupMembers;
	}

	/**
	 * Builds a display name for the group from its members' names (excluding me).
	 * If the joined names exceed 15 characters, a shortened "first member + count" format is used.
	 * @param gpkKey	pkkey String
	 * @return the group display name, or null if the key is empty or has fewer than two members
	 */
	@SuppressLint("StringFormatMatches")
	public String getGroupMembersFormatName(String gpkKey) {
		if (ValidationUtils.isEmpty(gpkKey)) {
			return null; 
		}
		
		final String[] arrPkKey = gpkKey.substring(1).split(",");
		// Keys with fewer than two entries after the first character give null.
		if (arrPkKey == null || arrPkKey.length < 2) {
			return null;
		}
		String strGroupMembers = "";
		String lastName = null;
		int i = 0;

		// i counts every entry, including the current user, and a comma follows each name except
		// the last entry's. If the current user is the last entry, a trailing comma is left
		// behind, and it is trimmed below.
		for (String pkKey : arrPkKey) {
			i++;
			if (!pkKey.equals(AirPreferenceManager.getInstance().getPkKey())) {
				String disp_name = null;
				AirUser profile = AirUserManager.getInstance().getMyPeople(pkKey);
				if (profile != null) {
					disp_name = profile.getName();
					// lastName ends up holding the first known member's name, not the last one's.
					if (ValidationUtils.isEmpty(lastName)) {
						lastName = disp_name;
					}
				} else {
					disp_name = mContext.getResources().getString(R.string.unknown_user);
				}
				strGroupMembers += disp_name;
				if (arrPkKey.length > i) {
					strGroupMembers += ",";
				}
			}
		}

		if (strGroupMembers.endsWith(",")) {
			strGroupMembers = strGroupMembers.substring(0, strGroupMembers.length() - 1);
		}
			
		if (ValidationUtils.isEmpty(lastName)) {
			lastName = mContext.getResources().getString(R.string.unknown_user);
		}
		// The title budget is 15 minus the locale's postfix length, minus one more when there are
		// 10 or more entries. For example, a postfix length of 4 with 12 entries leaves 10
		// characters, so a 12-character name becomes its first 8 characters plus "..". The count
		// passed to the format is the entry count minus one.
		if (strGroupMembers.length() > 15) {
			int patternPersonCount = AirLocaleManager.getInstance().getDefaultGroupNameFormatPostfixLen();
			if (arrPkKey.length >= 10) {
				++patternPersonCount;
			}
			int patternTitleLength = 15 - patternPersonCount;
			if (lastName.length() > patternTitleLength) {
				lastName = lastName.substring(0, patternTitleLength - 2) + "..";
			}
			strGroupMembers = mContext.getString(R.string.gourp_name_format, lastName, arrPkKey.length - 1);
		}

		return strGroupMembers;
	}
}
