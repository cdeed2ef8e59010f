package com.belrazo.sdk2.meet.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.belrazo.binder.model.entity.UserCallLog;
import com.belrazo.binder.model.entity.UserObject;
import com.belrazo.binder.model.util.CoreStringUtil;
import com.belrazo.binder.ui.util.SipUri;
import com.belrazo.sdk.common.ApiCallback;
import com.belrazo.sdk.common.impl.UserImpl;
import com.belrazo.sdk.common.model.User;

import session.SessionAdapter;
import util.StringUtils;

/**
 * Wraps a UserCallLog. Equality and hash come only from the log, and the peer fields below are
 * read from the log on first access and then cached.
 */
public class Call implements Parcelable {
    private UserCallLog callLog;
    private String peerSipAddress;
    private long startTime;
    private String peerUserId;
    private SipUri.ParsedSipContactInfos contactInfos;
    private User peerUser;
    private boolean peerUnresolved;
    private UserObject userObject;

    public Call(UserCallLog log) {
        this.callLog = log;
    }

    private UserObject getPeerUserObject() {
        resolvePeerUser();
        return userObject;
    }

    private String getContactAddress() {
        // contactInfos is shared with getSipUserName and getDisplayName, so the SIP address is
        // parsed once, by whichever runs first.
        if (contactInfos == null) {
            contactInfos = SipUri.parseSipContact(getPeerSipAddress());
        }
        return contactInfos.getContactAddress();
    }

    /**
     * Load the avatar of the peer user
     *
     * @param cb Callback to receive the avatar
     */
    public void loadAvatar(ApiCallback<String> cb) {
        resolvePeerUser();
        if (peerUser != null) {
            peerUser.fetchAvatar(cb);
        } else {
            if (cb != null) {
                // -3000 is the error code reported when no peer user resolves. A null callback is
                // allowed and gets nothing.
                cb.onError(-3000, "No peer user");
            }
        }
    }

    /**
     * Resolve the peer user if necessary, resolve means get the user object associated with the peer user id or the sip user name.
     *
     * @return User object, null if no peer user is found.
     */
    public User resolvePeerUser() {
        // Looks up by user id when one exists, else by SIP user name. Once peerUser is set, later
        // calls skip the lookup. While it is null and peerUnresolved is false, every call looks up
        // again.
        if (this.peerUser == null && !peerUnresolved) {
            String peerUserId = getPeerUserId();
            if (!TextUtils.isEmpty(peerUserId)) {
                peerUser = SessionAdapter.getInstance().findUserById(peerUserId);
            } else {
                peerUser = SessionAdapter.getInstance().findUserByUsername(getSipUserName());
            }
        }
        if (userObject == null && !peerUnresolved) {
            this.userObject = null;
            User user = peerUser;
            if (user != null) {
                // Assumes the session returns UserImpl instances. Any other User implementation
                // throws ClassCastException here.
                this.userObject = ((UserImpl) user).getUserObject();
            }
        }

        return this.peerUser;
    }

    /**
     * Fallback order: the resolved user's full name, the peer name stored in the log, the SIP
     * display name, the phone number, then "".
     */
    public String getDisplayName() {
        // If there is a peer user id, the peer user is a uc user
        if (!StringUtils.isEmpty(getPeerUserId())) {
            // load the display name of the peer user
            UserObject userObject = getPeerUserObject();
            if (userObject != null) {
                return CoreStringUtil.getFullName(userObject.getFirstName(), userObject.getLastName(), userObject.getEmail(), "");
            }

            // if there is no peer user id, look the peer user up by the sip user name
        } else if (!StringUtils.isEmpty(getSipUserName())) {

            // if there is an associated user, use the associated user's display name
            UserObject userObject = getPeerUserObject();
            if (userObject != null) {
                return CoreStringUtil.getFullName(userObject.getFirstName(), userObject.getLastName(), userObject.getEmail(), "");
            }
        }

        // return the peer user information stored in the call log
        String res = CoreStringUtil.getFullName(callLog.getPeerFirstName(), callLog.getPeerLastName(), null, "");
        if (!StringUtils.isEmpty(res)) {
            return res;
        }
        // last option, return the contact's display name or phone number
        if (contactInfos == null) {
            contactInfos = SipUri.parseSipContact(getPeerSipAddress());
        }
        res = contactInfos.displayName;
        if (!StringUtils.isEmpty(res)) {
            return res;
        }
        res = SipUri.getPhoneNumber(contactInfos);
        if (!StringUtils.isEmpty(res)) {
            return res;
        }

        return "";
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        // Comparing getClass means a subclass instance is never equal to a Call.
        if (object == null ||
            Call.class != object.getClass()) {
            return false;
        }
        Call call = (Call) object;
        return callLog.equals(call.callLog);
    }

    public String getPeerSipAddress() {
        // Cached only while null, so the first value read from the log stays for the life of this
        // object.
        if (peerSipAddress == null) {
            peerSipAddress = callLog.getPeerSipAddress();
        }
        return peerSipAddress;
    }

    public String getSipUserName() {
        if (contactInfos == null) {
            contactInfos = SipUri.parseSipContact(getPeerSipAddress());
        }
        return contactInfos.userName;
    }

    public long getStartTime() {
        // Zero means "not read yet", so a log whose start time is 0 is read again on every call.
        if (startTime == 0) {
            startTime = callLog.getCallStartTime();
        }
        return startTime;
    }

    public String getPeerUserId() {
        // The log is re-read whenever StringUtils.isEmpty(peerUserId) holds. The cached value is kept only once
        // that test fails.
        if (StringUtils.isEmpty(peerUserId)) {
            peerUserId = callLog.getPeerUserId();
        }
        return peerUserId;
    }

    @Override
    public String toString() {
        // Calling toString parses the SIP address and fills the contactInfos cache as a side
        // effect.
        return "Call{" +
            "mCallLog=" + callLog +
            ", contactAddress=" + getContactAddress() +
            '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // Writes id and then objectId, the order createFromParcel reads them. Nothing is written
        // when callLog is null.
        if (callLog != null) {
            parcel.writeString(callLog.getId());
            parcel.writeString(callLog.getObjectId());
        }
    }

    UserCallLog getCallLog() {
        return callLog;
    }

    public long getId() {
        return callLog.getSequence();
    }

    public String getMeetId() {
        return callLog.getMeetId();
    }

    public boolean isUcCall() {
        // 10 and 20 are the same codes CallClientType maps to UC and PHONE.
        return callLog.getCallType() == 10;
    }

    public boolean isPhoneCall() {
        return callLog.getCallType() == 20;
    }

    public CallClientType getPeerClientType() {
        return CallClientType.fromClientType(callLog.getPeerClientType());
    }

    public CallState getState() {
        return CallState.fromCode(callLog.getCallStatus());
    }

    @Override
    public int hashCode() {
        return callLog.hashCode();
    }

    public static final Parcelable.Creator<Call> CREATOR
        = new Parcelable.Creator<Call>() {
        @Override
        public Call createFromParcel(Parcel parcel) {
            // The rebuilt Call carries only id and objectId, and sets them only when both pass
            // StringUtils.isEmpty. Every other getter reads a fresh UserCallLog.
            UserCallLog log = new UserCallLog();
            String id = parcel.readString();
            String objectId = parcel.readString();
            if (!StringUtils.isEmpty(id) && !StringUtils.isEmpty(objectId)) {
                log.setId(id);
                log.setObjectId(objectId);
            }
            return new Call(log);
        }

        @Override
        public Call[] newArray(int i) {
            return new Call[i];
        }
    };
}
