/*
 * Exposes the signed-in user's profile, read one property at a time through EntityBase getters on
 * top of UserObject. Each of the two picture sizes allows one download at a time, tracked by a
 * request id that is cleared when the SDK reports the request done. Organisation flags are read
 * from the org object named by "org_id". Team ids become UserTeam entities bound to the SDK's
 * current user id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.DownloadAdapter;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.protocol.JsonResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import util.StringUtils;

public class Me extends UserObject {
    /**
     * Non-null while a picture2x download is pending; picture4xRequestId does the same for the
     * other size.
     */
    private String picture2xRequestId;
    private String picture4xRequestId;

    public Me() {
    }

    public Me(String teamId, String userId) {
        super(teamId, userId);
    }

    public String getJobTitle() {
        return super.getProperty("title");
    }

    public String getDepartment() {
        return super.getProperty("department");
    }

    public String getDivision() {
        return super.getProperty("division");
    }

    @Override
    public String getName() {
        // Builds the display name via CoreStringUtil.getFullName from first name, last name, email
        // and the "name" property; each argument is a separate SDK read.
        return CoreStringUtil.getFullName(getFirstName(), getLastName(),
                getEmail(), super.getProperty("name"));
    }

    public String getOrgId() {
        return super.getProperty("org_id");
    }

    public String getOrgName() {
        return super.getProperty("org_name");
    }

    @Override
    public int getType() {
        // Overrides UserObject's type with the "member_type" property, which isOrgMember compares
        // against.
        return super.getPropertyIntValue("member_type");
    }

    public int getLevelType() {
        return super.getPropertyIntValue("level_type");
    }

    public String getUniqueId() {
        return super.getProperty("unique_id");
    }

    public String getUserToken() {
        return super.getProperty("current_user_token");
    }

    public String getSipRegistrationMessage() {
        return super.getProperty("sip_registration_message");
    }


    public boolean isMyself() {
        return super.getPropertyBoolValue("is_myself");
    }

    public boolean isDisabled() {
        return super.getPropertyBoolValue("is_disabled");
    }

    public boolean isEmailVerified() {
        return super.getPropertyBoolValue("is_email_verified");
    }

    public boolean isOrgInvited() {
        return super.getPropertyBoolValue("is_org_invited");
    }

    @Override
    public boolean isBelrazoUser() {
        return super.getPropertyBoolValue("is_belrazo_user");
    }

    @Override
    public String getInitials() {
        return super.getProperty("initials");
    }

    public String getInitialsText() {
        return super.getProperty("initials_text");
    }

    public long getUserLasestMentionMeTime() {
        return super.getPropertyLongValue("latest_mentionme_time");
    }

    public int getMeetNotificationLevel() {
        return getPropertyIntValue("session_notification_level");
    }

    public int getBinderNotificationLevel() {
        return getPropertyIntValue("board_notification_level");
    }

    public boolean isEmailNotificationsEnabled() {
        return getPropertyBoolValue("enable_notification_emails");
    }

    public boolean isOrgOwner() {
        return super.getPropertyBoolValue("is_org_owner");
    }

    public boolean isOrgMember() {
        // True only when member_type equals 3; with no SDK, getType returns 0 and this is false.
        return getType() == 3;
    }

    public boolean hasSignature() {
        return super.getPropertyBoolValue("has_signature");
    }

    public boolean hasInitials() {
        return super.getPropertyBoolValue("has_initials");
    }

    public boolean hasInitialsText() {
        return super.getPropertyBoolValue("has_initials_text");
    }

    public String getSignature() {
        return super.getProperty("signature");
    }

    public long getServerTime() {
        return getPropertyLongValue("appproxy_server_time");
    }

    public String getSIPConfiguration() {
        return super.getProperty("sip_configuration");
    }

    public boolean isSipRegistered() {
        return super.getPropertyBoolValue("is_sip_registered");
    }

    public String getPicture2x() {
        return super.getProperty("picture2x");
    }

    public void downloadPicture2x(final OnDownloadListener listener) {
        // A second call while one is pending is ignored, and its listener never hears back.
        if (StringUtils.isEmpty(picture2xRequestId)) {
            picture2xRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("picture2x", picture2xRequestId, new DownloadAdapter("picture2x", listener) {
                @Override
                public void onResponse(JsonResponse jsonResponse, String requestId) {
                    super.onResponse(jsonResponse, requestId);
                    // Progress responses keep the id set; only a done response allows a new
                    // request.
                    if (jsonResponse.isRequestDone()) {
                        picture2xRequestId = null;
                    }
                }
            });
        }
    }

    public String getPicture4x() {
        return super.getProperty("picture4x");
    }

    public void downloadPicture4x(final OnDownloadListener listener) {
        // Follows the same one-at-a-time rule as downloadPicture2x but keeps its own request id,
        // so both sizes can download at once.
        if (StringUtils.isEmpty(picture4xRequestId)) {
            picture4xRequestId = UUID.randomUUID().toString();
            super.getPropertyValueAsync("picture4x", picture4xRequestId, new DownloadAdapter("picture4x", listener) {
                @Override
                public void onResponse(JsonResponse jsonResponse, String requestId) {
                    super.onResponse(jsonResponse, requestId);
                    if (jsonResponse.isRequestDone()) {
                        picture4xRequestId = null;
                    }
                }
            });
        }
    }

    public String getUserId() {
        return super.getProperty("user_id");
    }

    public boolean hasPortal() {
        // Org flags are stored on the org object, addressed by org id with an empty item id; with
        // no org id this returns false without an SDK call.
        String teamId = getOrgId();
        if (StringUtils.isEmpty(teamId)) {
            return false;
        }
        return mBinderSdk.getPropertyBoolValue(teamId, "", "has_app_portal");
    }

    public boolean hasSubscription() {
        String teamId = getOrgId();
        if (StringUtils.isEmpty(teamId)) {
            return false;
        }
        return mBinderSdk.getPropertyBoolValue(teamId, "", "has_app_subscription");
    }


    public String getOrgType() {
        String orgType = super.getProperty("org_type");
        // When orgType fails the StringUtils.isNotEmpty check, the fixed "belrazo-business-single" type is returned
        // instead of orgType.
        return !StringUtils.isNotEmpty(orgType) ? "belrazo-business-single" : orgType;
    }

    public List<UserTeam> getTeams() {
        List<UserTeam> userTeams = new ArrayList<>();
        // When the property is null, including when there is no SDK, the result is an empty list
        // rather than null.
        List<String> tids = super.getPropertyStringArrayValue("teams");
        if (tids != null) {
            for (String tid : tids) {
                UserTeam userTeam = new UserTeam();
                userTeam.setId(tid);
                // Each team is keyed by its team id under the SDK's user id as object id, not
                // under this entity's mObjectId.
                userTeam.setObjectId(mBinderSdk.getUserId());
                userTeams.add(userTeam);
            }
        }
        return userTeams;
    }

    public boolean hasUnreadVoiceMail() {
        return super.getPropertyBoolValue("sip_has_unread_voice_mail");
    }

    public int getUnreadVoiceMailCount() {
        // The long is narrowed to int, so a count above Integer.MAX_VALUE would wrap.
        return (int) super.getPropertyLongValue("sip_unread_voice_mail_count");
    }
}
