package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.ui.base.MvpView;

/** The page pager as its presenter drives it through the signing steps. */
public interface PagerView extends MvpView {

    void startSignNow(SignatureFile file);

    void startAssignFields(SignatureFile file);

    void showGenericError();
}
