/*
 * Adapts the shared permission flow to an MXFragment host: requests and rationale checks use the
 * fragment's own methods, so results arrive through the fragment, while the dialog context and the
 * Settings launch come from the fragment's activity.
 */
package com.belrazo.binder.ui.util.permission;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.MXFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.sdk.R;

class FragmentPermissionHelper extends PermissionHelper<MXFragment> {
    FragmentPermissionHelper(MXFragment host) {
        super(host);
    }

    @Override
    void requestHostPermissions(int requestCode, String[] permissions) {
        getHost().requestPermissions(permissions, requestCode);
    }

    @Override
    void showRationaleDialog(String permissionGroupName) {
        FragmentActivity activity = getHost().getActivity();

        // A detached fragment has no activity, so the dialog is skipped rather than built without
        // a context.
        if (activity == null) return;

        AlertDialogFragment.Builder builder = new AlertDialogFragment.Builder(activity);
        builder.setMessage(permissionGroupName)
                .setPositiveButton(R.string.Settings, (Fragment) getHost())
                .setNegativeButton(R.string.Dismiss);

        getHost().showDialog(builder.create(), DIALOG_TAG);
    }

    @Override
    boolean shouldShowRationale(String permission) {
        return getHost().shouldShowRequestPermissionRationale(permission);
    }

    @Override
    FragmentActivity getHostActivity() {
        // Null while detached; the base class checks for that before using it.
        return getHost().getActivity();
    }
}
