/*
 * Describes the image entry of the media history: its title and tab-title resources, all four
 * action buttons enabled, and a tap handler. The tap opens ImageGalleryActivity on the tapped
 * message and its position, passing this category along. Both icon resource ids are 0. Type,
 * filter and count live in HistoryCategory and are written to a Parcel in the order its Parcel
 * constructor reads them.
 */
package net.daum.android.air.activity.history.categories;

import android.os.Parcel;
import android.os.Parcelable;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.multimedia.imagegallery.ImageGalleryActivity;
import net.daum.android.air.domain.AirMessage;

public final class ImageHistoryCategory extends HistoryCategory {
	
	private static final int CATEGORY_ICON_BIG = 0; 
	private static final int CATEGORY_ICON_SMALL = 0; 
	private static final int CATEGORY_TITLE = R.string.media_history_image;
	private static final int CATEGORY_TAB_TITLES = R.array.history_tab_menu_list;
	
	public ImageHistoryCategory() {
		super(Type.Image, Filter.All, 0);
	}

	public ImageHistoryCategory(Filter filter, long count) {
		super(Type.Image, filter, count);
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
	 * Only a message whose local file is missing and whose server media has been deleted is
	 * stopped with a message. A message with a local file, or one whose server copy still exists,
	 * goes to the gallery, so unlike the audio category no download is started here.
	 */
	public void performItemClickAction(BaseActivity baseActivity, AirMessage message, int position) {
		if (message.isExistLocalFile() == false && message.isServerMediaDeletedMessage()) {
			baseActivity.showMessage(R.string.error_title_agree, R.string.error_message_old_use_cloud_info);
		} else {
			ImageGalleryActivity.invokeActivity( baseActivity, this, message, position);
		}
	}
	
	public boolean needForwardButton() {
		return true;
	}
	
	public boolean needUseAsContactPhotoButton() {
		return true;
	}

	public boolean needSaveToGalleryButton() {
		return true;
	}

	public boolean needSaveToCloudButton() {
		return true;
	}
	
	
	///////////////////////////////
	// For Parcelable
	
	@Override
	public int describeContents() {
		return 0;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeValue( getType());
		dest.writeValue( getFilter());
		dest.writeLong( getItemCount());
	}
	
	public static final Parcelable.Creator<ImageHistoryCategory> CREATOR = new Parcelable.Creator<ImageHistoryCategory>() {
		
        public ImageHistoryCategory createFromParcel(Parcel in) {
            return new ImageHistoryCategory(in);
        }
        
        public ImageHistoryCategory[] newArray(int size) {
            return new ImageHistoryCategory[size];
        }
    };
    
    public ImageHistoryCategory(Parcel in) { 
    	super(in);
    }

}
