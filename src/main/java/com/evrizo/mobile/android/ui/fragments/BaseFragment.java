package com.evrizo.mobile.android.ui.fragments;

import androidx.fragment.app.Fragment;

/**
 * Common superclass of the app's screens.
 */
public abstract class BaseFragment extends Fragment {
}
