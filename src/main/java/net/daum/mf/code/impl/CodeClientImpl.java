/*
 * Decodes a QR code or barcode from either a raw camera or file byte buffer or a Bitmap, and
 * reports the outcome synchronously through the listener given at construction. Both detectCode
 * overloads build a luminance source, run the shared MultiReader, turn the decoded result into raw
 * text, and classify it as type 16 for QR and 32 for any other format. If decoding throws a
 * ReaderException, the setters never run and the listener gets onErrorDecode instead.
 */
package net.daum.mf.code.impl;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;

import net.daum.mf.code.CodeClient;
import net.daum.mf.code.CodeClientListener;
import net.daum.mf.code.CodeClientResult;
import net.selnorex.reader.app.ImageBuildHelper;
import net.selnorex.reader.app.MultiReader;
import net.selnorex.reader.app.PlanarYUVLuminanceSource;
import net.selnorex.reader.app.RGBLuminanceSource;
import net.selnorex.reader.result.handler.ResultHandler;
import net.selnorex.reader.result.handler.ResultHandlerFactory;

public class CodeClientImpl implements CodeClient {
	private final CodeClientListener _listener;
	/**
	 * One reader is reused across every call on this client, and the constructor sets its decode
	 * mode to "ALL" before any decode can run.
	 */
	private final MultiReader _codeReader = new MultiReader();

	public CodeClientImpl(CodeClientListener listener) {
		_codeReader.setDecodeMode("ALL");
		this._listener = listener;
	}

	@Override
	public void detectCode(byte[] data, int dataWidth, int dataHeight, Rect cropRect, int scanOrientation) {
		PlanarYUVLuminanceSource source = null;
		// Portrait scans pass 1 as the last argument to the source builder and any other value
		// passes 0, so an unknown orientation is handled like landscape.
		if (scanOrientation == DEVICE_ORIENTATION_PORTRAIT) { 
			source = ImageBuildHelper.buildLuminanceSource(data, dataWidth, dataHeight, cropRect, 1);
		} else {
			source = ImageBuildHelper.buildLuminanceSource(data, dataWidth, dataHeight, cropRect, 0);
		}
		
		CodeClientResult clientResult = new CodeClientResult();
		Result result = null;
		try {
			result = _codeReader.decode(source);
			ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(result);
			clientResult.setData(resultHandler.getRawText().toString());
			// 16: QR code, 32: other barcode
			if(result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
				clientResult.setType(16);
			} else {
				clientResult.setType(32);
			}
		} catch (ReaderException ignored) {
		}
		
		// Success requires both a nonzero type and non-null data. For example, a thrown
		// ReaderException skips both setters, so the error callback fires with
		// ERROR_DECODING_FAILURE.
		if(clientResult.getType() != 0 &&
			clientResult.getData() != null) {
			_listener.onSuccessDecode(clientResult);
		} else {
			_listener.onErrorDecode(CodeClientListener.ERROR_DECODING_FAILURE);
		}
	}
	
	@Override
	public void detectCode(Bitmap image, Rect cropRect) {
		// Follows the same decode and classification path as the byte-array overload, but the
		// source comes from the bitmap's RGB pixels and no orientation is applied.
		RGBLuminanceSource source = ImageBuildHelper.buildRGBLuminanceSource(image, cropRect);
		Result result = null;
		CodeClientResult clientResult = new CodeClientResult();
		try {
			result = _codeReader.decode(source);
			ResultHandler resultHandler = ResultHandlerFactory.makeResultHandler(result);
			clientResult.setData(resultHandler.getRawText().toString());
			// 16: QR code, 32: other barcode
			if(result.getBarcodeFormat() == BarcodeFormat.QR_CODE) {
				clientResult.setType(16);
			} else {
				clientResult.setType(32);
			}
		} catch (ReaderException ignored) {
		}
		
		if(clientResult.getType() != 0 &&
			clientResult.getData() != null) {
			_listener.onSuccessDecode(clientResult);
		} else {
			_listener.onErrorDecode(CodeClientListener.ERROR_DECODING_FAILURE);
		}
		
	}
	
}
