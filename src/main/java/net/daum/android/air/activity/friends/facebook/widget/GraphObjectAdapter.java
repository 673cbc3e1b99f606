/*
 * Items are Facebook users added by callers; each row uses the platform's checkable single-line
 * layout showing the user's name. The nested fetcher keeps downloaded pictures in memory by id. It
 * tracks in-flight ids so each picture has at most one download running. Callers get null until
 * the listener delivers the bitmap.
 */
package net.daum.android.air.activity.friends.facebook.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.facebook.model.GraphUser;

import java.io.InputStream;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Checkable list of Facebook users, shown by name.
 */
public class GraphObjectAdapter extends ArrayAdapter<GraphUser> {

    public GraphObjectAdapter(Context context) {
        super(context, android.R.layout.simple_list_item_multiple_choice);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The multiple-choice layout's root is a CheckedTextView, so the cast holds, and the name
        // replaces the default toString text.
        TextView view = (TextView) super.getView(position, convertView, parent);
        view.setText(getItem(position).getName());
        return view;
    }

    /**
     * Loads profile pictures by user id. fetchImage gives a picture already loaded, else null and
     * starts the download; the listener gets it when it arrives (on the UI thread).
     */
    public static class ImageFetcher {

        public interface Listener {
            public void onImageFetched(String userId, Bitmap bitmap);
        }

        private static final String PICTURE_URL = "https://graph.facebook.com/%s/picture?type=normal";

        /**
         * Nothing in this class removes entries, so each picture stays for the fetcher's lifetime.
         */
        private final Map<String, Bitmap> mImages = new HashMap<String, Bitmap>();
        private final Set<String> mLoading = new HashSet<String>();
        private final Listener mListener;

        public ImageFetcher(Listener listener) {
            mListener = listener;
        }

        @SuppressWarnings("deprecation")
        public Drawable fetchImage(final String userId) {
            Bitmap image = mImages.get(userId);
            if (image != null) {
                return new BitmapDrawable(image);
            }
            // add returns false for an id already downloading, so a repeated call starts no second
            // task.
            if (mLoading.add(userId)) {
                new AsyncTask<Void, Void, Bitmap>() {
                    @Override
                    protected Bitmap doInBackground(Void... params) {
                        try {
                            InputStream in = new URL(String.format(PICTURE_URL, userId)).openStream();
                            try {
                                // A stream that is not an image decodes to null; the finally
                                // closes the stream either way.
                                return BitmapFactory.decodeStream(in);
                            } finally {
                                in.close();
                            }
                        } catch (Exception e) {
                            // Any URL or network error also ends as null, so no listener call
                            // follows.
                            return null;
                        }
                    }

                    @Override
                    protected void onPostExecute(Bitmap result) {
                        // The id leaves the loading set even on failure, so a later fetchImage
                        // call starts a new download.
                        mLoading.remove(userId);
                        if (result != null) {
                            mImages.put(userId, result);
                            mListener.onImageFetched(userId, result);
                        }
                    }
                }.execute();
            }
            return null;
        }
    }
}
