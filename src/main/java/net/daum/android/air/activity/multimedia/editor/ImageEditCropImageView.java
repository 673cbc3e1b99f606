/*
 * Lets the user pick a crop region on an image shown in the view, with either a free shape or a
 * fixed width-to-height ratio. setImagePit fits the drawable into the view with a small margin,
 * centers it, and starts the crop rectangle over the whole picture (or the largest centered
 * rectangle with the ratio). onTouch picks a handle on ACTION_DOWN and reshapes or moves the crop
 * on each ACTION_MOVE, keeping it inside the displayed image. onDraw dims everything outside the
 * crop and draws its border and handles. getCropRect converts the crop from view pixels to source
 * pixels, so setImageSize must have been called first, and setRatioXY only takes effect on the
 * next fit.
 */
package net.daum.android.air.activity.multimedia.editor;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import net.daum.android.air.R;

// 이미지 잘라내기 기능. 겸용 컴포넌트.
public class ImageEditCropImageView extends ImageView implements View.OnTouchListener {
	
	// 가로/세로 비율고정
	private static final float DEFAULT_RATIO = -1;
	/**
	 * Width divided by height of the crop; DEFAULT_RATIO (-1) means free. Free mode uses four
	 * corner handles, while a fixed ratio uses four edge-midpoint handles instead.
	 */
	private float mRatioXY = DEFAULT_RATIO;
	
	/**
	 * View size captured at the last fit, in pixels.
	 */
	private float viewWidth;
	private float viewHeight;
	
	/**
	 * Handle bar thickness and length in view pixels, shared by both handle styles in onDraw.
	 */
	private static final int CROP_CORNER_WIDTH = 6;
	private static final int CROP_CORNER_LEHGTH = 20;
	
	/**
	 * Source image size in the displayed orientation, set only by setImageSize; getCropRect scales
	 * by it.
	 */
	private int mImageWidth;
	private int mImageHeight;
	
	private Paint mPaintLine;
	/**
	 * Smallest allowed crop side in view pixels, used for both width and height while resizing.
	 */
	private static final int CROP_MIN_WIDTH = 70;
	/**
	 * Half-width of the touch zone around a handle: a touch within 35 px on either side of an edge
	 * counts.
	 */
	private static final int CROP_MOVE_DETECT_MARGIN = 35;
	/**
	 * Total space taken off the view size when fitting, so a centered image leaves 3 px on each
	 * side.
	 */
	private static final int IMAGE_MARGIN = 6;
	private static final int DIM_COLOR = 0x80000000;
	/**
	 * Current crop rectangle in view coordinates, drawn by onDraw and converted by getCropRect.
	 */
	private float cropStartX;
	private float cropStartY;
	private float cropEndX;
	private float cropEndY;
	/**
	 * Bounds of the displayed image in view coordinates; every move keeps the crop inside them.
	 */
	private float imageStartX;
	private float imageEndX;
	private float imageStartY;
	private float imageEndY;
	/**
	 * Crop rectangle saved at ACTION_DOWN. Moves are computed from this copy plus the total finger
	 * travel since the touch began, so small steps never pile up rounding or clamping errors.
	 */
	private float saveCropStartX;
	private float saveCropStartY;
	private float saveCropEndX;
	private float saveCropEndY;
	
	/**
	 * Which handle the current gesture is using; NONE when idle or when the touch missed the crop.
	 */
	private int mode = NONE;
	private PointF start = new PointF();
	/**
	 * Ensures onLayout fits the image only once, after the view first has a real size.
	 */
	private boolean isInit = false;

	private static final int NONE = 0;
	private static final int LEFT_TOP = 1;
	private static final int RIGHT_TOP = 2;
	private static final int LEFT_BOTTOM = 3;
	private static final int RIGHT_BOTTOM = 4;
	private static final int DRAG = 5;
	private static final int LEFT = 6;
	private static final int TOP = 7;
	private static final int RIGHT = 8;
	private static final int BOTTOM = 9;
	
	
	/**
	 * Semi-transparent black used to shade the area outside the crop.
	 */
	private Paint mPaintDim;
	/**
	 * The even-odd fill rule makes the crop shape a hole inside the full-view rectangle, so only
	 * the outside gets shaded.
	 */
	private Path mClipPath;
	
	private boolean mIsCircleClip;
	/**
	 * Reused in onDraw to avoid allocating a rectangle on every frame.
	 */
	private RectF mRect;
	
	/**
	 * Sets up both paints, makes the view its own touch listener, and switches to matrix scaling
	 * so setImagePit can place the image itself.
	 */
	public ImageEditCropImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		// 선
		mPaintLine = new Paint();
		mPaintLine.setColor(0xff4fc6ff);
		
		// 그림자
		mPaintDim = new Paint(Paint.ANTI_ALIAS_FLAG);
		mPaintDim.setColor(DIM_COLOR);
		
		setOnTouchListener(this);
		setScaleType(ScaleType.MATRIX);
		if(attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageEditCropImageView);
			if(a != null) {
				// Index 0 of the styleable is read as the circle-clip flag, defaulting to a
				// rectangle.
				mIsCircleClip = a.getBoolean(0, false);
				a.recycle();
			}
		}
		mClipPath = new Path();
		mClipPath.setFillType(Path.FillType.EVEN_ODD);
		// The crop coordinates are still zero here; mRect is only a holder that onDraw overwrites.
		mRect = new RectF(cropStartX, cropStartY, cropEndX, cropEndY);
	}
	public ImageEditCropImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}
	public ImageEditCropImageView(Context context) {
		this(context, null);
	}
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is overlaid until a drawable is set.
		if(getDrawable() != null) {
			mClipPath.reset();
			mRect.set(0, 0, getWidth(), getHeight());
			mClipPath.addRect(mRect, Path.Direction.CW);
			// 반투명
			mRect.set(cropStartX, cropStartY, cropEndX, cropEndY);
			// A circular clip changes only the shaded hole; the border below and getCropRect stay
			// rectangular.
			if(isCircleClip())
				mClipPath.addOval(mRect, Path.Direction.CCW);
			else
				mClipPath.addRect(mRect, Path.Direction.CCW);
			canvas.drawPath(mClipPath, mPaintDim);
			
			// 파란테두리
			mPaintLine.setStyle(Paint.Style.STROKE);
			canvas.drawRect(cropStartX, cropStartY, cropEndX, cropEndY, mPaintLine);
			
			// 꼭지점
			mPaintLine.setStyle(Paint.Style.FILL);
			// Handles are shown only while idle, so they vanish during a gesture and return when
			// ACTION_UP resets mode.
			if(mode == NONE) {
				// Free mode draws L-shaped corners, each made of two bars of 20 by 6 px inside the
				// crop.
				if(mRatioXY == DEFAULT_RATIO) {
					// 왼쪽,위
					canvas.drawRect(cropStartX, cropStartY, cropStartX + CROP_CORNER_LEHGTH, cropStartY + CROP_CORNER_WIDTH, mPaintLine);
					// 오른쪽 위
					canvas.drawRect(cropEndX - CROP_CORNER_LEHGTH, cropStartY, cropEndX, cropStartY + CROP_CORNER_WIDTH, mPaintLine);
					// 오른쪽 위2
					canvas.drawRect(cropEndX - CROP_CORNER_WIDTH, cropStartY, cropEndX, cropStartY + CROP_CORNER_LEHGTH, mPaintLine);
					// 오른쪽 아래
					canvas.drawRect(cropEndX - CROP_CORNER_WIDTH, cropEndY - CROP_CORNER_LEHGTH, cropEndX, cropEndY, mPaintLine);
					// 왼쪽 위2
					canvas.drawRect(cropStartX, cropStartY, cropStartX + CROP_CORNER_WIDTH, cropStartY + CROP_CORNER_LEHGTH, mPaintLine);
					// 왼쪽 아래
					canvas.drawRect(cropStartX, cropEndY - CROP_CORNER_LEHGTH, cropStartX + CROP_CORNER_WIDTH, cropEndY, mPaintLine);
					// 왼쪽 아래2
					canvas.drawRect(cropStartX, cropEndY - CROP_CORNER_WIDTH, cropStartX + CROP_CORNER_LEHGTH, cropEndY, mPaintLine);
					// 오른쪽 아래2
					canvas.drawRect(cropEndX - CROP_CORNER_LEHGTH, cropEndY - CROP_CORNER_WIDTH, cropEndX, cropEndY, mPaintLine);
				} else {
					// 위
					canvas.drawRect((cropStartX + cropEndX - CROP_CORNER_LEHGTH) / 2, cropStartY - CROP_CORNER_WIDTH, (cropStartX + cropEndX + CROP_CORNER_LEHGTH) / 2, cropStartY + CROP_CORNER_WIDTH, mPaintLine);
					// 왼쪽
					canvas.drawRect(cropStartX - CROP_CORNER_WIDTH, (cropStartY + cropEndY - CROP_CORNER_LEHGTH) / 2, cropStartX + CROP_CORNER_WIDTH, (cropStartY + cropEndY + CROP_CORNER_LEHGTH) / 2, mPaintLine);
					// 아래
					canvas.drawRect((cropStartX + cropEndX - CROP_CORNER_LEHGTH) / 2, cropEndY - CROP_CORNER_WIDTH, (cropStartX + cropEndX + CROP_CORNER_LEHGTH) / 2, cropEndY + CROP_CORNER_WIDTH, mPaintLine);
					// 오른쪽
					canvas.drawRect(cropEndX - CROP_CORNER_WIDTH, (cropStartY + cropEndY - CROP_CORNER_LEHGTH) / 2, cropEndX + CROP_CORNER_WIDTH, (cropStartY + cropEndY + CROP_CORNER_LEHGTH) / 2, mPaintLine);
				}
			}
		}
	}
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		// Before the first layout getWidth() is zero, so the first fit is deferred until sizes are
		// known.
		if(!isInit) {
			init();
			isInit = true;
		}
	}
	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		// The flag is cleared so that, if this runs before layout with a zero-sized view, onLayout
		// fits again with the real size.
		isInit = false;
		init();
	}
	/**
	 * Records the source size for getCropRect. For 90 or 270 degrees the sides are swapped so they
	 * match the rotated picture on screen. For example, 3000 by 4000 at 90 becomes 4000 by 3000.
	 * Any other degree value keeps w and h as given.
	 */
	public void setImageSize(int w, int h, int degree) {
		mImageWidth = w;
		mImageHeight = h;
		if(degree == 90 || degree == 270) {
			mImageWidth = h;
			mImageHeight = w;
		}
	}
	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		isInit = false;
		init();
	}
	@Override
	public void setImageResource(int resId) {
		super.setImageResource(resId);
		isInit = false;
		init();
	}
	public void init() {
		setImagePit();
	}
	/**
	 * Sets the same drawable again to rerun the fit, e.g. after setRatioXY or a size change. This
	 * also resets the crop.
	 */
	public void refitImage() {
		setImageDrawable(getDrawable());
	}
	/**
	 * Builds an image matrix that scales the drawable uniformly and centers it, then records the
	 * image bounds and the starting crop. Example: a 1080x1920 view and a 4000x3000 image.
	 * Landscape, so it first scales to a height of 1914 (0.638). The width of 2552 overflows 1074,
	 * so the scale becomes 1074/4000 = 0.2685, giving 1074x805. That is placed at (3, 557.5).
	 */
	private void setImagePit() {
		float[] value = new float[9];
		Matrix matrix = new Matrix();
		// A fresh Matrix is the identity, so value starts with scale 1 and translation 0.
		matrix.getValues(value);
		
		viewWidth = (float) getWidth();
		viewHeight = (float) getHeight();
		
		Drawable d = getDrawable();
		// With no drawable, only the view size is refreshed and the crop keeps its old values.
		if (d == null)
			return;

		int imageWidth = d.getIntrinsicWidth();
		int imageHeight = d.getIntrinsicHeight();
		// With the identity scale this is just the intrinsic size; it is recomputed below once the
		// real scale is chosen.
		int scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		int scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

		value[Matrix.MTRANS_X] = 0f;
		value[Matrix.MTRANS_Y] = 0f;

		boolean isLandscape = false;
		// Landscape images are first fitted by height and portrait or square ones by width; the
		// overflow checks below then shrink the scale if the other side does not fit.
		if (imageWidth > imageHeight) {
			isLandscape = true;
		}

		if (isLandscape == false) {
			value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) (viewWidth - IMAGE_MARGIN) / (float) imageWidth;
		}
		if (isLandscape == true)
			value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) (viewHeight - IMAGE_MARGIN) / (float) (imageHeight);

		// 이미지가 화면을 넘을 경우
		scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

		if (scaleWidth > viewWidth - IMAGE_MARGIN) {
			value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) (viewWidth - IMAGE_MARGIN) / (float) imageWidth;
		}
		if (scaleHeight > viewHeight - IMAGE_MARGIN) {
			value[Matrix.MSCALE_X] = value[Matrix.MSCALE_Y] = (float) (viewHeight - IMAGE_MARGIN) / (float) imageHeight;
		}

		// 비율 조정 되었을 시에 크기 재계산
		scaleWidth = (int) (imageWidth * value[Matrix.MSCALE_X]);
		scaleHeight = (int) (imageHeight * value[Matrix.MSCALE_Y]);

		// 이미지를 센터링 시키기 위한 좌표 계산
		value[Matrix.MTRANS_X] = viewWidth / 2 - (float) scaleWidth / 2;
		value[Matrix.MTRANS_Y] = viewHeight / 2 - (float) scaleHeight / 2;

		matrix.setValues(value);
		setImageMatrix(matrix);

		imageStartX = (viewWidth - scaleWidth) / 2;
		imageEndX = imageStartX + scaleWidth;
		imageStartY = (viewHeight - scaleHeight) / 2;
		imageEndY = imageStartY + scaleHeight;

		float startCropWidth, startCropHeight;
		// Free mode starts with the crop covering the whole image. With a ratio, the crop takes
		// the full width if that height fits, otherwise the full height. For ratio 1 on 1074x805,
		// 1074 is not below 805, so the crop is 805x805, centered.
		if (mRatioXY == DEFAULT_RATIO) {
			startCropWidth = scaleWidth;
			startCropHeight = scaleHeight;
		} else {
			if (scaleWidth / mRatioXY < scaleHeight) {
				startCropWidth = scaleWidth;
				startCropHeight = startCropWidth / mRatioXY;
			} else {
				startCropHeight = scaleHeight;
				startCropWidth = startCropHeight * mRatioXY;
			}
		}

		cropStartX = (viewWidth - startCropWidth) / 2;
		cropEndX = cropStartX + startCropWidth;
		cropStartY = (viewHeight - startCropHeight) / 2;
		cropEndY = cropStartY + startCropHeight;
	}
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		int action = event.getAction();
		int maskedAction = action & MotionEvent.ACTION_MASK;
		float difX, difY;
		switch (maskedAction) {
		case MotionEvent.ACTION_DOWN:
			saveCropStartX = cropStartX;
			saveCropStartY = cropStartY;
			saveCropEndX = cropEndX;
			saveCropEndY = cropEndY;
			start.set(event.getX(), event.getY());
			mode = NONE;
			
			// Each handle needs the touch within the margin of both lines it sits on. The left or
			// top test runs first, so where zones overlap on a small crop, that handle wins.
			if (mRatioXY == DEFAULT_RATIO) {
				if (event.getX() < cropStartX + CROP_MOVE_DETECT_MARGIN && event.getX() >= cropStartX - CROP_MOVE_DETECT_MARGIN) {
					// 왼쪽, 위
					if (event.getY() < cropStartY + CROP_MOVE_DETECT_MARGIN && event.getY() >= cropStartY - CROP_MOVE_DETECT_MARGIN) {
						mode = LEFT_TOP;
					// 왼쪽, 아래
					} else if (event.getY() < cropEndY + CROP_MOVE_DETECT_MARGIN && event.getY() >= cropEndY - CROP_MOVE_DETECT_MARGIN) {
						mode = LEFT_BOTTOM;
					}
				// 오른쪽
				} else if (event.getX() < cropEndX + CROP_MOVE_DETECT_MARGIN && event.getX() >= cropEndX - CROP_MOVE_DETECT_MARGIN) {
					// 오른쪽, 위
					if (event.getY() < cropStartY + CROP_MOVE_DETECT_MARGIN && event.getY() >= cropStartY - CROP_MOVE_DETECT_MARGIN) {
						mode = RIGHT_TOP;
					// 오른쪽, 아래
					} else if (event.getY() < cropEndY + CROP_MOVE_DETECT_MARGIN && event.getY() >= cropEndY - CROP_MOVE_DETECT_MARGIN) {
						mode = RIGHT_BOTTOM;
					}
				}
			} else {
				// 가로 가운데
				if (event.getX() >= (cropStartX + cropEndX) / 2 - CROP_MOVE_DETECT_MARGIN && event.getX() < (cropStartX + cropEndX) / 2 + CROP_MOVE_DETECT_MARGIN) {
					// 위쪽 가운데
					if (event.getY() < cropStartY + CROP_MOVE_DETECT_MARGIN && event.getY() >= cropStartY - CROP_MOVE_DETECT_MARGIN) {
						mode = TOP;
					// 아래쪽 가운데
					} else if (event.getY() < cropEndY + CROP_MOVE_DETECT_MARGIN && event.getY() >= cropEndY - CROP_MOVE_DETECT_MARGIN) {
						mode = BOTTOM;
					}
				// 세로 가운데
				} else if (event.getY() >= (cropStartY + cropEndY) / 2 - CROP_MOVE_DETECT_MARGIN && event.getY() < (cropStartY + cropEndY) / 2 + CROP_MOVE_DETECT_MARGIN) {
					// 왼쪽 가운데
					if (event.getX() < cropStartX + CROP_MOVE_DETECT_MARGIN && event.getX() >= cropStartX - CROP_MOVE_DETECT_MARGIN) {
						mode = LEFT;
					// 오른쪽 가운데
					} else if (event.getX() < cropEndX + CROP_MOVE_DETECT_MARGIN && event.getX() >= cropEndX - CROP_MOVE_DETECT_MARGIN) {
						mode = RIGHT;
					}
				}
			}
			// 가운데를 눌렀을 경우 이동시킨다.
			if (mode == NONE && event.getX() > cropStartX && event.getX() < cropEndX && event.getY() > cropStartY && event.getY() < cropEndY) {
				mode = DRAG;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (mode != NONE) {
				difX = event.getX() - start.x;
				difY = event.getY() - start.y;

				// Dragging keeps the size and clamps the shift so the crop stays inside the image.
				// For example, if the crop starts at x 3 with image start 3, a shift of -50 is
				// clamped to 0.
				if (mode == DRAG) {
					if (saveCropStartX + difX < imageStartX) // 왼쪽이미지한계
						difX = imageStartX - saveCropStartX;
					else if (saveCropStartX + difX > imageEndX - (saveCropEndX - saveCropStartX)) // 오른쪽 이미지 한계
						difX = imageEndX - (saveCropEndX - saveCropStartX) - saveCropStartX;

					if (saveCropStartY + difY < imageStartY) // 위쪽 이미지 한계
						difY = imageStartY - saveCropStartY;

					else if (saveCropStartY + difY > imageEndY - (saveCropEndY - saveCropStartY)) // 아래쪽
																								// 이미지
																								// 한계
						difY = imageEndY - (saveCropEndY - saveCropStartY) - saveCropStartY;
					cropStartX = saveCropStartX + difX;
					cropStartY = saveCropStartY + difY;
					cropEndX = saveCropEndX + difX;
					cropEndY = saveCropEndY + difY;
				} else if (mRatioXY == DEFAULT_RATIO) {
					switch (mode) {
					case LEFT_TOP:
						if (saveCropStartX + difX < imageStartX)
							cropStartX = imageStartX;
						else if (saveCropStartX + difX > saveCropEndX - CROP_MIN_WIDTH)
							cropStartX = saveCropEndX - CROP_MIN_WIDTH;
						else
							cropStartX = saveCropStartX + difX;

						if (saveCropStartY + difY < imageStartY)
							cropStartY = imageStartY;
						else if (saveCropStartY + difY > saveCropEndY - CROP_MIN_WIDTH)
							cropStartY = saveCropEndY - CROP_MIN_WIDTH;
						else
							cropStartY = saveCropStartY + difY;

						break;
					case RIGHT_TOP:

						if (saveCropEndX + difX > imageEndX)
							cropEndX = imageEndX;
						else if (saveCropEndX + difX < saveCropStartX + CROP_MIN_WIDTH)
							cropEndX = saveCropStartX + CROP_MIN_WIDTH;
						else
							cropEndX = saveCropEndX + difX;

						if (saveCropStartY + difY < imageStartY)
							cropStartY = imageStartY;
						else if (saveCropStartY + difY > saveCropEndY - CROP_MIN_WIDTH)
							cropStartY = saveCropEndY - CROP_MIN_WIDTH;
						else
							cropStartY = saveCropStartY + difY;
						break;
					case LEFT_BOTTOM:

						if (saveCropStartX + difX < imageStartX)
							cropStartX = imageStartX;
						else if (saveCropStartX + difX > saveCropEndX - CROP_MIN_WIDTH)
							cropStartX = saveCropEndX - CROP_MIN_WIDTH;
						else
							cropStartX = saveCropStartX + difX;

						if (saveCropEndY + difY > imageEndY)
							cropEndY = imageEndY;
						else if (saveCropEndY + difY < saveCropStartY + CROP_MIN_WIDTH)
							cropEndY = saveCropStartY + CROP_MIN_WIDTH;
						else
							cropEndY = saveCropEndY + difY;

						break;
					case RIGHT_BOTTOM:

						if (saveCropEndX + difX > imageEndX)
							cropEndX = imageEndX;
						else if (saveCropEndX + difX < saveCropStartX + CROP_MIN_WIDTH)
							cropEndX = saveCropStartX + CROP_MIN_WIDTH;
						else
							cropEndX = saveCropEndX + difX;

						if (saveCropEndY + difY > imageEndY)
							cropEndY = imageEndY;
						else if (saveCropEndY + difY < saveCropStartY + CROP_MIN_WIDTH)
							cropEndY = saveCropStartY + CROP_MIN_WIDTH;
						else
							cropEndY = saveCropEndY + difY;

						break;
					}
				} else {
					// With a fixed ratio, the dragged edge moves and the two perpendicular edges
					// grow or shrink by half the matching amount each, so the crop stays centered
					// on that axis. After clamping, the primary shift is recomputed from the
					// clamped secondary shift so the ratio is kept.
					switch (mode) {
					case LEFT:
						if (saveCropStartX + difX < imageStartX)
							difX = imageStartX - saveCropStartX;
						else if (saveCropStartX + difX > saveCropEndX - CROP_MIN_WIDTH)
							difX = saveCropEndX - CROP_MIN_WIDTH - saveCropStartX;
						// Example at ratio 1: dragging left by 20 (difX -20) gives difY 10, so top
						// goes up 10 and bottom down 10. Height and width both grow by 20.
						difY = -difX / mRatioXY / 2;

						if (saveCropStartY - difY < imageStartY)
							difY = saveCropStartY - imageStartY;
						else if (saveCropStartY - difY > saveCropEndY - CROP_MIN_WIDTH)
							difY = saveCropStartY - (saveCropEndY - CROP_MIN_WIDTH);

						if (saveCropEndY + difY > imageEndY)
							difY = imageEndY - saveCropEndY;
						else if (saveCropEndY + difY < saveCropStartY + CROP_MIN_WIDTH)
							difY = (saveCropStartY + CROP_MIN_WIDTH) - saveCropEndY;

						// Recomputed after the top and bottom clamps, so a blocked height also
						// limits how far the left edge moves. The right edge is untouched in this
						// mode.
						difX = -difY * mRatioXY * 2;

						cropStartX = saveCropStartX + difX;
						cropStartY = saveCropStartY - difY;
						cropEndY = saveCropEndY + difY;

						break;
					case TOP:
						if (saveCropStartY + difY < imageStartY)
							difY = imageStartY - saveCropStartY;
						else if (saveCropStartY + difY > saveCropEndY - CROP_MIN_WIDTH)
							difY = saveCropEndY - CROP_MIN_WIDTH - saveCropStartY;
						// Top edge version: a width change of -difY*ratio is split between the
						// left and right sides.
						difX = -difY * mRatioXY / 2;

						if (saveCropStartX - difX < imageStartX)
							difX = saveCropStartX - imageStartX;
						else if (saveCropStartX - difX > saveCropEndX - CROP_MIN_WIDTH)
							difX = saveCropStartX - (saveCropEndX - CROP_MIN_WIDTH);

						if (saveCropEndX + difX > imageEndX)
							difX = imageEndX - saveCropEndX;
						else if (saveCropEndX + difX < saveCropStartX + CROP_MIN_WIDTH)
							difX = (saveCropStartX + CROP_MIN_WIDTH) - saveCropEndX;

						difY = -difX / mRatioXY * 2;

						cropStartY = saveCropStartY + difY;
						cropStartX = saveCropStartX - difX;
						cropEndX = saveCropEndX + difX;

						break;
					case RIGHT:
						if (saveCropEndX + difX > imageEndX)
							difX = imageEndX - saveCropEndX;
						else if (saveCropEndX + difX < saveCropStartX + CROP_MIN_WIDTH)
							difX = saveCropStartX + CROP_MIN_WIDTH - saveCropEndX;
						// Right edge version: same as LEFT with signs flipped, since moving right
						// grows the crop.
						difY = difX / mRatioXY / 2;

						if (saveCropStartY - difY < imageStartY)
							difY = saveCropStartY - imageStartY;
						else if (saveCropStartY - difY > saveCropEndY - CROP_MIN_WIDTH)
							difY = saveCropStartY - (saveCropEndY - CROP_MIN_WIDTH);

						if (saveCropEndY + difY > imageEndY)
							difY = imageEndY - saveCropEndY;
						else if (saveCropEndY + difY < saveCropStartY + CROP_MIN_WIDTH)
							difY = (saveCropStartY + CROP_MIN_WIDTH) - saveCropEndY;

						difX = difY * mRatioXY * 2;

						cropEndX = saveCropEndX + difX;
						cropStartY = saveCropStartY - difY;
						cropEndY = saveCropEndY + difY;

						break;
					case BOTTOM:
						if (saveCropEndY + difY > imageEndY)
							difY = imageEndY - saveCropEndY;
						else if (saveCropEndY + difY < saveCropStartY + CROP_MIN_WIDTH)
							difY = saveCropStartY + CROP_MIN_WIDTH - saveCropEndY;
						// Bottom edge version of the TOP logic, with growth going downward.
						difX = difY * mRatioXY / 2;

						if (saveCropStartX - difX < imageStartX)
							difX = saveCropStartX - imageStartX;
						else if (saveCropStartX - difX > saveCropEndX - CROP_MIN_WIDTH)
							difX = saveCropStartX - (saveCropEndX - CROP_MIN_WIDTH);

						if (saveCropEndX + difX > imageEndX)
							difX = imageEndX - saveCropEndX;
						else if (saveCropEndX + difX < saveCropStartX + CROP_MIN_WIDTH)
							difX = (saveCropStartX + CROP_MIN_WIDTH) - saveCropEndX;

						difY = difX / mRatioXY * 2;

						cropEndY = saveCropEndY + difY;
						cropStartX = saveCropStartX - difX;
						cropEndX = saveCropEndX + difX;

						break;
					}
				}

				// Redraws after each move so the shade, border and hidden handles follow the
				// finger.
				invalidate();
			}
			break;
		case MotionEvent.ACTION_UP:

			if (mode != NONE) {
				invalidate();
			}
			// Returning to NONE brings the handles back on the next draw. Other actions fall to
			// default and leave mode as it is.
			mode = NONE;
			break;
		default:
			break;
		}
		return true;
	}

	/**
	 * Maps the crop from view pixels to source pixels. Because the fit uses one uniform scale, the
	 * width ratio also serves for y. Example: a 4000 px wide source shown 1074 px wide gives ratio
	 * 3.724, so a crop edge 100 px right of imageStartX becomes x 372. The Rect holds left, top,
	 * right and bottom, not a width and height.
	 */
	public Rect getCropRect() {
		float ratio = ((float) mImageWidth / (imageEndX - imageStartX));
		int x, y, xw, yh;
		x = (int) ((cropStartX - imageStartX) * ratio);
		y = (int) ((cropStartY - imageStartY) * ratio);
		xw = (int) ((cropEndX - imageStartX) * ratio);
		yh = (int) ((cropEndY - imageStartY) * ratio);
		
		// 전체영역일때는 잘라낼필요 없음. 0,0,0,0 리턴
		if ((cropEndX - cropStartX) * ratio == mImageWidth
			&& (cropEndY - cropStartY) * ratio == mImageHeight) {
			return new Rect(0, 0, 0, 0);
		}
		return new Rect(x, y, xw, yh);
	}
	/**
	 * Stores width/height, e.g. 16 and 9 give 1.78. The on-screen crop is only reshaped when
	 * setImagePit runs again, through refitImage or a new image.
	 */
	public void setRatioXY(float width, float height) {
		mRatioXY = width / height;
	}
	public boolean isCircleClip() {
		return mIsCircleClip;
	}
	/**
	 * Only changes the shaded hole in onDraw; the view is not redrawn here.
	 */
	public void setCircleClip(boolean isCircleClip) {
		mIsCircleClip = isCircleClip;
	}
}
