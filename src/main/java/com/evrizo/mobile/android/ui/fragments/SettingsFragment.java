/*
 * Shows application settings as an androidx preference screen and keeps its summaries and visible
 * entries in step with stored settings. onCreatePreferences inflates the XML, keeps the root
 * screen and opens a dark-mode dialog when that entry is clicked. onResume registers the fragment
 * as a UserConfigManager listener and calls refreshPreferences, onPause removes the listener, and
 * onUpdated reruns the refresh on the main thread. refreshPreferences updates the VoIP, dark-mode
 * and contact-sync summaries and the feature entries, which include the external link entries.
 * When the FeatureLinksAPI flag is set, link ids and resolved links come back from
 * ExternalLinksManager as messages to LinkMessageHandler, which updates the link entries or opens
 * the resolved URL. onStart and onStop bracket AppSettings caching around the visible period.
 */
package com.evrizo.mobile.android.ui.fragments;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import app.ui.UiUtils;

import com.evrizo.engine.sdk.NetworkService;
import com.evrizo.mobile.android.AppSettings;
import com.evrizo.mobile.android.ConfigListener;
import com.evrizo.mobile.android.R;
import com.evrizo.mobile.android.EvrizoAlertsManager;
import com.evrizo.mobile.android.EvrizoApplication;
import com.evrizo.mobile.android.UserConfigManager;
import com.evrizo.mobile.android.rx.services.externallinks.model.ExternalLink;
import com.evrizo.mobile.android.rx.services.externallinks.model.ExternalLinksIds;

import contactsync.ContactsSyncUtil;

import links.ExternalLinksManager;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

/**
 * Settings fragment is used to show application settings to end user
 */

public class SettingsFragment extends PreferenceFragmentCompat implements ConfigListener {

    /**
     * Created with this fragment and handed to ExternalLinksManager for every request, so every
     * reply comes back through the weak reference it holds.
     */
    private final Handler handler = new LinkMessageHandler(this);

    /**
     * Root screen with key "preferences", set in onCreatePreferences; updateFeaturePreferences
     * does nothing while it is null.
     */
    private PreferenceScreen preferenceScreen;

    /**
     * Returns true to mark the click as handled. The browser opens later, and only when the
     * handler receives message 1001 with a non-null link.
     */
    private boolean openUcAnalyticsLink(String id, Preference item) {

        ExternalLinksManager.INSTANCE.resolveLink(id, handler);
        return true;
    }

    /**
     * Opens the stored analytics URL directly, without resolving any link id.
     */
    private boolean openAnalyticsUrl(String url, Preference item) {
        openUrl(url);
        return true;
    }

    /**
     * Same flow as the analytics link: resolution is asynchronous and the result arrives as
     * message 1001.
     */
    private boolean openAdminPortalLink(String id, Preference item) {
        ExternalLinksManager.INSTANCE.resolveLink(id, handler);
        return true;
    }

    /**
     * Builds an ACTION_VIEW intent for the parsed URI, which the system hands to an app able to
     * display it.
     */
    private void openUrl(String url) {
        Uri uri = Uri.parse(url);

        if (uri != null) {

            Intent openBrowserIntent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(openBrowserIntent);
        }
    }

    /**
     * Maps each ThemeMode to its summary string; a mode without a case leaves the summary
     * unchanged.
     */
    private void updateDarkModeSummary() {
        AppSettings.ThemeMode theme = UiUtils.getThemeMode();
        Preference darkModePreference = findPreference(AppSettings.SettingKey.DarkMode.name());

        if (darkModePreference != null) {
            switch (theme) {
                case SYSTEM_DEFAULT:
                    darkModePreference.setSummary(R.string.dark_mode_switch_system);
                    break;
                case LIGHT_MODE:
                    darkModePreference.setSummary(R.string.dark_mode_switch_light);
                    break;
                case DARK_MODE:
                    darkModePreference.setSummary(R.string.dark_mode_switch_dark);
                    break;
            }
        }
    }

    @Override
    public void onUpdateStarted() {
        // Do nothing
    }

    @Override
    public void onUpdated() {
        // The refresh touches preference views, so it is passed to runOnMainThread instead of
        // running on the thread that delivered the update.
        EvrizoApplication.runOnMainThread(this::refreshPreferences);
    }

    @Override
    public void onError(int error, Throwable throwable) {
        // Do nothing
    }

    /**
     * Collects the stored analytics and admin-portal ids into an ExternalLinksIds, leaving out any
     * that are null. With only the admin id stored the list has one entry. With neither stored the
     * list is empty, and updateLinkPreferences takes its fallback branch, just as it does for the
     * null passed when the flag is off.
     */
    private void loadExternalLinks() {
        // Get feature FLAG
        boolean isFeatureFlagEnabled = AppSettings.getInstance()
            .getBoolean(AppSettings.SettingKey.FeatureLinksAPI, false);
        // Collect the configured link ids
        if (isFeatureFlagEnabled) {
            String ucAnalyticsId = AppSettings.getInstance()
                .getString(AppSettings.SettingKey.LINK_UC_ANALYTICS, null);
            String xs7AdminId = AppSettings.getInstance()
                .getString(AppSettings.SettingKey.LINK_ADMIN_PORTAL, null);

            ArrayList<String> linkIds = new ArrayList<>();

            if (null != ucAnalyticsId) {
                linkIds.add(ucAnalyticsId);
            }
            if (null != xs7AdminId) {
                linkIds.add(xs7AdminId);
            }

            updateLinkPreferences(new ExternalLinksIds(linkIds));

        } else {
            updateLinkPreferences(null);
        }
    }

    /**
     * Message 1000 carries ExternalLinksIds and 1001 an ExternalLink; other codes are ignored, as
     * is every message once the reference is cleared or the fragment is no longer added.
     */
    private static class LinkMessageHandler extends Handler {
        private final WeakReference<SettingsFragment> fragmentRef;

        LinkMessageHandler(SettingsFragment fragment) {
            // Bound to the main looper, so handleMessage runs on the main thread whichever thread
            // sends the message.
            super(Looper.getMainLooper());
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            SettingsFragment fragment = this.fragmentRef.get();
            if (fragment != null && fragment.isAdded()) {
                switch (msg.what) {
                    case 1000: // link ids received
                        // msg.obj is cast according to the message code, so a sender must attach
                        // an ExternalLinksIds to 1000 and an ExternalLink to 1001.
                        ExternalLinksIds links = (ExternalLinksIds) msg.obj;
                        //State UI according to state and links id available
                        fragment.updateLinkPreferences(links);
                        break;
                    case 1001: // link resolved
                        ExternalLink link = (ExternalLink) msg.obj;
                        if (null != link) {
                            fragment.openUrl(link.getUrl());
                        }
                        break;
                }
            }
        }
    }

    /**
     * Sets the VoIP and transfer visibility from feature settings, then refreshes the link entries
     * by two routes. loadExternalLinks applies the stored ids at once. When the flag is set,
     * fetchLinkIds is also asked for fresh ids, and its reply as message 1000 runs
     * updateLinkPreferences again.
     */
    @SuppressLint("RestrictedApi")
    private void updateFeaturePreferences() {
        if (this.preferenceScreen != null) {
            Preference voipPreference = this.preferenceScreen.findPreference("voip");
            Preference transferPreference = this.preferenceScreen.findPreference("call_transfer");

            if (voipPreference != null) {
                // VoIP entry visibility follows FeatureVoip, which is treated as false when unset.
                setPreferenceVisible(voipPreference, AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureVoip, false));
            }

            if (transferPreference != null) {
                // Transfer is shown when HTTP transfer is on or a non-empty transfer prefix is
                // configured.
                if (AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureHTTPTransfer, false)
                    || AppSettings.getInstance().getString(AppSettings.SettingKey.TransferPrefix, "").length() != 0) {
                    setPreferenceVisible(transferPreference, true);
                } else {
                    setPreferenceVisible(transferPreference, false);
                }
            }

            boolean isFeatureFlagEnabled = AppSettings.getInstance()
                .getBoolean(AppSettings.SettingKey.FeatureLinksAPI, false);
            if (isFeatureFlagEnabled) {
                // Fetch the external link ids
                ExternalLinksManager.INSTANCE.fetchLinkIds(handler);
            }

            loadExternalLinks();
        }
    }

    /**
     * Chooses between two arrangements of the link entries and needs preferenceScreen to be set. A
     * set flag with one id goes to the links branch; a set flag with an empty list, a flag that is
     * off, or null ids all go to the fallback branch.
     */
    private void updateLinkPreferences(ExternalLinksIds idsOfLinks) {

        // Get feature FLAG
        boolean isFeatureFlagEnabled = AppSettings.getInstance()
            .getBoolean(AppSettings.SettingKey.FeatureLinksAPI, false);
        if (isFeatureFlagEnabled && idsOfLinks != null && idsOfLinks.getLinkIds().size() > 0) {
            Preference analyticCategoryPreference = this.preferenceScreen.findPreference("uc_analytics_cat");
            Preference adminPortalCategoryPreference = this.preferenceScreen.findPreference("smp_portal_cat");

            if (adminPortalCategoryPreference != null) {
                if (idsOfLinks.getLinkIds().size() > 0) {
                    adminPortalCategoryPreference.setVisible(true);


                    // Each portal entry is shown with a click listener only when its own id is
                    // stored; otherwise it is hidden.
                    String xs7AdminPortalId = AppSettings.getInstance()
                        .getString(AppSettings.SettingKey.LINK_ADMIN_PORTAL, null);
                    String xs7AnalyticsId = AppSettings.getInstance()
                        .getString(AppSettings.SettingKey.LINK_UC_ANALYTICS, null);

                    Preference adminPortalUrlPreference = this.preferenceScreen.findPreference("smp_portal");
                    Preference analyticPortalUrlPreference = this.preferenceScreen.findPreference("uc_analytics_portal");

                    if (xs7AdminPortalId != null) {
                        if (adminPortalUrlPreference != null) {

                            setPreferenceVisible(adminPortalUrlPreference, true);

                            // The lambda captures the id read above, so a click starts resolution
                            // instead of opening a URL.
                            adminPortalUrlPreference.setOnPreferenceClickListener(preference -> openAdminPortalLink(xs7AdminPortalId, preference));
                        }
                    } else {
                        if (adminPortalUrlPreference != null) {
                            setPreferenceVisible(adminPortalUrlPreference, false);
                        }
                    }

                    if (xs7AnalyticsId != null) {
                        if (analyticPortalUrlPreference != null) {

                            setPreferenceVisible(analyticPortalUrlPreference, true);

                            // Same for the analytics portal entry, which is looked up under key
                            // "uc_analytics_portal", distinct from the fallback entry
                            // "uc_analytics".
                            analyticPortalUrlPreference.setOnPreferenceClickListener(preference -> openUcAnalyticsLink(xs7AnalyticsId, preference));
                        }
                    } else {
                        if (analyticPortalUrlPreference != null) {
                            setPreferenceVisible(analyticPortalUrlPreference, false);
                        }
                    }
                }
            }

            // The analytics category stays hidden while the links API is used
            if (analyticCategoryPreference != null) {
                setPreferenceVisible(analyticCategoryPreference, false);
            }
        } else {
            // Fallback when the flag is off or no ids are present: the admin portal category is
            // hidden, and the analytics category depends on a non-empty AnalyticsPortalUrl.
            Preference analyticCategoryPreference = this.preferenceScreen.findPreference("uc_analytics_cat");
            Preference adminPortalCategoryPreference = this.preferenceScreen.findPreference("smp_portal_cat");

            //Always hide when links api is not enabled
            if (adminPortalCategoryPreference != null) {
                setPreferenceVisible(adminPortalCategoryPreference, false);
            }

            if (analyticCategoryPreference != null) {

                String analyticsPortalURL = AppSettings.getInstance().getString(AppSettings.SettingKey.AnalyticsPortalUrl, null);
                // TextUtils.isEmpty treats both null and "" as empty, so an unset URL hides the
                // category.
                if (TextUtils.isEmpty(analyticsPortalURL)) {
                    setPreferenceVisible(analyticCategoryPreference, false);

                } else {
                    setPreferenceVisible(analyticCategoryPreference, true);

                    Preference analyticPortalUrlPreference = this.preferenceScreen.findPreference("uc_analytics");
                    if (analyticPortalUrlPreference != null) {
                        // In this branch the click opens the stored URL directly through
                        // openAnalyticsUrl.
                        analyticPortalUrlPreference.setOnPreferenceClickListener(preference -> openAnalyticsUrl(analyticsPortalURL, preference));
                    }
                }
            }
        }
    }

    /**
     * Calls setVisible only when the state changes, so repeated refreshes do not reapply the same
     * state; preference must not be null.
     */
    private void setPreferenceVisible(Preference preference, boolean visible) {

        boolean currentlyVisible = preference.isVisible();
        if (currentlyVisible != visible) {
            preference.setVisible(visible);
        }
    }

    /**
     * The summary depends on the sync mode and on whether CardDAV is enabled. For example,
     * CONTACT_SYNC_ALL shows all_contacts with CardDAV and users without it;
     * CONTACT_SYNC_FAVORITES shows favourites_only or favorites in the same way.
     */
    private void updateContactSyncSummary() {
        ContactsSyncUtil.Companion companion = ContactsSyncUtil.Companion;
        AppSettings.ContactSyncMode contactSync = companion.getSyncStatus();
        Preference contactSyncPreference = findPreference(AppSettings.SettingKey.ContactSync.name());
        if (contactSyncPreference != null) {
            switch (contactSync) {
                case CONTACT_SYNC_ALL:
                    int msgResourceId = R.string.users;
                    if (companion.isCardDavEnabled()) {
                        msgResourceId = R.string.all_contacts;
                    }
                    contactSyncPreference.setSummary(msgResourceId);
                    break;

                case CONTACT_SYNC_FAVORITES:
                    // msgResourceId was declared in the previous case; a switch body is one scope,
                    // so here it is reassigned rather than redeclared.
                    msgResourceId = R.string.favorites;
                    if (companion.isCardDavEnabled()) {
                        msgResourceId = R.string.favourites_only;
                    }
                    contactSyncPreference.setSummary(msgResourceId);
                    break;

                case CONTACT_SYNC_OFF:
                    contactSyncPreference.setSummary(R.string.distribution_groups_switch_off);
                    break;
            }
        }
    }

    /**
     * Lists system, light and dark at indices 0, 1 and 2, and the click handler maps those indices
     * to ThemeMode values in the same order. The preselected index is the current mode's ordinal,
     * so it matches only while ThemeMode declares SYSTEM_DEFAULT, LIGHT_MODE and DARK_MODE in that
     * order.
     */
    private void showDarkModeDialog() {

        AlertDialog.Builder mBuilder = new AlertDialog.Builder(getContext());

        mBuilder.setTitle(getResources().getString(R.string.dark_mode_selection));

        String[] darkModes = {
            getResources().getString(R.string.dark_mode_switch_system),
            getResources().getString(R.string.dark_mode_switch_light),
            getResources().getString(R.string.dark_mode_switch_dark),
        };

        int selected = UiUtils.getThemeMode().ordinal();

        mBuilder.setSingleChoiceItems(darkModes, selected, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each choice sets the AppCompat night mode, stores the matching ThemeMode,
                // refreshes the summary and closes the dialog. The stored mode is what
                // updateDarkModeSummary and the next preselection read.
                switch (which) {
                    case 0:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                        UiUtils.setThemeMode(AppSettings.ThemeMode.SYSTEM_DEFAULT);
                        updateDarkModeSummary();
                        dialog.cancel();
                        break;
                    case 1:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                        UiUtils.setThemeMode(AppSettings.ThemeMode.LIGHT_MODE);
                        updateDarkModeSummary();
                        dialog.cancel();
                        break;
                    case 2:
                        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                        UiUtils.setThemeMode(AppSettings.ThemeMode.DARK_MODE);
                        updateDarkModeSummary();
                        dialog.cancel();
                        break;

                }
            }
        });

        AlertDialog mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Runs on every resume and after each configuration update, so each step must tolerate
     * repeated calls.
     */
    public void refreshPreferences() {
        Preference voipPreference = findPreference("voip");
        if (voipPreference != null) {
            updateVoipSummary(voipPreference);
        }

        updateDarkModeSummary();
        updateFeaturePreferences();
        updateContactSyncSummary();
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        setPreferencesFromResource(R.xml.settings_preferences_with_voip, rootKey);

        // Kept for the later lookups of the feature and link entries.
        this.preferenceScreen = findPreference("preferences");

        Preference preference = findPreference(AppSettings.SettingKey.DarkMode.name());

        // Returning true marks the click as handled after the dialog is opened.
        preference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                showDarkModeDialog();

                return true;
            }
        });
    }

    /**
     * Builds the VoIP summary from the saved network policy, which defaults to None when unset.
     * For WifiOnly, the result is the summary text followed by " (<small>", the Wi-Fi text and
     * "</small>)". It is rendered through Html.fromHtml so the policy appears smaller; a policy
     * without a case adds nothing.
     */
    private void updateVoipSummary(Preference preference) {
        if (null != preference) {
            String summary = getString(R.string.settings_voip_summary);

            int networkPolicyValue = AppSettings.getInstance().getInt(AppSettings.SettingKey.NetworkPolicy, NetworkService.NetworkPolicy.None.getValue());
            String networkPolicyString;
            switch (NetworkService.NetworkPolicy.fromInt(networkPolicyValue)) {
                case None:
                    networkPolicyString = getString(R.string.disable_voip_settings);
                    break;
                case WifiAndMobile:
                    networkPolicyString = getString(R.string.prefer_voip_on_3g_settings);
                    break;
                case WifiOnly:
                    networkPolicyString = getString(R.string.prefer_voip_on_wifi_settings);
                    break;
                default:
                    networkPolicyString = "";
                    break;
            }
            if (!TextUtils.isEmpty(networkPolicyString)) {
                StringBuilder sb = new StringBuilder(summary);
                sb.append(" (<small>");
                sb.append(networkPolicyString);
                sb.append("</small>)");
                summary = sb.toString();
            }
            preference.setSummary(Html.fromHtml(summary, Html.FROM_HTML_MODE_LEGACY));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opening settings clears the pending "voip" alert in EvrizoAlertsManager.
        EvrizoAlertsManager.getInstance().removeAlert("voip");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // super builds the list view; the padding, scroll bar, divider and item animator are
        // adjusted only when it returns a view.
        View result = super.onCreateView(inflater, container, savedInstanceState);
        if (result != null) {

            // The dimension is in pixels and truncated to int for setPadding; top and bottom
            // padding stay zero.
            float padding = getResources().getDimension(R.dimen.fragment_layout_padding);
            getListView().setPadding((int)padding, 0, (int)padding, 0);
            getListView().setVerticalScrollBarEnabled(false);

            // Remove the divider and disable item animations
            setDivider(null);
            // Without an item animator, entries shown or hidden through setVisible change without
            // animation.
            getListView().setItemAnimator(null);
        }


        return result;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with addListener in onResume, so updates are received only while the fragment is
        // resumed.
        UserConfigManager.getInstance().removeListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        UserConfigManager.getInstance().addListener(this);

        // Refreshing on every resume picks up settings changed while the fragment was not in the
        // foreground.
        refreshPreferences();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Caching runs from onStart to onStop, which covers every read made during resume and
        // refresh.
        AppSettings.getInstance().startCaching();
    }

    @Override
    public void onStop() {
        super.onStop();
        AppSettings.getInstance().stopCaching();
    }
}
