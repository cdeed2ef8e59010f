/*
 * Shows a dialog that lists the agents passed in the arguments, sorted by first name, and returns
 * the one the user picks to the target fragment. Typing in the toolbar search view narrows the
 * list by name prefix, and tapping a row picks an agent. onCreateView reads the "agent_arraylist"
 * and "selected_agent" arguments, fills an AgentAdapter backed by a SortedList, and wires up the
 * toolbar. Each query change filters the full agents list and hands the result to replaceAll,
 * which applies removals and insertions in one batch. The chosen agent is held only in the layout
 * binding: row clicks write it there, and the done item reads it back into a result Intent under
 * "selected_agent".
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.databinding.DataBindingUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;

import app.databinding.AgentItemBinding;
import app.databinding.AgentSelectBinding;

import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.groups.DistributionGroup.AgentDTO;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

public class AgentSelectDialogFragment extends BaseDialogFragment implements SearchView.OnQueryTextListener {

    /**
     * Orders agents by first name only, using case-sensitive String.compareTo, so "Zoe" sorts
     * before "adam". Two agents with the same first name compare as 0.
     */
    private static final Comparator<AgentDTO> nameComparator = new Comparator<AgentDTO>() {
        @Override
        public int compare(AgentDTO agent1, AgentDTO agent2) {
            return agent1.getFirstName().compareTo(agent2.getFirstName());
        }
    };

    private AgentSelectBinding binding;
    private AgentAdapter adapter;
    /**
     * The full, unfiltered list that every search filters, not the rows currently shown. It starts
     * empty, so a missing "agent_arraylist" argument gives an empty dialog.
     */
    private ArrayList<AgentDTO> agents = new ArrayList<>();

    /**
     * Keeps the agents whose first or last name starts with the query, ignoring case, in input
     * order; the else-if stops an agent that matches on both names from being added twice. An
     * empty query matches everyone, so clearing the search restores the whole list. Example: the
     * query "Jo" keeps "John Smith" and "Anna Jones" but drops "Bob Major".
     */
    private static List<AgentDTO> filterAgents(List<AgentDTO> agents, String queryText) {
        final String lowerCaseQuery = queryText.toLowerCase();
        final List<AgentDTO> filteredAgentList = new ArrayList<>();
        for (AgentDTO c : agents) {
            final String firstName = c.getFirstName().toLowerCase();
            final String lastName = c.getLastName().toLowerCase();
            if (firstName.startsWith(lowerCaseQuery)) filteredAgentList.add(c);
            else if (lastName.startsWith(lowerCaseQuery)) filteredAgentList.add(c);
        }
        return filteredAgentList;
    }

    /**
     * Registers this fragment as the search view's query listener. This must run after the menu is
     * inflated, because until then findItem returns null and search is left unwired.
     */
    private void setupSearchView(Toolbar toolbar) {
        final Menu menu = toolbar.getMenu();
        if (menu != null) {
            final MenuItem searchItem = menu.findItem(R.id.action_search);
            if (searchItem != null) {
                searchItem.setIcon(R.drawable.ic_navbar_search);
                final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
                searchView.setOnQueryTextListener(this);
                searchView.setQueryHint(getString(R.string.abc_search_hint));
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The binding is kept in a field because row clicks and the done handler share the
        // selected agent through it.
        binding = DataBindingUtil.inflate(LayoutInflater.from(getActivity()),
                R.layout.agent_select_dialog, null, false);
        // The adapter has to exist before addAll fills it below.
        adapter = new AgentAdapter(getActivity(), nameComparator);
        binding.agentList.setLayoutManager(new LinearLayoutManager(getActivity()));
        binding.agentList.setAdapter(adapter);
        // getArguments() is not null-checked here, so the fragment must be created with an
        // arguments bundle.
        if (getArguments().containsKey("agent_arraylist")) {
            agents = getArguments().getParcelableArrayList("agent_arraylist");
        }
        if (getArguments().containsKey("selected_agent")) {
            binding.setSelectedAgent(getArguments().getParcelable("selected_agent"));
        }
        // Fills the adapter once; the SortedList places each row by first name.
        adapter.addAll(agents);
        final Toolbar toolbar = binding.toolbar;
        toolbar.inflateMenu(R.menu.agent_select_menu);
        toolbar.setTitle(R.string.change_assignee);
        setupSearchView(toolbar);
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                final int itemId = item.getItemId();
                // Done returns RESULT_OK with whatever agent the binding holds, which is either
                // the preselected agent or the last row tapped. This listener returns false for
                // every item.
                if (itemId == R.id.rp_picker_done_item) {
                    Intent intent = new Intent();
                    Bundle b = new Bundle();
                    AgentDTO selectedAgent = binding.getSelectedAgent();
                    b.putParcelable("selected_agent", selectedAgent);
                    intent.putExtras(b);
                    dismiss();
                    getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, intent);
                }
                return false;
            }
        });
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back navigation reports RESULT_CANCELED with a null Intent, so the target
                // fragment must handle null data.
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
                dismiss();
            }
        });

        return binding.getRoot();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Filters the full list each time rather than the shown rows, so deleting characters
        // widens the results again. Scrolling to position 0 brings the alphabetically first match
        // into view.
        final List<AgentDTO> filteredModelList = filterAgents(agents, newText);
        adapter.replaceAll(filteredModelList);
        binding.agentList.scrollToPosition(0);
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Returns early when there is no dialog window to animate.
        if (getDialog() == null) {
            return;
        }
        getDialog().getWindow().setWindowAnimations(R.style.dialog_animation_fade);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning false lets the SearchView carry out its default action on submit.
        return false;
    }

    /**
     * Holds one agent row; a click copies that row's agent into the fragment binding as the
     * current selection.
     */
    public class AgentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        /**
         * Overwritten with the adapter position on every bind.
         */
        public int position = 0;
        private final AgentItemBinding binding;

        public AgentViewHolder(AgentItemBinding binding) {
            super(binding.getRoot());
            this.binding = binding;
            this.binding.getRoot().setOnClickListener(this);
        }

        public void bind(AgentDTO item) {
            binding.setAgent(item);
        }

        @Override
        public void onClick(View view) {
            // Qualified with the outer class because the holder's own binding field shadows the
            // fragment's.
            AgentSelectDialogFragment.this.binding.setSelectedAgent(binding.getAgent());
        }
    }

    public class AgentAdapter extends RecyclerView.Adapter<AgentViewHolder> {
        private final LayoutInflater inflater;
        private final SortedList<AgentDTO> sortedList;
        private final Comparator<AgentDTO> comparator;

        public AgentAdapter(Context context, Comparator<AgentDTO> comparator) {
            // The callback turns SortedList changes into RecyclerView notifications, so inserts,
            // removals and moves update only the affected rows.
            sortedList = new SortedList<>(AgentDTO.class, new SortedList.Callback<AgentDTO>() {
                @Override
                public int compare(AgentDTO left, AgentDTO right) {
                    // Reads the comparator field, which is assigned only after this list is built;
                    // that order works because no comparison runs until items are added.
                    return AgentAdapter.this.comparator.compare(left, right);
                }

                @Override
                public void onInserted(int position, int count) {
                    notifyItemRangeInserted(position, count);
                }

                @Override
                public void onRemoved(int position, int count) {
                    notifyItemRangeRemoved(position, count);
                }

                @Override
                public void onMoved(int fromPosition, int toPosition) {
                    notifyItemMoved(fromPosition, toPosition);
                }

                @Override
                public void onChanged(int position, int count) {
                    notifyItemRangeChanged(position, count);
                }

                @Override
                public boolean areContentsTheSame(AgentDTO oldItem, AgentDTO newItem) {
                    // Contents are compared with equals, but items count as the same only when
                    // they are the same object reference.
                    return oldItem.equals(newItem);
                }

                @Override
                public boolean areItemsTheSame(AgentDTO item1, AgentDTO item2) {
                    return item1 == item2;
                }
            });
            this.inflater = LayoutInflater.from(context);
            this.comparator = comparator;
        }

        @Override
        public AgentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates against the parent without attaching, because the RecyclerView attaches the
            // row itself.
            AgentItemBinding binding = AgentItemBinding.inflate(inflater, parent, false);
            return new AgentViewHolder(binding);
        }

        @Override
        public void onBindViewHolder(AgentViewHolder holder, int position) {
            final AgentDTO agent = sortedList.get(position);
            holder.bind(agent);
            holder.position = position;
        }

        @Override
        public int getItemCount() {
            return sortedList.size();
        }

        public void addAll(List<AgentDTO> agentList) {
            sortedList.addAll(agentList);
        }

        /**
         * Walks backwards so that a removal does not shift indexes not yet visited, and removes
         * every shown agent that is absent (by equals) from the new list. addAll then merges the
         * new agents, and the batch folds all the notifications together. Example: with A, B and C
         * shown and B, D passed in, C and then A are removed; addAll then matches B by identity
         * and inserts D.
         */
        public void replaceAll(List<AgentDTO> agentModels) {
            sortedList.beginBatchedUpdates();
            for (int i = sortedList.size() - 1; i >= 0; i--) {
                AgentDTO agent = sortedList.get(i);
                if (!agentModels.contains(agent)) {
                    sortedList.remove(agent);
                }
            }
            sortedList.addAll(agentModels);
            sortedList.endBatchedUpdates();
        }
    }
}
