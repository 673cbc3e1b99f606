/*
 * Keeps one process-wide cache of buddy, bot, channel and Facebook recommendation lists, plus the
 * per-type counts that drive the add-friend badge. refreshRecommendCountInfo fetches the counts
 * off the main thread when the cache has expired, drops the cached lists, stamps the update time
 * and broadcasts so screens and the badge update. The list getters serve a non-empty cached list
 * at once or start a GetRecommendUserListTask with a fresh empty list. The delete methods trim a
 * list and its count, then resync the badge. Fields are not locked; only the badge write runs
 * under a lock.
 */
package net.daum.android.air.activity.addfriend;

import android.content.Intent;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.activity.random_chat.RandomChatManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.network.was.api.UserDao;

public class RecommendFriendsCacheManager {
    private static final boolean TR_LOG = false;
    private static final String TAG = RecommendFriendsCacheManager.class.getSimpleName();
	private static final RecommendFriendsCacheManager mSingleton = createInstance();
	/**
	 * Wall-clock time of the last successful count fetch; clearRecommendList resets it to 0.
	 */
	private long mUserLastUpdatedTime = 0;
	private RecommendUserListInfo mRecommendUserInfo;
	
	private ArrayList<AirRecommendUser> mCachedUser = null; // 친구추천 리스트
	private ArrayList<AirRecommendUser> mCachedBot = null; // 봇 추천 리스트
	private ArrayList<AirRecommendUser> mCachedChannel = null; // 채널 추천 리스트	
	private ArrayList<AirRecommendUser> mCachedFacebook = null;
	
	/**
	 * 친구추천 캐싱 리스트 만료시간 
	 */
	public final static int DEFAULT_CACHE_EXPIRE_TIME = 24;
	public final static long HOUR = 60 * 60 * 1000; // 1hour 
	
	private static final String FILTER = "mypeople";
	
	private static RecommendFriendsCacheManager createInstance() {
		return new RecommendFriendsCacheManager();
	}
	
	public static RecommendFriendsCacheManager getInstance() {
		return mSingleton;
	}
	
	public void clearRecommendList() {
		mUserLastUpdatedTime = 0;
		mRecommendUserInfo = null;
		deleteRecommendCache();
	}
	
	private void deleteRecommendCache() {
		this.mCachedBot = null;
		this.mCachedChannel = null;
		this.mCachedFacebook = null;
		this.mCachedUser = null;
	}
	
	public boolean isCacheExpire() {
		long expire = AirPreferenceManager.getInstance().getFriendSuggestionCacheExpireIntervalHour();
		long now = System.currentTimeMillis();
		// Expired when no counts were ever fetched or the last fetch is older than the preferred
		// number of hours; e.g. with 24 hours the limit is 86,400,000 ms, so a fetch made 25 hours
		// ago counts as expired.
		if (mRecommendUserInfo == null || (now - mUserLastUpdatedTime) > (HOUR * expire)) {
			return true;
		}
		return false;
	}

	public RecommendUserListInfo getCachedRecommendCountInfo() {
		return mRecommendUserInfo;
	}

	public void refreshRecommendCountInfo(boolean bForceUpdate) {
		if (bForceUpdate) {
			// Forcing clears the counts, so isCacheExpire below returns true and a fetch always
			// starts.
			clearRecommendList();
		}
		if (isCacheExpire()) {
			// The cookie is read on the calling thread and captured for the background call.
			final String cookie = AirPreferenceManager.getInstance().getCookie();
			new AsyncTask<Void, Void, HashMap<String, String>>() {
				@Override
				protected HashMap<String, String> doInBackground(Void... voids) {
					return UserDao.getRecommendFriendsInfo(cookie);
				}
	
				@Override
				protected void onPostExecute(HashMap<String, String> resultInfo) {
					// A null result leaves the old counts, timestamp and lists untouched.
					if (resultInfo != null) {
						mRecommendUserInfo = new RecommendUserListInfo();
						
						// Integer.parseInt throws NumberFormatException if a value is missing or
						// not numeric.
						mRecommendUserInfo.setRecommendBuddyCount(Integer.parseInt(resultInfo.get("buddyRecommendListCnt")));
						mRecommendUserInfo.setRecommendChannelCount(Integer.parseInt(resultInfo.get("channelRecommendListCnt")));
						mRecommendUserInfo.setRecommendBotCount(Integer.parseInt(resultInfo.get("botRecommendListCnt")));
						mRecommendUserInfo.setRecommendFacebookCount(Integer.parseInt(resultInfo.get("faceBookInviteListCnt")));
						
						// 최종 업데이트된 시각을 갱신함.
						deleteRecommendCache();
			    		mUserLastUpdatedTime = System.currentTimeMillis();
			    		//친구추천탭 badge count 설정 
			    		Intent intent = new Intent();
			            intent.setAction("net.daum.air.UPDATE_RECOMMEND_COUNT_INFO");
			            AirApplication.getInstance().sendBroadcast(intent);
			            
			            syncAddFriendBadgetCount();
			    	}
				}
			}.execute();
		}
	}

	/**
	 * 친구추가 뱃지 카운트를 갱신한다.
	 */
	public void syncAddFriendBadgetCount() {
		// Copied to a local so the thread reports the counts it started with, even if the field is
		// replaced or cleared meanwhile.
		final RecommendUserListInfo recommendUserInfo = mRecommendUserInfo;
		
		if (recommendUserInfo != null) {
			Thread t = new Thread(new Runnable() {
				@Override
				public void run() {
					// Locks on the manager, so two badge syncs started close together write the
					// preference and broadcast one after the other.
					synchronized (RecommendFriendsCacheManager.this) {
						int iRandomChatUnreadCount = RandomChatManager.getInstance().getUnreadMatchListCount();
						// The badge is the total recommendation count plus the unread random-chat
						// matches, e.g. 6 + 4 = 10.
						AirPreferenceManager.getInstance().setAddFriendBadgeCount(recommendUserInfo.getTotalCount() + iRandomChatUnreadCount);
						Intent intent = new Intent();
				        intent.setAction("net.daum.air.SYNC_ADD_FRIEND_BADGE");
				        AirApplication.getInstance().sendBroadcast(intent);
					}
				}
			});
			t.start();
		}
	}
	
	/**
	 * Clears only the buddy list and its count; the other lists keep their entries.
	 */
	public void deleteRecommendFriendAll() {
		mCachedUser = null;
		if (mRecommendUserInfo != null) {
			mRecommendUserInfo.setRecommendBuddyCount(0);
		}
		syncAddFriendBadgetCount();
	}
	
	/**
	 * 특정 inviteKey 를 찾아서 삭제한다.
	 * 
	 * @param inviteKey
	 */
	public void deleteRecommendFriendFromCache(String inviteKey) {
		if (mCachedUser != null) {
			// The remove inside the for-each is followed at once by return, so the iterator never
			// advances after the change and no ConcurrentModificationException occurs; only the
			// first matching entry is removed.
			for (AirRecommendUser user : mCachedUser) {
				if (ValidationUtils.isSame(user.getInviteKey(), inviteKey)) {
					mCachedUser.remove(user);
					if (mRecommendUserInfo != null) {
						// Keeps the count in step with the list; the badge is resynced only when
						// counts exist.
						mRecommendUserInfo.setRecommendBuddyCount(mRecommendUserInfo.getRecommendBuddyCount() - 1);
						syncAddFriendBadgetCount();
					}
					return; 
				}
			}
		}
	}
	
	public void deleteRecommendBotFromCache(String pkKey) {
		if (mCachedBot != null) {
			for (AirRecommendUser user : mCachedBot) {
				if (ValidationUtils.isSame(user.getPkKey(), pkKey)) {
					// Works like deleteRecommendFriendFromCache, but matches on getPkKey.
					mCachedBot.remove(user);
					if (mRecommendUserInfo != null) {
						mRecommendUserInfo.setRecommendBotCount(mRecommendUserInfo.getRecommendBotCount() - 1);
						syncAddFriendBadgetCount();
					}
					return; 
				}
			}
		}
	}
	
	public void deleteRecommendChannelFromCache(String pkKey) {
		if (mCachedChannel != null) {
			for (AirRecommendUser user : mCachedChannel) {
				if (ValidationUtils.isSame(user.getPkKey(), pkKey)) {
					mCachedChannel.remove(user);
					if (mRecommendUserInfo != null) {
						mRecommendUserInfo.setRecommendChannelCount(mRecommendUserInfo.getRecommendChannelCount() - 1);
						syncAddFriendBadgetCount();
					}
					return; 
				}
			}
		}
	}
	
	/**
	 * Empties the Facebook list only if it was loaded; otherwise the count and badge are left
	 * unchanged. Because the getters treat an empty list as a miss, the next
	 * getRecommendFacebookList call fetches again.
	 */
	public void deleteRecommendFacebookFromCache() {
		if (mCachedFacebook != null) {
			mCachedFacebook = new ArrayList<AirRecommendUser>();
			if (mRecommendUserInfo != null) {
				mRecommendUserInfo.setRecommendFacebookCount(0);
			}
			syncAddFriendBadgetCount();
		}
	}

	public boolean getRecommendChannelList(RecommendCallBack callBack) {
		// An empty cached list counts as a miss, so an empty result is fetched again on every
		// call; a cache hit calls back synchronously before this method returns.
		if (mCachedChannel != null && mCachedChannel.size() > 0) {
			callBack.didGetUserList(true, mCachedChannel);
		} else {
			// The new list is stored before the task runs, so a second call during the fetch sees
			// it empty and starts another task.
			mCachedChannel = new ArrayList<AirRecommendUser>();
			String cookie = AirPreferenceManager.getInstance().getCookie();
			// The first int tells the task which list to fetch; each getter passes its own value,
			// here 2.
			GetRecommendUserListTask task = new GetRecommendUserListTask(2, cookie, mCachedChannel, callBack);
			task.execute();
		}
		return true;
	}

	public boolean getRecommendBotList(RecommendCallBack callBack) {
		if (mCachedBot != null && mCachedBot.size() > 0) {
			callBack.didGetUserList(true, mCachedBot);
		} else {
			mCachedBot = new ArrayList<AirRecommendUser>();
			String cookie = AirPreferenceManager.getInstance().getCookie();
			GetRecommendUserListTask task = new GetRecommendUserListTask(1, cookie, mCachedBot, callBack);
			task.execute();
		}
		return true;
	}

	public boolean getRecommendFacebookList(RecommendCallBack callBack) {
		if (mCachedFacebook != null && mCachedFacebook.size() > 0) {
			callBack.didGetUserList(true, mCachedFacebook);
		} else {
			mCachedFacebook = new ArrayList<AirRecommendUser>();
			String cookie = AirPreferenceManager.getInstance().getCookie();
			GetRecommendUserListTask task = new GetRecommendUserListTask(3, cookie, mCachedFacebook, callBack);
			task.execute();
		}
		return true;
	}
	
	public boolean getRecommendBuddyList(RecommendCallBack callBack) {
		if (mCachedUser != null && mCachedUser.size() > 0) {
			callBack.didGetUserList(true, mCachedUser);
		} else {
			mCachedUser = new ArrayList<AirRecommendUser>();
			String cookie = AirPreferenceManager.getInstance().getCookie();
			GetRecommendUserListTask task = new GetRecommendUserListTask(0, cookie, mCachedUser, callBack);
			task.execute();
		}
		return true;
	}
}
