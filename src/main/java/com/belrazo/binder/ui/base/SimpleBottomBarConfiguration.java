package com.belrazo.binder.ui.base;

import android.view.ViewStub;

/** Fills the host activity's bottom bar stub for the fragment on top. */
public abstract class SimpleBottomBarConfiguration {

    public abstract void configure(ViewStub viewStub);
}
