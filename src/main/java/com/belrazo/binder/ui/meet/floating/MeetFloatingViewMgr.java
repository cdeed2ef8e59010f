package com.belrazo.binder.ui.meet.floating;

import android.view.View;
import android.view.WindowManager;

/**
 * Owns the small floating window a meet shrinks to while the user is elsewhere in the app.
 * Going back to full screen removes that window.
 */
public class MeetFloatingViewMgr {

    private static MeetFloatingViewMgr instance;

    private View floatingView;
    private WindowManager windowManager;

    private MeetFloatingViewMgr() {
    }

    public static synchronized MeetFloatingViewMgr getInstance() {
        if (instance == null) {
            instance = new MeetFloatingViewMgr();
        }
        return instance;
    }

    /** Removes the floating window, if one is shown, so the meet screen takes over again. */
    public void switchToFullScreen() {
        if (floatingView != null && windowManager != null) {
            windowManager.removeView(floatingView);
        }
        floatingView = null;
        windowManager = null;
    }
}
