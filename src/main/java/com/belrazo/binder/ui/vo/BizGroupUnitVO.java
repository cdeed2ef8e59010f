package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.BizGroupUnit;

/** Carries the object id and item id of a unit (BizGroupUnit). */
public class BizGroupUnitVO extends EntityVO {

    public void copyFrom(BizGroupUnit unit) {
        setObjectId(unit.getObjectId());
        setItemId(unit.getId());
    }
}
