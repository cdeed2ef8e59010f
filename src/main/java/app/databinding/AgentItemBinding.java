/*
 * Holds the name view of one agent row and fills it from an AgentDTO. setAgent stores the agent
 * and writes its text in one step, so the row always shows the agent set last.
 */
package app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.groups.DistributionGroup.AgentDTO;

/**
 * One row of the agent picker (agent_select_item): the agent's first and last name.
 */
public class AgentItemBinding extends LayoutOnlyBinding {
    @NonNull public final TextView agentName;

    @Nullable private AgentDTO mAgent;

    public AgentItemBinding(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
        // Not checked: if the layout lacks agent_name this stays null, and setAgent then throws.
        agentName = root.findViewById(R.id.agent_name);
    }

    @NonNull
    public static AgentItemBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {
        // The attach flag goes straight to the inflater. When it is true the inflater returns the
        // parent, so the row is taken back as the parent's last child.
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
        // A null agent clears the text. A null first or last name is printed as the word "null",
        // so "Ann" with a null last name shows "Ann null".
        agentName.setText(agent == null ? null : agent.getFirstName() + " " + agent.getLastName());
    }
}
