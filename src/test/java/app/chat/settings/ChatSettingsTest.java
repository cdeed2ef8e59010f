/*
 * Robolectric tests that sign a user in against a local TelephonyServer with collaboration on and
 * create group chats directly through ChatService. They then drive the main screen from the rooms
 * list to the chat's row and on to its settings fragment and that fragment's dialogs. Each step
 * polls with waitFor until the chat service or the views show the result. The server starts once
 * and both tests share it. After each test the feature is switched off and all settings are
 * cleared, so each test signs in again through signedInMainScreen.
 */
package app.chat.settings;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.CompletionInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.conference.DelayAutoCompleteTextView;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.ui.fragments.MeetNowTest;
import com.evrizo.mobile.android.ui.fragments.RoomsFragment;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * Chat settings: in a chat opened from the rooms hub, the main screen's menu opens the
 * chat's settings, whose topic, mute and delete or leave act on the chat service.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = MeetNowTest.PlatformFilter.class)
public class ChatSettingsTest {

    /**
     * Started once for the whole class in startServer, not per test.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @After
    public void restore() throws Exception {
        // Undoes the feature switch that signedInMainScreen turns on and clears the sign-in values
        // it committed, so the next test starts signed out.
        server.feature("collaboration", false, null);
        AppSettings.getInstance().clearAll();
    }

    /**
     * Turns collaboration on and registers the user on the server, then stores the sign-in
     * settings. It builds and sets up the main activity and waits until the chat helper reports
     * the account linked. Only after that link do the tests create chats and open screens.
     */
    private static MainFragmentActivity signedInMainScreen() throws Exception {
        server.feature("collaboration", true, null);
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket-anna");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "anna");
        // The pending values take effect on commitChanges, which comes before the activity is
        // built so the activity starts with them.
        settings.commitChanges();
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        return main;
    }

    /**
     * Looks only at the rows the RecyclerView has laid out at this moment and matches room_title
     * exactly. It returns null when no row matches, which is why callers poll it with waitFor.
     */
    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.room_title);
            if (view != null && title.contentEquals(view.getText())) return list.getChildAt(i);
        }
        return null;
    }

    /**
     * Depth-first search that returns the first EditText, the root included, or null. It finds the
     * topic dialog's input without knowing its id.
     */
    private static EditText editTextIn(View root) {
        if (root instanceof EditText) return (EditText) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                EditText found = editTextIn(((ViewGroup) root).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * Depth-first search, root first, for a TextView whose text equals the given text exactly; the
     * first match in that order wins.
     */
    private static TextView textIn(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = textIn(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The fragment now in the main container, or null while none is attached.
     */
    private static Fragment shown(MainFragmentActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Rooms → the chat's row → the menu's chat settings; returns the settings' view. */
    private static View openSettingsOf(MainFragmentActivity main, String topic) throws Exception {
        // Every navigation step is followed by a waitFor, because fragment changes and list rows
        // arrive asynchronously.
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        waitFor(() -> shown(main) instanceof RoomsFragment);
        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        waitFor(() -> rowTitled(list, topic) != null);
        rowTitled(list, topic).performClick();
        // The chat counts as open once the container no longer holds RoomsFragment; the settings
        // menu item is clicked only after that.
        waitFor(() -> !(shown(main) instanceof RoomsFragment));
        shadowOf(main).clickMenuItem(R.id.menu_chat_settings);
        // Both parts are needed: the tag can be found before the fragment's view exists, and
        // getView would return null in that gap.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("chat_settings") != null
                && main.getSupportFragmentManager().findFragmentByTag("chat_settings").getView() != null);
        return main.getSupportFragmentManager().findFragmentByTag("chat_settings").getView();
    }

    /**
     * Clicks the positive button of the most recent dialog. Callers idle the main looper first so
     * the dialog has been shown.
     */
    private static void confirmLatestDialog() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void ownerRenamesMutesAndDeletesTheChat() throws Exception {
        final MainFragmentActivity main = signedInMainScreen();
        // The signed-in user creates this chat, so the test acts as its owner; inviting one more
        // member gives the chat a second person.
        final String chatId = ChatService.get().createGroupChat("anna@example.org", "Design review").getId();
        ChatService.get().inviteMembers("anna@example.org", chatId, "org-1", Collections.singletonList("bob@example.org"));
        View settings = openSettingsOf(main, "Design review");

        settings.findViewById(R.id.topic_layout).performClick();
        // Runs the queued main-thread work so the topic editor dialog exists before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog editor = ShadowDialog.getLatestDialog();
        editTextIn(editor.getWindow().getDecorView()).setText("Design review 2");
        confirmLatestDialog();
        // Waits for the service to store the new topic, then checks that the settings header shows
        // the same text.
        waitFor(() -> "Design review 2".equals(ChatService.get().chatData(chatId).topic));
        assertEquals("Design review 2", ((TextView) settings.findViewById(R.id.chat_title_tv)).getText().toString());

        // btn_switch is the mute switch; its effect is read back from the signed-in member's muted
        // flag in the chat data.
        settings.findViewById(R.id.btn_switch).performClick();
        waitFor(() -> ChatService.get().chatData(chatId).members.get("anna@example.org").muted);

        // Invite: a user picked from the suggestions enables Done, which adds them to the chat.
        server.addUser("carla", "example.org", "Carla Maes", "+3225550102");
        ((View) textIn(settings, main.getString(R.string.Invite)).getParent()).performClick();
        // The invite screen is the add_room fragment. As with the settings, its tag and its view
        // are awaited together.
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("add_room") != null
                && main.getSupportFragmentManager().findFragmentByTag("add_room").getView() != null);
        View invite = main.getSupportFragmentManager().findFragmentByTag("add_room").getView();
        final DelayAutoCompleteTextView members = invite.findViewById(R.id.participants_edit_text);
        members.setText("carla");
        // Suggestions load after a delay, so the test waits until the adapter holds exactly the
        // one matching user before opening the drop-down.
        waitFor(() -> members.getAdapter().getCount() == 1);
        members.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        // A completion at position 0 picks the first and only suggestion, as a tap on it would.
        members.onCommitCompletion(new CompletionInfo(0, 0, null));
        Menu done = ((Toolbar) invite.findViewById(R.id.toolbar)).getMenu();
        assertTrue(done.findItem(R.id.rp_picker_done_item).isEnabled());
        done.performIdentifierAction(R.id.rp_picker_done_item, 0);
        waitFor(() -> ChatService.get().chatData(chatId).members.containsKey("carla@example.org"));

        // For the owner this view deletes the whole chat. The wait needs both the deleted flag and
        // the return to the rooms list.
        settings.findViewById(R.id.delete_or_leave_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirmLatestDialog();
        waitFor(() -> ChatService.get().chatData(chatId).deleted && shown(main) instanceof RoomsFragment);
        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        // The row can stay laid out for a moment after the switch, so its absence is polled rather
        // than asserted.
        waitFor(() -> rowTitled(list, "Design review 2") == null);
    }

    @Test
    public void memberLeavesTheChat() throws Exception {
        final MainFragmentActivity main = signedInMainScreen();
        // Another user creates the chat and invites the signed-in user, who is therefore a plain
        // member here.
        final String chatId = ChatService.get().createGroupChat("bob@example.org", "Ops").getId();
        ChatService.get().inviteMembers("bob@example.org", chatId, "org-1", Collections.singletonList("anna@example.org"));
        View settings = openSettingsOf(main, "Ops");
        TextView leave = settings.findViewById(R.id.delete_or_leave_tv);
        // For a member the same view reads Leave.
        assertEquals(main.getString(R.string.Leave), leave.getText().toString());

        leave.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        confirmLatestDialog();
        // Leaving removes only the signed-in user's membership; the assertion below requires that
        // the chat itself is not deleted.
        waitFor(() -> !ChatService.get().chatData(chatId).members.containsKey("anna@example.org"));
        assertFalse(ChatService.get().chatData(chatId).deleted);
        waitFor(() -> shown(main) instanceof RoomsFragment);
        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        waitFor(() -> rowTitled(list, "Ops") == null);
    }
}
