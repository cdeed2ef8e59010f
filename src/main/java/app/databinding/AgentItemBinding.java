package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.groups.DistributionGroup.AgentDTO;

/**
 * One row of the agent picker (agent_select_item): the agent's first and last name.
 */
public class AgentItemBinding extends ViewDataBinding {
    @NonNull public final TextView agentName;

    @Nullable private AgentDTO mAgent;

    public AgentItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root, 0);
        agentName = root.findViewById(R.id.agent_name);
        setRootTag(root);
    }

    @NonNull
    public static AgentItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.agent_select_item, parent, attachToParent);
        if (attachToParent) {
            root = parent.getChildAt(parent.getChildCount() - 1);
        }
        return new AgentItemBinding(null, root);
    }

    @Nullable
    public AgentDTO getAgent() {
        return mAgent;
    }

    public void setAgent(@Nullable AgentDTO agent) {
        mAgent = agent;
        agentName.setText(agent == null ? null : agent.getFirstName() + " " + agent.getLastName());
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public void invalidateAll() {
    }

    @Override
    public boolean hasPendingBindings() {
        return false;
    }

    @Override
    protected void executeBindings() {
    }
}
