package net.daum.android.air.activity.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ExpandableListView;

public class CustomExpandableListView extends ExpandableListView {
    public CustomExpandableListView(Context context) {
        super(context);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public CustomExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelectionFromTop(int position, int y) {
        // With fast scroll on, a position at or past getCount() is reduced by getCount(). A valid
        // position, such as the fast-scroll thumb's, is kept.
        if (isFastScrollEnabled() && position >= getCount()) {
            position -= getCount();
        }

        super.setSelectionFromTop(position, y);
    }
}
