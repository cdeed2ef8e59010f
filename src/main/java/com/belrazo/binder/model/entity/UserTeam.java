package com.belrazo.binder.model.entity;

/**
 * A team the signed-in user belongs to, kept under the user's object.
 */
public class UserTeam extends EntityBase {

    public String getTeamId() {
        return super.getProperty("id");
    }

    public String getName() {
        return super.getProperty("name");
    }
}
