/*
 * Activity styled as a dialog: after the base setup, it dims the content behind its window.
 */
package net.daum.android.air.activity;

import android.os.Bundle;
import android.view.WindowManager;

public class BaseDialog extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setEffects();
    }

    private void setEffects() {
        WindowManager.LayoutParams lpWindow = getWindow().getAttributes();
        // The assignment replaces any existing window flags with FLAG_DIM_BEHIND alone, and a
        // dimAmount of 0.75 darkens the background by three quarters.
        lpWindow.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        lpWindow.dimAmount = 0.75f;
        getWindow().setAttributes(lpWindow);
    }
}
