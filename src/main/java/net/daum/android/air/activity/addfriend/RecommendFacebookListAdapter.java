/*
 * Adapts the recommendation rows for Facebook invites. Rows are built by the base adapter, then
 * restyled with a Facebook button and a profile photo loaded in Facebook mode. A tap on a row's
 * button reads the AirRecommendUser from the button's tag and opens a Facebook Requests web dialog
 * addressed to that friend's Facebook id. The dialog is kept in a field so a second tap cannot
 * stack another dialog, and its outcome is reported with a toast.
 */
package net.daum.android.air.activity.addfriend;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.FacebookException;
import com.facebook.FacebookOperationCanceledException;
import com.facebook.FacebookServiceException;
import com.facebook.Session;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.friends.FriendListChildViewWrapper;
import net.daum.android.air.activity.friends.facebook.widget.WebDialog;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.domain.AirRecommendUser;

public class RecommendFacebookListAdapter extends RecommendListAdapter {
	private WebDialog mFacebookRequestsDialog;
	
	public RecommendFacebookListAdapter(BaseActivity activity,
			int resource,
			int textViewResourceId,
			ArrayList<AirRecommendUser> recommendBuddyList) {		
		super(activity, resource, textViewResourceId, recommendBuddyList);
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View convertView2 = super.getView(position, convertView, parent);
		View rowView = convertView2.findViewById(R.id.rowFrameLayout);
		// Replaces the themed drawable that the base adapter puts on the same view with a plain
		// theme colour.
		rowView.setBackgroundColor(AirCustomThemeManager.getInstance().getThemeColor(R.color.common_list_item_bg));
		AirRecommendUser twitterFriend = getItem(position);
		FriendListChildViewWrapper wrapper = (FriendListChildViewWrapper)convertView2.getTag();
		
		if (twitterFriend != null) {
			// The base getView has already set the plus background; this swaps in the Facebook one
			// on the same button.
			wrapper.getButton().setBackgroundDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_addfriendtab_facebook_bg));			
			
			mImageLoader.setPhotoField(wrapper.getPhotoImage(), wrapper.getPhotoImageBG(), twitterFriend, AirProfileImageLoader.FLAG_FB_RECOMMEND_USER);				
		}
		
		return convertView2;
	}	
	
    @Override
	public void onClick(View v) {
        // The base getView tags the row button with its AirRecommendUser; clicks from views tagged
        // with anything else do nothing.
        Object obj = v.getTag();
        if (obj instanceof AirRecommendUser) {
        	AirRecommendUser recommendFriend = (AirRecommendUser)obj;			
    		sendFacebookRequestDialog(recommendFriend.getFacebookId());
        }		
	}
    
	private void sendFacebookRequestDialog(String facebookId) {
		/**
		 * 다이얼로그가 그대로 떠있는 상태에서 같은 리스트안에 있는 다른 버튼을 누를 경우 
		 * 다이얼로그가 위에 또 붙을 수 있기 때문에 다이얼로그가 뜬 버튼에서만 클릭처리가 가능하도록 한다. 
		 */
		if (mFacebookRequestsDialog != null && mFacebookRequestsDialog.isShowing()) return; 		
		Session session = Session.getActiveSession();
		// Without an open session the tap is ignored silently, with no message to the user.
		if (session == null || !session.isOpened()) return;
		
		Bundle params = new Bundle();
		params.putString("title", mActivity.getString(R.string.facebook_invite_title));
		// Addresses the request to the single friend of the tapped row.
		params.putString("to", facebookId);
		params.putString("message", mActivity.getString(R.string.facebook_invite_message));
		
		// Stored in the field so the isShowing check above can block further taps while this
		// dialog is open.
		mFacebookRequestsDialog =
			(new WebDialog.RequestsDialogBuilder(mActivity, Session.getActiveSession(), params))
				.setOnCompleteListener(new WebDialog.OnCompleteListener() {
					@Override
					public void onComplete(Bundle values, FacebookException error) {
						if (error != null) {
							// A user cancel shows nothing and a service error with code 4201 shows
							// nothing; any other error shows the weak-network toast.
							if (!(error instanceof FacebookOperationCanceledException)) {
								// 에러 코드 4201 은 메시지를 표시하지 않는다.
		                        if (error instanceof FacebookServiceException) {
		                            FacebookServiceException facebookError = (FacebookServiceException)error;
		                            if (facebookError.getRequestError().getErrorCode() != 4201) {
		            					Toast.makeText(mActivity, 
		            							AirApplication.getInstance().getResources().getString(R.string.network_state_weak_message), 
		            							Toast.LENGTH_SHORT).show();
		                            }
		                        } else {
	    							Toast.makeText(mActivity, 
	    									AirApplication.getInstance().getResources().getString(R.string.network_state_weak_message), 
	    									Toast.LENGTH_SHORT).show();
		                        }
							}
						} else {
							// The success toast appears only when the result carries a request id;
							// a completion without one stays silent.
							final String requestId = values.getString("request");
							if (requestId != null) {
		    					Toast.makeText(mActivity, 
		    							AirApplication.getInstance().getResources().getString(R.string.settings_invite_sms_sending_complete), 
		    							Toast.LENGTH_SHORT).show();
							}
						}   
					}
				})
				.build();
		mFacebookRequestsDialog.show();			
	}	
}
