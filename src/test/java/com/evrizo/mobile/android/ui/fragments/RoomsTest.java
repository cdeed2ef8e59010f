/*
 * Drives the collaboration rooms screens end to end under Robolectric, against a TelephonyServer
 * started once for the whole class. Every test turns the collaboration feature on and signs in,
 * most through signedInMainScreen. It then waits until the chat helper reports the account linked,
 * creates chats directly in the ChatService singleton, and moves through the screens by menu
 * clicks and row taps. Assertions check the fragment in R.id.fragment_container and the data
 * ChatService holds. The server, AppSettings and ChatService all live for the whole process.
 * restore() puts the features and settings back after each test, but chats made by one test stay
 * in ChatService for the next unless a test clears them.
 */
package com.evrizo.mobile.android.ui.fragments;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.BelrazoCredentialsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import app.chat.settings.BelrazoHelper;

/**
 * The rooms hub: signed in on the stand-ins with collaboration on, the main screen links the
 * chat account with the server's credentials; its menu opens the rooms, which list the user's chats.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class RoomsTest {

    /**
     * Shared by every test in the class; features switched on it persist until restore() sets them
     * back.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        // Started before any test so that signedInMainScreen can store this server's address from
        // getAddress() as the sign-in target.
        server = TelephonyServer.start();
    }

    /** The stand-ins and the settings outlive a test: put back the organisation's features and sign out. */
    @After
    public void restore() throws Exception {
        // These values are the baseline every test here starts from: collaboration off, conference
        // and conferenceEnhanced on. The tests that switch conferenceEnhanced off rely on this to
        // undo it.
        server.feature("collaboration", false, null);
        server.feature("conference", true, null);
        server.feature("conferenceEnhanced", true, null);
        // Dropping the stored ticket and user means the next sign-in starts from nothing rather
        // than resuming the previous test's session.
        AppSettings.getInstance().clearAll();
    }

    /** Stores what sign-in stores and opens the main screen. */
    private static MainFragmentActivity signedInMainScreen() {
        // The server must know the user before the activity signs in with the ticket stored below.
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        AppSettings settings = AppSettings.getInstance();
        // Pending values take effect only at commitChanges, and the activity is built after the
        // commit so its startup reads the signed-in state.
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket-anna");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "anna");
        settings.commitChanges();
        // setup() runs the activity through create, start, resume and visible, so the main screen
        // is fully shown when returned.
        return Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
    }

    /**
     * Collects the room titles of the rows currently attached to the list. Rows outside the
     * laid-out area are not children and are missed, and children without R.id.room_title are
     * skipped.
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
    public void roomsListTheLinkedUsersChats() throws Exception {
        server.feature("collaboration", true, null);
        MainFragmentActivity main = signedInMainScreen();
        final BelrazoHelper belrazo = BelrazoHelper.getInstance(EvrizoApplication.getInstance());
        // Waiting for the link first means the chat profile checked next is the one bound by this
        // sign-in.
        waitFor(belrazo::isLinked);
        // The chat profile id is the user name and domain joined by '@', the same form passed as
        // owner to createGroupChat below.
        assertEquals("anna@example.org", com.belrazo.sdk.ChatClient.getMyProfile().getUniqueId());
        // Chats are made directly in ChatService rather than through the UI, so the rooms list has
        // to pick them up when it loads.
        String design = ChatService.get().createGroupChat("anna@example.org", "Design review").getId();
        String release = ChatService.get().createGroupChat("anna@example.org", "Release planning").getId();

        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        // The menu click commits the fragment asynchronously, so the test waits for RoomsFragment
        // before looking the list up.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment);
        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        // The condition holds only once both chats are bound to attached rows, whatever order the
        // list fills in.
        waitFor(() -> shownTitles(list).contains("Design review") && shownTitles(list).contains("Release planning"));

        // Under the Favourites filter, the reload after a room is pinned lists every pinned room.
        ChatService.get().setFavorite("anna@example.org", design, true);
        // The filter is chosen after the first pin, so the list must show exactly one row, the
        // pinned chat.
        shadowOf(main).clickMenuItem(R.id.menu_filter_favourites);
        waitFor(() -> shownTitles(list).equals(Collections.singletonList("Design review")));
        // Pinning a second room while the filter is active must reload the list by itself. The
        // wait for two rows fails if the list refreshes only when the filter changes.
        ChatService.get().setFavorite("anna@example.org", release, true);
        waitFor(() -> shownTitles(list).size() == 2);
        shadowOf(main).clickMenuItem(R.id.menu_filter_all);
    }

    /** A user with no rooms sees the hub's empty view, whose conference shortcut opens the conference editor over their list. */
    @Test
    public void aHubWithoutRoomsOffersItsShortcuts() throws Exception {
        server.feature("collaboration", true, null);
        // Switched off for this test only, since restore() turns it back on. The end of the test
        // expects the shortcut to open ConferenceListFragment with its add_conf editor.
        server.feature("conferenceEnhanced", false, null);
        // Anna has no rooms (an earlier test of this class may have made some).
        ChatService.get().chats.clear();
        final MainFragmentActivity main = signedInMainScreen();
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        // The flag reaches AppSettings from the server asynchronously. Waiting for the stored
        // value to read false (with true as the default) makes sure the hub sees the updated flag.
        waitFor(() -> !AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, true));
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        // The empty view is null until RoomsFragment has inflated, hence the null check before
        // reading its visibility.
        waitFor(() -> main.findViewById(R.id.empty) != null && main.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertEquals(main.getString(R.string.rooms_empty_title), ((TextView) main.findViewById(R.id.no_conf_title)).getText().toString());
        // A positive height shows both shortcuts were laid out, not merely present with no size.
        assertTrue(main.findViewById(R.id.create_room_layout).getHeight() > 0 && main.findViewById(R.id.create_conf_layout).getHeight() > 0);
        main.findViewById(R.id.create_conf_layout).performClick();
        // Both conditions are checked in one wait: the conference list replaces the hub, and an
        // editor tagged add_conf is present.
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof ConferenceListFragment
                && main.getSupportFragmentManager().findFragmentByTag("add_conf") != null);
    }

    /** Long-presses the row and picks the entry of its context menu titled so. */
    static void pickFromMenu(MainFragmentActivity main, View row, int title) {
        // The long press shows the row's context menu as a dialog, and idling the main looper lets
        // it be created before ShadowDialog is asked for the latest one.
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The cast expects the context menu to be a platform AlertDialog backed by a list.
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Each entry is matched by its toString against the resolved title string, and every match
        // is clicked. If nothing matches, nothing is clicked and the caller's next wait is what
        // fails.
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (main.getString(title).equals(menu.getListView().getAdapter().getItem(i).toString())) shadowOf(menu).clickOnItem(i);
        }
    }

    /** A room's menu opens the room's schedule, and deletes the room its owner picks it for. */
    @Test
    public void aRoomsMenuOpensItsScheduleAndDeletesIt() throws Exception {
        server.feature("collaboration", true, null);
        // Switched off here and restored by restore(); the schedule's menu checked below depends
        // on it.
        server.feature("conferenceEnhanced", false, null);
        final MainFragmentActivity main = signedInMainScreen();
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        // As above, the test waits until the flag read back from the server is stored as false
        // before opening the hub.
        waitFor(() -> !AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, true));
        // The returned id is compared later with the schedule's argument and used to check the
        // deletion.
        final String chatId = ChatService.get().createGroupChat("anna@example.org", "Roadmap").getId();
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        // The null check short-circuits, so rowTitled is never handed a list that the hub has not
        // inflated yet.
        waitFor(() -> main.findViewById(R.id.rv_chat_list) != null && rowTitled(main.findViewById(R.id.rv_chat_list), "Roadmap") != null);

        // The details entry opens RoomScheduleFragment, which receives the chat id under the
        // argument key binderId.
        pickFromMenu(main, rowTitled(main.findViewById(R.id.rv_chat_list), "Roadmap"), R.string.rooms_details);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomScheduleFragment);
        assertEquals(chatId, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments().getString("binderId"));
        // The room has no conferences yet: the schedule says so.
        assertEquals(View.VISIBLE, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView().findViewById(android.R.id.empty).getVisibility());
        // The schedule's menu offers only what the schedule does (rooms off: a group chat).
        RoomScheduleFragment schedule = (RoomScheduleFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // A PopupMenu supplies an empty Menu and an inflater, so the fragment's option callbacks
        // can be run directly without an action bar.
        PopupMenu own = new PopupMenu(main, schedule.getView());
        schedule.onCreateOptionsMenu(own.getMenu(), own.getMenuInflater());
        schedule.onPrepareOptionsMenu(own.getMenu());
        List<String> offered = new ArrayList<>();
        // Only visible items count, so the list reflects what onPrepareOptionsMenu left shown
        // rather than everything inflated.
        for (int i = 0; i < own.getMenu().size(); i++) if (own.getMenu().getItem(i).isVisible()) offered.add(own.getMenu().getItem(i).getTitle().toString());
        assertEquals(Collections.singletonList(main.getString(R.string.collaboration_context_menu_create_group_chat)), offered);
        // After popping back to the hub, the row is looked up again on the list found now, not
        // reused from before.
        main.getSupportFragmentManager().popBackStack();
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment
                && rowTitled(main.findViewById(R.id.rv_chat_list), "Roadmap") != null);

        // Deleting asks for confirmation in an androidx AlertDialog, a different class from the
        // platform dialog of the context menu. Its positive button confirms.
        pickFromMenu(main, rowTitled(main.findViewById(R.id.rv_chat_list), "Roadmap"), R.string.rooms_delete);
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Both must hold: ChatService marks the chat data deleted, and the row is gone from the
        // list.
        waitFor(() -> ChatService.get().chatData(chatId).deleted && rowTitled(main.findViewById(R.id.rv_chat_list), "Roadmap") == null);
    }

    /**
     * Returns the first attached row whose R.id.room_title equals the title, or null.
     * contentEquals compares against the CharSequence without converting it.
     */
    static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.room_title);
            if (view != null && title.contentEquals(view.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * A depth-first walk that collects the root and every descendant that is an instance of type,
     * in child order. EditText is a TextView, so a search for TextView includes input fields too.
     */
    private static <T extends View> List<T> viewsOf(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(viewsOf(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    /** Tapping a room opens its chat over the hub; a sent message lands in the chat's feed. */
    @Test
    public void tappingARoomOpensItsChatWhereAMessageIsSent() throws Exception {
        server.feature("collaboration", true, null);
        final MainFragmentActivity main = signedInMainScreen();
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        // Created after the link so it belongs to the signed-in account; its id is checked against
        // the chat screen's arguments.
        final String chatId = ChatService.get().createGroupChat("anna@example.org", "Support desk").getId();
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment);
        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        waitFor(() -> rowTitled(list, "Support desk") != null);

        // A plain tap on a row opens the chat, which replaces RoomsFragment in the container.
        rowTitled(list, "Support desk").performClick();
        // Any fragment other than RoomsFragment is accepted, and the chatId argument checked next
        // identifies which room it shows.
        waitFor(() -> !(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment));
        View chat = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals(chatId, main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getArguments().getString("chatId"));
        // The first EditText found in the chat view is taken as the message input.
        viewsOf(chat, EditText.class).get(0).setText("Hello team");
        // Buttons are matched by the literal text Send, and every match is clicked.
        for (Button button : viewsOf(chat, Button.class)) {
            if ("Send".contentEquals(button.getText())) button.performClick();
        }
        // A feed line is a non-editable TextView ending in a colon, a space and the message.
        // EditText is excluded because it is also a TextView and may still hold the typed text.
        waitFor(() -> {
            for (TextView line : viewsOf(chat, TextView.class)) {
                if (!(line instanceof EditText) && line.getText().toString().endsWith(": Hello team")) return true;
            }
            return false;
        });
        // The chat was created empty in this test, so the sent message is the first entry in its
        // feed.
        assertEquals("Hello team", ChatService.get().chatData(chatId).feed.get(0).text);
    }

    /** The main screen signed in as another user unlinks the chat account and links it as that user. */
    @Test
    public void anotherUserRelinksTheChatAccount() throws Exception {
        server.feature("collaboration", true, null);
        // Both users are registered so that each sign-in below succeeds.
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        server.addUser("bob", "example.org", "Bob Jones", "+3225550101");
        // A user's link is done (the next may start) once the chat helper reports success while that user is linked.
        AtomicReference<String> linkedAtSuccess = new AtomicReference<>();
        // The listener stays registered on the helper singleton after this test; it records which
        // user ChatService had linked at each reported success.
        BelrazoHelper.getInstance(EvrizoApplication.getInstance()).addLinkListener(new BelrazoHelper.LinkListener() {
            // Reading linkedUserId at the moment of success tells a success for the previous user
            // apart from the one awaited.
            public void onSuccess() { linkedAtSuccess.set(ChatService.get().linkedUserId); }
            public void onFailure() { }
        });
        // An earlier test of this class may have linked anna already: her sign-in then links nothing.
        final boolean annaLinked = "anna@example.org".equals(ChatService.get().linkedUserId);
        MainScreen.open(server, "anna");
        // Besides the link, the wait needs the stored credentials to have a client id, so the
        // first user's link is saved before the sign-in switches users.
        MainScreen.waitFor(() -> (annaLinked || "anna@example.org".equals(linkedAtSuccess.get()))
                && BelrazoCredentialsManager.getInstance().loadCredentials().hasClientId());
        // Signing in as another user must unlink and relink; the wait ends only when success is
        // reported with that user linked.
        MainScreen.open(server, "bob");
        MainScreen.waitFor(() -> "bob@example.org".equals(linkedAtSuccess.get()));
        // Back as anna, whom this class's other tests sign in as.
        MainScreen.open(server, "anna");
        MainScreen.waitFor(() -> "anna@example.org".equals(linkedAtSuccess.get()));
    }

    /** In a chat opened from the rooms, the file entry's picked file lands in the chat's feed. */
    @Test
    public void aFilePickedInAChatLandsInItsFeed() throws Exception {
        server.feature("collaboration", true, null);
        final MainFragmentActivity main = signedInMainScreen();
        MainScreen.waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        final String chatId = ChatService.get().createGroupChat("anna@example.org", "Shared files").getId();
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        MainScreen.waitFor(() -> main.findViewById(R.id.rv_chat_list) != null && rowTitled(main.findViewById(R.id.rv_chat_list), "Shared files") != null);
        rowTitled(main.findViewById(R.id.rv_chat_list), "Shared files").performClick();
        // shownChat returns null until a fragment whose arguments contain chatObj fills the
        // container.
        MainScreen.waitFor(() -> shownChat(main) != null);
        View chat = shownChat(main).getView();
        // The file button is found by the localized file_label text, and every match is clicked.
        for (Button button : viewsOf(chat, Button.class)) {
            if (main.getString(R.string.file_label).contentEquals(button.getText())) button.performClick();
        }
        // The app may start other activities for a result first. The loop skips them until the one
        // with request code 42, the one this test answers as the file pick.
        ShadowActivity.IntentForResult picker = shadowOf(main).getNextStartedActivityForResult();
        while (picker.requestCode != 42) picker = shadowOf(main).getNextStartedActivityForResult();
        // The file is written to the app's files directory so that its file Uri can be read back.
        File file = new File(main.getFilesDir(), "agenda.txt");
        Files.write(file.toPath(), "Q3 agenda".getBytes(StandardCharsets.UTF_8));
        // receiveResult hands RESULT_OK and the file Uri to the activity as if the picker had
        // returned them.
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        // One feed entry means a single upload; its name and bytes are then compared with the file
        // written above.
        MainScreen.waitFor(() -> ChatService.get().chatData(chatId).feed.size() == 1);
        assertEquals("agenda.txt", ChatService.get().chatData(chatId).feed.get(0).fileName);
        assertEquals("Q3 agenda", new String(ChatService.get().chatData(chatId).feed.get(0).content, StandardCharsets.UTF_8));
    }

    /** The chat's screen when it is the shown one ("chatObj" in its arguments), else null. */
    private static androidx.fragment.app.Fragment shownChat(MainFragmentActivity main) {
        androidx.fragment.app.Fragment shown = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // Without arguments, or without a chatObj key in them, the fragment counts as not shown.
        return shown != null && shown.getArguments() != null && shown.getArguments().containsKey("chatObj") ? shown : null;
    }
}
