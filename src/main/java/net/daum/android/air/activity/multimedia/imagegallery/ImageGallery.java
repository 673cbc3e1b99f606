/*
 * A gallery whose adapter items are AirMessage objects, with each position's media key taken from
 * the message's download key, or null when the adapter has no item there.
 */
package net.daum.android.air.activity.multimedia.imagegallery;

import android.content.Context;

import net.daum.android.air.domain.AirMessage;

public class ImageGallery extends BaseImageGallery {

    public ImageGallery(Context context) {
        super(context);
    }

    @Override
    protected String getMediaKey(int position) {
        AirMessage message = (AirMessage) mAdapter.getItem(position);
        return (message != null) ? message.getMediaDownloadKey() : null;
    }

}
