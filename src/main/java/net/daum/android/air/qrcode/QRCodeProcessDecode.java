/*
 * Wraps the mobile code library's client to decode QR codes from camera frames or gallery images
 * and passes its results to a ProcessDecodeListener. Each decode call records in mIsGalleryDecode
 * which path started it. The success and error callbacks use that flag to pick the gallery or
 * live-preview listener method, so the routing follows the most recent call. The crop region is
 * one Rect that is reused and handed to detectCode.
 */
package net.daum.android.air.qrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import net.daum.android.air.common.PhotoUtils;
import net.daum.mf.code.CodeClient;
import net.daum.mf.code.CodeClientListener;
import net.daum.mf.code.CodeClientResult;
import net.daum.mf.code.MobileCodeLibrary;

public class QRCodeProcessDecode implements CodeClientListener {
	private static final boolean TR_LOG = false;  
	private CodeClient mCodeClient;
	private ProcessDecodeListener mListener;
	private boolean mIsGalleryDecode;
	private Rect mCroppedRect;
	public QRCodeProcessDecode(ProcessDecodeListener listener){
		mListener = listener;
		MobileCodeLibrary.getInstance().initializeLibrary();
		mCodeClient = MobileCodeLibrary.getInstance().newClientWithListener(this);
	}
	
	/**
	 * Full-image region; the existing Rect is reused instead of allocating one per frame.
	 */
	private void initializeRect(int w, int h){
		if(mCroppedRect == null){
			mCroppedRect = new Rect(0, 0, w, h);
		}else{
			mCroppedRect.set(0, 0, w, h);
		}
	}
	
	/**
	 *  @param rect
	 */
	private void initializeRect(Rect rect){
		if(mCroppedRect == null){
			mCroppedRect = new Rect(rect);
		}else{
			mCroppedRect.set(rect);
		}
	}
	
	
	/**
	 *  @param data
	 *  @param rect
	 *  @param w
	 *  @param h
	 */
	public void decode(byte[] data, Rect rect, int w, int h){
		//roi가 없거나 roi가 프리뷰보다 작지 않을 경우 예외 설정 
		if (rect == null	|| 
			(rect.width() >= w || rect.height() >= h ) || 
			(rect.top   < 0)  || 
			(rect.left  < 0)) {
			// Falls back to the whole frame when the region is missing, is not smaller than the
			// frame on either axis, or starts at a negative offset. Example: a 400x400 rect in a
			// 640x480 frame is used as is, while a 640-wide rect in that frame gives (0, 0, 640,
			// 480).
			initializeRect(w , h);
			
		}else{
			initializeRect(rect);
		}
		
		mIsGalleryDecode = false;
		mCodeClient.detectCode(data, w, h, mCroppedRect, 2);
	}
	
	
	/**
	 * 갤러리에서 처리 
	 *  @param context
	 *  @param data
	 */
	public void decode(Context context, Uri data){
		InputStream is = null;
		try {
			is = context.getContentResolver().openInputStream(data);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			Bitmap bm = null;
			mIsGalleryDecode = true;
			
			if(is != null){
				bm = PhotoUtils.decodeStreamByDeviceDensity(context , is);
			}
			
			// When the stream or bitmap is null, detectCode is not called and no listener method
			// is invoked from here.
			if(bm != null){
				initializeRect(bm.getWidth(), bm.getHeight());
				mCodeClient.detectCode(bm, mCroppedRect);
			}

		} catch (Throwable tr1){
			// Any throwable is passed to onErrorDecode, so the listener gets the same failure
			// callback as for a library error.
			onErrorDecode(0);
		} finally {
			if(is != null){
			    try {
			    	is.close();
			    } catch (IOException e) {}
			}
		}
	}

	public interface ProcessDecodeListener {
		void onFinishDecodingGalleryImage(CodeClientResult result);
		void onFinishDecoding(CodeClientResult result);
		
		void onFailDecodingGalleryImage();
		void onFailDecoding();
	}

	@Override
	public void onSuccessDecode(CodeClientResult result) {
		if(mIsGalleryDecode){
			mListener.onFinishDecodingGalleryImage(result);
		}else{
			mListener.onFinishDecoding(result);
		}
	}

	@Override
	public void onErrorDecode(int state) {
		if(mIsGalleryDecode){
			mListener.onFailDecodingGalleryImage();
		}else{
			mListener.onFailDecoding();
		}
	}
	
}
