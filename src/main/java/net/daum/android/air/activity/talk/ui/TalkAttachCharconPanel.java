/*
 * Shows the user's charcons as a grid of text buttons, loaded from AirCharconDao on a background
 * task, with two command cells appended at the end: add (type 2) and manage (type 3).
 * onFinishInflate builds the adapter and then starts the load. The load's result replaces the
 * adapter's list on the UI thread. Tapping a command cell opens an editing or management screen
 * for a result. Tapping any other cell hands that charcon to the owner activity, chosen by
 * getInvokeType().
 */
package net.daum.android.air.activity.talk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.ManageCharconActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkBroadcastActivity;
import net.daum.android.air.activity.talk.dialogs.EditCharconDialog;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.actionstat.ActionStatManager;
import net.daum.android.air.domain.AirCharcon;
import net.daum.android.air.repository.dao.AirCharconDao;

public class TalkAttachCharconPanel extends TalkAttachPanel {

	/**
	 * Holds the grid's data and handles every cell's clicks; the background load reads it, so it
	 * must exist before refreshList runs.
	 */
	private CharconListAdapter mCharconListAdapter;

	public TalkAttachCharconPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}

	private void initialize() {
		initView();
		// initView must come first: doInBackground calls mCharconListAdapter.getCount() when the
		// database returns null.
		refreshList();
	}

	private void initView() {

		mItemListView = (GridView) findViewById(R.id.item_list_view);

		mCharconListAdapter = new CharconListAdapter();
		mItemListView.setAdapter(mCharconListAdapter);
	}

	@Override
	public void refreshList() {
		// The query runs off the UI thread and onPostExecute installs the list; returning null
		// from doInBackground means the current list is kept.
		new AsyncTask<Void, ArrayList<AirCharcon>, ArrayList<AirCharcon>>() {
			@Override
			protected ArrayList<AirCharcon> doInBackground(Void... params) {
				ArrayList<AirCharcon> list = null;
				Activity activity = getOwnerActivity();
				list = AirCharconDao.getInstance().selectAll();

				// When the owner activity is finishing, the result is dropped and the adapter is
				// left untouched.
				if (activity != null && activity.isFinishing() == true) {
					return null;
				}

				// On a database failure a toast is shown. If the panel is hidden or already shows
				// cells, the old list is kept. Otherwise an empty list is used, so a failed first
				// load still shows two cells: add and manage.
				if (list == null) {
					AirToastManager.showToastMessageCustom(R.string.db_error_for_update, 0);
					if (getVisibility() == GONE || mCharconListAdapter.getCount() > 0) {
						return null;
					} else {
						list = new ArrayList<AirCharcon>();
					}
				}

				//맨마지막에 귀여운 +, 아이템관리 아이템을 추가한다
				AirCharcon charcon = new AirCharcon(2);
				charcon.setContent(getResources().getString(R.string.command_add));
				list.add(charcon);

				charcon = new AirCharcon(3);
				charcon.setContent(getResources().getString(R.string.command_manage));
				list.add(charcon);

				return list;
			}

			@Override
			protected void onPostExecute(ArrayList<AirCharcon> result) {
				// The progress bar is hidden even when the result is null, so a dropped or failed
				// load does not leave it spinning.
				View emptyView = findViewById(R.id.progress_bar);
				if (emptyView != null) {
					emptyView.setVisibility(View.GONE);
				}
				if (mCharconListAdapter != null && result != null) {
					mCharconListAdapter.setList(result);
					mCharconListAdapter.notifyDataSetChanged();
				}
			}
		}.execute();
	}

	@Override
	protected void onVisible() {
		// Each time the panel becomes visible, the grid scrolls back to its first cell.
		mItemListView.setSelection(0);
	}

	private class CharconListAdapter extends BaseAdapter implements OnClickListener {

		private ArrayList<AirCharcon> mList;

		public void setList(ArrayList<AirCharcon> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return (mList == null) ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			// Out-of-range positions or a missing list give null instead of an exception.
			return (mList != null && position >= 0 && mList.size() > position) ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				// The click listener is attached only when a cell is created. Recycled cells keep
				// it, and onClick reads the current item from the tag.
				convertView = newView();
			}
			bindView(convertView, position);
			return convertView;
		}

		private View newView() {
			View view = inflate(R.layout.attach_charcon_item, null);
			view.setOnClickListener(this);
			return view;
		}

		private void bindView(View view, int position) {
			AirCharcon charcon = mList.get(position);
			// Re-tagging on every bind keeps a recycled cell's clicks pointing at the charcon it
			// now shows.
			view.setTag(charcon);

			TextView textView = (TextView) view.findViewById(R.id.text);
			textView.setText(charcon.getContent());

			// 색상적용
			Resources res = getResources();
			ColorStateList colorWhite = res.getColorStateList(R.drawable.selector_attach_menu_text);
			int colorBlack = res.getColor(R.color.white);
			// types 2 and 3 are the add / manage command items
			if (charcon.getType() == 2 || charcon.getType() == 3) {
				// Command cells get the R.color.white text colour and the "more" button
				// background. Charcon cells get the selector text colours and the attach button
				// background.
				textView.setTextColor(colorBlack);
				textView.setBackgroundDrawable(res.getDrawable(R.drawable.selector_btn_more));
			} else {
				textView.setTextColor(colorWhite);
				textView.setBackgroundDrawable(res.getDrawable(R.drawable.selector_btn_attach));
			}
		}

		@Override
		public void onClick(View v) {
			AirCharcon charcon = (AirCharcon) v.getTag();
			// For add, a new item can be created only while there are fewer than 50 custom items.
			// For example, 49 opens EditCharconDialog, while 50 shows a toast that states the
			// limit.
			switch (charcon.getType()) {
			case 2:
				ActionStatManager.getInstance().increaseActionCnt(12006);
				if (AirCharconDao.getInstance().getCustomItemCount() < 50) {
					getOwnerActivity().startActivityForResult(new Intent(getOwnerActivity(), EditCharconDialog.class), 4118);
				} else {
					AirToastManager.showToastMessageCustom(getResources().getString(R.string.add_over_maximum_count, 50), 0);
				}
				break;
			case 3:
				ActionStatManager.getInstance().increaseActionCnt(12007);
				getOwnerActivity().startActivityForResult(new Intent(getOwnerActivity(), ManageCharconActivity.class), 4119);
				break;
			default:
				// A broadcast owner inserts the charcon itself. Any other invoke type casts the
				// owner to TalkActivity and passes the charcon to its action processor.
				switch (getInvokeType()) {
				case FROM_TALK_BROADCAST_ACTIVITY:
					((TalkBroadcastActivity) getOwnerActivity()).insertCharcon(charcon);
					break;
				default:
					((TalkActivity) getOwnerActivity()).getActionProcessor().performCharconClickAction(charcon);
					break;
				}
				break;
			}
		}

	}
}
