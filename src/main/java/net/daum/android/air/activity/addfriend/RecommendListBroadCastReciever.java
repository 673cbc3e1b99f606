/*
 * Receives app-wide broadcasts and keeps the recommendation cache in step with them. A finished
 * user-status sync rebuilds the recommend count info. Removal, block or unregister actions drop
 * the matching friend, bot, channel or Facebook entries from RecommendFriendsCacheManager. The
 * branches are tested in order and only the first matching action is handled.
 */
package net.daum.android.air.activity.addfriend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import net.daum.android.air.common.ValidationUtils;

/**
 * 추천친구 캐시 refresh 
 */
public class RecommendListBroadCastReciever extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {      
        if (intent.getAction().equals("net.daum.air.UPDATE_AIR_USER_DB_END")) {
            // The cache is rebuilt only when the sync reports it has finished; a missing extra
            // defaults to false and skips the rebuild.
            boolean finishGetUserStatus = intent.getBooleanExtra("FINISH_GET_USER_STATUS", false);
            if (finishGetUserStatus) {
                // 캐시생성
                RecommendFriendsCacheManager.getInstance().refreshRecommendCountInfo(true);
            }            
        } else if (intent.getAction().equals("net.daum.air.REMOVE_FROM_RECOMMEND_BUDDY_LIST") || intent.getAction().equals("net.daum.air.UPDATE_BLOCKED_AIR_USER")) {
            final String inviteKey = intent.getStringExtra("inviteKey");
            
            // A missing or blank invite key is skipped, so no cache delete is attempted without a
            // key.
            if (!ValidationUtils.isEmpty(inviteKey)) {
                RecommendFriendsCacheManager.getInstance().deleteRecommendFriendFromCache(inviteKey);
            }
            
        } else if (intent.getAction().equals("net.daum.air.REMOVE_FROM_RECOMMEND_EVENT_LIST")) {
            String pkKey = intent.getStringExtra("pkKey");
            RecommendFriendsCacheManager.getInstance().deleteRecommendBotFromCache(pkKey);
            
        } else if (intent.getAction().equals("net.daum.air.REMOVE_FROM_RECOMMEND_CHANNEL_LIST")) {
            String pkKey = intent.getStringExtra("pkKey");        
            RecommendFriendsCacheManager.getInstance().deleteRecommendChannelFromCache(pkKey);
        } else if (intent.getAction().equals("net.daum.air.REMOVE_FROM_RECOMMEND_FACEBOOK_LIST") ||
    			intent.getAction().equals("net.daum.air.FACEBOOK_UNREGIST")) {
        	RecommendFriendsCacheManager.getInstance().deleteRecommendFacebookFromCache();
        }
        
        // 추천친구 카운트 갱신
        // Sent for every received intent, including actions no branch matched.
        context.sendBroadcast(new Intent("net.daum.air.UPDATE_RECOMMEND_CACHE_LIST"));
    }
}
