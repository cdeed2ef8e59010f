/*
 * Counts started activities to tell whether the app is in the foreground. The first get seeds the
 * count from the process importance and registers for lifecycle callbacks. After that, each start
 * adds one and each stop takes one away.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

/**
 * Tracks whether any activity of the app is started. The first get registers it with the
 * application and takes the current state from the process importance.
 */
public class Foreground implements Application.ActivityLifecycleCallbacks {

    private static Foreground instance;

    /**
     * Started minus stopped activities, kept at zero or above.
     */
    private int startedCount;

    /**
     * Seeds one when the app is already visible, since activities started before registration are
     * never reported.
     */
    private Foreground(boolean foreground) {
        startedCount = foreground ? 1 : 0;
    }

    public static Foreground get(Context context) {
        if (instance == null) {
            ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
            ActivityManager.getMyMemoryState(info);
            // Lower importance values are more important, so anything up to IMPORTANCE_VISIBLE
            // counts as foreground.
            instance = new Foreground(info.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
            ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(instance);
        }
        return instance;
    }

    public boolean isForeground() {
        return startedCount > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A stop for an activity whose start came before registration could take the count below
        // zero; it stays at zero instead.
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
