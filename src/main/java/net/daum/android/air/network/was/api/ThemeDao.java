/*
 * Fetches the theme catalogue and each theme's files from the server, and reports theme use.
 * getThemeInfo returns null on any exception inside it. downloadThemeFile returns 1 when creating
 * the folder or the download throws. sendThemeLog discards its errors, so a failed log never
 * reaches the caller.
 */
package net.daum.android.air.network.was.api;

import android.util.Pair;

import java.io.File;
import java.util.ArrayList;

import net.daum.android.air.common.C;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.domain.AirWallpaperSkin;
import net.daum.android.air.network.NetworkC.Url_Pnokeyo;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Chat wallpaper themes: the server's theme list, their files, and the apply log.
 */
public class ThemeDao {

    /**
     * The download base URL and the server's themes in list order, or null on failure.
     */
    public static Pair<String, ArrayList<AirWallpaperSkin>> getThemeInfo(String cookie) {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.THEME_INFO, "POST");
            httpClient.setCookie(cookie);
            String response = httpClient.request();

            ArrayList<AirWallpaperSkin> themes = new ArrayList<AirWallpaperSkin>();
            JSONArray list = JsonUtil.getJSONArray(response, "themeInfo");
            for (int i = 0; i < list.length(); i++) {
                JSONObject item = list.getJSONObject(i);
                AirWallpaperSkin theme = new AirWallpaperSkin();
                // Position is the index in the server's list, so the first theme has position 0.
                theme.setPosition(i);
                theme.setThemeName(JsonUtil.getString(item, "name"));
                theme.setThemeDate(JsonUtil.optString(item, "date", ""));
                themes.add(theme);
            }
            return new Pair<String, ArrayList<AirWallpaperSkin>>(JsonUtil.optString(response, "downloadUrl", null), themes);
        } catch (Exception e) {
            // Any failure, including a malformed reply, gives null rather than a partial list.
            return null;
        }
    }

    /**
     * Fetches downloadUrl/themeName/fileName into the theme's folder. 0 on success.
     */
    public static int downloadThemeFile(String downloadUrl, String themeName, String fileName) {
        // Each theme gets its own folder, so files with one name in different themes do not
        // overwrite each other.
        String folder = C.Value.INVISIBLE_THEME_FOLDER_WATERMARK_PATH + themeName + "/";
        // Exactly one slash joins base and theme. Base "cdn/themes" or "cdn/themes/" with theme
        // "blue" and file "a.png" both give "cdn/themes/blue/a.png".
        String url = (downloadUrl.endsWith("/") ? downloadUrl : downloadUrl + "/") + themeName + "/" + fileName;
        try {
            // Creates the folder and any missing parents before the download writes into it. The
            // boolean result is not checked.
            new File(folder).mkdirs();
            return MediaDao.downloadFileFromUrl(url, folder + fileName);
        } catch (Exception e) {
            return 1;
        }
    }

    /**
     * Logs which theme was applied, to every room (global) or to room gid. Failures are ignored.
     */
    public static void sendThemeLog(String cookie, boolean global, String themeName, String gid) {
        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(Url_Pnokeyo.CLIENT_LOG, "POST");
            httpClient.setCookie(cookie);
            httpClient.setParameter("subject", "theme apply");
            // Theme "blue" applied to every room with a null gid gives "android, theme=blue,
            // global=Y, gid=null", because %s prints null as "null".
            httpClient.setParameter("content", String.format("android, theme=%s, global=%s, gid=%s",
                    themeName, global ? "Y" : "N", gid));
            httpClient.request();
        } catch (Exception e) {
        }
    }
}
