/*
 * Signs a user in through AppSettings, opens the main screen and drives its private contact editor
 * through the toolbar's done action, checking what reaches the server and ContactsProvider.
 * signedIn resets the server's personal contacts and the settings before each test, so counts
 * start from zero. field and button find the editor's inputs among the direct children of its
 * content by hint or label. storedName scans ContactsProvider for a contact id. The editor is
 * opened only once a ConfigListener has seen the main screen start its config download.
 */
package com.evrizo.mobile.android.ui.fragments;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ConfigListener;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/**
 * The private contact editor, as the main screen opens it, posts the new contact to the
 * user's personal contacts and stores the server's contact in ContactsProvider. Saving without a
 * name asks for one and posts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddLocalContactDialogTest {

    /**
     * Started once for the class; each test adds its user and reuses the server.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @Before
    public void signedIn() {
        server.addUser("dirk", "contacts.example", "Dirk Peeters", "+3225550100");
        // Contacts posted by earlier tests would spoil the size check below.
        server.personalContacts.clear();
        AppSettings settings = AppSettings.getInstance();
        // Clearing first drops keys that earlier tests left behind before this user's sign-in is
        // committed.
        settings.clearAll();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "contacts.example");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "dirk");
        settings.commitChanges();
    }

    /** AppSettings outlives the test's application; the features this test's config download stored go with it. */
    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    @Test
    public void newPrivateContactIsSaved() throws Exception {
        // An array, so the anonymous listener can set the flag while the variable itself stays
        // final.
        final boolean[] configRequested = {false};
        UserConfigManager.getInstance().addListener(new ConfigListener() {
            @Override public void onUpdateStarted() { configRequested[0] = true; }
            @Override public void onUpdated() { }
            @Override public void onError(int status, Throwable t) { }
        });
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor(() -> configRequested[0]);
        main.addLocalContact(null, null);
        // Runs the pending fragment transaction so the dialog can be found by its tag.
        shadowOf(Looper.getMainLooper()).idle();
        AddLocalContactDialog dialog = (AddLocalContactDialog) main.getSupportFragmentManager()
                .findFragmentByTag("addeditprivatecontactfragment");
        assertNotNull(dialog);
        ViewGroup content = dialog.requireView().findViewById(R.id.content);
        Toolbar toolbar = dialog.requireView().findViewById(R.id.toolbar);

        // No name yet: the editor asks for one and sends nothing.
        toolbar.getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(main.getString(R.string.please_add_a_name), ShadowToast.getTextOfLatestToast());
        // The server holds no personal contact for this user.
        assertTrue(server.personalOf("dirk@contacts.example").isEmpty());

        // A name typed and erased again is no name either: the editor stays open.
        field(content, main.getString(R.string.add_local_contact_first_name)).setText("Dora");
        field(content, main.getString(R.string.add_local_contact_first_name)).setText("");
        toolbar.getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);
        shadowOf(Looper.getMainLooper()).idle();
        // The dialog is still added, so the empty name was refused again.
        assertTrue(dialog.isAdded());

        field(content, main.getString(R.string.add_local_contact_first_name)).setText("Dora");
        field(content, main.getString(R.string.add_local_contact_last_name)).setText("Maes");
        // Adding a phone number creates the number field that the next line fills.
        button(content, main.getString(R.string.add_phone_number)).performClick();
        ((EditText) content.findViewById(R.id.number)).setText("+3225550199");
        toolbar.getMenu().performIdentifierAction(R.id.rp_picker_done_item, 0);

        waitFor(() -> server.personalOf("dirk@contacts.example").size() == 1);
        // The entry's key is the id the server gave the contact; its value is the posted JSON.
        Map.Entry<String, JSONObject> saved = server.personalOf("dirk@contacts.example").entrySet().iterator().next();
        assertEquals("Dora", saved.getValue().getString("firstname"));
        assertEquals("+3225550199", saved.getValue().getString("preferredNumber"));
        // The provider row is written only after the server's reply, so it is awaited separately.
        waitFor(() -> storedName(saved.getKey()) != null);
        assertEquals("Dora", storedName(saved.getKey()));
    }

    private static EditText field(ViewGroup content, String hint) {
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            // Only direct children of content are checked; contentEquals compares the hint's
            // characters whatever its CharSequence type.
            if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        }
        // A missing field fails the test with the hint in the message.
        throw new AssertionError("no field " + hint);
    }

    private static Button button(ViewGroup content, String text) {
        for (int i = 0; i < content.getChildCount(); i++) {
            View v = content.getChildAt(i);
            if (v instanceof Button && text.contentEquals(((Button) v).getText())) return (Button) v;
        }
        throw new AssertionError("no button " + text);
    }

    /** The first name ContactsProvider holds for the contact id, null when it has none. */
    private static String storedName(String id) {
        try (Cursor c = dialogContext().getContentResolver().query(ContactsProvider.CONTACTS_URI, null, null, null, null)) {
            // A null cursor skips the loop and the method returns null; otherwise rows are read
            // until the id matches.
            while (c != null && c.moveToNext()) {
                if (id.equals(c.getString(c.getColumnIndex("id")))) return c.getString(c.getColumnIndex("fname"));
            }
        }
        return null;
    }

    private static android.content.Context dialogContext() {
        // The application context, whose content resolver reaches ContactsProvider.
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

}
