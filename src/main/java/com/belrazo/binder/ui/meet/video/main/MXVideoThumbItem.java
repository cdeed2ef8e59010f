/*
 * Lays out one participant's tile and connects its corner icons to OnVideoThumbItemListener. The
 * base constructor runs initSubViews, where a subclass must create mThumbVideoFrame (and usually
 * mThumbVideo and mNameView). The icon helpers then place their icons in that frame. setRoster
 * stores the participant, and the render attach and detach callbacks recompute the name, so the
 * name shows exactly while the roster's video is started.
 */
package com.belrazo.binder.ui.meet.video.main;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.meet.video.MXVideoRoster;
import com.belrazo.sdk.R;

/**
 * A small video tile of the meeting: a frame (mThumbVideoFrame) holding the video
 * (mThumbVideo), the participant's name and corner icons. The video sits frameOffset in from
 * the sides and top so the icons fit. Sizes come in a normal (landscape) set and a "1 on 1"
 * set for portrait video. Subclasses build the tile in initSubViews.
 */
public abstract class MXVideoThumbItem extends LinearLayout implements MXVideoSurfaceContainerView.OnSurfaceContainerViewListener {

    /** Hears the tile's corner icons. */
    public interface OnVideoThumbItemListener {
        void onMinimizeClicked(MXVideoThumbItem item);

        void onExpandClicked(MXVideoThumbItem item);
    }

    /**
     * Static, so it is looked up once when the class loads and shared by every tile.
     */
    protected static final int nameMargin = ApplicationDelegate.getDimen(R.dimen.video_text_name_margin);
    /**
     * Instance initializers run after super() and before the constructor body, so this is already
     * set when initSubViews runs.
     */
    protected final int frameOffset = ApplicationDelegate.getDimen(R.dimen.video_thumb_frame_offset);

    protected FrameLayout mThumbVideoFrame;
    protected MXVideoFrameView mThumbVideo;
    protected MXRosterNameView mNameView;
    protected OnVideoThumbItemListener mOnListener;
    protected MXVideoRoster mRoster;

    private ImageView minimizeIcon;
    private ImageView expandIcon;

    public MXVideoThumbItem(Context context) {
        super(context);
        // Runs from the base constructor before any subclass field initializers. Subclass fields
        // read here still hold defaults, and any field assigned here that also has an initializer
        // is overwritten afterwards.
        initSubViews();
    }

    protected abstract void initSubViews();

    public int getItemViewWidth() {
        return ApplicationDelegate.getDimen(R.dimen.video_thumb_item_width);
    }

    public int getItemViewHeight() {
        return ApplicationDelegate.getDimen(R.dimen.video_thumb_item_height);
    }

    public int getItemViewWidth1On1() {
        return ApplicationDelegate.getDimen(R.dimen.video_thumb_item_width_1on1);
    }

    public int getItemViewHeight1On1() {
        return ApplicationDelegate.getDimen(R.dimen.video_thumb_item_height_1on1);
    }

    /**
     * The offset comes off both sides but only off the top, matching the inset. For example, a
     * tile 120 wide and 90 high with offset 8 gives a video frame of 104 by 82.
     */
    public int getVideoFrameWidth() {
        return getItemViewWidth() - 2 * frameOffset;
    }

    public int getVideoFrameHeight() {
        return getItemViewHeight() - frameOffset;
    }

    public int getVideoFrameWidth1On1() {
        return getItemViewWidth1On1() - 2 * frameOffset;
    }

    public int getVideoFrameHeight1On1() {
        return getItemViewHeight1On1() - frameOffset;
    }

    /** The top-right icon minimizes the tile. */
    protected void initRightAsMinimizedIcon() {
        // The icon is created only once; later calls reuse it and only place it again.
        if (minimizeIcon == null) {
            minimizeIcon = newCornerIcon(R.drawable.mx_ic_minimize);
            minimizeIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at click time, so a listener set after the icon was
                    // made still hears the click.
                    if (mOnListener != null) {
                        mOnListener.onMinimizeClicked(MXVideoThumbItem.this);
                    }
                }
            });
        }
        placeCornerIcon(minimizeIcon, Gravity.TOP | Gravity.RIGHT);
    }

    /** The top-left icon expands the tile. */
    protected void initLeftAsExpandIcon() {
        if (expandIcon == null) {
            expandIcon = newCornerIcon(R.drawable.mx_ic_expand);
            expandIcon.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mOnListener != null) {
                        mOnListener.onExpandClicked(MXVideoThumbItem.this);
                    }
                }
            });
        }
        placeCornerIcon(expandIcon, Gravity.TOP | Gravity.LEFT);
    }

    private ImageView newCornerIcon(int resId) {
        ImageView icon = new ImageView(getContext());
        icon.setImageResource(resId);
        return icon;
    }

    /**
     * Needs the mThumbVideoFrame that initSubViews builds. Each icon is a square twice the offset,
     * e.g. 16 for an offset of 8.
     */
    private void placeCornerIcon(ImageView icon, int gravity) {
        int size = 2 * frameOffset;
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(size, size, gravity);
        // Adding a view that already has this parent would throw, so the icon is added only the
        // first time.
        if (mThumbVideoFrame.indexOfChild(icon) == -1) {
            mThumbVideoFrame.addView(icon);
        }
        icon.setLayoutParams(lp);
    }

    public void setRoster(MXVideoRoster roster) {
        mRoster = roster;
        // A subclass may not build a video view. The avatar uses the small text size.
        if (mThumbVideo != null) {
            mThumbVideo.getSurfaceContainer().setAvatarState(roster, false);
        }
        updateRosterName();
    }

    /** Shows the roster's name (hidden while its video is off, when the initials show). */
    protected void updateRosterName() {
        if (mNameView == null || mRoster == null) {
            return;
        }
        mNameView.setName(mRoster.getName(), mRoster.isPresenter());
        // The name shows while the roster's video is started and is hidden otherwise.
        mNameView.setVisibility(mRoster.isVideoStarted() ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRenderViewAttached(ViewGroup tarView) {
        // Attach and detach are when the video's state may have changed, so the name is checked
        // again.
        updateRosterName();
    }

    @Override
    public void onRenderViewDeattched() {
        updateRosterName();
    }
}
