package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureFile;

/**
 * Presenter of the page pager. The signing callbacks (SignatureFileCallback, SigneeCallback and
 * their e-mail forms) keep the signature file being prepared here and report to the view.
 */
public class PagerPresenterImpl {
    public static final String TAG = PagerPresenterImpl.class.getSimpleName();

    /** Null while no pager is on screen. */
    PagerView view;

    SignatureFile signatureFile;
}
