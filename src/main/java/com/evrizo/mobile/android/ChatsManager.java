/*
 * Records incoming and outgoing chat messages in content provider tables and sends outgoing ones
 * over an event channel. A single shared instance listens on the channel: onResponse drops
 * messages already stored, matches the sender to an active session row (or rejects a tagged
 * message whose tag no active row holds), creates or refreshes that row, makes sure a contact row
 * exists, stores the message and may raise a notification. sendMessage finds the peer's active
 * session, builds a MESSAGE request from the stored reply address and tags, sends it and stores it
 * as outgoing. connect must run first, since sendMessage returns at once while no channel exists.
 * The session cursor is shared: each reload goes through loadSessions, which closes the previous
 * cursor.
 */
package com.evrizo.mobile.android;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import app.channel.ChannelListener;
import app.channel.ChatRoom;
import app.channel.EventChannel;
import app.channel.EventFilter;
import app.channel.EventMessage;

import com.evrizo.mobile.android.providers.ContactsProvider;

import java.util.UUID;

import logging.Logger2;

public class ChatsManager implements ChannelListener {
    /**
     * Created by the first getInstance call and reused by every later one.
     */
    private static ChatsManager instance;
    private ChatRoom sessionParams;
    private EventChannel chatSession;
    /**
     * Shared by onResponse, sendMessage and connect; only the newest query stays open, because
     * loadSessions closes the previous cursor before querying again.
     */
    private Cursor sessionCursor;
    private ContentResolver resolver;
    /**
     * Holds the local session tag named by the last ACTIVE_CHAT broadcast; onResponse compares it
     * with the session tag to decide whether to notify.
     */
    private String activeChatId;
    private BroadcastReceiver activeChatReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a CHAT_ID extra sets this to null, after which every incoming
            // message raises a notification.
            activeChatId = intent.getStringExtra("CHAT_ID");
        }
    };

    /**
     * Stored by name in the mType column of message rows.
     */
    public enum MessageType {
        INCOMING_MESSAGE,
        OUTGOING_MESSAGE,
        INFORMATION_MESSAGE
    }

    private ChatsManager() {

        resolver = EvrizoApplication.getInstance().getContentResolver();
        // Registered once, when the single instance is built, on the application object.
        EvrizoApplication.getInstance().registerReceiver(activeChatReceiver, new IntentFilter("ACTIVE_CHAT"));

    }

    public static ChatsManager getInstance() {
        if (instance == null)
            instance = new ChatsManager();

        return instance;
    }

    @Override
    public synchronized void onResponse(EventMessage request, EventMessage response) {
        String cpt;

        // skip messages that are already stored; a merged row keeps its ids comma-separated
        Cursor msgCursor = resolver.query(ContactsProvider.IMMESSAGES_URI, null, "instr(',' || mId || ',', ?) > 0", new String[]{"," + request.getId() + ","}, null);
        // Wrapping both sides in commas matches whole ids only: a stored mId "a1,b2" becomes
        // ",a1,b2,", which contains ",b2," but not ",b,".
        if (msgCursor != null)
            try {
                if (msgCursor.getCount() > 0)
                    return;
            } finally {
                msgCursor.close();
            }

        //Load sessions
        sessionCursor = loadSessions();
        boolean isNewSession = true;
        boolean closedSession = false;

        // The From address keys the session row (cid), the contact row (id) and the stored
        // message.
        String senderId = request.getHeader("From").getAddress();

        // a tagged message is only accepted if an active session has that local tag
        String incomingCpt = request.getHeaderValue("Conversation-Party-Tag");
        // Any non-empty tag starts as rejected and is accepted only if the scan below finds an
        // active row with that localCpt; an untagged message is never rejected.
        if (incomingCpt != null && !TextUtils.isEmpty(incomingCpt))
            closedSession = true;
        String cptUsedForQuery = "";

        // The tag test and the sender test are independent, so the tag may match any active row.
        // If several active rows share the sender, the last one scanned supplies the tag used
        // below.
        for (sessionCursor.moveToPosition(-1); sessionCursor.moveToNext(); ) {
            if (incomingCpt != null && !TextUtils.isEmpty(incomingCpt) && sessionCursor.getString(sessionCursor.getColumnIndex("localCpt")).trim().equals(incomingCpt.trim()) && sessionCursor.getInt(sessionCursor.getColumnIndex("active")) == 1)
                closedSession = false;
            if (sessionCursor.getString(sessionCursor.getColumnIndex("cid")).equals(senderId)
                    && sessionCursor.getInt(sessionCursor.getColumnIndex("active")) == 1) {
                isNewSession = false;
                cptUsedForQuery = sessionCursor.getString(sessionCursor.getColumnIndex("localCpt"));
            }
        }

        if (closedSession) {
            // The 440 status goes back on the response; nothing is stored and no session or
            // contact is created.
            response.setStatus(440, "Conversation closed");
            return;
        }

        if (isNewSession) {
            // The random local tag is what sendMessage later puts in Reply-To and what a later
            // incoming Conversation-Party-Tag must match.
            cpt = UUID.randomUUID().toString();

            ContentValues values = new ContentValues();
            values.put("time", System.currentTimeMillis());
            values.put("cid", senderId);
            if (request.getHeader("Reply-To") != null) {
                values.put("replyTo", request.getHeader("Reply-To").getUri());
            }
            values.put("dispName", request.getHeader("From").getDisplayName());
            if (request.getHeader("Reply-To") != null) {
                values.put("remoteCpt", request.getHeader("Reply-To").getParameter("conversation-party-tag"));
            }
            values.put("localCpt", cpt);
            // Stored as true; the scans in onResponse and sendMessage test for the integer 1.
            values.put("active", true);

            resolver.insert(ContactsProvider.IMSESSIONS_URI, values);

        }
        else {
            cpt = cptUsedForQuery;
            ContentValues values = new ContentValues();
            if (request.getHeader("Reply-To") != null) {
                values.put("replyTo", request.getHeader("Reply-To").getUri());
                values.put("remoteCpt", request.getHeader("Reply-To").getParameter("conversation-party-tag"));
            }
            values.put("dispName", request.getHeader("From").getDisplayName());
            values.put("time", System.currentTimeMillis());

            // Keyed by cid and localCpt, so only the active session row used for this message
            // receives the new replyTo, remoteCpt, name and time.
            resolver.update(ContactsProvider.IMSESSIONS_URI, values, "cid = ? AND localCpt = ?", new String[]{senderId, cpt});

        }

        // lookup for contact
        Cursor contactCursor = resolver.query(ContactsProvider.RAW_CONTACTS_URI, new String[]{"id"},
                "id = ?", new String[]{senderId}, null);
        if (contactCursor != null)
            try {
                // A first message from an unknown sender creates its contact row with versions "1"
                // and both sync states UPDATING; the insert URI ends with the sender id.
                if (contactCursor.getCount() < 1) { // new contact
                    ContentValues values = new ContentValues();
                    values.put("id", senderId);

                    values.put("imgver", "1");
                    values.put("vcaver", "1");

                    values.put("imgSync", ContactsProvider.SyncState.UPDATING.name());
                    values.put("vcardSync", ContactsProvider.SyncState.UPDATING.name());

                    resolver.insert(Uri.withAppendedPath(ContactsProvider.CONTACTS_URI, senderId), values);
                }
            } finally {
                contactCursor.close();
            }

        ContentValues values = new ContentValues();
        values.put("cid", senderId);

        MessageType type = MessageType.INCOMING_MESSAGE;
        // Any body containing this phrase is stored as an information message instead of an
        // incoming one.
        if (request.getBody().contains("Could not be delivered:"))
            type = MessageType.INFORMATION_MESSAGE;

        values.put("mType", type.name());
        values.put("mData", request.getBody());
        values.put("mId", request.getId());
        values.put("session", cpt);
        values.put("time", System.currentTimeMillis());
        // Incoming rows are stored with isRead true, outgoing ones with false.
        values.put("isRead", true);

        Uri newMessageUri = resolver.insert(ContactsProvider.IMMESSAGES_URI, values);

        // Observers are told only when the provider returned a URI for the new row.
        if (newMessageUri != null)
            resolver.notifyChange(newMessageUri, null);

        // Example: with activeChatId "x" and an existing session tagged "x" there is no
        // notification; a new session, or any other tag, notifies.
        if (isNewSession || !cpt.equals(activeChatId))
            showNotification(cpt, request.getHeader("From").getDisplayName());

        // Test broadcasts go out only when the app runs under the autotest package; the stored
        // ContentValues ride along as the message extra.
        if("com.evrizo.mobile.android.autotest".equals(EvrizoApplication.getInstance().getPackageName())) {
            Intent intent = new Intent("BROADCAST_CHAT_MESSAGE");
            intent.setPackage("com.evrizo.mobile.android.autotest");
            intent.putExtra("state", "MESSAGE_RECEIVED");
            intent.putExtra("message", values);
            EvrizoApplication.getInstance().sendBroadcast(intent);
        }

    }

    /**
     * Shows the newest stored message of the session, falling back to an empty text and the
     * current time when none is found.
     */
    public void showNotification(String cpt, String peerName) {
        long timestamp = System.currentTimeMillis();
        String message = EvrizoApplication.getInstance().getString(R.string.notification_im, peerName);
        String lastMessage = "";

        Cursor msgCursor = resolver.query(ContactsProvider.IMMESSAGES_URI, null, "session = ? ", new String[]{cpt}, "time DESC LIMIT 1");
        if (msgCursor != null)
            try {

                if (msgCursor.getCount() > 0) {
                    if (msgCursor.moveToFirst()) {
                        lastMessage = msgCursor.getString(msgCursor.getColumnIndex("mData"));
                        if (lastMessage.contains("\n"))
                            lastMessage = lastMessage.substring(lastMessage.lastIndexOf("\n")).trim();
                        timestamp = msgCursor.getLong(msgCursor.getColumnIndex("time"));
                    }
                }
            } finally {
                msgCursor.close();
            }

        NotificationHandler.getInstance(EvrizoApplication.getInstance()).showNotification(1,
                EvrizoApplication.getInstance().getString(R.string.notification_im, peerName), message,
                lastMessage, timestamp, cpt);
        // Flags chats as enabled in the menu notification preferences each time a notification is
        // shown.
        new MenuNotificationPrefs(EvrizoApplication.getInstance()).setChatsEnabled(true);
    }

    /**
     * Deletes every message and session row, then notifies both URIs so observers reload.
     */
    public void clearHistory() {
        EvrizoApplication.getInstance().getContentResolver().delete(ContactsProvider.IMMESSAGES_URI, null, null);
        EvrizoApplication.getInstance().getContentResolver().delete(ContactsProvider.IMSESSIONS_URI, null, null);
        EvrizoApplication.getInstance().getContentResolver().notifyChange(ContactsProvider.IMMESSAGES_URI, null);
        EvrizoApplication.getInstance().getContentResolver().notifyChange(ContactsProvider.IMSESSIONS_URI, null);
    }

    @Override
    public boolean isActive() {
        // Reports false to the channel every time.
        return false;
    }

    /**
     * senderId is the peer's address here; the message is dropped silently while no channel has
     * been connected.
     */
    public synchronized void sendMessage(String senderId, String messageData) {
        if (chatSession == null)
            return;

        sessionCursor = loadSessions();
        // The loop stops on the first active row for the peer; if none matches, moveToNext fails
        // on the last row and leaves the cursor after the end.
        if (sessionCursor.moveToFirst()) {
            while (!(sessionCursor.getString(sessionCursor.getColumnIndex("cid")).equals(senderId)
                    && sessionCursor.getInt(sessionCursor.getColumnIndex("active")) == 1)) {
                if (!sessionCursor.moveToNext())
                    break;
            }
        }

        // Also true for an empty session table, where moveToFirst fails and the cursor has no
        // rows.
        if (sessionCursor.isAfterLast()) {
            Logger2.debug("evrizo.debug", "ChatsManager active session not found (" + senderId + "). Message not sent");
            logError("no active session");
            return;
        }

        String replyTo;
        // With no stored Reply-To the request goes to "sip:" plus the peer address.
        if (sessionCursor.getString(sessionCursor.getColumnIndex("replyTo")) == null)
            replyTo = "sip:" + senderId;
        else
            replyTo = sessionCursor.getString(sessionCursor.getColumnIndex("replyTo"));
        EventMessage msg = EventMessage.newRequest("MESSAGE", replyTo);
        msg.addHeader("From", "\"" + AppSettings.getInstance().getString(AppSettings.SettingKey.UserDisplayName, "") + "\" <sip:" + AppSettings.getInstance().getUserAddress() + ">");
        // The header carries the user address with the channel's session id as gr and the local
        // tag that onResponse accepts in an incoming Conversation-Party-Tag.
        msg.addHeader("Reply-To", "<sip:" + AppSettings.getInstance().getUserAddress() + ";gr=" + chatSession.getSessionId() + ">;conversation-party-tag=" + sessionCursor.getString(sessionCursor.getColumnIndex("localCpt")));
        // The remote tag is echoed only when one was stored from the peer's Reply-To.
        if (sessionCursor.getString(sessionCursor.getColumnIndex("remoteCpt")) != null)
            msg.addHeader("Conversation-Party-Tag", sessionCursor.getString(sessionCursor.getColumnIndex("remoteCpt")));

        msg.setBody(messageData);

        chatSession.sendNow(msg);

        ContentValues values = new ContentValues();
        // Outgoing rows carry the user's own address, so they are tied to the peer only through
        // the session tag.
        values.put("cid", AppSettings.getInstance().getUserAddress());
        values.put("mType", MessageType.OUTGOING_MESSAGE.name());
        values.put("mData", messageData);
        values.put("session", sessionCursor.getString(sessionCursor.getColumnIndex("localCpt")));
        values.put("time", System.currentTimeMillis());
        values.put("isRead", false);

        Uri newMessageUri = resolver.insert(ContactsProvider.IMMESSAGES_URI, values);

        if (newMessageUri != null)
            resolver.notifyChange(newMessageUri, null);

        if("com.evrizo.mobile.android.autotest".equals(EvrizoApplication.getInstance().getPackageName())) {
            Intent intent = new Intent("BROADCAST_CHAT_MESSAGE");
            intent.setPackage("com.evrizo.mobile.android.autotest");
            intent.putExtra("state", "MESSAGE_SENT");
            intent.putExtra("message", values);
            EvrizoApplication.getInstance().sendBroadcast(intent);
        }

    }

    /**
     * A null room is ignored. A new channel is built when none exists or the room id differs;
     * otherwise the existing channel reconnects.
     */
    public synchronized void connect(ChatRoom channelParams) {
        if (channelParams == null)
            return;

        // sessionParams is set together with chatSession, so it is non-null whenever the second
        // test runs.
        if (chatSession == null || !TextUtils.equals(channelParams.getId(), sessionParams.getId())) {
            sessionParams = channelParams;
            chatSession = EventChannel.createDefault(channelParams);
            chatSession.addListener(this);
            sessionCursor = loadSessions();
        }
        else {
            chatSession.reconnect();
        }
    }

    @Override
    public void onConnected() {
        // Channel state is broadcast only to the autotest package, as in onDisconnected.
        if("com.evrizo.mobile.android.autotest".equals(EvrizoApplication.getInstance().getPackageName())) {
            Intent intent = new Intent("event_channel_state");
            intent.setPackage("com.evrizo.mobile.android.autotest");
            intent.putExtra("state", "CONNECTED");
            EvrizoApplication.getInstance().sendBroadcast(intent);
        }
    }

    @Override
    public void onDisconnected() {
        if("com.evrizo.mobile.android.autotest".equals(EvrizoApplication.getInstance().getPackageName())) {
            Intent intent = new Intent("event_channel_state");
            intent.setPackage("com.evrizo.mobile.android.autotest");
            intent.putExtra("state", "DISCONNECTED");
            EvrizoApplication.getInstance().sendBroadcast(intent);
        }
    }

    @Override
    public void onMessage(EventMessage message) {
        Logger2.debug("eventchannel", "receivedEvent: "+ message.getBody());
    }

    @Override
    public EventFilter getFilter() {
        // Asks the channel for message events only.
        return EventFilter.MESSAGES;
    }

    @Override
    public void onError(EventMessage error) {
        // Error responses are only logged.
        Logger2.debug("eventchannel", "receivedResponse: "+ error.getBody());
    }

    /**
     * Closes the current cursor before querying all session rows; callers must store the result
     * back in sessionCursor so the next call closes it.
     */
    private Cursor loadSessions() {
        if (sessionCursor != null)
            sessionCursor.close();
        return resolver.query(ContactsProvider.IMSESSIONS_URI, null, null, null, null);

    }

    /**
     * Logs under the same tag as the channel callbacks.
     */
    public void logError(String message) {
        Logger2.error("eventchannel", "onError: "+message);
    }
}
