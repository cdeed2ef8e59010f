/*
 * Handles the result of creating a signature file when the assignee is given as an email address.
 * On success it stores the file on the presenter. It then either registers the email as a signee
 * through a new profile interactor, handing off to EmailSigneeCallback, or, with no email, hides
 * progress and opens signing or field assignment directly. Failure hides progress and shows a
 * generic error, and every view call is skipped when the presenter's view is null.
 */
package com.belrazo.binder.ui.pageview;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.interactor.Interactor;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.annotation.model.AnnotationDataMgr;
import com.belrazo.util.Log;

class EmailSignatureFileCallback implements Interactor.Callback<SignatureFile> {
    final String email;
    final boolean signNow;
    final PagerPresenterImpl presenter;

    EmailSignatureFileCallback(PagerPresenterImpl presenter, String email, boolean signNow) {
        this.presenter = presenter;
        this.email = email;
        this.signNow = signNow;
    }

    @Override
    public void onCompleted(SignatureFile response) {
        Log.i(PagerPresenterImpl.TAG, "createSignatureFile() - onCompleted() called with: response = {}", response);
        // Stored before the view check, so the file is kept even when no view is attached;
        // EmailSigneeCallback later reads it back from the presenter instead of receiving it.
        presenter.signatureFile = response;
        if (presenter.view != null) {
            // TextUtils.isEmpty treats null and "" alike, so both take the direct path without
            // creating a signee.
            if (!TextUtils.isEmpty(email)) {
                AnnotationDataMgr.getInstance().setAssigneeEnail(email);
                PageProfileInteractor interactor = new PageProfileInteractorImpl();
                // The interactor is bound to the new file's first page, so the signee is created
                // against that page.
                interactor.init(presenter.signatureFile.getFirstPage(), null);
                interactor.createSignee(email, new EmailSigneeCallback(this));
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
