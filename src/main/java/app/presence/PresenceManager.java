/*
 * Reads and writes contact presence through Volley requests and stores the parsed results in the
 * contacts provider row for each id. refreshPresence claims an id in pendingFetches, so only one
 * refresh worker per id runs at a time. It fetches only when the last fetch time is older than
 * expirationMillis; that time comes from lastFetchTimes or, on first use, from the stored row
 * timestamp. The fetch blocks its worker thread on a RequestFuture. setActivity, setNote and
 * setRole build a JSON body and send an asynchronous PUT, writing the returned presence to the
 * same row.
 */
package app.presence;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.RequestFuture;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONException;
import org.json.JSONObject;

import network.JsonRequest3;
import parsing.JsonParticipantParser;

public class PresenceManager {

    private String TAG = PresenceManager.class.getSimpleName();

    private static PresenceManager instance;

    /* hashmap is for storing last fetched time of every contact */
    private ConcurrentHashMap<String, Long> lastFetchTimes = new ConcurrentHashMap<>();
    /**
     * Marks ids with a fetch in flight. It is set true when refreshPresence starts its worker and
     * set false once the fetch has finished or been skipped.
     */
    private ConcurrentHashMap<String, Boolean> pendingFetches = new ConcurrentHashMap<>();

    /**
     * Refresh window of 20000 ms. The age check is strict, so a fetch exactly 20000 ms old still
     * counts as fresh.
     */
    public final long expirationMillis = 20 * 1000;// 20 seconds until cache expires

    private PresenceManager() {

    }

    public static PresenceManager getInstance() {
        if (instance == null) {
            instance = new PresenceManager();
        }

        return instance;
    }

    /**
     * Gives base/id/presence with the id encoded as one path segment, or null when the base URL is
     * missing or the id is empty.
     */
    private Uri buildPresenceUri(String id) {
        Uri uri = ContactsUris.getContactsInfoUrl();
        if (uri == null || TextUtils.isEmpty(id)) {
            return null;
        }
        return uri.buildUpon()
                .appendPath(id)
                .appendPath("presence")
                .build();
    }

    /**
     * Spaces become %20 when the segment is appended. Returns null only when the base URL is
     * unavailable.
     */
    private Uri buildEncodedPresenceUri(String id) {
        // appendPath encodes the spaces
        Uri uri = ContactsUris.getContactsInfoUrl();
        // Unlike buildPresenceUri, this method does not reject an empty id.
        if (uri != null)
            uri = uri.buildUpon()
                    .appendPath(id)
                    .appendPath("presence")
                    .build();

        return uri;
    }

    /**
     * expire and available are written only inside the activity object, so they are left out
     * whenever activity is null. For example, activity away, note hi, expire never and available
     * true give {activity:{id:away, expiration:never, available:true}, note:hi}. A JSONException
     * leaves only the fields added before it.
     */
    private JSONObject buildPresenceJson(String activity, String role, String note, String expire, Boolean available) {
        JSONObject data = new JSONObject();
        try {
            if (activity != null) {
                JSONObject activityJson = new JSONObject();
                activityJson.put("id", activity);
                if (expire != null)
                    activityJson.put("expiration", expire);
                if (available != null) {
                    activityJson.put("available", available);
                }
                data.put("activity", activityJson);
            }

            if (note != null)
                data.put("note", note);
            if (role != null)
                data.put("role", role);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Blocks the calling thread for up to 30 seconds, which is why refreshPresence calls it from
     * its own worker thread.
     */
    private void fetchPresence(final String id, final ContentResolver resolver, final PresenceCallback callback) {
        Uri requestUri = buildEncodedPresenceUri(id);
        if (requestUri != null) {
            JSONObject postData = new JSONObject();
            RequestFuture<JSONObject> future = RequestFuture.newFuture();
            // The future is the request's success listener and errors are forwarded to it, so
            // future.get either returns the JSON or throws ExecutionException.
            JsonRequest3 request = new JsonRequest3(Request.Method.GET, requestUri.toString(), postData, future, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    future.onErrorResponse(error);
                }
            });
            EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
            try {
                JSONObject response = future.get(30, TimeUnit.SECONDS);
                JSONObject presence = response.optJSONObject("presence");
                // Accepts both a response wrapped under presence and a bare presence object.
                JSONObject data = presence != null ? presence : response;
                ContentValues values = JsonParticipantParser.parse(data);
                final long currentTime = System.currentTimeMillis();
                // The row write and the new fetch time happen only when parsing gives values.
                // onSuccess is still called when parsing gives null, and lastFetchTimes then stays
                // unchanged.
                if (values != null) {
                    values.put("timestamp", currentTime);
                    resolver.update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, id), values, null, null);
                    lastFetchTimes.put(id, currentTime);
                }
                // pendingFetches is set false on both paths, so the next refreshPresence for this
                // id can claim it.
                pendingFetches.put(id, false);
                callback.onSuccess();
            } catch (InterruptedException | ExecutionException | TimeoutException e) {
                pendingFetches.put(id, false);
                callback.onFailure();
                e.printStackTrace();
            }
        }
    }

    public void refreshPresence(final String id, Context context, final PresenceCallback callback) {
        final ContentResolver resolver = context.getContentResolver();
        if (TextUtils.isEmpty(id))
            return;

        // The claim is atomic: putIfAbsent wins for a new id, and replace(false, true) wins when
        // the last fetch has finished. If the entry is already true, both fail and this call does
        // nothing.
        boolean isPending = pendingFetches.putIfAbsent(id, true) != null && !pendingFetches.replace(id, false, true);

        if (!isPending) {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // On first use of an id in this process, the timestamp stored in the raw
                    // contact row seeds the cache. An empty or unparseable value leaves the cache
                    // empty, which forces a fetch.
                    if (lastFetchTimes.get(id) == null) {
                        Uri rawQuery = Uri.withAppendedPath(ContactsProvider.RAW_CONTACTS_URI, "");
                        String[] rawProjection = {"timestamp"};
                        String rawWhere = "id = ?";
                        String[] rawWhereParams = {id};
                        Cursor rawContacts = resolver.query(rawQuery, rawProjection, rawWhere, rawWhereParams, null);
                        if (rawContacts.moveToFirst()) {
                            final String rawTimestamp = rawContacts.getString(rawContacts.getColumnIndex("timestamp"));
                            if (!TextUtils.isEmpty(rawTimestamp)) {
                                try {
                                    long time = Long.parseLong(rawTimestamp);
                                    lastFetchTimes.put(id, time);
                                } catch (NumberFormatException nfe) {

                                }
                            }
                        }
                        rawContacts.close();
                    }

                    Long lastFetchTime = lastFetchTimes.get(id);

                    // Example: with the last fetch at 100000 ms, a check at 115000 sees age 15000,
                    // so nothing is fetched and no callback runs. A check at 121000 sees age
                    // 21000, which exceeds 20000, so a fetch runs.
                    if (lastFetchTime != null) {
                        // check last fetch
                        if (System.currentTimeMillis() - lastFetchTime > expirationMillis) {
                            pendingFetches.put(id, true);
                            fetchPresence(id, resolver, callback);
                        } else {
                            pendingFetches.put(id, false);
                        }
                    } else {
                        // fetch
                        pendingFetches.put(id, true);
                        fetchPresence(id, resolver, callback);
                    }
                }
            }).start();
        }

    }

    /**
     * Unlike fetchPresence, this writes the reply without a timestamp and leaves lastFetchTimes
     * untouched, so the refresh window still counts from the last fetch.
     */
    private void sendPresenceUpdate(String urlPath, final String id, JSONObject postData, final PresenceCallback callback) {
        final JsonRequest3 request = new JsonRequest3(Request.Method.PUT, urlPath, postData, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                JSONObject presence = response.optJSONObject("presence");
                JSONObject data = presence != null ? presence : response;
                ContentValues values = JsonParticipantParser.parse(data);
                if (values != null) {
                    ContentResolver resolver = EvrizoApplication.getInstance().getContentResolver();
                    resolver.update(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, id), values, null, null);
                }
                callback.onSuccess();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                callback.onFailure();
            }
        });
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
    }

    /**
     * The id must give a non-null URI, because toString is called on the result of
     * buildPresenceUri.
     */
    public void setActivity(String id, String activity, Boolean available, String expire, final PresenceCallback callback) {
        Uri uri = buildPresenceUri(id);
        JSONObject postData = buildPresenceJson(activity, null, null, expire, available);
        sendPresenceUpdate(uri.toString(), id, postData, callback);
    }

    public void setNote(final String id, String note, final PresenceCallback callback) {
        Uri uri = buildPresenceUri(id);
        JSONObject postData = buildPresenceJson(null, null, note, "never", null);
        sendPresenceUpdate(uri.toString(), id, postData, callback);
    }

    public void setRole(final String id, String role, final PresenceCallback callback) {
        Uri uri = buildPresenceUri(id);
        JSONObject postData = buildPresenceJson(null, role, null, "never", null);
        sendPresenceUpdate(uri.toString(), id, postData, callback);
    }
}
