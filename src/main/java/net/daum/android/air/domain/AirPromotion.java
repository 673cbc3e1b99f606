/*
 * Parses one promotion from the first object of a server JSON array and decides, using values kept
 * in AirPreferenceManager, whether it should be shown. App-banner and web-view promotions keep
 * separate last-seen seq values, so one seq can be new for one path and old for the other. The
 * app-banner path also stores the raw JSON so getLastAppBannerPromotion can rebuild the object
 * later, and that method clears the stored JSON once the promotion has expired. The position
 * string decides the kind through isAppBanner and isWebBanner.
 */
package net.daum.android.air.domain;

import java.util.Date;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AirPromotion {
	
	private static final boolean TR_LOG = false;
	
	/**
	 * Every string field starts empty rather than null, so getters never return null unless a
	 * setter passes one.
	 */
	private String mSeq = "";
	private String mTitle = "";
	private String mDescription = "";
	private String mUrl = "";
	private String mIconUrl = "";
	private String mExposeVersion = "";
	private String mPosition = "";
	private String mStartDate = "";
	private String mEndDate = "";
	private boolean mIsLoginUrl = false;
	

	/**
	 * Only element 0 is read, and any extra elements are ignored. An empty array or a non-object
	 * first element makes optJSONObject return null, which becomes an Exception. seq and position
	 * use getString, while the other fields fall back to empty or false.
	 */
	public AirPromotion(JSONArray data) throws JSONException, Exception
	{
	    JSONObject dataObj = data.optJSONObject(0);
	    if(dataObj == null)
            throw new Exception("data is null");
	    mSeq = JsonUtil.getString(dataObj, "seq");
	    mPosition = JsonUtil.getString(dataObj, "position");
	    mTitle = JsonUtil.optString(dataObj, "title", "");
	    mDescription = JsonUtil.optString(dataObj, "description", "");
	    mUrl = JsonUtil.optString(dataObj, "url", "");
	    mIconUrl = JsonUtil.optString(dataObj, "icon", "");
	    mExposeVersion = JsonUtil.optString(dataObj, "clientA", "");
	    mStartDate = JsonUtil.optString(dataObj, "startAt", "");
        mEndDate = JsonUtil.optString(dataObj, "endAt", "");
        mIsLoginUrl = JsonUtil.optBoolean(dataObj, "login", false);
	}
	
	// 이전 프로모션과 비교해서 새로운 프로모션인 경우 해당 데이터와 seq를 설정값으로 저장한다.
	public static AirPromotion createNewAppBannerPromotion(JSONArray data)
	{
	    AirPromotion promotionObj = null;
	    try{
	        final AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
	        promotionObj = new AirPromotion(data);
	        final String lastPromotionSeq = preferenceManager.getLastUpdatePromotionSeq();
	        // A new seq overwrites both the stored JSON and the seq, and the object is returned.
	        // With an unchanged seq, the object is still returned while stored JSON exists. Once
	        // getLastAppBannerPromotion has cleared that JSON for expiry, the same seq gives null
	        // until a different seq arrives.
	        if(!ValidationUtils.isSame(lastPromotionSeq, promotionObj.getSeq()))
	        {
	            preferenceManager.setLastUpdatePromotionData(data.toString());
	            preferenceManager.setLastUpdatePromotionSeq(promotionObj.getSeq());
	        }
	        // 이전과 같은 프로모션인데 저장된 데이터가 없으면 null을 반환한다.
	        else if(ValidationUtils.isEmpty(preferenceManager.getLastUpdatePromotionData()))
	        {
	            promotionObj = null;
	        }
	    }catch(Exception e)
	    {
	        // Any parse or preference failure is reported as null rather than thrown, so callers
	        // need only a null check.
	        promotionObj = null;
	    }
	    return promotionObj;
	}
	
	// 이전 프로모션과 비교해서 새로운 프로모션인 경우에만 seq를 저장하고 반환한다.
	public static AirPromotion createNewWebViewPromotion(JSONArray data)
	{
	    AirPromotion promotionObj = null;
	    try{
	        final AirPreferenceManager preferenceManager = AirPreferenceManager.getInstance();
	        promotionObj = new AirPromotion(data);
	        final String lastPromotionSeq = preferenceManager.getLastUpdatePromotionWebViewSeq();
	        // Only the seq is stored here, and an unchanged seq always gives null, so each
	        // web-view promotion is returned once per seq.
	        if(!ValidationUtils.isSame(lastPromotionSeq, promotionObj.getSeq()))
	        {
	            preferenceManager.setLastUpdatePromotionWebViewSeq(promotionObj.getSeq());
	        }
	        else
	        {
	            promotionObj = null;
	        }
	    }catch(Exception e)
	    {
	        promotionObj = null;
	    }
	    return promotionObj;
	}
	
	/**
	 * Rebuilds the banner from the JSON saved by createNewAppBannerPromotion, giving null when
	 * nothing is saved or it no longer parses.
	 */
	public static AirPromotion getLastAppBannerPromotion()
	{
	    AirPromotion promotionObj = null;
	    String promotion = AirPreferenceManager.getInstance().getLastUpdatePromotionData();
	    if(!ValidationUtils.isEmpty(promotion))
	    {
	        try {
	            promotionObj = new AirPromotion(new JSONArray(promotion));
	            // 마지막 프로모션이 유효기간이 지났을 경우 저장된 데이터를 제거한다.
                if(promotionObj.isExpired()){
                    // The expired object is still returned to this caller. Clearing the data only
                    // affects later calls.
                    AirPreferenceManager.getInstance().setLastUpdatePromotionData(null);
                }
            } catch (Exception e) {
                promotionObj = null;
            }
	    }
	    return promotionObj;
	
	}
	
	

    public String getSeq() {
        return mSeq;
    }

    public void setSeq(String seq) {
        mSeq = seq;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getIconUrl() {
        return mIconUrl;
    }

    public void setIconUrl(String iconUrl) {
        mIconUrl = iconUrl;
    }

    public String getExposeVersion() {
        return mExposeVersion;
    }

    public void setExposeVersion(String exposeVersion) {
        mExposeVersion = exposeVersion;
    }

    public String getPosition() {
        return mPosition;
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    public String getStartDate() {
        return mStartDate;
    }

    public void setStartDate(String startDate) {
        mStartDate = startDate;
    }

    public String getEndDate() {
        return mEndDate;
    }

    public void setEndDate(String endDate) {
        mEndDate = endDate;
    }
    
    public void setIsLoginUrl(boolean data) {
        mIsLoginUrl = data;
    }

    public boolean isLoginUrl() {
        return mIsLoginUrl;
    }
    
    public boolean isExpired(){
        // Both strings are parsed with the pattern yyyyMMddHHmmss, and the resulting pair decides
        // expiry in DateTimeUtils.isExpired.
        Date startDate = DateTimeUtils.convertStringToDate(getStartDate(), "yyyyMMddHHmmss");
        Date endDate = DateTimeUtils.convertStringToDate(getEndDate(), "yyyyMMddHHmmss");
        return DateTimeUtils.isExpired(startDate, endDate);
    }
    
    /**
     * Matches nine position names, ignoring case. An empty position or any other value, including
     * webview, gives false.
     */
    public boolean isAppBanner(){
        // 앱 내 배너를 표시하는 위치인지 확인한다.
        if(!ValidationUtils.isEmpty(mPosition) && 
                ("friend".equalsIgnoreCase(mPosition) || "topic".equalsIgnoreCase(mPosition) || "setting".equalsIgnoreCase(mPosition) || 
                  "sticker".equalsIgnoreCase(mPosition) || "dokidoki".equalsIgnoreCase(mPosition) ||"channel".equalsIgnoreCase(mPosition) ||  "channel_list".equalsIgnoreCase(mPosition)
                 || "channel_home".equalsIgnoreCase(mPosition) || "app_scheme".equalsIgnoreCase(mPosition))){
            return true;
        }
        return false;
    }
    
    public boolean isWebBanner(){
        // Only webview, in any case, marks a web banner, so a record can be an app banner, a web
        // banner or neither.
        if("webview".equalsIgnoreCase(mPosition))
            return true;
        return false;
    }
    
    public boolean hasIcon(){
        return !ValidationUtils.isEmpty(mIconUrl);
    }

}
