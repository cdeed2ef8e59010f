/*
 * Shows a web page in an embedded WebView. The address comes from the url argument, with its
 * ${...} placeholders filled in from app settings, the device locale and the app version before
 * loading. Links open inside the same WebView, the back key walks its history, and page progress
 * toggles the host activity's progress indicator. The fragment's pause, resume and destroy
 * callbacks are passed on to the WebView.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.evrizo.mobile.android.DateFormatter;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.ui.MainFragmentActivity;

import java.util.Locale;

public class WebPageFragment extends BaseFragment {

    /**
     * Bundle key under which the page address is passed in the arguments.
     */
    public static String ARG_URL = "url";
    private String currentUrl = null;
    private WebView webView;
    private boolean loaded;

    private String userIdPlaceholder = "${USER_ID}";
    private String domainPlaceholder = "${DOMAIN}";
    private String localePlaceholder = "${LOCALE}";
    private String versionPlaceholder = "${VERSION}";
    private String ticketPlaceholder = "${TICKET}";
    private String phoneNumberPlaceholder = "${PHONE_NUMBER}";
    private String serverUrlPlaceholder = "${SERVER_URL}";

    private String expandPlaceholders(String url) {
        String domain = AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, "");
        String ticket = AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, "");
        String userId = AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, "");
        String phoneNumber = AppSettings.getInstance().getString(AppSettings.SettingKey.DeviceNumber, "");
        // Only the language code is used, lowercased, so a French default locale gives "fr".
        String locale = Locale.getDefault().getLanguage().toLowerCase();
        String version = DateFormatter.getAppVersion();
        String serverUrl = AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, "");

        while (url.contains(domainPlaceholder)) {
            url = url.replace(domainPlaceholder, domain);
        }

        while (url.contains(ticketPlaceholder)) {
            url = url.replace(ticketPlaceholder, ticket);
        }

        while (url.contains(userIdPlaceholder)) {
            url = url.replace(userIdPlaceholder, userId);
        }

        while (url.contains(phoneNumberPlaceholder)) {
            url = url.replace(phoneNumberPlaceholder, phoneNumber);
        }

        while (url.contains(localePlaceholder)) {
            url = url.replace(localePlaceholder, locale);
        }

        while (url.contains(versionPlaceholder)) {
            url = url.replace(versionPlaceholder, version);
        }

        while (url.contains(serverUrlPlaceholder)) {
            url = url.replace(serverUrlPlaceholder, serverUrl);
        }

        return url;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.webview_layout, container, false);

        // Destroys any WebView left from an earlier view before a new one is taken from the fresh
        // layout.
        if (webView != null) {
            webView.destroy();
        }

        if (getArguments() != null) {
            currentUrl = getArguments().getString(ARG_URL);
            // Without a url argument no WebView is set up and the layout is returned empty.
            if (currentUrl != null) {

                webView = v.findViewById(R.id.webview);


                // The back key steps back through the page history and consumes the event. When
                // there is no history, it returns false so the key falls through to normal back
                // handling.
                webView.setOnKeyListener(new View.OnKeyListener() {
                    public boolean onKey(View v, int keyCode, KeyEvent event) {
                        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_DOWN
                                && webView.canGoBack()) {
                            webView.goBack();
                            return true;
                        }
                        return false;
                    }
                });

                webView.setWebChromeClient(new ProgressChromeClient());

                webView.setWebViewClient(new LinkWebViewClient());
                currentUrl = expandPlaceholders(currentUrl);
                webView.loadUrl(currentUrl);
                // The loaded flag is set here and cleared in onDestroyView.
                loaded = true;

                WebSettings settings = webView.getSettings();
                settings.setAppCachePath(getActivity().getCacheDir().getAbsolutePath());
                settings.setAllowFileAccess(true);
                settings.setAppCacheEnabled(true);
                settings.setJavaScriptEnabled(true);
                // Normal caching is used by default. When the network is unavailable, the mode
                // below switches to cached copies first.
                settings.setCacheMode(WebSettings.LOAD_DEFAULT);
                settings.setBuiltInZoomControls(true);
                settings.setDisplayZoomControls(false);

                if (!DateFormatter.isNetworkAvailable(getActivity())) {
                    settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
                }
            }
        }
        return v;
    }

    /**
     * Returning true after loading the URL keeps every navigated link inside this WebView instead
     * of handing it to another app.
     */
    private class LinkWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            view.loadUrl(url);
            return true;
        }
    }

    /**
     * Shows the host's progress indicator while a page loads and hides it at 100. The host
     * activity must be a MainFragmentActivity for the casts to succeed.
     */
    private class ProgressChromeClient extends WebChromeClient{
        public void onProgressChanged(WebView view, int newProgress) {
            if (newProgress == 100) {
                if (getActivity() != null) {
                    ((MainFragmentActivity) getActivity()).setProgressVisible(false);
                }
            } else {
                if (getActivity() != null) {
                    ((MainFragmentActivity) getActivity()).setProgressVisible(true);
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        // The WebView is destroyed and the reference cleared, so later lifecycle calls skip it.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onDestroyView() {

        loaded = false;
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) {
            // Pausing the WebView stops its work while the fragment is not visible. onResume
            // restarts it before the superclass resumes.
            webView.onPause();
        }
    }

    @Override
    public void onResume() {
        if (webView != null) {
            webView.onResume();
        }
        super.onResume();
    }
}
