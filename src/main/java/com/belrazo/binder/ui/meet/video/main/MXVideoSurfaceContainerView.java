package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.binder.ui.util.UserNameUtil;

/**
 * Holds a participant's video: the media layer puts its render view in (attachRenderView) and
 * takes it out again, and the listener hears both. While there is no video the participant's
 * initials show instead; a spinner can show while the video is coming.
 */
public class MXVideoSurfaceContainerView extends FrameLayout {

    public interface OnSurfaceContainerViewListener {
        void onRenderViewAttached(ViewGroup tarView);

        void onRenderViewDeattched();
    }

    private OnSurfaceContainerViewListener listener;
    private final TextView avatarView;
    private final ProgressBar progressBar;
    private View renderView;

    public MXVideoSurfaceContainerView(Context context) {
        super(context);
        setBackgroundColor(Color.BLACK);
        avatarView = new TextView(context);
        avatarView.setTextColor(Color.WHITE);
        avatarView.setGravity(Gravity.CENTER);
        addView(avatarView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        progressBar = new ProgressBar(context);
        progressBar.setVisibility(GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public void setOnSurfaceContainerViewListener(OnSurfaceContainerViewListener listener) {
        this.listener = listener;
    }

    /** Puts the media layer's render view in, over the initials. */
    public void attachRenderView(View view) {
        detachRenderView();
        renderView = view;
        addView(view, 0, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        avatarView.setVisibility(GONE);
        if (listener != null) {
            listener.onRenderViewAttached(this);
        }
    }

    /** Takes the render view out; the initials show again. */
    public void detachRenderView() {
        if (renderView == null) {
            return;
        }
        removeView(renderView);
        renderView = null;
        avatarView.setVisibility(VISIBLE);
        if (listener != null) {
            listener.onRenderViewDeattched();
        }
    }

    /**
     * Shows the roster's initials for the time its video is off; large is for the main (active
     * speaker) view.
     */
    public void setAvatarState(MXVideoRoster roster, boolean large) {
        String name = roster.getName() != null ? roster.getName().trim() : "";
        String[] parts = name.split("\\s+");
        avatarView.setText(UserNameUtil.getInitials(parts.length > 0 ? parts[0] : "", parts.length > 1 ? parts[parts.length - 1] : ""));
        avatarView.setTextSize(TypedValue.COMPLEX_UNIT_SP, large ? 48 : 20);
        avatarView.setVisibility(roster.isVideoStarted() && renderView != null ? GONE : VISIBLE);
    }

    public void showProgressingBar(boolean isShow) {
        progressBar.setVisibility(isShow ? VISIBLE : GONE);
    }
}
