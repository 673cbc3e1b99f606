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
        // With fast scroll on, the position is reduced by getCount() and clamped at 0. For
        // example, position 3 with 10 items selects 0.
        if (isFastScrollEnabled()) {
            position -= getCount();
            if (position < 0)
                position = 0;
        }

        super.setSelectionFromTop(position, y);
    }
}
