/*
 * Shows a grid of downloadable themes and a promotion banner, loading the list cache-first.
 * onCreate starts CustomThemeListDownloadTask with the cache enabled. That task parses the stored
 * "themes" record from AirHashableDataDao if it has a value; otherwise it falls through to
 * getCustomThemeItemListFromServer, which sends the stored hash, saves the reply back and parses
 * it. When cached data was used and the record reports it needs updating, onPostExecute chains a
 * second, server-only task. The progress indicator is hidden only by the last task in that chain.
 */
package net.daum.android.air.activity.setting.theme;

import android.content.Intent;
import android.os.Bundle;
import android.util.Pair;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.BannerWebView;
import net.daum.android.air.business.AirCustomThemeDownloadManager;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirHashableDataDao;
import net.daum.mf.common.task.AsyncTask;

public class CustomThemeStoreActivity extends BaseActivity {
  private static final String TAG = CustomThemeStoreActivity.class.getSimpleName();
  private static final boolean TR_LOG = false;
  private static final String FILTER = "mypeople";
  
  protected AirCustomThemeManager mThemeManager = AirCustomThemeManager.getInstance();
  protected AirCustomThemeDownloadManager mThemeDownloadManager = AirCustomThemeDownloadManager.getInstance();
  
  private TextView mSettingButton;
  private GridView mGridView;
  private BannerWebView mBannerView;
  private CustomThemeStoreAdapter mCustomThemeItemAdapter;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.custom_theme_store);
    setHeaderTitle(R.string.custom_theme, 3);
    
    initView();
    
    new CustomThemeListDownloadTask(true).execute();
  }
  
  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onResume() {
   super.onResume();
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
  }

  private void initView() {
    mSettingButton = (TextView)findViewById(R.id.setting_button);
    mSettingButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
          Intent intent = new Intent(CustomThemeStoreActivity.this, CustomThemeListActivity.class);
          // CLEAR_TOP brings an existing list activity in the back stack forward instead of
          // stacking another copy.
          intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          startActivity(intent);        
      }
    });    
    
    mGridView = (GridView)findViewById(R.id.item_grid_view);
    mCustomThemeItemAdapter = new CustomThemeStoreAdapter(this, R.layout.custom_theme_store_item);
    mGridView.setAdapter(mCustomThemeItemAdapter);
    
    mBannerView = (BannerWebView)findViewById(R.id.custom_theme_banner);
  
  }
  
  
  
  /**
   * Returns the parsed items paired with the promotion URL, or null when the reply is empty or any
   * exception is thrown.
   */
  private Pair<ArrayList<CustomThemeItemInfo>, String> getCustomThemeItemListFromServer(AirHashableData data) {
    try {
        AirHttpClient request = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.GET_CUSTOM_THEME_LIST, "GET");
        AirPreferenceManager airPreferenceManager = AirPreferenceManager.getInstance();
        request.setCookie(airPreferenceManager.getCookie());
        
        // cHash is sent only when a stored record exists and its server hash is non-empty.
        if (data != null && !ValidationUtils.isEmpty(data.getServerHash())) {
          request.setParameter("cHash", data.getServerHash());
        }
        
        String result = request.request();
        if (!ValidationUtils.isEmpty(result)) {
          // The hash is read with getString, while themeNPromo uses optString and falls back to
          // null when absent.
          String hashCode = JsonUtil.getString(result, "themeNPromoHashCode");
          String themeNPromo = JsonUtil.optString(result, "themeNPromo", null);
          // The first download creates the "themes" record; later downloads update its hash and
          // value in place. Either way the record is saved before parsing.
          if (data == null) {
            data = new AirHashableData("themes", null, hashCode, null, themeNPromo);
          } else {
            data.setValue(hashCode, themeNPromo);
          }
          
          AirHashableDataDao.getInstance().setData(data);
          
          // The promotion URL sits inside the themeNPromo JSON; if it is missing, the URL becomes
          // an empty string and the banner is hidden.
          String promotion = JsonUtil.optString(themeNPromo, "promotion", "");

          return new Pair<ArrayList<CustomThemeItemInfo>, String>(mThemeDownloadManager.getCustomThemeItemList(themeNPromo, true), promotion);
        }
    } catch(Exception e) {
        // failures are reported to the caller as a null result
    }
    
    return null;
  }
  
  private class CustomThemeListDownloadTask extends AsyncTask<Void, Void, Pair<ArrayList<CustomThemeItemInfo>, String>> {
    /**
     * True while the result comes from the cache; doInBackground clears it when it falls through
     * to the server, so onPostExecute can tell the source.
     */
    private boolean mUseCache;
    /**
     * Kept from doInBackground so that onPostExecute checks staleness on the same record whose
     * hash was sent.
     */
    private AirHashableData mHashableData;
    
    public CustomThemeListDownloadTask(boolean useCache) {
      mUseCache = useCache;
    }
    
    @Override
    protected void onPreExecute() {     
     setProgressVisible(true);
    }
    
    @Override
    protected Pair<ArrayList<CustomThemeItemInfo>, String> doInBackground( Void... params ) {
      if(mUseCache) {
        try {
          mHashableData = AirHashableDataDao.getInstance().getData("themes");
          // A record whose value is empty counts as no cache.
          if (mHashableData != null && !ValidationUtils.isEmpty(mHashableData.getValue())) {
            String promotion = JsonUtil.optString(mHashableData.getValue(), "promotion", "");
          return new Pair<ArrayList<CustomThemeItemInfo>, String>(mThemeDownloadManager.getCustomThemeItemList(mHashableData.getValue(), false), promotion);
          }
        } catch (Exception e) {}  
      }
      
      // Marks the result as server-sourced, which lets onPostExecute show the network toast and
      // stops it from chaining another task.
      mUseCache = false;
      return getCustomThemeItemListFromServer(mHashableData);
    }
    
    @Override
    protected void onPostExecute(final Pair<ArrayList<CustomThemeItemInfo>, String> data) {
      
      // Only a non-empty result replaces the grid; an empty or failed result leaves what is
      // already shown in place.
      if(data != null && data.first != null && data.first.size() > 0) {
        if(mBannerView != null) {
          if(!ValidationUtils.isEmpty(data.second)) {
            mBannerView.loadUrl(data.second);
            mBannerView.setVisibility(View.VISIBLE);
          } else {
            mBannerView.setVisibility(View.GONE);
          }
        }
        
        mCustomThemeItemAdapter.setList(data.first);
        mCustomThemeItemAdapter.notifyDataSetChanged();
      } else if (mCustomThemeItemAdapter.getList() == null || mCustomThemeItemAdapter.getList().size() <= 0){
        if(mBannerView != null) {
          mBannerView.setVisibility(View.GONE);
        }
        
        if(!mUseCache) {
          AirToastManager.showToastMessageCustom(R.string.error_message_network_short, 0);
        }
      }
      
      // cached data was shown; refresh from the server when it is stale
      if (mUseCache && mHashableData != null && mHashableData.isUpdateNeeded()) { 
        // The follow-up passes false, so it goes straight to the server and never chains again;
        // its own onPostExecute hides the progress indicator.
        new CustomThemeListDownloadTask(false).execute();
      } else {
        setProgressVisible(false);
      }
    }
  }
  
}
