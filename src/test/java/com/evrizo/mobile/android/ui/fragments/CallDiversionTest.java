/*
 * Opens the call diversion dialog from the presence menu and drives its tabs, the rule form and
 * the form's number picker. It checks both the screen and the rules the server stores. openDialog
 * signs in through the presence menu helper, waits for the diversion feature to reach the stored
 * settings, refreshes the menu and taps its diversion row. save then fills in and submits the rule
 * form that the dialog shows as a child fragment, and primaryRule reads the server's rules back,
 * so each step is confirmed on the server and in the list. One server with one user is shared by
 * all tests, with user-defined diversion on and activity diversion off unless a test turns it on
 * and restores it.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

/**
 * From the presence menu's diversion row, the call forwarding rules of the user's line are
 * listed; a rule is added, its number changed and the rule deleted, each reaching the server.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class CallDiversionTest {

    /**
     * Shared by every test in the class; it is started and seeded once.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("fien", "example.org", "Fien", "+3225550170");
        // User-defined diversion stays on for every test; activity diversion starts off, and the
        // tabs test puts it back off when it is done.
        server.feature("userDefinedDiversion", true, null);
        server.feature("activityDiversion", false, null);
    }

    @After
    public void signOut() {
        // Clears the stored settings, so each test's sign-in reads the flags from the server
        // again.
        AppSettings.getInstance().clearAll();
    }

    /** The number the server's PRIMARY line forwards calls to under the rule type, null when none. */
    private static String primaryRule(String type) throws Exception {
        // Scans only the PRIMARY line and returns the number of the first rule with the given
        // type. For example, a PRIMARY line holding a CFWD_ALL rule to number N gives N, and once
        // that rule is deleted the result is null.
        for (JSONObject line : server.diversionLinesOf("fien@example.org")) {
            if (!"PRIMARY".equals(line.getString("lineOrderType"))) continue;
            JSONArray rules = line.getJSONArray("userDiversionRules");
            for (int i = 0; i < rules.length(); i++) {
                if (type.equals(rules.getJSONObject(i).getString("diversionRoutingRulesType"))) return rules.getJSONObject(i).getString("phoneNumber");
            }
        }
        return null;
    }

    /**
     * Measures and lays out the list at exactly 480 by 2000 pixels, so the RecyclerView attaches
     * views for its rows even though nothing else lays it out.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    /**
     * Reads the first row's secondary text, or null while the list has no first row, so a wait on
     * it simply keeps polling.
     */
    private static String rowNumber(RecyclerView list) {
        View row = MainScreen.row(laidOut(list), 0);
        return row == null ? null : ((TextView) row.findViewById(R.id.secondary_text)).getText().toString();
    }

    /** Waits for the rule form to load, types the number and taps the toolbar's done item. */
    private static CallDiversionFormFragment save(CallDiversionDialogFragment dialog, String number) throws Exception {
        // The form is looked up by tag in the dialog's child fragment manager.
        MainScreen.waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("addEditFragment") instanceof CallDiversionFormFragment);
        CallDiversionFormFragment form = (CallDiversionFormFragment) dialog.getChildFragmentManager().findFragmentByTag("addEditFragment");
        // Waits until the rule type spinner has entries, so the form has loaded before the number
        // is typed.
        MainScreen.waitFor(() -> form.getView() != null
                && ((android.widget.Spinner) form.getView().findViewById(R.id.rule_spinner)).getCount() > 0);
        EditText input = form.getView().findViewById(R.id.primary_number_input);
        input.setText(number);
        Toolbar toolbar = form.getView().findViewById(R.id.toolbar);
        // Runs the done item's action through the toolbar menu, as a tap on it would.
        toolbar.getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);
        return form;
    }

    /** Opens the call diversion dialog from the presence menu's diversion row. */
    private static CallDiversionDialogFragment openDialog() throws Exception {
        // Signs in and opens the presence menu through the presence menu test's helper.
        PresenceFragmentNew menu = PresenceMenuTest.openPresenceMenu(server, "fien");
        // The row opens the dialog once the organisation's config has turned diversion on.
        MainScreen.waitFor(() -> AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureUserDefinedDiversion, false));
        // The user pulls the menu down to refresh it.
        menu.onRefresh();
        // The refreshed menu must have a first row, which holds the diversion view.
        MainScreen.waitFor(() -> MainScreen.row(PresenceMenuTest.laidOut(menu), 0) != null);
        // The menu takes no taps in its first second.
        Thread.sleep(1000);
        MainScreen.row(PresenceMenuTest.laidOut(menu), 0).findViewById(R.id.diversion_view).performClick();
        // The dialog is added by tag to the menu's parent fragment manager.
        MainScreen.waitFor(() -> menu.getParentFragmentManager().findFragmentByTag("diversionfragment") instanceof CallDiversionDialogFragment);
        return (CallDiversionDialogFragment) menu.getParentFragmentManager().findFragmentByTag("diversionfragment");
    }

    /** With both kinds of diversion on, the dialog's title stands over one tab for each kind. */
    @Test
    public void bothKindsOfDiversionShowAsTabs() throws Exception {
        // Turns on the second kind of diversion for this test only; the finally block turns it off
        // again so the other tests see one kind.
        server.feature("activityDiversion", true, null);
        try {
            CallDiversionDialogFragment dialog = openDialog();
            // Waits for both tabs to exist before reading their titles.
            MainScreen.waitFor(() -> dialog.getView() != null && ((TabLayout) dialog.getView().findViewById(R.id.tab_layout)).getTabCount() == 2);
            TabLayout tabs = dialog.getView().findViewById(R.id.tab_layout);
            assertEquals(dialog.getString(R.string.activity_diversion), tabs.getTabAt(0).getText().toString());
            assertEquals(dialog.getString(R.string.diversion_rules), tabs.getTabAt(1).getText().toString());
            assertEquals(dialog.getString(R.string.call_diversion), String.valueOf(((Toolbar) dialog.getView().findViewById(R.id.toolbar)).getTitle()));
        } finally {
            server.feature("activityDiversion", false, null);
        }
    }

    /** The form's number picker lists a found contact with the photo the contact uploaded. */
    @Test
    public void numberPickerShowsAFoundContactsPhoto() throws Exception {
        // Builds a small 8 by 8 JPEG in memory to serve as the contact's uploaded photo.
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        server.addUser("gust", "example.org", "Gust Peeters", "+3225550171");
        // The server hands out this photo for the new contact.
        server.photos.put("gust@example.org", photo.toByteArray());
        CallDiversionDialogFragment dialog = openDialog();
        MainScreen.waitFor(() -> dialog.getChildFragmentManager().findFragmentById(R.id.child_fragment_container) instanceof CallDiversionFragment);
        View addButton = dialog.getChildFragmentManager().findFragmentById(R.id.child_fragment_container).getView().findViewById(R.id.add_button);
        MainScreen.waitFor(addButton::isEnabled);
        addButton.performClick();
        MainScreen.waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("addEditFragment") instanceof CallDiversionFormFragment
                && dialog.getChildFragmentManager().findFragmentByTag("addEditFragment").getView() != null);
        // The form's picker button opens the number picker, which is found by its own tag.
        dialog.getChildFragmentManager().findFragmentByTag("addEditFragment").getView().findViewById(R.id.primary_picker_button).performClick();
        MainScreen.waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("addEditCallDiversion") != null
                && dialog.getChildFragmentManager().findFragmentByTag("addEditCallDiversion").getView() != null);
        View picker = dialog.getChildFragmentManager().findFragmentByTag("addEditCallDiversion").getView();
        ((SearchView) ((Toolbar) picker.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search_contact).getActionView()).setQuery("Gust", false);
        RecyclerView list = picker.findViewById(R.id.recycler_view);
        // Each poll lays the list out again and scans every row for the contact's name; false
        // keeps the wait going while the row or its photo is missing.
        MainScreen.waitFor(() -> {
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = MainScreen.row(laidOut(list), i);
                TextView name = row == null ? null : row.findViewById(R.id.contact_name);
                if (name != null && "Gust Peeters".equals(name.getText().toString())) {
                    // The photo, not the placeholder picture.
                    Drawable avatar = ((ImageView) row.findViewById(R.id.avatar)).getDrawable();
                    // A bitmap drawable that was not created from the placeholder resource means
                    // the loaded photo is shown.
                    return avatar instanceof BitmapDrawable && shadowOf(avatar).getCreatedFromResId() != R.drawable.ic_avatar;
                }
            }
            return false;
        });
    }

    /**
     * Runs add, edit and delete in order on one rule, and each step waits for the server and the
     * list to agree before the next; the test leaves no CFWD_ALL rule on the server.
     */
    @Test
    public void forwardingRuleIsAddedChangedAndDeleted() throws Exception {
        CallDiversionDialogFragment dialog = openDialog();
        MainScreen.waitFor(() -> dialog.getChildFragmentManager().findFragmentById(R.id.child_fragment_container) instanceof CallDiversionFragment);
        Fragment rules = dialog.getChildFragmentManager().findFragmentById(R.id.child_fragment_container);
        View addButton = rules.getView().findViewById(R.id.add_button);
        // The add button is tapped only once the rules screen has enabled it.
        MainScreen.waitFor(addButton::isEnabled);

        // Add: the first rule type offered is "all calls".
        addButton.performClick();
        // The first rule type offered is kept, so the server should hold the number under
        // CFWD_ALL.
        save(dialog, "+3225550188");
        MainScreen.waitFor(() -> "+3225550188".equals(primaryRule("CFWD_ALL")));
        RecyclerView list = rules.getView().findViewById(R.id.calls_diversion_recyclerview);
        MainScreen.waitFor(() -> "+3225550188".equals(rowNumber(list)));

        // Edit: the row opens the form with the rule; a new number replaces the old one.
        MainScreen.waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("addEditFragment") == null);
        // The previous form must be gone before the row is tapped, so the form found next under
        // the same tag is the one opened for this rule.
        MainScreen.row(laidOut(list), 0).performClick();
        save(dialog, "+3225550177");
        // The new number replaces the old one under the same rule type instead of adding a second
        // rule.
        MainScreen.waitFor(() -> "+3225550177".equals(primaryRule("CFWD_ALL")));
        MainScreen.waitFor(() -> "+3225550177".equals(rowNumber(list)));

        // Delete: from the edited rule's form, confirmed.
        MainScreen.waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("addEditFragment") == null);
        MainScreen.row(laidOut(list), 0).performClick();
        MainScreen.waitFor(() -> dialog.getChildFragmentManager().findFragmentByTag("addEditFragment") instanceof CallDiversionFormFragment);
        CallDiversionFormFragment form = (CallDiversionFormFragment) dialog.getChildFragmentManager().findFragmentByTag("addEditFragment");
        // Waits for the delete button to become visible before tapping it, since it must be shown
        // on the form of a saved rule.
        MainScreen.waitFor(() -> form.getView() != null && form.getView().findViewById(R.id.delete_button).getVisibility() == View.VISIBLE);
        form.getView().findViewById(R.id.delete_button).performClick();
        // The confirmation is the latest dialog shown; asserting it is non-null makes a missing
        // dialog fail here rather than at the click.
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotNull(confirm);
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The rule must be gone from the server, and after that the list must be empty with its
        // empty view shown.
        MainScreen.waitFor(() -> primaryRule("CFWD_ALL") == null);
        MainScreen.waitFor(() -> list.getAdapter().getItemCount() == 0);
        assertEquals(View.VISIBLE, rules.getView().findViewById(R.id.empty_view).getVisibility());
    }
}
