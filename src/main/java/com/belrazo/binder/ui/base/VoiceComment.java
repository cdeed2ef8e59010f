package com.belrazo.binder.ui.base;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.ui.vo.AudioFeedState;

/**
 * Class VoiceComment is used to wrap BinderComment entity and add extra
 * properties, such as AudioState, duration, current progress for UI.
 */

public class VoiceComment {

    private final BinderComment mComment;
    /**
     * Set by the UI; kept apart from getMediaDuration, which comes from the comment.
     */
    private float mDuration;
    private int mProgress;
    private AudioFeedState mAudioState;

    private VoiceComment(BinderComment comment) {
        mComment = comment;
    }

    /**
     * The comment may be null; download then does nothing and getMediaDuration returns -1.
     */
    public static <T> VoiceComment wrap(BinderComment comment) {
        return new VoiceComment(comment);
    }

    public void download(EntityBase.OnDownloadListener listener) {
        if (mComment != null) {
            mComment.downloadMediaPath(listener);
        }
    }

    public long getMediaDuration() {
        if (mComment != null) {
            return mComment.getMediaDuration();
        }
        // -1 means there is no comment to read a duration from.
        return -1;
    }

    public AudioFeedState getAudioState() {
        return mAudioState;
    }

    /**
     * Update the audio state
     */
    public void setAudioState(AudioFeedState state) {
        this.mAudioState = state;
        // reset the progress when back to the normal state
        if (state == AudioFeedState.NORMAL) {
            setProgress(0);
        }
    }

    public void setDuration(float duration) {
        this.mDuration = duration;
    }

    public float getDuration() {
        return mDuration;
    }

    public void setProgress(int progress) {
        this.mProgress = progress;
    }

    public int getProgress() {
        return this.mProgress;
    }
}
