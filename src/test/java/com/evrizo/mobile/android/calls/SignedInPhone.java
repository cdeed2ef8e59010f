package com.evrizo.mobile.android.calls;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.evrizo.engine.sdk.NetworkService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.AppSettings.SettingKey;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.MainFragmentActivity;
import com.evrizo.mobile.android.server.TelephonyServer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The phone the call tests run on: online over mobile data, its telephony answering for the data
 * subscription, and the account anna@example.org stored as sign-in stores it, pointed at the
 * server stand-in.
 */
public final class SignedInPhone {

    private SignedInPhone() {
    }

    /** Signs in as sign-in does; with voip, VoIP is switched on in the settings over Wi-Fi and mobile data. */
    public static void prepare(TelephonyServer server, boolean voip) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        shadowOf(telephony).setTelephonyManagerForSubscriptionId(SubscriptionManager.getActiveDataSubscriptionId(), telephony);
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);

        AppSettings settings = AppSettings.getInstance();
        settings.clearAll();
        settings.setPendingValue(SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(SettingKey.Ticket, "ticket-anna");
        settings.setPendingValue(SettingKey.UserDomain, "example.org");
        settings.setPendingValue(SettingKey.UserName, "anna");
        settings.commitChanges();
        if (voip) {
            settings.setBoolean(SettingKey.VoipDisabled, false);
            settings.setInt(SettingKey.NetworkPolicy, NetworkService.NetworkPolicy.WifiAndMobile.getValue());
            storeFcmToken("device-push-token");
        }
    }

    /**
     * Launches the main screen and waits until it has the organisation's mobile configuration
     * (emergency numbers among it) and, with VoIP on, until the engine is signed in with it.
     */
    public static MainFragmentActivity mainScreen() throws Exception {
        MainFragmentActivity main = Robolectric.buildActivity(MainFragmentActivity.class).setup().get();
        waitFor(() -> AppSettings.getInstance().isEmergencyNumber("112"));
        if (EvrizoApplication.getInstance().getAppCore().isVoipEnabled()) {
            waitFor(() -> EvrizoApplication.getInstance().getAppCore().getEngine().isLoggedIn());
        }
        return main;
    }

    /** Runs the main looper, its clock going on, until the condition holds (the engine and the server answer on their own threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 250 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** The activities started since the last look. */
    public static List<Intent> startedActivities() {
        List<Intent> intents = new ArrayList<>();
        Application app = RuntimeEnvironment.getApplication();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) intents.add(i);
        return intents;
    }

    /** The push token Firebase keeps once the device has one (Firebase's own store: its service can't be reached here). */
    private static void storeFcmToken(String token) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        String version = String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode);
        String senderId = context.getString(R.string.gcm_defaultSenderId);
        context.getSharedPreferences("com.google.android.gms.appid", Context.MODE_PRIVATE).edit()
                .putString("|T|" + senderId + "|*", new JSONObject().put("token", token).put("appVersion", version)
                        .put("timestamp", System.currentTimeMillis()).toString())
                .commit();
    }
}
