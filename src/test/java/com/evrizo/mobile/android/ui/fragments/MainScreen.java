package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.startup.InitializationProvider;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The way into the app for this package's tests: signed in on the stand-in, on the main screen. The
 * stand-in is one per process, so each test class signs in as a user of its own.
 */
public final class MainScreen {

    private MainScreen() {
    }

    /** Runs the main looper, its clock going on, until the condition holds (the server answers on other threads). */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 400 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Stores what sign-in stores for user@example.org and opens the main screen. */
    public static MainFragmentActivity open(TelephonyServer server, String user) {
        return start(server, user).get();
    }

    /** As open, with the controller that takes the main screen through its lifecycle. */
    public static ActivityController<MainFragmentActivity> start(TelephonyServer server, String user) {
        AppSettings settings = AppSettings.getInstance();
        settings.setPendingValue(AppSettings.SettingKey.ServerAddress, server.getAddress());
        settings.setPendingValue(AppSettings.SettingKey.Ticket, "ticket");
        settings.setPendingValue(AppSettings.SettingKey.UserDomain, "example.org");
        settings.setPendingValue(AppSettings.SettingKey.UserName, user);
        settings.commitChanges();
        // What the system does with the manifest's startup provider: the process lifecycle starts.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.evrizo.mobile.android.androidx-startup");
        return Robolectric.buildActivity(MainFragmentActivity.class).setup();
    }

    /** The row shown at an adapter position, null while it is not laid out. */
    public static View row(RecyclerView list, int position) {
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }
}
