/*
 * Holds one media transfer: a file name, its length and total length kept as strings, a data
 * stream, and a chunked flag that starts false. The class only stores the stream and never opens,
 * reads or closes it, so whoever sets it keeps ownership of it.
 */
package net.daum.android.air.domain;

import java.io.InputStream;

public class Media {
    private String mFileName;
    private String mLength;
    private String mTotalLength;
    private InputStream mData;
    private boolean isChunked = false;

    public Media() {

    }

    public String getFileName() {
        return mFileName;
    }

    public void setFileName(String fileName) {
        mFileName = fileName;
    }

    public String getLength() {
        return mLength;
    }

    public void setLength(String length) {
        mLength = length;
    }

    public String getTotalLength() {
        return mTotalLength;
    }

    public void setTotalLength(String totalLength) {
        mTotalLength = totalLength;
    }

    public InputStream getData() {
        return mData;
    }

    public void setData(InputStream data) {
        mData = data;
    }

    public boolean isChunked() {
        return isChunked;
    }

    public void setChunked(boolean isChunked) {
        this.isChunked = isChunked;
    }
}
