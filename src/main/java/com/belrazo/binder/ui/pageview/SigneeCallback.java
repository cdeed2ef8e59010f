/*
 * Finishes the user-assignee flow started by SignatureFileCallback. When the signee exists, it
 * hides progress and opens signing or field assignment per the parent's signNow flag, using the
 * file the parent stored on the presenter. On error it hides progress and shows a generic error.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.util.Log;

class SigneeCallback implements Interactor.Callback<BinderSignee> {
    final SignatureFileCallback parent;

    SigneeCallback(SignatureFileCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(BinderSignee response) {
        // The returned signee is only logged; the assignee was already recorded by the parent
        // before the request.
        Log.i(PagerPresenterImpl.TAG, "createSignee - onCompleted() called with: response = {}", response);
        if (parent.presenter.view != null) {
            parent.presenter.view.hideProgress();
            if (parent.signNow) {
                parent.presenter.view.startSignNow(parent.presenter.signatureFile);
            } else {
                parent.presenter.view.startAssignFields(parent.presenter.signatureFile);
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.i(PagerPresenterImpl.TAG, "createSignee - onError() called with: errorCode = {}, message = {}", errorCode, errorMessage);
        if (parent.presenter.view != null) {
            parent.presenter.view.hideProgress();
            parent.presenter.view.showGenericError();
        }
    }
}
