/*
 * Adjusts the editor info sent to input methods. When the requested action shares any bit with
 * IME_ACTION_NEXT, it is replaced by NEXT, and the no-enter-action flag is cleared.
 */
package net.daum.android.air.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public class NonEnterEditText extends ClearableEditText {
	int customimeOption = EditorInfo.IME_ACTION_NEXT;
	public NonEnterEditText(Context context) {
		super(context);
	}

	public NonEnterEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection ic = super.onCreateInputConnection(outAttrs);
		int imeActions = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
		// DONE (6) & NEXT (5) = 4, which is nonzero, so DONE becomes NEXT. GO (2) & 5 = 0, so GO
		// stays. XOR then removes exactly the extracted action bits.
		if ((customimeOption & imeActions) != 0) {
			outAttrs.imeOptions ^= imeActions;
			outAttrs.imeOptions |= customimeOption;
		}
		if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
			outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		}
		return ic;
	}
}
