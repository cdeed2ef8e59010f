package com.belrazo.binder.ui.pageview;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.EntityBase;
import com.belrazo.binder.model.entity.SignatureFile;
import com.belrazo.binder.model.entity.UserObject;

/**
 * Presenter of the page pager. The signing callbacks (SignatureFileCallback, SigneeCallback and
 * their e-mail forms) keep the signature file being prepared here and report to the view.
 */
public class PagerPresenterImpl {
    public static final String TAG = PagerPresenterImpl.class.getSimpleName();

    /** Null while no pager is on screen. */
    PagerView view;

    SignatureFile signatureFile;

    /**
     * The signature file of the page shown is its own file under the same id (toSignatureFile,
     * BinderPage.getSignatureFile); the assignee, if any, becomes its signee before signing now or
     * assigning fields. A page of no file has none.
     */
    void createSignatureFile(EntityBase entity, UserObject assignee, boolean signNow) {
        view.showProgress();
        SignatureFile file = entity instanceof BinderFile ? ((BinderFile) entity).toSignatureFile()
                : ((BinderPage) entity).getSignatureFile();
        SignatureFileCallback callback = new SignatureFileCallback(this, assignee, signNow);
        if (file == null) {
            callback.onError(404, "page has no file");
        } else {
            callback.onCompleted(file);
        }
    }
}
