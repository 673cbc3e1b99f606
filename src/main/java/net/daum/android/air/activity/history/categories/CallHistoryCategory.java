/*
 * Describes the call entry of the media history and turns a tap on a call record into an outgoing
 * call to the message's peer. The tap looks up the peer through AirUserManager by the message's
 * gid and runs a chain of guards, each of which ends the method early. A missing, withdrawn,
 * blocked or unregistered user gets a message; other user types, special buddies and PC-only users
 * are skipped silently. Only when every guard passes does it ask AirVoipCallManager to place the
 * call, and no action buttons are offered.
 */
package net.daum.android.air.activity.history.categories;

import android.os.Parcel;
import android.os.Parcelable;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.voip20.AirVoipCallManager;

public final class CallHistoryCategory extends HistoryCategory {
	
	private static final int CATEGORY_ICON_BIG = 0; 
	private static final int CATEGORY_ICON_SMALL = R.drawable.setting_ico_history_call; 
	private static final int CATEGORY_TITLE = R.string.media_history_call;
	private static final int CATEGORY_TAB_TITLES = R.array.history_tab_menu_list_for_freecall;
	
	public CallHistoryCategory() {
		super( Type.Call, Filter.All, 0);
	}
	
	public CallHistoryCategory( Filter filter, long count) {
		super( Type.Call, filter, count);
	}
	
	public int getSmallIconResourceId() {
		return CATEGORY_ICON_SMALL;
	}
	
	public int getBigIconResourceId() {
		return CATEGORY_ICON_BIG;
	}

	public int getTitleId() {
		return CATEGORY_TITLE;
	}

	public int getTabTitlesId() {
		return CATEGORY_TAB_TITLES;
	}

	/**
	 * The position argument is not used. A null activity or message ends the method with no
	 * feedback, since showMessage needs the activity.
	 */
	public void performItemClickAction(BaseActivity baseActivity, AirMessage message, int position) {
		if( baseActivity == null ) {
			return;
		}
		
		if( message == null ) {
			return;
		}
		
		AirUserManager userManager = AirUserManager.getInstance();
		AirUser buddy = userManager.getMyPeople( message.getGid());
		
		if( buddy == null ) {
			baseActivity.showMessage( R.string.app_name, R.string.error_message_add_shortcut_invalid_pkkey);
			return;
		}

		if (buddy.isWithdrawedUser()) {
			baseActivity.showMessage( R.string.app_name, R.string.is_withdrawed_user);
			return;
		}
	
		if (buddy.isBlocked()) {
			baseActivity.showMessage( R.string.app_name, R.string.is_blocked_user);
			return;
		}
	
		if( buddy.isUnregisteredUser()) { 
			baseActivity.showMessage( R.string.app_name, R.string.error_message_add_shortcut_invalid_pkkey);
			return;
		}
	
		if( buddy.getUserType() != 0 ) {
			return;
		}
	
		// Special buddies and PC-only users are skipped without a message. Reaching the next line
		// means the peer has passed all six checks above.
		if( buddy.isSpecialBuddy() || buddy.isPcOnly() ) return;
		
		AirVoipCallManager.requestCall( message.getGid(), null, 2);
	}
	
	public boolean needForwardButton() {
		return false;
	}
	
	public boolean needUseAsContactPhotoButton() {
		return false;
	}
	
	public boolean needSaveToGalleryButton() {
		return false;
	}

	@Override
	public boolean needSaveToCloudButton() {
		return false;
	}
	
	
	///////////////////////////////
	// For Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Written in the order the HistoryCategory Parcel constructor reads: type, filter, count.
		dest.writeValue( getType());
		dest.writeValue( getFilter());
		dest.writeLong( getItemCount());
	}
	
	public static final Parcelable.Creator<CallHistoryCategory> CREATOR = new Parcelable.Creator<CallHistoryCategory>() {
		
        public CallHistoryCategory createFromParcel(Parcel in) {
            return new CallHistoryCategory(in);
        }
        
        public CallHistoryCategory[] newArray(int size) {
            return new CallHistoryCategory[size];
        }
    };
    
    public CallHistoryCategory(Parcel in) { 
    	super( in);
    }

}
