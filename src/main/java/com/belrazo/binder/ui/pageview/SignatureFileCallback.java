/*
 * Handles the result of creating a signature file when the assignee is a user object. On success
 * it stores the file on the presenter. With an assignee, it records that user as the annotation
 * assignee and creates a signee on the file's first page, handing off to SigneeCallback; with
 * none, it hides progress and opens signing or field assignment straight away. Failure hides
 * progress and shows a generic error, and every view call is skipped when the presenter's view is
 * null.
 */
package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.util.Log;

class SignatureFileCallback implements Interactor.Callback<SignatureFile> {
    final UserObject assignee;
    final boolean signNow;
    final PagerPresenterImpl presenter;

    SignatureFileCallback(PagerPresenterImpl presenter, UserObject assignee, boolean signNow) {
        this.presenter = presenter;
        this.assignee = assignee;
        this.signNow = signNow;
    }

    @Override
    public void onCompleted(SignatureFile response) {
        Log.i(PagerPresenterImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
        // Stored before the view check; SigneeCallback later reads the file back from the
        // presenter rather than receiving it.
        presenter.signatureFile = response;
        if (presenter.view != null) {
            if (assignee != null) {
                // The assignee is recorded before the signee request is sent, so it is already set
                // even if that request fails.
                AnnotationDataMgr.getInstance().setAssignee(assignee);
                PageProfileInteractor interactor = new PageProfileInteractorImpl();
                interactor.init(presenter.signatureFile.getFirstPage(), null);
                interactor.createSignee(assignee, new SigneeCallback(this));
            } else {
                presenter.view.hideProgress();
                if (signNow) {
                    presenter.view.startSignNow(presenter.signatureFile);
                } else {
                    presenter.view.startAssignFields(presenter.signatureFile);
                }
            }
        }
    }

    @Override
    public void onError(int errorCode, String errorMessage) {
        Log.e(PagerPresenterImpl.TAG, "createSignatureFile() - onError() called with: errorCode = {}, message = {}",
                errorCode, errorMessage);
        if (presenter.view != null) {
            presenter.view.hideProgress();
            presenter.view.showGenericError();
        }
    }
}
