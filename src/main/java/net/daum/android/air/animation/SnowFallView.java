/*
 * Draws a screen of falling snow flakes, each an AnimateDrawable made from one of four theme
 * drawables and a repeating TranslateAnimation. The flakes and their start points are built in
 * onSizeChanged, sized to the larger side of the view. onDraw paints every flake at its start
 * point and then posts a message that calls invalidate 15 ms later, so drawing repeats while the
 * view is shown. When the view is not shown no message is posted and the loop stops until
 * something else invalidates it.
 */
package net.daum.android.air.animation;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirCustomThemeManager;

class SnowFallView extends View {
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final String TAG = BaseActivity.class.getSimpleName();

    private Context mContext;
    /**
     * Created after init() and bound to the looper of the constructing thread; its only job is to
     * call invalidate for the redraw loop in onDraw.
     */
    private Handler mHandler;

    /**
     * Starts at 100 but is replaced by mMaxSize / 15 when the flakes are built, and onDraw loops
     * up to this count.
     */
    private int snow_flake_count = 100;
    private final List<Drawable> drawables = new ArrayList<Drawable>();
    /**
     * The four flake images; each flake picks one of them at random, and a slot may be null if the
     * theme manager has no drawable for it.
     */
    private Drawable[] snow = new Drawable[4];
    /**
     * The size the flakes were last built for; 0 means not built yet, so the first non-zero size
     * builds them.
     */
    private int mMaxSize = 0;
    /**
     * One {x, y} start point per flake, using the same index as drawables.
     */
    private int[][] coords;

    public SnowFallView(Context context) {
        super(context);
        this.mContext = context;
        init();
        mHandler = new Handler() {
            public void handleMessage(Message m) {
                SnowFallView.this.invalidate();
            }
        };
    }

    public SnowFallView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mContext = context;
        init();
        mHandler = new Handler() {
            public void handleMessage(Message m) {
                SnowFallView.this.invalidate();
            }
        };
    }

    private void init() {
        setFocusable(true);
        setFocusableInTouchMode(true);
        snow[0] = initSnowDrawable(R.drawable.theme_animation_item_1);
        snow[1] = initSnowDrawable(R.drawable.theme_animation_item_2);
        snow[2] = initSnowDrawable(R.drawable.theme_animation_item_3);
        snow[3] = initSnowDrawable(R.drawable.theme_animation_item_4);
    }

    private Drawable initSnowDrawable(int res) {
        // Bounds are set to the intrinsic size so the drawable paints at its natural size from the
        // origin, which the canvas translate in onDraw then moves; a null result is passed back
        // unchanged.
        final Drawable snow = AirCustomThemeManager.getInstance().getThemeDrawable(res);
        if(snow != null){
        	snow.setBounds(0, 0, snow.getIntrinsicWidth(), snow.getIntrinsicHeight());
        }
        return snow;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Rebuilds only when the view grows past the last built size, so shrinking or rotating to
        // a smaller size keeps the existing flakes.
        if (mMaxSize < w || mMaxSize < h) {
            mMaxSize = Math.max(w, h);
            mMaxSize += 100;

            Random random = new Random();
            Interpolator interpolator = new LinearInterpolator();

            // Worked example for a 720 x 1280 view: mMaxSize = 1280 + 100 = 1380, so there are
            // 1380 / 15 = 92 flakes.
            snow_flake_count = mMaxSize / 15;
            coords = new int[snow_flake_count][];
            drawables.clear();

            for (int i = 0; i < snow_flake_count; ++i) {
                TranslateAnimation animation =
                        new TranslateAnimation(0, snow_flake_count - random.nextInt(mMaxSize / 5), 0, mMaxSize + 30);
                    // Duration is 13800 ms plus 0..6899 ms in the 1380 example, so flakes fall at
                    // different speeds.
                    animation.setDuration(mMaxSize * 10 + random.nextInt(mMaxSize * 5));
                    animation.setRepeatCount(Animation.INFINITE);
                    animation.initialize(0, 0, 0, 0);
                    animation.setInterpolator(interpolator);

                // Start x is 0..1349 in the example, and y starts at -60, above the top edge.
                coords[i] = new int[]{random.nextInt(mMaxSize - 30), -60};
                drawables.add(new AnimateDrawable(snow[random.nextInt(4)], animation));
                // A random delay of 0..27599 ms in the example spreads out when each flake begins
                // its first fall.
                animation.setStartOffset(random.nextInt(mMaxSize * 20));
                animation.startNow();
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The next frame is scheduled only while the view is shown, which keeps a hidden view from
        // redrawing every 15 ms.
        if(isShown()){
            for (int i = 0; i < snow_flake_count; ++i) {
                final Drawable drawable = drawables.get(i);

                canvas.save();
                canvas.translate(coords[i][0], coords[i][1]);
                drawable.draw(canvas);
                canvas.restore();
            }
            mHandler.sendEmptyMessageDelayed(0, 15);
        }
    }
}
