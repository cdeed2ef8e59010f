/*
 * Backs a RecyclerView of checklist tasks held as DecorateChecklistTask wrappers, where each row
 * shows either an editable name field or a read-only name with a completion checkbox. The task
 * list is filled through setData, add or addAll and changed through update and the remove
 * overloads. Only setEditMode refreshes the view itself, so callers of the other mutators must
 * notify the adapter. Row binding reads the editable and editMode flags; checkbox clicks and name
 * edits that lose focus go out through OnViewsClickListener. getAddTasks and getUpdateTasks later
 * split the list by type code and changed state.
 */
package com.belrazo.binder.ui.flow;

import android.graphics.Paint;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.ui.adapter.MentionedPeopleAdapter;
import com.belrazo.binder.ui.branding.OrgBranding;
import com.belrazo.binder.ui.vo.DecorateChecklistTask;
import com.belrazo.binder.ui.widget.AutoMentionedTextView;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.sdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The list starts null until data is supplied, and every method that reads it treats null as
 * empty, except remove(int) and row binding.
 */
public class FlowChecklistAdapter extends RecyclerView.Adapter<BaseViewHolder> {
    private List<DecorateChecklistTask> tasks;
    private OnViewsClickListener listener;
    private MentionedPeopleAdapter mentionAdapter;
    /**
     * When true, checkboxes are enabled and incomplete tasks show the editable name field instead
     * of the plain text.
     */
    private boolean editable;
    /**
     * When true, rows swap the checkbox for the indicator icon and name edits are not reported to
     * the listener.
     */
    private boolean editMode = false;

    /**
     * Either argument may be null, since each use checks for null before calling it.
     */
    public FlowChecklistAdapter(OnViewsClickListener listener, MentionedPeopleAdapter mentionAdapter) {
        this.listener = listener;
        this.mentionAdapter = mentionAdapter;
    }

    public void add(DecorateChecklistTask checklistTask) {
        if (tasks == null) {
            tasks = new ArrayList<>();
        }
        tasks.add(checklistTask);
    }

    /**
     * If no list exists yet, the caller's list itself is adopted, so later add and remove calls
     * change that same list object.
     */
    public void addAll(List<DecorateChecklistTask> checklistTasks) {
        if (tasks == null) {
            tasks = checklistTasks;
        } else {
            tasks.addAll(checklistTasks);
        }
    }

    /**
     * Picks tasks of type 1 whose name is not empty; for example, a type-1 row left blank is
     * skipped.
     */
    public List<DecorateChecklistTask> getAddTasks() {
        List<DecorateChecklistTask> addTasks = new ArrayList<>();
        if (tasks != null) {
            for (DecorateChecklistTask item : tasks) {
                if (item.getType() == 1 && !TextUtils.isEmpty(item.getTaskName())) {
                    addTasks.add(item);
                }
            }
        }
        return addTasks;
    }

    /**
     * Returns null for any position outside 0 to count minus 1, including every position when the
     * list is null.
     */
    public DecorateChecklistTask getItem(int position) {
        if (position >= 0 && position <= getItemCount() - 1) {
            return tasks.get(position);
        }
        return null;
    }

    /**
     * Keeps tasks whose type is neither 1 nor 2 and whose changed flag is set.
     */
    public List<DecorateChecklistTask> getUpdateTasks() {
        List<DecorateChecklistTask> updateTasks = new ArrayList<>();
        if (tasks != null) {
            for (DecorateChecklistTask item : tasks) {
                if (item.getType() != 1 && item.getType() != 2 && item.isChanged()) {
                    updateTasks.add(item);
                }
            }
        }
        return updateTasks;
    }

    /**
     * Matches on the identity of the wrapped task, not equals. Removing inside the for-each is
     * followed straight away by a return, so iteration never continues over the modified list.
     */
    public boolean remove(ChecklistTask checklistTask) {
        if (tasks != null && !tasks.isEmpty() && checklistTask != null) {
            for (DecorateChecklistTask item : tasks) {
                if (item.getTask() == checklistTask) {
                    tasks.remove(item);
                    return true;
                }
            }
        }
        return false;
    }

    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
        notifyDataSetChanged();
    }

    /**
     * Only the first wrapper holding this exact task instance is passed to initTask, and nothing
     * is redrawn here.
     */
    public void update(ChecklistTask checklistTask) {
        if (tasks != null && !tasks.isEmpty() && checklistTask != null) {
            for (DecorateChecklistTask item : tasks) {
                if (item.getTask() == checklistTask) {
                    item.initTask(checklistTask);
                    break;
                }
            }
        }
    }

    public boolean remove(DecorateChecklistTask checklistTask) {
        if (tasks != null && !tasks.isEmpty() && checklistTask != null) {
            for (DecorateChecklistTask item : tasks) {
                if (item == checklistTask) {
                    tasks.remove(checklistTask);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * An out-of-range position returns null and leaves the list unchanged.
     */
    public DecorateChecklistTask remove(int position) {
        DecorateChecklistTask checklistTask = null;
        if (position >= 0 && position < tasks.size()) {
            checklistTask = tasks.remove(position);
            // newly added tasks are not reported back
            if (checklistTask.getType() == 1) {
                checklistTask = null;
            }
        }
        return checklistTask;
    }

    protected int getDataCount() {
        // A null list counts as zero rows, so the RecyclerView shows nothing before data arrives.
        return tasks != null ? tasks.size() : 0;
    }

    @Override
    public int getItemCount() {
        return getDataCount();
    }

    @Override
    public void onBindViewHolder(BaseViewHolder holder, int position) {
        holder.onBindViewHolder(position);
    }

    @Override
    public BaseViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.mx_item_flow_check_list, parent, false);
        return new ChecklistTaskViewHolder(itemView);
    }

    public void setData(List<DecorateChecklistTask> checklistTasks) {
        tasks = checklistTasks;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public interface OnViewsClickListener {
        /***
         * Callback when click completed for a task
         *
         * @param task
         */
        void onCompletedTask(DecorateChecklistTask task, boolean isCompleted);

        /***
         * Callback when task name updated
         *
         * @param task
         */
        void onUpdateTaskName(DecorateChecklistTask task, String newName);
    }

    /**
     * Binds one row and attaches its listeners; each listener captures the task and position from
     * the bind that created it.
     */
    class ChecklistTaskViewHolder extends BaseViewHolder {
        private AutoMentionedTextView taskNameEdit;
        private TextView taskNameText;
        private CheckBox checkBox;
        private final ImageView indicatorIcon;

        public ChecklistTaskViewHolder(View itemView) {
            super(itemView);
            taskNameEdit = itemView.findViewById(R.id.ed_task_name);
            checkBox = itemView.findViewById(R.id.chk_task);
            taskNameText = itemView.findViewById(R.id.tv_task_name);
            indicatorIcon = itemView.findViewById(R.id.iv_task_indication);
            // Hidden at creation; binding then shows it only in edit mode.
            indicatorIcon.setVisibility(View.GONE);
        }

        @Override
        public void onBindViewHolder(final int position) {
            final DecorateChecklistTask task = tasks.get(position);
            checkBox.setVisibility(editMode ? View.GONE : View.VISIBLE);
            checkBox.setEnabled(editable);
            // In edit mode the icon stands in for the checkbox. Completed tasks get the disabled
            // tint and incomplete ones the branding tint.
            indicatorIcon.setVisibility(editMode ? View.VISIBLE : View.GONE);
            if (task.isCompleted()) {
                indicatorIcon.setImageResource(R.drawable.ic_todo_xs);
                indicatorIcon.setColorFilter(OrgBranding.getInstance().getDisabledColorFilter());
            } else {
                indicatorIcon.setImageResource(R.drawable.ic_cb_inactive);
                indicatorIcon.setColorFilter(OrgBranding.getInstance().getBrandingColorFilter());
            }

            // Completed tasks are never editable by name, even when the adapter is editable.
            boolean isEditTaskName = editable && !task.isCompleted();
            if (isEditTaskName) {
                taskNameEdit.setVisibility(View.VISIBLE);
                taskNameText.setVisibility(View.GONE);
                taskNameText.setFocusableInTouchMode(true);
            } else {
                taskNameEdit.setVisibility(View.GONE);
                taskNameText.setVisibility(View.VISIBLE);
                taskNameText.setFocusable(false);
            }
            taskNameText.setText(task.getTaskName());
            taskNameEdit.setText(task.getTaskName());
            checkBox.setChecked(task.isCompleted());
            // The text view copies the edit field's flags, so both views strike through together.
            // When the task is not completed, both get the edit field's flags with the strike bit
            // cleared.
            if (task.isCompleted()) {
                taskNameEdit.setPaintFlags(taskNameEdit.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                taskNameText.setPaintFlags(taskNameEdit.getPaintFlags());
            } else {
                taskNameEdit.setPaintFlags(taskNameEdit.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                taskNameText.setPaintFlags(taskNameEdit.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            }
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DecorateChecklistTask checklistTask = tasks.get(position);
                    if (listener != null && !editMode) {
                        listener.onCompletedTask(checklistTask, !checkBox.isChecked());
                    }
                }
            });
            // This replaces the listener set just above, so a click reports the task from this
            // bind and the checkbox's new checked state, in any mode.
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onCompletedTask(task, checkBox.isChecked());
                    }
                }
            });
            // Stores the edit mode at bind time; the focus listener reads it back from the tag
            // rather than from the field.
            taskNameEdit.setTag(editMode);
            taskNameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean focusChanged) {
                    // Acts only when focus is lost. A new non-empty name that differs from the old
                    // one is saved on the task and mirrored into the text view. An empty field
                    // restores the old name in both views, so clearing "Buy milk" and leaving the
                    // field shows "Buy milk" again.
                    if (!focusChanged) {
                        String taskNewName = taskNameEdit.getText().toString();
                        String taskOldName = task.getTaskName();
                        if (!TextUtils.isEmpty(taskNewName)) {
                            if (!TextUtils.equals(taskNewName, taskOldName)) {
                                task.setTaskName(taskNewName);
                                boolean editMode = (boolean) taskNameEdit.getTag();
                                // Outside edit mode the rename is reported at once; in edit mode
                                // it is only stored on the task.
                                if (!editMode && listener != null) {
                                    listener.onUpdateTaskName(task, taskNewName);
                                }
                                taskNameText.setText(taskNewName);
                            }
                        } else {
                            taskNameEdit.setText(taskOldName);
                            taskNameText.setText(taskOldName);
                        }
                    }
                }
            });

            // Forwards long presses to the row so a long press still reaches the row's own handler
            // while the text views receive the touch.
            taskNameText.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemView.performLongClick();
                    return true;
                }
            });

            taskNameEdit.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    itemView.performLongClick();
                    return true;
                }
            });

            taskNameEdit.setAdapter(mentionAdapter);
            // Each filter constraint typed for a mention is forwarded to the shared mention
            // adapter, if there is one.
            taskNameEdit.setOnAutoMentionedListener(new AutoMentionedTextView.OnAutoMentionedListener() {
                @Override
                public void onPerformFiltering(CharSequence constraint) {
                    if (mentionAdapter != null) {
                        mentionAdapter.setFilterString(constraint.toString());
                    }
                }
            });
        }

        @Override
        public void onItemClick(View view, int position) {

        }

    }
}
