/*
 * Builds an invite screen that suggests people to text. A background task counts incoming and
 * outgoing calls per named cell number in the call log, scores and sorts them, and pre-checks the
 * top five. Only when fewer than 100 people are found does a second task add named cell numbers
 * from the contacts that are not already listed, up to 100 rows in total. Both lists go to an
 * expandable adapter as two groups, and each child tap flips a checkbox and refreshes the header.
 * The OK button joins the checked numbers into one comma-separated string, stores it in
 * preferences and closes the screen.
 */
package net.daum.android.air.activity.register;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.PercentageCircularView;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.mf.common.task.AsyncTask;

public class InviteFriendActivity extends BaseActivity{

	/**
	 * Caps the total rows shown across both groups; reaching it with call-log entries alone also
	 * skips the contact lookup.
	 */
	private static final int MAX_SHOW_INVITE = 100;
	/**
	 * Number of contact rows pre-checked, used only when the call log yields no one.
	 */
	private static final int MAX_INVITEE_CONTACT = 1;
	// 자주 연락 하는 친구가 5명뿐.
	private static final int MAX_INVITEE = 5;
	private View mHeaderView;
	private InviteeAdapter mInviteeAdapter;
	private ExpandableListView mListView;
	
	private TextView mLeftButton;
	private TextView mRightButton;
	
	private List<Invitee> mInviteeList = null; // 호출횟수 기준( 자주 연락 하는 친구 )
	/**
	 * Prefixes that make a number count as a cell number when the locale is Indonesia; see
	 * isCellPhoneNumber.
	 */
	private static String[] mCellPhonePrifixForId = {"08", "+"}; // in ID, 08, +
	/**
	 * One suggested person. Equality is by phone number through ValidationUtils.isSamePn, which is
	 * what lets the contact loader's contains checks skip people already listed.
	 */
	class Invitee {
		String name;
		String phoneNo;
		int count = 0;
		boolean isChecked = false;
		private int minPercentage = 60;
		private int randomVar = 4;
		/**
		 * Drawn once per instance, in [0, randomVar), so an invitee's score stays the same across
		 * sorts and redraws but differs slightly from others with equal counts.
		 */
		private float randomVarNum = (float) Math.random()*randomVar; 
		
		private Invitee(String name, String phoneNo) {
			this.name = name;
			this.phoneNo = phoneNo;
		}
		
		/**
		 * Maps the call count onto a fraction in [0.56, 1.0). The count's share of highestCount
		 * fills 40 points, 56 points are fixed, and the per-instance random value adds up to 4.
		 * Example: with highestCount 10, a count of 10 gives 0.96 to 1.0 and a count of 5 gives
		 * 0.76 to 0.80. It reads highestCount live, so scores only hold once the call-log loop has
		 * finished.
		 */
		public float getScore() {
			return ((float)count/(highestCount)*(100-minPercentage)+(minPercentage-randomVar)+randomVarNum)/100;
		}
		
		public void increamentCount() {
			++count;
		}
		
		@Override
		public boolean equals(Object o) {
			boolean samePn = false;
			if ( o  instanceof Invitee ) {
				 Invitee other = (Invitee) o;
				 samePn = ValidationUtils.isSamePn(this.phoneNo, other.phoneNo);
			}
			return samePn;
		}
	}
	
	private List<Invitee> mInviteeListWithNoCall = null; // 연락처 기준(미확인 호출기록)
	
	/**
	 * Largest call count of any one number, used as the divisor in getScore. Every scored invitee
	 * has at least one call, so it is at least 1 whenever scores are read.
	 */
	private int highestCount = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AirPreferenceManager.getInstance().setFlagValue(16384, true);
		setContentView(R.layout.invite_friend_activity);
		
		mListView = (ExpandableListView) findViewById(R.id.list);
		// Added before the adapter is set. The adapter starts with no groups because both invitee
		// lists stay null until the tasks finish.
		initHeaderView(mListView);
		
		mInviteeAdapter = new InviteeAdapter();
		mListView.setAdapter(mInviteeAdapter);
		// Consuming group clicks keeps the groups from collapsing.
		mListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
					long id) {
				return true;
			}
		});
		mListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Invitee invitee = (Invitee) mInviteeAdapter.getChild(groupPosition, childPosition);
				// Flipping the flag on the shared Invitee changes both the row and the OK output,
				// because the adapter's groups are the same list objects.
				invitee.isChecked = !invitee.isChecked;
				mInviteeAdapter.notifyDataSetChanged();
				// Swaps the header and enables OK only while at least one row is checked.
				populateView();
				return false;
			}
		});
		
		mLeftButton = (TextView) findViewById(R.id.okButton);
		mRightButton = (TextView) findViewById(R.id.cancelButton);
		
		mLeftButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collects numbers with hyphens removed, call-log group first and then contacts,
				// and drops the trailing comma. With nothing checked the stored string is empty.
				StringBuffer sb = new StringBuffer();
				if(mInviteeList != null) {
					for ( Invitee inv : mInviteeList ) {
						if ( inv.isChecked ) {
							sb.append(inv.phoneNo.replace("-", "")).append(",");
						}
					}
				}
				if(mInviteeListWithNoCall != null) {
					for ( Invitee inv : mInviteeListWithNoCall ) {
						if ( inv.isChecked ) {
							sb.append(inv.phoneNo.replace("-", "")).append(",");
						}
					}
				}
				if ( sb.length() > 0 ) {
					sb.deleteCharAt(sb.length()-1);
				}
				String pns = sb.toString();
				// The numbers are only saved here; nothing in this screen sends them, and the
				// toast just reports completion.
				AirPreferenceManager.getInstance().setSmsSuggestionInvite(pns);
				AirToastManager.showToastMessageCustom(R.string.settings_invite_sms_sending_complete, 0);
				finish();
			}
		});
		
		mRightButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		// Starts the loading chain; the contact task is launched from this task's onPostExecute,
		// not here.
		new LoadCallLogTask().execute();
	}
	
	/**
	 * Shows the default header with the user's name, which populateView later swaps with a prompt
	 * when nothing is checked. The empty footer view adds one blank trailing row.
	 */
	private void initHeaderView(ListView listView) {
		mHeaderView = getLayoutInflater().inflate(R.layout.invitee_header, null);
		((ImageView)mHeaderView.findViewById(R.id.img)).setImageResource(R.drawable.friend_img_invite_apply);
		TextView mainTextView = (TextView) mHeaderView.findViewById(R.id.header_main_text);
		mainTextView.setText(getResources().getString(R.string.invite_here_is_your_friend,AirPreferenceManager.getInstance().getName()));
		TextView subTextView = (TextView) mHeaderView.findViewById(R.id.header_sub_text);
		subTextView.setText(R.string.invite_send_sms);
		subTextView.setVisibility(View.VISIBLE);
		listView.addHeaderView(mHeaderView);
		listView.addFooterView(new View(this));
	}
	
	/**
	 * Counts checked rows in both lists. Zero switches the header to the skip image and the
	 * "really" text, hides the sub text and disables OK; otherwise it restores the initial header.
	 * It runs only after child taps, not after loading.
	 */
	private void populateView() {
		int checkCount = 0;
		if(mInviteeList != null) {
			for ( Invitee inv : mInviteeList ) {
				if ( inv.isChecked ) {
					checkCount++;
				}
			}
		}
		if(mInviteeListWithNoCall != null) {
			for ( Invitee inv : mInviteeListWithNoCall ) {
				if ( inv.isChecked ) {
					checkCount++;
				}
			}
		}
		
		if ( checkCount <= 0 ) {
			((ImageView)mHeaderView.findViewById(R.id.img)).setImageResource(R.drawable.friend_img_invite_skip);
			((TextView) mHeaderView.findViewById(R.id.header_main_text)).setText(R.string.invite_really_think);
			((TextView) mHeaderView.findViewById(R.id.header_sub_text)).setVisibility(View.GONE);
			mLeftButton.setEnabled(false);
		} else {
			((ImageView)mHeaderView.findViewById(R.id.img)).setImageResource(R.drawable.friend_img_invite_apply);
			TextView mainTextView = ((TextView) mHeaderView.findViewById(R.id.header_main_text));
			mainTextView.setText(getResources().getString(R.string.invite_here_is_your_friend,AirPreferenceManager.getInstance().getName()));
			((TextView) mHeaderView.findViewById(R.id.header_sub_text)).setVisibility(View.VISIBLE);
			mLeftButton.setEnabled(true);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(android.view.Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Removes the item added earlier, so each prepare call leaves exactly one menu entry
		// instead of adding a copy.
		menu.removeGroup(0);
		return createOptionMenu(menu);
	}
	
   	@Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
   		super.onCreateOptionsMenu(menu);
   		return createOptionMenu(menu);
    }
   	
    private boolean createOptionMenu(android.view.Menu menu) {
   		// The item id reuses KEYCODE_MENU, which is the value onMenuItemSelected matches to close
   		// the screen.
   		menu.add(0, KeyEvent.KEYCODE_MENU, 0, R.string.jump_to_next);
    	return true;
    }
    
    /**
     * Closing through the menu saves nothing, like the cancel button.
     */
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
		int itemId = item.getItemId() ;
		switch ( itemId ) {
			case KeyEvent.KEYCODE_MENU :
				finish();
			break ;
		}    	
		
    	return super.onMenuItemSelected(featureId, item);
    }
    
    public void finish() {
    	super.finish();
    }
    
    /**
     * Exposes the non-empty lists as groups in fixed order: the call-log list first, then
     * contacts. A null or empty list gets no group, so group 0 can be either kind. mData holds
     * references to the activity's lists, so it has to be rebuilt through notifyDataSetChanged
     * whenever a list field is reassigned.
     */
    private class InviteeAdapter extends BaseExpandableListAdapter {

    	private final LayoutInflater mInflater;
        private List<List<Invitee>> mData = new ArrayList<List<Invitee>>();
		
    	public InviteeAdapter() {
			mInflater = (LayoutInflater) InviteFriendActivity.this.getSystemService(LAYOUT_INFLATER_SERVICE);
			if(mInviteeList != null && mInviteeList.size() > 0) {
				mData.add(mInviteeList);
			}
			if(mInviteeListWithNoCall != null && mInviteeListWithNoCall.size() > 0) {
				mData.add(mInviteeListWithNoCall);
			}
		}
    	
    	@Override
    	public void notifyDataSetChanged() {
    		// Rebuilt from scratch because the tasks assign new list objects to the fields rather
    		// than filling the old ones.
    		mData.clear();
    		if(mInviteeList != null && mInviteeList.size() > 0) {
				mData.add(mInviteeList);
			}
    		if(mInviteeListWithNoCall != null && mInviteeListWithNoCall.size() > 0) {
				mData.add(mInviteeListWithNoCall);
			}
    		super.notifyDataSetChanged();
			// Every group is expanded after each refresh, so rows are visible without the user
			// opening a group.
			for (int groupPos = 0; groupPos < getGroupCount(); groupPos++) {
				mListView.expandGroup(groupPos);
			}
    	}
    	
		@Override
		public int getGroupCount() {
			return mData.size();
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			return mData.get(groupPosition).size();
		}

		@Override
		public Object getGroup(int groupPosition) {
			return mData.get(groupPosition);
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return mData.get(groupPosition).get(childPosition);
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			View retVal = convertView;
			if (retVal == null) {
				retVal = mInflater.inflate(R.layout.invitee_group_indicator, null);
			}
			retVal.setFocusable(false);
			retVal.setClickable(false);
			TextView tv = (TextView) retVal;
			// An identity check picks the title: the group that is the very mInviteeList object
			// gets the suggested-friend label, and any other group gets the contact label.
			if(getGroup(groupPosition) == mInviteeList) {
				tv.setText(R.string.invite_suggested_friend);
			} else {
				tv.setText(R.string.send_vcard_attach);
			}
			return retVal;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			View retVal = convertView;
			if (retVal == null) {
				retVal = mInflater.inflate(R.layout.invitee_row, null);
				retVal.setTag(new ViewWrapper(retVal));
			}
			
			Invitee invitee = (Invitee) getChild(groupPosition, childPosition);
			ViewWrapper viewWrapper = (ViewWrapper) retVal.getTag();
			
			// Call-log rows show an intimacy percentage and a circle, while contact rows show the
			// raw number and hide the circle. Each branch sets every field because the row view
			// may be recycled from the other group.
			if(getGroup(groupPosition) == mInviteeList) {
				float percentage = invitee.getScore();
				// Formats the fraction as a whole percent, for example 0.8735 becomes "87%". The
				// sign is then stripped so the digits fit into invite_intimacy_level and the
				// circle label.
				String percentageStr = MessageFormat.format("{0,number,#%}", percentage);
				percentageStr = percentageStr.replace("%", "");
				viewWrapper.mNameTextView.setText(invitee.name);
				viewWrapper.mPnTextView.setText(getResources().getString(R.string.invite_intimacy_level, percentageStr));
				viewWrapper.mCheckBox.setChecked(invitee.isChecked);
				
				viewWrapper.mPercentageContainer.setVisibility(View.VISIBLE);
				viewWrapper.mPercentageView.setmPercentage(invitee.getScore());
				viewWrapper.mPercentTextView.setText(percentageStr);
			} else {
				viewWrapper.mNameTextView.setText(invitee.name);
				viewWrapper.mPnTextView.setText(invitee.phoneNo);
				viewWrapper.mCheckBox.setChecked(invitee.isChecked);
				viewWrapper.mPercentageContainer.setVisibility(View.GONE);
			}

			return retVal;
		}

		@Override
		public boolean isChildSelectable(int groupPosition,
				int childPosition) {
			return true;
		}
		
		/**
		 * Caches a row's child views in its tag, so recycled rows skip findViewById.
		 */
		private class ViewWrapper {
			View mPercentageContainer;
			TextView mNameTextView;
			TextView mPnTextView;
			CheckBox mCheckBox;
	        PercentageCircularView mPercentageView;
	        TextView mPercentTextView;
	        
	        ViewWrapper(View base) {
	        	mPercentageContainer = base.findViewById(R.id.circularView);
	        	mNameTextView = ((TextView) base.findViewById(R.id.nameField));
	        	mPnTextView = ((TextView) base.findViewById(R.id.pnField));
	        	mCheckBox = ((CheckBox) base.findViewById(R.id.checkBox));
	        	mPercentageView = (PercentageCircularView) base.findViewById(R.id.percentField);
	        	mPercentTextView = (TextView) base.findViewById(R.id.percentTextField);
	        }
	    }
		
	}
	
	/**
	 * Returns false for empty input. In the Indonesia locale any number starting with 08 or +
	 * counts; elsewhere ValidationUtils decides. Example: under Indonesia, +12345 passes and
	 * 0212345 does not.
	 */
	public static boolean isCellPhoneNumber(String pn) {
    	// 휴대폰인가?
        boolean result = false;
 		if ( ValidationUtils.isEmpty( pn ) ) {
 			result = false;
 		} else {
 			if ( AirLocaleManager.isIndonesia() ) {
 				for ( int i = 0; i < mCellPhonePrifixForId.length; i++ ) {
 					String prefix = mCellPhonePrifixForId[i];
 					if ( pn.startsWith( prefix ) ) {
 						return true;
 					}
 				}
 				result = false;
 			} else {
 				result = ValidationUtils.isCellPhoneNumber(pn);
 			}
 		}
 		return result;
    } 
	
	/**
	 * First loader: scans the call log off the main thread and hands the sorted list to the
	 * activity in onPostExecute.
	 */
	private class LoadCallLogTask extends AsyncTask<Void, Void, Boolean> {
		// 호출 기록은 이름이 null 인 경우도 있음. pn 만 있을 수도 있음.
		private HashMap<String, Invitee> mInviteeCache = new HashMap<String, Invitee>();

		/**
		 * Returns one Invitee per exact number string, so repeated calls accumulate on the same
		 * object and the first name seen is kept. The same person's number written two ways gets
		 * two entries here.
		 */
		public Invitee getInvitee(String name, String phoneNo) {
			Invitee invitee = mInviteeCache.get(phoneNo);
			if(invitee == null) {
				invitee = new Invitee(name, phoneNo);
				mInviteeCache.put(phoneNo, invitee);
			}
			return invitee;
		}
		
		List<Invitee> inviteeList = null;
		/**
		 * Orders by score descending, then by name ascending with empty names last. Each score
		 * carries its own random part, so invitees with equal call counts are mostly ordered at
		 * random rather than by name.
		 */
		public List<Invitee> sortedInviteeList() {
			List<Invitee> valueList = new ArrayList<Invitee>(mInviteeCache.size());
			valueList.addAll(mInviteeCache.values());
			Collections.sort(valueList, new Comparator<Invitee>() {
				@Override
				public int compare(Invitee lhs, Invitee rhs) {
					int result = -1;
					if(rhs != null){
						if(lhs.getScore() == rhs.getScore()) {
							if(ValidationUtils.isEmpty(rhs.name) && ValidationUtils.isEmpty(lhs.name)) {
								result = 0;
							} else if(ValidationUtils.isEmpty(rhs.name)) {
								result = 1;
							} else if(ValidationUtils.isEmpty(lhs.name)) {
								result = -1;
							} else {
								result = lhs.name.compareTo(rhs.name);
							}
						} else if(lhs.getScore() > rhs.getScore()) {
							result = -1;
						} else {
							result = 1;
						}
					}
					return result;
				}
			});
			return valueList;
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			// Reset before counting, since getScore divides by it.
			highestCount = 0;
			String phoneNo;
			String name;
			String type;
			String [] strProjection = new String []{
					CallLog.Calls.TYPE,
					CallLog.Calls.NUMBER,
					CallLog.Calls.CACHED_NAME
			};
			// Rows come newest first; only the type, number and cached name are read.
			Cursor contacts = getContentResolver().query(CallLog.Calls.CONTENT_URI, strProjection, null, null, "date DESC");
			try {
				// An empty result leaves the map empty, and the task then returns an empty list.
				if(contacts.moveToFirst() && contacts.getCount() > 0) {
					while( !contacts.isAfterLast() ) {
						type = contacts.getString(contacts.getColumnIndex(CallLog.Calls.TYPE));
						// Only outgoing and incoming calls count; missed and other types are
						// skipped. The type column is compared as text.
						if(type.equals(String.valueOf(CallLog.Calls.OUTGOING_TYPE)) || type.equals(String.valueOf(CallLog.Calls.INCOMING_TYPE))){
							phoneNo = contacts.getString(contacts.getColumnIndex(CallLog.Calls.NUMBER));
							name = contacts.getString(contacts.getColumnIndex(CallLog.Calls.CACHED_NAME));
							// Numbers without a cached name are dropped, so only people the call
							// log can name are suggested.
							if(isCellPhoneNumber(phoneNo) && !ValidationUtils.isEmpty(name)) {
								Invitee invitee = getInvitee(name, phoneNo);
								invitee.increamentCount();
								highestCount = Math.max(invitee.count, highestCount);
							}
						}
						contacts.moveToNext();
					}
				}
			} finally {
				contacts.close();
			}
			inviteeList = sortedInviteeList();
			
			int checkedCount = 0;
			// Pre-checks the first MAX_INVITEE entries, which are the five highest scores.
			for ( Invitee invitee : inviteeList ) {
				if(checkedCount < MAX_INVITEE) {
					invitee.isChecked = true;
					checkedCount++;
				} else {
					break;
				}
			}
			
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Leaves the views alone if the screen is already closing.
			if(!InviteFriendActivity.this.isFinishing()) {
				// Below the cap, the whole list is kept and contacts are loaded to fill the
				// remaining rows. At or above it, only the first 100 are kept and the contact
				// group is never loaded; 120 call-log entries, for example, show 100 rows.
				if(inviteeList.size() < MAX_SHOW_INVITE) {
					mInviteeList = inviteeList;
					new LoadContactTask().execute();
				} else {
					mInviteeList = new ArrayList<InviteFriendActivity.Invitee>();
					for ( int i = 0; i < MAX_SHOW_INVITE; i++ ) {
						mInviteeList.add(inviteeList.get(i));
					}
				}
				mInviteeAdapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Second loader. It starts only after mInviteeList has been set, which its contains check
	 * depends on.
	 */
	class LoadContactTask extends AsyncTask<Void, Void, Void> {
		// 연락처 기준
		private List<Invitee> mInviteeCache = new ArrayList<Invitee>();
		
		@Override
		protected Void doInBackground(Void... params) {
			String pn;
			String name;
			String[] projection = { ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME };
			Cursor phones = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
					projection, null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME
							+ " COLLATE LOCALIZED ASC");
			try {
				phones.moveToFirst();
				while (!phones.isAfterLast()) {
					pn = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
					name = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
					if(!ValidationUtils.isEmpty(name) && isCellPhoneNumber(pn)) {
						Invitee invitee = new Invitee(name, pn);
						// Skips numbers already in the call-log group and repeated contact
						// entries, both compared through isSamePn. Each contains call is a linear
						// scan.
						if(!mInviteeList.contains(invitee) && !mInviteeCache.contains(invitee)) {
							mInviteeCache.add(invitee);
						}
					}
					phones.moveToNext();
				}
			} finally {
				phones.close();
			}
			// Re-sorts with plain String.compareTo, so the final order follows character codes
			// rather than the query's localized collation.
			Collections.sort(mInviteeCache, new Comparator<Invitee>() {
				@Override
				public int compare(Invitee lhs, Invitee rhs) {
					if(rhs == null || ValidationUtils.isEmpty(rhs.name)) {
						return 1;
					} else if (lhs == null || ValidationUtils.isEmpty(lhs.name)) {
						return -1;
					} else {
						return lhs.name.compareTo(rhs.name);
					}
				}
			});
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if(!InviteFriendActivity.this.isFinishing()) {
				mInviteeListWithNoCall = new ArrayList<InviteFriendActivity.Invitee>();
				int mInviteeSize = mInviteeList != null ? mInviteeList.size() : 0;
				// Fills only the rows left under the cap: with 30 call-log rows, at most 70
				// contacts are shown.
				for ( int i = 0; i < MAX_SHOW_INVITE - mInviteeSize; i++ ) {
					if(i < mInviteeCache.size()) {
						mInviteeListWithNoCall.add(mInviteeCache.get(i));
					} else {
						break;
					}
				}
				
				// When the call log gave no one, the first MAX_INVITEE_CONTACT contacts are
				// pre-checked so OK has something to save.
				if(mInviteeSize == 0 && mInviteeListWithNoCall.size() > 0) {
					// 전화번호부에서 체크 해준다.
					int checkedCount = 0;
					for ( Invitee invitee : mInviteeListWithNoCall ) {
						if(checkedCount < MAX_INVITEE_CONTACT) {
							invitee.isChecked = true;
							checkedCount++;
						} else {
							break;
						}
					}
				}
				mInviteeAdapter.notifyDataSetChanged();
			}
		}
	}
	
}
