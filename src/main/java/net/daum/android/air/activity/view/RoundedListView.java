/*
 * A ListView clipped to a rectangle whose bottom two corners are rounded by the attribute radius
 * (default 10 dip) and whose top corners stay square. The clip path is rebuilt from the measured
 * size on each measure and applied in onDraw. A software layer is used.
 */
package net.daum.android.air.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.ListView;

import net.daum.android.air.R;

public final class RoundedListView extends ListView {
	private final Path mRoundedPath 				= new Path();
	private final RectF mRectF 					= new RectF();
	
	private float mRadius = 10;
	private float[] mRoundedTrace;

	public RoundedListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		ViewCompat.setLayerType(this, ViewCompat.LAYER_TYPE_SOFTWARE, null);
    	
    	final TypedArray a = 
    			context.obtainStyledAttributes(attrs, R.styleable.RoundedListView, 0, 0);						
        if (a != null) {
            // Read exterior radius in DIP unit
            float radius = a.getInteger(0, 10);
            radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, radius, getResources().getDisplayMetrics());
            mRadius = radius;
            a.recycle();
        }	
        
        // Pairs of x,y radii for the top-left, top-right, bottom-right and bottom-left corners, so
        // only the bottom ones are rounded. For example, 10 dip at density 3 gives 30 pixels.
        mRoundedTrace = new float[] {
            0, 0,
            0, 0,
            mRadius, mRadius,
            mRadius, mRadius
        };
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		// Reset before rebuilding so shapes from earlier measures do not pile up in the path.
		mRoundedPath.reset();
		mRectF.set(0, 0, getMeasuredWidth(), getMeasuredHeight());
		mRoundedPath.addRoundRect(mRectF, mRoundedTrace, Path.Direction.CW);
		mRoundedPath.close();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Clipping before super.onDraw keeps the list's own drawing inside the rounded shape.
		canvas.clipPath(mRoundedPath);
		super.onDraw(canvas);
	}
}
