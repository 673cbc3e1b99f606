/*
 * Lets the user add, edit and delete their own charcon entries, kept through AirCharconDao and
 * shown in a ListView. In normal mode, tapping a row opens EditCharconDialog for that entry, and
 * the left button opens it for a new one. The activity result then updates or appends the row,
 * depending on whether mEditCharcon was set. In edit mode the list switches to multiple choice,
 * and mItemCheckedCount tracks the ticked rows so the all-select box and delete label stay
 * correct. Any add, edit or delete sets mIsChangedList, which makes the activity finish with
 * RESULT_OK.
 */
package net.daum.android.air.activity.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.talk.dialogs.EditCharconDialog;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.domain.AirCharcon;
import net.daum.android.air.repository.dao.AirCharconDao;

public class ManageCharconActivity extends BaseActivity implements AdapterView.OnItemClickListener, View.OnClickListener {
	
	private ListView mListView;

	private TextView mLeftButton;
	private TextView mRightButton;
	private CheckBox mAllSelectCheckBox;
	private CharconAdapter mAdapter;
	/**
	 * Changed only inside setEditMode, so the adapter refresh that shows or hides the row check
	 * boxes runs exactly when the mode flips.
	 */
	private boolean mIsEditMode = false;
	/**
	 * Counts the rows ticked in the ListView. It is reset to 0 when leaving edit mode, and it is
	 * compared with the adapter count to decide the all-select box state.
	 */
	private int mItemCheckedCount = 0;
	/**
	 * Set after a successful add, edit or delete; read only when backing out of normal mode.
	 */
	private boolean mIsChangedList = false;
	/**
	 * Row opened for editing. When it is null, a dialog result is treated as a new entry to
	 * append.
	 */
	private AirCharcon mEditCharcon;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manage_charcon_activity);

		setHeaderTitle(R.string.title_charcon_manage);

		initView();
		
		ArrayList<AirCharcon> lists = AirCharconDao.getInstance().selectCustom();
		// A null result is treated as a database failure. An empty list is used instead, so the
		// adapter and empty view still work.
		if(lists == null) {
			lists = new ArrayList<AirCharcon>();
			AirToastManager.showToastMessageCustom(R.string.db_error, Toast.LENGTH_SHORT);
		}

		mAdapter = new CharconAdapter(this, lists);
		mListView.setAdapter(mAdapter);
		// mIsEditMode is already false here, so no refresh fires. This only applies the
		// normal-mode labels and hides the right button when there are no rows.
		setEditMode(false);

	}

	private void initView() {
		mListView = (ListView)findViewById(R.id.list_view); 
		mListView.setEmptyView(findViewById(R.id.empty_view));
		mListView.setOnItemClickListener(this);

		mLeftButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
		mRightButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);
		mLeftButton.setOnClickListener(this);
		mRightButton.setOnClickListener(this);

		mAllSelectCheckBox = (CheckBox)findViewById(R.id.all_button);
		mAllSelectCheckBox.setOnClickListener(this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		
		// On RESULT_OK the returned AirCharcon either supplies new content for the edited row or
		// is appended as a new row.
		case 4118:
			if(resultCode == RESULT_OK) {
				AirCharcon charcon = data.getParcelableExtra("CHARCON_OBJECT");
				if(mEditCharcon != null){
					mEditCharcon.setContent(charcon.getContent());
					mAdapter.notifyDataSetChanged();
				} else {
					mAdapter.add(charcon);
					// Scrolls to the appended last row and shows the edit button, since the list
					// is no longer empty.
					mListView.setSelection(mAdapter.getCount()-1);
					mRightButton.setVisibility(View.VISIBLE);
				}
				mIsChangedList = true;
			}
			// Cleared for every result code, so a later add is not mistaken for an edit of a stale
			// row.
			mEditCharcon = null;
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// In edit mode, back only returns to normal mode and the activity stays open.
		if(mIsEditMode) {
			setEditMode(false);
		} else {
			if(mIsChangedList) {
				setResult(RESULT_OK);
			}
			super.onBackPressed();			
		}
	}

	@Override
	public void onClick(View v) {
		if (v == mAllSelectCheckBox) {
			int size = mAdapter.getCount();
			// Ticks all rows unless all are already ticked. For example, with 3 rows and 1 ticked,
			// all 3 become ticked; with 3 of 3 ticked, all are cleared.
			if (mItemCheckedCount < size) {
				for (int i = 0; i < size; i++) {
					mListView.setItemChecked(i, true);
				}
				mItemCheckedCount = size;
			} else {
				mListView.clearChoices();
				// The refresh makes each visible row redraw its check box from the now-cleared
				// ListView state.
				mAdapter.notifyDataSetChanged();	
				mItemCheckedCount = 0;
			}
			updateSelectedCount();
		} else if (v == mLeftButton) {
			if(!mIsEditMode){
				addCharcon();
			}else{
				deleteSelectedItems();
			}
		} else if (v == mRightButton) {
			setEditMode(!mIsEditMode);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if(mIsEditMode) {
			CharconViewHolder holder = (CharconViewHolder)view.getTag();
			// In multiple-choice mode the ListView has already toggled this position before
			// calling the listener, so isItemChecked gives the new state.
			if(mListView.isItemChecked(position)) {
				holder.mCheckBox.setChecked(true);
				mItemCheckedCount ++;
			} else {
				holder.mCheckBox.setChecked(false);
				mItemCheckedCount --;
			}
			updateSelectedCount();
		} else {
			mEditCharcon = (AirCharcon)mListView.getItemAtPosition(position);
			EditCharconDialog.invokeActivity(this, mEditCharcon);
		}

	}

	private void updateSelectedCount() {
		// The all-select box is ticked only when every row is ticked. With zero rows and zero
		// ticks it also shows as ticked.
		mAllSelectCheckBox.setChecked(mItemCheckedCount == mAdapter.getCount());

		if(mItemCheckedCount > 0) {
			mLeftButton.setText(getResources().getString(R.string.button_delete_with_count, mItemCheckedCount));
		} else {
			mLeftButton.setText(R.string.button_delete);
		}
	}

	private void addCharcon() {
		// Passes the current row count to the dialog; mEditCharcon stays null so the result is
		// appended.
		EditCharconDialog.invokeActivity(this, mAdapter.getCount());
	}
	
	private void deleteSelectedItems() {
		if(mItemCheckedCount > 0 ) {
			{
				StringBuffer sb = new StringBuffer();
				// Builds one selection over all ticked rows. For example, ticked rows with ids 3
				// and 7 give "_id=7 OR _id=3", visited from the last row down.
				for(int i = mAdapter.getCount()-1; i >= 0; i--){
					if(mListView.isItemChecked(i)) {
						AirCharcon charcon = mAdapter.getItem(i);
						if(sb.length()>0)
							sb.append(" OR ");
						sb.append("_id=" + charcon.getId());
					}			
				}

				if(AirCharconDao.getInstance().deleteSelection(sb.toString()) == true) {
					// Removal runs from the highest position down, so positions below i still
					// refer to the same items and their checked states.
					for(int i = mAdapter.getCount()-1; i >= 0; i--){
						if(mListView.isItemChecked(i)) {
							AirCharcon charcon = mAdapter.getItem(i);
							mAdapter.remove(charcon);
						}			
					}
					mIsChangedList = true;
					setEditMode(false);
					AirToastManager.showToastMessageCustom(R.string.delete_complete, Toast.LENGTH_SHORT);
				} else {
					AirToastManager.showToastMessageCustom(R.string.db_error, Toast.LENGTH_SHORT);
				}
			}
		} else {
			AirToastManager.showToastMessageCustom(R.string.error_toast_there_is_no_selected_item, Toast.LENGTH_SHORT);
		}
	}

	private void setEditMode(boolean isEditMode) {
		if(isEditMode) {
			mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

			mLeftButton.setText(R.string.button_delete);
			// The label is set before mLeftButton is looked up again with red styling.
			mLeftButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_red_button_font_color, R.drawable.theme_common_red_button_bg);
			mRightButton.setText(R.string.button_cancel);

			setHeaderTitle(getResources().getString(R.string.title_charcon_manage), 4);
			setHeaderButtonText(4, R.string.media_all_file);
		} else {
			mListView.setChoiceMode(ListView.CHOICE_MODE_NONE);

			mLeftButton.setText(R.string.title_charcon_add);
			mLeftButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
			mRightButton.setText(R.string.edit);

			setHeaderTitle(getResources().getString(R.string.title_charcon_manage), 0);
			mListView.clearChoices();
			mItemCheckedCount = 0;
			mAllSelectCheckBox.setChecked(false);
			
			// The edit button is hidden when there is nothing to edit.
			mRightButton.setVisibility(mAdapter.getCount() > 0 ? View.VISIBLE : View.GONE);
		}

		if(mIsEditMode != isEditMode) {
			mIsEditMode = isEditMode;
			mAdapter.notifyDataSetChanged();			
		}
	}

	private class CharconAdapter extends ArrayAdapter<AirCharcon> {
		private LayoutInflater mInflater;

		public CharconAdapter(Context context, ArrayList<AirCharcon> items) {
			// The resource id -1 is never used, because getView inflates its own row layout.
			super(context, -1, items);
			mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				v = mInflater.inflate(R.layout.manage_charcon_row, null);

				CharconViewHolder holder = new CharconViewHolder();
				holder.mTextView = (TextView)v.findViewById(R.id.text);
				holder.mCheckBox = (CheckBox)v.findViewById(R.id.checkBox);
				v.setTag(holder);
			}

			final AirCharcon item = getItem(position);
			if (item != null) {

				CharconViewHolder holder = (CharconViewHolder)v.getTag();

				holder.mTextView.setText(item.getContent());

				// In edit mode each check box mirrors the ListView's checked state for its
				// position; in normal mode it is hidden.
				if(mIsEditMode) {
					holder.mCheckBox.setVisibility(View.VISIBLE);
					holder.mCheckBox.setChecked(mListView.isItemChecked(position));
				} else {
					holder.mCheckBox.setVisibility(View.GONE);
				}
			}

			return v;
		}
	}

	private class CharconViewHolder {
		public TextView mTextView;
		public CheckBox mCheckBox;
	}

}
