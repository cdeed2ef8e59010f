/*
 * Lists the user's distribution groups, lets an agent log in or out of each, and passes a group a
 * supervisor taps to the host. On resume a GroupsLoadTask first shows any cached groups, then
 * fetches fresh ones and hands them through showGroups to GroupsAdapter, which sorts them by name
 * and binds each row. Flipping a row's switch sends a login or logout request, and its
 * GroupUpdateCallback refetches that one group after a delay and replaces it in place. When the
 * view is created the fragment may ask for storage access, and the grant result leads to a dialog,
 * a recorded answer or a reload.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.PermissionManager;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.groups.DistributionGroup;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import agents.GroupAgentsFetcher;
import logging.Logger2;
import tasks.BackgroundTask;
import tasks.TaskRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A pull on the swipe container calls onRefresh, which reloads without the cached preview.
 */
public class GroupsFragment extends BaseFragment
        implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The adapter reports edits to this fragment's host. It is never null after attach, because
     * attachListener falls back to a no-op listener.
     */
    public GroupSelectionListener groupSelectionListener;

    /**
     * Last list given to showGroups, and the same object the adapter holds, so the adapter's
     * in-place sort reorders it too; it stays null until a load returns a list, and the call-log
     * menu action passes whatever it holds at that moment.
     */
    private ArrayList<DistributionGroup> groups = null;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView recyclerView;

    /**
     * Called with the load task's results. A null list shows the empty view but keeps the rows
     * already bound; any other list replaces the rows, and the empty view shows only when it has
     * zero entries. The list must be an ArrayList, because it is cast to one.
     */
    private void showGroups(List<DistributionGroup> distributionGroups) {
        Activity activity = getActivity();
        // A load can finish after the fragment has left its activity, so the result is then
        // dropped.
        if (activity == null) return;

        if (distributionGroups == null) {
            if (getView() != null) {
                getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
            }
        } else {
            groups = (ArrayList<DistributionGroup>) distributionGroups;
            GroupsAdapter adapter = (GroupsAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setGroups(groups);
            }

            if (getView() != null) {
                if (distributionGroups.size() < 1) {
                    getView().findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                } else {
                    getView().findViewById(android.R.id.empty).setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Hosts that implement GroupSelectionListener receive supervisor edit taps; any other host
     * gets an empty listener, so the adapter can call it without a null check. The result depends
     * only on the context, so the calls from both onAttach overloads give the same listener.
     */
    protected void attachListener(Context context) {
        if (context instanceof GroupSelectionListener) {
            groupSelectionListener = (GroupSelectionListener) context;
        } else {
            groupSelectionListener = new GroupSelectionListener() {
                @Override
                public void onGroupSelected(DistributionGroup group) {

                }
            };
        }
    }

    /**
     * Either button records StorageGroups as asked, and the permission result handler then no
     * longer shows this dialog; the positive button also opens the app's system settings page.
     * Dismissing it by tapping outside records nothing, so it can appear again.
     */
    public void showStorageDeniedDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(R.string.storage_permission_denial);
        builder.setTitle(R.string.storage_permission);
        builder.setPositiveButton(R.string.go_to_settings, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageGroups, true);
                PermissionManager.getInstance().openAppSettings();
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageGroups, true);
            }
        });
        builder.show();
    }

    /**
     * Allow starts the system storage request with this fragment as the requester; Skip records
     * StorageFuturePresence as asked, which stops onViewCreated from offering this dialog again.
     * Dismissing it records nothing.
     */
    public void showStorageRationaleDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(true);
        builder.setMessage(R.string.storage_permission_reason);
        builder.setTitle(R.string.storage_permission);
        builder.setPositiveButton(R.string.button_allow, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().requestStoragePermissionsFromFragment(GroupsFragment.this, PermissionManager.PermissionGroup.StorageFuturePresence);
            }
        });

        builder.setNegativeButton(R.string.settings_wizard_button_skip, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageFuturePresence, true);
            }
        });
        builder.show();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        attachListener(activity);
    }

    /**
     * The acd_menu items are added only when the FeatureGroupsCallLog setting is on, and it counts
     * as off when unset.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        AppSettings appSettings = AppSettings.getInstance();
        if (appSettings.getBoolean(AppSettings.SettingKey.FeatureGroupsCallLog, false)) {
            inflater.inflate(R.menu.acd_menu, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The adapter starts with an empty list so the list can lay out before the first load;
        // showGroups later swaps in the fetched list through setGroups.
        View rootView = inflater.inflate(R.layout.groups_fragment_root, container, false);

        swipeRefresh = rootView.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this);
        recyclerView = rootView.findViewById(R.id.groups_recyclerview);
        recyclerView.setAdapter(new GroupsAdapter(new ArrayList<DistributionGroup>()));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(linearLayoutManager);
        // Change animations are switched off on the next line, so notifyItemChanged from
        // updateGroup redraws a row in place without a cross-fade.
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);

        // Without this the options menu callbacks above are not called.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Opens the group call log as a details pane and hands it the groups field under the key
     * groups. The host must be a MainFragmentActivity for the cast.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_group_log) {
            new ArrayList<>();
            Fragment groupCallLogFragment = new GroupCallLogFragment2();

            Bundle arguments = new Bundle();
            arguments.putParcelableArrayList("groups", groups);
            groupCallLogFragment.setArguments(arguments);

            ((MainFragmentActivity) getActivity()).addDetailsFragment(groupCallLogFragment);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The spinner is cleared after a fixed 3000 ms rather than when the load finishes, so it can
     * stop before or after the new rows arrive.
     */
    @Override
    public void onRefresh() {
        reloadGroups();
        EvrizoApplication.runOnMainThreadDelayed(() -> stopRefreshing(), 3000);
    }

    /**
     * Only request code 5 is handled. Each denied entry sets grantedAll to false and overwrites
     * rationalNeeded with a fresh rationale check, so the last denial decides it; with no denial
     * both stay true. Results {granted, denied} with a false check show the denied dialog unless
     * StorageGroups was recorded; {denied} with a true check records StorageFuturePresence;
     * {granted, granted} reload with the cached preview. An empty result array leaves both flags
     * true and also reloads.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == 5) {
            boolean rationalNeeded = true;
            boolean grantedAll = true;
            for (int i = 0; i < permissions.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    Logger2.log("Permissions", "Permission Granted: " + permissions[i]);
                } else if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    rationalNeeded = PermissionManager.getInstance().shouldShowStorageRationale((AppCompatActivity) getActivity());
                    grantedAll = false;
                }
            }

            if (!rationalNeeded) {
                if (!PermissionManager.getInstance().wasPermissionAsked(PermissionManager.PermissionGroup.StorageGroups)) {
                    showStorageDeniedDialog(getActivity());
                }
            } else if (grantedAll == false) {
                PermissionManager.getInstance().savePermissionAsked(PermissionManager.PermissionGroup.StorageFuturePresence, true);
            } else {
                loadGroups(true);
            }
        }
    }

    /**
     * Reloads with the cached preview on every resume, so coming back to the screen refreshes the
     * list.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null) {
            ((MainFragmentActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.acd_groups_title));
        }

        loadGroups(true);
    }

    /**
     * Offers the rationale dialog while storage access is missing and StorageFuturePresence is
     * unrecorded; the Skip button and a denial with a true rationale check both record it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        PermissionManager.getInstance().shouldShowStorageRationale((AppCompatActivity) getActivity());
        if (!PermissionManager.getInstance().hasStoragePermissions(getActivity()) &&
                !PermissionManager.getInstance().wasPermissionAsked(PermissionManager.PermissionGroup.StorageFuturePresence)) {
            showStorageRationaleDialog(getActivity());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attachListener(context);
    }

    /**
     * The three steps split the load: onPreExecute shows the cache, call fetches the groups, and
     * onPostExecute hands the result to showGroups.
     */
    private class GroupsLoadTask extends BackgroundTask<List<DistributionGroup>> {

        /**
         * True for resume and a full permission grant, false for pull-to-refresh.
         */
        private boolean showLoading;

        public GroupsLoadTask(boolean showLoading) {
            this.showLoading = showLoading;
        }

        @Override
        public void onPreExecute() {
            // Without cached groups the screen keeps its current rows until the fetch returns, and
            // the progress indicator is not raised.
            if (showLoading && GroupAgentsFetcher.getInstance().hasCachedGroups(getActivity())) {
                showGroups(GroupAgentsFetcher.getInstance().getCachedGroups(getActivity()));

                if (getActivity() != null) {
                    ((MainFragmentActivity) getActivity()).setProgressVisible(true);
                }
            }
        }

        @Override
        public List<DistributionGroup> call() {
            // Starts as an empty list, so a fragment that is detached when the task runs yields
            // zero groups rather than null.
            List<DistributionGroup> groups = new ArrayList<DistributionGroup>();

            if (getActivity() != null) {
                groups = GroupAgentsFetcher.getInstance().fetchGroups(getActivity(), true);
            }

            return groups;
        }

        /**
         * The progress indicator is turned off every time, even when onPreExecute never turned it
         * on.
         */
        @Override
        public void onPostExecute(List<DistributionGroup> result) {
            showGroups(result);

            if (getActivity() != null) {
                ((MainFragmentActivity) getActivity()).setProgressVisible(false);
            }
        }

    }

    /**
     * Keeps the group's id and name so that, after a successful login or logout, that one group
     * can be fetched again and swapped into its row.
     */
    private class GroupUpdateCallback implements GroupAgentsFetcher.GroupServiceCallback {

        String groupId;
        String groupName;

        public GroupUpdateCallback(String groupId, String groupName) {
            this.groupId = groupId;
            this.groupName = groupName;
        }

        @Override
        public void onSuccess() {
            if (getActivity() != null) {
                ((MainFragmentActivity) getActivity()).setProgressVisible(false);
            }
            // Waits 1000 ms before refetching, then replaces the row through updateGroup; a failed
            // refetch leaves the row showing the updating text set by the switch listener.
            EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    GroupAgentsFetcher.getInstance().fetchGroup(groupId, groupName, true, new GroupAgentsFetcher.AgentsFetchCallback() {
                        @Override
                        public void onSuccess(DistributionGroup group) {
                            // The fragment may have left its activity during the delay and the
                            // fetch, so the update is skipped then.
                            if (getActivity() == null) return;
                            ((GroupsAdapter) recyclerView.getAdapter()).updateGroup(group);
                        }

                        @Override
                        public void onFailure() {
                        }
                    });
                }
            }, 1000);
        }

        /**
         * Rebinding every row resets each switch and label to the group's stored login state,
         * undoing what the switch listener showed before the request, and a toast reports the
         * failure.
         */
        @Override
        public void onFailure() {
            if (getActivity() == null) return;
            ((MainFragmentActivity) getActivity()).setProgressVisible(false);
            recyclerView.getAdapter().notifyDataSetChanged();
            EvrizoAlertsManager.getInstance().showToast(getActivity().getString(R.string.distribution_groups_failed_to_fetch));
        }
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    public static GroupsFragment newInstance() {
        return new GroupsFragment();
    }

    /**
     * Each call hands a new task to TaskRunner; this class keeps no reference to earlier tasks.
     */
    private void loadGroups(boolean showLoading) {
        TaskRunner.execute(new GroupsLoadTask(showLoading));
    }

    /**
     * Reloads without the cached preview or the progress indicator.
     */
    public void reloadGroups() {
        loadGroups(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Binds each group to a row; after showGroups its list is the same object as the fragment's
     * groups field.
     */
    public class GroupsAdapter extends RecyclerView.Adapter<GroupsAdapter.GroupViewHolder> {

        public class GroupViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            SwitchCompat toggle;
            RelativeLayout loginLayout;
            TextView loginText;
            TextView freeText;
            TextView callsText;
            LinearLayout nightModeLayout;
            ImageView editButton;
            LinearLayout statisticsLayout;

            public GroupViewHolder(View v) {
                super(v);
                nameView = v.findViewById(R.id.groupName);
                toggle = v.findViewById(R.id.groupToggle);
                loginLayout = v.findViewById(R.id.login_layout);
                loginText = v.findViewById(R.id.login);
                freeText = v.findViewById(R.id.groupFree);
                callsText = v.findViewById(R.id.groupCalls);
                nightModeLayout = v.findViewById(R.id.nightmode);
                editButton = v.findViewById(R.id.groupEditButton);
                statisticsLayout = v.findViewById(R.id.statisticsLayout);
            }
        }

        /**
         * Sorted by name whenever set through setGroups; updateGroup replaces entries by id
         * without sorting again.
         */
        private ArrayList<DistributionGroup> groups;

        public GroupsAdapter(ArrayList<DistributionGroup> groups) {
            this.groups = groups;
        }

        @Override
        public GroupViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getActivity()).inflate(R.layout.distribution_group_list_item, null);
            GroupViewHolder vh = new GroupViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final GroupViewHolder holder, int position) {
            // A recycled holder still carries listeners from its previous group, so they are
            // cleared first; otherwise setChecked below would fire the old listener and send a
            // login or logout request for the wrong group.
            final DistributionGroup group = groups.get(position);
            holder.toggle.setVisibility(View.VISIBLE);
            holder.toggle.setOnCheckedChangeListener(null);
            holder.loginLayout.setOnClickListener(null);

            // Role names are matched after lower-casing, so Agent and AGENT both count. Agent
            // gives the login switch and supervisor gives the edit button; a user can hold both,
            // or neither and see a not-member label.
            boolean agent = false;
            boolean supervisor = false;
            for (DistributionGroup.RoleDTO role : group.getRoles()) {
                if ("agent".equals(role.getName().toLowerCase())) {
                    agent = true;
                }
                if ("supervisor".equals(role.getName().toLowerCase())) {
                    supervisor = true;
                }
            }

            holder.nameView.setText(group.getName());

            if (supervisor) {
                holder.editButton.setVisibility(View.VISIBLE);
                holder.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        groupSelectionListener.onGroupSelected(group);
                    }
                });
            } else {
                holder.editButton.setVisibility(View.INVISIBLE);
            }

            if (agent) {
                holder.toggle.setChecked(Boolean.valueOf(group.isLoggedIn()));
                if (group.isLoggedIn()) {
                    holder.loginText.setText(R.string.logged_in);
                } else {
                    holder.loginText.setText(R.string.logged_out);
                }
                // The group's id rides on the switch as its tag.
                holder.toggle.setTag(Integer.valueOf(group.getId()));
                // simulate a click event from text layout to switch
                // Tapping the login text flips the switch, which fires onCheckedChanged and sends
                // the request. The label set here shows the old state and is then overwritten by
                // that listener.
                holder.loginLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final Integer groupId = (Integer) v.findViewById(R.id.groupToggle).getTag();
                        final String intNumber = AppSettings.getInstance().getUserAddress();

                        holder.freeText.setText(getString(R.string.distribution_groups_updaing));

                        if (holder.toggle.isChecked()) {
                            ((TextView) v.findViewById(R.id.login)).setText(R.string.logged_in);
                        } else {
                            ((TextView) v.findViewById(R.id.login)).setText(R.string.logged_out);
                        }

                        ((SwitchCompat) v.findViewById(R.id.groupToggle)).toggle();
                    }
                });

                // The label and the updating text change before any response arrives;
                // GroupUpdateCallback later corrects the row, either with the refetched group or
                // by rebinding all rows on failure.
                holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        final String groupId = "" + group.getId();
                        final String intNumber = AppSettings.getInstance().getUserAddress();
                        final String groupName = group.getGroupName();

                        holder.freeText.setText(getString(R.string.distribution_groups_updaing));
                        if (getActivity() != null) {
                            ((MainFragmentActivity) getActivity()).setProgressVisible(true);
                        }

                        if (isChecked) {
                            holder.loginText.setText(R.string.logged_in);
                            GroupAgentsFetcher.getInstance().loginAgent(groupId, groupName, intNumber, new GroupUpdateCallback(groupId, groupName));
                        } else {
                            holder.loginText.setText(R.string.logged_out);
                            GroupAgentsFetcher.getInstance().logoutAgent(groupId, groupName, intNumber, new GroupUpdateCallback(groupId, groupName));
                        }
                    }
                });
            } else {
                // The login layout's click handler was cleared above, so tapping the label does
                // nothing for a non-agent.
                holder.toggle.setVisibility(View.INVISIBLE);
                holder.loginText.setText(R.string.groups_not_member);
            }

            // Every block is reset to its default visibility because a recycled holder may still
            // show night mode or a hidden calls count from another group.
            holder.nightModeLayout.setVisibility(View.GONE);
            holder.statisticsLayout.setVisibility(View.VISIBLE);
            holder.freeText.setVisibility(View.VISIBLE);
            holder.callsText.setVisibility(View.VISIBLE);

            // Night mode replaces the statistics block. A negative call count hides the calls
            // figure and clears the agents text.
            if (group.isNightMode()) {
                holder.statisticsLayout.setVisibility(View.GONE);
                holder.nightModeLayout.setVisibility(View.VISIBLE);
            } else if (group.getStatistics().getCallCount() < 0) {
                holder.callsText.setVisibility(View.INVISIBLE);
                holder.freeText.setText("");
            } else {
                // For a group with 7 agents, 3 free and 12 calls, the calls text is 12 and the
                // free text is 7 followed by the free-agents string formatted with 3.
                String callCount = "" + group.getStatistics().getCallCount();
                holder.callsText.setText(callCount);
                String freeAgentCount = "" + group.getStatistics().getFreeAgentCount();
                String text = group.getStatistics().getAgentCount() + " " + getString(R.string.distribution_groups_free_agents_count, freeAgentCount);
                holder.freeText.setText(text);
            }
        }

        /**
         * Replaces the first entry whose id matches and redraws only that row; if none matches, as
         * after a reload that dropped the group, nothing changes. A renamed group keeps its old
         * position because nothing is sorted here.
         */
        public void updateGroup(DistributionGroup group) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getId() == group.getId()) {
                    groups.set(i, group);
                    notifyItemChanged(i);
                    break;
                }
            }
        }

        /**
         * Sorts the given list in place, so the caller's list is reordered too; zero or one entry
         * needs no sort, and getItemCount treats a null list as empty.
         */
        public void setGroups(ArrayList<DistributionGroup> groups) {
            if (groups != null && groups.size() > 1) {
                Collections.sort(groups, new GroupNameComparator());
            }

            this.groups = groups;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return groups == null ? 0 : groups.size();
        }
    }

    /**
     * String.compareTo is case-sensitive, so Zeta sorts before alpha because uppercase letters
     * come first.
     */
    private class GroupNameComparator implements Comparator<DistributionGroup> {

        @Override
        public int compare(DistributionGroup firstGroup, DistributionGroup secondGroup) {
            return firstGroup.getName().compareTo(secondGroup.getName());
        }
    }

    /**
     * Implemented by the host to receive the group a supervisor chose to edit.
     */
    public interface GroupSelectionListener {
        void onGroupSelected(DistributionGroup group);
    }

}
