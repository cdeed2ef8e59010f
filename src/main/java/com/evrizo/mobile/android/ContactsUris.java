/*
 * Builds the REST endpoint URIs of the server from four values in AppSettings: server address,
 * user domain, user name and ticket. The settings are read again on each call, so a URI always
 * reflects the current login. Most builders return null when the domain, address or ticket is
 * empty. Exceptions are noted per method: diversion returns Uri.EMPTY, and the recording base URI
 * is built with no check. The ticket never appears in a URI; it is sent through
 * getBearerAuthHeader.
 */
package com.evrizo.mobile.android;

import android.net.Uri;
import android.text.TextUtils;

public class ContactsUris {

    /**
     * The query parameter name added to most URIs, always with the value 2.
     */
    private static String versionKey = "jsonver";

    /**
     * The SIP instance the engine registers (and the VoIP settings are kept for).
     */
    public static String getServerInstance() {
        return EvrizoApplication.getInstance().getAppCore().getEngine().getConfiguration().getSipInstanceId();
    }

    /**
     * With address S, domain D and user U, the result is S/api/calls/current/D/U?jsonver=2. The
     * user name is never checked for emptiness, here or elsewhere.
     */
    public static Uri getCurrentCallsUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/calls/")
                .buildUpon()
                .appendPath("current")
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * The same as getCurrentCallsUrl, but without the current segment: S/api/calls/D/U?jsonver=2.
     */
    public static Uri getCallsUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/calls/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getCommunicationLogUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/communicationlog/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getConferenceUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/conference/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * Unlike most builders this one does not require a ticket. The user config can therefore be
     * fetched before a ticket is stored.
     */
    public static Uri getUserConfigUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()))
            return null;

        return Uri.parse(getServerAddress() + "/api/config/user/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * Only the domain is appended, giving S/api/contacts/info/D?jsonver=2.
     */
    public static Uri getContactsInfoUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/contacts/info/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getContactsListUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/contacts/list/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getContactsUpdateUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/contacts/update/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * Has no domain or user segments, but still needs all three settings to be set.
     */
    public static Uri getContactsInfoV1Url() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/contacts/v1/info/")
                .buildUpon()
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * Appends the domain to the v1 info URI. The query parameter stays separate, giving
     * S/api/contacts/v1/info/D?jsonver=2. A null from the v1 builder is passed through.
     */
    public static Uri getContactsInfoUserUrl() {
        Uri res = getContactsInfoV1Url();
        if(res != null)
            return res.buildUpon().appendPath(getUserDomain()).build();
        return null;
    }

    /**
     * Returns Uri.EMPTY rather than null when settings are missing. Callers must test for that
     * value instead of null.
     */
    public static Uri getDiversionUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return Uri.EMPTY;

        return Uri.parse(getServerAddress() + "/api/diversion/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * The path carries neither domain nor user; only the required settings are checked.
     */
    public static Uri getEventUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/event/v1/")
                .buildUpon()
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * Needs only the server address, so the mobile config can be requested before any user is
     * known.
     */
    public static Uri getMobileConfigUrl() {
        if(TextUtils.isEmpty(getServerAddress()))
            return null;

        return Uri.parse(getServerAddress() + "/api/mobile/config/")
                .buildUpon()
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * The path has no trailing slash, so the query is added directly after settings.
     */
    public static Uri getVoipSettingsUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/mobile/voip/settings")
                .buildUpon()
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getPersonalContactsUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/personal_contacts/user/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getPresenceShortcutUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/presence/shortcut/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getAcdAttendantGroupUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/user/acd-attendant-group/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * Only the domain is appended, as for contacts info.
     */
    public static Uri getDistGroupUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/user/distgroup/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendQueryParameter(versionKey, "2")
                .build();
    }


    public static Uri getUserInfoUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/user/info/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getUserLineUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/user/line/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * Built without checking any settings. Empty values still produce a URI, built from an empty
     * address and empty segments.
     */
    public static Uri getCallRecordingBaseUrl() {
        return Uri.parse(getServerAddress() + "/api/call/recording/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * The record id is concatenated into the base string before parsing rather than appended as an
     * encoded segment. No version parameter is added.
     */
    public static Uri getCallRecordingUrl(String recordId) {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/call/recording/v1/"+recordId+"/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .build();
    }

    /**
     * The server-sent-events endpoint for call state. No version parameter is added.
     */
    public static Uri getCallStateSseUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/call/state/v1/sse/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .build();
    }

    public static Uri getUserLinksUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/config/v1/user/links/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getBuddyListUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/buddy_list/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * The path has no domain or user segments.
     */
    public static Uri getAddressBookUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/mobile/v1/addressbook/")
                .buildUpon()
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getActivityDiversionMappingUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/activitydiversionmapping/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * Yields S/api/calls/<sessionId>/mvoip/sip-instances/<instance>?jsonver=2. The instance comes
     * from the engine configuration, so it needs a live engine.
     */
    public static Uri getMvoipSipInstancesUrl(String sessionId) {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/calls/")
                .buildUpon()
                .appendPath(sessionId)
                .appendPath("mvoip")
                .appendPath("sip-instances")
                .appendPath(getServerInstance())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    public static Uri getCollaborationUrl() {
        if(TextUtils.isEmpty(getUserDomain()) || TextUtils.isEmpty(getServerAddress()) || TextUtils.isEmpty(getTicket()))
            return null;

        return Uri.parse(getServerAddress() + "/api/collaboration/")
                .buildUpon()
                .appendPath(getUserDomain())
                .appendPath(getUserName())
                .appendQueryParameter(versionKey, "2")
                .build();
    }

    /**
     * With an empty ticket the result is just "Bearer " followed by nothing.
     */
    public static String getBearerAuthHeader() {
        return "Bearer " + getTicket();
    }

    /**
     * This and the next three getters default to an empty string. That empty value is what the
     * null checks above test for.
     */
    public static String getUserDomain() {
        return AppSettings.getInstance().getString(AppSettings.SettingKey.UserDomain, "");
    }

    public static String getServerAddress() {
        return AppSettings.getInstance().getString(AppSettings.SettingKey.ServerAddress, "");
    }

    public static String getTicket() {
        return AppSettings.getInstance().getString(AppSettings.SettingKey.Ticket, "");
    }

    public static String getUserName() {
        return AppSettings.getInstance().getString(AppSettings.SettingKey.UserName, "");
    }
}
