/*
 * Base row model for settings lists: it holds header, title and summary text, and every other
 * query method returns a default (enabled, no arrow, checkbox, badge, selected text or icon,
 * unchecked, no button layout, clicks ignored). Subclasses override only what their row needs, and
 * SettingsAdapter reads these methods on each bind.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;

public class SettingsItem {
	
	/**
	 * Sentinel that tells the resource-id constructor to leave that text null.
	 */
	protected final static int NO_RES_ID = -1;
	
	private CharSequence mHeaderTitle;
	private CharSequence mTitle;
	private CharSequence mSummary;
	
	/**
	 * Delegates with a null summary, which the adapter treats as "hide summary".
	 */
	public SettingsItem(CharSequence headerTitle, CharSequence title) {
	    this(headerTitle, title, null);
	}
	
	public SettingsItem(CharSequence headerTitle, CharSequence title, CharSequence summary) {
		mHeaderTitle = headerTitle;
		mTitle = title;
		mSummary = summary;
	}
	
	/**
	 * Resolves each id through the context unless it equals NO_RES_ID. For example, (ctx,
	 * NO_RES_ID, titleId, NO_RES_ID) sets only the title. A null context leaves all three texts
	 * null.
	 */
	public SettingsItem(Context context, int headerTitleResId, int titleResId, int summaryResId) {
	    mHeaderTitle = null;
	    mTitle = null;
	    mSummary = null;
	    
	    if ( context != null ) {
	        if ( headerTitleResId != NO_RES_ID ) {
	            mHeaderTitle = context.getString(headerTitleResId);
	        }   
            if ( titleResId != NO_RES_ID ) {
                mTitle = context.getString(titleResId);
            }   
            if ( summaryResId != NO_RES_ID ) {
                mSummary = context.getString(summaryResId);
            }   
	    }
	}

	public CharSequence getHeaderTitle() {
		return mHeaderTitle;
	}

	public CharSequence getTitle() {
		return mTitle;
	}

	public CharSequence getSummary() {
		return mSummary;
	}
	
	/**
	 * Default does nothing, so plain rows ignore clicks.
	 */
	public void onItemClick() {
	}
	
	public boolean isArrowEnable() {
		return false;
	}
	
	public boolean isCheckBoxEnable() {
		return false;
	}

	public boolean isNewFlag() {
		return false;
	}
	
	public boolean isRowEnable() {
		return true;
	}
	
	public boolean isButtonLayout() {
		return false;
	}

	public String getSelectedItemText() {
		return null;
	}

	public boolean isChecked() {
		return false;
	}
	
	public Drawable getIconImage() {
		return null;
	}

}
