/*
 * Keeps an editable name and completed state on top of a ChecklistTask, and isChanged compares
 * those pending values with the task. Instances made with only a type, such as TYPE_TASK_ADD or
 * TYPE_TASK_DELETE, carry no task.
 */
package com.belrazo.binder.ui.vo;

import android.text.TextUtils;

import com.belrazo.binder.model.entity.ChecklistTask;

import java.util.List;

public class DecorateChecklistTask {

    public static final int TYPE_TASK_NORMAL = 0;
    public static final int TYPE_TASK_ADD = 1;
    public static final int TYPE_TASK_DELETE = 2;

    private ChecklistTask task; // the original task
    private String taskName;
    /**
     * Not set by initTask and not compared by isChanged.
     */
    private List<String> mentionedUserIds;
    private int type = TYPE_TASK_NORMAL;
    private boolean completed = false;

    public DecorateChecklistTask() {

    }

    public DecorateChecklistTask(int type) {
        this.type = type;
    }

    public DecorateChecklistTask(ChecklistTask task) {
        initTask(task);
    }

    /**
     * Copies the task's name and completed state into the pending fields, discarding earlier
     * edits; a null task throws at getName. Type and mentioned user ids are left unchanged.
     */
    public void initTask(ChecklistTask task) {
        this.task = task;
        taskName = task.getName();
        completed = task.isCompleted();
    }

    public static DecorateChecklistTask wrap(ChecklistTask task) {
        return new DecorateChecklistTask(task);
    }

    public List<String> getMentionedUserIds() {
        return mentionedUserIds;
    }

    public ChecklistTask getTask() {
        return task;
    }

    public String getTaskName() {
        // Null becomes "" only here; isChanged still compares the raw field.
        return taskName != null ? taskName : "";
    }

    public int getType() {
        return type;
    }

    public boolean isChanged() {
        // Needs a wrapped task, otherwise getTask() is null and this throws. Example: for a task
        // named "Buy" that is not completed, setCompleted(true) makes this true and
        // setCompleted(false) makes it false again.
        return !TextUtils.equals(taskName, getTask().getName()) || completed != getTask().isCompleted();
    }

    /**
     * The pending state: the wrapped task's state until setCompleted changes it.
     */
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setMentionedUserIds(List<String> mentionedUserIds) {
        this.mentionedUserIds = mentionedUserIds;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public void setType(int type) {
        this.type = type;
    }
}
