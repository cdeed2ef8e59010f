package com.belrazo.binder.model.entity;

import java.util.List;

import util.StringUtils;

/**
 * Read-only view of a checklist template; every getter queries the SDK through EntityBase.
 */
public class ChecklistTemplate extends EntityBase {
    public String getName() {
        return super.getProperty("name");
    }

    public BinderMember getCreator() {
        // A member is built only when the creator id passes the StringUtils.isEmpty check. Otherwise this
        // returns null.
        String creatorID = super.getProperty("checklist_creator");
        if (!StringUtils.isEmpty(creatorID)) {
            BinderMember creator = new BinderMember();
            creator.setId(creatorID);
            // The creator member is addressed under the template's own object id.
            creator.setObjectId(mObjectId);
            return creator;
        }
        return null;
    }

    public List<String> getTasks() {
        return super.getPropertyStringArrayValue("tasks");
    }
}
