/*
 * Hosts a stack of fragments under the base activity's action bar and bottom bar stub. On a fresh
 * start it pushes the fragment named in the intent. After recreation the restored stack stays and
 * only the bars are set up again. The activity finishes when back would remove the first fragment
 * or when the stack becomes empty.
 */
package com.belrazo.binder.ui.common;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.belrazo.binder.ui.base.MXActivity;
import com.belrazo.sdk.R;

/**
 * Activity that hosts a stack of fragments under an action bar. The first fragment is named by
 * the "primary_fragment_clazz" extra (arguments in "primary_fragment_args", see
 * UIDevice.showAdaptiveUI); the activity closes when its stack becomes empty.
 */
public class MXStackActivity extends MXActivity {

    public static final String EXTRA_PRIMARY_FRAGMENT_CLAZZ = "primary_fragment_clazz";
    public static final String EXTRA_PRIMARY_FRAGMENT_ARGS = "primary_fragment_args";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // When super.onCreate already finished the activity, no layout is set up.
        if (isFinishing()) {
            return;
        }
        setContentView(R.layout.activity_mx_stack);
        mRootView = findViewById(R.id.layout_root);
        mActionBar = findViewById(R.id.action_bar_view);
        mViewStub = findViewById(R.id.bottom_bar_stub);

        // After recreation the fragment manager restores the stack itself, so pushing again would
        // duplicate the first fragment.
        if (savedInstanceState == null) {
            String fragmentClazz = getIntent().getStringExtra(EXTRA_PRIMARY_FRAGMENT_CLAZZ);
            if (!TextUtils.isEmpty(fragmentClazz)) {
                Bundle args = getIntent().getBundleExtra(EXTRA_PRIMARY_FRAGMENT_ARGS);
                // The class name doubles as the back stack name.
                push(Fragment.instantiate(this, fragmentClazz, args), fragmentClazz);
            }
        } else {
            attachConfiguration();
        }
    }

    /** Empties the stack down to its first fragment. */
    public void showRootView() {
        FragmentManager fm = getSupportFragmentManager();
        if (fm.getBackStackEntryCount() > 1) {
            // Flag 0 keeps entry 0: with three entries, the top two are popped.
            fm.popBackStack(fm.getBackStackEntryAt(0).getId(), 0);
        }
    }

    @Override
    protected void onSystemBackStackChanged() {
        // An empty stack leaves nothing to show, so the activity closes.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        } else {
            attachConfiguration();
        }
    }

    @Override
    public void onBackPressed() {
        // Finishes instead of popping the first fragment, which would leave an empty screen before
        // the finish in onSystemBackStackChanged.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
