/*
 * Runs a long-poll message channel over HTTP PUT through Volley's request queue. Outgoing
 * EventMessages wait in a pending queue; triggerLongPoll packs them into one poll body, sendPoll
 * sends it, and each reply is split into messages that handleReceived turns into session setup,
 * answers, acks and listener callbacks before the next poll starts. Before a session exists, polls
 * carry the device id and publish or subscribe requests. A CONNECTED message supplies the session
 * id, which later polls carry instead. The pending and inflight deques, sessionId and the
 * disconnected flag are shared by the send path, the Volley callbacks and a retry timer.
 */
package app.channel;

import android.text.TextUtils;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.AbstractBase;

import app.http.HttpRequest;
import network.TextRequest;
import logging.Logger2;

import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

public class EventChannel {
    /**
     * Timeout in milliseconds for the standalone request built by publish.
     */
    static final int CONST_DEFAULT_MAX_POLL_TIME = 10000;
    static final String CONST_EVENT = "EVENT";
    static final String CONST_MESSAGE = "MESSAGE";
    static final String CONST_MOBILE_ACTIVE = "MOBILE-ACTIVE";
    private static final String ID_LOG = "eventchannel";
    private final String baseUrl;
    private final String clientId;
    private final String deviceId;
    // true while the channel is down
    private boolean disconnected = false;
    /**
     * Outgoing messages. REQUEST and RELIABLE_RESPONSE entries stay here across polls until a
     * matching RESPONSE or ACK removes them; the other kinds leave as soon as they are written
     * into a poll body.
     */
    private final LinkedBlockingDeque<EventMessage> pending = new LinkedBlockingDeque<>();
    /**
     * Polls sent and not yet answered; when this is empty an unforced triggerLongPoll may start a
     * new poll.
     */
    private final LinkedBlockingDeque<HttpRequest> inflight = new LinkedBlockingDeque<>();
    private String sessionId = null;
    /**
     * In seconds; replaced by the Expires header of CONNECTED, and 90% of it becomes the poll
     * timeout once a session exists.
     */
    private int sessionTimeout = 1800;
    /**
     * HashSet iteration order is unspecified, so listeners are notified in no fixed order.
     */
    private final Set<ChannelListener> listeners = new HashSet();
    private SessionCallback sessionCallback = null;
    /**
     * Multiplier for the pre-session poll timeout, raised after each such poll and reset to 1 on
     * CONNECTED.
     */
    private int pollCount = 1;
    /**
     * Backoff state read by shouldBackOff: failures are counted from failureTime, up to
     * maxFailures within failureWindowMs milliseconds.
     */
    int failureCount = 0;
    long failureTime = 0;
    int maxFailures = 10;
    int failureWindowMs = 10000;
    private Set<String> subscriptions;
    private Set<String> publishCaps;

    private EventChannel(String baseUrl, String deviceId, String clientId, Set<String> publishCaps, Set<String> subscriptions, SessionCallback sessionCallback) {
        this.baseUrl = baseUrl;
        this.deviceId = deviceId;
        this.clientId = clientId;
        // Kept by reference, so caps added by buildPublishCaps go into the caller's set;
        // subscriptions, by contrast, is copied.
        this.publishCaps = publishCaps;
        this.subscriptions = subscriptions != null ? new HashSet<>(subscriptions) : null;
        this.sessionCallback = sessionCallback;
        // Polling starts at construction only when caps are given; otherwise nothing goes out
        // until create, send or reconnect starts it.
        if (publishCaps != null) {
            sessionId = null;
            reconnect();
        }
    }

    /**
     * Removes every pending message of this kind with this id; id must be non-null because equals
     * is called on it.
     */
    private void removeMatching(EventMessage.Kind kind, String id) {
        Iterator<EventMessage> it = pending.iterator();
        while (it.hasNext()) {
            EventMessage message = it.next();
            if (message.getKind() == kind && id.equals(message.getId())) {
                it.remove();
            }
        }
    }

    /**
     * Null means there is nothing to remove; the collection comes from collectConnected, which
     * creates it only when needed.
     */
    private void removeListeners(Collection<ChannelListener> collection) {
        if (collection != null) {
            for (ChannelListener listener : collection) {
                removeListener(listener);
            }
        }
    }

    /**
     * Notifies every listener on each call, even when the flag keeps its value.
     */
    private void setDisconnected(boolean disconnected) {
        this.disconnected = disconnected;
        for (ChannelListener listener : listeners) {
            if (disconnected) {
                listener.onDisconnected();
            } else {
                listener.onConnected();
            }
        }
    }

    private void triggerLongPoll(boolean force) {
        Logger2.info("eventchannel", "Entering TriggerLong Poll " + this);
        // While disconnected no poll starts; only reconnect or a CONNECTED message clears the
        // flag.
        if (disconnected) {
            return;
        }
        Logger2.info("eventchannel", "Triggered Long Poll : " + inflight.isEmpty());
        // Unforced calls start a poll only when none is outstanding, while force sends one
        // alongside any in-flight poll.
        if (inflight.isEmpty() || force) {
            // Drops the oldest tracked polls until 20 remain, so repeated forced polls cannot grow
            // the deque without limit.
            while (inflight.size() > 20) {
                try {
                    inflight.removeFirst();
                } catch (NoSuchElementException unused) {
                }
            }

            // Before a session, polls identify the device; once a session exists, the session id
            // is sent instead of the device id.
            String url = baseUrl + "?t=" + clientId;
            if (sessionId != null) {
                url = url + "&id=" + sessionId;
            } else if (deviceId != null) {
                url = url + "&device=" + deviceId;
            }

            try {
                final HttpRequest request = new HttpRequest(url, null, pollCount * 10000);
                // Before a session each poll waits longer than the last: 10 s, then 20 s, then 30
                // s, and so on.
                if (sessionId == null) {
                    request.setTimeoutMs((int) TimeUnit.SECONDS.toMillis(pollCount * 10));
                    pollCount++;
                } else {
                    // With the default 1800 s this gives 1620 s; an Expires of 60 would give 54 s.
                    Double timeout = sessionTimeout * 0.9;
                    request.setTimeoutMs((int) TimeUnit.SECONDS.toMillis(timeout.longValue()));
                }
                StringBuilder data = new StringBuilder();
                if (sessionId != null) {
                    Date now = new Date();
                    Iterator<EventMessage> it = pending.iterator();
                    while (it.hasNext()) {
                        EventMessage message = it.next();
                        message.getId();
                        switch (message.getKind()) {
                            // These stay in pending and are resent until answered; a pass that
                            // sends one only stamps its send time.
                            case RELIABLE_RESPONSE:
                            case REQUEST:
                                // resend only when not sent within the last 15 seconds
                                if (message.getSentTime() == null || (now.getTime() - message.getSentTime().getTime()) > 15000) {
                                    message.setSentTime(now);
                                    data.append(message.toString());
                                    break;
                                } else {
                                    break;
                                }
                            // Sent once: written into the body and removed from pending.
                            case ACK:
                            case EVENT:
                            case RESPONSE:
                                data.append(message.toString());
                                it.remove();
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Before a session, no other pending message is sent. Publish-caps and
                    // subscribe go to the front of pending, so replies clear them by id like any
                    // request; subscribe ends up ahead of publish in pending but after it in the
                    // body.
                    EventMessage publishEvent = buildPublishCaps();
                    if (publishEvent != null) {
                        pending.addFirst(publishEvent);
                        data.append(publishEvent.toString());
                        publishEvent.getId();
                    }
                    EventMessage subscribeEvent = buildSubscribe();
                    if (subscribeEvent != null) {
                        pending.addFirst(subscribeEvent);
                        data.append(subscribeEvent.toString());
                        subscribeEvent.getId();
                    }
                }
                try {
                    // With a session and a callback still set, no poll is sent. The callback is
                    // asked to confirm; on confirmation the callback is dropped and reconnect
                    // runs, so the forced poll that follows goes out normally.
                    if (sessionId != null && sessionCallback != null) {
                        Logger2.info("eventchannel", "CONFIRMING server connection");
                        sessionCallback.confirm(new SessionCallback.ConfirmListener() {
                            public void onConfirmed() {
                                EventChannel.this.markDisconnected();
                                EventChannel.this.reconnect();
                            }

                            public void onFailed() {

                            }
                        });
                    } else {
                        String body = data.toString();
                        Logger2.info("eventchannel", "SENDING:\r\n" + body);
                        // Tracked before sending so the reply handlers can remove this exact
                        // request.
                        inflight.addLast(request);
                        sendPoll(request, body);
                    }
                } catch (Exception e) {
                    Logger2.error("eventchannel", "triggerLongPoll exception: " + e.getMessage());
                }
            } catch (MalformedURLException e2) {
                e2.printStackTrace();
            }
        }
    }

    /**
     * Appends to the back, whereas caps and subscribe requests use addFirst.
     */
    private void enqueue(EventMessage message) {
        Logger2.info("eventchannel", "PLACED IN SEND QUEUE:\r\n" + message);
        pending.addLast(message);
    }

    /**
     * Adds the listener only if it reports active, creating the list on first use; the dispatchers
     * remove the collected listeners once their loop has finished.
     */
    private Collection<ChannelListener> collectConnected(ChannelListener listener, Collection<ChannelListener> collection) {
        if (listener.isActive()) {
            if (collection == null) {
                collection = new ArrayList<>(1);
            }
            collection.add(listener);
        }
        return collection;
    }

    // Counts failures within the failure window; true once too many have occurred.
    private boolean shouldBackOff() {
        // The first failure opens the window. With maxFailures 10 and a 10000 ms window, ten calls
        // return false while counting 1 to 10, and an eleventh call within the window returns true
        // and resets the count.
        if (failureCount == 0) {
            failureTime = System.currentTimeMillis();
        }
        if (failureTime >= System.currentTimeMillis() - failureWindowMs && failureCount >= maxFailures) {
            failureCount = 0;
            failureTime = 0;
            return true;
        }
        // Once the window has passed, the state resets and this call returns false without being
        // counted; the next call opens a new window.
        if (failureTime <= System.currentTimeMillis() - failureWindowMs) {
            failureCount = 0;
            failureTime = 0;
            return false;
        }
        if (failureCount > maxFailures) {
            return true;
        }
        failureCount++;
        return false;
    }

    /**
     * Returns null for null subscriptions, or for no values with an empty set; null values clears
     * the set. New values merge only into a non-empty set, joined with commas in HashSet order.
     */
    private EventMessage buildSubscribe(String... values) {
        if (subscriptions == null) {
            return null;
        }
        if (values == null) {
            subscriptions.clear();
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (!subscriptions.isEmpty()) {
            if (values.length > 0) {
                for (String value : values) {
                    subscriptions.add(value);
                }
            }
            Iterator<String> it = subscriptions.iterator();
            while (it.hasNext()) {
                sb.append(it.next());
                if (it.hasNext()) {
                    sb.append(",");
                }
            }
        }
        // Also passed when values were given but the set is empty; the request then goes out with
        // an empty Subscriptions header.
        if (values.length == 0 && subscriptions.isEmpty()) {
            return null;
        }
        // Built as a request, so it stays pending until a RESPONSE or RELIABLE_RESPONSE with its
        // id arrives.
        EventMessage newRequest = EventMessage.newRequest("SUBSCRIBE", "");
        newRequest.setHeader("Subscriptions", sb.toString());
        newRequest.setHeader("Subscription-Type", "Push");
        return newRequest;
    }

    private EventMessage buildPublishCaps(String... values) {
        // Returns null when there are no caps, so extra values cannot start a set.
        if (publishCaps == null || publishCaps.isEmpty()) {
            return null;
        }
        if (values.length > 0) {
            publishCaps.add(values[0]);
        }
        // Joined with commas in the set's iteration order; caps a and b give a header such as
        // "a,b".
        StringBuilder sb = new StringBuilder();
        Iterator<String> it = publishCaps.iterator();
        while (it.hasNext()) {
            sb.append(it.next());
            if (it.hasNext()) {
                sb.append(",");
            }
        }
        EventMessage newRequest = EventMessage.newRequest("PUBLISH-CAPS", "");
        newRequest.setHeader("Caps", sb.toString());
        return newRequest;
    }

    /**
     * Dropping the callback means later polls with a session skip confirmation; the disconnected
     * flag stops polling until reconnect or CONNECTED.
     */
    private void markDisconnected() {
        sessionCallback = null;
        setDisconnected(true);
    }

    /**
     * Answers and acks are only queued here; they go out with the poll that sendPoll starts after
     * the whole batch has been handled.
     */
    private void handleReceived(EventMessage message) {
        Logger2.info("eventchannel", "RECEIVED:\r\n" + message);
        // CONNECTED opens the session: the session id is taken, pre-session timeout growth
        // restarts, and Expires sets the session timeout.
        if ("CONNECTED".equals(message.getType())) {
            setDisconnected(false);
            sessionId = message.getSessionId();
            pollCount = 1;
            sessionTimeout = message.getIntHeader("Expires");
            return;
        }
        switch (message.getKind()) {
            case REQUEST:
                // Listeners receive the 200 response object before it is queued for sending.
                EventMessage response = EventMessage.newResponse(message, 200, "Ok");
                dispatchRequest(message, response);
                enqueue(response);
                return;
            case RELIABLE_RESPONSE:
                // An ACK is queued for it, matching this channel's own rule that ACKs clear
                // pending RELIABLE_RESPONSE entries.
                removeMatching(EventMessage.Kind.REQUEST, message.getId());
                enqueue(EventMessage.newAck(message));
                dispatchResponse(message);
                return;
            case EVENT:
                dispatchEvent(message);
                return;
            case RESPONSE:
                removeMatching(EventMessage.Kind.REQUEST, message.getId());
                dispatchResponse(message);
                return;
            case ACK:
                // An ACK ends resending of the local reliable response with the same id.
                removeMatching(EventMessage.Kind.RELIABLE_RESPONSE, message.getId());
                return;
            // Any other kind is ignored.
            default:
                return;
        }
    }

    /**
     * Listeners whose filter matches get onMessage. Those that are then active are removed after
     * the loop, so the HashSet is never changed while it is being iterated.
     */
    private void dispatchEvent(EventMessage message) {
        Collection<ChannelListener> collection = null;
        for (ChannelListener listener : listeners) {
            if (listener.getFilter().matches(message)) {
                listener.onMessage(message);
                collection = collectConnected(listener, collection);
            }
        }
        removeListeners(collection);
    }

    /**
     * Matching listeners get onResponse with the incoming request and the response about to be
     * queued; active ones are removed afterwards.
     */
    private void dispatchRequest(EventMessage request, EventMessage response) {
        Collection<ChannelListener> collection = null;
        for (ChannelListener listener : listeners) {
            if (listener.getFilter().matches(request)) {
                listener.onResponse(request, response);
                collection = collectConnected(listener, collection);
            }
        }
        removeListeners(collection);
    }

    /**
     * Incoming responses are handed to matching listeners through onError; active ones are removed
     * afterwards.
     */
    private void dispatchResponse(EventMessage message) {
        Collection<ChannelListener> collection = null;
        for (ChannelListener listener : listeners) {
            if (listener.getFilter().matches(message)) {
                listener.onError(message);
                collection = collectConnected(listener, collection);
            }
        }
        removeListeners(collection);
    }

    /**
     * Builds the channel, then sends a separate request when its sets differ from the room's: caps
     * not all present win; otherwise a different subscription count replaces the set before
     * sending.
     */
    public static EventChannel create(ChatRoom chatRoom, AbstractBase activity) {
        EventChannel mobileActivityChannel = new EventChannel(chatRoom.getBaseUrl(), chatRoom.getDeviceId(), chatRoom.getClientId(), chatRoom.getPublishCaps(), chatRoom.getSubscriptions(), chatRoom.getSessionCallback());
        if (chatRoom.getPublishCaps() != null && !mobileActivityChannel.publishCaps.containsAll(chatRoom.getPublishCaps())) {
            mobileActivityChannel.publishAndSubscribe(chatRoom, activity);
        } else if (chatRoom.getSubscriptions() != null && (chatRoom.getSubscriptions().size() != mobileActivityChannel.subscriptions.size())) {
            mobileActivityChannel.setSubscriptions(chatRoom.getSubscriptions());
            mobileActivityChannel.publishAndSubscribe(chatRoom, activity);
        }
        return mobileActivityChannel;
    }

    /**
     * Sends one poll as a PUT and feeds each reply or error back into the channel.
     */
    private void sendPoll(final HttpRequest request, String body) {
        Response.Listener<String> listener = new Response.Listener<String>() {
            public void onResponse(String data) {
                // Removes its own tracking entry first, so the trailing triggerLongPoll can start
                // the next poll once no other poll is outstanding.
                EventChannel.this.inflight.remove(request);
                for (EventMessage message : EventMessage.parseAll(data)) {
                    EventChannel.this.handleReceived(message);
                }
                // Keeps the long poll going: each answered poll leads to the next one.
                EventChannel.this.triggerLongPoll(false);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            public void onErrorResponse(VolleyError volleyError) {
                int statusCode;
                EventChannel.this.inflight.remove(request);
                NetworkResponse networkResponse = volleyError != null ? volleyError.networkResponse : null;
                if (networkResponse != null) {
                    statusCode = networkResponse.statusCode;
                } else {
                    // 0 stands for no HTTP response at all, such as after a socket error.
                    statusCode = 0;
                }
                String message = volleyError != null ? volleyError.getMessage() : "";
                Logger2.error("eventchannel", "" + statusCode);
                Throwable cause = volleyError != null ? volleyError.getCause() : null;
                // A 410 clears the session only when the failed poll carried the current session
                // id, so a stale poll cannot drop a newer session. Reconnecting then falls back to
                // a device poll unless shouldBackOff reports too many failures too fast.
                if (statusCode == 410) {
                    if (!(request.getUrl() == null || TextUtils.isEmpty(sessionId) || !request.getUrl().toString().contains(sessionId))) {
                        sessionId = null;
                        if (!shouldBackOff()) {
                            reconnect();
                        }
                    }
                } else if (statusCode > 200) {
                    Logger2.info("eventchannel", "Failed to connect: " + statusCode + " " + message);
                }
                // Timeouts repoll at once, and SSL failures retry after 15 s on a one-shot Timer
                // that cancels itself. Socket errors mark the channel down, which stops polling
                // until reconnect. Any other error starts no new poll.
                if (cause instanceof SocketTimeoutException) {
                    triggerLongPoll(false);
                } else if ((cause instanceof SSLException) || (!TextUtils.isEmpty(message) && message.contains("SSL"))) {
                    final Timer timer = new Timer();
                    timer.schedule(new TimerTask() {
                        public void run() {
                            timer.cancel();
                            triggerLongPoll(false);
                        }
                    }, 15000);
                } else if (cause instanceof SocketException) {
                    setDisconnected(true);
                }
            }
        };
        TextRequest pollRequest = new TextRequest(Request.Method.PUT, request.getUrl().toString(), body, request.getHeaders(), listener, errorListener);
        // A single attempt with zero retries, so Volley never retries a poll; the handlers above
        // decide what is sent next.
        pollRequest.setRetryPolicy(createRetryPolicy(request.getTimeoutMs()));
        pollRequest.setContentType("application/x-example-data-channel");
        // Caching is off so every poll reaches the server.
        pollRequest.setShouldCache(false);
        pollRequest.setTag("ignoreAuthHeader");
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(pollRequest);
    }

    /**
     * Sends a standalone publish-caps or subscribe request and returns its id, or null on failure.
     * Its URL carries both the session id and the device id when they are known.
     */
    private String publish(ChatRoom chatRoom) {
        HttpRequest httpRequest;
        EventMessage message;
        StringBuilder stringBuilder;
        String url = baseUrl + "?t=" + clientId + (sessionId != null ? "&id=" + sessionId : "") + (deviceId != null ? "&device=" + deviceId : "");
        try {
            httpRequest = new HttpRequest(url, null, CONST_DEFAULT_MAX_POLL_TIME);
            // Caps take precedence; subscriptions are used only when the room has no caps, and
            // null subscriptions clear the channel's set.
            if (chatRoom.getPublishCaps() != null) {
                message = buildPublishCaps(chatRoom.getPublishCaps().toArray(new String[chatRoom.getPublishCaps().size()]));
            } else {
                message = buildSubscribe(chatRoom.getSubscriptions() != null ? chatRoom.getSubscriptions().toArray(new String[chatRoom.getSubscriptions().size()]) : null);
            }
            // Having no request to send counts as a failure and marks the channel down.
            if (message == null) {
                onCapsFailed(chatRoom);
                return null;
            }
            pending.addFirst(message);
            stringBuilder = new StringBuilder(message.toString());
        } catch (MalformedURLException e) {
            e.printStackTrace();
            return null;
        }
        try {
            Logger2.info(ID_LOG, "SENDING:\r\n" + stringBuilder.toString());
            // Tracked only when nothing else is outstanding, but sent either way.
            if (inflight.isEmpty()) {
                inflight.addLast(httpRequest);
            }
            sendPoll(httpRequest, stringBuilder.toString());
        } catch (Exception ignored) {
            return null;
        }
        // The id lets a CapsListener pick out the reply.
        return message.getId();
    }

    private void publishAndSubscribe(ChatRoom chatRoom, AbstractBase activity) {
        // On success, a CapsListener keyed to the request id is registered so the matching reply
        // reaches it.
        String id = publish(chatRoom);
        if (id != null) {
            addListener(new CapsListener(this, id, activity));
            return;
        }
        new Exception("Failed to publish caps or setup subscriptions");
        throw null;
    }

    /**
     * Forgets tracked polls, marks the channel up and forces a poll. The flag must be cleared
     * first because triggerLongPoll does nothing while disconnected. Only the tracking entries are
     * dropped; the Volley requests themselves are not cancelled.
     */
    public void reconnect() {
        Logger2.info("eventchannel", "reconnect");
        while (!inflight.isEmpty()) {
            try {
                inflight.removeFirst();
            } catch (NoSuchElementException ignored) {
            }
        }
        setDisconnected(false);
        triggerLongPoll(true);
    }

    /**
     * With force false, the message waits for the next poll while one is outstanding; sendNow
     * forces a poll at once.
     */
    public void send(EventMessage message, boolean force) {
        enqueue(message);
        triggerLongPoll(force);
    }

    public void onCapsFailed(ChatRoom chatRoom) {
        // Does nothing when already down, so listeners are not told twice.
        if (!disconnected) {
            markDisconnected();
        }
    }

    private void setSubscriptions(Collection<String> collection) {
        // Replaces the set with a copy; create calls it before resending subscriptions.
        subscriptions = new HashSet<>(collection);
    }

    public static EventChannel createDefault(ChatRoom chatRoom) {
        return create(chatRoom, null);
    }

    private RetryPolicy createRetryPolicy(final int timeoutMs) {
        // Zero retries with backoff multiplier 1.0 means the timeout covers the single attempt
        // only.
        return new DefaultRetryPolicy(timeoutMs, 0, 1.0f);
    }

    public void removeListener(ChannelListener listener) {
        listeners.remove(listener);
    }

    public void sendNow(EventMessage message) {
        send(message, true);
    }

    public void addListener(ChannelListener listener) {
        listeners.add(listener);
    }

    /**
     * Null until a CONNECTED message arrives, and null again after a 410 for the current session.
     */
    public String getSessionId() {
        return sessionId;
    }
}
