package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.sdk.chat.model.Chat;
import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.mobile.android.AppSettings;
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import app.chat.settings.BelrazoHelper;

/**
 * Create a room (R5): the rooms hub's "create room" opens the invite dialog; the named room is
 * made by the server on the chat service and appears in the hub.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class InviteTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    /** The stand-ins and the settings outlive a test: put back the organisation's features and sign out. */
    @After
    public void restore() throws Exception {
        server.feature("collaboration", false, null);
        server.feature("conference", true, null);
        server.feature("conferenceEnhanced", true, null);
        AppSettings.getInstance().clearAll();
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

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
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket-anna");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "anna");
        settings.commitChanges();
        final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment);

        shadowOf(main).clickMenuItem(R.id.menu_create_room);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("add_room") instanceof InviteDialogFragment
                && main.getSupportFragmentManager().findFragmentByTag("add_room").getView() != null);
        InviteDialogFragment invite = (InviteDialogFragment) main.getSupportFragmentManager().findFragmentByTag("add_room");
        Toolbar toolbar = invite.getView().findViewById(R.id.toolbar);
        // Done stays off until the room has a name.
        assertTrue(!toolbar.getMenu().findItem(R.id.rp_picker_done_item).isEnabled());
        ((EditText) invite.getView().findViewById(R.id.editText)).setText("Launch team");
        assertTrue(toolbar.getMenu().findItem(R.id.rp_picker_done_item).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        waitFor(() -> shownTitles(list).contains("Launch team"));
        List<String> topics = new ArrayList<>();
        for (Chat chat : ChatService.get().chatsOf("anna@example.org")) topics.add(chat.getTopic());
        assertTrue(topics.contains("Launch team"));
    }
}
