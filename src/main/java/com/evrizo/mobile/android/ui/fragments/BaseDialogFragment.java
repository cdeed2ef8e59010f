/*
 * Base for dialog fragments. It sets a title-less style, and on releases before Android 8.1 it
 * lets the dialog show over the lock screen while the host MainFragmentActivity reports that it is
 * unlocking the device. It then colors the dialog window's status bar.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Dialog;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import app.ui.UiUtils;

public class BaseDialogFragment extends DialogFragment
{
    public BaseDialogFragment()
    {
        setStyle(STYLE_NO_TITLE, R.style.MyActionbarTheme);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The keyguard and screen window flags are added only below API 27; on newer releases this
        // dialog adds none of them.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1)
        {
            boolean isLock = (getActivity() != null && getActivity() instanceof MainFragmentActivity && ((MainFragmentActivity) getActivity()).isUnlockingDevice());

            if (isLock && dialog.getWindow() != null)
            {
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
        }
        UiUtils.applyStatusBarColor(dialog.getWindow(),  R.color.actionbar_color);
        return dialog;
    }

}
