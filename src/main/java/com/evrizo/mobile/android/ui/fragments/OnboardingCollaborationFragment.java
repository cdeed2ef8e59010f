/*
 * Inflates the collaboration onboarding layout without attaching it to the container, so the
 * fragment host can add the returned view itself.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evrizo.mobile.android.R;

public class OnboardingCollaborationFragment extends BaseFragment {

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container,
                           Bundle savedInstanceState) {
    return inflater.inflate(R.layout.onboarding_4_collaboration, container, false);
  }
}
