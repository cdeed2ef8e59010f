/*
 * Keeps the signed-in user's mobile configuration: it downloads a JSON document from the server,
 * writes feature flags and user details into AppSettings, and holds activities, roles, answer
 * places and directory fields in memory for callers. A small state machine (UNCONFIGURED,
 * CONFIGURED, UPDATING, ERROR) drives the downloads. requestUpdate, scheduleDownload, the response
 * callbacks and notifyError post Messages, and ConfigHandler hands each one's arg1 code to the
 * handler method for the current state; setState then starts a download, schedules the next
 * refresh or schedules a retry. A successful response runs parseConfig, posts code 3 to reach
 * CONFIGURED and tells listeners, while a failure posts code 1 to reach ERROR, which retries after
 * 30 seconds. Activities are persisted as Gson JSON strings under the "acti" key so they survive
 * restarts, and getInstance creates the single shared instance lazily.
 */
package com.evrizo.mobile.android;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.evrizo.mobile.android.AppSettings.SettingKey;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.channel.ChatRoom;
import logging.Logger2;
import network.JsonRequest3;
import network.RequestQueueHolder;
import util.StringUtils;

/**
 * The constructor is private, so every caller reaches the maps, state and listeners below through
 * the one instance returned by getInstance.
 */
public class UserConfigManager {

    /**
     * Set by getInstance on its first call; nothing in this class resets it.
     */
    private static UserConfigManager instance;
    /**
     * A ConfigHandler bound to the main looper. setState is only ever called from the handle
     * methods, which ConfigHandler runs, or from downloadConfig, which only setState calls, so
     * every state change happens on the main thread whichever thread posted the message.
     */
    private final Handler handler;

    /**
     * True once a stored user name existed at construction or a download has succeeded; isReady
     * reads it and requests a download while it is false.
     */
    private boolean configLoaded;
    /**
     * Read by ConfigHandler at the moment a message is handled to choose which handle method
     * interprets the message's code; it starts as UNCONFIGURED.
     */
    private ConfigState state;
    /**
     * Keyed by activity id, which may be null, and kept in insertion order. loadActivities
     * replaces the whole map, while parseConfig clears and refills the existing map.
     */
    private Map<String,UserActivity> activities;
    /**
     * Reset to false at the start of every parseConfig and set again only from "sms-allowed"
     * inside "userconfig".
     */
    private boolean smsAllowed;
    /**
     * Null whenever the last parsed configuration had no "privacyUrl".
     */
    private String privacyUrl;
    /**
     * Null whenever the last parsed configuration had no "legalUrl".
     */
    private String legalUrl;
    /**
     * Keyed by field id. parseConfig does not clear this map, so fields from earlier downloads
     * stay until a later download stores a field with the same id.
     */
    private Map<String, DirectoryField> directoryFields;
    /**
     * Read once in the constructor and passed to each ChatRoom built by getAccountInfo, so a later
     * change of device language is not reflected there.
     */
    private String language;
    /**
     * Cleared at the start of every parseConfig. Being a LinkedHashMap, it keeps server order, and
     * a repeated id keeps its first position but takes the last role's value.
     */
    private LinkedHashMap<String,Role> roles;
    /**
     * Cleared at the start of every parseConfig; entries are appended, so duplicates are kept.
     */
    private ArrayList<AnswerPlace> answerPlaces;

    /**
     * downloadConfig joins every constant name with commas in declaration order, for example
     * "commLog,mobileTransferType,acdAttendantGroups,...", and sends the result as the
     * X-Evrizo-Supported header. Adding a constant therefore announces it to the server even if
     * parseFeature has no branch for it. Some constants are also used by parseFeature to match
     * feature names.
     */
    public enum FeatureName {
        commLog,
        mobileTransferType,
        acdAttendantGroups,
        mobileVoIP,
        scheduledPresence,
        presenceUntilNextWorkingDay,
        availabilityOverride,
        diversion,
        activityDiversion,
        contactStatus,
        conference,
        federatedQueues,
        directoryFields,
        httpInitiatedTransfer,
        contactScheduledPresence,
        collaboration,
        cyriTecCollaboration,
        outboundCallerId,
        groupsCallLog,
        groupsCallLogv2,
        downloadVoiceMail,
        groups,
        mobileVoIPSettings,
        linkedOrgCollaboration,
        callRecordingControl,
        updateUserPhoto,
        cardDav,
        conferenceEnhanced,
        ctiv5,
        userDefinedDiversion,
        cardDavConfig,
        linksAPI
    }

    /**
     * The current phase of the download cycle. Each phase interprets the same message codes
     * differently through its own handle method.
     */
    private enum ConfigState {UNCONFIGURED, CONFIGURED, UPDATING, ERROR};

    /**
     * A HashSet: adding the same listener twice keeps one entry, and callback order is
     * unspecified.
     */
    private Set<ConfigListener> listeners;


    private UserConfigManager() {
        this.configLoaded = false;
        this.listeners = new HashSet<ConfigListener>();
        this.handler = new ConfigHandler(this);
        this.state = ConfigState.UNCONFIGURED;
        // This map is replaced at once by loadActivities at the end of the constructor.
        activities = Collections.synchronizedMap(new LinkedHashMap<String,UserActivity>());
        roles = new LinkedHashMap<String, Role>();
        answerPlaces = new ArrayList<AnswerPlace>();
        directoryFields = Collections.synchronizedMap(new LinkedHashMap<String, DirectoryField>());
        // Captured once here; getAccountInfo keeps using this value for the lifetime of the
        // instance.
        language = DateFormatter.getLanguage(EvrizoApplication.getInstance());
        // A stored user name marks the configuration as loaded before any download, so isReady
        // returns true at once and callers work from the settings persisted by an earlier run.
        if (AppSettings.getInstance().hasUserName()){
            setConfigLoaded(true);
        }
        // Restores the activities written by the last saveActivities, so getActivity works before
        // the first download of this run.
        loadActivities();

    }

    // Message codes: 0 update request, 1 download failed, 2 scheduled refresh, 3 download finished
    private void handleConfiguredEvent(Message message) {
        // In CONFIGURED only a request (0) or a scheduled refresh (2) starts a download through
        // setState(UPDATING); a failure (1) or finished download (3) has no effect here because no
        // download belongs to this state.
        switch (message.arg1) {
            case 0:
            case 2:
                this.setState(ConfigState.UPDATING);
                break;
            default:
                if (Log.isLoggable("UserConfigManager", Log.DEBUG)) {
                    Logger2.debug("UserConfigManager", "unhandled event: "+message.arg1);
                }
                break;
        }
    }

    private void handleErrorEvent(Message message) {
        // ERROR is left either by a new download attempt, most often the 30-second retry posted by
        // setState, or by a finished download.
        switch (message.arg1) {
            case 2:
            case 0:
                this.setState(ConfigState.UPDATING);
                break;
            // A finished download moves straight to CONFIGURED. setState then schedules the
            // regular refresh, and because scheduleDownload first removes pending code-2 messages,
            // that refresh replaces the 30-second retry.
            case 3:
                this.setState(ConfigState.CONFIGURED);
            default:
                if (Log.isLoggable("UserConfigManager", Log.DEBUG)) {
                    Logger2.debug("UserConfigManager", "unhandled event: "+message.arg1);
                }
                break;
        }
    }

    private void handleUnconfiguredEvent(Message message) {
        switch (message.arg1) {
            // If the server URL is still missing, the download started here drops straight back to
            // UNCONFIGURED, as downloadConfig shows.
            case 0:
            case 2:
                this.setState(ConfigState.UPDATING);
                break;
            case 3:
                this.setState(ConfigState.CONFIGURED);

            default:
                if (Log.isLoggable("UserConfigManager", Log.DEBUG)) {
                    Logger2.debug("UserConfigManager", "unhandled event: "+message.arg1);
                }
                break;
        }
    }

    private void handleUpdatingEvent(Message message) {
        switch (message.arg1) {
            // A failed download moves to ERROR, which schedules a retry 30 seconds later.
            case 1:
                this.setState(ConfigState.ERROR);
                break;
            // Requests and scheduled refreshes that arrive while a download runs are dropped, not
            // queued, so a burst of requestUpdate calls leads to one download.
            case 0:
            case 2:
                if (Log.isLoggable("UserConfigManager", Log.DEBUG)) {
                    Logger2.debug("UserConfigManager", "Alreday updating");
                }
                break;
            // A finished download moves to CONFIGURED, whose setState branch schedules the next
            // refresh.
            case 3:
                this.setState(ConfigState.CONFIGURED);
            default:
                if (Log.isLoggable("UserConfigManager", Log.DEBUG)) {
                    Logger2.debug("UserConfigManager", "unhandled event: "+message.arg1);
                }
                break;
        }
    }

    /**
     * Parses a JSON object representing a feature
     * @param feature the JSON object
     * @throws JSONException if we encounter an unhandled JSON exception
     */
    private void parseFeature(final JSONObject feature) throws JSONException {
        // A null entry is ignored. An entry whose name matches no branch is ignored too, so its
        // setting keeps the value resetFeatures gave it.
        if(feature != null)
        {
            // Unlike most later branches, commLog and acdAttendantGroups call getString("enabled")
            // with no presence check, so an entry without "enabled" throws JSONException to the
            // caller instead of writing false.
            if (feature.has("name") && "commLog".equals(feature.getString("name"))) {
                AppSettings.getInstance().setBoolean(SettingKey.FeatureLog, "true".equals(feature.getString("enabled")));
            }
            else if (feature.has("name") && "acdAttendantGroups".equals(feature.getString("name")))
            {
                AppSettings.getInstance().setBoolean(SettingKey.FeatureACD, "true".equals(feature.getString("enabled")));
            }
            else if (feature.has("name") && "mobileTransferType".equals(feature.get("name")))
            {
                // The "value" is compared with the TransferType names ignoring case; for example
                // "attended_transfer" stores ATTENDED_TRANSFER's ordinal. Any other value leaves
                // FeatureTransfer as it was, and a missing "value" throws JSONException.
                if(feature.getString("value").equalsIgnoreCase(AppSettings.TransferType.ATTENDED_TRANSFER.name()))
                {
                    AppSettings.getInstance().setInt(SettingKey.FeatureTransfer, AppSettings.TransferType.ATTENDED_TRANSFER.ordinal());
                }
                else if(feature.getString("value").equalsIgnoreCase(AppSettings.TransferType.BLIND_TRANSFER.name()))
                {
                    AppSettings.getInstance().setInt(SettingKey.FeatureTransfer, AppSettings.TransferType.BLIND_TRANSFER.ordinal());
                }
            }
            else if (feature.has("name") && "mobileVoIP".equals(feature.get("name")))
            {
                //check if feature enabled is true/false or null
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureVoip, false);
                } else {
                    // The comparison is exact and case-sensitive on the string form, so "true"
                    // enables the feature while "True" or "1" disable it. The same rule holds in
                    // every branch below except "groups".
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureVoip, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "scheduledPresence".equals(feature.get("name")))
            {
                //check if feature enabled is true/false or null
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureSchedulePresence, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureSchedulePresence, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "presenceUntilNextWorkingDay".equals(feature.get("name")))
            {
                //check if feature enabled is true/false or null
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeaturePresenceUntilNextWorkingDay, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeaturePresenceUntilNextWorkingDay, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "availabilityOverride".equals(feature.get("name")))
            {
                //check if feature enabled is true/false or null
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureAvailabilityOverride, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureAvailabilityOverride, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "diversion".equals(feature.get("name")))
            {
                //check if feature enabled is true/false or null
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureDiversion, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureDiversion, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "activityDiversion".equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureActivityDiversion, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureActivityDiversion, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "contactStatus".equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureContactStatus, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureContactStatus, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "conference".equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureConference, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureConference, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "directoryFields".equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureDirectoryFields, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureDirectoryFields, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "federatedQueues".equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureFederatedQueues, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureFederatedQueues, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "httpInitiatedTransfer".equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureHTTPTransfer, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureHTTPTransfer, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "contactScheduledPresence".equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureContactScheduledPresence, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureContactScheduledPresence, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "collaboration".equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCollaboration, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCollaboration, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "cyriTecCollaboration".equals(feature.get("name"))) {
                // "cyriTecCollaboration" drives the FeatureRooms setting.
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureRooms, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureRooms, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "outboundCallerId".equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureOutboundCallerId, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureOutboundCallerId, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.groupsCallLog.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureGroupsCallLog, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureGroupsCallLog, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.downloadVoiceMail.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureDownloadVoiceMail, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureDownloadVoiceMail, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && "groups".equals(feature.get("name"))) {
                // "groups" is written only when "enabled" is present and non-null, so an entry
                // without it keeps the true default from resetFeatures. Boolean.valueOf ignores
                // case, so "TRUE" enables it here, unlike in the other branches.
                if (feature.has("enabled") && !feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureGroups, Boolean.valueOf(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.groupsCallLogv2.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureGroupsCallLogV2, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureGroupsCallLogV2, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.mobileVoIPSettings.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureMobileVoipSettings, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureMobileVoipSettings, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.linkedOrgCollaboration.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureLinkedOrgCollaboration, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureLinkedOrgCollaboration, "true".equals(feature.getString("enabled")));
                }
            }
            else if(feature.has("name") && FeatureName.callRecordingControl.name().equals(feature.get("name")))
            {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCallRecordingControl, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCallRecordingControl, "true".equals(feature.getString("enabled")));
                }
            }
            else if(feature.has("name") && FeatureName.updateUserPhoto.name().equals(feature.get("name")))
            {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureUpdateUserPhoto, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureUpdateUserPhoto, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.cardDav.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCardDav, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCardDav, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.conferenceEnhanced.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureConferenceEnhanced, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureConferenceEnhanced, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.ctiv5.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCTIV5, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCTIV5, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.userDefinedDiversion.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureUserDefinedDiversion, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureUserDefinedDiversion, "true".equals(feature.getString("enabled")));
                }
            }
            else if (feature.has("name") && FeatureName.cardDavConfig.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCardDavConfig, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureCardDavConfig, "true".equals(feature.getString("enabled")));
                }
            }

            else if (feature.has("name") && FeatureName.linksAPI.name().equals(feature.get("name"))) {
                if (!feature.has("enabled") || feature.isNull("enabled")) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureLinksAPI, false);
                } else {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureLinksAPI, "true".equals(feature.getString("enabled")));
                }
            }
        }
    }

    /**
     * Called before each features block is parsed, so any feature the response leaves out ends up
     * at these values: false for every key except FeatureGroups and FeatureUpdateUserPhoto, which
     * default to true. FeatureTransfer is not reset here; only the object-with-array branch of
     * parseConfig resets it.
     */
    private void resetFeatures() {
        AppSettings.getInstance().setBoolean(SettingKey.FeatureVoip, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureLog, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureACD, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureSchedulePresence, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeaturePresenceUntilNextWorkingDay, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureAvailabilityOverride, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureDiversion, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureActivityDiversion, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureContactStatus, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureConference, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureFederatedQueues, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureHTTPTransfer, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureContactScheduledPresence, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureCollaboration, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureOutboundCallerId, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureRooms, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureGroupsCallLog, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureDownloadVoiceMail, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureGroupsCallLogV2, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureGroups, true);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureMobileVoipSettings, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureLinkedOrgCollaboration, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureCallRecordingControl, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureUpdateUserPhoto, true);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureCardDav, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureConferenceEnhanced, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureCTIV5, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureUserDefinedDiversion, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureCardDavConfig, false);
        AppSettings.getInstance().setBoolean(SettingKey.FeatureLinksAPI, false);
    }


    /**
     * Rebuilds the map from the "acti" string set, in which each string is one UserActivity
     * serialised by Gson, and keys each activity by its id. The set carries no order, so after a
     * restart the map follows the set's iteration order rather than the order the server sent.
     */
    private void loadActivities() {
        Gson gson = new Gson();

        activities = Collections.synchronizedMap(new LinkedHashMap<String,UserActivity>());
        Set<String> activitiesSet = AppSettings.getInstance().getStringSet("acti");
        for (String current : activitiesSet) {
            UserActivity activity = gson.fromJson(current, UserActivity.class);
            activities.put(activity.getId(),activity);
        }        
    }

    /**
     * Schedules the next download of the configuration
     * @param timeout the delay in ms 
     */
    private void scheduleDownload(long timeout) {
        // removeMessages matches on what, which is set to 2 below, so at most one scheduled
        // refresh is ever pending and a newer schedule replaces the older one; for example, the
        // 24-hour timer set on CONFIGURED replaces a pending 30-second ERROR retry.
        handler.removeMessages(2);
        
        if (Log.isLoggable("UserConfigManager", Log.DEBUG)) {
            Logger2.debug("UserConfigManager", "Scheduling next download of config to be in: "+timeout+"(ms)");
        }
        
        Message msg = Message.obtain();
        // The state handlers read arg1, so 2 marks a scheduled refresh. what carries the same
        // value so that removeMessages(2) can find this message.
        msg.arg1 = 2;
        msg.what = 2;
        msg.obj = "";
        handler.sendMessageDelayed(msg, timeout);
    }

    /**
     * Saves the activities in settings
     */
    private void saveActivities() {
        // Activities whose JSON is identical collapse into one string in this set, and their order
        // is lost.
        Set<String> activitiesSet = new HashSet<String>();
        Gson gson = new Gson();

        for (UserActivity current : activities.values()) {
            String json = gson.toJson(current);
            activitiesSet.add(json);
        }
        // loadActivities reads this same "acti" key back on the next start.
        AppSettings.getInstance().setStringSet("acti",activitiesSet);
    }

    /**
     * Parses an activity JSON and adds it to the given map
     * @param activity the activity json
     * @param output the map in which to return result.
     * @throws JSONException if a required field is missing
     */
    private void parseActivity(JSONObject activity,Map<String, UserActivity> output) throws JSONException {

        // id stays null when "id" is missing or JSON null, since isNull is true in both cases, and
        // the activity is then stored under a null key. "name" and "available" are required; a
        // missing one throws JSONException and ends the caller's loop.
        String id = null;
        if (!activity.isNull("id")) {
            id = activity.getString("id");
        }
        String name = activity.getString("name");
        boolean available = activity.getBoolean("available");
        // A repeated id replaces the earlier activity but, in a LinkedHashMap, keeps the earlier
        // entry's position.
        output.put(id, new UserActivity (id,name,available));
    }

    private void parseAnswerPlace(JSONObject answerpace) throws JSONException {

        // Both "id" and "name" are required. The result is appended, so two entries with the same
        // id both remain in the list.
        AnswerPlace answerPlace = new AnswerPlace(answerpace.getString("id"),answerpace.getString("name"));
        answerPlaces.add(answerPlace);        
    }

    private void parseDirectoryField(JSONObject field) throws JSONException {

        // Both "id" and "label" are optional and become null when missing or JSON null; a field
        // without an id is stored under a null key.
        String id = null;
        if (!field.isNull("id")) {
            id = field.getString("id");
        }
        String label = null;
        if (!field.isNull("label")) {
            label = field.getString("label");
        }
        DirectoryField directoryField = new DirectoryField(id, label);
        directoryFields.put(id, directoryField);
    }

    private void parseRole(JSONObject role) throws JSONException {

        // "id" may be null, but "name" is required and throws JSONException when missing.
        String id = null;
        if (!role.isNull("id")) {
            id = role.getString("id");
        }
        String name = role.getString("name");
        Role roleObj = new Role(id, name);
        roles.put(id, roleObj);
    }

    private void applyDefaultVoicemail(JSONArray features) {
        // Scans for an entry named downloadVoiceMail. An item that is not an object makes
        // getJSONObject throw; the exception is caught for that index alone and the scan goes on.
        boolean found = false;
        for (int i = 0 ; i < features.length(); i++) {
            try {
                if (hasFeatureNamed(features.getJSONObject(i), FeatureName.downloadVoiceMail.name())) {
                    found = true;
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // An explicit downloadVoiceMail entry in the response wins. Only when it is absent does
        // the app resource decide: true turns the feature on, and false leaves the false set by
        // resetFeatures.
        if (!found) {
            if (EvrizoApplication.getInstance().getResources().getBoolean(R.bool.defaultDownloadVoicemail)) {
                AppSettings.getInstance().setBoolean(SettingKey.FeatureDownloadVoiceMail, true);
            }
        }
    }

    /**
     * Change the state of this instance
     * @param newState the new state
     */
    private void setState(ConfigState newState)
    {
        if (Log.isLoggable("UserConfigManager", Log.DEBUG)) {
            Logger2.debug("UserConfigManager", "Change state to: "+newState.name());
        }
        // The state is assigned before the side effects below, so downloadConfig can set
        // UNCONFIGURED in its turn and the handler dispatches later messages on the new state.
        state = newState;

        switch (newState) {
            case CONFIGURED:
                // schedule a refresh after the configured timeout (default 24 hours)
                scheduleDownload((Long.valueOf(AppSettings.getInstance().getString(
                        SettingKey.TimeoutUpdateUserConfig, "86400000"))));
                break;

            case UPDATING:
                downloadConfig();
                break;

            // UNCONFIGURED has no case here, so nothing is scheduled in that state and leaving it
            // needs a new code 0 or 2 message.
            case ERROR:
                scheduleDownload(30000);// 30s
                break;
        }
    }

    /**
     * Listeners get onUpdateStarted before the URL check. When no URL is available the state drops
     * to UNCONFIGURED, and neither onUpdated nor onError follows.
     */
    private void downloadConfig() {
        notifyUpdateStarted();
        String url = AppSettings.getInstance().getServerUrl(2,
                null);
        // A null URL ends the attempt with no request sent; no failure code is posted, so no
        // 30-second retry follows.
        if (url == null) {
            setState(ConfigState.UNCONFIGURED);
            return;
        }
        // The parameter is appended with "&", so the URL from getServerUrl has to carry a query
        // string already.
        url = url + "&lang=" + DateFormatter.getLanguageParam();

        String supported = StringUtils.join(Stream.of(FeatureName.values()).map(Enum::name).toArray(String[]::new), ",");

        Map<String, String> headers = new HashMap<>();
        // The app-info and supported-features headers go with every configuration request.
        headers.put("Evrizo-App-Info", DateFormatter.getAppInfo(EvrizoApplication.getInstance()));
        headers.put("X-Evrizo-Supported", supported);

        JsonRequest3 req = new JsonRequest3(Request.Method.GET, url, null, headers, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject result) {
                // configLoaded is set before parsing, so isReady reports true even when
                // parseConfig returns early on a malformed document.
                setConfigLoaded(true);
                parseConfig(result);

                // The move to CONFIGURED goes through the handler as code 3 instead of a direct
                // setState, so it is applied on the main thread by the method for whatever state
                // is current when the message is handled.
                Message msg = Message.obtain();
                msg.arg1 = 3;
                msg.what = 3;
                msg.obj = "";
                handler.sendMessage(msg);
                // Listeners hear onUpdated right after the message is queued, not after it is
                // handled, so the state may still read UPDATING inside their callback.
                notifyUpdated();
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Stays 0 when the failure carries no HTTP response, so listeners receive 0 for
                // failures without a status code and the real status code otherwise.
                int errorCode = 0;
                if (error != null && error.networkResponse != null)
                {
                    errorCode = error.networkResponse.statusCode;
                }
                Logger2.error("UserConfigManager", "MobileConfig error : " + errorCode + " , " + RequestQueueHolder.getErrorMessage(error));
                // notifyError posts code 1, which moves UPDATING to ERROR and therefore to a retry
                // 30 seconds later.
                notifyError(errorCode,null);
            }
        });

        // ConfigService asks the same URL for its DTO with other headers; a cached request would
        // be handed ConfigService's parsed answer while both are in flight.
        req.setShouldCache(false);
        EvrizoApplication.getInstance().getRequestQueueHolder().getRequestQueue().add(req);
    }

    private boolean hasFeatureNamed(JSONObject feature, String name) {
        try {
            // get returns the raw value, so a name that is not a JSON string never matches.
            if (feature.has("name") && name.equals(feature.get("name"))) {
                return true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void notifyError(int errorCode, Throwable e) {
        // The handlers read only arg1; obj carries the boxed status code along with the message.
        Message msg = Message.obtain();
        msg.arg1 = 1;
        msg.what = 1;
        msg.obj = errorCode;
        // The message is queued before the listeners run, so onError is called before the handler
        // has moved the state to ERROR. The only call here passes null as the Throwable.
        handler.sendMessage(msg);

        for (ConfigListener listener : listeners) {
            listener.onError(errorCode, e);
        }
    }

    private void notifyUpdated() {
        for (ConfigListener listener : listeners) {
            listener.onUpdated();
        }
    }

    private void notifyUpdateStarted() {
        for (ConfigListener listener : listeners) {
            listener.onUpdateStarted();
        }
    }

	public static UserConfigManager getInstance() {
	    // The first call builds the instance, whose constructor reads AppSettings, the application
	    // instance and the persisted activities, so those must be available by then.
	    if(instance == null)
	    {
	        instance = new UserConfigManager();
	    }
	    return instance;
	}

    public boolean isReady() {
        // While nothing is loaded this asks for a download, delayed 100 ms and ignored if one is
        // already running, and returns false; callers should listen for onUpdated or ask again
        // later.
        if (!configLoaded) {
            requestUpdate();
        }
        return configLoaded;
    }

    protected void parseConfig(JSONObject mobileConfig) {
        JSONObject userConfig;

        // Reinitialize a few parts, we'll refill them from the configuration
        smsAllowed = false;
        roles.clear();
        answerPlaces.clear();

        // Caching is stopped while the settings below are written and commitChanges is called
        // after the user info.
        boolean oldIsCaching = AppSettings.getInstance().isCaching();
        if (oldIsCaching) {
            AppSettings.getInstance().stopCaching();
        }

        try {
            // The document may be wrapped in "mobileconfig". Without the wrapper the exception is
            // printed and the top-level object is parsed as it is.
            mobileConfig = mobileConfig.getJSONObject("mobileconfig");
        }
        catch (JSONException ignored)
        {
            ignored.printStackTrace();
        }
        // Three shapes are accepted: {"features":[{...},...]}, {"features":{"feature":{...}}} and
        // {"features":{"feature":[...]}}. In each shape resetFeatures runs first, so absent
        // features fall back to their defaults.
        if(mobileConfig.optJSONArray("features") != null)
        {
            try {
                JSONArray features = mobileConfig.getJSONArray("features");

                resetFeatures();

                // In this shape one entry that throws JSONException ends the whole loop, skipping
                // the later entries and applyDefaultVoicemail. The object-with-array shape below
                // instead catches the exception for each entry and goes on.
                for (int i = 0; i < features.length(); i++) {
                    JSONObject feature = (JSONObject) features.get(i);
                    parseFeature(feature);
                }

                applyDefaultVoicemail(features);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
        else if(mobileConfig.optJSONObject("features") != null)
        {
            JSONObject feature = mobileConfig.optJSONObject("features").optJSONObject("feature");
            if(feature != null)
            {
                resetFeatures();

                try {
                    parseFeature(feature);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if( !hasFeatureNamed(feature, FeatureName.downloadVoiceMail.name())  && EvrizoApplication.getInstance().getResources().getBoolean(R.bool.defaultDownloadVoicemail)) {
                    AppSettings.getInstance().setBoolean(SettingKey.FeatureDownloadVoiceMail, true);
                }
            }
            else if(mobileConfig.optJSONObject("features").optJSONArray("feature") != null)
            {
                JSONArray features = mobileConfig.optJSONObject("features").optJSONArray("feature");
                resetFeatures();
                // Only this shape resets the transfer type, to blind transfer, before parsing, so
                // a response in this shape without mobileTransferType ends up with blind transfer.
                AppSettings.getInstance().setInt(SettingKey.FeatureTransfer, AppSettings.TransferType.BLIND_TRANSFER.ordinal());
                for(int i = 0; i < features.length(); i++)
                {
                    try {
                        JSONObject feat = features.getJSONObject(i);
                        parseFeature(feat);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                applyDefaultVoicemail(features);
            }
        }

        // downloadDate is parsed only for the verbose log. A JSONException in this block returns
        // from the whole method, skipping the user info, the activity and role lists and
        // saveActivities.
        if (mobileConfig.optJSONObject("expiry") != null) {
            JSONObject expiry;
            try {
                expiry = mobileConfig.getJSONObject("expiry");
                
                if (!expiry.isNull("downloadDate")) {
                    String download = expiry.getString("downloadDate");
                    Date downDate = DateFormatter.parseDate(download);
                    
                    if (Log.isLoggable("UserConfigManager", Log.VERBOSE)) {
                        Logger2.verbose("UserConfigManager", "Config download date: "+downDate.toLocaleString());
                    }
                }
                expiry.isNull("homeInterval");
                expiry.isNull("roamingInterval");
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }            
        }

        // User info parsing
        try {
            if (mobileConfig.opt("displayName")!= null) {
                AppSettings.getInstance().setString(SettingKey.UserDisplayName, mobileConfig.getString("displayName"));
            }
        } catch (JSONException e2) {
            e2.printStackTrace();
        }
        
        // optString gives "" for a missing key, so a missing or empty domain leaves the stored
        // domain unchanged.
        if (!mobileConfig.optString("domain").equals("")) {
            try {
                AppSettings.getInstance().setString(SettingKey.UserDomain, mobileConfig.getString("domain"));
            } catch (JSONException e1) {
                e1.printStackTrace();
            }       
        }
        
        // A missing phoneNumber clears the stored device number to "", while a missing userId
        // below leaves the stored user name as it is.
        if (mobileConfig.has("phoneNumber")) {
	        try {
	            AppSettings.getInstance().setString(SettingKey.DeviceNumber, mobileConfig.getString("phoneNumber"));
	        } catch (JSONException e) {
	            e.printStackTrace();
	        }
        } else {
            AppSettings.getInstance().setString(SettingKey.DeviceNumber, "");
        }

        if (mobileConfig.has("userId")) {
            try {
                AppSettings.getInstance().setString(SettingKey.UserName, mobileConfig.getString("userId"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        
        try {
            // A missing or unreadable prefix is stored as "", so a prefix left from an earlier
            // download does not linger.
            if (mobileConfig.opt("callControlPrefix")!= null) {
                AppSettings.getInstance().setString(SettingKey.TransferPrefix, mobileConfig.getString("callControlPrefix"));
            }
            else
            {
                AppSettings.getInstance().setString(SettingKey.TransferPrefix, "");
            }
        }
        catch (JSONException ignored)
        {
            ignored.printStackTrace();
            AppSettings.getInstance().setString(SettingKey.TransferPrefix, "");
        }

        try {
            // A missing serverVersion keeps the previously stored version.
            if (mobileConfig.opt("serverVersion")!= null) {
                AppSettings.getInstance().setString(SettingKey.ServerVersion, mobileConfig.getString("serverVersion"));
            }
        }
        catch (JSONException ignored)
        {
            ignored.printStackTrace();
        }

        try {
            // Like the prefix, a missing or unreadable cardDAVUrl is stored as "".
            if (mobileConfig.opt("cardDAVUrl")!= null) {
                AppSettings.getInstance().setString(SettingKey.CardDavURL, mobileConfig.getString("cardDAVUrl"));
            }
            else
            {
                AppSettings.getInstance().setString(SettingKey.CardDavURL, "");
            }
        }
        catch (JSONException ignored)
        {
            ignored.printStackTrace();
            AppSettings.getInstance().setString(SettingKey.CardDavURL, "");
        }

        // Called here, before the emergency numbers and the analytics portal URL below are set.
        AppSettings.getInstance().commitChanges();
        if (oldIsCaching) {
            oldIsCaching = AppSettings.getInstance().isCaching();
        }
        
        // End of User info parsing
                
        try {
            // Without "userconfig" the method returns here: roles and answer places stay empty,
            // smsAllowed stays false, and the activities are neither replaced nor saved again.
            userConfig = mobileConfig.getJSONObject("userconfig");
        } catch (JSONException e2) {
            e2.printStackTrace();
            return;
        }

        try {
            // A missing or non-boolean "sms-allowed" leaves smsAllowed at the false set at the
            // start.
            smsAllowed = userConfig.getBoolean("sms-allowed");
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        
        JSONArray array;
        JSONObject other;
        // Activities are collected here first so that the live map is replaced only when at least
        // one activity parsed.
        final Map<String, UserActivity> newActivities  = Collections.synchronizedMap(new LinkedHashMap<String,UserActivity>());

        /*
         * Parsing of activities
         */
        try {
            // First tried as an array. When "activities" is an object, getJSONArray throws and the
            // catch tries the object forms: {"activity":[...]}, {"activity":{...}}, or the object
            // itself as one activity. If entry 2 of 3 lacks "name", entry 1 stays in newActivities
            // and the fallback fails on the array without a message.
            if (!userConfig.isNull("activities")) {
                array = userConfig.getJSONArray("activities");
                for (int i = 0 ; i < array.length() ; i++) {
                    parseActivity((JSONObject) array.get(i),newActivities);
                }
            }
        } catch (JSONException e) {
        try {
            other = userConfig.getJSONObject("activities");
            if (other.optJSONArray("activity") != null){
                array = other.getJSONArray("activity");
                for (int i = 0 ; i < array.length() ; i++) {
                    parseActivity(array.getJSONObject(i),newActivities);
                }
            }
            else {
                if (!other.isNull("activity")){
                    parseActivity(other.getJSONObject("activity"),newActivities);
                }
                else {
                    parseActivity(other,newActivities);
                }
            }
        } catch (JSONException e1) {
            } 
        }

        /*
         * Parsing of roles
         */
        try {
            // Roles use the same array-then-object fallback as activities, with "role" as the
            // inner key; roles parsed before a failing entry are kept.
            if (!userConfig.isNull("roles")) {
                array = userConfig.getJSONArray("roles");
                for (int i = 0 ; i < array.length() ; i++) {
                    parseRole(array.getJSONObject(i));
                }
            }
        } catch (JSONException e) {
        try {
            other = userConfig.getJSONObject("roles");
            if (other.optJSONArray("role") != null){
                array = other.getJSONArray("role");
                for (int i = 0 ; i < array.length() ; i++) {
                    parseRole(array.getJSONObject(i));
                }
            }
            else {
                if (!other.isNull("role")){
                    parseRole(other.getJSONObject("role"));
                }
                else {
                    parseRole(other);
                }
            }
        } catch (JSONException e1) {
            } 
        }

        /*
         * Parsing of answer places
         */
        try {
            // Answer places follow the same fallback with the inner key "answerplace"; an
            // "answerplaces" key that is missing or JSON null adds nothing.
            if (!userConfig.isNull("answerplaces")) {
                array = userConfig.getJSONArray("answerplaces");
                for (int i = 0 ; i < array.length() ; i++) {
                    parseAnswerPlace((JSONObject) array.get(i));
                }
            }
        } catch (JSONException e) {
        try {
            other = userConfig.getJSONObject("answerplaces");
            if (other != null) {
                if (other.optJSONArray("answerplace") != null){
                    array = other.getJSONArray("answerplace");
                    for (int i = 0 ; i < array.length() ; i++) {
                        parseAnswerPlace((JSONObject) array.get(i));
                    }
                }
                else {
                    if (!other.isNull("answerplace")){
                        parseAnswerPlace((JSONObject) other.get("answerplace"));
                    }
                    else {
                        parseAnswerPlace(other);
                    }
                }
            }
        } catch (JSONException e1) {
            } 
        }

        /*
         * Parsing of directory fields
         */
        try {
            // Directory fields follow the same fallback with the inner key "field"; they are added
            // to the existing map.
            if (!userConfig.isNull("fields")) {
                array = userConfig.getJSONArray("fields");
                for (int i = 0 ; i < array.length() ; i++) {
                    parseDirectoryField((JSONObject) array.get(i));
                }
            }
        } catch (JSONException e) {
        try {
            other = userConfig.getJSONObject("fields");
            if (other != null) {
                if (other.optJSONArray("field") != null){
                    array = other.getJSONArray("field");
                    for (int i = 0 ; i < array.length() ; i++) {
                        parseDirectoryField(array.getJSONObject(i));
                    }
                }
                else {
                    if (!other.isNull("field")){
                        parseDirectoryField((JSONObject) other.get("field"));
                    }
                    else {
                        parseDirectoryField(other);
                    }
                }
            }
        } catch (JSONException e1) {
            } 
        }

        /*
         * Parsing of emergency numbers
         */
        try{
            // An array such as ["112","911"] stores both numbers. If the value is a single string,
            // getJSONArray throws and the catch stores it as a one-element set. If the key is
            // missing, both attempts fail, are logged, and the stored numbers stay unchanged.
            array = mobileConfig.getJSONArray("emergency-number");
            if(array != null)
            {
                HashSet<String> emergencyNumbers = new HashSet<String>();
                for(int i = 0; i < array.length(); i++) {
                    emergencyNumbers.add(array.getString(i));
                }
                AppSettings.getInstance().setEmergencyNumbers(emergencyNumbers);
            }
        }
        catch (JSONException e) {
            Logger2.error("E-NUMBER", "array fail");
            try
            {
                HashSet<String> emergencyNumbers = new HashSet<String>();
                emergencyNumbers.add(mobileConfig.getString("emergency-number"));
                AppSettings.getInstance().setEmergencyNumbers(emergencyNumbers);
            }
            catch (JSONException ignored)
            {
                Logger2.error("E-NUMBER", "object fail");
            }
        }

        /*
         * URL
         */
        try {
            // legalUrl and privacyUrl are set to null when the response leaves them out.
            if (mobileConfig.opt("legalUrl") != null) {
                legalUrl = mobileConfig.getString("legalUrl");
            } else {
                legalUrl = null;
            }    
        } catch (JSONException e) {
            e.printStackTrace();
        }        

        try {
            if (mobileConfig.opt("privacyUrl") != null) {
                privacyUrl = mobileConfig.getString("privacyUrl");
            } else {
                privacyUrl = null;
            }    
        } catch (JSONException e) {
            e.printStackTrace();
        }               
        try {
            // Analytics portal url
            if (mobileConfig.has("ucAnalyticsPortalUrl")) {
                // A missing analytics portal URL is stored as "".
                AppSettings.getInstance().setString(SettingKey.AnalyticsPortalUrl,mobileConfig.getString("ucAnalyticsPortalUrl"));
            } else {
                AppSettings.getInstance().setString(SettingKey.AnalyticsPortalUrl,"");
            }
        } catch(JSONException e) {
            e.printStackTrace();
        }

        /*
         * Finalise the activities list
         */
        if (!newActivities.isEmpty()) {
            activities.clear();
            activities.putAll(newActivities);
        }
        // Persists the current activities even when they were not replaced, so loadActivities
        // restores them on the next start.
        saveActivities();        
    }

   public Role getRole(String id) throws IllegalRoleIdException  {
       // Throws IllegalRoleIdException for an unknown id; a null id succeeds only if a role
       // without an id was parsed.
       if (!roles.containsKey(id)) {
           throw new IllegalRoleIdException();
       }        
       return roles.get(id);
   }
   
   
   /**
    * Use this to request a configuration refresh
    */
   public void requestUpdate() {
       // The 100 ms delay goes through the handler. In CONFIGURED, ERROR and UNCONFIGURED, code 0
       // starts a download; while UPDATING it is dropped.
       Message msg = Message.obtain();
       msg.arg1 = 0;
       msg.what = 0;
       msg.obj = "";
       handler.sendMessageDelayed(msg, 100L);
   }
   
   public UserActivity getActivity(String id) throws IllegalActivityIdException  {
       // Throws IllegalActivityIdException for an unknown id, including one that was left out of
       // the last non-empty activity list.
       if (!activities.containsKey(id)) {
           throw new IllegalActivityIdException();
       }        
       return activities.get(id);
   }
   
   public DirectoryField getDirectoryField(String field) {
       // An unknown field asks for a refresh and returns null, so callers must handle null and
       // look again after onUpdated.
       if (!directoryFields.containsKey(field)) {
           requestUpdate();
           return null;
       }        
       return directoryFields.get(field);
   }

    public String getLegalUrl() {
        return legalUrl;
    }

    public ChatRoom getAccountInfo() {
        // An unset ticket or server address becomes "", combined with the language captured at
        // construction.
        return new ChatRoom.Impl(AppSettings.getInstance().getString(SettingKey.Ticket, ""),
                AppSettings.getInstance().getString(SettingKey.ServerAddress, ""),
                language);
    }

    public String getPrivacyUrl() {
        return privacyUrl;
    }

    public Collection<Role> getRoles() {
        // A read-only live view: it reflects roles cleared or added by later downloads.
        // getRoleList returns a copy instead.
        return Collections.unmodifiableCollection(roles.values());
    }

    public ArrayList<Role> getRoleList() {
        return new ArrayList<Role>(roles.values());
    }

    public boolean isImEnabled() {
        // Stored as a string and parsed ignoring case; an unset value counts as enabled and any
        // text other than "true" as disabled.
        return Boolean.parseBoolean(AppSettings.getInstance().getString(SettingKey.ImEnabled, "true"));
    }

    public void removeListener(ConfigListener listener) {
        listeners.remove(listener);
    }

    private static class ConfigHandler extends Handler {
        /**
         * A weak reference, so the handler does not hold the manager; a message handled after the
         * manager has been collected is ignored.
         */
        private final WeakReference<UserConfigManager> manager; 
                
        ConfigHandler(UserConfigManager manager) { 
            // Bound to the main looper, so handleMessage and every setState it triggers run on the
            // main thread.
            super(Looper.getMainLooper());
            this.manager = new WeakReference<UserConfigManager>(manager); 
        } 
    
        @Override 
        public void handleMessage(Message msg) { 
            UserConfigManager configManager = manager.get(); 
            if (configManager != null) {

                // The state at handling time, not at posting time, decides what a code means.
                switch (configManager.state) {
                    case CONFIGURED:
                        configManager.handleConfiguredEvent(msg);
                        break;
                    case ERROR:
                        configManager.handleErrorEvent(msg);
                        break;
                    case UNCONFIGURED:
                        configManager.handleUnconfiguredEvent(msg);
                        break;
                    case UPDATING:
                        configManager.handleUpdatingEvent(msg);
                        break;
                }
            } 
        } 
    } 

    public void setConfigLoaded(boolean configLoaded) {
        // Public, so callers can set it to false, after which the next isReady call requests a
        // download.
        this.configLoaded = configLoaded;
    }

    public void addListener(ConfigListener listener) {
        // Adding a listener that is already registered has no effect, since listeners is a set.
        listeners.add(listener);
    }

    public Collection<UserActivity> getActivities() {
        // A read-only live view over the activity map, replaced only when loadActivities runs;
        // getActivityList returns a copy.
        return Collections.unmodifiableCollection(activities.values());
    }

    public ArrayList<UserActivity> getActivityList() {
        return new ArrayList<UserActivity>(activities.values());
    }
}
