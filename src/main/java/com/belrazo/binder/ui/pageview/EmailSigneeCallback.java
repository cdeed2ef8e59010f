/*
 * Finishes the email-assignee flow started by EmailSignatureFileCallback. Once the signee exists,
 * it records the returned actor as the annotation assignee, hides progress and opens signing or
 * field assignment depending on the parent's signNow flag. It reads the file the parent stored on
 * the presenter, and on error it hides progress and shows a generic error.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderSignee;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.util.Log;

class EmailSigneeCallback implements Interactor.Callback<BinderSignee> {
    final EmailSignatureFileCallback parent;

    EmailSigneeCallback(EmailSignatureFileCallback parent) {
        this.parent = parent;
    }

    @Override
    public void onCompleted(BinderSignee response) {
        // Runs before the view check, so the assignee is recorded even when no view is attached.
        AnnotationDataMgr.getInstance().setAssignee(response.getActor());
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
