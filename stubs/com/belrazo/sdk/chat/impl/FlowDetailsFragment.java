package com.belrazo.sdk.chat.impl;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.model.SdkFactory;
import com.belrazo.binder.model.entity.BinderChecklist;
import com.belrazo.binder.model.entity.BinderComment;
import com.belrazo.binder.model.entity.BinderFile;
import com.belrazo.binder.model.entity.BinderFlow;
import com.belrazo.binder.model.entity.BinderPage;
import com.belrazo.binder.model.entity.ChecklistTask;
import com.belrazo.binder.model.interactor.PageProfileInteractor;
import com.belrazo.binder.model.interactor.PageProfileInteractorImpl;
import com.belrazo.binder.ui.flow.FlowChecklistAdapter;
import com.belrazo.binder.ui.flow.file.FileFlowDetailsView;
import com.belrazo.binder.ui.flow.page.PageFlowDetailsPresenterImpl;
import com.belrazo.binder.ui.flow.page.PageFlowViewHolder;
import com.belrazo.binder.ui.flow.textmessage.TextMessageViewHolder;
import com.belrazo.binder.ui.vo.DecorateChecklistTask;
import com.belrazo.binder.ui.widget.BaseViewHolder;
import com.belrazo.isdk.protocol.JsonRequest;
import com.belrazo.sdk.R;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the chat SDK's details screen of a flow about a file, which is not in the repo: the
 * file's page (PageFlowViewHolder, whose switch marks the flow a to-do) and the page's comments
 * (TextMessageViewHolder), followed as they change, with a box that adds one through
 * PageFlowDetailsPresenterImpl; while the flow is a to-do, the tasks of its last checklist
 * (FlowChecklistAdapter), whose ticks and names go to the binder core. Arguments: "binderId" and
 * "flowId".
 */
public class FlowDetailsFragment extends Fragment implements FileFlowDetailsView, PageProfileInteractor.OnPageProfileCallback {
    private final PageFlowDetailsPresenterImpl presenter = new PageFlowDetailsPresenterImpl();
    private final PageProfileInteractor commentsInteractor = new PageProfileInteractorImpl();
    private final List<BinderComment> comments = new ArrayList<>();
    private BinderFlow flow;
    private BinderPage page;
    private RecyclerView.Adapter<BaseViewHolder> adapter;
    private RecyclerView checklist;
    private FlowChecklistAdapter checklistAdapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        flow = new BinderFlow();
        flow.setObjectId(requireArguments().getString("binderId"));
        flow.setId(requireArguments().getString("flowId"));
        page = ((BinderFile) flow.getBaseObject()).getFirstPage();

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new RecyclerView.Adapter<BaseViewHolder>() {
            @Override
            public int getItemViewType(int position) {
                return position == 0 ? 0 : 1;
            }

            @NonNull
            @Override
            public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                if (viewType == 0) {
                    return pageRow(inflater.inflate(R.layout.flow_page_item, parent, false));
                }
                return new TextMessageViewHolder(getContext(), inflater.inflate(R.layout.flow_comment_item, parent, false),
                        null, null, null, null);
            }

            @Override
            public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
                if (position > 0) {
                    ((TextMessageViewHolder) holder).setBaseObject(comments.get(position - 1));
                }
                holder.onBindViewHolder(position);
            }

            @Override
            public int getItemCount() {
                return 1 + comments.size();
            }
        };
        list.setAdapter(adapter);
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        checklist = new RecyclerView(requireContext());
        checklist.setLayoutManager(new LinearLayoutManager(getContext()));
        checklistAdapter = new FlowChecklistAdapter(new FlowChecklistAdapter.OnViewsClickListener() {
            @Override
            public void onCompletedTask(DecorateChecklistTask task, boolean isCompleted) {
                updateTask(task.getTask(), "is_completed", isCompleted);
            }

            @Override
            public void onUpdateTaskName(DecorateChecklistTask task, String newName) {
                updateTask(task.getTask(), "name", newName);
            }
        }, null);
        checklistAdapter.setEditable(true);
        checklist.setAdapter(checklistAdapter);
        root.addView(checklist);
        showChecklist();

        LinearLayout inputRow = new LinearLayout(getContext());
        final EditText input = new EditText(getContext());
        inputRow.addView(input, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        Button send = new Button(getContext());
        send.setText("Send");
        send.setOnClickListener(v -> {
            String text = input.getText().toString().trim();
            if (!TextUtils.isEmpty(text)) {
                input.setText("");
                presenter.sendTextMessage(text, null);
            }
        });
        inputRow.addView(send);
        root.addView(inputRow);

        presenter.initialize(page);
        presenter.onViewCreate(this);
        commentsInteractor.init(page, this);
        onPageCommentsUpdated();
        return root;
    }

    /** The page's row: the user, a member of the chat, may write, so its to-do switch shows. */
    private PageFlowViewHolder pageRow(View view) {
        PageFlowViewHolder holder = new PageFlowViewHolder(getContext(), view, null, null);
        holder.setBaseObject(page);
        holder.updateViewsAfterRoleChange(true);
        ((CompoundButton) view.findViewById(R.id.btn_todo_switch)).setChecked(flow.hasTodoFlag());
        holder.setOnPageFlowItemListener(new PageFlowViewHolder.OnPageFlowItemListener() {
            @Override
            public void onThumbnailClick(View view, BinderFlow binderFlow, BinderPage binderPage) {
            }

            @Override
            public void onSwitchCheckedChange(CompoundButton buttonView, boolean isChecked) {
                JsonRequest request = new JsonRequest("UPDATE_ITEM");
                request.setRequestId(UUID.randomUUID().toString());
                request.setObjectId(flow.getObjectId());
                request.setItemId(flow.getId());
                request.addDataItem("flow_is_todo", isChecked);
                SdkFactory.getBinderSdk().sendRequest(request, null);
            }
        });
        return holder;
    }

    /** The to-do's checklist: the tasks of the flow's last checklist while the flow is a to-do. */
    private void showChecklist() {
        List<DecorateChecklistTask> tasks = new ArrayList<>();
        BinderChecklist last = flow.getLastChecklist();
        if (flow.hasTodoFlag() && last != null) {
            for (ChecklistTask task : last.getTasks()) {
                tasks.add(DecorateChecklistTask.wrap(task));
            }
        }
        checklistAdapter.setData(tasks);
        checklistAdapter.notifyDataSetChanged();
        checklist.setVisibility(flow.hasTodoFlag() ? View.VISIBLE : View.GONE);
    }

    private void updateTask(ChecklistTask task, String name, Object value) {
        JsonRequest request = new JsonRequest("UPDATE_ITEM");
        request.setRequestId(UUID.randomUUID().toString());
        request.setObjectId(task.getObjectId());
        request.setItemId(task.getId());
        request.addDataItem(name, value);
        SdkFactory.getBinderSdk().sendRequest(request, null);
    }

    @Override
    public void onPageCommentsUpdated() {
        comments.clear();
        comments.addAll(page.getComments());
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDestroyView() {
        commentsInteractor.cleanup();
        presenter.onViewDestroy();
        presenter.cleanup();
        super.onDestroyView();
    }

    @Override
    public void notifyBaseObjectUpdate() {
        adapter.notifyItemChanged(0);
        showChecklist();
    }

    @Override
    public void notifyBaseObjectDelete() {
        requireActivity().finish();
    }

    @Override
    public void showProgress() {
    }

    @Override
    public void hideProgress() {
    }

    @Override
    public void showError(String message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }
}
