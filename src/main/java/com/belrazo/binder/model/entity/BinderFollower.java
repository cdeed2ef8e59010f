/*
 * Exposes a follower record's properties by key and turns its actor and current-flow ids into
 * entity objects, caching each one until the stored id changes.
 */
package com.belrazo.binder.model.entity;

import util.StringUtils;

public class BinderFollower extends EntityBase {
    private BinderFlow flow;
    private UserObject actor;

    public UserObject getActor() {
        String actorId = super.getProperty("actor");
        if (StringUtils.isEmpty(actorId)) {
            actor = null;
        } else {
            // The cached actor is reused while its id matches the property. It is rebuilt only
            // when the id differs, and it becomes null when the property is empty.
            if (actor == null || !StringUtils.isEqual(actor.getId(), actorId)) {
                actor = new UserObject(mObjectId, actorId);
            }
        }
        return actor;
    }

    public BinderFlow getFlow() {
        String flowId = super.getProperty("current_flow");
        if (StringUtils.isEmpty(flowId)) {
            flow = null;
        } else {
            if (flow == null || !StringUtils.isEqual(flow.getId(), flowId)) {
                // The flow is rebuilt with this record's object id, so it resolves in the same
                // scope as the follower.
                flow = new BinderFlow();
                flow.setId(flowId);
                flow.setObjectId(mObjectId);
            }
        }
        return flow;
    }

    public long getAccessTime() {
        return super.getPropertyLongValue("accessed_time");
    }

    public boolean isBookmarked() {
        return super.getPropertyBoolValue("is_bookmarked");
    }
}
