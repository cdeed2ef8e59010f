/*
 * Draws a thin coloured border around a video surface container. The background layer fills the
 * whole view, and the surface sits inset by 2 pixels on each side, so the background colour shows
 * only as a 2-pixel frame. Owners recolour that frame through setSurfaceFrameColor or setSelected,
 * and reach the surface through getSurfaceContainer.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;

import com.belrazo.binder.ui.branding.OrgBranding;

public class MXVideoFrameView extends FrameLayout {
    private MXVideoSurfaceContainerView surfaceContainer;
    private FrameLayout frameBackground;
    MXVideoSurfaceContainerView.OnSurfaceContainerViewListener listener;

    /**
     * Only this constructor stores a listener. The AttributeSet constructors pass a null listener
     * to the surface container.
     */
    public MXVideoFrameView(Context context, MXVideoSurfaceContainerView.OnSurfaceContainerViewListener listener) {
        super(context);
        this.listener = listener;
        initSubViews();
    }

    public MXVideoFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSubViews();
    }

    public MXVideoFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSubViews();
    }

    protected void initSubViews() {
        setBackgroundResource(android.R.color.background_dark);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        frameBackground = new FrameLayout(getContext());
        addView(frameBackground);
        frameBackground.setLayoutParams(params);

        surfaceContainer = new MXVideoSurfaceContainerView(getContext());
        surfaceContainer.setOnSurfaceContainerViewListener(listener);

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // These margins match the 2-pixel inset that onLayout applies directly, so the border
        // stays 2 pixels whichever path sets the bounds.
        params2.setMargins(2, 2, 2, 2);
        params2.gravity = Gravity.CENTER;
        frameBackground.addView(surfaceContainer);
        frameBackground.setBackgroundColor(Color.GRAY);
        surfaceContainer.setLayoutParams(params2);
    }

    /**
     * Lays the children out manually and does not call super. The background fills the view and
     * the surface is inset by 2 pixels. A 100x60 frame gives a 96x56 surface.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;

        frameBackground.layout(0, 0, width, height);
        surfaceContainer.layout(2, 2, width - 2, height - 2);
    }

    /**
     * Does not call super, so only the border colour changes. The branded meet colour marks a
     * selected frame and grey an unselected one.
     */
    @Override
    public void setSelected(boolean selected) {
        if (frameBackground != null) {
            if (selected) {
                frameBackground.setBackgroundColor(OrgBranding.getInstance().getMeetColor());
            } else {
                frameBackground.setBackgroundColor(Color.GRAY);
            }
        }
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return surfaceContainer;
    }

    public void setSurfaceFrameColor(int color) {
        frameBackground.setBackgroundColor(color);
    }
}
