/*
 * Applies a requested scroll after the next layout pass, once child sizes are known: either to the
 * far right or to a given point. onLayout consumes each request once, and a right-scroll request
 * wins over a point.
 */
package net.daum.android.air.activity.talkroom;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 수신자를 선택할 때 수신자에 추가되는 부분을 ScrollView로 구현합니다.
 * 수동적으로 스크롤을 이동시킬 수 있기 때문입니다.
 */
public class PickRecipientsHorizontalScrollView extends HorizontalScrollView {

    private boolean mForceScrollToRight = false;
    private Point mForceScrollPoint = new Point(-1, -1);

    public PickRecipientsHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 가장 오른쪽으로 스크롤을 강제로 이동시킵니다.
     * */
    public void forceScrollToRight() {
        mForceScrollToRight = true;
    }

    public void forceScrollTo(int x, int y) {
        mForceScrollPoint.set(x, y);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        if (mForceScrollToRight) {
            super.fullScroll(View.FOCUS_RIGHT);
        }else if (mForceScrollPoint.x != -1 && mForceScrollPoint.y != -1) {
            super.scrollTo(mForceScrollPoint.x, mForceScrollPoint.y);
        }
        mForceScrollToRight = false;
        // Both requests are cleared even when neither was applied, so later layouts do not scroll
        // again.
        mForceScrollPoint.set(-1, -1);
    }

}
