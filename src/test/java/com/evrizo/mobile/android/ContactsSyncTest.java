package com.evrizo.mobile.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Looper;

import com.evrizo.mobile.android.providers.ContactsProvider;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Once the main screen has the mobile config, ContactsManager syncs the user's contact list
 * from the directory into ContactsProvider, with a contact's vCard and uploaded photo; a later sync
 * follows the server's list.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContactsSyncTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    /** Signed in as dirk@contacts.example; his list holds Emma, and Femke is only in the directory. */
    @Before
    public void signedIn() {
        server.addUser("dirk", "contacts.example", "Dirk Peeters", "+3225550100");
        server.addUser("emma", "contacts.example", "Emma Jansen", "+3225550101");
        server.addUser("femke", "contacts.example", "Femke Smet", "+3225550102");
        server.contactLists.clear();
        server.listOf("dirk@contacts.example").put("emma@contacts.example", "FAVORITE");
        AppSettings settings = AppSettings.getInstance();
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
    public void contactListIsSyncedIntoTheProvider() throws Exception {
        // Emma has uploaded a photo in her profile.
        java.io.ByteArrayOutputStream photo = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "jpg", photo);
        server.photos.put("emma@contacts.example", photo.toByteArray());
        Robolectric.buildActivity(MainFragmentActivity.class).setup();

        waitFor(() -> inList().containsKey("emma@contacts.example"));
        assertEquals("Emma", inList().get("emma@contacts.example"));
        assertFalse(inList().containsKey("femke@contacts.example"));

        // Opening a listed contact's details fetches its vCard into the provider.
        waitFor(() -> vcardValues("emma@contacts.example").contains("+3225550101"));
        // Her photo comes in as her avatar (the query starts its sync).
        waitFor(() -> avatar("emma@contacts.example") != null);

        // The server's list changes; the next full sync follows it.
        server.listOf("dirk@contacts.example").remove("emma@contacts.example");
        server.listOf("dirk@contacts.example").put("femke@contacts.example", "VIP");
        ContactsManager.getInstance().requestSync(true);
        waitFor(() -> inList().containsKey("femke@contacts.example"));
        assertFalse(inList().containsKey("emma@contacts.example"));
    }

    /** Contacts flagged inlist in the provider, id to first name. */
    private static Map<String, String> inList() {
        Map<String, String> rows = new HashMap<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(ContactsProvider.CONTACTS_URI,
                null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                if ("1".equals(c.getString(c.getColumnIndex("inlist")))) {
                    rows.put(c.getString(c.getColumnIndex("id")), c.getString(c.getColumnIndex("fname")));
                }
            }
        }
        return rows;
    }

    /** The avatar ContactsProvider holds for the contact, null while it has none. */
    private static byte[] avatar(String id) {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.net.Uri.withAppendedPath(ContactsProvider.IMAGE_URI, id), null, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getBlob(c.getColumnIndex("data")) : null;
        }
    }

    /** The data1 values ContactsProvider holds for the contact's vCard (the query starts its sync). */
    private static java.util.List<String> vcardValues(String id) {
        java.util.List<String> values = new java.util.ArrayList<>();
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                android.net.Uri.withAppendedPath(ContactsProvider.VCARD_URI, id), null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                values.add(c.getString(c.getColumnIndex("data1")));
            }
        }
        return values;
    }

    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
