package com.belrazo.binder.ui.flaggr;

import android.util.SparseBooleanArray;

import com.belrazo.binder.ui.app.ApplicationDelegate;

/**
 * Feature flags. A flag is an R.bool resource whose value is the default; enable and disable
 * override it for the rest of the process.
 */
public class Flaggr {

    private static Flaggr instance;

    private final SparseBooleanArray overrides = new SparseBooleanArray();

    private Flaggr() {
    }

    public static synchronized Flaggr getInstance() {
        if (instance == null) {
            instance = new Flaggr();
        }
        return instance;
    }

    public synchronized boolean isEnabled(int flagResId) {
        int index = overrides.indexOfKey(flagResId);
        if (index >= 0) {
            return overrides.valueAt(index);
        }
        return ApplicationDelegate.getContext().getResources().getBoolean(flagResId);
    }

    public synchronized void enable(int flagResId) {
        overrides.put(flagResId, true);
    }

    public synchronized void disable(int flagResId) {
        overrides.put(flagResId, false);
    }
}
