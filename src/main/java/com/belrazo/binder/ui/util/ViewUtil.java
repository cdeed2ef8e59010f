package com.belrazo.binder.ui.util;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.sdk.R;

/** Sizes of views that depend on their content. */
public class ViewUtil {

    private static final long MAX_AUDIO_MILLIS = 60 * 1000;

    /**
     * The width of a voice message's progress bar grows with its duration (milliseconds) from the
     * minimum to the maximum width, which a minute or more reaches.
     */
    public static int getPbAudioProgressWidth(long duration) {
        int min = ApplicationDelegate.getDimen(R.dimen.audio_progress_min_width);
        int max = ApplicationDelegate.getDimen(R.dimen.audio_progress_max_width);
        long d = Math.max(0, Math.min(duration, MAX_AUDIO_MILLIS));
        return (int) (min + (max - min) * d / MAX_AUDIO_MILLIS);
    }
}
