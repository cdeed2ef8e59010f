/*
 * Carries a BinderObject's object id and item id. copyFrom also stores the object id a second time
 * as innerObjectId, and toBinderObject builds a new entity from the two inherited ids.
 */
package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BinderObject;

public class BinderObjectVO extends EntityVO {

    public static final String KEY = "BinderObjectVO";
    private String innerObjectId;

    public void copyFrom(BinderObject object) {
        setObjectId(object.getObjectId());
        setItemId(object.getId());
        setInnerObjectId(object.getObjectId());
    }

    /**
     * innerObjectId is not written back to the new object.
     */
    public BinderObject toBinderObject() {
        BinderObject object = new BinderObject();
        object.setObjectId(this.getObjectId());
        object.setId(this.getItemId());
        return object;
    }

    public String getInnerObjectId() {
        return innerObjectId;
    }

    public void setInnerObjectId(String innerObjectId) {
        this.innerObjectId = innerObjectId;
    }
}
