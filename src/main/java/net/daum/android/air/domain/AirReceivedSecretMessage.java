/*
 * Tracks the viewing state of one received secret message: loading, opened, being viewed or
 * already viewed, plus a countdown in seconds reported to a SecretView. The mark methods move it
 * between states and set the status text. markViewed also stamps the time, sets status 2 and drops
 * the entry from AirSecretMessageManager. fromAirMessage is the entry point from a chat message:
 * it skips non-secret or already viewed attachments, and reuses the instance cached in the manager
 * under the message seq or builds and caches one.
 */
package net.daum.android.air.domain;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.CountDownTimer;

import java.util.Date;

import net.daum.android.air.activity.talk.ui.secret.SecretView;
import net.daum.android.air.business.AirSecretMessageManager;
import net.daum.android.air.common.JsonUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class AirReceivedSecretMessage extends AirSecretMessage { 	
	private static final boolean TR_LOG = false;
	private static final String TAG = AirReceivedSecretMessage.class.getSimpleName();
	private static final String FILTER = "mypeople";
	
	private int mDisplayTime = 0;
	private boolean mIsBeingViewed = false;
	private boolean mIsLoading = false;
	private boolean mIsTimerRunning = false;
	private boolean mWasOpened = true;  // Only value == false implies never opened.
	private boolean mWasScreenshotted = false;
	private long mCaptionOrientation;
	private double mCaptionPosition;
	private boolean mWasViewed = false;
	private SecretView mSecretView;
	private CountDownTimer mCDTimer;
	private String mSender;
	private boolean mDownloading = false;
	
    public long getCaptionOrientation() {
		return mCaptionOrientation;
	}
	public double getCaptionPosition() {
		return mCaptionPosition;
	}
	public int getDisplayTime() {
		return mDisplayTime;
	}
	public String getDisplayTimeString() {
		return Integer.toString(mDisplayTime);
	}
	public Bitmap getImageBitmap(Context context) {
		return null;
	}
	public String getSender() {
		return mSender;
	}
	public boolean hasBeenOpened() {
		return mWasOpened;
	}
	public boolean hasBeenViewed() {
		return mWasViewed;
	}
	public boolean isBeingViewed() {
		return mIsBeingViewed;
	}
	public boolean isCaptionSeparateFromImageOrVideo() {
		return mCaptionText != null;
	}
	/**
	 * Clickable only while neither viewed nor loading, unlike the base class, which always returns
	 * false.
	 */
	@Override
	public boolean isClickable() {
		return !mWasViewed && !mIsLoading;
	}
	public boolean isLoaded() { return false; }
	public boolean isLoading() {
		return mIsLoading;
	}
	public boolean isTimerRunning() {
		return mIsTimerRunning;
	}
	public boolean loadImageOrVideo() {		
		String filename = Long.toString(new Date().getTime());
		return true;
	}
	public void markLoading() {
		mIsLoading = true;
		mWasViewed = false;
		mStatusMessage = "Loading...";
	}
	public void markUnviewedAndLoaded() {
		mWasOpened = false;
		mIsLoading = false;
		mWasViewed = false;
		mStatusMessage = "Press and hold to view";
	}
	public void markUnviewedAndUnloaded() {
		mWasOpened = false;
		mIsLoading = false;
		// The viewed flag is left as is, so an already viewed message keeps its status text.
		if (!mWasViewed) {
            mStatusMessage = "Tap to load";
		}
	}
	public void markViewed() {
        mTimestamp = (new Date()).getTime();
		mIsTimerRunning = false;
		mIsBeingViewed = false;
		mWasViewed = true;
		mWasOpened = true;
        mStatus = 2;

        // After removal, a later fromAirMessage for the same seq finds no cached entry and
        // rebuilds from metadata, where the view flag decides whether anything is returned.
        AirSecretMessageManager.getInstance().removeReceivedSecretMessage(mId);
	}
	public void setBeingViewed(boolean b) {		
		// Starting a view counts as opening, and ending one does not reset mWasOpened.
		if (b == true) mWasOpened = true;
		mIsBeingViewed = b;
	}
	public void setDisplayTime(int time) {
		mDisplayTime = time;
	}
	public void setLoading(boolean b) {
		mIsLoading = b;
	}
	public void startTimer(SecretView sv) {
		mSecretView = sv;
		// A second call while running only swaps the SecretView, since the callbacks read the
		// field. The length is the current display time, e.g. 5 gives 5000 ms with ticks about
		// every 1000 ms.
		if (!isTimerRunning()) {
			mIsTimerRunning = true;
			mCDTimer = new CountDownTimer(getDisplayTime()*1000, 1000) {				
				@Override
				public void onTick(long millisUntilFinished) {
					mSecretView.onTick(millisUntilFinished, AirReceivedSecretMessage.this);
				}
				@Override
				public void onFinish() {
					mSecretView.onFinish(AirReceivedSecretMessage.this);
				}
			}.start();
		}
	}
	
	public void stopTimer() {
		if (mCDTimer != null) mCDTimer.cancel();
		mSecretView = null;
		// Clearing the flag lets a later startTimer create a fresh timer.
		mIsTimerRunning = false;
		mCDTimer = null;		
	}
	
	public void tick() {
		// Stops at zero, so the remaining seconds never go negative.
		if (mDisplayTime > 0) mDisplayTime -= 1;
	}
	
	public void tick(int time)
	{
	    // Sets the remaining seconds directly instead of counting down by one.
	    mDisplayTime = time; 
	}
	
	public boolean wasScreenshotted() {
		return mWasScreenshotted;
	}
	
	public void setDownloading(boolean b) {
		mDownloading = b;
	}
	
	public boolean isDownloading() {
		return mDownloading;
	}
	
	public static AirReceivedSecretMessage buildFromAirMessage(AirMessage message)
	{
	    AirReceivedSecretMessage msg = new AirReceivedSecretMessage();
	    msg.setId(message.getSeq());
	    String metaData = message.getAttachMetadata();
	    try
	    {
	        // Any JSONException while reading the metadata makes the builder return null. Any type
	        // other than text becomes image.
	        msg.setTypeByString(JsonUtil.getString(metaData, JSON_KEY.TYPE));
	        msg.setDisplayFullTime(JsonUtil.optInt(metaData, JSON_KEY.SEC, AirSecretMessage.TIME_DEFAULT_SEC));
	        msg.setCaptionText(JsonUtil.optString(metaData, JSON_KEY.MESSAGE, ""));
	        msg.setPhotoKey(JsonUtil.optString(metaData, JSON_KEY.PHOTOKEY, null));
	        // sec fills both the full time and the remaining countdown, defaulting to
	        // TIME_DEFAULT_SEC.
	        msg.setDisplayTime(JsonUtil.optInt(metaData, JSON_KEY.SEC, TIME_DEFAULT_SEC));
	        boolean isViewed = "Y".equals(JsonUtil.optString(metaData, JSON_KEY.VIEWED, "N"));
	        if(isViewed)
	            msg.markViewed();
	    }catch(JSONException e )
	    {
	       return null;
	    }
	    // Runs after the viewed check. For a viewed message it only clears the opened and loading
	    // flags, leaving mWasViewed true and skipping the Tap to load text.
	    msg.markUnviewedAndUnloaded();
	    return msg;
	}
	
	public static AirReceivedSecretMessage fromAirMessage(AirMessage msg)
    {
        // 36: secret message attach type
        if(msg.getAttachType() != AirMessage.ATTACH_TYPE_SECRET_MESSAGE)
            return null;
        
        try
        {
            JSONObject msgObj = new JSONObject(msg.getAttachMetadata());
            if(msgObj == null)
                return null;
            // Messages flagged view=Y are never returned, and nothing is cached for them.
            boolean isViewed = "Y".equals(JsonUtil.optString(msgObj, JSON_KEY.VIEWED, "N"));
            if(isViewed)
                return null;
            
            // Reusing the cached instance keeps timer and view state across repeated calls for the
            // same seq.
            AirReceivedSecretMessage downloadTarget = AirSecretMessageManager.getInstance().getReceivedSecretMessage(msg.getSeq());
            if(downloadTarget == null)
            {
                downloadTarget = AirReceivedSecretMessage.buildFromAirMessage(msg);
                AirSecretMessageManager.getInstance().putReceivedSecretMessage(msg.getSeq(), downloadTarget);
            }
            if(downloadTarget == null || downloadTarget.hasBeenViewed())
                return null;
            return downloadTarget;
        }catch(JSONException e)
        {    
        }
        return null;
    }
}
