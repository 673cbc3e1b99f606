/*
 * Draws an image inside a filled circular frame, optionally ringed by a thin border, and rotates
 * the image about the view center. The constructor reads frame width, fill color and border color
 * from styled attributes, then puts the parent into oval mode, so non-null bitmaps are wrapped by
 * the parent's setImageBitmap. onDraw paints the frame first and the image second, so the image
 * sits on top of the circle. The frame width is also applied as padding on every side, which
 * shrinks the image inside the circle.
 */
package net.daum.android.air.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;

import net.daum.android.air.R;

public class CircleFrameImageView extends RoundedImageView {
    private int mFrameWidth;
    /**
     * Reused by drawFrameArea, which resets it to the current view size on each draw.
     */
    private RectF dst;
    private Rect mDst;
    private Paint mPaint;
    private int mColor;
    private int mBorderColor;
    /**
     * Rotation in degrees applied around the view center in onDraw; a new value shows on the next
     * draw.
     */
    private float mDegree;
    /**
     * One dip in pixels, set only inside the attribute branch; otherwise it stays 0.
     */
    private float mBorderWidth;

    public CircleFrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.CircleFrameImageView);

        if (a != null) {
            // Read exterior attributes over attrs.xml
            int width = a.getInteger(0, 0);
            setFrameWith(width);

            int border_color = a.getColor(2, 0);
            setBorderColor(border_color);

            // Fill color of the circle, read as an integer with white as the default.
            int color = a.getInteger(1, Color.WHITE);
            setColor(color);
            a.recycle();

            // For example, at density 2.0 the border is 2 pixels wide.
            mBorderWidth = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                            .getDisplayMetrics());
        }

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        // The size is 0 here because the view is not laid out yet; drawFrameArea sets the real
        // size before drawing.
        dst = new RectF(0, 0, getWidth(), getHeight());
        mDst = new Rect();
        applyOvalRoundClipping();
    }

    @Override
    public void setAlpha(float alpha) {
        super.setAlpha(alpha);
        // Alpha value to apply on actual ImageView's alpha value
        if (mPaint != null) {
            // Maps 0..1 to 0..255 with truncation, so 0.5 gives 127. The null check covers calls
            // made before this constructor creates mPaint.
            mPaint.setAlpha((int) (alpha * 255));
        }
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        // A null bitmap is not passed to the parent, which in oval mode would wrap it in a
        // drawable. With no drawable, onDraw skips the image.
        if (bm == null) {
            setImageDrawable(null);
        } else {
            super.setImageBitmap(bm);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mFrameWidth > 0) {
            drawFrameArea(canvas);
        }

        if (getDrawable() != null) {
            canvas.save();
            // save and restore keep the rotation from carrying over to later drawing on the same
            // canvas.
            canvas.rotate(mDegree, getWidth() / 2, getHeight() / 2);
            super.onDraw(canvas);
            canvas.restore();
        }
    }

    private void drawFrameArea(Canvas canvas) {
        mPaint.setColor(getColor());
        mPaint.setStyle(Paint.Style.FILL);
        dst.set(0, 0, (float) getWidth(), (float) getHeight());

        // The radius is half the shorter side, so a 100x80 view gets a circle of radius 40
        // centered at (50, 40).
        canvas.drawCircle(dst.centerX(), dst.centerY(),
                Math.min(dst.width() / 2, dst.height() / 2), mPaint);

        // A border color of 0 turns the border off.
        if (getBorderColor() != 0) {
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setStrokeWidth(mBorderWidth);
            mPaint.setColor(getBorderColor());
            // Insetting by half the stroke keeps the whole stroke inside the view. With a 2-pixel
            // stroke on a 100x80 view, the radius becomes 39 and the stroke's outer edge lands at
            // 40.
            dst.inset(mBorderWidth / 2, mBorderWidth / 2);
            canvas.drawCircle(dst.centerX(), dst.centerY(),
                    Math.min(dst.width() / 2, dst.height() / 2), mPaint);
        }
    }

    public int getFrameWith() {
        return mFrameWidth;
    }

    /**
     * It sets the size of frame. The width will be applied as DIP unit.
     */
    public void setFrameWith(int width) {
        // Truncated to whole pixels, so 5 dip at density 1.5 gives 7.5 and then 7.
        mFrameWidth = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, width, getResources()
                        .getDisplayMetrics());

        // Apply padding with the size of frame
        setPadding(mFrameWidth, mFrameWidth, mFrameWidth, mFrameWidth);
    }

    public int getColor() {
        return mColor;
    }

    public void setColor(int color) {
        mColor = color;
    }

    public int getBorderColor() {
        return mBorderColor;
    }

    public void setBorderColor(int backgroundColor) {
        mBorderColor = backgroundColor;
    }

    public float getDegree() {
        return mDegree;
    }

    public void setDegree(float degree) {
        mDegree = degree;
    }
}
