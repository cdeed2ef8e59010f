package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;

import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.server.TelephonyServer;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.ConscryptMode;

import java.util.Locale;

/**
 * The main screen's menu opens the in-app web page of the menu settings, which fills the
 * placeholders of its URL from the signed-in user's settings before it loads it.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class WebPageFragmentTest {

    private static TelephonyServer server;

    @BeforeClass
    public static void startServer() {
        server = TelephonyServer.start();
        server.addUser("gwen", "example.org", "Gwen", "+3225550199");
    }

    @After
    public void signOut() {
        AppSettings.getInstance().clearAll();
    }

    @Test
    public void thePageLoadsItsUrlWithThePlaceholdersFilled() throws Exception {
        Locale.setDefault(Locale.GERMANY);
        MainFragmentActivity main = MainScreen.open(server, "gwen");
        // The menu settings' web page is an entry of the main screen's menu.
        Menu menu = shadowOf(main).getOptionsMenu();
        MenuItem entry = null;
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getGroupId() == R.id.menu_web_pages) entry = menu.getItem(i);
        }
        assertEquals("Web portal", entry.getTitle().toString());
        main.onOptionsItemSelected(entry);
        MainScreen.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof WebPageFragment);

        WebView web = main.findViewById(R.id.webview);
        assertEquals(server.getAddress() + "/portal/example.org/gwen?lang=de", shadowOf(web).getLastLoadedUrl());
    }
}
