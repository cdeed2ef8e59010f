package com.belrazo.binder.ui.base;

/** The view side of an MVP pair: progress and error display driven by its presenter. */
public interface MvpView {

    void showProgress();

    void hideProgress();

    void showError(String message);
}
