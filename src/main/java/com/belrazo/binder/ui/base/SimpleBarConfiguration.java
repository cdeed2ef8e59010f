package com.belrazo.binder.ui.base;

import com.belrazo.binder.ui.widget.ActionBarView;

/** Sets up the host activity's action bar (title and buttons) for the fragment on top. */
public abstract class SimpleBarConfiguration {

    public abstract void configure(ActionBarView actionBarView);
}
