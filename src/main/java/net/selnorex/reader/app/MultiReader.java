/*
 * Wraps one ZXing MultiFormatReader that is used for repeated decoding. The setters choose,
 * through DecodeHelper, which formats the reader looks for. decode binarizes a luminance source
 * and runs the reader with those settings.
 */
package net.selnorex.reader.app;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.ResultPointCallback;
import com.google.zxing.common.HybridBinarizer;

public class MultiReader {

	private final MultiFormatReader multiFormatReader = new MultiFormatReader();
	private ResultPointCallback resultPointCallback;
	private String decodeMode;

	public MultiReader() {
	}

	public MultiReader(ResultPointCallback resultPointCallback) {
		this();
		// The callback must be stored before any setter runs, because DecodeHelper reads it when
		// it builds the hints. The no-argument constructor leaves it null, so no point callback
		// hint is added.
		this.resultPointCallback = resultPointCallback;
	}

	public void setDecodeMode(String decodeModeName) {
		this.decodeMode = decodeModeName;
		DecodeHelper.doSetDecodeMode(multiFormatReader, resultPointCallback,
				decodeModeName);
	}

	public void setDecodeFormats(BarcodeFormat... decodeFormats) {
		DecodeHelper.doSetDecodeFormats(multiFormatReader, resultPointCallback,
				decodeFormats);
	}

	public Result decode(LuminanceSource luminanceSource)
			throws ReaderException {
		BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(luminanceSource));
		try {
			return multiFormatReader.decodeWithState(bitmap);
		} catch (ReaderException re) {
			throw re;
		}
	}

}
