/*
 * Tracks a keyed value with a server hash and a local hash; the pair of key and sub key identifies
 * the record, and isUpdateNeeded reports when the two hashes disagree so the value must be
 * refreshed. setValue stores a new value together with its local hash, keeping the two in step.
 */
package net.daum.android.air.domain;

import net.daum.android.air.common.ValidationUtils;

/**
 * air hash data
 */
public final class AirHashableData {
    public	static final String COL_KEY             = "key";
    public	static final String COL_SUB_KEY         = "sub_key";
    public	static final String COL_SERVER_HASH     = "server_hash";
    public	static final String COL_LOCAL_HASH      = "local_hash";
    public	static final String COL_VALUE           = "value";

    private String mKey;
    private String mSubKey;
    private String mServerHash;
    private String mLocalHash;
    private String mValue;
    
    public AirHashableData(String key, String serverHash) {
        // Leaves sub key, local hash and value null, for a record known only by its server hash.
        this(key, null, serverHash, null, null);
    }

    public AirHashableData(String key, String hashCode, String value) {
        // Uses the same hash as both server and local hash, so the record starts with matching
        // hashes.
        this(key, null, hashCode, hashCode, value);
    }
    
    public AirHashableData(String key, String subKey, String serverHash, String localHash, String value) {
        mKey = key;
        mSubKey = subKey;
        mServerHash = serverHash;
        mLocalHash = localHash;
        mValue = value;
    }
    
    public String getKey() {
        return mKey;
    }
    
    public String getSubKey() {
        return mSubKey;
    }
    
    public String getServerHash() {
        return mServerHash;
    }
    
    public String getLocalHash() {
        return mLocalHash;
    }

    public void setServerHash(String serverHash) {
        mServerHash = serverHash;
    }

    public void setLocalHash(String localHash) {
        mLocalHash = localHash;
    }
    
    /**
     * Storing a value with the hash it came from, for example the current server hash, makes the
     * hashes match so isUpdateNeeded turns false.
     */
    public void setValue(String localHash, String value) {
        mLocalHash = localHash;
        mValue = value;
    }

    public boolean isUpdateNeeded() {
        boolean updateNeeded = false;
        if (!ValidationUtils.isSame(mServerHash, mLocalHash)) {
            updateNeeded = true;
        }
        return updateNeeded;
    }
    
    public String getValue() {
        return mValue;
    }
    
    @Override
    public boolean equals(Object o) {
        boolean equal = false;
        if (o != null) {
            AirHashableData hashableData = (AirHashableData)o;
            // Hashes and value are ignored; a null key never matches.
            if (mKey != null && mKey.equals(hashableData.mKey) && ValidationUtils.isSame(mSubKey, hashableData.mSubKey)) {
                equal = true;
            }
        }
        return equal;
    }
}
