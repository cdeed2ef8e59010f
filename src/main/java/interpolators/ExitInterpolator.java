package interpolators;

import android.view.animation.Interpolator;

/**
 * Eases out: starts slowly and speeds up towards the end, for views leaving the screen.
 */
public class ExitInterpolator implements Interpolator {
    @Override
    public float getInterpolation(float input) {
        return input * input;
    }
}
