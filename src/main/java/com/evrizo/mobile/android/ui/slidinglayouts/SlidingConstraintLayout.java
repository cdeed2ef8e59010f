package com.evrizo.mobile.android.ui.slidinglayouts;

import android.content.Context;
import android.util.AttributeSet;

import androidx.constraintlayout.widget.ConstraintLayout;

/**
 * The root of screens that slide in and out: a ConstraintLayout that layouts name by its full class
 * name.
 */
public class SlidingConstraintLayout extends ConstraintLayout {

    public SlidingConstraintLayout(Context context) {
        super(context);
    }

    public SlidingConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlidingConstraintLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
