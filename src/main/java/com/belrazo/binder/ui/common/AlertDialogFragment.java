/*
 * Builds an alert dialog whose message and button labels live in the fragment's arguments, so it
 * can be recreated. The Builder puts those values and the click target in place. onCreateDialog
 * rebuilds the dialog from them. Each click looks up its receiver at that moment: the target
 * fragment if it implements OnClickListener, otherwise the host activity if it does. A
 * ViewDelegate found the same way may add a custom view.
 */
package com.belrazo.binder.ui.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

/**
 * Alert dialog kept as a fragment so it survives rotation. Button clicks go to the target
 * fragment when it is an OnClickListener, otherwise to the host activity when that is one. A
 * target or activity that is a ViewDelegate may supply a custom view.
 */
public class AlertDialogFragment extends DialogFragment {

    /**
     * Argument keys; the Builder writes them and onCreateDialog reads them.
     */
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_POSITIVE = "positive_res_id";
    private static final String ARG_NEGATIVE = "negative_res_id";

    public interface OnClickListener {
        void onClickPositive(AlertDialogFragment dialog);

        void onClickNegative(AlertDialogFragment dialog);

        void onClickNeutral(AlertDialogFragment dialog);
    }

    public interface ViewDelegate {
        View getView(AlertDialogFragment dialog);
    }

    /**
     * Checks the target fragment first, then the activity; returns null when neither is of the
     * type. isInstance is false for a null target, so a dialog without a target falls through to
     * the activity.
     */
    private Object findListener(Class<?> type) {
        Fragment target = getTargetFragment();
        if (type.isInstance(target)) {
            return target;
        }
        Activity activity = getActivity();
        if (type.isInstance(activity)) {
            return activity;
        }
        return null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments every value reads as missing: no message and no buttons.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());
        builder.setMessage(args.getCharSequence(ARG_MESSAGE));
        // A delegate returning null keeps the plain message dialog.
        ViewDelegate delegate = (ViewDelegate) findListener(ViewDelegate.class);
        if (delegate != null) {
            View view = delegate.getView(this);
            if (view != null) {
                builder.setView(view);
            }
        }
        // getInt gives 0 for a missing key, and no resource ID is 0, so 0 means no positive
        // button.
        int positive = args.getInt(ARG_POSITIVE);
        if (positive != 0) {
            builder.setPositiveButton(positive, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Looked up on each click rather than stored, so after recreation the current
                    // fragment or activity is reached.
                    OnClickListener l = (OnClickListener) findListener(OnClickListener.class);
                    if (l != null) {
                        l.onClickPositive(AlertDialogFragment.this);
                    }
                }
            });
        }
        int negative = args.getInt(ARG_NEGATIVE);
        if (negative != 0) {
            builder.setNegativeButton(negative, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    OnClickListener l = (OnClickListener) findListener(OnClickListener.class);
                    if (l != null) {
                        l.onClickNegative(AlertDialogFragment.this);
                    }
                }
            });
        }
        return builder.create();
    }

    /** Collects the dialog's texts and its click target, then makes the fragment. */
    public static class Builder {
        private final Context context;
        private final Bundle args = new Bundle();
        private Fragment targetFragment;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setMessage(CharSequence message) {
            args.putCharSequence(ARG_MESSAGE, message);
            return this;
        }

        /** Clicks go to the fragment (it must implement OnClickListener to hear them). */
        public Builder setPositiveButton(int resId, Fragment target) {
            args.putInt(ARG_POSITIVE, resId);
            targetFragment = target;
            return this;
        }

        /** Clicks go to the host activity, which is the given one. */
        public Builder setPositiveButton(int resId, Activity target) {
            // Clears any earlier target so clicks fall through to the host activity.
            args.putInt(ARG_POSITIVE, resId);
            targetFragment = null;
            return this;
        }

        /**
         * Leaves the target alone: negative clicks go wherever positive ones do.
         */
        public Builder setNegativeButton(int resId) {
            args.putInt(ARG_NEGATIVE, resId);
            return this;
        }

        public AlertDialogFragment create() {
            AlertDialogFragment fragment = new AlertDialogFragment();
            fragment.setArguments(args);
            // Only set when a fragment was given, with request code 0.
            if (targetFragment != null) {
                fragment.setTargetFragment(targetFragment, 0);
            }
            return fragment;
        }
    }
}
