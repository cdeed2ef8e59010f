package com.belrazo.binder.ui.common;

import androidx.fragment.app.DialogFragment;

/**
 * Dialog that holds a fragment stack on tablets; UIDevice dismisses it to close the adaptive UI
 * shown inside it.
 */
public class StackFragment extends DialogFragment {
}
