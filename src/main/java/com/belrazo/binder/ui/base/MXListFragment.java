/*
 * ListFragment counterpart of the fragment base, with the same paused-dialog queue, progress,
 * error and permission forwarding. Dialogs are shown through getFragmentManager, the manager this
 * fragment belongs to, rather than a child manager. It keeps no content view and no retained
 * child-manager state, so onDestroyView only unbinds drawables under the root view that subclasses
 * set.
 */
package com.belrazo.binder.ui.base;

import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.ListFragment;

import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.util.Log;

import java.util.HashMap;

public abstract class MXListFragment extends ListFragment
        implements MvpView,
                AlertDialogFragment.OnClickListener,
                AlertDialogFragment.ViewDelegate {
    private static final String TAG = MXListFragment.class.getSimpleName();
    protected View mRootView;

    private boolean mPaused;
    private HashMap<String, DialogFragment> mPendingDialogs = new HashMap<>();

    protected final PermissionHelper<MXListFragment> mPermissionHelper =
            PermissionHelper.newInstance(this);

    @Override
    public View getView(final AlertDialogFragment dialog) {
        return null;
    }

    @Override
    public void onClickNeutral(final AlertDialogFragment dialog) {}

    @Override
    public void onClickNegative(final AlertDialogFragment dialog) {}

    @Override
    public void onClickPositive(final AlertDialogFragment dialog) {
        // Only the dialog tagged with this exact string resumes the permission flow. Subclasses
        // override this method for their other dialogs.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            mPermissionHelper.onPositiveButtonClicked();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        AndroidUtils.unbindDrawables(mRootView);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Until onResume runs, showDialog queues dialogs by tag instead of showing them.
        mPaused = true;
    }

    @Override
    public void onRequestPermissionsResult(
            final int requestCode, final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        mPermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onResume() {
        super.onResume();

        mPaused = false;

        // Show dialogs that have been "stored" while paused
        for (String tag : mPendingDialogs.keySet()) {
            DialogFragment dialog = mPendingDialogs.get(tag);
            dialog.show(super.getFragmentManager(), tag);
        }
        mPendingDialogs.clear();
    }

    /**
     * Show a dialog (e.g. while the fragment is still not active = in foreground, it is "stored" as
     * pending show to be displayed when the fragment is brought to foreground)
     */
    public void showDialog(DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, mPaused);
        if (mPaused) {
            // A later dialog queued under the same tag replaces the earlier one, so only one
            // dialog per tag is shown on resume.
            mPendingDialogs.put(tag, dialog);
        } else {
            dialog.show(super.getFragmentManager(), tag);
        }
    }

    @Override
    public void showProgress() {
        MXProgressHUD.show(getActivity());
    }

    @Override
    public void hideProgress() {
        MXProgressHUD.dismiss();
    }

    @Override
    public void showError(final String message) {
        Toast.makeText(getActivity(), message, Toast.LENGTH_LONG).show();
    }
}
