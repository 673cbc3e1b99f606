/*
 * Draws a circular progress ring: a blue arc clockwise from 12 o'clock for the done part, then a
 * gray arc for the rest. The value is a fraction from 0 to 1, because it is multiplied by 360
 * degrees. Setting it requests a redraw.
 */
package net.daum.android.air.activity.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class PercentageCircularView extends View{
	private float mPercentage;

	public PercentageCircularView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public PercentageCircularView(Context context) {
		super(context);
	}

	public PercentageCircularView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
	}
	
	public float getmPercentage() {
		return mPercentage;
	}

	public void setmPercentage(float percentage) {
		this.mPercentage = percentage;
		invalidate();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float width = getWidth();
		float height = getHeight();
		float radius;
		// The 9-pixel stroke is taken off the radius. For example, a 100x80 view gets radius 40 -
		// 9 = 31, centered at (50, 40).
		int stroke =9;
		if (width > height) {
			radius = (height / 2) - stroke;
		} else {
			radius = (width / 2) - stroke;
		}
		
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(Color.argb(255, 0x49, 0xa4, 0xf9));
		paint.setStrokeWidth(stroke);
		paint.setStyle(Paint.Style.STROKE);
		float center_x = width / 2;
		float center_y = height / 2;
		
		// 0.25 gives a 90-degree blue arc; the gray arc then starts at 0 degrees and sweeps 270.
		float degree = mPercentage * 360;
		RectF oval = new RectF();
	    oval.set(center_x - radius, center_y - radius, center_x + radius, center_y + radius);
	    
	    // drawArc starts from 3 o'clock; a start angle of -90 starts it from 12 o'clock.
	    // Progress arc first, then the remaining part.
	    canvas.drawArc(oval, -90, degree, false, paint);
	    
	    // At exactly 1 the blue arc already covers the full circle, so no gray arc is drawn.
	    if (mPercentage != 1) {
		    paint.setColor(Color.argb(255, 0xdb, 0xdb, 0xdb));
		    canvas.drawArc(oval, -90 + degree, (1 - mPercentage)* 360, false, paint);
	    }
	}
}
