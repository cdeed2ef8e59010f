package com.evrizo.mobile.android.ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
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
 * M2: the in-app web page fills the placeholders of its URL from the signed-in user's settings
 * before it loads it.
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
        MainFragmentActivity main = MainScreen.open(server, "gwen");
        Locale.setDefault(Locale.GERMANY);
        WebPageFragment page = new WebPageFragment();
        Bundle args = new Bundle();
        args.putString(WebPageFragment.ARG_URL,
                "${SERVER_URL}/portal/${DOMAIN}/${USER_ID}?t=${TICKET}&lang=${LOCALE}&back=${DOMAIN}");
        page.setArguments(args);
        main.showFragment(page);
        MainScreen.waitFor(() -> page.getView() != null);

        WebView web = page.getView().findViewById(R.id.webview);
        assertEquals(server.getAddress() + "/portal/example.org/gwen?t=ticket&lang=de&back=example.org",
                shadowOf(web).getLastLoadedUrl());
    }
}
