package com.belrazo.binder.model.entity;

/**
 * A member of an org unit.
 */
public class BizGroupMember extends UserObject {

    /**
     * A missing order number reads as Float.MAX_VALUE, as for BizGroupUnit.
     */
    public float getOrderNumber() {
        return getPropertyFloatValue("order_number", Float.MAX_VALUE);
    }
}
