/*
 * Connects a remote sticker server, the local sticker database and the sticker folders for
 * user-made stickers and sticker packs. Static helpers build POST requests that carry the stored
 * cookie, and they turn the JSON replies into AirMySticker and AirMyStickerPack objects; pack
 * writes go through the DAO inside begin, end or cancel transactions. The shared instance keeps a
 * recently-used history and a weak-reference cache keyed by sticker image key, so repeated lookups
 * of the same sticker return one object together with its decoded animation frames. An animated
 * sticker is stored as one horizontal strip image, which is split into equal-width frames on a
 * background thread and played through MyStickerAnimationDrawable. The reset task clears the
 * server side, the sticker folder, the database, the history and the cache in that order, then
 * notifies the registered listeners.
 */
package net.daum.android.air.business;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Hashtable;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.RecentlyItemManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMySticker;
import net.daum.android.air.domain.AirMyStickerPack;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.graphics.drawable.MyStickerAnimationDrawable;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirMyStickerDao;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONStringer;

public class AirMyStickerManager {
    /**
     * Suffix added to a sticker's file name to name the second file that animated stickers carry,
     * both in the unzip folder and in the sticker folder; see moveMyStickerFileToFolder.
     */
    public static final  String UMZZAL_POSTFIX = "_UMZZAL";
    public static final  String SCHEME_TYPE_REGIST = "r";
    public static final  String SCHEME_TYPE_PRESENT = "p";
    /**
     * URI that gotoMyStickerApp opens first, before it falls back to the web download page.
     */
    public static final  String MYSTICKER_APP_SCHEME = "mysticker://open";
    private static final boolean TR_LOG = false;
 // Singleton.
    private static final AirMyStickerManager mSingleton = createInstance();
    
    

    /**
     * Runs once, during class initialization, through the static field above, so getInstance never
     * returns null and needs no locking.
     */
    private static AirMyStickerManager createInstance() {
        return new AirMyStickerManager();
    }
    
    public static AirMyStickerManager getInstance()
    {
        return mSingleton;
    }
    
  
    /**
     * Holds the recently used stickers as image-key strings, backed by the preference key passed
     * in the constructor.
     */
    private RecentlyItemManager mRecentlyItemManager;
    /**
     * Maps image key to a weak reference, so an entry can outlive its sticker with a null
     * referent; every reader checks get() for null and replaces a cleared entry, and every access
     * is wrapped in synchronized(this).
     */
    private Hashtable<String, WeakReference<AirMySticker>> mMyStickerCache; // key: stickerKey
    
    /**
     * Names of the form parameters sent with the server requests below.
     */
    public interface PARAM_KEY
    {
        String PAGE = "page";
        String PHOTO_KEY = "photoKey";
        String KEYWORD = "keyword";
        String PHOTO_KEY_DATA = "photoKeyData";
        String ICON_PHOTO_KEY = "iconPhotoKey";
        String PKKEY_LIST = "toUserPkKeyList";
        String PRESENT_MSG = "presentMsg";
        String PACKAGE_ID = "packageId";
        String PACK_NAME = "packName";
        String DOWNLOAD_PACKAGE_ID = "downloadPackageId";
        String DOWNLOAD = "download";
        String TYPE = "type";
        String REDIRECT_TYPE ="dType";
        String LANGUAGE = "lang";
        String COUNTRY = "country";
        String MYSTICKER_DOWN = "MYSTICKER_DOWN";
    }
    
    /**
     * Keys read from server replies or written by makeJsonStringFromMyStickerArray; note that
     * PACKAGE_ID here is the lowercase "packageid", unlike the request parameter of the same name.
     */
    public interface JSON_KEY
    {
        String DATA = "data";
        String FRAME_COUNT = "frameCount";
        String KEYWORD = "keyword";
        String GENERATOR = "generator";
        String SCHEME = "scheme";
        String PACKAGE_INFO = "packageInfo";
        String PACKAGE_ICON_INFO = "packageIconInfo";
        String STICKER_INFO = "stickerInfo";
        String PACKAGE_ICON_KEY = "packageIconKey";
        String PACKAGE_NAME = "packageName";
        String STICKER_LIST = "stickerList";
        String STICKER_KEY = "stickerKey";
        String TYPE = "type";
        String STICKERS = "stickers";
        String NAME = "name";
        String PACKAGE_ID = "packageid";
        String PACKAGENAME = "packagename";
        String DOWNLOAD = "download";
        String PACK_NAME = "pack_name";
        String REP_STICKER_INDEX = "rep_sticker_idx";
    }
    
    
    /**
     * Private, so createInstance is the only caller; the listener list is created here because its
     * field declaration further down has no initializer.
     */
    private AirMyStickerManager() 
    {
        mRecentlyItemManager = new RecentlyItemManager(R.string.preference_key_recently_mystickers, 60);
        mMyStickerCache = new Hashtable<String, WeakReference<AirMySticker>>();
        mInitilzieListeners = new ArrayList<MyStickerInitializeListener>();
        
    }

    
    
   /** unzipped 폴더 삭제 */
    public static void removeTempUnzipFile()
    {
        // Empties the extraction folder that unzipMysticker fills and moveMyStickerFileToFolder
        // reads; clearing it before the copy would leave nothing to copy.
        FileUtils.deleteAllFilesInDirectory(C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH);
    }

    
    /**
     * Extracts an archive into the temporary folder, where moveMyStickerFileToFolder later looks
     * files up by each sticker's imported file name.
     */
    public static void unzipMysticker(String filePath) throws Exception
    {
        FileUtils.unzip(new File(filePath), new File(C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH));
    }
    
    
    /**
     * Saves the leftmost of nCount equal slices of a strip image, at full height, as a PNG; e.g. a
     * 600x100 strip with nCount 3 yields a 200x100 first frame, and integer division drops any
     * leftover columns on the right.
     */
    public static void getFirstImageFromUmzzal(String srcFilePath, String destFilePath, int nCount) throws FileNotFoundException
    {
        Bitmap bm = BitmapFactory.decodeFile(srcFilePath);
        // A failed decode or an empty bitmap is reported as FileNotFoundException, so callers
        // handle it like a missing source file.
        if(bm == null || bm.getHeight() == 0 || bm.getWidth() == 0)
            throw new FileNotFoundException();
        int nWidth = bm.getWidth()/nCount;
           
        Bitmap bmFirst = Bitmap.createBitmap(bm, 0, 0, nWidth, bm.getHeight());
        // The output stream is opened only after the crop succeeds, and the finally closes it even
        // if compress fails; close errors are ignored.
        FileOutputStream fos = new FileOutputStream(destFilePath);
        try
        {
            bmFirst.compress(Bitmap.CompressFormat.PNG, 100, fos); 
        }
        finally
        {
            try
            {
                fos.close();
            }
            catch (IOException e)
            {
            }
        }
    }
    
    
    /**
     * Commits only after a successful insert, and returns true only when endTransaction also
     * reports success; a failed insert cancels the transaction instead.
     */
    public static boolean insertMyStickerPack(AirMyStickerPack myStickerPack)
    {
        boolean result =  false;
        
        AirMyStickerDao myStickerDao = AirMyStickerDao.getInstance();
        SQLiteDatabase database = myStickerDao.beginTransaction();
        if(myStickerDao.insertMyStickerPack(myStickerPack))
        {
            if(myStickerDao.endTransaction(database))
            {
                result = true;
            }
        }
        else
        {
            myStickerDao.cancelTransaction(database);
        }    
        
        return result;
            
    }
    
    
    /**
     * Same transaction pattern as insertMyStickerPack: update, then commit on success or cancel on
     * failure; the result is true only if the commit succeeds.
     */
    public static boolean updateMyStickerCustomPack(AirMyStickerPack myStickerPack)
    {
        boolean result =  false;
        
        AirMyStickerDao myStickerDao = AirMyStickerDao.getInstance();
        SQLiteDatabase database = myStickerDao.beginTransaction();
            
        if(myStickerDao.updateMyStickerCustomPack(myStickerPack))
        {
            if(myStickerDao.endTransaction(database))
            {
                result =  true;
            }
        }
        else
        {
            myStickerDao.cancelTransaction(database);
        }    
        
        
        return result;
            
    }
    
    
    /**
     * MyStickerSingleDownloadTask reads this pack's id to decide which pack a new single sticker
     * is registered into.
     */
    public static AirMyStickerPack getLastCustomPack()
    {
        AirMyStickerDao myStickerDao = AirMyStickerDao.getInstance();    
        return myStickerDao.selectLastCustomPack(); 
    }
    
    
    /**
     * Registers a whole pack and returns the package id read from the reply; the pack name is sent
     * as the keyword too, and the list must not be empty because the download flag comes from its
     * first sticker.
     */
    public static String registStickerPackInfo(String pack_name, String icon_photo_key, ArrayList<AirMySticker> myStickerList) throws AirHttpException, JSONException
    {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.RESIGT_MYSTICKER, "POST");
        
        
        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
        httpClient.setParameter(PARAM_KEY.PACK_NAME, pack_name);
        httpClient.setParameter(PARAM_KEY.KEYWORD, pack_name);
        // "Y" when the first sticker's downloadable value is 1 and "N" for any other value; the
        // remaining stickers are not consulted.
        httpClient.setParameter(PARAM_KEY.DOWNLOAD, myStickerList.get(0).getDownloadable() == 1 ? "Y" : "N");
        httpClient.setParameter(PARAM_KEY.PHOTO_KEY_DATA, makeJsonStringFromMyStickerArray(myStickerList));
        httpClient.setParameter(PARAM_KEY.ICON_PHOTO_KEY, icon_photo_key);
        
        String result = httpClient.request();
        
        return JsonUtil.getString(result, JSON_KEY.PACKAGE_ID);
    }
    
    /**
     * Wraps the single sticker in a list so that it can reuse the same JSON encoder as whole
     * packs, and returns the raw reply text.
     */
    public static String registCustomStickerPack(String packageId, AirMySticker airMySticker) throws AirHttpException, JSONException
    {
        ArrayList<AirMySticker> myStickerList  = new ArrayList<AirMySticker>();
        myStickerList.add(airMySticker);
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.RESIGT_MYSTICKER, "POST");
        
        
        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
        // The package id parameter is left out when ValidationUtils.isEmpty reports it empty.
        if(!ValidationUtils.isEmpty(packageId)) 
            httpClient.setParameter(PARAM_KEY.PACKAGE_ID, packageId);
        httpClient.setParameter(PARAM_KEY.DOWNLOAD, airMySticker.getDownloadable() == 1 ? "Y" : "N");
        httpClient.setParameter(PARAM_KEY.PHOTO_KEY_DATA, makeJsonStringFromMyStickerArray(myStickerList));
        
        return httpClient.request();
    }
    
    
    /**
     * Sends only the image key to the display-registration endpoint, then writes the pack id,
     * keyword and pack name from the reply's stickerInfo object back into the sticker passed in
     * and returns that same object.
     */
    public static AirMySticker registDispCustomStickerPack(String packageId, AirMySticker airMySticker) throws AirHttpException, JSONException
    {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.RESIGT_DISP_MYSTICKER, "POST");
        
        
        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
        if(!ValidationUtils.isEmpty(packageId)) 
            httpClient.setParameter(PARAM_KEY.PACKAGE_ID, packageId);
        httpClient.setParameter(PARAM_KEY.PHOTO_KEY, airMySticker.getImage());
        
        JSONObject result = JsonUtil.getJSONObject(httpClient.request(), JSON_KEY.STICKER_INFO);
        // The pack id is read with getString, while keyword and pack name use optString with an
        // empty default, so a reply without them still fills the sticker.
        String packageName = JsonUtil.getString(result, JSON_KEY.PACKAGE_ID); 
        String keyword = JsonUtil.optString(result, JSON_KEY.KEYWORD, "");
        String packName = JsonUtil.optString(result, JSON_KEY.PACKAGENAME, "");
        
        airMySticker.setPack(packageName);
        airMySticker.setContent(keyword);
        airMySticker.setPackName(packName);
          
        return airMySticker;
    }
    
    
    /**
     * Same payload as registStickerPackInfo plus the recipient key list and a message; returns the
     * raw reply, and the sticker list must not be empty.
     */
    public static String presentMysticker(String pack_name, String icon_photo_key, String pkkey_list, String msg, ArrayList<AirMySticker> myStickerList) throws AirHttpException, JSONException
    {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.PRESENT_MYSTICKER, "POST");
        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
        httpClient.setParameter(PARAM_KEY.PACK_NAME, pack_name);
        httpClient.setParameter(PARAM_KEY.KEYWORD, pack_name);
        httpClient.setParameter(PARAM_KEY.DOWNLOAD, myStickerList.get(0).getDownloadable() == 1 ? "Y" : "N");
        httpClient.setParameter(PARAM_KEY.PHOTO_KEY_DATA, makeJsonStringFromMyStickerArray(myStickerList));
        httpClient.setParameter(PARAM_KEY.ICON_PHOTO_KEY, icon_photo_key);
        httpClient.setParameter(PARAM_KEY.PKKEY_LIST, pkkey_list);
        httpClient.setParameter(PARAM_KEY.PRESENT_MSG, msg);
        
        return httpClient.request();
    }
    
    
    /**
     * Returns the raw JSON reply for one package; getMystickerDownloadPack parses it.
     */
    public static String getMystickerDownloadInfo(String packageId) throws AirHttpException
    {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.MYSTICKER_DOWNLOAD_INFO, "POST");
        
        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
        httpClient.setParameter(PARAM_KEY.PACKAGE_ID, packageId);
       
        return httpClient.request();
    }
    
    
    /**
     * Builds a pack from the reply's packageInfo, one sticker per stickerList entry; a
     * JSONException yields null, while network errors propagate as AirHttpException.
     */
    public static AirMyStickerPack getMystickerDownloadPack(String packageId) throws AirHttpException
    {
        AirMyStickerPack airMyStickerPack = null;
        String resultStr = getMystickerDownloadInfo(packageId);
        
        try
        {
            JSONObject packageObj = JsonUtil.getJSONObject(resultStr, JSON_KEY.PACKAGE_INFO);
            
            JSONArray stickerArray = JsonUtil.getJSONArray(packageObj, JSON_KEY.STICKER_LIST);
            airMyStickerPack = new AirMyStickerPack();
            // Provisional; the type is overwritten below once the sticker count is known.
            airMyStickerPack.setType("P");
            airMyStickerPack.setPackId(packageId);
            airMyStickerPack.setPackName(JsonUtil.getString(packageObj, JSON_KEY.PACKAGE_NAME));
            airMyStickerPack.setCount(stickerArray.length());
            airMyStickerPack.setImage(JsonUtil.getString(packageObj, JSON_KEY.PACKAGE_ICON_KEY));
            // A single-sticker package becomes a custom pack "C", anything else "P"; e.g. 3
            // stickers with frame counts 4, 1, 1 give pack type "P" and sticker types 1, 2, 2.
            airMyStickerPack.setType(stickerArray.length() == 1 ? "C" : "P");
            for(int i = 0 ; i < stickerArray.length() ;i++)
            {
                JSONObject stickerObj = stickerArray.getJSONObject(i);
                AirMySticker airMySticker = new AirMySticker();
                airMySticker.setPack(packageId);
                airMySticker.setContent(JsonUtil.getString(stickerObj, JSON_KEY.KEYWORD));
                airMySticker.setCount(JsonUtil.getInt(stickerObj, JSON_KEY.FRAME_COUNT));
                
                airMySticker.setImage(JsonUtil.getString(stickerObj, JSON_KEY.STICKER_KEY));
                airMySticker.setDownloadable("Y".equalsIgnoreCase(JsonUtil.getString(stickerObj, JSON_KEY.DOWNLOAD)) ? 1:0);
                // 1: animated (umzzal), 2: still sticker
                airMySticker.setType( airMySticker.getCount() > 1 ? 1 : 2);
                
                airMyStickerPack.addMySticker(airMySticker);
            }
        } 
        catch(JSONException e)
        {
            airMyStickerPack = null;
        }
        return airMyStickerPack;
    }
    
    
    /**
     * Fetches one page of the download list; the page number is sent unchanged and the raw reply
     * is returned.
     */
    public static String getMystickerDownloadList(int page) throws AirHttpException
    {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.MYSTICKER_DOWNLOAD_LIST, "POST");
        
        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
        httpClient.setParameter(PARAM_KEY.PAGE, page);
       
        return httpClient.request();
        
    }
    
    /**
     * Instance method, used as the first step of the reset task so that a network failure stops
     * the reset before any local data is deleted.
     */
    public String removeAllMySticker() throws AirHttpException
    {
        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.REMOVE_MYSTICKER, "POST");
        
        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
       
        return httpClient.request();
        
    }

    
    /**
     * The download pack id is sent only when non-empty; package id and type are always sent.
     */
    public static String downloadMysticker(String downloadPackId, String packageId, String type) throws AirHttpException
    {

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.DOWNLOAD_MYSTICKER, "POST");
        
        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
        if(!ValidationUtils.isEmpty(downloadPackId)) httpClient.setParameter(PARAM_KEY.DOWNLOAD_PACKAGE_ID, downloadPackId);
        httpClient.setParameter(PARAM_KEY.PACKAGE_ID, packageId);
        httpClient.setParameter(PARAM_KEY.TYPE, type);
       
        return httpClient.request();
        
    }
    
    
    /**
     * Unlike downloadMysticker, every parameter is sent, including the recipients and message.
     */
    public static String downloadMystickeSendFriend(String downloadPackId, String type, String pkKeyList, String msg) throws AirHttpException
    {

        AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.DOWNLOAD_MYSTICKER_SEND_FRIEND, "POST");
        
        httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
        httpClient.setParameter(PARAM_KEY.DOWNLOAD_PACKAGE_ID, downloadPackId);
        httpClient.setParameter(PARAM_KEY.TYPE, type);
        httpClient.setParameter(PARAM_KEY.PKKEY_LIST, pkKeyList);
        httpClient.setParameter(PARAM_KEY.PRESENT_MSG, msg);
       
        return httpClient.request();
    }
    
    
    /**
     * Encodes the list as a JSON array with one object per sticker holding stickerKey (the image
     * key), type (getTypeByString) and frameCount; an empty list gives "[]".
     */
    public static String makeJsonStringFromMyStickerArray(ArrayList<AirMySticker> myStickers) throws JSONException
    {
        JSONStringer jsonStringer = new JSONStringer();
        jsonStringer.array();
        for(AirMySticker sticker : myStickers)
        {
            jsonStringer.object()
            .key(JSON_KEY.STICKER_KEY).value(sticker.getImage())
            .key(JSON_KEY.TYPE).value(sticker.getTypeByString())
            .key(JSON_KEY.FRAME_COUNT).value(sticker.getCount())
            .endObject();
        }
        
        jsonStringer.endArray();
        
        return jsonStringer.toString();
    }
    
    
    /**
     * Copies each sticker from the unzip folder to the sticker folder, where the file is named by
     * the image key with colons removed (e.g. "a:b" becomes "ab"); the first failed copy throws,
     * and files copied before it stay in place.
     */
    public static void moveMyStickerFileToFolder(ArrayList<AirMySticker> airMyStickers) throws Exception
    {
        for(AirMySticker sticker : airMyStickers)
        {
            String srcMyStickerPath = C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + sticker.getImportedFileName();
            String destMyStickerPath = C.Value.INVISIBLE_MYSTICKER_FOLDER_WATERMARK_PATH + sticker.getImage().replace(":", ""); 
            if(!FileUtils.fileCopy(srcMyStickerPath, destMyStickerPath))
            {
                throw new Exception("file copy fail");
            }
             
            // Animated stickers have a second file with UMZZAL_POSTFIX appended, copied under the
            // same naming rule.
            if(sticker.isUmzzal())
            {
                String srcMyStickerUmzzalThumbPath = C.Value.INVISIBLE_MYSTICKER_UNZIP_FOLDER_WATERMARK_PATH + sticker.getImportedFileName() + UMZZAL_POSTFIX;
                String destMyStickerUmzzalThumbPath = C.Value.INVISIBLE_MYSTICKER_FOLDER_WATERMARK_PATH + sticker.getImage().replace(":", "")  + UMZZAL_POSTFIX; 
                if(!FileUtils.fileCopy(srcMyStickerUmzzalThumbPath, destMyStickerUmzzalThumbPath))
                {
                    throw new Exception("file copy fail");
                }
            }
        }
    }
    
    
    // History methods
    public void addHistory(AirMySticker sticker)
    {
        // History stores only the image key, so getSticker is needed to turn entries back into
        // sticker objects.
        mRecentlyItemManager.addHistory(sticker.getImage());
    }
    
    
    /**
     * Linear search for the first history entry equal to the sticker's image key, then removal by
     * index; nothing happens when the key is absent, and later duplicates are left in place.
     */
    public void removeHistory(AirMySticker sticker)
    {
        String[] rencentlyItems = mRecentlyItemManager.getHistory();
        int stickerIdx = 0;
        int stickerSize = rencentlyItems.length;
        int idx = -1;
        for(stickerIdx = 0 ; stickerIdx < stickerSize ; stickerIdx++)
        {
            if(sticker.getImage().equals(rencentlyItems[stickerIdx]))
            {
                idx = stickerIdx;
                break;
            }
        }
        
        if(idx != -1)
        {
            removeHistory(idx);
        }
    }
    
    /**
     * Any DAO exception is printed and reported as false, so callers cannot tell a missing sticker
     * from a failed query.
     */
    public boolean isExistMySticker(String image) 
    {
        boolean result = false;
       
        try 
        {
            result =  AirMyStickerDao.getInstance().isExistMySticker(image);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    /**
     * Same error handling as isExistMySticker: any exception becomes false.
     */
    public boolean isExistMyStickerPack(String packId) 
    {
        boolean result = false;
       
        try 
        {
            result =  AirMyStickerDao.getInstance().isExistMyStickerPack(packId);
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }
        
        return result;
    }
    
    public void removeAllHistory()
    {
        mRecentlyItemManager.removeAllHistory();
    }

    public void removeHistory(int idx)
    {
        mRecentlyItemManager.removeHistory(idx);
    }

    public void commitHistory()
    {
        mRecentlyItemManager.commitHistory();
    }
    

    public String[] getRecentlyItems()
    {
        return mRecentlyItemManager.getHistory();
    }

    public int getHistoryCount()
    {
        return mRecentlyItemManager.getHistoryCount();
    }
    
    /**
     * Copies the history into a new list, skipping entries that ValidationUtils.isEmpty rejects,
     * so the list can be shorter than the history array.
     */
    public ArrayList<String> getRecentlyList()
    {
        String [] recentlyItems = getRecentlyItems();
        ArrayList<String> result = new ArrayList<String>();  
        for(String s : recentlyItems)
        {
            if(!ValidationUtils.isEmpty(s))
            {
                result.add(new String(s));
            }
        }  
        
        return result;
    }

    
    /**
     * Queries the database outside the lock, then swaps each row for the cached object when one is
     * still alive, so every caller shares one instance per image key and, with it, the frames
     * cached on it.
     */
    public ArrayList<AirMySticker> getStickerListByPack(String pack) throws Exception
    {
        // 먼저 DB에서 가지고와서 , 
        ArrayList<AirMySticker> myStickerListFromDB = AirMyStickerDao.getInstance().selectMyStickerListByPack(pack);
        ArrayList<AirMySticker> result = new ArrayList<AirMySticker>(myStickerListFromDB.size());
        // cache table을 참조하여 같은 객체를 넘겨줌.
        synchronized (this) 
        {   
            for(AirMySticker sticker : myStickerListFromDB)
            {
                // Three cases: no entry caches and returns the DB object; an entry whose referent
                // was collected is replaced by the DB object; a live entry wins and the DB copy is
                // dropped. E.g. rows A (new), B (alive), C (collected) return the new A, the
                // cached B and the new C.
                if(!mMyStickerCache.containsKey(sticker.getImage()))
                {
                    mMyStickerCache.put(sticker.getImage(), new WeakReference<AirMySticker>(sticker));
                    result.add(sticker);
                }
                else
                {
                    AirMySticker cachedSticker = mMyStickerCache.get(sticker.getImage()).get();
                    if(cachedSticker == null)
                    {
                        mMyStickerCache.put(sticker.getImage(), new WeakReference<AirMySticker>(sticker));
                        result.add(sticker);
                    }
                    else
                    {
                        // Stores a fresh weak reference to the same cached object; the mapping's
                        // target is unchanged.
                        mMyStickerCache.put(sticker.getImage(), new WeakReference<AirMySticker>(cachedSticker));
                        result.add(cachedSticker);
                    }
                }
            }
            
        }
        
      // Only the temporary list from the DAO is cleared; the stickers it held live on through the
      // result.
      myStickerListFromDB.clear();
      return result;
    }
    
    
    /**
     * Returns the cached object when it is still alive; otherwise it loads from the database while
     * holding the lock and caches a non-null result, so an unknown image key reaches the database
     * on every call.
     */
    public AirMySticker getSticker(String image)
    {
        AirMySticker result = null;
        synchronized (this) 
        {
            if(mMyStickerCache.containsKey(image))
            {
                result = mMyStickerCache.get(image).get();
            }
      
            if(result == null)
            {
                result = AirMyStickerDao.getInstance().selectByImage(image);
                if(result != null)
                {
                    mMyStickerCache.put(image, new WeakReference<AirMySticker>(result));
                }
            }
        
            return result;
        }
    }
    
    
    /**
     * Attaches each sticker to the first pack with a matching pack id; stickers whose pack is not
     * listed are dropped, and if either query returns null the result is null. These objects come
     * straight from the database and do not go through the cache.
     */
    public ArrayList<AirMyStickerPack> getAllMyStickerPack() throws Exception
    {
        ArrayList<AirMyStickerPack> airMyStickerPackList = AirMyStickerDao.getInstance().selectAllMyStickerPack();
        ArrayList<AirMySticker> airMyStickerList  = AirMyStickerDao.getInstance().selectAllMySticker();
    
        if(airMyStickerPackList != null && airMyStickerList != null)
        {
            for(AirMySticker sticker : airMyStickerList)
            {
                for(AirMyStickerPack pack : airMyStickerPackList )
                {
                    if(sticker.getPack().equals(pack.getPackId()))
                    {
                        pack.addMySticker(sticker);
                        break;
                    }
                }
            }
            
        }
        else
        {
            airMyStickerPackList = null;
        }
        
        return airMyStickerPackList;
    }
    
    
    /**
     * Does nothing for a null view or a still sticker. A view already showing the animation is
     * restarted if stopped; otherwise frames cached on the sticker are used, and only when none
     * exist is the strip decoded in the background.
     */
    public void showAnimation(final TalkActivity talkActivity, final ImageView imageView, final ImageView umzzalButton, final AirMySticker sticker)
    {
        if(imageView == null) return;
        if(sticker.isUmzzal() == false) return;
        
         Drawable bgd = imageView.getBackground();
         if(bgd instanceof MyStickerAnimationDrawable)
         {
            if(!((MyStickerAnimationDrawable)bgd).isRunning())
            {
                ((MyStickerAnimationDrawable)bgd).start();
            }
         }
         else
         {
            final Bitmap[] bitmaps = sticker.getUmzzalCache();
            if(bitmaps != null)
            {
                animateSticker(talkActivity, imageView, umzzalButton, bitmaps);
            }
            else
            {
                 new AsyncTask<Void, Void, Bitmap[]>() {
                     @Override
                     protected Bitmap[] doInBackground(Void... arg0) 
                     {
                         // Locks the singleton, the same monitor the cache methods use, so only
                         // one strip decodes at a time and cache lookups wait while it does.
                         synchronized (getInstance()) 
                         {
                             InputStream is = null;
                             try
                             {            
                                 int count = sticker.getCount();
                                 is = talkActivity.getContentResolver().openInputStream(FileUtils.convertFilePathToUri(sticker.getUmzzalFilePath()));
                                 Bitmap umzzalImg = PhotoUtils.decodeStreamForHighDensity(talkActivity, is);
                                 int height = umzzalImg.getHeight();
                                 int width = umzzalImg.getWidth();
                                 
                                 // Each frame is width/count pixels wide; e.g. a 400x100 strip
                                 // with count 4 gives frames over x ranges 0–100, 100–200, 200–300
                                 // and 300–400.
                                 int nWidth = width/count;
                               
                                 if (width == 0 || height == 0) return null;
                                 
                                 // split the horizontal strip into one frame per sticker frame
                                 Bitmap[] tempBitmaps = new Bitmap[count];    
                                 for(int i = 0 ; i < count; i++)
                                 {
                                     tempBitmaps[i] = PhotoUtils.getRoundedBitmap(umzzalImg, new Rect(i * nWidth, 0, (i+1) * nWidth, height));
                                 }
                                 
                                 return tempBitmaps; 
                             }
                             catch(Exception e)
                             {
                                 // Any failure, including an Error caught below such as running
                                 // out of memory while decoding, yields null, so nothing is cached
                                 // and the next call tries again.
                                 return null;
                             }
                             catch(Error e)
                             {
                                 return null;
                             }
                             finally
                             {
                                 if(is != null)
                                 {
                                     try
                                     {
                                         is.close();
                                     }
                                     catch (IOException e)
                                     {
                                         
                                     }
                                 }
                             }
                         }
                     }

                    @Override
                    protected void onPostExecute(Bitmap[] result)
                    {
                        // Frames are stored on the shared sticker object, so later calls, and
                        // other views showing the same cached sticker, skip the decode.
                        if(result != null)
                        {
                            sticker.setUmzzalCache(result);
                            animateSticker(talkActivity, imageView, umzzalButton, result);
                        }
                    }
                     
                 }.execute();
            }
         }
         
         
         
    }
    
    /**
     * Hides the replay button while the animation runs and shows it again on stop, installs the
     * drawable as the view's background so showAnimation can find and restart it, and starts it.
     */
    private void animateSticker(final TalkActivity talkActivity,final  ImageView target, final ImageView umzzalButton, Bitmap[] bitmaps)
    {
        MyStickerAnimationDrawable animationDrawable = new MyStickerAnimationDrawable(talkActivity, bitmaps, 
                new MystickerAnimationListener() {
                    
                    @Override
                    public void onStop()
                    {
                        umzzalButton.setVisibility(View.VISIBLE);
                    }
                    
                    @Override
                    public void onStart()
                    {
                        umzzalButton.setVisibility(View.GONE);
                    }
                
                });
        
        target.setBackgroundDrawable(animationDrawable);
       
        animationDrawable.start();
        
        
        // Only a view attached to a window has a handler; when it does, the talk's group id is
        // removed from the delayed-sticker table after the delay given by getTotalDuration_2, and
        // otherwise that removal is not scheduled.
        if(target.getHandler() != null)
        {
            target.getHandler().postDelayed(new Runnable() {
                public void run()
                {
                    TalkActivity.getDelayedStickerTable().remove(talkActivity.getState().getGid());
                }
            }, animationDrawable.getTotalDuration_2());
        }
    }
    
    /**
     * Same cache canonicalization as getStickerListByPack, for stickers matching any of several
     * keywords.
     */
    public ArrayList<AirMySticker> getSuggestMySticker(String[] keywords)
    {
        ArrayList<AirMySticker> myStickerListFromDB = AirMyStickerDao.getInstance().selectByKeyword(keywords);
        ArrayList<AirMySticker> result = new ArrayList<AirMySticker>(myStickerListFromDB.size());
        
        // cache table을 참조하여 같은 객체를 넘겨줌.
        synchronized (this) 
        {   
            for(AirMySticker sticker : myStickerListFromDB)
            {
                if(!mMyStickerCache.containsKey(sticker.getImage()))
                {
                    mMyStickerCache.put(sticker.getImage(), new WeakReference<AirMySticker>(sticker));
                    result.add(sticker);
                }
                else
                {
                    AirMySticker cachedSticker = mMyStickerCache.get(sticker.getImage()).get();
                    if(cachedSticker == null)
                    {
                        mMyStickerCache.put(sticker.getImage(), new WeakReference<AirMySticker>(sticker));
                        result.add(sticker);
                    }
                    else
                    {
                        mMyStickerCache.put(sticker.getImage(), new WeakReference<AirMySticker>(cachedSticker));
                        result.add(cachedSticker);
                    }
                }
            }
            
        }
        
      myStickerListFromDB.clear();
      return result;
    }
    
    /**
     * Single-keyword variant with the same cache canonicalization.
     */
    public ArrayList<AirMySticker> getSuggestMySticker(String keyword)
    {
        ArrayList<AirMySticker> myStickerListFromDB = AirMyStickerDao.getInstance().selectByKeyword(keyword);
        ArrayList<AirMySticker> result = new ArrayList<AirMySticker>(myStickerListFromDB.size());
        
        // cache table을 참조하여 같은 객체를 넘겨줌.
        synchronized (this) 
        {   
            for(AirMySticker sticker : myStickerListFromDB)
            {
                if(!mMyStickerCache.containsKey(sticker.getImage()))
                {
                    mMyStickerCache.put(sticker.getImage(), new WeakReference<AirMySticker>(sticker));
                    result.add(sticker);
                }
                else
                {
                    AirMySticker cachedSticker = mMyStickerCache.get(sticker.getImage()).get();
                    if(cachedSticker == null)
                    {
                        mMyStickerCache.put(sticker.getImage(), new WeakReference<AirMySticker>(sticker));
                        result.add(sticker);
                    }
                    else
                    {
                        mMyStickerCache.put(sticker.getImage(), new WeakReference<AirMySticker>(cachedSticker));
                        result.add(cachedSticker);
                    }
                }
            }
            
        }
        
      myStickerListFromDB.clear();
      return result;
    }
    
    /**
     * At API level GINGERBREAD or lower, it only shows a message, which requires the context to be
     * a BaseActivity. Otherwise it opens the app scheme with FLAG_ACTIVITY_NEW_TASK so a
     * non-activity context can start it; if that throws, it opens the web download URL, and a
     * second failure is ignored.
     */
    public void gotoMyStickerApp(Context activity)
    {
        if(android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.GINGERBREAD)
        {
            ((BaseActivity)activity).showMessage(R.string.error_title_noti, R.string.error_goto_mysticker_app_description, true);
        }
        else
        {
            try
            {
                Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(MYSTICKER_APP_SCHEME));
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
            catch(Exception e)
            {
                try
                {
                    Intent intent = new Intent(Intent.ACTION_VIEW).setData(Uri.parse(getMystickerDwonloadUrl()));
                    activity.startActivity(intent);
                }
                catch (Exception e2)
                {
                }   
            }
            
        }
    }
    
    
    /**
     * Builds the web download page URL from dType=MYSTICKER_DOWN, the current locale as lang and,
     * when present, the country code; e.g. locale "en" and country "US" append
     * "?dType=MYSTICKER_DOWN&lang=en&country=US".
     */
    private String getMystickerDwonloadUrl() throws Exception
    {
        String url = NetworkC.Url_Pnokeyo.WEBVIEW_CONNECTION_ASSIST;
        String param = "?";
        try
        {
            param += makeParam(PARAM_KEY.REDIRECT_TYPE, PARAM_KEY.MYSTICKER_DOWN);
            param += "&" + makeParam(PARAM_KEY.LANGUAGE, AirLocaleManager.getInstance().getCurrentLocale());
            if(!ValidationUtils.isEmpty(AirLocaleManager.getInstance().getCountryCode()))
            {
                param += "&" + makeParam(PARAM_KEY.COUNTRY, AirLocaleManager.getInstance().getCountryCode());
            }
        }
        catch(Exception e)
        {
            // Rethrows unchanged, so any encoding failure from makeParam reaches
            // gotoMyStickerApp's fallback catch.
            throw e;
        }
        
        return url + param;
    }
    
    private String makeParam(String key, String value) throws UnsupportedEncodingException
    {
        // Only the value is URL-encoded as UTF-8, e.g. "a b" becomes "a+b"; keys are sent as
        // written.
        return key + "=" + URLEncoder.encode(value, "UTF-8");
    }
    
    /**
     * Starts the reset task; call it on the main thread, because the task's onPreExecute builds a
     * dialog for the given activity.
     */
    public void initilizeMySticker(BaseActivity ownerActivity)
    {
        new MyStickerRemoveTask(ownerActivity).execute();
    }
    
    /**
     * Notified from the reset task's onPostExecute on every completion, whether the reset
     * succeeded or failed.
     */
    public static interface MyStickerInitializeListener
    {
        public void onPackInitializeComplete();
    }
    
    /**
     * Plain list iterated on the main thread in onPostExecute; adding or removing listeners from
     * inside onPackInitializeComplete would change it during that iteration.
     */
    private ArrayList<MyStickerInitializeListener> mInitilzieListeners;
    
    
    /**
     * Non-static, so it calls the enclosing instance's removeAllMySticker; it reports three
     * progress steps and shows its outcome as a message.
     */
    private class MyStickerRemoveTask extends AsyncTask<String, Integer, Boolean>
    {
        private ProgressDialog mProgressDialog;
        private ProgressBar mProgressBar;
        private BaseActivity mOwnerActivity;
        private String mResultText;
        
        public MyStickerRemoveTask(BaseActivity ownerActivity)
        {
            this.mOwnerActivity = ownerActivity;
        }
        
        @Override
        protected void onPreExecute()
        {
            // show runs before setContentView and the findViewById calls, which load the shared
            // progress layout, set the delete title and hide its percent, count and bottom views,
            // leaving only the bar.
            if(mProgressDialog == null)
            {
                mProgressDialog = new ProgressDialog(mOwnerActivity);
	            mProgressDialog.setCancelable(false);
	            mProgressDialog.show();
	            mProgressDialog.setContentView(R.layout.friends_user_info_update_progress);
	            ((TextView)mProgressDialog.findViewById(R.id.photoUpdateTitle)).setText(R.string.sticker_delete_progress_title);
	            mProgressDialog.findViewById(R.id.photoUpdatePercent).setVisibility(View.GONE);
	            mProgressDialog.findViewById(R.id.photoUpdateCount).setVisibility(View.GONE);
	            mProgressDialog.findViewById(R.id.bottom_layout).setVisibility(View.GONE);
	            mProgressBar = (ProgressBar) mProgressDialog.findViewById(R.id.photoUpdateProgress);
            }
            
        }

        @Override
        protected Boolean doInBackground(String... params)
        {
            boolean result = true;
            mResultText = null;
            // Without usable external storage, nothing is touched, neither on the server nor
            // locally.
            if(ValidationUtils.canUseSdcard() == false)
            {
                mResultText = mOwnerActivity.getResources().getString(R.string.error_message_sdcard_is_not_mounted);
                return false;
            }
            
            try
            {
                // The server is cleared first; an AirHttpException here skips every local step and
                // reports the network error message.
                AirMyStickerManager.this.removeAllMySticker();
                // Three local steps, each followed by publishProgress, move the bar from 1 to 3
                // out of 3.
                int totlaCnt = 3;
                int currentCnt = 0;
                mProgressBar.setMax(totlaCnt);
                FileUtils.deleteAllFilesInDirectory(C.Value.INVISIBLE_MYSTICKER_FOLDER_WATERMARK_PATH);
                publishProgress(++currentCnt);
                AirMyStickerDao.getInstance().initializeMyStickerDB();
                publishProgress(++currentCnt);
                AirMyStickerManager.getInstance().removeAllHistory();
                // Clearing the cache after the database reset stops later lookups from returning
                // stickers that no longer exist in it.
                AirMyStickerManager.getInstance().clearCache();
                publishProgress(++currentCnt);
            }
            catch(AirHttpException e)
            {
                result = false;
                mResultText = mOwnerActivity.getResources().getString(R.string.error_message_network); 
            }
            catch(Exception e)
            {
                result = false;
                mResultText = mOwnerActivity.getResources().getString(R.string.sticker_initialize_fail);
            }
            
            return result;
        }

        @Override
        protected void onPostExecute(Boolean value)
        {
            if(mProgressDialog != null)
            {
                try
                {
                    mProgressDialog.dismiss();
                }
                catch(Exception e){}
                
                mProgressDialog = null;
            }
            
            // Success is judged by the empty result text rather than the Boolean, since every
            // failure path sets a message; only success broadcasts the reload action.
            if(ValidationUtils.isEmpty(mResultText))
            {
                mOwnerActivity.showMessage(mOwnerActivity.getString(R.string.button_reset), mOwnerActivity.getResources().getString(R.string.sticker_initialize_success));
                Intent intent = new Intent();
                intent.setAction("net.daum.air.RELOAD_MYSTICKER_DATA");
                mOwnerActivity.sendBroadcast(intent);
            }
            else
            {
                mOwnerActivity.showMessage(mOwnerActivity.getString(R.string.button_reset), mResultText);
            }
            
            // Runs after either outcome, so listeners cannot tell success from failure here.
            for(MyStickerInitializeListener listener : mInitilzieListeners)
            {
                listener.onPackInitializeComplete();
            }
        }
        
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            // Skips updates once the dialog has been dismissed and set to null.
            if(mProgressDialog != null)
            {
                int progressValue = progress[0];
                mProgressBar.setProgress(progressValue);
            }
            
        }
    }
    
    /**
     * Objects already handed out stay alive, but the next lookup of the same key loads a new
     * object from the database and caches that one.
     */
    public void clearCache()
    {
        synchronized (this) 
        {
            mMyStickerCache.clear();
        }
    }
    
    /**
     * Adds to the same list that the reset task notifies, despite the method's name.
     */
    public void addDownloadListener(MyStickerInitializeListener downloadListener)
    {
        mInitilzieListeners.add(downloadListener);
    }
    
    public void removeDownloadListener(MyStickerInitializeListener downloadListener)
    {
        mInitilzieListeners.remove(downloadListener);
    }
    
    
    /**
     * Clears the history and calls initializeStickerDB, not the initializeMyStickerDB used by the
     * reset task; every exception is swallowed.
     */
    public void initializeStickerData()
    {
        try
        {
            removeAllHistory();
            AirMyStickerDao.getInstance().initializeStickerDB();
        }
        catch(Exception e){}
    }
    
    /**
     * Cache entries are removed under the lock before the database delete, which runs outside it;
     * the iterable is walked twice, so it must allow repeated iteration.
     */
    public void deleteMyStickers(Iterable<AirMySticker> stickers) throws Exception
    {
        // clear cache
        synchronized (this)
        {
             for(AirMySticker sticker : stickers)
             {
                 mMyStickerCache.remove(sticker.getImage());
             }
        }
          
        // delete db
        AirMyStickerDao.getInstance().deleteMySticker(stickers);   
    }
    
    /**
     * Returns 0 on success, 11 when the AirHttpException reports a server-handled error code, -1
     * for other HTTP errors and 6 for any other exception.
     */
    public abstract static class MyStickerSingleDownloadTask  extends AsyncTask<Void, Void, Integer>
    {
        AirMySticker mSticker;
        
        public  MyStickerSingleDownloadTask(final AirMySticker sticker)
        {
            mSticker = sticker;
        }
      
        @Override
        protected Integer doInBackground(Void... arg0)
        {
            String packId = null;
            // Reuses the newest custom pack's id when it is non-empty; otherwise null, which makes
            // registDispCustomStickerPack leave the package id out.
            AirMyStickerPack dbPack = AirMyStickerManager.getLastCustomPack();
            if(dbPack != null)
            {
                if(!ValidationUtils.isEmpty(dbPack.getPackId()))
                {
                    packId = dbPack.getPackId();
                }
            }
            
            boolean isSuccess = false;
            boolean isCommit = false;
            SQLiteDatabase db = null;
            try
            {
                AirMySticker sticker = null;
                // 서버에 등록하고
                sticker = AirMyStickerManager.registDispCustomStickerPack(packId, mSticker);
                // sticker packname이 바뀔수도 있고
                String packName = sticker.getPackName();
                
                // sticker packid가 바뀔수도 있기 때문에 업데이트 치자.
                db  = AirMyStickerDao.getInstance().beginTransaction();
                // The pack is looked up by the id the server returned, which can differ from the
                // one sent, so a missing pack is created as a custom "C" pack with count 1 and an
                // existing one has its count increased by one.
                AirMyStickerPack pack = AirMyStickerDao.getInstance().selectMyStickerPackByPackId(sticker.getPack());
                if(pack == null)
                {
                    pack = new AirMyStickerPack();
                    pack.setPackId(sticker.getPack());
                    pack.setType("C");
                    pack.setCount(1);
                    pack.setPackName(packName);
                }
                else
                {
                    pack.setCount(pack.getCount() + 1);
                }
                // The pack's icon becomes the newly added sticker's image key.
                pack.setImage(sticker.getImage());
                
                isSuccess = AirMyStickerDao.getInstance().insertOrReplace(pack);
                if(isSuccess)
                {
                    // The sticker row is written only after the pack row succeeds, and its order
                    // is set to -1 first.
                    sticker.setOrder(-1);
                    isSuccess = AirMyStickerDao.getInstance().insertOrReplace(sticker);
                }
                
                // A failed write is turned into an exception, so it reaches the generic catch and
                // returns 6 with the transaction cancelled.
                if(!isSuccess)
                {
                    throw new Exception("db error occured");
                }
                
                isCommit = true;
                return 0;
            }
            catch(AirHttpException e)
            {
                // The transaction, if opened, is cancelled in the finally because isCommit is
                // still false here.
                int resultCode = -1;
                
                if(e.isServerHandledWasErrorCode())
                {
                    resultCode = 11;
                }
                
                return resultCode;
            }
            catch (Exception e)
            {
                
            }
            finally
            {
                // The transaction is committed only when both writes succeed and cancelled on
                // every other path that opened it. That includes the early returns from the catch blocks.
                if(db != null)
                {
                    if(isCommit)
                    {
                        AirMyStickerDao.getInstance().endTransaction(db);
                    }
                    else
                    {
                        AirMyStickerDao.getInstance().cancelTransaction(db);
                    }
                }
            }
            
            return 6;
        }
    }
    
    /**
     * Callbacks from MyStickerAnimationDrawable; animateSticker uses them to toggle the replay
     * button.
     */
    public static interface MystickerAnimationListener
    {
        public void onStart();
        public void onStop();
    }
}
