/*
 * Exposes a user-flow record's properties and builds a BinderFlow handle keyed on the flow id,
 * plus an InnerBinder handle on the "user_flow_board" object. The board id under
 * "user_flow_board_id" is cached once it reads non-null.
 */
package com.belrazo.binder.model.entity;

import util.StringUtils;

public class UserFlow extends EntityBase {
    private BinderFlow flow;
    private String binderId;

    public String getBinderId() {
        if (binderId == null) {
            binderId = super.getProperty("user_flow_board_id");
        }

        return binderId;
    }

    public BinderFlow getFlow() {
        // The flow is rebuilt only when its id changes; with an empty id, the last flow built, or
        // null, is returned.
        String flowId = super.getProperty("user_flow_flow");
        if (!StringUtils.isEmpty(flowId)) {
            if (flow == null || !StringUtils.isEqual(flow.getId(), flowId)) {
                flow = new BinderFlow();
                flow.setId(flowId);
                flow.setObjectId(getBoardId());
                // The result is discarded; the call only fills the binderId cache.
                getBinderId();
            }
        }
        return flow;
    }

    /**
     * A new handle is built on each call.
     */
    public InnerBinder getInnerBinder() {
        InnerBinder binder = new InnerBinder();
        binder.setObjectId(getBoardId());
        return binder;
    }

    private String getBoardId() {
        return super.getProperty("user_flow_board");
    }

    public long getCreatedTime() {
        return super.getPropertyLongValue("created_time");
    }

    public long getUpdatedTime() {
        return super.getPropertyLongValue("updated_time");
    }

    public long getLastFeedUpdatedTime() {
        return super.getPropertyLongValue("timestamp");
    }

    public boolean isBookmarked() {
        return super.getPropertyBoolValue("is_bookmarked");
    }

}
