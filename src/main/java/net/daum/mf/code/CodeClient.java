package net.daum.mf.code;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * Values for the scanOrientation argument of detectCode. The shown client treats only
 * DEVICE_ORIENTATION_PORTRAIT specially; any other value takes the landscape path.
 */
public interface CodeClient {
	public static final int DEVICE_ORIENTATION_LANDSCAPE = 1;
	public static final int DEVICE_ORIENTATION_PORTRAIT = 2;
	
	/**
	 * 
	 * @param image - qrcode, barcode 의 만을 포함하는 정방형 bitmap imgae
	 * @param cropRect - qrcode, barcode 의 area 를 crop 할 경우, 여기에 setting 하면, 해당영역만 crop 해서 인식(optional)
	 */
	public void detectCode(Bitmap image, Rect cropRect);
	
	/**
	 * 
	 * @param data - camera preview 또는 file 로 부터 읽어들인 byte array 전체
	 * @param dataWidth - data image 의 width
	 * @param dataHeight - data image 의 height
	 * @param cropRect - qrcode, barcode 의 area 를 crop 할 경우, 여기에 setting 하면, 해당영역만 crop 해서 인식(optional)
	 */
	public void detectCode(byte[] data, int dataWidth, int dataHeight, Rect cropRect, int scanOrientation);

}
