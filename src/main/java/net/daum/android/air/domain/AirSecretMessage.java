/*
 * Describes a secret chat attachment, text or image, and converts it to and from the JSON string
 * stored as an AirMessage's attachment metadata. Instances are identified by mId alone, which
 * builders copy from the message seq. The static helpers read or patch that metadata directly:
 * they classify a message by its type value, add a photo key or set the view flag. They return
 * null or false when the attach type is not the secret type or the metadata is not a JSON object.
 * AirReceivedSecretMessage extends this with viewing and timer state.
 */
package net.daum.android.air.domain;

import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class AirSecretMessage { 
	private static final boolean TR_LOG = false;
	private static final String TAG = AirSecretMessage.class.getSimpleName();
	private static final String FILTER = "mypeople";
	
    /**
     * The type codes pair with the strings written under the type key: TEXT with text and IMAGE
     * with img.
     */
    public interface TYPE
    {
        public final static String IMAGE_PARAM_STRING = "img";
        public final static String TEXT_PARAM_STRING = "text";
        public final static int TEXT = 1;
        public final static int IMAGE = 2;
    }
    
    public interface TIME_SEC
    {
        public final static int sec_1 = 1;
        public final static int sec_3 = 3;
        public final static int sec_5 = 5;
        public final static int sec_10 = 10;
    }
    
    /**
     * Keys of the metadata JSON. view holds Y once viewed and is otherwise absent or N.
     */
    public interface JSON_KEY
    {
        public final static String TYPE = "type";
        public final static String VIEWED = "view";
        public final static String SEC = "sec";
        public final static String PHOTOKEY = "photoKey";
        public final static String MESSAGE = "message";
    }
    
	protected long mId;
	protected int mStatus;
	protected String mStatusMessage;
	protected int mType;
	protected long mTimestamp;
	protected int mDisplayFullTime;
	protected String mCaptionText;
	protected String mPhotoKey;
	/**
	 * Fallback seconds when metadata has no sec value. It is a non-final static shared by all
	 * builders.
	 */
	public static int TIME_DEFAULT_SEC = 5;
	
	@Override
	public boolean equals(Object secret) {
		// Equality uses only mId, and hashCode derives from the same value, so messages with the
		// same seq match in sets and maps regardless of other fields.
		return (this == secret) ||
		((secret instanceof AirSecretMessage) && (mId == ((AirSecretMessage) secret).mId));
	}
	
	@Override
	public int hashCode() {
		// Folds the high 32 bits into the low ones: mId 0x100000002 gives 1 ^ 2 = 3.
		return (int) (mId ^ (mId >>> 32));
	}
	
	public boolean failed() {
		return false;
	}

	public void setId(long id) {
		mId = id;
	}

	public long getId() {
		return mId;
	}
	
	public void setStatus(int status)
	{
	    mStatus = status;
	}
	
	public int getStatus()
	{
	    return mStatus;
	}
	
	public void setTimestamp(long time)
	{
	    mTimestamp = time;
	}
	
	public long getTimestamp()
	{
	    return mTimestamp;
	}
	
	public boolean isClickable()
	{
	    return false;
	}
	
	public int getType()
	{
	    return mType;
	}

	public boolean isText()
	{
	    return (mType == TYPE.TEXT);
	}

	public boolean isImage()
	{
	    return (mType == TYPE.IMAGE);
	}


	public void setType(int type)
	{
	    mType = type;
	}

	public void setTypeByString(String typeString)
	{
	    // Any value other than text, including img or an unknown string, becomes IMAGE. A null
	    // string throws NullPointerException.
	    if(typeString.equals(TYPE.TEXT_PARAM_STRING))
	    {
	        setType(TYPE.TEXT);
	    }else
	    {
	        setType(TYPE.IMAGE);
	    }
	}
	
	public String getTypeByString()
	{
	    // Any type other than TEXT maps to img, mirroring setTypeByString.
	    return getType() == TYPE.TEXT ? TYPE.TEXT_PARAM_STRING : TYPE.IMAGE_PARAM_STRING;
	}
	
	public void setDisplayFullTime(int time)
	{
	    mDisplayFullTime = time;
	}
	
	public int getDisplayFullTime()
	{
	    return mDisplayFullTime;
	}
	

	public void setCaptionText(String text)
	{
	    mCaptionText = text;
	}
	
	public String getCaptionText()
	{
	    return mCaptionText;
	}
	
	public void setPhotoKey(String photoKey)
	{
	    mPhotoKey = photoKey;
	}
	
	public String getPhotoKey()
	{
	    return mPhotoKey;
	}
	
	public String buildAttachMetaData()
	{
	    final JSONObject metaDataObj = new JSONObject();
	    // The empty string is returned if building the JSON fails.
	    String metaData = "";
	    try
	    {
	        metaDataObj.put(JSON_KEY.TYPE, getTypeByString());
	        metaDataObj.put(JSON_KEY.SEC, getDisplayFullTime());
	        // With org.json a null value removes the key, so a null caption or photo key is simply
	        // left out of the string.
	        metaDataObj.put(JSON_KEY.MESSAGE, getCaptionText());
	        metaDataObj.put(JSON_KEY.PHOTOKEY, getPhotoKey());
	        metaData = metaDataObj.toString();
	    }catch(JSONException e)
	    {
	    }
	    return metaData;
	}

	public static AirSecretMessage buildFromAirMessage(AirMessage message)
	{
	    AirSecretMessage msg = new AirSecretMessage();
	    msg.setId(message.getSeq());
	    String metaData = message.getAttachMetadata();
	    try
	    {
	        // Any JSONException gives null. sec defaults to TIME_DEFAULT_SEC, and a missing photo
	        // key stays null.
	        msg.setTypeByString(JsonUtil.getString(metaData, JSON_KEY.TYPE));
	        msg.setDisplayFullTime(JsonUtil.optInt(metaData, JSON_KEY.SEC, AirSecretMessage.TIME_DEFAULT_SEC));
	        msg.setCaptionText(JsonUtil.optString(metaData, JSON_KEY.MESSAGE, ""));
	        msg.setPhotoKey(JsonUtil.optString(metaData, JSON_KEY.PHOTOKEY, null));
	    }catch(JSONException e )
	    {
	       return null;
	    }
	    return msg;
	}
	
  
    /**
     * Text form: type text, the seconds and the message, with no photo key.
     */
    public static String buildTextAttachMetaData(int showTime, String msg)
    {
        final JSONObject metaDataObj = new JSONObject();
        String metaData = "";
        try
        {
            metaDataObj.put(JSON_KEY.TYPE, TYPE.TEXT_PARAM_STRING);
            metaDataObj.put(JSON_KEY.SEC, showTime);
            metaDataObj.put(JSON_KEY.MESSAGE, msg);
            metaData = metaDataObj.toString();
        }catch(JSONException e)
        {
        }
        return metaData;
    }
    
    /**
     * Image form: type img, the seconds and the media key under photoKey, with no message.
     */
    public static String buildImageAttachMetaData(int showTime, String mediaKey)
    {
        final JSONObject metaDataObj = new JSONObject();
        String metaData = "";
        try
        {
            metaDataObj.put(JSON_KEY.TYPE, TYPE.IMAGE_PARAM_STRING);
            metaDataObj.put(JSON_KEY.SEC, showTime);
            metaDataObj.put(JSON_KEY.PHOTOKEY, mediaKey);
            metaData = metaDataObj.toString();
        }catch(JSONException e)
        {
        }
        return metaData;
    }
	
	/**
	 * Returns null for non-secret attach types and an empty string when the type key is absent.
	 * Both count as neither image nor text below.
	 */
	public static String getSecretType(AirMessage msg)
    {
        // 36: secret message attach type
        if(msg.getAttachType() != AirMessage.ATTACH_TYPE_SECRET_MESSAGE)
            return null;
        return JsonUtil.optString(msg.getAttachMetadata(), JSON_KEY.TYPE, "");
    }

    public static boolean isSecretImage(AirMessage msg)
    {
        final String type = getSecretType(msg);
        return !ValidationUtils.isEmpty(type) && (type.equals(AirSecretMessage.TYPE.IMAGE_PARAM_STRING));
    }

    public static boolean isSecretText(AirMessage msg)
    {
        final String type = getSecretType(msg);
        return !ValidationUtils.isEmpty(type) && (type.equals(AirSecretMessage.TYPE.TEXT_PARAM_STRING));
    }
    
    /**
     * Image is the only secret media type here, so this equals isSecretImage.
     */
    public static boolean isSecretMedia(AirMessage msg)
    {
        return isSecretImage(msg);
    }
    
    /**
     * Rewrites the whole metadata string with photoKey added or replaced. On invalid JSON, the
     * message is left unchanged and false is returned.
     */
    public static boolean addSecretPhotoKey(AirMessage msg, String photoKey)
    {
        String metaData = msg.getAttachMetadata();
        boolean result = true;
        try
        {
            JSONObject metaDataObj = new JSONObject(metaData);
            metaDataObj.put(JSON_KEY.PHOTOKEY, photoKey);
            metaData = metaDataObj.toString();
            msg.setAttachMetadata(metaData);
        }catch(JSONException e)
        {
            result = false;
        }
        return result;
    }
    
    public static String getSecretPhotoKey(AirMessage msg)
    {
        // Does not check the attach type, and an absent key gives an empty string.
        String photoKey = JsonUtil.optString(msg.getAttachMetadata(), JSON_KEY.PHOTOKEY, "");
        return photoKey;
    }
    
    /**
     * Sets view to Y, which AirReceivedSecretMessage treats as already viewed. Returns false and
     * leaves the message unchanged when the metadata is not valid JSON.
     */
    public static boolean markViewed(AirMessage msg)
    {
        String metaData = msg.getAttachMetadata();
        boolean result = true;
        try
        {
            JSONObject metaDataObj = new JSONObject(metaData);
            metaDataObj.put(JSON_KEY.VIEWED, "Y");
            metaData = metaDataObj.toString();
            msg.setAttachMetadata(metaData);
        }catch(JSONException e)
        {
            result = false;
        }
        return result;
    }
}
