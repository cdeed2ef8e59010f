package com.evrizo.mobile.android.groups;

import android.net.Uri;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.evrizo.mobile.android.CallManager2;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

import agents.AgentInfo;

/**
 * The group call log of the user's distribution groups, and what the user may do with its
 * entries. URLs hang off {server}/api/user/acd-attendant-group/{domain}/{user}/calllog:
 * <ul>
 * <li>GET calllog?group=&limit=&before=&type=&mine=&caller=: a page of entries, newest first:
 * {"entries":[entry], "answeredCount", "missedCount", "forwardedCount", "totalCount"}; the counts
 * cover the whole filter, not just the page;</li>
 * <li>GET calllog/assigned?group=&limit=&before=: the missed calls assigned to the user;</li>
 * <li>PUT calllog/{logId}/assignment?agent=&assign= with {state?, note?}: sets the state and/or
 * note of a missed call's assignment (assign=true hands it to agent), answering the entry.</li>
 * </ul>
 * group -1 means all groups; mine=true keeps to the groups the user belongs to.
 */
public class GroupCallLogRepository {

    private final Gson gson = new Gson();

    private String baseUrl;
    private String domain;
    private String user;

    private int preSelectedGroupId = -1;
    private String preSelectedGroupName;
    private ArrayList<DistributionGroup> groups;
    private ArrayList<DistributionGroup.AgentDTO> preSelectedAgents;

    private int answeredCount;
    private int missedCount;
    private int forwardedCount;
    private int totalCount;

    /**
     * The ticket is not kept: the request queue sends it with every request.
     */
    public void setCredentials(String baseUrl, String domain, String user, String ticket) {
        this.baseUrl = baseUrl;
        this.domain = domain;
        this.user = user;
    }

    /**
     * The group the screen was opened for (-1 for none) with its name and agents, and the user's
     * groups when known (null otherwise).
     */
    public void setupFilters(int preSelectedGroupId, ArrayList<DistributionGroup> groups,
                             ArrayList<DistributionGroup.AgentDTO> agentsInGroup, String preSelectedGroupName) {
        this.preSelectedGroupId = preSelectedGroupId;
        this.groups = groups;
        this.preSelectedAgents = agentsInGroup;
        this.preSelectedGroupName = preSelectedGroupName;
    }

    public void setGroups(ArrayList<DistributionGroup> groups) {
        this.groups = groups;
    }

    private Uri.Builder calllog() {
        return Uri.parse(baseUrl + "/api/user/acd-attendant-group/")
                .buildUpon()
                .appendPath(domain)
                .appendPath(user)
                .appendPath("calllog")
                .appendQueryParameter("jsonver", "2");
    }

    /**
     * A page of limit entries (-1: the server's page size) older than the entry lastItemId (-1:
     * the newest), of one type (ALL: every type); caller keeps to one caller's number.
     */
    public String buildLogUrl(int groupId, int limit, long lastItemId, CallLogEntry.CallLogType type,
                              boolean myGroupsOnly, String caller) {
        Uri.Builder builder = calllog().appendQueryParameter("group", String.valueOf(groupId));
        if (limit > 0) {
            builder.appendQueryParameter("limit", String.valueOf(limit));
        }
        if (lastItemId != -1) {
            builder.appendQueryParameter("before", String.valueOf(lastItemId));
        }
        if (type != null && type != CallLogEntry.CallLogType.ALL) {
            builder.appendQueryParameter("type", type.name());
        }
        builder.appendQueryParameter("mine", String.valueOf(myGroupsOnly));
        if (!TextUtils.isEmpty(caller)) {
            builder.appendQueryParameter("caller", caller);
        }
        return builder.build().toString();
    }

    public String buildAssignedUrl(int groupId, int limit, long lastItemId) {
        Uri.Builder builder = calllog().appendPath("assigned").appendQueryParameter("group", String.valueOf(groupId));
        if (limit > 0) {
            builder.appendQueryParameter("limit", String.valueOf(limit));
        }
        if (lastItemId != -1) {
            builder.appendQueryParameter("before", String.valueOf(lastItemId));
        }
        return builder.build().toString();
    }

    public String buildAssignUrl(long logId, String agent, boolean assign) {
        return calllog().appendPath(String.valueOf(logId)).appendPath("assignment")
                .appendQueryParameter("agent", agent)
                .appendQueryParameter("assign", String.valueOf(assign))
                .build().toString();
    }

    /** The page's entries; the reply's counts are kept for the count getters. */
    public ArrayList<CallLogEntry> parseEntries(JSONObject reply) {
        ArrayList<CallLogEntry> entries = new ArrayList<>();
        answeredCount = reply.optInt("answeredCount");
        missedCount = reply.optInt("missedCount");
        forwardedCount = reply.optInt("forwardedCount");
        totalCount = reply.optInt("totalCount");
        JSONArray list = reply.optJSONArray("entries");
        if (list != null) {
            for (int i = 0; i < list.length(); i++) {
                CallLogEntry entry = parseEntry(list.optJSONObject(i));
                if (entry != null) {
                    entries.add(entry);
                }
            }
        }
        return entries;
    }

    /** Null when the object is no entry. */
    public CallLogEntry parseEntry(JSONObject object) {
        if (object == null || !object.has("logId")) {
            return null;
        }
        try {
            return gson.fromJson(object.toString(), CallLogEntry.class);
        } catch (JsonSyntaxException e) {
            return null;
        }
    }

    public int getAnsweredCount() {
        return answeredCount;
    }

    public int getMissedCount() {
        return missedCount;
    }

    public int getForwardedCount() {
        return forwardedCount;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /** The signed-in user's name, as assignments name agents. */
    public String getCurrentUser() {
        return user;
    }

    private static String localPart(String address) {
        if (address == null) {
            return null;
        }
        int at = address.indexOf('@');
        return at > -1 ? address.substring(0, at) : address;
    }

    /** The entry's assignment names the user as its agent. */
    public boolean isAssignedToMe(CallLogEntry entry) {
        CallAssignment assignment = entry.getAssignment();
        if (assignment == null || assignment.getAgent() == null) {
            return false;
        }
        AgentInfo agent = assignment.getAgent();
        String address = agent.getAddress() != null ? agent.getAddress() : agent.getId();
        return !TextUtils.isEmpty(user) && TextUtils.equals(localPart(address), localPart(user));
    }

    public DistributionGroup getGroup(int groupId) {
        if (groups != null) {
            for (DistributionGroup group : groups) {
                if (group.getId() == groupId) {
                    return group;
                }
            }
        }
        return null;
    }

    /** The group's name; null when the group is not known. */
    public String getGroupTitle(int groupId) {
        DistributionGroup group = getGroup(groupId);
        if (group != null) {
            return group.getName();
        }
        return groupId == preSelectedGroupId ? preSelectedGroupName : null;
    }

    private boolean hasRole(int groupId, String role) {
        DistributionGroup group = getGroup(groupId);
        if (group != null && group.getRoles() != null) {
            for (DistributionGroup.RoleDTO r : group.getRoles()) {
                if (role.equalsIgnoreCase(r.getName())) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An agent of the group may take its missed calls. */
    public boolean canAssign(int groupId) {
        return hasRole(groupId, "agent");
    }

    /** A supervisor of the group may hand its missed calls to any agent. */
    public boolean canChangeAssignee(int groupId) {
        return hasRole(groupId, "supervisor");
    }

    /**
     * Calling back a missed call takes it over: allowed when it is unhandled and the user is an
     * agent of its group, or when it is already the user's.
     */
    public boolean canCall(CallLogEntry entry) {
        if (entry.getType() != CallLogEntry.CallLogType.MISSED || entry.getAssignment() == null) {
            return false;
        }
        if (isAssignedToMe(entry)) {
            return entry.getAssignment().getState() != CallLogEntry.AssignmentState.HANDLED;
        }
        return entry.getAssignment().getState() == CallLogEntry.AssignmentState.UNHANDLED && canAssign(entry.getGroupId());
    }

    /** The agents known for the group; null when none are. */
    public ArrayList<DistributionGroup.AgentDTO> getAgents(int groupId) {
        DistributionGroup group = getGroup(groupId);
        if (group != null && group.getAgents() != null && !group.getAgents().isEmpty()) {
            return new ArrayList<>(group.getAgents());
        }
        return groupId == preSelectedGroupId ? preSelectedAgents : null;
    }

    /** The agent with this address (user@domain or user), or null. */
    public DistributionGroup.AgentDTO findAgent(String address, ArrayList<DistributionGroup.AgentDTO> agents) {
        if (address == null || agents == null) {
            return null;
        }
        for (DistributionGroup.AgentDTO agent : agents) {
            if (address.equals(agent.getId()) || TextUtils.equals(localPart(address), localPart(agent.getId()))) {
                return agent;
            }
        }
        return null;
    }

    public void dialNumber(AppCompatActivity activity, String number) {
        if (activity != null && !TextUtils.isEmpty(number)) {
            CallManager2.getInstance().placeCall(number, activity, null, null);
        }
    }
}
