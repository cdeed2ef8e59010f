/*
 * Checks the application's start and EngineManager's engine lifecycle against a server started
 * once for the class. Two tests go through signIn, which activates the device with a password and
 * stores the result in the engine configuration and AppSettings. signIn then configures, starts
 * and logs in the engine while a listener records each engine event as a string. The config test
 * instead drives UserConfigManager and moves the main looper's clock by hand to observe the
 * 30-second retry. await polls a condition for up to 15 seconds, running the main looper between
 * polls.
 */
package com.evrizo.mobile.android.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.evrizo.engine.sdk.Engine;
import com.evrizo.engine.sdk.EngineListener;
import com.evrizo.engine.sdk.async.AsyncCompletion;
import com.evrizo.engine.sdk.async.AsyncResult;
import com.evrizo.engine.sdk.deviceactivation.DeviceActivationInfo;
import com.evrizo.engine.sdk.deviceactivation.DeviceType;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.ConfigListener;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.server.TelephonyServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import app.engine.EngineManager;

/**
 * The application's start and the engine's sign-in through EngineManager, against the server stand-in.
 * Conscrypt off: the JDK's TLS on both ends of the stand-in's HTTPS connection.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AppStartTest {

    private static TelephonyServer server;

    /** Before the application is created, so the app's HTTP client trusts the stand-in. */
    @BeforeClass
    public static void startServer() {
        // Static so every test reaches the same server, with its users, features and SIP
        // instances.
        server = TelephonyServer.start();
    }

    /** Firebase keeps the token store of the first test that reads it for the whole class, so each test stores the device's token. */
    @Before
    public void storeDeviceToken() throws Exception {
        // Written before each test so the application finds a token without contacting Firebase.
        storeFcmToken("device-push-token");
    }

    @Test
    public void applicationStartsTheEngine() {
        EvrizoApplication app = (EvrizoApplication) RuntimeEnvironment.getApplication();

        assertSame(app, EvrizoApplication.getInstance());
        assertTrue(app.getAppCore().getEngine().isStarted());
        // The holder the application exposes and the one the static lookup returns must be the
        // same object.
        assertSame(app.getRequestQueueHolder(), network.RequestQueueHolder.getInstance(app));
    }

    @Test
    public void signsInWithActivationInfo() throws Exception {
        List<String> events = signIn();

        assertTrue(EvrizoApplication.getInstance().getAppCore().getEngine().isLoggedIn());
        // signingIn must be the first recorded event; signedIn may come later among others.
        assertEquals("signingIn", events.get(0));
        assertTrue(events.contains("signedIn"));
    }

    @Test
    public void voipSettingsNotFoundSignsOut() throws Exception {
        List<String> events = signIn();
        EngineManager appCore = EvrizoApplication.getInstance().getAppCore();
        final Engine engine = appCore.getEngine();
        // Switches mobileVoIP off on the shared server; the finally block switches it back on so
        // later tests, which share the server, still find the feature.
        server.feature("mobileVoIP", false, null);
        try {
            appCore.verifyVoipSettings();
            await(() -> !engine.isLoggedIn());
        } finally {
            server.feature("mobileVoIP", true, null);
        }

        assertFalse(engine.isLoggedIn());
        assertTrue(events.contains("signedOut"));
        // After the sign-out, the engine's SIP instance id must no longer be registered on the
        // server.
        assertFalse(server.sipInstances.containsKey(engine.getConfiguration().getSipInstanceId()));
    }

    /** A failed config download (an unknown user on the 3.4 path) is retried 30 s later, and the retry's features land in AppSettings. */
    @Test
    public void configErrorIsRetriedAfterThirtySeconds() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket");
        settings.setPendingValue(AppSettings.SettingKey.ServerVersion, "3.4");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, "bert");
        settings.commitChanges();
        final List<Integer> errors = new ArrayList<>();
        UserConfigManager.getInstance().addListener(new ConfigListener() {
            @Override public void onUpdateStarted() { }
            @Override public void onUpdated() { }
            @Override public void onError(int status, Throwable t) { errors.add(status); }
        });
        UserConfigManager.getInstance().requestUpdate();
        // 100 ms of main looper time lets the scheduled download start before await polls for its
        // error.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> !errors.isEmpty());
        // The user does not exist on the server yet, so the first download fails with 404.
        assertEquals(Integer.valueOf(404), errors.get(0));

        // The user now exists and has the commLog feature, so the retry can succeed.
        server.addUser("bert", "example.org", "Bert", "+3225550101");
        server.feature("commLog", true, "");
        // After 29 s the retry is not due yet, so FeatureLog is still unset.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(29));
        assertFalse(settings.getBoolean(AppSettings.SettingKey.FeatureLog, false));
        // The 30th second brings the retry; await then waits for its reply.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        await(() -> settings.getBoolean(AppSettings.SettingKey.FeatureLog, false));
        assertTrue(settings.getBoolean(AppSettings.SettingKey.FeatureLog, false));
        // Exactly one error means the retry itself did not fail.
        assertEquals(1, errors.size());
    }

    /** Activates the device with the stand-in's address, stores what sign-in stores, and signs the engine in. */
    private static List<String> signIn() throws Exception {
        EngineManager appCore = EvrizoApplication.getInstance().getAppCore();
        final Engine engine = appCore.getEngine();
        final AtomicReference<DeviceActivationInfo> activation = new AtomicReference<>();
        engine.getDeviceActivationService().activateDeviceWithPassword(server.getAddress(), "anna@example.org", "Europe/Brussels",
                DeviceType.MobileAndroid, "secret", new AsyncCompletion<DeviceActivationInfo>() {
                    @Override
                    public void onSuccess(AsyncResult<DeviceActivationInfo> result) {
                        activation.set(result.getResult());
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        // A failed activation throws in the callback and leaves activation null,
                        // so await runs until its 15 s deadline and info stays null.
                        throw new AssertionError(t);
                    }
                });
        await(() -> activation.get() != null);
        DeviceActivationInfo info = activation.get();
        // The engine gets the activation; AppSettings gets the same address, ticket, domain and
        // user id below.
        engine.getConfiguration().setDeviceActivationInfo(info);
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, info.getTicket());
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, info.getDomain());
        settings.setPendingValue(AppSettings.SettingKey.UserName, info.getUserId());
        settings.commitChanges();

        final List<String> events = new ArrayList<>();
        // Registered before login, so signingIn is the first event recorded, which
        // signsInWithActivationInfo checks.
        engine.registerEngineListener(new EngineListener() {
            @Override public void onSigningOut(SigningOutReason reason) { events.add("signingOut"); }
            @Override public void onSignedOut(SigningOutReason reason) { events.add("signedOut"); }
            @Override public void onSigningIn() { events.add("signingIn"); }
            @Override public void onSignedIn() { events.add("signedIn"); }
            @Override public void onSigningInFailed(SigningInFailureCode reason) { events.add("failed " + reason); }
        });
        // Configure, start and login run in this order; login's result arrives later, so await
        // waits for isLoggedIn.
        appCore.configureEngine(null);
        appCore.startEngine();
        appCore.login();
        await(engine::isLoggedIn);
        return events;
    }

    /** The push token Firebase keeps once the device has one (Firebase's own store: it can't reach its service here). */
    private static void storeFcmToken(String token) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The app's versionCode, stored next to the token as appVersion.
        String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        String senderId = context.getString(com.evrizo.mobile.android.R.string.gcm_defaultSenderId);
        // Writes the token, the app version and the current time as a JSON string into the shared
        // preferences file Firebase reads, under a key built from the sender id.
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + senderId + "|*", new JSONObject().put("token", token).put("appVersion", version)
                        .put("timestamp", System.currentTimeMillis()).toString())
                .commit();
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is 15 s of wall-clock time; each round runs the main looper's due tasks and
        // sleeps 20 ms. On timeout it returns without failing, so callers assert afterwards.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
