package com.belrazo.binder.model.vo;

/**
 * The privilege bits an org grants to one binder role (owner, editor or viewer).
 */
public class BinderMemberPrivileges {
    private final long privileges;

    public BinderMemberPrivileges(long privileges) {
        this.privileges = privileges;
    }
}
