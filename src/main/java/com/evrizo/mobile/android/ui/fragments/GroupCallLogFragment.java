/*
 * Shows a paged list of group call-log entries for one caller number in a RecyclerView, and lets
 * the user edit notes on calls and assign, unassign or hand off missed calls. onCreateView copies
 * the filter arguments and stored credentials into the repository, then loadCallLogs fetches the
 * first page; the scroll listener from setupPagination asks for later pages by the last entry id,
 * guarded by the shared readyToLoad and hasMorePages flags. Row clicks, popup items and the note
 * dialog all go through updateCall, which sends a PUT and swaps the returned entry into the
 * adapter at a remembered row position. The agent picker reports back through onActivityResult
 * with request code 1000, and onDestroy passes the per-group agent cache to the target fragment
 * with request code 1001.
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
import android.view.WindowManager;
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
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.groups.CallAssignment;
import com.evrizo.mobile.android.groups.CallLogEntry;
import com.evrizo.mobile.android.groups.DistributionGroup;
import com.evrizo.mobile.android.groups.GroupCallLogRepository;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import agents.AgentInfo;
import agents.GroupAgentsFetcher;
import app.ui.UiUtils;
import network.JsonRequest3;
import network.RequestQueueHolder;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Fragment fields fall into three groups: filter values copied from the arguments in onCreateView,
 * paging state shared by loadCallLogs and the scroll listener, and a per-group agent cache that
 * outlives the fragment through onDestroy.
 */
public class GroupCallLogFragment extends BaseFragment {
    /**
     * Builds request URLs, parses responses and answers the permission checks used by the rows; it
     * is created in onCreate, so onCreateView relies on onCreate having run first.
     */
    private GroupCallLogRepository callLogService;
    /**
     * Caller whose calls are listed; a null or empty value is shown with the anonymous caller
     * label in the header and menu title.
     */
    private String callerNumber;
    /**
     * Starts as ALL and is replaced only when the "selectedItemType" argument is a non-empty
     * string.
     */
    private CallLogEntry.CallLogType selectedItemType;
    /**
     * Read from the "selectedGroupId" argument, with -1 when it is absent.
     */
    private int selectedGroupId;
    private ArrayList<DistributionGroup> groups;
    private int totalCount;
    private LinearLayoutManager layoutManager;
    private CallLogAdapter adapter;
    /**
     * When true, a finished page response restarts loading from the first page instead of updating
     * the header counters.
     */
    private boolean pendingReload;
    private RecyclerView callLogRecyclerView;
    /**
     * Header views filled on each page response: the "(n)" count, the caller label and the
     * call-type description.
     */
    public TextView callCountView, callerIdView, callTypeDescriptionView;
    /**
     * Scroll metrics written by the pagination listener on every downward scroll and compared to
     * decide whether the end of the list is visible.
     */
    int firstVisibleItem, visibleItemCount, totalItemCount;
    /**
     * showAllCalls follows the options menu checkbox and switches loadCallLogs from the item
     * group's own log to the preselected group's full log; hasMorePages is cleared once a page
     * comes back shorter than pageSize.
     */
    private boolean showAllCalls = false, hasMorePages;
    /**
     * Number of entries asked for per request and also the threshold for deciding whether more
     * pages exist.
     */
    private int pageSize = 30;
    /**
     * Log type passed to the URL builder and used for the header text when show-all is off; stays
     * null unless the "itemGroupLogType" argument is non-empty.
     */
    private CallLogEntry.CallLogType itemGroupLogType;
    /**
     * Group used for the request when show-all is off; -1 when the argument is absent.
     */
    private int itemGroupId;
    private String preSelectedGroupName;
    /**
     * Domain that replaces the group's own domain when fetching agents for the preselected group.
     */
    private String groupDomain;
    /**
     * Group used for the request when show-all is on; also picks the header group title over
     * itemGroupId when not -1.
     */
    private int preSelectedGroupId = -1;
    /**
     * Passed to the repository's setupFilters together with the groups and the preselected group.
     */
    private ArrayList<DistributionGroup.AgentDTO> agentsInGroup;
    /**
     * Cache of agent lists keyed by group id; replaced by the "agentsMap" argument in
     * onCreateView, filled by the change-assignee action and handed back to the target fragment in
     * onDestroy.
     */
    private HashMap<Integer, ArrayList<DistributionGroup.AgentDTO>> agentsMap = new HashMap<>();
    /**
     * Shared queue from the holder singleton; every page and update request of this fragment is
     * added to it.
     */
    private RequestQueue requestQueue;
    /**
     * Gate against overlapping page requests: the scroll listener clears it before asking for a
     * page, and the response or error handler sets it again.
     */
    private boolean readyToLoad = true;

    /**
     * Repeats the field defaults; -1 stands for "no group" or "not known yet" throughout the
     * class.
     */
    public GroupCallLogFragment() {
        callerNumber = null;
        selectedItemType = CallLogEntry.CallLogType.ALL;
        itemGroupLogType = null;
        selectedGroupId = -1;
        itemGroupId = -1;
        groups = null;
        totalCount = -1;
        pendingReload = false;
        showAllCalls = false;
        pageSize = 30;
        hasMorePages = true;
        preSelectedGroupName = null;
        groupDomain = null;
        preSelectedGroupId = -1;
        agentsInGroup = null;
        agentsMap = new HashMap<>();
        callLogService = null;
        readyToLoad = true;
    }

    /**
     * Receives the agent picked in the dialog opened by showAgentPicker, which registers this
     * fragment as target with request code 1000.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // check for correct result code
        if (requestCode == 1000 && resultCode == Activity.RESULT_OK) {
            // Without a parcelable "selected_agent" extra the result is ignored.
            final DistributionGroup.AgentDTO agent = data.getParcelableExtra("selected_agent");
            if (agent != null) {
                // contextPosition was stored when the receiver area was tapped, so the picked
                // agent is applied to that row; -1 means no row was recorded.
                final int position = adapter.getContextPosition();
                if (position > -1) {
                    final CallLogEntry entry = adapter.getEntry(position);
                    final String userId = agent.getId();
                    // The agent id is cut at the first "@" so only the user part is sent, e.g.
                    // "agent@domain" becomes "agent"; an id without "@" is used whole.
                    final int index = userId.indexOf("@");
                    final String userName = index > -1 ? userId.substring(0, index) : userId;
                    // Sends only the state INPROGRESS in the body (syncNote false, syncState true)
                    // and builds the URL with assign set to true for the picked agent.
                    updateCall(null, CallLogEntry.AssignmentState.INPROGRESS.name(), userName, entry.getEntryId(), false, true, true, position);
                }
            }
        }
    }

    //region layouts
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the layout before any argument is read so the views exist when the header is
        // cleared below.
        View view = inflater.inflate(R.layout.group_calllog_detailed_layout, container, false);

        if (getArguments() != null) {
            // The group list drives group titles, agent lookups and the repository filters set
            // further down.
            groups = getArguments().getParcelableArrayList("groups");
        }
        callerNumber = getArguments().getString("callerNumber", null);
        String selectedItemTypeString = getArguments().getString("selectedItemType", null);

        // Only a non-empty string is converted, so a missing argument keeps the ALL default from
        // the constructor.
        if (!TextUtils.isEmpty(selectedItemTypeString)) {
            selectedItemType = CallLogEntry.CallLogType.stringToEnum(selectedItemTypeString);
        }

        String itemGroupLogTypeString = getArguments().getString("itemGroupLogType", null);
        if (!TextUtils.isEmpty(itemGroupLogTypeString)) {
            // Left null when the argument is missing; loadCallLogs passes it to the URL builder as
            // is.
            itemGroupLogType = CallLogEntry.CallLogType.stringToEnum(itemGroupLogTypeString);
        }
        // Each int argument falls back to -1, the class-wide "not set" value.
        selectedGroupId = getArguments().getInt("selectedGroupId", -1);
        itemGroupId = getArguments().getInt("itemGroupId", -1);
        preSelectedGroupName = getArguments().getString("preSelectedGroupName", null);
        // Read from the "group_domain" key, unlike the other camel-case keys.
        groupDomain = getArguments().getString("group_domain", null);
        preSelectedGroupId = getArguments().getInt("preSelectedGroupId", -1);
        agentsInGroup = getArguments().getParcelableArrayList("agentsInGroup");
        // Replaces the map created in the constructor with whatever cache the caller passed in.
        agentsMap = (HashMap) getArguments().getSerializable("agentsMap");

        // All four settings fall back to an empty string, which is then passed on to the
        // repository unchanged.
        final String mainUrl = AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, "");
        final String userDomain = AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, "");
        final String userId = AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, "");
        final String ticket = AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, "");

        // Credentials and filters have to be on the repository before loadCallLogs builds its
        // first URL a few lines below.
        callLogService.setCredentials(mainUrl, userDomain, userId, ticket);
        callLogService.setupFilters(preSelectedGroupId, groups, agentsInGroup, preSelectedGroupName);

        // The request queue is fetched before the first load because loadCallLogs adds to it
        // directly.
        requestQueue = RequestQueueHolder.getInstance(getActivity()).getRequestQueue();

        callCountView = view.findViewById(R.id.call_count);
        callerIdView = view.findViewById(R.id.caller_id_tv);
        callTypeDescriptionView = view.findViewById(R.id.call_type_description);

        // The cast requires the host to be a MainFragmentActivity; progress display and the title
        // both go through it.
        final MainFragmentActivity mainActivity = (MainFragmentActivity) requireActivity();
        mainActivity.setActionBarTitle(getString(R.string.tab_title_log));

        // Header texts stay empty until the first page response fills them.
        callCountView.setText("");
        callerIdView.setText("");

        callLogRecyclerView = view.findViewById(R.id.log_items_rv);
        // Item changes do not change the RecyclerView's own size, which lets it skip relayout of
        // its parent.
        callLogRecyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        callLogRecyclerView.setLayoutManager(layoutManager);

        adapter = new CallLogAdapter();
        callLogRecyclerView.setAdapter(adapter);
        // Registers the list for context menus; the holders' onCreateContextMenu adds no items.
        registerForContextMenu(callLogRecyclerView);
        callLogRecyclerView.setItemAnimator(new DefaultItemAnimator());

        // lastEntryId -1 marks a first-page request, so the response replaces the adapter list
        // rather than appending.
        loadCallLogs(callerNumber, -1, pageSize);

        // The scroll listener is attached after the first request is queued; it only acts once
        // entries exist because it needs a last entry id other than -1.
        setupPagination();

        // Needed for onCreateOptionsMenu and onOptionsItemSelected to be called on this fragment.
        setHasOptionsMenu(true);

        return view;
    }
    //endregion

    //region interactions
    private void loadCallLogs(final String originCallerNumber, final long lastEntryId, final int pageSize) {

        // Default is the item group's personal log (isMyLog true); with show-all on it switches to
        // the preselected group and isMyLog false.
        int groupId = itemGroupId;
        boolean isMyLog = true;
        if (showAllCalls) {
            groupId = preSelectedGroupId;
            isMyLog = false;
        }

        // The caller number is part of the query, so every page is limited to calls from that
        // number.
        final String url = callLogService.buildLogUrl(groupId, pageSize, lastEntryId, itemGroupLogType, isMyLog, originCallerNumber);
        // Progress is shown before the request is queued and hidden again on response or error.
        if (getActivity() != null) {
            ((MainFragmentActivity) getActivity()).setProgressVisible(true);
        }
        // Volley delivers both callbacks on the main thread, so the views can be updated directly
        // inside them.
        final JsonRequest3 request = new JsonRequest3(Request.Method.GET, url, null, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // A response that arrives after the fragment is detached is dropped before
                // touching any view.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                // Opened again before parsing, so the next downward scroll may ask for another
                // page.
                readyToLoad = true;
                // The parsed page is used both for the adapter and for the paging decision at the
                // end.
                final ArrayList<CallLogEntry> pageEntries = callLogService.parseEntries(response);
                // -1 is the first-page marker passed by onCreateView, the menu toggle and the
                // reload path.
                if (lastEntryId == -1) {
                    adapter.setEntries(pageEntries);
                } else {
                    adapter.appendEntries(pageEntries);
                }
                // A pending reload asks again from the first page and returns early, skipping
                // counters, progress hiding and paging flags for this response.
                if (pendingReload) {
                    loadCallLogs(originCallerNumber, -1, pageSize);
                    return;
                } else {
                    //region updating the master call counters
                    int answered = callLogService.getAnsweredCount();
                    int missed = callLogService.getMissedCount();
                    int forwarded = callLogService.getForwardedCount();
                    int callTypeCount = 0;
                    String callTypeString = getString(R.string.all_calls);
                    String groupTitle = "";
                    // The preselected group wins over the item group for the title; with neither
                    // set the title stays empty.
                    if (preSelectedGroupId != -1) {
                        groupTitle = callLogService.getGroupTitle(preSelectedGroupId);
                    } else if (itemGroupId != -1) {
                        groupTitle = callLogService.getGroupTitle(itemGroupId);
                    }

                    // Uses TextUtils.isEmpty, so both null and "" show the anonymous label.
                    if (TextUtils.isEmpty(originCallerNumber)) {
                        callerIdView.setText(getString(R.string.callerid_anonymous));
                    } else {
                        callerIdView.setText(originCallerNumber);
                    }

                    //type needs to be set to all for all call logs from a phone number
                    CallLogEntry.CallLogType finalItemGroupLogType = selectedItemType;
                    // Show-all always counts as ALL; otherwise the item group's log type decides
                    // the header, whatever selectedItemType holds.
                    if (showAllCalls) {
                        finalItemGroupLogType = CallLogEntry.CallLogType.ALL;
                    } else {
                        finalItemGroupLogType = itemGroupLogType;
                    }

                    // Each case picks one counter; ALL adds all three, e.g. 5 answered, 3 missed
                    // and 2 forwarded show "(10)".
                    switch (finalItemGroupLogType) {
                        case FORWARDED:
                            callTypeString = getString(R.string.forwarded_calls_for_group, groupTitle);
                            callTypeCount = forwarded;
                            break;
                        case ANSWERED:
                            callTypeString = getString(R.string.answered_calls_for_group, groupTitle);
                            callTypeCount = answered;
                            break;
                        case MISSED:
                            callTypeString = getString(R.string.missed_calls_for_group, groupTitle);
                            callTypeCount = missed;
                            break;
                        case ALL:
                            callTypeCount = answered + missed + forwarded;
                            callTypeString = getString(R.string.all_calls);
                            // The "for group" wording is used only with a preselected group;
                            // otherwise the plain all-calls label stays.
                            if (preSelectedGroupId != -1) {
                                callTypeString = getString(R.string.all_calls_for_group, groupTitle);
                            }
                            break;
                    }

                    // The count is wrapped in parentheses, e.g. 10 becomes "(10)".
                    callCountView.setText("(" + callTypeCount + ")");
                    callTypeDescriptionView.setText(callTypeString);
                    // A full refresh is used because the list was either replaced or had a whole
                    // page appended.
                    adapter.notifyDataSetChanged();

                    if (getActivity() != null) {
                        ((MainFragmentActivity) getActivity()).setProgressVisible(false);
                    }
                    // Paging stops when the page just received is shorter than a full page. For
                    // example, with a page size of 30, a page of 29 stops paging and 30 keeps it on.
                    if (pageEntries == null || pageEntries.size() < pageSize) {
                        // A null page also ends paging, as a null list cannot be full.
                        hasMorePages = false;
                    } else {
                        hasMorePages = true;
                    }
                }
            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Lets a later downward scroll try the next page again.
                readyToLoad = true;
                // The gate is reopened above even when the fragment is gone, so a later fragment
                // state does not stay blocked.
                if (getActivity() == null || !isAdded()) {
                    return;
                }
                ((MainFragmentActivity) getActivity()).setProgressVisible(false);
            }
        });
        // timeout
        request.setRetryPolicy(new DefaultRetryPolicy(DefaultRetryPolicy.DEFAULT_TIMEOUT_MS, 3, 2.0f));

        // Adding to the queue starts the request; the callbacks above run later and may find the
        // fragment already detached.
        requestQueue.add(request);
    }

    /**
     * Shows an editable note for one entry; OK sends the text through updateCall with a user and
     * flags chosen from the entry's assignment, and Cancel only closes the dialog.
     */
    private void showNoteDialog(final CallLogEntry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireActivity());
        builder.setTitle(R.string.presence_note_tile);

        // Set up the input
        final EditText input = new EditText(getActivity());
        // Plain text, allowed to wrap over several lines, with no enter action on the keyboard and
        // at most 255 characters.
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        input.setSingleLine(false);
        input.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
        input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(255)});
        builder.setView(input);

        // An existing note is prefilled and the cursor placed after its last character.
        final CallAssignment callAssignment = entry.getAssignment();
        if (callAssignment != null) {
            final String note = callAssignment.getNote();
            if (!TextUtils.isEmpty(note)) {
                input.setText(callAssignment.getNote());
                input.setSelection(note.length());
            }
        }

        builder.setPositiveButton(getString(R.string.button_ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                String comment = input.getText().toString();
                // On the current user's own assignment only the note is sent, under the current
                // user, with assign false.
                if (callLogService.isAssignedToMe(entry)) {
                    updateCall(comment, null, callLogService.getCurrentUser(), entry.getEntryId(), true, false, false, adapter.getContextPosition());
                } else {
                    // Otherwise the note is filed under the assigned agent; when the entry has no
                    // assignment at all, OK sends nothing.
                    CallAssignment assignment = entry.getAssignment();
                    if (assignment != null) {
                        String agentNumber = "";

                        // The agent's address is cut at the first "@" to get the number used in
                        // the URL.
                        AgentInfo agent = assignment.getAgent();
                        if (agent != null) {
                            agentNumber = agent.getAddress();
                            int index = agentNumber.indexOf("@");
                            if (index > -1) {
                                agentNumber = agentNumber.substring(0, index);
                            }
                        }

                        // With no agent number the current user is used and the call is also set
                        // back to UNHANDLED, sending both note and state with assign true.
                        if (TextUtils.isEmpty(agentNumber)) {
                            final String userId = callLogService.getCurrentUser();
                            final int index = userId.indexOf("@");
                            final String userName = index > -1 ? userId.substring(0, index) : userId;

                            updateCall(comment, CallLogEntry.AssignmentState.UNHANDLED.name(), userName, entry.getEntryId(), true, true, true, adapter.getContextPosition());
                        } else {
                            // With an agent number only the note is sent, under that agent, with
                            // assign true.
                            updateCall(comment, null, agentNumber, entry.getEntryId(), true, false, true, adapter.getContextPosition());
                        }
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.button_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog dialog = builder.create();
        // The window is requested after create(), which is when it exists, so the keyboard opens
        // with the dialog.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        dialog.show();
    }

    /**
     * syncState adds the "state" field and syncNote adds the "note" field. Both can be sent in
     * one request. assign is passed to buildAssignUrl together with the user name.
     */
    private void updateCall(String comment, String state, String userName, long entryId, boolean syncNote, boolean syncState, boolean assign, final int position) {
        // The URL carries the entry, user and assign flag; the JSON body holds only the keys whose
        // flags are set, e.g. syncNote alone gives {"note": comment}.
        final String url = callLogService.buildAssignUrl(entryId, userName, assign);

        final Map<String, String> params = new HashMap<>();
        if (syncState) {
            params.put("state", state);
        }
        if (syncNote) {
            params.put("note", comment);
        }
        JSONObject paramsJSON = new JSONObject(params);
        JsonRequest3 request = new JsonRequest3(Request.Method.PUT, url, paramsJSON, new com.android.volley.Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                // The PUT response holds the updated entry; it replaces the row at the position
                // captured when the request was made.
                final CallLogEntry entry = callLogService.parseEntry(response);
                // A response that does not parse to an entry leaves the row as it was.
                if (entry != null) {
                    adapter.replaceEntry(position, entry);
                    adapter.notifyItemChanged(position);
                }

            }
        }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // When both flags are set the note failure message is shown, not the agent one.
                if (getActivity() != null) {
                    if (syncNote) {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_set_note, Toast.LENGTH_SHORT);
                    } else if (syncState) {
                        EvrizoAlertsManager.getInstance().showToastResource(R.string.failed_to_set_agent, Toast.LENGTH_SHORT);
                    }
                }
            }
        });

        // Responses are applied in arrival order, so two quick updates to one row end with
        // whichever answer comes last.
        requestQueue.add(request);
    }
    //endregion

    //region overrides
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The repository is created here so it exists before onCreateView sets credentials on it.
        super.onCreate(savedInstanceState);

        callLogService = new GroupCallLogRepository();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu holds the show-all toggle whose title is rewritten below.
        inflater.inflate(R.menu.group_logs_detailed_menu, menu);

        //All calls from {number}
        MenuItem showAllCallsItem = menu.findItem(R.id.menu_show_all_calls);

        // Title becomes the all-calls-from label, a space and the caller number, or the anonymous
        // label when the number is empty.
        String callerNumberLabel = TextUtils.isEmpty(callerNumber) ? getString(R.string.callerid_anonymous) : callerNumber;
        showAllCallsItem.setTitle(TextUtils.concat(getString(R.string.all_calls_from), " ", callerNumberLabel));

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Flips the checkbox, copies its new state into showAllCalls and reloads from the first
        // page so loadCallLogs picks the other group and log kind.
        if (id == R.id.menu_show_all_calls) {
            item.setChecked(!item.isChecked());
            showAllCalls = item.isChecked();
            loadCallLogs(callerNumber, -1, pageSize);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        // Hands the agent cache back to the target fragment as a result with request code 1001 so
        // agents fetched here can be reused there.
        super.onDestroy();

        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putSerializable("agentsMap", agentsMap);
        intent.putExtras(bundle);

        // Without a target fragment the cache is dropped.
        if (getTargetFragment() != null) {
            getTargetFragment().onActivityResult(1001, Activity.RESULT_OK, intent);
        }

    }
    //endregion

    //region Classes
    private class CallLogViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener, PopupMenu.OnMenuItemClickListener, View.OnTouchListener {
        /**
         * Adapter position written by onBindViewHolder after each bind; -1 before the first bind.
         * Updates, expansion and contextPosition all use it.
         */
        int position = -1;
        /**
         * Entry from the last bind; every click and menu handler acts on it.
         */
        private CallLogEntry entry;
        public TextView groupNameView;
        public TextView receiverView;
        public View groupReceiverConnector;
        public View callIconLayout;
        public View callLayout;
        public TextView callTimeView;
        public TextView callDayView;
        public TextView queueTimeView;
        public TextView callTimeTextView;
        public TextView diversionNumberView;
        public TextView metadataView;
        public TextView colonSeparator;
        public ImageView forwardScheduleImage;
        public View oldMetadataView;
        public View callerGroupConnector;
        public View groupReceiverConnector1;
        public View noteLayout;
        public TextView noteDetailedView;
        public ImageView pencilIcon;
        public RelativeLayout receiverLayout;
        public ImageView availableToPickIcon;
        public ImageView noteIcon;


        public CallLogViewHolder(View view) {
            super(view);

            // The holder itself handles clicks on the row and on the note, pencil, receiver and
            // call areas.
            view.setTag(this);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
            groupNameView = view.findViewById(R.id.group_tv);
            receiverView = view.findViewById(R.id.receiver_tv);
            groupReceiverConnector = view.findViewById(R.id.group_receiver_connector);
            callIconLayout = view.findViewById(R.id.call_icon_layout);
            callLayout = view.findViewById(R.id.call_layout);
            callTimeView = view.findViewById(R.id.call_time);
            callDayView = view.findViewById(R.id.call_day);
            queueTimeView = view.findViewById(R.id.queue_time_tv);
            callTimeTextView = view.findViewById(R.id.call_time_tv);
            diversionNumberView = view.findViewById(R.id.diversion_number_tv);
            metadataView = view.findViewById(R.id.metadata_tv);
            colonSeparator = view.findViewById(R.id.colonSeparator);
            forwardScheduleImage = view.findViewById(R.id.forward_schedule_image);
            oldMetadataView = view.findViewById(R.id.old_metadata_tv);
            callerGroupConnector = view.findViewById(R.id.caller_group_connector1);
            groupReceiverConnector1 = view.findViewById(R.id.group_receiver_connector1);
            noteLayout = view.findViewById(R.id.note_layout);
            noteDetailedView = view.findViewById(R.id.note_detailed);
            pencilIcon = view.findViewById(R.id.pencil_icon);
            receiverLayout = view.findViewById(R.id.receiver_layout);
            availableToPickIcon = view.findViewById(R.id.available_to_pick_icon);
            noteIcon = view.findViewById(R.id.note_icon);

            // All of these route to onClick, which tells them apart by view id.
            pencilIcon.setOnClickListener(this);
            noteDetailedView.setOnClickListener(this);
            receiverLayout.setOnClickListener(this);
            callLayout.setOnClickListener(this);
            // The touch listener only dims the call area while pressed and returns false, so the
            // click is still delivered.
            callLayout.setOnTouchListener(this);
        }

        /**
         * Opens the agent picker with the group's agents and, when found by address, the currently
         * assigned agent preselected; a null list shows nothing. The choice comes back through the
         * fragment's onActivityResult with request code 1000.
         */
        private void showAgentPicker(ArrayList<DistributionGroup.AgentDTO> agentsInGroup) {
            AgentSelectDialogFragment dialog = new AgentSelectDialogFragment();
            Bundle bundle = new Bundle();

            if (agentsInGroup != null) {
                DistributionGroup.AgentDTO currentAgent = null;

                CallAssignment assignment = entry.getAssignment();
                if (assignment != null && assignment.getAgent() != null) {
                    String agentAddress = assignment.getAgent().getAddress();
                    currentAgent = callLogService.findAgent(agentAddress, agentsInGroup);
                }

                if (currentAgent != null) {
                    bundle.putParcelable("selected_agent", currentAgent);
                }
                bundle.putParcelableArrayList("agent_arraylist", agentsInGroup);
                dialog.setArguments(bundle);
                dialog.setTargetFragment(GroupCallLogFragment.this, 1000);
                dialog.show(requireActivity().getSupportFragmentManager(), "tag");
            }
        }

        /**
         * Holders are recycled, so every receiver view is first reset to hidden, white text and
         * gray background, then shown again according to the entry type and assignment state.
         */
        private void resetCallViews() {
            groupReceiverConnector.setVisibility(View.INVISIBLE);
            receiverView.setVisibility(View.INVISIBLE);
            receiverView.setTextColor(ContextCompat.getColor(EvrizoApplication.getInstance(), R.color.white));
            availableToPickIcon.setVisibility(View.INVISIBLE);
            receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_background);
            receiverLayout.setVisibility(View.INVISIBLE);

            // Only missed calls have an assignable receiver; the area is clickable only when the
            // call-log feature setting is on.
            if (entry.getType() == CallLogEntry.CallLogType.MISSED) {

                //Enable the receiver (agent) as clickable only if they have permission
                boolean hasFeatureGroupsCallLogV2Permissions = AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2, false);
                receiverLayout.setClickable(hasFeatureGroupsCallLogV2Permissions);
                CallAssignment assignment = entry.getAssignment();

                if (assignment != null) {
                    String agentLabel = "";
                    AgentInfo agent = assignment.getAgent();
                    if (agent != null) {
                        // The agent's name is preferred; a null name falls back to the number.
                        agentLabel = agent.getName() == null ? agent.getNumber() : agent.getName();
                    }

                    // HANDLED shows the agent on a filled background; UNHANDLED shows an empty
                    // hollow area with the pick icon; INPROGRESS shows the agent in the primary
                    // colour on a hollow background.
                    switch (assignment.getState()) {
                        case HANDLED:
                            receiverView.setVisibility(View.VISIBLE);
                            groupReceiverConnector.setVisibility(View.VISIBLE);
                            availableToPickIcon.setVisibility(View.INVISIBLE);
                            receiverLayout.setVisibility(View.VISIBLE);
                            receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_background);
                            receiverView.setText(agentLabel);
                            break;
                        case UNHANDLED:
                            receiverView.setVisibility(View.INVISIBLE);
                            groupReceiverConnector.setVisibility(View.VISIBLE);
                            availableToPickIcon.setVisibility(View.VISIBLE);
                            receiverLayout.setVisibility(View.VISIBLE);
                            receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_hollow_background);
                            receiverLayout.setTag("");
                            break;
                        case INPROGRESS:
                            receiverView.setVisibility(View.VISIBLE);
                            groupReceiverConnector.setVisibility(View.VISIBLE);
                            availableToPickIcon.setVisibility(View.INVISIBLE);
                            receiverLayout.setVisibility(View.VISIBLE);
                            receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_hollow_background);
                            receiverView.setTextColor(ContextCompat.getColor(EvrizoApplication.getInstance(), R.color.text_color_evrizo_primary));
                            receiverView.setText(agentLabel);
                            break;
                    }
                }
            } else {
                // Other types are not clickable; forwarded calls show who they went to, the rest
                // show the agent on the call.
                receiverLayout.setClickable(false);
                AgentInfo agent;
                if (entry.getType() == CallLogEntry.CallLogType.FORWARDED) {
                    agent = entry.getForwardedTo();
                } else {
                    agent = entry.getAgent();
                }

                String agentLabel = null;
                if (agent != null) {
                    agentLabel = agent.getName() == null ? agent.getNumber() : agent.getName();
                }

                // An empty label hides the whole receiver area, including the connector.
                if (TextUtils.isEmpty(agentLabel)) {
                    groupReceiverConnector.setVisibility(View.INVISIBLE);
                    receiverView.setVisibility(View.INVISIBLE);
                    receiverLayout.setVisibility(View.INVISIBLE);
                } else {
                    receiverLayout.setBackgroundResource(R.drawable.round_edge_gray_background);
                    receiverLayout.setVisibility(View.VISIBLE);
                    groupReceiverConnector.setVisibility(View.VISIBLE);
                    receiverView.setVisibility(View.VISIBLE);
                    receiverView.setText(agentLabel);
                }
            }
        }

        /**
         * Fills one row: group title, receiver, call icon colour, time, durations, diversion,
         * metadata and the note area with its edit rights.
         */
        public void bind(CallLogEntry entry) {
            this.entry = entry;
            groupNameView.setText(callLogService.getGroupTitle(entry.getGroupId()));
            resetCallViews();

            // The note row is hidden by default and shown only for answered or missed calls with
            // the feature setting on.
            this.noteLayout.setVisibility(View.GONE);

            boolean forwardedWithIcon = false;
            Drawable forwardedIcon = null;

            switch (entry.getType()) {
                case ANSWERED:
                    callIconLayout.setBackgroundResource(R.drawable.circle_hollow_green);
                    if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2, false)) {
                        this.noteLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case MISSED:
                    if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2, false)) {
                        this.noteLayout.setVisibility(View.VISIBLE);
                    }
                    callIconLayout.setBackgroundResource(R.drawable.circle_hollow_red);
                    break;
                case FORWARDED:
                    callIconLayout.setBackgroundResource(R.drawable.circle_hollow_yellow);
                    // Only the NIGHTMODE and QUEUE_CLOSED reasons get an icon; any other reason
                    // falls back to the normal layout.
                    if (entry.getForwardReason() != null) {

                        forwardedWithIcon = true;
                        switch (entry.getForwardReason()) {
                            case NIGHTMODE:
                                forwardedIcon = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_fwdschedule);
                                break;
                            case QUEUE_CLOSED:
                                forwardedIcon = ContextCompat.getDrawable(EvrizoApplication.getInstance(), R.drawable.ic_content_fwdclosed);
                                break;
                            default:
                                forwardedWithIcon = false;
                                break;
                        }
                    }
                    break;
            }

            // An icon row replaces the durations and connectors with the schedule image; the
            // normal layout hides the image and keeps the durations.
            if (forwardedWithIcon) {
                oldMetadataView.setVisibility(View.GONE);
                callerGroupConnector.setVisibility(View.GONE);
                groupReceiverConnector1.setVisibility(View.GONE);
                callTimeTextView.setVisibility(View.GONE);
                queueTimeView.setVisibility(View.GONE);
                forwardScheduleImage.setVisibility(View.VISIBLE);
                forwardScheduleImage.setImageDrawable(forwardedIcon);
            } else {
                oldMetadataView.setVisibility(View.INVISIBLE);
                callerGroupConnector.setVisibility(View.INVISIBLE);
                groupReceiverConnector1.setVisibility(View.INVISIBLE);
                callTimeTextView.setVisibility(View.VISIBLE);
                queueTimeView.setVisibility(View.VISIBLE);
                forwardScheduleImage.setVisibility(View.GONE);
            }

            // cal.clear() drops any previous fields before the timestamp is set; the day label is
            // shown only when the call was not today.
            Calendar cal = Calendar.getInstance();
            cal.clear();
            cal.setTime(DateFormatter.toDate(entry.getTimestamp()));
            callTimeView.setText(DateFormatter.formatDate(cal.getTime(), requireContext()));
            if (DateUtils.isToday(cal.getTimeInMillis())) {
                callDayView.setVisibility(View.GONE);
            } else {
                callDayView.setVisibility(View.VISIBLE);
                callDayView.setText(DateFormatter.formatDay(entry.getTimestamp(), true, false));
            }

            if (!forwardedWithIcon) {

                // A zero duration is made INVISIBLE rather than GONE, so the row keeps its layout
                // space.
                if (entry.getQueueTime() == 0) {
                    queueTimeView.setVisibility(View.INVISIBLE);
                } else {
                    queueTimeView.setVisibility(View.VISIBLE);
                    String queueTime = DateFormatter.formatDuration(entry.getQueueTime());
                    queueTimeView.setText(queueTime);
                }

                if (entry.getCallDuration() == 0) {
                    callTimeTextView.setVisibility(View.INVISIBLE);
                } else {
                    callTimeTextView.setVisibility(View.VISIBLE);
                    String callTime = DateFormatter.formatDuration(entry.getCallDuration());
                    callTimeTextView.setText(callTime);
                }

            }
            // The colon is shown only when both the diversion number and the metadata are
            // non-empty; either check below can hide it.
            colonSeparator.setVisibility(View.VISIBLE);

            if (!TextUtils.isEmpty(entry.getDiversionNumber())) {
                diversionNumberView.setVisibility(View.VISIBLE);
                diversionNumberView.setText(entry.getDiversionNumber());
            } else {
                diversionNumberView.setVisibility(View.GONE);
                colonSeparator.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(entry.getMetadata())) {
                metadataView.setVisibility(View.VISIBLE);
                metadataView.setText(entry.getMetadata());
            } else {
                metadataView.setVisibility(View.GONE);
                colonSeparator.setVisibility(View.GONE);
            }

            // Edit rights are worked out only when the note row is visible.
            if (this.noteLayout.getVisibility() == View.VISIBLE) {
                boolean isGroupMember = callLogService.canChangeAssignee(entry.getGroupId());
                boolean isAssignedToMe = callLogService.isAssignedToMe(entry);

                String note = "";
                boolean isUnhandled = false;
                if (entry.getAssignment() != null) {
                    if (!TextUtils.isEmpty(entry.getAssignment().getNote())) {
                        note = entry.getAssignment().getNote();
                    }
                    isUnhandled = entry.getAssignment().getState() == CallLogEntry.AssignmentState.UNHANDLED;
                }

                boolean clickable = true;
                // Answered calls can always be noted; other calls lose the pencil and clickability
                // only when the user is neither group member, nor assignee, nor looking at an
                // unhandled call.
                if (entry.getType() == CallLogEntry.CallLogType.ANSWERED) {
                    this.pencilIcon.setVisibility(View.VISIBLE);
                } else if (!isGroupMember && !isAssignedToMe && !isUnhandled) {
                    this.pencilIcon.setVisibility(View.INVISIBLE);
                    clickable = false;
                } else {
                    this.pencilIcon.setVisibility(View.VISIBLE);
                }

                noteDetailedView.setText(note);

                // An empty note is clickable according to the rights above; a note that has text
                // is not, and the icon is dimmed for an empty note.
                if (TextUtils.isEmpty(note)) {
                    noteDetailedView.setClickable(clickable);
                    noteIcon.setAlpha(0.7f);
                } else {
                    noteDetailedView.setClickable(false);
                    noteIcon.setAlpha(1f);
                }

            }

        }

        //handling the assignment and consequent group list refresh
        @Override
        public void onClick(View v) {
            // Each tapped view has its own action; any view not listed here, such as the row
            // itself, toggles the note expansion.
            switch (v.getId()) {
                case R.id.call_layout:
                    // With the feature setting on and canCall true, the call is marked INPROGRESS
                    // for the current user before dialing; dialing happens either way.
                    if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2, false)) {
                        if (callLogService.canCall(entry)) {
                            updateCall(null, CallLogEntry.AssignmentState.INPROGRESS.name(), callLogService.getCurrentUser(), entry.getEntryId(), false, true, false, position);
                        }
                    }
                    callLogService.dialNumber((AppCompatActivity) getActivity(), entry.getDestination());
                    break;
                case R.id.note_detailed:
                case R.id.pencil_icon:
                    // The row position is stored so the note dialog's OK handler updates the right
                    // row.
                    adapter.contextPosition = position;
                    showNoteDialog(entry);
                    break;
                case R.id.receiver_layout:
                    if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2, false)) {
                        // The row position is stored so the agent picker result in
                        // onActivityResult applies to this row.
                        adapter.contextPosition = position;
                        boolean isAssignedToMe = callLogService.isAssignedToMe(entry);

                        if (entry.getType() == CallLogEntry.CallLogType.MISSED) {
                            CallAssignment assignment = entry.getAssignment();
                            boolean processed = false;

                            // Decides whether a popup is shown: HANDLED needs group membership or
                            // own assignment, UNHANDLED always qualifies, INPROGRESS needs own
                            // assignment or membership; no assignment means no popup.
                            if (assignment != null) {
                                switch (assignment.getState()) {
                                    case HANDLED:
                                        processed = callLogService.canChangeAssignee(entry.getGroupId()) || isAssignedToMe;
                                        break;
                                    case UNHANDLED:
                                        processed = true;
                                        break;
                                    case INPROGRESS:
                                        processed = callLogService.isAssignedToMe(entry) || callLogService.canChangeAssignee(entry.getGroupId());
                                        break;
                                }
                            }

                            if (processed) {
                                PopupMenu popupMenu = new PopupMenu(requireContext(), v);
                                boolean canEditAgents = callLogService.canAssign(entry.getGroupId());
                                boolean isGroupMember = callLogService.canChangeAssignee(entry.getGroupId());
                                // item ids: 104 assign, 105 unassign, 106 cancel, 107 change assignee, 108 handled
                                switch (assignment.getState()) {
                                    case HANDLED:
                                        if (isGroupMember || (canEditAgents && isAssignedToMe))
                                            popupMenu.getMenu().add(Menu.NONE, 105, Menu.NONE, R.string.unassign);
                                        break;
                                    case INPROGRESS:
                                        MenuItem unAssignMenuItem = null;
                                        MenuItem handledMenuItem = null;

                                        // Own assignees with assign rights get unassign and
                                        // handled first; group members get them only when not
                                        // already added, which avoids duplicate items.
                                        if (canEditAgents && isAssignedToMe) {
                                            unAssignMenuItem = popupMenu.getMenu().add(Menu.NONE, 105, Menu.NONE, R.string.unassign);
                                            handledMenuItem = popupMenu.getMenu().add(Menu.NONE, 108, Menu.NONE, R.string.handled);
                                        }
                                        if (isGroupMember) {
                                            if (unAssignMenuItem == null)
                                                popupMenu.getMenu().add(Menu.NONE, 105, Menu.NONE, R.string.unassign);
                                            if (handledMenuItem == null)
                                                popupMenu.getMenu().add(Menu.NONE, 108, Menu.NONE, R.string.handled);
                                            popupMenu.getMenu().add(Menu.NONE, 107, Menu.NONE, R.string.change_assignee);
                                        }
                                        break;
                                    case UNHANDLED:
                                        if (canEditAgents)
                                            popupMenu.getMenu().add(Menu.NONE, 104, Menu.NONE, R.string.assign_to_me);
                                        if (isGroupMember)
                                            popupMenu.getMenu().add(Menu.NONE, 107, Menu.NONE, R.string.change_assignee);
                                        break;
                                }
                                // Cancel is added in every state and has no action in
                                // onMenuItemClick.
                                popupMenu.getMenu().add(Menu.NONE, 106, Menu.NONE, R.string.button_cancel);
                                popupMenu.setOnMenuItemClickListener(this);
                                UiUtils.colorMenuTitles(getContext(), popupMenu.getMenu());
                                popupMenu.show();
                            }
                        }
                    }
                    break;
                default:
                    // Only one row is expanded at a time: e.g. with row 2 expanded, tapping row 5
                    // refreshes row 2 and expands 5; tapping 5 again sets -1.
                    if (noteLayout.getVisibility() == View.VISIBLE) {
                        // Changes the lines at once between 1 and unlimited; the rebind from
                        // notifyItemChanged then sets 2 or unlimited from expandedPosition.
                        noteDetailedView.setMaxLines(noteDetailedView.getMaxLines() == 1 ? Integer.MAX_VALUE : 1);
                        if (position == adapter.expandedPosition) {
                            adapter.setExpandedPosition(-1);
                        } else {
                            adapter.notifyItemChanged(adapter.expandedPosition);
                            adapter.setExpandedPosition(position);
                        }
                        adapter.notifyItemChanged(position);
                    }
                    break;
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureGroupsCallLogV2, false))
                switch (item.getItemId()) {
                    case 104:
                        // Assign to me sends INPROGRESS under the current user with assign false.
                        updateCall(null, CallLogEntry.AssignmentState.INPROGRESS.name(), callLogService.getCurrentUser(), entry.getEntryId(), false, true, false, position);
                        break;
                    case 105: {
                        // Unassign sends UNHANDLED under the current user with assign false.
                        updateCall(null, CallLogEntry.AssignmentState.UNHANDLED.name(), callLogService.getCurrentUser(), entry.getEntryId(), false, true, false, position);
                        break;
                    }
                    case 108: {
                        // The current user's own call is marked HANDLED directly; otherwise it is
                        // marked for the assigned agent, whose address is cut at "@", with assign
                        // true.
                        if (callLogService.isAssignedToMe(entry)) {
                            updateCall(null, CallLogEntry.AssignmentState.HANDLED.name(), callLogService.getCurrentUser(), entry.getEntryId(), false, true, false, position);
                        } else {
                            CallAssignment assignment = entry.getAssignment();
                            if (assignment != null) {
                                String userIdWithDomain = assignment.getAgent().getAddress();
                                int index = userIdWithDomain.indexOf("@");
                                final String userId = index > -1 ? userIdWithDomain.substring(0, index) : userIdWithDomain;
                                updateCall(null, CallLogEntry.AssignmentState.HANDLED.name(), userId, entry.getEntryId(), false, true, true, position);
                            }
                        }

                        break;
                    }
                    case 107: {

                        // Agents are looked up in the cache, then in the repository, and only then
                        // fetched from the server; each found list is cached.
                        final int groupId = entry.getGroupId();
                        if (agentsMap.containsKey(groupId)) {
                            final ArrayList<DistributionGroup.AgentDTO> agentsInGroup = agentsMap.get(groupId);
                            showAgentPicker(agentsInGroup);
                        } else {
                            final ArrayList<DistributionGroup.AgentDTO> agentsInGroup = callLogService.getAgents(entry.getGroupId());
                            // An empty repository list counts as missing and triggers the remote
                            // fetch.
                            if (agentsInGroup != null && agentsInGroup.size() > 0) {
                                agentsMap.put(groupId, agentsInGroup);
                                showAgentPicker(agentsInGroup);
                            } else {
                                String domain = "";

                                // For the preselected group, groupDomain takes precedence over the
                                // group's own domain when it is set.
                                if (!TextUtils.isEmpty(groupDomain) && preSelectedGroupId == groupId) {
                                    domain = groupDomain;
                                } else {
                                    DistributionGroup group = callLogService.getGroup(groupId);
                                    if (group != null) {
                                        domain = group.getDomain();
                                    }
                                }

                                if (getActivity() != null) {
                                    ((MainFragmentActivity) getActivity()).setProgressVisible(true);
                                }
                                // The group id is sent as a string; progress stays visible until
                                // one of the callbacks runs.
                                GroupAgentsFetcher.getInstance().fetchAgents("" + groupId, domain, false, new GroupAgentsFetcher.AgentsFetchCallback() {
                                    @Override
                                    public void onSuccess(DistributionGroup group) {
                                        ArrayList<DistributionGroup.AgentDTO> agentsInGroup = (ArrayList<DistributionGroup.AgentDTO>) group.getAgents();
                                        // The fetched list is cached before the picker opens, so
                                        // the next change-assignee for this group skips the fetch.
                                        agentsMap.put(groupId, agentsInGroup);
                                        showAgentPicker(agentsInGroup);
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
                    default:
                        break;
                }

            return false;
        }

        @Override
        public boolean onTouch(final View v, final MotionEvent event) {
            // Dims the call area to half opacity on press and restores it on release or cancel;
            // other views are left alone.
            if (v.getId() == R.id.call_layout) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        break;
                    case MotionEvent.ACTION_MOVE:
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1);
                        break;
                }
            }
            // Returning false lets the click listener still receive the tap.
            return false;
        }

        /**
         * Required by the context menu listener interface; it adds no items.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        }
    }

    /**
     * List adapter whose entries list stays null until the first page response, and which
     * remembers one expanded row and the row whose dialog or popup is open.
     */
    private class CallLogAdapter extends RecyclerView.Adapter<GroupCallLogFragment.CallLogViewHolder> {
        ArrayList<CallLogEntry> entries;
        /**
         * -1 means no row is expanded.
         */
        int expandedPosition = -1;
        /**
         * -1 means no row has opened a note dialog or assignee popup yet.
         */
        int contextPosition = -1;

        @Override
        public int getItemCount() {
            // Reports zero rows until setEntries has been called.
            if (entries == null)
                return 0;
            else
                return entries.size();
        }

        /**
         * Returns null when there are no entries or the position is past the end.
         */
        public CallLogEntry getEntry(int position) {
            if (entries != null && entries.size() > position) {
                return entries.get(position);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(GroupCallLogFragment.CallLogViewHolder holder, int position) {
            // The expanded row shows the whole note; every other row is limited to two lines.
            if (expandedPosition == position) {
                holder.noteDetailedView.setMaxLines(Integer.MAX_VALUE);
            } else {
                holder.noteDetailedView.setMaxLines(2);
            }

            holder.bind(entries.get(position));
            // The position is written after bind, so handlers called later see the row's current
            // index.
            holder.position = position;
        }

        @Override
        public GroupCallLogFragment.CallLogViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.groups_calllog_detailed_item, parent, false);
            GroupCallLogFragment.CallLogViewHolder vh = new GroupCallLogFragment.CallLogViewHolder(view);

            return vh;
        }

        /**
         * Out-of-range positions are ignored; the note of the row being replaced is copied onto
         * the new entry before it is stored.
         */
        public void replaceEntry(final int position, CallLogEntry entry) {
            if (position >= 0 && position < entries.size()) {
                final CallLogEntry oldEntry = entries.get(position);

                if (oldEntry != null) {
                    entry.setNote(oldEntry.getNote());
                }
                entries.set(position, entry);
            }
        }

        @Override
        public long getItemId(int position) {
            // The row index serves as item id.
            return position;
        }

        public void appendEntries(ArrayList<CallLogEntry> newItems) {
            // Adds the page after the existing rows; callers use it only after a first page has
            // set the list.
            entries.addAll(newItems);
        }

        public int getContextPosition() {
            return contextPosition;
        }

        public void setExpandedPosition(int expandedPosition) {
            this.expandedPosition = expandedPosition;
        }

        public void setEntries(ArrayList<CallLogEntry> entries) {
            // Keeps the given list itself, so later appends go into that same list.
            this.entries = entries;
        }

        public long getLastEntryId() {
            // -1 for an empty or unset list, which the scroll listener takes as "no next page to
            // ask for".
            if (entries == null || entries.size() <= 0) {
                return -1;
            } else {
                return entries.get(entries.size() - 1).getEntryId();
            }
        }
    }
    //endregion

    //region helpers
    private void setupPagination() {
        // Loads the next page when scrolling down reaches the end: e.g. 30 items, first visible 22
        // and 8 visible gives 30 >= 30, so a page after the last entry id is asked for.
        callLogRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Upward and sideways scrolls are ignored.
                if (dy > 0) {
                    visibleItemCount = layoutManager.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                    // readyToLoad is cleared before the request so further scroll events cannot
                    // start a second one for the same page.
                    if (readyToLoad && hasMorePages && (visibleItemCount + firstVisibleItem >= totalItemCount)) {
                        readyToLoad = false;
                        if (adapter.getLastEntryId() != -1) {
                            // The last entry id of the current list is the paging key, so each
                            // page continues where the previous one ended.
                            loadCallLogs(callerNumber, adapter.getLastEntryId(), pageSize);
                        }
                    }
                }
            }
        });
    }
    //endregion
}
