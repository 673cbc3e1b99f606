/*
 * Lists the installed custom themes alongside the built-in default theme and lets the user apply
 * one or uninstall it; applying restarts the application. onStart launches task 18 through
 * AirTask, whose onPreExecute, doInBackground and onPostExecute callbacks reload mItemArray from
 * the theme manager and hand it to the adapter. When at most one entry comes back, a "no theme"
 * footer is added. Deleting the theme in use first shows a confirmation popup, then the system
 * uninstall screen, and finally stores an empty package name as the theme and restarts.
 */
package net.daum.android.air.activity.setting.theme;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.domain.CustomTheme;

public class CustomThemeListActivity extends BaseActivity {
	private static final String TAG = CustomThemeListActivity.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	private static final int REQUEST_CODE_DELETE_THEME = 0;
	private static final int REQUEST_CODE_SET_DEFAULT_THEME = 1;
	
	private CustomThemeListAdapter mListAdapter;
	/**
	 * Stops refreshList from starting a second load while task 18 is between onPreExecute and
	 * onPostExecute.
	 */
	private boolean mIsProgressed = false;
	private ArrayList<CustomTheme> mItemArray;
	private View mFooterView = null;
	private ListView mListView;
	
	/**
	 * Package of the in-use theme awaiting confirmation, kept across the popup round trip and
	 * cleared once the uninstall screen is started.
	 */
	private String mTempPackageName;
	
	private AirCustomThemeManager mThemeManager = AirCustomThemeManager.getInstance();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_theme_list);
        setHeaderTitle(R.string.custom_theme_manage, 1);
		initView();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		refreshList();
	}
	
	/**
	 * Called from every onStart, so coming back from the system uninstall screen reloads the list.
	 */
	private void refreshList() {
		if(!mIsProgressed) {
			new AirTask(this, 18).execute();
		}
	}
	
	private void initView() {
		mListAdapter = new CustomThemeListAdapter(this, R.layout.custom_theme_list_row, new CustomThemeListAdapter.ActionListener() {
			@Override
			public void onApplyButtonClick(CustomTheme item) {
				applyCustomTheme(item.getPackageName(),	item.getVersion());
			}
			@Override
			public void onDeleteButtonClick(CustomTheme item) {
				deleteCustomTheme(item);
			}
		});
		
		// Seeded with only the default theme so the list has a row before the background load
		// replaces it.
		mItemArray = new ArrayList<CustomTheme>();
		mItemArray.add(CustomTheme.getDefaultTheme());
		mListAdapter.setList(mItemArray);
		
		mListView = (ListView) findViewById(android.R.id.list);
		mListView.setAdapter(mListAdapter);
	}


	/**
	 * Sends the apply log, stores the package name as the current theme, then restarts the
	 * application.
	 */
	private void applyCustomTheme(String packageName, String version) {
		
		mThemeManager.sendCustomThemeApplyLog(packageName, version);
		AirPreferenceManager.getInstance().setCustomTheme(packageName);
		restartApplication();
	}
	

	private void deleteCustomTheme(CustomTheme theme) {
	    AirPreferenceManager pref = AirPreferenceManager.getInstance();
	    String curThemeName = pref.getCustomTheme();
	    // Only the theme currently stored in preferences needs confirmation; any other theme goes
	    // straight to the uninstall screen with no follow-up.
	    if(curThemeName.equals(theme.getPackageName())) {
	      
	      mTempPackageName = theme.getPackageName();
	      Intent intent = new Intent(this, MessagePopup.class);
	      intent.putExtra("message_popup_title", getString(R.string.custom_theme_delete_popup_title));
	      intent.putExtra("message_popup_message", getString(R.string.custom_theme_delete_popup_desc));
	      intent.putExtra("message_popup_buttontype", 12);
	      startActivityForResult(intent, REQUEST_CODE_DELETE_THEME);	      
	    } else {
	      deleteTheme(theme.getPackageName(), false);
	    }
	}

	/**
	 * Only the confirmed in-use deletion is started for a result, so onActivityResult can react
	 * when that uninstall screen closes.
	 */
	private void deleteTheme(String packageName, boolean isSetDefaultTheme) {
	  Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
	  if ( isSetDefaultTheme ) {
	    startActivityForResult(intent, REQUEST_CODE_SET_DEFAULT_THEME);
	  } else {
	    startActivity(intent);	    
	  }
	}	

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      if ( resultCode == RESULT_OK ) {
        switch (requestCode)
        {
            case REQUEST_CODE_DELETE_THEME :
                deleteTheme(mTempPackageName, true);
                mTempPackageName = null;
                break;
            default :
                break;
        }
      }      
      // This runs whatever the resultCode is, so the stored theme becomes an empty package name
      // and the app restarts even if the uninstall screen was cancelled.
      if(requestCode == REQUEST_CODE_SET_DEFAULT_THEME) {
        applyCustomTheme("", "");
      }
    }
	
	
	@Override
	public void onPreExecute(int taskId) {
		if(isFinishing()) {
			return;
		}
		// The busy indicator is shown for any task id, but mIsProgressed is set only for task 18.
		beginBusy(R.string.message_popup_loading);
		switch(taskId) {
			case 18:
				mIsProgressed = true;
				break;
			default:
				break;
		}
	}
	
	@Override
	public void doInBackground(int taskId) {
		if(isFinishing()) {
			return;
		}
		switch (taskId) {
			case 18:
				// Replaces the seeded list outright, so the default entry is present only if the
				// manager's list includes it.
				mItemArray = mThemeManager.getInstalledPackageThemeList();
				break;
			default:
				break;
		}
	}
	
	@Override
	public void onPostExecute(int taskId) {
		if(isFinishing()) {
			return;
		}
		switch (taskId) {
			case 18:
				mIsProgressed = false;
				endBusy();
				// The footer from an earlier load is removed first so repeated refreshes never
				// stack footers.
				if(mFooterView != null) {
					mListView.removeFooterView(mFooterView);
					mFooterView = null;
				}
				
				// A list of one or fewer entries is treated as having no installed themes.
				if(mItemArray.size() <= 1) {
					mFooterView = getLayoutInflater().inflate(R.layout.no_theme_footer, null);
					if(mListView.getFooterViewsCount() == 0) {
					  mListView.addFooterView(mFooterView);
					}
					// Before API 19, ListView only wraps its adapter for headers and footers
					// inside setAdapter, so the adapter is set again after the footer is added.
					mListView.setAdapter(mListAdapter); // to make footer view in list
						
				}
				
				
				mListAdapter.setList(mItemArray);
				mListAdapter.notifyDataSetChanged();
				((View)mListView.getParent()).invalidate();
				break;
			default:
				break;
		}
	}

}
