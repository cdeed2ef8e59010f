/*
 * Supplies the phone page of the onboarding sequence by inflating its fixed layout into the given
 * container without attaching it; it keeps no state.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrizo.mobile.android.R;

/**
 * Screen 2 on the onboarding screens
 */
public class PhoneOnboardingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_2_phone, container,
                false);
    }

}
