/*
 * Describes the video category of the media history screen. It supplies the icon, title and tab
 * resources, says which action buttons the item view shows, and decides what tapping a video item
 * does. A tap plays a local file, reports a video deleted on the server, or goes through the
 * large-file alert before handing the message to HistoryCategoryDownloadTask. Instances travel
 * between components as Parcelables carrying the type, filter and item count.
 */
package net.daum.android.air.activity.history.categories;

import android.os.Parcel;
import android.os.Parcelable;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.multimedia.VideoPlayerActivity;
import net.daum.android.air.activity.task.WasBigFileSizeAlertTask;
import net.daum.android.air.domain.AirMessage;

public final class VideoHistoryCategory extends HistoryCategory {
	
	/**
	 * Holds this instance so the anonymous alert listener can pass the category itself to the
	 * download task.
	 */
	private final VideoHistoryCategory mContext;
	
	public VideoHistoryCategory() {
		super(Type.Video, Filter.All, 0);
		mContext = this;
	}
	
	public VideoHistoryCategory(Filter filter, long itemCount){
		super(Type.Video, filter, itemCount);
		mContext = this;
	}
	
	public VideoHistoryCategory(Parcel source){
		super(source);
		mContext = this;
	}

	@Override
	public int getSmallIconResourceId() {
		return CATEGORY_ICON_SMALL;
	}

	@Override
	public int getBigIconResourceId() {
		return CATEGORY_ICON_BIG;
	}
	
	@Override
	public int getTitleId() {
		return CATEGORY_TITLE;
	}

	@Override
	public int getTabTitlesId() {
		return CATEGORY_TAB_TITLES;
	}
	
	@Override
	public void performItemClickAction(final BaseActivity activity, AirMessage airMessage, int position){
		if(airMessage == null)
			return;
		
		// Branch order matters: a local copy is played even if the server copy is gone. The
		// server-deleted state is checked only when there is no local file, and a download is
		// offered only when neither applies.
		if(airMessage.isExistLocalFile()){
			VideoPlayerActivity.invokeActivityByViewMode(activity, airMessage);
		}else if(airMessage.isServerMediaDeletedMessage()){
			activity.showMessage(R.string.error_title_agree, R.string.error_message_old_use_cloud_info);
		}else{
			// No local file exists on this path, so the stored local URI is cleared before a fresh
			// download is started.
			airMessage.setAttachLocalUri(null);
			WasBigFileSizeAlertTask.invokeAlertTask(activity, airMessage, 604, new WasBigFileSizeAlertTask.IWasBigFileAlertTaskCompleteListener(){

				@Override
				public void continueDownload(AirMessage airMessage) {
					// Runs only when the alert listener reports that the download should continue.
					HistoryCategoryDownloadTask.invokeDownloadTask(activity, mContext, airMessage);
				}});
		}		
	}
	
	@Override
	public boolean needForwardButton(){
		return true;
	}
	
	@Override
	public boolean needUseAsContactPhotoButton(){
		return false;
	}

	@Override
	public boolean needSaveToGalleryButton(){
		return true;
	}
	
	@Override
	public boolean needSaveToCloudButton(){
		return true;
	}
	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int parcelableFlags) {
		// Type, filter and item count are written in that order, and whatever reads the Parcel
		// back through CREATOR must read them in the same order.
		out.writeValue(getType());
		out.writeValue(getFilter());
		out.writeLong(getItemCount());
	}
	
	/**
	 * Parcelable factory that rebuilds a category through the Parcel constructor, which hands the
	 * stream to HistoryCategory.
	 */
	public static final Parcelable.Creator<VideoHistoryCategory> CREATOR = new Parcelable.Creator<VideoHistoryCategory>() {
		public VideoHistoryCategory createFromParcel(Parcel in) {
			return new VideoHistoryCategory( in );
		}
		
		public VideoHistoryCategory[] newArray(int size) {
			return new VideoHistoryCategory[size];
		}
	};
	
	private static final int CATEGORY_ICON_SMALL = R.drawable.setting_ico_history_video;
	private static final int CATEGORY_ICON_BIG = R.drawable.setting_img_history_video;
	private static final int CATEGORY_TITLE = R.string.media_history_video;
	private static final int CATEGORY_TAB_TITLES = R.array.history_tab_menu_list;
}
