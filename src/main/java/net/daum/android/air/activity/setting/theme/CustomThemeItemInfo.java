/*
 * Holds one list item's data: raw hashable data until a CustomTheme is resolved for it. setTheme
 * then stores the theme and clears the hashable data, so at most one of them is usually set.
 */
package net.daum.android.air.activity.setting.theme;

import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.domain.CustomTheme;

public class CustomThemeItemInfo {

    private AirHashableData mHashableData;
    private CustomTheme theme;

    public CustomThemeItemInfo(AirHashableData mHashableData) {
        this.mHashableData = mHashableData;
    }

    public AirHashableData getHashableData() {
        return mHashableData;
    }

    public void setHashableData(AirHashableData mHashableData) {
        this.mHashableData = mHashableData;
    }

    public void setTheme(CustomTheme theme) {
        this.theme = theme;
        this.mHashableData = null;
    }

    public CustomTheme getTheme() {
        return this.theme;
    }
}
