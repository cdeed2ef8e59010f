/*
 * Holds the toolbar and agent list of the picker dialog, and keeps the agent picked so far.
 * setSelectedAgent only stores the agent and changes no view; callers read it back with
 * getSelectedAgent.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.databinding.DataBindingComponent;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.groups.DistributionGroup.AgentDTO;

/**
 * The agent picker dialog (agent_select_dialog): its toolbar and agent list, and the agent picked
 * so far.
 */
public class AgentSelectBinding extends LayoutOnlyBinding {
    @NonNull public final Toolbar toolbar;
    @NonNull public final RecyclerView agentList;

    @Nullable private AgentDTO mSelectedAgent;

    public AgentSelectBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        // Both lookups are unchecked, so despite @NonNull either field is null if its id is
        // missing from agent_select_dialog.
        toolbar = root.findViewById(R.id.toolbar);
        agentList = root.findViewById(R.id.agent_list);
    }

    @NonNull
    public static AgentSelectBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The attach flag goes to the inflater; when it is true the inflater returns the parent,
        // so the dialog view is recovered as the parent's last child.
        View root = inflater.inflate(R.layout.agent_select_dialog, parent, attachToParent);
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new AgentSelectBinding(null, root);
    }

    @Nullable
    public AgentDTO getSelectedAgent() {
        return mSelectedAgent;
    }

    public void setSelectedAgent(@Nullable AgentDTO selectedAgent) {
        // Changes no view, so the list must show the selection by other means.
        mSelectedAgent = selectedAgent;
    }
}
