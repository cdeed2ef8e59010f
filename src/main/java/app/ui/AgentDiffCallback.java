/*
 * Tells RecyclerView's DiffUtil how two agent lists differ: identity is the agent id, equality is
 * the DTO's own equals, and a change payload carries only the fields that changed. Null lists
 * count as empty. Any position past a list's end reads as a null agent, which makes both sameness
 * checks false.
 */
package app.ui;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.recyclerview.widget.DiffUtil;

import com.evrizo.mobile.android.groups.DistributionGroup;

import java.util.List;

public class AgentDiffCallback extends DiffUtil.Callback {
    private List<DistributionGroup.AgentDTO> oldList, newList;

    public AgentDiffCallback(List<DistributionGroup.AgentDTO> agentsOldList, List<DistributionGroup.AgentDTO> agentsNewList) {
        this.oldList = agentsOldList;
        this.newList = agentsNewList;
    }

    /**
     * Builds a Bundle holding only the new values of fields that differ, so the adapter can rebind
     * just those views; e.g. same id and names but isLoggedIn going from false to true yields a
     * bundle with only isLoggedIn=true. TextUtils.equals treats two null strings as equal.
     */
    private Bundle diffAgents(DistributionGroup.AgentDTO oldAgent, DistributionGroup.AgentDTO newAgent) {
        Bundle diff = new Bundle();
        if (! TextUtils.equals(oldAgent.getId(), newAgent.getId()))
            diff.putString("id", newAgent.getId());
        if (! TextUtils.equals(oldAgent.getFirstName(), newAgent.getFirstName()))
            diff.putString("firstName", newAgent.getFirstName());
        if (! TextUtils.equals(oldAgent.getLastName(), newAgent.getLastName()))
            diff.putString("lastName", newAgent.getLastName());
        if (! (oldAgent.getSkillSet() == newAgent.getSkillSet()))
            diff.putInt("skillSet", newAgent.getSkillSet());
        if (! (oldAgent.isLoggedIn() == newAgent.isLoggedIn()))
            diff.putBoolean("isLoggedIn", newAgent.isLoggedIn());

        return diff;
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        DistributionGroup.AgentDTO newAgent = null, oldAgent = null;
        if (newList != null && newItemPosition < newList.size())
            newAgent = newList.get(newItemPosition);
        if (oldList != null && oldItemPosition < oldList.size())
            oldAgent = oldList.get(oldItemPosition);
        return isSameAgent(oldAgent, newAgent);
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        DistributionGroup.AgentDTO newAgent = null, oldAgent = null;
        if (newList != null && newItemPosition < newList.size())
            newAgent = newList.get(newItemPosition);
        if (oldList != null && oldItemPosition < oldList.size())
            oldAgent = oldList.get(oldItemPosition);
        // Both agents must exist and share an id; two null ids also match, because
        // TextUtils.equals treats them as equal.
        return newAgent != null && oldAgent != null && TextUtils.equals(newAgent.getId(), oldAgent.getId());
    }

    @Override
    public Object getChangePayload(int oldItemPosition, int newItemPosition) {
        DistributionGroup.AgentDTO newAgent = null, oldAgent = null;
        if (newList != null && newItemPosition < newList.size())
            newAgent = newList.get(newItemPosition);
        if (oldList != null && oldItemPosition < oldList.size())
            oldAgent = oldList.get(oldItemPosition);
        Bundle bundle = new Bundle();
        if (newAgent != null && oldAgent != null)
            bundle = diffAgents(oldAgent, newAgent);
        // An empty bundle, from no changed field or a missing agent, becomes null so DiffUtil
        // falls back to a full rebind instead of a partial one.
        if (bundle.size() == 0)
            return null;
        return bundle;
    }

    private boolean isSameAgent(DistributionGroup.AgentDTO oldAgent, DistributionGroup.AgentDTO newAgent) {
        // A missing old agent is never the same; otherwise the result rests on the DTO's equals,
        // which receives the new agent even when it is null.
        return oldAgent != null && oldAgent.equals(newAgent);
    }

    @Override
    public int getNewListSize() {
        return newList != null ? newList.size() : 0;
    }

    @Override
    public int getOldListSize() {
        return oldList != null ? oldList.size() : 0;
    }
}
