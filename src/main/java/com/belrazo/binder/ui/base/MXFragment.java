/*
 * Base fragment for MVP views. Subclasses build their UI in the onCreateView(Bundle) hook by
 * calling setContentView, and the framework onCreateView returns that view instead of the default.
 * Dialogs requested while the fragment is paused are queued by tag and shown through the child
 * fragment manager on the next onResume. Permission results, and the positive button of a dialog
 * tagged "permission_rationale_dialog", are forwarded to the shared PermissionHelper. For retained
 * instances, onAttach puts a previously captured child fragment manager back by reflection, and
 * onDestroyView releases the view references and the progress HUD.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.binder.ui.common.AlertDialogFragment;
import com.belrazo.binder.ui.common.MXProgressHUD;
import com.belrazo.binder.ui.util.AndroidUtils;
import com.belrazo.binder.ui.util.permission.PermissionHelper;
import com.belrazo.util.Log;

import java.lang.reflect.Field;
import java.util.HashMap;

/** base class of MVP View */
public abstract class MXFragment extends Fragment
        implements MvpView,
                AlertDialogFragment.OnClickListener,
                AlertDialogFragment.ViewDelegate {
    private static final String TAG = MXFragment.class.getSimpleName();

    private View mContentView;
    protected View mRootView;
    protected LayoutInflater mInflater;
    private ViewGroup mContainer;
    private FragmentManager mRetainedChildFragmentManager;

    private boolean mPaused;
    private HashMap<String, DialogFragment> mPendingDialogs = new HashMap<>();

    protected final PermissionHelper<MXFragment> mPermissionHelper =
            PermissionHelper.newInstance(this);

    /**
     * Searches only inside the view given to setContentView, not the fragment's own view, and
     * returns null before that view is set or after onDestroyView clears it.
     */
    public View findViewById(int id) {
        View v;
        if (mContentView != null) {
            v = mContentView.findViewById(id);
        } else {
            v = null;
        }
        return v;
    }

    /**
     * Captures the current child fragment manager on the first call. onAttach later reinstalls the
     * cached manager, and onDestroyView clears it.
     */
    protected FragmentManager getRetainedChildFragmentManager() {
        if (mRetainedChildFragmentManager == null) {
            mRetainedChildFragmentManager = getChildFragmentManager();
        }
        return mRetainedChildFragmentManager;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs only for retained fragments. On the first attach the child manager is recorded. On
        // later attaches with a recorded manager, it is written into the private Fragment field
        // named mChildFragmentManager, so the new host activity sees the same child fragments. If
        // that field is absent or inaccessible, the stack trace is printed and attaching
        // continues.
        if (getRetainInstance()) {

            // Some hacks to reuse the ChildFragmentManager across parent Activity instances
            if (mRetainedChildFragmentManager != null) {
                try {
                    Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
                    f.setAccessible(true);
                    f.set(this, mRetainedChildFragmentManager);
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            } else {
                mRetainedChildFragmentManager = getChildFragmentManager();
            }
        }
    }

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
        // Only a dialog whose tag is exactly this string continues the permission flow. Other
        // positive clicks do nothing here, so subclasses override this method to handle their own
        // dialogs.
        if ("permission_rationale_dialog".equals(dialog.getTag())) {
            mPermissionHelper.onPositiveButtonClicked();
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If application-wide setup has not run, the host activity is finished instead of building
        // this fragment. The isFinishing check avoids calling finish a second time.
        if (!ApplicationDelegate.isInitialized() && !getActivity().isFinishing()) {
            getActivity().finish();
        }
    }

    @Override
    public View onCreateView(
            final LayoutInflater inflater,
            final ViewGroup container,
            final Bundle savedInstanceState) {
        // The inflater and container are kept so that setContentView(int), called from the hook
        // below, inflates with the right parent layout params.
        mInflater = inflater;
        mContainer = container;

        // The subclass hook is expected to call setContentView. If it does not, mContentView stays
        // null and the default Fragment view from super is returned.
        onCreateView(savedInstanceState);

        // Controller it self makes the view
        if (mContentView == null) {
            return super.onCreateView(inflater, container, savedInstanceState);
        } else {
            return mContentView;
        }
    }

    protected void onCreateView(Bundle savedInstanceState) {}

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // mRootView is assigned by subclasses, not here. References are cleared so the detached
        // view tree is not held. Dropping the cached child manager means a later onAttach captures
        // a fresh one.
        AndroidUtils.unbindDrawables(mRootView);
        mInflater = null;
        mContainer = null;
        mContentView = null;
        mRetainedChildFragmentManager = null;
        MXProgressHUD.destory(getContext());
    }

    @Override
    public void onPause() {
        super.onPause();

        // From here until onResume, showDialog queues dialogs instead of showing them, because
        // showing a dialog after the state has been saved can throw.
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
            System.out.println("!!!!!!! unpause dialog: " + tag + " ; " + dialog);
            dialog.show(super.getChildFragmentManager(), tag);
        }
        mPendingDialogs.clear();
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

    /**
     * Set a hierarchy of child view objects as the content of this controller.
     *
     * @param layoutResID ID for an XML layout resource to load (e.g., <code>R.layout.main_page
     *     </code>)
     */
    protected void setContentView(final int layoutResID) {
        // mInflater and mContainer are set only during onCreateView, so this must be called from
        // the onCreateView(Bundle) hook. After onDestroyView, mInflater is null. attachToRoot is
        // false because the framework attaches the returned view itself.
        setContentView(mInflater.inflate(layoutResID, mContainer, false));
    }

    /**
     * Show a dialog (e.g. while the fragment is still not active = in foreground, it is "stored" as
     * pending show to be displayed when the fragment is brought to foreground)
     */
    public void showDialog(DialogFragment dialog, String tag) {
        Log.i(TAG, "showDialog(), tag={}, mPaused={}", tag, mPaused);
        // While paused, a second dialog with the same tag replaces the first. For example, two
        // calls with tag "x" before resuming show only the later dialog.
        if (mPaused) {
            System.out.println("!!!!!!! storing dialog: " + tag + " ; " + dialog);
            mPendingDialogs.put(tag, dialog);
        } else {
            System.out.println("!!!!!!! showing dialog: " + tag + " ; " + dialog);
            dialog.show(super.getChildFragmentManager(), tag);
        }
    }

    /**
     * set a view as the content of this controller
     *
     * @param view the content view
     */
    protected void setContentView(View view) {
        // Only records the view. The framework onCreateView returns it, so calling this after the
        // view has been created does not change what is displayed.
        mContentView = view;
    }

    /**
     * @return the view set by setContentView() method, null if setContentView() is not
     *     called.
     */
    protected View getContentView() {
        return mContentView;
    }
}
