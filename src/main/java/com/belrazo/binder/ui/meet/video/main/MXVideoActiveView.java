/*
 * Shows the main, large video tile in a meeting. It letterboxes a framed video surface inside
 * itself and draws the participant name at the bottom-left. It also manages two kinds of pinning.
 * A self lock lets the local user pin a tile and undo it through the Unpin label. Spotlight mode
 * is set by the presenter: the presenter sees Unpin, while other users see a lock icon. Taps are
 * reported back through OnSwitchBackToActiveSpeaker. The video size arrives through
 * onVideoSizeChanged or setActivRoster and drives both the layout and the name colour.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.LiveMeetManager;
import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.sdk.R;

public class MXVideoActiveView extends FrameLayout implements MXVideoSurfaceContainerView.OnSurfaceContainerViewListener {
    private final static String TAG = MXVideoActiveView.class.getSimpleName();

    /**
     * Last known video size in pixels. While either is zero, layoutSubViews fills the whole view
     * instead of keeping an aspect ratio.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Set by the local user's pin. It is independent of spotlightMode, and both can be true at
     * once.
     */
    private boolean selfLocked = false;
    private boolean spotlightMode = false;
    private OnSwitchBackToActiveSpeaker switchBackListener = null;

    private MXVideoRoster activeRoster;

    private MXVideoFrameView videoFrame;
    private MXRosterNameView rosterNameView;
    private TextView unpinLabel;
    private ImageButton lockIcon;
    static final int nameMargin = ApplicationDelegate.getDimen(R.dimen.video_text_name_margin);
    private boolean oneOnOneMode;


    public interface OnSwitchBackToActiveSpeaker {
        void onSwitchBackToActiveSpeaker();
        void onUnlockSpotlight();
    }

    public MXVideoActiveView(Context context) {
        super(context);
        initSubViews();
    }

    public MXVideoActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initSubViews();
    }

    public MXVideoActiveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initSubViews();
    }

    /**
     * A self lock takes priority. Otherwise the tap only does something in spotlight mode when the
     * local user is the presenter. A non-presenter's lock icon is not clickable anyway.
     */
    private void onPinButtonClicked() {
        if (selfLocked) {
            unlockActiveVideoBySelf();
            if (switchBackListener != null) {
                switchBackListener.onSwitchBackToActiveSpeaker();
            }
        }else if(spotlightMode && LiveMeetManager.getInst().getMyRoster().isPresenter()){
            switchBackListener.onUnlockSpotlight();
        }
    }

    /**
     * Re-applies the spotlight controls after the local user's presenter role changes. Outside
     * spotlight mode it does nothing.
     */
    public void checkPresenterStatus(){
        if (spotlightMode) {
            if(LiveMeetManager.getInst().getMyRoster().isPresenter()){
                unpinLabel.setText(R.string.Unpin);
                unpinLabel.setVisibility(View.VISIBLE);
                lockIcon.setVisibility(View.GONE);
            }else {
                lockIcon.setVisibility(View.VISIBLE);
                unpinLabel.setVisibility(View.GONE);
            }
        }
    }


    protected void initSubViews() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Disable forcing dark mode
            setForceDarkAllowed(false);
        }

        videoFrame = new MXVideoFrameView(getContext(), this);
        addView(videoFrame);

        // Placeholder size only. onLayout places the frame itself with computed bounds.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                100, 200, Gravity.CENTER);
        videoFrame.setLayoutParams(params);
        videoFrame.setSurfaceFrameColor(Color.DKGRAY);

        rosterNameView = new MXRosterNameView(getContext());
        addView(rosterNameView);
        rosterNameView.setVisibility(View.GONE);

        unpinLabel = new TextView(getContext());
        unpinLabel.setText(R.string.Unpin);
        unpinLabel.setLines(1);
        unpinLabel.setBackgroundColor(0x55000000);
        unpinLabel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onPinButtonClicked();
            }
        });
        unpinLabel.setTextColor(Color.WHITE);
        // This params object is shared with lockIcon below. Both sit wrap-sized at the top-left
        // corner.
        params = new LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        unpinLabel.setLayoutParams(params);
        addView(unpinLabel);
        unpinLabel.setVisibility(GONE);

        lockIcon = new ImageButton(getContext());
        lockIcon.setImageResource(R.drawable.video_btn_active_locked);
        lockIcon.setClickable(false);
        lockIcon.setBackgroundColor(Color.TRANSPARENT);
        lockIcon.setLayoutParams(params);
        addView(lockIcon);
        lockIcon.setVisibility(GONE);
    }

    /**
     * Two nulls count as the same. Otherwise it uses MXVideoRoster.equals, the loose id-suffix
     * match, not trueEquals.
     */
    public boolean isSameRoster(MXVideoRoster roster) {
        if (activeRoster == null) {
            if (roster == null)
                return true;
            else
                return false;
        }
        return activeRoster.equals(roster);
    }

    /**
     * Returns early if already in spotlight mode, so repeated presenter events do not redo the UI.
     */
    public void lockActiveVideoByPresenter() {
        if (spotlightMode)
            return;
        spotlightMode = true;
        if(LiveMeetManager.getInst().getMyRoster().isPresenter()){
            unpinLabel.setText(R.string.Unpin);
            unpinLabel.setVisibility(View.VISIBLE);
            lockIcon.setVisibility(View.GONE);
        }else {
            lockIcon.setVisibility(View.VISIBLE);
            unpinLabel.setVisibility(View.GONE);
        }

    }

    public void lockActiveVideoBySelf() {
        Log.d(TAG, "lockActiveVideo");
        selfLocked = true;
        // In 1-on-1 mode the label stays hidden. set1On1Mode(false) shows it later, because
        // selfLocked is already recorded.
        if(!oneOnOneMode) {
            unpinLabel.setText(R.string.Unpin);
            unpinLabel.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRenderViewAttached(ViewGroup tarView) {
        Log.d(TAG, "onRenderViewAttached");
        videoFrame.setSurfaceFrameColor(Color.WHITE);
    }

    @Override
    public void onRenderViewDeattched() {
        Log.d(TAG, "onRenderViewDeattched");
    }

    /**
     * Worked example. 1280x720 fails the under-640 test, so the bucket is 2. 480x360 is under 640
     * and 600 but not under 320, so the bucket is 1. 240x180 gives 0. Both dimensions must be
     * small for a lower bucket, so 700x200 still gives 2.
     */
    public void onVideoSizeChanged(int width, int height) {
        videoWidth = width;
        videoHeight = height;
        Log.w(TAG, "onVideoSizeChanged width=" + width + " height=" + height);
        if (rosterNameView != null) {
            int videoSize = 0;
            if (videoWidth < 640 && videoHeight < 600) {
                if (videoWidth < 320 && videoHeight < 300)
                    videoSize = 0;
                else
                    videoSize = 1;
            } else {
                videoSize = 2;
            }

            rosterNameView.updateNameColorForVideoSizie(videoSize);
        }

        // The stored size changes the letterbox math in layoutSubViews, so a new layout pass is
        // needed.
        requestLayout();
    }

    public void set1On1Mode(boolean on1On1) {
        oneOnOneMode = on1On1;
        if(on1On1)
            unpinLabel.setVisibility(View.GONE);
        else if(selfLocked)
            unpinLabel.setVisibility(View.VISIBLE);
    }

    /**
     * The roster must be non-null; it is dereferenced unconditionally. The previous roster is
     * compared in updateVideoSize before activeRoster is replaced, so only a real size change
     * triggers relayout. The old roster's active flag is cleared first so at most one roster is
     * marked active by this view.
     */
    public void setActivRoster(MXVideoRoster roster) {
        if (activeRoster != null) {
            activeRoster.setActiveUser(false);
        }

        updateVideoSize(activeRoster, roster);
        activeRoster = roster;
        roster.setActiveUser(true);

        if (videoFrame != null) {
            videoFrame.setSurfaceFrameColor(Color.DKGRAY);
            videoFrame.getSurfaceContainer().setAvatarState(roster, true);
        }

        if (rosterNameView != null) {
            if (roster.isVideoStarted()) {
                rosterNameView.setVisibility(View.VISIBLE);
                rosterNameView.setName(roster.getName(), roster.isPresenter());
            } else {
                rosterNameView.setVisibility(View.GONE);
            }
        }
    }

    public void showProgressingBar(boolean isShow) {
        if (videoFrame != null && videoFrame.getSurfaceContainer() != null) {
            videoFrame.getSurfaceContainer().showProgressingBar(isShow);
        }
    }

    public void unlockActiveVideoByPresenter() {
        if (!spotlightMode)
            return;

        spotlightMode = false;
        // Leaving spotlight restores the self-lock Unpin label if the user had pinned, except in
        // 1-on-1 mode.
        unpinLabel.setVisibility(selfLocked && !oneOnOneMode ? View.VISIBLE : View.GONE);
        lockIcon.setVisibility(View.GONE);
    }

    public void unlockActiveVideoBySelf() {
        Log.d(TAG, "unlockActiveVideo");
        selfLocked = false;
        unpinLabel.setVisibility(View.GONE);
    }

    /**
     * Does nothing when the new roster has no dimension, which keeps the previous size. Otherwise
     * it reports the new size when there was no earlier dimension or when either width or height
     * differs.
     */
    private void updateVideoSize(MXVideoRoster activeRoster, MXVideoRoster roster) {
        if (roster.getVideoDimension() == null) {
            return;
        }

        if (activeRoster == null || activeRoster.getVideoDimension() == null) {
            onVideoSizeChanged(roster.getVideoDimension().width, roster.getVideoDimension().height);
            return;
        }

        if (activeRoster.getVideoDimension().width != roster.getVideoDimension().width ||
                activeRoster.getVideoDimension().height != roster.getVideoDimension().height) {
            onVideoSizeChanged(roster.getVideoDimension().width, roster.getVideoDimension().height);
        }
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutSubViews();
    }

    /**
     * Fits the video inside the view while keeping its aspect ratio, using the smaller of the two
     * scale factors, and centres it. Example: a 1000x500 view with 640x480 video gives scaleX
     * 1.5625 and scaleY about 1.0417. The smaller one is used, so the frame is 666x500 at left
     * 167, top 0.
     */
    private void layoutSubViews() {
        int videoWidth2 = this.videoWidth;
        int videoHeight2 = this.videoHeight;
        int width = getWidth();
        int height = getHeight();
        if (this.videoWidth == 0 || this.videoHeight == 0) {
            videoWidth2 = width;
            videoHeight2 = height;
        }

        float scaleX = width * 1.0f / videoWidth2;
        float scaleY = height * 1.0f / videoHeight2;
        float scale = (scaleX > scaleY ? scaleY : scaleX);

        int videoWidthLayout = (int) (videoWidth2 * scale);
        int videoHeightLayout = (int) (videoHeight2 * scale);
        int left = (width - videoWidthLayout) / 2;
        int top = (height - videoHeightLayout) / 2;
        videoFrame.layout(left, top, left + videoWidthLayout, top + videoHeightLayout);

        // The name strip sits nameMargin from the left and bottom, one name height tall, with its
        // right edge fixed at 400 pixels.
        rosterNameView.layout(nameMargin, height - MXRosterNameView.getNameHeight() - nameMargin, 400, height - nameMargin);


        unpinLabel.layout(0, 0, unpinLabel.getMeasuredWidth(), unpinLabel.getMeasuredHeight());
        lockIcon.layout(0, 0, lockIcon.getMeasuredWidth(), lockIcon.getMeasuredHeight());

    }

    public MXVideoRoster getActiveRoster() {
        return activeRoster;
    }

    public MXVideoSurfaceContainerView getSurfaceContainer() {
        return videoFrame.getSurfaceContainer();
    }

    public boolean isSpotlightMode() {
        return spotlightMode;
    }

    public void setSwitchBackToActiveSpeakerListener(OnSwitchBackToActiveSpeaker listener) {
        switchBackListener = listener;
    }
}
