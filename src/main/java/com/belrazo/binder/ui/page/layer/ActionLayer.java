/*
 * Holds one horizontal bar, hidden at first. showProgress starts it indeterminate, setProgress
 * switches it to a determinate share once a positive total arrives, and hideProgress hides it.
 */
package com.belrazo.binder.ui.page.layer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The layer over a page that shows a download's progress: indeterminate until the sizes are known,
 * then the share done.
 */
public class ActionLayer extends FrameLayout {
    private final ProgressBar progressBar;

    public ActionLayer(Context context) {
        this(context, null);
    }

    public ActionLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The horizontal style is the one that can draw a determinate share.
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void showProgress() {
        // Reset on each show, so a new download does not start from the last one's share.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(VISIBLE);
    }

    public void hideProgress() {
        progressBar.setVisibility(GONE);
    }

    public void setProgress(int progress, int total) {
        // With no known total the bar stays indeterminate. For example, setProgress(25, 100) fills
        // a quarter.
        if (total <= 0) {
            return;
        }
        progressBar.setIndeterminate(false);
        progressBar.setMax(total);
        progressBar.setProgress(progress);
    }
}
