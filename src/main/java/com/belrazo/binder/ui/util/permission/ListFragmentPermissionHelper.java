/*
 * Same fragment-based adaptation for an MXListFragment host: permission requests and rationale
 * checks go through the fragment, and the activity it is attached to supplies the dialog context
 * and the Settings launch.
 */
package com.belrazo.binder.ui.util.permission;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.belrazo.binder.ui.base.MXListFragment;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.sdk.R;

class ListFragmentPermissionHelper extends PermissionHelper<MXListFragment> {
    ListFragmentPermissionHelper(MXListFragment host) {
        super(host);
    }

    @Override
    void requestHostPermissions(int requestCode, String[] permissions) {
        getHost().requestPermissions(permissions, requestCode);
    }

    @Override
    void showRationaleDialog(String permissionGroupName) {
        FragmentActivity activity = getHost().getActivity();

        // Without an attached activity there is no context for the builder, so no dialog appears.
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
        // May return null; the base class returns early in that case.
        return getHost().getActivity();
    }
}
