/*
 * Lists events in a swipe-to-refresh RecyclerView, loading every event or, when a "binderId"
 * argument is given, only that binder's events through EventsViewModel. onCreateView wires the
 * views, observes the view model's events LiveData and starts the first load. Each emission is
 * diffed against the current list, copied into it and used to toggle the empty view. The add menu
 * item opens EventEditDialogFragment aimed back at this fragment, and a returned result code of
 * 1001 or 1002 reloads the list.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.event.viewmodel.EventsViewModel;
import app.rooms.EventListAdapter;
import diff.DiffCallback;

import com.evrizo.engine.sdk.async.AsyncTransaction;
import com.evrizo.mobile.android.ParcelableUtils;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.rx.services.events.model.Event;
import com.evrizo.mobile.android.ui.adapter.EventView;

import java.util.ArrayList;
import java.util.List;

public class EventListFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Passed to the adapter and used as the old side of each diff, then refilled from the new
     * emission.
     */
    private ArrayList<EventView> events = new ArrayList<>();
    /**
     * Each entry is cancelled in onPause.
     */
    private List<AsyncTransaction<?>> transactions = new ArrayList<>();
    private EventListAdapter adapter;
    private EventsViewModel viewModel;
    private SwipeRefreshLayout refreshLayout;
    private RecyclerView recyclerView;
    private TextView emptyView;
    /**
     * Read from the arguments in onCreateView; empty or null selects the all-events load.
     */
    private String binderId;

    public void refreshEvents() {
        // With no binderId all events are loaded. With one, only that binder's events.
        if (TextUtils.isEmpty(binderId)) {
            viewModel.loadAllEvents();
        } else {
            viewModel.fetchEvents(binderId);
        }
    }

    /**
     * With an event, a cloneParcelable copy and the isOnGoingMeet flag go into the arguments; with
     * null, neither key is set and only binderId, when present, is passed.
     */
    public void showCreateEventDialog(Event event, boolean isOnGoingMeet) {
        EventEditDialogFragment eventDialogFragment = new EventEditDialogFragment();
        Bundle bundle = new Bundle();
        if (event != null) {
            bundle.putParcelable("event_object", ParcelableUtils.cloneParcelable(event));
            bundle.putBoolean("isOnGoingMeet",isOnGoingMeet);
        }
        if (!TextUtils.isEmpty(binderId)) {
            bundle.putString("binderId", binderId);
        }
        eventDialogFragment.setArguments(bundle);
        eventDialogFragment.show(getFragmentManager().beginTransaction(), "create_event");
        // Request code 1000; onActivityResult checks only the result code.
        eventDialogFragment.setTargetFragment(this, 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Either result code reloads the list, whatever the request code was.
        if (resultCode == 1001 ||
               resultCode == 1002 ) {
            refreshEvents();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.conferencing_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.event_view_fragment, container, false);
        viewModel = new ViewModelProvider(this).get(EventsViewModel.class);
        viewModel.setContext(getActivity());
        // Gives the view model a reference back to this fragment.
        viewModel.setEventsView(this);

        if ( getArguments() != null) {
            // Null when the argument is absent, which refreshEvents treats as all events.
            binderId = getArguments().getString("binderId");
        }

        recyclerView = view.findViewById(R.id.event_view_recyclerview);
        emptyView = view.findViewById(R.id.empty_view);
        refreshLayout = view.findViewById(R.id.swipe_container);
        refreshLayout.setOnRefreshListener(this);

        adapter = new EventListAdapter(viewModel, events);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // The empty view shows until the first emission says otherwise.
        emptyView.setVisibility(View.VISIBLE);

        recyclerView.setAdapter(adapter);

        // Tied to the view lifecycle, so the observer is removed when the view is destroyed, not
        // when the fragment is.
        viewModel.getEvents().observe(getViewLifecycleOwner(), new Observer<ArrayList<EventView>>() {
            @Override
            public void onChanged(ArrayList<EventView> eventViews) {
                // Any emission ends the refresh spinner, including a null list.
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }
                // The diff must be taken before events is cleared, because events is the old list
                // it compares against.
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new DiffCallback(events, eventViews));
                diffResult.dispatchUpdatesTo(adapter);
                events.clear();
                if (eventViews != null) {
                    events.addAll(eventViews);
                } else {
                    // A null list leaves events empty, so the adapter is told the whole data set
                    // changed.
                    adapter.notifyDataSetChanged();
                }
                // Example: an emission of 3 events hides the empty view; an empty list or null
                // shows it.
                if (eventViews != null && eventViews.size() > 0) {
                    emptyView.setVisibility(View.GONE);
                } else {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
        // Called after the observer is registered so the first result updates the list.
        refreshEvents();
        return view;
    }

    /**
     * Leaves the inflated menu unchanged for every state.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if ( item.getItemId() == R.id.menu_add_conference) {
            showCreateEventDialog(null, false);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Cancels the pending transactions when the fragment is paused
     */
    @Override
    public void onPause() {
        // Each transaction is cancelled with the interrupt flag set to true.
        for (AsyncTransaction<?> transaction :transactions) {
            transaction.cancel(true);
        }
        super.onPause();
    }

    @Override
    public void onRefresh() {
        refreshEvents();
        // The spinner set here is cleared by the next emission in the LiveData observer.
        refreshLayout.setRefreshing(true);
    }

    public void removeTransaction() {
        transactions.remove(this);
    }
}
