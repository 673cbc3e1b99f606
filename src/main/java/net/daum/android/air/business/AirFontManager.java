/*
 * Keeps one app-wide custom Typeface and persists the user's chosen font as a file in the app's
 * private files directory plus a preference string. setCurrentFont either clears both or decodes a
 * downloaded font into that file through fontCopy, saves the key and name, then reloads it through
 * loadCurrentFont. loadCurrentFont reads the preference before it touches the file, so the
 * preference must be saved before the reload. getCurrentFontKey and getCurrentFontName split the
 * same preference string on a tab.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.graphics.Typeface;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.DownloadFont;

public class AirFontManager {

    /**
     * Fixed file name inside getFilesDir(); copying, deleting and loading all resolve the same
     * path through getCurrentFontFilePath.
     */
    private static String CURRENT_FONT_FILENAME = "_fontdata_";

    /**
     * Built eagerly when the class initializes, using the application context, so the saved font
     * is loaded on first access to the class.
     */
    private static final AirFontManager mSingleton = createInstance();

    /**
     * Stays null when the default font is in use or the saved file could not be loaded.
     */
    private Typeface mCurrentTypeface;

    private Context mContext;

    private static AirFontManager createInstance() {
        return new AirFontManager(AirApplication.getInstance().getApplicationContext());
    }

    public static AirFontManager getInstance() {
        return mSingleton;
    }

    private AirFontManager(Context context) {
        mContext = context;

        loadCurrentFont();
    }

    /**
     * Does nothing when no font type is saved; if createFromFile throws, the previous Typeface is
     * kept rather than reset.
     */
    public void loadCurrentFont() {
        if (!ValidationUtils.isEmpty(AirPreferenceManager.getInstance().getFontType())) {
            try {
                mCurrentTypeface = Typeface.createFromFile(getCurrentFontFilePath());
            } catch (Exception e) {
                // 폰트파일 깨졌으면 에러 노출 안시키고 기본폰트로.
            }
        }
    }

    public Typeface getCurrentFont() {
        return mCurrentTypeface;
    }

    private String getCurrentFontFilePath() {
        return mContext.getFilesDir() + "/" + CURRENT_FONT_FILENAME;
    }

    /**
     * 현재 폰트 변경. 인자로 NULL 이 오면 기본폰트.
     */
    public boolean setCurrentFont(DownloadFont downloadFont) {
        boolean result = true;
        try {
            if (downloadFont == null) {
                mCurrentTypeface = null;

                // 기본폰트로 설정시는 저장된 폰트 없앰
                AirPreferenceManager.getInstance().setFontType(null);
                FileUtils.deleteFile(getCurrentFontFilePath());
            } else {
                // A failed copy returns false before the preference is written, so the saved font
                // type is left unchanged.
                if (!fontCopy(downloadFont.getFilePath(), getCurrentFontFilePath())) {
                    return false;
                }

                // font type(font key + font name) 저장
                AirPreferenceManager.getInstance().setFontType(downloadFont.getFontKey() + "\t" + downloadFont.getFontName());

                // Must run after setFontType, because loadCurrentFont skips loading while the
                // preference is empty.
                loadCurrentFont();
            }
        } catch (Exception e) {
            result = false;
        }

        return result;
    }

    /**
     * Returns false for a source whose first block lacks the four-letter header, or when any I/O
     * step throws. When the header is present, the bytes after the first 100 go to dest: the next
     * 100 are XOR-decoded and the rest are copied, capped by fontLen.
     */
    private boolean fontCopy(String src, String dest) {
        boolean result = true;
        FileInputStream input = null;
        FileOutputStream output = null;
        try {
            input = new FileInputStream(src);
            int fontLen = 0;
            byte[] mergedFontHead = new byte[100];
            int len = input.read(mergedFontHead);
            if (len > 0) {
                // 머지된 폰트 파일은 "RIXF" 헤더로 시작
                if (mergedFontHead[0] == 'R' && mergedFontHead[1] == 'I' && mergedFontHead[2] == 'X' && mergedFontHead[3] == 'F') {
                    // Big-endian entry count at offset 4; length entries follow at offsets 8, 12
                    // and onward.
                    int count = byteArrayToInt(mergedFontHead, 4);

                    for (int i = 0; i < count; i++) {
                        // Each pass overwrites fontLen, so only the last table entry bounds the
                        // copy.
                        fontLen = byteArrayToInt(mergedFontHead, (i * 4) + 8);
                    }
                } else {
                    return false;
                }
            }

            output = new FileOutputStream(dest);

            byte[] head = new byte[100];

            int filereadLen = 0;
            // Second 100-byte block, the start of the font data; filereadLen counts from here.
            len = input.read(head);
            if (len > 0) {
                filereadLen += len;
                // 폰트 앞부분은 0x1b 로 XOR 되어 있음
                for (int i = 0; i < head.length; i++) {
                    head[i] ^= 0x1b;
                }
                output.write(head, 0, len);
            }

            byte[] buf = new byte[2048];
            int nextlen = buf.length;
            while ((len = input.read(buf, 0, nextlen)) > 0) {
                output.write(buf, 0, len);
                filereadLen += len;

                // Limits reads so the output stops at fontLen. Example with fontLen 5000: after
                // the 100-byte head, 2048 is read (2148), then 2048 (4196), then nextlen becomes
                // 804; after that read nextlen is 0, read returns 0 and the loop ends.
                if ((fontLen - filereadLen) > buf.length) {
                    nextlen = buf.length;
                } else {
                    nextlen = fontLen - filereadLen;
                }
            }
        } catch (Exception e) {
            result = false;
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    // ignore
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
        return result;
    }
    
    /**
     * Reads b[index..index+3] as a big-endian int, zero-filling a position only when it would fall
     * before index 0; for example bytes 00 00 01 00 give 256.
     */
    private static int byteArrayToInt(byte[] b, int index) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        byte[] intBytes = new byte[4];

        for (int i = 0; i < 4; i++) {
            if ((i + index + 4) < 4) {
                intBytes[i] = 0;
            } else {
                intBytes[i] = b[i + index + 4 - 4];
            }
        }
        ByteBuffer buff = ByteBuffer.wrap(intBytes);
        buff.order(ByteOrder.BIG_ENDIAN);
        return buff.getInt();
    }
    
    public String getCurrentFontKey() {
        String fontType = AirPreferenceManager.getInstance().getFontType();

        if (!ValidationUtils.isEmpty(fontType)) {
            // The stored value is "key\tname", so segment 0 is the font key.
            String[] splitString = fontType.split("\t");
            if (splitString != null && splitString.length > 0) {
                return fontType.split("\t")[0];
            }
        }

        return null;
    }

    public String getCurrentFontName() {
        String fontType = AirPreferenceManager.getInstance().getFontType();

        if (!ValidationUtils.isEmpty(fontType)) {
            String[] splitString = fontType.split("\t");
            // Needs at least two segments; otherwise falls through to the localized default font
            // name.
            if (splitString != null && splitString.length > 1) {
                return fontType.split("\t")[1];
            }
        }

        return mContext.getString(R.string.default_font);
    }

}
