package com.belrazo.binder.ui.base;

/**
 * MXFragment that owns a presenter. Subclasses create mPresenter (usually in onCreate) and attach
 * the view; the view is detached in onDestroyView and the presenter cleaned up in onDestroy.
 */
public abstract class MvpFragment<P extends MvpPresenter> extends MXFragment {

    protected P mPresenter;

    @Override
    public void onDestroyView() {
        if (mPresenter != null) {
            mPresenter.onViewDestroy();
        }
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (mPresenter != null) {
            mPresenter.cleanup();
        }
        super.onDestroy();
    }
}
