/*
 * Carries a binder file's object id and item id as a Parceler-annotated value object. copyFrom
 * fills it from a BinderFile, and the two to-methods turn it back into a new BinderFile or
 * SignatureFile built from the same two ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.SignatureFile;

import org.parceler.Parcel;

@Parcel
public class BinderFileVO extends EntityVO {

    public static final String KEY = "BinderFileVO";

    /**
     * Changed only through setSignFile; copyFrom and both conversions neither read nor write it.
     */
    private boolean signFile = false;

    public void copyFrom(BinderFile file) {
        setObjectId(file.getObjectId());
        setItemId(file.getId());
    }

    public BinderFile toBinderFile() {
        BinderFile file = new BinderFile();
        file.setObjectId(this.getObjectId());
        file.setId(this.getItemId());
        return file;
    }

    public SignatureFile toSignatureFile() {
        SignatureFile file = new SignatureFile();
        file.setObjectId(this.getObjectId());
        file.setId(this.getItemId());
        return file;
    }

    public boolean isSignFile() {
        return signFile;
    }

    public void setSignFile(boolean signFile) {
        this.signFile = signFile;
    }
}
