/*
 * Builds JSON requests for conference web meetings and collaboration rooms and queues them on one
 * shared Volley queue. Each public call builds its URL from the signed-in base URLs and adds a
 * body where one is needed. It then hands both to send, which reports a missing URL to the error
 * listener instead of queueing anything. createMeeting turns the Volley replies into
 * InviteCallback calls by pulling data.binder_id out of the reply; the other calls pass Volley's
 * listeners straight through. getErrorMessage turns a failed reply into text.
 */
package app.chat.settings;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.conference.Participant;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import network.JsonRequest3;
import network.RequestQueueHolder;

/**
 * Server requests of the collaboration rooms and their meetings. Replies carry a "code" and a
 * "data" object; "RESPONSE_ACCEPTED" means the server took the request but has no meet id yet.
 * - meet id of a conference: GET {conference url}/{id}/webmeet; start one: POST to the same path.
 * - new room: POST {collaboration url}/binder {"name", "stream", "participants"} → data.binder_id.
 * - add participants: POST {collaboration url}/binder/{chatId}/participants {"participants"}, or
 *   .../participants/linked for users of linked organisations.
 */
public class MeetingRequestService {

    /**
     * Created by the first getInstance call and reused after that; getInstance does no locking.
     */
    private static MeetingRequestService instance;

    /**
     * Holds the application context, so the shared instance does not keep the caller's activity
     * alive.
     */
    private final Context context;

    public interface InviteCallback {
        void onSuccess(String binderId);

        /**
         * statusCode is 0 when no reply came from the server.
         */
        void onFailure(int statusCode, String message);
    }

    /**
     * Only the first caller's context is used; later calls get the existing instance whatever
     * context they pass.
     */
    public static MeetingRequestService getInstance(Context context) {
        if (instance == null) {
            instance = new MeetingRequestService(context.getApplicationContext());
        }
        return instance;
    }

    private MeetingRequestService(Context context) {
        this.context = context;
    }

    /**
     * GET with no body; the reply reaches the listener unparsed.
     */
    public void requestMeetId(String conferenceId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        send(Request.Method.GET, webMeetUrl(conferenceId), null, listener, errorListener);
    }

    public void requestMeeting(String conferenceId, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // The POST carries an empty JSON object as its body, not a null one.
        send(Request.Method.POST, webMeetUrl(conferenceId), new JSONObject(), listener, errorListener);
    }

    /**
     * A failure while building the body goes to onFailure(0, message) and nothing is sent.
     */
    public void createMeeting(boolean isStream, String name, List<Participant> participants, final InviteCallback callback) {
        JSONObject body = new JSONObject();
        try {
            body.put("name", name);
            body.put("stream", isStream);
            body.put("participants", ids(participants));
        } catch (JSONException e) {
            callback.onFailure(0, e.getMessage());
            return;
        }
        // binderUrl is null when no collaboration URL exists. send then reports "not signed in",
        // and that reaches onFailure with status 0 because the VolleyError has no network
        // response.
        Uri uri = binderUrl();
        send(Request.Method.POST, uri != null ? uri.toString() : null, body, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                JSONObject data = response.optJSONObject("data");
                // The null fallback makes a missing binder_id come out as null rather than "", and
                // the empty check below catches both.
                String binderId = data != null ? data.optString("binder_id", null) : null;
                if (TextUtils.isEmpty(binderId)) {
                    // The server did reply, so 200 is passed with the reply's message, which may
                    // be null.
                    callback.onFailure(200, response.optString("message", null));
                } else {
                    callback.onSuccess(binderId);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Status 0 when no reply came at all, as InviteCallback documents.
                int statusCode = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                callback.onFailure(statusCode, getErrorMessage(error));
            }
        });
    }

    public void addParticipants(String chatId, List<Participant> participants, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        addParticipants(chatId, participants, false, listener, errorListener);
    }

    public void addParticipantsLinked(String chatId, List<Participant> participants, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        addParticipants(chatId, participants, true, listener, errorListener);
    }

    /**
     * The server's "message" from the error reply, else the error's own message.
     */
    public String getErrorMessage(VolleyError error) {
        // The body text of the failed reply, if there is one.
        String body = RequestQueueHolder.parseErrorBody(error);
        if (!TextUtils.isEmpty(body)) {
            try {
                // optString gives "" when there is no message key, so the code falls through to
                // the error's own message.
                String message = new JSONObject(body).optString("message");
                if (!TextUtils.isEmpty(message)) {
                    return message;
                }
            } catch (JSONException e) {
                // A body that is not JSON is returned as raw text.
                return body;
            }
        }
        // This can be null when the error carries no message.
        return error.getMessage();
    }

    /**
     * For chatId "42" the URL is {collaboration url}/binder/42/participants, or
     * .../binder/42/participants/linked when linked is true.
     */
    private void addParticipants(String chatId, List<Participant> participants, boolean linked, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        JSONObject body = new JSONObject();
        try {
            body.put("participants", ids(participants));
        } catch (JSONException e) {
            // A body failure is wrapped in a VolleyError so callers see it on the same listener as
            // network errors; nothing is sent.
            errorListener.onErrorResponse(new VolleyError(e));
            return;
        }
        Uri uri = binderUrl();
        String url = null;
        if (uri != null) {
            Uri.Builder builder = uri.buildUpon().appendPath(chatId).appendPath("participants");
            if (linked) {
                builder.appendPath("linked");
            }
            url = builder.build().toString();
        }
        send(Request.Method.POST, url, body, listener, errorListener);
    }

    /**
     * Ids keep list order, duplicates included; a null list throws NullPointerException.
     */
    private static JSONArray ids(List<Participant> participants) {
        JSONArray ids = new JSONArray();
        for (Participant participant : participants) {
            ids.put(participant.getId());
        }
        return ids;
    }

    private static String webMeetUrl(String conferenceId) {
        Uri uri = ContactsUris.getConferenceUrl();
        // For conference id "c1" this gives {conference url}/c1/webmeet; appendPath encodes the id
        // as a single path segment.
        return uri == null ? null : uri.buildUpon().appendPath(conferenceId).appendPath("webmeet").build().toString();
    }

    private static Uri binderUrl() {
        Uri uri = ContactsUris.getCollaborationUrl();
        return uri == null ? null : uri.buildUpon().appendPath("binder").build();
    }

    /**
     * Without a URL (not signed in) the error listener hears of it and nothing is sent.
     */
    private void send(int method, String url, JSONObject body, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        if (url == null) {
            errorListener.onErrorResponse(new VolleyError("not signed in"));
            return;
        }
        RequestQueueHolder.getInstance(context).add(new JsonRequest3(method, url, body, listener, errorListener));
    }
}
