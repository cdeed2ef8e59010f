/*
 * Walks the meet-now flow from the rooms hub to the started meeting and checks each system it
 * touches. The dialog and the participant picker are found by their fragment tags, and each is
 * awaited until its view exists. The picked participant travels from the picker's chips to the
 * dialog's chips, and done is run through each toolbar menu. After done, the test drains the
 * permission intents to reach the meeting activity. It then cross-checks the event stored on the
 * server, the meeting intent's meet id and the chat service's meet invitees.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.belrazo.MeetActivity;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.Implements;

import app.chat.settings.BelrazoHelper;
import app.participants.ParticipantPickerFragment;

/**
 * Meet now: with enhanced conferences the rooms hub's "meet now" asks for a title and, through
 * the participant picker's directory search, the participants; done creates the event on the
 * server, starts its web meeting with them invited and opens the meeting screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = MeetNowTest.PlatformFilter.class)
public class MeetNowTest {

    /**
     * Robolectric's own Filter shadow filters on the calling (main) thread; the participant search
     * waits there for the server's reply, which Volley delivers on that same thread. This empty
     * shadow lets the platform's Filter run, which filters on its own worker thread as on a phone.
     */
    @Implements(Filter.class)
    public static class PlatformFilter {
    }

    private static TelephonyServer server;

    /**
     * One server serves the whole class; users a test adds stay on it.
     */
    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @After
    public void restore() throws Exception {
        // Only collaboration is switched back; conferenceEnhanced keeps the value this test set,
        // and the app's settings are cleared.
        server.feature("collaboration", false, null);
        AppSettings.getInstance().clearAll();
    }

    @Test
    public void meetNowWithAPickedParticipantStartsTheMeeting() throws Exception {
        server.feature("collaboration", true, null);
        server.feature("conferenceEnhanced", true, null);
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        server.addUser("bob", "example.org", "Bob Jones", "+3225550101");
        // The ticket that MainScreen.open stores is mapped to Anna, so sign-in resolves to her.
        server.sessions.put("ticket", "anna@example.org");
        final MainFragmentActivity main = MainScreen.open(server, "anna");
        final AppSettings settings = AppSettings.getInstance();
        MainScreen.waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        // A feature turned on at the server reaches the settings only after sign-in fetches it, so
        // this wait comes before the rooms hub opens.
        MainScreen.waitFor(() -> settings.getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false));
        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        MainScreen.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment);

        shadowOf(main).clickMenuItem(R.id.menu_meet_now);
        // Waits for the dialog tagged meet_now to be added and to have its view, since its views
        // are read next.
        MainScreen.waitFor(() -> fragment(main, "meet_now") instanceof MeetNowDialogFragment2 && fragment(main, "meet_now").getView() != null);
        final Fragment meetNow = fragment(main, "meet_now");
        Toolbar toolbar = meetNow.getView().findViewById(R.id.toolbar);
        ((EditText) meetNow.getView().findViewById(R.id.et_event_title)).setText("Quick sync");
        // A title alone is not enough: the meeting needs a participant.
        assertTrue(!toolbar.getMenu().findItem(R.id.rp_picker_done_item).isEnabled());

        // The participant row opens the picker, which is added under the tag part.
        meetNow.getView().findViewById(R.id.ll_participant).performClick();
        MainScreen.waitFor(() -> fragment(main, "part") instanceof ParticipantPickerFragment && fragment(main, "part").getView() != null);
        final Fragment picker = fragment(main, "part");
        final AutoCompleteTextView search = picker.getView().findViewById(R.id.search_input);
        search.setText("bob");
        // The directory search runs on the platform Filter's worker thread and finishes when the
        // server answers; one match for bob is expected.
        MainScreen.waitFor(() -> search.getAdapter().getCount() == 1);
        // The suggestion row shows the participant's name.
        View suggestion = search.getAdapter().getView(0, null, (ViewGroup) picker.getView());
        assertEquals("Bob Jones", ((TextView) suggestion.findViewById(R.id.participant_name)).getText().toString());
        // Picks position 0, the single suggestion; the parent and the row are passed as null.
        search.getOnItemClickListener().onItemClick(null, null, 0, 0);
        ChipGroup picked = picker.getView().findViewById(R.id.chip_group);
        // The pick shows at once as a chip in the picker.
        assertEquals("Bob Jones", ((Chip) picked.getChildAt(0)).getText().toString());
        ((Toolbar) picker.getView().findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        ChipGroup chips = meetNow.getView().findViewById(R.id.chipGroup);
        // Done in the picker hands the participant back to the meet-now dialog, whose chip group
        // fills in asynchronously.
        MainScreen.waitFor(() -> chips.getChildCount() == 1);
        assertEquals("Bob Jones", ((Chip) chips.getChildAt(0)).getText().toString());
        // A title plus one participant enables done.
        assertTrue(toolbar.getMenu().findItem(R.id.rp_picker_done_item).isEnabled());
        toolbar.getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        // The dialogs asked for the contacts permission on the way (an intent without a component).
        MainScreen.waitFor(() -> {
            // Intents without a component, the permission requests, are consumed so the next
            // started activity comes to the head; the wait ends when the peeked intent names a
            // component.
            Intent next = shadowOf(main).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) shadowOf(main).getNextStartedActivity();
            return next != null && next.getComponent() != null;
        });
        // The intent now at the head is the meeting's.
        Intent meeting = shadowOf(main).getNextStartedActivity();
        assertEquals(MeetActivity.class.getName(), meeting.getComponent().getClassName());
        JSONObject kept = null;
        // Finds the event by name among the server's events; if several match, the last one wins,
        // and if none matches, kept stays null.
        for (JSONObject event : server.events.values()) if ("Quick sync".equals(event.getString("name"))) kept = event;
        assertEquals("bob@example.org", kept.getJSONArray("participants").getJSONObject(0).getString("id"));
        // The event's meet id links the three records: it must equal the intent's extra and key
        // the chat service's meet, whose invitees include Bob.
        String meetId = kept.getString("belrazoMeetId");
        assertEquals(meetId, meeting.getStringExtra(MeetActivity.EXTRA_MEET_ID));
        assertTrue(ChatService.get().meets.get(meetId).invitees.contains("bob@example.org"));
        // The meet-now dialog is removed once the meeting has started.
        MainScreen.waitFor(() -> fragment(main, "meet_now") == null);
    }

    private static Fragment fragment(MainFragmentActivity main, String tag) {
        return main.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
