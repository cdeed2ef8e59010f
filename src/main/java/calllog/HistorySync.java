package calllog;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.providers.CommunicationHistoryProvider;
import com.evrizo.mobile.android.providers.ContactsProvider;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

import logging.Logger2;
import network.TextRequest;
import tasks.TaskRunner;

/**
 * Keeps the local communication history (the comhistory table behind ContactsProvider.HISTORY_URI)
 * in step with the server's communication log at ContactsUris.getCommunicationLogUrl():
 * <ul>
 * <li>GET log[&type=T...][&count=N][&before=startTime] answers {"items":[item...]}, newest first;
 * an item is {id, type, contactId, number, displayName, startTime (ISO), duration (s),
 * callItemId, mediaUrl, callbackUrl, played, seen, hidden}.</li>
 * <li>PUT log/seen[&type=T] marks the items read; PUT log/{id}/played marks one item played.</li>
 * <li>DELETE log/{id}[&conversationId=c] deletes one item; DELETE log?type=T... deletes by type.</li>
 * </ul>
 * Items are stored by id (itemId) with data1 = duration, data2 = call item id, data4 = media url,
 * data5 = played, data6 = callback url, isSeen and hidden. Every change is announced on
 * CommunicationHistoryProvider.HISTORY_URI, which the history views observe.
 */
public class HistorySync {

    private static final String TAG = "ComHistSync";

    /** Page size of loadCalls and of a sync. */
    private static final int PAGE_SIZE = 30;

    private static final String[] CALL_TYPES = {
            CommunicationHistoryProvider.CallType.INCOMING_CALL.name(),
            CommunicationHistoryProvider.CallType.OUTGOING_CALL.name(),
            CommunicationHistoryProvider.CallType.MISSED_CALL.name()
    };

    /**
     * The startTime of the oldest stored item of the given types, or null when none is stored.
     */
    public static String getOldestTimestamp(Context context, String... types) {
        Cursor cursor = context.getContentResolver().query(ContactsProvider.HISTORY_RAW_URI,
                new String[]{"startTime"}, typeSelection(types), types, "startTime ASC");
        String oldest = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                oldest = cursor.getString(0);
            }
            cursor.close();
        }
        return oldest;
    }

    /** The newest calls (incoming, outgoing and missed). */
    public static void loadCalls(Context context) {
        fetch(context, null, PAGE_SIZE, false, CALL_TYPES);
    }

    /** count calls older than before. */
    public static void loadCallsBefore(Context context, String before, int count) {
        fetch(context, before, count, false, CALL_TYPES);
    }

    public static void loadItemsOfType(Context context, String type, int count) {
        fetch(context, null, count, false, type);
    }

    /** The newest count items of the given types. */
    public static void loadItems(Context context, int count, String... types) {
        fetch(context, null, count, false, types);
    }

    /** count items of the given types older than before. */
    public static void loadItemsBefore(Context context, String before, int count, String... types) {
        fetch(context, before, count, false, types);
    }

    /**
     * Reloads the newest page of the filter's type (an empty filter means every type). With
     * replace, stored items of that span which the server no longer lists are removed.
     */
    public static void syncHistory(Context context, String filter, boolean replace) {
        if (TextUtils.isEmpty(filter)) {
            fetch(context, null, PAGE_SIZE, replace);
        } else {
            fetch(context, null, PAGE_SIZE, replace, filter);
        }
    }

    /**
     * The server request that marks the unread items of one type (null: of every type) as read.
     * Null when the account is not set up.
     */
    public static String getUnreadQuery(Context context, String type) {
        Uri base = ContactsUris.getCommunicationLogUrl();
        if (base == null) {
            return null;
        }
        Uri.Builder builder = base.buildUpon().appendPath("seen");
        if (!TextUtils.isEmpty(type)) {
            builder.appendQueryParameter("type", type);
        }
        return builder.build().toString();
    }

    /**
     * Marks the unread items that the request from getUnreadQuery names as read, here and on the
     * server.
     */
    public static void markAsRead(Context context, String uri) {
        if (uri == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        final String type = Uri.parse(uri).getQueryParameter("type");
        TaskRunner.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("isSeen", "true");
            if (TextUtils.isEmpty(type)) {
                appContext.getContentResolver().update(ContactsProvider.HISTORY_URI, values, "isSeen = 'false'", null);
            } else {
                appContext.getContentResolver().update(ContactsProvider.HISTORY_URI, values, "isSeen = 'false' AND itemType = ?", new String[]{type});
            }
            notifyChanged(appContext);
        });
        send(Request.Method.PUT, uri);
    }

    /** Marks one item played (listened), here and on the server. */
    public static void markAsPlayed(Context context, String itemId) {
        if (TextUtils.isEmpty(itemId)) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        TaskRunner.execute(() -> {
            ContentValues values = new ContentValues();
            values.put("data5", "true");
            appContext.getContentResolver().update(ContactsProvider.HISTORY_URI, values, "itemId = ?", new String[]{itemId});
            notifyChanged(appContext);
        });
        Uri base = ContactsUris.getCommunicationLogUrl();
        if (base != null) {
            send(Request.Method.PUT, base.buildUpon().appendPath(itemId).appendPath("played").build().toString());
        }
    }

    public static void deleteItem(Context context, String id) {
        deleteItem(context, id, null);
    }

    /** Deletes one item, here and on the server; a conversation id also removes its conversation. */
    public static void deleteItem(Context context, String id, String conversationId) {
        final Context appContext = context.getApplicationContext();
        TaskRunner.execute(() -> {
            appContext.getContentResolver().delete(ContactsProvider.HISTORY_RAW_URI, "itemId = ?", new String[]{id});
            notifyChanged(appContext);
        });
        Uri base = ContactsUris.getCommunicationLogUrl();
        if (base != null) {
            Uri.Builder builder = base.buildUpon().appendPath(id);
            if (!TextUtils.isEmpty(conversationId)) {
                builder.appendQueryParameter("conversationId", conversationId);
            }
            send(Request.Method.DELETE, builder.build().toString());
        }
    }

    /** Deletes every item of the given types, here and on the server. */
    public static void deleteItems(Context context, String[] types) {
        if (types == null || types.length == 0) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        TaskRunner.execute(() -> {
            appContext.getContentResolver().delete(ContactsProvider.HISTORY_RAW_URI, typeSelection(types), types);
            notifyChanged(appContext);
        });
        Uri base = ContactsUris.getCommunicationLogUrl();
        if (base != null) {
            Uri.Builder builder = base.buildUpon();
            for (String type : types) {
                builder.appendQueryParameter("type", type);
            }
            send(Request.Method.DELETE, builder.build().toString());
        }
    }

    private static String typeSelection(String... types) {
        if (types == null || types.length == 0) {
            return null;
        }
        StringBuilder selection = new StringBuilder("itemType IN (");
        for (int i = 0; i < types.length; i++) {
            selection.append(i == 0 ? "?" : ",?");
        }
        return selection.append(")").toString();
    }

    private static void fetch(Context context, String before, int count, boolean replace, String... types) {
        Uri base = ContactsUris.getCommunicationLogUrl();
        if (base == null) {
            return;
        }
        final Context appContext = context.getApplicationContext();
        Uri.Builder builder = base.buildUpon();
        for (String type : types) {
            builder.appendQueryParameter("type", type);
        }
        builder.appendQueryParameter("count", String.valueOf(count));
        if (!TextUtils.isEmpty(before)) {
            builder.appendQueryParameter("before", before);
        }
        TextRequest request = new TextRequest(Request.Method.GET, builder.build().toString(),
                response -> TaskRunner.execute(() -> store(appContext, response, replace, before, types)),
                error -> Logger2.error(TAG, "history load failed: " + describe(error)));
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
    }

    /**
     * Upserts the page's items by id. With replace, stored items of the page's types and time span
     * that the page does not list are deleted. One page at a time: two pages listing the same item
     * (all types, and voicemails) would otherwise both insert it.
     */
    private static synchronized void store(Context context, String response, boolean replace, String before, String... types) {
        try {
            JSONArray items = new JSONObject(response).optJSONArray("items");
            if (items == null) {
                items = new JSONArray();
            }
            Set<String> ids = new HashSet<>();
            String oldest = null;
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                String id = item.getString("id");
                ids.add(id);
                String startTime = item.optString("startTime", null);
                if (startTime != null && (oldest == null || startTime.compareTo(oldest) < 0)) {
                    oldest = startTime;
                }
                ContentValues values = new ContentValues();
                values.put("itemId", id);
                values.put("itemType", item.optString("type"));
                values.put("contactId", item.optString("contactId", null));
                values.put("number", item.optString("number", null));
                values.put("displayName", item.optString("displayName", null));
                values.put("startTime", startTime);
                values.put("data1", String.valueOf(item.optLong("duration", 0)));
                values.put("data2", item.optString("callItemId", null));
                values.put("data4", item.optString("mediaUrl", null));
                values.put("data5", String.valueOf(item.optBoolean("played", false)));
                values.put("data6", item.optString("callbackUrl", null));
                values.put("isSeen", String.valueOf(item.optBoolean("seen", false)));
                values.put("hidden", item.optBoolean("hidden", false) ? 1 : 0);
                if (context.getContentResolver().update(ContactsProvider.HISTORY_URI, values, "itemId = ?", new String[]{id}) == 0) {
                    context.getContentResolver().insert(ContactsProvider.HISTORY_URI, values);
                }
            }
            if (replace) {
                // The page covers everything from its oldest item on (all of it when it is empty).
                String selection = typeSelection(types);
                Cursor cursor = context.getContentResolver().query(ContactsProvider.HISTORY_RAW_URI,
                        new String[]{"itemId", "startTime"}, selection, types.length == 0 ? null : types, null);
                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        String id = cursor.getString(0);
                        String startTime = cursor.getString(1);
                        boolean inSpan = oldest == null || (startTime != null && startTime.compareTo(oldest) >= 0);
                        if (inSpan && !ids.contains(id) && (before == null || startTime == null || startTime.compareTo(before) < 0)) {
                            context.getContentResolver().delete(ContactsProvider.HISTORY_RAW_URI, "itemId = ?", new String[]{id});
                        }
                    }
                    cursor.close();
                }
            }
            notifyChanged(context);
        } catch (JSONException e) {
            Logger2.error(TAG, "bad history reply: " + e.getMessage());
        }
    }

    private static void send(int method, String url) {
        TextRequest request = new TextRequest(method, url,
                response -> Logger2.debug(TAG, "done " + url),
                error -> Logger2.error(TAG, "request failed " + url + ": " + describe(error)));
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(request);
    }

    private static String describe(VolleyError error) {
        return error.networkResponse != null ? String.valueOf(error.networkResponse.statusCode) : String.valueOf(error);
    }

    private static void notifyChanged(Context context) {
        context.getContentResolver().notifyChange(CommunicationHistoryProvider.HISTORY_URI, null);
    }
}
