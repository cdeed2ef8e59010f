package com.evrizo.mobile.android.ui.fragments;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.MutableLiveData;
import androidx.recyclerview.widget.RecyclerView;

import com.belrazo.binder.ui.meet.video.main.MXVideoActiveView;
import com.belrazo.sdk.common.impl.ChatService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.belrazo.MeetActivity;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import app.chat.settings.BelrazoHelper;
import app.event.viewmodel.CyriTecViewModel;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import model.ListItem;

/**
 * Events: with enhanced conferences, the rooms hub's "create" opens the event editor; the
 * event is sent to the events API, which keeps it with the user as organiser, and the hub lists it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class EventsTest {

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

    /** The main screen newEventEditor opened. */
    private static MainFragmentActivity hub;

    /** Signs in with collaboration and enhanced conferences, opens the hub and its event editor. */
    private static AlertDialog newEventEditor() throws Exception {
        server.feature("collaboration", true, null);
        server.feature("conference", false, null);
        server.feature("conferenceEnhanced", true, null);
        final AppSettings settings = signInAnna();
        final MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        hub = main;
        waitFor(BelrazoHelper.getInstance(EvrizoApplication.getInstance())::isLinked);
        waitFor(() -> settings.getBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, false)
                && !settings.getBoolean(AppSettings.SettingKey.FeatureConference, true));

        shadowOf(main).clickMenuItem(R.id.menu_rooms);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RoomsFragment);
        shadowOf(main).clickMenuItem(R.id.menu_create_conference);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        // A new event starts at the next half hour; the hub lists those starting within ten minutes.
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        pickStart(editor, soon);
        return editor;
    }

    /** Stores what sign-in stores for anna@example.org. */
    private static AppSettings signInAnna() {
        server.addUser("anna", "example.org", "Anna Smith", "+3225550100");
        server.sessions.put("ticket-anna", "anna@example.org");
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket-anna");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "anna");
        settings.commitChanges();
        return settings;
    }

    /** Picks the event's start through the editor's date and time pickers. */
    private static void pickStart(AlertDialog editor, Calendar start) {
        editor.findViewById(R.id.start_date_text).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.findViewById(R.id.start_time_text).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(start.get(Calendar.HOUR_OF_DAY), start.get(Calendar.MINUTE));
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Creates an event named so in the hub's editor and waits for the hub to list it. */
    private static MainFragmentActivity hubWithNewEvent(String name) throws Exception {
        AlertDialog editor = newEventEditor();
        ((EditText) editor.findViewById(R.id.event_name_input)).setText(name);
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final MainFragmentActivity main = hub;
        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        waitFor(() -> rowTitled(list, name) != null);
        return main;
    }

    private static View rowTitled(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = list.getChildAt(i).findViewById(R.id.room_title);
            if (view != null && title.contentEquals(view.getText())) return list.getChildAt(i);
        }
        return null;
    }

    @Test
    public void eventCreatedInTheHubIsKeptAndListed() throws Exception {
        hubWithNewEvent("Team sync");

        JSONObject kept = null;
        for (JSONObject event : server.events.values()) if ("Team sync".equals(event.getString("name"))) kept = event;
        assertEquals("anna@example.org", kept.getJSONObject("organizer").getString("id"));
    }

    /** A refresh asked for while the hub's list loads is kept: an event made during the load is listed after it. */
    @Test
    public void refreshDuringALoadListsTheNewEvent() throws Exception {
        signInAnna().setBoolean(AppSettings.SettingKey.FeatureConferenceEnhanced, true);
        // The loads' background steps run one at a time, when the test runs them.
        Queue<Runnable> io = new ConcurrentLinkedQueue<>();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.from(io::add));
        try {
            CyriTecViewModel hubList = new CyriTecViewModel(EvrizoApplication.getInstance());
            MutableLiveData<ArrayList<ListItem>> rows = hubList.getResults();
            rows.observeForever(items -> { });
            hubList.refreshData();
            // The first load lists nothing; the refresh queued during it starts a second load, which asks the server.
            waitFor(() -> {
                if (rows.getValue() == null && !io.isEmpty()) io.poll().run();
                return rows.getValue() != null;
            });
            io.poll().run();
            waitFor(() -> !io.isEmpty());

            long now = System.currentTimeMillis();
            server.events.put("900", new JSONObject().put("id", 900).put("name", "Standup").put("timeZone", "UTC")
                    .put("dateTimeStart", DateFormatter.formatIso(new Date(now + 120000)))
                    .put("dateTimeEnd", DateFormatter.formatIso(new Date(now + 1800000)))
                    .put("organizer", new JSONObject().put("id", "anna@example.org")));
            hubList.refreshData();
            waitFor(() -> {
                if (!io.isEmpty()) io.poll().run();
                for (ListItem row : rows.getValue()) {
                    if (row.getEventView() != null && "Standup".equals(row.getEventView().getEvent().getName())) return true;
                }
                return false;
            });
        } finally {
            RxJavaPlugins.reset();
            server.events.remove("900");
        }
    }

    /** "Join" on an event row starts the event's web meeting on the chat service and opens the meeting screen. */
    @Test
    public void joiningAnEventStartsItsWebMeeting() throws Exception {
        Intent meeting = joinFromHub("Planning meet");
        assertEquals(MeetActivity.class.getName(), meeting.getComponent().getClassName());
        JSONObject kept = null;
        for (JSONObject event : server.events.values()) if ("Planning meet".equals(event.getString("name"))) kept = event;
        String meetId = kept.getString("belrazoMeetId");
        assertEquals(meetId, meeting.getStringExtra(MeetActivity.EXTRA_MEET_ID));
        assertEquals("Planning meet", ChatService.get().meets.get(meetId).topic);
    }

    /** The meeting screen joins the meeting's session and shows the user's video tile. */
    @Test
    public void meetingScreenShowsTheUsersTile() throws Exception {
        Intent meeting = joinFromHub("Tiles meet");
        ChatService.get().addUser("anna@example.org", null, "Anna", "Smith", null);
        MeetActivity screen = Robolectric.buildActivity(MeetActivity.class, meeting).setup().get();
        LinearLayout tiles = screen.findViewById(R.id.video_tiles);
        waitFor(() -> tiles.getChildCount() == 1);
        MXVideoActiveView active = screen.findViewById(R.id.video_active);
        assertEquals("Anna Smith", active.getActiveRoster().getName());
        // The video is off, so the tiles show the initials.
        assertEquals("AS", ((TextView) active.getSurfaceContainer().getChildAt(0)).getText().toString());

        // A meeting that can't be joined closes the screen with a notice.
        meeting.putExtra(MeetActivity.EXTRA_MEET_ID, "no-such-meet");
        MeetActivity failed = Robolectric.buildActivity(MeetActivity.class, meeting).setup().get();
        waitFor(failed::isFinishing);
        assertEquals(failed.getString(R.string.failed_to_join_conference), ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses the hub's row of the event, picks "join" and returns the meeting screen's intent. */
    private static Intent joinFromHub(String name) throws Exception {
        final MainFragmentActivity main = hubWithNewEvent(name);
        RecyclerView list = main.findViewById(R.id.rv_chat_list);
        View row = rowTitled(list, name);
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        int join = -1;
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (main.getString(R.string.rooms_join).equals(menu.getListView().getAdapter().getItem(i).toString())) join = i;
        }
        shadowOf(menu).clickOnItem(join);

        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return shadowOf(main).getNextStartedActivity();
    }

    /** The hub's "view conferences" lists the events; a row's details entry shows the event. */
    @Test
    public void eventListOpensAnEventsDetails() throws Exception {
        final MainFragmentActivity main = hubWithNewEvent("Board review");
        shadowOf(main).clickMenuItem(R.id.menu_view_conferences);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EventListFragment);
        final RecyclerView list = main.findViewById(R.id.event_view_recyclerview);
        waitFor(() -> eventRow(list, "Board review") != null);

        // The row shows the one Join its state implies (collaboration on: the meeting's), which opens the meeting.
        assertEquals(View.GONE, eventRow(list, "Board review").findViewById(R.id.join_button).getVisibility());
        eventRow(list, "Board review").findViewById(R.id.collaboration_join_button).performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        assertEquals(MeetActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Edit saves the event under its id: the server keeps as many events, the event renamed.
        int events = server.events.size();
        pickFromMenu(eventRow(list, "Board review"), R.string.schedule_item_menu_edit);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().findViewById(R.id.event_name_input) != null);
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) editor.findViewById(R.id.event_name_input)).setText("Board review 2");
        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> eventRow(list, "Board review 2") != null);
        assertEquals(events, server.events.size());

        pickFromMenu(eventRow(list, "Board review 2"), R.string.details_title);
        waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof EventDetailsFragment);
        View page = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        assertEquals("Board review 2", ((TextView) page.findViewById(R.id.event_title)).getText().toString());
    }

    /** Long-presses the row and picks the entry of its context menu titled so. */
    private static void pickFromMenu(View row, int title) {
        row.performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        android.app.AlertDialog menu = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++) {
            if (hub.getString(title).equals(menu.getListView().getAdapter().getItem(i).toString())) shadowOf(menu).clickOnItem(i);
        }
    }

    /** The row's container of the event titled so, scrolled into view; the list holds the other tests' events too. */
    private static View eventRow(RecyclerView list, String title) {
        for (int position = 0; position < list.getAdapter().getItemCount(); position++) {
            list.scrollToPosition(position);
            shadowOf(Looper.getMainLooper()).idle();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
            TextView view = holder == null ? null : holder.itemView.findViewById(R.id.event_title);
            if (view != null && title.contentEquals(view.getText())) return holder.itemView.findViewById(R.id.item_container);
        }
        return null;
    }

    /** The editor's repeat row opens the recurrence editor; a weekly rule on Mondays ending after 5 times is kept with the event. */
    @Test
    public void eventWithAWeeklyRecurrenceIsSavedWithItsRule() throws Exception {
        AlertDialog editor = newEventEditor();
        final MainFragmentActivity main = hub;
        ((EditText) editor.findViewById(R.id.event_name_input)).setText("Weekly review");
        editor.findViewById(R.id.recurrence_text).performClick();
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("recurrence") instanceof RecurrenceDialogFragment
                && main.getSupportFragmentManager().findFragmentByTag("recurrence").getView() != null);
        View rule = main.getSupportFragmentManager().findFragmentByTag("recurrence").getView();
        AutoCompleteTextView frequency = rule.findViewById(R.id.frequency_dropdown);
        frequency.getOnItemClickListener().onItemClick(null, null, 1, 1);
        assertEquals(View.VISIBLE, rule.findViewById(R.id.week_days_layout).getVisibility());
        Toolbar toolbar = rule.findViewById(R.id.toolbar);
        // A weekly rule needs a day.
        assertTrue(!toolbar.getMenu().findItem(R.id.rp_picker_done_item).isEnabled());
        ((CheckBox) rule.findViewById(R.id.monday_check)).setChecked(true);
        assertTrue(toolbar.getMenu().findItem(R.id.rp_picker_done_item).isEnabled());
        rule.findViewById(R.id.end_by_count_radio).performClick();
        ((EditText) rule.findViewById(R.id.end_count_input)).setText("5");
        assertEquals("occurrences", ((TextView) rule.findViewById(R.id.end_count_label)).getText().toString());
        toolbar.getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);
        waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("recurrence") == null);
        TextView repeat = editor.findViewById(R.id.recurrence_text);
        assertTrue(!main.getString(R.string.presence_activity_never_ends).contentEquals(repeat.getText()));

        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        final RecyclerView list = main.findViewById(R.id.rv_chat_list);
        waitFor(() -> rowTitled(list, "Weekly review") != null);
        JSONObject kept = null;
        for (JSONObject event : server.events.values()) if ("Weekly review".equals(event.getString("name"))) kept = event;
        assertEquals("WEEKLY", kept.getString("recurringType"));
        assertEquals("[\"MO\"]", kept.getJSONArray("daysOfWeek").toString());
        assertEquals("NUMBERED", kept.getString("recurrenceRangeType"));
        assertEquals(5, kept.getInt("numberOfOccurrences"));
    }

    /** For an event on 31 January, a yearly rule on a day of February takes February's days only. */
    @Test
    public void yearlyRuleInFebruaryOfAnEventOn31JanuaryTakesFebruarysDaysOnly() throws Exception {
        AlertDialog editor = newEventEditor();
        Calendar start = Calendar.getInstance();
        start.set(start.get(Calendar.YEAR) + 1, Calendar.JANUARY, 31, 10, 0, 0);
        pickStart(editor, start);
        editor.findViewById(R.id.recurrence_text).performClick();
        waitFor(() -> hub.getSupportFragmentManager().findFragmentByTag("recurrence") instanceof RecurrenceDialogFragment
                && hub.getSupportFragmentManager().findFragmentByTag("recurrence").getView() != null);
        View rule = hub.getSupportFragmentManager().findFragmentByTag("recurrence").getView();
        ((AutoCompleteTextView) rule.findViewById(R.id.frequency_dropdown)).getOnItemClickListener().onItemClick(null, null, 3, 3);
        ((AutoCompleteTextView) rule.findViewById(R.id.yearly_month_dropdown)).getOnItemClickListener().onItemClick(null, null, 1, 1);
        EditText day = rule.findViewById(R.id.yearly_day_input);
        day.setText("28");
        assertEquals("28", day.getText().toString());
        day.setText("30");
        assertEquals("", day.getText().toString());
    }

    /** The editor's start date and time pickers move the event; it is saved starting then and lasting the hour it had. */
    @Test
    public void startPickedInTheEditorIsSaved() throws Exception {
        AlertDialog editor = newEventEditor();
        ((EditText) editor.findViewById(R.id.event_name_input)).setText("Later sync");
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 2);
        start.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH), 10, 0, 0);
        pickStart(editor, start);

        editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> server.events.values().stream().anyMatch(e -> "Later sync".equals(e.optString("name"))));
        JSONObject kept = server.events.values().stream().filter(e -> "Later sync".equals(e.optString("name"))).findFirst().get();
        assertEquals(DateFormatter.formatIso(start.getTime()), kept.getString("dateTimeStart"));
        start.add(Calendar.HOUR_OF_DAY, 1);
        assertEquals(DateFormatter.formatIso(start.getTime()), kept.getString("dateTimeEnd"));
    }

    /** An end date past the longest meeting (9 h 45 min) from the start is refused with a warning; the end stays. */
    @Test
    public void endTooLongAfterTheStartIsRefused() throws Exception {
        AlertDialog editor = newEventEditor();
        TextView endDate = editor.findViewById(R.id.end_date_text);
        String before = endDate.getText().toString();
        endDate.performClick();
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(later.get(Calendar.YEAR), later.get(Calendar.MONTH), later.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(hub.getString(R.string.meeting_time_warning), ShadowToast.getTextOfLatestToast());
        assertEquals(before, endDate.getText().toString());
    }
}
