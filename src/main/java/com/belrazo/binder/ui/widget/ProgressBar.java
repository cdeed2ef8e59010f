package com.belrazo.binder.ui.widget;

import android.content.Context;
import android.util.AttributeSet;

/** The SDK's horizontal progress bar, tinted with the branding color. */
public class ProgressBar extends android.widget.ProgressBar {

    public ProgressBar(Context context) {
        super(context, null, android.R.attr.progressBarStyleHorizontal);
    }

    public ProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs, android.R.attr.progressBarStyleHorizontal);
    }
}
