/*
 * Represents a signature element on a page. It exposes its signee, read from
 * "element_signature_signee" and cached until that id changes. It also reports a server-side
 * signed flag and a separate signed flag kept only in this object.
 */
package com.belrazo.binder.model.entity;

import util.StringUtils;

public class BinderSignatureElement extends BinderPageElement {

    /**
     * Held only in this instance and never read from properties. It is set through setLocalSigned
     * and does not depend on isSigned.
     */
    private boolean localSigned;
    private BinderSignee signee;

    public BinderSignee getSignee() {
        String signeeId = getProperty("element_signature_signee");
        if (!StringUtils.isEmpty(signeeId)) {
            if (signee == null || !StringUtils.equals(signee.getId(), signeeId)) {
                signee = new BinderSignee();
                signee.setId(signeeId);
                signee.setObjectId(mObjectId);
            }
        } else {
            signee = null;
        }
        return signee;
    }

    @Deprecated
    public boolean isAssignedToMe() {
        return getPropertyBoolValue("is_assigned_to_me");
    }

    public boolean isSigned() {
        return getPropertyBoolValue("is_signed");
    }

    public boolean isLocalSigned() {
        return localSigned;
    }

    public void setLocalSigned(boolean localSigned) {
        this.localSigned = localSigned;
    }

}
