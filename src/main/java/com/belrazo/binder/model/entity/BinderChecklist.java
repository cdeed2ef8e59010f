/*
 * Read-only view of a checklist entity that turns its stored creator id and task id list into
 * wrapper objects bound to the same object id.
 */
package com.belrazo.binder.model.entity;

import java.util.ArrayList;
import java.util.List;

import util.StringUtils;

public class BinderChecklist extends EntityBase {

    public String getName() {
        return super.getProperty("name");
    }

    public BinderMember getCreator() {
        String creatorId = super.getProperty("checklist_creator");
        // No cache: each call builds a new member, or returns null when the id is empty.
        if (StringUtils.isEmpty(creatorId)) {
            return null;
        }

        BinderMember creator = new BinderMember();
        creator.setId(creatorId);
        creator.setObjectId(mObjectId);

        return creator;
    }

    public List<ChecklistTask> getTasks() {
        List<ChecklistTask> tasks = new ArrayList<>();

        List<String> taskIds = super.getPropertyStringArrayValue("tasks");
        // A missing list yields an empty result rather than null.
        if (taskIds != null) {
            for (String taskId : taskIds) {
                ChecklistTask task = new ChecklistTask();
                task.setId(taskId);
                task.setObjectId(mObjectId);

                tasks.add(task);
            }
        }

        return tasks;
    }
}
