package interpolators;

import android.view.animation.Interpolator;

/**
 * Eases in: starts fast and slows down towards the end, for views coming on screen.
 */
public class EnterInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return 1.0f - (1.0f - input) * (1.0f - input);
    }
}
