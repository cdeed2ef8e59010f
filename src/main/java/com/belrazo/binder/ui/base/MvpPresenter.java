package com.belrazo.binder.ui.base;

/**
 * The presenter side of an MVP pair. T is the view it drives, V the data it is initialized with.
 * initialize comes first, then onViewCreate/onViewDestroy around the view's life, cleanup last.
 */
public interface MvpPresenter<T extends MvpView, V> {

    void initialize(V data);

    void onViewCreate(T view);

    void onViewDestroy();

    void cleanup();
}
