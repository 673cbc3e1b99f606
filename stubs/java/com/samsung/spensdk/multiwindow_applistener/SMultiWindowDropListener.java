// Stand-in for Samsung's SMultiWindowDropListener: a plain drag listener that accepts drags and hands each drop to onDrop.
package com.samsung.spensdk.multiwindow_applistener;

import android.view.DragEvent;
import android.view.View;

public abstract class SMultiWindowDropListener implements View.OnDragListener {

    public abstract void onDrop(DragEvent event);

    @Override
    public boolean onDrag(View view, DragEvent event) {
        if (event.getAction() == DragEvent.ACTION_DROP) {
            onDrop(event);
        }
        return true;
    }
}
