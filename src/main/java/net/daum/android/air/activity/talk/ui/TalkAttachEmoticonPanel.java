/*
 * Fills a grid with every emoticon from AirEmoticonManager, reading the list on the calling
 * thread. Each cell tints its image while touched. A tap hands the emoticon to the owner activity,
 * chosen by getInvokeType(). Cells whose emoticon has no drawable are left blank and do nothing
 * when tapped.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkBroadcastActivity;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.domain.AirEmoticon;

public class TalkAttachEmoticonPanel extends TalkAttachPanel {

	private EmoticonListAdapter mEmoticonListAdapter;
	/**
	 * Cached in initialize before initView and refreshList run, because refreshList reads it.
	 */
	private AirEmoticonManager mEmoticonManager;

	public TalkAttachEmoticonPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		initialize();
	}

	private void initialize() {
		mEmoticonManager = AirEmoticonManager.getInstance();
		initView();
		refreshList();
	}

	private void initView() {

		mItemListView = (GridView) findViewById(R.id.item_list_view);
		mEmoticonListAdapter = new EmoticonListAdapter();
		mItemListView.setAdapter(mEmoticonListAdapter);
	}

	@Override
	public void refreshList() {
		// The manager's list is handed to the adapter and then redrawn; no background task is
		// used.
		ArrayList<AirEmoticon> list = mEmoticonManager.getAllEmoticon();
		mEmoticonListAdapter.setList(list);
		mEmoticonListAdapter.notifyDataSetChanged();
	}

	@Override
	protected void onVisible() {
		// Each time the panel becomes visible, the grid scrolls back to its first cell.
		mItemListView.setSelection(0);
	}

	/**
	 * Serves as the touch listener, set once per created cell, and as the click listener, set or
	 * cleared on each bind.
	 */
	private class EmoticonListAdapter extends BaseAdapter implements OnClickListener, View.OnTouchListener {
		private ArrayList<AirEmoticon> mList;

		public void setList(ArrayList<AirEmoticon> list) {
			mList = list;
		}

		@Override
		public int getCount() {
			return (mList == null) ? 0 : mList.size();
		}

		@Override
		public Object getItem(int position) {
			return (mList != null && position >= 0 && mList.size() > position) ? mList.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			if (convertView == null) {
				convertView = newView();
			}
			bindView(convertView, position);
			return convertView;
		}

		private View newView() {
			View view = inflate(R.layout.attach_emoticon_item, null);
			// Only the touch listener is attached here. The click listener depends on the bound
			// item, so bindView decides it.
			view.setOnTouchListener(this);
			return view;
		}

		private void bindView(View view, int position) {
			AirEmoticon item = mList.get(position);
			view.setTag(item);
			ImageView imageView = (ImageView) view.findViewById(R.id.image);
			// The drawable is loaded with the owner activity's application context.
			Drawable drawable = item.getDrawable(getOwnerActivity().getApplicationContext());
			imageView.setImageDrawable(drawable);

			// When there is no drawable, the click listener is removed and the image is hidden but
			// keeps its space. This runs on every bind, because a recycled cell may still carry a
			// listener from an earlier item.
			if (drawable == null) {
				view.setOnClickListener(null);
				imageView.setVisibility(View.INVISIBLE);
			} else {
				view.setOnClickListener(this);
				imageView.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void onClick(final View v) {
			AirEmoticon item = (AirEmoticon) v.getTag();
			// An untagged view is ignored.
			if (item != null) {
				switch (getInvokeType()) {
				case FROM_TALK_BROADCAST_ACTIVITY:
					((TalkBroadcastActivity) getOwnerActivity()).insertEmoticon(item);
					break;
				default:
					((TalkActivity) getOwnerActivity()).getActionProcessor().performEmoticonClickAction(item);
					break;
				}
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			// darken the emoticon while it is pressed
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((ImageView) v.findViewById(R.id.image)).setColorFilter(-4144960, PorterDuff.Mode.MULTIPLY);
				break;
			default:
				((ImageView) v.findViewById(R.id.image)).clearColorFilter();
			}
			// Returning false leaves the touch unconsumed, so the view's click listener can still
			// fire.
			return false;
		}
	}

}
