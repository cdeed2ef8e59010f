package com.belrazo.binder.ui.vo;

import com.belrazo.binder.model.entity.UserTeam;

/** Carries the object id and item id of a team (UserTeam). */
public class UserTeamVO extends EntityVO {

    public void copyFrom(UserTeam team) {
        setObjectId(team.getObjectId());
        setItemId(team.getId());
    }
}
