/*
 * Adapts the shared permission flow to an MXActivity host: requests and rationale checks go
 * through ActivityCompat with the activity itself, and the rationale dialog is shown by the
 * activity, which is also passed as the Settings button target.
 */
package com.belrazo.binder.ui.util.permission;

import android.app.Activity;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.sdk.R;

class ActivityPermissionHelper extends PermissionHelper<MXActivity> {
    ActivityPermissionHelper(MXActivity host) {
        super(host);
    }

    @Override
    void requestHostPermissions(int requestCode, String[] permissions) {
        ActivityCompat.requestPermissions(getHost(), permissions, requestCode);
    }

    @Override
    void showRationaleDialog(String permissionGroupName) {
        // The message is the full rationale text built by the base class, not a bare group name.
        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(getHost());
        builder.setMessage(permissionGroupName)
                .setPositiveButton(R.string.Settings, (Activity) getHost())
                .setNegativeButton(R.string.Dismiss);

        getHost().showDialog(builder.create(), DIALOG_TAG);
    }

    @Override
    boolean shouldShowRationale(String permission) {
        return ActivityCompat.shouldShowRequestPermissionRationale(getHost(), permission);
    }

    @Override
    FragmentActivity getHostActivity() {
        return getHost();
    }
}
