/*
 * Builds a LinearLayout that adds one decoration child chosen by the current animation theme: for
 * theme type 1 it adds a SnowFallView, and for any other value it stays empty.
 */
package net.daum.android.air.animation;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.business.AirCustomThemeManager;

public class AnimationThemeLayout extends LinearLayout{
	private static final String FILTER = "mypeople";
	private static final boolean TR_LOG = false;
	private static final String TAG = BaseActivity.class.getSimpleName();
	
	private Context mContext;
	
	public AnimationThemeLayout(Context context) {
		super(context);
		this.mContext = context;
		init();
	}
	
	public AnimationThemeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.mContext = context;
		init();
	}
	
	private void init() {
		// The theme is read only once, in the constructors, so a later theme change shows only in
		// a newly built layout.
		int theme = AirCustomThemeManager.getInstance().getAnimationThemeType();
		
		switch (theme) {
			// snow animation theme
			case 1:
				SnowFallView snowFallView = new SnowFallView(mContext);
				addView(snowFallView);
				
				break;
			default:
				break;
		}
	}
	
}
