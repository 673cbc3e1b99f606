/*
 * Holds the state shared by all media-history categories, a fixed Type plus a mutable Filter and
 * item count. It declares the resources, click behaviour and button flags each concrete category
 * must supply. Subclasses write these three fields to a Parcel and rebuild through the Parcel
 * constructor below, which reads them back in the same order.
 */
package net.daum.android.air.activity.history.categories;

import android.os.Parcel;
import android.os.Parcelable;

import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.domain.AirMessage;

public abstract class HistoryCategory implements Parcelable {
	
	public enum Type {
		Audio,
		Image,
		Video,
		Location,
		Call,
	}
	
	public enum Filter {
		All,
		Sent,
		Received,
	}
	
	private Type mType;
	private Filter mFilter;
	private long mCount;
		
	/**
	 * Defaults the filter to All. The type has no setter, so it stays as given here for the
	 * object's life.
	 */
	public HistoryCategory(Type type, long count) {
		this(type, Filter.All, count);
	}
	
	public HistoryCategory(Type type, Filter filter, long count) {
		this.mType = type;
		this.mFilter = filter;
		this.mCount = count;
	}
	
	public Type getType()  {
		return mType;
	}
	
	public Filter getFilter() {
		return mFilter;
	}
	
	public void setFilter(Filter filter) {
		mFilter = filter;
	}
	
	public long getItemCount()  {
		return mCount;
	}
	
	public void setItemCount(long count) {
		this.mCount = count;
	} 
	
	public abstract int getSmallIconResourceId();
	
	public abstract int getBigIconResourceId();
	
	public abstract int getTitleId();
	
	public abstract int getTabTitlesId();
	
	public abstract void performItemClickAction(BaseActivity baseActivity, AirMessage message, int position);
	
	public abstract boolean needForwardButton();
	
	public abstract boolean needUseAsContactPhotoButton();
	
	public abstract boolean needSaveToGalleryButton();

	public abstract boolean needSaveToCloudButton();

    public HistoryCategory(Parcel in) { 
    	mType = (Type)in.readValue( null);
    	mFilter = (Filter)in.readValue( null);
    	mCount = in.readLong();
    }
	

}
