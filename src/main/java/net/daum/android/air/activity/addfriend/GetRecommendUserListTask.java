/*
 * Fetches one category of recommended users (buddy, bot, channel or Facebook) off the UI thread
 * through the matching UserDao call. On success the results are appended to the caller's cache
 * list and the category's count in the cached count info is updated. The callback then receives
 * the cache list.
 */
package net.daum.android.air.activity.addfriend;

import android.os.AsyncTask;

import java.util.ArrayList;

import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.network.was.api.UserDao;

class GetRecommendUserListTask extends AsyncTask<Void, Void, Boolean> {
    /**
     * The task type picks both the UserDao call in doInBackground and the count setter in
     * onPostExecute.
     */
    public static final int RECOMMEND_TASK_TYPE_BUDDY = 0;
    public static final int RECOMMEND_TASK_TYPE_BOT = 1;
    public static final int RECOMMEND_TASK_TYPE_CHANNEL = 2;
    public static final int RECOMMEND_TASK_TYPE_FACEBOOK = 3;
    
    private ArrayList<AirRecommendUser> mUserList;
    private String mCookie;
    private RecommendCallBack mCallBack;
    private int mTaskType;
    /**
     * This list is owned by the caller and is filled in place; the callback receives this same
     * list.
     */
    private ArrayList<AirRecommendUser> mCacheList;
    
    public GetRecommendUserListTask(int taskType, String cookie, ArrayList<AirRecommendUser> cacheList, RecommendCallBack callback) {
        mTaskType = taskType;
        mCookie = cookie;
        mCallBack = callback;
        mCacheList = cacheList;
    }
    
    @Override
    protected Boolean doInBackground(Void... params) {
        // An unknown task type matches no case, and any exception is caught and dropped; both
        // leave the result false.
        boolean isSuccess = false;
        try {
            // A fresh list on each run means only this fetch's users are counted and appended.
            mUserList = new ArrayList<AirRecommendUser>();
            switch(mTaskType) {
            case RECOMMEND_TASK_TYPE_BUDDY :
                isSuccess = UserDao.getRecommendFriendsList(mCookie, mUserList);
                break;
            case RECOMMEND_TASK_TYPE_BOT :
                isSuccess = UserDao.getRecommendBotList(mCookie, mUserList);
                break;
            case RECOMMEND_TASK_TYPE_CHANNEL :
                isSuccess = UserDao.getRecommendChannelList(mCookie, mUserList);
                break;
            case RECOMMEND_TASK_TYPE_FACEBOOK :
                isSuccess = UserDao.getRecommendFacebooklList(mCookie, mUserList);
                break;
            }
        } catch (Exception e) {
        }
        return isSuccess;
    }

    @Override
    protected void onPostExecute(Boolean isSuccess) {
        if (isSuccess) {
            // This appends rather than replaces, so any entries already in the cache list stay in
            // front of the new ones.
            mCacheList.addAll(mUserList);
            RecommendFriendsCacheManager cacheManager = RecommendFriendsCacheManager.getInstance();
            // The count is set to the size of this fetch. For example, 7 users fetched sets that
            // category's count to 7.
            RecommendUserListInfo countInfo = cacheManager.getCachedRecommendCountInfo();
            
            // The counts and the badge are only touched when count info is cached; without it,
            // only the list is updated.
            if(countInfo != null) {
                switch(mTaskType) {
                case RECOMMEND_TASK_TYPE_BUDDY :
                    countInfo.setRecommendBuddyCount(mUserList.size());
                    break;
                case RECOMMEND_TASK_TYPE_BOT :
                    countInfo.setRecommendBotCount(mUserList.size());
                    break;
                case RECOMMEND_TASK_TYPE_CHANNEL :
                    countInfo.setRecommendChannelCount(mUserList.size());
                    break;
                case RECOMMEND_TASK_TYPE_FACEBOOK :
                    countInfo.setRecommendFacebookCount(mUserList.size());
                    break;
                }
                
                RecommendFriendsCacheManager.getInstance().syncAddFriendBadgetCount();
            }
        }

        // The callback always runs. On failure it still gets the cache list, left as it was before
        // the fetch.
        mCallBack.didGetUserList(isSuccess, mCacheList);
    }
}
