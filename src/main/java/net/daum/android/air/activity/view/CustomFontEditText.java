package net.daum.android.air.activity.view;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.EditText;

import net.daum.android.air.business.AirFontManager;

/**
 * EditText drawn in the font the user picked (AirFontManager); the default font when none is set.
 */
public class CustomFontEditText extends EditText {

	public CustomFontEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		Typeface current = AirFontManager.getInstance().getCurrentFont();
		if (current != null) {
			setTypeface(current, getTypeface() == null ? Typeface.NORMAL : getTypeface().getStyle());
		}
	}
}
