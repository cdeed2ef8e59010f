/*
 * Presents one meeting participant as a read-only view over properties looked up by key through
 * the inherited property getters, and derives video, call-in, VoIP and display-name states from
 * them. An audio status set through updateAudioComponentStatus takes precedence over the stored
 * VoIP properties in getVoipStatus and isInVoipChannel. Setting that status back to null restores
 * the property-based answers. The team object is cached in a field and rebuilt only when the
 * stored team id changes. Equality and hashing both rest on the participant id.
 */
package com.belrazo.binder.model.entity;

import com.belrazo.binder.model.Constants;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.isdk.MxBinderSdk;
import com.belrazo.isdk.util.TextUtils;
import com.belrazo.meetsdk.Participant;
import com.belrazo.util.Log;

import util.StringUtils;

public class SessionRoster extends UserObject implements Participant {
    private UserTeam team;
    /**
     * Null until updateAudioComponentStatus is called; while it is non-null it overrides the VoIP
     * properties.
     */
    private VoipStatus audioComponentStatus = null;

    public SessionRoster(MxBinderSdk sdk, String binderId, String sessionId) {
        super(binderId, sessionId);
    }

    /**
     * Reads the roster's id property directly through the sdk, without building a roster, and
     * returns null when any of the three arguments is null.
     */
    public static String itemId2ParticipantId(MxBinderSdk sdk, String sessionId, String rosterId) {
        if (sdk != null && sessionId != null && rosterId != null) {
            return sdk.getPropertyStringValue(sessionId, rosterId, "id");
        }

        return null;
    }

    /**
     * True only for a non-null string that begins with the prefix mxweb, so null gives false.
     */
    public static boolean isWebClient(String clientInfo) {
        if (clientInfo != null && clientInfo.startsWith("mxweb")) {
            return true;
        }

        return false;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }

        // The exact class check means a subclass instance never equals a SessionRoster, which
        // keeps equals symmetric. Two rosters with the same participant id are equal even when
        // their other properties differ.
        if (other != null && SessionRoster.class == other.getClass()) {
            return StringUtils.equals(((SessionRoster) other).getParticipantId(), getParticipantId());
        }

        return false;
    }

    @Override
    public int hashCode() {
        String id = getParticipantId();
        // Matches equals: the same participant id gives the same hash, and a null id hashes to 0.
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public VideoStatus getVideoStatus() {
        // Camera state counts only inside the video channel. In the channel and broadcasting gives
        // InCameraOn, in the channel but not broadcasting gives InCameraOff, and otherwise the
        // result is NotIn.
        if (isInVideoChannel()) {
            if (isVideoBroadcasting()) {
                return VideoStatus.InCameraOn;
            }

            return VideoStatus.InCameraOff;
        }

        return VideoStatus.NotIn;
    }

    @Override
    public CallInStatus getCallInStatus() {
        // Channel membership is checked before the mute flag, so a roster outside telephony reads
        // as None whatever its mute value.
        if (!isInTelephonyChannel()) {
            return CallInStatus.None;
        }

        if (isTelephonyMuted()) {
            return CallInStatus.Mute;
        }

        return CallInStatus.Unmute;
    }

    public InviteState getInvitedState() {
        // Codes outside 0 to 3 fall back to WAIT_FOR_RESPONSE through InviteState.valueOf(int).
        return InviteState.valueOf(getPropertyIntValue("invite_response"));
    }

    public String getAvatar() {
        return getProperty("picture");
    }

    public String getAvatar2x() {
        return getProperty("picture2x");
    }

    public String getAvatar4x() {
        return getProperty("picture4x");
    }

    @Override
    public String getEmail() {
        return getProperty("email");
    }

    @Override
    public String getFirstName() {
        return getProperty("first_name");
    }

    @Override
    public String getIdentifyId() {
        return getProperty("unique_id");
    }

    @Override
    public String getLastName() {
        return getProperty("last_name");
    }

    @Override
    public String getName() {
        String firstName = getFirstName();
        String lastName = getLastName();
        boolean isChinese = false;
        // Only the first character of a non-empty last name is tested, and that test decides the
        // name order below.
        if (!StringUtils.isEmpty(lastName) && CoreStringUtil.isChinese(lastName.charAt(0))) {
            isChinese = true;
        }

        if (firstName == null) {
            firstName = "";
        }

        if (lastName == null) {
            lastName = "";
        }

        String name;
        // When both parts are empty, the stored name property is used. Chinese names join last
        // then first with no space; others join first, a space, then last, e.g. first Ann and last
        // Lee gives Ann Lee.
        if (!StringUtils.isNotEmpty(firstName) && !StringUtils.isNotEmpty(lastName)) {
            name = getProperty("name");
        } else if (isChinese) {
            name = String.format("%s%s", new Object[]{lastName, firstName});
        } else {
            name = String.format("%s %s", new Object[]{firstName, lastName});
        }

        // An empty result falls back to the email. The trim removes the stray space left when only
        // one part exists, e.g. first Ann with no last name gives Ann.
        if (StringUtils.isEmpty(name)) {
            return getEmail();
        }
        return name.trim();
    }

    @Override
    public String getOrgId() {
        return getProperty("org_id");
    }

    @Override
    public String getParticipantId() {
        return getProperty("id");
    }

    public long getParticipantNum() {
        return super.getPropertyLongValue("participant_number");
    }

    public long getSsrc() {
        return getPropertyLongValue("ssrc");
    }

    @Override
    public int getTag() {
        String tag = getProperty("roster_tag");

        int t;
        // Integer.valueOf throws NumberFormatException for both null and non-numeric text, so a
        // missing or malformed tag yields 0.
        try {
            t = Integer.valueOf(tag);
        } catch (NumberFormatException e) {
            t = 0;
        }

        return t;
    }

    public UserTeam getTeam() {
        // The cached team is dropped when the id is empty and rebuilt only when the id differs
        // from the cached one. Repeated calls with an unchanged id therefore return the same
        // instance.
        String id = super.getProperty("team");
        if (TextUtils.isEmpty(id)) {
            this.team = null;
        } else {
            if (this.team == null || !id.equals(this.team.getId())) {
                this.team = new UserTeam();
                this.team.setId(id);
                // The team's object id comes from the sdk's current user, not from this roster.
                this.team.setObjectId(this.mBinderSdk.getUserId());
            }
        }
        return this.team;
    }

    public String getTimeZone() {
        return getProperty("time_zone");
    }

    public UpdatedType getUpdatedType() {
        // Bits are tested from lowest to highest and the first one set wins, e.g. 6 (Telephony
        // plus Video) returns Telephony. A value with none of the four low bits set, such as 16,
        // returns None.
        int type = getPropertyIntValue("update_types");
        if (type == 0) {
            return UpdatedType.None;
        }
        if ((type & 1) == 1) {
            return UpdatedType.Voip;
        }

        if ((type & 2) == 2) {
            return UpdatedType.Telephony;
        }

        if ((type & 4) == 4) {
            return UpdatedType.Video;
        }

        if ((type & 8) == 8) {
            return UpdatedType.Tag;
        }
        return UpdatedType.None;
    }

    @Override
    public VoipStatus getVoipStatus() {
        // A locally set audio status wins. Otherwise the local user reports None, and other
        // participants report Mute or Unmute from the is_voip_muted property.
        if (audioComponentStatus != null) {
            return audioComponentStatus;
        }

        if (isMyself()) {
            return VoipStatus.None;
        }

        return getPropertyBoolValue("is_voip_muted") ? VoipStatus.Mute : VoipStatus.Unmute;
    }

    public Constants.WaitingStatus getWaitingStatus() {
        return Constants.WaitingStatus.valueOf(super.getPropertyIntValue("waiting_room_status"));
    }

    public boolean isAudioStateChanged() {
        UpdatedType type = getUpdatedType();
        return type == UpdatedType.Voip || type == UpdatedType.Telephony;
    }

    public boolean isHost() {
        return getPropertyBoolValue("is_host");
    }

    public boolean isInTelephonyChannel() {
        return getPropertyBoolValue("is_in_telephony_session");
    }

    public boolean isInVideoChannel() {
        return getPropertyBoolValue("is_in_video_session");
    }

    public boolean isInVoipChannel() {
        if (audioComponentStatus != null) {
            // With a local status set, the roster counts as in VoIP only if that status is not
            // None and the roster is either the local user or not on telephony. A remote roster
            // that is on telephony is never counted.
            if (isMyself() || !isInTelephonyChannel()) {
                return audioComponentStatus != VoipStatus.None ? true : false;
            }

            return false;
        }

        // Without a local status, the local user is never reported as in VoIP, while others use
        // the stored flag.
        if (!isMyself()) {
            return getPropertyBoolValue("is_in_voip_session");
        }

        return false;
    }

    @Override
    public boolean isMyself() {
        return getPropertyBoolValue("is_myself");
    }

    @Override
    public boolean isOnline() {
        return getPropertyBoolValue("isonline");
    }

    public boolean isPresenter() {
        return getPropertyBoolValue("is_presenter");
    }

    @Override
    public boolean isPureCallinUser() {
        return getPropertyBoolValue("is_pure_telephony_roster");
    }

    public boolean isRosterDeleted() {
        return getPropertyBoolValue("is_deleted");
    }

    public boolean isRosterOnline() {
        return getPropertyBoolValue("isonline");
    }

    public boolean isTeamRoster() {
        return getPropertyBoolValue("is_team");
    }

    public boolean isTelephonyMuted() {
        return getPropertyBoolValue("is_telephone_muted");
    }

    public boolean isVideoBroadcasting() {
        return getPropertyBoolValue("is_broadcast");
    }

    public boolean isVoipMuted() {
        // Goes through getVoipStatus, so the local override applies here as well.
        return getVoipStatus() == VoipStatus.Mute;
    }

    @Override
    public String toString() {
        // Each appended value is a fresh property read, so the text reflects the state at the
        // moment of the call.
        StringBuilder sb = new StringBuilder();
        sb.append("[RosterId=");
        sb.append(this.getParticipantId());
        sb.append(", identityId=");
        sb.append(this.getIdentifyId());
        sb.append(", email=");
        sb.append(this.getEmail());
        sb.append(", isPresenter=");
        sb.append(this.isPresenter());
        sb.append(", isHost=");
        sb.append(this.isHost());
        sb.append(", inviteState=");
        sb.append(this.getInvitedState());
        sb.append(", orgId=");
        sb.append(this.getOrgId());
        sb.append(", ssrc=");
        sb.append(this.getSsrc());
        sb.append(",isInVoip=");
        sb.append(this.isInVoipChannel());
        sb.append(", audioStatus=");
        sb.append(this.getVoipStatus());
        sb.append("]");
        return sb.toString();
    }

    public void updateAudioComponentStatus(VoipStatus status) {
        // Passing null removes the override and restores the property-based VoIP answers.
        this.audioComponentStatus = status;
        Log.d("SessionRoster", "updateAudioComponentStatus mAudioComponentStatus=" + this.audioComponentStatus);
    }

    public enum InviteState {
        WAIT_FOR_RESPONSE(0),
        NO_RESPONSE(1),
        JOINED(2),
        LEFT(3);

        int state;

        InviteState(int val) {
            this.state = val;
        }

        /**
         * Searches the constants one by one for the numeric code. Unknown codes return
         * WAIT_FOR_RESPONSE instead of throwing, unlike the generated valueOf(String).
         */
        public static InviteState valueOf(int state) {
            InviteState[] states;
            int count = (states = values()).length;

            for (int index = 0; index < count; ++index) {
                InviteState value = states[index];
                if (value.getState() == state) {
                    return value;
                }
            }

            return WAIT_FOR_RESPONSE;
        }

        public int getState() {
            return this.state;
        }
    }

    /**
     * Produced by getUpdatedType from the first set bit of update_types: 1 gives Voip, 2
     * Telephony, 4 Video and 8 Tag.
     */
    public enum UpdatedType {
        None,
        Voip,
        Telephony,
        Video,
        Tag;

        UpdatedType() {
        }
    }
}
