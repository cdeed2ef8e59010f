/*
 * Exposes one user's team membership as read-only lookups of stored properties by key:
 * organization id and name, team id and name, and whether the user owns the team.
 */
package com.belrazo.binder.model.entity;

public class TeamMember extends UserObject {
    public TeamMember() {
    }

    public TeamMember(String itemId, String objectId) {
        super(itemId, objectId);
    }

    @Override
    public String getOrgId() {
        return super.getProperty("org_id");
    }

    @Override
    public String getOrgName() {
        return super.getProperty("org_name");
    }

    public String getTeamId() {
        return super.getProperty("team_id");
    }

    public String getTeamName() {
        return super.getProperty("team_name");
    }

    public boolean isOwner() {
        return super.getPropertyBoolValue("is_owner");
    }
}
