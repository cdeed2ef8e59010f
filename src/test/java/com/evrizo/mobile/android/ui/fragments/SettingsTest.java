/*
 * Opens the main screen against a TelephonyServer and walks the settings screen and nearby menu
 * entries. Assertions cover stored AppSettings, the state the server records, and Android services
 * such as AccountManager, JobScheduler and the package manager. signedIn stores sign-in values
 * before each test. openMain builds the activity through a held ActivityController and blocks
 * until UserConfigManager reports the configuration loaded or failed, so screens that depend on
 * features see the server's flags. shown idles the main looper before reading the container, so
 * fragment transactions have run. leaveAndSignOut destroys the activity and clears settings, and
 * tests that change server features restore them in finally blocks.
 */
package com.evrizo.mobile.android.ui.fragments;

import static com.evrizo.mobile.android.ui.fragments.MainScreen.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.provider.ContactsContract;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.Preference;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.AppSettings.SettingKey;
import com.evrizo.mobile.android.ConfigListener;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.auth.AccountAuthenticatorService;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicBoolean;

import carddav.CardDavSync;
import contactsync.ContactsSyncUtil;

/**
 * The settings screen from the main screen's menu: its detail pages (contact sync, logging) and the
 * alert banners above every screen.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SettingsTest {

    private static TelephonyServer server;
    /**
     * Holds the activity built by openMain so that leave() can take it through pause, stop and
     * destroy; null when no activity is open.
     */
    private ActivityController<MainFragmentActivity> controller;

    /** Before the application is created, so the app's HTTP client trusts the stand-in. */
    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
    }

    @Before
    public void signedIn() {
        AppSettings settings = AppSettings.getInstance();
        // Clearing before storing means each test starts from these four values alone, whatever an
        // earlier test left.
        settings.clearAll();
        settings.setPendingValue(SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(SettingKey.Ticket, "ticket");
        settings.setPendingValue(SettingKey.UserDomain, "example.org");
        settings.setPendingValue(SettingKey.UserName, "anna");
        settings.commitChanges();
    }

    /** The user leaves the app (the main screen and its settings screens stop) and is signed out again. */
    @After
    public void leaveAndSignOut() {
        leave();
        AppSettings.getInstance().clearAll();
    }

    private void leave() {
        if (controller != null) {
            // The activity is run down and the looper idled so that teardown work finishes before
            // settings are cleared.
            controller.pause().stop().destroy();
            shadowOf(Looper.getMainLooper()).idle();
            // Resetting to null makes a second call do nothing, as when a test has already called
            // leave() before the @After method runs.
            controller = null;
        }
    }

    private static Fragment shown(MainFragmentActivity main) {
        // Idling first runs pending fragment transactions, so the container holds the fragment the
        // last click asked for.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /** Opens the main screen and waits until it has loaded the organisation's mobile configuration. */
    private MainFragmentActivity openMain() throws Exception {
        final AtomicBoolean loaded = new AtomicBoolean();
        // Both onUpdated and onError end the wait, so a failed config load does not hang the test;
        // the test then carries on with whatever settings exist.
        ConfigListener listener = new ConfigListener() {
            @Override public void onUpdateStarted() { }
            @Override public void onUpdated() { loaded.set(true); }
            @Override public void onError(int status, Throwable t) { loaded.set(true); }
        };
        UserConfigManager.getInstance().addListener(listener);
        controller = Robolectric.buildActivity(MainFragmentActivity.class).setup();
        waitFor(loaded::get);
        // The manager takes the finished download on the main thread after telling its listeners.
        shadowOf(Looper.getMainLooper()).idle();
        // Removed so that later config loads in the same process do not touch this test's flag.
        UserConfigManager.getInstance().removeListener(listener);
        return controller.get();
    }

    /** Opens Settings from the main screen's menu. */
    private static SettingsFragment openSettings(MainFragmentActivity main) {
        // clickMenuItem returns whether the item was handled; false fails here instead of in the
        // cast.
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        return (SettingsFragment) shown(main);
    }

    /** A tap on a settings row, as its list item does. */
    private static SettingsDetailFragment openPage(MainFragmentActivity main, SettingsFragment settings, String key) {
        // Keys are SettingKey names or plain strings such as voip and logging; a missing row fails
        // the assertNotNull.
        Preference row = settings.findPreference(key);
        assertNotNull(row);
        row.performClick();
        return (SettingsDetailFragment) shown(main);
    }

    /** The contact sync page starts at off; favourites turn the phone sync on and the settings row says so. */
    @Test
    public void contactSyncPageSwitchesToFavourites() throws Exception {
        // The contacts and accounts permissions are granted up front so choosing favourites turns
        // sync on. The next test leaves them out to get the permission request instead.
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        MainFragmentActivity main = openMain();
        SettingsFragment settings = openSettings(main);
        assertEquals(main.getString(R.string.distribution_groups_switch_off),
                settings.findPreference(SettingKey.ContactSync.name()).getSummary().toString());

        SettingsDetailFragment page = openPage(main, settings, SettingKey.ContactSync.name());
        View view = page.getView();
        assertEquals(main.getString(R.string.sync), ((TextView) view.findViewById(R.id.settings_wizard_title)).getText().toString());
        RadioButton off = view.findViewById(R.id.rb_off);
        RadioButton favourites = view.findViewById(R.id.rb_favourite);
        assertTrue(off.isChecked());

        favourites.performClick();
        // Sync is enabled asynchronously; the wait ends once CardDavSync reports it enabled for
        // this activity.
        waitFor(() -> CardDavSync.getInstance().isEnabled(main));
        assertFalse(off.isChecked());
        assertEquals(AppSettings.ContactSyncMode.CONTACT_SYNC_FAVORITES, ContactsSyncUtil.Companion.getSyncStatus());

        // Going up returns to the settings list, whose row summary must now read favourites.
        main.onSupportNavigateUp();
        settings = (SettingsFragment) shown(main);
        assertEquals(main.getString(R.string.favorites),
                settings.findPreference(SettingKey.ContactSync.name()).getSummary().toString());
    }

    /** Without contacts permission a tap on favourites asks for it and the page stays at off. */
    @Test
    public void favouritesWithoutContactsPermissionAsksForIt() throws Exception {
        // No permissions are granted in this test.
        MainFragmentActivity main = openMain();
        SettingsDetailFragment page = openPage(main, openSettings(main), SettingKey.ContactSync.name());
        RadioButton off = page.getView().findViewById(R.id.rb_off);

        ((RadioButton) page.getView().findViewById(R.id.rb_favourite)).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(off.isChecked());
        assertEquals(AppSettings.ContactSyncMode.CONTACT_SYNC_OFF, ContactsSyncUtil.Companion.getSyncStatus());
        // The first permission requested is read contacts, while the radio stays on off and the
        // stored mode stays off.
        assertEquals(Manifest.permission.READ_CONTACTS, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
    }

    /** The VoIP page's labelled switch turns VoIP on (showing the labelled ConnectionService switch) and its shown choice keeps VoIP to Wi-Fi; the settings row says so. */
    @Test
    public void voipPageTurnsVoipOnForWifiOnly() throws Exception {
        MainFragmentActivity main = openMain();
        SettingsDetailFragment page = openPage(main, openSettings(main), "voip");
        androidx.appcompat.widget.SwitchCompat voip = page.getView().findViewById(R.id.voip_switch);
        assertFalse(voip.isChecked());
        // The switch must carry a non-empty label.
        assertFalse(voip.getText().toString().isEmpty());

        voip.performClick();
        // Checked straight after the click with no wait, so the app core must take the change
        // synchronously.
        assertTrue(EvrizoApplication.getInstance().getAppCore().isVoipEnabled());
        androidx.appcompat.widget.SwitchCompat connectionService = page.getView().findViewById(R.id.connection_service_switch);
        assertTrue(connectionService.isShown());
        assertEquals(main.getString(R.string.settings_connection_service_switch), connectionService.getText().toString());
        assertTrue(page.getView().findViewById(R.id.prefer_voip_wifi_checkbox).isShown());
        // The Wi-Fi checkbox stores the int value of the WifiOnly network policy; -1 as the
        // default stands for nothing stored.
        page.getView().findViewById(R.id.prefer_voip_wifi_checkbox).performClick();
        assertEquals(com.evrizo.engine.sdk.NetworkService.NetworkPolicy.WifiOnly.getValue(),
                AppSettings.getInstance().getInt(SettingKey.NetworkPolicy, -1));

        main.onSupportNavigateUp();
        SettingsFragment settings = (SettingsFragment) shown(main);
        String summary = settings.findPreference("voip").getSummary().toString();
        assertTrue(summary, summary.contains(main.getString(R.string.prefer_voip_on_wifi_settings)));
        // The rows beside it read as plain text.
        String rows = settings.findPreference("callsetup").getTitle() + " " + settings.findPreference("callsetup").getSummary()
                + " " + settings.findPreference("call_transfer").getTitle();
        // A percent sign in these titles or summary would be a format placeholder left in the
        // shown text.
        assertFalse(rows, rows.contains("%"));
    }

    /** With the address book configured on the server, "all contacts" is stored in the server's address book settings and the contacts account syncs. */
    @Test
    public void allContactsIsSavedToTheAddressBook() throws Exception {
        shadowOf(EvrizoApplication.getInstance()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS);
        // Turned on before openMain so the loaded config carries them; the finally block turns
        // them off for later tests.
        server.feature("cardDav", true, "");
        server.feature("cardDavConfig", true, "");
        try {
            MainFragmentActivity main = openMain();
            assertTrue(AppSettings.getInstance().getBoolean(SettingKey.FeatureCardDavConfig, false));
            SettingsDetailFragment page = openPage(main, openSettings(main), SettingKey.ContactSync.name());
            TextView allContacts = page.getView().findViewById(R.id.tv_carddav);
            assertEquals(main.getString(R.string.all_contacts), allContacts.getText().toString());

            ((RadioButton) page.getView().findViewById(R.id.rb_carddav)).performClick();
            // Choosing all contacts saves the sync config to the server, which records
            // syncConfigType ALL and the user name.
            waitFor(() -> "ALL".equals(server.addressBook.optString("syncConfigType")));
            assertEquals("anna", server.addressBook.optString("username"));
            assertEquals(AppSettings.ContactSyncMode.CONTACT_SYNC_ALL, ContactsSyncUtil.Companion.getSyncStatus());
            // The sync starts with the user's contacts account, synced into the phone's address book.
            waitFor(() -> AccountManager.get(main).getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE).length == 1);
            Account account = AccountManager.get(main).getAccountsByType(AccountAuthenticatorService.ACCOUNT_TYPE)[0];
            assertEquals("anna@example.org", account.name);
            waitFor(() -> ContentResolver.getSyncAutomatically(account, ContactsContract.AUTHORITY));
        } finally {
            server.feature("cardDav", false, null);
            server.feature("cardDavConfig", false, null);
        }
    }

    /** The logging page writes the engine's log to a file and shares it through the file provider; off deletes it. */
    @Test
    public void loggingPageWritesAndSharesTheLog() throws Exception {
        MainFragmentActivity main = openMain();
        SettingsDetailFragment page = openPage(main, openSettings(main), "logging");
        View share = page.getView().findViewById(R.id.share_collected_logs_button);
        // The share button stays hidden until logging is on.
        assertEquals(View.GONE, share.getVisibility());

        ((TextView) page.getView().findViewById(R.id.enable_logging_switch)).performClick();
        assertTrue(AppSettings.getInstance().getBoolean(SettingKey.EngineLoggingEnabled, false));
        assertEquals(View.VISIBLE, share.getVisibility());
        // login() makes the engine write output, so the log file gains an engine line.
        EvrizoApplication.getInstance().getAppCore().login();
        File log = new File(main.getCacheDir(), "logs/evrizo.log");
        // The wait ends once the file under the cache directory at logs/evrizo.log contains the
        // engine's tag.
        waitFor(() -> log.exists() && new String(Files.readAllBytes(log.toPath())).contains("][Engine] "));

        share.performClick();
        // The share is sent as ACTION_SEND with a content Uri from the app's file provider, whose
        // path points at the cached log.
        Intent sent = shadowOf(EvrizoApplication.getInstance()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        Uri stream = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals(main.getPackageName() + ".fileprovider", stream.getAuthority());
        assertEquals("/cache/logs/evrizo.log", stream.getPath());

        ((TextView) page.getView().findViewById(R.id.enable_logging_switch)).performClick();
        // Turning logging off again deletes the file at once, with no wait.
        assertFalse(log.exists());
    }

    /** Once the main screen has its config, the cache purge job runs daily (100) and once now (101). */
    @Test
    public void cachePurgeIsScheduledAfterTheConfigLoads() throws Exception {
        MainFragmentActivity main = openMain();
        android.app.job.JobScheduler scheduler = (android.app.job.JobScheduler) main.getSystemService(android.content.Context.JOB_SCHEDULER_SERVICE);
        // Job 101 is scheduled only after the config loads, which the wait covers; job 100 must be
        // periodic.
        waitFor(() -> scheduler.getPendingJob(101) != null);
        assertEquals(com.evrizo.mobile.android.JobSchedulerService.class.getName(), scheduler.getPendingJob(101).getService().getClassName());
        assertTrue(scheduler.getPendingJob(100).isPeriodic());
    }

    /** About from the main screen's menu shows the app's version. */
    @Test
    public void aboutShowsTheVersion() throws Exception {
        MainFragmentActivity main = openMain();
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_about));
        AboutFragment about = (AboutFragment) shown(main);
        // The text starts with the label, a colon, the package's versionName and an opening
        // bracket.
        String version = ((TextView) about.getView().findViewById(R.id.about_version)).getText().toString();
        assertTrue(version, version.startsWith(main.getString(R.string.about_version) + ": "
                + main.getPackageManager().getPackageInfo(main.getPackageName(), 0).versionName + " ["));
    }

    /** The config's photo update feature enables the camera's share target; without it the target is off. */
    @Test
    public void photoUpdateFeatureTogglesTheCameraShareTarget() throws Exception {
        // The camera share target is an activity alias whose enabled state follows the
        // updateUserPhoto feature in the loaded config.
        android.content.ComponentName alias = new android.content.ComponentName(EvrizoApplication.getInstance().getPackageName(),
                "com.evrizo.mobile.android.selfie.activity.cameraAlias");
        android.content.pm.PackageManager pm = EvrizoApplication.getInstance().getPackageManager();
        openMain();
        waitFor(() -> pm.getComponentEnabledSetting(alias) == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
        // The first activity is destroyed so that openMain builds a new one, which loads the
        // changed config.
        leave();
        server.feature("updateUserPhoto", false, null);
        try {
            openMain();
            waitFor(() -> pm.getComponentEnabledSetting(alias) == android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
        } finally {
            // Turned back on for later tests even if the wait fails.
            server.feature("updateUserPhoto", true, null);
        }
    }

    /** An error alert shows as a banner above the screens; its close icon removes it. */
    @Test
    public void alertBannerShowsAndCloses() throws Exception {
        MainFragmentActivity main = openMain();
        View banner = ((View) main.findViewById(R.id.main_alert_container));
        // showErrorAlert adds a header to the container, tagged with the warning code's name,
        // which the test then looks for.
        EvrizoAlertsManager.getInstance().showErrorAlert(EvrizoAlertsManager.WarningCode.WARNING_701.name(),
                main.getString(R.string.http_warning_701), true);
        waitFor(() -> banner.findViewWithTag("WARNING_701") != null);
        View header = banner.findViewWithTag("WARNING_701");
        assertEquals(main.getString(R.string.http_warning_701),
                ((TextView) header.findViewById(R.id.error_header_text)).getText().toString());

        View close = header.findViewById(R.id.cross_icon);
        assertEquals(View.VISIBLE, close.getVisibility());
        // A raw touch-down then touch-up pair is dispatched to the icon at point 0,0.
        close.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        close.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, 0, 0, 0));
        waitFor(() -> banner.findViewWithTag("WARNING_701") == null);
    }

    /** The app's upgrade broadcast stores the version and derives the sync mode from the old favourites flag once. */
    @Test
    public void upgradeBroadcastMigratesTheSyncMode() throws Exception {
        // Only the old flag is stored first; the broadcast has to turn it into the favourites sync
        // mode.
        AppSettings.getInstance().setBoolean(SettingKey.SyncFavorites, true);
        AppSettings.getInstance().commitChanges();

        // The broadcast is addressed to the app's own package and delivered when the looper idles.
        EvrizoApplication.getInstance().sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED)
                .setPackage(EvrizoApplication.getInstance().getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(AppSettings.ContactSyncMode.CONTACT_SYNC_FAVORITES, ContactsSyncUtil.Companion.getSyncStatus());
        // After the broadcast a non-empty app version must be stored.
        assertFalse(AppSettings.getInstance().getString(SettingKey.AppVersion, "").isEmpty());
    }
}
