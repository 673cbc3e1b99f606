/*
 * Holds request parameters: user id, app key, vendor, hash key, activity name and id, and a
 * completion id. Strings start empty and the id at zero, so the getters return non-null values
 * unless a setter was given null.
 */
package com.igaworks.AdPOPcornTracerSDK.cores;

public class ATParameter {

	private String puid = "";
	private String appKey = "";
	private String vendor = "";
	private String hashKey = "";
	private String activity = "";
	private int completeId = 0;
	private String activityId = "";
	
	/**
	 * The setter and getter names differ in case here and for the user id, so callers must use
	 * them exactly as spelled.
	 */
	public void setAppkey(String appkey)
	{
		this.appKey = appkey;
	}
	public String getAppKey()
	{
		return this.appKey;
	}
	
	public void setVendor(String vendor)
	{
		this.vendor = vendor;
	}
	public String getVendor()
	{
		return this.vendor;
	}
	
	public void setHashKey(String hashkey)
	{
		this.hashKey = hashkey;
	}
	public String getHashKey()
	{
		return this.hashKey;
	}
	
	public void setUserPUID(String puid)
	{
		this.puid = puid;
	}
	public String getUserPuid()
	{
		return this.puid;
	}
	
	public void setActivity(String act)
	{
		this.activity = act;
	}
	public String getActivity()
	{
		return this.activity;
	}
	
	public void setCompleteId(int completeId)
	{
		this.completeId = completeId;
	}
	public int getCompleteId()
	{
		return this.completeId;
	}
	
	public void setActivityId(String activityId)
	{
		this.activityId = activityId;
	}
	public String getActivityId()
	{
		return this.activityId;
	}
}
