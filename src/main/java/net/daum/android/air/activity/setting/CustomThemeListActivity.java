/*
 * Lists installed custom themes and lets the user apply one or uninstall it. onCreate builds the
 * list with only the default theme entry. Every onStart then starts an AirTask whose callbacks,
 * onPreExecute, doInBackground and onPostExecute, load the installed theme list from
 * AirCustomThemeManager into mItemArray and pass it to the adapter. Applying a theme stores its
 * name in preferences and restarts the application. Deleting hands the package to the system
 * uninstaller. If the theme is the one currently stored, the user is asked to confirm first, and
 * once the uninstaller returns the theme is applied with an empty name and version.
 */
package net.daum.android.air.activity.setting;

import android.app.Activity;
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

    private static final int	REQUEST_CODE_DELETE_THEME        = 0;
    private static final int	REQUEST_CODE_SET_DEFAULT_THEME   = 1;

    private static final String FILTER = "mypeople";

    /**
     * True from onPreExecute until onPostExecute of the load task, so refreshList does not start a
     * second load while one is running.
     */
    private boolean		mIsProgressed	        = false;

    private AirCustomThemeManager mThemeManager = AirCustomThemeManager.getInstance();
    private ArrayList<CustomTheme> mItemArray   = null;
    private ListView	mListView		= null;
    private View		mFooterView     = null;
    private CustomThemeListAdapter mListAdapter = null;

    /**
     * Package name of the current theme, kept between the confirmation popup and its result in
     * onActivityResult; cleared once used.
     */
    private String      mTempPackageName        = null;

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
    	
    	// Runs on every start, including the return from the system uninstaller, so the list
    	// reflects packages removed in the meantime.
    	refreshList();
    }
    
    private void refreshList()  {
        if (!mIsProgressed) {
            new AirTask(this, 18).execute();
        }
    }
    
    private void initView() {
        mListAdapter = new CustomThemeListAdapter(this, R.layout.custom_theme_list_row, new CustomThemeListAdapter.ActionListener() {
            @Override
            public void onApplyButtonClick(CustomTheme item) {
                applyCustomTheme(item.getPackageName(), item.getVersion());
            }

            @Override
            public void onDeleteButtonClick(CustomTheme item) {
                deleteCustomTheme(item);
            }
        });
        mItemArray = new ArrayList<CustomTheme>();

        // Seeds the list with the default theme so it is not empty before the first background
        // load replaces mItemArray.
        mItemArray.add(CustomTheme.getDefaultTheme());
        mListAdapter.setList(mItemArray);

        mListView = (ListView) findViewById(android.R.id.list);
        mListView.setAdapter(mListAdapter);
    }

    private void applyCustomTheme(String themeName, String versionName) {
        mThemeManager.sendCustomThemeApplyLog(themeName, versionName);
        AirPreferenceManager.getInstance().setCustomTheme(themeName);
        restartApplication();
    }

    private void deleteCustomTheme(CustomTheme item) {
        String curThemeName = AirPreferenceManager.getInstance().getCustomTheme();
        // Only the theme currently stored in preferences needs confirmation before it is
        // uninstalled.
        if(curThemeName.equals(item.getPackageName())) {
            mTempPackageName = item.getPackageName();
            Intent intent = new Intent(CustomThemeListActivity.this, MessagePopup.class);
            // set title
            intent.putExtra("message_popup_title", getString(R.string.custom_theme_delete_popup_title));
            // set message
            intent.putExtra("message_popup_message", getString(R.string.custom_theme_delete_popup_desc));
            // set button type
            intent.putExtra("message_popup_buttontype", 12);
            // start activity
            startActivityForResult(intent, REQUEST_CODE_DELETE_THEME);
        } else {
            // Other themes go straight to the uninstaller, and no result is requested.
            deleteTheme(item.getPackageName(), false);
        }
    }

    private void deleteTheme(String packageName, boolean isSetDefaultTheme) {
        // ACTION_DELETE with a package: URI asks the system to uninstall that package.
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.fromParts("package", packageName, null));
        if(isSetDefaultTheme) {
            // A result is requested only when deleting the current theme, so onActivityResult can
            // switch themes afterwards.
            startActivityForResult(intent, REQUEST_CODE_SET_DEFAULT_THEME);
        } else {
            startActivity(intent);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent returnIntent) {
        if(resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_CODE_DELETE_THEME:
                    deleteTheme(mTempPackageName, true);
                    mTempPackageName = null;
                    break;

                default:
                    break;
            }
        }
        // This is checked outside the RESULT_OK test. After the uninstaller closes, the theme is
        // applied with an empty name and version whatever result code came back, and applying also
        // restarts the application.
        if(requestCode == REQUEST_CODE_SET_DEFAULT_THEME) {
            applyCustomTheme("", "");
        }
    }
    @Override
    public void onPreExecute(int taskType) {
        if(isFinishing()){
            return;
        }
        // The busy indicator starts for any task type, but endBusy is called only in the case for
        // task 18 in onPostExecute.
        beginBusy(R.string.message_popup_loading);
        switch (taskType) {
        case 18:
            mIsProgressed = true;
            break;
        default:
            break;
        }
    }
    
    @Override
    public void doInBackground(int taskType) {
        if(isFinishing()){
            return;
        }
        switch (taskType) {
        case 18:
            // Runs off the UI thread and replaces mItemArray; the adapter keeps the old list until
            // onPostExecute calls setList.
            mItemArray =  mThemeManager.getInstalledPackageThemeList();
            break;
        default:
            break;
        }
    }
    
    @Override
    public void onPostExecute(int taskType) {
        if(isFinishing()){
            return;
        }

        switch (taskType) {
        case 18:
            mIsProgressed = false;
            endBusy();
            
            // A footer left from an earlier load is removed first, so repeated loads do not stack
            // footers.
            if(mFooterView != null) {
                mListView.removeFooterView(mFooterView);
                mFooterView = null;
            }
            
            // With one or no entries the empty-state footer is added; with two or more it stays
            // removed.
            if(mItemArray.size() <=1) {
                mFooterView = getLayoutInflater().inflate(R.layout.no_theme_footer, null);            
                if (mListView.getFooterViewsCount() == 0) {
                    mListView.addFooterView(mFooterView);
                }
                // set the adapter again so the added footer is shown
                mListView.setAdapter(mListAdapter);
            }

            mListAdapter.setList(mItemArray);
            mListAdapter.notifyDataSetChanged();
            ((View) mListView.getParent()).invalidate();
            break;
        default:
            break;
        }
    }
}
