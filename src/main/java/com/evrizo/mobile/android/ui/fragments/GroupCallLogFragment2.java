/*
 * Shows a paged group call log with per-type tabs, and when the FeatureGroupsCallLogV2 setting is
 * on it also lets the user assign missed calls, mark them handled and edit their notes.
 * onCreateView reads the fragment arguments and settings into a GroupCallLogRepository, builds the
 * tabs and list, and calls loadCallLog. The Volley response fills CallLogAdapter, updates the tab
 * counts and donut segments, and starts loadAssignedCount. Tab clicks, the group filter dialog,
 * pull-to-refresh and scrolling to the end all go back through loadCallLog, where lastItemId -1
 * means a fresh first page. Row actions in CallLogViewHolder send a PUT through
 * updateCallAssignment and put the returned entry back into the adapter at the row's position. The
 * same class is reopened with callsAssignedToMeMode set, which loads from the repository's
 * assigned URL and hides the tabs.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.material.appbar.AppBarLayout;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.groups.CallAssignment;
import com.evrizo.mobile.android.groups.CallLogEntry;
import com.evrizo.mobile.android.groups.DistributionGroup;
import com.evrizo.mobile.android.groups.GroupCallLogRepository;
import com.evrizo.mobile.android.ui.DonutTabItem;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import network.JsonRequest3;
import network.RequestQueueHolder;
import tasks.BackgroundTask;
import tasks.TaskRunner;
import agents.AgentInfo;
import agents.GroupAgentsFetcher;
import app.ui.CallCountSegment;
import app.ui.UiUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements OnRefreshListener so that the SwipeRefreshLayout, wired in onCreateView, calls
 * onRefresh when the user pulls down.
 */
public class GroupCallLogFragment2 extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * Taken from RequestQueueHolder in onCreateView. Every request in this class is added to this
     * queue, so it must be set before the first load.
     */
    private RequestQueue requestQueue;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * The four tabs are found in onCreateView. setupTabs gives them labels and click handlers, and
     * each call log response writes their counts and segments.
     */
    private DonutTabItem allTab = null;
    private DonutTabItem missedTab = null;
    private DonutTabItem forwardedTab = null;
    private DonutTabItem answeredTab = null;
    private AppBarLayout appBar = null;
    /**
     * Filled from the "groups" argument and null when that argument is absent. getGroupName,
     * indexOfGroup and the filter dialog all read it, and it is passed on to the assigned-mode and
     * details fragments.
     */
    private ArrayList<DistributionGroup> groups = null;

    private CallLogAdapter adapter;
    private LinearLayoutManager layoutManager;
    private TextView headerText = null;
    private TextView assignedCallsText = null;
    private TextView assignedToMeText = null;
    private TextView titleText = null;
    private View emptyView;
    /**
     * Sum of the answered, missed and forwarded counts from the latest response. It is the total
     * that every donut segment is drawn against.
     */
    private int totalCallCount;

    /**
     * onCreateView replaces these four values with the group log color resources before setupTabs
     * draws the first segments.
     */
    int redColor = -4111056;
    int yellowColor = -1064137;
    int greenColor = -5387960;
    int greyColor = -13882322;

    /**
     * Active tab filter, passed to buildLogUrl. A tab click that changes it reloads from the first
     * page, and the empty view only appears while it is ALL.
     */
    private CallLogEntry.CallLogType filterType = CallLogEntry.CallLogType.ALL;

    /**
     * -1 means all groups. It is seeded from preSelectedGroupId or, in assigned mode, from the
     * "selectedGroupId" argument, and the filter dialog changes it.
     */
    private int selectedGroupId = -1;
    /**
     * Row index in the group filter dialog: 0 is "All", and n > 0 stands for groups.get(n - 1).
     */
    private int selectedFilterIndex = 0;

    /**
     * Limit passed to every loadCallLog call. After each response it is compared with the
     * repository's total count to decide hasMorePages.
     */
    private final int pageSize = 30;
    private final int initialPageSize = 30;
    private final boolean assignedOnly = false;

    /**
     * Set by each call log response. The scroll listener only asks for another page while it is
     * true.
     */
    private boolean hasMorePages = true;

    /**
     * -1 when no group was passed in. When set, it fixes selectedGroupId, hides the filter menu,
     * and makes preSelectedGroupName the title.
     */
    private int preSelectedGroupId = -1;
    private String preSelectedGroupName = null;
    private String groupDomain = null;

    /**
     * Passed to repository.setupFilters and handed on to the fragments opened from this one.
     */
    private ArrayList<DistributionGroup.AgentDTO> agentsInGroup = null;
    private GroupCallLogRepository repository = null;

    /**
     * Read from the "callsAssignedToMeMode" argument. When true, the list comes from the assigned
     * URL, the tabs are hidden and the note area is shown on missed rows.
     */
    private boolean callsAssignedToMeMode=false;
    /**
     * Cache of agent lists keyed by group id for "change assignee". onRefresh clears it, and the
     * details fragment's result under request code 1001 replaces it.
     */
    private HashMap<Integer, ArrayList<DistributionGroup.AgentDTO>> agentsMap = new HashMap<>();

    /**
     * The framework re-creates fragments through this no-argument constructor, so all inputs
     * arrive in the arguments bundle that onCreateView reads.
     */
    public GroupCallLogFragment2() {
        // Required empty public constructor
    }


    /**
     * Sends a PUT to the URL the repository builds from logId, agent and the assigning flag. The
     * JSON body holds only the fields whose flag is set: updateNote true and updateState false
     * gives {"note": "..."}. On success the parsed entry replaces the row at position and the
     * assigned count is reloaded. On failure a toast is shown, and its text depends on which flag
     * was set.
     */
    private void updateCallAssignment(final String note, final String state, String agent, final long logId, final boolean updateNote, final boolean updateState, boolean assigning, final int position) {
        String assignUrl = repository.buildAssignUrl(logId,agent, assigning);

        // The map starts empty, so a field whose flag is false is left out of the body rather than
        // sent as null.
        Map newItemMap = new HashMap<>();

        if(updateState)
          newItemMap.put("state",state);
        if(updateNote)
           newItemMap.put("note",note);


        JSONObject postData = new JSONObject(newItemMap);

        JsonRequest3 jsonObjectRequest = new JsonRequest3 (Request.Method.PUT, assignUrl, postData,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject data) {
                        // parseEntry may return null. In that case the row keeps its old entry and
                        // nothing is redrawn.
                        CallLogEntry updatedEntry = repository.parseEntry(data);
                        if(updatedEntry != null) {
                            // replaceItem copies the old row's call count onto the new entry.
                            // notifyItemChanged then rebinds only this row.
                            adapter.replaceItem(position,updatedEntry);
                            adapter.notifyItemChanged(position);
                            // The change may move a call into or out of the current user's
                            // assignments, so the "assigned to me" label is refreshed.
                            loadAssignedCount(selectedGroupId);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Skipped once the fragment has no activity.
                if (getActivity() != null) {
                    if (updateNote) {
                        // The note message takes precedence over the state message when both flags
                        // are set.
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_set_note, Toast.LENGTH_SHORT);
                    } else if (updateState) {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_set_agent, Toast.LENGTH_SHORT);
                    }
                }

            }
        }) ;

        // Volley delivers both listeners on the main thread, so they may touch views directly.
        requestQueue.add(jsonObjectRequest);

    }

    /**
     * Opens a multi-line text dialog prefilled with the current note. OK sends the text through
     * updateCallAssignment for the row in adapter.getSelectedPosition(), which the row click set
     * before opening the dialog. Cancel sends nothing.
     */
    private void showNoteDialog(final CallLogEntry entry) {

        AlertDialog.Builder alert = new AlertDialog.Builder(requireActivity());

        alert.setTitle(R.string.presence_note_tile);
        final EditText input = new EditText(getActivity());
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        // Stops the keyboard's enter key from acting as a submit action, so the user can type line
        // breaks.
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        // Notes longer than 255 characters are cut off as they are typed.
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        alert.setView(input);
        CallAssignment assignment = entry.getAssignment();
        if (assignment != null) {
            String currentNote = assignment.getNote();
            if (!TextUtils.isEmpty(currentNote)) {
                input.setText(assignment.getNote());
                // Puts the cursor after the existing note so typing appends to it.
                input.setSelection(currentNote.length());
            }
        }
        alert.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                String updatedNote = input.getText().toString();
                // If the call is assigned to the current user, only the note is sent, with the
                // current user as agent and assigning false.
                boolean assignedToMe = repository.isAssignedToMe(entry);
                if (assignedToMe) {
                    updateCallAssignment(updatedNote, null, repository.getCurrentUser(), entry.getLogId(), true, false, false,adapter.getSelectedPosition());
                } else {
                    CallAssignment assignment = entry.getAssignment();
                    // With no assignment at all, no request is made and the typed note is dropped.
                    if (assignment != null) {
                        AgentInfo agentInfo = assignment.getAgent();
                        String agent = "";
                        if (agentInfo != null) {
                            agent = agentInfo.getAddress();
                            // Keeps only the part before '@': "agent@domain" becomes "agent". An
                            // address without '@' is used as is.
                            int index = agent.indexOf("@");
                            if (index > -1) {
                                agent = agent.substring(0, index);
                            }
                        }
                        // An empty agent means there is no assignee to keep. The current user,
                        // trimmed the same way, becomes the agent, and state UNHANDLED is sent
                        // along with the note.
                        if (TextUtils.isEmpty(agent)) {
                            agent = repository.getCurrentUser();
                            int index = agent.indexOf("@");
                            if (index > -1) {
                                agent = agent.substring(0, index);
                            }


                            updateCallAssignment(updatedNote, CallLogEntry.AssignmentState.UNHANDLED.name(), agent, entry.getLogId(), true, true, true,adapter.getSelectedPosition());

                        } else {

                            // An assignee exists, so only the note is changed and the state is
                            // left out of the body.
                            updateCallAssignment(updatedNote, null, agent, entry.getLogId(), true, false, true,adapter.getSelectedPosition());
                        }
                    }
                }
            }
        });

        alert.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        alert.show();
    }


    /**
     * Fetches one page. groupId -1 means all groups, and lastItemId -1 asks for the first page;
     * any other value is the log id of the last loaded row, used as the paging cursor. In assigned
     * mode the assigned URL is used, which takes no limit or filterType. The response replaces the
     * list for a first page and appends to it otherwise.
     */
    private void loadCallLog(final int groupId, final int limit, long lastItemId) {

        String url = callsAssignedToMeMode?repository.buildAssignedUrl(groupId,-1,lastItemId): repository.buildLogUrl(groupId, limit, lastItemId, filterType, true, null);
        if (getActivity() != null)
            ((MainFragmentActivity) getActivity()).setProgressVisible(true);
        // Captured as final so the listener can tell a first page (replace) from a later page
        // (append).
        final long offset = lastItemId;



            final JsonRequest3 jsonObjectRequest = new JsonRequest3(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {

                        // Runs on every successful page, before the detach check, so the assigned
                        // label follows the list.
                        loadAssignedCount(selectedGroupId);
                        // A failed load shows an alert under this same key, so a later success
                        // removes it.
                        EvrizoAlertsManager.getInstance().removeAlert("groupLogFailed");
                        if (getActivity() == null || !isAdded()) return;

                        // Lets the scroll listener request the next page again.
                        loadIdle = true;
                        if (offset == -1) {
                            adapter.setItems(repository.parseEntries(response));
                        } else {
                            adapter.appendItems(repository.parseEntries(response));
                        }

                        // The empty state only replaces the list under the ALL filter. An empty
                        // missed, forwarded or answered tab keeps the tabs visible so the user can
                        // switch back.
                        if (adapter.getItemCount() == 0 && filterType == CallLogEntry.CallLogType.ALL) {
                            appBar.setVisibility(View.GONE);
                            swipeRefreshLayout.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            String emptyText = "";
                            // Chooses one of four messages from the mode and whether one group is
                            // selected. The group versions include that group's name.
                            if (selectedGroupId == -1) {
                                emptyText =callsAssignedToMeMode? getResources().getString(R.string.no_assigned_items):getResources().getString(R.string.empty_group_call_log);
                            } else {
                                emptyText =callsAssignedToMeMode? getResources().getString(R.string.no_assigned_items_selected_filter, getGroupName(selectedGroupId)): getResources().getString(R.string.empty_group_call_log_selected_filter, getGroupName(selectedGroupId));
                            }
                            TextView emptyMessageView = emptyView.findViewById(R.id.no_log_items_view) ;
                            emptyMessageView.setText(emptyText);

                        } else {
                            appBar.setVisibility(View.VISIBLE);
                            swipeRefreshLayout.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }

                        // In assigned mode the header shows how many rows are loaded, e.g. "...
                        // (12)" for 12 rows.
                        if (callsAssignedToMeMode) {
                            String  callsAssignedToMe = getString(R.string.calls_assiged_to_me)+"  ("+adapter.getItemCount()+")";
                            assignedToMeText.setText(callsAssignedToMe);

                        }

                        // Read after parseEntries, so these counts belong to this response.
                        int answeredCount = repository.getAnsweredCount();
                        int missedCount = repository.getMissedCount();
                        int forwardedCount = repository.getForwardedCount();
                        // For example, 5 answered, 3 missed and 2 forwarded give a total of 10.
                        totalCallCount = answeredCount + missedCount + forwardedCount;

                        allTab.setCount(totalCallCount);
                        missedTab.setCount(missedCount);
                        answeredTab.setCount(answeredCount);
                        forwardedTab.setCount(forwardedCount);


                        // With no calls, a single grey segment built from (100, 100) is drawn
                        // instead of segments of zero size.
                        if (totalCallCount == 0) {
                            allTab.setSegments(new CallCountSegment(greyColor,100,100));
                        } else  {
                            // The All tab gets red for missed, yellow for forwarded and green for
                            // answered, each against the total. With the numbers above that is 3,
                            // 2 and 5 out of 10.
                            allTab.setSegments(new CallCountSegment(redColor,totalCallCount, missedCount),new CallCountSegment(yellowColor,totalCallCount, forwardedCount),new CallCountSegment(greenColor,totalCallCount, answeredCount));
                        }
                        if (missedCount == 0) {
                            missedTab.setSegments(new CallCountSegment(greyColor,100,100));
                        } else {
                            // Each single-type tab pairs its color with grey for the rest. With 3
                            // missed out of 10, that is red 3 and grey 7.
                            missedTab.setSegments(new CallCountSegment(redColor,totalCallCount, missedCount),new CallCountSegment(greyColor,totalCallCount, totalCallCount-missedCount));

                        }

                        if (forwardedCount == 0) {
                            forwardedTab.setSegments(new CallCountSegment(greyColor,100,100));
                        } else {
                            forwardedTab.setSegments(new CallCountSegment(yellowColor,totalCallCount, forwardedCount), new CallCountSegment(greyColor,totalCallCount, totalCallCount-forwardedCount));

                        }

                        if (answeredCount == 0){
                            answeredTab.setSegments(new CallCountSegment(greyColor,100,100));
                        } else {
                            answeredTab.setSegments(new CallCountSegment(greenColor,totalCallCount, answeredCount), new CallCountSegment(greyColor,totalCallCount, totalCallCount-answeredCount));
                        }
                        // A preselected group's name always wins. Otherwise all groups give "All"
                        // plus the groups label, and one group gives the repository's title for
                        // it.
                        String title = "";
                        if (preSelectedGroupId == -1) {
                            if (groupId==-1){
                                title = getString(R.string.all)+" "+getString(R.string.groups);
                            } else {
                                title = repository.getGroupTitle(groupId);
                            }
                        } else {
                            title = preSelectedGroupName;
                        }
                        headerText.setText(title);
                        titleText.setText(title);
                        // setItems and appendItems do not notify the adapter, so the whole list is
                        // rebound here.
                        adapter.notifyDataSetChanged();



                        if (getActivity() != null)
                            ((MainFragmentActivity) getActivity()).setProgressVisible(false);

                        // Paging stops when the repository's total count is 0 or fits within
                        // limit. A total of 25 with a limit of 30 stops it, and a total of 80
                        // keeps it going.
                        if (repository.getTotalCount() == 0 || repository.getTotalCount() <= limit) {
                            hasMorePages = false;
                        } else {
                            hasMorePages = true;
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (getActivity() == null || !isAdded()) return;
                // Lets a later scroll try again after a failed page.
                loadIdle = true;
                ((MainFragmentActivity) getActivity()).setProgressVisible(false);
                // Rows already loaded stay visible under the error alert.
                emptyView.setVisibility(View.GONE);
                String errorDetails = getActivity().getString(R.string.failed_to_fetch_call_log);
                // Uses the key that the next successful response removes.
                EvrizoAlertsManager.getInstance().showErrorAlert("groupLogFailed", errorDetails, true);


            }
        });
            // Default Volley timeout, up to 3 retries, and a backoff multiplier of 2.0, so each
            // retry waits longer than the one before.
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3, 2.0F));
            requestQueue.add(jsonObjectRequest);

    }

    /**
     * Does anything only when FeatureGroupsCallLogV2 is on. It fetches the assigned list for
     * groupId and uses the number of entries as the count. The labels are updated only while the
     * list is visible, and in assigned mode a count of 0 switches to the empty view.
     */
    private void loadAssignedCount(int groupId) {
       if( AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2, false)) {
           if (getActivity() != null && isAdded()) {
               ((MainFragmentActivity) getActivity()).setProgressVisible(true);

           }

           // Passes -1 for both paging arguments, the same values loadCallLog uses for a first
           // page.
           String assignedUrl = repository.buildAssignedUrl(groupId,-1,-1L);
           final JsonRequest3 jsonObjectRequest = new JsonRequest3(Request.Method.GET, assignedUrl, null,
                   new Response.Listener<JSONObject>() {
                       @Override
                       public void onResponse(JSONObject response) {
                           int assignedCount=0;
                           if (getActivity() == null || !isAdded()) return;
                           loadIdle = true;

                           ArrayList<CallLogEntry> entries = repository.parseEntries(response);
                           // A null parse result counts as 0 assigned calls.
                           if(entries!=null) {
                               assignedCount = entries.size();
                           }
                            // The labels are only touched while the list is showing, so an empty
                            // state set by loadCallLog is not undone here.
                            if(appBar.getVisibility()==View.VISIBLE && swipeRefreshLayout.getVisibility()==View.VISIBLE){

                                appBar.setVisibility(View.VISIBLE);
                                swipeRefreshLayout.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                                String assignCallsText = getString(R.string.calls_assiged_to_me);
                                // A count of 4 shows the clickable label as "... (4)". A count of
                                // 0 hides it.
                                if (assignedCount > 0) {
                                    assignedCallsText.setVisibility(View.VISIBLE);
                                    assignCallsText = assignCallsText+"  ("+assignedCount+")";
                                } else{
                                    // In assigned mode a count of 0 means nothing to list, so the
                                    // empty message for the mode and group replaces the list.
                                    if (callsAssignedToMeMode) {
                                        appBar.setVisibility(View.GONE);
                                        swipeRefreshLayout.setVisibility(View.GONE);
                                        emptyView.setVisibility(View.VISIBLE);
                                        String emptyText = "";
                                        if (selectedGroupId == -1) {
                                            emptyText = getResources().getString(R.string.no_assigned_items);
                                        } else {
                                            emptyText = getResources().getString(R.string.no_assigned_items_selected_filter, getGroupName(selectedGroupId));
                                        }
                                        TextView emptyMessageView = emptyView.findViewById(R.id.no_log_items_view);
                                        emptyMessageView.setText(emptyText);
                                    }
                                    assignedCallsText.setVisibility(View.GONE);
                                }
                                assignedCallsText.setText(assignCallsText);
                                assignedToMeText.setText(assignCallsText);
                            }


                           if (getActivity() != null && isAdded())
                                ((MainFragmentActivity) getActivity()).setProgressVisible(false);

                           }
                   }, new Response.ErrorListener() {
               @Override
               public void onErrorResponse(VolleyError error) {
                   if (getActivity() == null || !isAdded()) return;
                   ((MainFragmentActivity) getActivity()).setProgressVisible(false);
                   // The assigned label is hidden when its count could not be fetched.
                   assignedCallsText.setVisibility(View.GONE);

               }
           });
           jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3, 2.0F));
           requestQueue.add(jsonObjectRequest);

       }
    }

    /**
     * Returns the name of the group with this id from groups. When groups is null it returns
     * preSelectedGroupName, but only if a preselected id is set and the name is non-empty; the id
     * passed in is not checked on that path. In every other case it returns null.
     */
    private String getGroupName(int groupId) {
        if (groups == null){
            if (preSelectedGroupId != -1 && !TextUtils.isEmpty(preSelectedGroupName)){
                return preSelectedGroupName;
            }
        } else {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getId() == groupId) {
                    return groups.get(i).getName();
                }
            }
        }

        return null;
    }

    /**
     * Position of the group in groups, or -1 if absent or groups is null. showGroupFilterDialog
     * adds 1, so -1 lands on the "All" row.
     */
    private int indexOfGroup(int groupId) {
        if (groups != null) {
            for (int i = 0; i < groups.size(); i++) {
                if (groups.get(i).getId() == groupId) {
                    return i;
                }
            }
        }
        return -1;
    }


    /**
     * Opens a new instance of this fragment in assigned mode. The current groups, agents, group
     * selection and domain are copied into its arguments.
     */
    private final View.OnClickListener assignedCallsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Fragment fragment = new GroupCallLogFragment2();
            Bundle bundle = new Bundle();
            if(groups!=null)  bundle.putParcelableArrayList("groups", groups);
            if(agentsInGroup!=null)  bundle.putParcelableArrayList("agentsInGroup", agentsInGroup);
            if (preSelectedGroupId != -1) {
                // Re-reads the preselected id from this fragment's own arguments before copying it
                // on.
                preSelectedGroupId =  getArguments().getInt("preSelectedGroupId",-1);
                bundle.putInt("preSelectedGroupId",  preSelectedGroupId);
            }
            bundle.putInt("selectedGroupId", selectedGroupId);
            if (!TextUtils.isEmpty(preSelectedGroupName)) bundle.putString("preSelectedGroupName", preSelectedGroupName);
            if (!TextUtils.isEmpty(groupDomain)) bundle.putString("group_domain", groupDomain);
            // onCreateView checks this flag to hide the tabs and show the assigned header.
            bundle.putBoolean("callsAssignedToMeMode", true);

            fragment.setArguments(bundle);
            ((MainFragmentActivity)requireActivity()).addDetailsFragment(fragment);
        }
    };



    /**
     * Sets labels, icons and grey placeholder segments, and marks the tab matching filterType as
     * selected. Each click handler reloads from the first page only when the filter actually
     * changes. Clicking the active tab just re-marks the selection.
     */
    private void setupTabs() {
        allTab.setTabLabel(0, getString(R.string.all));
        missedTab.setTabLabel(0, getString(R.string.filter_missed_calls));
        forwardedTab.setTabLabel(0, getString(R.string.forwarded));
        answeredTab.setTabLabel(0, getString(R.string.answered));

        allTab.setTabIconHidden(false);
        missedTab.setTabIconImage(R.drawable.ic_content_missedsmall);
        forwardedTab.setTabIconImage(R.drawable.ic_content_forwardedsmall);
        answeredTab.setTabIconImage(R.drawable.ic_content_answeredsmall);

        allTab.setSegments(new CallCountSegment(greyColor,100,100));
        missedTab.setSegments(new CallCountSegment(greyColor,100,100));
        forwardedTab.setSegments(new CallCountSegment(greyColor,100,100));
        answeredTab.setSegments(new CallCountSegment(greyColor,100,100));
        allTab.setSelected(false);
        missedTab.setSelected(false);
        forwardedTab.setSelected(false);
        answeredTab.setSelected(false);

        // Selection follows filterType, so a rebuilt view still highlights the filter the fragment
        // had.
        switch (filterType) {
            case ALL:
                allTab.setSelected(true);
                break;
            case ANSWERED:
                answeredTab.setSelected(true);
                break;
            case FORWARDED:
                forwardedTab.setSelected(true);
                break;
            case MISSED:
                missedTab.setSelected(true);
                break;
        }

        allTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active tab does not send a new request.
                if (filterType != CallLogEntry.CallLogType.ALL) {
                    filterType = CallLogEntry.CallLogType.ALL;
                    loadCallLog(selectedGroupId, pageSize, -1);
                }
                allTab.setSelected(true);
                missedTab.setSelected(false);
                forwardedTab.setSelected(false);
                answeredTab.setSelected(false);
            }
        });

        missedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterType != CallLogEntry.CallLogType.MISSED) {
                    filterType = CallLogEntry.CallLogType.MISSED;
                    loadCallLog(selectedGroupId, pageSize, -1);
                }
                allTab.setSelected(false);
                missedTab.setSelected(true);
                forwardedTab.setSelected(false);
                answeredTab.setSelected(false);
            }
        });

        forwardedTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterType != CallLogEntry.CallLogType.FORWARDED) {
                    filterType = CallLogEntry.CallLogType.FORWARDED;
                    loadCallLog(selectedGroupId, pageSize, -1);
                }
                allTab.setSelected(false);
                missedTab.setSelected(false);
                forwardedTab.setSelected(true);
                answeredTab.setSelected(false);
            }
        });

        answeredTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (filterType != CallLogEntry.CallLogType.ANSWERED) {
                    filterType = CallLogEntry.CallLogType.ANSWERED;
                    loadCallLog(selectedGroupId, pageSize, -1);
                }
                allTab.setSelected(false);
                missedTab.setSelected(false);
                forwardedTab.setSelected(false);
                answeredTab.setSelected(true);
            }
        });

    }

    /**
     * Called from bindItem whenever a row's group has no title. The post-increment check lets it
     * run twice (at counts 0 and 1). From the third call on it does nothing, so rows with unknown
     * groups do not start a fetch on every bind.
     */
    private void loadGroups() {
        if (groupLoadAttempts++ <= 1) {
            TaskRunner.execute(new GroupsLoadTask());
        }
    }

    private int groupLoadAttempts = 0;
    /**
     * True while no page request is in flight. The scroll listener clears it, and call log and
     * assigned count responses set it again.
     */
    private boolean loadIdle = true;

    /**
     * Loads the group list through GroupAgentsFetcher in call(). onPostExecute stores it in the
     * repository and rebinds all rows so that group titles missing at bind time appear.
     * onPreExecute and onPostExecute show and hide the progress indicator.
     */
    private class GroupsLoadTask extends BackgroundTask<List<DistributionGroup>> {

        @Override
        public void onPreExecute() {
            if (getActivity() != null)
                ((MainFragmentActivity) getActivity()).setProgressVisible(true);
        }

        @Override
        public List<DistributionGroup> call() {
            List<DistributionGroup> list = new ArrayList<>();
            // Without an activity, an empty list is returned and still handed to the repository.
            if (getActivity() != null){
                list = GroupAgentsFetcher.getInstance().fetchGroups(getActivity(), Boolean.TRUE);
            }
            return list;
        }

        @Override
        public void onPostExecute(List<DistributionGroup> list) {
            super.onPostExecute(list);
            repository.setGroups((ArrayList<DistributionGroup>) list);
            adapter.notifyDataSetChanged();

            if (getActivity() != null)
                ((MainFragmentActivity) getActivity()).setProgressVisible(false);

        }
    }

    /**
     * Builds a single-choice list with "All" first and then the group names: groups A and B give
     * ["All", "A", "B"]. The current group is preselected. Apply maps the chosen row back to a
     * group id, reloads the first page, and rebuilds the options menu.
     */
    private void showGroupFilterDialog() {

        String[] groupTitles = null;

        if (groups != null) {
            groupTitles = new String[groups.size()+1];
            int index = 1;
            for (int i = 0; i < groups.size(); i++) {
                groupTitles[index++] = groups.get(i).getName();
            }
            groupTitles[0] = getString(R.string.all);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext());

        builder.setTitle(getString(R.string.filter_by_group));

        // Recomputed on every open, so a choice the user cancelled last time is not shown again.
        selectedFilterIndex = indexOfGroup(selectedGroupId) + 1;
        builder.setSingleChoiceItems(groupTitles, selectedFilterIndex, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The tap is only recorded here. Apply reads it, and Cancel or dismiss leaves
                // selectedGroupId unchanged.
                selectedFilterIndex = which;
            }
        });

        builder.setPositiveButton(R.string.apply, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (selectedFilterIndex == 0) {
                    selectedGroupId = -1;
                } else {
                    DistributionGroup group = groups.get(selectedFilterIndex - 1);
                    selectedGroupId = group.getId();
                }
                loadCallLog(selectedGroupId, pageSize, -1);
                if (getActivity() != null) {
                    // onCreateOptionsMenu then picks the outline or filled filter icon for the new
                    // selection.
                    getActivity().invalidateOptionsMenu();
                }
            }
        });

        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
            }
        });

        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {

            }
        });

        AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * Code 1000 is set on the agent picker in showAgentPicker, and 1001 on the details fragment
     * opened from a row. For 1000 with RESULT_OK, the picked agent's id is trimmed at '@' and sent
     * as an INPROGRESS assignment for the selected row. For 1001, the returned agent cache
     * replaces agentsMap.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1000) {
            if (resultCode == Activity.RESULT_OK) {
                DistributionGroup.AgentDTO selectedAgent = data.getParcelableExtra("selected_agent");
                if (selectedAgent != null) {
                    // Set when the receiver chip was tapped, before the menu that led to the
                    // picker.
                    int rowPosition = adapter.getSelectedPosition();

                    if (rowPosition > -1) {
                        CallLogEntry entry = adapter.getItem(rowPosition);
                        String agent = selectedAgent.getId();
                        int index = agent.indexOf("@");
                        if (index > -1) {
                            agent = agent.substring(0, index);
                        }

                        updateCallAssignment(null, CallLogEntry.AssignmentState.INPROGRESS.name(), agent, entry.getLogId(), false, true, true,rowPosition);
                    }
                }
            }


        } else if (requestCode == 1001) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                if (bundle != null)
                    agentsMap = (HashMap<Integer, ArrayList<DistributionGroup.AgentDTO>>) bundle.getSerializable("agentsMap");
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Bundle extras = null;
        if (item.getIntent() != null)
            extras = item.getIntent().getExtras();

        if (extras != null) {
            // Any extras carried by the chosen menu item's intent are handed to
            // CallLogEntry.handleExtras.
            CallLogEntry.handleExtras(extras);
        }

        return super.onContextItemSelected(item);
    }

    /**
     * The repository is created once per fragment instance, before onCreateView configures it, so
     * it survives view re-creation.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        repository = new GroupCallLogRepository();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

       // The group filter menu exists only when no group was preselected. Its icon is an outline
       // for all groups and filled when one group is selected.
       if( preSelectedGroupId == -1) {
           inflater.inflate(R.menu.group_logs_menu, menu);

           if (selectedGroupId == -1) {
               menu.findItem(R.id.menu_choose_filter).setIcon(R.drawable.ic_navbar_filteroutline);
           } else {
               menu.findItem(R.id.menu_choose_filter).setIcon(R.drawable.ic_navbar_filter);
           }
       }
        super.onCreateOptionsMenu(menu, inflater);
    }



    /**
     * Resolves colors and the request queue, reads arguments into fields and the repository, finds
     * views, sets up tabs and the adapter, starts the first load, and then applies the
     * FeatureGroupsCallLogV2 layout choices.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        // Colors are resolved first because setupTabs, called below, draws grey segments with
        // them.
        redColor = ContextCompat.getColor(requireActivity(), R.color.red_group_log);
        yellowColor = ContextCompat.getColor(requireActivity(), R.color.yellow_group_log);
        greenColor = ContextCompat.getColor(requireActivity(), R.color.green_group_log);
        greyColor = ContextCompat.getColor(requireActivity(), R.color.grey_group_log);

        requestQueue = RequestQueueHolder.getInstance(requireActivity()).getRequestQueue();

        if (getArguments() != null) {
            groups = getArguments().getParcelableArrayList("groups");
        }
        preSelectedGroupId = getArguments().getInt("preSelectedGroupId",-1);
        preSelectedGroupName = getArguments().getString("preSelectedGroupName",null);
        groupDomain = getArguments().getString("group_domain", null);
        agentsInGroup = getArguments().getParcelableArrayList("agentsInGroup");
        // A preselected group fixes the selection. In assigned mode the "selectedGroupId" argument
        // is read afterwards, so it wins.
        if(preSelectedGroupId!=-1) selectedGroupId = preSelectedGroupId;
        callsAssignedToMeMode = getArguments().getBoolean("callsAssignedToMeMode",false);
        if (callsAssignedToMeMode){
            selectedGroupId = getArguments().getInt("selectedGroupId",-1);
        }

        final String baseUrl = AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, "");
        final String domain = AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, "");
        final String user = AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, "");
        final String ticket = AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, "");

        // The repository needs its filters and server credentials before loadCallLog builds the
        // first URL below.
        repository.setupFilters(preSelectedGroupId, groups, agentsInGroup,preSelectedGroupName);
        repository.setCredentials(baseUrl, domain, user, ticket);


        final View v = inflater.inflate(R.layout.group_calllog_layout, container, false);
        swipeRefreshLayout = v.findViewById(R.id.swipe_container);
        swipeRefreshLayout.setOnRefreshListener(this);
        swipeRefreshLayout.setSize(SwipeRefreshLayout.DEFAULT);
        assignedToMeText = v.findViewById(R.id.assigned_to_me_textview);
        final View tabsLayout = v.findViewById(R.id.tabs_container_layout);
        appBar = v.findViewById(R.id.id_appbar);
        allTab = v.findViewById(R.id.all_tab);
        missedTab = v.findViewById(R.id.missed_tab);
        forwardedTab = v.findViewById(R.id.forwarded_tab);
        answeredTab = v.findViewById(R.id.answered_tab);
        headerText = v.findViewById(R.id.group_log_header);
        headerText.setText("");
        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called for this fragment.
        setHasOptionsMenu(true);
        final View headerLayout = v.findViewById(R.id.calls_assigned_to_me_header);

        titleText = v.findViewById(R.id.title_text);

        assignedCallsText = v.findViewById(R.id.assigned_calls_textview);

        // Tabs are configured before the first load, so the response's counts and segments go to
        // tabs that are ready.
        setupTabs();

        recyclerView = v.findViewById(R.id.rv_group_log_items);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        emptyView = v.findViewById(R.id.empty);

        // The adapter has no list until the first response. getItemCount reports 0 until then.
        adapter = new CallLogAdapter();
        recyclerView.setAdapter(adapter);
        registerForContextMenu(recyclerView);
        loadCallLog(selectedGroupId, pageSize, -1);

        setupScrollPaging();
        // With the feature on, assigned mode swaps the tabs for the assigned header. The normal
        // mode instead makes the assigned count label open the assigned-mode screen.
        if( AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2,false)){
            if (callsAssignedToMeMode) {
                tabsLayout.setVisibility(View.GONE);
                headerLayout.setVisibility(View.VISIBLE);
            }else{
                assignedCallsText.setOnClickListener(assignedCallsClickListener);
            }
        }

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        if (item.getItemId() == R.id.menu_choose_filter) {

            showGroupFilterDialog();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRefresh() {
        // Reloads the first page and clears the agent cache so "change assignee" fetches fresh
        // lists.
        loadCallLog(selectedGroupId, pageSize, -1);
        if(agentsMap != null) agentsMap.clear();
        // The spinner is hidden after a fixed 3000 ms, whether or not the response has arrived.
        EvrizoApplication.runOnMainThreadDelayed(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(false);
            }
        }, 3000);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so the title comes back after a details fragment is closed.
        super.onResume();
        ((MainFragmentActivity) requireActivity()).setActionBarTitle(getString(R.string.tab_title_log));
    }

    /**
     * Binds one entry and handles its clicks: the row, the receiver chip, the note text and
     * pencil, and the call button. It also handles the chip's popup menu and dims the call button
     * while pressed. position is the adapter index that assignment updates are applied to.
     */
    private class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener , PopupMenu.OnMenuItemClickListener, View.OnTouchListener{

        public View extraSpacing;
        public TextView callerIdText;
        public TextView groupText;
        public TextView receiverText;
        public View receiverConnector;
        public View callIconLayout;
        public TextView numberOfCalls;
        public TextView callTime;
        public TextView callDay;
        public View spacerView;
        public View noteLayout;
        public ImageView forwardScheduleImage;
        public ImageView availableToPickIcon;
        public ImageView noteIcon;
        public ImageView noteIconLarge;
        public ImageView pencilIcon;
        public TextView noteDetailed;
        public RelativeLayout receiverLayout;
        public View callLayout;

        private CallLogEntry item;
        /**
         * -1 until onBindViewHolder stores the bound index.
         */
        public int position = -1;

        public CallLogViewHolder(View view) {
            super(view);

            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);

            callerIdText = view.findViewById(R.id.caller_id_tv);
            groupText = view.findViewById(R.id.group_tv);
            receiverText = view.findViewById(R.id.receiver_tv);
            receiverConnector = view.findViewById(R.id.group_receiver_connector);
            callIconLayout = view.findViewById(R.id.call_icon_layout);
            callLayout = view.findViewById(R.id.call_layout);
            numberOfCalls = view.findViewById(R.id.number_of_calls);
            callTime = view.findViewById(R.id.call_time);
            callDay = view.findViewById(R.id.call_day);
            spacerView = view.findViewById(R.id.spacer_view);
            forwardScheduleImage = view.findViewById(R.id.forward_schedule_image);
            receiverLayout = view.findViewById(R.id.receiver_layout);
            availableToPickIcon = view.findViewById(R.id.available_to_pick_icon);
            noteIcon = view.findViewById(R.id.note_icon);
            extraSpacing = view.findViewById(R.id.extra_spacing);
            noteLayout = view.findViewById(R.id.note_layout);
            noteDetailed = view.findViewById(R.id.note_detailed);
            pencilIcon = view.findViewById(R.id.pencil_icon);
            noteIconLarge = view.findViewById(R.id.note_icon_large);


            // Listeners are set once per holder. onClick tells the views apart by id.
            pencilIcon.setOnClickListener(this);
            noteDetailed.setOnClickListener(this);

            callLayout.setOnClickListener(this);
            callLayout.setOnTouchListener(this);

              // The receiver chip gets a click handler only when FeatureGroupsCallLogV2 is on.
              if( AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2,false))
                receiverLayout.setOnClickListener(this);

        }



        // Shows the receiver or the current assignee of the item
        private void resetItemViews(){
            // Holders are recycled, so everything starts hidden with the default color and
            // background. The branches below show only what this entry needs.
            receiverConnector.setVisibility(View.INVISIBLE);
            receiverText.setVisibility(View.INVISIBLE);
            receiverText.setTextColor(ContextCompat.getColor(getContext(),R.color.text_color_evrizo_primary));
            availableToPickIcon.setVisibility(View.INVISIBLE);
            receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_background);
            receiverLayout.setVisibility(View.INVISIBLE);
            // For missed calls the chip shows the assignment. HANDLED gives a solid chip with the
            // name, UNHANDLED a hollow chip with the pick icon and no name, and INPROGRESS a
            // hollow chip with the name.
            if (item.getType() == CallLogEntry.CallLogType.MISSED) {
                receiverLayout.setClickable(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2,false));
                CallAssignment assignment = item.getAssignment();
                if (assignment != null) {

                    AgentInfo agentInfo = assignment.getAgent();
                    String assignedTo = "";
                    if (agentInfo != null) {
                        // A null display name falls back to getFallbackName.
                        if (agentInfo.getDisplayName() == null) {
                            assignedTo = agentInfo.getFallbackName();
                        } else {
                            assignedTo = agentInfo.getDisplayName();

                        }
                    }
                    switch (assignment.getState()) {
                        case HANDLED:
                            receiverText.setVisibility(View.VISIBLE);
                            receiverConnector.setVisibility(View.VISIBLE);
                            availableToPickIcon.setVisibility(View.INVISIBLE);
                            receiverLayout.setVisibility(View.VISIBLE);
                            receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_background);
                            receiverText.setText(assignedTo);
                            break;
                        case UNHANDLED:
                            receiverText.setVisibility(View.INVISIBLE);
                            receiverConnector.setVisibility(View.VISIBLE);
                            availableToPickIcon.setVisibility(View.VISIBLE);
                            receiverLayout.setVisibility(View.VISIBLE);
                            receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_hollow_background);
                            receiverLayout.setTag("");
                            break;
                        case INPROGRESS:
                            receiverText.setVisibility(View.VISIBLE);
                            receiverConnector.setVisibility(View.VISIBLE);
                            availableToPickIcon.setVisibility(View.INVISIBLE);
                            receiverLayout.setVisibility(View.VISIBLE);
                            receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_hollow_background);
                            receiverText.setTextColor(ContextCompat.getColor(getContext(),R.color.text_color_evrizo_primary));
                            receiverText.setText(assignedTo);
                            break;
                    }
                }
            } else {
                // Other call types show a chip that cannot be clicked: the forward agent for
                // forwarded calls, otherwise the agent. If no name is found, the chip is hidden.
                receiverLayout.setClickable(false);
                AgentInfo agentInfo = null;
                if (item.getType() == CallLogEntry.CallLogType.FORWARDED) {
                    agentInfo = item.getForwardAgent();
                } else {
                    agentInfo = item.getAgent();
                }
                String agentName = null;
                if (agentInfo != null) {
                    if (agentInfo.getDisplayName() == null) {
                        agentName = agentInfo.getFallbackName();
                    } else {
                        agentName = agentInfo.getDisplayName();

                    }
                }
                if (TextUtils.isEmpty(agentName))  {
                    receiverConnector.setVisibility(View.INVISIBLE);
                    receiverText.setVisibility(View.INVISIBLE);
                    receiverLayout.setVisibility(View.INVISIBLE);
                } else {
                    receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_background);
                    receiverLayout.setVisibility(View.VISIBLE);
                    receiverConnector.setVisibility(View.VISIBLE);
                    receiverText.setVisibility(View.VISIBLE);
                    receiverText.setText(agentName);
                }
            }
        }


        /**
         * Resets shared views and fills the row: the caller (anonymous text when the caller id is
         * empty), group title, receiver chip, type icon and forward schedule icon, note icon, call
         * count, time or day, and note permissions for the note area. The note block at the end
         * runs only when the MISSED branch made noteLayout visible.
         */
        public void bindItem(CallLogEntry callLogEntry) {

            callerIdText.setVisibility(View.VISIBLE);
            groupText.setVisibility(View.VISIBLE);
            receiverText.setVisibility(View.VISIBLE);
            receiverConnector.setVisibility(View.VISIBLE);
            numberOfCalls.setVisibility(View.VISIBLE);
            spacerView.setVisibility(View.VISIBLE);
            forwardScheduleImage.setVisibility(View.GONE);
            noteLayout.setVisibility(View.GONE);

            this.item = callLogEntry;
            String caller;
            if (TextUtils.isEmpty(item.getCallerId())) {
                caller = getString(R.string.callerid_anonymous);
            } else {
                caller = item.getCallerId();
            }
            callerIdText.setText(caller);

            // An empty title starts loadGroups. Its completion rebinds all rows, so the title
            // fills in later.
            String group = repository.getGroupTitle(item.getGroupId());
            if (TextUtils.isEmpty(group)) {
                loadGroups();
            }

            groupText.setText(group);

            resetItemViews();

            boolean showForwardSchedule = false;
            Drawable scheduleIcon = null;
            switch (item.getType()) {
                case ANSWERED:
                    callIconLayout.setBackgroundResource(R.drawable.circle_hollow_green);
                    break;
                case FORWARDED:
                    callIconLayout.setBackgroundResource(R.drawable.circle_hollow_yellow);
                    // Only NIGHTMODE and QUEUE_CLOSED get a schedule icon. Any other reason keeps
                    // the call count area.
                    if (item.getForwardReason() != null) {
                        switch(item.getForwardReason()) {
                            case NIGHTMODE:
                                showForwardSchedule = true;
                                scheduleIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_content_fwdschedule);
                                break;
                            case QUEUE_CLOSED:
                                showForwardSchedule = true;
                                scheduleIcon = ContextCompat.getDrawable(getContext(), R.drawable.ic_content_fwdclosed);
                                break;
                        }
                    }
                    break;
                case MISSED:
                    callIconLayout.setBackgroundResource(R.drawable.circle_hollow_red);
                    // The note area appears only for missed calls in assigned mode with the
                    // feature on.
                    if(AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2,false) && callsAssignedToMeMode ){
                        noteLayout.setVisibility(View.VISIBLE);
                    }
                    break;
            }


            // The schedule icon takes the place of the spacer and call count.
            if (showForwardSchedule) {
                spacerView.setVisibility(View.INVISIBLE);
                numberOfCalls.setVisibility(View.INVISIBLE);
                noteIcon.setVisibility(View.INVISIBLE);
                extraSpacing.setVisibility(View.INVISIBLE);
                forwardScheduleImage.setVisibility(View.VISIBLE);
                forwardScheduleImage.setImageDrawable(scheduleIcon);
            } else {
                spacerView.setVisibility(View.VISIBLE);
                numberOfCalls.setVisibility(View.VISIBLE);
                noteIcon.setVisibility(View.INVISIBLE);
                extraSpacing.setVisibility(View.INVISIBLE);
                forwardScheduleImage.setVisibility(View.INVISIBLE);

            }

            // In list mode a small note icon marks flagged calls and calls with a non-empty note.
            // Assigned mode shows the note text instead.
            if (!callsAssignedToMeMode) {
                if (item.isFlagged()) {
                    noteIcon.setVisibility(View.VISIBLE);
                } else if (item.getAssignment() != null){

                    if (!TextUtils.isEmpty(item.getAssignment().getNote())) {
                        noteIcon.setVisibility(View.VISIBLE);
                    }
                }
            }

            // The count appears only for repeated calls: 3 calls show "(3)", and 1 call shows
            // nothing.
            if (item.getCallCount() > 1) {
                numberOfCalls.setVisibility(View.VISIBLE);
                numberOfCalls.setText("(" + item.getCallCount() + ")");
            } else {
                numberOfCalls.setVisibility(View.INVISIBLE);
            }

            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.setTime(DateFormatter.parseDate(item.getTimestamp()));
            Date dt = cal.getTime();
            // Every row shows the time. The day text is added only when the call was not today,
            // per DateUtils.isToday.
            String timetext = DateFormatter.formatTime(dt, requireContext());
            callTime.setText(timetext);

            if (DateUtils.isToday(cal.getTimeInMillis())) {
                callDay.setVisibility(View.GONE);
            } else {
                callDay.setVisibility(View.VISIBLE);
                String daytext = DateFormatter.formatDay(item.getTimestamp(),true,false);
                callDay.setText(daytext);
            }

            if (noteLayout.getVisibility() == View.VISIBLE) {

                boolean canChangeAssignee = repository.canChangeAssignee(item.getGroupId());
                boolean assignedToMe = repository.isAssignedToMe(callLogEntry);
                String note = "";
                boolean canEditNote = true;
                boolean isUnhandled = false;
                if (item.getAssignment() != null) {
                    if (!TextUtils.isEmpty(item.getAssignment().getNote())) {
                        note = item.getAssignment().getNote();
                    }
                    isUnhandled = item.getAssignment().getState() == CallLogEntry.AssignmentState.UNHANDLED;

                }
                // The note becomes read-only only when all three hold: the user cannot change
                // assignees, is not the assignee, and the call is not UNHANDLED. For example, a
                // HANDLED call assigned to someone else, viewed without change rights, hides the
                // pencil.
                if (!canChangeAssignee && !assignedToMe && !isUnhandled) {
                    pencilIcon.setVisibility(View.INVISIBLE);
                    canEditNote = false;
                } else {
                    pencilIcon.setVisibility(View.VISIBLE);
                }
                noteDetailed.setText(note);

                // An empty note dims the large icon and makes the text itself clickable when
                // editable. With a note, the text stops taking clicks, so a tap reaches the row,
                // which expands or collapses it.
                if (TextUtils.isEmpty(note)) {
                    noteDetailed.setClickable(canEditNote);
                    noteIconLarge.setAlpha(0.7f);
                } else {
                    noteDetailed.setClickable(false);
                    noteIconLarge.setAlpha(1.0f);
                }
            }
        }

        @Override
        public void onClick(View v) {
            switch (v.getId()){

                // Records this row as selected so onActivityResult and the menu actions know which
                // row to update. Whether the menu opens depends on the state: HANDLED needs change
                // rights or being the assignee, UNHANDLED is open to anyone, and INPROGRESS needs
                // being the assignee or change rights.
                case R.id.receiver_layout:
                    if( AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2,false)){
                        adapter.selectedPosition =  position;
                        boolean assignedToMe = repository.isAssignedToMe(item);
                        boolean canPick = false;
                        if (item.getType() == CallLogEntry.CallLogType.MISSED) {
                            CallAssignment assignment = item.getAssignment();
                            if (assignment != null) {
                                switch (assignment.getState()) {
                                    case HANDLED:
                                        canPick = repository.canChangeAssignee(item.getGroupId()) || assignedToMe;
                                        break;
                                    case UNHANDLED:
                                        canPick = true;
                                        break;
                                    case INPROGRESS:
                                        canPick = repository.isAssignedToMe(item) || repository.canChangeAssignee(item.getGroupId());
                                        break;
                                }
                            }
                            if (canPick) {
                                PopupMenu menu = new PopupMenu(requireContext(), v);

                                boolean canAssignToMe = repository.canAssign(item.getGroupId());
                                boolean canChangeAssignee = repository.canChangeAssignee(item.getGroupId());

                                MenuItem unassignItem = null;
                                MenuItem handledItem = null;

                                // Menu ids used by onMenuItemClick: 104 assign to me, 105
                                // unassign, 107 change assignee, 108 handled.
                                switch (assignment.getState()) {
                                    case HANDLED:
                                        if (canChangeAssignee || (assignedToMe && canAssignToMe)) {
                                            menu.getMenu().add(Menu.NONE, 105, 0, R.string.unassign);
                                        }
                                        break;
                                    case UNHANDLED:
                                        if (canAssignToMe) {
                                            menu.getMenu().add(Menu.NONE, 104, 0, R.string.assign_to_me);
                                        }
                                        if (canChangeAssignee) {
                                            menu.getMenu().add(Menu.NONE, 107, 0, R.string.change_assignee);
                                        }
                                        break;
                                    case INPROGRESS:
                                        // The assignee's own entries are kept in unassignItem and
                                        // handledItem. A user who also has change rights then does
                                        // not get them a second time from the block below.
                                        if (canAssignToMe && assignedToMe) {
                                            unassignItem = menu.getMenu().add(Menu.NONE, 105, 0, R.string.unassign);
                                            handledItem = menu.getMenu().add(Menu.NONE, 108, 0, R.string.handled);
                                        }
                                        if (canChangeAssignee) {
                                            if (unassignItem == null) {
                                                menu.getMenu().add(Menu.NONE, 105, 0, R.string.unassign);
                                            }
                                            if (handledItem == null) {
                                                menu.getMenu().add(Menu.NONE, 108, 0, R.string.handled);
                                            }
                                            menu.getMenu().add(Menu.NONE, 107, 0, R.string.change_assignee);
                                        }
                                        break;
                                }


                                // Cancel is always added. Id 106 has no case in onMenuItemClick,
                                // so choosing it only closes the menu.
                                menu.getMenu().add(Menu.NONE, 106, 0, R.string.button_cancel);
                                UiUtils.colorMenuTitles(getContext(), menu.getMenu());
                                menu.setOnMenuItemClickListener(this);
                                menu.show();
                            }
                        }
                    }
                    break;
                case R.id.note_detailed:
                case R.id.pencil_icon:
                   // Records the row so showNoteDialog's update goes to this position.
                   adapter.selectedPosition = position;
                    showNoteDialog(item);
                        break;
                case R.id.call_layout : {
                    // With the feature on and repository.canCall true, the call is first marked
                    // INPROGRESS for the current user. The number is dialed in every case.
                    if( AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2,false)){
                        boolean canCall = repository.canCall(item);
                        if (canCall) {
                            String current = repository.getCurrentUser();
                            updateCallAssignment(null, CallLogEntry.AssignmentState.INPROGRESS.name(), current, item.getLogId(), false, true, false, position);
                        }
                    }
                    repository.dialNumber((AppCompatActivity) getActivity(), item.getCallerId());
                    break;
                    }
                case R.id.group_log_item_layout:
                    // In list mode this opens GroupCallLogFragment for this caller. It gets either
                    // the single-group context (when groups is null) or the group list, plus the
                    // filter and the agent cache. Target code 1001 brings the cache back through
                    // onActivityResult.
                    if (!callsAssignedToMeMode) {
                        Fragment fragment = new GroupCallLogFragment();
                        Bundle bundle = new Bundle();
                        if (groups == null) {
                            bundle.putString("preSelectedGroupName", preSelectedGroupName);
                            bundle.putInt("preSelectedGroupId", preSelectedGroupId);
                            bundle.putString("group_domain", groupDomain);
                            bundle.putParcelableArrayList("agentsInGroup", agentsInGroup);
                        } else {
                            bundle.putParcelableArrayList("groups", groups);
                        }
                        bundle.putSerializable("agentsMap", agentsMap);
                        bundle.putString("callerNumber", item.getCallerId());
                        bundle.putString("selectedItemType", filterType.name());
                        bundle.putString("itemGroupLogType", item.getType().name());
                        bundle.putInt("selectedGroupId", selectedGroupId);
                        bundle.putInt("itemGroupId", item.getGroupId());

                        fragment.setArguments(bundle);
                        fragment.setTargetFragment(GroupCallLogFragment2.this, 1001);

                        ((MainFragmentActivity) requireActivity()).addDetailsFragment(fragment);

                    } else {
                        // In assigned mode a row tap expands or collapses its note, keeping at
                        // most one row expanded. The previously expanded row is rebound so
                        // onBindViewHolder collapses it to 2 lines, and this row is rebound to
                        // show all lines or 2.
                        if(noteLayout.getVisibility() == View.VISIBLE) {

                            int maxLines = noteDetailed.getMaxLines() == 1 ? Integer.MAX_VALUE : 1;
                            noteDetailed.setMaxLines(maxLines);
                            // Check for an expanded view, collapse if you find one
                            if (position == adapter.expandedPosition) {
                                adapter.setExpandedPosition(-1);
                            } else {
                                adapter.notifyItemChanged(adapter.expandedPosition);
                                adapter.setExpandedPosition(position);
                            }
                            adapter.notifyItemChanged(position);
                        }

                    }
                    break;
            }


        }

        @Override
        public boolean onMenuItemClick(MenuItem menuItem) {
            // 108 marks the call HANDLED. For the assignee it is sent as the current user with
            // assigning false; otherwise the assignment's agent, trimmed at '@', is sent with
            // assigning true. 104 assigns the call to the current user as INPROGRESS. 105 sets it
            // back to UNHANDLED. 107 opens the agent picker.
            if( AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2,false)){
                switch (menuItem.getItemId()) {
                    case 108:
                        if (repository.isAssignedToMe(item)) {
                            updateCallAssignment(null, CallLogEntry.AssignmentState.HANDLED.name(), repository.getCurrentUser(), item.getLogId(), false, true, false, position);
                        } else {
                            CallAssignment assignment = item.getAssignment();
                            if (assignment != null) {
                                String agent = assignment.getAgent().getAddress();
                                int index = agent.indexOf("@");
                                if (index > -1) {
                                    agent = agent.substring(0, index);
                                }
                                updateCallAssignment(null, CallLogEntry.AssignmentState.HANDLED.name(), agent, item.getLogId(), false, true, true, position);
                            }
                        }
                        break;
                    case 104:
                        String current = repository.getCurrentUser();
                        updateCallAssignment(null, CallLogEntry.AssignmentState.INPROGRESS.name(), current, item.getLogId(), false, true, false, position);
                        break;
                    case 105:
                        current = repository.getCurrentUser();
                        updateCallAssignment(null, CallLogEntry.AssignmentState.UNHANDLED.name(), current, item.getLogId(), false, true, false, position);
                        break;
                    case 107:

                        // Final so the fetch callback below can key the cache with it.
                        final int groupId = item.getGroupId();
                        ArrayList<DistributionGroup.AgentDTO> agents = null;
                        // Agent lists are looked up first in agentsMap, then in the repository,
                        // and only then fetched. Each non-empty result is cached before the picker
                        // opens.
                        if(agentsMap.containsKey(groupId)){
                            agents = agentsMap.get(groupId);
                            showAgentPicker(agents);
                        } else {
                            agents = repository.getAgents(item.getGroupId());
                            if (agents != null && agents.size()>0) {
                                agentsMap.put(groupId,agents);
                                showAgentPicker(agents);
                            } else {
                                String domain = "";
                                // The preselected group's domain is used when this row belongs to
                                // that group. Otherwise the repository's group supplies it, and an
                                // unknown group leaves it empty.
                                if (!TextUtils.isEmpty(groupDomain) && preSelectedGroupId == groupId) {
                                    domain = groupDomain;
                                } else {
                                    DistributionGroup group = repository.getGroup(groupId);
                                    if (group != null) {
                                        domain = group.getDomain();
                                    }
                                }
                                if (getActivity() != null) {
                                    ((MainFragmentActivity) getActivity()).setProgressVisible(true);
                                }
                                GroupAgentsFetcher.getInstance().fetchAgents("" + groupId, domain, Boolean.FALSE, new GroupAgentsFetcher.AgentsFetchCallback() {
                                    @Override
                                    public void onSuccess(DistributionGroup group) {
                                        // Cached so the next "change assignee" for this group
                                        // opens the picker without a fetch.
                                        ArrayList<DistributionGroup.AgentDTO> freshAgents = (ArrayList<DistributionGroup.AgentDTO>) group.getAgents();
                                        agentsMap.put(groupId,freshAgents);
                                        showAgentPicker(freshAgents);
                                        if (getActivity() != null) {
                                            ((MainFragmentActivity) getActivity()).setProgressVisible(false);
                                        }

                                    }

                                    @Override
                                    public void onFailure() {
                                        EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_fetch_agents, Toast.LENGTH_SHORT);
                                        if (getActivity() != null) {
                                            ((MainFragmentActivity) getActivity()).setProgressVisible(false);
                                        }
                                    }
                                });
                            }
                        }

                        break;
                }
            }
            return false;
        }

        /**
         * Shows AgentSelectDialogFragment with the agent list, preselecting the current assignee
         * when the repository finds that agent by address. Target code 1000 routes the pick to
         * onActivityResult. With a null list no dialog is shown.
         */
        private void showAgentPicker(ArrayList<DistributionGroup.AgentDTO> agents) {
            AgentSelectDialogFragment dialog = new AgentSelectDialogFragment();
            Bundle bundle = new Bundle();
            if (agents != null) {
                DistributionGroup.AgentDTO assignedAgent = null;
                CallAssignment assignment = item.getAssignment();
                if (assignment != null && assignment.getAgent() != null) {
                    String agentAddress = assignment.getAgent().getAddress();
                    assignedAgent = repository.findAgent(agentAddress, agents);
                }
                if (assignedAgent != null) {
                    bundle.putParcelable("selected_agent", assignedAgent);

                }
                bundle.putParcelableArrayList("agent_arraylist", agents);
                dialog.setArguments(bundle);
                dialog.setTargetFragment(GroupCallLogFragment2.this, 1000);
                dialog.show(requireActivity().getSupportFragmentManager(), "tag");
            }
            }

        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
            // The call button is dimmed to half opacity while pressed and restored on release or
            // cancel. Returning false lets the click still reach onClick.
            switch (view.getId()) {
                case R.id.call_layout:
                    int action = motionEvent.getAction();
                    switch (action) {
                        case MotionEvent.ACTION_DOWN:
                            view.setAlpha((float)0.50);
                            break;
                        case MotionEvent.ACTION_UP:
                            view.setAlpha((float)1.0);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            view.setAlpha((float)1.0);
                            break;
                    }
            }
                    return false;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }
    }

    /**
     * Holds the loaded entries. selectedPosition is the row an assignment change will target, set
     * by the holder. expandedPosition is the one row whose note shows in full in assigned mode, or
     * -1.
     */
    private class CallLogAdapter extends RecyclerView.Adapter<CallLogViewHolder> {

        ArrayList<CallLogEntry> items;
        private int selectedPosition = -1;
        int expandedPosition = -1;

        public CallLogAdapter() {
            super();
        }


        @Override
        public int getItemCount() {
            if (items == null) return 0;
            return items.size();
        }

        /**
         * Returns null for an index past the end or when nothing is loaded.
         */
        public CallLogEntry getItem(int position) {
            if (items != null && items.size() > position) {
                return items.get(position);
            }
            return null;
        }

        /**
         * Log id of the last row, used as the paging cursor, or -1 when the list is empty.
         */
        public long getLastItemId() {
            if (items != null && items.size() > 0) {
                return items.get(items.size() - 1).getLogId();
            }
            return -1;
        }


        @Override
        public void onBindViewHolder(CallLogViewHolder holder, int position) {
            CallLogEntry entry = items.get(position);
            holder.bindItem(entry);
            // The tag and stored position let the holder's handlers find this entry and index
            // later.
            holder.itemView.setTag(entry);
            holder.position = position;
            // In assigned mode the expanded row shows its full note and every other row is limited
            // to 2 lines.
            if (callsAssignedToMeMode ) {
                if (expandedPosition == position) {
                    holder.noteDetailed.setMaxLines(Integer.MAX_VALUE);
                } else {
                    holder.noteDetailed.setMaxLines(2);
                }
            }
        }

        @Override
        public CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.groups_calllog_item, parent, false);
            return new CallLogViewHolder(v);
        }

        /**
         * An index out of range is ignored. The new entry takes the old row's call count before it
         * replaces the row.
         */
        public void replaceItem(int position, CallLogEntry entry) {
            if (position >= 0 && position < items.size()) {
                CallLogEntry currentItem = items.get(position);
                if (currentItem != null) {
                    entry.setCallCount(currentItem.getCallCount());
                }
                items.set(position, entry);
            }
        }

        /**
         * Appends to the list set by the first page. The caller notifies the adapter.
         */
        public void appendItems(ArrayList<CallLogEntry> items) {
            this.items.addAll(items);
        }

        public int getSelectedPosition() {
            return selectedPosition;
        }

        public void setExpandedPosition(int expandedPosition) {
            this.expandedPosition = expandedPosition;
        }

        /**
         * Replaces the whole list without notifying. loadCallLog rebinds afterwards.
         */
        public void setItems(ArrayList<CallLogEntry> items) {
            this.items = items;
        }
    }

    /**
     * Loads the next page when scrolling down brings the last row into view, but only if no page
     * is in flight and more pages remain.
     */
    private void setupScrollPaging() {
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            int firstVisibleItem, visibleItemCount, totalItemCount;

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) //check for scroll down
                {

                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

                    // loadIdle is cleared before a page request and set again by its response or
                    // error. Scroll events that arrive while a page is in flight therefore do not
                    // send the same request again.
                    if (loadIdle && hasMorePages) {

                        // The end is reached when the first visible index plus the visible count
                        // covers all items. For example, 20 + 10 >= 30 with 30 loaded rows.
                        if ((firstVisibleItem + visibleItemCount) >= totalItemCount) {
                            loadIdle = false;
                            // With an empty list the cursor would be -1, which loadCallLog treats
                            // as a first page, so no request is sent.
                            if (adapter.getLastItemId() != -1) {
                                loadCallLog(selectedGroupId, pageSize, adapter.getLastItemId());
                            }
                        }
                    }
                }
            }
        });
    }

}
