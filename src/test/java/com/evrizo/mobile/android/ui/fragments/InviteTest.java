/*
 * Drives the main screen through two creation flows and checks each result on screen and in the
 * chat service the server writes to. Each test signs in, waits until the app is linked to chat and
 * opens a screen from the menu. It then waits for the dialog fragment by its tag before touching
 * its views, and triggers done through the toolbar menu rather than a click. The server is started
 * once for the class, and its features and the app's settings are reset after each test. The class
 * borrows MeetNowTest's Filter shadow, so the members' autocomplete filters off the main thread.
 */
package com.evrizo.mobile.android.ui.fragments;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.conference.DelayAutoCompleteTextView;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import app.chat.settings.BelrazoHelper;

/**
 * Create a room: the rooms hub's "create room" opens the invite dialog; the named room is
 * made by the server on the chat service and appears in the hub.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = MeetNowTest.PlatformFilter.class)
public class InviteTest {

    /**
     * Shared by both tests for the whole class; users a test adds stay on it, while the features
     * are put back after each test.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    /** The stand-ins and the settings outlive a test: put back the organisation's features and sign out. */
    @After
    public void restore() throws Exception {
        // Collaboration goes off and both conference features go on, whatever a test switched.
        server.feature("collaboration", false, null);
        server.feature("conference", true, null);
        server.feature("conferenceEnhanced", true, null);
        AppSettings.getInstance().clearAll();
    }

    /**
     * Only the rows the RecyclerView currently holds as children are read, so a title scrolled out
     * of view is not found; rows without a room title view are skipped, and an empty list gives an
     * empty result.
     */
    private static List<String> shownTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(R.id.room_title);
            if (title != null) titles.add(title.getText().toString());
        }
        return titles;
    }

    @Test
    public void namedRoomIsCreatedAndListed() throws Exception {
        server.feature("collaboration", true, null);
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        AppSettings settings = AppSettings.getInstance();
        // The values stay pending until commitChanges, and they are committed before the activity
        // is built so it starts with the server address, ticket and user in place.
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket-anna");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "anna");
        settings.commitChanges();
        // setup takes the activity through create, start and resume; get returns the instance that
        // the later clicks and waits use.
        final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        // Linking completes through replies on other threads, so waitFor keeps the main looper
        // running until the helper reports linked.
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        // The menu click swaps the fragment asynchronously; waiting on the container's fragment
        // type keeps the rooms list from being read before it exists.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment);

        shadowOf(main).clickMenuItem(R.id.menu_create_room);
        // Both conditions are needed: the fragment is found by its tag once added, but its view is
        // null until created, and the next lines dereference getView.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("add_room") instanceof InviteDialogFragment
                && main.getSupportFragmentManager().findFragmentByTag("add_room").getView() != null);
        InviteDialogFragment invite = (InviteDialogFragment) main.getSupportFragmentManager().findFragmentByTag("add_room");
        Toolbar toolbar = invite.getView().findViewById(R.id.toolbar);
        // Done shows on the toolbar, not in its overflow; it stays off until the room has a name.
        assertTrue(toolbar.findViewById(R.id.rp_picker_done_item) != null);
        // With the name field still empty, done is disabled.
        assertTrue(!toolbar.getMenu().findItem(R.id.rp_picker_done_item).isEnabled());
        ((EditText) invite.getView().findViewById(R.id.editText)).setText("Launch team");
        // Setting the text alone enables done; no focus change or key event is needed.
        assertTrue(toolbar.getMenu().findItem(R.id.rp_picker_done_item).isEnabled());
        // Runs the done item's action as a tap would, which starts the room creation on the
        // server.
        toolbar.getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        // The title appears only after the server has created the room and the hub has refreshed;
        // the chat service is then checked for a chat of Anna's with that topic.
        waitFor(() -> shownTitles(list).contains("Launch team"));
        List<String> topics = new ArrayList<>();
        for (Chat chat : ChatService.get().chatsOf("anna@example.org")) topics.add(chat.getTopic());
        assertTrue(topics.contains("Launch team"));

        // The room is a stream: the Streams filter lists it, and not a plain group chat.
        ChatService.get().createGroupChat("anna@example.org", "Coffee corner");
        // A group chat made directly on the chat service also shows in the hub list, which gives
        // the stream filter below something to hide.
        waitFor(() -> shownTitles(list).contains("Coffee corner"));
        shadowOf(main).clickMenuItem(R.id.menu_filter_stream);
        // Equality with a one-element list means the stream filter shows exactly one row, the
        // room, and hides the group chat.
        waitFor(() -> shownTitles(list).equals(Collections.singletonList("Launch team")));
        shadowOf(main).clickMenuItem(R.id.menu_filter_all);
    }

    /** The chats screen's "create group chat" makes the named chat with the picked member and opens it. */
    @Test
    public void groupChatWithAPickedMemberIsCreatedAndOpened() throws Exception {
        server.feature("collaboration", true, null);
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        server.addUser("bob", "example.org", "Bob Jones", "+3225550101").collaboration = true;
        // Maps "ticket", the value MainScreen.open stores, to Anna's address, so the server takes
        // the session as hers.
        server.sessions.put("ticket", "anna@example.org");
        final MainFragmentActivity main = MainScreen.open(server, "anna");
        // The create item's visibility is read next, so the collaboration feature must have
        // reached the settings and the link must be up before the menu is checked.
        MainScreen.waitFor(() -> AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false)
                && BelrazoHelper.getInstance(EvrizoApplication.getInstance()).isLinked());
        shadowOf(main).clickMenuItem(R.id.menu_chats);
        MainScreen.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ChatListFragment);
        Menu options = shadowOf(main).getOptionsMenu();
        // The chats screen offers group chat creation here and hides ending all chats.
        assertTrue(options.findItem(R.id.menu_create_binder).isVisible());
        assertFalse(options.findItem(R.id.menu_end_all_chats).isVisible());
        shadowOf(main).clickMenuItem(R.id.menu_create_binder);
        MainScreen.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("add_collab") != null
                && main.getSupportFragmentManager().findFragmentByTag("add_collab").getView() != null);
        View invite = main.getSupportFragmentManager().findFragmentByTag("add_collab").getView();
        // The toolbar title shows that the dialog tagged add_collab opened in its group chat form.
        assertEquals(main.getString(R.string.collaboration_context_menu_create_group_chat),
                String.valueOf(((Toolbar) invite.findViewById(R.id.toolbar)).getTitle()));
        ((EditText) invite.findViewById(R.id.editText)).setText("Launch crew");
        final DelayAutoCompleteTextView members = invite.findViewById(R.id.participants_edit_text);
        members.setText("bob");
        // Typing starts a server search; the wait ends when exactly one suggestion, Bob's, is in
        // the adapter.
        MainScreen.waitFor(() -> members.getAdapter().getCount() == 1);
        // The suggestion picked from the drop-down list (a list over the same adapter).
        ListView dropDown = new ListView(main);
        dropDown.setAdapter(members.getAdapter());
        // The listener gets a ListView over the members' adapter as its parent, so an item looked
        // up through the parent at position 0 is Bob's suggestion.
        members.getOnItemClickListener().onItemClick(dropDown, null, 0, 0);
        ((Toolbar) invite.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        // Waits for the dialog to be removed and for the container to show a chat screen;
        // shownChat stays null until the new chat opens.
        MainScreen.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("add_collab") == null
                && shownChat(main) != null);
        String chatId = shownChat(main).getArguments().getString("chatId");
        assertEquals("Launch crew", ChatService.get().chatData(chatId).topic);
        // The members are exactly the creator and the picked member, compared as sets so their
        // order does not matter.
        assertEquals(new HashSet<>(Arrays.asList("anna@example.org", "bob@example.org")), ChatService.get().chatData(chatId).members.keySet());
    }

    /** The chat's screen when it is the shown one ("chatObj" in its arguments), else null. */
    private static androidx.fragment.app.Fragment shownChat(MainFragmentActivity main) {
        androidx.fragment.app.Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The checks run in order, so a missing fragment or missing arguments gives null rather
        // than an exception, and waitFor keeps polling.
        return shown != null && shown.getArguments() != null && shown.getArguments().containsKey("chatObj") ? shown : null;
    }
}
