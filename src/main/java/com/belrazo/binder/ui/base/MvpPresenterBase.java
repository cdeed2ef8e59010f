/*
 * Base presenter that holds its view from onViewCreate until onViewDestroy or cleanup. The helper
 * methods forward to the view only while it is attached, so results that arrive later are dropped.
 * The callback factory builds Interactor callbacks that log, optionally hide progress, and on
 * error show the message.
 */
package com.belrazo.binder.ui.base;

import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.app.ApplicationDelegate;
import com.belrazo.util.Log;

/** Serves as a base class of MVP Presenter */
public abstract class MvpPresenterBase<T extends MvpView, V> implements MvpPresenter<T, V> {

    /**
     * Null before onViewCreate and after onViewDestroy or cleanup. Every helper below checks it
     * before use.
     */
    protected T mView;

    @Override
    public void onViewCreate(T view) {
        this.mView = view;
    }

    @Override
    public void onViewDestroy() {
        this.mView = null;
    }

    @Override
    public void cleanup() {
        this.mView = null;
    }

    protected void showProgress() {
        if (mView != null) {
            mView.showProgress();
        }
    }

    protected void hideProgress() {
        if (mView != null) {
            mView.hideProgress();
        }
    }

    protected void showError(final String message) {
        if (mView != null) {
            mView.showError(message);
        }
    }

    protected void showError(final int resId) {
        if (mView != null) {
            // The resource string is looked up only when a view is attached.
            mView.showError(ApplicationDelegate.getString(resId));
        }
    }

    protected <M> Interactor.Callback<M> getCallbackWithHideProgressOnly(
            Class<M> clazz, final String tag) {
        // Progress is hidden on both completion and error by default.
        return getCallbackWithHideProgressOnly(clazz, tag, true);
    }

    protected <M> Interactor.Callback<M> getCallbackWithHideProgressOnly(
            Class<M> clazz, final String tag, boolean hideProgressOnly) {
        // clazz only fixes the type parameter M and is not read. With hideProgressOnly false, the
        // progress indicator stays on screen.
        return new Interactor.Callback<M>() {
            @Override
            public void onCompleted(M response) {
                Log.i(tag, "onCompleted called with: response = {}", response);
                if (hideProgressOnly) MvpPresenterBase.this.hideProgress();
            }

            @Override
            public void onError(int errorCode, String message) {
                Log.e(
                        tag,
                        "onError called with: errorCode = {}, message = {}",
                        errorCode,
                        message);
                if (hideProgressOnly) MvpPresenterBase.this.hideProgress();
                // The error message is shown whatever the flag, unless the view has already
                // detached.
                MvpPresenterBase.this.showError(message);
            }
        };
    }
}
