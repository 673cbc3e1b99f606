/*
 * Shows the chosen Facebook friends as a horizontally scrolling row of buttons. Each button
 * carries its GraphUser as a tag. addButton inflates a button and records the user's id, and
 * removeButton finds a button again by name and tag. processDownloadedImage fills in a thumbnail
 * once its image arrives, using the recorded ids to drop images for users without a button.
 * Clicking an enabled button tells the RemoveObserver first and then removes the button, and the
 * box hides itself when it has no buttons left.
 */
package net.daum.android.air.activity.friends.facebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.model.GraphUser;

import java.util.HashSet;
import java.util.Set;

import net.daum.android.air.R;
import net.daum.android.air.activity.friends.FacebookPublishActivity;
import net.daum.android.air.activity.talkroom.PickRecipientsHorizontalScrollView;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.common.PhotoUtils;

@SuppressWarnings("deprecation")
public class AirFacebookFriendSelectionBox extends LinearLayout {

    /**
     * Told which user's button was tapped, before that button is taken off the list.
     */
    public interface RemoveObserver {
        public void onRemove(GraphUser user);
    }

    /**
     * Ids of users that currently have a button; as a set it holds each id once, even if the same
     * user is added twice.
     */
    private Set<String> mSelectedIds = new HashSet<String>();
    private LayoutInflater mInflater;
    private PickRecipientsHorizontalScrollView mHorizontalScrollView;
    private ViewGroup mButtonList;
    private RemoveObserver mRemoveObserver;
    /**
     * Optional source of thumbnails that are already available; it has to be set before addButton
     * for them to be used.
     */
    private GraphObjectAdapter.ImageFetcher mImageFetcher;
    private FacebookPublishActivity mParentActivity;

    public AirFacebookFriendSelectionBox(Context context, AttributeSet attrs) {
        super(context, attrs);

        initialize(context);
    }

    private void initialize(Context context) {
        // The hosting context has to be a FacebookPublishActivity or this cast throws
        // ClassCastException; the activity is kept for its resources when decoding the placeholder
        // image.
        mParentActivity = (FacebookPublishActivity) context;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = mInflater.inflate(R.layout.pick_recipients_selection_box, this);

        mHorizontalScrollView = (PickRecipientsHorizontalScrollView) view.findViewById(R.id.horizontalScrollView);
        mButtonList = (ViewGroup) view.findViewById(R.id.buttonList);

        mSelectedIds.clear();
    }

    public void addButton(GraphUser user, boolean enabled) {
        if (user != null) {
            mButtonList.addView(createButton(user, enabled));
            mSelectedIds.add(user.getId());

            mHorizontalScrollView.forceScrollToRight();
            setVisibility(View.VISIBLE);
        }
    }

    public void removeButton(GraphUser user) {
        if (user != null) {
            int count = mButtonList.getChildCount();
            for (int i = 0; i < count; i++) {
                TextView v = (TextView) mButtonList.getChildAt(i).findViewById(R.id.nameField);

                GraphUser data = null;
                if (v.getTag() instanceof GraphUser) {
                    data = (GraphUser) v.getTag();
                }
                // A button matches first by its displayed name; if its name view carries a
                // GraphUser tag, that user must also equal the given one, so two friends with the
                // same name are told apart. Only the first match is removed, and the break also
                // stops the loop before the shortened child list is indexed again.
                if (v.getText().equals(user.getName())) {
                    if (data == null) {
                        mButtonList.removeViewAt(i);
                        mSelectedIds.remove(user.getId());
                        break;
                    } else {
                        if (user.equals(data)) {
                            mButtonList.removeViewAt(i);
                            mSelectedIds.remove(user.getId());
                            break;
                        }
                    }
                }
            }

            if (mButtonList.getChildCount() == 0) {
                setVisibility(View.GONE);
            }
        }
    }

    public void setImageFetcher(GraphObjectAdapter.ImageFetcher imageFetcher) {
        this.mImageFetcher = imageFetcher;
    }

    public void processDownloadedImage(String userId, Bitmap result) {
        // Quick rejection of images for users with no button, such as a download that finishes
        // after its button was removed.
        if (mSelectedIds.contains(userId) == false) {
            return;
        }

        int count = mButtonList.getChildCount();
        for (int i = 0; i < count; i++) {
            RoundedImageView v = (RoundedImageView) mButtonList.getChildAt(i).findViewById(R.id.photoField);

            GraphUser data = null;
            if (v.getTag() instanceof GraphUser) {
                data = (GraphUser) v.getTag();
            }
            // Matches by id on the photo view's tag, and only the first button with that id
            // receives the bitmap.
            if (data != null && data.getId().equals(userId)) {
                v.setImageBitmap(result);
                return;
            }
        }
    }

    private ViewGroup createButton(final GraphUser inputUser, boolean enabled) {
        LinearLayout v = (LinearLayout) mInflater.inflate(R.layout.pick_recipients_button, null);

        LinearLayout photoFieldBG = (LinearLayout) v.findViewById(R.id.photoFieldBG);
        // The same user is stored as the tag of the click target, the photo and the name, because
        // the click handler, processDownloadedImage and removeButton each read it from a different
        // one of these views.
        photoFieldBG.setTag(inputUser);
        RoundedImageView friendThumbnail = (RoundedImageView) v.findViewById(R.id.photoField);
        friendThumbnail.applyLeftRoundClipping();

        // Without a fetcher, or when it has no image yet for this id, the bundled no-photo image
        // is shown until processDownloadedImage replaces it.
        if (mImageFetcher != null) {
            Drawable imageResponse = mImageFetcher.fetchImage(inputUser.getId());
            if (imageResponse != null) {
                friendThumbnail.setImageDrawable(imageResponse);
            } else {
                Bitmap defaultImage = PhotoUtils.decodeResource(mParentActivity.getResources(), R.drawable.talk_img_add_nophoto);
                friendThumbnail.setImageDrawable(new BitmapDrawable(defaultImage));
            }
        } else {
            Bitmap defaultImage = PhotoUtils.decodeResource(mParentActivity.getResources(), R.drawable.talk_img_add_nophoto);
            friendThumbnail.setImageDrawable(new BitmapDrawable(defaultImage));
        }
        friendThumbnail.setTag(inputUser);

        TextView friendName = (TextView) v.findViewById(R.id.nameField);
        friendName.setText(inputUser.getName());
        friendName.setTag(inputUser);

        if (enabled) {
            photoFieldBG.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // v is photoFieldBG, whose tag was set to this same user, so data normally
                    // equals inputUser; setRemoveObserver needs to have been called before any
                    // enabled button is clicked.
                    GraphUser data = inputUser;
                    if (v.getTag() instanceof GraphUser) {
                        data = (GraphUser) v.getTag();
                    }
                    mRemoveObserver.onRemove(data);
                    removeButton(data);
                }
            });
        } else {
            // A disabled button shows its name without compound drawables and ignores clicks, so
            // the user cannot remove it.
            friendName.setCompoundDrawablePadding(0);
            friendName.setCompoundDrawables(null, null, null, null);
            photoFieldBG.setEnabled(false);
        }

        return v;
    }

    public void setRemoveObserver(RemoveObserver removeObserver) {
        this.mRemoveObserver = removeObserver;
    }

    /**
     * Recomputes visibility from the number of buttons alone: shown with at least one, gone with
     * none.
     */
    public void setVisibleIfNeeded() {
        if (mButtonList.getChildCount() > 0) {
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }
}
