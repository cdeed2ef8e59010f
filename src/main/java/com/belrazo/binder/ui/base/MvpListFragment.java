package com.belrazo.binder.ui.base;

/**
 * MXListFragment that owns a presenter, with the same life cycle as MvpFragment: the view is
 * detached in onDestroyView and the presenter cleaned up in onDestroy.
 */
public abstract class MvpListFragment<P extends MvpPresenter> extends MXListFragment {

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
