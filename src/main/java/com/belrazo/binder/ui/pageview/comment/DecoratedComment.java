package com.belrazo.binder.ui.pageview.comment;

import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.ui.vo.AudioFeedState;

/**
 * A comment with the playback state of its voice message: state, progress (percent) and the
 * time left (milliseconds). Two wrappers of the same comment are equal.
 */
public class DecoratedComment {

    private final BinderComment comment;
    private AudioFeedState audioState;
    private int progress;
    private float duration;

    private DecoratedComment(BinderComment comment) {
        this.comment = comment;
    }

    public static DecoratedComment wrap(BinderComment comment) {
        return new DecoratedComment(comment);
    }

    public BinderComment getComment() {
        return comment;
    }

    public AudioFeedState getAudioState() {
        return audioState;
    }

    public void setAudioState(AudioFeedState audioState) {
        this.audioState = audioState;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    /** The voice message's full length in milliseconds; 0 without a comment. */
    public long getMediaDuration() {
        return comment != null ? comment.getMediaDuration() : 0;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DecoratedComment)) {
            return false;
        }
        BinderComment other = ((DecoratedComment) o).comment;
        return comment == null ? other == null : comment.equals(other);
    }

    @Override
    public int hashCode() {
        return comment != null ? comment.hashCode() : 0;
    }
}
