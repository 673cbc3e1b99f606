/*
 * Shows the downloadable font list and lets the user download and apply a font. On creation a load
 * task reads the list cached under the "font" key, shows it, and then chains a second task that
 * fetches the list from the server and replaces the cache. Each non-empty list gets a default font
 * row inserted after its leading event fonts. Tapping a row either downloads the font first
 * through FontDownloadTask, which resumes a partial file when it can, or goes straight to a
 * confirmation popup. A confirmed font is applied through the font manager, logged to the server
 * on a separate thread, and the application restarts. mSelectFont carries the chosen font from the
 * tap to the popup result, and null there means the default font.
 */
package net.daum.android.air.activity.setting;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirFontManager;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.domain.DownloadFont;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.repository.dao.AirHashableDataDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadFontListActivity extends BaseActivity
{

    private static final String   TAG                        = DownloadFontListActivity.class.getSimpleName();
    private static final boolean  TR_LOG                     = false;
    /**
     * Matched in onActivityResult to recognize the answer from the apply confirmation popup.
     */
    private static final int      REQUEST_CODE_CONFIRM_APPLY_FONT = 0;

    private static final String FILTER = "mypeople";

    private ListView              mListView                  = null;
    /**
     * Non-null only while a download runs; downloadFont starts nothing new until onPostExecute
     * clears it, so taps during a download are ignored.
     */
    private FontDownloadTask           mDownloadTask              = null;
    private AirFontManager             mFontManager               = null;
    /**
     * Filled by getCachedDownloadFontList and replaced after each successful server fetch; its
     * local hash can be sent with the next fetch request.
     */
    private AirHashableData            mHashableData              = null;
    private DownloadFontListAdapter    mListAdapter               = null;
    /**
     * Font waiting for the confirmation popup's answer; null stands for the default font.
     */
    private DownloadFont               mSelectFont                = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mFontManager = AirFontManager.getInstance();
        setContentView(R.layout.font_list_activity);
        setHeaderTitle(R.string.settings_menu_font_type, 1);
        initView();
        // The true argument makes this first task read the cache. Its onPostExecute then starts
        // the server fetch, so a cached list can appear without waiting on the network.
        new DownloadFontListLoadTask(true).execute();

        // 배지 플래그 해제 후 배지카운트 동기화
        if ( AirPreferenceManager.getInstance().getFlagValue( 8388608 )) {
            AirPreferenceManager.getInstance().setFlagValue( 8388608, false );
            sendBroadcast( new Intent( "net.daum.air.SYNC_SETTING_BADGE_COUNT" ) );
        }
    }

    /**
     * The default row has only a name and no font key. The adapter recognizes it by the empty key,
     * and the tap handler recognizes it by this name.
     */
    private DownloadFont createDefaultFont() {
        DownloadFont defaultFont = new DownloadFont();
        defaultFont.setFontName( getString( R.string.default_font ) );
        return defaultFont;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        AirImageDownloadManager.getInstance().deleteCache( null );
    }

    private void initView()
    {
        mListAdapter = new DownloadFontListAdapter( this, R.layout.font_list_row );
        mListView = (ListView) findViewById( android.R.id.list );
        mListView.setAdapter( mListAdapter );
        mListView.setOnItemClickListener( new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick( AdapterView< ? > parent, View view, int position, long id )
            {
                // Stays true unless a download must run first; in that case the download task
                // opens the popup itself when it finishes.
                boolean canApply    = true;
                DownloadFont selectedFont = mListAdapter.getItem( position );

                // Tapping the font that is already applied does nothing.
                if ( !selectedFont.isApplied() )
                {
                    // The default row is matched by its display name and leaves mSelectFont null,
                    // which applyFont hands to the font manager and logs as "default".
                    if ( !getString( R.string.default_font ).equals( selectedFont.getFontName() ) ) {
                        if ( !selectedFont.isDownloaded() ) {
                            // A font not yet on disk is downloaded with the apply flag set, so the
                            // confirmation popup appears only after a download that reports no
                            // error.
                            downloadFont( selectedFont, true );
                            canApply = false;
                        } else {
                            mSelectFont = selectedFont;
                        }
                    } else {
                        mSelectFont = null;
                    }

                    if ( canApply ) {
                        invokeApplyConfirmPopup( selectedFont );
                    }
                }
            }
        } );
    }

    /**
     * MessagePopup reads both extras, and its answer comes back to onActivityResult under
     * REQUEST_CODE_CONFIRM_APPLY_FONT.
     */
    private void invokeApplyConfirmPopup(DownloadFont downloadFont) {
        Intent intent = new Intent( this, MessagePopup.class );
        intent.putExtra( "message_popup_message", getResources().getString( R.string.confirm_apply_font, downloadFont.getFontName())  );
        intent.putExtra( "message_popup_buttontype", 3 );
        startActivityForResult( intent, REQUEST_CODE_CONFIRM_APPLY_FONT );
    }

    /**
     * When the font manager accepts the font, the apply log is sent on a new thread so its HTTP
     * request stays off the main thread, and then the application restarts. A false return shows a
     * file-creation error toast instead and keeps the current font.
     */
    private void applyFont(final DownloadFont downloadFont) {

        if (mFontManager.setCurrentFont(downloadFont)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sendFontApplyLog(downloadFont != null ? downloadFont.getFontKey() : "default" );
                }
            }).start();
            restartApplication();
        } else {
            AirToastManager.showToastMessageCustom( R.string.error_title_file_could_not_create, 0 );
        }
    }

    /**
     * Posts the font key with the stored cookie. It returns true when request() completes without
     * an AirHttpException and false when one is thrown.
     */
    private boolean sendFontApplyLog(String fontKey) {
        boolean ret = false;

        AirHttpClient client;
        try
        {
            client = AirHttpClientManager.getInstance().getHttpClient( NetworkC.Url_Pnokeyo.FONT_APPLY_LOG, "POST" );
            client.setCookie( AirPreferenceManager.getInstance().getCookie() );
            client.setParameter( "fontKey", fontKey );
            client.request();
            ret = true;
        }
        catch ( AirHttpException e )
        {
        }
        return ret;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch ( requestCode )
        {
            case REQUEST_CODE_CONFIRM_APPLY_FONT:
            {
                if ( resultCode == RESULT_OK )
                {
                    applyFont(mSelectFont);
                }
                // Cleared whether the user confirmed or cancelled, so the next tap starts with no
                // leftover selection.
                mSelectFont = null;
                break;
            }
        }
    }

    /**
     * Starts a download only when none is running.
     */
    private void downloadFont( DownloadFont downloadFont, boolean canApply )
    {
        if ( mDownloadTask == null )
        {
            mDownloadTask = new FontDownloadTask( downloadFont, canApply );
            mDownloadTask.execute();
        }
    }

    /**
     * As a side effect this loads the stored "font" record into mHashableData, which the later
     * server fetch reads for its hash. It returns null when there is no record, when the stored
     * value is empty, or when any exception occurs.
     */
    private ArrayList< DownloadFont > getCachedDownloadFontList()
    {
        try {
            mHashableData = AirHashableDataDao.getInstance().getData( "font" );

            if( mHashableData != null ) {
                String fileData = mHashableData.getValue();
                if ( !ValidationUtils.isEmpty( fileData ) )
                {
                    return parseDownloadFontList( fileData );
                }
            }
        } catch( Exception e ) {
        }

        return null;
    }

    /**
     * Requests the list for the current country and language. With useFontHashCode true and a
     * cached record present, the record's local hash is sent as well. Network and parse failures,
     * and an empty response, all return null, which the load task treats as no list.
     */
    private ArrayList< DownloadFont > getDownloadFontList( boolean useFontHashCode )
    {
        AirHttpClient client;
        try
        {
            client = AirHttpClientManager.getInstance().getHttpClient( NetworkC.Url_Pnokeyo.FONT_LIST, "POST" );
            client.setCookie( AirPreferenceManager.getInstance().getCookie() );

            AirLocaleManager locale = AirLocaleManager.getInstance();
            client.setParameter( "country", locale.getCountryCode() );
            client.setParameter( "lang", locale.getCurrentLocaleForWas() );

            if ( useFontHashCode )
            {
                if ( mHashableData != null )
                {
                    client.setParameter( "fontHashCode", mHashableData.getLocalHash() );
                }
            }

            String result = client.request();

            if ( !ValidationUtils.isEmpty( result ) )
            {
                // Records the time of the last successful fetch, formatted as yyyyMMddHHmmss.
                AirPreferenceManager.getInstance().setFontListDate( DateTimeUtils.convertDateToString( new Date(), "yyyyMMddHHmmss" ) );

                ArrayList< DownloadFont > downloadFontList = parseDownloadFontList( result );
                // The record keeps the raw response, so a later cache load parses exactly what was
                // received. getJsonString yields null when the response has no fontHashCode field.
                mHashableData = new AirHashableData( "font", getJsonString( result, "fontHashCode" ), result );
                if ( downloadFontList != null && mListAdapter != null) {
                    // Thumbnails from the old list are deleted from disk, and the adapter
                    // downloads fresh ones as rows are bound.
                    mListAdapter.removeThumbnailCache();
                }
                AirHashableDataDao.getInstance().setData( mHashableData );
                return downloadFontList;
            }
        }
        catch ( AirHttpException e )
        {
        }
        catch ( Exception e )
        {
        }
        return null;
    }

    /**
     * Reads the "fontList" array, and a missing array gives an empty list. Entries that are not
     * JSON objects are skipped. An entry is also dropped when any of the five JsonUtil.getString
     * reads throws a JSONException, while tag is read through the null-returning wrapper and so is
     * optional.
     */
    private ArrayList< DownloadFont > parseDownloadFontList( String jsonString ) throws JSONException
    {
        ArrayList< DownloadFont > downloadFontList = new ArrayList<DownloadFont>();
        JSONArray dataArr = JsonUtil.getJSONArray( jsonString, "fontList" );
        if ( dataArr != null )
        {
            final int len = dataArr.length();
            for ( int index = 0; index < len; index++ )
            {
                final JSONObject jsonObject = dataArr.optJSONObject( index );
                if ( jsonObject != null )
                {
                    DownloadFont downloadFont = null;

                    try
                    {
                        downloadFont = new DownloadFont();
                        downloadFont.setFontKey( JsonUtil.getString( jsonObject, "fontKey" ) );
                        downloadFont.setFontNameKr( JsonUtil.getString( jsonObject, "fontNameKr" ) );
                        downloadFont.setFileSize( JsonUtil.getString( jsonObject, "fileSize" ) );
                        downloadFont.setDownloadUrl( JsonUtil.getString( jsonObject, "downloadUrl" ) );
                        downloadFont.setThumbImageUrl( JsonUtil.getString( jsonObject, "thumbImageUrl" ) );

                        final String tag = getJsonString( jsonObject, "tag" );
                        if ( tag != null ) {
                            downloadFont.setTag( tag );
                        }
                        downloadFontList.add( downloadFont );

                    }
                    catch ( JSONException e )
                    {
                    }
                }
            }
        }
        // Hands the caller a new list, which the load task then changes by inserting the default
        // row.
        return new ArrayList< DownloadFont >( downloadFontList );
    }

    /**
     * Both overloads turn a JSONException into a null return, so callers test for null instead of
     * catching the exception.
     */
    private String getJsonString( final String jsonString, final String key )
    {
        String rtnValue = null;
        try
        {
            rtnValue = JsonUtil.getString( jsonString, key );
        }
        catch ( JSONException e )
        {
        }
        return rtnValue;
    }

    private String getJsonString( final JSONObject jsonObject, final String key )
    {
        String rtnValue = null;
        try
        {
            rtnValue = JsonUtil.getString( jsonObject, key );
        }
        catch ( JSONException e )
        {
        }
        return rtnValue;
    }

    /**
     * Downloads one font file into the hidden font folder while a busy indicator shows. Failures
     * are reported through mResultText, not through the Boolean result. onPostExecute then either
     * shows that text, or refreshes the list and, for an apply request, opens the confirmation
     * popup.
     */
    private class FontDownloadTask extends AsyncTask< Void, Integer, Boolean >
    {
        private DownloadFont mFont = null;
        private boolean mIsApply = false;
        private String mResultText = null;

        public FontDownloadTask( DownloadFont font, boolean isApply )
        {
            mFont = font;
            mIsApply = isApply;
        }

        @Override
        protected void onPreExecute()
        {
            beginBusy( R.string.downloading );
        }

        @Override
        protected Boolean doInBackground( Void... params )
        {
            mResultText = null;
            boolean ret = false;

            // Without a usable SD card nothing is downloaded, and the error text is set for
            // onPostExecute to show.
            if ( !ValidationUtils.canUseSdcard() )
            {
                mResultText = getResources().getString( R.string.error_message_sdcard_is_not_mounted );
            }
            else if ( mFont == null )
            {
            }
            else
            {
                // Creates the hidden font folder on first use so the download has a directory to
                // write into.
                String downloadPath = C.Value.INVISIBLE_FONT_FOLDER_PATH;
                File file = new File(downloadPath);
                if ( file != null && !file.exists() )
                {
                    file.mkdirs();
                }

                String downloadFullPath = mFont.getFilePath();
                // An already downloaded font skips the network entirely but still counts as
                // success, so an apply request goes on to the popup.
                if ( !mFont.isDownloaded() )
                {
                    try
                    {
                        // Resume offset. For example, if the marker file holds this font's URL and
                        // the partial font file is 40000 bytes long, the download continues from
                        // byte 40000; for a different or missing marker it starts at 0.
                        long downloadedSize = 0;

                        // 이전에 받다 만 같은 폰트면 이어받기
                        if ( isLastDownloadedFont( mFont ) ) {
                            file = new File( mFont.getFilePath() );
                            if ( file != null && file.exists() ) {
                                downloadedSize = file.length();
                            }
                        } else {
                            // Writes the download URL into the marker file so that an interrupted
                            // download of the same font can be recognized and resumed later.
                            createTemporaryFile( mFont );
                        }

                        final int downloadResult = MediaDao.downloadFileFromUrl( mFont.getDownloadUrl(), downloadedSize,
                                downloadFullPath, null, null );
                        if ( downloadResult != 0 )
                        {
                            // Result 6 deletes the marker so the next attempt starts from zero.
                            // Any other non-zero result keeps the marker, so the next attempt
                            // resumes from the partial file.
                            if ( downloadResult == 6 )
                            {
                                removeTemporaryFile(mFont);
                            }
                            mResultText = getResources().getString( R.string.error_message_network );
                        }
                        else
                        {
                            // A finished download no longer needs its resume marker.
                            removeTemporaryFile(mFont);
                        }
                    }
                    catch ( Exception e )
                    {
                        mResultText = getResources().getString( R.string.error_message_network );
                    }
                }
                // True whenever a font was present, even if the download failed; the error reaches
                // the user only through mResultText.
                ret = true;
            }

            return ret;
        }

        private void createTemporaryFile(DownloadFont downloadFont) {
            FileUtils.writeBytesToFile(downloadFont.getTempDownloadFilePath(), downloadFont.getDownloadUrl().getBytes());
        }

        private void removeTemporaryFile(DownloadFont downloadFont) {
            FileUtils.deleteFile(downloadFont.getTempDownloadFilePath());
        }

        /**
         * Newlines are stripped from the marker's contents before they are compared with the
         * current URL.
         */
        private boolean isLastDownloadedFont(DownloadFont downloadFont) {
            boolean result = false;
            if (FileUtils.isExistFile(downloadFont.getTempDownloadFilePath())) {
                String lastDownloadFontUrl = FileUtils.readFile(downloadFont.getTempDownloadFilePath()).replace("\n", "");
                result = ValidationUtils.isSame(downloadFont.getDownloadUrl(), lastDownloadFontUrl);
            }
            return result;
        }

        @Override
        protected void onPostExecute( Boolean result )
        {
            // Runs only while the activity still holds this task, and clearing mDownloadTask in
            // both branches lets the next tap start a new download.
            if ( mDownloadTask != null )
            {
                endBusy();

                if ( !ValidationUtils.isEmpty( mResultText ) )
                {
                    showMessage( null, mResultText );
                    mDownloadTask = null;
                }
                else
                {
                    mDownloadTask = null;
                    // Redraws the rows so the list shows the font's state after the download.
                    mListAdapter.notifyDataSetChanged();

                    if ( mIsApply )  {
                        mSelectFont = mFont;
                        invokeApplyConfirmPopup(mFont);
                    }

                }
            }
        }
    }

    /**
     * Loads the list either from the cache or from the server. A cache load chains a server load
     * when it finishes, and both place their result in the adapter on the main thread.
     */
    private class DownloadFontListLoadTask extends AsyncTask< Boolean, Void, ArrayList< DownloadFont > >
    {
        private boolean    mUseCache = false;

        public DownloadFontListLoadTask( boolean useCache )
        {
            mUseCache = useCache;
        }

        @Override
        protected void onPreExecute()
        {
            setProgressVisible( true );
        }

        @Override
        protected ArrayList< DownloadFont > doInBackground( Boolean... params )
        {
            // The cache load is executed without arguments and never reads params. For the server
            // load, the first argument decides whether the hash is sent; the chained call passes
            // size > 0, so the hash goes only when the cache yielded fonts.
            return mUseCache ? getCachedDownloadFontList() : getDownloadFontList( params != null ? params[0].booleanValue() : false );
        }

        @Override
        protected void onPostExecute( ArrayList< DownloadFont > list )
        {
            if ( !isFinishing() )
            {
                // A null list is treated the same as an empty one.
                int size = list != null ? list.size() : 0;
                // Example: with tags [event, event, null, ...] the loop stops at index 2 and the
                // default row goes there. If every font is tagged event, the index reaches size
                // and the default row is appended at the end.
                if ( size > 0 )  {
                    // 이벤트 폰트들 다음에 기본 폰트를 넣는다
                    int defaultFontIndex = 0;
                    for ( ; defaultFontIndex < size; defaultFontIndex++) {
                        if ( !"event".equalsIgnoreCase(list.get(defaultFontIndex).getTag()) ) {
                            break;
                        }
                    }
                    list.add(defaultFontIndex, createDefaultFont());
                    mListAdapter.setList( list );
                    mListAdapter.notifyDataSetChanged();
                }
                else if ( !mUseCache )
                {
                    // A failed or empty fetch keeps whatever the cache showed. With at most the
                    // default row already showing, a short network error toast appears, and with
                    // nothing showing, the default row alone is listed. Example: an empty cache
                    // followed by a failed fetch shows the toast and a one-row list.
                    int shownCount = mListAdapter.getList() == null ? 0 : mListAdapter.getList().size();

                    // default font
                    if( shownCount <= 1 )
                    {
                        AirToastManager.showToastMessageCustom( R.string.error_message_network_short, 0 );

                        if( shownCount <= 0 )
                        {
                            if ( list == null )
                            {
                                list = new ArrayList< DownloadFont >();
                            }

                            list.add( 0, createDefaultFont() );
                            mListAdapter.setList( list );
                            mListAdapter.notifyDataSetChanged();
                        }
                    }
                }

                setProgressVisible( false );

                if ( mUseCache ) {
                    // Chains the server fetch only after the cache result is shown, and passes
                    // whether the cache produced fonts.
                    new DownloadFontListLoadTask( false ).execute( size > 0 );
                }
            }
        }
    }

}
