/*
 * Describes one downloadable font and answers two questions about it: whether its file is fully on
 * disk and whether it is the font in use now. The local path is the directory plus the font key,
 * so the key must be set before getFilePath, isDownloaded or equals give a useful answer. A
 * separate info file in the hidden font folder holds the URL of a download in progress, and
 * isDownloaded reads it to tell a finished file from a partial one. isApplied compares this font's
 * key with the current key from AirFontManager.
 */
package net.daum.android.air.domain;

import java.io.File;

import net.daum.android.air.business.AirFontManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;

public final class DownloadFont {

    private static final String DOWNLOAD_INFO_FILENAME = "__download_info__";
    private String mFontNameKr;
    private String mFontKey;
    /**
     * Defaults to the hidden font folder. getFilePath joins this value to the key with no
     * separator, so any directory given to setFileDirectory must end with its own separator.
     */
    private String mDirectory = C.Value.INVISIBLE_FONT_FOLDER_PATH;
    private String mSize;

    public String getFontName() {
        return mFontNameKr;
    }

    public void setFontName(String fontNameKr) {
        mFontNameKr = fontNameKr;
    }

    public void setFontNameKr(String fontNameKr) {
        mFontNameKr = fontNameKr;
    }

    public String getFontKey() {
        return mFontKey;
    }

    public void setFontKey(String fontKey) {
        mFontKey = fontKey;
    }

    public String getFileSize() {
        return mSize;
    }

    public void setFileSize(String size) {
        mSize = size;
    }

    public void setFileDirectory(String fileDrectory) {
        mDirectory = fileDrectory;
    }

    public String getFilePath() {
        return mDirectory + mFontKey;
    }

    @Override
    public boolean equals(Object o) {
        boolean ret = false;
        if (o != null) {
            DownloadFont dFont = (DownloadFont)o;
            if (mFontKey != null && mFontKey.equals(dFont.mFontKey)) {
                ret = true;
            }
        }
        return ret;
    };

    private String mTag;


    public void setTag(String tag) {
        mTag = tag;
    }

    public String getTag() {
        return mTag;
    }

    private String mThumbImageUrl;

    public String getThumbImageUrl() {
        return mThumbImageUrl;
    }

    public void setThumbImageUrl(String thumbImageUrl) {
        mThumbImageUrl = thumbImageUrl;
    }

    private String mDownloadUrl;

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        mDownloadUrl = downloadUrl;
    }

    /**
     * Returns true only when the font file exists and the info file is missing or names a
     * different URL. For example, if the file exists and the info file holds this font's download
     * URL plus a trailing newline, the newline is stripped, the URLs match, and the result is
     * false.
     */
    public boolean isDownloaded() {
        boolean result = true;
        File file = new File(getFilePath());
        if (file.exists()) {
            File tempFile = new File(getTempDownloadFilePath());
            if (tempFile.exists()) {
                String url = FileUtils.readFile(getTempDownloadFilePath());
                if (ValidationUtils.isSame(getDownloadUrl(), url.replace("\n", ""))) {
                    // 다운로드 정보 파일에 이 폰트의 url이 남아 있으면 다운로드가 끝나지 않은 것으로 본다.
                    result = false;
                }
            }
        } else {
            result = false;
        }

        return result;
    }

    /**
     * The path depends on neither this font's directory nor its key, so every DownloadFont reads
     * and compares against the same info file.
     */
    public String getTempDownloadFilePath() {
        return C.Value.INVISIBLE_FONT_FOLDER_PATH + DOWNLOAD_INFO_FILENAME;
    }

    public boolean isApplied() {
        AirFontManager fontManager = AirFontManager
            .getInstance();
        final String currentKey = fontManager
            .getCurrentFontKey();
        final String downloadedKey = getFontKey();
        if(ValidationUtils.isSame(currentKey, downloadedKey)) return true;
        return false;
    }
}
