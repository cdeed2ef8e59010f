package com.belrazo.binder.ui.vo;

/**
 * The ids of a model entity, so it can be passed between screens and rebuilt there: the object id
 * of its binder or user object and its own item id.
 */
public class EntityVO {

    private String objectId;
    private String itemId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }
}
