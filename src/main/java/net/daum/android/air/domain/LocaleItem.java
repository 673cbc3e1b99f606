/*
 * Pairs a language code with its display name. Both values are set in the constructor, and the
 * class offers only getters for them.
 */
package net.daum.android.air.domain;

public class LocaleItem {

    String mLangCode;
    String mDisplayName;

    public LocaleItem(String langCode, String displayName) {
        mLangCode = langCode;
        mDisplayName = displayName;
    }

    public String getLangCode() {
        return mLangCode;
    }

    public String getDisplayName() {
        return mDisplayName;
    }



}
