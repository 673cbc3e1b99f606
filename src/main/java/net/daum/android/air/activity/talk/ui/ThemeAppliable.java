package net.daum.android.air.activity.talk.ui;

/**
 * 테마를 적용받아야 하는 view 에서 구현해야 한다.
 */
public interface ThemeAppliable {

    /**
     * Implementers restyle their views from the given theme name and value.
     */
    void applyTheme(String themeName, String themeValue);
}
