/*
 * Limits an editor's text to a fixed number of chars and shows a "too long" toast each time input
 * is cut short or refused. The filter method computes how much of the incoming text still fits,
 * then returns null, an empty string or a shortened prefix.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.Toast;

import net.daum.android.air.R;
import net.daum.android.air.business.AirToastManager;

public final class CharacterLengthFilter implements InputFilter {
	
	private Toast mToast;
	
	private int mLimitCounts;
	
	public CharacterLengthFilter(Context context, int limitCounts) {
		mLimitCounts = limitCounts;
		mToast = AirToastManager.getToastMessageCustom(R.string.error_toast_input_too_long_message, Toast.LENGTH_SHORT);
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
				
		// Room left after the replaced range is removed; e.g. limit 10, 8 chars present, nothing
		// selected and 5 typed gives keep 2, so only the first 2 typed chars are returned.
		int keep =  mLimitCounts - (dest.length() - (dend - dstart));
		
		CharSequence filtedCharSequence = null;
		// An empty string refuses the whole insertion, while null in the next branch tells the
		// framework to accept the source unchanged.
		if (keep <= 0) filtedCharSequence = "";
		else if (keep >= end - start) filtedCharSequence = null;
		else {
			// Backing off one char keeps the cut from splitting a surrogate pair, so in that case
			// one char fewer than the room is kept.
			if (Character.isHighSurrogate(source.charAt(start + keep - 1))) keep--;
			filtedCharSequence = source.subSequence(start, start + keep);
		}
		
		// Only a cut or refused input reaches the toast, because null means everything fit.
		if (null != filtedCharSequence) {
			showOrHideToast();
		}
		
		return filtedCharSequence;
	}
	
	/**
	 * Hides the toast if it is shown, otherwise shows it.
	 */
	private void showOrHideToast() {
		if (mToast != null) {
			if(mToast.getView().isShown()){
				mToast.cancel();
			} else {
				mToast.show();
			}				
		}
	}


}
