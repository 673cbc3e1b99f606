// Stand-in for Samsung's SMultiWindowManager: this is not a multi-window device, so no app runs in multi-window.
package com.samsung.spen.lib.multiwindow;

import android.app.ActivityManager;
import android.content.Context;

import java.util.Collections;
import java.util.List;

public class SMultiWindowManager {

    public SMultiWindowManager(Context context) {
    }

    public List<ActivityManager.RunningTaskInfo> getRunningMultiWindowAppList(int flags) {
        return Collections.emptyList();
    }
}
