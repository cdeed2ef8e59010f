/*
 * Shows a single collapsed video thumbnail whose frame and item size switch between landscape and
 * portrait sets depending on the video's aspect ratio. It reuses the thumbnail fields of
 * MXVideoThumbItem: a frame layout holding the video view, with the name view overlaid at the
 * bottom-left. initSubViews can run again and only updates layout params for views that already
 * exist. A size change rebuilds the layout only when the orientation flips. Taps on the video
 * reach the listener only if it implements OnCollapsedViewListener.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.meet.video.MXVideoRoster;

public class MXVideoCollapsedView extends MXVideoThumbItem {
    /**
     * Zero until the first size arrives, so isPortrait is false and the landscape sizes are used
     * at first.
     */
    private int videoWidth;
    private int videoHeight;

    public MXVideoCollapsedView(Context context) {
        super(context);
    }

    /**
     * Each getExpected helper picks the 1On1-sized value when the video is portrait and the
     * regular thumbnail value otherwise.
     */
    public int getExpectedHeight() {
        if (isPortrait())
            return getItemViewHeight1On1();
        return getItemViewHeight();
    }

    public int getExpectedVideoFrameHeight() {
        if (isPortrait())
            return getVideoFrameHeight1On1();
        return getVideoFrameHeight();
    }

    public int getExpectedVideoFrameWidth() {
        if (isPortrait())
            return getVideoFrameWidth1On1();
        return getVideoFrameWidth();
    }

    public int getExpectedWidth() {
        if (isPortrait())
            return getItemViewWidth1On1();
        return getItemViewWidth();
    }

    @Override
    protected void initSubViews() {
        setOrientation(LinearLayout.VERTICAL);
        setBackgroundColor(Color.TRANSPARENT);

        // Views are created only if missing and added only if not already children, so calling
        // this again after an orientation flip just resizes them.
        if (mThumbVideoFrame == null) {
            mThumbVideoFrame = new FrameLayout(getContext());
        }

        int width = getExpectedWidth();
        int height = getExpectedHeight();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);

        if (indexOfChild(mThumbVideoFrame) == -1) {
            addView(mThumbVideoFrame);
        }

        mThumbVideoFrame.setLayoutParams(params);

        width = getExpectedVideoFrameWidth();
        height = getExpectedVideoFrameHeight();

        if (mThumbVideo == null) {
            mThumbVideo = new MXVideoFrameView(getContext(), this);

            mThumbVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Log.w("MXVideoCollapsedView", "onClick");
                    if (mOnListener instanceof OnCollapsedViewListener)
                        ((OnCollapsedViewListener)mOnListener).onVideoClicked(MXVideoCollapsedView.this);
                }
            });
        }

        FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(width, height);
        // The video is anchored bottom-centre inside the item frame, so a frame smaller than the
        // item leaves space above it.
        params2.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        if (mThumbVideoFrame.indexOfChild(mThumbVideo) == -1) {
            mThumbVideoFrame.addView(mThumbVideo);
        }
        mThumbVideo.setLayoutParams(params2);

        initRightAsMinimizedIcon();
        initLeftAsExpandIcon();

        if (mNameView == null) {
            mNameView = new MXRosterNameView(getContext());
        }

        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        if (mThumbVideoFrame.indexOfChild(mNameView) == -1) {
            mThumbVideoFrame.addView(mNameView);
        }
        lp2.gravity = Gravity.BOTTOM | Gravity.LEFT;
        lp2.setMargins(frameOffset + nameMargin, 0, 0, nameMargin);
        mNameView.setLayoutParams(lp2);

    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        updateRosterName();
    }

    /**
     * Example: going from 640x480 to 480x640 flips wasVertical false to isVertical true, so the
     * portrait sizes are applied. 640x480 to 1280x720 keeps the layout. The name is refreshed
     * either way.
     */
    public void onVideoSizeChanged(int width, int height) {
        boolean isVertical = width < height;
        boolean wasVertical = videoWidth < videoHeight;
        videoWidth = width;
        videoHeight = height;

        if (isVertical != wasVertical) {
            initSubViews();
        }

        updateRosterName();
    }

    @Override
    public void setRoster(MXVideoRoster roster) {
        if (roster == null)
            return;

        // Skips all work when every compared field is unchanged. With no current roster,
        // trueEquals(null) is false, so the first roster always goes through.
        if (roster.trueEquals(mRoster))
            return;

        super.setRoster(roster);

        // Without a dimension, the orientation and the last stored size stay as they were.
        if (roster.getVideoDimension() != null) {
            onVideoSizeChanged(roster.getVideoDimension().width, roster.getVideoDimension().height);
        }
    }

    private boolean isPortrait() {
        return videoWidth < videoHeight;
    }

    public interface OnCollapsedViewListener extends OnVideoThumbItemListener{
        void onVideoClicked(MXVideoThumbItem items);
    }
}
