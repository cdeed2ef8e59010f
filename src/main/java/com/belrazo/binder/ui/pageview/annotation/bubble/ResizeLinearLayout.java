/*
 * Passes each size change of a LinearLayout to one optional listener, only after the layout's own
 * onSizeChanged handling has run, so the caller can react when the space it is given grows or
 * shrinks.
 */
package com.belrazo.binder.ui.pageview.annotation.bubble;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/** A LinearLayout that tells its listener when its size changes (e.g. as the keyboard opens). */
public class ResizeLinearLayout extends LinearLayout {

    public interface OnResizeListener {
        void OnResize(int w, int h, int oldw, int oldh);
    }

    /**
     * Only one listener is held: setting another replaces it, and setting null stops the reports.
     */
    private OnResizeListener listener;

    public ResizeLinearLayout(Context context) {
        super(context);
    }

    public ResizeLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnResizeListener(OnResizeListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (listener != null) {
            listener.OnResize(w, h, oldw, oldh);
        }
    }
}
