/*
 * Describes a chat wallpaper skin by list position, theme name, theme date and a download-state
 * code from STATE. Identity depends on the theme name alone: equals and hashCode both use only the
 * name, while isSameThemeInfo compares all four fields to detect changed data.
 */
package net.daum.android.air.domain;

import net.daum.android.air.common.ValidationUtils;

public final class AirWallpaperSkin {
	public static final String COL_POSITION = "position";
	public static final String COL_THEME_NAME = "themeName";
	public static final String COL_THEME_DATE = "themeDate";
	public static final String COL_THEME_STATE = "themeState";
	
	public interface STATE {
		/**
		 * States advance 0, 1, 2 as the thumbnail and then the full theme finish downloading.
		 */
		int NOT_INITILIZED = 0; 		// 초기 상태
		int THUMBNAIL_DOWNLOADED = 1;  	// 썸네일 다운로드시
		int THEME_DOWNLOAD_COMPLETED = 2; 	// 테마 다운로드 완료
	}

	public interface LAYOUT {
		int WALLPAPER_MAX = 480;
	} 

	public interface IMAGE_FILE_NAME {
		String WALLPAPER = "wallpaper.jpg"; 		// 대화방 배경 이미지
	}
	
	public interface THUMBNAIL_FILE_NAME {
		String SCREEN_THUMB = "screen_thumb.png";
	}
	
	public static final String EVENT_THEME_MEMO = "basic";
	
	/**
	 * The default and event theme lists hold the same name, since EVENT_THEME_MEMO is also
	 * "basic".
	 */
	public static final String[] DEFAULT_THEME = {
		"basic" 
	};
	
	public static final String[] EVENT_THEME = {
		EVENT_THEME_MEMO 
	};
	
	private int mPosition = -1;
	private String mThemeName = "";
	private String mThemeDate = "";
	private int mThemeState = STATE.NOT_INITILIZED;
	
	public AirWallpaperSkin() {
	}
	
	/**
	 * Copies all four fields; source must not be null.
	 */
	public AirWallpaperSkin(AirWallpaperSkin source) {
		mPosition = source.getPosition();
		mThemeName = source.getThemeName();
		mThemeDate = source.getThemeDate();
		mThemeState = source.getThemeState();
	}
	
	public int getPosition() {
		return mPosition;
	}

	public void setPosition(int position) {
		this.mPosition = position;
	}

	public String getThemeName() {
		return mThemeName;
	}

	public void setThemeName(String themeName) {
		this.mThemeName = themeName;
	}

	public String getThemeDate() {
		return mThemeDate;
	}

	public void setThemeDate(String themeDate) {
		this.mThemeDate = themeDate;
	}

	public int getThemeState() {
		return mThemeState;
	}

	public void setThemeState(int themeState) {
		this.mThemeState = themeState;
	}
	
	public boolean isSameThemeInfo(AirWallpaperSkin themeInfo) {
		return 	themeInfo != null 
				&& mPosition == themeInfo.mPosition 
				&& ValidationUtils.isSame(mThemeName, themeInfo.mThemeName) 
				&& ValidationUtils.isSame(mThemeDate, themeInfo.mThemeDate)
				&& mThemeState == themeInfo.mThemeState;
	}
	
	@Override
	public boolean equals(Object o) {
		// The same name means equal regardless of position, date or state. A null name never
		// compares equal and hashes to 0.
		if(o != null) {
			AirWallpaperSkin skin = (AirWallpaperSkin)o;
			
			return mThemeName != null && mThemeName.equals(skin.mThemeName);
		}
		
		return false;
	}

	@Override
	public int hashCode() {
		return mThemeName != null ? mThemeName.hashCode() : 0;
	}
}
