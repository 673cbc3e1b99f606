/*
 * Pairs a recommend tab command constant with its display label, so one menu entry carries both
 * the id the code switches on and the text it shows.
 */
package net.daum.android.air.activity.addfriend;

class RecommendMenu {
    public static final int RECOMMEND_TAB_EMAIL_SEARCH = 0; //이메일검색
    public static final int RECOMMEND_TAB_QRCODE_SEARCH = 1; // QR코드검색
    public static final int RECOMMEND_TAB_RECOMMEND_FRIENDS = 2; // 추천 친구
    public static final int RECOMMEND_TAB_CHANNEL_FRIENDS= 3; // 추천 채널
    public static final int RECOMMEND_TAB_BOT_FRIENDS = 4; // 추천봇
    public static final int RECOMMEND_TAB_INVTE_FACEBOOK = 5; // 페이스북 초대하기
    public static final int RECOMMEND_TAB_RANDOM_CHAT = 8; // 랜덤 채팅하기
    
    private String mMenuString;
    private int mCommandType;
    
    /**
     * Both fields are set from the arguments through the setters, with no checks on either value.
     */
    public RecommendMenu(int commandType, String menuString){
    	setCommandType(commandType);
        setMenuString(menuString);        
    }
    
    public String getMenuString() {
        return mMenuString;
    }
    public void setMenuString(String mMenuString) {
        this.mMenuString = mMenuString;
    }

	public int getCommandType() {
		return mCommandType;
	}

	public void setCommandType(int commandType) {
		this.mCommandType = commandType;
	}
}
