/*
 * Exercises chat in both directions against a local TelephonyServer. OtherClient wraps the
 * program's own EventChannel, posting as the second account and collecting callbacks into
 * synchronized lists that the test thread polls. The test sends a MESSAGE request from that
 * channel, follows it into the chat list and then the conversation, and sends a reply from the UI.
 * That reply must reach OtherClient carrying the conversation tag from the first message's
 * Reply-To header. The test then ends the chat, sends again under that tag, and expects a 440
 * error response while the chat list stays empty.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.channel.ChannelListener;
import app.channel.ChatRoom;
import app.channel.EventChannel;
import app.channel.EventFilter;
import app.channel.EventMessage;
import app.channel.SessionCallback;

/**
 * An instant message another user sends over the server's event channel shows in the main
 * screen's chat list; its row opens the conversation, and the reply typed there reaches the other
 * user's client. Once the user ends the conversation, a message still carrying its tag is refused.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(qualifiers = "h1600dp")
public class ChatTest {

    /**
     * Both accounts are added once for the class, before any test signs in.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("lotte", "example.org", "Lotte Claes", "+3225550301");
        server.addUser("bram", "example.org", "Bram Jacobs", "+3225550302");
    }

    @After
    public void signOut() {
        // Clears the settings left by the signed-in account, so later classes start without them.
        AppSettings.getInstance().clearAll();
    }

    /** The other user's client: the program's own event channel, polled as bram. */
    private static final class OtherClient implements ChatRoom, ChannelListener {
        /**
         * Synchronized lists, because the channel's callbacks and the test's waitFor polling may
         * run on different threads. received holds the request argument of each onResponse, and
         * that is where the app's reply shows up.
         */
        final List<EventMessage> received = Collections.synchronizedList(new ArrayList<>());
        /**
         * Filled by onError; the refusal of the late message lands here and is matched to it by
         * message id.
         */
        final List<EventMessage> answers = Collections.synchronizedList(new ArrayList<>());
        final EventChannel channel;

        OtherClient() {
            // The channel takes this object as its ChatRoom, and so takes its base URL, client ID
            // and publish caps from the overrides below; addListener then routes its callbacks
            // back to the same object.
            channel = EventChannel.createDefault(this);
            channel.addListener(this);
        }

        @Override public String getId() { return getBaseUrl(); }
        /**
         * Points the channel at the server's event channel path for the second account; getId
         * reuses this URL.
         */
        @Override public String getBaseUrl() { return server.getAddress() + "/api/eventchannel/example.org/bram"; }
        @Override public String getDeviceId() { return null; }
        @Override public String getClientId() { return "bram-ticket"; }
        /**
         * Only MESSAGE is declared as publishable, which covers both requests this test sends.
         */
        @Override public Set<String> getPublishCaps() { return new HashSet<>(Collections.singleton("MESSAGE")); }
        @Override public Set<String> getSubscriptions() { return new HashSet<>(); }
        @Override public SessionCallback getSessionCallback() { return null; }

        @Override public boolean isActive() { return false; }
        @Override public void onMessage(EventMessage message) { }
        /**
         * The MESSAGES filter limits the callbacks to message traffic; onMessage stays empty
         * because the test reads results only from onResponse and onError.
         */
        @Override public EventFilter getFilter() { return EventFilter.MESSAGES; }
        @Override public void onResponse(EventMessage request, EventMessage response) { received.add(request); }
        @Override public void onError(EventMessage message) { answers.add(message); }
        @Override public void onConnected() { }
        @Override public void onDisconnected() { }
    }

    @Test
    public void messagesBothWays() throws Exception {
        MainFragmentActivity main = MainScreen.open(server, "lotte");
        OtherClient bram = new OtherClient();
        EventMessage hello = EventMessage.newRequest("MESSAGE", "sip:lotte@example.org");
        hello.addHeader("From", "\"Bram Jacobs\" <sip:bram@example.org>");
        // The conversation-party-tag parameter set here must come back on the app's reply as a
        // Conversation-Party-Tag header, which is checked further down.
        hello.addHeader("Reply-To", "<sip:bram@example.org>;conversation-party-tag=bram-1");
        hello.setBody("Lunch at noon?");
        bram.channel.sendNow(hello);

        // The chat list shows bram's conversation with his message.
        shadowOf(main).clickMenuItem(R.id.menu_chats);
        MainScreen.waitFor(() -> main.findViewById(R.id.rv_chat_list) != null);
        RecyclerView list = main.findViewById(R.id.rv_chat_list);
        // Row 0 must be this conversation, showing the message body as unread text; the count of 2
        // also covers the list's other item.
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 2 && MainScreen.row(list, 0) != null
                && "Lunch at noon?".equals(((TextView) MainScreen.row(list, 0).findViewById(R.id.imsession_rom_unread)).getText().toString()));
        assertEquals("Bram Jacobs", ((TextView) MainScreen.row(list, 0).findViewById(R.id.contact_row_name)).getText().toString());
        assertEquals("1", ((TextView) MainScreen.row(list, 0).findViewById(R.id.NumberOfMessages)).getText().toString());

        // The row opens the conversation.
        MainScreen.row(list, 0).performClick();
        MainScreen.waitFor(() -> main.findViewById(R.id.IMTitle) != null);
        assertEquals(main.getString(R.string.chat_with, "Bram Jacobs"), ((TextView) main.findViewById(R.id.IMTitle)).getText().toString());
        ChatFragment chat = (ChatFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The conversation opens holding the one received message; the reply below makes it two.
        MainScreen.waitFor(() -> chat.getListAdapter().getCount() == 1);

        // The reply goes to bram's client and joins the conversation.
        ((EditText) main.findViewById(R.id.EditText01)).setText("Yes, see you there");
        main.findViewById(R.id.send_im_button).performClick();
        MainScreen.waitFor(() -> chat.getListAdapter().getCount() == 2);
        MainScreen.waitFor(() -> !bram.received.isEmpty());
        EventMessage reply = bram.received.get(0);
        assertEquals("Yes, see you there", reply.getBody());
        // The reply is checked three ways: the sender's address in From, the tag echoed back, and
        // the server's own log of instant messages.
        assertEquals("lotte@example.org", reply.getHeader("From").getAddress());
        assertEquals("bram-1", reply.getHeaderValue("Conversation-Party-Tag"));
        assertTrue(server.instantMessages.stream().anyMatch(m ->
                "lotte@example.org".equals(m.optString("from")) && "bram@example.org".equals(m.optString("to"))));

        // Ending the conversation closes it: bram's answer under its tag is refused (440) and shows nowhere.
        shadowOf(main).clickMenuItem(R.id.menu_end_chat);
        // Ending the chat returns to the chat list: the conversation title is gone while the list
        // view is back.
        MainScreen.waitFor(() -> main.findViewById(R.id.rv_chat_list) != null && main.findViewById(R.id.IMTitle) == null);
        RecyclerView sessions = main.findViewById(R.id.rv_chat_list);
        MainScreen.waitFor(() -> sessions.getAdapter().getItemCount() == 0);
        // Addressed to the Reply-To URI from the app's reply, with the tag taken from that
        // header's parameter, so it targets the conversation that was just ended.
        EventMessage late = EventMessage.newRequest("MESSAGE", reply.getHeader("Reply-To").getUri());
        late.addHeader("From", "\"Bram Jacobs\" <sip:bram@example.org>");
        late.addHeader("Conversation-Party-Tag", reply.getHeader("Reply-To").getParameter("conversation-party-tag"));
        late.setBody("Too late?");
        bram.channel.sendNow(late);
        MainScreen.waitFor(() -> bram.answers.stream().anyMatch(a -> late.getId().equals(a.getId())));
        EventMessage refusal = bram.answers.stream().filter(a -> late.getId().equals(a.getId())).findFirst().get();
        // An error response keeps the request's id, and its string form begins with the direction,
        // method and status code.
        assertTrue(refusal.toString().startsWith("RESPONSE MESSAGE 440 "));
        // Idles the main looper and sleeps in 25 steps of 20 ms, about half a second in total, so
        // that a message accepted by mistake would have time to appear before the count is
        // checked.
        for (int i = 0; i < 25; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertEquals(0, sessions.getAdapter().getItemCount());
    }
}
