/*
 * Keeps the user's own presence, meaning activity, role, note and availability, in step with the
 * server through a small state machine. The machine is driven by messages on a handler bound to
 * the main looper. When connected, updatePresence posts a REQUEST and requestUpdate an
 * EVENT_UPDATE, each after 300 ms. The handler passes each event to the method for the current
 * state, which may start a Volley PUT of a built presence document or a GET of the stored one. The
 * network listeners hand replies to JsonPresenceParser and post RESPONSE or ERROR_TIMEOUT back to
 * the same handler. Delayed UPDATE_TIMEOUT, ACTIVITY_EXPIRATION and UPDATE_ERROR messages
 * invalidate the state or raise notifications.
 */
package com.evrizo.mobile.android;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.contacts.json.VcardParserCallbackAPI3;
import com.evrizo.mobile.android.providers.ContactsProvider;

import java.lang.ref.WeakReference;

import logging.Logger2;
import contactparser.JsonPresenceParser;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import network.JsonRequest3;
import network.RequestQueueHolder;
import network.TextRequest;

/**
 * Synchronize the device with the server regarding
 * personal presence details.
 */

public class PersonalPresenceManager{

    public static String UPDATE_PRESENCE_INTENT = "INTENT_UPDATE_PRESENCE";

    // Message types, used both as Message.what and Message.arg1
    private static final int ACTIVITY_EXPIRATION = 0;
    private static final int UPDATE_ERROR = 1;
    /**
     * REQUEST through ERROR_TIMEOUT are routed by the current PresenceState. ACTIVITY_EXPIRATION
     * and UPDATE_ERROR are consumed by PresenceHandler before that routing, whatever the state.
     */
    private static final int REQUEST = 10;
    private static final int EVENT_UPDATE = 11;
    private static final int RESPONSE = 12;
    private static final int UPDATE_TIMEOUT = 13;
    private static final int ERROR_TIMEOUT = 14;

    private static PersonalPresenceManager instance = null;



    /**
     * NOT_UPDATED is the start state and the state after timeouts and failures. SETTING_PRESENCE
     * marks an outstanding PUT and UPDATING_PRESENCE an outstanding GET. UPDATED is entered on a
     * successful reply, and handling the RESPONSE that follows arms UPDATE_TIMEOUT.
     */
    private enum PresenceState{
        UPDATED,
        SETTING_PRESENCE,
        UPDATING_PRESENCE,
        NOT_UPDATED
    }
    private PresenceState state = PresenceState.NOT_UPDATED;
    private final AppSettings settings;

    /**
     * Bound to the main looper, so every event, timer and state change in this class is handled on
     * the main thread, in the order the messages come due.
     */
    private final Handler handler = new PresenceHandler(this);

    /**
     * Kept open, because the content observer registered in the constructor is attached to this
     * cursor; closing it would stop the change callbacks that reschedule expiry.
     */
    private Cursor cursor;

    private PersonalPresenceManager () {
        settings = AppSettings.getInstance();
        cursor = queryPresenceCursor();

        // The observer is given the handler, so onChange runs on the main looper alongside the
        // state methods. Any change to the presence data re-arms the expiry message.
        cursor.registerContentObserver(new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange) {

                scheduleExpiryMessage();
            }
        });
    }

    public static PersonalPresenceManager getInstance () {
        if (instance == null) {
            instance = new PersonalPresenceManager();
        }

        return instance;
    }

    /**
     * In NOT_UPDATED, a REQUEST or EVENT_UPDATE sets the new state before the network call is
     * made. Replies and timeouts are therefore judged against the new state.
     */
    private void handleNotUpdatedEvent (Message msg) {
        switch (msg.arg1) {
            case REQUEST:           setState(PresenceState.SETTING_PRESENCE);
                                    sendPresenceDocument((JSONObject) msg.obj, msg.getData());
                                    break;
            case EVENT_UPDATE:      setState(PresenceState.UPDATING_PRESENCE);
                                    fetchPresence();
                                    break;
            // A RESPONSE can arrive here after the state was dropped, for example when a second
            // EVENT_UPDATE armed a timeout that fired before a slow GET replied. The reply is
            // still accepted and both timers are armed.
            case RESPONSE:          setState(PresenceState.UPDATED);
                                    scheduleTimeoutMessage();
                                    scheduleExpiryMessage();
                                    break;
            case UPDATE_TIMEOUT:    break;
            default:                Logger2.log("evrizo.debug", "PersonalPresenceManager unknown event");
        }
    }

    /**
     * A PUT is outstanding. EVENT_UPDATE is dropped, so no GET starts meanwhile. RESPONSE is
     * dropped because a successful PUT sets UPDATED itself before posting RESPONSE.
     */
    private void handleSettingPresenceEvent (Message msg) {
        switch (msg.arg1) {
            // A newer REQUEST sends another PUT without waiting for the earlier reply.
            case REQUEST:           setState(PresenceState.SETTING_PRESENCE);
                                    sendPresenceDocument((JSONObject) msg.obj, msg.getData());
                                    break;
            case EVENT_UPDATE:      break;
            case RESPONSE:          break;
            // This state arms no timer, so an UPDATE_TIMEOUT seen here was armed before the
            // REQUEST, for example while UPDATED.
            case UPDATE_TIMEOUT:    setState(PresenceState.NOT_UPDATED);
                                    break;
            // A failed PUT sets NOT_UPDATED before posting its own ERROR_TIMEOUT. An ERROR_TIMEOUT
            // seen here therefore comes from elsewhere, such as requestUpdate without a
            // connection.
            case ERROR_TIMEOUT:     setState(PresenceState.NOT_UPDATED);
                                    break;
            default:                Logger2.log("evrizo.debug", "PersonalPresenceManager unknown event");
        }
    }



    /**
     * While data is current, EVENT_UPDATE starts no GET; only a new REQUEST or UPDATE_TIMEOUT
     * leaves this state.
     */
    private void handleUpdatedEvent (Message msg) {
        switch (msg.arg1) {
            case REQUEST:           setState(PresenceState.SETTING_PRESENCE);
                                    sendPresenceDocument((JSONObject) msg.obj, msg.getData());
                                    break;
            case EVENT_UPDATE:      Logger2.log("evrizo.debug", "PersonalPresenceManager Ignoring event UPDATE. Already up to date");
                                    
                                    // obj is always the Boolean force flag, since requestUpdate is
                                    // the only sender of EVENT_UPDATE. When it is true, the
                                    // autotest package is told the update finished, although no
                                    // request was made.
                                    if((Boolean) msg.obj) {
                                        broadcastTestCompleted();
                                    }

                                    break;
            // This is the usual path after a successful PUT: onResponse already set UPDATED, and
            // its RESPONSE lands here to arm the expiry and invalidation timers.
            case RESPONSE:          setState(PresenceState.UPDATED);
                                    scheduleExpiryMessage();
                                    scheduleTimeoutMessage();
                                    break;
            case UPDATE_TIMEOUT:    setState(PresenceState.NOT_UPDATED);
                                    break;
            default:                Logger2.log("evrizo.debug", "PersonalPresenceManager unknown event");

        }
    }




    /**
     * A GET is outstanding. A repeated EVENT_UPDATE, or the ERROR_TIMEOUT from a failed GET, only
     * re-arms UPDATE_TIMEOUT. A failed GET therefore returns the state to NOT_UPDATED when that
     * timer fires, 30 s later by default.
     */
    private void handleUpdatingEvent (Message msg) {
        switch (msg.arg1) {
            case REQUEST:           setState(PresenceState.SETTING_PRESENCE);
                                    sendPresenceDocument((JSONObject) msg.obj, msg.getData());
                                    break;
            case EVENT_UPDATE:      Logger2.log("evrizo.debug", "PersonalPresenceManager Ignoring event UPDATE. Allready updating");
                                    scheduleTimeoutMessage();
                                    break;
            case RESPONSE:          setState(PresenceState.UPDATED);
                                    scheduleTimeoutMessage();
                                    scheduleExpiryMessage();
                                    break;
            case UPDATE_TIMEOUT:    setState(PresenceState.NOT_UPDATED);
                                    break;
            case ERROR_TIMEOUT:     scheduleTimeoutMessage();
                                    break;
            default:                Logger2.log("evrizo.debug", "PersonalPresenceManager unknown event");
        }
    }

    /**
     * Posts UPDATE_ERROR after 300 ms. Because any pending one is removed first, several PUT
     * failures within that window raise a single failure notification.
     */
    private void scheduleFailureMessage () {
        // Remove any pending failure message
        handler.removeMessages(UPDATE_ERROR);


        Message m = Message.obtain();
        m.arg1 = UPDATE_ERROR;
        m.what = UPDATE_ERROR;
        m.obj = "Failed to set presence";

        handler.sendMessageDelayed(m, 300);
    }

    /**
     * Accepts either a wrapper with a presence object or the presence object itself, and passes it
     * to JsonPresenceParser with the app's content resolver. The parser callbacks do nothing, so
     * only a NullPointerException escaping the parse reaches callers, rethrown as
     * InvalidPresenceException with the same message.
     */
    private void applyPresenceDocument (JSONObject obj) throws InvalidPresenceException {

        try {
        // optJSONObject gives null when the key is missing or not an object; the whole reply is
        // then parsed as the presence.
        JSONObject presence = obj.optJSONObject("presence");
        if (presence == null) {
            presence = obj;
        }

            JsonPresenceParser.parse(presence, new VcardParserCallbackAPI3() {
                @Override
                public void onError(JSONException e) {

                }

                @Override
                public void onComplete() {
                }
            }, EvrizoApplication.getInstance().getContentResolver());

        }catch (NullPointerException e){
        throw new InvalidPresenceException (e.getMessage());
    }


    }

    /**
     * Reads validationResult.field.code. A missing level throws JSONException, which the PUT error
     * listener catches, leaving the code empty.
     */
    private String getValidationCode (JSONObject json) throws JSONException {
        String errorCode = json.getJSONObject("validationResult")
                .getJSONObject("field")
                .getString("code");

        return errorCode;
    }



    /**
     * Re-arms the single ACTIVITY_EXPIRATION message from the stored activity row. The old message
     * is removed first, so an activity with no expiration, or one already past, leaves none
     * pending. Example: an expiration 90 s ahead gives timeDiff 90000 and a notification 90 s
     * later; one a minute ago gives -60000 and nothing is posted.
     */
    private void scheduleExpiryMessage () {
        handler.removeMessages(ACTIVITY_EXPIRATION);

        Message m = Message.obtain();
        m.arg1 = ACTIVITY_EXPIRATION;
        m.what = ACTIVITY_EXPIRATION;
        m.obj = "Your activity expired";

        // A separate cursor is opened and closed here; the field cursor stays open for its
        // observer.
        Cursor cursor = queryPresenceCursor();
        String dateStr = "never";
        if (cursor != null && cursor.moveToFirst()) {
            do {
                int type = DateFormatter.getIntColumn(cursor, "type");
                // Row type 5 holds the activity; data3 is its expiration
                if (type == 5){
                    dateStr = DateFormatter.getStringColumn(cursor, "data3");
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        Logger2.log("evrizo.debug", "PersonalPresenceManager Setting new timeout " + dateStr);

        // Expiration not set
        if (dateStr.equals("never"))
            return;

        java.util.Date date = DateFormatter.parseDate(dateStr);
        long timeDiff= date.getTime() - System.currentTimeMillis();

        if (timeDiff > 0) {
            handler.sendMessageDelayed(m, timeDiff);
        }
    }



    /**
     * Arms UPDATE_TIMEOUT, which moves UPDATED, SETTING_PRESENCE and UPDATING_PRESENCE back to
     * NOT_UPDATED. The delay in milliseconds is read as a string from TimeoutUpdateFromServer. The
     * default "30000" gives 30 s, and a non-integer value makes Integer.parseInt throw
     * NumberFormatException.
     */
    private void scheduleTimeoutMessage () {
        handler.removeMessages(UPDATE_TIMEOUT);

        Message m = Message.obtain();
        m.arg1 = UPDATE_TIMEOUT;
        m.what = UPDATE_TIMEOUT;
        m.obj = "presence invalidated";

        int timeout = Integer.parseInt(AppSettings.getInstance().getString(AppSettings.SettingKey.TimeoutUpdateFromServer, "30000"));
        handler.sendMessageDelayed(m, timeout);

    }


    /**
     * PUTs the document to the contacts info URL plus user@domain/presence, with a
     * forcePremappedDiversion query flag. testParams is the Bundle attached to the REQUEST
     * message, that is, the extras of the intent given to updatePresence. Results come back only
     * as state changes, broadcasts and handler messages.
     */
    private void sendPresenceDocument (JSONObject jsonParams, Bundle testParams) {


        Uri uri = ContactsUris.getContactsInfoUrl();
        // With no contacts URL nothing is sent and no message follows, so the state the caller
        // just set stays until another event changes it.
        if (uri == null) {
            return;
        }

        broadcastSyncStarted();

        // Bundle.getBoolean yields false for a missing key, so the query value is always "true" or
        // "false".
        String forcePremappedDiversion = testParams.getBoolean("forcePremappedDiversion") + "";
        String userIdentity = settings.getString(AppSettings.SettingKey.UserName,"")  + "@" + settings.getString(AppSettings.SettingKey.UserDomain,"");
        Uri serveUri = uri.buildUpon()
                .appendPath(userIdentity)
                .appendPath("presence")
                .appendQueryParameter("forcePremappedDiversion", forcePremappedDiversion)
                .build();


        Logger2.log("PersonalPresenceManager", "PresenceDoc : "+jsonParams.toString());
        JsonRequest3 presenceRequest = new JsonRequest3(Request.Method.PUT,
                serveUri.toString(), jsonParams,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject json) {
                        Logger2.log("PersonalPresenceManager", "onResponse : " + json);
                        NotificationHandler.getInstance(EvrizoApplication.getInstance()).cancelNotification(123887);

                        // UPDATED is set before notifyUpdated posts RESPONSE. That RESPONSE then
                        // reaches handleUpdatedEvent, which arms the timers, instead of
                        // handleSettingPresenceEvent, which drops it.
                        setState(PresenceState.UPDATED);
                        try {

                            // A parse failure here moves the state back to NOT_UPDATED, and the
                            // ERROR_TIMEOUT it posts reaches the default branch.
                            applyPresenceDocument(json);

                            notifyUpdated();
                            broadcastSyncCompleted();
                            broadcastTestSetting(testParams);

                        } catch (InvalidPresenceException e) {
                            setState(PresenceState.NOT_UPDATED);
                            String msg =  EvrizoApplication.getInstance().getResources().getString(R.string.error_json_response_parse_exception,
                                    e.getMessage());
                            notifyError(msg);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // statusCode is 0 when there was no HTTP reply at all, so only a real 400 body is
                // parsed for a validation code.
                int statusCode = (error == null || error.networkResponse == null) ? 0 : error.networkResponse.statusCode;
                String details = RequestQueueHolder.getErrorMessage(error);
                String validationError = "";
                if (statusCode == 400) {
                    try {
                        JSONTokener tokener = new JSONTokener(details);
                        // nextValue can yield a string or array. The cast then throws
                        // ClassCastException, which is swallowed like a JSON error and leaves
                        // validationError empty.
                        JSONObject json = (JSONObject)tokener.nextValue();

                        validationError = getValidationCode(json);

                    } catch (JSONException | ClassCastException jsonE) {}
                }




                // Failure order: the state drops to NOT_UPDATED first, so the ERROR_TIMEOUT from
                // notifyError is handled in that state. notifyError also broadcasts the localized
                // text. UPDATE_ERROR is then queued for 300 ms, and a second failure broadcast
                // carries the validation code.
                setState(PresenceState.NOT_UPDATED);
                String msg = EvrizoApplication.getInstance().getResources().getString(R.string.error_failed_setting_presence, details);
                notifyError(msg);
                scheduleFailureMessage();
                broadcastFailure(validationError);
            }
        });

        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(presenceRequest);

    }

    /**
     * Each PRESENCE_SYNC_STATE broadcast carries a numeric state extra. This one also puts the
     * error under the key "reson" together with the current activity list, and sets no target
     * package.
     */
    private void broadcastFailure(String err) {
        Intent intent = new Intent("PRESENCE_SYNC_STATE");
        intent.putExtra("state", 258);
        intent.putExtra("reson", err);
        intent.putParcelableArrayListExtra("acts", UserConfigManager.getInstance().getActivityList());
        EvrizoApplication.getInstance().sendBroadcast(intent);
    }

    private void broadcastSyncStarted() {
        Intent intent = new Intent("PRESENCE_SYNC_STATE");
        intent.putExtra("state", 256);
        intent.putParcelableArrayListExtra("acts", UserConfigManager.getInstance().getActivityList());
        EvrizoApplication.getInstance().sendBroadcast(intent);
    }



    /**
     * Sent only to the autotest package by updatePresence, before the PUT, naming the field the
     * intent changed.
     */
    private void broadcastTestInfo(String info){
        Intent intent = new Intent("PRESENCE_SYNC_STATE");
        intent.putExtra("state", 256);
        intent.putExtra("testInfo", info);
        intent.setPackage("com.evrizo.mobile.android.autotest");
        EvrizoApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Restricted to this app's own package through setPackage.
     */
    private void broadcastSyncCompleted() {
        Intent intent = new Intent("PRESENCE_SYNC_STATE");
        intent.setPackage(EvrizoApplication.getInstance().getPackageName());
        intent.putExtra("state", 257);
        intent.putParcelableArrayListExtra("acts", UserConfigManager.getInstance().getActivityList());
        EvrizoApplication.getInstance().sendBroadcast(intent);
    }

    /**
     * Checks the same keys in the same order as updatePresence, so the reported field matches the
     * one applied; with none present nothing is sent.
     */
    private void broadcastTestSetting(Bundle testData){
        if (testData.containsKey("set_act")) {
            Intent intent = new Intent("PRESENCE_SYNC_STATE");
            intent.putExtra("state", 257);
            intent.putExtra("testInfo", "act");
            intent.setPackage("com.evrizo.mobile.android.autotest");
            EvrizoApplication.getInstance().sendBroadcast(intent);
        } else if (testData.containsKey("set_role")) {
            Intent intent = new Intent("PRESENCE_SYNC_STATE");
            intent.putExtra("state", 257);
            intent.putExtra("testInfo", "role");
            intent.setPackage("com.evrizo.mobile.android.autotest");
            EvrizoApplication.getInstance().sendBroadcast(intent);
        } else if (testData.containsKey("set_note")) {
            Intent intent = new Intent("PRESENCE_SYNC_STATE");
            intent.putExtra("state", 257);
            intent.putExtra("testInfo", "note");
            intent.setPackage("com.evrizo.mobile.android.autotest");
            EvrizoApplication.getInstance().sendBroadcast(intent);
        }

    }

    private void broadcastTestCompleted(){
        Intent intent = new Intent("PRESENCE_SYNC_STATE");
        intent.putExtra("state", 257);
        intent.setPackage("com.evrizo.mobile.android.autotest");
        intent.putParcelableArrayListExtra("acts", UserConfigManager.getInstance().getActivityList());
        EvrizoApplication.getInstance().sendBroadcast(intent);
    }


    /**
     * The activity object is added only for a non-empty id. org.json's put removes a key whose
     * value is null, so missing values are left out rather than sent as null. Example: id "a1",
     * endDate null, role "r", note null, available true gives
     * {"activity":{"id":"a1","available":true},"role":"r","idle":"false"}.
     */
    private JSONObject buildPresenceDocument (String activityId, String endDate, String role, String note, boolean available) {
        JSONObject obj = new JSONObject();
        JSONObject jsonAct = new JSONObject();

        try {
            if (!TextUtils.isEmpty(activityId)) {
                jsonAct.put("id", activityId);
                jsonAct.put("expiration", endDate);
                jsonAct.put("available", available);
                obj.put("activity", jsonAct);
            }

            obj.put("note", note);
            obj.put("role", role);
            obj.put("idle", "false");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return obj;
    }


    // Fetch the personal presence document from the server
    private void fetchPresence () {

        Uri uri = ContactsUris.getContactsInfoUrl();
        if (uri == null) {
            return;
        }

        String userIdentity = settings.getString(AppSettings.SettingKey.UserName,"")  + "@" + settings.getString(AppSettings.SettingKey.UserDomain,"");
        // Same path as the PUT in sendPresenceDocument, without the query flag.
        Uri serveUri = uri.buildUpon()
                .appendPath(userIdentity)
                .appendPath("presence")
                .build();

        TextRequest fetchRequest = new TextRequest(
                Request.Method.GET,
                serveUri.toString(),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        NotificationHandler.getInstance(EvrizoApplication.getInstance()).cancelNotification(123887);
                        try {
                            JSONTokener jsonTokener = new JSONTokener(response);
                            // A reply that is not a JSON object fails the cast and is reported
                            // like a parse error.
                            JSONObject json = (JSONObject) jsonTokener.nextValue();


                            applyPresenceDocument(json);
                            // This listener leaves the state alone. The RESPONSE posted here moves
                            // UPDATING_PRESENCE to UPDATED and arms both timers.
                            notifyUpdated();
                            broadcastSyncCompleted();

                        } catch (JSONException | ClassCastException | InvalidPresenceException e) {
                            // On a parse failure the state is also left alone. The ERROR_TIMEOUT
                            // from notifyError re-arms the invalidation timer, so the state falls
                            // to NOT_UPDATED when that timer fires.
                            String msg = EvrizoApplication.getInstance().getResources().getString(R.string.error_json_response_parse_exception,
                                    e.getMessage());
                            notifyError(msg);

                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        int statusCode = error != null && error.networkResponse != null ? error.networkResponse.statusCode : 0;
                        String details = RequestQueueHolder.getErrorMessage(error);
                        // Any 4xx status, such as 401 or 404, is announced with an HTTP_ERROR
                        // broadcast naming the listener's class. Status 0 and 5xx replies skip it.
                        if (statusCode >= 400 && statusCode < 500) {
                                Intent intent = new Intent("HTTP_ERROR");
                                intent.putExtra("HTTP_ERROR", getClass().getName());
                                intent.putExtra("HTTP_ERROR_CODE", statusCode);
                                EvrizoApplication.getInstance().sendBroadcast(intent);
                        }
                        String er = EvrizoApplication.getInstance().getResources().getString(R.string.error_failed_to_connect_to_server, details);
                        notifyError(er);
                        broadcastFailure(er);
                    }
                }
        );

        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(fetchRequest);
        broadcastSyncStarted();
    }

    /**
     * Posts ERROR_TIMEOUT at once and broadcasts the failure. The text goes only into the
     * broadcast; the handler message carries none.
     */
    private void notifyError (String message) {
        Message m = Message.obtain();
        m.arg1 = ERROR_TIMEOUT;
        m.what = ERROR_TIMEOUT;
        handler.sendMessage(m);

        broadcastFailure(message);
    }

    /**
     * Posts RESPONSE with no delay; its effect depends on the state at the moment it is handled.
     */
    private void notifyUpdated () {
        Message m = Message.obtain();
        m.arg1 = RESPONSE;
        m.what = RESPONSE;
        handler.sendMessage(m);
    }

    /**
     * Returns data1 of the first row with type 5. It returns an empty string when there is no such
     * row or the query gives null. Used to name the activity in notifications.
     */
    public String getActivityId() {
        Cursor cursor = queryPresenceCursor();
        String activityId = "";
        if (cursor != null && cursor.moveToFirst()) {

            do {
                int type = DateFormatter.getIntColumn(cursor, "type");
                if (type == 5) {
                    activityId = DateFormatter.getStringColumn(cursor, "data1");
                    break;
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }
        return activityId;
    }


    /**
     * Builds a full presence document from the stored rows, then overrides fields from the intent,
     * so the server receives every current value and not only the changed one. The REQUEST is
     * posted after 300 ms with the intent extras attached, which sendPresenceDocument reads as
     * test parameters.
     */
    public void updatePresence (Intent intent) {

        Cursor cursor =  queryPresenceCursor();
        String dateStr = null;
        String activityId = null;
        String role = null;
        String note = null;
        boolean available = true;

        if (cursor != null && cursor.moveToFirst()) {
            do {
                int type = DateFormatter.getIntColumn(cursor, "type");
                // In a do-while, continue still evaluates moveToNext, so rows of type -1 are
                // skipped and the loop goes on.
                if (type == -1) {
                    continue;
                } else if (type == 5){
                    // Activity row: data1 id, data2 availability, data3 expiration
                    dateStr = DateFormatter.getStringColumn(cursor, "data3");
                    activityId = DateFormatter.getStringColumn(cursor, "data1");
                    available = DateFormatter.getIntColumn(cursor, "data2") == 1;

                } else if (type == 6) {
                    role = DateFormatter.getStringColumn(cursor, "data1");
                } else if (type == 4) {
                    note = DateFormatter.getStringColumn(cursor, "data1");
                }
            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        //if the device already has a presence value stored
        Logger2.log("PersonalPresenceManager", "Existing values : " + activityId + " , " + note);


        // Only one of set_act, set_role and set_note is applied, checked in that order. Example:
        // an intent with both set_role and set_note changes the role and keeps the stored note.
        // set_timed counts only together with set_act.
        if (intent.hasExtra("set_act")) {
            activityId = intent.getStringExtra("set_act");

            if (intent.hasExtra("set_timed")) {
                dateStr = intent.getStringExtra("set_timed");
            }

            broadcastTestInfo("act");

        } else if (intent.hasExtra("set_role")) {
            role = intent.getStringExtra("set_role");
            broadcastTestInfo("role");
        } else if (intent.hasExtra("set_note")) {
            note = intent.getStringExtra("set_note");
            broadcastTestInfo("note");
        }

        // set_availability is checked on its own, so it can combine with any of the above.
        if (intent.hasExtra("set_availability")) {
            available = intent.getBooleanExtra("set_availability", true);
        }

        JSONObject data = buildPresenceDocument(activityId, dateStr, role, note, available);

        Message m = Message.obtain();
        m.arg1 = REQUEST;
        m.what = REQUEST;
        m.obj = data;
        m.setData(intent.getExtras());
        // Pending REQUEST messages are not removed, so each call leads to its own PUT.
        handler.sendMessageDelayed(m, 300);

    }


    /**
     * Without a connection, or with an empty user name, no request is queued. notifyError posts
     * ERROR_TIMEOUT and broadcasts the no-network text instead. Otherwise EVENT_UPDATE is posted
     * after 300 ms with force, which only handleUpdatedEvent reads.
     */
    public void requestUpdate(boolean isConnected, boolean force) {
        if (!isConnected || settings.getString(AppSettings.SettingKey.UserName,"").equals("")) {
            Resources res = EvrizoApplication.getInstance().getResources();
            String msg = res.getString(R.string.notification_no_network);

            notifyError(msg);

        } else {

            Message m = Message.obtain();
            m.arg1 = EVENT_UPDATE;
            m.what = EVENT_UPDATE;
            m.obj = force;

            handler.sendMessageDelayed(m, 300);

        }
    }

    /**
     * Returns every column of every personal presence row, or null if the resolver gives none.
     * Callers close it, except the constructor, which keeps it in the field.
     */
    private Cursor queryPresenceCursor() {
        ContentResolver cr = EvrizoApplication.getInstance().getContentResolver();
        return cr.query(ContactsProvider.PERSONAL_PRESENCE_URI, null, null, null, null);
    }


    /**
     * Holds the manager through a WeakReference, and ignores messages once the manager is no
     * longer reachable.
     */
    private static class PresenceHandler extends Handler {
        private final WeakReference<PersonalPresenceManager> presenceRef;

        PresenceHandler(PersonalPresenceManager presence) {
            super(Looper.getMainLooper());
            presenceRef =  new WeakReference<>(presence);
        }

        @Override
        public void handleMessage(Message msg) {
            PersonalPresenceManager presence = presenceRef.get();
            if (presence != null) {

                // Dispatch is on arg1. what carries the same value, and that is the field
                // removeMessages matches when the schedule methods cancel a pending message.
                switch (msg.arg1){
                    // Shown in any state, and the state is left unchanged.
                    case ACTIVITY_EXPIRATION:
                        try {
                            NotificationHandler.getInstance(EvrizoApplication.getInstance())
                                    .showNotification(3,
                                            EvrizoApplication.getInstance().getString(R.string.notification_presence_expired),
                                            EvrizoApplication.getInstance().getString(R.string.notification_presence_expired),
                                            UserConfigManager.getInstance().getActivity(presence.getActivityId()).getName(),
                                            System.currentTimeMillis(), null);
                        } catch (IllegalActivityIdException e) {
                            // When UserConfigManager does not know the stored activity id, no
                            // notification is shown; a config update is requested instead.
                            Logger2.log("evrizo.debug","Updating due to unknown activity");
                            UserConfigManager.getInstance().requestUpdate();
                        }

                        return;

                    case UPDATE_ERROR:

                        try {
                            NotificationHandler.getInstance(EvrizoApplication.getInstance())
                                    .showNotification(3,
                                            EvrizoApplication.getInstance().getString(R.string.notification_failed_setting_presence),
                                            EvrizoApplication.getInstance().getString(R.string.notification_failed_setting_presence),
                                            UserConfigManager.getInstance().getActivity(presence.getActivityId()).getName(),
                                            System.currentTimeMillis(), "error");
                        } catch (IllegalActivityIdException e) {
                            Logger2.log("evrizo.debug","Updating due to unknown activity");
                            UserConfigManager.getInstance().requestUpdate();
                        }



                        return;

                    default:
                        break;

                }

                // Events 10 to 14 go to the method for the current state, which decides both the
                // transition and its side effects.
                switch (presence.state) {
                    case UPDATED:
                        presence.handleUpdatedEvent(msg);
                        return;
                    case SETTING_PRESENCE:
                        presence.handleSettingPresenceEvent(msg);
                        return;
                    case NOT_UPDATED:
                        presence.handleNotUpdatedEvent(msg);
                        return;
                    case UPDATING_PRESENCE:
                        presence.handleUpdatingEvent(msg);
                }

            }
        }
    }

    /**
     * The single write point for state. It has no side effects, so callers arm timers themselves.
     */
    private void setState (PresenceState state) {
        this.state = state;
    }

}
