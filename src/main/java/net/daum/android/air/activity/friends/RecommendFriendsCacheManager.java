/*
 * Keeps one process-wide, in-memory copy of the four recommendation lists that one server call
 * returns: users, bots, channels and Facebook contacts. Freshness is tracked with a single
 * timestamp and judged only by the user list. refreshRecommendUserFromServer fetches only when
 * that check fails, and then replaces all four lists at once. The getters return the live lists,
 * creating empty ones on demand. Three of the delete methods remove entries from those same lists
 * in place, so a caller holding a list sees the removal.
 */
package net.daum.android.air.activity.friends;

import java.util.ArrayList;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.network.was.api.UserDao;

public class RecommendFriendsCacheManager { 
    private static final String TAG = RecommendFriendsCacheManager.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople"; //$NON-NLS-1$
    
    /**
     * Milliseconds per hour, 3,600,000, which is multiplied by the expiry interval in hours.
     */
    public static final long HOUR = 1000 * 3600;
    public static final int DEFAULT_CACHE_EXPIRE_TIME = 24;
    /**
     * Created when the class is loaded. getInstance always returns this one object.
     */
    private static final RecommendFriendsCacheManager mSingleton = createInstance();
    
    
    /**
     * A value of 0 means never refreshed or cleared, which makes the elapsed time far larger than
     * any interval.
     */
    private long mUserLastUpdatedTime = 0;
    
    private ArrayList<AirRecommendUser> mCachedUser = null;
    private ArrayList<AirRecommendUser> mCachedBot = null;
    private ArrayList<AirRecommendUser> mCachedChannel = null;
    private ArrayList<AirRecommendUser> mCachedFacebook = null;
    
    
    /**********************************************
     *                                            *******
     * generator                                 *****
     *                                            ******
     **********************************************
     */
    /**
     * factory : createInstance
     */
    private static RecommendFriendsCacheManager createInstance() {
        RecommendFriendsCacheManager newInstance = new RecommendFriendsCacheManager();
        return newInstance;
    }

    /**
     * get instance
     */
    public static RecommendFriendsCacheManager getInstance() {
        return mSingleton;
    }

    
    
    
    
    /**********************************************
     *                                            *******
     * Life cycle                                *****
     *                                            ******
     **********************************************
     */
    private RecommendFriendsCacheManager() {
    }
    
    /**********************************************
     *                                            *******
     * public method                             *****
     *                                            ******
     **********************************************
     */
    /**
     * is cache available
     * @return boolean
     */
    public boolean isCacheAvailableUser() {
        long cacheExpireHour = AirPreferenceManager.getInstance().getFriendSuggestionCacheExpireIntervalHour();
        long currentTime = System.currentTimeMillis();

        // The cache is available only when the user list exists and is younger than the interval.
        // Example: with 24 hours the limit is 24 * 3,600,000 = 86,400,000 ms, so data fetched
        // 86,400,000 ms ago or earlier counts as expired. The product is computed as a long
        // because cacheExpireHour is long.
        return (mCachedUser == null || (currentTime - mUserLastUpdatedTime) >= cacheExpireHour * HOUR) ? false : true;
    }
    
    /**
     * get user recommend cached size
     */
    public int getRecommendUserCacheSize() {
        // An expired cache reports 0 even if the list still holds entries.
        return (isCacheAvailableUser() == true) ? mCachedUser.size() : 0;
    }

    /**
     * clear cache
     */
    public void clearCache() {
        // Only the timestamp is reset. The lists stay and the getters keep returning them, but
        // availability checks fail until the next successful refresh.
        mUserLastUpdatedTime = 0;
    }
    
    /**
     * refresh cache with server api.
     */
    public synchronized void refreshRecommendUserFromServer() {
        if (isCacheAvailableUser() == true) {
            return;
        }
        
        ArrayList<AirRecommendUser> result = new ArrayList<AirRecommendUser>();
        ArrayList<AirRecommendUser> botResult = new ArrayList<AirRecommendUser>();
        ArrayList<AirRecommendUser> channelResult = new ArrayList<AirRecommendUser>();
        ArrayList<AirRecommendUser> facebookResult = new ArrayList<AirRecommendUser>();
        
        // The server call fills the four new lists. Nothing is cached until it reports success.
        boolean success = UserDao.getRecommendFriendsList(AirPreferenceManager.getInstance().getCookie(),
                result, botResult, channelResult, facebookResult);
        if(success) {
            mCachedUser = result;
            mCachedBot = botResult;
            mCachedChannel = channelResult;
            mCachedFacebook = facebookResult;
            
            // Only a success records the time. After a failure the cache stays unavailable, the
            // next call fetches again, and meanwhile the getters return the empty lists.
            mUserLastUpdatedTime = System.currentTimeMillis();
        } else {
            mCachedUser = new ArrayList<AirRecommendUser>();
            mCachedBot = new ArrayList<AirRecommendUser>();
            mCachedChannel = new ArrayList<AirRecommendUser>();
            mCachedFacebook = new ArrayList<AirRecommendUser>();
        }
    }

    /**
     * return cached recommend user.
     */
    public ArrayList<AirRecommendUser> getRecommendUserFromCache() {
        // Creates an empty list on demand so callers never get null. The list returned is the
        // cached object itself.
        if (mCachedUser == null) {
            mCachedUser = new ArrayList<AirRecommendUser>();
        }

        return mCachedUser;
    }
    
    public ArrayList<AirRecommendUser> getRecommendBotFromCache() {
        if(mCachedBot == null) {
            mCachedBot = new ArrayList<AirRecommendUser>();
        }
        
        return mCachedBot;
    }
    
    public ArrayList<AirRecommendUser> getRecommendChannelFromCache() {
        if(mCachedChannel == null) {
            mCachedChannel = new ArrayList<AirRecommendUser>();
        }
        
        return mCachedChannel;
    }

    public ArrayList<AirRecommendUser> getRecommendFacebookFromCache() {
        if(mCachedFacebook == null) {
            mCachedFacebook = new ArrayList<AirRecommendUser>();
        }
        
        return mCachedFacebook;
    }
    
    /**
     * remove cached recommend friend.
     * @param inviteKey
     */
    public void deleteRecommendFriendFromCache(String inviteKey) {
        if(mCachedUser != null){
            for (AirRecommendUser user : mCachedUser) {
                if(ValidationUtils.isSame(user.getInviteKey(), inviteKey)){
                    mCachedUser.remove(user);
                    // Stops after the first match, because continuing a for-each loop after
                    // removing from its list would throw ConcurrentModificationException.
                    break;
                }
            }
        }
    }
    
    /**
     * remove cached recommend Bot.
     * @param pkKey
     */
    public void deleteRecommendBotFromCache(String pkKey) {
        if(mCachedBot != null){
            for (AirRecommendUser user : mCachedBot) {
                if(ValidationUtils.isSame(user.getPkKey(), pkKey)){
                    mCachedBot.remove(user);
                    break;
                }
            }
        }
    }
    public void deleteRecommendChannelFromCache(String pkKey) {
        if(mCachedChannel != null){
            for (AirRecommendUser user : mCachedChannel) {
                if(ValidationUtils.isSame(user.getPkKey(), pkKey)){
                    mCachedChannel.remove(user);
                    break;
                }
            }
        }
    }

    public void deleteRecommendFacebookFromCache() {
        if(mCachedFacebook != null){
            // Replaces the list instead of clearing it, so a list handed out earlier keeps its
            // entries. Only later getter calls see the empty list.
            mCachedFacebook = new ArrayList<AirRecommendUser>();
        }
    }
}
