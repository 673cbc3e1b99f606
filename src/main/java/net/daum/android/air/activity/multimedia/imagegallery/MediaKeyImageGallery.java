/*
 * A gallery whose adapter items are media key strings themselves, so a position's key is just its
 * item cast to String.
 */
package net.daum.android.air.activity.multimedia.imagegallery;

import android.content.Context;

public class MediaKeyImageGallery extends BaseImageGallery {

    public MediaKeyImageGallery(Context context) {
        super(context);
    }

    @Override
    protected String getMediaKey(int position) {
        String mediaKey = (String) mAdapter.getItem(position);
        return mediaKey;
    }

}
