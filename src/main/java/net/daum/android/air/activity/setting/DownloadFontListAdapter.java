/*
 * Adapter for the font list that binds each DownloadFont to a row built from the given layout.
 * Each row shows the font's name and size, a label for the default font, an icon for event fonts,
 * and either an applied mark or a download button. Thumbnails come from the image download manager
 * and are cached as files named after the last segment of their URL. A callback sets the image
 * later, after checking that the row still points at the same file. The activity supplies the list
 * through setList and clears the thumbnail folder through removeThumbnailCache after each fresh
 * server list.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.DownloadFont;

public class DownloadFontListAdapter extends BaseAdapter
{
    /**
     * Stores the activity's list by reference, and getCount returns 0 while it is null.
     */
    private ArrayList< DownloadFont > mList        = null;
    private final LayoutInflater      mInflater;
    private final int                 mLayoutId;

    public DownloadFontListAdapter( Context context, int layoutId )
    {
        mLayoutId = layoutId;
        mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
    }

    public void setList( ArrayList< DownloadFont > list )
    {
        mList = list;
    }

    public ArrayList< DownloadFont > getList()
    {
        return mList;
    }

    /**
     * Inflates a row and keeps its child views in a holder stored as the view's tag, so bindView
     * can skip findViewById for reused rows.
     */
    public View newView( ViewGroup parent )
    {
        final View view = mInflater.inflate( mLayoutId, null );

        final ListUiHolder uiHolder = new ListUiHolder();
        uiHolder.mDefaultFontText = (TextView) view.findViewById(R.id.default_font_text);
        uiHolder.mTitleText = (TextView) view.findViewById( R.id.title_text );
        uiHolder.mThumbnailView    = (ImageView) view.findViewById( R.id.thumb_image );
        uiHolder.mApplyView      = view.findViewById( R.id.apply_view );
        uiHolder.mSizeText = (TextView) view.findViewById( R.id.size_text );
        uiHolder.mDownButton        = (ImageView) view.findViewById( R.id.download_button );
        uiHolder.mTagImageView = (ImageView) view.findViewById( R.id.tag_image );
        view.setTag( uiHolder );

        return view;
    }

    public void bindView( View view, int position )
    {
        final ListUiHolder uiHolder = (ListUiHolder) view.getTag();

        // 제목
        final DownloadFont downloadFont = mList.get( position );
        uiHolder.mTitleText.setText( downloadFont.getFontName() );
        uiHolder.mSizeText.setText(downloadFont.getFileSize());
        // An empty font key marks the default row, which gets the default font label.
        if (ValidationUtils.isEmpty(downloadFont.getFontKey())) {
            uiHolder.mDefaultFontText.setVisibility(View.VISIBLE);
        } else {
            uiHolder.mDefaultFontText.setVisibility(View.GONE);
        }

        final String tag = downloadFont.getTag();
        if ("event".equalsIgnoreCase(tag)) {
            uiHolder.mTagImageView.setVisibility(View.VISIBLE);
        } else {
            uiHolder.mTagImageView.setVisibility(View.GONE);
        }

        // An applied font shows the applied mark. Otherwise the download button appears only for
        // fonts that have a key and are not yet downloaded, and its tag holds that font or null.
        if ( downloadFont.isApplied() ) {
            uiHolder.mApplyView.setVisibility( View.VISIBLE );
            uiHolder.mDownButton.setVisibility( View.GONE );
            uiHolder.mDownButton.setTag( null);
        } else {
            uiHolder.mApplyView.setVisibility( View.GONE );
            if ( !downloadFont.isDownloaded() && !ValidationUtils.isEmpty( downloadFont.getFontKey() ) ) {
                uiHolder.mDownButton.setVisibility( View.VISIBLE );
                uiHolder.mDownButton.setTag( downloadFont );
            } else {
                uiHolder.mDownButton.setVisibility( View.GONE );
                uiHolder.mDownButton.setTag( null);
            }
        }

        // 이미지
        final String thumbImageUrl = downloadFont.getThumbImageUrl();
        if ( !ValidationUtils.isEmpty( thumbImageUrl ) )
        {
            // Example: a thumbnail URL ending in "/thumbs/a1.png" is cached as "a1.png" inside the
            // font cache folder.
            String file = thumbImageUrl.substring( thumbImageUrl.lastIndexOf( "/" ) + 1 );
            String fileFullPath = FileUtils.getFontCacheFilePath( file );

            final ImageView thumbView = uiHolder.mThumbnailView;
            // The expected path is stored on the view before loading starts, so the callback can
            // detect that the row has since been reused for a different font.
            thumbView.setTag( fileFullPath );

            Drawable drawable = AirImageDownloadManager.getInstance().loadPhoto(
                                                            downloadFont.getThumbImageUrl(),
                                                            fileFullPath,
                                                            new AirImageDownloadManager.ImageLoadedListener()
                                                            {
                                                                @Override
                                                                public void imageLoaded( String imageUrl, String filePath, Drawable drawable )
                                                                {
                                                                    // 뷰가 재사용되어 다른 이미지를 가리키면 무시
                                                                    String path = (String) thumbView.getTag();
                                                                    if ( path != null && path.equals( filePath ) )
                                                                    {
                                                                        setThumbnailImage( thumbView, drawable );
                                                                        notifyDataSetChanged();
                                                                    }
                                                                }
                                                            },
                                                            true
                                                       );

            // The immediate result may be null, in which case the thumbnail stays hidden until the
            // callback delivers the image.
            setThumbnailImage( uiHolder.mThumbnailView, drawable );
        }
        else
        {
            // Rows without a thumbnail URL clear the tag, so a late callback for an earlier font
            // does not match this row.
            uiHolder.mThumbnailView.setTag( null );
            uiHolder.mThumbnailView.setVisibility( View.GONE );
        }
    }

    private void setThumbnailImage( final ImageView thumbView, final Drawable drawable )
    {
        thumbView.setImageDrawable( drawable );

        // The positive-width check avoids dividing by zero and hides the view when there is no
        // usable image.
        if ( drawable != null && drawable.getIntrinsicWidth() > 0 )
        {
            ViewGroup.LayoutParams params = thumbView.getLayoutParams();
            // Scales the height to keep the image's aspect ratio. For example, a width of 300 and
            // a 600x200 image give a height of 300 * 200 / 600 = 100.
            params.height = params.width * drawable.getIntrinsicHeight() / drawable.getIntrinsicWidth();
            thumbView.setVisibility( View.VISIBLE );
        }
        else
        {
            thumbView.setVisibility( View.GONE );
        }
    }

    @Override
    public int getCount()
    {
        return mList != null ? mList.size() : 0;
    }

    @Override
    public DownloadFont getItem(int position)
    {
        // Returns null for a missing list or an out-of-range position instead of throwing.
        return mList != null && position >= 0 && position < mList.size() ? mList.get( position ) : null;
    }

    @Override
    public long getItemId( int position )
    {
        return position;
    }

    @Override
    public View getView( int position, View convertView, ViewGroup parent )
    {
        if ( convertView == null )
        {
            convertView = newView( parent );
        }

        bindView( convertView, position );
        return convertView;
    }

    /**
     * Deletes every file in the font thumbnail cache folder.
     */
    public void removeThumbnailCache()
    {
        FileUtils.deleteAllFilesInDirectory( C.Value.INVISIBLE_FONT_CACHE_FOLDER_PATH );
    }

    /**
     * Child views of one row, cached on the row's tag by newView.
     */
    private class ListUiHolder
    {
        public TextView  mDefaultFontText;
        public TextView  mTitleText;
        public ImageView mThumbnailView;
        public TextView  mSizeText;
        public View      mApplyView;
        public View      mDownButton;
        public ImageView mTagImageView;
    }

}
