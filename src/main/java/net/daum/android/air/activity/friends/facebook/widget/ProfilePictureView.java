package net.daum.android.air.activity.friends.facebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Shows the Facebook profile picture of a user id; a null id clears it.
 */
public class ProfilePictureView extends ImageView {

    private String mProfileId;

    private final GraphObjectAdapter.ImageFetcher mImageFetcher = new GraphObjectAdapter.ImageFetcher(
            new GraphObjectAdapter.ImageFetcher.Listener() {
                @Override
                public void onImageFetched(String userId, Bitmap bitmap) {
                    // A reply for an id shown earlier is dropped.
                    if (userId.equals(mProfileId)) {
                        setImageBitmap(bitmap);
                    }
                }
            });

    public ProfilePictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCropped(boolean cropped) {
        setScaleType(cropped ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    public void setProfileId(String profileId) {
        mProfileId = profileId;
        setImageDrawable(profileId == null ? null : mImageFetcher.fetchImage(profileId));
    }
}
