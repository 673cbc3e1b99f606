/*
 * Adapts a list of random-chat matched users to list rows. It keeps the caller's list object
 * itself, so addRandomChatUser and removeItem change that same list, and setList swaps the
 * reference. Rows are recycled through a ViewHolder stored in the row's tag. A delete-mode flag
 * picks between two bindings. Normal mode shows the match date and makes the profile image
 * clickable, handing the row's user to ProfileClickListener through the container's tag. Delete
 * mode shows a checkbox that mirrors the ListView's checked state.
 */
package net.daum.android.air.activity.random_chat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.DateTimeUtils;

/**
 * 
 * 랜덤챗하면서 추가된 마이피플 리스트 Adapter 클래스  
 */
public class RandomChatMatchingListAdapter extends BaseAdapter {
	
	public static interface ProfileClickListener {
		public void onProfileClick(AirRandomChatUser randomChatUser);
	}
 
	// 랜덤챗 하면서 추가된 마이피플 데이터 리스트 
	private ArrayList<AirRandomChatUser> mListData;

	private LayoutInflater mInflater;
	private boolean mDeleteMode;
	
	private ProfileClickListener mProfileClickListener;
	/**
	 * One click listener is shared by every row. It learns which user was clicked from the view's
	 * tag, which getView sets in normal mode.
	 */
	private View.OnClickListener mProfileViewOnClickListener;

	public RandomChatMatchingListAdapter(Context context, ArrayList<AirRandomChatUser> listData,
			ProfileClickListener profileClickListener) {
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mListData = listData;
		mProfileClickListener = profileClickListener;
		this.mProfileViewOnClickListener = new View.OnClickListener() { 

			@Override
			public void onClick(View v) {
				if (mProfileClickListener != null) {
					mProfileClickListener.onProfileClick((AirRandomChatUser)v.getTag());
				}
			}
		};
	}
	
	/**
	 * Only the reference changes. Rows refresh when the view next rebinds.
	 */
	public void setList(ArrayList<AirRandomChatUser> listData) {
		mListData = listData; 
	}
	
	/**
	 * New matches go to the top, at index 0. The call is ignored while no list is set.
	 */
	public void addRandomChatUser(AirRandomChatUser item) {
		if(mListData != null) { 
			mListData.add(0, item);
		}
	}
	
	@Override
	public int getCount() {
		return mListData == null ? 0 : mListData.size();
	}

	@Override
	public Object getItem(int position) {
		return mListData == null ? null : mListData.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so ids shift whenever an item is removed or inserted at
		// the top.
		return position;
	}
	
    /**
     * Later items move up one position. The call is ignored while no list is set.
     */
    public void removeItem(int position) { 
    	if(mListData != null) {
    		mListData.remove(position);
    	}
	}

	@Override
	public View getView(final int position, View convertView, final ViewGroup parent) {
		ViewHolder holder;
		View view = convertView;
		if (view == null) {
			view = mInflater.inflate(R.layout.random_chat_matching_list_row, null);
			view.setBackgroundResource(R.drawable.theme_common_list_item_bg);
			
			holder = new ViewHolder();
			holder.mProfileContainer = view.findViewById(R.id.profile_container);
			holder.mProfileView = (RoundedImageView)holder.mProfileContainer.findViewById(R.id.profile_image);
			holder.mProfileView.applyOvalRoundClipping();
			holder.mNameView = (TextView)view.findViewById(R.id.name);
			holder.mIntroductionView = (TextView)view.findViewById(R.id.introduction);
			holder.mMatchingDateView = (TextView)view.findViewById(R.id.matching_date);
			holder.mCheckBox = (CheckBox)view.findViewById(R.id.checkBox);
			
			view.setTag(holder);
		}else {
			holder = (ViewHolder)view.getTag();
		}

		AirRandomChatUser item = (AirRandomChatUser) getItem(position);
		
		AirProfileImageLoader.getInstance().setPhotoField(holder.mProfileView,
				null, item.getMainPhoto(),
				AirProfileImageLoader.FLAG_RANDOM_CHAT_USER_THUMB);

		holder.mNameView.setText(item.getName());
		holder.mIntroductionView.setText(item.getIntroduction());
		
		if (!mDeleteMode) {
			holder.mMatchingDateView.setVisibility(View.VISIBLE);
			holder.mMatchingDateView.setText(DateTimeUtils.convertToTimeForEmailBackup(item.getMatchDate()));
			holder.mCheckBox.setVisibility(View.GONE);
			
			holder.mProfileContainer.setTag(item);
			holder.mProfileContainer.setOnClickListener(this.mProfileViewOnClickListener);
		}else {
			holder.mMatchingDateView.setVisibility(View.GONE);
			holder.mCheckBox.setVisibility(View.VISIBLE);
			// The cast assumes the adapter backs a ListView. The checkbox is reset from the
			// ListView's choice state on every bind, because a recycled row would otherwise keep
			// its previous check.
			holder.mCheckBox.setChecked(((ListView) parent).isItemChecked(position));
			
			// The tag and listener are cleared so a row recycled from normal mode cannot fire a
			// profile click. setOnClickListener marks a view clickable even when given null, so
			// clickable is switched off afterwards.
			holder.mProfileContainer.setTag(null);
			holder.mProfileContainer.setOnClickListener(null);
			holder.mProfileContainer.setClickable(false);
		}
		
		
		return view;
	}
	
	/**
	 * Existing rows only change when getView binds them again.
	 */
	public void setDeleteMode(boolean value) {
		mDeleteMode = value;
	}

	/**
	 * Row views are looked up once per inflated row and reused on every rebind.
	 */
	public class ViewHolder {
		public View mProfileContainer;
		public RoundedImageView mProfileView;
		public TextView mNameView;
		public TextView mIntroductionView;
		public TextView mMatchingDateView;
		public CheckBox mCheckBox;
	}

}
