/*
 * Describes the audio entry of the media history: its fixed drawable, title and tab-title
 * resources, which action buttons to offer, and what tapping an audio message does. A tap plays
 * the local file if there is one, reports server media that has been deleted, or otherwise starts
 * a HistoryCategoryDownloadTask, which calls this category's click action again once the file is
 * saved. Type, filter and count are held by HistoryCategory and travel through a Parcel in the
 * fixed order type, filter, count.
 */
package net.daum.android.air.activity.history.categories;

import android.os.Parcel;
import android.os.Parcelable;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.multimedia.AudioPlayerDialog;
import net.daum.android.air.domain.AirMessage;

public final class AudioHistoryCategory extends HistoryCategory {
	
	private static final int CATEGORY_ICON_BIG = R.drawable.setting_img_history_voice; 
	private static final int CATEGORY_ICON_SMALL = R.drawable.setting_ico_history_voice; 
	private static final int CATEGORY_TITLE = R.string.media_history_audio;
	private static final int CATEGORY_TAB_TITLES = R.array.history_tab_menu_list;
		
	public AudioHistoryCategory() {
		super(Type.Audio, Filter.All, 0);
	}
	
	public AudioHistoryCategory(Filter filter, long count) {
		super(Type.Audio, filter, count);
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
	 * A null message is ignored. The branches are tried in order, so a message with a local file
	 * plays even if its server copy has been deleted.
	 */
	public void performItemClickAction(BaseActivity baseActivity, AirMessage message, int position) {
		if( message != null ) {
			if ( message.isExistLocalFile()) {
				AudioPlayerDialog.invokeActivity( baseActivity, message);
			} else if (message.isServerMediaDeletedMessage()) {
				baseActivity.showMessage(R.string.error_title_agree, R.string.error_message_old_use_cloud_info);
			} else {
				// Clearing the local URI is needed because MediaDownloadTask returns 0 without
				// downloading whenever this URI is non-empty, so a stale path would skip the
				// download.
				message.setAttachLocalUri(null);
				HistoryCategoryDownloadTask.invokeDownloadTask( baseActivity, this, message);
			}
		} 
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
		// The order must match the HistoryCategory Parcel constructor: type, then filter, then
		// count.
		dest.writeValue( getType());
		dest.writeValue( getFilter());
		dest.writeLong( getItemCount());
	}
	
	public static final Parcelable.Creator<AudioHistoryCategory> CREATOR = new Parcelable.Creator<AudioHistoryCategory>() {
		
        public AudioHistoryCategory createFromParcel(Parcel in) {
            return new AudioHistoryCategory(in);
        }
        
        public AudioHistoryCategory[] newArray(int size) {
            return new AudioHistoryCategory[size];
        }
    };
    
    public AudioHistoryCategory( Parcel in) {
    	super( in);
    }

}
