package com.belrazo.binder.model.interactor;

import com.belrazo.binder.model.entity.EntityBase;

/**
 * A key/value tag the signed-in user keeps on the server, an item of the user's "tags" list.
 */
public class MxTag extends EntityBase {

    public String getKey() {
        return super.getProperty("name");
    }

    public String getValue() {
        return super.getProperty("value");
    }
}
