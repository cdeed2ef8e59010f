package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderFolder;

/** Carries the object id and item id of a binder folder and rebuilds the folder from them. */
public class BinderFolderVO extends EntityVO {

    public BinderFolder toBinderFolder() {
        BinderFolder folder = new BinderFolder();
        folder.setObjectId(this.getObjectId());
        folder.setId(this.getItemId());
        return folder;
    }
}
