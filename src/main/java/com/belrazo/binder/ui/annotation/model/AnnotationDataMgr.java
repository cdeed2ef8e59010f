package com.belrazo.binder.ui.annotation.model;

import android.content.res.Resources;

import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.ui.app.ApplicationDelegate;

/**
 * Annotation state shared by the page screens: the signing stage (0 when not signing) and who
 * the signature fields being assigned are for, a member or an e-mail address, and whether the
 * signer declined.
 */
public class AnnotationDataMgr {

    private static AnnotationDataMgr instance;

    private int signStage;
    private UserObject assignee;
    private String assigneeEmail;
    private boolean declined;

    private AnnotationDataMgr() {
    }

    public static synchronized AnnotationDataMgr getInstance() {
        if (instance == null) {
            instance = new AnnotationDataMgr();
        }
        return instance;
    }

    public int getSignStage() {
        return signStage;
    }

    public boolean isDeclined() {
        return declined;
    }

    /** The resources the annotation bitmaps are drawn from: the application's. */
    public Resources getResources() {
        return ApplicationDelegate.getContext().getResources();
    }

    public void setAssignee(UserObject assignee) {
        this.assignee = assignee;
        this.assigneeEmail = null;
    }

    public void setAssigneeEnail(String email) {
        this.assigneeEmail = email;
        this.assignee = null;
    }
}
