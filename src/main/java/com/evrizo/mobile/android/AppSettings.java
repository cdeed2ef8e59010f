/*
 * Wraps the app's default SharedPreferences as one shared instance keyed by SettingKey names, with
 * typed getters and setters that hold a read or write lock around each access. String updates can
 * be staged with setPendingValue and then handled together by commitChanges, which passes the
 * changed key names to each listener in the listeners list. Between startCaching and stopCaching
 * the object keeps a snapshot of string values and listens for preference changes, and
 * commitChanges compares against that snapshot instead of writing. Session ticket strings made of
 * key=value pairs can also be parsed into LoginCredentials.
 */
package com.evrizo.mobile.android;

import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AppSettings implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Each constant's name() is the stored preference key, so renaming a constant changes which
     * stored value it reads; setPendingValueByName and onSharedPreferenceChanged match raw key
     * strings against these names.
     */
    public enum SettingKey {
        Ticket,
        ServerAddress,
        SessionId,
        UserAgent,
        UserDomain,
        UserName,
        UserDisplayName,
        ImEnabled,
        TimeoutUpdateFromServer,
        RequestRetries,
        TimeoutUpdateUserConfig,
        CallSetup,
        AnswerPlace,
        RequestTimeoutMillis,
        DeviceNumber,
        ticket_bound_to_device,
        ServerVersion,
        Notification,
        NotificationsGroup,
        NotificationIM,
        NotificationLogEntries,
        NotificationActSIM,
        NotificationPresence,
        loggingEnabled,
        gsmTransfer,
        gsmTransferPopup,
        TransferPrefix,
        FeatureLog,
        FeatureACD,
        FeatureTransfer,
        FeatureHTTPTransfer,
        FeatureVoip,
        FeatureSchedulePresence,
        FeaturePresenceUntilNextWorkingDay,
        FeatureAvailabilityOverride,
        FeatureDiversion,
        FeatureActivityDiversion,
        FeatureContactStatus,
        FeatureConference,
        FeatureFederatedQueues,
        FeatureDirectoryFields,
        FeatureContactScheduledPresence,
        FeatureCollaboration,
        FeatureRooms,
        FeatureOutboundCallerId,
        FeatureGroupsCallLog,
        FeatureGroupsCallLogV2,
        FeatureDownloadVoiceMail,
        VoipDisabled,
        VoipWifiOnly,
        VoipUserName,
        VoipPassword,
        VoipURL,
        VoipLoggedIn,
        NetworkPolicy,
        VoipVibration,
        HasTimeZones,
        UserSelectedTransfer,
        CollaborationClientId,
        CollaborationSecret,
        CollaborationUrl,
        CollaborationMode,
        CollaborationOrgId,
        CollaborationWSSUrl,
        CollaborationApiUrl,
        CollaborationJSUrl,
        SyncFavorites,
        FeatureGroups,
        EngineLoggingEnabled,
        VoipNetworkProfile,
        EmergencyNumbers,
        FeatureMobileVoipSettings,
        CacheTtl,
        CachePurgedTime,
        AppForeground,
        BelrazoPushApplicationId,
        BelrazoPushAPIKey,
        BelrazoPushDatabaseURL,
        BelrazoPushSenderId,
        FeatureLinkedOrgCollaboration,
        FeatureCallRecordingControl,
        FeatureUpdateUserPhoto,
        FeatureCardDav,
        CardDavURL,
        ContactSync,
        AnalyticsPortalUrl,
        FeatureConferenceEnhanced,
        FirstDayOfWeek,
        SelfManagedConnectionService,
        AppVersion,
        FeatureCTIV5,
        FeatureUserDefinedDiversion,
        FeatureCardDavConfig,
        OrgId,
        SyncConfigType,
        FeatureLinksAPI,
        LINK_ADMIN_PORTAL,
        LINK_UC_ANALYTICS,
        DarkMode
    }

    /**
     * CallTransfer compares these ordinals with the int stored under FeatureTransfer, so
     * reordering the constants changes that comparison.
     */
    public enum TransferType {
        ATTENDED_TRANSFER,
        BLIND_TRANSFER
    }

    public enum TransferPolicy {
        ALWAYS_ATTENDED_TRANSFER,
        ALWAYS_BLIND_TRANSFER,
        ASK
    }

    public enum ThemeMode {
        SYSTEM_DEFAULT,
        LIGHT_MODE,
        DARK_MODE
    }

    public enum ContactSyncMode {
        CONTACT_SYNC_OFF,
        CONTACT_SYNC_FAVORITES,
        CONTACT_SYNC_ALL
    }

    /**
     * Created lazily by getInstance.
     */
    private static AppSettings instance;
    private final Vector<SettingsChangeListener> listeners = new Vector<SettingsChangeListener>();
    /**
     * Staged string values by key name; filled by setPendingValue and setPendingValueByName, and
     * emptied by every commitChanges call.
     */
    private final ConcurrentHashMap<String, String> pendingValues = new ConcurrentHashMap<String, String>();
    /**
     * Snapshot of string values taken by startCaching; commitChanges compares it with current
     * preferences while caching is true, and stopCaching empties it.
     */
    private final HashMap<String, String> cachedValues = new HashMap<String, String>();
    /**
     * Guards preference access and the pending map: getters share the read lock, while setters and
     * commitChanges take the write lock.
     */
    private final ReentrantReadWriteLock lock = new ReentrantReadWriteLock();
    @SuppressWarnings("FieldCanBeLocal")
    private boolean ready = false;
    private final SharedPreferences prefs;
    /**
     * True between startCaching and stopCaching; it switches commitChanges from writing to
     * comparing and turns on onSharedPreferenceChanged.
     */
    private boolean caching;


    /**
     * Reads the default preferences of the application object returned by
     * EvrizoApplication.getInstance().
     */
    private AppSettings() {
        EvrizoApplication app = EvrizoApplication.getInstance();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
    }

    private void stopListening() {
        if (prefs != null) {
            prefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    public static AppSettings getInstance() {
        if (instance == null) {
            instance = new AppSettings();
        }
        return instance;
    }

    /**
     * Registers for preference change callbacks; startCaching calls this, and stopCaching undoes
     * it through stopListening.
     */
    private void startListening() {
        if (prefs != null) {
            prefs.registerOnSharedPreferenceChangeListener(this);
        }
    }


    /**
     * Only staged here; nothing reaches preferences until commitChanges.
     */
    public void setPendingValue(AppSettings.SettingKey key, String value) {
        lock.writeLock().lock();
        pendingValues.put(key.name(), value);
        lock.writeLock().unlock();
    }

    /**
     * A name that matches no SettingKey is ignored, so only known keys can be staged.
     */
    public void setPendingValueByName(String name, String value) {
        lock.writeLock().lock();
        for(SettingKey key: SettingKey.values())
        {
            if(key.name().equals(name)) {
                pendingValues.put(key.name(), value);
                break;
            }
        }
        lock.writeLock().unlock();
    }

    /**
     * Only version 2 builds a URL: if ServerVersion is stored as "3.4" the user config URL is
     * used, and otherwise (including the "3.5" default) the mobile config URL is used. Any other
     * version returns "", a missing mobile config URL returns null, and a missing user config URL
     * returns "".
     */
    public String getServerUrl(int version, String address) {
        String serverUrl = "";
        if (version == 2) {
            if (TextUtils.equals(prefs.getString(SettingKey.ServerVersion.name(), "3.5"), "3.4")) {
                Uri uri = ContactsUris.getUserConfigUrl();
                if (uri != null) {
                    serverUrl = uri.toString();
                }
            } else {
                Uri mobileConfigUri = ContactsUris.getMobileConfigUrl();
                if (mobileConfigUri == null) {
                    return null;
                }
                serverUrl = mobileConfigUri.toString();
            }
        }
        return serverUrl;
    }

    /**
     * Removes every stored preference through apply; pendingValues and the cache snapshot are left
     * unchanged.
     */
    public void clearAll() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.apply();
    }

    /**
     * Returns true when at least one key is reported as changed, and returns false without
     * notifying anyone when prefs is null.
     */
    public boolean commitChanges() {
        if (prefs == null) {
            return false;
        }
        boolean changes = false;
        lock.writeLock().lock();
        ArrayList<String> changedKeys = new ArrayList<String>();
        String currentValue;
        // Outside caching, each pending value is written unless the stored string already equals
        // it, so a key with no stored string is always written and reported.
        if (!caching) {
            SharedPreferences.Editor editor = prefs.edit();
            for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
                currentValue = prefs.getString(entry.getKey(), null);
                if (currentValue != null && entry.getValue().equals(currentValue)) {
                    continue;
                }
                changedKeys.add(entry.getKey());
                editor.putString(entry.getKey(), entry.getValue());
            }
            editor.apply();
        }
        else {
            String prefCurrentValue;
            String chachedCurrentValue;
            for (Map.Entry<String, String> entry : pendingValues.entrySet()) {
                prefCurrentValue = prefs.getString(entry.getKey(), null);
                chachedCurrentValue = cachedValues.get(entry.getKey());
                if (chachedCurrentValue == null) {
                    changedKeys.add(entry.getKey());
                    continue;
                }
                if (!chachedCurrentValue.equals(prefCurrentValue)) {
                    changedKeys.add(entry.getKey());
                }
            }
        }
        // Pending values are dropped in both modes, so values staged while caching are not written
        // by this call.
        pendingValues.clear();
        lock.writeLock().unlock();
        // Listeners run after the write lock is released, so they can read settings; they receive
        // the list even when it is empty.
        for (SettingsChangeListener listener :listeners) {
            listener.onSettingsChanged(changedKeys);
        }
        if (changedKeys.size() > 0) {
            changes = true;
        }
        // changes was set before this clear, so the return value is unaffected.
        changedKeys.clear();
        return changes;
    }


    public boolean hasSetting(SettingKey key) {
        lock.readLock().lock();
        boolean has = prefs.contains(key.name());
        lock.readLock().unlock();
        return has;
    }

    /**
     * Throws IllegalArgumentException when preferences are unavailable instead of returning the
     * default; getInt, getLong, getStringSet and getString do the same.
     */
    public boolean getBoolean(SettingKey key, boolean defValue) {
        if (prefs == null) {
            throw new IllegalArgumentException();
        }
        lock.readLock().lock();
        defValue = prefs.getBoolean(key.name(), defValue);
        lock.readLock().unlock();
        return defValue;
    }

    public int getInt(SettingKey key, int defValue) {
        if (prefs == null) {
            throw new IllegalArgumentException();
        }
        lock.readLock().lock();
        defValue = prefs.getInt(key.name(), defValue);
        lock.readLock().unlock();
        return defValue;
    }

    public long getLong(SettingKey key, long defValue) {
        if (prefs == null) {
            throw new IllegalArgumentException();
        }
        lock.readLock().lock();
        defValue = prefs.getLong(key.name(), defValue);
        lock.readLock().unlock();
        return defValue;
    }

    /**
     * Takes a raw key string instead of a SettingKey; an absent key yields a new empty set.
     */
    public Set<String> getStringSet(String key) {
        if (prefs == null) {
            throw new IllegalArgumentException();
        }
        lock.readLock().lock();
        Set<String> stringSet = prefs.getStringSet(key, new HashSet<String>());
        lock.readLock().unlock();
        return stringSet;
    }

    /**
     * A value stored under a non-string type raises ClassCastException, which is swallowed so that
     * the default is returned.
     */
    public String getString(SettingKey key, String defValue) {
        if (prefs == null) {
            throw new IllegalArgumentException();
        }
        lock.readLock().lock();
        try {
            defValue = prefs.getString(key.name(), defValue);
        } catch (ClassCastException ignored) {
        }
        lock.readLock().unlock();
        return defValue;
    }


    /**
     * Uses an exact string match, so a number formatted differently from the stored entry is not
     * found; with no set stored the result is false.
     */
    public boolean isEmergencyNumber(String number) {
        lock.readLock().lock();
        Set<String> numbers = prefs.getStringSet(SettingKey.EmergencyNumbers.name(), new HashSet<String>());
        lock.readLock().unlock();
        return numbers.contains(number);
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        if (this.caching) {
            if (TextUtils.equals(key, SettingKey.VoipVibration.name())) {
                EvrizoApplication.getInstance().getAppCore().setVibrationForInboundCalls(prefs.getBoolean(key, true));
            }
            else {
                Object prefValue = prefs.getAll().get(key);
                if ((prefValue instanceof Boolean)) {
                    setBoolean(SettingKey.valueOf(key), prefs.getBoolean(key, false));
                }
                else if ((prefValue instanceof String)) {
                    setPendingValueByName(key, prefs.getString(key, ""));
                }
            }
        }
    }


    /**
     * True only when the key exists and its string value has at least one character.
     */
    public boolean hasNonEmptyValue(SettingKey key) {
        lock.readLock().lock();
        if ((prefs.contains(key.name())) && (prefs.getString(key.name(), "").length() > 0)) {
            lock.readLock().unlock();
            return true;
        }
        lock.readLock().unlock();
        return false;
    }

    /**
     * Splits on ';' and then on '='; for example "hostname=h;ticket=t" gives server address "h"
     * and ticket "t". A null or empty input returns null, and a non-empty input always returns
     * credentials, even when no known key is found.
     */
    public LoginCredentials parseSessionTicket(String sessionTicket) {
        LoginCredentials creds = null;
        if (!TextUtils.isEmpty(sessionTicket)) {
            String[] values = sessionTicket.split(";");
            HashMap<String, String> tempMap = new HashMap<String, String>();
            for (String pair : values) {
                String[] conf = pair.split("=");
                // Parts without '=' are dropped; with more than one '=', only the text between the
                // first and second '=' is kept, so "ticket=ab=c" gives "ab".
                if (conf.length >= 2) {
                    tempMap.put(conf[0], conf[1]);
                }
            }
            creds = new LoginCredentials();
            if (tempMap.containsKey("hostname")) {
                creds.setServerAddress(tempMap.get("hostname"));
            }
            if (tempMap.containsKey("ticket")) {
                creds.setTicket(tempMap.get("ticket"));
            }
            if (tempMap.containsKey("ticket-bound-to-device")) {
                creds.setUsername(tempMap.get("ticket-bound-to-device"));
            }
        }
        return creds;
    }

    /**
     * Turns caching on and registers for callbacks before snapshotting the string value of every
     * stored key.
     */
    public void startCaching() {
        this.caching = true;
        startListening();
        this.cachedValues.clear();
        for (SettingKey key : SettingKey.values()) {
            if (this.prefs.contains(key.name())) {
                // These keys are left out of the snapshot, so if they are pending while caching,
                // commitChanges always reports them as changed.
                if (key == SettingKey.Notification ||
                        key == SettingKey.NotificationActSIM ||
                        key == SettingKey.NotificationIM ||
                        key == SettingKey.NotificationPresence ||
                        key == SettingKey.NotificationLogEntries ||
                        key == SettingKey.FeatureACD ||
                        key == SettingKey.FeatureLog ||
                        key == SettingKey.FeatureTransfer ||
                        key == SettingKey.FeatureHTTPTransfer ||
                        key == SettingKey.FeatureVoip ||
                        key == SettingKey.FeatureSchedulePresence ||
                        key == SettingKey.FeatureConference ||
                        key == SettingKey.FeatureFederatedQueues ||
                        key == SettingKey.FeatureOutboundCallerId ||
                        key == SettingKey.HasTimeZones ||
                        key == SettingKey.VoipVibration) {
                    continue;
                }
                // getString returns null for a value of another type, so such keys are cached as
                // null and act as uncached in commitChanges.
                String value = getString(key, null);
                this.cachedValues.put(key.name(), value);
            }
        }
    }

    /**
     * commitChanges runs while caching is still true, so it compares and notifies instead of
     * writing the staged values; then the snapshot is cleared and callbacks stop.
     */
    public void stopCaching() {
        commitChanges();
        this.caching = false;
        this.cachedValues.clear();
        stopListening();
    }

    /**
     * Applied at once rather than staged, so this and the other setters bypass pendingValues and
     * commitChanges.
     */
    public void setBoolean(SettingKey key, boolean value) {
        lock.writeLock().lock();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key.name(), value);
        editor.apply();
        lock.writeLock().unlock();
    }


    /**
     * Replaces the whole set that isEmergencyNumber reads.
     */
    public void setEmergencyNumbers(Set<String> numbers) {
        lock.writeLock().lock();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(SettingKey.EmergencyNumbers.name(), numbers);
        editor.apply();
        lock.writeLock().unlock();
    }

    public void setInt(SettingKey key, int value) {
        lock.writeLock().lock();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key.name(), value);
        editor.apply();
        lock.writeLock().unlock();
    }

    public void setLong(SettingKey key, long value) {
        lock.writeLock().lock();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key.name(), value);
        editor.apply();
        lock.writeLock().unlock();
    }

    public void setStringSet(String key, Set<String> value) {
        lock.writeLock().lock();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putStringSet(key, value);
        editor.apply();
        lock.writeLock().unlock();
    }

    public void setString(SettingKey key, String value) {
        lock.writeLock().lock();
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key.name(), value);
        editor.apply();
        lock.writeLock().unlock();
    }

    /**
     * Missing parts become empty: user "u" with no domain gives "u@".
     */
    public String getUserAddress() {
        return getString(SettingKey.UserName, "") + "@" + getString(SettingKey.UserDomain, "");
    }

    /**
     * Both the server address and the ticket must be non-empty strings.
     */
    public boolean hasServerAndTicket() {
        return hasNonEmptyValue(SettingKey.ServerAddress) && hasNonEmptyValue(SettingKey.Ticket);
    }

    public boolean hasUserName() {
        return hasNonEmptyValue(SettingKey.UserName);
    }

    public boolean isCaching() {
        return this.caching;
    }
}
