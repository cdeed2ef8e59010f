/*
 * Reads a binder member's properties by key and maps the numeric type, access-type and login-type
 * codes to role predicates. It also exposes the member's team as a cached entity. Access type 100,
 * 200 and 300 mean viewer, editor and owner here, and type codes 1 to 4 choose team, org, org
 * member and which org-id key to read.
 */
package com.belrazo.binder.model.entity;

import util.StringUtils;

public class BinderMember extends UserObject {
    private UserTeam team;

    @Override
    public String getOrgId() {
        // Only type 4 reads org_id. Every other type, including 0, falls back to
        // board_user_group_id.
        if (super.getType() == 4) {
            return super.getProperty("org_id");
        } else {
            return super.getProperty("board_user_group_id");
        }
    }

    public UserTeam getTeam() {
        String teamId = super.getProperty("group");
        if (StringUtils.isEmpty(teamId)) {
            team = null;
        } else {
            if (team == null || !StringUtils.isEqual(team.getId(), teamId)) {
                team = new UserTeam();
                team.setId(teamId);
                // The team is scoped to the current user id from the SDK rather than to this
                // member's object id.
                team.setObjectId(mBinderSdk.getUserId());
            }
        }
        return team;
    }

    private int getAccessType() {
        return super.getPropertyIntValue("access_type");
    }

    public long getAccessedTime() {
        return super.getPropertyLongValue("accessed_time");
    }

    public long getCreateTime() {
        return super.getPropertyLongValue("created_time");
    }

    public int getNotificationLevel() {
        return super.getPropertyIntValue("push_notification_level");
    }

    public long getPicture2xSequence() {
        return super.getPropertyLongValue("picture2x_sequence");
    }

    public long getPictureSequence() {
        return super.getPropertyLongValue("picture_sequence");
    }

    public int getStatus() {
        return super.getPropertyIntValue("status");
    }

    public String getTeamName() {
        return super.getProperty("team_name");
    }

    public boolean isBot() {
        return super.getLoginType() == 100;
    }

    public boolean isDelegate() {
        return super.getPropertyBoolValue("is_owner_delegate");
    }

    public boolean isEditor() {
        return getAccessType() == 200;
    }

    public boolean isOrg() {
        return super.getType() == 2;
    }

    public boolean isOrgMember() {
        return super.getType() == 3;
    }

    public boolean isOwner() {
        return getAccessType() == 300;
    }

    /**
     * Anything that is neither team (1) nor org (2) counts as personal. For example, an org member
     * of type 3 or a type-4 member returns true.
     */
    public boolean isPersonal() {
        return !isTeam() && !isOrg();
    }

    public boolean isTeam() {
        return super.getType() == 1;
    }

    public boolean isViewer() {
        return getAccessType() == 100;
    }
}
