/*
 * Keeps two independent sets of media keys for the gallery, one for images marked unsupported and
 * one for images marked unchecked, which the set and is methods update and query. Subclasses also
 * have to provide a view to show for an invalid item.
 */
package net.daum.android.air.activity.multimedia.imagegallery;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public abstract class BaseImageGalleryAdapter extends BaseAdapter {
    private ArrayList<String> mUncheckedMediaKey = new ArrayList<String>();
    private ArrayList<String> mUnsupportedMediaKey = new ArrayList<String>();
    
    public void setUnsupportedImage(String messageMediaKey, boolean isUnsupport) {
        if (isUnsupport) {
            // The contains check stores each key at most once, so the single remove on false is
            // enough to clear it, since ArrayList.remove(Object) removes only the first match.
            if (!mUnsupportedMediaKey.contains(messageMediaKey)) {
                mUnsupportedMediaKey.add(messageMediaKey);
            }
        } else {
            mUnsupportedMediaKey.remove(messageMediaKey);
        }
    }

    public boolean isUnsupportedImage(String messageMediaKey) {
        return mUnsupportedMediaKey.contains(messageMediaKey);
    }
    
    public void setUncheckedImage(String messageMediaKey, boolean isUnchecked) {
        if (isUnchecked) {
            if (!mUncheckedMediaKey.contains(messageMediaKey)) {
                mUncheckedMediaKey.add(messageMediaKey);
            }
        } else {
            mUncheckedMediaKey.remove(messageMediaKey);
        }
    }

    public boolean isUncheckedImage(String messageMediaKey) {
        return mUncheckedMediaKey.contains(messageMediaKey);
    }

    /**
     * Subclasses build the view shown in place of the normal image at this position.
     */
    abstract public View getInvalidView(int position, View convertView, ViewGroup parent);
}
