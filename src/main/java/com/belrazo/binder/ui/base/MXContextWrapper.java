/*
 * Context wrapper that serves MXResources in place of the base resources and gives layout
 * inflaters an MXInflaterFactory built with the owning activity. createConfigurationContext wraps
 * its result again, so configuration-specific contexts keep both behaviours.
 */
package com.belrazo.binder.ui.base;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.LayoutInflater;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.LayoutInflaterCompat;

public class MXContextWrapper extends ContextWrapper {

    private AppCompatActivity mActivity;

    public MXContextWrapper(Context base, AppCompatActivity mActivity) {
        super(base);
        WebViewResourceHelper.addChromeResourceIfNeeded(base);
        this.mActivity = mActivity;
    }

    private Resources mResources;

    @Override
    public Resources getResources() {
        // Created lazily on the first call and reused afterwards.
        if (mResources == null)
            mResources = new MXResources(super.getResources());
        return mResources;
    }

    @Override
    public Object getSystemService(String name) {
        // Only layout inflater requests are intercepted; every other service passes through
        // unchanged.
        if (name.equals(LAYOUT_INFLATER_SERVICE)) {
            LayoutInflater inflater = (LayoutInflater) super.getSystemService(LAYOUT_INFLATER_SERVICE);
            if (inflater.getFactory2() != null) {
                // An inflater that already carries our factory is returned as is, avoiding a
                // second install.
                if (inflater.getFactory2() instanceof MXInflaterFactory) {
                    return inflater;
                }
                // a factory is already set, so install ours on a clone
                inflater = inflater.cloneInContext(this);
            }
            // A clone starts with no factory, so setting one is allowed; without an earlier
            // factory, ours goes on the base inflater directly.
            LayoutInflaterCompat.setFactory2(inflater, new MXInflaterFactory(mActivity));
            return inflater;
        }
        return super.getSystemService(name);
    }

    public static MXContextWrapper wrap(Context context, AppCompatActivity activity) {
        return new MXContextWrapper(context, activity);
    }

    @Override
    public Context createConfigurationContext(Configuration overrideConfiguration) {
        // Wrapping again keeps the custom resources and inflater for contexts made with an
        // override configuration.
        return wrap(super.createConfigurationContext(overrideConfiguration), mActivity);
    }
}
