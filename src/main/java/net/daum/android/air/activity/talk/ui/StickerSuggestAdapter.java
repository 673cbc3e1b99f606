/*
 * A list adapter that shows three optional lists (my stickers, stickers and emoticons) as one flat
 * sequence of image cells. getView reuses or inflates a cell, and bindView tags it with its item
 * and asks the shared image loader for a drawable. When none comes back at once, the cell is
 * blanked and made unclickable until the loader's callback posts the image through the handler and
 * attaches the click listener again. A click reads the cell's tag and hands the item to the
 * OnItemSelectListener method for its type.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAttachObjectImageLoader;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirSticker;

public class StickerSuggestAdapter extends BaseAdapter implements View.OnClickListener {
    private Context mContext;
    private ArrayList<AirEmoticon> mEmoticons;
    private ArrayList<AirSticker> mStickers;
    private ArrayList<AirMySticker> mMyStickers;
    /**
     * Posted runnables run on the looper of the thread that built the adapter, so construction
     * belongs on the UI thread.
     */
    private Handler mUpdateHandler = new Handler();
    private OnItemSelectListener mListener;

    public StickerSuggestAdapter(Context context , OnItemSelectListener listener, ArrayList<AirEmoticon> emoticons, ArrayList<AirSticker> stickers,
            ArrayList<AirMySticker> mystickers) {
        mContext = context;
        mListener = listener;
        setItems(emoticons, stickers, mystickers);
    }
    
    /**
     * Only the references are replaced, with no copy and no notifyDataSetChanged call, so callers
     * must refresh the list view themselves.
     */
    public void setItems(ArrayList<AirEmoticon> emoticons,ArrayList<AirSticker> stickers,
            ArrayList<AirMySticker> mystickers){
        mEmoticons = emoticons;
        mStickers = stickers;
        mMyStickers = mystickers;
    }
    
    /**
     * A null list counts as zero items, so any of the three lists may be null.
     */
    private int getEmoticonSize() {
        return (mEmoticons != null) ? mEmoticons.size() : 0;
    }
    
    private int getStickerSize() {
        return (mStickers != null) ? mStickers.size() : 0;
    }
    private int getMyStickerSize() {
        return (mMyStickers != null) ? mMyStickers.size() : 0;
    }

    @Override
    public int getCount() {
        return getEmoticonSize() + getStickerSize() + getMyStickerSize();
    }

    // Items are ordered as my stickers, then stickers, then emoticons
    @Override
    public Object getItem(int position) {
        // Positions past the my-sticker range are shifted down one list at a time; with 2 my
        // stickers, 3 stickers and 4 emoticons, position 6 becomes 4, then 1, giving
        // mEmoticons.get(1), and a position past the total of 9 returns null.
        Object item;
        if (position >= 0 && position < getMyStickerSize()) {
            item = mMyStickers.get(position);
        } else {
            position -= getMyStickerSize();
            if (position < getStickerSize()) {
                item = mStickers.get(position);
            } else {
                position -= getStickerSize();
                item = position < getEmoticonSize() ? mEmoticons.get(position) : null;
            }
        }
        return item;
    }

    @Override
    public long getItemId(int position) {
        // The id is the flat position, so it changes whenever the lists change.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled cells keep their touch listener and are only rebound.
        if (convertView == null) {
            convertView = newView();
        }
        bindView(convertView, position);
        return convertView;
    }

    private View newView() {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.suggest_sticker_item, null);
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only a press tints the image grey; any other action, including a move, clears
                // the tint.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    ((ImageView)v.findViewById(R.id.image)).setColorFilter(0xffc0c0c0, PorterDuff.Mode.MULTIPLY);
                } else {
                    ((ImageView)v.findViewById(R.id.image)).clearColorFilter();
                }
                // Returning false leaves the event unconsumed, so the click listener still fires.
                return false;
            }
        });
        return view;
    }

    private void bindView(final View view, final int position) {
        Object item = getItem(position);
       
        final ImageView imageView = (ImageView) view.findViewById(R.id.image);
        final ImageView playIcon = (ImageView) view.findViewById(R.id.playIcon);
        if (item != null) {
            // The tag is what isVisible compares against and what onClick dispatches on.
            view.setTag(item);
            final Object finalItem = item;
            Drawable drawable = AirAttachObjectImageLoader.getInstance().loadSticker(item, new AirAttachObjectImageLoader.AttachObjectLoadedListener() {
                @Override
                public boolean isVisible(Object object) {
                    // A recycled cell rebound to another item has a different tag, so late results
                    // for the old item are dropped.
                    Object tagObject = view.getTag();
                    return ValidationUtils.isSame(tagObject, object);
                }

                @Override
                public void imageLoaded(final Object item, final Drawable imageDrawable) {
                    // Nothing is redrawn when the cell already shows the same bitmap.
                    Drawable curImageDrawable = imageView.getDrawable();
                    if (curImageDrawable != null && curImageDrawable instanceof BitmapDrawable
                            && imageDrawable != null && imageDrawable instanceof BitmapDrawable) {
                        Bitmap curBitmap = ((BitmapDrawable)curImageDrawable).getBitmap();
                        Bitmap newBitmap = ((BitmapDrawable)imageDrawable).getBitmap();
                        if (ValidationUtils.isSame(curBitmap, newBitmap)) {
                            return;
                        }
                    }

                    // The update applies only if the cell still shows this item, the item is one
                    // of the three known types, and it matches the item requested for this
                    // binding.
                    if (isVisible(item) && (item instanceof AirSticker || item instanceof AirMySticker ||  item instanceof AirEmoticon) 
                            && ValidationUtils.isSame(finalItem, item)) {
                        mUpdateHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                // Each view gets its own copy of the loader's shared animation,
                                // and if cloning fails the image is still set without animation.
                                try {
                                    imageView.startAnimation(AirAttachObjectImageLoader.getInstance().getAnimation().clone());
                                } catch (CloneNotSupportedException e) {
                                }
                                imageView.setImageDrawable(imageDrawable);
                                playIcon.setVisibility(View.INVISIBLE);
                                if (finalItem instanceof AirSticker) {
                                    AirSticker sticker = (AirSticker)finalItem;
                                    if (sticker.isPlayAnimation()) {
                                        playIcon.setVisibility(View.VISIBLE);
                                    }
                                }
                                // The cell becomes clickable only once its image is shown.
                                view.setOnClickListener(StickerSuggestAdapter.this);
                            }
                        });
                    }
                }
            });

            imageView.setVisibility(View.VISIBLE);
            // A null drawable means the image is not ready yet, so the old image and listener are
            // cleared until the callback arrives.
            if (drawable == null) {
                view.setOnClickListener(null);
                imageView.setImageDrawable(null);
            } else {
                imageView.setImageDrawable(drawable);
                // The play icon is shown only for an AirSticker that reports isPlayAnimation.
                playIcon.setVisibility(View.INVISIBLE);
                if (item instanceof AirSticker) {
                    AirSticker sticker = (AirSticker)item;
                    if (sticker.isPlayAnimation()) {
                        playIcon.setVisibility(View.VISIBLE);
                    } else {
                        playIcon.setVisibility(View.INVISIBLE);
                    }
                }
                view.setOnClickListener(StickerSuggestAdapter.this);
            }
        }
    }

    @Override
    public void onClick(View v) {
        Object item = v.getTag();
        // Any tag that is neither kind of sticker is cast to AirEmoticon.
        if (item instanceof AirSticker) {
            mListener.onStickerSelected((AirSticker)item);
        }else if(item instanceof AirMySticker){
            mListener.onMyStickerSelected((AirMySticker)item);
        } else {
            mListener.onEmoticonSelected((AirEmoticon) item);
        }
    }

    /**
     * There is one callback per item kind, picked by the runtime type of the tapped cell's tag.
     */
    public interface OnItemSelectListener {
        void onEmoticonSelected(AirEmoticon emoticon);
        void onStickerSelected(AirSticker sticker);
        void onMyStickerSelected(AirMySticker mySticker);
    }
}
