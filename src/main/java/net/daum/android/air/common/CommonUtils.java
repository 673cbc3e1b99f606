package net.daum.android.air.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.widget.Toast;

import net.daum.android.air.business.AirToastManager;

public class CommonUtils {
	/**
	 * Puts text on the clipboard and shows the toast string toastResId.
	 */
	public static void copyToClipboard(Context context, String text, int toastResId) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, text));
		AirToastManager.showToastMessageCustom(toastResId, Toast.LENGTH_SHORT);
	}
}
