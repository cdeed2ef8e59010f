package imaging;

import android.hardware.Camera;

import java.util.List;

/**
 * Picks camera preview and picture sizes for a display. Camera sizes are given in sensor
 * (landscape) terms, so they are compared with the display's long and short sides whatever the
 * screen orientation.
 */
public class CameraSizes {
    /**
     * Sizes whose aspect ratio differs from the display's by at most this much count as matching.
     */
    private static final double ASPECT_TOLERANCE = 0.1;

    private CameraSizes() {
    }

    public static Camera.Size getBestPreviewSize(Camera.Parameters parameters, int width, int height) {
        return getBestSize(parameters.getSupportedPreviewSizes(), width, height);
    }

    public static Camera.Size getBestPictureSize(Camera.Parameters parameters, int width, int height) {
        return getBestSize(parameters.getSupportedPictureSizes(), width, height);
    }

    public static boolean containsSize(List<Camera.Size> sizes, int width, int height) {
        if (sizes == null) {
            return false;
        }
        for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) {
                return true;
            }
        }
        return false;
    }

    /**
     * Among the sizes that fit inside the display, the largest one with the display's aspect ratio;
     * failing that, the largest one that fits; failing that, the smallest size offered.
     */
    private static Camera.Size getBestSize(List<Camera.Size> sizes, int width, int height) {
        int longSide = Math.max(width, height);
        int shortSide = Math.min(width, height);
        double targetRatio = (double) longSide / shortSide;

        Camera.Size bestMatching = null;
        Camera.Size bestFitting = null;
        Camera.Size smallest = null;
        for (Camera.Size size : sizes) {
            if (smallest == null || area(size) < area(smallest)) {
                smallest = size;
            }
            if (size.width > longSide || size.height > shortSide) {
                continue;
            }
            if (bestFitting == null || area(size) > area(bestFitting)) {
                bestFitting = size;
            }
            double ratio = (double) size.width / size.height;
            if (Math.abs(ratio - targetRatio) <= ASPECT_TOLERANCE
                    && (bestMatching == null || area(size) > area(bestMatching))) {
                bestMatching = size;
            }
        }
        if (bestMatching != null) {
            return bestMatching;
        }
        return bestFitting != null ? bestFitting : smallest;
    }

    private static int area(Camera.Size size) {
        return size.width * size.height;
    }
}
