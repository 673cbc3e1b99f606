/*
 * Describes the location entry of the media history: place icons, a title, a tab-title array of
 * its own, and forwarding as the only action button. A tap hands the message to
 * ShareLocationActivity to show the received location. Type, filter and count come from
 * HistoryCategory and round-trip through a Parcel in the order type, filter, count, matching the
 * base Parcel constructor.
 */
package net.daum.android.air.activity.history.categories;

import android.os.Parcel;
import android.os.Parcelable;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.map.ShareLocationActivity;
import net.daum.android.air.domain.AirMessage;

public final class LocationHistoryCategory extends HistoryCategory {
	private static final int CATEGORY_ICON_BIG = R.drawable.setting_img_history_place; 
	private static final int CATEGORY_ICON_SMALL = R.drawable.setting_ico_history_place; 
	private static final int CATEGORY_TITLE = R.string.media_history_location;
	private static final int CATEGORY_TAB_TITLES = R.array.history_tab_menu_list_for_place;
	
	public LocationHistoryCategory() {
		super( Type.Location, Filter.All, 0);
	}
	
	public LocationHistoryCategory( Filter filter, long count) {
		super( Type.Location, filter, count);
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
	 * Unlike the audio and image categories, there is no local-file or deleted-media check and no
	 * download here. The message and activity go straight through, and position is unused.
	 */
	public void performItemClickAction(BaseActivity baseActivity, AirMessage message, int position) {
		ShareLocationActivity.invokeActivityToShowReceivedLocation( baseActivity, message);
	}
	
	public boolean needForwardButton() {
		return true;
	}
	
	public boolean needUseAsContactPhotoButton() {
		return false;
	}

	public boolean needSaveToGalleryButton() {
		return false;
	}
	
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
		// Keep this order in step with HistoryCategory(Parcel), which reads type, filter, then
		// count.
		dest.writeValue( getType());
		dest.writeValue( getFilter());
		dest.writeLong( getItemCount());
	}
	
	public static final Parcelable.Creator<LocationHistoryCategory> CREATOR = new Parcelable.Creator<LocationHistoryCategory>() {
		
        public LocationHistoryCategory createFromParcel(Parcel in) {
            return new LocationHistoryCategory(in);
        }
        
        public LocationHistoryCategory[] newArray(int size) {
            return new LocationHistoryCategory[size];
        }
    };
    
    public LocationHistoryCategory(Parcel in) { 
    	super( in);
    }

}
