/*
 * Picks the row state object for a chat message from its attach type and direction. A static table
 * maps each attach type to a pair of classes, one for received rows and one for sent rows.
 * getState chooses a class from that pair, falling back to the text row classes for unknown types.
 * It then creates the instance through its TalkActivity constructor using reflection. Each manager
 * keeps one cached instance per class, so every row of the same kind shares one state object.
 */
package net.daum.android.air.activity.talk.row;

import android.annotation.SuppressLint;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

public class TalkRowStateManager {

    // Maps a message attach type to its received/sent row state classes
    @SuppressLint("UseSparseArrays")
    static Map<Integer, TalkRowStateSelector> talkRowStateSelectorMap = new HashMap<Integer, TalkRowStateSelector>() {
        {
             // Several attach types share one pair of classes, for example 0 and 26 both map to
             // the text rows, and 1, 1001 and 7 all map to the image rows.
             put(0,    new TalkRowStateSelector(FromTextTalkRowState.class, ToTextTalkRowState.class));
             put(26,   new TalkRowStateSelector(FromTextTalkRowState.class, ToTextTalkRowState.class));
             put(3,    new TalkRowStateSelector(FromAudioTalkRowState.class, ToAudioTalkRowState.class));
             put(1003, new TalkRowStateSelector(FromAudioTalkRowState.class, ToAudioTalkRowState.class));
             put(1,    new TalkRowStateSelector(FromImageTalkRowState.class, ToImageTalkRowState.class));
             put(1001, new TalkRowStateSelector(FromImageTalkRowState.class, ToImageTalkRowState.class));
             put(7,    new TalkRowStateSelector(FromImageTalkRowState.class, ToImageTalkRowState.class));
             put(2,    new TalkRowStateSelector(FromVideoTalkRowState.class, ToVideoTalkRowState.class));
             put(1002, new TalkRowStateSelector(FromVideoTalkRowState.class, ToVideoTalkRowState.class));
             put(5,    new TalkRowStateSelector(FromMapTalkRowState.class, ToMapTalkRowState.class));
             put(4,    new TalkRowStateSelector(FromCallTalkRowState.class, ToCallTalkRowState.class));
             put(6,    new TalkRowStateSelector(FromPcTalkRowState.class, ToPcTalkRowState.class));
             // A null sent-side class makes the selector reuse the received-side class, so system
             // rows look the same whichever side sent them.
             put(20,   new TalkRowStateSelector(SystemTalkRowState.class, null));
             put(11,   new TalkRowStateSelector(WidgetTalkRowState.class, null));
             put(12,   new TalkRowStateSelector(WidgetTalkRowState.class, null));
             put(21,   new TalkRowStateSelector(FromStickerTalkRowState.class, ToStickerTalkRowState.class));
             put(22,   new TalkRowStateSelector(FromVcardTalkRowState.class, ToVcardTalkRowState.class));
             put(23,   new TalkRowStateSelector(InviteTalkRowState.class, null));
             put(24,   new TalkRowStateSelector(FromChannelTalkRowState.class, ToChannelTalkRowState.class));
             put(25,   new TalkRowStateSelector(FromPhiShingTalkRowState.class, ToTextTalkRowState.class));
             put(27,   new TalkRowStateSelector(FromGiftTalkRowState.class, ToGiftTalkRowState.class));
             put(28,   new TalkRowStateSelector(NtcTalkRowState.class, null));
             put(29,   new TalkRowStateSelector(FromAppLinkTalkRowState.class, ToAppLinkTalkRowState.class));
             put(30,   new TalkRowStateSelector(ChannelTalkRowState.class, ToTextTalkRowState.class));
             put(37,   new TalkRowStateSelector(ChannelExtTalkRowState.class, ToTextTalkRowState.class));
             put(31,   new TalkRowStateSelector(FromEventTalkRowState.class, ToEventTalkRowState.class));
             put(32,   new TalkRowStateSelector(FromVoteTalkRowState.class, ToVoteTalkRowState.class));
             put(33,   new TalkRowStateSelector(FromClobTalkRowState.class, ToClobTalkRowState.class));
             put(34,   new TalkRowStateSelector(FromMyStickerTalkRowState.class, ToMyStickerTalkRowState.class));
             put(35,   new TalkRowStateSelector(FromMyStickerPresentTalkRowState.class, ToMyStickerPresentTalkRowState.class));
             put(36,   new TalkRowStateSelector(FromSecretTalkRowState.class, ToSecretTalkRowState.class));
             put(38,   new TalkRowStateSelector(FromStickerTalkRowState.class, ToStickerTalkRowState.class));
             put(39,   new TalkRowStateSelector(MatchTalkRowState.class, MatchTalkRowState.class));
             // The -1 key is an explicit text mapping. Any key missing from the table reaches the
             // same text classes through the default branch of getState.
             put(-1, new TalkRowStateSelector(FromTextTalkRowState.class, ToTextTalkRowState.class));
        }
    };
    
    /**
     * Holds one instance per class for this manager. The TalkActivity passed to a later getState
     * is ignored once a class is cached.
     */
    Map<Class<?>, TalkRowState> mTalkRowInstanceCacheMap = new HashMap<Class<?>, TalkRowState>();

    static class TalkRowStateSelector {
        Class<?> mFromTalkRowStateClass;
        Class<?> mToTalkRowStateClass;
        
        public TalkRowStateSelector(Class<?> fromTalkRowStateClass, Class<?> toTalkRowStateClass) {
            mFromTalkRowStateClass = fromTalkRowStateClass;
            mToTalkRowStateClass = toTalkRowStateClass;
        }
        
        public Class<?> getFromTalkRowStateClass(){
            // Falls back to the other side's class when one side is null. It returns null only if
            // both classes are null.
            return mFromTalkRowStateClass != null ? mFromTalkRowStateClass : mToTalkRowStateClass;
        }

        public Class<?> getToTalkRowStateClass(){
            return mToTalkRowStateClass != null ? mToTalkRowStateClass : mFromTalkRowStateClass;
        }
        
        public static Class<?> getDefaultFromTalkRowClass() {
            return FromTextTalkRowState.class;
        }
        
        public static Class<?> getDefaultToTalkRowClass() {
            return ToTextTalkRowState.class;
        }
        
        /**
         * Creates a new instance on each call and bypasses the per-manager cache.
         */
        public static TalkRowState getDefaultFromTalkRowState(TalkActivity talkActivity) {
            return getInstanceForClass(getDefaultFromTalkRowClass(), talkActivity);    
        }
        
        public static TalkRowState getDefaultToTalkRowState(TalkActivity talkActivity) {
            return getInstanceForClass(getDefaultToTalkRowClass(), talkActivity);
        }
    }
    
    /**
     * Returns null for a null class, and also when any reflection step throws.
     */
    static TalkRowState getInstanceForClass(Class<?> aClass, TalkActivity talkActivity) {
        TalkRowState talkRowState = null;
        if (aClass == null) {
            return talkRowState;
        }
        try {
            // getConstructor finds only a public constructor that takes exactly a TalkActivity, so
            // every row state class in the table needs one.
            Constructor<?> constructor = aClass.getConstructor(TalkActivity.class);
            talkRowState = (TalkRowState) constructor.newInstance(talkActivity);
        } catch (Exception e) {
            // The exception is printed and swallowed, so the caller sees only a null result.
            e.printStackTrace();
        }
        return talkRowState;
    }
    
    public TalkRowState getState(TalkActivity talkActivity, AirMessage message, boolean isForceToMessage) {
        // isForceToMessage makes any message render as sent. Otherwise a message counts as sent
        // only when its send flag equals SEND_FLAG_SENT.
        boolean isSentMessage = (message.getSendFlag().intValue() == AirMessage.SEND_FLAG_SENT) || isForceToMessage;
        
        // An attach type with no table entry, such as 99, gives a null selector. The defaults then
        // yield FromTextTalkRowState or ToTextTalkRowState.
        TalkRowStateSelector talkRowStateSelector = talkRowStateSelectorMap.get(message.getAttachType());
        Class<?> aClass = null;
        if (talkRowStateSelector != null) {
            if (isSentMessage) {
                aClass = talkRowStateSelector.getToTalkRowStateClass();
            } else {
                aClass = talkRowStateSelector.getFromTalkRowStateClass();
            }
        } else {
            if (isSentMessage) {
                aClass = TalkRowStateSelector.getDefaultToTalkRowClass();
            } else {
                aClass = TalkRowStateSelector.getDefaultFromTalkRowClass();
            }
        }
        
        TalkRowState talkRowState = mTalkRowInstanceCacheMap.get(aClass);
        
        // Failed creations are not cached, so the next call for the same class tries reflection
        // again. That call can also return null to the caller.
        if (talkRowState == null) {
            talkRowState = getInstanceForClass(aClass, talkActivity);
            if (talkRowState != null) {
                mTalkRowInstanceCacheMap.put(aClass, talkRowState);
            }
        }
        
        return talkRowState;
    }
}
