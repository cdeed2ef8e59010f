/*
 * Keeps eight collaboration credential strings in the app settings store, one setting key per
 * field, and rebuilds them into a BelrazoCredentialsDTO on demand. The settings store is the only
 * state shared with the rest of the app, so whatever saveCredentials writes is what a later
 * loadCredentials returns. It also reads the collaboration feature flag and hands asynchronous
 * credential fetching to CollaborationService, with the answer coming back through the listener
 * interface below.
 */
package com.evrizo.mobile.android;

import android.content.Context;

import collaboration.CollaborationService;
import com.evrizo.mobile.android.belrazo.model.BelrazoCredentialsDTO;

public class BelrazoCredentialsManager {
    /**
     * Created on the first getInstance call and then held by this static field for the life of the
     * process.
     */
    private static BelrazoCredentialsManager instance;

    public static BelrazoCredentialsManager getInstance() {
        if (instance == null) {
            instance = new BelrazoCredentialsManager();
        }
        return instance;
    }

    /**
     * Each field is read with null as its default, so a field that was never saved comes back as
     * null, not as an empty string.
     */
    public BelrazoCredentialsDTO loadCredentials() {
        BelrazoCredentialsDTO creds = new BelrazoCredentialsDTO();
        creds.setClientId(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationClientId, null));
        creds.setClientSecret(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationSecret, null));
        creds.setOrgId(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationOrgId, null));
        creds.setMode(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationMode, null));
        creds.setAppUrl(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationUrl, null));
        creds.setWssUrl(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationWSSUrl, null));
        creds.setApiUrl(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationApiUrl, null));
        creds.setJsUrl(AppSettings.getInstance().getString(AppSettings.SettingKey.CollaborationJSUrl, null));
        return creds;
    }

    /**
     * Writes all eight fields and then calls commitChanges once at the end, not once per field, so
     * the eight keys are committed together.
     */
    public void saveCredentials(BelrazoCredentialsDTO creds) {
        AppSettings.getInstance().setString(AppSettings.SettingKey.CollaborationClientId, creds.getClientId());
        AppSettings.getInstance().setString(AppSettings.SettingKey.CollaborationSecret, creds.getClientSecret());
        AppSettings.getInstance().setString(AppSettings.SettingKey.CollaborationOrgId, creds.getOrgId());
        AppSettings.getInstance().setString(AppSettings.SettingKey.CollaborationMode, creds.getMode());
        AppSettings.getInstance().setString(AppSettings.SettingKey.CollaborationUrl, creds.getAppUrl());
        AppSettings.getInstance().setString(AppSettings.SettingKey.CollaborationWSSUrl, creds.getWssUrl());
        AppSettings.getInstance().setString(AppSettings.SettingKey.CollaborationApiUrl, creds.getApiUrl());
        AppSettings.getInstance().setString(AppSettings.SettingKey.CollaborationJSUrl, creds.getJsUrl());
        AppSettings.getInstance().commitChanges();
    }

    private BelrazoCredentialsManager() {
        // ensure singleton
    }

    /**
     * Returns false when the feature setting has never been stored.
     */
    public static boolean isCollaborationEnabled() {
        return AppSettings.getInstance().getBoolean(AppSettings.SettingKey.FeatureCollaboration, false);
    }

    /**
     * The result arrives only through the listener, as onCredentialsLoaded or onCredentialsFailed.
     */
    public static void requestCredentials(BelrazoCredentialsListener listener, Context context) {
        // Static, so callers need neither the singleton nor saved credentials. The context is only
        // used to obtain the service instance.
        CollaborationService.getInstance(context).fetchCredentials(listener);
    }

    /**
     * Callback for requestCredentials. It receives either a filled BelrazoCredentialsDTO or a
     * numeric error code with a message.
     */
    public interface BelrazoCredentialsListener {

        void onCredentialsLoaded(BelrazoCredentialsDTO creds);

        void onCredentialsFailed(int code, String errMsg);
    }
}
