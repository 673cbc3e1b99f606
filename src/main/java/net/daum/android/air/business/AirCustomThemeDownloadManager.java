/*
 * Keeps the locally stored custom theme data in step with the server and opens a theme's info
 * screen. A server response of the form {"theme":[{packageName: hash}, ...]} becomes (name, hash)
 * pairs, and those pairs create or refresh "themeItem" rows in AirHashableDataDao. A stored or
 * downloaded theme JSON becomes a CustomTheme. loadCustomThemeInfo runs a background task that
 * reuses a stored theme value when its row does not need an update and otherwise posts a request.
 * The task saves the reply when a server hash is known, then opens CustomThemeInfoActivity or a
 * network error popup.
 */
package net.daum.android.air.business;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.Pair;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.setting.theme.CustomThemeInfoActivity;
import net.daum.android.air.activity.setting.theme.CustomThemeItemInfo;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.domain.CustomTheme;
import net.daum.android.air.exception.AirHttpException;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirHashableDataDao;
import net.daum.mf.common.task.AsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AirCustomThemeDownloadManager {
    private static final String TAG = AirCustomThemeDownloadManager.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";

    /**
     * Built in the static initializer from AirApplication's application context, so
     * AirApplication.getInstance() must already be usable the first time this class is touched.
     */
    private static final AirCustomThemeDownloadManager mSingleton;
    private Context mContext;

    static {
        mSingleton = createInstance();
    }

    private static AirCustomThemeDownloadManager createInstance() {
        return new AirCustomThemeDownloadManager(AirApplication.getInstance().getApplicationContext());
    }

    public static AirCustomThemeDownloadManager getInstance() {
        return mSingleton;
    }

    private AirCustomThemeDownloadManager(Context context) {
        mContext = context;
    }
    
    /**
     * Reads only, passing dataUpdate false so no rows are written. A pair with no stored row
     * yields an item with null data, which the null check skips. A row whose value lacks a "theme"
     * object or a non-empty androidPackageName adds nothing, and any exception from one entry
     * skips just that entry.
     */
    public ArrayList<String> getCustomThemePackageNameList(String dataValua) {
        ArrayList<CustomThemeItemInfo> arrayList = getCustomThemeItemList(dataValua, false);
        ArrayList<String> packageNameList = new ArrayList<String>();
        for (CustomThemeItemInfo entry : arrayList) {
            try {
                if (entry == null || entry.getHashableData() == null || entry.getHashableData().getValue() == null) {
                    continue;
                }
                
                JSONObject themeItem = JsonUtil.getJSONObject(entry.getHashableData().getValue(), "theme"); 
                String packageName = JsonUtil.getString(themeItem, "androidPackageName");
                if (!ValidationUtils.isEmpty(packageName)) {
                    packageNameList.add(packageName);
                }
            } catch (Exception e) {
                continue;
            }
        }
        return packageNameList;
    }
    
    /**
     * response data로 부터 ArrayList<CustomThemeItemInfo> 리스트를 생성함
     * @param String dataValue : HTTP Response 데이터 문자열
     * @param boolean dataUpdate : true이면 DB의 테마 데이터를 갱신함
     * @return ArrayList<CustomThemeItemInfo> 리스트를 생성함
     **/
    public ArrayList<CustomThemeItemInfo> getCustomThemeItemList(String dataValue, boolean dataUpdate) {
        ArrayList<CustomThemeItemInfo> themeItemList = new ArrayList<CustomThemeItemInfo>();
        
        // An empty or null response gives an empty list without touching the database.
        if (!ValidationUtils.isEmpty(dataValue)) {
            ArrayList<Pair<String, String>> arrayList = buildCustomThemeList(dataValue);
            for (Pair<String, String> entry : arrayList) {
                String packageName = entry.first;
                String hashcode = entry.second;
                if ( ValidationUtils.isEmpty(packageName) || ValidationUtils.isEmpty(hashcode) ) {
                    continue;
                }
                AirHashableData themeData = AirHashableDataDao.getInstance().getData("themeItem", packageName);
                if (themeData != null) {
                    // Only the server hash is replaced here. The stored theme value stays as it
                    // was until the info task downloads a fresh one.
                    if (dataUpdate && !ValidationUtils.isSame(themeData.getServerHash(), hashcode)) {
                        themeData.setServerHash(hashcode);
                        AirHashableDataDao.getInstance().setData(themeData);
                    }
                } else {
                    // With dataUpdate false an unknown package still adds an item, wrapping null.
                    // For example, pairs (A, h1) stored and (B, h2) unknown give two items, the
                    // second with null data.
                    if (dataUpdate) {
                        themeData = new AirHashableData("themeItem", packageName, hashcode, null, null);
                        AirHashableDataDao.getInstance().setData(themeData);
                    }
                }
                themeItemList.add(new CustomThemeItemInfo(themeData));
            }
        }
        return themeItemList;
    }

    /**
     * 앱패키지명을 기준으로 해당하는 커스텀테마 정보를 DB로부터 조회 및 반환
     * @param String packageName : 커스텀테마 package name
     * @return CustomTheme : 조회 결과
     **/
    public CustomTheme getCustomTheme(String packageName) {
        String dataValue = AirHashableDataDao.getInstance().getDataValue("themeItem", packageName);
        return (!ValidationUtils.isEmpty(dataValue)) ? buildCustomTheme(dataValue) : null;
    }
    
    /**
     * 앱패키지명을 기준으로 해당하는 커스텀테마 정보들을 DB로부터 조회 및 반환
     * @param ArrayList<Pair<String, String>> arrayList : <packageName, hashCode> 배열
     * @return ArrayList<CustomTheme> : 조회 결과 배열
     **/
    public ArrayList<CustomTheme> getCustomThemeList(ArrayList<Pair<String, String>> arrayList) {
        ArrayList<CustomTheme> themeList = new ArrayList<CustomTheme>();
        CustomTheme customTheme = null;
        for (Pair<String, String> entry : arrayList) {
            String packageName = entry.first;
            String hashcode = entry.second;
            if ( ValidationUtils.isEmpty(packageName) || ValidationUtils.isEmpty(hashcode) ) {
                continue;
            }
            customTheme = getCustomTheme(packageName);
            if (customTheme != null) {
                themeList.add(customTheme);
            }
        }
        return themeList;
    }

    /**
     * response data로 부터 ArrayList<Pair<String, String>> 리스트를 생성함
     * @param String dataValue : HTTP Response 데이터 문자열
     * @return ArrayList<Pair<String, String><packageName, hashCode>> 리스트를 생성함
     **/
    public ArrayList<Pair<String, String>> buildCustomThemeList(String dataValue) { 
        ArrayList<Pair<String, String>> infoList = new ArrayList<Pair<String, String>>();
        JSONObject obj = null;
        
        // Each array element is expected to hold one key, the package name, mapped to its hash.
        // Only the first key the iterator yields is read, and entries that are not objects or that
        // raise JSONException are skipped.
        JSONArray jsonArray = JsonUtil.optJSONArray(dataValue, "theme");
        if (jsonArray != null) {
            for (int i = 0; i < jsonArray.length(); i++) {
                obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    try {
                        String packageName = (String) obj.keys().next();
                        String hashcode = JsonUtil.getString(obj, packageName);
                        if ( ValidationUtils.isEmpty(packageName) || ValidationUtils.isEmpty(hashcode) ) {
                            continue;
                        }
                        infoList.add(new Pair<String, String>(packageName, hashcode));
                    } catch (JSONException e) {
                    }
                }  
            }
        }
        
        return infoList;
    }
    
    /**
     * response data로 부터 CustomTheme 객체를 생성함
     * @param String dataValue : HTTP Response 데이터 문자열
     * @return CustomTheme 객체를 생성함
     **/
    public CustomTheme buildCustomTheme(String dataValue) {
        // The first group of fields uses JsonUtil.getString, while the rest use optString with
        // fallbacks such as "FREE", "false" or "". Any exception thrown while filling the object
        // discards it, so callers get either a full object or null, never a partial one.
        CustomTheme techeInfo = new CustomTheme(2);
        try {
            JSONObject obj = JsonUtil.getJSONObject(dataValue, "theme");
            techeInfo.setMwTitle(JsonUtil.getString(obj, "title"));
            techeInfo.setMwDownloadUrl(JsonUtil.getString(obj, "downloadUrl"));
            techeInfo.setPackageName(JsonUtil.getString(obj, "androidPackageName"));
            techeInfo.setPackName(JsonUtil.getString(obj, "packageName"));
            techeInfo.setMwVersion(JsonUtil.getString(obj, "version"));
            techeInfo.setMwThumbImageUrl(JsonUtil.getString(obj, "thumbImageUrl"));
            techeInfo.setMwPreviewImageUrl(JsonUtil.getString(obj, "previewImageUrl"));
            techeInfo.setPermission(JsonUtil.optString(obj, "downloadPermission", "FREE"));
            techeInfo.setPuchased(JsonUtil.optString(obj, "purchased", "false"));
            techeInfo.setRunningEvent(JsonUtil.optString(obj, "runningEvent", "false"));
            techeInfo.setEventScheme(JsonUtil.optString(obj, "eventScheme", "false"));
            techeInfo.setTag(JsonUtil.optString(obj, "tag", "FREE"));
            techeInfo.setPrice(JsonUtil.optString(obj, "price", ""));
            techeInfo.setPricePolicy(JsonUtil.optString(obj, "priceTag", ""));
        } catch (Exception e) {
            techeInfo = null;
        }
        return techeInfo;
    }
    
    /**
     * 커스텀테마 정보를 비동기로 조회하여 테마 정보 화면을 띄움
     **/
    public void loadCustomThemeInfo(Context context, String pack, String version) {
        // The given context both shows the progress dialog and starts the next screen, so it needs
        // to be one that can host a dialog.
        new CustomThemeInfoDownloadTask(context, pack, version).execute();
    }

    /**
     * mCanceled is set by the dialog's cancel listener, and mResultText is set in doInBackground
     * only for network-style failures. onPostExecute reads both flags to choose between doing
     * nothing, opening the info screen, or showing the error popup.
     */
    private class CustomThemeInfoDownloadTask extends AsyncTask<Void, Void, CustomTheme> {
        private Context mContext;
        private String mThemePackageName;
        private String mThemeVersion;
        private ProgressDialog mProgressDialog = null;
        private String mResultText = null;
        private boolean mCanceled;

        public CustomThemeInfoDownloadTask(Context context, String packageName, String version) {
            this.mContext = context;
            this.mThemePackageName = packageName;
            this.mThemeVersion = version;
            this.mThemePackageName = packageName;
        }

        @Override
        protected void onPreExecute() {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setCanceledOnTouchOutside(false);
            // show() comes before setContentView because the dialog builds its default layout when
            // first shown, which would otherwise replace the busy layout.
            mProgressDialog.show();
            mProgressDialog.setContentView(R.layout.popup_busy);
            TextView msg = (TextView) mProgressDialog.findViewById(R.id.progressPopup_message);
            msg.setText(R.string.message_loading);
            // Cancelling only raises a flag. The request keeps running, and its result is then
            // ignored in onPostExecute.
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    mCanceled = true;
                }
            });
        }

        @Override
        protected CustomTheme doInBackground(Void... params) {
            try {
                AirHashableData themeData = AirHashableDataDao.getInstance().getData("themeItem", mThemePackageName);

                String dataValue = null;
                String serverHash = null;
                if (themeData != null) {
                    // A stored value is reused only when a row exists and isUpdateNeeded() is
                    // false. The server hash is kept either way so a fresh reply can be saved
                    // under it.
                    dataValue = !themeData.isUpdateNeeded() ? themeData.getValue() : null;
                    serverHash = themeData.getServerHash();
                }

                if (ValidationUtils.isEmpty(dataValue)) {
                    AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_CUSTOM_THEME_INFO,
                            "POST");
                    httpClient.setCookie(AirPreferenceManager.getInstance().getCookie());
                    httpClient.setParameter("name", mThemePackageName);

                    if (!ValidationUtils.isEmpty(mThemeVersion)) {
                        httpClient.setParameter("themeVersion", mThemeVersion);
                    }

                    dataValue = httpClient.request();

                    // The reply is cached only when the row exists with a server hash, such as
                    // rows created by getCustomThemeItemList(..., true). A package with no row is
                    // downloaded again on every call.
                    if (!ValidationUtils.isEmpty(serverHash)) {
                        themeData.setValue(serverHash, dataValue);
                        AirHashableDataDao.getInstance().setData(themeData);
                    }
                }
                // A reply that buildCustomTheme cannot parse returns null with mResultText unset,
                // so onPostExecute shows nothing and just closes the dialog.
                return buildCustomTheme(dataValue);
            } catch (AirHttpException e) {
                // 서버가 처리한 오류 코드는 네트워크 오류 메시지 없이 종료
                if (e.isServerHandledWasErrorCode()) {
                    return null;
                }
            } catch (Exception e) {
            }
            // Reached on any other exception, or on an AirHttpException the server did not handle,
            // so only these cases produce the network error popup.
            mResultText = mContext.getString(R.string.error_message_network);
            return null;
        }

        @Override
        protected void onPostExecute(CustomTheme item) {
            // A cancel has already closed the dialog, so returning here skips both the new screen
            // and the popup.
            if (mCanceled == true) {
                return;
            }

            if (item != null) {
                Intent intent = new Intent(mContext, CustomThemeInfoActivity.class).putExtra(
                        "CUSTOM_THEME_OBJECT", item);
                // CLEAR_TOP reuses an info screen already in the task and removes the activities
                // above it instead of stacking another copy.
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                mContext.startActivity(intent);
            } else {
                if (!ValidationUtils.isEmpty(mResultText)) {
                    Intent intent = new Intent(mContext, MessagePopup.class);
                    intent.putExtra("message_popup_title", mContext.getResources().getString(R.string.error_title_network));
                    intent.putExtra("message_popup_message", mResultText);
                    mContext.startActivity(intent);
                }
            }

            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    // The dialog's window may already be gone by now, so a failure to dismiss is
                    // ignored.
                    mProgressDialog.dismiss();
                } catch (Exception e) {
                }
            }
        }
    }
}
