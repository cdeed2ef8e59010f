package com.evrizo.mobile.android.ui;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The banner area above the screens. It shows one alert header at a time (the head of
 * EvrizoAlertsManager's queue): a new header replaces the one shown, and the area is gone while
 * no alert is shown. A hideable alert is hidden by a tap on its banner until the next one comes.
 */
public class AlertContainer extends LinearLayout {

    private boolean hideable;

    public AlertContainer(Context context) {
        super(context);
        setOrientation(VERTICAL);
        setVisibility(GONE);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (hideable) {
                    setVisibility(GONE);
                }
            }
        });
    }

    public void addAlert(View header) {
        removeAllViews();
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        setVisibility(VISIBLE);
    }

    public void removeAlert() {
        removeAllViews();
        setVisibility(GONE);
    }

    public void setHideable(boolean hideable) {
        this.hideable = hideable;
    }
}
