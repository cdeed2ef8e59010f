package com.belrazo.binder.model.entity;

import android.text.TextUtils;

import java.util.List;

import util.StringUtils;

public abstract class AbsTodo extends EntityBase {
    /**
     * Values expected from getType(); BinderFlow.isPure compares against PURE_FLOW_TODO.
     */
    public static final String FLOW_TODO = "flow_todo";
    public static final String PURE_FLOW_TODO = "pure_flow_todo";
    public static final String OLD_TODO = "old_todo";
    public static final String INVALID_TODO = "invalid_todo";

    /**
     * Cached wrappers reused by getCreator and getAssignee while the stored id stays the same, so
     * repeated calls return one instance.
     */
    private BinderMember creatorMember;
    private BinderMember assigneeMember;
    /**
     * Shared with subclasses; BinderFlow.getOriginalFeed caches the feed wrapper here.
     */
    protected BinderFeed mOriginalFeed;

    public abstract List getReferences();

    public abstract String getBinderId();

    public abstract long getCreatedTime();

    public abstract boolean hasReferences();

    public abstract boolean isDeleted();

    public abstract long getDueDate();

    public abstract int getCommentCount();

    public String getType() {
        return super.getProperty("todo_type");
    }

    public String getName() {
        return getProperty("name");
    }

    public String getNote() {
        return getProperty("note");
    }

    public BinderMember getAssignee() {
        String assigneeId = getProperty("assignee");
        // An empty id clears the cache and yields null; a changed id replaces the wrapper, so a
        // caller still holding the old member keeps the old id.
        if (StringUtils.isEmpty(assigneeId)) {
            assigneeMember = null;
        } else {
            if (assigneeMember == null || !StringUtils.isEqual(assigneeMember.getId(), assigneeId)) {
                assigneeMember = new BinderMember();
                assigneeMember.setId(assigneeId);
                assigneeMember.setObjectId(mObjectId);
            }
        }
        return assigneeMember;
    }

    public BinderMember getCreator() {
        String creatorId = super.getProperty("creator");
        if (StringUtils.isEmpty(creatorId)) {
            creatorMember = null;
        } else {
            if (creatorMember == null || !StringUtils.isEqual(creatorId, creatorMember.getId())) {
                creatorMember = new BinderMember();
                creatorMember.setId(creatorId);
                creatorMember.setObjectId(mObjectId);
            }
        }
        return creatorMember;
    }

    public boolean isCompleted() {
        return getPropertyBoolValue("is_completed");
    }

    public long getReminderTime() {
        return getPropertyLongValue("my_reminder_time");
    }

    public boolean isMarked() {
        return getPropertyBoolValue("is_marked");
    }

    public double getOrderNumber() {
        double value = 0;
        String strValue = super.getProperty("order_number");
        // Empty or unparsable values give 0, e.g. "2.5" gives 2.5 while "abc" gives 0.
        if (!TextUtils.isEmpty(strValue)) {
            try {
                value = Double.valueOf(strValue);
            } catch (NumberFormatException e) {
                // not a number: fall back to 0
            }
        }
        return value;
    }

    public long getSequence() {
        return getPropertyLongValue("sequence");
    }
}
