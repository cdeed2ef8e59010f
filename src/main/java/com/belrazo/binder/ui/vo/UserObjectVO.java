package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserObject;

/** Carries the object id and item id of a user (UserObject). */
public class UserObjectVO extends EntityVO {

    public void copyFrom(UserObject user) {
        setObjectId(user.getObjectId());
        setItemId(user.getId());
    }
}
