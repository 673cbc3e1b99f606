/*
 * Holds the four recommendation-list counts, each starting at zero. getTotalCount adds them on
 * every call rather than keeping a stored sum, so it reflects the latest values set. For example,
 * channel 2, buddy 3, bot 0 and Facebook 1 give a total of 6.
 */
package net.daum.android.air.activity.addfriend;

/**
 * 각 추천친구, 추천채널, 추천 페이스톡(facebook) 리스트 카운트 정보
 *
 */
class RecommendUserListInfo {
    private int recommendChannelCount = 0;
    private int recommendBuddyCount = 0;
    private int recommendBotCount = 0;
    private int recommendFacebookCount = 0;
    
    public int getTotalCount() {
        return recommendBotCount + recommendBuddyCount + recommendChannelCount + recommendFacebookCount;
    }    
    
    public int getRecommendChannelCount() {
        return recommendChannelCount;
    }
    public void setRecommendChannelCount(int recommendChannelCount) {
        this.recommendChannelCount = recommendChannelCount;
    }
    public int getRecommendBuddyCount() {
        return recommendBuddyCount;
    }
    public void setRecommendBuddyCount(int recommendBuddyCount) {
        this.recommendBuddyCount = recommendBuddyCount;
    }
    public int getRecommendBotCount() {
        return recommendBotCount;
    }
    public void setRecommendBotCount(int recommendBotCount) {
        this.recommendBotCount = recommendBotCount;
    }
    public int getRecommendFacebookCount() {
		return recommendFacebookCount;
	}
	public void setRecommendFacebookCount(int recommendFacebookCount) {
		this.recommendFacebookCount = recommendFacebookCount;
	}
}
