/*
 * Caps a text field at a maximum UTF-8 byte count. Each proposed edit is measured, the bytes of
 * the dest text that survive the edit are taken off the limit, and the insertion is then accepted,
 * trimmed or rejected, with a toast toggled whenever input is cut.
 */
package net.daum.android.air.common;

import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.business.AirToastManager;

public class Utf8ByteLengthFilter implements InputFilter 
{
    private Toast mToast;
    private int mMaxBytes;

    public Utf8ByteLengthFilter(int maxByte) 
    {
        mMaxBytes = maxByte;
        mToast = AirToastManager.getToastMessageCustom(R.string.error_toast_input_too_long_message, Toast.LENGTH_SHORT);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
            Spanned dest, int dstart, int dend) 
    {
        // UTF-8 byte count of the inserted text
        int totalLen = 0;
        for (int i = start; i < end; i++) 
        {
            char curChar = source.charAt(i);
            int bytes = 1;
            // Bytes per UTF-16 char: 1 below 0x80, 2 below 0x800, otherwise 3, e.g. 'A' counts 1,
            // 'é' (0xE9) counts 2 and a Hangul syllable counts 3.
            if (curChar < 0x80) 
                bytes = 1;
            else if (curChar < 0x800) 
                bytes = 2;
            else 
                bytes = 3;
            totalLen += bytes;
        }
        
        // bytes left after the part of dest that is kept
        int len = dest.length();
        int remaining = mMaxBytes;
        for (int i = 0; i < len; i++) 
        {
            // Characters in dstart..dend are about to be replaced by source, so they do not count
            // against the limit.
            if (i >= dstart && i < dend) continue;
            char curChar = dest.charAt(i);
            int curByte = 1;
            if (curChar < 0x80) 
                curByte = 1;
            else if (curChar < 0x800) 
                curByte = 2;
            else 
                curByte = 3;
            
            remaining -= curByte;
        }

        // Returning an empty string drops the whole insertion when the kept text already fills the
        // limit.
        if (remaining <= 0) 
        {
            showOrHideToast();
            return "";
        } 
        else if (remaining < totalLen) 
        {
            for (int i = start; i < end; i++) 
            {
                char curChar = source.charAt(i);
                
                int byteLen = 1;
                if (curChar < 0x80) 
                    byteLen = 1;
                else if (curChar < 0x800) 
                    byteLen = 2;
                else 
                    byteLen = 3;
                
                remaining -= byteLen;
                // Keeps source up to the character that overflows. Example: limit 5, empty dest,
                // source 'ab가나' (1+1+3+3) leaves 0 after '가' and -3 at '나', so 'ab가' is kept; the
                // cut moves back one more char when the previous one is a high surrogate, so a
                // surrogate pair is never split.
                if (remaining < 0) 
                {
                    showOrHideToast();
                    return source.subSequence(start, (i > start && Character.isHighSurrogate(source.charAt(i - 1))) ? i - 1 : i);
                }
            }
        }
        
        // Null tells the framework to accept source unchanged.
        return null;
    }
    
    /**
     * Toggles the toast: a trigger while it is still showing cancels it instead of stacking
     * another.
     */
    private void showOrHideToast()
    {
        if(mToast != null)
        {
            if(mToast.getView().isShown() == true)
            {
                mToast.cancel();
                
            }
            else
            {
                mToast.show();
            }
        }
    }
}
