/*
 * An ImageView that clips its drawing to a shape chosen by one mode field. FULL rounds all four
 * corners by mRadius. HALF and LEFT keep a fixed 10-pixel rounding only on the top or left
 * corners. NONE applies no clip. Oval mode clips nothing in onDraw; instead setImageBitmap wraps
 * the bitmap in a RoundedBitmapDrawable, so the mode must be set before the bitmap. The layer type
 * is hardware from KITKAT_WATCH on and software below.
 */
package net.daum.android.air.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ImageView;

import net.daum.android.air.R;

public class RoundedImageView extends ImageView{
	public final static int CLIPPING_NONE	= 0;
	public final static int CLIPPING_FULL 	= 1;
	public final static int CLIPPING_HALF 	= 2;
	public final static int CLIPPING_LEFT 	= 3;
	public final static int CLIPPING_OVAL 	= 4;
	private RectF mRect;
	private Path mClipPath;
	private int mApplyRoundClipping = CLIPPING_FULL;
	/**
	 * Starts at -1 so the first call with a real ID goes through; a repeat call with the same ID
	 * is skipped.
	 */
	private int mBackgroundResource = -1;
	/**
	 * Used as 7 pixels by the one-argument constructor. The attribute constructor converts its
	 * value from dip.
	 */
	private float mRadius = 7;
	
	public RoundedImageView(Context context) {
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_HARDWARE, null);
		} else {
			ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
		}
		mClipPath = new Path();
		mRect = new RectF();
	}

	public RoundedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT_WATCH) {
			ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_HARDWARE, null);
		} else {
			ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
		}
		
    	final TypedArray a = 
    			context.obtainStyledAttributes(attrs, R.styleable.RoundedImageView, 0, 0);						
        if (a != null) {
            // Read exterior radius in DIP unit
            float radius = a.getInteger(0, 7);
            radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getResources().getDisplayMetrics());
            mRadius = radius;
            a.recycle();
        }		

		mClipPath = new Path();
		mRect = new RectF();
	}
	
	public void applyRoundClipping(boolean clip){
		if (clip) {
			mApplyRoundClipping = CLIPPING_FULL;
		} else {
			mApplyRoundClipping = CLIPPING_NONE;
		}
	}
	
	/**
	 * Normal radius is 7px.
	 * @param radius	set 0 if you don't need to rounded corner 
	 */
	public void setRadius(float radius){
		// Takes pixels with no dip conversion.
		mRadius = radius;
	}
	
	/**
	 * Clipping top left,right corner.
	 */
	public void applyHalfRoundClipping(){
		mApplyRoundClipping = CLIPPING_HALF;
	}
	
	public void applyLeftRoundClipping(){
		mApplyRoundClipping = CLIPPING_LEFT;
	}
	
	/**
	 * Clipping whole frame to make oval
	 */
	public void applyOvalRoundClipping(){
		mApplyRoundClipping = CLIPPING_OVAL;
	}
	
	@Override
	public void setBackgroundResource(int resid) {
		if (mBackgroundResource != resid) {
			mBackgroundResource = resid;
			super.setBackgroundResource(mBackgroundResource);
		}
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		if(mApplyRoundClipping == CLIPPING_OVAL){
			setImageDrawable(new RoundedBitmapDrawable(getResources(), bm));
		}else{
			super.setImageBitmap(bm);
		}
	}	
	
	@Override
	protected void onDraw(Canvas canvas) {
		// With no drawable, nothing is drawn, background clip included.
		if(getDrawable() == null ){
			return;
		}
		
		if(mApplyRoundClipping == CLIPPING_FULL){
			mRect.set(0, 0, getWidth(), getHeight());
			mClipPath.reset();
			mClipPath.addRoundRect(mRect, mRadius, mRadius, Path.Direction.CW);
			canvas.clipPath(mClipPath);
		}
		else if(mApplyRoundClipping == CLIPPING_HALF){
			mRect.set(0, 0, getWidth(), getHeight());
			mClipPath.reset();
			// A rect from y = 10 down is joined to the rounded rect, squaring the bottom corners.
			// This mode always uses 10 pixels, not mRadius.
			mClipPath.addRoundRect(mRect, 10, 10, Path.Direction.CW);
			mRect.set(0, 10, getWidth(), getHeight());
			mClipPath.addRect(mRect, Path.Direction.CW);
			canvas.clipPath(mClipPath);
		}
		else if(mApplyRoundClipping == CLIPPING_LEFT){
			mRect.set(0, 0, getWidth(), getHeight());
			mClipPath.reset();
			mClipPath.addRoundRect(mRect, 10, 10, Path.Direction.CW);
			// A rect from x = 10 across is joined to the rounded rect, squaring the right corners.
			mRect.set(10, 0, getWidth(), getHeight());
			mClipPath.addRect(mRect, Path.Direction.CW);
			canvas.clipPath(mClipPath);
		}

		super.onDraw(canvas);
	}
}
