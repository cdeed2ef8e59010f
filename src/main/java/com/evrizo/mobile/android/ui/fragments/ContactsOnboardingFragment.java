/*
 * Supplies the contacts page of the onboarding sequence by inflating its fixed layout into the
 * given container; it keeps no state and handles no input.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrizo.mobile.android.R;

public class ContactsOnboardingFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.onboarding_1_contacts, container,
                false);
    }

}
