package agents;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.toolbox.RequestFuture;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.groups.DistributionGroup;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import logging.Logger2;
import network.TextRequest;

/**
 * The user's ACD distribution groups and their agents.
 * <ul>
 * <li>GET {acd-attendant-group}: {"groups":[group]}, the groups the user has a role in, each
 * with the user's log-in state and the group's statistics;</li>
 * <li>GET {acd-attendant-group}/{groupId}: one such group;</li>
 * <li>PUT {acd-attendant-group}/{groupId}/login and .../logout with {"agent": address,
 * "groupName": name}: logs the agent in or out of the group;</li>
 * <li>GET /api/user/distgroup/{group domain}/{groupId}: the group with its agents.</li>
 * </ul>
 * {acd-attendant-group} is ContactsUris.getAcdAttendantGroupUrl(). The last group list is kept
 * in the "groups" preferences, so the list can show before a fetch returns.
 */
public class GroupAgentsFetcher {

    private static final String TAG = "GroupAgentsFetcher";
    private static final String PREFS = "groups";
    private static final String KEY_GROUPS = "groups";
    private static final int TIMEOUT_SECONDS = 30;

    private static GroupAgentsFetcher instance;

    private final Gson gson = new Gson();
    /** Groups fetched with their agents, by group id. */
    private final Map<String, DistributionGroup> agentGroups = new HashMap<>();

    public interface GroupServiceCallback {
        void onSuccess();

        void onFailure();
    }

    public interface AgentsFetchCallback {
        void onSuccess(DistributionGroup group);

        void onFailure();
    }

    public static synchronized GroupAgentsFetcher getInstance() {
        if (instance == null) {
            instance = new GroupAgentsFetcher();
        }
        return instance;
    }

    public boolean hasCachedGroups(Context context) {
        return context != null && context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).contains(KEY_GROUPS);
    }

    /** The last fetched group list; empty when none was fetched. */
    public ArrayList<DistributionGroup> getCachedGroups(Context context) {
        String json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_GROUPS, null);
        if (json == null) {
            return new ArrayList<>();
        }
        return gson.fromJson(json, new TypeToken<ArrayList<DistributionGroup>>() {
        }.getType());
    }

    /**
     * Fetches the user's groups, blocking the calling thread (not the main thread). With refresh
     * false a stored list is answered without asking the server. A failed fetch answers the stored
     * list.
     */
    public ArrayList<DistributionGroup> fetchGroups(Context context, boolean refresh) {
        if (!refresh && hasCachedGroups(context)) {
            return getCachedGroups(context);
        }
        Uri url = ContactsUris.getAcdAttendantGroupUrl();
        if (url == null) {
            return getCachedGroups(context);
        }
        RequestFuture<String> future = RequestFuture.newFuture();
        TextRequest request = new TextRequest(Request.Method.GET, url.toString(), future, future);
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
        try {
            JsonObject reply = JsonParser.parseString(future.get(TIMEOUT_SECONDS, TimeUnit.SECONDS)).getAsJsonObject();
            ArrayList<DistributionGroup> groups = gson.fromJson(reply.get("groups"),
                    new TypeToken<ArrayList<DistributionGroup>>() {
                    }.getType());
            if (groups == null) {
                groups = new ArrayList<>();
            }
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putString(KEY_GROUPS, gson.toJson(groups)).apply();
            return groups;
        } catch (Exception e) {
            Logger2.error(TAG, "fetching groups failed: " + e);
            return getCachedGroups(context);
        }
    }

    /** Fetches one of the user's groups (with its current log-in state and statistics). */
    public void fetchGroup(String groupId, String groupName, boolean refresh, final AgentsFetchCallback callback) {
        Uri url = ContactsUris.getAcdAttendantGroupUrl();
        if (url == null) {
            callback.onFailure();
            return;
        }
        get(url.buildUpon().appendPath(groupId).build().toString(), callback);
    }

    /**
     * Fetches the group's agents. With refresh false, agents fetched before are answered at once.
     * The domain is the group's; an empty one means the user's.
     */
    public void fetchAgents(final String groupId, String domain, boolean refresh, final AgentsFetchCallback callback) {
        DistributionGroup known = agentGroups.get(groupId);
        if (!refresh && known != null) {
            callback.onSuccess(known);
            return;
        }
        if (TextUtils.isEmpty(ContactsUris.getServerAddress())) {
            callback.onFailure();
            return;
        }
        String url = Uri.parse(ContactsUris.getServerAddress() + "/api/user/distgroup/")
                .buildUpon()
                .appendPath(TextUtils.isEmpty(domain) ? ContactsUris.getUserDomain() : domain)
                .appendPath(groupId)
                .appendQueryParameter("jsonver", "2")
                .build().toString();
        get(url, new AgentsFetchCallback() {
            @Override
            public void onSuccess(DistributionGroup group) {
                agentGroups.put(groupId, group);
                callback.onSuccess(group);
            }

            @Override
            public void onFailure() {
                callback.onFailure();
            }
        });
    }

    public void loginAgent(String groupId, String groupName, String agent, GroupServiceCallback callback) {
        setAgentState(groupId, groupName, agent, "login", callback);
    }

    public void logoutAgent(String groupId, String groupName, String agent, GroupServiceCallback callback) {
        setAgentState(groupId, groupName, agent, "logout", callback);
    }

    private void setAgentState(String groupId, String groupName, String agent, String action, final GroupServiceCallback callback) {
        Uri url = ContactsUris.getAcdAttendantGroupUrl();
        if (url == null) {
            callback.onFailure();
            return;
        }
        String body;
        try {
            body = new JSONObject().put("agent", agent).put("groupName", groupName).toString();
        } catch (JSONException e) {
            callback.onFailure();
            return;
        }
        TextRequest request = new TextRequest(Request.Method.PUT,
                url.buildUpon().appendPath(groupId).appendPath(action).build().toString(), body, null,
                response -> callback.onSuccess(),
                error -> {
                    Logger2.error(TAG, action + " failed for group " + groupId + ": " + error);
                    callback.onFailure();
                });
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
    }

    private void get(String url, final AgentsFetchCallback callback) {
        TextRequest request = new TextRequest(Request.Method.GET, url,
                response -> {
                    DistributionGroup group;
                    try {
                        group = gson.fromJson(response, DistributionGroup.class);
                    } catch (RuntimeException e) {
                        group = null;
                    }
                    if (group != null) {
                        callback.onSuccess(group);
                    } else {
                        callback.onFailure();
                    }
                },
                error -> {
                    Logger2.error(TAG, "fetching " + url + " failed: " + error);
                    callback.onFailure();
                });
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
    }
}
