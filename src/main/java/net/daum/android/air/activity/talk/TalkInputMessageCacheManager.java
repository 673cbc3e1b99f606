/*
 * Stores draft input strings per chat room, keyed by gid, in one process-wide HashMap that is
 * reached through a static singleton. Entries stay until they are removed.
 */
package net.daum.android.air.activity.talk;

import java.util.HashMap;

public class TalkInputMessageCacheManager {
    private static final TalkInputMessageCacheManager mSingleton = createInstance();

    private HashMap<String, String> mInputCache = null;

    public TalkInputMessageCacheManager() {
        super();
        mInputCache = new HashMap<String, String>();
    }

    private static TalkInputMessageCacheManager createInstance() {
        return new TalkInputMessageCacheManager();
    }

    public static TalkInputMessageCacheManager getInstance() {
        return mSingleton;
    }

    public void setInputStringCache(String gid, String inputStringCache) {
        mInputCache.put(gid, inputStringCache);
    }

    public void removeInputStringCache(String gid) {
        if (mInputCache.containsKey(gid)) {
            mInputCache.remove(gid);
        }
    }

    public String getInputStringCache(String gid) {
        // A gid that is absent and a gid stored with a null value both return null.
        return (mInputCache.containsKey(gid)) ? (String)mInputCache.get(gid) : null;
    }
}
