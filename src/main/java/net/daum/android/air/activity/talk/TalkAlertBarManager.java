/*
 * Holds in-memory alert-bar state keyed by strings for the talk screen through one shared instance
 * built when the class loads: a message per key for phishing alerts, and lists of keys whose gift
 * or spam/PC-only bars were shown. Add methods skip keys already present, so each list holds a key
 * at most once. Nothing is written to storage, so the state lasts only as long as the loaded
 * class.
 */
package net.daum.android.air.activity.talk;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.domain.AirMessage;

public class TalkAlertBarManager {
    
    /**
     * Made during class initialization, so AirApplication.getInstance() must already return an
     * instance the first time this class is used.
     */
    private static final TalkAlertBarManager mSingleton = createInstance();
    private HashMap<String, AirMessage> mPhiShingMessage = null;
    private ArrayList<String> mGiftNotiBarShownList = null;
    private ArrayList<String> mSpamOrPcOnlyNotiBarShownList = null;

    public TalkAlertBarManager(Context appContext) {
        mPhiShingMessage = new HashMap<String, AirMessage>();
        mGiftNotiBarShownList = new ArrayList<String>();
        mSpamOrPcOnlyNotiBarShownList = new ArrayList<String>();
    }
    
    private static TalkAlertBarManager createInstance() {
        return new TalkAlertBarManager(AirApplication.getInstance().getApplicationContext());
    }
    
    public static TalkAlertBarManager getInstance() {
        return mSingleton;
    }
    
    public void putPhishingMessage(String pkKey, AirMessage message) {
        mPhiShingMessage.put(pkKey, message);
    }
    
    public AirMessage removePhiShingMessage(String pkKey) {
        // Gives the stored message and forgets it, or null when the key is absent.
        return mPhiShingMessage.containsKey(pkKey) ? mPhiShingMessage.remove(pkKey) : null;
    }
    
    public void addGiftNotiBarShown (String pkKey) {
        // The contains check keeps keys unique; lookups are linear scans of the list.
        if(!mGiftNotiBarShownList.contains(pkKey)) {
            mGiftNotiBarShownList.add(pkKey);
        }
    }
    
    public boolean isGiftNotiBarShown(String pkKey) {
        return mGiftNotiBarShownList.contains(pkKey);
    }
    
    public void addSpamOrPcOnlyNotiBarShown(String pkKey) {
        if(!mSpamOrPcOnlyNotiBarShownList.contains(pkKey)) {
            mSpamOrPcOnlyNotiBarShownList.add(pkKey);
        }
    }
    
    public void removeSpamOrPcOnlyNotiBarShown(String pkKey) {
        // Removing one occurrence is enough because addSpamOrPcOnlyNotiBarShown never adds a key
        // twice.
        int index = mSpamOrPcOnlyNotiBarShownList.indexOf(pkKey);
        if(index != -1) {
            mSpamOrPcOnlyNotiBarShownList.remove(index);
        }
    }
    
    public boolean isSpamOrPcOnlyNotiBarShown(String pkKey) {
        return mSpamOrPcOnlyNotiBarShownList.contains(pkKey);
    }
}
