/*
 * Shows a list screen of custom server entries and edits them through helper activities. Every tap
 * on a row closes the screen. onCreateCustomContextMenu opens the CustomContextMenu activity for a
 * result, and onActivityResult sends the chosen item to deleteCustomItem. Results under
 * ADD_CUSTOM_ITEM are stored in AirVoipDevelopmentSetting. After an add or a delete, bindItemData
 * rebuilds the adapter. mPreferenceType, read once from the launching intent, picks which of the
 * two server lists add and delete touch. ReLaunchTask is a standalone task that restarts the app
 * process from any BaseActivity.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.activity.main.MainActivity;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.voip20.AirVoipDevelopmentSetting;

public class CustomListAddPreference extends BaseActivity  {

	private static final String TAG = CustomListAddPreference.class.getSimpleName();
	private static final boolean TR_LOG = false;
	private static final String FILTER = "mypeople";

	private Context mContext;
	private ArrayList<SettingsItem> mItemArray;
	private SettingsAdapter mSettingsAdapter;
	
	/**
	 * CUSTOM_CONTEXT_MENU and ADD_CUSTOM_ITEM are request codes matched in onActivityResult.
	 * DELETE_CUSTOM_ITEM is a menu item id that goes out to the context menu and is matched when
	 * it comes back in onCustomContextItemSelected.
	 */
	private static final int CUSTOM_CONTEXT_MENU = 8192;
	private static final int ADD_CUSTOM_ITEM = 8193;
	private static final int DELETE_CUSTOM_ITEM = 4096;
	
	private ListView listView;
	/**
	 * Only 10 and 20 change anything in add and delete; any other value leaves the stored lists
	 * untouched.
	 */
	private int mPreferenceType = 0;
	private AirPreferenceManager mPreferenceManager;
	
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		mPreferenceManager = AirPreferenceManager.getInstance();

		super.onCreate(savedInstanceState);

		setContentView(R.layout.setting_list);
		
		mContext = this;
		
		// The launching intent must carry extras. getInt returns 0 when the key is missing, and 0
		// matches neither list type.
		Bundle b = getIntent().getExtras();
		mPreferenceType = b.getInt("list_preference_type");
		
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Redraws the rows so changes made while another activity was in front become visible.
		if(mSettingsAdapter!=null) {
			mSettingsAdapter.notifyDataSetChanged();
		}
	}

	public void initView() {
		listView = (ListView) findViewById(R.id.settingsList);

		// base data
		bindItemData();

		// wireup
		wireupControl();
	}

	/**
	 * Each call replaces both the backing list and the adapter with new, empty ones, so it needs
	 * listView to be assigned first.
	 */
	private void bindItemData() {
		mItemArray = new ArrayList<SettingsItem>();
			
		mSettingsAdapter = new SettingsAdapter(this, R.layout.setting_list_row, mItemArray);
		listView.setAdapter(mSettingsAdapter);
	}

	private void wireupControl() {
		// Returning false leaves the long press unconsumed, so the list's default long-press
		// handling still runs.
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				return false;
			}

		});
		// Any row tap closes the screen without setting a result.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				CustomListAddPreference.this.finish();
			}	
		});
	}

	/**
	 * Maps a list position to an index in the custom list. For example, position 1001 gives 1001 -
	 * 1000 - 1 = 0, the first custom entry.
	 */
	private void deleteCustomItem (int position) {
		// 10: server list, 20: WAS server list; custom positions start above 1000
		if(mPreferenceType == 10)
			AirVoipDevelopmentSetting.getInstance().deleteServerCustomList(position-1000-1);
		else if(mPreferenceType == 20)
			AirVoipDevelopmentSetting.getInstance().deleteWasServerCustomList(position-1000-1);
		
		// Rebuilds the adapter so the list is recreated after the delete.
		bindItemData();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled result or one with no data is ignored, so nothing is added or deleted.
		if (resultCode == RESULT_OK) {
			if (data != null) {
				switch (requestCode) {
					case CUSTOM_CONTEXT_MENU :
						// Both values default to 0 when the extra is missing. A menu id of 0
						// matches no case in onCustomContextItemSelected.
						int menuId = data.getIntExtra("context_menu_selected_id", 0);
						int position = data.getIntExtra("context_menu_position", 0);

						onCustomContextItemSelected(menuId, position);
						break;
					case ADD_CUSTOM_ITEM : 
						// Type 10 takes three values, domain, ip and port, each through its own
						// add call. Type 20 takes a type and a domain.
						if(mPreferenceType == 10) {
							String domain = data.getStringExtra("domain");
							String ip = data.getStringExtra("ip");
							String port = data.getStringExtra("port");

							AirVoipDevelopmentSetting.getInstance().addServerCustomDomain(domain);
							AirVoipDevelopmentSetting.getInstance().addServerCustomIp(ip);
							AirVoipDevelopmentSetting.getInstance().addServerCustomPort(port);
						}
						else if(mPreferenceType == 20) {
							String type = data.getStringExtra("type");
							String domain = data.getStringExtra("domain");
							
							AirVoipDevelopmentSetting.getInstance().addWasServerCustomType(type);
							AirVoipDevelopmentSetting.getInstance().addWasServerCustomDomain(domain);
						}
						
						bindItemData();
						break;
					default :
						break;
				}
			}
		}
	}
	
	/**
	 * Builds parallel id and title arrays with a single delete entry and launches the menu for a
	 * result. The position travels in the intent and comes back in the result, which lets
	 * onActivityResult know which row to delete.
	 */
	public void onCreateCustomContextMenu(int position) {
		ArrayList<Integer> itemsId = new ArrayList<Integer>();
		ArrayList<String> itemsTitle = new ArrayList<String>();

		itemsId.add(DELETE_CUSTOM_ITEM);
		itemsTitle.add(AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_DELETE);
		
		// The lists are copied into a primitive int array and a String array because those are the
		// types put into the intent extras.
		int[] itemsIdInt = new int[itemsId.size()];
		String[] itemsTitleString = new String[itemsTitle.size()];

		for (int i=0; i<itemsId.size(); i++) {
			itemsIdInt[i] = itemsId.get(i);
			itemsTitleString[i] = itemsTitle.get(i);
		}

		Intent intent = new Intent();
		intent.setClass(this, CustomContextMenu.class);
		intent.putExtra("context_menu_position", position);
		intent.putExtra("context_menu_title", AirVoipDevelopmentSetting.getInstance().DEV_STRING_CUSTOM_SERVER_DELETE_GUID);
		intent.putExtra("context_menu_item_id", itemsIdInt);
		intent.putExtra("context_menu_item_title", itemsTitleString);

		startActivityForResult(intent, CUSTOM_CONTEXT_MENU);
	}

	/**
	 * Only DELETE_CUSTOM_ITEM is acted on; any other id is ignored.
	 */
	public void onCustomContextItemSelected(int menuId, int position) {
		switch (menuId) {
			case DELETE_CUSTOM_ITEM :
				deleteCustomItem(position);
				break;
		}	
	}
	
	/**
	 * mItems is the same list passed to the superclass, so getView reads the same entries the
	 * adapter counts.
	 */
	public class SettingsAdapter extends ArrayAdapter<SettingsItem> {
		private ArrayList<SettingsItem> mItems;
		private LayoutInflater mInflater;

		public SettingsAdapter(Context context, int textViewResourceId, ArrayList<SettingsItem> items) {
			super(context, textViewResourceId, items);
			this.mItems = items;
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Reuses a recycled row when one is given and inflates a new one only when none is.
			if (v == null) {
				v = mInflater.inflate(R.layout.setting_list_row, null);
			}

			final SettingsItem settingsItem = mItems.get(position);

			// A null entry leaves the row as inflated or recycled, with nothing changed.
			if (settingsItem != null) {
				TextView headerTitle = (TextView) v.findViewById(R.id.headerTitle);
				// The header is set to GONE when it is absent, so a recycled row does not keep an
				// earlier row's header text.
				if (settingsItem.getHeaderTitle() != null) {
					headerTitle.setVisibility(View.VISIBLE);
					headerTitle.setText(settingsItem.getHeaderTitle());
				} else {
					headerTitle.setVisibility(View.GONE);
				}

				TextView title = (TextView) v.findViewById(R.id.title);
				title.setText(settingsItem.getTitle());

				TextView summary = (TextView) v.findViewById(R.id.summary);
				if (settingsItem.getSummary() != null) {
					summary.setVisibility(View.VISIBLE);
					summary.setText(settingsItem.getSummary());
				} else {
					summary.setVisibility(View.GONE);
				}

					// This list never shows the arrow or the checkbox, whatever the item holds.
					ImageView arrButton = (ImageView) v.findViewById(R.id.arrButton);
					CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
					arrButton.setVisibility(View.GONE);
					checkBox.setVisibility(View.GONE);
				}

				return v;
			}
		}

		/**
		 * A plain holder. mType is stored only so it can be returned by getType.
		 */
		protected class SettingsItem {
			private String mTitle;
			private String mHeaderTitle;
			private String mSummary;
			private int mType;
			public SettingsItem(String headerTitle, String title, String summary, int type) {
				mHeaderTitle = headerTitle;
				mTitle = title;
				mSummary = summary;
				mType = type;
			}

			public String getHeaderTitle() {
				return mHeaderTitle;
			}
			public String getTitle() {
				return mTitle;
			}
			public String getSummary() {
				return mSummary;
			}
			public int getType() {
				return mType;
			}
		}
		
    /**
     * Shows a busy dialog and tears down the application on a background thread. Then, on the UI
     * thread, it starts MainActivity, finishes the calling activity and kills the process.
     */
    public static class ReLaunchTask extends AsyncTask<Void, Void, Void> {
        private BaseActivity mActivity;

        public ReLaunchTask(BaseActivity activity) {
            mActivity = activity;
        }

        @Override
        protected void onPreExecute() {
            mActivity.beginBusy(R.string.setting_saving);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            AirApplication.getInstance().unInitialize();
            // Waits half a second after unInitialize before onPostExecute begins the relaunch.
            SystemClock.sleep(500);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mActivity.endBusy();
            Intent intent = new Intent(mActivity.getApplicationContext(), MainActivity.class);
            // CLEAR_TOP removes activities that sit above an existing MainActivity in the task.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            mActivity.startActivity(intent);

            mActivity.finish();

            // The process is killed right after startActivity, so MainActivity comes up in a new
            // process with no in-memory state carried over.
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }
	}
