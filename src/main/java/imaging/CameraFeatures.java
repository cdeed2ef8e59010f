package imaging;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Which cameras the device declares, read once from the package manager.
 */
public class CameraFeatures {
    private final boolean frontCamera;
    private final boolean backCamera;

    public CameraFeatures(Context context) {
        PackageManager packageManager = context.getPackageManager();
        frontCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        // FEATURE_CAMERA is the back-facing camera.
        backCamera = packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA);
    }

    public boolean hasFrontCamera() {
        return frontCamera;
    }

    public boolean hasBackCamera() {
        return backCamera;
    }
}
