package animation;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.view.View;

/**
 * A short pulse that draws the eye to a value that has just changed: the view shrinks to
 * minScale, grows to maxScale and returns to its normal size. The caller starts it.
 */
public class PulseAnimator {

    private static final long DURATION_MS = 300L;

    public static ObjectAnimator scale(View view, float minScale, float maxScale) {
        ObjectAnimator animator = ObjectAnimator.ofPropertyValuesHolder(view,
                PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, minScale, maxScale, 1f),
                PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, minScale, maxScale, 1f));
        animator.setDuration(DURATION_MS);
        return animator;
    }
}
