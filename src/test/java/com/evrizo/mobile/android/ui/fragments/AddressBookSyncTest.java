/*
 * Drives the app's contact sync setting through the settings screens, then checks which rows the
 * sync service writes into the phone's address book, read through a contacts provider registered
 * for the contacts authority. Each test grants the contacts and accounts permissions, seeds
 * favourites on the shared server and opens the main screen. It then picks Favourites, waits for
 * the app's contacts account to appear, binds the sync service and calls startSync itself, as the
 * system would. The server is started once for the class and shared by both tests, while the app
 * settings are cleared after each one.
 */
package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.ISyncAdapter;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.Process;
import android.provider.ContactsContract;
import android.widget.RadioButton;

import androidx.appcompat.app.AlertDialog;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.AppSettings.SettingKey;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.auth.AccountAuthenticatorService;
import com.evrizo.mobile.android.carddav.syncadapter.CarddavSyncService;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The user's favourites synced into the phone's address book under the app's contacts account.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AddressBookSyncTest {

    /**
     * Started once for the whole class; both tests add users and favourites to it, and each test
     * signs in as its own user with its own favourite.
     */
    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @After
    public void signOut() {
        // Clears the stored settings after each test, so the next test's sign-in and feature flags
        // start from nothing.
        AppSettings.getInstance().clearAll();
    }

    /**
     * With the address book configured on the server, favourites on the contact sync page are stored in the
     * server's address book settings, and the system's syncs of the contacts account write them into the phone's
     * address book, each following the server's favourites.
     */
    @Test
    public void favouritesAreSyncedIntoThePhonesAddressBook() throws Exception {
        // The account lookups and the contact reads and writes below need these permissions
        // granted to the application first.
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // Turns on the address book feature and its server-side configuration, so the favourites
        // choice lands in the server's address book settings.
        server.feature("cardDav", true, "");
        server.feature("cardDavConfig", true, "");
        server.addUser("emma", "example.org", "Emma Jansen", "+4681230001");
        // Marks the second user as a favourite in the signed-in user's list, which is what the
        // sync copies.
        server.listOf("anna@example.org").put("emma@example.org", "FAVORITE");
        // Registers the test's provider under the contacts authority, so both the sync's writes
        // and phoneContact's query reach it.
        Robolectric.setupContentProvider(PhoneAddressBook.class, ContactsContract.AUTHORITY);

        MainFragmentActivity main = MainScreen.open(server, "anna");
        // The contact sync page is opened only after the configuration flag has come from the
        // server into the stored settings.
        MainScreen.waitFor(() -> AppSettings.getInstance().getBoolean(SettingKey.FeatureCardDavConfig, false));
        pickFavouritesOnTheContactSyncPage(main);
        // The choice has reached the server once its address book settings report the favourites
        // type.
        MainScreen.waitFor(() -> "FAVOURITES".equals(server.addressBook.optString("syncConfigType")));
        // Picking favourites adds the contacts account; the test goes on only when exactly one
        // account of that type exists.
        MainScreen.waitFor(() -> AccountManager.get(main).getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE).length == 1);

        // The system binds the contacts account's sync service and starts the sync it was asked for.
        Account account = AccountManager.get(main).getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE)[0];
        // Builds and creates the sync service and binds it with the sync adapter action, which
        // yields the adapter's binder.
        IBinder sync = Robolectric.buildService(CarddavSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        // Makes the binder report the system uid as the caller for the startSync calls that
        // follow.
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        // Passes a null sync context and an empty extras bundle; the test then waits on the
        // provider's rows rather than on a result.
        ISyncAdapter.Stub.asInterface(sync).startSync(null, ContactsContract.AUTHORITY, account, new Bundle());
        // containsAll accepts the name, number and address in any order, whatever order the
        // provider returns the data rows in.
        MainScreen.waitFor(() -> phoneContact("emma@example.org").containsAll(Arrays.asList("Emma Jansen", "+4681230001", "emma@example.org")));

        // Anna makes Finn a favourite too; the next syncs keep Emma and add Finn.
        server.addUser("finn", "example.org", "Finn Berg", "+4681230002");
        // Adds a second favourite only after the first sync has run.
        server.listOf("anna@example.org").put("finn@example.org", "FAVORITE");
        // Two syncs in a row: the first must add the new favourite, and the second must not drop
        // either contact.
        for (int i = 0; i < 2; i++) {
            Thread.sleep(100);
            ISyncAdapter.Stub.asInterface(sync).startSync(null, ContactsContract.AUTHORITY, account, new Bundle());
            // Both contacts are checked after each sync, so a sync that rewrites the list cannot
            // pass by keeping only the new one.
            MainScreen.waitFor(() -> phoneContact("finn@example.org").contains("Finn Berg")
                    && phoneContact("emma@example.org").contains("Emma Jansen"));
        }
    }

    /**
     * With the organisation's default settings, favourites on the contact sync page add the contacts account, synced by
     * the system; Off, confirmed, removes the contacts the sync copied, as its message says.
     */
    @Test
    public void favouritesWithoutAddressBookConfigAddTheContactsAccount() throws Exception {
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // With the configuration feature off, the favourites choice falls back to the
        // organisation's defaults instead of the server's address book settings.
        server.feature("cardDavConfig", false, "");
        server.addUser("gina", "example.org", "Gina Holm", "+4681230003");
        server.listOf("bert@example.org").put("gina@example.org", "FAVORITE");
        Robolectric.setupContentProvider(PhoneAddressBook.class, ContactsContract.AUTHORITY);
        MainFragmentActivity main = MainScreen.open(server, "bert");
        // Waits for the user's configuration to load, seen as a non-empty list of activities,
        // before opening settings.
        MainScreen.waitFor(() -> !UserConfigManager.getInstance().getActivities().isEmpty());
        pickFavouritesOnTheContactSyncPage(main);
        MainScreen.waitFor(() -> AccountManager.get(main).getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE).length == 1);
        Account account = AccountManager.get(main).getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE)[0];
        // The added account must have automatic sync switched on for the contacts authority.
        assertTrue(ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));

        IBinder sync = Robolectric.buildService(CarddavSyncService.class).create().get().onBind(new Intent("android.content.SyncAdapter"));
        ShadowBinder.setCallingUid(Process.SYSTEM_UID);
        ISyncAdapter.Stub.asInterface(sync).startSync(null, ContactsContract.AUTHORITY, account, new Bundle());
        MainScreen.waitFor(() -> phoneContact("gina@example.org").contains("Gina Holm"));
        // After the pick, the settings detail page is still the fragment in the container, so its
        // Off button can be tapped.
        SettingsDetailFragment page = (SettingsDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((RadioButton) page.getView().findViewById(R.id.rb_off)).performClick();
        // Runs the main looper so the confirmation dialog is shown before it is fetched as the
        // latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An empty list means no raw contact of the app's account with this source id is left.
        MainScreen.waitFor(() -> phoneContact("gina@example.org").isEmpty());
    }

    /** Settings, then Contact sync, where the user picks Favourites. */
    private static void pickFavouritesOnTheContactSyncPage(MainFragmentActivity main) {
        // Each click is followed by idling the main looper, so the fragment transaction it starts
        // is committed before the container's fragment is read.
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        shadowOf(Looper.getMainLooper()).idle();
        SettingsFragment settings = (SettingsFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The contact sync preference is keyed by the setting's enum name.
        settings.findPreference(SettingKey.ContactSync.name()).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingsDetailFragment page = (SettingsDetailFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        ((RadioButton) page.getView().findViewById(R.id.rb_favourite)).performClick();
    }

    /** The data the phone's address book holds for a raw contact of the app's account: its name, numbers and e-mail. */
    private static List<String> phoneContact(String sourceId) {
        // Collects one string per data row of the matching raw contacts; the list is empty when no
        // such raw contact exists.
        List<String> data = new ArrayList<>();
        // Selects the data rows whose raw contact has the app's account type and the given source
        // id; the try block closes the cursor.
        try (Cursor c = EvrizoApplication.getInstance().getContentResolver().query(ContactsContract.Data.CONTENT_URI,
                new String[] {"mimetype", "data1", "data2", "data3"},
                "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE account_type = ? AND sourceid = ?)",
                new String[] {AccountAuthenticatorService.ACCOUNT_TYPE, sourceId}, null)) {
            while (c.moveToNext()) {
                // In a structured name row data2 and data3 hold the given and the family name,
                // while the other rows keep their number or address in data1.
                boolean name = ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE.equals(c.getString(0));
                // For example, a name row with data2 "A" and data3 "B" adds "A B", and a phone row
                // adds its number unchanged.
                data.add(name ? c.getString(2) + " " + c.getString(3) : c.getString(1));
            }
        }
        return data;
    }
}
