package app.presence;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ContactsUris;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.presence.PresenceEvent;
import com.evrizo.mobile.android.presence.PresenceJsonMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import logging.Logger2;
import network.RequestQueueHolder;
import network.TextRequest;

/**
 * Scheduled (future) presence on the server: loads, creates, updates and deletes the events of the
 * user's own schedule or of a contact's, and caches each loaded month of the own schedule in the
 * app's cache directory under its cache key.
 * Events live under {contacts info url}/{id}/presence/events, where id is "user@domain" for the
 * own schedule and the contact's id otherwise: GET with start, end and expand returns
 * {"presence": [...], "calendar-sync-status", "calendar-sync-end-date"}; POST adds an event, PUT
 * .../events/{presenceId} replaces one, DELETE .../events/{presenceId}[?dt-start=] removes one (or
 * one occurrence of an external event).
 * Listener callbacks run on the main thread; a failure reports the HTTP status, or 0 when no reply
 * came.
 */
public class SyncManager {

    private static final String TAG = "SyncManager";

    /**
     * Calendar sync states the server reports in "calendar-sync-status".
     */
    public enum SyncErrorType {
        ExchangeSyncFailed("exchange-sync-failed"),
        ExchangeSyncCachedEventsOnly("exchange-sync-cached-events-only");

        private final String name;

        SyncErrorType(String name) {
            this.name = name;
        }

        public boolean equalsName(String otherName) {
            return name.equals(otherName);
        }
    }

    private static SyncManager instance;

    private final PresenceJsonMapper mapper = new PresenceJsonMapper();
    private String calendarSyncStatus = "";
    private String calendarSyncEndDate = "";

    private SyncManager() {
    }

    public static synchronized SyncManager getInstance() {
        if (instance == null) {
            instance = new SyncManager();
        }
        return instance;
    }

    public void setCalendarSyncStatus(String status) {
        calendarSyncStatus = status;
    }

    public void setCalendarSyncEndDate(String endDate) {
        calendarSyncEndDate = endDate;
    }

    /**
     * The last calendar sync status the server reported, "" when none.
     */
    public String getSyncErrorType() {
        return calendarSyncStatus;
    }

    /**
     * The date up to which external events were synced, "" when none.
     */
    public String getSyncErrorDetail() {
        return calendarSyncEndDate;
    }

    /**
     * Loads the current month of the own schedule into the cache, keyed as the schedule screen
     * keys it (month index then year).
     */
    public void sync() {
        Context context = EvrizoApplication.getInstance();
        Calendar start = Calendar.getInstance();
        start.set(Calendar.DAY_OF_MONTH, 1);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        Calendar end = (Calendar) start.clone();
        end.add(Calendar.MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);
        String key = DateFormatter.getCacheKey("" + start.get(Calendar.MONTH) + start.get(Calendar.YEAR));
        loadEvents(DateFormatter.formatDate(start.getTime()), DateFormatter.formatDate(end.getTime()), true, key,
                new PresenceListener() {
                    @Override
                    public void onEvent(PresenceEvent event) {
                    }

                    @Override
                    public void onEventList(ArrayList<PresenceEvent> presenceEvent) {
                        Logger2.debug(TAG, "synced " + presenceEvent.size() + " events");
                    }

                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onFailure(int code, String reason) {
                        Logger2.debug(TAG, "sync failed " + code + " " + reason);
                    }
                }, context);
    }

    /**
     * Drops every cached month, so the next look at the schedule loads it from the server, and
     * syncs the current month again.
     */
    public void requestRefresh(Context context) {
        File[] files = cacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
        sync();
    }

    /**
     * The own events between start and end; with a cache key the reply is cached under it.
     */
    public void loadEvents(String start, String end, boolean expand, final String cacheKey,
                           final PresenceListener listener, final Context context) {
        Uri uri = eventsUri(ownId());
        fetch(uri, start, end, expand, cacheKey, listener, context);
    }

    public void loadContactEvents(String contactId, String start, String end, boolean expand,
                                  PresenceListener listener, Context context) {
        fetch(eventsUri(contactId), start, end, expand, null, listener, context);
    }

    /**
     * The events of the user with that id between start and end.
     */
    public void fetchEvents(String userId, String start, String end, boolean expand,
                            PresenceListener listener, Context context) {
        fetch(eventsUri(userId), start, end, expand, null, listener, context);
    }

    public void createEvent(PresenceEvent event, PresenceListener listener) {
        send(Request.Method.POST, eventsUri(ownId()), event, listener);
    }

    public void createContactEvent(PresenceEvent event, String contactId, PresenceListener listener) {
        send(Request.Method.POST, eventsUri(contactId), event, listener);
    }

    public void updateEvent(String presenceId, PresenceEvent event, PresenceListener listener) {
        send(Request.Method.PUT, eventUri(ownId(), presenceId, null), event, listener);
    }

    public void updateContactEvent(String contactId, String presenceId, PresenceEvent event, PresenceListener listener) {
        send(Request.Method.PUT, eventUri(contactId, presenceId, null), event, listener);
    }

    /**
     * startDate picks the occurrence of an external event; it is empty for the app's own events.
     */
    public void deleteEvent(String presenceId, String startDate, PresenceListener listener) {
        send(Request.Method.DELETE, eventUri(ownId(), presenceId, startDate), null, listener);
    }

    public void deleteContactEvent(String contactId, String presenceId, String startDate, PresenceListener listener) {
        send(Request.Method.DELETE, eventUri(contactId, presenceId, startDate), null, listener);
    }

    /**
     * The events cached under the key, or null when nothing is cached.
     */
    public List<PresenceEvent> getCachedEvents(Context context, String key) {
        File file = cacheFile(context, key);
        if (!file.exists()) {
            return null;
        }
        try {
            return mapper.parseEvents(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * When the entry under the key was written, or null when there is none.
     */
    public Date getCacheTimestamp(Context context, String key) {
        File file = cacheFile(context, key);
        return file.exists() ? new Date(file.lastModified()) : null;
    }

    private String ownId() {
        AppSettings settings = AppSettings.getInstance();
        return settings.getString(AppSettings.SettingKey.UserName, "") + "@"
                + settings.getString(AppSettings.SettingKey.UserDomain, "");
    }

    private Uri eventsUri(String id) {
        Uri uri = ContactsUris.getContactsInfoUrl();
        if (uri == null) {
            return null;
        }
        return uri.buildUpon().appendPath(id).appendPath("presence").appendPath("events").build();
    }

    private Uri eventUri(String id, String presenceId, String startDate) {
        Uri uri = eventsUri(id);
        if (uri == null) {
            return null;
        }
        Uri.Builder builder = uri.buildUpon().appendPath(presenceId);
        if (!TextUtils.isEmpty(startDate)) {
            builder.appendQueryParameter("dt-start", startDate);
        }
        return builder.build();
    }

    private void fetch(Uri uri, String start, String end, boolean expand, final String cacheKey,
                       final PresenceListener listener, final Context context) {
        if (uri == null) {
            listener.onFailure(0, "not signed in");
            return;
        }
        Uri request = uri.buildUpon()
                .appendQueryParameter("start", start)
                .appendQueryParameter("end", end)
                .appendQueryParameter("expand", String.valueOf(expand))
                .build();
        RequestQueueHolder.getInstance(context).add(new TextRequest(Request.Method.GET, request.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        ArrayList<PresenceEvent> events = mapper.parseEvents(response);
                        if (cacheKey != null) {
                            try {
                                Files.write(cacheFile(context, cacheKey).toPath(), response.getBytes(StandardCharsets.UTF_8));
                            } catch (IOException e) {
                                Logger2.error(TAG, "cache write failed: " + e.getMessage());
                            }
                        }
                        listener.onEventList(events);
                        listener.onSuccess();
                    }
                }, errorListener(listener)));
    }

    private void send(int method, Uri uri, PresenceEvent event, final PresenceListener listener) {
        if (uri == null) {
            listener.onFailure(0, "not signed in");
            return;
        }
        String body = event != null ? mapper.toJson(event).toString() : null;
        RequestQueueHolder.getInstance(EvrizoApplication.getInstance()).add(new TextRequest(method, uri.toString(),
                body, null, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        listener.onSuccess();
                    }
                }, errorListener(listener)));
    }

    private static Response.ErrorListener errorListener(final PresenceListener listener) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                int code = error.networkResponse != null ? error.networkResponse.statusCode : 0;
                listener.onFailure(code, RequestQueueHolder.getErrorMessage(error));
            }
        };
    }

    private static File cacheDir(Context context) {
        File dir = new File(context.getCacheDir(), "presence_events");
        dir.mkdirs();
        return dir;
    }

    private static File cacheFile(Context context, String key) {
        return new File(cacheDir(context), key + ".json");
    }
}
