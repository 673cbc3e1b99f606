/*
 * Turns a decode mode name or an explicit list of barcode formats into hints for a ZXing
 * MultiFormatReader. doSetDecodeMode maps a mode name to a fixed list of formats and passes it to
 * doSetDecodeFormats. doSetDecodeFormats builds the hint table and installs it on the reader with
 * a single setHints call.
 */
package net.selnorex.reader.app;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ResultPointCallback;

import java.util.Hashtable;
import java.util.Vector;

public class DecodeHelper {
	/**
	 * Orientation codes passed to ImageBuildHelper.buildLuminanceSource, which rotates the frame
	 * only for PORTRAIT and returns null for any value other than these two.
	 */
	public static final int LANDSCAPE = 0;
	public static final int PORTRAIT = 1;
	
	static void doSetDecodeFormats(MultiFormatReader multiFormatReader, ResultPointCallback resultPointCallback, BarcodeFormat... decodeFormats) {
		// Each call passes a new table to setHints, so formats from an earlier call are not kept.
		// With a null callback, only POSSIBLE_FORMATS is set.
		final Hashtable<DecodeHintType, Object> hints = new Hashtable<DecodeHintType, Object>(3);
		final Vector<BarcodeFormat> decodeFormatsVector = new Vector<BarcodeFormat>(decodeFormats.length);
		
		for (BarcodeFormat format : decodeFormats) {
			decodeFormatsVector.addElement(format);
		}
		
		hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormatsVector);
		if (resultPointCallback != null) {
			hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK, resultPointCallback);
		}
		multiFormatReader.setHints(hints);
	}
	
	/**
	 * Mode names are matched exactly and case-sensitively, and any name that matches none of them
	 * falls to the last branch. A null name throws NullPointerException at the first equals.
	 */
	static void doSetDecodeMode(MultiFormatReader multiFormatReader, ResultPointCallback resultPointCallback, String decodeModeName) {
		if (decodeModeName.equals("PRODUCT_MODE")) {
			doSetDecodeFormats(multiFormatReader, resultPointCallback, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8);
		} else if (decodeModeName.equals("ONE_D_MODE")) {
			doSetDecodeFormats(multiFormatReader, resultPointCallback, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
					BarcodeFormat.CODE_39, BarcodeFormat.CODE_93, BarcodeFormat.CODE_128, BarcodeFormat.ITF);
		} else if (decodeModeName.equals("QR_CODE_MODE")) {
			doSetDecodeFormats(multiFormatReader, resultPointCallback, BarcodeFormat.QR_CODE);
		} else if (decodeModeName.equals("QR_AND_PRODUCT_MODE")) {
			doSetDecodeFormats(multiFormatReader, resultPointCallback, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
					BarcodeFormat.QR_CODE);
		} else {
			doSetDecodeFormats(multiFormatReader, resultPointCallback, BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8,
					BarcodeFormat.UPC_A, BarcodeFormat.UPC_E, BarcodeFormat.EAN_13, BarcodeFormat.EAN_8, BarcodeFormat.CODE_39, BarcodeFormat.CODE_128,
					BarcodeFormat.ITF, BarcodeFormat.QR_CODE);
		}
	}
}
